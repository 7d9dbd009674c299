package com.vallenex.android.backoffice.tv;

import android.os.Parcel;

import com.vallenex.android.ItvJSONParser;

import org.json.JSONObject;

/**
 * Browse item of a TV show. A show item carries the same common and parental data as a movie
 * item, so it is one.
 */
public class ItvTvShowItemObject extends ItvTvMovieItemObject {

	public ItvTvShowItemObject(ItvJSONParser<?> parser, JSONObject jsonObject) {
		super(parser, jsonObject);
	}

	public ItvTvShowItemObject(Parcel source) {
		super(source);
	}

	public static final Creator<ItvTvShowItemObject> CREATOR = new Creator<ItvTvShowItemObject>() {

		@Override
		public ItvTvShowItemObject createFromParcel(Parcel source) {
			return new ItvTvShowItemObject(source);
		}

		@Override
		public ItvTvShowItemObject[] newArray(int size) {
			return new ItvTvShowItemObject[size];
		}
	};
}
