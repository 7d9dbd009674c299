/*
 * Holds one app-library entry (name, image and package) read from JSON, and loads all entries from
 * the bundled asset app-library.json. getAppLibraryList parses that asset as a JSON array and
 * builds one item per element. A lazily created static root exposes that list as a single page
 * through a PagerPromise factory.
 */
package com.vallenex.android;

import android.content.Context;
import android.content.res.AssetManager;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLibraryItem extends ItvCommonObject {

    private static final String TAG = "AppLibraryItem";

    private static final String APP_NAME = "app_name";
    private static final String APP_IMAGE = "app_image";
    private static final String APP_PACKAGE = "app_package";

    private String appName;
    private String appImage;
    private String appUrl;

    /**
     * getString throws when a key is missing, so an entry without app_name, app_image or
     * app_package cannot be built. appUrl holds the app_package value.
     */
    public AppLibraryItem(JSONObject item) throws JSONException {
        super(ItvObjectType.APP_LIBRARY_ITEM);

        appName = item.getString(APP_NAME);
        appImage = item.getString(APP_IMAGE);
        appUrl = item.getString(APP_PACKAGE);
    }

    public String getAppName() {
        return appName;
    }

    public String getAppImage() {
        return appImage;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public static List<CommonInfo> getAppLibraryList(Context context) {
        AssetManager assetManager = context.getAssets();
        List<CommonInfo> appLibraryList = new ArrayList<>();
        try (InputStream inputStream = assetManager.open("app-library.json")) {
            // The buffer is sized from available() and filled by a single read.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            String json = new String(buffer, "UTF-8");

            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject libraryItem = jsonArray.getJSONObject(i);
                appLibraryList.add(new AppLibraryItem(libraryItem));
            }
        } catch (IOException | JSONException e) {
            ItvLog.w(TAG, e.getMessage());
        }
        return appLibraryList;
    }

    private static ItvParentObject ROOT;

    /**
     * Built once with the first context passed in; later calls return the same object whatever
     * context they pass.
     */
    public static ItvParentObject getRoot(Context context) {
        if (ROOT == null) {
            ROOT = new AppLibraryRoot(context);
        }
        return ROOT;
    }

    private static class AppLibraryRoot extends ItvParentObject {

        private final Context context;

        AppLibraryRoot(Context context) {
            // Stores the application context rather than the one passed in; the title is still
            // resolved from the passed context.
            this.context = context.getApplicationContext();
            setTitle(context.getString(R.string.app_library));
        }

        @Override
        protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
            return new PagerPromise.PageFactory<List<CommonInfo>>() {
                @Override
                public Object getState(long pageId) {
                    // The same constant for every page id.
                    return AppLibraryRoot.class;
                }

                @Override
                public List<CommonInfo> getPage(int page, int pageSize, List<CommonInfo> data) throws Exception {
                    // Only page 0 carries data; any later page is empty, and accumulate keeps just
                    // the newest page instead of appending.
                    if (page == 0) {
                        return getAppLibraryList(context);
                    }
                    return Collections.emptyList();
                }

                @Override
                public int size(List<CommonInfo> data) {
                    return data.size();
                }

                @Override
                public List<CommonInfo> accumulate(List<CommonInfo> old, List<CommonInfo> _new) {
                    return _new;
                }
            };
        }
    }
}
