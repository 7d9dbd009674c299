package com.vallenex.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lenient {@link JSONArray}: building one never throws, and {@link #getJSONObject(int)} gives an
 * empty object where the array holds no object.
 */
public class ItvArray extends JSONArray {

    public ItvArray() {
        super();
    }

    /**
     * Copies the values of the given array; null gives an empty array.
     */
    public ItvArray(JSONArray array) {
        super();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                put(array.opt(i));
            }
        }
    }

    /**
     * Parses the given JSON array text. Text that is not a JSON array gives an empty array.
     */
    public ItvArray(String json) {
        this(parse(json));
    }

    private static JSONArray parse(String json) {
        try {
            return json != null ? new JSONArray(json) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public JSONObject getJSONObject(int index) {
        JSONObject object = optJSONObject(index);
        return object != null ? object : new JSONObject();
    }

    /**
     * @return the string form of each value of the array, in order; null values give ""
     */
    public static String[] toStringArray(JSONArray array) {
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.optString(i);
        }
        return strings;
    }
}
