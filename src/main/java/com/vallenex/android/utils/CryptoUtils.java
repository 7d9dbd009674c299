/*
 * Encrypts and decrypts bytes and strings with AES in CBC mode under a key derived from a
 * password, and layers that over SharedPreferences. Byte encryption writes a self-describing blob:
 * a serialized int holding the IV length, the IV, then the ciphertext. Decryption reads the same
 * three parts in that order, so the two must change together. The string forms add UTF-8
 * conversion and unwrapped Base64, and putString and getString store and read those Base64 strings
 * under a preference name. sink and toByteArray are the stream-copy helpers that decrypt uses to
 * read the ciphertext.
 */
package com.vallenex.android.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {

    private static final String TAG = "CryptoUtils";

    /**
     * NO_WRAP keeps the Base64 text on one line; encrypt and decrypt of strings must use the same
     * flags.
     */
    private static final int BASE64_FLAGS = Base64.NO_WRAP;
    private static final String HASH_ALGORITHM = "MD5";
    /**
     * PKCS5 padding always adds 1 to 16 bytes up to a multiple of the 16-byte AES block; for
     * example, 20 bytes of input encrypt to 32.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final String CHARSET = "UTF-8";

    /**
     * Encrypt data, using the given string as a password.
     * @param password
     * @param data
     * @return
     * @throws GeneralSecurityException
     */
    public static byte[] encrypt(String password, byte data[]) throws GeneralSecurityException {

        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        // The same password always produces the same key, so decrypt can rebuild it from the
        // password alone.
        final SecretKey key = toKey(password);
        final Cipher cipher = makeCipher(key);
        // The cipher was initialised without an IV, so the provider generates one; it must be
        // stored with the output because decrypt cannot recreate it.
        final byte[] iv = cipher.getIV();

        try {
            // writeInt goes through ObjectOutputStream, which first writes its stream header, so
            // the length prefix takes more than four bytes; readInt consumes that header on the
            // way back.
            writeInt(out, iv.length);
            out.write(cipher.getIV());
            // The ciphertext follows the IV with no length field of its own, so it runs to the end
            // of the blob.
            out.write(cipher.doFinal(data));
            out.flush();
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }

        final byte[] bytes = out.toByteArray();
        return bytes;
    }

    /**
     * Decrypt data, using the given string as a password.
     * @param password The password string
     * @param data encrypted data
     * @return decrypted data
     * @throws GeneralSecurityException
     */
    public static byte[] decrypt(String password, byte[] data)
            throws GeneralSecurityException {
        final ByteArrayInputStream in = new ByteArrayInputStream(data);

        byte[] iv;
        byte[] bytes;
        try {
            // Mirrors encrypt's layout: length prefix, then the IV, then everything left as
            // ciphertext.
            final int length = readInt(in);
            iv = new byte[length];
            in.read(iv);
            // toByteArray drains whatever follows the IV and closes the stream.
            bytes = toByteArray(in);
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }

        final SecretKey key = toKey(password);
        final Cipher cipher = makeDeCipher(key, iv);
        // Failures in doFinal, such as bad padding, are GeneralSecurityException subtypes and pass
        // straight to the caller.
        return cipher.doFinal(bytes);
    }

    /**
     * Encrypt a string
     * @param password The password in an open text.
     * @param str the string to encrypt
     * @return a base64-encoded, encrypted string.
     * @throws GeneralSecurityException
     */
    public static String encrypt(String password, String str) throws GeneralSecurityException {
        // Null or empty input is returned unchanged rather than encrypted.
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        final byte[] raw = encrypt (password, strToBytes(str));
        return Base64.encodeToString(raw, BASE64_FLAGS);
    }

    /**
     * Decrypt a string
     * @param password the password string
     * @param str a base64-encoded, encrypted string
     * @return a clear string
     * @throws GeneralSecurityException
     */
    public static String decrypt(String password, String str) throws GeneralSecurityException {

        byte[] raw;
        try {
            // Wrapping the IllegalArgumentException from Base64.decode lets callers catch one
            // exception type for every decoding or decryption failure.
            raw = Base64.decode(str, BASE64_FLAGS);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException(e);
        }

        final byte[] bytes = decrypt (password, raw);

        try {
            return new String(bytes, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new GeneralSecurityException(e);
        }
    }

    //Crypto methods for SharedPreferences

    public static SharedPreferences.Editor putString(String key, SharedPreferences.Editor prefs, String name, String value) {
        // The editor is returned so calls can be chained; nothing is committed here, so the caller
        // must still apply or commit it.
        try {
            value = encrypt(key, value);
        } catch (GeneralSecurityException e) {
            ItvLog.d(TAG, "Unable to encrypt user accounts!", e);
        }
        prefs.putString(name, value);
        return prefs;
    }

    public static String getString(String key, SharedPreferences prefs, String name, String defValue) {
        // A missing entry returns defValue without any decryption attempt.
        final String encValue = prefs.getString(name, null);
        if (encValue == null) {
            return defValue;
        }
        try {
            return decrypt(key, encValue);
        } catch (GeneralSecurityException e) {
            //Unable to decrypt, return the raw value
            return encValue;
        }
    }

    private static SecretKey toKey(String password) throws NoSuchAlgorithmException {

        byte[] passBytes = strToBytes(password);
        // An MD5 digest is 16 bytes, so the key is always AES-128 whatever the password length.
        final MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
        final byte[] bytes = digest.digest(passBytes);

        final SecretKey key = new SecretKeySpec(bytes, "AES");
        return key;
    }

    private static Cipher makeCipher(SecretKey key) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher;
    }

    private static Cipher makeDeCipher(SecretKey key, byte[] iv) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return cipher;
    }

    private static byte[] strToBytes(String str) {
        try {
            return str.getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("FATAL: UTF-8 charset is not available.");
        }
    }

    private static void writeInt(OutputStream out, int value) throws IOException {
        // Each call builds a new ObjectOutputStream, so a fresh header is written each time;
        // readInt likewise builds a new ObjectInputStream that expects exactly one header.
        ObjectOutputStream objectOut = new ObjectOutputStream(out);
        objectOut.writeInt(value);
        objectOut.flush();
    }

    private static int readInt(InputStream in) throws IOException {
        ObjectInputStream objectIn = new ObjectInputStream(in);
        return objectIn.readInt();
    }

    private static int BUFFER_SIZE = 4096;


    /**
     * Copies in 4096-byte chunks until read returns -1 and returns the total byte count. Neither
     * stream is closed here. For example, 10000 bytes might arrive as reads of 4096, 4096 and
     * 1808, though reads may return less.
     */
    public static long sink(InputStream is, OutputStream os) throws IOException {
        long count = 0;
        byte[] bytes = new byte[BUFFER_SIZE];
        for (int size = is.read(bytes); size != -1; size = is.read(bytes)) {
            count += size;
            os.write(bytes, 0, size);
        }
        return count;
    }

    /**
     * Reads the content of an {@link InputStream} to a byte array
     * and closes it.
     * @param in an {@link InputStream}
     * @return byte array wrapping the content of the stream read.
     */
    public static byte[] toByteArray(InputStream in) throws IOException {
        // Unlike sink, this closes the input stream after copying; the in-memory output stream
        // needs no close.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        sink(in, out);
        in.close();
        return out.toByteArray();
    }
}
