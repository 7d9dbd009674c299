package com.vallenex.android.interfaces;

/**
 * This Interface represents all Recorder object unit properties
 */
public interface RecorderUnit {
    String IP = "RecorderUnit.ip";
    String PORT = "RecorderUnit.port";
    String NAME = "RecorderUnit.name";
    String STATE = "RecorderUnit.state";
    String PVR_ENABLED = "RecorderUnit.pvr_enabled";
    String XTV_DEVICE_ID = "RecorderUnit.xtv_device_id";
    /**
     * Unlike the dotted keys above, these are plain names without the "RecorderUnit." prefix.
     */
    String NDVR_NAME = "Network DVR";
    String WHDVR_NAME = "WHDVR";

    /**
     * Return device name
     * @return name string
     */
    String getName();

    String getRSDeviceId();

    /**
     * Get xtv device id
     * @return - xtv device id
     */
    String getXtvDeviceId();

    boolean isRunning();

    boolean isNDVR();

    /**
     * Whether DVR is ready to use
     */
    boolean isPVREnabled();

    /**
     * UNKNOWN covers the case where the state has not been determined as running or not
     * responding.
     */
    enum DvrState {
        UNKNOWN,
        RUNNING,
        NOTRESPONDING;
    }
}
