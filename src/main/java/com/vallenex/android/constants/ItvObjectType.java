/*
 * Lists the kinds of content object the app handles and maps each to the classes and service used
 * for it. Each constant carries a browseClass, which defaults to ItvCommonObject. getDefaultClass
 * gives a separate detail class that sometimes differs from it, and getDefaultDataManager picks a
 * manager from the ItvSession singleton. isStackOfPosters flags the season and series kinds, and
 * valueOfOpt parses names without throwing on unknown ones.
 */
package com.vallenex.android.constants;

import androidx.annotation.NonNull;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCategoryObject;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvProgramObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeObject;
import com.vallenex.android.backoffice.tv.ItvTvMovieObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonItemObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonObject;
import com.vallenex.android.backoffice.tv.ItvTvShowItemObject;
import com.vallenex.android.backoffice.tv.ItvTvShowObject;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodBundleObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.utils.ItvLog;

public enum ItvObjectType {
    USER_ACCOUNT,
    GENERIC,
    VOD(ItvCategoryObject.class),
    LIVE_TV,
    LIVE_CHANNEL,
    RECORDING,
    TV_SCHEDULE(ItvProgramObject.class),
    SEASON(ItvTvSeasonItemObject.class),
    EPISODE(ItvTvEpisodeItemObject.class),
    MOVIE(ItvTvMovieObject.class),
    SHOW(ItvTvShowItemObject.class),
    TV_CHANNEL(ItvChannelObject.class),
    ASSET(ItvVodAssetObject.class),
    CATEGORY(ItvCategoryObject.class),
    BUNDLE,
    TRAILER,
    DVR,
    FAVORITES,
    RECOMMENDATION(ItvCategoryObject.class),
    VOD_SERIES(ItvVodSeriesObject.class),
    VOD_SEASON(ItvVodSeasonObject.class),
    APP_LIBRARY_ITEM;

    private static final String TAG = ItvObjectType.class.getSimpleName();

    /**
     * Class used when browsing this type; for some types it differs from getDefaultClass, e.g.
     * EPISODE browses as ItvTvEpisodeItemObject but defaults to ItvTvEpisodeObject.
     */
    public final Class<? extends CommonInfo> browseClass;

    /**
     * Types declared without a class get ItvCommonObject as their browse class.
     */
    ItvObjectType() {
        this(ItvCommonObject.class);
    }

    ItvObjectType(Class<? extends CommonInfo> browseClass) {
        this.browseClass = browseClass;
    }

    /**
     * Exact, case-sensitive match on the constant name: an unknown string such as "episode" is
     * logged at debug level and yields GENERIC. A null argument makes valueOf throw
     * NullPointerException, which is not caught here.
     */
    public static ItvObjectType valueOfOpt(String itvObjectTypeString) {

        try {
            return valueOf(itvObjectTypeString);
        } catch(IllegalArgumentException e) {
            ItvLog.d(TAG, e.toString());
        }

        return GENERIC;
    }

    @NonNull
    public AbsDataManager getDefaultDataManager() throws InstantiationException {
        ItvSession itvSession = ItvSession.getInstance();
        AbsDataManager dataManager = null;
        switch (this) {
            case EPISODE:
            case MOVIE:
            case SEASON:
            case SHOW:
                dataManager = itvSession.getSearchManager();
                break;
            case ASSET:
            case BUNDLE:
            case TRAILER:
            case CATEGORY:
            case VOD_SERIES:
            case VOD_SEASON:
                dataManager = itvSession.getVodCategoriesManager();
                break;
            case TV_CHANNEL:
            case TV_SCHEDULE:
                dataManager = itvSession.getEpg();
                break;

            case RECOMMENDATION:
                dataManager = itvSession.getRecommendations();
                break;
            case RECORDING:
                dataManager = itvSession.getRecordings();
                break;
        }

        if(dataManager == null) throw new InstantiationException("Manager not instantiated for type " + this);

        return dataManager;
    }

    /**
     * Returns null for each type without a case, such as GENERIC or DVR, so callers must check the
     * result.
     */
    public Class<? extends CommonInfo> getDefaultClass(){
        switch (this) {
            case ASSET: return ItvVodAssetObject.class;
            case BUNDLE: return ItvVodBundleObject.class;
            case TRAILER: return ItvTrailerObject.class;
            case CATEGORY:  return ItvCategoryObject.class;
            case VOD_SERIES: return ItvVodSeriesObject.class;
            case VOD_SEASON: return ItvVodSeasonObject.class;
            case EPISODE: return ItvTvEpisodeObject.class;
            case MOVIE:   return ItvTvMovieObject.class;
            case SEASON:  return ItvTvSeasonObject.class;
            case SHOW: return ItvTvShowObject.class;
            case TV_CHANNEL: return ItvChannelObject.class;
            case TV_SCHEDULE: return ItvTvAssetObject.class;
            default: return null;
        }
    }

    /**
     * True only for VOD_SERIES, VOD_SEASON and SEASON; every other type yields false.
     */
    public boolean isStackOfPosters() {
        switch (this) {
            case VOD_SERIES:
            case VOD_SEASON:
            case SEASON: return true;
            default: return false;
        }
    }
}
