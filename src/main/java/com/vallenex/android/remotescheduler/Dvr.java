/*
 * Represents a DVR recorder as an ItvObject and forwards every Recorder query to a RecorderUnit
 * created in its constructor. A parsed instance builds that unit from a JSON node, using a
 * response map that links RecorderUnit field paths to property names. A named instance builds its
 * unit from the name alone and has no parser or node. The object's unique ID is the recorder's RS
 * device ID.
 */
package com.vallenex.android.remotescheduler;

import com.vallenex.android.BaseResponseDataMapper;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.interfaces.Recorder;
import com.vallenex.android.interfaces.RecorderUnit;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.impl.RecorderImpl;

import java.util.HashMap;

import org.json.JSONObject;

public class Dvr extends ItvObject implements Recorder {
    /**
     * Shared instance built from the name WHDVR alone, with no parser or JSON node behind it.
     */
    public static final Dvr WHDVR = new Dvr("WHDVR");
    /**
     * Pairs each RecorderUnit field path with the name list it maps to, for example
     * RecorderUnit.ip with rsDeviceIp; every parsed Dvr shares this one mapper.
     */
    private static final ResponseDataMapper RESP_MAPPER = new BaseResponseDataMapper() {

        @Override
        public void initResponseMap(HashMap<String, String[]> respMap) {
            respMap.put("RecorderUnit.xtv_device_id", new String[] { "xtvDeviceId" });
            respMap.put("RecorderUnit.ip", new String[] { "rsDeviceIp" });
            respMap.put("RecorderUnit.port", new String[] { "rsDevicePort" });
            respMap.put("RecorderUnit.pvr_enabled", new String[] { "isPVREnabled" });
            respMap.put("RecorderUnit.name", new String[] { "name" });
            respMap.put("RecorderUnit.state", new String[] { "state" });
        }
    };

    private final RecorderUnit recorder;

    public Dvr(String name) {
        super(null, null);
        recorder = new RecorderImpl(name);
    }

    public Dvr(ItvJSONParser <?> parser, JSONObject node) {
        super(parser, node);
        recorder = new RecorderImpl(RESP_MAPPER, parser, node);
    }
    
    /**
     * Identity comes from the RS device ID, so two Dvr objects with the same device ID have the
     * same unique ID.
     */
    @Override
    protected String getUniqueId() {
        return getRSDeviceId();
    }

    /**
     * This method and the ones below simply return what the wrapped unit reports.
     */
    @Override
    public boolean isRunning() {
        return recorder.isRunning();
    }

    @Override
    public boolean isNDVR() {
        return recorder.isNDVR();
    }

    @Override
    public boolean isPVREnabled() {
        return recorder.isPVREnabled();
    }

    @Override
    public String getRSDeviceId() {
        return recorder.getRSDeviceId();
    }

    @Override
    public String getXtvDeviceId() {
        return recorder.getXtvDeviceId();
    }
    
    @Override
    public String getName() {
        return recorder.getName();
    }
}
