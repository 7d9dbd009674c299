/*
 * Holds one TV channel's id, call sign, display number, derived integer number, and catch-up and
 * nDVR flags. The mapper constructor reads them from a response through ResponseDataMapper,
 * prefers the dotted channel number and derives the integer number from it. The other constructors
 * copy another TvChannelUnit or read a Parcel. writeToParcel and the Parcel constructor share one
 * field order, so both must change together.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvChannelUnit;

import org.json.JSONObject;

/** The default implementation of {@link TvChannelUnit} */
public class TvChannelImpl implements TvChannelUnit {

    private final int mChannelId;
    @NonNull private final String mCallSign;
    /**
     * Not final, because the mapper constructor may replace an empty dotted number with the plain
     * channel number.
     */
    @NonNull private String mChannelNumber;
    private final int mChannelIntNumber;
    private final boolean mCatchupEnabled;
    private final boolean mNDVREnabled;

    public TvChannelImpl(@NonNull TvChannelUnit channel) {
        mChannelId = channel.getChannelId();
        mCallSign = channel.getCallSign();
        mChannelNumber = channel.getChannelNumber();
        mChannelIntNumber = channel.getChannelIntNumber();
        mCatchupEnabled = channel.isCatchupEnabled();
        mNDVREnabled = channel.isNDVREnabled();
    }

    public TvChannelImpl(@NonNull ResponseDataMapper dataMapper, @NonNull ItvJSONParser<?> parser, @NonNull JSONObject response) {
        // A missing channel id becomes -1.
        mChannelId = dataMapper.valueFor(parser, response, "TvChannelUnit.channel_id", -1);
        mCallSign = dataMapper.valueFor(parser, response, "TvChannelUnit.call_sign", "");
        mChannelNumber = dataMapper.valueFor(parser, response, "TvChannelUnit.channel_dot_number", "");
        // Falls back to the plain channel number only when the dotted form is empty or missing.
        if (mChannelNumber.isEmpty()) {
            mChannelNumber = dataMapper.valueFor(parser, response, "TvChannelUnit.channel_number", "");
        }
        // The integer number is the leading run of digits
        int end = mChannelNumber.length();
        // end starts at the full length, so an all-digit number such as "705" is used whole, while
        // the loop stops at the first non-digit, so "12.3" gives end 2.
        for (int i=0; i< mChannelNumber.length(); i++) {
            char c = mChannelNumber.charAt(i);
            if (c < '0' || c > '9') {
                end = i;
                break;
            }
        }
        // An empty number, or one that starts with a non-digit, has end 0 and maps to -1, as "HD5"
        // does; otherwise "12.3" gives 12.
        mChannelIntNumber = end == 0 ? -1 : Integer.valueOf(mChannelNumber.substring(0, end));
        mCatchupEnabled = dataMapper.valueFor(parser, response, "TvChannelUnit.catchup_enabled", false);
        mNDVREnabled = dataMapper.valueFor(parser, response, "TvChannelUnit.ndvr_enabled", false);
    }

    public TvChannelImpl(Parcel in) {
        mChannelId = in.readInt();
        mCallSign = in.readString();
        mChannelNumber = in.readString();
        // The integer number is read back as it was stored, not derived again from the string.
        mChannelIntNumber = in.readInt();
        mCatchupEnabled = in.readByte() != 0;
        mNDVREnabled = in.readByte() != 0;
    }

    @Override
    public int getChannelId() { return mChannelId; }

    @NonNull
    @Override
    public String getCallSign() { return mCallSign; }

    @NonNull
    @Override
    public String getChannelNumber() { return mChannelNumber; }

    @Override
    public int getChannelIntNumber() { return mChannelIntNumber; }

    @Override
    public boolean isCatchupEnabled() {
        return mCatchupEnabled;
    }

    @Override
    public boolean isNDVREnabled() {
        return mNDVREnabled;
    }

    @Override public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor, and the booleans are written as single
        // bytes.
        dest.writeInt(mChannelId);
        dest.writeString(mCallSign);
        dest.writeString(mChannelNumber);
        dest.writeInt(mChannelIntNumber);
        dest.writeByte(mCatchupEnabled ? (byte)1 : (byte)0);
        dest.writeByte(mNDVREnabled ? (byte)1 : (byte)0);
    }

    public static final Parcelable.Creator<TvChannelImpl> CREATOR = new Parcelable.Creator<TvChannelImpl>() {
        @Override
        public TvChannelImpl createFromParcel(Parcel in) {
            return new TvChannelImpl(in);
        }

        @Override
        public TvChannelImpl[] newArray(int size) {
            return new TvChannelImpl[size];
        }
    };

}
