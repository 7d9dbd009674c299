package com.vallenex.android.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class Security {

    private Security() {}

    /**
     * Digests the UTF-8 bytes of data with the given algorithm, such as "SHA-1".
     *
     * @return the digest as lower-case hex
     * @throws IllegalArgumentException if the algorithm is not available
     */
    public static String Encrypt(String data, String algorithm) {
        final byte[] digest;
        try {
            digest = MessageDigest.getInstance(algorithm).digest(data.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            hex.append(String.format(Locale.ROOT, "%02x", b));
        }
        return hex.toString();
    }
}
