package com.vallenex.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Helpers for presenting content: date patterns, season and episode labels, genres, views and
 * images.
 */
public final class UIUtils {

    /**
     * Width and height of the image are divided by this before blurring.
     */
    private static final int BLUR_SCALE = 4;
    private static final int BLUR_RADIUS = 3;

    private UIUtils() {}

    /**
     * @return a formatter using {@link #getOtherYearDatePattern()} in the default locale
     */
    public static SimpleDateFormat createOtherYearDateFormat() {
        return new SimpleDateFormat(getOtherYearDatePattern(), Locale.getDefault());
    }

    /**
     * @return the default locale's pattern for a day and month with the year, e.g. "MMM d, y"
     */
    public static String getOtherYearDatePattern() {
        return DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMdyyyy");
    }

    /**
     * @return the default locale's pattern for a day and month of the current year, e.g. "MMM d"
     */
    public static String getCurrentYearDatePattern() {
        return DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMd");
    }

    /**
     * Builds a label such as "S01 E03" from the brief season and episode prefixes. A number that
     * is not positive is left out, so only an episode gives "E03", and neither gives "".
     */
    public static String getSeasonEpisodeString(Context context, int season, int episode) {
        StringBuilder builder = new StringBuilder();
        if (season > 0) {
            builder.append(context.getString(R.string.season_brief)).append(String.format(Locale.ROOT, "%02d", season));
        }
        if (episode > 0) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(context.getString(R.string.episode_brief)).append(String.format(Locale.ROOT, "%02d", episode));
        }
        return builder.toString();
    }

    /**
     * Joins the season and episode label with the episode title, e.g. "S01 E03 - Pilot". Either
     * part is dropped when empty.
     */
    public static String getSeasonEpisodeFullTitle(Context context, Episodic episodic) {
        String seasonEpisode = episodic.getSeasonEpisodeString(context);
        String title = episodic.getEpisodeTitle();
        if (TextUtils.isEmpty(seasonEpisode)) {
            return title;
        }
        return TextUtils.isEmpty(title) ? seasonEpisode : seasonEpisode + " - " + title;
    }

    /**
     * The genre as the details show it, or "" for an item without a genre.
     */
    public static String getGenre(CommonInfo info) {
        if (info instanceof VideoDetails) {
            return ItvSession.getInstance().getSessionData().getInfoProvider().getGenre((VideoDetails) info);
        }
        return info instanceof Genre ? ((Genre) info).getGenre() : "";
    }

    /**
     * @return the space the system bars take at each edge of the window, or an empty rect while the
     * window is not attached
     */
    public static Rect getSystemUiInsets(Window window) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(window.getDecorView());
        if (insets == null) {
            return new Rect();
        }
        Insets systemInsets = insets.getSystemWindowInsets();
        return new Rect(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
    }

    /**
     * Shows the text, or hides the view when the text is empty.
     */
    public static void setTextOrGone(TextView view, CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns a blurred copy of the image at its original size: the image is scaled down, box
     * blurred horizontally and vertically, and scaled back up.
     */
    public static Bitmap blurImage(Bitmap image) {
        int width = Math.max(1, image.getWidth() / BLUR_SCALE);
        int height = Math.max(1, image.getHeight() / BLUR_SCALE);
        Bitmap small = Bitmap.createScaledBitmap(image, width, height, true).copy(Bitmap.Config.ARGB_8888, true);

        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] blurred = new int[pixels.length];
        boxBlur(pixels, blurred, width, height, 1, width);
        boxBlur(blurred, pixels, height, width, width, 1);
        small.setPixels(pixels, 0, width, 0, 0, width, height);

        return Bitmap.createScaledBitmap(small, image.getWidth(), image.getHeight(), true);
    }

    /**
     * Averages each pixel with its BLUR_RADIUS neighbours on either side along one direction.
     * Pixel (line, i) is at index line * lineStep + i * step; neighbours past the edge repeat the
     * edge pixel.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        int window = 2 * BLUR_RADIUS + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = -BLUR_RADIUS; k <= BLUR_RADIUS; k++) {
                    int pixel = in[base + Math.min(length - 1, Math.max(0, i + k)) * step];
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                }
                out[base + i * step] = (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | (b / window);
            }
        }
    }
}
