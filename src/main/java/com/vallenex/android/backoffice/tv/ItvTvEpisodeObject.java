/*
 * Builds one TV episode either from a JSON response or from a Parcel. It also keeps, per source
 * type, an array of sourced program entries in an EnumMap. The JSON constructor reads the episode
 * fields, the optional nested season object, and the credits and genre units built by their
 * factories. It then parses the "sources" array and finally copies the series title, episode title
 * and images onto every sourced entry. writeToParcel and the Parcel constructor must handle the
 * fields in the same order. Credit and genre getters and setters all pass through to the held
 * units.
 */
package com.vallenex.android.backoffice.tv;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.CreditsFactory;
import com.vallenex.android.backoffice.GenreFactory;
import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.GenreUnit;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.MultipleSourcesUnit;
import com.vallenex.android.interfaces.NumberedItemUnit;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VideoDetailsUnit;
import com.vallenex.android.interfaces.impl.NumberedItemImpl;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Class <b>ItvTvEpisodeObject</b> representing one episode of TV show<br>
 * with additional data depending on episode source.
 */
public class ItvTvEpisodeObject extends ItvTvEpisodeItemObject
		implements TvEpisode, VideoDetails, Parcelable {
	
	/**
	 * Log tag for the warnings emitted while parsing source entries.
	 */
	private static final String TAG = ItvTvEpisodeObject.class.getCanonicalName();

	/**
	 * Keyed by source type, with one array of sourced entries per type that appeared in the JSON;
	 * a type never seen has no key at all. EnumMap iterates in enum declaration order, so that is
	 * also the order sources are written to a Parcel.
	 */
	private final EnumMap<MultipleAvailableSources.Source, ItvSourcedProgramObject[]> mSources = new EnumMap<MultipleAvailableSources.Source, ItvSourcedProgramObject[]>(MultipleAvailableSources.Source.class);
	
	/***************************************** fields *****************************************/
	
	private final String mSeasonUri;
			
	/**
	 * Description of the episode
	 */
	private final String mDescription;
	
	/**
	 * Parental control rating data.
	 */
	private final String mRating;
	
	/**
	 * Title of the TV series episode belongs to
	 */
	private final String mSeriesTitle;
	
	/**
	 * Episode duration
	 */
	private final int mDuration;
	
	/**
	 * Production year
	 */
	private final String mProductionYear;
	
	/***************************************** additional fields *****************************************/
	
	/**
	 * The season number
	 */
	private final int mSeasonNumber;
	
	/**
	 * The season number as a numbered item
	 */
	private final NumberedItemUnit _numberedSeason;
	
	/**
	 * Episode title (not TV series)
	 */
	private String mEpisodeTitle;
	
	/**
	 * Localized season/episode string
	 */
	private String mSeasonEpisodeNumber;
	
	/***************************************** additional fields *****************************************/
	
	private final CreditsUnit mCredits;
	
	private final GenreUnit mGenre;

	/**
	 * Reads the superclass portion first, then this class's fields in exactly the order
	 * writeToParcel writes them; any change to one side must be mirrored in the other.
	 */
	protected ItvTvEpisodeObject(Parcel source) {
		super(source);
		
		// The source block is a count followed by that many pairs of enum ordinal and typed array.
		final int sourcesSize = source.readInt();
		for (int i = 0; i < sourcesSize; ++i) {
			// The ordinal is turned back into a constant through values(), so the writing and
			// reading sides need the same enum declaration order.
			mSources.put(MultipleAvailableSources.Source.values()[source.readInt()], source.<ItvSourcedProgramObject>createTypedArray(ItvSourcedProgramObject.CREATOR));
		}

		mEpisodeTitle = source.readString();
		
		mSeasonUri = source.readString();
		mDescription = source.readString();
		mRating = source.readString();
		mSeriesTitle = source.readString();
		mDuration = source.readInt();
		mProductionYear = source.readString();
		mSeasonNumber = source.readInt();
		_numberedSeason = source.readParcelable(NumberedItemUnit.class.getClassLoader());
		// The cached season/episode string travels with the object, so a string already built is
		// not rebuilt after unparceling.
		mSeasonEpisodeNumber = source.readString();
		mCredits = source.readParcelable(CreditsUnit.class.getClassLoader());
		mGenre = source.readParcelable(GenreUnit.class.getClassLoader());
	}
	
	/**
	 * Create episode object out of JSON data
	 * @param parser JSON parser
	 * @param jsonObject episode JSON portion
	 */
	public ItvTvEpisodeObject(ItvJSONParser<?> parser, JSONObject jsonObject) {
		// The superclass parses the base item fields, including the number that getEpisodeNumber
		// later returns.
		super(parser, jsonObject);
		
		mDescription = parser.getString(jsonObject, "description");
		mRating = parser.getString(jsonObject, "parentalLevel", "rating");
		
		mEpisodeTitle = parser.getString(jsonObject, "title");
		mDuration = parser.getInt(jsonObject, "duration");
		mProductionYear = parser.getString(jsonObject, "productionYear");
		
		// The season object is optional; without it the season URI is null, the series title is
		// empty and the season number is -1.
		JSONObject season = jsonObject.optJSONObject("season");
		if (season != null) {
			mSeasonUri = parser.getString(season, "uri");
			mSeriesTitle = parser.getString(season, "title");
			mSeasonNumber = parser.getInt(season, "number");
		} else {
			mSeasonUri = null;
			mSeriesTitle = "";
			mSeasonNumber = -1;
		}
		
		// The numbered season wraps mSeasonNumber, so it also holds -1 when the season object is
		// missing.
		_numberedSeason = new NumberedItemImpl(mSeasonNumber);
		
		// The item's title becomes the series title, while the episode's own title stays in
		// mEpisodeTitle; this must run before setCommonSourcesFields, which copies getTitle() onto
		// each sourced entry.
		setTitle(mSeriesTitle);
		
		mCredits = CreditsFactory.newUnit(parser, jsonObject);
		mGenre = GenreFactory.newUnit(parser, jsonObject);
		
		// Each element is expected to be an object with a "type" naming a Source constant and a
		// "content" array of program objects.
		JSONArray jsonSources = parser.getJSONArray(jsonObject, "sources", "source");
		final int len = jsonSources.length();
		for (int i = 0; i < len; ++i) {
			JSONObject jsonSource = jsonSources.optJSONObject(i);
			if (jsonSource != null) {
				// A null fallback lets a missing "type" be told apart from a present one, so it
				// can be logged and skipped.
				String sourceName = jsonSource.optString("type", null);
				if (sourceName != null) {
					try {
						// valueOf matches constant names exactly and throws
						// IllegalArgumentException for anything else; the catch below logs it and
						// skips only that entry, so the other sources still load.
						MultipleAvailableSources.Source source = MultipleAvailableSources.Source.valueOf(sourceName);
						JSONArray episodesArray = parser.getJSONArray(jsonSource, "content");
						
						// Add all episodes from that source to sources array
						ItvList<ItvSourcedProgramObject> episodes = new ItvList<ItvSourcedProgramObject>();
						// If two entries share the same type, the later one replaces the earlier
						// array for that source.
						mSources.put(source, episodes.parseFromJSONArray(episodesArray, ItvSourcedProgramObject.class)
								.toCastArray(ItvSourcedProgramObject.class));
					} catch(IllegalArgumentException e) {
						ItvLog.w(TAG, "unknown source type " + sourceName);
					}
				} else {
					ItvLog.w(TAG, "missing source type");
				}
			}
		}
		
		// set nested sources common data
		setCommonSourcesFields();
	}

	/**
	 * Writes the superclass data first, then the source count and the ordinal/array pairs, then
	 * the scalar fields in the order the Parcel constructor reads them.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		
		final Set<MultipleAvailableSources.Source> keys = mSources.keySet();
		// The count is the number of sources actually present, not the size of the enum.
		dest.writeInt(keys.size());
		for (MultipleAvailableSources.Source source : keys) {
			ItvSourcedProgramObject[] episodeSources = mSources.get(source);
			dest.writeInt(source.ordinal());
			dest.writeTypedArray(episodeSources, 0);
		}
		
		dest.writeString(mEpisodeTitle);
		
		dest.writeString(mSeasonUri);
		dest.writeString(mDescription);
		dest.writeString(mRating);
		dest.writeString(mSeriesTitle);
		dest.writeInt(mDuration);
		dest.writeString(mProductionYear);
		dest.writeInt(mSeasonNumber);
		dest.writeParcelable(_numberedSeason, flags);
		dest.writeString(mSeasonEpisodeNumber);
		dest.writeParcelable(mCredits, flags);
		dest.writeParcelable(mGenre, flags);
	}

	/**
	 * Sets nested sources common data (episode title, basic images and so on)
	 */
	private void setCommonSourcesFields() {
		// Visits every enum value and skips those with no entries. Each sourced entry is tagged
		// with its Source, and it receives this object's current title (the series title), episode
		// title and image list. Later changes to this object are not pushed again.
		for (MultipleAvailableSources.Source source : MultipleAvailableSources.Source.values()) {
			ItvSourcedProgramObject[] sources = mSources.get(source);
			if (sources != null) {
				for (ItvSourcedProgramObject episode : sources) {
					episode.setSource(source);
					episode.setTitle(getTitle());
					episode.setEpisodeTitle(mEpisodeTitle);
					episode.setImages(getImages());
				}
			}
		}
	}

	/**
	 * Return episode sources for given sources/type
	 * @param sources sources (if none specified just return all available sources)
	 */
	@Override
	public ItvSourcedProgramObject[] getSources(MultipleAvailableSources.Source... sources) {
		// With null or no arguments, the lookup covers getAvailableSources(). Entries are
		// concatenated in argument order, and requested sources that have no array add nothing.
		// For example, asking for A then B, with 2 and 1 entries, yields 3 entries with A's first;
		// if nothing matches, the result is an empty array.
		if (sources == null  ||  sources.length == 0) {
			sources = getAvailableSources();
		}
		final ItvList<ItvSourcedProgramObject> result = new ItvList<ItvSourcedProgramObject>();
		for (MultipleAvailableSources.Source s : sources) {
			ItvSourcedProgramObject[] sourced = mSources.get(s);
			if (sourced != null) {
				result.addAll(Arrays.asList(sourced));
			}
		}
		return result.toCastArray(ItvSourcedProgramObject.class);
	}
	
	@Override
	public String getSeasonUri() {
		return mSeasonUri;
	}

	@Override
	public int getDuration() {
		return mDuration;
	}
	
	@Override
	public String getGenre() {
		// The genre comes from the unit built by GenreFactory, and the credit getters below
		// likewise read from the unit built by CreditsFactory.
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
	 * Returns rating data.
	 */
	@Override
	public String getRating() {
		return mRating;
	}

	@Override
	public String getYear() {
		return mProductionYear;
	}

	@Override
	public String getDescription() {
		return mDescription;
	}

	@Override
	public String getEpisodeTitle() {
		return mEpisodeTitle;
	}
	
	@Override
	public void setEpisodeTitle(final String title) {
		// Changes only this object; sourced entries keep the episode title copied to them during
		// construction.
		mEpisodeTitle = title;
	}

	/**
	 * @param hosts Set hosts
	 */
	@Override
	public void setHosts(final List<ItvPersonObject> hosts) {
		// The credit setters write through to the held credits unit, so the list and string
		// getters above see the new values.
		mCredits.setHosts(hosts);
	}

	/**
	 * @param directors Set directors
	 */
	@Override
	public void setDirectors(final List<ItvPersonObject> directors) {
		mCredits.setDirectors(directors);
	}

	/**
	 * @param actors Set actors
	 */
	@Override
	public void setActors(final List<ItvPersonObject> actors) {
		mCredits.setActors(actors);
	}

	/**
	 * @param strCast Set cast string
	 */
	@Override
	public void setCastString(final String strCast) {
		mCredits.setCastString(strCast);
	}

	/**
	 * @param strActor Set actor string
	 */
	@Override
	public void setActorString(final String strActor) {
		mCredits.setActorString(strActor);
	}

	/**
	 * @param strHost Set host string
	 */
	@Override
	public void setHostString(final String strHost) {
		mCredits.setHostString(strHost);
	}

	/**
	 * @param strDirector Set director string
	 */
	@Override
	public void setDirectorString(final String strDirector) {
		mCredits.setDirectorString(strDirector);
	}

	/**
	 * @param genre Set genre string
	 */
	@Override
	public void setGenre(final String genre) {
		mGenre.setGenre(genre);
	}

	@Override
	public String getSeasonEpisodeString(Context ctx) {
		// built once and cached
		if (mSeasonEpisodeNumber == null) {
			// Built on the first call from the season number (-1 without a season) and the base
			// item number; ctx is used only on that call, and later calls return the cached string
			// even if given a different Context.
			mSeasonEpisodeNumber = UIUtils.getSeasonEpisodeString(ctx, _numberedSeason.getNumber(), getNumber());
		}
		return mSeasonEpisodeNumber;
	}

	@Override
	public int getEpisodeNumber() {
		// The episode number is the base item's number parsed by the superclass.
		return super.getNumber();
	}
	
	@Override
	public int getSeasonNumber() {
		return mSeasonNumber;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Android uses this to rebuild episodes through the protected Parcel constructor, and to size
	 * arrays of them.
	 */
	public static final Creator<ItvTvEpisodeObject> CREATOR = new Creator<ItvTvEpisodeObject>() {

		@Override
		public ItvTvEpisodeObject createFromParcel(Parcel source) {
			return new ItvTvEpisodeObject(source);
		}

		@Override
		public ItvTvEpisodeObject[] newArray(int size) {
			return new ItvTvEpisodeObject[size];
		}
	};

	@Override
	public EpisodicUnit getEpisodicUnit() {
		return null;
	}

	@Override
	public void setEpisodicUnit(EpisodicUnit episodicUnit) {
		
	}

	@Override
	public CreditsUnit getCreditsUnit() {
		return null;
	}

	@Override
	public GenreUnit getGenreUnit() {
		return null;
	}

	@Override
	public void setGenreUnit(GenreUnit genreUnit) {
		
	}

	@Override
	public void setCreditsUnit(CreditsUnit creditsUnit) {
		
	}

	@Override
	public VideoDetailsUnit getVideoDetailsUnit() {
		return null;
	}

	@Override
	public void setVideoDetailsUnit(VideoDetailsUnit detailsUnit) {
		
	}

	@Override
	public String getTrailer() {
		return null;
	}

	@Override
	public boolean hasTrailer() {
		return false;
	}
	
	@Override
	public boolean isHD() {
		return false;
	}

	@Override
	public boolean isCC() {
		return false;
	}

	@Override
	public MultipleSourcesUnit getMultipleSourcesUnit() {
		return null;
	}

	@Override
	public void setMultipleSourcesUnit(MultipleSourcesUnit multipleSourcesUnit) {

	}

	@Override
	public void setCommonSourcesFields(String episodeTitle, List<ItvCommonObject.Image> images) {
		
	}
	
	
	
}
