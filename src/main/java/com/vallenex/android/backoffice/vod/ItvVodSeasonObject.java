/*
 * Represents one season of a VOD series, parsed from a JSON object. The constructor hands the JSON
 * and a shared key mapper to a parental-restriction unit and a common-info unit, and nearly every
 * interface method forwards to one of those two units. The season also keeps paging state for its
 * episodes: a live episode list, a page counter and a has-next-page flag, which resetPaging
 * returns to their starting values. Only the two units are written to and read from a Parcel, in
 * matching order.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ParentalyRestricted;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Model for a VOD Season data object
 * <p>
 * A VOD Season object is a representation of a "season of a TV Series" in the Itv model and can contain multiple
 * {@link ItvVodAssetObject episodes}
 */
public class ItvVodSeasonObject extends ItvObject implements ParentalyRestricted, CommonInfo {

    /**
     * Shared by every season instance; maps the keys the two units look up to the JSON field names
     * to read, with images given two possible names. Unlike the series mapper it has no entry for
     * a full description.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {

        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            map.put("ParentalyRestricted.rating_data", new String[]{"parentalLevel"});
            map.put("ParentalyRestricted.type"       , new String[]{"contentType"});

            map.put("CommonInfoUnit.uri"                  , new String[]{"uri"});
            map.put("CommonInfoUnit.images"               , new String[]{"images", "image"});
            map.put("CommonInfoUnit.title"                , new String[]{"title"});
            map.put("CommonInfoUnit.content_id"           , new String[]{"contentId"});
            map.put("CommonInfoUnit.reduced_description"  , new String[]{"reducedDescription"});
            map.put("CommonInfoUnit.children"             , new String[]{"children"});
        }

    };

    /**
     * Returned directly by getEpisodeList, so callers fill and page it in place; it is never
     * replaced, only cleared and refilled.
     */
    private final ItvList<ItvVodAssetObject> episodeList = new ItvList<>();
    /**
     * Zero-based page counter; getNextPageNumber hands out the current value and then increments
     * it.
     */
    private int nextPageNumber;
    private int mSeasonNumber;
    /**
     * Starts true so the first page is treated as available; resetPaging sets it back to true.
     */
    private boolean mHasNextPage = true;
    /**
     * -1 means no episode has been suggested yet.
     */
    private int mSuggestedEpisodeIdx = -1;
    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;

    public ItvVodSeasonObject(ItvJSONParser<?> parser, JSONObject jsonObject) {
        super(parser, jsonObject);

        // Both units read from the same JSON object through RESP_MAPPER, so parental data and
        // common info come from one response.
        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, jsonObject);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, jsonObject);
        // optInt yields 0 when seasonNumber is absent or not a number.
        mSeasonNumber = jsonObject.optInt("seasonNumber");
    }

    /**
     * Reads the parental unit and then the common-info unit, the order writeToParcel writes them;
     * changing the order on one side only would mismatch the data. Season number, episodes and
     * paging state are not in the parcel, so here they keep their field defaults: 0, an empty
     * list, true and -1.
     */
    private ItvVodSeasonObject(Parcel p) {
        mParental = p.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = p.readParcelable(CommonInfoImpl.class.getClassLoader());
    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit unit) {
        this.mParental = unit;
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit commonInfo) {
        this.mCommonInfo = commonInfo;
    }

    @Override
    public ParentalControlManager.AssetParentalData getRatingData() {
        return mParental.getRatingData();
    }

    @Override
    public ItvObjectType getType() {
        return mParental.getType();
    }

    @Override
    public com.vallenex.android.ParentalControlManager.Response getParentalResponseObject() {
        return mParental.getParentalResponseObject();
    }

    @Override
    public boolean isRestricted() {
        return mParental.isRestricted();
    }

    /**
     * A season's identity is its URI from the common-info unit.
     */
    @Override
    protected String getUniqueId() {
        return getUri();
    }

    @Override
    public int getAdult() {
        return mParental.getAdult();
    }

    @Override
    public boolean isMarkedAsRestricted() {
        return mParental.isMarkedAsRestricted();
    }

    /**
     * A season reports itself as not playable whatever its data contains.
     */
    public boolean isTechnicallyPlayable() {
        return false;
    }

    @Override
    public String getRating() {
        return mParental.getRating();
    }

    @Override
    public String getUri() {
        return mCommonInfo.getUri();
    }

    @Override
    public String getThumbnail() {
        return mCommonInfo.getThumbnail();
    }

    @Override
    public ItvCommonObject.Image getImage(ImageUsage usage) {
        return mCommonInfo.getImage(usage);
    }

    @Override
    public String getTitle() {
        return mCommonInfo.getTitle();
    }

    @Override
    public String getContentId() {
        return mCommonInfo.getContentId();
    }

    /**
     * DETAILS is the usage getImage() and hasDefaultImage fall back to.
     */
    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.DETAILS;
    }

    @Override
    public String getDescription() {
        return mCommonInfo.getDescription();
    }

    @Override
    public ItvCommonObject.Image getImage() {
        return getImage(getDefaultImageUsage());
    }

    /**
     * Can be used to find out, if an image with the given usage is available
     * @param defaultImageUsage Value of the Image Usage to look for
     */
    @Override
    public boolean hasImage(ImageUsage defaultImageUsage) {
        return mCommonInfo.hasImage(defaultImageUsage);
    }

    /**
     * Can be used to find out, if a default image (Image with particular usage param {@link #getDefaultImageUsage()})
     * or a thumbnail is available
     */
    @Override
    public boolean hasDefaultImage() {
        // True when a DETAILS image exists, otherwise when the thumbnail is non-null; a season
        // with only a thumbnail still counts as having a default image.
        return hasImage(getDefaultImageUsage()) || getThumbnail() != null;
    }

    @Override
    public String getChildren() {
        return mCommonInfo.getChildren();
    }

    @Override
    public String getAnalyticsSubObjectId() {
        return mCommonInfo.getAnalyticsSubObjectId();
    }

    @Override
    public ExternalSourceType getExternalSourceType() {
        return mCommonInfo.getExternalSourceType();
    }

    @Override
    public void setUri(String uri) {
        mCommonInfo.setUri(uri);
    }

    @Override
    public void setTitle(String title) {
        mCommonInfo.setTitle(title);
    }

    @Override
    public void setImages(List<ItvCommonObject.Image> images) {
        mCommonInfo.setImages(images);
    }

    @Override
    public List<ItvCommonObject.Image> getImages() {
        return mCommonInfo.getImages();
    }

    @Override
    public boolean isTranscoderAvailable() {
        return mCommonInfo.isTranscoderAvailable();
    }

    @Override
    public boolean isPlaybackDisabled() {
        return mCommonInfo.isPlaybackDisabled();
    }

    @Override
    public boolean isDecryptionDisabled() {
        return mCommonInfo.isDecryptionDisabled();
    }

    // Parcelable Methods
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Order must match the private Parcel constructor, which reads the same two units back.
        parcel.writeParcelable(mParental, flags);
        parcel.writeParcelable(mCommonInfo, flags);
    }

    // Season Methods and fields

    public int getSuggestedEpisodeIdx() {
        return mSuggestedEpisodeIdx;
    }

    public void setSuggestedEpisodeIdx(int index) {
        mSuggestedEpisodeIdx = index;
    }

    @NonNull
    public ItvList<ItvVodAssetObject> getEpisodeList() {
        return episodeList;
    }

    public boolean hasNextPage() {
        return mHasNextPage;
    }

    public void setHasNextPage(boolean nextPage) {
        mHasNextPage = nextPage;
    }

    public int getSeasonNumber() {
        return mSeasonNumber;
    }

    /**
     * Post-increment: the first call after construction or resetPaging returns 0, the next returns
     * 1, and so on, so each call both reads and uses up a page number.
     */
    public int getNextPageNumber() {
        return nextPageNumber++;
    }

    /**
     * Empties the episode list and copies in the given episodes, keeping the same list instance
     * that getEpisodeList handed out.
     */
    public void replaceAllEpisodes(ItvList<ItvVodAssetObject> episodes) {
        episodeList.clear();
        episodeList.addAll(episodes);
    }

    /**
     * Restores paging to its start, with no episodes, page 0 next and more pages assumed, so the
     * next load begins from the first page.
     */
    public void resetPaging(){
        episodeList.clear();
        nextPageNumber = 0;
        mHasNextPage = true;
    }

    /**
     * Parcelable Creator, used to create the actual object from a parcel
     */
    public static final Parcelable.Creator<ItvVodSeasonObject> CREATOR = new Parcelable.Creator<ItvVodSeasonObject>() {
        // Delegates to the private constructor, which reads fields in writeToParcel's order.
        public ItvVodSeasonObject createFromParcel(Parcel p) {
            return new ItvVodSeasonObject(p);
        }

        public ItvVodSeasonObject[] newArray(int size) {
            return new ItvVodSeasonObject[size];
        }
    };
}
