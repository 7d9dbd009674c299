/*
 * Builds a TV schedule entry from a backoffice JSON object and answers the playable, TV asset,
 * episodic and parental interfaces by forwarding each call to one of nine part objects. The JSON
 * constructor hands one shared key map, RESP_MAPPER, to seven part implementations, and genre and
 * credits come from factories. After parsing it classifies the entry against the current time. If
 * no playback resources were found, it falls back to the first HLS catch-up URL in the schedule's
 * catch-up data. Parceling writes the nine parts in a fixed order, and the Parcel constructor
 * reads them back in that same order.
 */
package com.vallenex.android.backoffice.tv;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.backoffice.CreditsFactory;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvAssetUnit;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgramUnit;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.CreditsImpl;
import com.vallenex.android.interfaces.impl.EpisodicImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.PlayableResourceImpl;
import com.vallenex.android.interfaces.impl.TvAssetImpl;
import com.vallenex.android.interfaces.impl.TvProgramImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no data of its own apart from the trickplay flag. Almost every interface method forwards
 * to one part field, so replacing a part through its setter changes what all related getters
 * return.
 */
public class ItvTvAssetObject extends ItvObject implements Playable, TvAsset, Episodic, Parcelable {
    private EpisodicUnit mEpisodic;
    private TvAssetUnit mTvAsset;
    private PlayableUnit mPlayable;
    private TvProgramUnit mTvProgram;
    private VideoDetailsUnit mVideoDetails;
    private CommonInfoUnit mCommonInfo;
    private GenreUnit mGenre;
    private CreditsUnit mCredits;
    /**
     * Read only by isTrickplayAllowed. Only the JSON constructor assigns it, and it assigns true.
     */
    private boolean trickplay;

    /**
     * Classifies a schedule against the wall clock: before start, from start up to but not
     * including end, and from end onward.
     */
    public enum ScheduleTiming {
        PAST, CURRENTLY_RUNNING, FUTURE
    }

    /**
     * A static instance shared as the initial value of mParental in every object. Each constructor
     * shown here reassigns mParental afterwards.
     */
    private static final ParentallyRestrictedUnit DEFAULT_PARENTAL = new ParentallyRestrictedImpl(ItvObjectType.TV_SCHEDULE);
    private ParentallyRestrictedUnit mParental = DEFAULT_PARENTAL;

    /**
     * Standard Parcelable factory that Android uses to rebuild instances, through the Parcel
     * constructor, when they are unparceled.
     */
    public static final Creator<ItvTvAssetObject> CREATOR = new Creator<ItvTvAssetObject>() {
        @Override
        public ItvTvAssetObject createFromParcel(Parcel source) {
            return new ItvTvAssetObject(source);
        }

        @Override
        public ItvTvAssetObject[] newArray(int size) {
            return new ItvTvAssetObject[size];
        }
    };

    /**
     * Reads the parts in exactly the order writeToParcel writes them. Reordering either method
     * alone would cast the wrong Parcelable into each field and fail with a ClassCastException or
     * corrupt the fields.
     */
    public ItvTvAssetObject(Parcel in) {
        this.mParental = (ParentallyRestrictedUnit) in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        this.mCommonInfo = (CommonInfoUnit) in.readParcelable(CommonInfoImpl.class.getClassLoader());
        this.mTvProgram = (TvProgramUnit) in.readParcelable(TvProgramImpl.class.getClassLoader());
        this.mTvAsset = (TvAssetUnit) in.readParcelable(TvAssetImpl.class.getClassLoader());
        this.mEpisodic = (EpisodicUnit) in.readParcelable(EpisodicImpl.class.getClassLoader());
        this.mVideoDetails = (VideoDetailsUnit) in.readParcelable(VideoDetailsImpl.class.getClassLoader());
        this.mPlayable = (PlayableUnit) in.readParcelable(PlayableImpl.class.getClassLoader());
        this.mGenre = (GenreUnit) in.readParcelable(GenreImpl.class.getClassLoader());
        this.mCredits = (CreditsUnit) in.readParcelable(CreditsImpl.class.getClassLoader());
    }

    /**
     * Maps "Part.field" names used by the part implementations to the JSON key names for this
     * response. It is static, so all instances share one map.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            map.put("ParentalyRestricted.rating_data", new String[]{"parentalLevel"});
            map.put("ParentalyRestricted.type", new String[]{"contentType"});
            map.put("CommonInfoUnit.uri", new String[]{"uri"});
            map.put("CommonInfoUnit.thumbnail", new String[]{"thumbnail"});
            // Entries with two names, such as images/image here and playbackResources/resource
            // below, give the lookup more than one key for that field.
            map.put("CommonInfoUnit.images", new String[]{"images", "image"});
            map.put("CommonInfoUnit.title", new String[]{"title"});
            map.put("CommonInfoUnit.content_id", new String[]{"contentId"});
            map.put("CommonInfoUnit.reduced_description", new String[]{"reducedDescription"});
            map.put("CommonInfoUnit.description", new String[]{"description"});
            // programId feeds both this analytics sub id and TvAssetUnit.metadata_id. In the same
            // way, channelId, contentId, duration, hd and closedCaptioning each feed more than one
            // part.
            map.put("CommonInfoUnit.analytics_sub_object_id", new String[]{"programId"});
            map.put("TvProgramUnit.channel_id", new String[]{"channelId"});
            map.put("TvProgramUnit.start_date_time", new String[]{"startDateTime"});
            map.put("TvProgramUnit.duration", new String[]{"duration"});
            map.put("TvProgramUnit.end_date_time", new String[]{"endDateTime"});
            map.put("TvProgramUnit.catchup_enabled", new String[]{"catchupTv"});
            map.put("TvProgramUnit.restart_enabled", new String[]{"restartTV"});
            map.put("TvProgramUnit.expires_date_time", new String[]{"catchupTvExpire"});
            map.put("TvProgramUnit.hd", new String[]{"hd"});
            map.put("TvProgramUnit.cc", new String[]{"closedCaptioning"});
            map.put("Episodic.episode_title", new String[]{"episodeTitle"});
            map.put("Episodic.episode_number", new String[]{"episodeNumber"});
            map.put("Episodic.season_number", new String[]{"seasonNumber"});
            map.put("TvAssetUnit.episodic", new String[]{"episodic"});
            map.put("TvAssetUnit.schedule_type", new String[]{"showType"});
            map.put("TvAssetUnit.season_uri", new String[]{"seasonUri"});
            map.put("TvAssetUnit.series_id", new String[]{"seriesId"});
            map.put("TvAssetUnit.metadata_id", new String[]{"programId"});
            map.put("TvAssetUnit.ndvr_enabled", new String[]{"ndvrAllowed"});
            // The analytics object id is the channel id, not the program id, so analytics for a
            // schedule entry are grouped by channel.
            map.put("PlayableUnit.analytics_object_id", new String[]{"channelId"});
            map.put("PlayableUnit.position", new String[]{"bookmarkPosition"});
            map.put("PlayableUnit.playable_id", new String[]{"contentId"});
            map.put("PlayableUnit.multiple_playback_resources", new String[]{"playbackResources", "resource"});
            map.put("PlayableUnit.denied_platforms", new String[]{"playback_blocking_rule"});
            map.put("PlayableResource.playback_url", new String[]{"cuTvUrl"});
            map.put("PlayableResource.resource_encrypted", new String[]{"encrypted"});
            map.put("PlayableResource.resource_encryption", new String[]{"encryption"});
            map.put("PlayableResource.resource_protocol", new String[]{"protocol"});
            map.put("PlayableResource.resource_playback_url", new String[]{"url"});
            map.put("ParentalyRestricted.adult", new String[]{"adult"});
            // These VideoDetailsUnit keys duplicate the TvProgramUnit mappings above. getDuration,
            // isHD and isCC read their values from the VideoDetails part.
            map.put("VideoDetailsUnit.cc", new String[]{"closedCaptioning"});
            map.put("VideoDetailsUnit.duration", new String[]{"duration"});
            map.put("VideoDetailsUnit.hd", new String[]{"hd"});
            map.put("VideoDetailsUnit.year", new String[]{"releasedYear"});
        }
    };

    /**
     * super runs first with the same parser and JSON. Each part then parses its own fields out of
     * the same JSON object through RESP_MAPPER.
     */
    public ItvTvAssetObject(ItvJSONParser<?> assetParser, JSONObject json) {
        super(assetParser, json);

        // The parts are built before anything reads them. The timing check below needs mTvProgram
        // for the start and end times, and the catch-up fallback needs mPlayable.
        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, assetParser, json);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, assetParser, json);
        mTvProgram = new TvProgramImpl(RESP_MAPPER, assetParser, json);
        mEpisodic = new EpisodicImpl(RESP_MAPPER, assetParser, json);
        mTvAsset = new TvAssetImpl(RESP_MAPPER, assetParser, json);
        mPlayable = new PlayableImpl(RESP_MAPPER, assetParser, json);
        mVideoDetails = new VideoDetailsImpl(RESP_MAPPER, assetParser, json);

        // Genre and credits are built by factories from the parser and JSON rather than through
        // RESP_MAPPER.
        mGenre = GenreFactory.newUnit(assetParser, json);
        mCredits = CreditsFactory.newUnit(assetParser, json);

        // Example with start 1000 and end 2000: now 999 gives FUTURE, now 1500 stays
        // CURRENTLY_RUNNING, and now 2000 gives PAST, because the end is exclusive.
        long now = System.currentTimeMillis();
        ScheduleTiming schedule = ScheduleTiming.CURRENTLY_RUNNING;
        if (now < getStartDateTime()) {
            schedule = ScheduleTiming.FUTURE;
        } else if (now >= getEndDateTime()) {
            schedule = ScheduleTiming.PAST;
        }

        // Local flag copied into the trickplay field at the end of the constructor.
        boolean trickplay = true;
        // Without playback resources, fall back to the catch-up HLS url of the schedule
        if (!RESP_MAPPER.has(assetParser, json, "PlayableUnit.multiple_playback_resources") && !mPlayable.isTechnicallyPlayable()) {
            // Runs only when the mapper finds no playbackResources and the Playable part reports
            // itself not technically playable. The result of parseSinglePlaybackUrl is discarded,
            // so when nothing matches, the resource list stays as the Playable part left it.
            if (assetParser.has(json, "tvScheduleCuTvData")) {
                parseSinglePlaybackUrl(assetParser.getJSONArray(json, "tvScheduleCuTvData", "catchupTvAsset"));
            }
        }
        this.trickplay = trickplay;
    }

    /**
     * Copy constructor.
     */
    public ItvTvAssetObject(ItvTvAssetObject b) {
        // There is no JSON here, so the base class gets null for both the parser and the object.
        // Only the parts are set below.
        super(null, null);
        // Each part is rebuilt through its implementation's copy constructor, so the copy holds
        // new part objects rather than sharing the source's references.
        mParental = new ParentallyRestrictedImpl(b.getParentallyRestrictedUnit());
        mCommonInfo = new CommonInfoImpl(b.getCommonInfoUnit());
        mTvProgram = new TvProgramImpl(b.getTvProgramUnit());
        mEpisodic = new EpisodicImpl(b.getEpisodicUnit());
        mTvAsset = new TvAssetImpl(b.getTvAssetUnit());
        mPlayable = new PlayableImpl(b.getPlayableUnit());
        mVideoDetails = new VideoDetailsImpl(b.getVideoDetailsUnit());
        mGenre = new GenreImpl(b.getGenreUnit());
        mCredits = new CreditsImpl(b.getCreditsUnit());
    }

    /**
     * The part getters and setters below expose the raw parts. A setter swaps the whole part, and
     * every later forwarded call uses the new one.
     */
    @Override
    public EpisodicUnit getEpisodicUnit() {
        return mEpisodic;
    }

    @Override
    public void setEpisodicUnit(EpisodicUnit mEpisodic) {
        this.mEpisodic = mEpisodic;
    }

    @Override
    public PlayableUnit getPlayableUnit() {
        return mPlayable;
    }

    @Override
    public void setPlayableUnit(PlayableUnit mPlayable) {
        this.mPlayable = mPlayable;
    }

    @Override
    public TvAssetUnit getTvAssetUnit() {
        return mTvAsset;
    }

    @Override
    public void setTvAssetUnit(TvAssetUnit mTvAsset) {
        this.mTvAsset = mTvAsset;
    }

    @Override
    public TvProgramUnit getTvProgramUnit() {
        return mTvProgram;
    }

    @Override
    public void setTvProgramUnit(TvProgramUnit mTvProgram) {
        this.mTvProgram = mTvProgram;
    }

    @Override
    public VideoDetailsUnit getVideoDetailsUnit() {
        return mVideoDetails;
    }

    @Override
    public void setVideoDetailsUnit(VideoDetailsUnit mVideoDetails) {
        this.mVideoDetails = mVideoDetails;
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    /**
     * Named setCommonInfo rather than setCommonInfoUnit, unlike the other part setters.
     */
    @Override
    public void setCommonInfo(CommonInfoUnit mCommonInfo) {
        this.mCommonInfo = mCommonInfo;
    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit mParentLimited) {
        this.mParental = mParentLimited;
    }

    @Override
    public CreditsUnit getCreditsUnit() {
        return mCredits;
    }

    @Override
    public void setCreditsUnit(CreditsUnit mCredits) {
        this.mCredits = mCredits;
    }

    @Override
    public GenreUnit getGenreUnit() {
        return mGenre;
    }

    @Override
    public void setGenreUnit(GenreUnit mGenre) {
        this.mGenre = mGenre;
    }

    /**
     * Identity of the entry is its URI from the CommonInfo part, so two entries with the same URI
     * share an id.
     */
    @Override
    protected String getUniqueId() {
        return getUri();
    }

    /**
     * The write order here is the contract with the Parcel constructor. Keep both lists identical
     * when adding or removing a part.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.mParental, flags);
        dest.writeParcelable(this.mCommonInfo, flags);
        dest.writeParcelable(this.mTvProgram, flags);
        dest.writeParcelable(this.mTvAsset, flags);
        dest.writeParcelable(this.mEpisodic, flags);
        dest.writeParcelable(this.mVideoDetails, flags);
        dest.writeParcelable(this.mPlayable, flags);
        dest.writeParcelable(this.mGenre, flags);
        dest.writeParcelable(this.mCredits, flags);
    }

    @Override
    public String getSeasonEpisodeString(Context context) {
        return mEpisodic.getSeasonEpisodeString(context);
    }

    @Override
    public String getEpisodeTitle() {
        return mEpisodic.getEpisodeTitle();
    }

    @Override
    public void setEpisodeTitle(String episodePointer) {
        mEpisodic.setEpisodeTitle(episodePointer);
    }

    @Override
    public int getEpisodeNumber() {
        return mEpisodic.getEpisodeNumber();
    }

    @Override
    public int getSeasonNumber() {
        return mEpisodic.getSeasonNumber();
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
     * Restriction is decided by the session singleton with this whole object, not by reading
     * mParental directly, unlike isMarkedAsRestricted below.
     */
    @Override
    public boolean isRestricted() {
        return ItvSession.getInstance().isRestricted(this);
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
    public String getSeriesId() {
        return mTvAsset.getSeriesId();
    }

    @Override
    public TvAssetUnit.ScheduleType getScheduleType() {
        return mTvAsset.getScheduleType();
    }

    /**
     * Changes the season object returned by the TvAsset part: its title becomes this entry's
     * title, and its parental data keeps the season's own type while taking this entry's
     * restrictions. Returns null when the TvAsset part has no season.
     */
    @Override
    public CommonInfo getSeasonObject() {
        CommonInfo asset = mTvAsset.getSeasonObject();
        if (asset != null) {
            asset.setTitle(getTitle());
            asset.setParentallyRestrictedUnit(new ParentallyRestrictedImpl(asset.getType(), getParentallyRestrictedUnit()));
        }
        return asset;
    }

    /**
     * Changes the metadata object the same way as getSeasonObject. For the title, a non-empty
     * episode title is preferred. For example, episode title "Pilot" sets "Pilot", and an empty
     * episode title falls back to getTitle().
     */
    @Override
    public CommonInfo getMetadataObject() {
        CommonInfo metadataVO = mTvAsset.getMetadataObject();

        if (metadataVO != null) {
            metadataVO.setParentallyRestrictedUnit(new ParentallyRestrictedImpl(metadataVO.getType(), getParentallyRestrictedUnit()));
            if (!getEpisodeTitle().isEmpty()) {
                metadataVO.setTitle(getEpisodeTitle());
            } else {
                metadataVO.setTitle(getTitle());
            }
        }
        return metadataVO;
    }

    @Override
    public long getStartDateTime() {
        return mTvProgram.getStartDateTime();
    }

    /**
     * Duration comes from the VideoDetails part, while the start and end times come from the
     * TvProgram part. Both were mapped from the same "duration" key.
     */
    @Override
    public int getDuration() {
        return mVideoDetails.getDuration();
    }

    @Override
    public long getEndDateTime() {
        return mTvProgram.getEndDateTime();
    }

    /**
     * Forwarded to the TvProgram part. This is separate from the ScheduleTiming check done in the
     * constructor.
     */
    @Override
    public boolean isCurrentlyRunning() {
        return mTvProgram.isCurrentlyRunning();
    }

    @Override
    public int getChannelId() {
        return mTvProgram.getChannelId();
    }

    @Override
    public TvChannel getChannel() {
        return mTvProgram.getChannel();
    }

    @Override
    public void setChannel(TvChannel channel) {
        mTvProgram.setChannel(channel);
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
    public void scheduleForRecording(Task task) {
        mTvProgram.scheduleForRecording(task);
    }

    @Override
    public boolean isRestartEnabled() {
        return mTvProgram.isRestartEnabled();
    }

    @Override
    public boolean isNdvrEnabled() {
        return mTvAsset.isNdvrEnabled();
    }

    /**
     * startFrom is passed unchanged to the TvProgram part, which decides catch-up availability.
     */
    @Override
    public boolean isCatchupEnabled(long startFrom) {
        return mTvProgram.isCatchupEnabled(startFrom);
    }

    @Override
    public Task isScheduled() {
        return mTvProgram.isScheduled();
    }

    @Override
    public long getExpiresDateTime() {
        return mTvProgram.getExpiresDateTime();
    }

    @Override
    public String getExpiresDateTimeString() {
        return mTvProgram.getExpiresDateTimeString();
    }

    @Override
    public boolean isExpired(long timeOffset) {
        return mTvProgram.isExpired(timeOffset);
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
     * The details usage is the default for getImage() and hasDefaultImage().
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

    @Override
    public boolean hasImage(ImageUsage usage) {
        return mCommonInfo.hasImage(usage);
    }

    /**
     * True when a details image exists or a thumbnail URL is non-null, so a thumbnail alone is
     * enough.
     */
    @Override
    public boolean hasDefaultImage() {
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

    /**
     * Every instance reports the backoffice as its source, whatever the JSON contains.
     */
    @Override
    public ExternalSourceType getExternalSourceType() {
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
    public void setPlayable(Playable playable) {
        mPlayable.setPlayable(playable);
    }

    /**
     * Returns the flag set at parse time and does not recompute it from the schedule.
     */
    @Override
    public boolean isTrickplayAllowed() {
        return trickplay;
    }

    /**
     * Returns an ItvPlayableObject wrapping this entry, not an ItvTvAssetObject, so the clone
     * exposes only what that class builds from a Playable.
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
     * Forwards to isPlayableDirectly, so the live-channel versus recorded-resource split below
     * also decides this answer.
     */
    @Override
    public boolean isTechnicallyPlayable() {
        return isPlayableDirectly();
    }

    /**
     * Chooses the session feature that governs playback for the current time. An ended entry needs
     * catch-up TV, a running entry needs restart TV, and a future entry returns true.
     */
    private boolean isPlaybackServiceEnabled() {
        long now = System.currentTimeMillis();
        // Because of >=, an entry whose end equals now counts as ended and is checked against
        // catch-up.
        if (now >= getEndDateTime()) { //already ended
            return ItvSession.getInstance().getSessionData().hasCatchupTV();
        } else if (now <= getEndDateTime()) {
            // Example with start 1000 and end 2000: now 1500 checks restart TV, and now 500 skips
            // both checks and returns true.
            if (now >= getStartDateTime()) { //currently running
                return ItvSession.getInstance().getSessionData().hasRestartTv();
            }
        }
        return true;
    }

    /**
     * While the entry has not ended and a channel is attached, the channel's own playability
     * decides, as for a live stream. Otherwise the answer comes from the CommonInfo
     * playback-disabled flag or the Playable part's resources.
     */
    @Override
    public boolean isPlayableDirectly() {
        // A null channel sends even a future or running entry to the else branch.
        if (getEndDateTime() > System.currentTimeMillis() && getChannel() != null) {
            return getChannel().isTechnicallyPlayable();
        } else {
            return isPlaybackDisabled() || mPlayable.isTechnicallyPlayable();
        }
    }

    @Override
    public boolean isPlaybackDenied(PlayableUnit.DeniedPlatform targetPlatform) {
        return mPlayable.isPlaybackDenied(targetPlatform);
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
    public void setImages(List<ItvCommonObject.Image> imagesList) {
        mCommonInfo.setImages(imagesList);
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
    public String getGenre() {
        return mGenre.getGenre();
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
     * Scans catch-up entries and turns the first one whose cuTvUrl contains ".m3u8" into a single
     * HLS resource on the Playable part. Returns true when one was added, and false on a null
     * array or when no entry matches.
     */
    private boolean parseSinglePlaybackUrl(JSONArray resources) {
        // A null array happens when the parser finds no catchupTvAsset array under the catch-up
        // data.
        if (resources == null) {
            return false;
        }

        final int length = resources.length();
        for (int i = 0; i < length; i++) {
            try {
                JSONObject jsonObject = resources.getJSONObject(i);
                // Entries without a cuTvUrl are skipped rather than ending the scan.
                if (!jsonObject.has("cuTvUrl")) {
                    continue;
                }
                String s = jsonObject.optString("cuTvUrl");
                // Only HLS playlists qualify, so an entry whose URL has no ".m3u8" is passed over
                // and the loop tries the next one.
                if (s.contains(".m3u8")) {
                    // encrypted stays null when the key is absent, so the resource can tell "not
                    // stated" apart from false.
                    Boolean encrypted = null;
                    String encrType = null;
                    if (jsonObject.has("encrypted")) {
                        encrypted = jsonObject.optBoolean("encrypted");
                    }
                    if (jsonObject.has("encryption")) {
                        // encrType stays null when the key is absent. The "None" fallback applies
                        // only when the key exists but optString cannot produce a value.
                        encrType = jsonObject.optString("encryption", "None");
                    }
                    // The protocol is fixed to HLS because of the ".m3u8" check above, and the URL
                    // is the raw cuTvUrl string.
                    PlayableResourceImpl playableResource = new PlayableResourceImpl(encrypted, PlayableResource.Protocol.HLS, s, "", encrType);
                    mPlayable.getMultiplePlayableResources().add(playableResource);
                    // Stops after the first match, so at most one resource is added however many
                    // entries qualify.
                    return true;
                }
            } catch (JSONException ignored) {
            }
        }
        // Entries that are not JSON objects throw inside the loop, are ignored, and the scan
        // continues, so a malformed entry never stops parsing.
        return false;
    }

    @Override
    public void setHosts(List<ItvPersonObject> hostsList) {
        mCredits.setHosts(hostsList);
    }

    @Override
    public void setDirectors(List<ItvPersonObject> directorsList) {
        mCredits.setDirectors(directorsList);
    }

    @Override
    public void setActors(List<ItvPersonObject> actorsList) {
        mCredits.setActors(actorsList);
    }

    @Override
    public void setCastString(String castString) {
        mCredits.setCastString(castString);
    }

    @Override
    public void setActorString(String actorString) {
        mCredits.setActorString(actorString);
    }

    @Override
    public void setHostString(String hostString) {
        mCredits.setHostString(hostString);
    }

    @Override
    public void setDirectorString(String directorString) {
        mCredits.setDirectorString(directorString);
    }

    @Override
    public void setGenre(String genres) {
        mGenre.setGenre(genres);
    }

    @Override
    public PlayableResource getDefaultPlayableResource() {
        return mPlayable.getDefaultPlayableResource();
    }

    @Override
    public PlayableResource getPlayableResource(PlayableResource.Protocol protocol, int maxBitrate) {
        return mPlayable.getPlayableResource(protocol, maxBitrate);
    }

    /**
     * Returns the Playable part's resource list. parseSinglePlaybackUrl adds its HLS fallback
     * through this same call on mPlayable.
     */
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

    /**
     * 0 declares that the parceled contents include no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
