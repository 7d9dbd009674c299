/*
 * Represents one TV program parsed from a backoffice JSON object by composing five units, for
 * common info, parental restriction, episode data, schedule and genre, and forwarding nearly every
 * interface method to one of them. The JSON constructor gives four of the units the same parser
 * and object along with one static key map shared by every instance, while the genre unit comes
 * from GenreFactory. A Parcel round trip writes and reads the five units in one fixed order, so
 * writeToParcel and the Parcel constructor must change together. Whole units can be swapped
 * through setters, and later forwarded calls then use the new unit.
 */
package com.vallenex.android.backoffice.tv;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvProgramUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.EpisodicImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.TvProgramImpl;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Class that represents a single program object.
 */

public class ItvProgramObject extends ItvObject implements Genre, Episodic, Parcelable, TvProgram {
    @SuppressWarnings("unused")
    private static final String TAG = ItvProgramObject.class.getSimpleName();

    /**
     * Built once for the TV_SCHEDULE object type and shared by every instance through the field
     * initializer of mParental.
     */
    private static final ParentallyRestrictedUnit DEFAULT_PARENTAL = new ParentallyRestrictedImpl(ItvObjectType.TV_SCHEDULE);
    /**
     * Built once per class and shared by all instances. Each key names a unit interface and one of
     * its fields, and the value array lists the JSON key or keys paired with that field, so
     * CommonInfoUnit.title is paired with "title". Prefixes come from getSimpleName, so renaming a
     * unit interface changes its keys, while the two parental keys use a fixed string prefix that
     * must be kept exactly as written.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
        @Override
        public void initResponseMap(HashMap<String, String[]> respDataMap) {
            respDataMap.put("ParentalyRestricted.rating_data", new String[]{"parentalLevel"});
            respDataMap.put("ParentalyRestricted.type", new String[]{"contentType"});
            respDataMap.put(CommonInfoUnit.class.getSimpleName() + ".uri", new String[]{"uri"});
            respDataMap.put(CommonInfoUnit.class.getSimpleName() + ".thumbnail", new String[]{"thumbnail"});
            // Two JSON names are given here, so one field can be paired with more than one
            // candidate key.
            respDataMap.put(CommonInfoUnit.class.getSimpleName() + ".images", new String[]{"images", "image"});
            respDataMap.put(CommonInfoUnit.class.getSimpleName() + ".title", new String[]{"title"});
            respDataMap.put(CommonInfoUnit.class.getSimpleName() + ".content_id", new String[]{"contentId"});
            respDataMap.put(CommonInfoUnit.class.getSimpleName() + ".reduced_description", new String[]{"reducedDescription"});
            respDataMap.put(CommonInfoUnit.class.getSimpleName() + ".description", new String[]{"description"});
            respDataMap.put(TvProgramUnit.class.getSimpleName() + ".channel_id", new String[]{"channelId"});
            respDataMap.put(TvProgramUnit.class.getSimpleName() + ".start_date_time", new String[]{"startDateTime"});
            respDataMap.put(TvProgramUnit.class.getSimpleName() + ".end_date_time", new String[]{"endDateTime"});
            respDataMap.put(TvProgramUnit.class.getSimpleName() + ".catchup_enabled", new String[]{"catchupTv"});
            respDataMap.put(TvProgramUnit.class.getSimpleName() + ".restart_enabled", new String[]{"restartTV"});
            // The expires_date_time field is paired with the catch-up expiry key rather than with
            // the end time key.
            respDataMap.put(TvProgramUnit.class.getSimpleName() + ".expires_date_time", new String[]{"catchupTvExpire"});
            respDataMap.put(TvProgramUnit.class.getSimpleName() + ".duration", new String[]{"duration"});
            respDataMap.put(TvProgramUnit.class.getSimpleName() + ".hd", new String[]{"hd"});
            respDataMap.put(TvProgramUnit.class.getSimpleName() + ".cc", new String[]{"closedCaptioning"});
            respDataMap.put(TvProgramUnit.class.getSimpleName() + ".year", new String[]{"releasedYear"});
            // The episode keys are prefixed with Episodic, the interface this class implements,
            // not with EpisodicUnit, the type of the unit that receives this map.
            respDataMap.put(Episodic.class.getSimpleName() + ".episode_title", new String[]{"episodeTitle"});
            respDataMap.put(Episodic.class.getSimpleName() + ".episode_number", new String[]{"episodeNumber"});
            respDataMap.put(Episodic.class.getSimpleName() + ".season_number", new String[]{"seasonNumber"});
        }
    };

    /**
     * Java runs this initializer after the superclass constructor and before each constructor
     * body, and every constructor shown then assigns its own unit over it.
     */
    private ParentallyRestrictedUnit mParental = DEFAULT_PARENTAL;
    private CommonInfoUnit mCommonInfo;
    private EpisodicUnit mEpisodic;
    private TvProgramUnit mTvProgram;
    private GenreUnit mGenre;

    /**
     * Protected, so reachable only from subclasses or this package. It fills every unit with an
     * empty default implementation and reads no JSON, and mParental gets a fresh unit rather than
     * the shared default.
     */
    protected ItvProgramObject() {
        mCommonInfo = new CommonInfoImpl();
        mParental = new ParentallyRestrictedImpl();
        mEpisodic = new EpisodicImpl();
        mTvProgram = new TvProgramImpl();
        mGenre = new GenreImpl();
    }

    /**
     * Reads the units in the same order writeToParcel writes them: common info, parental,
     * episodic, TV program, genre. Reading them in any other order breaks the round trip. Each
     * unit is loaded with its interface's class loader.
     */
    protected ItvProgramObject(Parcel in) {
        mCommonInfo = in.readParcelable(CommonInfoUnit.class.getClassLoader());
        mParental = in.readParcelable(ParentallyRestrictedUnit.class.getClassLoader());
        mEpisodic = in.readParcelable(EpisodicUnit.class.getClassLoader());
        mTvProgram = in.readParcelable(TvProgramUnit.class.getClassLoader());
        mGenre = in.readParcelable(GenreUnit.class.getClassLoader());
    }

    /**
     * The superclass sees the JSON first. Then four units parse the same object through
     * RESP_MAPPER, and the genre unit comes from GenreFactory, which is given only the parser and
     * object.
     */
    public ItvProgramObject(ItvJSONParser<?> parser, JSONObject object) {
        super(parser, object);
        mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, object);
        mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, object);
        mEpisodic = new EpisodicImpl(RESP_MAPPER, parser, object);
        mTvProgram = new TvProgramImpl(RESP_MAPPER, parser, object);
        mGenre = GenreFactory.newUnit(parser, object);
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
     * Detail-size images are this object's default, used by getImage() and hasDefaultImage().
     */
    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.DETAILS;
    }

    @Override
    public String getDescription() {
        return mCommonInfo.getDescription();
    }

    /**
     * Calls getDefaultImageUsage rather than naming DETAILS, so a subclass that overrides the
     * default usage changes this result too.
     */
    @Override
    public ItvCommonObject.Image getImage() {
        return mCommonInfo.getImage(getDefaultImageUsage());
    }

    @Override
    public boolean hasImage(ImageUsage imageUsage) {
        return mCommonInfo.hasImage(imageUsage);
    }

    /**
     * True if an image exists for the default usage or a thumbnail is set; for example, with no
     * DETAILS image but a non-null thumbnail the result is true.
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
     * Always true here, without asking the common info unit.
     */
    @Override
    public boolean isTechnicallyPlayable() {
        return true;
    }

    @Override
    public ExternalSourceType getExternalSourceType() {
        return ExternalSourceType.BACKOFFICE;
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
    public String getSeasonEpisodeString(Context context) {
        return mEpisodic.getSeasonEpisodeString(context);
    }

    @Override
    public String getEpisodeTitle() {
        return mEpisodic.getEpisodeTitle();
    }

    @Override
    public void setEpisodeTitle(String zTitle) {
        mEpisodic.setEpisodeTitle(zTitle);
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
     * Asks the ItvSession singleton, passing this object, instead of asking mParental, so the
     * answer can depend on session state.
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
    public long getStartDateTime() {
        return mTvProgram.getStartDateTime();
    }

    @Override
    public int getDuration() {
        return mTvProgram.getDuration();
    }

    @Override
    public long getEndDateTime() {
        return mTvProgram.getEndDateTime();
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
        return mTvProgram.isHD();
    }

    @Override
    public boolean isCC() {
        return mTvProgram.isCC();
    }

    @Override
    public void scheduleForRecording(Task task) {
        mTvProgram.scheduleForRecording(task);
    }

    @Override
    public boolean isRestartEnabled() {
        return mTvProgram.isRestartEnabled();
    }

    /**
     * The caller supplies the time in milliseconds that the catch-up check is made against.
     */
    @Override
    public boolean isCatchupEnabled(long currentTimeMillis) {
        return mTvProgram.isCatchupEnabled(currentTimeMillis);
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
    public boolean isExpired(long currentTimeMillis) {
        return mTvProgram.isExpired(currentTimeMillis);
    }

    @Override
    public TvProgramUnit getTvProgramUnit() {
        return mTvProgram;
    }

    /**
     * Replaces the whole schedule unit. Every later schedule getter and the Parcel output use the
     * new unit, and a null unit makes those forwarded getters throw NullPointerException.
     */
    @Override
    public void setTvProgramUnit(TvProgramUnit tvProgramUnit) {
        mTvProgram = tvProgramUnit;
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
    public EpisodicUnit getEpisodicUnit() {
        return mEpisodic;
    }

    @Override
    public void setEpisodicUnit(EpisodicUnit epUnit) {
        mEpisodic = epUnit;
    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit parentallyRestrictedUnit) {
        mParental = parentallyRestrictedUnit;
    }

    /**
     * The unique id is the URI, so two program objects with the same URI share an id.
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
     * Writes the units in the order the Parcel constructor reads them back; a new unit must be
     * added at the same position in both places.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(mCommonInfo, flags);
        parcel.writeParcelable(mParental, flags);
        parcel.writeParcelable(mEpisodic, flags);
        parcel.writeParcelable(mTvProgram, flags);
        parcel.writeParcelable(mGenre, flags);
    }

    /**
     * Android finds this static CREATOR field to rebuild the object from a Parcel; newArray only
     * allocates an array of nulls of the given size.
     */
    public static final Parcelable.Creator<ItvProgramObject> CREATOR = new Parcelable.Creator<ItvProgramObject>() {
        public ItvProgramObject createFromParcel(Parcel in) {
            return new ItvProgramObject(in);
        }

        public ItvProgramObject[] newArray(int size) {
            return new ItvProgramObject[size];
        }
    };

    @Override
    public GenreUnit getGenreUnit() {
        return mGenre;
    }

    @Override
    public void setGenreUnit(GenreUnit genre) {
        mGenre = genre;
    }

    @Override
    public void setGenre(String zGenre) {
        mGenre.setGenre(zGenre);
    }

    /**
     * Reads through getGenreUnit() while setGenre uses the field directly, so a subclass
     * overriding getGenreUnit affects only this getter.
     */
    @Override
    public String getGenre() {
        return getGenreUnit().getGenre();
    }

    /**
     * The year is served by the schedule unit, whose map entry pairs it with the releasedYear key.
     */
    @Override
    public String getYear() {
        return mTvProgram.getYear();
    }
}
