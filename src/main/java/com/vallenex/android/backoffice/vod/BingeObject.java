/*
 * Builds a binge-playback descriptor from a JSON response by reading two flags from the
 * "consecutive" object and parsing the first entry of the "content" array into a playable item.
 * Any failure while reading is logged and rethrown as EdgeCommException.
 */
package com.vallenex.android.backoffice.vod;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class BingeObject {
	private static final String TAG = "BingeObject";
	private CommonInfo playableObject = null;

	private boolean isConsecutive = false;
	private boolean isPreviousMissed = false;

	public BingeObject(JSONObject jsonObject) throws EdgeCommException {
		JSONObject consecutive = jsonObject.optJSONObject("consecutive");
		JSONArray content = jsonObject.optJSONArray("content");
		// A missing "consecutive" object or "content" array yields null and fails inside this
		// block, as does an empty array at index 0. All of these cases end in EdgeCommException
		// rather than a half-filled object.
		try {
			isConsecutive = consecutive.optBoolean("isConsecutive");
			isPreviousMissed = consecutive.optBoolean("isPreviousMissed");

			playableObject = ItvJSONParser
					.parse(content.getJSONObject(0), false);

		} catch (Exception e) {
			ItvLog.w(TAG, "Failed parsing BingeObject", e);
			throw new EdgeCommException(e);
		}
	}

	public CommonInfo getPlayableObject() {
		return playableObject;
	}

	public boolean isConsecutive() {
		return isConsecutive;
	}

	public boolean isPreviousMissed() {
		return isPreviousMissed;
	}

}
