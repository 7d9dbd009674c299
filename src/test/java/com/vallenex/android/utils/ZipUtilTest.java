package com.vallenex.android.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unzipExtractsEntriesIntoDirectories() throws Exception {
        File zip = tmp.newFile("branding.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("branding.json"));
            out.write("{}".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("images/logo.txt"));
            out.write("logo".getBytes(StandardCharsets.UTF_8));
        }
        File dest = tmp.newFolder("out");

        ZipUtil.unzip(zip, dest);

        assertEquals("{}", new String(Files.readAllBytes(new File(dest, "branding.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("logo", new String(Files.readAllBytes(new File(dest, "images/logo.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void md5ChecksumIsHexOfTheContent() throws Exception {
        File file = tmp.newFile("a.txt");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));

        assertEquals("900150983cd24fb0d6963f7d28e17f72", ZipUtil.getMD5Checksum(file));
    }
}
