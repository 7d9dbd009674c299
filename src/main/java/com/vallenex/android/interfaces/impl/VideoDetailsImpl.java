/*
 * Carries the year, duration, HD and closed-caption flags and trailer link of one title. It is
 * filled from a JSON object through the response data mapper, by copying any VideoDetailsUnit, or
 * from a Parcel. All fields are final, so an instance is fixed once built. The Parcel constructor
 * reads fields by position, in the order writeToParcel writes them: year, duration, HD byte, CC
 * byte, trailer.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VideoDetailsUnit;

import org.json.JSONObject;

/**
 * Year, duration, HD/CC flags and trailer link of a title.
 */
public class VideoDetailsImpl implements VideoDetailsUnit {
	private final String mYear;
	private final int mDuration;
	private final boolean mHD;
	private final boolean mCC;
	private final String mTrailer;

	public static final Parcelable.Creator<VideoDetailsImpl> CREATOR = new Parcelable.Creator<VideoDetailsImpl>() {
		@Override
		public VideoDetailsImpl createFromParcel(Parcel in) {
			return new VideoDetailsImpl(in);
		}

		@Override
		public VideoDetailsImpl[] newArray(int size) {
			return new VideoDetailsImpl[size];
		}
	};

	/**
	 * Keys a host does not map keep their defaults: "" year and trailer, 0 duration, false flags.
	 */
	public VideoDetailsImpl(ResponseDataMapper responseDataMapper, ItvJSONParser<?> jsonParser, JSONObject v) {
		mYear = responseDataMapper.valueFor(jsonParser, v, "VideoDetailsUnit.year", "");
		// The looked-up value is narrowed with intValue(), so the duration is stored as an int.
		mDuration = responseDataMapper.valueFor(jsonParser, v, "VideoDetailsUnit.duration", 0).intValue();
		mHD = responseDataMapper.valueFor(jsonParser, v, "VideoDetailsUnit.hd", false);
		mCC = responseDataMapper.valueFor(jsonParser, v, "VideoDetailsUnit.cc", false);
		mTrailer = responseDataMapper.valueFor(jsonParser, v, "VideoDetailsUnit.trailer_uri", "");
	}

	/**
	 * Takes each value through the interface getters, so any VideoDetailsUnit can be turned into
	 * this Parcelable form.
	 */
	public VideoDetailsImpl(VideoDetailsUnit impl) {
		mYear = impl.getYear();
		mDuration = impl.getDuration();
		mHD = impl.isHD();
		mCC = impl.isCC();
		mTrailer = impl.getTrailer();
	}

	protected VideoDetailsImpl(Parcel in) {
		mYear = in.readString();
		mDuration = in.readInt();
		// Each boolean travels as one byte: any non-zero byte reads as true, matching the 1 or 0
		// written in writeToParcel.
		mHD = in.readByte() != 0;
		mCC = in.readByte() != 0;
		mTrailer = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel fields are read back by position, so this order must match the Parcel constructor
		// exactly.
		dest.writeString(mYear);
		dest.writeInt(mDuration);
		dest.writeByte((byte) (mHD ? 1 : 0));
		dest.writeByte((byte) (mCC ? 1 : 0));
		dest.writeString(mTrailer);
	}

	@Override
	public int getDuration() {
		return mDuration;
	}

	@Override
	public boolean isHD() {
		return mHD;
	}

	@Override
	public boolean isCC() {
		return mCC;
	}

	@Override
	public String getYear() {
		return mYear;
	}

	@Override
	public boolean hasTrailer() {
		// A null link, which readString gives back for a null written string or a copy may carry,
		// counts as no trailer, and so does an empty one.
		return mTrailer != null && !mTrailer.isEmpty();
	}

	@Override
	public String getTrailer() {
		return mTrailer;
	}
}
