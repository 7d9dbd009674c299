/*
 * Stand-in for the VisualOn OSMP player SDK (com.visualon.*), which no package registry serves.
 * It holds only the types and members that HlsPlayer and CasIdProvider use. It does no decoding
 * or drawing.
 */
package com.visualon.OSMPUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * An id of this device, the same on every call.
 */
public class voOSUniqID {
    private static final String PREFERENCES = "voOSUniqID";
    private static final String KEY_UUID = "uuid";

    private final Context context;

    public voOSUniqID(Context context) {
        this.context = context;
    }

    /**
     * A UUID made from the device's ANDROID_ID. A device that reports none gets a random UUID the
     * first time, kept in the app's preferences from then on.
     */
    public String getDeviceUUIDString() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) {
            return UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String uuid = preferences.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }
}
