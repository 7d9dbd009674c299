/*
 * Stand-in for the VisualOn OSMP player SDK (com.visualon.*), which no package registry serves.
 * It holds only the types and members that HlsPlayer and CasIdProvider use. It does no decoding
 * or drawing.
 */
package com.visualon.OSMPPlayer;

/**
 * Receives the player's events, on the main thread.
 */
public interface VOCommonPlayerListener {

    VOOSMPType.VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID id, int param1, int param2, Object obj);

    VOOSMPType.VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID id, int param1, int param2, Object obj);

    enum VO_OSMP_CB_EVENT_ID {
        VO_OSMP_CB_ERROR(1),
        VO_OSMP_CB_PLAY_COMPLETE(2),
        VO_OSMP_CB_SEEK_COMPLETE(3),
        VO_OSMP_CB_VIDEO_SIZE_CHANGED(4),
        VO_OSMP_CB_VIDEO_RENDER_START(5),
        VO_OSMP_CB_AUDIO_RENDER_START(6),
        VO_OSMP_CB_VIDEO_START_BUFFER(7),
        VO_OSMP_CB_VIDEO_STOP_BUFFER(8),
        VO_OSMP_CB_AUDIO_START_BUFFER(9),
        VO_OSMP_CB_AUDIO_STOP_BUFFER(10),
        VO_OSMP_CB_LICENSE_FAIL(11),
        VO_OSMP_CB_CODEC_NOT_SUPPORT(12),
        VO_OSMP_SRC_CB_OPEN_FINISHED(13),
        VO_OSMP_SRC_CB_PROGRAM_CHANGED(14),
        VO_OSMP_SRC_CB_BA_HAPPENED(15),
        VO_OSMP_SRC_CB_CONNECTION_FAIL(16),
        VO_OSMP_SRC_CB_CONNECTION_REJECTED(17),
        VO_OSMP_SRC_CB_DOWNLOAD_FAIL(18),
        VO_OSMP_SRC_CB_DOWNLOAD_FAIL_WAITING_RECOVER(19),
        VO_OSMP_SRC_CB_DOWNLOAD_FAIL_RECOVER_SUCCESS(20),
        VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR(21),
        VO_OSMP_SRC_CB_DRM_FAIL(22),
        VO_OSMP_SRC_CB_DRM_NOT_SECURE(23),
        VO_OSMP_SRC_CB_DRM_AV_OUT_FAIL(24),
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO(25),
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING(26),
        VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR(27);

        private final int value;

        VO_OSMP_CB_EVENT_ID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The stand-in sends no sync events.
     */
    enum VO_OSMP_CB_SYNC_EVENT_ID {
    }

    /**
     * param1 of VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO.
     */
    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT {
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_UNKNOWN(0),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE(1),
        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE(2);

        private final int value;

        VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT(int value) {
            this.value = value;
        }

        /**
         * The constant with this value, or UNKNOWN; never null.
         */
        public static VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT valueOf(int value) {
            for (VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT e : values()) {
                if (e.value == value) {
                    return e;
                }
            }
            return VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_UNKNOWN;
        }
    }

    /**
     * param1 of VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING.
     */
    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT {
        VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_UNKNOWN;

        /**
         * The stand-in knows no warning codes, so every value is UNKNOWN.
         */
        public static VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT valueOf(int value) {
            return VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_UNKNOWN;
        }
    }

    /**
     * param1 of VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR.
     */
    enum VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT {
        VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_UNKNOWN;

        /**
         * The stand-in knows no error codes, so every value is UNKNOWN.
         */
        public static VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT valueOf(int value) {
            return VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_UNKNOWN;
        }
    }

    /**
     * param2 of a media type change.
     */
    enum VO_OSMP_AVAILABLE_TRACK_TYPE {
        VO_OSMP_AVAILABLE_UNKNOWN(-1),
        VO_OSMP_AVAILABLE_PUREAUDIO(0),
        VO_OSMP_AVAILABLE_PUREVIDEO(1),
        VO_OSMP_AVAILABLE_AUDIOVIDEO(2);

        private final int value;

        VO_OSMP_AVAILABLE_TRACK_TYPE(int value) {
            this.value = value;
        }

        /**
         * The constant with this value, or UNKNOWN; never null.
         */
        public static VO_OSMP_AVAILABLE_TRACK_TYPE valueOf(int value) {
            for (VO_OSMP_AVAILABLE_TRACK_TYPE t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            return VO_OSMP_AVAILABLE_UNKNOWN;
        }
    }
}
