/*
 * Holds the price, the free and purchased flags, the rent time, the due date and the playable id
 * of one purchasable unit as immutable fields. Instances come from copying another
 * PurchasableUnit, from a response read key by key through ResponseDataMapper, or from a Parcel
 * through CREATOR. writeToParcel and the Parcel constructor use the same field order, with each
 * boolean stored as one byte.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.PurchasableUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONObject;

public class PurchasableImpl implements PurchasableUnit, Parcelable {

    private final double mPrice;
    private final boolean mFree;
    private final boolean mPurchased;
    private final int mRentTime;
    private final long mDueDate;
    @NonNull private final String mPlayableId;

    public PurchasableImpl(@NonNull PurchasableUnit purchasable) {
        mPrice = purchasable.getPrice();
        // The free flag is copied as the source reports it rather than derived from the price,
        // unlike in the mapper constructor.
        mFree = purchasable.isFree();
        mPurchased = purchasable.isPurchased();
        mRentTime = purchasable.getRentTime();
        mDueDate = purchasable.getDueDate();
        mPlayableId = purchasable.getPlayableId();
    }

    public PurchasableImpl(@NonNull ResponseDataMapper dataMapper, @NonNull ItvJSONParser<?> parser, @NonNull JSONObject response) {
        // The price fallback is 0.0, so a response without a price gives a free unit.
        mPrice = dataMapper.valueFor(parser, response, "PurchasableUnit.price", 0.0).doubleValue();
        // Free is derived, not read: a price of 0.0 gives true, and a price of 4.99 gives false.
        mFree = mPrice == 0;
        mPurchased = dataMapper.valueFor(parser, response, "PurchasableUnit.purchased", false);
        mRentTime = dataMapper.valueFor(parser, response, "PurchasableUnit.rent_time", 0);
        // Rent time and due date fall back to 0 when their keys are absent.
        mDueDate = dataMapper.valueFor(parser, response, "PurchasableUnit.due_date", 0L);
        mPlayableId = dataMapper.valueFor(parser, response, "PurchasableUnit.playable_id", "");
    }

    protected PurchasableImpl(@NonNull Parcel in) {
        mPrice = in.readDouble();
        // Booleans are read back from single bytes, where any nonzero byte is true.
        mFree = in.readByte() != 0;
        mPurchased = in.readByte() != 0;
        mRentTime = in.readInt();
        mDueDate = in.readLong();
        mPlayableId = in.readString();
    }

    public double getPrice() { return mPrice; }

    public boolean isFree() { return mFree;}

    @Override public boolean isPurchased() { return mPurchased; }

    public int getRentTime() { return mRentTime; }

    public long getDueDate() {  return mDueDate; }

    @NonNull public String getPlayableId() { return mPlayableId; }

    @Override public int describeContents() { return 0; }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The order must match the Parcel constructor: price, free, purchased, rent time, due
        // date, playable id.
        dest.writeDouble(mPrice);
        dest.writeByte((byte) (mFree ? 1 : 0));
        dest.writeByte((byte) (mPurchased ? 1 : 0));
        dest.writeInt(mRentTime);
        dest.writeLong(mDueDate);
        dest.writeString(mPlayableId);
    }

    public static final Creator<PurchasableImpl> CREATOR = new Creator<PurchasableImpl>() {
        @Override
        @NonNull public PurchasableImpl createFromParcel(@NonNull Parcel in) {
            return new PurchasableImpl(in);
        }

        @Override
        @NonNull public PurchasableImpl[] newArray(int size) {
            return new PurchasableImpl[size];
        }
    };

}
