package com.vallenex.android.interfaces;

import com.vallenex.android.ItvArray;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads values out of a {@link JSONObject} along a path of keys: every key but the last names a
 * nested object, the last one names the value.
 */
public interface JSONParser {

    String getString(JSONObject jsonObject, String... args);

    String optString(JSONObject jsonObject, String... args);

    int getInt(JSONObject jsonObject, String... args);

    long getLong(JSONObject jsonObject, String... args);

    boolean getBoolean(JSONObject jsonObject, String... args);

    boolean getBoolean(JSONObject jsonObject, boolean defaultValue, String... args);

    Double getDouble(JSONObject jsonObject, String... args);

    void putString(JSONObject jsonObject, String key, String value);

    ItvArray getItvArray(JSONObject jsonObject, String... args);

    JSONArray getJSONArray(JSONObject jsonObject, String... args);

    JSONObject getJSONObject(JSONObject jsonObject, String... args);

    boolean has(JSONObject jsonObject, String... args);

}
