/*
 * Loads the root VOD categories when the manager is created and answers lookups over them. On edge
 * API levels below 4 the categories are fetched from the edge for the inherited root object and
 * parsed; on later levels the list starts empty. Each category is mapped to that root object,
 * which getParentForCategory and isRootCategory read. The class also fetches trailers for VOD
 * assets and attaches them, and cleanup empties all category state.
 */
package com.vallenex.android.backoffice.vod;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class VodCategoriesManager extends VodDataManager {

    private static final String TAG = VodDataManager.class.getSimpleName();
    private CommonInfo[] vodCategories;
    private ItvList<CommonInfo> categoriesList;
    private HashMap<CommonInfo, CommonInfo> upNavigationRootMap;

    public VodCategoriesManager(SessionDataManager sessionManager, ItvEdgeManager edgeManager) throws InstantiationException {
        super(edgeManager);


        // Fetch or I/O failures are logged and rethrown as InstantiationException, so construction
        // fails instead of going on without categories.
        if (ItvEdgeManager.getApiLevel() < 4) {
            try {
                ItvList<CommonInfo> dummyList = new ItvList<>();
                vodCategories = dummyList.parseFromJSONArray(edgeManager.getAll(rootObject)).toArray();
            } catch (EdgeCommException e) {
                ItvLog.w(TAG, e.toString());
                throw new InstantiationException("Could not find VOD categories");
            }
            catch (IOException e){
                ItvLog.w(TAG, e.toString());
                throw new InstantiationException("Could not find VOD categories");
            }
        } else {
            vodCategories = new ItvList<CommonInfo>().toArray();
        }
        // The array and the list hold the same categories; getAllRootCategories returns the array
        // and getCategoryByUri scans the list.
        categoriesList = new ItvList<>(vodCategories);
        upNavigationRootMap = new HashMap<>();

        for (CommonInfo vodCategory : vodCategories)
            upNavigationRootMap.put(vodCategory, rootObject);

        // Called only once the categories and the parent map are ready.
        sessionManager.onDataManagerInstantiated(rootObject);
    }


    public CommonInfo getParentForCategory(CommonInfo object) {
        // Returns null for any object that is not one of the loaded categories.
        return upNavigationRootMap.get(object);
    }

    public CommonInfo getCategoryByUri(String uri) {
        // Linear scan that returns the first category whose URI equals uri, or null when none
        // matches.
        for (CommonInfo c : categoriesList) {
            if (c.getUri().equals(uri))
                return c;
        }

        return null;
    }

    @Override
    public boolean isRootCategory(CommonInfo object) {
        // True only for a loaded category whose mapped parent equals rootObject.
        return upNavigationRootMap.containsKey(object) && getParentForCategory(object).equals(rootObject);
    }

    public CommonInfo[] getAllRootCategories() {
        return vodCategories;
    }

    public static ItvTrailerObject getTrailerObject(ItvEdgeManager edgeManager, ItvVodAssetObject asset)
            throws EdgeCommException, IOException, InstantiationException {
        // Reflection errors from parsing are logged and turned into an empty ItvTrailerObject,
        // while edge and I/O errors pass on to the caller.
        try {
            ItvTrailerObject trailer = ItvJSONParser.parse(ItvTrailerObject.class, edgeManager.getTrailer(asset));
            if (trailer != null) {
                // On success the asset's images are appended to the trailer's own images before
                // the trailer is attached to the asset.
                trailer.getImages().addAll(asset.getImages());
                asset.setTrailerPlayable(trailer);
            }
            return trailer;
        } catch (NoSuchMethodException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IllegalArgumentException e) {
            ItvLog.w(TAG, e.toString());
        } catch (InvocationTargetException e) {
            ItvLog.w(TAG, e.toString());
        }

        return new ItvTrailerObject();
    }

    public ItvTrailerObject getTrailer(ItvVodAssetObject asset)
            throws EdgeCommException, IOException, InstantiationException {
        // A null asset gives null, not an empty trailer.
        if (asset != null)
            return getTrailerObject(edgeManager, asset);
        return null;
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Uses an empty array rather than null, so getAllRootCategories can still be iterated
        // after cleanup.
        vodCategories = new ItvCommonObject[0];
        upNavigationRootMap.clear();
        categoriesList.clear();
    }
}
