/*
 * Loads an operator's visual theme, a zip of images plus a branding.json file, and hands the
 * resulting bitmaps, title and colors to the UI through getters. The archive comes either from a
 * server or from the app's assets. For the server, a checksum passed by the caller, or else a .md5
 * file next to the zip, decides whether the copy downloaded earlier can be reused. Either way the
 * zip is unzipped into the cache directory and parsed by the private applyBranding, which fills
 * the image fields, decodes each page color with a resource color as fallback, and builds
 * per-VOD-category branding whose unset (-1) values are filled from a default category.
 * resetBranding drops cached branding and restores the built-in category list.
 */
package com.vallenex.android.backoffice;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.vallenex.android.Bus;
import com.vallenex.android.MultithreadedExecutor;
import com.vallenex.android.R;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ZipUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for managing operator's branding
 */
public class BrandingDataManager extends MultithreadedExecutor {


    /**
     * Keys of the top-level branding.json object. The logo and icon keys name image files relative
     * to the unzipped folder, mainScreenTitle holds plain text, and the category keys are read
     * inside each categoryList entry.
     */
    private static final String LOGIN_LOGO_TAG = "loginLogo";
    private static final String OPERATOR_LOGO_TAG = "operatorLogo";
    private static final String MAIN_SCREEN_LOGO_TAG = "mainScreenLogo";
    private static final String LIVE_TV_ICON_TAG = "liveTvIcon";
    private static final String VOD_ICON_TAG = "vodIcon";
    private static final String RECORDINGS_ICON_TAG = "recordingsIcon";
    private static final String EPG_FILTER_CUTV_ICON_TAG = "epgFilterCutvIcon";
    private static final String EPG_FILTER_HLS_ICON_TAG = "epgFilterHlsIcon";
    private static final String EPG_FILTER_ALL_ICON_TAG = "epgFilterAllIcon";
    private static final String EPG_MARKER_CUTV_ICON_TAG = "epgMarkerCutvIcon";
    private static final String EPG_MARKER_NDVR_ICON_TAG = "epgMarkerNdvrIcon";
    private static final String MAIN_SCREEN_TITLE_TAG = "mainScreenTitle";
    private static final String VOD_CATEGORY_WANTS_BACKGROUND_GRADIENT_TAG = "categoryWantsBackgroundGradient";
    private static final String VOD_CATEGORY_ICON_TAG = "categoryIcon";
    private static final String VOD_CATEGORY_CONTENT_ID_TAG = "categoryId";

    /**
     * colorList is an object of color strings and categoryList an array of per-category objects,
     * both inside branding.json.
     */
    private static final String COLOR_LIST_TAG = "colorList";
    private static final String CATEGORY_LIST_TAG = "categoryList";
    /**
     * Keys inside colorList, decoded in initializeColors together with the color keys below.
     */
    private static final String EPG_BACKGROUND_TAG = "epgBackground";
    private static final String EPG_SELECTED_BACKGROUND_TAG = "epgSelectedBackground";
    private static final String EPG_TIME_SLOT_NOW_BACKGROUND_TAG = "epgTimeSlotNowBackground";
    private static final String EPG_SELECTED_TEXT_COLOR_TAG = "epgSelectedTextColor";
    private static final String EPG_PROGRESS_BACKGROUND_TAG = "epgProgressBackground";
    private static final String EPG_PROGRESS_BAR_TAG = "epgProgressBar";
    private static final String BACKGROUND_TAG = "background";

    /**
     * A categoryList entry with this categoryId supplies the default VOD branding. The same value
     * is the content id of mDefaultVodBranding, so equals() matches that entry.
     */
    private static final String DEFAULT = "DEFAULT";

    private static final String EPG_TEXT_COLOR_TAG = "epgTextColor";
    private static final String EPG_SECOND_LINE_TEXT_COLOR_TAG = "epgSecondLineTextColor";
    private static final String EPG_RUNNING_TEXT_COLOR_TAG = "epgRunningScheduleTextColor";
    private static final String EPG_GRID_COLOR_TAG = "epgGridColor";
    private static final String EPG_MARKER_CUTV_BACKGROUND_TAG = "epgMarkerCutvBackground";
    private static final String EPG_MARKER_NDVR_BACKGROUND_TAG = "epgMarkerNdvrBackground";
    private static final String EPG_MARKER_DEFAULT_BACKGROUND_TAG = "epgMarkerDefaultBackground";
    private static final String EPG_CHANNEL_NUMBER_DEFAULT_BACKGROUND_TAG = "epgChannelNumberBackground";
    private static final String FULLSCREEN_INFOBAR_TITLE_COLOR_TAG = "fullScreenInfoBarTitleColor";
    private static final String CHANNEL_SELECTOR_COLOR_TAG = "playingChannelSelectionColor";
    private static final String TIMELINE_COLOR_TAG = "timelineColor";
    private static final String TIMELINE_MARKER_COLOR_TAG = "timelineMarkerColor";
    private static final String UNPLAYABLE_TEXT_COLOR_TAG = "unplayableScheduleTextColor";
    private static final String UNPLAYABLE_TINT_COLOR_TAG = "unplayableTintColor";
    private static final String DEFAULT_PRIMARY_TEXT_COLOR_TAG = "primaryTextColor";
    private static final String SEARCH_TITLE_TEXT_COLOR_TAG = "searchTitleTextColor";
    private static final String RECORDINGS_TITLE_TEXT_COLOR_TAG = "recordingsTitleTextColor";
    private static final String DETAILS_TITLE_TEXT_COLOR_TAG = "detailsTitleTextColor";
    private static final String DEFAULT_SECONDARY_TEXT_COLOR_TAG = "secondaryTextColor";
    private static final String SELECTED_TAB_TEXT_COLOR_TAG = "selectedTabTextColor";
    private static final String NONSELECTED_TAB_TEXT_COLOR_TAG = "nonselectedTabTextColor";

    /** Tags of the vod category branding */
    private static final String VOD_CATEGORY_PRIMARY_TEXT_COLOR_TAG = "categoryPrimaryTextColor";
    private static final String VOD_CATEGORY_SECONDARY_TEXT_COLOR_TAG = "categorySecondaryTextColor";
    private static final String VOD_CATEGORY_CELL_TEXT_COLOR_TAG = "categoryCellTextColor";
    private static final String VOD_CATEGORY_CELL_TEXT_SELECTED_COLOR_TAG = "categoryCellSelectedTextColor";
    private static final String VOD_CATEGORY_CELL_BACKGROUND_TAG = "categoryCellBackground";
    private static final String VOD_CATEGORY_CELL_BACKGROUND_SELECTED_TAG = "categoryCellSelectedBackground";
    private static final String VOD_CATEGORY_BACKGROUND_TAG = "categoryBackground";

    /**
     * Same strings as SELECTED_TAB_TEXT_COLOR_TAG and NONSELECTED_TAB_TEXT_COLOR_TAG, but looked
     * up inside a category entry rather than in colorList.
     */
    private static final String VOD_CATEGORY_SELECTED_TAB_TEXT_COLOR_TAG = "selectedTabTextColor";
    private static final String VOD_CATEGORY_NONSELECTED_TAB_TEXT_COLOR_TAG = "nonselectedTabTextColor";
    private static final String VOD_CATEGORY_SELECTED_TAB_BACKGROUND_TAG = "selectedTabBackground";
    private static final String VOD_CATEGORY_NONSELECTED_BACKGROUND_COLOR_TAG = "nonselectedTabBackground";

    private static final String TAG = "BrandingDataManager";

    /**
     * Read from the directory the archive was unzipped into.
     */
    private static final String COLOR_LIST_PATH = "branding.json";

    /**
     * Name used for the archive in the assets, in the download directory and for the temporary
     * copy in the cache directory.
     */
    private static final String BRANDING_FILE_NAME = "Android_Theme.zip";
    /**
     * SharedPreferences key, in the package-named file, holding the checksum given with the last
     * completed server download.
     */
    private static final String BRANDING_FILE_KEY = "BRANDING_FILE_KEY";

    /**
     * Per-category branding looked up by content id. After a reset it holds only the built-in "-1"
     * entry, and parsing adds or replaces entries without clearing the list.
     */
    private final ArrayList<VodCategoryBranding> mCategoryBrandingList;

    /**
     * Returned when no category matches, and the source of values for any unset (-1) field of a
     * category entry.
     */
    private VodCategoryBranding mDefaultVodBranding;

    /**
     * Loaded images. getBitmap keeps the previous value when it finds nothing, so each field stays
     * null until an image is found.
     */
    private Bitmap mLoginLogo = null;
    private Bitmap mOperatorLogo = null;
    private Bitmap mMainScreenLogo = null;
    private Bitmap mLiveTvIcon = null;
    private Bitmap mVodIcon = null;
    private Bitmap mRecordingsIcon = null;
    private String mMainScreenTitle = null;
    private Bitmap mEpgFilterCutvIcon = null;
    private Bitmap mEpgFilterHlsIcon = null;
    private Bitmap mEpgFilterAllIcon = null;
    private Bitmap mEpgMarkerCutvIcon = null;
    private Bitmap mEpgMarkerNdvrIcon = null;


    /**
     * -1 marks a color as unset. As an int it is also 0xFFFFFFFF, opaque white, which is why
     * decode turns pure white into near-white.
     */
    @ColorInt private int mEpgBackground = -1;
    @ColorInt private int mEpgSelectedBackground = -1;
    @ColorInt private int mEpgTimeSlotNowBackground = -1;
    @ColorInt private int mEpgSelectedTextColor = -1;
    @ColorInt private int mEpgProgressBackground = -1;
    @ColorInt private int mEpgProgressBar = -1;
    @ColorInt private int mBackground = -1;

    @ColorInt private int mEpgTextColor = -1;
    @ColorInt private int mEpgSecondLineTextColor = -1;
    @ColorInt private int mEpgRunningScheduleTextColor = -1;
    @ColorInt private int mEpgGridColor = -1;
    @ColorInt private int mEpgMarkerCutvBackground = -1;
    @ColorInt private int mEpgMarkerNdvrBackground = -1;
    @ColorInt private int mEpgMarkerDefaultBackground = -1;
    @ColorInt private int mEpgChannelNumberBackground = -1;

    @ColorInt private int mFullscreenInfoBarTitleColor = -1;
    @ColorInt private int mChannelSelectorColor = -1;
    @ColorInt private int mTimelineColor = -1;
    @ColorInt private int mTimelineMarkerColor = -1;
    @ColorInt private int mUnplayableTextColor = -1;
    @ColorInt private int mTitleTextColor = -1;
    @ColorInt private int mSearchTitleTextColor = -1;
    @ColorInt private int mRecordingsTitleTextColor = -1;
    @ColorInt private int mDetailsTitleTextColor = -1;
    @ColorInt private int mContentTextColor = -1;
    @ColorInt private int mSelectedTabTextColor = -1;
    @ColorInt private int mNonSelectedTabTextColor = -1;
    @ColorInt private int mUnplayableTintColor = -1;

    /**
     * Set to true once an archive has been obtained and not cleared afterwards, so it also gates
     * JSON loading in later calls.
     */
    private boolean brandingFound;
    /**
     * Screen densityDpi, taken at the start of each public apply method. getBitmap compares icon
     * densities against it, so it must be set before parsing.
     */
    private int mScreenDensity;
    private final Context context;
    private final Bus bus;

    /**
     * Builds the initial category list from resource colors, so the context must already provide
     * resources.
     */
    public BrandingDataManager(Context context, Bus bus) {
        this.context = context;
        this.bus = bus;
        mCategoryBrandingList = new ArrayList<>();
        resetCategoryBranding();
    }

    /**
     * Leaves one built-in entry with content id "-1". It uses the recommended-category color for
     * its background, cell background and both tab backgrounds, and asks for a gradient. The
     * default branding gets every color unset and no gradient.
     */
    private void resetCategoryBranding() {
        mCategoryBrandingList.clear();
        @ColorInt int recommendedColor = ResourcesCompat.getColor(context.getResources(), R.color.recommended_category_background, null);
        mCategoryBrandingList.add(new VodCategoryBranding("-1", recommendedColor, true, null,
                -1, -1, -1, -1, recommendedColor, -1, -1, -1, recommendedColor, recommendedColor));

        mDefaultVodBranding = new VodCategoryBranding(DEFAULT, -1, false, null, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1);
    }

    /**
     * Gets the server theme and applies it. A checksum equal to the stored one reuses the zip
     * already in the download directory. Otherwise the .md5 file is fetched and compared with the
     * local zip's MD5, and only on a mismatch or error is the zip downloaded again.
     */
    public void applyBranding(String urlMd5Sum, @NonNull String urlToZip) {
        ItvLog.d(TAG, "Getting branding from " + urlToZip);
        // For example, .../Android_Theme.zip gives .../Android_Theme.zip.md5.
        String zipChecksumUrl = urlToZip + ".md5";

        // getBitmap needs this value during the parse at the end.
        mScreenDensity = context.getResources().getDisplayMetrics().densityDpi;

        // Package-named preferences, separate from the default preferences that receive the login
        // logo file name.
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String lastSum = preferences.getString(BRANDING_FILE_KEY, "");

        // Holds the zip between runs; internal storage is used when external storage is
        // unavailable.
        File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadDir == null) {
            downloadDir = context.getFilesDir();
        }

        // Destination of the unzipped theme. It falls back to the internal cache the same way and
        // is created if missing.
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        if(!cacheDir.exists()){
            cacheDir.mkdirs();
        }

        // The stored checksum matches, so the zip from the earlier download is unzipped again
        // below without any network call.
        if (urlMd5Sum != null && lastSum.equals(urlMd5Sum)) {
            brandingFound = true;
        } else if ((urlMd5Sum != null && !lastSum.equals(urlMd5Sum)) || urlMd5Sum == null) {
            // checking .md5 or downloaded file
            boolean filesAreEqual = false;

            // Reached when no checksum was given or it differs from the stored one.
            ItvLog.i(TAG, "Trying to get branding md5 checksum");

            try {
                // A non-200 answer counts as a mismatch, which leads to a full download.
                Communicator.HttpResponse response = bus.http.get(new URL(zipChecksumUrl), null);
                if (response.code != HttpURLConnection.HTTP_OK) {
                    response.close();

                    filesAreEqual = false;
                } else {
                    // The remote text is trimmed and compared ignoring case, so a trailing newline
                    // or upper-case hex still matches.
                    String remoteMd5 = response.read();

                    try {
                        File localZip = new File(downloadDir, BRANDING_FILE_NAME);
                        // Any exception while reading the local zip counts as a mismatch through
                        // the catch below.
                        String localFileChecksum = ZipUtil.getMD5Checksum(localZip);
                        ItvLog.d(TAG, "MD5 on server    : " + remoteMd5);
                        ItvLog.d(TAG, "MD5 of local file: " + localFileChecksum);
                        filesAreEqual = remoteMd5.trim().equalsIgnoreCase(localFileChecksum);
                        if (filesAreEqual) {
                            brandingFound = true;
                            ItvLog.d(TAG, "using previously downloaded branding");
                        }
                    } catch (Exception e) {
                        filesAreEqual = false;
                    }
                }
            } catch (IOException e) {
                // A failed .md5 request also falls through to a full download attempt.
                filesAreEqual = false;
                ItvLog.e(TAG, e.toString());
            }

            ItvLog.d(TAG, "MD5 is matching: " + filesAreEqual);

            if (!filesAreEqual) {
                // getting from server
                ItvLog.i(TAG, "Trying to get branding from server");


                try {
                    Communicator.HttpResponse response = bus.http.get(new URL(urlToZip), null);
                    // On a non-200 answer the theme files in both directories are deleted and the
                    // method returns without applying anything.
                    if (response.code != HttpURLConnection.HTTP_OK) {
                        response.close();
                        clearBrandingData(cacheDir);
                        clearBrandingData(downloadDir);
                        return;
                    }

                    // Streams the body into downloadDir/Android_Theme.zip in 1 KB chunks,
                    // overwriting any earlier copy. The response is closed even if copying fails.
                    try (InputStream inputStream = new BufferedInputStream(response.stream);
                         OutputStream outputStream = new FileOutputStream(new File(downloadDir, BRANDING_FILE_NAME))) {
                        byte data[] = new byte[1024];
                        int count;
                        while ((count = inputStream.read(data)) != -1) {
                            outputStream.write(data, 0, count);
                        }

                        outputStream.flush();
                        outputStream.close();
                    } finally {
                        response.close();
                    }

                    // The caller's checksum is stored only after a complete copy. A null checksum
                    // removes the key, as putString with null does.
                    SharedPreferences.Editor edit = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
                    edit.putString(BRANDING_FILE_KEY, urlMd5Sum);
                    edit.apply();
                    brandingFound = true;

                    ItvLog.i(TAG, "Using branding from server");
                } catch (IOException e) {
                    ItvLog.e(TAG, e.toString());
                }
            }


        }

        if (brandingFound) {
            try {
                File downloadedZip = new File(downloadDir, BRANDING_FILE_NAME);
                // Extracts over the existing cache contents. An IOException is only logged and
                // leaves previously applied branding in place.
                ZipUtil.unzip(downloadedZip, cacheDir);
                applyBranding(context.getApplicationContext(), cacheDir);
            } catch (IOException e) {
                ItvLog.e(TAG, "IO Error when unzipping file.", e);
            }
        }
    }

    /**
     * Uses the theme zip shipped in the app assets instead of the server.
     */
    public void applyBrandingFromAssets(final Context context) {
        mScreenDensity = context.getResources().getDisplayMetrics().densityDpi;
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        getBrandingFromAssets(context, cacheDir);
    }

    /**
     * Copies the asset zip to a cache file in 4 KB chunks, unzips it beside itself, then parses.
     */
    private void getBrandingFromAssets(final Context context, final File cacheDir) {
        ItvLog.i(TAG, "Trying to get branding from assets");
        final File tempFile = new File(cacheDir, BRANDING_FILE_NAME);

        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;
        try {
            fileOutputStream = new FileOutputStream(tempFile);
            inputStream = context.getAssets().open(BRANDING_FILE_NAME);
            byte[] buffer = new byte[4096];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, count);
            }

            ZipUtil.unzip(tempFile, cacheDir);
            // Set only after the unzip succeeds.
            brandingFound = true;

            ItvLog.i(TAG, "Using branding from assets");
        } catch (IOException e) {
            ItvLog.e(TAG, "IO Error when unzipping file.", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {}
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {}
            }
        }

        // Runs even if the copy or unzip failed. Colors then come from resources unless an earlier
        // load had set brandingFound.
        applyBranding(context, cacheDir);
    }

    /**
     * Reads branding.json from cacheDir, sets the title, images and login logo file name, then the
     * colors and category branding. Without brandingFound, only the colors and the default
     * category are rebuilt, all from resource colors.
     */
    private void applyBranding(Context context, File cacheDir) {
        FileInputStream fileInputStream = null;
        String loginLogo = null;
        JSONObject op = null;

        // --- loading colors ---
        JSONObject colors = null;
        JSONArray categories = null;

        if (brandingFound) {
            try {
                File brandingFile = new File(cacheDir, COLOR_LIST_PATH);
                fileInputStream = new FileInputStream(brandingFile);

                String json = "";
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] tmp = new byte[1024];
                int read;
                while ((read = fileInputStream.read(tmp)) != -1) {
                    bytes.write(tmp, 0, read);
                }
                // The whole file is buffered before decoding as UTF-8, so multi-byte characters
                // split across 1 KB reads stay intact.
                json = bytes.toString("UTF-8");

                fileInputStream.close();

                op = new JSONObject(json);
                // Either section may be absent; opt* then returns null and the defaults apply.
                colors = op.optJSONObject(COLOR_LIST_TAG);
                categories = op.optJSONArray(CATEGORY_LIST_TAG);
                ItvLog.i(TAG, "Branding params parsed");
            } catch (IOException | JSONException e) {
                // A missing or malformed file leaves op, colors and categories null.
                ItvLog.w(TAG, e.toString());
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (Exception e) {
                        ItvLog.e(TAG, e.toString());
                    }
                }
            }

            if (op != null)  {
                // A missing key gives null here, which selects the app-label default below.
                mMainScreenTitle = op.optString(MAIN_SCREEN_TITLE_TAG, null);
                ItvLog.i(TAG, "Main screen title set to: " + mMainScreenTitle);
            }

            // getting default title
            if (mMainScreenTitle == null) {
                mMainScreenTitle = getDefaultAppTitle();
            }

            // Authoring densities differ per image: the operator logo is XXHIGH, the main-screen
            // logo is taken at screen density and so not rescaled, home icons are DEFAULT (160
            // dpi), EPG filters HIGH and EPG markers XHIGH. The current field is the fallback, so
            // a missing image keeps the previous one.
            mOperatorLogo = getBitmap(cacheDir, op, OPERATOR_LOGO_TAG, DisplayMetrics.DENSITY_XXHIGH, mOperatorLogo);
            mMainScreenLogo = getBitmap(cacheDir, op, MAIN_SCREEN_LOGO_TAG, mScreenDensity, mMainScreenLogo);
            mLiveTvIcon = getBitmap(cacheDir, op, LIVE_TV_ICON_TAG, DisplayMetrics.DENSITY_DEFAULT, mLiveTvIcon);
            mVodIcon = getBitmap(cacheDir, op, VOD_ICON_TAG, DisplayMetrics.DENSITY_DEFAULT, mVodIcon);
            mRecordingsIcon = getBitmap(cacheDir, op, RECORDINGS_ICON_TAG, DisplayMetrics.DENSITY_DEFAULT, mRecordingsIcon);
            mEpgFilterCutvIcon = getBitmap(cacheDir, op, EPG_FILTER_CUTV_ICON_TAG, DisplayMetrics.DENSITY_HIGH, mEpgFilterCutvIcon);
            mEpgFilterHlsIcon = getBitmap(cacheDir, op, EPG_FILTER_HLS_ICON_TAG, DisplayMetrics.DENSITY_HIGH, mEpgFilterHlsIcon);
            mEpgFilterAllIcon = getBitmap(cacheDir, op, EPG_FILTER_ALL_ICON_TAG, DisplayMetrics.DENSITY_HIGH, mEpgFilterAllIcon);
            mEpgMarkerCutvIcon = getBitmap(cacheDir, op, EPG_MARKER_CUTV_ICON_TAG, DisplayMetrics.DENSITY_XHIGH, mEpgMarkerCutvIcon);
            mEpgMarkerNdvrIcon = getBitmap(cacheDir, op, EPG_MARKER_NDVR_ICON_TAG, DisplayMetrics.DENSITY_XHIGH, mEpgMarkerNdvrIcon);

            if(op != null) {
                // Only the file name is kept, not a bitmap. It goes to the default preferences,
                // where a null value removes the key.
                loginLogo = op.optString(LOGIN_LOGO_TAG, null);
            } else {
                loginLogo = null;
            }
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("LOGIN_LOGO_FILE", loginLogo);
            edit.apply();
        }

        // Must run before the default category below, which copies the page background, title,
        // content and tab text colors, with the title color also used as cell text. colors is null
        // when nothing was loaded, so every color then comes from resources.
        initializeColors(colors, context.getResources());
        // set default branding for category
        mDefaultVodBranding = new VodCategoryBranding(DEFAULT,
                getBackground(),
                false,
                null,
                getTitleTextColor(),
                getContentTextColor(),
                getTitleTextColor(),
                -1,
                -1,
                -1,
                getSelectedTabTextColor(),
                getNonSelectedTabTextColor(),
                -1,
                -1);

        // Runs after the default branding exists, since initializeCategories fills unset category
        // fields from it.
        if (categories != null) {
            initializeCategories(categories, cacheDir);
        }
    }

    private int getColorFromRes(Resources resources, @ColorRes int res) {
        return ResourcesCompat.getColor(resources, res, null);
    }

    /**
     * Sets each page color from colorList, or from the matching resource color when the key is
     * absent, empty or unparseable. Colors without their own alpha mostly become fully opaque; the
     * channel selector gets 0x80, the timeline and its marker 0x55, and the unplayable tint 0xCC.
     */
    private void initializeColors(JSONObject colors, Resources resources) {

        mEpgBackground = decode(colors, EPG_BACKGROUND_TAG, 0xFF000000, getColorFromRes(resources, R.color.epg_background_color));
        mEpgSelectedBackground = decode(colors, EPG_SELECTED_BACKGROUND_TAG, 0xFF000000, getColorFromRes(resources, R.color.epg_selected_background_color));
        mEpgTimeSlotNowBackground = decode(colors, EPG_TIME_SLOT_NOW_BACKGROUND_TAG, 0xFF000000, getColorFromRes(resources, R.color.epg_time_slot_now_background_color));
        mEpgSelectedTextColor = decode(colors, EPG_SELECTED_TEXT_COLOR_TAG, 0xFF000000, getColorFromRes(resources, R.color.epg_selected_text_color));
        mEpgProgressBackground = decode(colors, EPG_PROGRESS_BACKGROUND_TAG, 0xFF000000, getColorFromRes(resources, R.color.epg_progress_background_color));
        mEpgProgressBar = decode(colors, EPG_PROGRESS_BAR_TAG, 0xFF000000, getColorFromRes(resources, R.color.epg_progress_bar_color));
        mBackground = decode(colors, BACKGROUND_TAG, 0xFF000000, getColorFromRes(resources, R.color.common_background));
        mEpgTextColor = decode(colors, EPG_TEXT_COLOR_TAG, 0xFF000000, getColorFromRes(resources, R.color.epg_text_color));
        mEpgSecondLineTextColor = decode(colors, EPG_SECOND_LINE_TEXT_COLOR_TAG, 0xFF000000, getColorFromRes(resources, R.color.epg_second_line_text_color));
        mEpgRunningScheduleTextColor = decode(colors, EPG_RUNNING_TEXT_COLOR_TAG, 0xFF000000, getColorFromRes(resources, R.color.epg_running_schedule_text_color));
        mEpgGridColor = decode(colors, EPG_GRID_COLOR_TAG, 0xFF000000, getColorFromRes(resources, R.color.epg_grid_color));

        mChannelSelectorColor = decode(colors, CHANNEL_SELECTOR_COLOR_TAG, 0x80000000, getColorFromRes(resources, R.color.epg_playing_channel_color));
        mTimelineColor = decode(colors, TIMELINE_COLOR_TAG, 0x55000000, getColorFromRes(resources, R.color.epg_timeline_color));
        mTimelineMarkerColor = decode(colors, TIMELINE_MARKER_COLOR_TAG, 0x55000000, getColorFromRes(resources, R.color.epg_timeline_marker_color));
        mUnplayableTextColor = decode(colors, UNPLAYABLE_TEXT_COLOR_TAG, 0xFF000000, getColorFromRes(resources, R.color.epg_unplayable_text_color));
        mTitleTextColor = decode(colors, DEFAULT_PRIMARY_TEXT_COLOR_TAG, 0xFF000000, getColorFromRes(resources, R.color.title_text_color));
        mSearchTitleTextColor = decode(colors, SEARCH_TITLE_TEXT_COLOR_TAG, 0xFF000000, getColorFromRes(resources, R.color.search_title_text_color));
        mRecordingsTitleTextColor = decode(colors, RECORDINGS_TITLE_TEXT_COLOR_TAG, 0xFF000000, getColorFromRes(resources, R.color.recordings_title_text_color));
        mDetailsTitleTextColor = decode(colors, DETAILS_TITLE_TEXT_COLOR_TAG, 0xFF000000, getColorFromRes(resources, R.color.phone_details_title_color));

        mContentTextColor = decode(colors, DEFAULT_SECONDARY_TEXT_COLOR_TAG, 0xFF000000, getColorFromRes(resources, R.color.content_text_color));
        mSelectedTabTextColor = decode(colors, SELECTED_TAB_TEXT_COLOR_TAG, 0xFF000000, getColorFromRes(resources, R.color.selected_tab_text_color));
        mNonSelectedTabTextColor = decode(colors, NONSELECTED_TAB_TEXT_COLOR_TAG, 0xFF000000, getColorFromRes(resources, R.color.not_selected_tab_text_color));
        mUnplayableTintColor = decode(colors, UNPLAYABLE_TINT_COLOR_TAG, 0xCC000000, getColorFromRes(resources, R.color.unplayable_tint_color));

        mEpgMarkerCutvBackground = decode(colors, EPG_MARKER_CUTV_BACKGROUND_TAG, 0xFF000000, getColorFromRes(resources, R.color.epg_cutv_channel_marker_color));
        mEpgMarkerNdvrBackground = decode(colors, EPG_MARKER_NDVR_BACKGROUND_TAG, 0xFF000000, getColorFromRes(resources, R.color.epg_ndvr_channel_marker_color));
        mEpgMarkerDefaultBackground = decode(colors, EPG_MARKER_DEFAULT_BACKGROUND_TAG, 0xFF000000, getColorFromRes(resources, R.color.epg_default_channel_marker_color));
        mEpgChannelNumberBackground = decode(colors, EPG_CHANNEL_NUMBER_DEFAULT_BACKGROUND_TAG, 0xFF000000, getColorFromRes(resources, R.color.epg_channel_number_background_color));
        mFullscreenInfoBarTitleColor = decode(colors, FULLSCREEN_INFOBAR_TITLE_COLOR_TAG, 0xFF000000, getColorFromRes(resources, R.color.full_screen_info_bar_title_color));
    }

    /**
     * A null colors object means no branding was loaded, so the default is used directly.
     */
    private int decode(JSONObject colors, String color, int alphaWhenMissing, @ColorInt int defaultColor) {
        if (colors == null) {
            return defaultColor;
        } else {
            return decode(colors.optString(color, null), alphaWhenMissing, defaultColor);
        }
    }

    /**
     * Parses a color string, returning defaultColor when it is null, empty or rejected by
     * Color.parseColor. For inputs without their own alpha the parsed alpha is replaced: "#336699"
     * with 0x55000000 parses to 0xFF336699, is masked to 0x00336699 and becomes 0x55336699.
     */
    private static int decode(String color, int alphaWhenMissing, int defaultColor) {

        if (TextUtils.isEmpty(color)) {
            return defaultColor; // fallback
        }

        // pure white is replaced by a near-white value
        if (color.equalsIgnoreCase("#FFFFFF")) {
            // Pure white parses to 0xFFFFFFFF, which equals -1, the unset marker. #FEFEFE keeps it
            // distinct, so fallback() and the has* checks do not discard it.
            color = "#FEFEFE";
        } else if (color.equalsIgnoreCase("#FFFFFFFF")) {
            color = "#FFFEFEFE";
        }

        // A 9-character value is "#AARRGGBB" and already carries its alpha, so nothing is added to
        // the parsed color. Shorter forms take alphaWhenMissing as their alpha channel.
        if (color.length() == 9) {
            // contains alpha channel
            alphaWhenMissing = 0;
        }

        int parsedColor;
        try {
            // Named colors such as "red" are accepted too, and get alphaWhenMissing like the other
            // short forms.
            parsedColor = Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            ItvLog.e(TAG, e.toString());
            return defaultColor;
        }

        return alphaWhenMissing == 0 ? parsedColor : (parsedColor & 0x00FFFFFF) | alphaWhenMissing;
    }

    /**
     * Treats -1 as unset: fallback(-1, 0xFF112233) is 0xFF112233, while fallback(0xFF000000, x)
     * stays black.
     */
    private static int fallback(int branding, int defaultValue) {
        return branding == -1 ? defaultValue : branding;
    }

    /**
     * Decodes the image whose relative path is stored under imageName in op. Returns defaultValue
     * when op or the key is missing, the file can't be opened, or decoding yields null.
     */
    private Bitmap getBitmap(File cacheDir, JSONObject op, String imageName, int requestedDensity, Bitmap defaultValue) {
        Bitmap bitmap = null;
        FileInputStream fis = null;
        String path = null;
        if (op != null) {
            path = op.optString(imageName, null);
        }
        if (path != null) {
            try {
                File icon = new File(cacheDir, path);
                fis = new FileInputStream(icon);
                BitmapFactory.Options opts = null;
                // For example, an icon authored for 160 dpi on a 320 dpi screen is decoded at
                // twice its pixel size. Equal densities pass null options, so no scaling is
                // applied.
                if (requestedDensity != mScreenDensity) {
                    opts = new BitmapFactory.Options();
                    opts.inDensity = requestedDensity;
                    opts.inTargetDensity = mScreenDensity;
                    opts.inScaled = true;
                }
                bitmap = BitmapFactory.decodeStream(fis, null, opts);
                ItvLog.i(TAG, imageName + " icon found");
            } catch (IOException e) {
                ItvLog.w(TAG, e.toString());
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {

                    }
                }
            }
        }
        return bitmap != null ? bitmap : defaultValue;
    }

    /**
     * Application label from the manifest, used when branding gives no title.
     */
    private String getDefaultAppTitle() {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    public Bitmap getLoginLogo() {
        return mLoginLogo;
    }

    /**
     * Makes two passes over categoryList. The first finds the DEFAULT entry and merges it over the
     * current default, so fields it leaves unset keep the page-derived values. The second merges
     * each other entry with that default, then adds it or replaces the entry with the same content
     * id. An entry without categoryId throws and stops the remaining entries.
     */
    private void initializeCategories(JSONArray categories, File cacheDir) {

        try {
            int length = categories.length();

            // set default category branding first
            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = categories.getJSONObject(i);
                if (DEFAULT.equals(jsonObject.getString(VOD_CATEGORY_CONTENT_ID_TAG))) {
                    VodCategoryBranding categoryBranding = new VodCategoryBranding(jsonObject, cacheDir);
                    mDefaultVodBranding = new VodCategoryBranding(categoryBranding, mDefaultVodBranding);
                    break;
                }
            }

            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = categories.getJSONObject(i);

                VodCategoryBranding vodCategoryBranding = new VodCategoryBranding(jsonObject, cacheDir);
                // equals compares content ids only, so this skips the DEFAULT entry already
                // handled.
                if (!vodCategoryBranding.equals(mDefaultVodBranding)) {
                    // substituting with default branding param
                    vodCategoryBranding = new VodCategoryBranding(vodCategoryBranding, mDefaultVodBranding);

                    // indexOf uses the same content-id equality, so a JSON entry with id "-1"
                    // replaces the built-in recommended entry.
                    int index = mCategoryBrandingList.indexOf(vodCategoryBranding);
                    if (index == -1) {
                        mCategoryBrandingList.add(vodCategoryBranding);
                    } else {
                        mCategoryBrandingList.set(index, vodCategoryBranding);
                    }
                }
            }

        } catch (JSONException e) {
            ItvLog.e(TAG, "Unable to parse VOD branding categories", e);
        }
    }

    /**
     * Linear search by content id. A null category or no match gives mDefaultVodBranding, which is
     * set from the constructor on, so the result is never null.
     */
    @NonNull
    public VodCategoryBranding getBrandingForCategory(CommonInfo category) {
        if (category != null) {
            ItvLog.d(TAG, "Trying to find branding color for " + category.getTitle());
            for (VodCategoryBranding branding : mCategoryBrandingList) {
                if (branding.mContentId.equals(category.getContentId())) {
                    ItvLog.d(TAG, "Branding color found: " + branding.mBackgroundColor);
                    return branding;
                }
            }
        }

        ItvLog.d(TAG, "Branding color not found for " + category);
        return mDefaultVodBranding;
    }

    public Bitmap getOperatorLogo() {
        return mOperatorLogo;
    }

    public Bitmap getMainScreenLogo() {
        return mMainScreenLogo;
    }

    public Bitmap getLiveTvIcon() {
        return mLiveTvIcon;
    }

    public Bitmap getVodIcon() {
        return mVodIcon;
    }

    public Bitmap getRecordingsIcon() {
        return mRecordingsIcon;
    }

    public Bitmap getEpgFilterCutvIcon() {
        return mEpgFilterCutvIcon;
    }

    public Bitmap getEpgFilterHlsIcon() {
        return mEpgFilterHlsIcon;
    }

    public Bitmap getEpgFilterAllIcon() {
        return mEpgFilterAllIcon;
    }

    public Bitmap getEpgMarkerCutvIcon() {
        return mEpgMarkerCutvIcon;
    }

    public Bitmap getEpgMarkerNdvrIcon() {
        return mEpgMarkerNdvrIcon;
    }

    /**
     * Null until branding is parsed with brandingFound set, then the JSON title or the app label.
     */
    public String getTitle() {
        return mMainScreenTitle;
    }


    /**
     * Before any apply call the color getters return -1.
     */
    public @ColorInt
    int getEpgBackground() {
        return mEpgBackground;
    }

    public @ColorInt
    int getEpgSelectedBackground() {
        return mEpgSelectedBackground;
    }

    public @ColorInt
    int getEpgTimeSlotNowBackground() {
        return mEpgTimeSlotNowBackground;
    }

    public @ColorInt
    int getEpgSelectedTextColor() {
        return mEpgSelectedTextColor;
    }

    public @ColorInt
    int getEpgProgressBackground() {
        return mEpgProgressBackground;
    }

    public @ColorInt
    int getEpgProgressBar() {
        return mEpgProgressBar;
    }

    public @ColorInt
    int getBackground() {
        return mBackground;
    }

    public @ColorInt
    int getEpgTextColor() {
        return mEpgTextColor;
    }

    public @ColorInt
    int getEpgSecondLineTextColor() {
        return mEpgSecondLineTextColor;
    }

    public @ColorInt
    int getEpgRunningScheduleTextColor() {
        return mEpgRunningScheduleTextColor;
    }

    public @ColorInt
    int getEpgGridColor() {
        return mEpgGridColor;
    }


    public @ColorInt
    int getChannelSelectorColor() {
        return mChannelSelectorColor;
    }

    public @ColorInt
    int getTimelineColor() {
        return mTimelineColor;
    }

    public @ColorInt
    int getTimelineMarkerColor() {
        return mTimelineMarkerColor;
    }

    public @ColorInt
    int getUnplayableTextColor() {
        return mUnplayableTextColor;
    }

    public @ColorInt
    int getTitleTextColor() {
        return mTitleTextColor;
    }

    public @ColorInt
    int getSearchTitleTextColor() {
        return mSearchTitleTextColor;
    }

    public @ColorInt
    int getRecordingsTitleTextColor() {
        return mRecordingsTitleTextColor;
    }

    public @ColorInt
    int getDetailsTitleTextColor() {
        return mDetailsTitleTextColor;
    }

    public @ColorInt
    int getContentTextColor() {
        return mContentTextColor;
    }

    public @ColorInt
    int getSelectedTabTextColor() {
        return mSelectedTabTextColor;
    }

    public @ColorInt
    int getNonSelectedTabTextColor() {
        return mNonSelectedTabTextColor;
    }

    public @ColorInt
    int getUnplayableTintColor() {
        return mUnplayableTintColor;
    }

    public @ColorInt
    int getEpgMarkerCutvBackground() {
        return mEpgMarkerCutvBackground;
    }

    public @ColorInt
    int getEpgMarkerNdvrBackground() {
        return mEpgMarkerNdvrBackground;
    }

    public @ColorInt
    int getEpgMarkerDefaultBackground() {
        return mEpgMarkerDefaultBackground;
    }

    public @ColorInt
    int getEpgChannelNumberBackground() {
        return mEpgChannelNumberBackground;
    }

    public @ColorInt
    int getFullscreenInfoBarTitleColor() {
        return mFullscreenInfoBarTitleColor;
    }

    /**
     * Deletes the direct children of the directory. Subdirectories are not descended into;
     * deleting a non-empty one fails and is only logged.
     */
    private void clearBrandingData(File cacheDir) {
        ItvLog.i(TAG, "Wiping branding files");

        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File child : files) {
                if (!child.delete()) {
                    ItvLog.e(TAG, "Wiping branding files");
                }
            }
        }
    }

    /**
     * Drops the loaded images and title, marks most colors unset, and restores the built-in
     * category list. Another apply call is needed to get real colors back.
     */
    public void resetBranding() {
        ItvLog.w(TAG, "Resetting branding");
        // cached values
        mLoginLogo = null;
        mOperatorLogo = null;
        mMainScreenLogo = null;
        mLiveTvIcon = null;
        mVodIcon = null;
        mRecordingsIcon = null;
        mMainScreenTitle = null;
        mEpgFilterCutvIcon = null;
        mEpgFilterHlsIcon = null;
        mEpgFilterAllIcon = null;
        mEpgMarkerCutvIcon = null;
        mEpgMarkerNdvrIcon = null;

        // colors
        mEpgBackground = -1;
        mEpgSelectedBackground = -1;
        mEpgProgressBackground = -1;
        mEpgProgressBar = -1;
        mBackground = -1;

        mEpgTextColor = -1;
        mEpgRunningScheduleTextColor = -1;
        mEpgGridColor = -1;
        mEpgMarkerCutvBackground = -1;
        mEpgMarkerNdvrBackground = -1;
        mEpgMarkerDefaultBackground = -1;

        mChannelSelectorColor = -1;
        mTimelineColor = -1;
        mTimelineMarkerColor = -1;
        mUnplayableTextColor = -1;
        mTitleTextColor = -1;

        mContentTextColor = -1;
        mSelectedTabTextColor = -1;
        mNonSelectedTabTextColor = -1;
        mUnplayableTintColor = -1;

        resetCategoryBranding();
    }

    @Override
    public void cleanup() {

    }

    /**
     * Holds the colors, icon and gradient flag for one VOD category, identified by content id and
     * using -1 for unset colors. equals and hashCode use only that id, which lets the list replace
     * entries. As an inner class it uses the outer decode and fallback.
     */
    public class VodCategoryBranding {
        private final String mContentId;
        private final int mBackgroundColor;
        private final boolean mWantsGradientBackground;
        private final Bitmap mIcon;
        private final int mTitleTextColor;
        private final int mContentTextColor;
        private final int mCellTextColor;
        private final int mCellTextSelectedColor;
        private final int mCellBackgroundColor;
        private final int mCellBackgroundSelectedColor;
        private final int mSelectedTabTextColor;
        private final int mNonSelectedTabTextColor;
        private final int mSelectedTabBackground;
        private final int mNonSelectedTabBackground;

        /**
         * Positional constructor: backgroundColor1 and backgroundColorSelected are the cell
         * backgrounds, and selectedTab and unselectedTab are the tab text colors.
         */
        VodCategoryBranding(String contentId, int backgroundColor, boolean wantsGradientBackground, Bitmap icon, int titleTextColor,
                            int contentTextColor, int textColor, int textSelectedColor, int backgroundColor1, int backgroundColorSelected,
                            int selectedTab, int unselectedTab, int selectedTabBackground, int unselectedTabBackground) {
            mContentId = contentId;
            mBackgroundColor = backgroundColor;
            mWantsGradientBackground = wantsGradientBackground;
            mIcon = icon;

            mTitleTextColor = titleTextColor;
            this.mContentTextColor = contentTextColor;
            this.mCellTextColor = textColor;
            this.mCellTextSelectedColor = textSelectedColor;
            this.mCellBackgroundColor = backgroundColor1;
            this.mCellBackgroundSelectedColor = backgroundColorSelected;

            this.mSelectedTabTextColor = selectedTab;
            this.mNonSelectedTabTextColor = unselectedTab;

            mSelectedTabBackground = selectedTabBackground;
            mNonSelectedTabBackground = unselectedTabBackground;
        }

        /**
         * Reads one categoryList entry; a missing categoryId throws. Missing or unparseable colors
         * default to Color.WHITE, which is -1, so they count as unset and are later filled from
         * the default branding. The gradient flag defaults to true. The icon is decoded without
         * density scaling and stays null if missing or unreadable.
         */
        VodCategoryBranding(JSONObject categoryJsonObject, File cacheDir) throws JSONException {
            mContentId = categoryJsonObject.getString(VOD_CATEGORY_CONTENT_ID_TAG);

            mBackgroundColor = decode(categoryJsonObject.optString(VOD_CATEGORY_BACKGROUND_TAG), 0xFF000000, Color.WHITE);
            mWantsGradientBackground = categoryJsonObject.optBoolean(VOD_CATEGORY_WANTS_BACKGROUND_GRADIENT_TAG, true);
            mTitleTextColor = decode(categoryJsonObject.optString(VOD_CATEGORY_PRIMARY_TEXT_COLOR_TAG), 0xFF000000, Color.WHITE);
            mContentTextColor = decode(categoryJsonObject.optString(VOD_CATEGORY_SECONDARY_TEXT_COLOR_TAG), 0xFF000000, Color.WHITE);
            mCellTextColor = decode(categoryJsonObject.optString(VOD_CATEGORY_CELL_TEXT_COLOR_TAG), 0xFF000000, Color.WHITE);
            mCellTextSelectedColor = decode(categoryJsonObject.optString(VOD_CATEGORY_CELL_TEXT_SELECTED_COLOR_TAG), 0xFF000000, Color.WHITE);
            mCellBackgroundColor = decode(categoryJsonObject.optString(VOD_CATEGORY_CELL_BACKGROUND_TAG), 0xFF000000, Color.WHITE);
            mCellBackgroundSelectedColor = decode(categoryJsonObject.optString(VOD_CATEGORY_CELL_BACKGROUND_SELECTED_TAG), 0xFF000000, Color.WHITE);

            mSelectedTabTextColor = decode(categoryJsonObject.optString(VOD_CATEGORY_SELECTED_TAB_TEXT_COLOR_TAG), 0xFF000000, Color.WHITE);
            mNonSelectedTabTextColor = decode(categoryJsonObject.optString(VOD_CATEGORY_NONSELECTED_TAB_TEXT_COLOR_TAG), 0xFF000000, Color.WHITE);

            mSelectedTabBackground = decode(categoryJsonObject.optString(VOD_CATEGORY_SELECTED_TAB_BACKGROUND_TAG), 0xFF000000, Color.WHITE);
            mNonSelectedTabBackground = decode(categoryJsonObject.optString(VOD_CATEGORY_NONSELECTED_BACKGROUND_COLOR_TAG), 0xFF000000, Color.WHITE);


            FileInputStream fis = null;
            String path = null;
            Bitmap bitmap = null;
            try {
                path = categoryJsonObject.optString(VOD_CATEGORY_ICON_TAG, null);
                if (path != null) {
                    File icon = new File(cacheDir, path);
                    fis = new FileInputStream(icon);
                    bitmap = BitmapFactory.decodeStream(fis);
                    ItvLog.i(TAG, "Main screen logo found");
                }
            } catch (IOException e) {
                ItvLog.w(TAG, e.toString());
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {

                    }
                }
            }
            mIcon = bitmap;
        }

        /**
         * Merges two entries: each color that is -1 in branding, and a null icon, is taken from
         * defaultBranding, while the content id and gradient flag come from branding alone. Cell
         * text takes the merged title color when both cell colors are unset. For example, cell -1,
         * default cell -1, title -1 and default title 0xFFEEEEEE give 0xFFEEEEEE.
         */
        VodCategoryBranding(VodCategoryBranding branding, VodCategoryBranding defaultBranding) {
            this(branding.mContentId,
                    fallback(branding.getBackgroundColor(), defaultBranding.getBackgroundColor()),
                    branding.wantsGradientBackground(),
                    branding.getIcon() != null ? branding.getIcon() : defaultBranding.getIcon(),
                    // text colors
                    fallback(branding.getTitleTextColor(), defaultBranding.getTitleTextColor()),
                    fallback(branding.getContentTextColor(), defaultBranding.getContentTextColor()),
                    fallback(fallback(branding.getCellTextColor(), defaultBranding.getCellTextColor()), fallback(branding.getTitleTextColor(), defaultBranding.getTitleTextColor())),
                    fallback(branding.getCellTextSelectedColor(), defaultBranding.getCellTextSelectedColor()),
                    fallback(branding.getCellBackgroundColor(), defaultBranding.getCellBackgroundColor()),
                    fallback(branding.getCellBackgroundSelectedColor(), defaultBranding.getCellBackgroundSelectedColor()),
                    fallback(branding.getSelectedTabTextColor(), defaultBranding.getSelectedTabTextColor()),
                    fallback(branding.getNonSelectedTabTextColor(), defaultBranding.getNonSelectedTabTextColor()),
                    fallback(branding.getSelectedTabBackground(), defaultBranding.getSelectedTabBackground()),
                    fallback(branding.getNonSelectedTabBackground(), defaultBranding.getNonSelectedTabBackground()));
        }

        public String getContentId() {
            return mContentId;
        }

        public int getBackgroundColor() {
            return mBackgroundColor;
        }

        public Bitmap getIcon() {
            return mIcon;
        }

        public int getTitleTextColor() {
            return mTitleTextColor;
        }

        public int getContentTextColor() {
            return mContentTextColor;
        }

        public int getCellTextColor() {
            return mCellTextColor;
        }

        public int getCellTextSelectedColor() {
            return mCellTextSelectedColor;
        }

        public int getCellBackgroundColor() {
            return mCellBackgroundColor;
        }

        public int getCellBackgroundSelectedColor() {
            return mCellBackgroundSelectedColor;
        }

        public int getSelectedTabTextColor() {
            return mSelectedTabTextColor;
        }

        public int getNonSelectedTabTextColor() {
            return mNonSelectedTabTextColor;
        }

        public int getSelectedTabBackground() {
            return mSelectedTabBackground;
        }

        public int getNonSelectedTabBackground() {
            return mNonSelectedTabBackground;
        }

        /**
         * The has* checks use the same -1 unset marker.
         */
        public boolean hasBackgroundColor() {
            return mBackgroundColor != -1;
        }

        public boolean wantsGradientBackground() {
            return mWantsGradientBackground;
        }

        public boolean hasIcon() {
            return mIcon != null;
        }


        public boolean hasTitleTextColor() {
            return mTitleTextColor != -1;
        }

        public boolean hasContentTextColor() {
            return mContentTextColor != -1;
        }

        public boolean hasCellTextColor() {
            return mCellTextColor != -1;
        }

        public boolean hasCellBackgroundColor() {
            return mCellBackgroundColor != -1;
        }

        /**
         * A null content id or a non-branding argument gives false. Two entries with the same id
         * are equal whatever their colors.
         */
        @Override
        public boolean equals(Object obj) {
            if (mContentId != null && obj != null && obj instanceof VodCategoryBranding) {
                return mContentId.equals(((VodCategoryBranding) obj).mContentId);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return mContentId.hashCode();
        }
    }
}
