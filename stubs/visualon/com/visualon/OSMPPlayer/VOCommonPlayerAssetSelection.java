/*
 * Stand-in for the VisualOn OSMP player SDK (com.visualon.*), which no package registry serves.
 * It holds only the types and members that HlsPlayer and CasIdProvider use. It does no decoding
 * or drawing.
 */
package com.visualon.OSMPPlayer;

/**
 * Audio and subtitle tracks of the open stream.
 */
public interface VOCommonPlayerAssetSelection {

    int getAudioCount();

    VOOSMPAssetProperty getAudioProperty(int index);

    int getSubtitleCount();

    VOOSMPAssetProperty getSubtitleProperty(int index);

    /**
     * The tracks in use; never null.
     */
    VOOSMPAssetIndex getPlayingAsset();

    VOOSMPType.VO_OSMP_RETURN_CODE selectAudio(int index);

    VOOSMPType.VO_OSMP_RETURN_CODE selectSubtitle(int index);

    /**
     * Applies the tracks selected since the last commit.
     */
    VOOSMPType.VO_OSMP_RETURN_CODE commitSelection();

    /**
     * The properties of one track. Value 1, when there is one, is its language or name.
     */
    interface VOOSMPAssetProperty {
        int getPropertyCount();

        Object getValue(int index);
    }

    /**
     * Indexes of the tracks in use, -1 for none.
     */
    interface VOOSMPAssetIndex {
        int getAudioIndex();

        int getSubtitleIndex();
    }
}
