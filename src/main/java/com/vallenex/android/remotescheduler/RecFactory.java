/*
 * Builds remote-scheduler model objects. Recording assets and tasks are parsed from JSON and
 * linked to their recorder device, and to their channel when the session has an EPG. Channels are
 * parsed from JSON or copied from another channel's units. A user is built from a JSON string, and
 * extended task and asset wrappers get their flags reset. The asset and task builders turn any
 * failure into a ParseException that carries the raw JSON, while createChannel(JSONObject) prints
 * the stack trace and returns null.
 */
package com.vallenex.android.remotescheduler;

import android.annotation.SuppressLint;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.Recorder;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.VersionNumber;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class RecFactory {
	
	private static final String TAG = "RecFactory";

	RecFactory() {}
	
	static RecAsset createAsset(RecAsset asset) {
		return new RecAsset(asset);
	}
	
	@SuppressLint("SimpleDateFormat")
	static RecAsset createAsset(JSONObject jsonObject, RecordingsDataManager recorder) throws ParseException {
		try {
			Recorder recorderMan = recorder.getDVRById(jsonObject.optString("deviceID"));
			RecAsset asset = ItvJSONParser.parse(RecAsset.class, jsonObject);
			final EpgDataManager epg = ItvSession.getInstance().getEpg();
			// With no EPG in the session the channel is left unset, but the recorder is still
			// attached.
			if (epg != null) {
				asset.setChannel(epg.getChannelWithId(asset.getChannelId()));
			}
			asset.setRecorder(recorderMan);
			return asset;
		} catch (final Exception e) {
			throw new ParseException("unable to parse " + jsonObject.toString() + " thrown " +e.toString(), 0);
		}
	}

	static RecTask createTask(TvRecording task) {
		return new RecTask(task);
	}
	
	/**
	 * Follows the same steps as createAsset for a task, but reads the device key deviceId. Any
	 * failure becomes a ParseException carrying the raw JSON.
	 */
	static RecTask createTask(JSONObject jsonObject, RecordingsDataManager recorder) throws ParseException {
		try {
			Recorder recorderMan = recorder.getDVRById(jsonObject.optString("deviceId"));
			RecTask task = ItvJSONParser.parse(RecTask.class, jsonObject);
			final EpgDataManager epg = ItvSession.getInstance().getEpg();
			if (epg != null) {
				task.setChannel(epg.getChannelWithId(task.getChannelId()));
			}
			task.setRecorder(recorderMan);
			return task;
		} catch (final Exception e) {
			throw new ParseException("unable to parse " + jsonObject.toString() + " thrown " +e.toString(), 0);
		}
	}
	
	/**
	 * Returns null when reflective construction fails in any of the four caught ways, so callers
	 * must handle null. Unchecked exceptions from parsing are not caught and pass to the caller.
	 */
	static TvChannel createChannel(JSONObject jsonObject) {
		TvChannel channel = null;
		try {
			channel = ItvJSONParser.parse(RecChannel.class, jsonObject);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return channel;
	}

    /**
     * The new RecChannel holds whatever unit objects the source's getters return; nothing is
     * copied here. All four units are set before return, so every delegating getter on the result
     * can be used at once.
     */
    public static TvChannel createChannel(TvChannel tvChannel) {
		TvChannel recChannel = new RecChannel();
		recChannel.setCommonInfo(tvChannel.getCommonInfoUnit());
		recChannel.setParentallyRestrictedUnit(tvChannel.getParentallyRestrictedUnit());
		recChannel.setTvChannelUnit(tvChannel.getTvChannelUnit());
		recChannel.setPlayableUnit(tvChannel.getPlayableUnit());
		return recChannel;
    }

	private static final JSONObject DEFAULT_PARENTAL = new JSONObject();
	static {
		try {
			// The calls can be chained because JSONObject.put returns the same object. If a
			// JSONException occurs it is swallowed, leaving whatever flags were already added.
			DEFAULT_PARENTAL.put("violence", false).
				put("blockUnrated", false).
				put("fantasyViolence", false).
				put("sexRating", false).
				put("suggestiveDialog", false).
				put("restricted", false);
		} catch (final JSONException e) {}
	}

	/**
	 * Throws JSONException if data is not valid JSON, or if it lacks user or user.customerData, or
	 * if serverData is present without a version. Every other field falls back to the default
	 * given in its opt call.
	 */
	static RSUser createRSUser(String data) throws JSONException {
		RSUser user = new RSUser();
		JSONObject obj = new JSONObject(data);
		JSONObject userObj = obj.getJSONObject("user");
		JSONObject serverData = userObj.optJSONObject("serverData");
		if (serverData != null) {
			VersionNumber v = new VersionNumber(serverData.getString("version"));
			// Thresholds are tested from the highest down and the first one met wins. A version
			// below both, or a missing serverData, gives REMOTE_SCHEDULER_10.
			if (v.equalOrGreaterThan(new VersionNumber("2.3"))) {
				user.apiLevel = RSUser.REMOTE_SCHEDULER_23;
			} else if (v.equalOrGreaterThan(new VersionNumber("2"))) {
				user.apiLevel = RSUser.REMOTE_SCHEDULER_20;
			} else {
				user.apiLevel = RSUser.REMOTE_SCHEDULER_10;
			}

			String ndvrVersion = serverData.optString("ndvrVersion", null);
			if (ndvrVersion != null) {
				// A malformed ndvrVersion is only logged and leaves the ndvr version unset. An
				// exception from parsing the main version is not caught here.
				try {
					user.setNdvrVersion(new VersionNumber(ndvrVersion));
				} catch (NumberFormatException e) {
					ItvLog.w(TAG, "Error parsing ndvr version", e);
				}
			}
		} else {
			user.apiLevel = RSUser.REMOTE_SCHEDULER_10;
		}
		
		JSONObject customerData = userObj.getJSONObject("customerData");
		// Missing numbers become -1 and missing strings become null, and the service flags below
		// default to disabled.
		user.setAccountId(userObj.optInt("accountId", -1));
		user.setPin(customerData.optString("pin", null));
		user.setActive(customerData.optBoolean("active", false));
		user.setCustomerId(customerData.optString("customerId", null));
		user.setTimeZone(customerData.optString("timeZone", null));
		user.setUtcOffset(customerData.optInt("utcOffset", -1));
		user.setTimeStyle(customerData.optString("timeStyle", null));
		
		user.setRSDVRServiceEnabled(customerData.optBoolean("isRSDVRServiceEnabled", false));
		user.setWHDVRServiceEnabled(customerData.optBoolean("isWHDVRServiceEnabled", false));
		user.setPPVServiceEnabled(customerData.optBoolean("isPPVServiceEnabled", false));
		user.setPromoChannelServiceEnabled(customerData.optBoolean("isPromoChannelServiceEnabled", false));
		
		user.setEmail(userObj.optString("email", null));
		user.setUsername(userObj.optString("username", null));
		return user;
	}

	/**
	 * Makes a standalone wrapper that is not master, not current and not forced single. It starts
	 * with an empty, mutable child list for callers to fill.
	 */
	static ExtendedRecTask createExtendedRecTask(TvRecording task) {
		ExtendedRecTask t = new ExtendedRecTask(task);
		t.setMasterTask(false);
		t.setCurrentTask(false);
		t.setForceSingle(false);
		t.setChildren(new ArrayList<>());
		return t;
	}

	static ExtendedRecAsset createExtendedRecAsset(TvRecording asset) {
		// Gets the same reset as createExtendedRecTask, but for an asset.
		ExtendedRecAsset a = new ExtendedRecAsset(asset);
		a.setMasterTask(false);
		a.setCurrentTask(false);
		a.setForceSingle(false);
		a.setChildren(new ArrayList<>());
		return a;
	}
}
