/*
 * Computes an MD5 checksum of a file and extracts zip archives onto disk. unzip reads entries in
 * archive order, checks that each resolved path stays under the destination, creates directories
 * through mkdirs, then copies the entry's bytes with IOUtils.sink.
 */
package com.vallenex.android.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipUtil {

    private ZipUtil() {}

    /**
     * @return the MD5 digest of the file's content, as lower-case hex
     */
    public static String getMD5Checksum(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        try (InputStream is = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            // Only the n bytes actually read are digested, so a short final read adds no stale
            // buffer bytes.
            for (int n = is.read(buffer); n != -1; n = is.read(buffer)) {
                md5.update(buffer, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md5.digest()) {
            // "%02x" keeps the leading zero, so 0x0a becomes "0a" and a 16-byte digest gives 32
            // characters.
            hex.append(String.format(Locale.ROOT, "%02x", b));
        }
        return hex.toString();
    }

    /**
     * Extracts every entry of the archive under destDir, creating directories as needed and
     * replacing files that exist.
     *
     * @throws IOException if the archive cannot be read or a file cannot be written
     */
    public static void unzip(File zip, File destDir) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
                File target = new File(destDir, entry.getName());
                // Canonical paths resolve ".." and links, so an entry such as "../x" lands outside
                // destDir and is refused.
                String destPath = destDir.getCanonicalPath();
                String targetPath = target.getCanonicalPath();
                // Adding the separator keeps a sibling such as "/data/app2" from passing as a
                // child of "/data/app".
                if (!targetPath.equals(destPath) && !targetPath.startsWith(destPath + File.separator)) {
                    throw new IOException("entry outside destination: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    mkdirs(target);
                } else {
                    mkdirs(target.getParentFile());
                    try (OutputStream os = new FileOutputStream(target)) {
                        // The ZipInputStream yields only the current entry's bytes until the next
                        // getNextEntry call.
                        IOUtils.sink(zis, os);
                    }
                }
            }
        }
    }

    private static void mkdirs(File dir) throws IOException {
        // A directory that already exists passes.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
    }
}
