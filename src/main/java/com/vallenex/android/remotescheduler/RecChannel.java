/*
 * Represents a TV channel read from a JSON record and hands almost every accessor to one of four
 * composed units: common info, playable, TV channel and parental. The JSON constructor builds the
 * first three units from the same parser and JSON, all going through the shared RESP_MAPPER, which
 * maps unit-qualified keys onto the record's own field names. It assigns the shared
 * DEFAULT_PARENTAL as the parental unit. Identity, equality and hashing all go through getUri, so
 * the common info unit must be set before any of them is used. A few answers are fixed here
 * instead of delegated: the logo as default image, backoffice as source type, -1 as duration and
 * no bookmark support.
 */
package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvChannelUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.TvChannelImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class RecChannel extends ItvObject implements TvChannel, Parcelable {

    /**
     * Each unit can be swapped through its setter, and the delegating methods below always read
     * the current one. A null unit makes every getter that goes through it throw a
     * NullPointerException.
     */
    private CommonInfoUnit mCommonInfo;
    private TvChannelUnit mTvChannel;
    private PlayableUnit mPlayable;
    private ParentallyRestrictedUnit mParental;

    /**
     * Leaves all four units null. A caller such as RecFactory.createChannel(TvChannel) must set
     * each unit through its setter before calling any delegating method.
     */
    public RecChannel() {
        super(null, null);
    }

    /**
     * Reached through CREATOR.createFromParcel, and like the no-arg constructor it leaves every
     * unit null.
     */
    public RecChannel(Parcel parcel) {
        super(null, null);
    }

    /**
     * The three units built here read the same parser and JSON through RESP_MAPPER. The parental
     * unit is the static default instance, so every channel built this way holds that one object
     * until setParentallyRestrictedUnit replaces it.
     */
    public RecChannel(ItvJSONParser<RecChannel> parser, JSONObject json) {
        super(parser, json);

        mParental = DEFAULT_PARENTAL;
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, json);
        mPlayable = new PlayableImpl(RESP_MAPPER, parser, json);
        mTvChannel = new TvChannelImpl(RESP_MAPPER, parser, json);
    }

    @Override
    protected String getUniqueId() {
        return getUri();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof RecChannel) {
            return (getUri().equals(((RecChannel) o).getUri()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals by hashing the same URI. If setUri changes the URI while the
        // channel sits in a hash-based collection, the channel lands in the wrong bucket and can
        // no longer be found.
        return getUri().hashCode();
    }

    @Override
    public TvChannelUnit getTvChannelUnit() {
        return mTvChannel;
    }

    @Override
    public void setTvChannelUnit(TvChannelUnit tvChannelUnit) {
        mTvChannel = tvChannelUnit;
    }

    @Override
    public PlayableUnit getPlayableUnit() {
        return mPlayable;
    }

    @Override
    public void setPlayableUnit(PlayableUnit playableUnit) {
        mPlayable = playableUnit;
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit commonInfoUnit) {
        mCommonInfo = commonInfoUnit;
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

    @Override
    public ImageUsage getDefaultImageUsage() {
        // Both getImage() and hasDefaultImage use this value, so changing it changes which image
        // counts as the default.
        return ImageUsage.CH_LOGO;
    }

    @Override
    public String getDescription() {
        return mCommonInfo.getDescription();
    }

    @Override
    public ItvCommonObject.Image getImage() {
        return mCommonInfo.getImage(getDefaultImageUsage());
    }

    @Override
    public boolean hasImage(ImageUsage imageUsage) {
        return mCommonInfo.hasImage(imageUsage);
    }

    @Override
    public boolean hasDefaultImage() {
        // True when a logo image exists or, failing that, when the thumbnail is non-null. An empty
        // thumbnail string still counts, because only null is checked.
        return hasImage(getDefaultImageUsage()) || (getThumbnail() != null);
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
        // Fixed for every instance and not read from the JSON record.
        return ExternalSourceType.BACKOFFICE;
    }

    @Override
    public void setPosition(int time) {
        mPlayable.setPosition(time);
    }

    @Override
    public int getPosition() {
        return mPlayable.getPosition();
    }

    @Override
    public int getDuration() {
        // Always -1 and never delegated to the playable unit, even though position is delegated.
        return -1;
    }

    @Override
    public String getPlayableId() {
        return mPlayable.getPlayableId();
    }

    @Override
    public boolean isBookmarkSupported() {
        // Fixed false, whatever the playable unit supports.
        return false;
    }

    @Override
    public void setPlayable(Playable playable) {
        mPlayable.setPlayable(playable);
    }

    @Override
    public boolean isTrickplayAllowed() {
        return mPlayable.isTrickplayAllowed();
    }

    @Override
    public Playable clone() {
        // The copy is a new ItvPlayableObject built from this channel, not a RecChannel, so
        // callers can only rely on the Playable type.
        return new ItvPlayableObject(this);
    }

    @Override
    public String getAnalyticsObjectId() {
        return mPlayable.getAnalyticsObjectId();
    }

    @Override
    public boolean isTechnicallyPlayable() {
        return mPlayable.isTechnicallyPlayable();
    }

    @Override
    public boolean isPlayableDirectly() {
        return mPlayable.isPlayableDirectly();
    }

    @Override
    public boolean isPlaybackDenied(PlayableUnit.DeniedPlatform deniedPlatform) {
        return mPlayable.isPlaybackDenied(deniedPlatform);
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
        // Comes from the parental unit. DEFAULT_PARENTAL was constructed with TV_CHANNEL, but a
        // unit set through setParentallyRestrictedUnit can supply a different type.
        return mParental.getType();
    }

    @Override
    public ParentalControlManager.Response getParentalResponseObject() {
        return mParental.getParentalResponseObject();
    }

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

    @Override
    public int getChannelId() {
        return mTvChannel.getChannelId();
    }

    @Override
    public String getCallSign() {
        return mTvChannel.getCallSign();
    }

    @Override
    public String getChannelNumber() {
        return mTvChannel.getChannelNumber();
    }

    @Override
    public int getChannelIntNumber() {
        return mTvChannel.getChannelIntNumber();
    }

    @Override
    public boolean isCatchupEnabled() {
        return mTvChannel.isCatchupEnabled();
    }

    @Override
    public boolean isNDVREnabled() {
        return mTvChannel.isNDVREnabled();
    }

    @Override
    public PlayableResource getDefaultPlayableResource() {
        return mPlayable.getDefaultPlayableResource();
    }

    @Override
    public PlayableResource getPlayableResource(PlayableResource.Protocol protocol, int drmType) {
        return mPlayable.getPlayableResource(protocol, drmType);
    }

    @Override
    public ArrayList<PlayableResource> getMultiplePlayableResources() {
        return mPlayable.getMultiplePlayableResources();
    }

    @Override
    public boolean isWatched() {
        return mPlayable.isWatched();
    }

    @Override
    public void setIsWatched(boolean isWatched) {
        mPlayable.setIsWatched(isWatched);
    }

    @Override
    public int getEndCreditsDuration() {
        return mPlayable.getEndCreditsDuration();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Shared by every channel built from JSON. Each key names a field as Unit.field, and the array
     * lists the record field names supplied for it.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {

        @Override
        public void initResponseMap(HashMap<String, String[]> map) {

            map.put("TvChannelUnit.call_sign", new String[] { "callSign" });
            map.put("TvChannelUnit.channel_number", new String[] { "channelNumber" });
            // The record's channelId feeds both this key and CommonInfoUnit.uri below.
            map.put("TvChannelUnit.channel_id", new String[] { "channelId" });
            // The ndvr_enabled key is read from the record's isDVREnabled field.
            map.put("TvChannelUnit.ndvr_enabled", new String[] { "isDVREnabled" });

            map.put("PlayableResource.playback_url", new String[] { "hlsUrl" });

            // The uri reuses channelId, so two records with the same channelId produce equal
            // channels with the same hash.
            map.put("CommonInfoUnit.uri", new String[] { "channelId" });
            map.put("CommonInfoUnit.title", new String[] { "name" });
        }
    };

    /**
     * Created once at class load and shared by every channel built from JSON. Replace it per
     * object through the setter rather than changing it, because a change would show on all those
     * channels at once.
     */
    private static final ParentallyRestrictedUnit DEFAULT_PARENTAL =
            new ParentallyRestrictedImpl(ItvObjectType.TV_CHANNEL);

    /**
     * Lets Android rebuild channels through the Parcel constructor; newArray only allocates an
     * empty typed array.
     */
    public static final Parcelable.Creator<RecChannel> CREATOR = new Parcelable.Creator<RecChannel>() {
        
        @Override
        public RecChannel[] newArray(int size) {
            return new RecChannel[size];
        }
        
        @Override
        public RecChannel createFromParcel(Parcel source) {
            return new RecChannel(source);
        }
    };

}
