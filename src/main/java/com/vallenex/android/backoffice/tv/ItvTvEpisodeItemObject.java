/*
 * Represents one episode entry parsed from a backoffice JSON object, built from four units for
 * parental restriction, common info, available sources and item number, with nearly every
 * interface method forwarding to one of them. The JSON constructor gives each unit the same
 * parser, object and static key map. The Parcel constructor reads the units in the order
 * writeToParcel writes them: parental, common info, sources, number. Unlike the program object,
 * restriction and technical playability are asked of the units themselves, and the default image
 * usage is BROWSE.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.MultipleAvailableSourcesUnit;
import com.vallenex.android.interfaces.NumberedItem;
import com.vallenex.android.interfaces.NumberedItemUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.MultipleAvailableSourcesImpl;
import com.vallenex.android.interfaces.impl.NumberedItemImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Carries no genre, episodic or schedule unit. When and where the episode airs is reached through
 * the sources unit, whose map entries pair the main source with the channelId and startDateTime
 * keys.
 */
public class ItvTvEpisodeItemObject extends ItvObject implements CommonInfo, NumberedItem, MultipleAvailableSources, Parcelable {
    @SuppressWarnings("unused")
    private static final String TAG = ItvTvEpisodeItemObject.class.getSimpleName();

    /**
     * Shared by all instances. The parental and common info entries match those of the program
     * class's map, and the sources field lists two candidate JSON keys.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> respDataMap) {
            respDataMap.put("ParentalyRestricted.rating_data", new String[]{"parentalLevel"});
            respDataMap.put("ParentalyRestricted.type", new String[]{"contentType"});
            respDataMap.put(CommonInfoUnit.class.getSimpleName() + ".uri", new String[]{"uri"});
            respDataMap.put(CommonInfoUnit.class.getSimpleName() + ".thumbnail", new String[]{"thumbnail"});
            respDataMap.put(CommonInfoUnit.class.getSimpleName() + ".images", new String[]{"images", "image"});
            respDataMap.put(CommonInfoUnit.class.getSimpleName() + ".title", new String[]{"title"});
            respDataMap.put(CommonInfoUnit.class.getSimpleName() + ".content_id", new String[]{"contentId"});
            respDataMap.put(CommonInfoUnit.class.getSimpleName() + ".reduced_description", new String[]{"reducedDescription"});
            respDataMap.put(CommonInfoUnit.class.getSimpleName() + ".description", new String[]{"description"});
            respDataMap.put(MultipleAvailableSourcesUnit.class.getSimpleName() + ".sources", new String[]{"sources", "source"});
            // These are the same JSON keys that the program class's map pairs with its schedule
            // unit's channel and start time.
            respDataMap.put(MultipleAvailableSourcesUnit.class.getSimpleName() + ".main_source_channel_id", new String[]{"channelId"});
            respDataMap.put(MultipleAvailableSourcesUnit.class.getSimpleName() + ".main_source_start_time", new String[]{"startDateTime"});
            respDataMap.put(NumberedItemUnit.class.getSimpleName() + ".number", new String[]{"number"});
        }
    };

    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    private MultipleAvailableSourcesUnit mAvailableSources;
    private NumberedItemUnit mNumberedItem;

    /**
     * With no no-argument constructor, instances come only from JSON through this constructor or
     * from a Parcel. The superclass sees the JSON before any unit is built.
     */
    public ItvTvEpisodeItemObject(ItvJSONParser<?> parser, JSONObject jsonEpisode) {
        super(parser, jsonEpisode);
        mNumberedItem = new NumberedItemImpl(RESP_MAPPER, parser, jsonEpisode);
        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, jsonEpisode);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, jsonEpisode);
        mAvailableSources = new MultipleAvailableSourcesImpl(RESP_MAPPER, parser, jsonEpisode);
    }

    /**
     * Read order must stay parental, common info, sources, number to mirror writeToParcel, or the
     * round trip breaks. Each unit is loaded with its interface's class loader.
     */
    protected ItvTvEpisodeItemObject(Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedUnit.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoUnit.class.getClassLoader());
        mAvailableSources = in.readParcelable(MultipleAvailableSourcesUnit.class.getClassLoader());
        mNumberedItem = in.readParcelable(NumberedItemUnit.class.getClassLoader());
    }

    @Override
    public int getNumber() {
        return mNumberedItem.getNumber();
    }

    @Override
    public String getNumberAsString(String prefix, int minLength) {
        return mNumberedItem.getNumberAsString(prefix, minLength);
    }

    /**
     * Package-private helper. A null title from the common info unit makes isEmpty throw
     * NullPointerException, so callers rely on getTitle returning a non-null string.
     */
    boolean hasTitle() {
        return !getTitle().isEmpty();
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit mCommonInfo) {
        this.mCommonInfo = mCommonInfo;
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
    public ItvCommonObject.Image getImage(ImageUsage imageUsage) {
        return mCommonInfo.getImage(imageUsage);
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
     * Browse-size images are the default here, where the program object uses DETAILS; getImage()
     * and hasDefaultImage() both follow this value.
     */
    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.BROWSE;
    }

    @Override
    public String getDescription() {
        return mCommonInfo.getDescription();
    }

    /**
     * Goes through this class's own getImage(ImageUsage), so an override of either method in a
     * subclass takes effect here.
     */
    @Override
    public ItvCommonObject.Image getImage() {
        return getImage(getDefaultImageUsage());
    }

    @Override
    public boolean hasImage(ImageUsage imageUsage) {
        return mCommonInfo.hasImage(imageUsage);
    }

    @Override
    public boolean hasDefaultImage() {
        // True if an image exists for BROWSE usage or the thumbnail is non-null.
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
        return ExternalSourceType.BACKOFFICE;
    }

    /**
     * Asks the common info unit, whereas the program object always returns true.
     */
    @Override
    public boolean isTechnicallyPlayable() {
        return mCommonInfo.isTechnicallyPlayable();
    }

    @Override
    public void setUri(String zUri) {
        mCommonInfo.setUri(zUri);
    }

    @Override
    public void setTitle(String zTitle) {
        mCommonInfo.setTitle(zTitle);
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

    @Override
    public MultipleAvailableSourcesUnit getMultipleAvailableSourcesUnit() {
        return mAvailableSources;
    }

    @Override
    public void setMultipleAvailableSourcesUnit(MultipleAvailableSourcesUnit multipleAvailableSourcesUnit) {
        // Replaces the sources unit. Later getAvailableSources and getMainSource calls and the
        // Parcel output use the new one.
        this.mAvailableSources = multipleAvailableSourcesUnit;
    }

    @Override
    public Source[] getAvailableSources() {
        return mAvailableSources.getAvailableSources();
    }

    @Override
    public MainSource getMainSource() {
        return mAvailableSources.getMainSource();
    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit parentallyRestrictedUnit) {
        mParental = parentallyRestrictedUnit;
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
    public ParentalControlManager.Response getParentalResponseObject() {
        return mParental.getParentalResponseObject();
    }

    /**
     * Answered by the parental unit alone, not by the session as in the program object.
     */
    @Override
    public boolean isRestricted() {
        return mParental.isRestricted();
    }

    @Override
    public int getAdult() {
        return mParental.getAdult();
    }

    @Override
    public boolean isMarkedAsRestricted() {
        return mParental.isMarkedAsRestricted();
    }

    @Override
    public String getRating() {
        return mParental.getRating();
    }

    /**
     * The unique id is the URI, so episodes with equal URIs share an id.
     */
    @Override
    protected String getUniqueId() {
        return getUri();
    }

    @Override
    public NumberedItemUnit getNumberedItemUnit() {
        return mNumberedItem;
    }

    @Override
    public void setNumberedItemUnit(NumberedItemUnit numberedItemUnit) {
        mNumberedItem = numberedItemUnit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The second parameter holds the Parcelable write flags and is passed on to each unit. The
     * write order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(mParental, i);
        parcel.writeParcelable(mCommonInfo, i);
        parcel.writeParcelable(mAvailableSources, i);
        parcel.writeParcelable(mNumberedItem, i);
    }

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel; newArray returns an
     * array of nulls of the given size.
     */
    public static final Parcelable.Creator<ItvTvEpisodeItemObject> CREATOR = new Parcelable.Creator<ItvTvEpisodeItemObject>() {
        @Override
        public ItvTvEpisodeItemObject createFromParcel(Parcel parcel) {
            return new ItvTvEpisodeItemObject(parcel);
        }

        @Override
        public ItvTvEpisodeItemObject[] newArray(int size) {
            return new ItvTvEpisodeItemObject[size];
        }
    };
}
