/*
 * Models a video-on-demand bundle built from one backoffice JSON object by splitting it into
 * separate units: parental rating, common info, video details, credits, genre, purchase state and
 * bundle contents. Nearly every interface method forwards to the unit that owns that facet, and
 * the setters for whole units swap which instance later calls reach. Playback methods go one step
 * further, through the Playable held by the bundle unit. A single static mapper, shared by all
 * instances, tells the mapper-based units which JSON keys feed each field. Parcel support writes
 * and reads the seven units in one fixed order.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.backoffice.CreditsFactory;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.PurchasableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.VodBundle;
import com.vallenex.android.interfaces.VodBundleUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PurchasableImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;
import com.vallenex.android.interfaces.impl.VodBundleImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItvVodBundleObject extends ItvObject implements Parcelable, Playable, Purchasable, VideoDetails, VodBundle {

    /**
     * Static and built once, so every instance and every mapper-based unit reads the same key
     * table; each entry maps a "Unit.field" name to the JSON key or keys, in order, used for that
     * field.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {

        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            map.put("ParentalyRestricted.rating_data", new String[] { "parentalLevel" });
            map.put("ParentalyRestricted.type", new String[] { "contentType" });

            map.put("CommonInfoUnit.uri", new String[] { "uri" });
            // The analytics sub-object id is taken from the "vods" array rather than a string
            // field; the transformation set below turns that array into one string.
            map.put("CommonInfoUnit.analytics_sub_object_id", new String[] { "vods" });
            map.put("CommonInfoUnit.thumbnail", new String[] { "thumbnail" });
            map.put("CommonInfoUnit.images", new String[] { "images", "image" });
            map.put("CommonInfoUnit.title", new String[] { "title" });
            map.put("CommonInfoUnit.content_id", new String[] { "contentId" });
            map.put("CommonInfoUnit.reduced_description", new String[] { "reducedDescription" });
            map.put("CommonInfoUnit.description", new String[] { "description" });
            map.put("CommonInfoUnit.children", new String[]{"children"});
            map.put("CommonInfoUnit.technically_playable", new String[] { "protocol" });

            map.put("VideoDetailsUnit.year", new String[] { "releasedYear" });
            map.put("VideoDetailsUnit.duration", new String[] { "runtime" });
            map.put("VideoDetailsUnit.hd", new String[] { "hd" });
            map.put("VideoDetailsUnit.cc", new String[] { "closedCaptioning" });
            map.put("VideoDetailsUnit.trailer_uri", new String[] { "trailerUri" });

            map.put("PurchasableUnit.price", new String[] { "price" });
            // Purchase state and due date both sit under the "resource" key, and the purchased
            // flag reads the rentId string, which the transformation below turns into a boolean.
            map.put("PurchasableUnit.purchased", new String[] { "resource", "rentId" });
            map.put("PurchasableUnit.due_date", new String[] { "resource", "dueDate" });
            map.put("PurchasableUnit.rent_time", new String[] { "rentTime" });
            // Uses the same "contentId" key as CommonInfoUnit.content_id, so getPlayableId and
            // getContentId report the same JSON value.
            map.put("PurchasableUnit.playable_id", new String[]{"contentId"});

            // A rental counts as purchased exactly when its rentId string is non-empty, e.g. "abc"
            // gives true and "" gives false.
            setTransformation("PurchasableUnit.purchased", new ResponseDataMapper.ValueTransformation<String, Boolean>("", false) {
                @Override
                public Boolean transform(String s) {
                    return !s.isEmpty();
                }
            });

            // Joins the resourceId of each object in the "vods" array with commas. For example,
            // [{"resourceId":"a"},{"x":1},"s",{"resourceId":"b"}] yields "a,b", because the entry
            // without an id and the non-object entry are skipped.
            setTransformation("CommonInfoUnit.analytics_sub_object_id", new ResponseDataMapper.ValueTransformation<JSONArray, String>(ResponseDataMapper.DEFAULT_JSON_ARRAY, "") {
                @Override
                public String transform(JSONArray jsonArray) {
                    final int len = jsonArray.length();
                    // Created lazily on the first id found, so no comma goes before the first id,
                    // and it stays null when no id is found.
                    StringBuilder sb = null;
                    for (int idx = 0; idx < len; idx++) {
                        // optJSONObject returns null for elements that are not objects, so
                        // strings, numbers and nested arrays in the array are passed over instead
                        // of failing.
                        JSONObject jsonObject = jsonArray.optJSONObject(idx);
                        if (jsonObject != null) {
                            String resourceId = jsonObject.optString("resourceId");
                            // optString gives an empty string when the key is absent, and this
                            // check drops those entries so empty ids never add a stray comma.
                            if (!resourceId.isEmpty()) {
                                if (sb == null) {
                                    sb = new StringBuilder(resourceId);
                                }
                                else {
                                    sb.append(",").append(resourceId);
                                }
                            }
                        }
                    }

                    // An empty array, or one without any usable resourceId, returns null, not the
                    // empty string given to the constructor.
                    return sb != null ? sb.toString() : null;
                }
            });
        }
    };

    /**
     * Each field owns one facet of the bundle; the delegating getters and setters always act on
     * whatever instance the field holds now, so replacing a unit redirects all of them.
     */
    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    private VideoDetailsUnit mVideoDetails;
    private CreditsUnit mCredits;
    private GenreUnit mGenre;
    private PurchasableUnit mPurchasable;
    private VodBundleUnit mVodBundle;

    /**
     * All units read the same parser and data object, so they see one consistent JSON snapshot of
     * the bundle.
     */
    public ItvVodBundleObject(ItvJSONParser<?> parser, JSONObject data) {
        super(parser, data);

        // These five units draw their field names from RESP_MAPPER, while credits and genre are
        // built by their factories without the mapper.
        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, data);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, data);
        mVideoDetails = new VideoDetailsImpl(RESP_MAPPER, parser, data);
        // The bundle unit supplies the Playable behind every playback method further down, and
        // those methods dereference it without a null check.
        mVodBundle = new VodBundleImpl(RESP_MAPPER, parser, data);
        mPurchasable = new PurchasableImpl(RESP_MAPPER, parser, data);
        mCredits = CreditsFactory.newUnit(parser, data);
        mGenre = GenreFactory.newUnit(parser, data);
    }

    @Override
    public VideoDetailsUnit getVideoDetailsUnit() {
        return mVideoDetails;
    }

    @Override
    public void setVideoDetailsUnit(VideoDetailsUnit unit) {
        mVideoDetails = unit;
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    /**
     * Replacing the common info unit also changes what getUri returns, and with it the value
     * getUniqueId uses as this object's identity.
     */
    @Override
    public void setCommonInfo(CommonInfoUnit unit) {
        mCommonInfo = unit;
    }

    @Override
    public String getUri() { return mCommonInfo.getUri(); }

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
     * Fixed to DETAILS, and both the no-argument getImage and hasDefaultImage depend on it.
     */
    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.DETAILS;
    }

    @Override
    public String getDescription() { return mCommonInfo.getDescription(); }

    @Override
    public ItvCommonObject.Image getImage(){return getImage(getDefaultImageUsage());}

    @Override
    public boolean hasImage(ImageUsage imageUsage){return mCommonInfo.hasImage(imageUsage);}

    /**
     * A bundle with no DETAILS image still reports a default image when it has a thumbnail, so the
     * image returned by getImage() may be absent even when this is true.
     */
    @Override
    public boolean hasDefaultImage(){return hasImage(getDefaultImageUsage()) || (getThumbnail() != null);}

    @Override
    public String getChildren(){ return mCommonInfo.getChildren();}

    @Override
    public String getAnalyticsSubObjectId(){ return mCommonInfo.getAnalyticsSubObjectId();}

    @Override
    public ExternalSourceType getExternalSourceType(){ return mCommonInfo.getExternalSourceType();}

    @Override
    public boolean isTechnicallyPlayable(){ return mCommonInfo.isTechnicallyPlayable();}

    /**
     * Writes into the current common info unit; calling setCommonInfo afterward drops this change
     * along with the old unit.
     */
    @Override
    public void setUri(String uri){ mCommonInfo.setUri(uri); }

    @Override
    public void setTitle(String title){ mCommonInfo.setTitle(title); }

    @Override
    public void setImages(List<ItvCommonObject.Image> images){ mCommonInfo.setImages(images); }

    @Override
    public List<ItvCommonObject.Image> getImages(){ return mCommonInfo.getImages(); }

    @Override
    public boolean isTranscoderAvailable(){ return mCommonInfo.isTranscoderAvailable(); }

    @Override
    public boolean isPlaybackDisabled(){ return mCommonInfo.isPlaybackDisabled(); }

    @Override
    public boolean isDecryptionDisabled(){ return mCommonInfo.isDecryptionDisabled(); }

    @Override
    public CreditsUnit getCreditsUnit() {
        return mCredits;
    }

    @Override
    public void setCreditsUnit(CreditsUnit unit) {
        mCredits = unit;
    }

    /**
     * The credit setters change the current credits unit in place, so after setCreditsUnit they
     * act on the new unit and the old one keeps its earlier values.
     */
    @Override
    public void setHosts(List<ItvPersonObject> hosts) {
        mCredits.setHosts(hosts);
    }

    @Override
    public void setDirectors(List<ItvPersonObject> directors) {
        mCredits.setDirectors(directors);
    }

    @Override
    public void setActors(List<ItvPersonObject> actors) {
        mCredits.setActors(actors);
    }

    @Override
    public void setCastString(String castString) {
        mCredits.setCastString(castString);
    }

    @Override
    public void setActorString(String actors) {
        mCredits.setActorString(actors);
    }

    @Override
    public void setHostString(String host) {
        mCredits.setHostString(host);
    }

    @Override
    public void setDirectorString(String directorString) {
        mCredits.setDirectorString(directorString);
    }

    @Override
    public String getDirector() {
        return mCredits.getDirector();
    }

    @Override
    public String getCast() {
        return mCredits.getCast();
    }

    @Override
    public String getActors() {
        return mCredits.getActors();
    }

    @Override
    public String getHosts() {
        return mCredits.getHosts();
    }

    @Override
    public List<ItvPersonObject> getHostsList() {
        return mCredits.getHostsList();
    }

    @Override
    public List<ItvPersonObject> getDirectorsList() {
        return mCredits.getDirectorsList();
    }

    @Override
    public List<ItvPersonObject> getActorsList() {
        return mCredits.getActorsList();
    }

    @Override
    public GenreUnit getGenreUnit() {
        return mGenre;
    }

    @Override
    public void setGenreUnit(GenreUnit unit) {
        mGenre = unit;
    }

    @Override
    public void setGenre(String genre) {
        mGenre.setGenre(genre);
    }

    @Override
    public String getGenre() {
        return mGenre.getGenre();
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
    public ParentalControlManager.AssetParentalData getRatingData() {
        return mParental.getRatingData();
    }

    /**
     * The type comes from the parental unit, whose mapped key is "contentType", not from the
     * bundle's own class.
     */
    @Override
    public ItvObjectType getType() {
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
    public PurchasableUnit getPurchasableUnit() {
        return mPurchasable;
    }

    @Override
    public void setPurchasableUnit(PurchasableUnit unit) {
        mPurchasable = unit;
    }

    @Override
    public double getPrice() {
        return mPurchasable.getPrice();
    }

    @Override
    public boolean isFree() {
        return mPurchasable.isFree();
    }

    /**
     * The purchased flag comes from the rentId transformation in RESP_MAPPER: any non-empty rentId
     * means purchased.
     */
    @Override
    public boolean isPurchased() {
        return mPurchasable.isPurchased();
    }

    @Override
    public int getRentTime() {
        return mPurchasable.getRentTime();
    }

    @Override
    public long getDueDate() {
        return mPurchasable.getDueDate();
    }

    /**
     * Mapped from the same "contentId" key as getContentId, so for parsed bundles both usually
     * match unless one unit is replaced.
     */
    @Override
    public String getPlayableId() {
        return mPurchasable.getPlayableId();
    }

    @Override
    public int getDuration() {
        return mVideoDetails.getDuration();
    }

    @Override
    public boolean isHD() {
        return mVideoDetails.isHD();
    }

    @Override
    public boolean isCC() {
        return mVideoDetails.isCC();
    }

    @Override
    public String getYear() {
        return mVideoDetails.getYear();
    }

    @Override
    public boolean hasTrailer() {
        return mVideoDetails.hasTrailer();
    }

    @Override
    public String getTrailer() {
        return mVideoDetails.getTrailer();
    }

    @Override
    public VodBundleUnit getVodBundleUnit() {
        return mVodBundle;
    }

    @Override
    public void setVodBundleUnit(VodBundleUnit unit) {
        mVodBundle = unit;
    }

    @Override
    public void setContents(List<CommonInfo> contents) {
        mVodBundle.setContents(contents);
    }

    @Override
    public List<CommonInfo> getContents() {
        return mVodBundle.getContents();
    }

    @Override
    public void setPlayable(Playable playable) {
        mVodBundle.setPlayable(playable);
    }

    @Override
    public Playable getPlayable() {
        return mVodBundle.getPlayable();
    }

    /**
     * Identity for the base object is the URI, read through the current common info unit.
     */
    @Override
    protected String getUniqueId() {
        return getUri();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The seven units are written in a fixed order that the parcel constructor reads back one for
     * one; reordering either side without the other assigns parcels to the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mVideoDetails, flags);
        dest.writeParcelable(mCredits, flags);
        dest.writeParcelable(mGenre, flags);
        dest.writeParcelable(mPurchasable, flags);
        dest.writeParcelable(mVodBundle, flags);
    }

    /**
     * Reads the units in exactly the order writeToParcel wrote them, using each unit interface's
     * class loader to resolve the concrete unit class.
     */
    protected ItvVodBundleObject(Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedUnit.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoUnit.class.getClassLoader());
        mVideoDetails = in.readParcelable(VideoDetailsUnit.class.getClassLoader());
        mCredits = in.readParcelable(CreditsUnit.class.getClassLoader());
        mGenre = in.readParcelable(GenreUnit.class.getClassLoader());
        mPurchasable = in.readParcelable(PurchasableUnit.class.getClassLoader());
        mVodBundle = in.readParcelable(VodBundleUnit.class.getClassLoader());
    }

    /**
     * Parcelable needs this public static CREATOR so the framework can rebuild bundles through the
     * protected parcel constructor.
     */
    public static final Creator<ItvVodBundleObject> CREATOR = new Creator<ItvVodBundleObject>() {
        @Override
        public ItvVodBundleObject createFromParcel(Parcel source) {
            return new ItvVodBundleObject(source);
        }

        @Override
        public ItvVodBundleObject[] newArray(int size) {
            return new ItvVodBundleObject[size];
        }
    };

    /**
     * From here on, playback queries and state changes go to the Playable held by the bundle unit,
     * so this bundle plays, bookmarks and tracks position through that single playable.
     */
    @Override
    public PlayableUnit getPlayableUnit() {
        return getPlayable().getPlayableUnit();
    }

    @Override
    public void setPlayableUnit(final PlayableUnit unit) {
        getPlayable().setPlayableUnit(unit);
    }

    /**
     * The position is stored on the bundle's playable, not on this object, so any other holder of
     * that playable sees the same position.
     */
    @Override
    public void setPosition(int position) {
        getPlayable().setPosition(position);
    }

    @Override
    public int getPosition() {
        return getPlayable().getPosition();
    }

    @Override
    public boolean isTrickplayAllowed() {
        return getPlayable().isTrickplayAllowed();
    }

    /**
     * Clone current instance of ItvVodBundleObject to ItvPlayableObject
     */
    @Override
    public Playable clone() {
        // The copy is an ItvPlayableObject built from this bundle, not another ItvVodBundleObject,
        // so callers must not cast the result back to the bundle type.
        return new ItvPlayableObject(this);
    }

    /**
     * The analytics object id comes from the playable, while the sub-object id comes from the
     * "vods" ids in the common info unit.
     */
    @Override
    public String getAnalyticsObjectId() {
        return getPlayable().getAnalyticsObjectId();
    }

    @Override
    public boolean isBookmarkSupported() {
        return getPlayable().isBookmarkSupported();
    }

    @Override
    public boolean isPlayableDirectly() {
        return getPlayable().isPlayableDirectly();
    }

    /**
     * The platform is passed through unchanged; the denial rules belong to the playable unit.
     */
    @Override
    public boolean isPlaybackDenied(PlayableUnit.DeniedPlatform platform) {
        return getPlayable().isPlaybackDenied(platform);
    }

    @Override
    public PlayableResource getDefaultPlayableResource() {
        return getPlayable().getDefaultPlayableResource();
    }

    /**
     * Protocol and player type go unchanged to the playable, which picks the matching resource.
     */
    @Override
    public PlayableResource getPlayableResource(PlayableResource.Protocol protocol, int playerType) {
        return getPlayable().getPlayableResource(protocol, playerType);
    }

    @Override
    public ArrayList<PlayableResource> getMultiplePlayableResources() {
        return getPlayable().getMultiplePlayableResources();
    }

    @Override
    public boolean isWatched() {
        return getPlayable().isWatched();
    }

    /**
     * Marks the bundle's playable as watched; the bundle holds no watched flag of its own.
     */
    @Override
    public void setIsWatched(boolean isWatched) {
        getPlayable().setIsWatched(isWatched);
    }

    @Override
    public int getEndCreditsDuration(){
        // The end-credits length also comes from the bundle's playable, like the other playback
        // values.
        return getPlayable().getEndCreditsDuration();
    }
}
