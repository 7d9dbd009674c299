/*
 * Represents a back-office TV channel as one object that meets the TvChannel contract by handing
 * each call to one of four composed units. The units are common info (URI, title, images),
 * playable data (resources, position, watched state), channel data (id, number, call sign,
 * catch-up and network recording flags) and parental restriction data. They come from a JSON
 * object read through the static field mapping RESP_MAPPER, from a Parcel, from another
 * ItvChannelObject, or from the no-argument constructor followed by the unit setters. A few
 * playback properties are fixed constants here and are not taken from any unit.
 */
package com.vallenex.android.backoffice.tv;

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

public class ItvChannelObject extends ItvObject implements TvChannel {
    
    private static final String TAG = ItvChannelObject.class.getSimpleName();

    private CommonInfoUnit mCommonInfo;
    
    private PlayableUnit mPlayable;

    private TvChannelUnit mTvChannel;
    
    /**
     * One instance is shared by every object made with the no-argument constructor, and it is
     * created with the TV_CHANNEL type. The Parcel, JSON and copy constructors each replace it
     * with a unit of their own.
     */
    private static final ParentallyRestrictedUnit DEFAULT_PARENTAL = new ParentallyRestrictedImpl(ItvObjectType.TV_CHANNEL);
    private ParentallyRestrictedUnit mParental = DEFAULT_PARENTAL;
    
    /**
     * Leaves the common-info, playable and channel units null, so any method that delegates to
     * them throws NullPointerException until setCommonInfo, setPlayableUnit and setTvChannelUnit
     * supply them. Only the parental unit has a default.
     */
    public ItvChannelObject() {
        super(null, null);
    }

    /**
     * Reads the units in the same order that writeToParcel writes them: common info, playable,
     * channel, parental. Changing one order without the other makes each read pick up the wrong
     * unit. Each read uses the class loader of the matching Impl class.
     */
    public ItvChannelObject(Parcel in) {
        super(null, null);
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mPlayable = in.readParcelable(PlayableImpl.class.getClassLoader());
        mTvChannel = in.readParcelable(TvChannelImpl.class.getClassLoader());
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
    }
    
    /**
     * Builds all four units from the same JSON object, and each unit reads its fields through the
     * shared RESP_MAPPER. The calling parser is passed to the superclass and to every unit.
     */
    public ItvChannelObject(ItvJSONParser<?> caller, JSONObject obj) {
        super(caller, obj);
        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, caller, obj);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, caller, obj);
        mPlayable = new PlayableImpl(RESP_MAPPER, caller, obj);
        mTvChannel = new TvChannelImpl(RESP_MAPPER, caller, obj);
    }
    
    /**
     * Gives the new object unit instances of its own by passing each of obj's units to the copy
     * constructor of the matching Impl class. As in the Parcel constructor, the superclass gets no
     * parser and no JSON.
     */
    public ItvChannelObject(ItvChannelObject obj) {
        super(null, null);
        mParental = new ParentallyRestrictedImpl(obj.getParentallyRestrictedUnit());
        mCommonInfo = new CommonInfoImpl(obj.getCommonInfoUnit());
        mPlayable = new PlayableImpl(obj.getPlayableUnit());
        mTvChannel = new TvChannelImpl(obj.getTvChannelUnit());
    }

    /* -------------------- PUBLIC API -------------------- */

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
        // Channels default to the channel-logo image, and both getImage() and hasDefaultImage()
        // rely on this choice.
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
    public boolean hasImage(ImageUsage usage) {
        return mCommonInfo.hasImage(usage);
    }
    
    @Override
    public boolean hasDefaultImage() {
        // True when a channel-logo image exists or, failing that, when common info has any
        // thumbnail. A channel that has only a thumbnail therefore still counts as having a
        // default image.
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
        // Fixed value: every instance reports the back-office source, whatever its units hold.
        return ExternalSourceType.BACKOFFICE;
    }

    @Override
    public void setPosition(int position) {
        mPlayable.setPosition(position);
    }

    @Override
    public int getPosition() {
        return mPlayable.getPosition();
    }

    @Override
    public String getPlayableId() {
        return mPlayable.getPlayableId();
    }

    @Override
    public boolean isTrickplayAllowed() {
        return mPlayable.isTrickplayAllowed();
    }

    @Override
    public Playable clone() {
        // Returns an ItvPlayableObject built from this channel and not an ItvChannelObject, so the
        // copy is typed as a Playable rather than as this class.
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
    public boolean isPlaybackDenied(PlayableUnit.DeniedPlatform platform) {
        return mPlayable.isPlaybackDenied(platform);
    }

    @Override
    public void setPlayable(Playable playable) {
        // Intentionally a no-op.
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
    public ParentalControlManager.AssetParentalData getRatingData() {
        return mParental.getRatingData();
    }

    @Override
    public ItvObjectType getType() {
        // The object type comes from the parental unit, not from common info.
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
    public TvChannelUnit getTvChannelUnit() {
        return mTvChannel;
    }

    /**
     * The four unit setters swap in the given reference with no check and no copy. Setting a null
     * unit makes every method that delegates to that unit throw.
     */
    @Override
    public void setTvChannelUnit(TvChannelUnit unit) {
        mTvChannel = unit;
    }

    @Override
    public PlayableUnit getPlayableUnit() {
        return mPlayable;
    }

    @Override
    public void setPlayableUnit(PlayableUnit unit) {
        mPlayable = unit;
    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit unit) {
        mParental = unit;
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit unit) {
        mCommonInfo = unit;
    }

    /* -------------------- HELPERS -------------------- */
    
    @Override
    protected String getUniqueId() {
        // Returns the URI from common info as the unique id. Two channels with the same URI
        // therefore yield the same id, and a channel whose common info has no URI yields whatever
        // getUri returns, null included.
        return getUri();
    }
    
    /* ------------------- Field Mapping ------------------- */
    
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {

        // Each key pairs a unit name with one of its fields, and its value lists the JSON key
        // names that field is read from. Several entries take two names, such as images/image or
        // channelRules/catchupTv; those names are handed to the mapper as a sequence, not as one
        // key.
        @Override
        public void initResponseMap(HashMap<String, String[]> mapping) {
            mapping.put("ParentalyRestricted.rating_data", new String[]{"parentalLevel"});
            mapping.put("ParentalyRestricted.adult", new String[]{"adult"});
            mapping.put("ParentalyRestricted.type", new String[]{"contentType"});
            mapping.put("CommonInfoUnit.uri", new String[]{"uri"});
            mapping.put("CommonInfoUnit.thumbnail", new String[]{"thumbnail"});
            mapping.put("CommonInfoUnit.images", new String[]{"images", "image"});
            mapping.put("CommonInfoUnit.title", new String[]{"title"});
            mapping.put("CommonInfoUnit.content_id", new String[]{"contentId"});
            mapping.put("CommonInfoUnit.reduced_description", new String[]{"reducedDescription"});
            mapping.put("CommonInfoUnit.description", new String[]{"description"});
            mapping.put("CommonInfoUnit.children", new String[]{"children"});
            // contentId is mapped again here and once more for channel_id below. The playable id,
            // analytics object id and channel id all come from the same response key as the
            // content id.
            mapping.put("PlayableUnit.playable_id", new String[]{"contentId"});
            mapping.put("PlayableUnit.analytics_object_id", new String[]{"contentId"});
            mapping.put("PlayableUnit.multiple_playback_resources", new String[]{"playbackResources", "resource"});
            mapping.put("PlayableUnit.denied_platforms", new String[]{"playback_blocking_rule"});
            mapping.put("PlayableResource.playback_url", new String[]{"hlsUrl"});
            mapping.put("PlayableResource.resource_encrypted", new String[]{"encrypted"});
            mapping.put("PlayableResource.resource_encryption", new String[]{"encryption"});
            mapping.put("PlayableResource.resource_protocol", new String[]{"protocol"});
            mapping.put("PlayableResource.resource_playback_url", new String[]{"url"});
            mapping.put("TvChannelUnit.channel_dot_number", new String[]{"channelDotNumber"});
            mapping.put("TvChannelUnit.channel_number", new String[]{"number"});
            mapping.put("TvChannelUnit.channel_id", new String[]{"contentId"});
            mapping.put("TvChannelUnit.call_sign", new String[]{"callSign"});
            mapping.put("TvChannelUnit.catchup_enabled", new String[]{"channelRules", "catchupTv"});
            mapping.put("TvChannelUnit.ndvr_enabled", new String[]{"channelRules", "networkRecordable"});
        }
        
    };
    
    @Override
    public PlayableResource getPlayableResource(
            com.vallenex.android.interfaces.PlayableResource.Protocol protocol, int cdn) {
        return mPlayable.getPlayableResource(protocol, cdn);
    }

    @Override
    public PlayableResource getDefaultPlayableResource() {
        return mPlayable.getDefaultPlayableResource();
    }

    @Override
    public ArrayList<PlayableResource> getMultiplePlayableResources() {
        return mPlayable.getMultiplePlayableResources();
    }
    
    /**
     * Channels report no duration: -1 is returned whatever the playable unit holds.
     */
    @Override
    public int getDuration() {
        return -1;
    }
    
    /**
     * This flag and the next three are fixed to false here and not read from the playable unit, so
     * no unit can change them.
     */
    @Override
    public boolean isDecryptionDisabled() {
        return false;
    }
    
    @Override
    public boolean isPlaybackDisabled() {
        return false;
    }
    
    @Override
    public boolean isTranscoderAvailable() {
        return false;
    }
    
    @Override
    public boolean isBookmarkSupported() {
        return false;
    }
    
    @Override
    public boolean isWatched() {
        return mPlayable.isWatched();
    }
    
    @Override
    public void setIsWatched(boolean isWatched) {
        mPlayable.setIsWatched(isWatched);
    }
    
    /* ------------------- Parcelable ------------------- */
    
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must stay in the same order as the reads in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mPlayable, flags);
        dest.writeParcelable(mTvChannel, flags);
        dest.writeParcelable(mParental, flags);
    }
    
    /**
     * Android's Parcelable mechanism looks up this public static field to rebuild instances, and
     * createFromParcel hands the work to the Parcel constructor.
     */
    public static final Parcelable.Creator<ItvChannelObject> CREATOR = new Parcelable.Creator<ItvChannelObject>() {
        public ItvChannelObject createFromParcel(Parcel in) {
          return new ItvChannelObject(in);
        }

        public ItvChannelObject[] newArray(int size) {
          return new ItvChannelObject[size];
        }
    };
    
    /* ------------------- String ------------------- */
    
    @Override
    public String toString() {
        return super.toString();
    }
    
    @Override
    public int getEndCreditsDuration() {
        return mPlayable.getEndCreditsDuration();
    }

}
