package com.vallenex.android.interfaces;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.vallenex.android.utils.ItvLog;

/**
 * This Interface represents all PlayableResource object properties
 */
public interface PlayableResource extends Parcelable {


    /**
     * The first group of keys is for entries in a list of resources, the last two for a single
     * resource.
     */
    String MULTIPLE_RESOURCES_ENCRYPTION = "PlayableResource.resource_encryption";
    String MULTIPLE_RESOURCES_PLAYBACK_URL = "PlayableResource.resource_playback_url";
    String MULTIPLE_RESOURCES_PROTOCOL = "PlayableResource.resource_protocol";
    String RESOURCES_ANALYTICS_SUB_OBJECT_ID = "PlayableResource.resource_analytics_sub_object_id";

    String SINGLE_RESOURCE_PLAYBACK_URL = "PlayableResource.playback_url";
    String SINGLE_RESOURCE_ENCRYPTED = "PlayableResource.resource_encrypted";



    /**
     * check if Playback url present
     *
     * @return true for present, false otherwise
     */
    boolean hasPlaybackUrl();

    /**
     * Specifies whether or not the resource is encrypted
     *
     * @return true if a resource is encrypted, false otherwise
     */
    boolean isEncrypted();

    /**
     * Return the encryption value of the PlayableResource from the response (if provided)
     *
     * @return If a resource has a value for <i>encrypted</i>, that value will be returned, otherwise {@code null} will be returned
     */
    Boolean getEncrypted();

    /**
     * Get playback url value
     *
     * @return playback url
     */
    String getPlaybackUrl();

    String getAnalyticsSubObjectId();

    /**
     * Get the playback protocol
     *
     * @return the protocol of this resource
     */
    Protocol getPlayableProtocol();

    String getEncryptionType();

    /**
     * Several protocols share a MIME type (IGMP, IGMPv3 and UNKNOWN; DASH and DASH_PASEO). The
     * MIME type alone cannot be mapped back to a protocol.
     */
    enum Protocol {
        RTSP("application/x-rtsp"),
        HLS("application/x-mpegurl"),
        DASH("application/dash+xml"),
        IGMP("application/octet-stream"),
        IGMPv3("application/octet-stream"),
        DASH_PASEO("application/dash+xml"),
        UNKNOWN("application/octet-stream");
        private static final String TAG = "PlayableResource.Protocol";

        private final String mimeType;

        Protocol(String mimeType) {
            this.mimeType = mimeType;
        }

        /**
         * Matches the exact, case-sensitive constant name, so "hls" is logged and gives UNKNOWN. A
         * null name makes valueOf throw NullPointerException, which is not caught here.
         */
        public static Protocol from(String name) {
            try {
                return valueOf(name);
            } catch (IllegalArgumentException e) {
                ItvLog.e(TAG, "Unknown value for Protocol: " + name);
            }
            return UNKNOWN;
        }

        /**
         * Never null: every constant passes a literal.
         */
        @NonNull
        public String getMimeType() {
            return mimeType;
        }
    }
}
