/*
 * Represents a recorder task as a TV recording by composing separate units (parental, common info,
 * program, episodic, asset, video details, recording, credits, genre) and forwarding each
 * interface method to the unit that owns that data. Units are built from a JSON object through one
 * shared response mapper, which renames keys and converts the duration and ISO-8601 timestamps, or
 * they are read back from a Parcel in a fixed order. Calling setSchedule later swaps most units
 * for those of the matching program, while the recording unit stays. Metadata then comes from the
 * program, and timing and status from the task. Date parsing uses a synchronized pool of
 * formatters shared by every instance.
 */
package com.vallenex.android.remotescheduler;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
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
import com.vallenex.android.interfaces.impl.EpisodicImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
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
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class RecTask extends ItvObject implements Parcelable, TvRecording {

    /**
     * Used by the Android framework to rebuild instances from a Parcel; createFromParcel goes
     * through the package-private Parcel constructor, so the read order there must match
     * writeToParcel.
     */
    public static final Parcelable.Creator<RecTask> CREATOR = new Parcelable.Creator<RecTask>() {
        @Override
        public RecTask createFromParcel(Parcel in) {
            return new RecTask(in);
        }

        @Override
        public RecTask[] newArray(int size) {
            return new RecTask[size];
        }
    };

    private static final String TAG = RecTask.class.getSimpleName();

    /**
     * Maps unit-level keys to the JSON field names each unit reads. Every unit built in the JSON
     * constructor receives this same static mapper, so one change here affects all of them and all
     * instances.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> map) {
            map.put("ParentalyRestricted.rating_data", new String[]{"parentalLevel"});
            map.put("CommonInfoUnit.title", new String[]{"title"});
            map.put("CommonInfoUnit.description", new String[]{"description"});
            map.put("CommonInfoUnit.content_id", new String[]{"programId"});
            map.put("TvProgramUnit.channel_id", new String[]{"taskChannelId"});
            map.put("Episodic.episode_title", new String[]{"epizodeTitle"});
            map.put("TvRecordingsUnit.id", new String[]{"id"});
            map.put("TvRecordingUnit.series_id", new String[]{"seriesId"});
            map.put("TvRecordingsUnit.rec_schedule_id", new String[]{"recordScheduleID"});
            map.put("TvRecordingUnit.series_info", new String[]{"additionalStatusInfo"});
            // The enabled state key and the status key below both read the same JSON field, state.
            map.put("TvRecordingUnit.enabled_state", new String[]{"state"});
            map.put("TvRecordingUnit.status", new String[]{"state"});
            map.put("TvRecordingUnit.duration", new String[]{"taskDuration"});
            map.put("TvRecordingUnit.start_date_time", new String[]{"taskStartDateTime"});
            map.put("TvRecordingUnit.schedule_start_date_time", new String[]{"scheduledStartTime"});
            map.put("VideoDetailsUnit.year", new String[]{"year"});

            // duration arrives in milliseconds, kept in seconds
            setTransformation("TvRecordingUnit.duration", new ResponseDataMapper.ValueTransformation<Integer, Integer>(0, 0) {
                @Override
                public Integer transform(Integer value) {
                    // Integer division truncates: 90500 ms becomes 90 s, and any value under 1000
                    // ms becomes 0.
                    return value / 1000;
                }
            });

            setTransformation("TvRecordingUnit.start_date_time", new ResponseDataMapper.ValueTransformation<String, Long>("", 0L) {
                @Override
                public Long transform(String value) {
                    // defaultValue is the 0L passed to the constructor, returned for an empty
                    // string or when parsing fails. An empty string returns before any formatter
                    // is borrowed.
                    Long result = defaultValue;
                    if (!value.isEmpty()) {
                        // The borrowed formatter belongs to this thread alone until recycle hands
                        // it back to the pool.
                        DateFormat dateFormat = ISO8601Format.take();
                        try {
                            // Every "Z" in the text is replaced by an explicit +00:00 offset
                            // before parsing with the pool's yyyy-MM-dd'T'HH:mm:ssZ pattern, and
                            // getTime turns the parsed date into epoch milliseconds.
                            result = dateFormat.parse(value.replace("Z", "+00:00")).getTime();
                        } catch (ParseException e) {
                            ItvLog.w(e.toString(), "failed to parse RecTask date " + value, e);
                        }
                        // Reached after both a successful parse and a ParseException, since the
                        // catch only logs, so the formatter goes back to the pool either way.
                        ISO8601Format.recycle(dateFormat);
                    }
                    return result;
                }
            });

            // Same parsing and defaults as the start date transformation, applied to the
            // scheduledStartTime field instead.
            setTransformation("TvRecordingUnit.schedule_start_date_time", new ResponseDataMapper.ValueTransformation<String, Long>("", 0L) {
                @Override
                public Long transform(String value) {
                    Long result = defaultValue;
                    if (!value.isEmpty()) {
                        DateFormat dateFormat = ISO8601Format.take();
                        try {
                            result = dateFormat.parse(value.replace("Z", "+00:00")).getTime();
                        } catch (ParseException e) {
                            ItvLog.w(e.toString(), "failed to parse RecTask date " + value, e);
                        }
                        ISO8601Format.recycle(dateFormat);
                    }
                    return result;
                }
            });
        }
    };

    // reuses SimpleDateFormat instances, which are not thread-safe
    private static class DateFormatPool extends ArrayList<DateFormat> {

        /**
         * Pops the most recently returned formatter, or creates a new one when the pool is empty.
         * The pool therefore grows only to the largest number of formatters in use at the same
         * moment.
         */
        public synchronized DateFormat take() {
            final int size = size();
            return size == 0 ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT) : remove(size - 1);
        }

        /**
         * A caller must stop using the formatter once it is returned, because another thread may
         * take it on its next call.
         */
        public synchronized void recycle(DateFormat dateFormat) {
            add(dateFormat);
        }
    }

    /**
     * Static, so one pool serves all RecTask instances and threads; take and recycle synchronize
     * on it.
     */
    private static final DateFormatPool ISO8601Format = new DateFormatPool();

    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    private TvProgramUnit mTvProgram;
    private EpisodicUnit mEpisodic;
    private TvAssetUnit mTvAsset;
    private VideoDetailsUnit mVideoDetails;
    private TvRecordingUnit mTvRecording;
    private CreditsUnit mCredits;
    private GenreUnit mGenre;
    private TvProgram mSchedule; //the corresponding program to this recording

    @Override
    protected String getUniqueId() {
        // Identity comes from the recording unit's URI, the same value getUri and getRecordingUri
        // return, so it needs mTvRecording to be set.
        return getUri();
    }

    /**
     * Seven units are read back from a parcel, and they must be read in the same order that
     * writeToParcel writes them. The video details, credits and genre units are not in the
     * parcel, so they stay null here.
     */
    RecTask(Parcel src) {
        mParental = src.readParcelable(ParentallyRestrictedImpl.class.getClassLoader());
        mCommonInfo = src.readParcelable(CommonInfoImpl.class.getClassLoader());
        mTvProgram = src.readParcelable(TvProgramImpl.class.getClassLoader());
        mEpisodic = src.readParcelable(EpisodicImpl.class.getClassLoader());
        mSchedule = src.readParcelable(TvProgramImpl.class.getClassLoader());
        mTvRecording = src.readParcelable(TvRecordingImpl.class.getClassLoader());
        mTvAsset = src.readParcelable(TvAssetImpl.class.getClassLoader());
    }

    /**
     * Only another RecTask is accepted. The new object holds the very unit instances the source's
     * getters return, including its schedule, so changes made through delegating setters such as
     * setTitle or setStatus show up in both objects.
     */
    RecTask(TvRecording copyFrom) {
        super(null, null);
        if (!(copyFrom instanceof RecTask) ) {
            throw new IllegalArgumentException("copy constructor should be with the same type");
        }

        mParental = copyFrom.getParentallyRestrictedUnit();
        mCommonInfo = copyFrom.getCommonInfoUnit();
        mTvProgram = copyFrom.getTvProgramUnit();
        mEpisodic = copyFrom.getEpisodicUnit();
        mTvAsset = copyFrom.getTvAssetUnit();
        mVideoDetails = copyFrom.getVideoDetailsUnit();
        mTvRecording = copyFrom.getTvRecordingUnit();
        mCredits = copyFrom.getCreditsUnit();
        mGenre = copyFrom.getGenreUnit();
        mSchedule = copyFrom.getSchedule();
    }

    /**
     * Every unit reads the same JSON object with the shared mapper. mSchedule stays null here
     * until setSchedule is called.
     */
    public RecTask(ItvJSONParser<?> parser, JSONObject json) {
        super(parser, json);
        mParental = new ParentallyRestrictedImpl(ItvObjectType.RECORDING, RESP_MAPPER, parser, json);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, json);
        mTvProgram = new TvProgramImpl(RESP_MAPPER, parser, json);
        mEpisodic = new EpisodicImpl(RESP_MAPPER, parser, json);
        mTvAsset = new TvAssetImpl(RESP_MAPPER, parser, json);
        mVideoDetails = new VideoDetailsImpl(RESP_MAPPER, parser, json);
        mTvRecording = new TvRecordingImpl(RESP_MAPPER, parser, json);
        // Credits and genre units come from factories rather than from mapper-based constructors.
        mCredits = CreditsFactory.newUnit(parser, json);
        mGenre = GenreFactory.newUnit(parser, json);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the contract with the Parcel constructor. Parental, common info,
        // program, episodic, schedule, recording, then asset. Reordering, adding or removing a
        // field here needs the same change there.
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mTvProgram, flags);
        dest.writeParcelable(mEpisodic, flags);
        dest.writeParcelable(mSchedule, flags);
        dest.writeParcelable(mTvRecording, flags);
        dest.writeParcelable(mTvAsset, flags);
    }

    @Override
    public TvRecordingUnit getTvRecordingUnit() {
        return mTvRecording;
    }

    @Override
    public void setTvRecordingUnit(TvRecordingUnit unit) {
        mTvRecording = unit;
    }

    @Override
    public TvAssetUnit getTvAssetUnit() {
        return mTvAsset;
    }

    @Override
    public void setTvAssetUnit(TvAssetUnit unit) {
        mTvAsset = unit;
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
        // Resolved through the recording unit, which setSchedule never replaces, so the URI stays
        // the task's own.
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

    @Override
    public ItvCommonObject.Image getImage() {
        // Uses DETAILS, the usage returned by getDefaultImageUsage.
        return getImage(getDefaultImageUsage());
    }

    @Override
    public boolean hasImage(ImageUsage usage) {
        return mCommonInfo.hasImage(usage);
    }

    @Override
    public boolean hasDefaultImage() {
        // True when a DETAILS image exists, or failing that, when the thumbnail is non-null, even
        // if it is an empty string.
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
        // Chosen from the recording unit's network DVR flag: NETWORK_RECORDING when it is set,
        // LOCAL_RECORDING otherwise.
        return mTvRecording.isNetworkDVR() ? ExternalSourceType.NETWORK_RECORDING : ExternalSourceType.LOCAL_RECORDING;
    }

    @Override
    public boolean isTechnicallyPlayable() {
        return mCommonInfo.isTechnicallyPlayable();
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
    public CreditsUnit getCreditsUnit() {
        return mCredits;
    }

    @Override
    public void setCreditsUnit(CreditsUnit unit) {
        mCredits = unit;
    }

    @Override
    public void setHosts(List<ItvPersonObject> input) {
        // Credit setters write into whichever credits unit is current. After setSchedule, when the
        // program is a TvAsset, that is the program's own unit.
        mCredits.setHosts(input);
    }

    @Override
    public void setDirectors(List<ItvPersonObject> input) {
        mCredits.setDirectors(input);
    }

    @Override
    public void setActors(List<ItvPersonObject> input) {
        mCredits.setActors(input);
    }

    @Override
    public void setCastString(String input) {
        mCredits.setCastString(input);
    }

    @Override
    public void setActorString(String input) {
        mCredits.setActorString(input);
    }

    @Override
    public void setHostString(String input) {
        mCredits.setHostString(input);
    }

    @Override
    public void setDirectorString(String input) {
        mCredits.setDirectorString(input);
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
    public void setEpisodeTitle(String newEpizodeTitle) {
        mEpisodic.setEpisodeTitle(newEpizodeTitle);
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
        // The type is RECORDING regardless of the units, matching the type passed to the parental
        // unit in the JSON constructor.
        return ItvObjectType.RECORDING;
    }

    @Override
    public ParentalControlManager.Response getParentalResponseObject() {
        return mParental.getParentalResponseObject();
    }

    @Override
    public boolean isRestricted() {
        // Unlike the other parental getters, this asks the session singleton, passing this object,
        // rather than the parental unit.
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
    public boolean isValid(TvRecordingUnit.Type type) {
        return mTvRecording.isValid(type);
    }

    @Override
    public boolean isNetworkDVR() {
        return mTvRecording.isNetworkDVR();
    }

    /**
     * The id and the other recording-unit values below keep the task's data after setSchedule,
     * since mTvRecording is never swapped there.
     */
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
    public void setStatus(ScheduleStatus scheduleStatus) {
        mTvRecording.setStatus(scheduleStatus);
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
    public void setRecorder(Recorder recorder) {
        mTvRecording.setRecorder(recorder);
    }

    @Override
    public TvProgram getSchedule() {
        return mSchedule;
    }

    @Override
    public void setSchedule(TvProgram schedule) {
        // Logged before the swap, so the title printed is still the task's own.
        ItvLog.d(TAG, "setting schedule TvProgram for " + getTitle());
        // Assigned first because the calls below read their units from it; schedule must be
        // non-null, since its getters are called at once.
        mSchedule = schedule;
        // Parental, common info and program units are always taken from the program, so title,
        // description, images, rating and channel then come from it.
        setParentallyRestrictedUnit(mSchedule.getParentallyRestrictedUnit());
        setCommonInfo(mSchedule.getCommonInfoUnit());
        setTvProgramUnit(mSchedule.getTvProgramUnit());

        // Optional units are replaced only when the program implements the matching interface.
        // Otherwise the task keeps its own episodic, credits, asset, video details or genre unit.
        if (mSchedule instanceof Episodic) {
            setEpisodicUnit(((Episodic) mSchedule).getEpisodicUnit());
        }

        if (mSchedule instanceof TvAsset) {
            // Logged after the common info swap, so this title already comes from the program.
            ItvLog.d(TAG, "setting schedule TvAsset for " + getTitle());
            TvAsset scheduleTvAsset = (TvAsset) mSchedule;
            setCreditsUnit(scheduleTvAsset.getCreditsUnit());
            setTvAssetUnit(scheduleTvAsset.getTvAssetUnit());
            setVideoDetailsUnit(scheduleTvAsset.getVideoDetailsUnit());
        }

        if (mSchedule instanceof Genre) {
            setGenreUnit(((Genre) mSchedule).getGenreUnit());
        }
    }

    @Override
    public long getScheduleStartDateTime() {
        return mTvRecording.getScheduleStartDateTime();
    }

    @Override
    public TvAssetUnit.ScheduleType getScheduleType() {
        // Read from the asset unit, which after setSchedule may belong to the program rather than
        // the task.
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
        // When parsed through RESP_MAPPER, this is in seconds, because the duration transformation
        // divides the incoming milliseconds by 1000.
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
        // Program-level queries use mTvProgram, which setSchedule replaces, and not the recording
        // unit.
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
        // Video details are set only by the JSON constructor, the copy constructor or setSchedule;
        // the parcel does not carry them.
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
    public boolean isCatchupEnabled(long delta) {
        return mTvProgram.isCatchupEnabled(delta);
    }

    @Override
    public Task isScheduled() {
        // From here on, results are fixed and read no unit: never scheduled, expiry -1 with an
        // empty string, no record task id, never expired, nDVR and restart reported off, and
        // isTask true.
        return Task.UNSCHEDULED;
    }

    /**
     * The task argument is ignored and nothing changes, so isScheduled keeps returning
     * UNSCHEDULED.
     */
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
    public String getSrsRecordTaskId() { return ""; }

    /**
     * The URI is read from the recording unit, so a value passed here never affects getUri or
     * getUniqueId.
     */
    @Override
    @Deprecated
    public void setUri(String uri) {
        //do nothing
    }

    @Override
    public boolean isExpired(long serverTimestamp) {
        return false;
    }

    @Override
    public boolean isNdvrEnabled() {
        return false;
    }

    @Override
    public boolean isRestartEnabled() {
        return false;
    }

    @Override
    public boolean isTask() {
        // Returns true for every instance, whatever units it holds.
        return true;
    }
}
