/*
 * Holds the list of items in a VOD bundle and its playable, and parcels them so a bundle can be
 * passed between Android components. The JSON constructor sets neither field, so both start null
 * and are filled later through setContents and setPlayable. Unlike the other units, both fields
 * are mutable.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.VodBundleUnit;

import java.util.List;

import org.json.JSONObject;

/**
 * Contents and first playable of a VOD bundle. Nothing is read from the bundle's own JSON: both
 * stay null until VodDataManager sets them from the follow-up requests.
 */
public class VodBundleImpl implements VodBundleUnit {
	private List<CommonInfo> mContents;
	private Playable mPlayable;

	public static final Parcelable.Creator<VodBundleImpl> CREATOR = new Parcelable.Creator<VodBundleImpl>() {
		@Override
		public VodBundleImpl createFromParcel(Parcel in) {
			return new VodBundleImpl(in);
		}

		@Override
		public VodBundleImpl[] newArray(int size) {
			return new VodBundleImpl[size];
		}
	};

	public VodBundleImpl(ResponseDataMapper responseDataMapper, ItvJSONParser<?> jsonParser, JSONObject v) {
	}

	@SuppressWarnings("unchecked")
	protected VodBundleImpl(Parcel in) {
		// The class loader lets the list elements be rebuilt. readArrayList returns a raw list,
		// hence the unchecked suppression. A null list written by writeList reads back as null.
		mContents = in.readArrayList(CommonInfo.class.getClassLoader());
		mPlayable = in.readParcelable(Playable.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The list is written before the playable, the same order the Parcel constructor reads
		// them. A null playable is written as a null marker.
		dest.writeList(mContents);
		dest.writeParcelable(mPlayable, flags);
	}

	@Override
	public List<CommonInfo> getContents() {
		return mContents;
	}

	@Override
	public void setContents(List<CommonInfo> contents) {
		// Stores the caller's list reference itself, so later changes to that list show through
		// getContents.
		mContents = contents;
	}

	@Override
	public Playable getPlayable() {
		return mPlayable;
	}

	@Override
	public void setPlayable(Playable playable) {
		mPlayable = playable;
	}
}
