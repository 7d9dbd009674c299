/*
 * Represents a video-on-demand asset by combining nine unit objects (parental restriction, common
 * info, video details, purchase, playback, VOD asset, genre, credits and episode data) and
 * forwarding nearly every interface method to one of them. The JSON constructor hands each unit
 * the same parser and JSON object. Seven of the units also receive the shared static RESP_MAPPER,
 * whose key table links unit fields to JSON names, while genre and credits units come from
 * factories. The parcel path writes and reads the nine units in one fixed order. The optional
 * series and season links are held only in memory and set by callers.
 */
package com.vallenex.android.backoffice.vod;

import android.content.Context;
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
import com.vallenex.android.interfaces.Credits;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ParentalyRestricted;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.PurchasableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.interfaces.VodAssetUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.CreditsImpl;
import com.vallenex.android.interfaces.impl.EpisodicImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.PurchasableImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;
import com.vallenex.android.interfaces.impl.VodAssetImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Owns one instance of each unit and delegates to it. Replacing a unit through its setter changes
 * every getter that reads from it; for example, setPlayableUnit changes what getPosition,
 * getPlayableId and the playback resource lookups return.
 */
public class ItvVodAssetObject extends ItvObject
        implements ParentalyRestricted, CommonInfo, VideoDetails, Purchasable, Playable, VodAsset,
        Parcelable, Genre, Credits, Episodic {

    /**
     * Parent series link, assigned only through setSeries and never from JSON, the copy
     * constructor or a parcel, so it stays null until a caller sets it.
     */
    private ItvVodSeriesObject mSeries;
    /**
     * Parent season link, with the same rule as mSeries: only setSeason assigns it, and it is null
     * otherwise.
     */
    private ItvVodSeasonObject mSeason;

    /**
     * Recreates assets from a parcel through the protected Parcel constructor, so the units come
     * back in the order writeToParcel wrote them.
     */
    public static final Creator<ItvVodAssetObject> CREATOR = new Creator<ItvVodAssetObject>() {
        @Override
        public ItvVodAssetObject createFromParcel(Parcel in) {
            return new ItvVodAssetObject(in);
        }

        @Override
        public ItvVodAssetObject[] newArray(int size) {
            // Returns an array of the requested length with every slot null, as the
            // Parcelable.Creator contract expects.
            return new ItvVodAssetObject[size];
        }
    };

    /**
     * One mapper instance is shared by all assets and their units. initResponseMap fills a table
     * from a unit-qualified key, such as CommonInfoUnit.title, to an array of JSON names, here
     * just title. Several keys reuse one JSON name: contentId feeds CommonInfoUnit.content_id,
     * PurchasableUnit.playable_id and PlayableUnit.playable_id, and protocol feeds both
     * CommonInfoUnit.technically_playable and PlayableResource.resource_protocol.
     */
    private static final ResponseDataMapper RESP_MAPPER =
            new BaseResponseDataMapper() {
                @Override
                public void initResponseMap(HashMap<String, String[]> map) {
                    map.put("ParentalyRestricted.rating_data",
                            new String[]{"parentalLevel"});
                    map.put("ParentalyRestricted.type",
                            new String[]{"contentType"});

                    map.put("CommonInfoUnit.uri",
                            new String[]{"uri"});
                    map.put("CommonInfoUnit.thumbnail",
                            new String[]{"thumbnail"});
                    // The only common-info entry that lists two names, images followed by image.
                    map.put("CommonInfoUnit.images",
                            new String[]{"images", "image"});
                    map.put("CommonInfoUnit.title",
                            new String[]{"title"});
                    map.put("CommonInfoUnit.content_id",
                            new String[]{"contentId"});
                    map.put("CommonInfoUnit.reduced_description",
                            new String[]{"reducedDescription"});
                    map.put("CommonInfoUnit.description",
                            new String[]{"description"});
                    map.put("CommonInfoUnit.children",
                            new String[]{"children"});
                    // This key is the target of the HLS transformation registered at the end of
                    // this method.
                    map.put("CommonInfoUnit.technically_playable",
                            new String[]{"protocol"});

                    map.put("VideoDetailsUnit.year",
                            new String[]{"releasedYear"});
                    map.put("VideoDetailsUnit.duration",
                            new String[]{"runtime"});
                    map.put("VideoDetailsUnit.hd",
                            new String[]{"hd"});
                    map.put("VideoDetailsUnit.cc",
                            new String[]{"closedCaptioning"});
                    map.put("VideoDetailsUnit.trailer_uri",
                            new String[]{"trailerUri"});

                    map.put("PurchasableUnit.price",
                            new String[]{"price"});
                    // Two-name entries such as resource then rentId list more than one JSON name
                    // for a single key; the purchased flag is turned into a boolean by the second
                    // transformation below.
                    map.put("PurchasableUnit.purchased",
                            new String[]{"resource", "rentId"});
                    map.put("PurchasableUnit.due_date",
                            new String[]{"resource", "dueDate"});
                    map.put("PurchasableUnit.rent_time",
                            new String[]{"rentTime"});
                    map.put("PurchasableUnit.playable_id",
                            new String[]{"contentId"});

                    map.put("VodAssetUnit.series_uri",
                            new String[]{"seriesURI"});
                    map.put("VodAssetUnit.season_uri",
                            new String[]{"seasonURI"});
                    map.put("VodAssetUnit.series_title",
                            new String[]{"seriesTitle"});

                    map.put("PlayableUnit.playable_id",
                            new String[]{"contentId"});
                    map.put("PlayableUnit.bookmark_position",
                            new String[]{"bookmarkPosition"});
                    // PlayableUnit.position and PlayableUnit.bookmark_position both use
                    // bookmarkPosition; the position entry lists resource before it.
                    map.put("PlayableUnit.position",
                            new String[]{"resource", "bookmarkPosition"});
                    map.put("PlayableUnit.analytics_object_id",
                            new String[]{"resourceId"});
                    map.put("PlayableUnit.trickplay_allowed",
                            new String[]{"trickPlay"});

                    map.put("PlayableUnit.multiple_playback_resources",
                            new String[]{"playbackResources",
                            "resource"});

                    map.put("PlayableUnit.denied_platforms",
                            new String[]{"playback_blocking_rule"});
                    map.put("PlayableUnit.is_watched",
                            new String[]{"isWatched"});
                    map.put("PlayableUnit.end_credits_limit",
                            new String[]{"endCreditsDuration"});

                    map.put("Episodic.episode_title",
                            new String[]{"episodeTitle"});
                    map.put("Episodic.season_number",
                            new String[]{"seasonNumber"});
                    map.put("Episodic.episode_number",
                            new String[]{"episodeNumber"});

                    // Keys prefixed PlayableResource describe individual playback resources;
                    // playback_url lists resource then vsFile, while resource_playback_url uses
                    // plain url.
                    map.put("PlayableResource.playback_url",
                            new String[]{"resource", "vsFile"});
                    map.put("PlayableResource.resource_encrypted",
                            new String[]{"encrypted"});
                    map.put("PlayableResource.resource_encryption",
                            new String[]{"encryption"});
                    map.put("PlayableResource.resource_protocol",
                            new String[]{"protocol"});
                    map.put("PlayableResource.resource_playback_url",
                            new String[]{"url"});

                    // Turns the protocol string into a boolean for the common-info technically
                    // playable flag. The constructor receives an empty string and false in
                    // addition to the transform.
                    setTransformation("CommonInfoUnit.technically_playable",
                    new ValueTransformation<String, Boolean>("", false) {
                        @Override
                        public Boolean transform(String value) {
                            // Case-insensitive match: HLS or hls gives true, and any other
                            // protocol string gives false.
                            return value.equalsIgnoreCase("HLS");
                        }
                    });

                    // Turns the rent identifier string into the purchased flag.
                    setTransformation("PurchasableUnit.purchased",
                            new ValueTransformation<String, Boolean>("", false) {
                                @Override
                                public Boolean transform(String value) {
                                    // Any non-empty rent identifier counts as purchased; for
                                    // example, r42 gives true and an empty string gives false.
                                    return !value.isEmpty();
                                }
                            });
                }
            };

    /**
     * The nine units backing the interfaces. Every constructor assigns all of them, and the
     * matching setters replace them one at a time.
     */
    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    private VideoDetailsUnit mVideoDetails;
    private PurchasableUnit mPurchasable;
    private PlayableUnit mPlayable;
    private VodAssetUnit mVodAsset;
    private GenreUnit mGenre;
    private CreditsUnit mCredits;
    private EpisodicUnit mEpisodic;

    /**
     * Builds every unit from the same parser and JSON object. Seven units read through
     * RESP_MAPPER; genre and credits are produced by GenreFactory and CreditsFactory, which
     * receive no mapper.
     */
    public ItvVodAssetObject(ItvJSONParser<?> parser, JSONObject obj) {
        // The base class receives the same parser and object before any unit is built.
        super(parser, obj);
        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, obj);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, obj);
        mVideoDetails = new VideoDetailsImpl(RESP_MAPPER, parser, obj);
        mPurchasable = new PurchasableImpl(RESP_MAPPER, parser, obj);
        mPlayable = new PlayableImpl(RESP_MAPPER, parser, obj);
        mVodAsset = new VodAssetImpl(RESP_MAPPER, parser, obj);
        mGenre = GenreFactory.newUnit(parser, obj);
        mCredits = CreditsFactory.newUnit(parser, obj);
        mEpisodic = new EpisodicImpl(RESP_MAPPER, parser, obj);
    }

    /**
     * Copies the source unit by unit through each implementation's copy constructor, passing a
     * null parser and a null object to the base class. Genre and credits are always rebuilt as
     * GenreImpl and CreditsImpl, whatever unit type the source held. The series and season links
     * are not carried over.
     */
    public ItvVodAssetObject(ItvVodAssetObject object) {
        super(null, null);
        mParental = new ParentallyRestrictedImpl(object.getParentallyRestrictedUnit());
        mCommonInfo = new CommonInfoImpl(object.getCommonInfoUnit());
        mVideoDetails = new VideoDetailsImpl(object.getVideoDetailsUnit());
        mPurchasable = new PurchasableImpl(object.getPurchasableUnit());
        mPlayable = new PlayableImpl(object.getPlayableUnit());
        mVodAsset = new VodAssetImpl(object.getVodAssetUnit());
        mGenre = new GenreImpl(object.getGenreUnit());
        mCredits = new CreditsImpl(object.getCreditsUnit());
        mEpisodic = new EpisodicImpl(object.getEpisodicUnit());
    }

    /**
     * Called by CREATOR; it relies on the implicit no-argument base constructor. Each unit is read
     * with its implementation's class loader. The reads must stay in the exact order writeToParcel
     * uses, because a parcel is read by position; swapping two lines would hand one unit's data to
     * another type.
     */
    protected ItvVodAssetObject(Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mVideoDetails = in.readParcelable(VideoDetailsImpl.class.getClassLoader());
        mPurchasable = in.readParcelable(PurchasableImpl.class.getClassLoader());
        mPlayable = in.readParcelable(PlayableImpl.class.getClassLoader());
        mVodAsset = in.readParcelable(VodAssetImpl.class.getClassLoader());
        mGenre = in.readParcelable(GenreImpl.class.getClassLoader());
        mCredits = in.readParcelable(CreditsImpl.class.getClassLoader());
        mEpisodic = in.readParcelable(EpisodicImpl.class.getClassLoader());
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
     * The setter name differs from the other unit setters, but it replaces the common-info unit
     * the same way.
     */
    @Override
    public void setCommonInfo(CommonInfoUnit unit) {
        mCommonInfo = unit;
    }

    /**
     * The common-info accessors from here on forward unchanged to mCommonInfo.
     */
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
     * Fixed to DETAILS; both getImage() and hasDefaultImage() depend on this choice.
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
        // Looks up the DETAILS image through the usage-taking overload.
        return getImage(getDefaultImageUsage());
    }

    @Override
    public boolean hasImage(ImageUsage usage) {
        return mCommonInfo.hasImage(usage);
    }

    /**
     * True when a DETAILS image exists or, failing that, when a thumbnail is present; with no
     * DETAILS image and a null thumbnail it yields false.
     */
    @Override
    public boolean hasDefaultImage() {
        return hasImage(getDefaultImageUsage()) ||
                getThumbnail() != null;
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

    /**
     * The playback position is stored in the playable unit, not in this object, so replacing the
     * playable unit discards it.
     */
    @Override
    public void setPosition(int position) {
        mPlayable.setPosition(position);
    }

    @Override
    public int getPosition() {
        return mPlayable.getPosition();
    }

    @Override
    public void setPlayable(Playable playable) {
        mPlayable.setPlayable(playable);
    }

    @Override
    public boolean isTrickplayAllowed() {
        return mPlayable.isTrickplayAllowed();
    }

    /**
     * Returns a new ItvPlayableObject constructed from this asset, not a copy made with the
     * ItvVodAssetObject copy constructor.
     */
    @Override
    public Playable clone() {
        return new ItvPlayableObject(this);
    }

    @Override
    public String getAnalyticsObjectId() {
        return mPlayable.getAnalyticsObjectId();
    }

    @Override
    public boolean isBookmarkSupported() {
        return mPlayable.isBookmarkSupported();
    }

    /**
     * Returns true whenever playback is disabled. Otherwise a purchased asset asks the playable
     * unit and an unpurchased one asks the common-info unit. For example, disabled false and
     * purchased true gives the playable unit's answer, while disabled false and purchased false
     * gives the common-info unit's answer.
     */
    @Override
    public boolean isTechnicallyPlayable() {
        return isPlaybackDisabled() ||
                (isPurchased() ? mPlayable.isTechnicallyPlayable() :
                        mCommonInfo.isTechnicallyPlayable());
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

    /**
     * The credit getters and setters below delegate to whichever credits unit is current, so
     * calling setCreditsUnit first redirects all of them.
     */
    @Override
    public CreditsUnit getCreditsUnit() {
        return mCredits;
    }

    @Override
    public void setCreditsUnit(CreditsUnit unit) {
        mCredits = unit;
    }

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
    public void setCastString(String cast) {
        mCredits.setCastString(cast);
    }

    @Override
    public void setActorString(String actors) {
        mCredits.setActorString(actors);
    }

    @Override
    public void setHostString(String hosts) {
        mCredits.setHostString(hosts);
    }

    @Override
    public void setDirectorString(String directors) {
        mCredits.setDirectorString(directors);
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

    /**
     * The genre text is read and written through the current genre unit, which setGenreUnit can
     * swap.
     */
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

    /**
     * Reports no special contents such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the nine units in the same order the Parcel constructor reads them, so a new unit
     * must be added at the same position in both. mSeries and mSeason are not written, so a
     * recreated asset has both set to null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mVideoDetails, flags);
        dest.writeParcelable(mPurchasable, flags);
        dest.writeParcelable(mPlayable, flags);
        dest.writeParcelable(mVodAsset, flags);
        dest.writeParcelable(mGenre, flags);
        dest.writeParcelable(mCredits, flags);
        dest.writeParcelable(mEpisodic, flags);
    }

    /**
     * Playback state, including position, watched flag and resources, all lives in this unit.
     */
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

    /**
     * The parental queries below forward to mParental, including getType, which this class takes
     * from the parental unit.
     */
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

    /**
     * Price, free, purchased, rent time and due date all come from the purchasable unit;
     * isPurchased also steers isTechnicallyPlayable.
     */
    @Override
    public double getPrice() {
        return mPurchasable.getPrice();
    }

    @Override
    public boolean isFree() {
        return mPurchasable.isFree();
    }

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
     * Read from the playable unit, even though the purchasable unit also has a playable_id mapping
     * to the same contentId name.
     */
    @Override
    public String getPlayableId() {
        return mPlayable.getPlayableId();
    }

    @Override
    public VodAssetUnit getVodAssetUnit() {
        return mVodAsset;
    }

    @Override
    public void setVodAssetUnit(VodAssetUnit unit) {
        mVodAsset = unit;
    }

    /**
     * Duration, HD, closed-caption, year and trailer URI queries forward to the video details
     * unit.
     */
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

    /**
     * The trailer playable is kept in the VOD asset unit, while the trailer URI string comes from
     * video details.
     */
    @Override
    public Playable getTrailerPlayable() {
        return mVodAsset.getTrailerPlayable();
    }

    @Override
    public void setTrailerPlayable(Playable playable) {
        mVodAsset.setTrailerPlayable(playable);
    }

    @Override
    public String getEpisodeTitle() {
        return mEpisodic.getEpisodeTitle();
    }

    /**
     * The base class uses the asset URI as its identity, so two assets with the same URI share an
     * id, and an asset with a null URI yields a null id.
     */
    @Override
    protected String getUniqueId() {
        return getUri();
    }

    /**
     * Resource selection, including how protocol and safeDistance are used, is handled entirely by
     * the playable unit.
     */
    @Override
    public PlayableResource getPlayableResource(PlayableResource.Protocol protocol, int safeDistance) {
        return mPlayable.getPlayableResource(protocol, safeDistance);
    }

    @Override
    public ArrayList<PlayableResource> getMultiplePlayableResources() {
        return mPlayable.getMultiplePlayableResources();
    }

    @Override
    public PlayableResource getDefaultPlayableResource() {
        return mPlayable.getDefaultPlayableResource();
    }

    /**
     * Episode and season numbers, the episode title and the formatted season-episode string all
     * come from the episodic unit.
     */
    @Override
    public int getEpisodeNumber() {
        return mEpisodic.getEpisodeNumber();
    }

    @Override
    public int getSeasonNumber() {
        return mEpisodic.getSeasonNumber();
    }

    @Override
    public EpisodicUnit getEpisodicUnit() {
        return mEpisodic;
    }

    @Override
    public void setEpisodicUnit(EpisodicUnit unit) {
        mEpisodic = unit;
    }

    @Override
    public String getSeasonEpisodeString(Context context) {
        return mEpisodic.getSeasonEpisodeString(context);
    }

    @Override
    public void setEpisodeTitle(String episodeTitle) {
        mEpisodic.setEpisodeTitle(episodeTitle);
    }

    /**
     * These URIs come from the VOD asset unit and are independent of the in-memory mSeries and
     * mSeason links.
     */
    @Override
    public String getSeriesUri() {
        return mVodAsset.getSeriesUri();
    }

    @Override
    public String getSeasonUri() {
        return mVodAsset.getSeasonUri();
    }

    /**
     * The end-credits duration and watched flag are held by the playable unit; setIsWatched
     * changes only that unit.
     */
    @Override
    public int getEndCreditsDuration() {
        return mPlayable.getEndCreditsDuration();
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
    public String getSeriesTitle() {
        return mVodAsset.getSeriesTitle();
    }

    /**
     * A plain reference with no check that the season matches getSeasonUri or belongs to the
     * linked series.
     */
    public void setSeason(ItvVodSeasonObject season) {
        mSeason = season;
    }

    public ItvVodSeasonObject getSeason() {
        return mSeason;
    }

    /**
     * A plain reference with no check against getSeriesUri; it is kept only in memory and is lost
     * when the asset is parcelled or copied.
     */
    public void setSeries(ItvVodSeriesObject series) {
        mSeries = series;
    }

    public ItvVodSeriesObject getSeries() {
        return mSeries;
    }
}
