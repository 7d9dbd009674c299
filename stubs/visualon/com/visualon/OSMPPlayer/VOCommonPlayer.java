/*
 * Stand-in for the VisualOn OSMP player SDK (com.visualon.*), which no package registry serves.
 * It holds only the types and members that HlsPlayer and CasIdProvider use. It does no decoding
 * or drawing.
 */
package com.visualon.OSMPPlayer;

import android.view.SurfaceView;

/**
 * The player. Every event goes to the listener set with setOnEventListener, on the main thread.
 */
public interface VOCommonPlayer extends VOCommonPlayerAssetSelection {

    VOOSMPType.VO_OSMP_RETURN_CODE init(VOOSMPType.VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam param);

    /**
     * The listener stays set across close() and open(); destroy() drops it.
     */
    VOOSMPType.VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener);

    VOOSMPType.VO_OSMP_RETURN_CODE setDeviceCapabilityByFile(String path);

    VOOSMPType.VO_OSMP_RETURN_CODE setDRMLibrary(String libraryName, String apiName);

    VOOSMPType.VO_OSMP_RETURN_CODE setDRMFilePath(String path);

    VOOSMPType.VO_OSMP_RETURN_CODE setDRMVerificationInfo(VOOSMPVerificationInfo info);

    VOOSMPType.VO_OSMP_RETURN_CODE setLicenseContent(byte[] content);

    VOOSMPType.VO_OSMP_RETURN_CODE setPreAgreedLicense(String license);

    VOOSMPType.VO_OSMP_RETURN_CODE setInitialBufferingTime(int time);

    VOOSMPType.VO_OSMP_RETURN_CODE setPlaybackBufferingTime(int time);

    VOOSMPType.VO_OSMP_RETURN_CODE setMaxBufferingTime(int time);

    VOOSMPType.VO_OSMP_RETURN_CODE setPreferredAudioLanguage(String[] languages);

    VOOSMPType.VO_OSMP_RETURN_CODE setPreferredSubtitleLanguage(String[] languages);

    VOOSMPType.VO_OSMP_RETURN_CODE addConfiguration(String configuration);

    String getVersion(VOOSMPType.VO_OSMP_MODULE_TYPE module);

    /**
     * The view to render on; null detaches it.
     */
    VOOSMPType.VO_OSMP_RETURN_CODE setView(SurfaceView view);

    VOOSMPType.VO_OSMP_RETURN_CODE setSurfaceChangeFinished();

    /**
     * Answers at once; VO_OSMP_SRC_CB_OPEN_FINISHED follows, with param1 the result.
     */
    VOOSMPType.VO_OSMP_RETURN_CODE open(String url, VOOSMPType.VO_OSMP_SRC_FLAG flag, VOOSMPType.VO_OSMP_SRC_FORMAT format, VOOSMPOpenParam param);

    VOOSMPType.VO_OSMP_RETURN_CODE start();

    VOOSMPType.VO_OSMP_RETURN_CODE pause();

    VOOSMPType.VO_OSMP_RETURN_CODE stop();

    /**
     * Closes the stream; the same player can open another.
     */
    VOOSMPType.VO_OSMP_RETURN_CODE close();

    VOOSMPType.VO_OSMP_RETURN_CODE destroy();

    VOOSMPType.VO_OSMP_STATE getPlayerState();

    /**
     * Milliseconds, as all positions and durations here.
     */
    long getPosition();

    long getMinPosition();

    long getMaxPosition();

    long getDuration();

    /**
     * Seeks; VO_OSMP_CB_SEEK_COMPLETE follows.
     */
    long setPosition(long position);

    VOOSMPType.VO_OSMP_RETURN_CODE enableSubtitle(boolean enable);
}
