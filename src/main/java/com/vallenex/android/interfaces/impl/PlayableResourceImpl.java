/*
 * Holds one immutable playable resource: its protocol, playback URL, analytics sub-object id,
 * encryption type and an optional encrypted flag. It can be built from explicit values, from a
 * response read key by key through ResponseDataMapper, or from a Parcel through CREATOR.
 * writeToParcel and the private Parcel constructor read and write the same fields in the same
 * order, with the nullable flag packed into one byte. When no encrypted flag is known, isEncrypted
 * decides from the protocol and from whether ItvEdgeManager has the matching server value set.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONObject;

/** The default implementation of {@link PlayableResource} */
public class PlayableResourceImpl implements PlayableResource {

    private final Protocol mProtocol;

    /**
     * Null means the flag is unknown, and isEncrypted then falls back to the edge manager settings
     * instead of this value.
     */
    @Nullable private final Boolean mEncrypted;
    @NonNull  private final String mPlaybackUrl;
    @Nullable private final String mAnalyticsSubobjectId;
    @Nullable private final String mEncryptionType;

    public PlayableResourceImpl(@Nullable Boolean encrypted, @NonNull Protocol protocol, @NonNull String playbackUrl, @Nullable String analyticsSubobjectId, @Nullable String encryptionType) {
        mEncrypted = encrypted;
        mProtocol = protocol;
        mPlaybackUrl = playbackUrl;
        mAnalyticsSubobjectId = analyticsSubobjectId;
        mEncryptionType = encryptionType;
    }

    /**
     * Each key is looked up through the data mapper with a fallback, so missing text values become
     * "" or "None" here.
     */
    PlayableResourceImpl(@NonNull ResponseDataMapper dataMapper, @NonNull ItvJSONParser<?> parser, @NonNull JSONObject response) {
        mProtocol = Protocol.from(dataMapper.valueFor(parser, response, "PlayableResource.resource_protocol", ""));
        // The flag is set only when the key exists, so a missing encryption key stays null rather
        // than false; any value other than "None" counts as encrypted.
        if (dataMapper.has(parser, response, "PlayableResource.resource_encryption")) {
            String encryption = dataMapper.valueFor(parser, response, "PlayableResource.resource_encryption", "None");
            mEncrypted = !encryption.equals("None");
        } else {
            mEncrypted = null;
        }
        mPlaybackUrl = dataMapper.valueFor(parser, response, "PlayableResource.resource_playback_url", "");
        mAnalyticsSubobjectId = dataMapper.valueFor(parser, response, "PlayableResource.resource_analytics_sub_object_id", "");
        mEncryptionType = dataMapper.valueFor(parser, response, "PlayableResource.resource_encryption", "None");
    }

    private PlayableResourceImpl(@NonNull Parcel in) {
        byte bool = in.readByte();
        // Byte.MIN_VALUE is the null marker written by writeToParcel, and any other byte maps
        // nonzero to true and zero to false.
        if (bool == Byte.MIN_VALUE) {
            mEncrypted = null;
        } else {
            mEncrypted = bool != 0;
        }
        // Protocol is stored by ordinal, so the writer and the reader need the same Protocol
        // constant order.
        mProtocol = Protocol.values()[in.readInt()];
        mPlaybackUrl = in.readString();
        mAnalyticsSubobjectId = in.readString();
        mEncryptionType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Packs the three-state flag into one byte: 1 for true, 0 for false, Byte.MIN_VALUE for
        // null. The field order here must match the Parcel constructor.
        dest.writeByte((byte) (mEncrypted != null ? (mEncrypted ? 1 : 0) : Byte.MIN_VALUE));
        dest.writeInt(mProtocol.ordinal());
        dest.writeString(mPlaybackUrl);
        dest.writeString(mAnalyticsSubobjectId);
        dest.writeString(mEncryptionType);
    }

    @NonNull @Override public String getAnalyticsSubObjectId() {
        // Maps a null id, which the public constructor allows, to an empty string to keep the
        // NonNull contract.
        return mAnalyticsSubobjectId == null ? "" : mAnalyticsSubobjectId;
    }

    @NonNull @Override public String getPlaybackUrl() { return mPlaybackUrl; }

    @Override public boolean isEncrypted() {
        if (mEncrypted != null)
            return mEncrypted;

        // With no explicit flag, DASH resources count as encrypted when WIDEVINE_BASE_URL is set,
        // and every other protocol counts as encrypted when CAS_SERVER is set.
        switch (getPlayableProtocol()) {
            case DASH:
                return ItvEdgeManager.WIDEVINE_BASE_URL != null;
            default:
                return ItvEdgeManager.CAS_SERVER != null;
        }
    }

    /** {@inheritDoc} */
    @NonNull
    public Protocol getPlayableProtocol() { return mProtocol; }

    /** {@inheritDoc} */
    public boolean hasPlaybackUrl() { return !mPlaybackUrl.isEmpty(); }

    public Boolean getEncrypted() {
        return mEncrypted;
    }

    public String getEncryptionType() {
        return mEncryptionType;
    }

    @Override public int describeContents() { return 0; }

    public static final Parcelable.Creator<PlayableResourceImpl> CREATOR = new Parcelable.Creator<PlayableResourceImpl>() {
        @NonNull
        @Override
        public PlayableResourceImpl createFromParcel(@NonNull Parcel in) {
            return new PlayableResourceImpl(in);
        }

        @NonNull
        @Override
        public PlayableResourceImpl[] newArray(int size) {
            return new PlayableResourceImpl[size];
        }
    };
}
