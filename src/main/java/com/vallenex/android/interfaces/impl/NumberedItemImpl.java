/*
 * Holds one integer, built from a parsed JSON object through the response data mapper, from a
 * plain int, or from a Parcel. The value is final, so it never changes after construction.
 * writeToParcel and the Parcel constructor share a layout of exactly one int.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.NumberedItemUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONObject;

/**
 * The number of a season or an episode.
 */
public class NumberedItemImpl implements NumberedItemUnit {
	private final int mNumber;

	/**
	 * Android rebuilds instances through this creator, which hands each Parcel to the protected
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<NumberedItemImpl> CREATOR = new Parcelable.Creator<NumberedItemImpl>() {
		@Override
		public NumberedItemImpl createFromParcel(Parcel in) {
			return new NumberedItemImpl(in);
		}

		@Override
		public NumberedItemImpl[] newArray(int size) {
			return new NumberedItemImpl[size];
		}
	};

	/**
	 * A missing number gives -1, the parser's value for a missing integer.
	 */
	public NumberedItemImpl(ResponseDataMapper responseDataMapper, ItvJSONParser<?> jsonParser, JSONObject v) {
		mNumber = responseDataMapper.valueFor(jsonParser, v, "NumberedItemUnit.number", -1).intValue();
	}

	public NumberedItemImpl(int number) {
		mNumber = number;
	}

	protected NumberedItemImpl(Parcel in) {
		// Reads the single int that writeToParcel writes, so both must keep the same layout.
		mNumber = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mNumber);
	}

	@Override
	public int getNumber() {
		return mNumber;
	}

	@Override
	public String getNumberAsString(String prefix, int minDigits) {
		// Left-pads with zeros up to minDigits and never truncates: 7 with minDigits 2 and prefix
		// "E" gives "E07", and 123 with minDigits 2 gives "123".
		final StringBuilder digits = new StringBuilder(String.valueOf(mNumber));
		while (digits.length() < minDigits) {
			digits.insert(0, '0');
		}
		return prefix + digits;
	}
}
