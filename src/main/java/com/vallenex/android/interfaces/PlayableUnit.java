/*
 * Declares the parcelable playback contract of a playable item: its id, duration, bookmark
 * position and watched state, trickplay and end-credits limits, and its playback resources.
 * Resources are exposed as a full list, a default one, or one chosen by protocol plus an
 * encryption preference. Per-platform denial is checked through the DeniedPlatform enum, which
 * maps a screen type to a platform.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

import androidx.annotation.IntDef;

import com.vallenex.android.constants.ItvScreenType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

/**
 * This Interface represents all Playable object properties.
 */
public interface PlayableUnit extends Parcelable {
    String BOOKMARK_POSITION = "PlayableUnit.position";
    String BOOKMARK_POSITION_NEW = "PlayableUnit.bookmark_position";
    String IS_WATCHED = "PlayableUnit.is_watched";
    String PLAYABLE_ID = "PlayableUnit.playable_id";
    String TRICKPLAY_ALLOWED = "PlayableUnit.trickplay_allowed";
    String END_CREDITS_LIMIT = "PlayableUnit.end_credits_limit";
    String ANALYTICS_OBJECT_ID = "PlayableUnit.analytics_object_id";

    String MULTIPLE_RESOURCES = "PlayableUnit.multiple_playback_resources";
    String DENIED_PLATFORMS = "PlayableUnit.denied_platforms";

    /**
     * Encryption preference values passed to getPlayableResource: ENCRYPTED is 1, CLEAR is 2 and
     * PREFER_ENCRYPTED is 3.
     */
    int CLEAR = 2;
    int ENCRYPTED = 1;
    int PREFER_ENCRYPTED = 3;

    @IntDef({CLEAR, ENCRYPTED, PREFER_ENCRYPTED})
    @Retention(RetentionPolicy.SOURCE)
    @interface Encryption {
    }

    boolean isBookmarkSupported();

    String getPlayableId();

    boolean isPlaybackDenied(DeniedPlatform platform);

    boolean isPlayableDirectly();

    int getDuration();

    int getPosition();

    void setPosition(int position);

    boolean isWatched();

    void setIsWatched(boolean watched);

    boolean isTrickplayAllowed();

    int getEndCreditsDuration();

    boolean isTechnicallyPlayable();

    String getAnalyticsObjectId();

    ArrayList<PlayableResource> getMultiplePlayableResources();

    PlayableResource getDefaultPlayableResource();

    /**
     * The encryption argument is restricted by the Encryption annotation to one of CLEAR,
     * ENCRYPTED or PREFER_ENCRYPTED.
     */
    PlayableResource getPlayableResource(PlayableResource.Protocol protocol, @Encryption int encryption);

    /**
     * Narrows the return type to Playable, so a clone carries the full Playable interface.
     */
    Playable clone();

    void setPlayable(Playable playable);

    enum DeniedPlatform {
        cloud_client,
        phone,
        STB,
        tablet;

        /**
         * IPAD and ANDROID_TABLET map to tablet, IPHONE and ANDROID_PHONE to phone, and STB to
         * STB; any other screen type returns null. A null screenType throws NullPointerException
         * at the switch.
         */
        public static DeniedPlatform getByScreenType(ItvScreenType screenType){
            DeniedPlatform deniedPlatform = null;
            switch (screenType){
                case IPAD:
                case ANDROID_TABLET:
                    deniedPlatform = tablet;
                    break;
                case IPHONE:
                case ANDROID_PHONE:
                    deniedPlatform = phone;
                    break;
                case STB:
                    deniedPlatform = STB;
                    break;
            }
            return deniedPlatform;
        }
    }
}
