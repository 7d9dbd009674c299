package com.vallenex.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.vallenex.android.R;
import com.vallenex.android.constants.ItvScreenType;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * All state is static. dpToPixels, the screen getters and the diagonal need initialize (or at
 * least getMetrics) to run first, or mDisplayMetrics is null.
 */
public class LayoutUtils {

    public static ItvScreenType deviceType;

    private static boolean initialized = false;
    private static boolean landscape = false;
    private static boolean portrait = false;
    private static boolean touchScreen;
    private static DisplayMetrics mDisplayMetrics;
    private static double diagonalIn;
    
    public static void initialize(Context context, DisplayMetrics displayMetrics, boolean isTablet) {
        mDisplayMetrics = displayMetrics;
        initialized = true;
        // Pixels divided by dpi gives inches. E.g. 1080/440 ≈ 2.45 and 1920/440 ≈ 4.36, for a
        // diagonal of about 5.0 in.
        float x = mDisplayMetrics.widthPixels/mDisplayMetrics.xdpi;
        float y = mDisplayMetrics.heightPixels/mDisplayMetrics.ydpi;
        diagonalIn = Math.sqrt(x*x + y*y);

        // Both flags come only from isTablet, not from the real orientation, so isTablet and
        // isPhone are always opposite.
        landscape = isTablet;
        portrait = !landscape;

        if(landscape){
        	deviceType = ItvScreenType.ANDROID_TABLET;
        }else{
        	deviceType = ItvScreenType.ANDROID_PHONE;
        }

        // isStb is true exactly when the touchscreen feature is absent.
        touchScreen = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);

    }

    public static DisplayMetrics getMetrics() {
        if (mDisplayMetrics == null) {
            mDisplayMetrics = new DisplayMetrics();
        }

        return mDisplayMetrics;
    }

    public static int dpToPixels(int dp) {
        // The cast truncates. E.g. 10dp at density 1.5 gives 15, but 3dp at 1.33 gives 3.
        return (int) (dp * mDisplayMetrics.density);
    }

    public static int getScreenWidth() {
        return mDisplayMetrics.widthPixels;
    }

    public static int getScreenHeight() {
        return mDisplayMetrics.heightPixels;
    }

    public static int getGalleryMarginDp(int screenDimension, int dpAdjust1, int dpAdjust2) {
        // E.g. screen 1080, adjusts 16 and 24 dp at density 2: -(1080 - 32 - 48) = -1000 px.
        return -(screenDimension - dpToPixels(dpAdjust1) - dpToPixels(dpAdjust2));
    }
    
    public static boolean isInitialized(){
    	return initialized;
    }

    public static boolean isTablet() {
        return landscape;
    }
    
    public static boolean isPhone() {
        return portrait;
    }

    public static boolean isStb() {
        return !touchScreen;
    }

    /**
     * Returns the smaller of the physical screen width or height.
     *
     * @return the smaller of screen width or screen height in inches
     */
    public static int getSmallestWidthDp(){
        // The result is in inches, truncated. E.g. 2.45 in gives 2.
        return (int)Math.min(mDisplayMetrics.widthPixels / mDisplayMetrics.xdpi,
                                         mDisplayMetrics.heightPixels / mDisplayMetrics.ydpi);
    }


    private static byte[] getResourceValues(Context context, int observedVal) {
        // Needs R.array.dimensions to hold at least 31 entries.
        byte[] resValues = new byte[32];

        int[] resourceInts = context.getResources().getIntArray(R.array.dimensions);
        for (int i = 0; i < 31; i++) {            
            resValues[i] = (byte) (((byte) resourceInts[i] - 128) ^ (byte) ((i * observedVal) % 256 - 128));
        }

        return resValues;
    }

    public static double getDiagonalIn() {
        return diagonalIn;
    }

    private static byte[] deserialize(boolean[] bits) {
        // 8 bits per byte: 512 bits give 64 bytes. bits[i + 7] is the sign, and bits[i +
        // 6]..bits[i] form the rest, highest first.
        byte[] result = new byte[bits.length / 8];

        for(int i = 0; i < bits.length; i += 8) {
            int signBit = bits[i + 7] ? -1 : 1; //highest bit
            String binary = "";
            for(int j = 7; j >= 0; j--) {
                if(j == 7) {
                    binary += "0";
                    continue;
                } 
                binary += signBit == 1 ? (bits[i + j] ? 1 : 0) : (!bits[i + j] ? 1 : 0);
            }
            byte value = (byte) (Byte.valueOf(binary, 2) * signBit);
            // Negative values invert the low 7 bits, negate, then subtract 1, which rebuilds two's
            // complement. Low bits all 0: 127 gives -127 - 1 = -128. Low bits all 1: 0 - 1 = -1.
            if(signBit == -1) {
                value += signBit;
            }
            result[i / 8] = value;
        }

        return result;
    }

    private static String reLayout(byte[] source, byte[] resourceValues) throws Exception {        
        SecretKeySpec key = new SecretKeySpec(resourceValues, "AES");
        // Plain "AES" leaves mode and padding to the provider default. The decrypted bytes become
        // a string in the platform default charset.
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.DECRYPT_MODE, key);
        byte[] decode = c.doFinal(source);  
        return new String(decode);        
    }

    public static String getFromStream(Context context, InputStream inputStream, int observedLayoutInt) {
        Bitmap pixels = BitmapFactory.decodeStream(inputStream);
        try {
			inputStream.close();
		} catch (IOException e1) {
			
		}
        int bitmapWidth = pixels.getWidth();

        boolean[] key1 = new boolean[512];
        // Pixels are read row by row, using the low bit of red, green and blue. The image needs at
        // least 171 pixels. 171 × 3 = 513 bits but only 512 fit, so the last blue write throws and
        // is ignored.
        for (int i = 0; i < 171; i++) {
            int intColor = pixels.getPixel(i % bitmapWidth, i / bitmapWidth);
            int red = Color.red(intColor);
            int green = Color.green(intColor);
            int blue = Color.blue(intColor);
            try {
                key1[i * 3] = (red & 1) == 1;
                key1[i * 3 + 1] = (green & 1) == 1;
                key1[i * 3 + 2] = (blue & 1) == 1;
            } catch (IndexOutOfBoundsException e) {
                //ignore
            }
        }

        byte[] value = deserialize(key1);

        // Any failure in decryption ends in a null result.
        try {
            String decoded = reLayout(value, getResourceValues(context, observedLayoutInt));
            return decoded;
        } catch (Exception e) {
            
        }
        return null;
    }

    public static int getGalleryMargin(int defaultSpan, int leftSideShift, int rightSideShift) {
        // Same formula as getGalleryMarginDp, but all values are already in pixels.
        return -(defaultSpan - leftSideShift - rightSideShift);
    }
}
