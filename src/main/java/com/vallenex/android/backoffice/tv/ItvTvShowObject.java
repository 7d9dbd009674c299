package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;

import org.json.JSONObject;

/**
 * Represents a TV show: the details of a show and the programs it can be watched from, read the
 * same way as a movie's.
 */
public class ItvTvShowObject extends ItvTvMovieObject {

    public ItvTvShowObject(ItvJSONParser<?> parser, JSONObject jsonObject) {
        super(parser, jsonObject);
    }

    protected ItvTvShowObject(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ItvTvShowObject> CREATOR = new Parcelable.Creator<ItvTvShowObject>() {
        @Override
        public ItvTvShowObject createFromParcel(Parcel in) {
            return new ItvTvShowObject(in);
        }

        @Override
        public ItvTvShowObject[] newArray(int size) {
            return new ItvTvShowObject[size];
        }
    };
}
