/*
 * Represents a TV season read from one backoffice JSON object and answers the common-info,
 * numbering, season, video-details, credits and parental interfaces by forwarding each call to one
 * of seven unit objects held in fields. The JSON constructor builds every unit from the same
 * parser and JSON object: five read fields through the shared response mapper, and credits and
 * genre come from their factories. Unit setters swap a unit in place, so later getters answer from
 * the new unit. Parcel support writes the seven units in one fixed order, and the Parcel
 * constructor reads them back in that same order.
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
import com.vallenex.android.interfaces.Credits;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.NumberedItem;
import com.vallenex.android.interfaces.NumberedItemUnit;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvSeason;
import com.vallenex.android.interfaces.TvSeasonUnit;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.NumberedItemImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.TvSeasonImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * TvSeasonObject mapping Backoffice Json object.
 */
public class ItvTvSeasonObject extends ItvObject implements CommonInfo, NumberedItem, TvSeason, VideoDetails, Credits, Parcelable {

	/**
	 * Shared by all instances and by the five units built with it. Each key joins a unit name and
	 * a property, and the value array lists the JSON field names that property is taken from; the
	 * images and episodes entries give two names each.
	 */
	private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {
		@Override
		public void initResponseMap(HashMap<String, String[]> map) {
			map.put("ParentalyRestricted.rating_data", new String[]{"parentalLevel"});
			map.put("ParentalyRestricted.type", new String[]{"contentType"});
			map.put("CommonInfoUnit.uri", new String[]{"uri"});
			map.put("CommonInfoUnit.thumbnail", new String[]{"thumbnail"});
			map.put("CommonInfoUnit.images", new String[]{"images", "image"});
			map.put("CommonInfoUnit.title", new String[]{"title"});
			map.put("CommonInfoUnit.content_id", new String[]{"contentId"});
			map.put("CommonInfoUnit.reduced_description", new String[]{"reducedDescription"});
			map.put("CommonInfoUnit.description", new String[]{"description"});
			map.put("CommonInfoUnit.children", new String[]{"children"});
			map.put("NumberedItemUnit.number", new String[]{"number"});
			map.put("TvSeasonUnit.episodes", new String[]{"episodes", "episode"});
			map.put("TvSeasonUnit.title", new String[]{"title"});
		}
	};

	/**
	 * Every getter and setter below reads or writes these fields at call time, so replacing a unit
	 * through its setter changes all later answers for that group of properties.
	 */
	private ParentallyRestrictedUnit mParental;
	private CommonInfoUnit mCommonInfo;
	private NumberedItemUnit mNumberedItem;
	private VideoDetailsUnit mVideoDetails;
	private GenreUnit mGenre;
	private CreditsUnit mCredits;
	private TvSeasonUnit mTvSeason;

	/**
	 * super is called first, then each unit parses its own view of the same jsonObject. None of
	 * the seven units depends on another, so their construction order has no effect on the result.
	 */
	public ItvTvSeasonObject(ItvJSONParser<?> parser, JSONObject jsonObject) {
		super(parser, jsonObject);
		this.mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, jsonObject);
		this.mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, jsonObject);
		this.mNumberedItem = new NumberedItemImpl(RESP_MAPPER, parser, jsonObject);
		this.mVideoDetails = new VideoDetailsImpl(RESP_MAPPER, parser, jsonObject);
		this.mTvSeason = new TvSeasonImpl(RESP_MAPPER, parser, jsonObject);
		this.mCredits = CreditsFactory.newUnit(parser, jsonObject);
		this.mGenre = GenreFactory.newUnit(parser, jsonObject);
	}
	
	/**
	 * The identity is the uri held by the common-info unit, so setUri or setCommonInfo also
	 * changes the value this returns.
	 */
	@Override
	protected String getUniqueId() {
		return getUri();
	}

	/*
	 * TvSeason functions Start
	 */
	@Override
    public NumberedItem[] getEpisodes() {
		// The season unit reads the episode array through the "episodes"/"episode" names in
		// RESP_MAPPER.
		return mTvSeason.getEpisodes();
	}

	@Override
	public int indexOfEpisode(final int episodeNum) {
		// How an episode number is matched and what comes back when no episode has that number are
		// both decided by the season unit.
		return mTvSeason.indexOfEpisode(episodeNum);
	}
	
	/*
	 * VideoDetails functions Start
	 */
	@Override
    public int getDuration() {
		return mVideoDetails.getDuration();
	}

	/**
	 * Genre has its own unit from GenreFactory, not the video-details unit, although it sits among
	 * the video-detail methods.
	 */
	@Override
    public String getGenre() {
		return mGenre.getGenre();
	}

	/**
	 * All credit getters and setters go to the unit from CreditsFactory, so a unit set through
	 * setCreditsUnit serves them all.
	 */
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
    public boolean isHD() {
		return mVideoDetails.isHD();
	}

	@Override
	public boolean isCC() {
		return mVideoDetails.isCC();
	}

	/*
	 * ParentalyRestricted functions Start
	 */

	@Override
	public ParentalControlManager.AssetParentalData getRatingData() {
		// RESP_MAPPER maps rating_data to the JSON field "parentalLevel" for this unit.
		return mParental.getRatingData();
	}

	@Override
	public ItvObjectType getType() {
		// The object type comes from the parental unit, which RESP_MAPPER maps to the JSON field
		// "contentType".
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
	public void setHosts(List<ItvPersonObject> hosts) {
		mCredits.setHosts(hosts);
	}

	/**
	 * The parameter is named actors, but the list is passed on as the directors list.
	 */
	@Override
	public void setDirectors(List<ItvPersonObject> actors) {
		mCredits.setDirectors(actors);
	}

	@Override
	public void setActors(List<ItvPersonObject> actors) {
		mCredits.setActors((actors));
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
	public void setHostString(String actorString) {
		// Despite the parameter name, the string is stored as the host string.
		mCredits.setHostString(actorString);
	}

	@Override
	public void setDirectorString(String directorsString) {
		mCredits.setDirectorString(directorsString);
	}

	@Override
	public void setGenre(String genre) {
		mGenre.setGenre(genre);
	}

	/*
	 * CommonInfo functions Start
	 */
	@Override
	public VideoDetailsUnit getVideoDetailsUnit() {
		return mVideoDetails;
	}

	@Override
	public void setVideoDetailsUnit(VideoDetailsUnit videoDetails) {
		// The new unit replaces the old one with no null check, and every video-details getter
		// then reads from it.
		mVideoDetails = videoDetails;
	}

	@Override
	public CreditsUnit getCreditsUnit() {
		return mCredits;
	}

	@Override
	public void setCreditsUnit(CreditsUnit credits) {
		mCredits = credits;
	}

	@Override
	public GenreUnit getGenreUnit() {
		return mGenre;
	}

	@Override
	public void setGenreUnit(GenreUnit genre) {
		mGenre = genre;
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
		return this.mCommonInfo.getUri();
	}

	@Override
    public String getThumbnail() {
		return this.mCommonInfo.getThumbnail();
	}

	@Override
    public ItvCommonObject.Image getImage(ImageUsage usage) {
		return this.mCommonInfo.getImage(usage);
	}

	@Override
	public String getTitle() {
		return this.mCommonInfo.getTitle();
	}

	@Override
    public String getContentId() {
		return this.mCommonInfo.getContentId();
	}

	/**
	 * The value is fixed, not read from JSON. Both getImage() and hasDefaultImage rely on it, so
	 * changing it changes which image counts as the default.
	 */
	@Override
    public ImageUsage getDefaultImageUsage() {
		return ImageUsage.BROWSE;
	}

	@Override
    public String getDescription() {
		return mCommonInfo.getDescription();
	}

	@Override
    public ItvCommonObject.Image getImage() {
		// This goes through getImage(usage) with the default usage, so it returns the same value
		// as getImage(ImageUsage.BROWSE).
		return getImage(getDefaultImageUsage());
	}

	@Override
    public boolean hasImage(ImageUsage usage) {
		return mCommonInfo.hasImage(usage);
	}

	@Override
    public boolean hasDefaultImage() {
		// A default image counts as present if either a BROWSE image exists or a thumbnail is set.
		// With no BROWSE image but a non-null thumbnail, the first test is false and the second is
		// true, so the result is true.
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
		// Fixed for this class whatever the JSON holds, marking every season built here as coming
		// from the backoffice.
		return ExternalSourceType.BACKOFFICE;
	}

	@Override
    public boolean isTechnicallyPlayable() {
		return mCommonInfo.isTechnicallyPlayable();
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
	public TvSeasonUnit getTvSeasonUnit() {
		return mTvSeason;
	}

	@Override
	public void setTvSeasonUnit(TvSeasonUnit tvSeason) {
		mTvSeason = tvSeason;
	}
	@Override
	public NumberedItemUnit getNumberedItemUnit() {
		return mNumberedItem;
	}

	@Override
	public void setNumberedItemUnit(NumberedItemUnit numberedItem) {
		mNumberedItem = numberedItem;
	}

	@Override
	public int getNumber() {
		// The season number is read by the numbered-item unit from the JSON field "number".
		return mNumberedItem.getNumber();
	}
	@Override
	public String getNumberAsString(String prefix, int padLength) {
		// The unit does the prefixing and padding to padLength.
		return mNumberedItem.getNumberAsString(prefix, padLength);
	}

	@Override
	public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
		return mParental;
	}

	@Override
	public void setParentallyRestrictedUnit(ParentallyRestrictedUnit parental) {
		mParental = parental;
	}

	/**
	 * The Android Parcelable factory. It rebuilds a season through the Parcel constructor, and
	 * newArray only allocates an empty array of the requested size.
	 */
	public static final Creator<ItvTvSeasonObject> CREATOR = new Creator<ItvTvSeasonObject>() {
		@Override
		public ItvTvSeasonObject createFromParcel(Parcel source) {
			return new ItvTvSeasonObject(source);
		}

		@Override
		public ItvTvSeasonObject[] newArray(int size) {
			return new ItvTvSeasonObject[size];
		}
	};

	/**
	 * This constructor calls ItvObject's no-argument constructor implicitly, so only the seven
	 * units are restored here. Reads must follow the same order as writeToParcel; swapping two
	 * lines would put a parcelled unit into the wrong field. Each unit's interface class loader is
	 * passed when it is read.
	 */
	protected ItvTvSeasonObject(Parcel source) {
		mParental = source.readParcelable(ParentallyRestrictedUnit.class.getClassLoader());
		mCommonInfo = source.readParcelable(CommonInfoUnit.class.getClassLoader());
		mNumberedItem = source.readParcelable(NumberedItemUnit.class.getClassLoader());
		mVideoDetails = source.readParcelable(VideoDetailsUnit.class.getClassLoader());
		mGenre = source.readParcelable(GenreUnit.class.getClassLoader());
		mCredits = source.readParcelable(CreditsUnit.class.getClassLoader());
		mTvSeason = source.readParcelable(TvSeasonUnit.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		// Zero declares that no file descriptors are among the contents written by writeToParcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must stay in step with the read order in the Parcel constructor,
		// since a Parcel is read back in sequence. Flags are passed to each unit unchanged.
		dest.writeParcelable(mParental, flags);
		dest.writeParcelable(mCommonInfo, flags);
		dest.writeParcelable(mNumberedItem, flags);
		dest.writeParcelable(mVideoDetails, flags);
		dest.writeParcelable(mGenre, flags);
		dest.writeParcelable(mCredits, flags);
		dest.writeParcelable(mTvSeason, flags);
	}
}
