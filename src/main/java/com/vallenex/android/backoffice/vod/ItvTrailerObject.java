/*
 * Represents a trailer parsed from a back-office JSON object by composing six units (parental,
 * common info, playable, video details, credits, genre) and forwarding most interface methods to
 * the matching unit. The JSON constructor builds the first four units through a shared response
 * mapper that binds unit fields to JSON keys, and builds the last two through factories. The
 * parcel constructor and writeToParcel move the same six units in one fixed order. Several answers
 * are fixed for trailers: no nested trailer, no bookmarks, a back-office source and DETAILS as the
 * default image usage. Cloning yields an ItvPlayableObject rather than a trailer.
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
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.CreditsImpl;
import com.vallenex.android.interfaces.impl.GenreImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.interfaces.impl.PlayableResourceImpl;
import com.vallenex.android.interfaces.impl.VideoDetailsImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ItvTrailerObject extends ItvObject implements CommonInfo, Playable,
VideoDetails, Parcelable {

	/**
	 * Unit setters replace a whole unit with a new wrapper built from the argument. Field setters
	 * such as setTitle or setGenre write into the unit currently held.
	 */
	private ParentallyRestrictedUnit mParental;
	private CommonInfoUnit mCommonInfo;
	private PlayableUnit mPlayable;
	private VideoDetailsUnit mDetails;
	private CreditsUnit mCredits;
	private GenreUnit mGenre;

	/**
	 * Shared by every trailer: each key names a unit field, and its array lists the sequence of
	 * JSON keys read for it, such as "images" then "image". Both playback-resource keys point at
	 * the same JSON keys. The technically_playable key and the protocol keys all read "protocol".
	 */
	private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {

		@Override
		public void initResponseMap(HashMap<String, String[]> map) {
			map.put("ParentalyRestricted.rating_data", new String[] { "parentalLevel" });
			map.put("ParentalyRestricted.type", new String[] { "contentType" });
			map.put("CommonInfoUnit.uri", new String[] { "uri" });
			map.put("CommonInfoUnit.thumbnail", new String[] { "thumbnail" });
			map.put("CommonInfoUnit.images", new String[] { "images", "image" });
			map.put("CommonInfoUnit.title", new String[] { "title" });
			map.put("CommonInfoUnit.content_id", new String[] { "contentId" });
			map.put("CommonInfoUnit.reduced_description", new String[] { "reducedDescription" });
			map.put("CommonInfoUnit.description", new String[] { "description" });
			map.put("CommonInfoUnit.children", new String[] { "children" });
			map.put("CommonInfo.multiple_playback_resources", new String[] { "playbackResources", "resource" });
			map.put("CommonInfo.multiple_playback_protocol", new String[] { "protocol" });
			map.put("CommonInfoUnit.technically_playable", new String[] { "protocol" });
			map.put("PlayableUnit.analytics_object_id", new String[] { "contentId" });
			map.put("PlayableUnit.trickplay_allowed", new String[] { "trickPlay" });
			map.put("PlayableUnit.multiple_playback_resources", new String[] { "playbackResources", "resource" });
			map.put("PlayableUnit.denied_platforms", new String[] { "playback_blocking_rule" });
			map.put("PlayableResource.playback_url", new String[] { "resource", "vsFile" });
			map.put("PlayableResource.resource_encryption", new String[] { "encryption" });
			map.put("PlayableResource.resource_protocol", new String[] { "protocol" });
			map.put("PlayableResource.resource_playback_url", new String[] { "url" });
			// Turns the raw protocol string into a Boolean by a case-insensitive comparison with
			// "HLS", so "hls" gives true and "DASH" gives false.
			setTransformation("CommonInfoUnit.technically_playable", new ResponseDataMapper.ValueTransformation<String, Boolean>("", false) {
				@Override
				public Boolean transform(String obj) {
					return obj.equalsIgnoreCase("HLS");
				}
			});
		}
	};

	/**
	 * Only the parental unit is created, typed as TRAILER; the other five stay null. Their setters
	 * must be called before any method that delegates to them.
	 */
	public ItvTrailerObject() {
		mParental = new ParentallyRestrictedImpl(ItvObjectType.TRAILER);
	}

	/**
	 * Each unit reads its own fields from the same JSON object. The playable unit must exist
	 * before the block below, which reads its resource list through getMultiplePlayableResources.
	 */
	public ItvTrailerObject(ItvJSONParser<?> parser, JSONObject obj) {
		super(parser, obj);
		mParental = new ParentallyRestrictedImpl(RESP_MAPPER, parser, obj);
		mCommonInfo = new CommonInfoImpl(RESP_MAPPER, parser, obj);
		mPlayable = new PlayableImpl(RESP_MAPPER, parser, obj);
		mDetails = new VideoDetailsImpl(RESP_MAPPER, parser, obj);
		mCredits = CreditsFactory.newUnit(parser, obj);
		mGenre = GenreFactory.newUnit(parser, obj);

		// without mapped playback resources, re-create the existing ones with the first flag set to false
		if (!RESP_MAPPER.has(parser, obj, "PlayableUnit.multiple_playback_resources")) {
			// Copying first keeps the old entries readable while the list returned by the getter
			// is cleared and refilled. A trailer with two resources still ends with two, in the
			// same order.
			ArrayList<PlayableResource> list = new ArrayList<PlayableResource>(getMultiplePlayableResources());
			getMultiplePlayableResources().clear();
			for (PlayableResource r : list) {
				getMultiplePlayableResources().add(new PlayableResourceImpl(false, r.getPlayableProtocol(), r.getPlaybackUrl(), r.getAnalyticsSubObjectId(), r.getEncryptionType()));
			}
		}
	}

	/**
	 * Reads the units in exactly the order writeToParcel writes them; changing one side without
	 * the other misreads every unit after the change.
	 */
	protected ItvTrailerObject(Parcel in) {
		mParental = in.readParcelable(ParentallyRestrictedUnit.class.getClassLoader());
		mCommonInfo = in.readParcelable(CommonInfoUnit.class.getClassLoader());
		mPlayable = in.readParcelable(PlayableUnit.class.getClassLoader());
		mDetails = in.readParcelable(VideoDetailsUnit.class.getClassLoader());
		mCredits = in.readParcelable(CreditsUnit.class.getClassLoader());
		mGenre = in.readParcelable(GenreUnit.class.getClassLoader());
	}

	/**
	 * Standard Parcelable factory that Android uses to rebuild trailers, and arrays of them, from
	 * a Parcel.
	 */
	public static final Creator<ItvTrailerObject> CREATOR = new Creator<ItvTrailerObject>() {
		@Override
		public ItvTrailerObject createFromParcel(Parcel in) {
			return new ItvTrailerObject(in);
		}

		@Override
		public ItvTrailerObject[] newArray(int size) {
			return new ItvTrailerObject[size];
		}
	};

	/**
	 * Identity is the URI from the common info unit, so two trailers with the same URI share an
	 * id.
	 */
	@Override
	protected String getUniqueId() {
		return getUri();
	}

	/********************** VideoDetails Impl **********************/

	@Override
	public VideoDetailsUnit getVideoDetailsUnit() {
		return mDetails;
	}

	/**
	 * Stores a new VideoDetailsImpl built from the argument rather than the argument itself; the
	 * other unit setters follow the same pattern.
	 */
	@Override
	public void setVideoDetailsUnit(VideoDetailsUnit unit) {
		mDetails = new VideoDetailsImpl(unit);
	}

	/********************** CommonInfo Impl **********************/

	/***** CommonUnit Specific *****/

	@Override
	public CommonInfoUnit getCommonInfoUnit() {
		return mCommonInfo;
	}

	@Override
	public void setCommonInfo(CommonInfoUnit unit) {
		mCommonInfo = new CommonInfoImpl(unit);
	}

	/***** Object Specific *****/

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
	 * Fixed for trailers; getImage() and hasDefaultImage() both resolve through this usage.
	 */
	@Override
	public ImageUsage getDefaultImageUsage() {
		return ImageUsage.DETAILS;
	}

	/**
	 * A trailer carries no trailer of its own, matching hasTrailer returning false.
	 */
	@Override
	public String getTrailer() {
		return null;
	}

	@Override
	public String getDescription() {
		return mCommonInfo.getDescription();
	}

	@Override
	public boolean hasTrailer() {
		return false;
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
	 * True when a DETAILS image exists or, failing that, when a thumbnail is set. For example, no
	 * DETAILS image but a thumbnail URL gives true.
	 */
	@Override
	public boolean hasDefaultImage() {
		return hasImage(getDefaultImageUsage()) || getThumbnail() != null;
	}

	/**
	 * Trailers never support bookmarks, whatever the playable unit holds.
	 */
	@Override
	public boolean isBookmarkSupported() {
		return false;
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
		return ExternalSourceType.BACKOFFICE;
	}

	/********************** Playable Impl **********************/

	/***** PlayableUnit Specific *****/

	@Override
	public void setPosition(int seconds) {
		// The playback position in seconds is held by the playable unit, not by the trailer
		// itself.
		mPlayable.setPosition(seconds);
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
	public void setPlayable(Playable p) {
		mPlayable.setPlayable(p);
	}

	@Override
	public boolean isTrickplayAllowed() {
		return mPlayable.isTrickplayAllowed();
	}

	/**
	 * Returns an ItvPlayableObject built from this trailer, not an ItvTrailerObject, so the result
	 * is no longer a trailer type.
	 */
	@Override
	public Playable clone() {
		return new ItvPlayableObject(this);
	}

	@Override
	public String getAnalyticsObjectId() {
		return mPlayable.getAnalyticsObjectId();
	}

	/**
	 * Directly playable content counts as technically playable even when the unit's own flag is
	 * false; otherwise the unit decides.
	 */
	@Override
	public boolean isTechnicallyPlayable() {
		return isPlayableDirectly() || mPlayable.isTechnicallyPlayable();
	}

	@Override
	public boolean isPlayableDirectly() {
		return mPlayable.isPlayableDirectly();
	}

	@Override
	public boolean isPlaybackDenied(PlayableUnit.DeniedPlatform p) {
		return mPlayable.isPlaybackDenied(p);
	}

	/***** CommonInfo Object Specific *****/

	@Override
	public void setUri(String uri) {
		mCommonInfo.setUri(uri);
	}

	@Override
	public void setTitle(String title) {
		mCommonInfo.setTitle(title);
	}

	@Override
	public void setImages(List<ItvCommonObject.Image> urls) {
		mCommonInfo.setImages(urls);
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

	/********************** Credits Impl **********************/

	@Override
	public CreditsUnit getCreditsUnit() {
		return mCredits;
	}

	@Override
	public void setCreditsUnit(CreditsUnit unit) {
		mCredits = new CreditsImpl(unit);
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
	public void setActorString(String actor) {
		mCredits.setActorString(actor);
	}

	@Override
	public void setHostString(String host) {
		mCredits.setHostString(host);
	}

	@Override
	public void setDirectorString(String dir) {
		mCredits.setDirectorString(dir);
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

	/********************** Genre Impl **********************/

	@Override
	public GenreUnit getGenreUnit() {
		return mGenre;
	}

	@Override
	public void setGenreUnit(GenreUnit unit) {
		mGenre = new GenreImpl(unit);
	}

	@Override
	public void setGenre(String genre) {
		mGenre.setGenre(genre);
	}

	@Override
	public String getGenre() {
		return mGenre.getGenre();
	}

	/********************** Overrides **********************/

	@Override
	public PlayableUnit getPlayableUnit() {
		return mPlayable;
	}

	@Override
	public void setPlayableUnit(PlayableUnit unit) {
		mPlayable = new PlayableImpl(unit);
	}

	@Override
	public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
		return mParental;
	}

	@Override
	public void setParentallyRestrictedUnit(ParentallyRestrictedUnit unit) {
		mParental = new ParentallyRestrictedImpl(unit);
	}

	/**
	 * Rating data, restriction state and adult level all come from the parental unit, so replacing
	 * it via setParentallyRestrictedUnit changes every answer in this group.
	 */
	@Override
	public ParentalControlManager.AssetParentalData getRatingData() {
		return mParental.getRatingData();
	}

	/**
	 * The type comes from the parental unit. The no-argument constructor sets it to TRAILER, and
	 * the JSON constructor builds it with the response mapper.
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

	/********************** VideoDetails Specific **********************/

	@Override
	public int getDuration() {
		return mDetails.getDuration();
	}

	@Override
	public boolean isHD() {
		return mDetails.isHD();
	}

	@Override
	public boolean isCC() {
		return mDetails.isCC();
	}

	@Override
	public String getYear() {
		return mDetails.getYear();
	}

	/********************** Parcelable Impl **********************/

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the six units in the order the Parcel constructor reads them back; the base ItvObject
	 * state is not written here.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mParental, flags);
		dest.writeParcelable(mCommonInfo, flags);
		dest.writeParcelable(mPlayable, flags);
		dest.writeParcelable(mDetails, flags);
		dest.writeParcelable(mCredits, flags);
		dest.writeParcelable(mGenre, flags);
	}

	/**
	 * Resource selection by protocol and encoding is left to the playable unit; this class adds no
	 * fallback.
	 */
	@Override
	public PlayableResource getDefaultPlayableResource() {
		return mPlayable.getDefaultPlayableResource();
	}

	@Override
	public PlayableResource getPlayableResource(PlayableResource.Protocol p, int encoding) {
		return mPlayable.getPlayableResource(p, encoding);
	}

	/**
	 * Delegates to the playable unit; the JSON constructor clears and refills this list through
	 * this same call.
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
	public void setIsWatched(boolean watched) {
		mPlayable.setIsWatched(watched);
	}

	@Override
	public int getEndCreditsDuration() {
		return mPlayable.getEndCreditsDuration();
	}
}
