/*
 * Immutable pair of a channel id and a start time that implements
 * MultipleAvailableSources.MainSource and can be passed through a Parcel. Instances come from
 * another MainSource, from the two raw values within this package, or from a Parcel through
 * CREATOR.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.interfaces.MultipleAvailableSources;

/**
 * Immutable structure class
 *
 */
class MainSourceImpl implements MultipleAvailableSources.MainSource, Parcelable {
    
    private final int mChannelId;
    private final long mStartDateTime;

    /**
     * Copies the two primitive values at construction, so later changes to the source are not seen
     * here.
     */
    public MainSourceImpl(MultipleAvailableSources.MainSource mainSource) {
	mChannelId = mainSource.getChannelId();
	mStartDateTime = mainSource.getStartDateTime();
    }
    
    MainSourceImpl(int channelId, long startDateTime) {
	mChannelId = channelId;
	mStartDateTime = startDateTime;
    }
    
    /**
     * Reads the int and then the long, mirroring writeToParcel; changing one order without the
     * other mixes up the values.
     */
    private MainSourceImpl(Parcel in) {
	mChannelId = in.readInt();
	mStartDateTime = in.readLong();
    }

    @Override
    public int getChannelId() {
	return mChannelId;
    }

    @Override
    public long getStartDateTime() {
	return mStartDateTime;
    }

    @Override
    public int describeContents() {
	return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
	dest.writeInt(mChannelId);
	dest.writeLong(mStartDateTime);
    }

    public static final Parcelable.Creator<MainSourceImpl> CREATOR = new Parcelable.Creator<MainSourceImpl>() {
	@Override
	public MainSourceImpl createFromParcel(Parcel in) {
	    return new MainSourceImpl(in);
	}

	@Override
	public MainSourceImpl[] newArray(int size) {
	    return new MainSourceImpl[size];
	}
    };
}
