/*
 * Represents a VOD TV series parsed from JSON, or built from just a URI and a title. Parental
 * data, common info and genre live in separate units that the JSON constructor builds from the
 * same object, and the interface methods forward to them. The series also holds a live list of its
 * seasons, suggested season and episode indexes, a released year and a has-next-page flag that
 * callers update while paging seasons. Five values travel through a Parcel, written and read in
 * the same order.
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
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ParentalyRestricted;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Model for a VOD Series object
 * <p>
 * A VOD Series Object is a representation of a "TV Series" in the Itv model and it can contain multiple
 * {@link ItvVodSeasonObject seasons},
 * but it is not playable on its own
 */
public class ItvVodSeriesObject extends ItvObject implements ParentalyRestricted, CommonInfo, Genre {

    /**
     * Maps the keys the parental and common-info units look up to JSON field names, images with
     * two possible names; compared with the season mapper it also maps description.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            map.put("ParentalyRestricted.rating_data", new String[]{"parentalLevel"});
            map.put("ParentalyRestricted.type"       , new String[]{"contentType"});

            map.put("CommonInfoUnit.uri"            , new String[]{"uri"});
            map.put("CommonInfoUnit.images"         , new String[]{"images", "image"});
            map.put("CommonInfoUnit.title"          , new String[]{"title"});
            map.put("CommonInfoUnit.content_id"     , new String[]{"contentId"});
            map.put("CommonInfoUnit.reduced_description", new String[]{"reducedDescription"});
            map.put("CommonInfoUnit.description"    , new String[]{"description"});
            map.put("CommonInfoUnit.children"       , new String[]{"children"});
        }
    };

    /**
     * Starts false, unlike the season's flag, so hasNextPage reports false until setHasNextPage or
     * resetPaging sets it.
     */
    private boolean mHasNextPage;

    /**
     * Index of the season to be displayed to the user.
     */
    private int mSuggestedSeasonIdx = -1;

    /**
     * Index of the episode to be displayed to the user.
     */
    private int mSuggestedEpisodeIdx = -1;

    /**
     * Holds all the seasons of this TV series
     */
    private final ItvList<ItvVodSeasonObject> mSeasonsList = new ItvList<>();
    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    /**
     * Built by GenreFactory in the JSON constructor and read back from the parcel; the URI/title
     * constructor leaves it null.
     */
    private GenreUnit mGenre;
    /**
     * optString gives an empty string, not null, when releasedYear is absent; the URI/title
     * constructor leaves it null.
     */
    private String mReleasedYear;

    public ItvVodSeriesObject(ItvJSONParser<?> parser, JSONObject jsonObject) {
        super(parser, jsonObject);

        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, jsonObject);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, jsonObject);
        // Genre is built by a factory rather than through RESP_MAPPER, so its keys do not appear
        // in the mapper.
        mGenre = GenreFactory.newUnit(parser, jsonObject);
        mReleasedYear = jsonObject.optString("releasedYear");

        // suggIdx is shifted down by one and anything not above zero becomes 0: suggIdx 3 gives
        // index 2 and suggIdx 2 gives 1, while 1, 0, a missing value or a negative value all give
        // 0.
        int suggestedIdx = jsonObject.optInt("suggIdx", 0) - 1;

        if (suggestedIdx > 0)
            mSuggestedSeasonIdx = suggestedIdx;
        else
            mSuggestedSeasonIdx = 0;
    }

    /**
     * @param uri   Id of the Series
     * @param title Name of the Series
     */
    public ItvVodSeriesObject(String uri, String title) {
        // Minimal series with type VOD_SERIES; both suggested indexes stay -1 and the released
        // year stays null.
        mParental = new ParentallyRestrictedImpl(ItvObjectType.VOD_SERIES);
        mCommonInfo = new CommonInfoImpl(uri, title);
    }

    /**
     * Reads parental data, common info, genre, released year and suggested season index, the order
     * writeToParcel writes them. The suggested episode index, the seasons and the paging flag are
     * not parcelled and keep their defaults.
     */
    private ItvVodSeriesObject(Parcel p) {
        mParental = p.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = p.readParcelable(CommonInfoImpl.class.getClassLoader());
        mGenre = p.readParcelable(GenreImpl.class.getClassLoader());
        mReleasedYear = p.readString();
        mSuggestedSeasonIdx = p.readInt();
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

    @Override
    protected String getUniqueId() {
        // A series' identity is its URI from the common-info unit.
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

    public boolean isTechnicallyPlayable() {
        // A series reports itself as not playable whatever its data contains.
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
        // True when a DETAILS image exists, otherwise when the thumbnail is non-null.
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

    /**
     * Order must match the private Parcel constructor, so a new field has to be added at the same
     * position on both sides.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(mParental, flags);
        parcel.writeParcelable(mCommonInfo, flags);
        parcel.writeParcelable(mGenre, flags);
        parcel.writeString(mReleasedYear);
        parcel.writeInt(mSuggestedSeasonIdx);
    }

    // Series Methods & Fields

    public int getSuggestedSeasonIdx() {
        return mSuggestedSeasonIdx;
    }

    public void setSuggestedSeasonIdx(int index) {
        mSuggestedSeasonIdx = index;
    }

    public int getSuggestedEpisodeIdx() {
        return mSuggestedEpisodeIdx;
    }

    public void setSuggestedEpisodeIdx(int index) {
        mSuggestedEpisodeIdx = index;
    }

    @NonNull
    public ItvList<ItvVodSeasonObject> getSeasonsList() {
        // Live list: callers add fetched seasons to it directly, and resetPaging clears it.
        return mSeasonsList;
    }

    public boolean hasNextPage() {
        return mHasNextPage;
    }

    public void setHasNextPage(boolean hasNextPage) {
        this.mHasNextPage = hasNextPage;
    }

    public String getReleasedYear() {
        return mReleasedYear;
    }

    public void setReleasedYear(String year) {
        mReleasedYear = year;
    }

    @Override
    public GenreUnit getGenreUnit() {
        return mGenre;
    }

    @Override
    public void setGenreUnit(GenreUnit unit) {
        this.mGenre = unit;
    }

    @Override
    public void setGenre(String genre) {
        // Writes through to the current genre unit, so a unit set by setGenreUnit receives later
        // changes.
        mGenre.setGenre(genre);
    }

    @Override
    public String getGenre() {
        return mGenre.getGenre();
    }

    /**
     * Empties the seasons and marks more pages as available so the next load starts over; the
     * suggested indexes and the released year are left unchanged.
     */
    public void resetPaging(){
        mSeasonsList.clear();
        mHasNextPage = true;
    }

    /**
     * Parcelable Creator, used to create the actual object from a parcel
     */
    public static final Parcelable.Creator<ItvVodSeriesObject> CREATOR = new Parcelable.Creator<ItvVodSeriesObject>() {
        public ItvVodSeriesObject createFromParcel(Parcel p) {
            // Delegates to the private constructor, which reads fields in writeToParcel's order.
            return new ItvVodSeriesObject(p);
        }

        public ItvVodSeriesObject[] newArray(int size) {
            return new ItvVodSeriesObject[size];
        }
    };
}
