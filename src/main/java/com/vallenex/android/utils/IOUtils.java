package com.vallenex.android.utils;

import android.content.Context;

import com.vallenex.android.interfaces.Communicator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Helper methods for IO task solving
 *
 */
public final class IOUtils {

    /**
     * Copy buffer of 4096 bytes (4 * 1024), used for both byte and char copies; the in-memory sink
     * starts at twice this, 8192 bytes.
     */
    private static int BUFFER_SIZE = 4 * 1024;

    private IOUtils(){}

    /**
     * Copies contents of http response to internal storage file
     * @param response - http connection response
     * @param context - activity context
     * @param filename - internal storage filename
     * @throws IOException in case of problems with file
     */
    public static void save(Communicator.HttpResponse response, Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any existing file of this name and keeps it private to the app.
        OutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            sink(response, os);
        } finally {
            os.close();
        }
    }

    public static void save(CharSequence text, Context context, String filename) throws IOException {
        FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
        // The text is always written as UTF-8, whatever the platform default charset is.
        try {
            OutputStreamWriter out = new OutputStreamWriter(fos, "utf-8");
            out.append(text);
            out.close();
        } finally {
            fos.close();
        }
    }

    /**
     * Copies input stream to internal storage file
     * @param is - input stream
     * @param context - activity context
     * @param filename - internal storage filename
     * @throws IOException in case of problems with file
     */
    public static void save(InputStream is, Context context, String filename) throws IOException {
        OutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            sink(is, os);
        } finally {
            os.close();
        }
    }

    /**
     * Copies contents of http response to provided output stream
     * @param response - http connection response
     * @param os - output stream to write data to
     * @return number of bytes written
     * @throws IOException
     */
    public static long sink(Communicator.HttpResponse response, OutputStream os) throws IOException {
        InputStream is = null;
        try {
            is = response.stream;
            // The finally block also closes the response stream when copying throws.
            long result = sink(is, os);
            is.close();
            return result;
        } finally {
            if(is != null)
                is.close();
        }
    }

    /**
     * Reads contents of input stream, writes it do output stream
     * @param is - input stream
     * @param os - output stream
     * @return number of bytes written
     * @throws IOException
     */
    public static long sink(InputStream is, OutputStream os) throws IOException {
        // Copies until read returns -1 and leaves both streams open and unflushed; the caller owns
        // them. The count is a long so copies over 2 GB still count right. Empty input returns 0.
        byte[] buffer = new byte[BUFFER_SIZE];
        int n = is.read(buffer);
        long result = 0;
        while (n != -1) {
            result += n;
            os.write(buffer, 0, n);
            n = is.read(buffer);
        }
        return result;
    }

    /**
     * Copies contents of http response to byte array
     * @param response - http connection response
     * @return byte array input stream to read from
     * @throws IOException
     */
    public static ByteArrayInputStream sink(Communicator.HttpResponse response) throws IOException {
        // The whole response body ends up in memory before the returned stream can be read.
        ByteArrayOutputStream os = new ByteArrayOutputStream(BUFFER_SIZE * 2);
        sink(response, os);
        return new ByteArrayInputStream(os.toByteArray());
    }

    /**
     * Reads from reader, writes to writer
     * @param reader - where to read from
     * @param writer - where to write to
     * @return number of bytes read/written
     * @throws IOException
     */
    public static long sink(Reader reader, Writer writer) throws IOException {
        // The count returned is in chars, not bytes.
        char[] buffer = new char[BUFFER_SIZE];
        int n = reader.read(buffer);
        long result = 0;
        while (n != -1) {
            result += n;
            writer.write(buffer, 0, n);
            n = reader.read(buffer);
        }
        return result;
    }

    /**
     * Copies contents of input stream to byte array
     * @param is - where to read from
     * @return read content as byte array
     * @throws IOException
     */
    public static byte[] toByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        sink(is, baos);
        // Closes the caller's stream once it has been fully read.
        is.close();

        return baos.toByteArray();
    }

    /**
     * Copies contents of input stream to char array using specified encoding
     * @param is - where to read from
     * @param encoding - which encoding to use
     * @return read content as string
     * @throws IOException
     */
    public static String toString(InputStream is, String encoding) throws IOException {
        CharArrayWriter caw = new CharArrayWriter(BUFFER_SIZE);
        // An unknown encoding name throws before anything is read. Closing is afterwards also ends
        // the reader's source.
        sink(new InputStreamReader(is, encoding), caw);
        caw.flush();
        is.close();
        return caw.toString();
    }
}
