/*
 * Describes one recorder unit: its running state, whether it is the network DVR, whether PVR is
 * enabled, its two device ids and its name. It can be built from a bare name, which gives a
 * running state and empty ids, copied from another RecorderUnit, or filled from a response through
 * ResponseDataMapper. It has no Parcel support.
 */
package com.vallenex.android.interfaces.impl;

import androidx.annotation.NonNull;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.RecorderUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;

import org.json.JSONObject;

/** The default implementation of {@link RecorderUnit} */
public class RecorderImpl implements RecorderUnit {

    private final DvrState mState;

    private final boolean mNDVR;
    private final boolean mPVREnabled;
    @NonNull private final String mRSDeviceId;
    @NonNull private final String mXtvDeviceId;
    @NonNull private final String mName;

    public RecorderImpl(@NonNull String name) {
        mState = DvrState.RUNNING;
        mNDVR = false;
        mPVREnabled = false;
        mRSDeviceId = "";
        mXtvDeviceId = "";
        mName = name;
    }

    public RecorderImpl(@NonNull RecorderUnit recorder) {
        // Only the running bit survives the copy, so any source that is not running becomes
        // NOTRESPONDING.
        mState = recorder.isRunning()? DvrState.RUNNING : DvrState.NOTRESPONDING;
        mNDVR = recorder.isNDVR();
        mPVREnabled = recorder.isPVREnabled();
        mRSDeviceId = recorder.getRSDeviceId();
        mXtvDeviceId = recorder.getXtvDeviceId();
        mName = recorder.getName();
    }

    public RecorderImpl(@NonNull ResponseDataMapper dataMapper, @NonNull ItvJSONParser<?> parser, @NonNull JSONObject response) {
        // DvrState.valueOf throws IllegalArgumentException when the mapped string names no
        // constant, and a missing key gives NOTRESPONDING.
        mState = DvrState.valueOf(dataMapper.valueFor(parser, response, "RecorderUnit.state", "NOTRESPONDING"));
        mName = dataMapper.valueFor(parser, response, "RecorderUnit.name", "");
        // The network DVR is recognised only by the exact name "Network DVR".
        mNDVR = mName.equals("Network DVR");
        if (!mNDVR) {
            mPVREnabled = dataMapper.valueFor(parser, response, "RecorderUnit.pvr_enabled", false);
            // Joins ip and port with a colon: ip "a" and port "9" give "a:9", and with both keys
            // missing the id is just ":".
            mRSDeviceId = dataMapper.valueFor(parser, response, "RecorderUnit.ip", "")
                    + ":" + dataMapper.valueFor(parser, response, "RecorderUnit.port", "");
        } else {
            mPVREnabled = false;
            // A network DVR is not read for ip or port, so its name doubles as its device id and
            // PVR stays off.
            mRSDeviceId = mName;
        }
        // Falls back to the RS device id when the response has no xtv device id.
        mXtvDeviceId = dataMapper.valueFor(parser, response, "RecorderUnit.xtv_device_id", mRSDeviceId);
    }

    @Override public boolean isRunning() { return mState == DvrState.RUNNING; }

    @Override public boolean isNDVR() { return mNDVR; }

    @Override public boolean isPVREnabled() { return mPVREnabled; }

    @NonNull @Override public String getRSDeviceId() { return mRSDeviceId; }

    @NonNull @Override public String getXtvDeviceId() { return mXtvDeviceId; }

    @NonNull @Override public String getName() { return mName; }

}
