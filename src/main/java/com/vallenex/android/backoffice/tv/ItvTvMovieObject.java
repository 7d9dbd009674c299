/*
 * Builds a movie from a JSON response. The constructor hands the same JSON and one shared
 * field-name map to separate units: parental restriction, common info, available sources, sources
 * and video details; credits and genre come from their factories. Almost every public method
 * forwards to one of these units, so swapping a unit through its setter changes what every
 * matching getter returns. The sources unit needs the title and images from the common info unit,
 * so common info must be built first. Parcel support writes and reads the seven units in one fixed
 * order.
 */
package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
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
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.MultipleAvailableSourcesUnit;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.MultipleSourcesUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.MultipleAvailableSourcesImpl;
import com.vallenex.android.interfaces.impl.MultipleSourcesImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Represents a movie.
 */
public class ItvTvMovieObject extends ItvObject implements CommonInfo, MultipleSources, VideoDetails, Parcelable {

    @SuppressWarnings("unused")
    private static final String TAG = ItvTvMovieObject.class.getSimpleName();

    /**
     * One mapper instance is shared by every movie object. Each key names a unit and one of its
     * fields, as "Unit.field", and maps it to the JSON field names that unit reads. Some keys list
     * two names, such as images and image; how the second name is used is up to the mapper.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {

        @Override
        public void initResponseMap(HashMap<String, String[]> responseMap) {
            // The parental unit takes its rating data from parentalLevel and its object type from
            // contentType, which is why getType later comes from the parental unit.
            responseMap.put("ParentalyRestricted.rating_data", new String[] { "parentalLevel" });
            responseMap.put("ParentalyRestricted.type", new String[] { "contentType" });

            responseMap.put("CommonInfoUnit.uri", new String[] { "uri" });
            responseMap.put("CommonInfoUnit.thumbnail", new String[] { "thumbnail" });
            responseMap.put("CommonInfoUnit.images", new String[] { "images", "image" });
            responseMap.put("CommonInfoUnit.title", new String[] { "title" });
            responseMap.put("CommonInfoUnit.content_id", new String[] { "contentId" });
            responseMap.put("CommonInfoUnit.reduced_description", new String[] { "reducedDescription" });
            responseMap.put("CommonInfoUnit.description", new String[] { "description" });

            // Both source units read the same sources/source names, so the list of available
            // sources and the list used to build playable sources come from the same part of the
            // JSON.
            responseMap.put("MultipleAvailableSourcesUnit.sources", new String[] { "sources", "source" });
            // The main source is described by a channel id and a start date-time read from
            // channelId and startDateTime.
            responseMap.put("MultipleAvailableSourcesUnit.main_source_channel_id", new String[] { "channelId" });
            responseMap.put("MultipleAvailableSourcesUnit.main_source_start_time", new String[] { "startDateTime" });

            responseMap.put("MultipleSourcesUnit.sources", new String[] { "sources", "source" });

            // The release year is read from releasedYear, while getYear reports it.
            responseMap.put("VideoDetailsUnit.duration", new String[] { "duration" });
            responseMap.put("VideoDetailsUnit.year", new String[] { "releasedYear" });
            responseMap.put("VideoDetailsUnit.hd", new String[] { "hd" });
        }
    };

    /**
     * The constructor calls super first and then builds each unit from the same JSON. The order
     * matters in one place: the sources unit receives the title and images read by the common info
     * unit, so common info must exist before that call.
     */
    public ItvTvMovieObject(ItvJSONParser<?> gson, JSONObject jsonObject) {
        super(gson, jsonObject);

        this.mParental = new ParentallyRestrictedImpl(RESP_MAPPER, gson, jsonObject);
        this.mCommonInfo = new CommonInfoImpl(RESP_MAPPER, gson, jsonObject);
        this.mAvailableSources = new MultipleAvailableSourcesImpl(RESP_MAPPER, gson, jsonObject);
        this.mSources = new MultipleSourcesImpl(RESP_MAPPER, gson, jsonObject);
        // The title and images are passed once, at construction. A later setTitle or setImages on
        // this object reaches only the common info unit, so setCommonSourcesFields must be called
        // again to pass new values to the sources.
        mSources.setCommonSourcesFields(mCommonInfo.getTitle(), mCommonInfo.getImages());
        this.mVideoDetails = new VideoDetailsImpl(RESP_MAPPER, gson, jsonObject);
        // Credits and genre are built by factories from the parser and JSON alone and do not use
        // this class's response map.
        this.mCredits = CreditsFactory.newUnit(gson, jsonObject);
        this.mGenre = GenreFactory.newUnit(gson, jsonObject);
    }

    /**
     * Each unit stays null until a constructor sets it. Every delegating method dereferences its
     * unit, so passing null to a unit setter makes the matching getters throw.
     */
    private ParentallyRestrictedUnit mParental;
    private CommonInfoUnit mCommonInfo;
    private MultipleAvailableSourcesUnit mAvailableSources;
    private MultipleSourcesUnit mSources;
    private VideoDetailsUnit mVideoDetails;
    private CreditsUnit mCredits;
    private GenreUnit mGenre;

    @Override
    public VideoDetailsUnit getVideoDetailsUnit() {
        return mVideoDetails;
    }

    /**
     * This replaces the whole unit, so getDuration, isHD, isCC, getYear and the trailer methods
     * all read from the new unit afterwards.
     */
    @Override
    public void setVideoDetailsUnit(VideoDetailsUnit videoDetails) {
        this.mVideoDetails = videoDetails;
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
     * Movies use DETAILS as their default image, while seasons use BROWSE. The default feeds
     * getImage() and hasDefaultImage.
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
     * This is true when an image exists for DETAILS or when a thumbnail is present. A caller that
     * gets true may therefore still have to fall back to getThumbnail.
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
     * The value is fixed for this class and does not depend on the JSON.
     */
    @Override
    public ExternalSourceType getExternalSourceType() {
      return ExternalSourceType.BACKOFFICE;
    }

    @Override
    public boolean isTechnicallyPlayable() {
        return mCommonInfo.isTechnicallyPlayable();
    }

    /**
     * Because getUniqueId returns getUri, changing the URI also changes this object's unique id.
     */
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
    public CreditsUnit getCreditsUnit() {
        return mCredits;
    }

    /**
     * Replacing the credits unit redirects all the credit setters and getters below. It does not
     * copy the hosts, directors or actors from the old unit.
     */
    @Override
    public void setCreditsUnit(CreditsUnit credits) {
        this.mCredits = credits;
    }

    /**
     * The list setters and the string setters below write into the current credits unit. The unit
     * decides how the list and string forms of each role relate to each other.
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
    public GenreUnit getGenreUnit() {
        return mGenre;
    }

    @Override
    public void setGenreUnit(GenreUnit genre) {
        this.mGenre = genre;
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
    public MultipleSourcesUnit getMultipleSourcesUnit() {
        return mSources;
    }

    @Override
    public void setMultipleSourcesUnit(MultipleSourcesUnit multipleSourcesUnit) {
        this.mSources = multipleSourcesUnit;
    }

    @Override
    public MultipleAvailableSourcesUnit getMultipleAvailableSourcesUnit() {
        return mAvailableSources;
    }

    @Override
    public void setMultipleAvailableSourcesUnit(MultipleAvailableSourcesUnit multipleAvailableSourcesUnit) {
        this.mAvailableSources = multipleAvailableSourcesUnit;
    }

    /**
     * The available-sources unit supplies the default filter, and the sources unit does the
     * filtering. For example, getSources() with no arguments gives restrictTo a length of 0, so it
     * is replaced by getAvailableSources() before being passed on.
     */
    @Override
    public ItvSourcedProgramObject[] getSources(MultipleAvailableSources.Source... restrictTo) {
        // With no explicit restriction, all available sources are used
        if (restrictTo == null || restrictTo.length == 0) {
            restrictTo = getAvailableSources();
        }
        return mSources.getSources(restrictTo);
    }

  /**
   * Call this to pass a changed title or image list to the sources unit. The constructor does the
   * same once with the values parsed from the JSON.
   */
  @Override
  public void setCommonSourcesFields(String title, List<ItvCommonObject.Image> images) {
    mSources.setCommonSourcesFields(title, images);
  }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit parentalUnit) {
        this.mParental = parentalUnit;
    }

    @Override
    public ParentalControlManager.AssetParentalData getRatingData() {
        return mParental.getRatingData();
    }

    /**
     * The object type comes from the parental unit, which read it from contentType, not from the
     * class itself.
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
    public MultipleAvailableSources.Source[] getAvailableSources() {
        return mAvailableSources.getAvailableSources();
    }

    @Override
    public MultipleAvailableSources.MainSource getMainSource() {
        return mAvailableSources.getMainSource();
    }

    /**
     * The identity used by the base class is the URI held by the common info unit.
     */
    @Override
    protected String getUniqueId() {
        return getUri();
    }

    /**
     * Only the seven units are read back here. Nothing that the JSON constructor passed to the
     * superclass is restored. The reads must follow exactly the order used in writeToParcel, or
     * each unit would be read from another unit's data.
     */
    protected ItvTvMovieObject(Parcel in) {
        mParental = in.readParcelable(ParentallyRestrictedUnit.class.getClassLoader());
        mCommonInfo = in.readParcelable(CommonInfoUnit.class.getClassLoader());
        mAvailableSources = in.readParcelable(MultipleAvailableSourcesUnit.class.getClassLoader());
        mSources = in.readParcelable(MultipleSourcesUnit.class.getClassLoader());
        mVideoDetails = in.readParcelable(VideoDetailsUnit.class.getClassLoader());
        mCredits = in.readParcelable(CreditsUnit.class.getClassLoader());
        mGenre = in.readParcelable(GenreUnit.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must mirror the Parcel constructor. A new unit has to be added at the same
        // position in both methods.
        dest.writeParcelable(mParental, flags);
        dest.writeParcelable(mCommonInfo, flags);
        dest.writeParcelable(mAvailableSources, flags);
        dest.writeParcelable(mSources, flags);
        dest.writeParcelable(mVideoDetails, flags);
        dest.writeParcelable(mCredits, flags);
        dest.writeParcelable(mGenre, flags);
    }

    /**
     * Zero tells Android that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by its name to recreate the object. createFromParcel relies on the
     * protected Parcel constructor to restore the units.
     */
    public static final Parcelable.Creator<ItvTvMovieObject> CREATOR = new Parcelable.Creator<ItvTvMovieObject>() {
        @Override
        public ItvTvMovieObject createFromParcel(Parcel in) {
            return new ItvTvMovieObject(in);
        }

        @Override
        public ItvTvMovieObject[] newArray(int size) {
            return new ItvTvMovieObject[size];
        }
    };
}
