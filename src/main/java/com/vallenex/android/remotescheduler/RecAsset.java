/*
 * Represents one recording as both a TvRecording and a Playable by holding a set of per-aspect
 * units (parental, common info, program, episodic, video details, credits, genre, playable, asset,
 * recording) and forwarding almost every interface call to one of them. The JSON constructor
 * builds all units from the same payload through the shared RESP_MAPPER, which maps each unit key
 * to payload field names and converts raw values such as ISO-8601 times, HH:mm:ss bookmarks,
 * protocol hints and encryption flags. After parsing, resources whose URL contains ".m3u8" but are
 * not tagged HLS are re-added as HLS, and the recording status is set from whether any resource
 * has a URL. A later setSchedule call swaps most metadata units for those of a TvProgram, while
 * the recording and playable units stay. The Parcel constructor and writeToParcel must keep the
 * same field order.
 */
package com.vallenex.android.remotescheduler;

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
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.Recorder;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvAssetUnit;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvProgramUnit;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.TvRecordingUnit;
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
import com.vallenex.android.interfaces.impl.TvRecordingImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;
import com.vallenex.android.utils.ItvLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecAsset extends ItvObject implements Parcelable, TvRecording, Playable {
    /**
     * Shared pool of ISO-8601 parsers. Locale.ROOT keeps parsing independent of the device locale.
     */
    private static final DateFormatPool ISO8601_FORMAT = new DateFormatPool("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
    /**
     * Pool for bookmark positions written as HH:mm:ss. It uses the default locale, and its take()
     * forces UTC so that a time of day parses to the elapsed milliseconds since midnight, with no
     * local offset added.
     */
    private static final DateFormatPool BOOKMARK_FORMAT = new DateFormatPool("HH:mm:ss") {
        private final TimeZone utc = TimeZone.getTimeZone("UTC");

        @Override
        public synchronized DateFormat take() {
            DateFormat format = super.take();
            format.setTimeZone(utc);
            return format;
        }
    };

    /**
     * Maps each unit key, such as "CommonInfoUnit.title", to the payload field names it reads, and
     * registers value transformations for keys whose raw value needs converting. Each
     * ValueTransformation gets an input-typed first argument and a second argument that the
     * transform methods read as defaultValue, the result kept when parsing fails.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            map.put("ParentalyRestricted.rating_data", new String[]{"parentalLevel"});

            map.put("CommonInfoUnit.title", new String[]{"title"});
            map.put("CommonInfoUnit.description", new String[]{"description"});
            map.put("CommonInfoUnit.content_id", new String[]{"programId"});
            // The same "id" field feeds the analytics sub-object id, the playable id and the
            // recording id below. The sub-object id is what getAnalyticsSubObjectId returns for
            // local recordings.
            map.put("CommonInfoUnit.analytics_sub_object_id", new String[]{"id"});

            map.put("TvProgramUnit.channel_id", new String[]{"scheduledChannelId", "id"});

            map.put("Episodic.episode_title", new String[]{"epizodeTitle"});

            map.put("TvRecordingsUnit.id", new String[]{"id"});
            map.put("TvRecordingUnit.series_id", new String[]{"seriesId"});
            map.put("TvRecordingsUnit.rec_schedule_id", new String[]{"recordScheduleID"});
            map.put("TvRecordingUnit.series_info", new String[]{"additionalStatusInfo"});
            map.put("TvRecordingUnit.enabled_state", new String[]{"state"});
            map.put("TvRecordingUnit.status", new String[]{"writeStatus"});
            map.put("TvRecordingUnit.srs_task_id", new String[]{"srsRecordTaskID"});
            map.put("TvRecordingUnit.duration", new String[]{"recordedDuration"});
            map.put("TvRecordingUnit.start_date_time", new String[]{"startTime"});
            map.put("TvRecordingUnit.schedule_start_date_time", new String[]{"scheduledStartTime"});
            map.put("TvRecordingUnit.uuid", new String[]{"memorizedEpgId"});

            map.put("VideoDetailsUnit.year", new String[]{"year"});

            map.put("PlayableUnit.position", new String[]{"lastPlaybackPosition"});
            map.put("PlayableUnit.analytics_object_id", new String[]{"scheduledChannelId", "id"});
            map.put("PlayableUnit.playable_id", new String[]{"id"});
            map.put("PlayableUnit.multiple_playback_resources", new String[]{"resources"});
            map.put("PlayableUnit.denied_platforms", new String[]{"playback_blocking_rule"});

            map.put("PlayableResource.resource_encryption", new String[]{"encrypted"});
            map.put("PlayableResource.resource_playback_url", new String[]{"url"});
            map.put("PlayableResource.resource_protocol", new String[]{"protocolInfo"});
            map.put("PlayableResource.resource_analytics_sub_object_id", new String[]{"relatedAssetId"});

            // Turns the boolean "encrypted" flag into the string "Some" or "None".
            setTransformation("PlayableResource.resource_encryption", new ValueTransformation<Boolean, String>(false, "None") {
                @Override
                public String transform(Boolean data) {
                    return data ? "Some" : "None";
                }
            });

            // Derives the protocol name from substrings of "protocolInfo", checked in order: HLS
            // hints first, then DASH, then an "rtsp" prefix. For example, "application/dash+xml"
            // gives "DASH", and a value containing both ".m3u8" and "dash" gives "HLS". The checks
            // are case-sensitive, and null or unmatched input gives "".
            setTransformation("PlayableResource.resource_protocol", new ValueTransformation<String, String>("", "") {
                @Override
                public String transform(String data) {
                    if (data != null) {
                        if (data.contains(".m3u8") || data.contains("vnd.apple.mpegurl")) {
                            return PlayableResource.Protocol.HLS.name();
                        } else if (data.contains(".mpd") || data.contains("dash")) {
                            return PlayableResource.Protocol.DASH.name();
                        } else if (data.startsWith("rtsp")) {
                            return PlayableResource.Protocol.RTSP.name();
                        }
                    }
                    return "";
                }
            });

            map.put("PlayableResource.resource_playback_url", new String[]{"url"});

            // Converts the start time to epoch milliseconds. An empty string keeps the default 0;
            // a parse failure is logged and also yields 0.
            setTransformation("TvRecordingUnit.start_date_time", new ValueTransformation<String, Long>("",  0L) {
                @Override
                public Long transform(String data) {
                    Long dateInMillis = defaultValue;
                    if (!data.isEmpty()) {
                        DateFormat df = ISO8601_FORMAT.take();
                        try {
                            // SimpleDateFormat's Z pattern reads numeric offsets, so a "Z" UTC
                            // marker is first rewritten as "+00:00". The replace affects every "Z"
                            // character in the string.
                            dateInMillis = df.parse(data.replace("Z", "+00:00")).getTime();
                        } catch (ParseException e) {
                            ItvLog.w(e.toString(), "failed to parse RecAsset date " + data, e);
                        }
                        // Placed after the try/catch, so the format goes back to the pool whether
                        // or not parsing succeeded.
                        ISO8601_FORMAT.recycle(df);
                    }
                    return dateInMillis;
                }
            });

            // Same conversion as the start time above, applied to the scheduled start time.
            setTransformation("TvRecordingUnit.schedule_start_date_time", new ValueTransformation<String, Long>("",  0L) {
                @Override
                public Long transform(String data) {
                    Long dateInMillis = defaultValue;
                    if (!data.isEmpty()) {
                        DateFormat df = ISO8601_FORMAT.take();
                        try {
                            dateInMillis = df.parse(data.replace("Z", "+00:00")).getTime();
                        } catch (ParseException e) {
                            ItvLog.w(e.toString(), "failed to parse RecAsset date " + data, e);
                        }
                        ISO8601_FORMAT.recycle(df);
                    }
                    return dateInMillis;
                }
            });

            // Converts the "lastPlaybackPosition" bookmark to whole seconds. With the UTC bookmark
            // format, "01:00:05" parses to 3605000 ms, which divides to 3605. A parse failure is
            // logged and the position stays 0.
            setTransformation("PlayableUnit.position", new ValueTransformation<String, Integer>("00:00:00", 0) {
                @Override
                public Integer transform(String data) {
                    int position = defaultValue;
                    DateFormat df = BOOKMARK_FORMAT.take();
                    try {
                        position = (int) (df.parse(data).getTime() / 1000);
                    } catch (ParseException e) {
                        ItvLog.w(e.toString(), "failed to parse RecAsset bookmark " + data, e);
                    }
                    return position;
                }
            });
        }
    };

    private static final String TAG = RecAsset.class.getSimpleName();
    private ParentallyRestrictedUnit mParental;

    private CommonInfoUnit mCommonInfo;
    /**
     * Points to the same object as mCommonInfo after JSON parsing, but setCommonInfo and
     * setSchedule replace only mCommonInfo. This field therefore keeps the payload's own common
     * info, which getAnalyticsSubObjectId relies on for local recordings.
     */
    private CommonInfoUnit mRSCommonInfo;
    private TvProgramUnit mTvProgram;
    private EpisodicUnit mEpisodic;
    private VideoDetailsUnit mVideoDetails;
    private CreditsUnit mCredits;
    private GenreUnit mGenre;
    private PlayableUnit mPlayable;
    private TvAssetUnit mTvAsset;
    private TvRecordingUnit mTvRecording;
    /**
     * The TvProgram attached through setSchedule, or null until one is set. It is also written to
     * and read from the Parcel.
     */
    private TvProgram mSchedule;

    public static final Creator<RecAsset> CREATOR = new Creator<RecAsset>() {
        @Override
        public RecAsset createFromParcel(Parcel in) {
            return new RecAsset(in);
        }

        @Override
        public RecAsset[] newArray(int size) {
            return new RecAsset[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them; any change to one side must
     * be mirrored on the other. Each unit is resolved with its Impl class loader, and the schedule
     * with the TvProgram interface's loader.
     */
    RecAsset(Parcel in){
        mParental = in.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mRSCommonInfo = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mTvProgram = in.readParcelable(TvProgramImpl.class.getClassLoader());
        mEpisodic = in.readParcelable(EpisodicImpl.class.getClassLoader());
        mVideoDetails = in.readParcelable(VideoDetailsImpl.class.getClassLoader());
        mCredits = in.readParcelable(CreditsImpl.class.getClassLoader());
        mGenre = in.readParcelable(GenreImpl.class.getClassLoader());
        mPlayable = in.readParcelable(PlayableImpl.class.getClassLoader());
        mTvAsset = in.readParcelable(TvAssetImpl.class.getClassLoader());
        mTvRecording = in.readParcelable(TvRecordingImpl.class.getClassLoader());
        mSchedule = in.readParcelable(TvProgram.class.getClassLoader());
    }

    @Override
    public PlayableUnit getPlayableUnit() {
        return mPlayable;
    }

    @Override
    public void setPlayableUnit(PlayableUnit playable) {
        this.mPlayable = playable;
    }

    @Override
    protected String getUniqueId() {
        // Identity is the recording URI taken from the recording unit, so two instances with the
        // same URI count as the same object.
        return getUri();
    }

    /**
     * Builds a new unit for each aspect by passing the source's unit to that Impl's constructor,
     * including the separate RS common info. If the source has a schedule, setSchedule then
     * replaces the parental, common info and program units, and possibly the episodic, credits,
     * asset, video details and genre units, with ones taken from that schedule. The null check
     * matters because setSchedule dereferences its argument.
     */
    public RecAsset(RecAsset recAsset) {
        super(null, null);
        mParental = new ParentallyRestrictedImpl(recAsset.getParentallyRestrictedUnit());
        mCommonInfo = new CommonInfoImpl(recAsset.getCommonInfoUnit());
        mRSCommonInfo = new CommonInfoImpl(recAsset.getRSCommonInfoUnit());
        mTvProgram = new TvProgramImpl(recAsset.getTvProgramUnit());
        mEpisodic = new EpisodicImpl(recAsset.getEpisodicUnit());
        mTvAsset = new TvAssetImpl(recAsset.getTvAssetUnit());
        mVideoDetails = new VideoDetailsImpl(recAsset.getVideoDetailsUnit());
        mTvRecording = new TvRecordingImpl(recAsset.getTvRecordingUnit());
        mCredits = new CreditsImpl(recAsset.getCreditsUnit());
        mGenre = new GenreImpl(recAsset.getGenreUnit());
        mPlayable = new PlayableImpl(recAsset.getPlayableUnit());
        final TvProgram schedule = recAsset.getSchedule();
        if (schedule != null) {
            setSchedule(schedule);
        }
    }

    /**
     * Unlike the public copy constructor, this one shares the source's unit objects rather than
     * building new ones, so changes made through either instance show in both. Only a RecAsset is
     * accepted, because the RS common info and playable unit are read from RecAsset members.
     */
    RecAsset(TvRecording tvRecording) {
        super(null, null);
        if (tvRecording instanceof RecAsset) {
            mParental = tvRecording.getParentallyRestrictedUnit();
            mCommonInfo = tvRecording.getCommonInfoUnit();
            mRSCommonInfo = ((RecAsset)tvRecording).getRSCommonInfoUnit();
            mTvProgram = tvRecording.getTvProgramUnit();
            mEpisodic = tvRecording.getEpisodicUnit();
            mTvAsset = tvRecording.getTvAssetUnit();
            mVideoDetails = tvRecording.getVideoDetailsUnit();
            mTvRecording = tvRecording.getTvRecordingUnit();
            mCredits = tvRecording.getCreditsUnit();
            mGenre = tvRecording.getGenreUnit();
            mSchedule = tvRecording.getSchedule();
            mPlayable = ((RecAsset) tvRecording).getPlayableUnit();
        } else {
            throw new IllegalArgumentException("copy constructor should be with the same type");
        }
    }

    /**
     * Every unit parses the same payload with the shared RESP_MAPPER, except credits and genre,
     * which come from their factories. The RemoteScheduler check runs only after all units are
     * built, so a missing scheduler still costs a full parse before the InstantiationException.
     */
    public RecAsset(ItvJSONParser<?> parser, JSONObject payload) throws InstantiationException {
        super(parser, payload);
        mParental = new ParentallyRestrictedImpl(ItvObjectType.RECORDING, RESP_MAPPER, parser, payload);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, payload);
        // Both fields start as the same instance. See the field comment for why they can diverge
        // later.
        mRSCommonInfo = mCommonInfo;
        mTvProgram = new TvProgramImpl(RESP_MAPPER, parser, payload);
        mEpisodic = new EpisodicImpl(RESP_MAPPER, parser, payload);
        mTvAsset = new TvAssetImpl(RESP_MAPPER, parser, payload);
        mVideoDetails = new VideoDetailsImpl(RESP_MAPPER, parser, payload);
        mTvRecording = new TvRecordingImpl(RESP_MAPPER, parser, payload);
        mPlayable = new PlayableImpl(RESP_MAPPER, parser, payload);
        mCredits = CreditsFactory.newUnit(parser, payload);
        mGenre = GenreFactory.newUnit(parser, payload);

        if (ItvSession.getInstance().getRemoteScheduler() == null) {
            throw new InstantiationException("Can't parse RecAsset without RemoteScheduler");
        }

        // Runs only when the payload has a "resources" key. Otherwise the status is whatever the
        // recording unit parsed. jResources is used only for the log line; the checks below work
        // on the resources the playable unit mapped.
        if (parser.has(payload, "resources")) {
            JSONArray jResources = parser.getJSONArray(payload, "resources");
            ItvLog.d(TAG, "got " + jResources.length());

            boolean hasPlaybackUrl = false;

            ArrayList<PlayableResource> playableResources = mPlayable.getMultiplePlayableResources();
            ArrayList<PlayableResource> overrideResource = null;

            // An explicit Iterator is needed because entries are removed during the walk.
            // Replacements are gathered separately and appended after the loop, so converted
            // entries move to the end. For example, [A(.m3u8 tagged DASH), B(.mpd)] becomes [B, A
            // as HLS].
            for (Iterator<PlayableResource> iter = playableResources.iterator(); iter.hasNext(); ) {
                final PlayableResource resource = iter.next();
                if (resource.hasPlaybackUrl()) {
                    if (resource.getPlaybackUrl().contains(".m3u8") &&
                            (resource.getPlayableProtocol() != PlayableResource.Protocol.HLS)) {
                        // if the protocol set to HLS by backend mapper, then don't change anything
                        iter.remove();
                        if (overrideResource == null) {
                            overrideResource = new ArrayList<>();
                        }
                        // The replacement keeps the original's encryption flag, URL, sub-object id
                        // and encryption type, and changes only the protocol.
                        overrideResource.add(new PlayableResourceImpl(
                                resource.isEncrypted(), PlayableResource.Protocol.HLS, resource.getPlaybackUrl(),
                                resource.getAnalyticsSubObjectId(), resource.getEncryptionType()));
                    }
                    // Set for any resource that has a URL, whether or not it was converted.
                    hasPlaybackUrl = true;
                }
            }

            if (overrideResource != null) {
                playableResources.addAll(overrideResource);
            }

            // Any resource with a playback URL marks the asset as ingested. An empty array, or
            // resources that all lack URLs, marks it as failed.
            if (hasPlaybackUrl) {
                setStatus(ScheduleStatus.ASSET_INGESTED);
            } else {
                setStatus(ScheduleStatus.ASSET_FAILED);
            }
        }
    }

    @Override
    public void setStatus(ScheduleStatus status) {
        // Status is stored only in the recording unit, so getStatus reads back the same value.
        mTvRecording.setStatus(status);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mRSCommonInfo, flags);
        dest.writeParcelable(mTvProgram, flags);
        dest.writeParcelable(mEpisodic, flags);
        dest.writeParcelable(mVideoDetails, flags);
        dest.writeParcelable(mCredits, flags);
        dest.writeParcelable(mGenre, flags);
        dest.writeParcelable(mPlayable, flags);
        dest.writeParcelable(mTvAsset, flags);
        dest.writeParcelable(mTvRecording, flags);
        dest.writeParcelable(mSchedule, flags);
    }

    @Override
    public TvRecordingUnit getTvRecordingUnit() {
        return mTvRecording;
    }

    @Override
    public void setTvRecordingUnit(TvRecordingUnit unit) {
        this.mTvRecording = unit;
    }

    @Override
    public TvAssetUnit getTvAssetUnit() {
        return mTvAsset;
    }

    @Override
    public void setTvAssetUnit(TvAssetUnit unit) {
        this.mTvAsset = unit;
    }

    @Override
    public TvProgramUnit getTvProgramUnit() {
        return mTvProgram;
    }

    @Override
    public void setTvProgramUnit(TvProgramUnit unit) {
        mTvProgram = unit;
    }

    @Override
    public VideoDetailsUnit getVideoDetailsUnit() {
        return mVideoDetails;
    }

    @Override
    public void setVideoDetailsUnit(VideoDetailsUnit unit) {
        mVideoDetails = unit;
    }

    private CommonInfoUnit getRSCommonInfoUnit() {
        return mRSCommonInfo;
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public void setCommonInfo(CommonInfoUnit unit) {
        mCommonInfo = unit;
    }

    @Override
    public String getUri() {
        return mTvRecording.getRecordingUri();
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

    /**
     * return default image for a given asset.
     *
     * @return Image. Can be null.
     */
    @Override
    public ItvCommonObject.Image getImage() {
        return getImage(getDefaultImageUsage());
    }

    @Override
    public boolean hasImage(ImageUsage ofType) {
        return mCommonInfo.hasImage(ofType);
    }

    @Override
    public boolean hasDefaultImage() {
        // True when a DETAILS image exists or a thumbnail is set, so a thumbnail alone is enough.
        return hasImage(getDefaultImageUsage()) || getThumbnail() != null;
    }

    @Override
    public String getChildren() {
        return mCommonInfo.getChildren();
    }

    @Override
    public String getAnalyticsSubObjectId() {
        // Local recordings report the sub-object id from the payload's own common info, so a
        // schedule set later does not change it. Network recordings use the default resource's
        // sub-object id, mapped from "relatedAssetId", or "" when there is no default resource.
        if (getExternalSourceType() == ExternalSourceType.LOCAL_RECORDING) {
            return mRSCommonInfo.getAnalyticsSubObjectId();
        } else {
            return mPlayable.getDefaultPlayableResource() != null ?
                    mPlayable.getDefaultPlayableResource().getAnalyticsSubObjectId() : "";
        }
    }

    @Override
    public PlayableResource getDefaultPlayableResource() {
        return mPlayable.getDefaultPlayableResource();
    }

    @Override
    public ArrayList<PlayableResource> getMultiplePlayableResources() {
        return mPlayable.getMultiplePlayableResources();
    }

    @Override
    public PlayableResource getPlayableResource(PlayableResource.Protocol protocol, int opt) {
        return mPlayable.getPlayableResource(protocol, opt);
    }

    @Override
    public ExternalSourceType getExternalSourceType() {
        // The source type is derived each time from the recording unit's network-DVR flag and is
        // never stored.
        return mTvRecording.isNetworkDVR() ? ExternalSourceType.NETWORK_RECORDING : ExternalSourceType.LOCAL_RECORDING;
    }

    @Override
    public void setPosition(int pos) {
        mPlayable.setPosition(pos);
    }

    @Override
    public int getPosition() {
        return mPlayable.getPosition();
    }

    @Override
    public String getPlayableId() {
        return mPlayable.getPlayableId();
    }

    /**
     * Does nothing; getUri always reads the URI from the recording unit.
     */
    @Override
    @Deprecated
    public void setUri(String uri) {
    }

    @Override
    public void setPlayable(Playable playable) {
        mPlayable.setPlayable(playable);
    }

    @Override
    public Playable clone() {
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
    public void setTitle(String title) {
        mCommonInfo.setTitle(title);
    }

    @Override
    public void setImages(List<ItvCommonObject.Image> imageList) {
        mCommonInfo.setImages(imageList);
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
    public String getEpisodeTitle() {
        return mEpisodic.getEpisodeTitle();
    }

    @Override
    public void setEpisodeTitle(String title) {
        mEpisodic.setEpisodeTitle(title);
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

    @Override
    public ItvObjectType getType() {
        return ItvObjectType.RECORDING;
    }

    @Override
    public ParentalControlManager.Response getParentalResponseObject() {
        return mParental.getParentalResponseObject();
    }

    @Override
    public boolean isRestricted() {
        // The restriction decision is left to the session, which receives this whole object rather
        // than just the parental unit.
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
    public boolean isSeries() {
        return mTvRecording.isSeries();
    }

    @Override
    public boolean isEnabled() {
        return mTvRecording.isEnabled();
    }

    @Override
    public boolean isValid(TvRecordingUnit.Type recordingType) {
        return mTvRecording.isValid(recordingType);
    }

    @Override
    public boolean isNetworkDVR() {
        return mTvRecording.isNetworkDVR();
    }

    @Override
    public String getId() {
        return mTvRecording.getId();
    }

    @Override
    public String getSeriesId() {
        return mTvRecording.getSeriesId();
    }

    @Override
    public String getRecScheduleId() {
        return mTvRecording.getRecScheduleId();
    }

    @Override
    public String getDeviceId() {
        return mTvRecording.getDeviceId();
    }

    @Override
    public String getDeviceName() {
        return mTvRecording.getDeviceName();
    }

    @Override
    public ScheduleStatus getStatus() {
        return mTvRecording.getStatus();
    }

    @Override
    public String getAdditionalStatusInfo() {
        return mTvRecording.getAdditionalStatusInfo();
    }

    @Override
    public String getRecordingUri() {
        return mTvRecording.getRecordingUri();
    }

    @Override
    public String getSrsRecordTaskId() {
        return mTvRecording.getSrsRecordTaskId();
    }

    @Override
    public void setRecorder(Recorder device) {
        mTvRecording.setRecorder(device);
    }

    @Override
    public TvProgram getSchedule() {
        return mSchedule;
    }

    @Override
    public void setSchedule(TvProgram schedule) {
        // Logs before the common info is replaced, so the title shown is the recording's current
        // one.
        ItvLog.d(TAG, "setting schedule TvProgram for " + this.getTitle());
        mSchedule = schedule;
        // The schedule must be non-null; it is dereferenced right away. Its parental unit is
        // wrapped in a new impl tagged with this object's RECORDING type rather than being shared.
        // The recording and playable units are never replaced, and the RS common info is left
        // alone.
        setParentallyRestrictedUnit(new ParentallyRestrictedImpl(this.getType(), schedule.getParentallyRestrictedUnit()));
        setCommonInfo(schedule.getCommonInfoUnit());
        setTvProgramUnit(schedule.getTvProgramUnit());
        // Each optional unit is replaced only when the schedule implements the matching interface.
        // A schedule that is only a TvProgram leaves the recording's own episodic, credits, asset,
        // video details and genre units in place.
        if (schedule instanceof Episodic) {
            setEpisodicUnit(((Episodic)schedule).getEpisodicUnit());
        }
        if (schedule instanceof TvAsset) {
            ItvLog.d(TAG, "setting schedule TvAsset for " + this.getTitle());
            setCreditsUnit(((TvAsset)schedule).getCreditsUnit());
            setTvAssetUnit(((TvAsset)schedule).getTvAssetUnit());
            setVideoDetailsUnit(((TvAsset)schedule).getVideoDetailsUnit());
        }
        if (schedule instanceof Genre) {
            setGenreUnit(((Genre)schedule).getGenreUnit());
        }
    }

    @Override
    public long getScheduleStartDateTime() {
        return mTvRecording.getScheduleStartDateTime();
    }

    @Override
    public TvAssetUnit.ScheduleType getScheduleType() {
        return mTvAsset.getScheduleType();
    }

    @Override
    public CommonInfo getSeasonObject() {
        return mTvAsset.getSeasonObject();
    }

    @Override
    public CommonInfo getMetadataObject() {
        return mTvAsset.getMetadataObject();
    }

    @Override
    public long getStartDateTime() {
        return mTvRecording.getStartDateTime();
    }

    @Override
    public int getDuration() {
        return mTvRecording.getDuration();
    }

    @Override
    public long getEndDateTime() {
        return mTvRecording.getEndDateTime();
    }

    @Override
    public String getUuid() {
        return mTvRecording.getUuid();
    }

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
    public boolean isCatchupEnabled(long currentTime) {
        return mTvProgram.isCatchupEnabled(currentTime);
    }

    @Override
    public Task isScheduled() {
        // Always reports UNSCHEDULED; the stored recording status is exposed through getStatus
        // instead.
        return Task.UNSCHEDULED;
    }

    @Override
    public boolean isWatched() {
        return mPlayable.isWatched();
    }

    @Override
    public void setIsWatched(boolean watched) {
        mPlayable.setIsWatched(watched);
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
    public boolean isBookmarkSupported() {
        return true;
    }

    /**
     * Ignores the given time and never reports expiry. No expiry time is kept, so the getters
     * below return -1 and an empty string.
     */
    @Override
    public boolean isExpired(long timeInUTCInMillisecond) {
        return false;
    }

    @Override
    public boolean isNdvrEnabled() {
        return false;
    }

    @Override
    public void scheduleForRecording(Task task) {
    }

    @Override
    public long getExpiresDateTime() {
        return -1;
    }

    @Override
    public String getExpiresDateTimeString() {
        return "";
    }

    @Override
    public boolean isRestartEnabled() {
        return false;
    }

    @Override
    public boolean isTrickplayAllowed() {
        return true;
    }

    @Override
    public boolean isTask() {
        return false;
    }

    /**
     * SimpleDateFormat keeps mutable parse state, so each caller takes its own instance and only
     * returns it with recycle when finished. take and recycle are synchronized on the pool. An
     * empty pool creates a new format, and the pool grows only through recycle, so its size never
     * exceeds the number of formats returned.
     */
    private static class DateFormatPool extends ArrayList<DateFormat> {
        private final String mFormat;
        private final Locale mLocale;

        private DateFormatPool(String format) {
            // Uses the default locale read once, when the pool is constructed.
            this(format, Locale.getDefault());
        }

        private DateFormatPool(String format, Locale locale) {
            mFormat = format;
            mLocale = locale;
        }

        public synchronized DateFormat take() {
            int size = size();
            if (size == 0) {
                return new SimpleDateFormat(mFormat, mLocale);
            }
            // Takes from the end, so removal shifts no elements and the most recently recycled
            // format is reused first.
            return remove(size - 1);
        }

        public synchronized void recycle(DateFormat format) {
            add(format);
        }
    }
}
