package com.vallenex.android.multiscreen.capabilities;

import com.vallenex.android.multiscreen.ItvScreenDevice.ItvScreenCapability;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONObject;

import java.util.Locale;

public class CapabilityFactory {
    private static final String TAG = CapabilityFactory.class.getSimpleName();

    /**
     * The name is matched without regard to case, so both "TRANSCODING" and the "Transcoding" that
     * screens send give the same capability. An unknown name gives null.
     */
    public static Capability newCapability(String name, JSONObject params) {
        try {
            return new Capability(ItvScreenCapability.valueOf(name.toUpperCase(Locale.US)), params);
        } catch (IllegalArgumentException e) {
            ItvLog.w(TAG, "Unknown capability " + name);
            return null;
        }
    }
}
