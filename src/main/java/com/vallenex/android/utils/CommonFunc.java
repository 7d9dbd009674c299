package com.vallenex.android.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Paths of the app's private storage and native libraries, as the player needs them.
 */
public final class CommonFunc {
    private static final String TAG = CommonFunc.class.getSimpleName();

    private CommonFunc() {}

    /**
     * @return the app's private files directory
     */
    public static String getUserPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * @return the directory the app's native libraries are installed in
     */
    public static String getUserNativeLibPath(Context context) {
        return context.getApplicationInfo().nativeLibraryDir;
    }

    /**
     * Copies an asset into {@link #getUserPath(Context)}, replacing any file of the same name. A
     * failure is logged and leaves no partial file.
     *
     * @param assetName the asset to copy
     * @param fileName  the name of the copy under the user path
     */
    public static void copyFile(Context context, String assetName, String fileName) {
        File target = new File(getUserPath(context), fileName);
        try (InputStream is = context.getAssets().open(assetName);
             OutputStream os = new FileOutputStream(target)) {
            IOUtils.sink(is, os);
        } catch (IOException e) {
            ItvLog.e(TAG, "copyFile() " + assetName + " to " + target, e);
            target.delete();
        }
    }
}
