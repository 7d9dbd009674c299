package com.vallenex.android.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that can write itself out as a {@link JSONObject}.
 */
public interface JSONSerializable {

    JSONObject toJSON() throws JSONException;

}
