/*
 * Holds an item's episode title, episode number and season number, built from mapped JSON, from
 * another EpisodicUnit, from a Parcel or from defaults. getSeasonEpisodeString formats the season
 * and episode label on first use and caches it. The cache field is also written to and read from
 * the Parcel, so a restored copy keeps the cached text.
 */
package com.vallenex.android.interfaces.impl;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.EpisodicUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.utils.UIUtils;

import org.json.JSONObject;

/**
 * Recording information related to a series/season/episode.
 */
public class EpisodicImpl implements EpisodicUnit {
	private String mEpisodeTitle;
	private final int mEpisodeNumber;
	private final int mSeasonNumber;
	/**
	 * Cache for the formatted label; null means it has not been built yet.
	 */
	private String mSeasonEpisodeString = null;

	public static final Parcelable.Creator<EpisodicImpl> CREATOR = new Parcelable.Creator<EpisodicImpl>() {
		@Override
		public EpisodicImpl createFromParcel(Parcel in) {
			return new EpisodicImpl(in);
		}

		@Override
		public EpisodicImpl[] newArray(int size) {
			return new EpisodicImpl[size];
		}
	};

	public EpisodicImpl(ResponseDataMapper responseDataMapper, ItvJSONParser<?> jsonParser, JSONObject v) {
		mEpisodeTitle = responseDataMapper.valueFor(jsonParser, v, "Episodic.episode_title", "");
		mEpisodeNumber = responseDataMapper.valueFor(jsonParser, v, "Episodic.episode_number", 0).intValue();
		// A missing season number gives -1 and a missing episode number gives 0; the no-argument
		// constructor uses the same defaults.
		mSeasonNumber = responseDataMapper.valueFor(jsonParser, v, "Episodic.season_number", -1).intValue();
	}

	public EpisodicImpl(EpisodicUnit impl) {
		mEpisodeTitle = impl.getEpisodeTitle();
		mEpisodeNumber = impl.getEpisodeNumber();
		mSeasonNumber = impl.getSeasonNumber();
		// The cache is not taken from the source, so this copy formats its own label on the first
		// request.
		mSeasonEpisodeString = null;
	}

	public EpisodicImpl() {
		mEpisodeTitle = "";
		mEpisodeNumber = 0;
		mSeasonNumber = -1;
	}

	protected EpisodicImpl(Parcel in) {
		mEpisodeTitle = in.readString();
		mEpisodeNumber = in.readInt();
		mSeasonNumber = in.readInt();
		// The read order must match writeToParcel: title, episode, season, cached label.
		mSeasonEpisodeString = in.readString();
	}

	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mEpisodeTitle);
		dest.writeInt(mEpisodeNumber);
		dest.writeInt(mSeasonNumber);
		dest.writeString(mSeasonEpisodeString);
	}

	@Override
	public String getSeasonEpisodeString(Context appContext) {

		// Only the first call uses appContext; later calls return the cached text even when passed
		// a different context.
		if (mSeasonEpisodeString == null) {
			mSeasonEpisodeString = UIUtils.getSeasonEpisodeString(appContext,
					mSeasonNumber, mEpisodeNumber);
		}

		return mSeasonEpisodeString;
	}

	@Override
	public String getEpisodeTitle() {
		return mEpisodeTitle;
	}

	@Override
	public void setEpisodeTitle(String title) {
		// Changing the title leaves the cached label as it is, since the label is built only from
		// the season and episode numbers.
		mEpisodeTitle = title;
	}

	@Override
	public int getEpisodeNumber() {
		return mEpisodeNumber;
	}

	@Override
	public int getSeasonNumber() {
		return mSeasonNumber;
	}
}
