/*
 * Holds one TV asset's series id, schedule type, optional season object, nDVR flag and metadata
 * reference. The mapper constructor reads these from a response through ResponseDataMapper, turns
 * a season URI into a season ItvCommonObject and keeps only the metadata id. getMetadataObject
 * later builds the episode or movie object from that id and caches it. The Parcel support writes
 * and reads the fields in one fixed order and passes the two CommonInfo objects as nested
 * Parcelables.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvAssetUnit;

import org.json.JSONObject;

/** The default implementation of {@link TvAssetUnit} */
public class TvAssetImpl implements TvAssetUnit, Parcelable {

    @NonNull private final String mSeriesId;
    @NonNull private final ScheduleType mScheduleType;

    @Nullable private final CommonInfo mSeasonObject;
    /**
     * Not final, because getMetadataObject fills it on the first call and keeps it for later
     * calls.
     */
    @Nullable private CommonInfo mMetadataObject;
    private final boolean mNdvrEnabled;
    /**
     * The id used to build the metadata URI lazily. Only the mapper and Parcel constructors set
     * it.
     */
    private String mMetadataId;

    public TvAssetImpl(@NonNull TvAssetUnit tvAsset) {
        mSeriesId = tvAsset.getSeriesId();
        mScheduleType = tvAsset.getScheduleType();
        mSeasonObject = tvAsset.getSeasonObject();
        mMetadataObject = tvAsset.getMetadataObject();
        mNdvrEnabled = tvAsset.isNdvrEnabled();
    }

    public TvAssetImpl(@NonNull ResponseDataMapper dataMapper, @NonNull ItvJSONParser<?> parser, @NonNull JSONObject response) {
        // The series id is read only for episodic assets; otherwise it stays empty even if the
        // response carries one.
        if(dataMapper.valueFor(parser, response, "TvAssetUnit.episodic", false)) {
            mSeriesId = dataMapper.valueFor(parser, response, "TvAssetUnit.series_id", "");
        } else {
            mSeriesId = "";
        }
        mScheduleType = ScheduleType.from(dataMapper.valueFor(parser, response, "TvAssetUnit.schedule_type", ""));
        String seasonUri = dataMapper.valueFor(parser, response, "TvAssetUnit.season_uri", "");
        // An empty or missing season URI leaves the season object null.
        if (!seasonUri.isEmpty()) {
            mSeasonObject = new ItvCommonObject(ItvObjectType.SEASON);
            mSeasonObject.setUri(seasonUri);
        } else {
            mSeasonObject = null;
        }
        // nDVR falls back to true when the response lacks the key.
        mNdvrEnabled = dataMapper.valueFor(parser, response, "TvAssetUnit.ndvr_enabled", true);
        mMetadataId = dataMapper.valueFor(parser, response, "TvAssetUnit.metadata_id", "");
    }

    protected TvAssetImpl(Parcel in) {
        mSeriesId = in.readString();
        mScheduleType = ScheduleType.values()[in.readInt()];
        // Nested objects are read with the CommonInfoImpl class loader, and a null written by
        // writeParcelable reads back as null.
        mSeasonObject = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mMetadataId = in.readString();
        mMetadataObject = in.readParcelable(CommonInfoImpl.class.getClassLoader());
        mNdvrEnabled = in.readByte() != 0;
    }

    @NonNull @Override public String getSeriesId() { return mSeriesId; }

    @NonNull @Override public ScheduleType getScheduleType() { return mScheduleType; }

    @Nullable @Override public CommonInfo getSeasonObject() { return mSeasonObject; }

    @Override public boolean isNdvrEnabled() { return mNdvrEnabled; }

    @Nullable @Override public CommonInfo getMetadataObject() {
        // Built only when nothing is cached and the edge API level is 4 or more; below that a
        // missing object stays null. For example, metadata id 42 on a series schedule gives
        // /api/content/item/episode/42, and on any other schedule /api/content/item/movie/42.
        if (mMetadataObject == null && ItvEdgeManager.getApiLevel() >= 4) {
            if (mScheduleType.isSeries()) {
                mMetadataObject = new ItvCommonObject(ItvObjectType.EPISODE);
                mMetadataObject.setUri("/api/content/item/episode/" + mMetadataId);
            } else {
                mMetadataObject = new ItvCommonObject(ItvObjectType.MOVIE);
                mMetadataObject.setUri("/api/content/item/movie/" + mMetadataId);
            }
        }
        return mMetadataObject;
    }

    @Override public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSeriesId);
        // The schedule type is stored by ordinal, so the reader and the writer need the same
        // ScheduleType constant order.
        dest.writeInt(mScheduleType.ordinal());
        // The cast requires each non-null CommonInfo to implement Parcelable, or a
        // ClassCastException is thrown.
        dest.writeParcelable((Parcelable) mSeasonObject, flags);
        dest.writeString(mMetadataId);
        dest.writeParcelable((Parcelable) mMetadataObject, flags);
        dest.writeByte((byte) (mNdvrEnabled ? 1 : 0));
    }

    public static final Creator<TvAssetImpl> CREATOR = new Creator<TvAssetImpl>() {
        @Override
        public TvAssetImpl createFromParcel(Parcel in) {
            return new TvAssetImpl(in);
        }

        @Override
        public TvAssetImpl[] newArray(int size) {
            return new TvAssetImpl[size];
        }
    };

}
