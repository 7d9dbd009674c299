/*
 * Holds a title's genres as one display string and carries it across processes as that single
 * string. The no-argument constructor starts it as "", the copy constructor takes the other unit's
 * getGenre, and the Parcel constructor reads back the one string writeToParcel writes.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.interfaces.GenreUnit;

/**
 * Genre of a title as one display string. Built empty and filled by GenreFactory.
 */
public class GenreImpl implements GenreUnit {
	private String mGenre;

	public static final Parcelable.Creator<GenreImpl> CREATOR = new Parcelable.Creator<GenreImpl>() {
		@Override
		public GenreImpl createFromParcel(Parcel in) {
			return new GenreImpl(in);
		}

		@Override
		public GenreImpl[] newArray(int size) {
			return new GenreImpl[size];
		}
	};

	public GenreImpl() {
		mGenre = "";
	}

	public GenreImpl(GenreUnit impl) {
		// Takes whatever the other unit returns, so a null genre stays null here.
		mGenre = impl.getGenre();
	}

	protected GenreImpl(Parcel in) {
		mGenre = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mGenre);
	}

	@Override
	public String getGenre() {
		return mGenre;
	}

	@Override
	public void setGenre(String genre) {
		mGenre = genre;
	}
}
