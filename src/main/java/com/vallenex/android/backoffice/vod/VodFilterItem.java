/*
 * Represents one VOD filter value: an id, a display name and a count of matching VODs, built from
 * server JSON, from a storefront filter stripe, or from a Parcel. equals and hashCode use only the
 * id, so name and count play no part in identity. A count of -1 stands for unknown.
 */
package com.vallenex.android.backoffice.vod;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item of the VOD filter.
 */
public class VodFilterItem implements Parcelable, Comparable<VodFilterItem> {
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String MATCHING_VOD_COUNT = "matchingVods";

    private long id;
    private String name;
    private int matchingVodCount;

    /**
     * Only a filter stripe whose type is FILTER yields an item. Its children string is parsed as
     * the id, so non-numeric text throws NumberFormatException, and the count is set to -1. Any
     * other object or stripe type gives null.
     */
    @Nullable
    public static VodFilterItem forStripe(Object stripe) {
        if (stripe instanceof VodStorefrontManager.VodStorefrontFilterStripe) {
            VodStorefrontManager.VodStorefrontFilterStripe filterStripe =
                    (VodStorefrontManager.VodStorefrontFilterStripe) stripe;
            switch (filterStripe.getStripeType()) {
                case FILTER:
                    return new VodFilterItem(
                            Long.valueOf(filterStripe.getChildren()),
                            filterStripe.getTitle(),
                            -1);
            }
        }
        return null;
    }

    public VodFilterItem(long id, String name, int matchingVodCount) {
        this.id = id;
        this.name = name;
        this.matchingVodCount = matchingVodCount;
    }

    /**
     * "id" and "name" are required and throw JSONException when absent; a missing "matchingVods"
     * gives -1.
     */
    public VodFilterItem(JSONObject jFilterItem) throws JSONException {
        this.id = jFilterItem.getLong(ID);
        this.name = jFilterItem.getString(NAME);
        this.matchingVodCount = jFilterItem.optInt(MATCHING_VOD_COUNT, -1);
    }

    /**
     * Reads in the exact order writeToParcel writes: long, string, int. Changing one order without
     * the other corrupts the unparcelled items.
     */
    private VodFilterItem(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.matchingVodCount = in.readInt();
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getMatchingVodCount() {
        return matchingVodCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(matchingVodCount);
    }

    public static final Creator<VodFilterItem> CREATOR = new Creator<VodFilterItem>() {
        @Override
        public VodFilterItem createFromParcel(Parcel in) {
            return new VodFilterItem(in);
        }

        @Override
        public VodFilterItem[] newArray(int size) {
            return new VodFilterItem[size];
        }
    };

    /**
     * Items with the same id are equal even when their names or counts differ, so collections
     * using equals treat them as one filter.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        return (obj instanceof VodFilterItem) && (((VodFilterItem) obj).getId() == getId());
    }

    @Override
    public int hashCode() {
        // Long's hash folds the 64-bit id into an int, so two different ids can share a hash.
        return Long.valueOf(getId()).hashCode();
    }

    @Override
    public int compareTo(@NonNull VodFilterItem o) {
        return this.hashCode() - o.hashCode();
    }
}
