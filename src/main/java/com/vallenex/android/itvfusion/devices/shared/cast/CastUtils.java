package com.vallenex.android.itvfusion.devices.shared.cast;

import android.os.Bundle;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;

/**
 * Helpers for passing cast media between screens.
 */
public class CastUtils {

    private static final String KEY_CONTENT_ID = "content-id";
    private static final String KEY_CONTENT_TYPE = "content-type";
    private static final String KEY_STREAM_TYPE = "stream-type";
    private static final String KEY_STREAM_DURATION = "stream-duration";
    private static final String KEY_MEDIA_TYPE = "media-type";
    private static final String KEY_IMAGES = "images";
    private static final String KEY_CUSTOM_DATA = "custom-data";

    private CastUtils() {
    }

    /**
     * Copies a MediaInfo into a Bundle: content id and type, stream type and duration, the
     * metadata's media type, strings and image urls, and the custom data as a JSON string.
     * Returns null for a null MediaInfo.
     */
    public static Bundle mediaInfoToBundle(MediaInfo info) {
        if (info == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        bundle.putString(KEY_CONTENT_ID, info.getContentId());
        bundle.putString(KEY_CONTENT_TYPE, info.getContentType());
        bundle.putInt(KEY_STREAM_TYPE, info.getStreamType());
        bundle.putLong(KEY_STREAM_DURATION, info.getStreamDuration());

        MediaMetadata metadata = info.getMetadata();
        if (metadata != null) {
            bundle.putInt(KEY_MEDIA_TYPE, metadata.getMediaType());
            for (String key : new String[]{MediaMetadata.KEY_TITLE, MediaMetadata.KEY_SUBTITLE, MediaMetadata.KEY_STUDIO}) {
                bundle.putString(key, metadata.getString(key));
            }
            ArrayList<String> images = new ArrayList<>();
            for (WebImage image : metadata.getImages()) {
                images.add(image.getUrl().toString());
            }
            bundle.putStringArrayList(KEY_IMAGES, images);
        }

        if (info.getCustomData() != null) {
            bundle.putString(KEY_CUSTOM_DATA, info.getCustomData().toString());
        }
        return bundle;
    }
}
