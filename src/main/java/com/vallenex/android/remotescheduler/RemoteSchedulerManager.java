/*
 * Implements a client for a remote recording scheduler reached over HTTP with JSON bodies: it logs
 * in, lists recorders, channels, record tasks and recorded assets, and creates, enables or deletes
 * schedules, series and assets. instantiate builds the login body into mLoginJSON and calls login,
 * which also saves the endpoint and credentials so later requests can log in again. Every request
 * URL is a service path appended to getServiceAddress. Most calls pass their first response to
 * isRepeatCallRequired, which on status 403 or 413 closes it, re-logs in and lets the caller
 * repeat the same request once. Replies are turned into JSONArray values by parseToJSONArray,
 * which accepts either a single object or an array under the final key.
 */
package com.vallenex.android.remotescheduler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Recorder;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
class RemoteSchedulerManager extends RemoteScheduler {
	private static final String TAG = RemoteSchedulerManager.class.getSimpleName();

	private static final String API_ADDRESS = "";

	private static final String LOGIN_SERVICE = "UserManager/Login";

	// DVR
	private static final String LIST_DVR_SERVICE = "UserManager/ListDVR";

	// Tasks
	private static final String LIST_TASKS_SERVICE = "ScheduleManager/BrowseRecordTasks?requestedCount=1000&startingIndex=0";
	/**
	 * Appended after the query string of LIST_TASKS_SERVICE, so it starts with & rather than ?;
	 * getListTasksAddress(String) puts the encoded device id after it.
	 */
	private static final String LIST_TASKS_FOR_DEVICE = "&deviceId=";

	// Assets
	private static final String LIST_ASSETS_SERVICE = "ContentManager/BrowseRecordedAssets?requestedCount=1000&startingIndex=0";
	private static final String LIST_ASSETS_FOR_DEVICE = "&deviceId=";

	// channels
	private static final String LIST_CHANNELS_SERVICE = "UserManager/ListChannels";

	// recording schedule task
	private static final String CREATE_SCHEDULE_SERVICE = "ScheduleManager/CreateRecordSchedule";
	private static final String REMOVE_SCHEDULE_SERVICE = "ScheduleManager/DeleteRecordTask";
    private static final String ENABLE_SCHEDULE_SERVICE = "ScheduleManager/EnableRecordTask";

	//series
	private static final String REMOVE_SERIES_SERVICE = "ScheduleManager/DeleteRecordSchedule";

	// Delete Asset
	private static final String DELETE_ASSET = "ContentManager/DeleteRecordedAsset?objectId=##OBJECT_ID##&deviceId=##DEVICE_ID##";

	// bookmark
	private static final String BOOKMARK = "ContentManager/UpdateRecordedAsset";

	// search
	private static final String SEARCH = "ContentManager/SearchRecordedAssets";
	/**
	 * Starts the query string because SEARCH has none of its own; search appends the query after
	 * it, encoded with Uri.encode.
	 */
	private static final String SEARCH_PARAM = "?searchString=";


    private static final String NDVR_QUOTA_REQUEST_SERVICE = "ContentManager/GetQuotaInfo?deviceId=Network+DVR";

	/**
	 * Chosen in pairs by getCreateScheduleJSON: a non-empty showId selects the series class and
	 * series info, an empty one the single class and single info.
	 */
	private static final String SINGLE_SCHEDULE_CLASS = "OBJECT_RECORDSCHEDULE_QUERY_CONTENTNAME";
	private static final String SERIES_SCHEDULE_CLASS = "OBJECT_RECORDSCHEDULE_QUERY_CONTENTID";

	private static final String SINGLE_SCHEDULE_INFO = "SINGLE_PROGRAM";
	private static final String SERIES_SCHEDULE_INFO = "SERIES_PROGRAM";

	/**
	 * Set once in the constructor; every request in this class goes through it.
	 */
	private final RemoteSchedulerCommunicator mCommunicator;
	/**
	 * Parsed from the reply of the last successful login and null until then, which makes
	 * getNdvrQuota return null.
	 */
	private RSUser mRSUser;

	/**
	 * Saved by login before it sends anything, so reLogin can repeat a login even after an earlier
	 * one failed.
	 */
	private String mAddress;
	private String mUser;
	private String mPassword;
	private String mAccountId;
	/**
	 * Body of every login request, built once in instantiate; login must not run before it is set,
	 * and reLogin resends it unchanged.
	 */
	private JSONObject mLoginJSON;

	private int searchIndex;

	/**
	 * Private so instances come only from instantiate; the communicator is built from the
	 * application context rather than the context passed in.
	 */
	private RemoteSchedulerManager(Context context, int communicatorType) {
		mCommunicator = RemoteSchedulerCommunicator.Builder.initialize(context.getApplicationContext(), communicatorType);
	}

	/**
	 * Builds the login body from rsJSON and logs in, returning the instance only when login
	 * succeeds. It throws InstantiationException for a null rsJSON or a false login result,
	 * RemoteSchedulerCommException for a non-200 login status and JSONException when endPoint is
	 * missing.
	 */
	@NonNull
	public static RemoteScheduler instantiate(Context context, int communicatorType, JSONObject rsJSON, String defaultAccountId) throws RemoteSchedulerCommException, InstantiationException, JSONException {
		if (rsJSON == null) {
			throw new InstantiationException("Missing remoteScheduler data");
		}

		// Created before any step that can fail, so every error path below has an instance to
		// release.
		RemoteSchedulerManager instance = new RemoteSchedulerManager(context, communicatorType);
		// The instance is registered before the login attempt so that a false login result can
		// release it again through hashClass(). A RemoteSchedulerCommException or JSONException
		// releases it the same way before it leaves this method.
		ItvFusionApp.onSingletonInstantiated(instance);
		try {

		String userName = rsJSON.optString("userName");
		String password = rsJSON.optString("password");
		// endPoint is the only required field: getString throws JSONException when it is absent,
		// which releases the instance in the catch below. Surrounding spaces are trimmed before it
		// becomes the service address.
		String endPoint = rsJSON.getString("endPoint").trim();
		String accountId = rsJSON.optString("accountId", null);

		instance.mLoginJSON = new JSONObject();
		JSONObject userJSON = new JSONObject();
		// Two login shapes: without accountId the user name, password and defaultAccountId are
		// sent; with accountId only that id and the password, under the key accountPassword.
		if (accountId == null) {
			userJSON.put("username", userName);
			userJSON.put("password", password);
			userJSON.put("accountId", defaultAccountId);
		} else {
			userJSON.put("accountId", accountId);
			userJSON.put("accountPassword", password);
		}
		instance.mLoginJSON.put("user", userJSON);

		ItvLog.d(TAG, "login: request prepared");
		// The user name and password passed here are only stored for reLogin's null check; the
		// request itself always sends mLoginJSON.
		boolean ready = instance.login(endPoint, userName, password, defaultAccountId);
		if (!ready) {
			ItvLog.w(TAG, "login failed, clearing singleton");
			ItvFusionApp.release(instance.hashClass());
			throw new InstantiationException("Unable to login to Remote Scheduler");
		}
		return instance;
		} catch (RemoteSchedulerCommException | JSONException e) {
			ItvFusionApp.release(instance.hashClass());
			throw e;
		}
	}

	@Override
	public RSUser getRSUser() {
		return mRSUser;
	}

	private String getServiceAddress() {
		return API_ADDRESS + mAddress;
	}

	private String getLoginAddress() {
		return getServiceAddress() + LOGIN_SERVICE;
	}

	private String getListDVRAddress () {
		return getServiceAddress() + LIST_DVR_SERVICE;
	}

	private String getListTasksAddress() {
		return getServiceAddress() + LIST_TASKS_SERVICE;
	}
	/**
	 * Example: deviceId "dvr 1" gives the list-tasks address followed by &deviceId=dvr%201.
	 */
	private String getListTasksAddress(String deviceId) {
		return getListTasksAddress() + LIST_TASKS_FOR_DEVICE + Uri.encode(deviceId);
	}

	private String getListAssetsAddress() {
		return getServiceAddress() + LIST_ASSETS_SERVICE;
	}
	/**
	 * Same device filter as getListTasksAddress(String), applied to the asset listing.
	 */
	private String getListAssetsAddress(String deviceId) {
		return getListAssetsAddress() + LIST_ASSETS_FOR_DEVICE + Uri.encode(deviceId);
	}

	private String getListChannelsAddress() {
		return getServiceAddress() + LIST_CHANNELS_SERVICE;
	}

	private String getCreateScheduleAddress() {
		return getServiceAddress() + CREATE_SCHEDULE_SERVICE;
	}

	private String getRemoveScheduleAddress() {
		return getServiceAddress() + REMOVE_SCHEDULE_SERVICE;
	}

	private String getRemoveSeriesAddress() {
		return getServiceAddress() + REMOVE_SERIES_SERVICE;
	}

	private String getEnableScheduleAddress() {
		return getServiceAddress() + ENABLE_SCHEDULE_SERVICE;
	}

	/**
	 * Fills both placeholders of DELETE_ASSET with encoded values; for example deviceId "Network
	 * DVR" appears in the query as Network%20DVR.
	 */
	private String getDeleteAssetAddress(String deviceId, String objectId) {
		String template = getServiceAddress() + DELETE_ASSET;
		String output = template.replace("##OBJECT_ID##", Uri.encode(objectId));
		output = output.replace("##DEVICE_ID##", Uri.encode(deviceId));
		return output;
	}

    private String getNdvrQuotaAddress() { return getServiceAddress() + NDVR_QUOTA_REQUEST_SERVICE; }


	/**
	 * Returns false without any request when a saved value is missing; otherwise it repeats login,
	 * which can throw RemoteSchedulerCommException on a non-200 reply. mAccountId is passed along
	 * but not checked.
	 */
	private boolean reLogin() throws RemoteSchedulerCommException {
		if (mAddress != null && mUser != null && mPassword != null) {
			return login(mAddress, mUser, mPassword, mAccountId);
		}
		return false;
	}

	/**
	 * Saves the endpoint and credentials first, then posts mLoginJSON to the login service.
	 * Returns true only on status 200, after parsing the reply into mRSUser; any other status
	 * throws RemoteSchedulerCommException, while IO, JSON and malformed-URL failures are logged
	 * and give false.
	 */
	private boolean login(String address, String user, String pw, String accountId) throws RemoteSchedulerCommException {
		mAddress = address;
		mUser = user;
		mPassword = pw;
		mAccountId = accountId;

		boolean ret = false;
		try {
			URL url = new URL(getLoginAddress());

			// set headers
			Map<String, String> headers = new HashMap<>();
			headers.put("Content-Type", "application/json;charset=UTF-8");
			headers.put("Accept", "application/json;charset=UTF-8");

			// set body
			String body = mLoginJSON.toString();
			ItvLog.d(TAG, "sending login request");
			Communicator.HttpResponse response = mCommunicator.post(url, headers, body);
			ItvLog.d(TAG, "login code " + response.code);
			// Read and logged before the status check, so error replies also reach the log.
			String reply = response.read();
			ItvLog.dJson(TAG, "Remote Scheduler login response", reply);

			if (response.code == 200) {
				mRSUser = RecFactory.createRSUser(reply);
				ret = true;
			} else {
				ItvLog.d(TAG, response.toString());
				throw new RemoteSchedulerCommException(response.code);
			}
        } catch (IOException | JSONException | IllegalArgumentException e) {
			ItvLog.w(TAG, "login()", e);
		}
		return ret;
	}

	/**
	 * Returns null when no user is logged in, the quota is not supported or the request fails, and
	 * (-1, -1) when the status is not 200. Otherwise it returns (total, used), with used capped at
	 * total and both zero when quotaInfo is absent.
	 */
	@Override
	public Pair<Long, Long> getNdvrQuota() {
        if (mRSUser == null || !mRSUser.isNdvrQuotaSupported())
            return null;

        String reply;
        try {
            URL url = new URL(getNdvrQuotaAddress());

            Map<String,String> headers = new HashMap<>();
            headers.put("Accept", "application/json;charset=UTF-8");

            Communicator.HttpResponse response = mCommunicator.get(url, headers);
            if (isRepeatCallRequired(response)) {
                response = mCommunicator.get(url, headers);
            }
            reply = response.read();
            if (response.code != 200) {
                return new Pair<>(-1L, -1L);
            }
            ItvLog.d(TAG, "DVR: " + reply);
            JSONObject o = new JSONObject(reply);
            long total = 0L;
            long used = 0L;
            if (o.has("quotaInfo")) {
                JSONObject quotaInfo = o.getJSONObject("quotaInfo");
                total = quotaInfo.optLong("total", 0);
                used = quotaInfo.optLong("used", 0);
            }
            // Example: total 500 and used 620 give (500, 500); a reply with total 500 and no used
            // field gives (500, 0).
            return new Pair<>(total, used > total ? total : used);
        } catch (IOException | JSONException | RemoteSchedulerCommException e) {
            ItvLog.w(TAG, e.toString());
            return null;
        }
    }

	/**
	 * Makes a single request with no re-login retry and does not check the status; the reply must
	 * hold stBs.stb as one object or an array, or the JSONException ends in null.
	 */
	@Override
	public JSONArray listDVRs() {
		String reply;
		try {
			URL url = new URL(getListDVRAddress());

			Map<String,String> headers = new HashMap<>();
			headers.put("Accept", "application/json;charset=UTF-8");

			Communicator.HttpResponse response = mCommunicator.get(url, headers);
			reply = response.read();
			ItvLog.d(TAG, "DVR: " + reply);

			JSONObject o = new JSONObject(reply);
			return parseToJSONArray(o, "stBs", "stb");
		} catch (IOException | JSONException e) {
			ItvLog.w(TAG, e.toString());
			return null;
		}
	}

	/**
	 * Returns null when the reply has no recordTasks object or any step fails; a session-expiry
	 * status is retried once when the re-login succeeds.
	 */
	@Override
	public JSONArray listTasks() {
		String reply;

		ItvLog.d(TAG, "Listing tasks for WHDVR");

		try {
			URL url = new URL(getListTasksAddress());

			Map<String,String> headers = new HashMap<>();
			headers.put("Accept", "application/json;charset=UTF-8");

			Communicator.HttpResponse response = mCommunicator.get(url, headers);
			if (isRepeatCallRequired(response)) {
				response = mCommunicator.get(url, headers);
			}
			reply = response.read();
			ItvLog.dFull(TAG, "Tasks for WHDVR: ", reply);

			// optJSONObject yields null when recordTasks is absent, which reaches the null return
			// below instead of an exception; a recordTasks without a recordTask entry still throws
			// JSONException.
			JSONObject o = new JSONObject(reply).optJSONObject("recordTasks");
			if (o != null) {
				return parseToJSONArray(o, "recordTask");
			}
		} catch (IOException | JSONException | RemoteSchedulerCommException e) {
			ItvLog.w(TAG, e.toString());
		}
		return null;
	}

	/**
	 * Same as listTasks(), limited to one device through the deviceId query parameter.
	 */
	@Override
	public JSONArray listTasks(String deviceId) {
		String reply;

		ItvLog.d(TAG, "Listing tasks for " + deviceId);
		try {
			URL url = new URL(getListTasksAddress(deviceId));

			Map<String,String> headers = new HashMap<>();
			headers.put("Accept", "application/json;charset=UTF-8");

			Communicator.HttpResponse response = mCommunicator.get(url, headers);
			if (isRepeatCallRequired(response)) {
				response = mCommunicator.get(url, headers);
			}
			reply = response.read();
			ItvLog.dFull(TAG, "Tasks for "+deviceId+": ", reply);

			JSONObject o = new JSONObject(reply).optJSONObject("recordTasks");
			if (o != null) {
				return parseToJSONArray(o, "recordTask");
			}
		} catch (IOException | JSONException | RemoteSchedulerCommException e) {
			ItvLog.w(TAG, e.toString());
		}
		return null;
	}

	/**
	 * Returns the recording entries under the reply's recordings object, or null when that object
	 * is absent or the request fails.
	 */
	@Override
	public JSONArray listAssets() {
		String reply;

		ItvLog.d(TAG, "Listing assets for WHDVR");

		try {
			URL url = new URL(getListAssetsAddress());

			Map<String,String> headers = new HashMap<>();
			headers.put("Accept", "application/json;charset=UTF-8");

			Communicator.HttpResponse response = mCommunicator.get(url, headers);
			if (isRepeatCallRequired(response)) {
				response = mCommunicator.get(url, headers);
			}
			reply = response.read();
			ItvLog.dFull(TAG, "Assets for WHDVR: ", reply);

			JSONObject o = new JSONObject(reply).optJSONObject("recordings");
			if (o != null) {
				return parseToJSONArray(o, "recording");
			}
		} catch (IOException | JSONException | RemoteSchedulerCommException e) {
			ItvLog.w(TAG, e.toString());
		}
		return null;
	}

	/**
	 * Device-filtered form of listAssets(), with the same null results.
	 */
	@Override
	public JSONArray listAssets(String deviceId) {
		String reply;

		ItvLog.d(TAG, "Listing assets for " + deviceId);
		try {
			URL url = new URL(getListAssetsAddress(deviceId));

			Map<String,String> headers = new HashMap<>();
			headers.put("Accept", "application/json;charset=UTF-8");

			Communicator.HttpResponse response = mCommunicator.get(url, headers);
			if (isRepeatCallRequired(response)) {
				response = mCommunicator.get(url, headers);
			}
			reply = response.read();
			ItvLog.dFull(TAG, "Assets for "+deviceId+": ", reply);

			JSONObject o = new JSONObject(reply).optJSONObject("recordings");
			if (o != null) {
				return parseToJSONArray(o, "recording");
			}
		} catch (IOException | JSONException | RemoteSchedulerCommException e) {
			ItvLog.w(TAG, e.toString());
		}
		return null;
	}

	/**
	 * Like listDVRs, a single request with no retry and no status check; the reply must hold
	 * channels.channel.
	 */
	@Override
	public JSONArray listChannels() {
		String reply;

		try {
			URL url = new URL(getListChannelsAddress());

			Map<String,String> headers = new HashMap<>();
			headers.put("Accept", "application/json;charset=UTF-8");
			// body = null since this is a GET
			Communicator.HttpResponse response = mCommunicator.get(url, headers);
			reply = response.read();
			ItvLog.d(TAG, "Channels: " + reply);

			JSONObject o = new JSONObject(reply);
			return parseToJSONArray(o, "channels", "channel");
		} catch (IOException | JSONException e) {
			ItvLog.w(TAG, e.toString());
			return null;
		}
	}

	/**
	 * Returns true when the schedule is created without conflicts, false on transport, JSON or
	 * re-login failures. A non-200 status, or any returned record task carrying a conflicts entry,
	 * throws RemoteSchedulerException, which the catch below does not intercept; a conflict uses
	 * code 1000.
	 */
	@Override
	public boolean createSchedule(final String deviceId, final int channelId, final String showName, final String startTime, long startTimeMillis,
								  final String showId) throws RemoteSchedulerException {
		boolean ret = true;
		try {
			JSONObject rbody = getCreateScheduleJSON(deviceId, channelId, showId, showName, startTime, startTimeMillis);

			URL url = new URL(getCreateScheduleAddress());

			Map<String,String> headers = new HashMap<>();
			headers.put("Content-Type", "application/json;charset=UTF-8");
			headers.put("Accept", "application/json;charset=UTF-8");

			String body = rbody.toString();
			ItvLog.d(TAG, "sending rec schedule to "+deviceId+" containing " + rbody.toString());
			Communicator.HttpResponse response = mCommunicator.post(url, headers, body);
			if (isRepeatCallRequired(response)) {
				response = mCommunicator.post(url, headers, body);
			}
			String reply = response.read();
			if (response.code == 200) {
				ItvLog.d(TAG, "Scheduled task for " + deviceId + ": " + reply);
				JSONObject o = new JSONObject(reply);
				// see if it has a conflict
				JSONArray recTasks = parseToJSONArray(o, "recordTasks", "recordTask");
				int length = recTasks.length();
				for (int i = 0; i < length; i++) {
					JSONObject recTask = recTasks.getJSONObject(i);
					if (recTask.has("conflicts")) {
						Conflict conflict = new Conflict();
						throw new RemoteSchedulerException(RemoteSchedulerException.Service.CREATE_SCHEDULE,
								1000, conflict);
					}
				}
			} else {
				throw new RemoteSchedulerException(RemoteSchedulerException.Service.CREATE_SCHEDULE, response.code);
			}
		} catch (JSONException | IOException | RemoteSchedulerCommException e) {
			ItvLog.w(TAG, e.toString());
			ret = false;
		}
		return ret;
	}

	/**
	 * Builds the recordSchedule body. deviceId is left out when null, and showId must not be null:
	 * an empty one selects the single-program form, any other value adds a TRIBUNE matchingId and
	 * selects the series form.
	 */
	private JSONObject getCreateScheduleJSON(final String deviceId, final int channelId, final String showId, final String showName,
											 final String startTime, long startTimeMillis) throws JSONException {
		JSONObject s = new JSONObject();
		if (deviceId != null) {
			s.put("deviceId", deviceId);
		}

		JSONObject i = new JSONObject();
		i.put("id", channelId);
		i.put("type", "DIGITAL");
		s.put("matchingChannelIds", i);

		JSONObject m = new JSONObject();
		// Both ends of this range, and of matchingStartDateTimeRanges below, are set to the same
		// value, the given start.
		m.put("start", startTimeMillis);
		m.put("end", startTimeMillis);
		s.put("matchingDurationRanges", m);

		s.put("title", showName);

		JSONObject j = new JSONObject();
		j.put("subStringMatch", false);
		j.put("type", "PROGRAM");
		j.put("name", showName);
		s.put("matchingName", j);

		JSONObject k = new JSONObject();
		k.put("start", startTime);
		k.put("end", startTime);
		s.put("matchingStartDateTimeRanges", k);

		if (!showId.equals("")) {
			JSONObject id = new JSONObject();
			id.put("id", showId);
			id.put("type", "TRIBUNE");
			s.put("matchingId", id);

			String sShowClass = SERIES_SCHEDULE_CLASS;

			s.put("additionalStatusInfo", SERIES_SCHEDULE_INFO);
			s.put("objectClass", sShowClass);
		} else {
			String sShowClass = SINGLE_SCHEDULE_CLASS;

			s.put("additionalStatusInfo", SINGLE_SCHEDULE_INFO);
			s.put("objectClass", sShowClass);
		}

		JSONObject root = new JSONObject();
		root.put("recordSchedule", s);

		return root;
	}

	/**
	 * Posts a recordTask body built from the four ids and returns normally only on status 200.
	 */
	@Override
	public void removeSchedule(String deviceId, String taskID, String objectID, String objectClass) throws RemoteSchedulerException {
		try {
			JSONObject rbody = getRemoveScheduleJSON(deviceId, taskID, objectID, objectClass);

			URL url = new URL(getRemoveScheduleAddress());

			Map<String,String> headers = new HashMap<>();
			headers.put("Content-Type", "application/json;charset=UTF-8");
			headers.put("Accept", "application/json;charset=UTF-8");

			String body = rbody.toString();
			ItvLog.d(TAG, "deleting rec schedule on "+deviceId+" containing " + body);
			Communicator.HttpResponse response = mCommunicator.post(url, headers, body);
			if (isRepeatCallRequired(response)) {
				response = mCommunicator.post(url, headers, body);
			}
			response.read();
			// A non-200 status escapes as RemoteSchedulerException. Transport and JSON failures
			// are logged and also escape as RemoteSchedulerException, with code -1.
			if (response.code != 200) {
				throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, response.code);
			}
		} catch (JSONException | IOException | RemoteSchedulerCommException e) {
			ItvLog.w(TAG, e.toString());
			throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, -1);
		}
	}

	/**
	 * objectClass is sent as additionalStatusInfo and objectID as recordScheduleID, next to the
	 * device and task ids.
	 */
	private JSONObject getRemoveScheduleJSON(final String deviceId, final String taskID, final String objectID, final String objectClass) throws JSONException {
		JSONObject s = new JSONObject();

		s.put("deviceId", deviceId);
		s.put("id", taskID);
		s.put("additionalStatusInfo", objectClass);
		s.put("recordScheduleID", objectID);

		JSONObject root = new JSONObject();
		root.put("recordTask", s);

		return root;
	}

    /**
     * Synchronized, so bookmark updates through this instance are sent one at a time. Returns true
     * only for status 200; a status of 400 or more throws EdgeCommException, which escapes, other
     * statuses such as 204 return false, and IO, JSON or re-login failures are logged and return
     * false.
     */
    @Override
    public synchronized boolean setBookmark(String deviceId, String objectId, String newLastPlayBackPosition, String oldLastPlayBackPosition) throws EdgeCommException {
        int bookMarkReply = 0;
        try {
            JSONObject o = new JSONObject();

            JSONArray a0 = new JSONArray();
            JSONObject m0 = new JSONObject();
            m0.put("deviceID", deviceId);
            m0.put("id", objectId);
            m0.put("lastPlaybackPosition", oldLastPlayBackPosition);
            a0.put(0, m0);
            o.put("recording", a0);

            JSONArray a1 = new JSONArray();
            JSONObject m1 = new JSONObject();
            m1.put("deviceID", deviceId);
            m1.put("id", objectId);
            m1.put("lastPlaybackPosition", newLastPlayBackPosition);
            a1.put(0, m1);
            o.put("newRecording", a1);

            // The body has the shape {"recordings":{"recording":[old],"newRecording":[new]}}, each
            // array holding one entry with the device id, object id and a playback position.
            JSONObject body = new JSONObject().put("recordings", o);
            ItvLog.d(TAG, "sending bookmark " + body.toString());

            URL url = new URL(getBookmarkUrl());

            Map<String,String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json;charset=UTF-8");
            headers.put("Accept", "application/json;charset=UTF-8");

            Communicator.HttpResponse response = mCommunicator.post(url, headers, body.toString());
            if (isRepeatCallRequired(response)) {
                response = mCommunicator.post(url, headers, body.toString());
            }
            response.read();
            // Stays 0 when an exception happens before this point, which makes the result false.
            bookMarkReply = response.code;
            if ( response.code >= 400) {
                ItvLog.d(TAG, "sending bookmark failed with " + response.toString());
                throw new EdgeCommException(response.toString());
            }
            ItvLog.d(TAG, "setBookmark " + bookMarkReply);
        } catch (IOException | RemoteSchedulerCommException | JSONException e) {
            ItvLog.w(TAG, e.toString());
        }

        return bookMarkReply == 200;
    }

	/**
	 * These four overrides name the concrete classes used for record tasks, recorded assets,
	 * channels and recorders.
	 */
	@Override
	Class<? extends TvRecording> getRecTaskClass() {
		return RecTask.class;
	}

	@Override
	Class<? extends TvRecording> getRecAssetClass() {
		return RecAsset.class;
	}

	@Override
	Class<? extends TvChannel> getRecChannelClass() {
		return RecChannel.class;
	}

    @Override
    Class<? extends Recorder> getRecorderClass() {
        return Dvr.class;
    }

    private String getBookmarkUrl() {
		return getServiceAddress() + BOOKMARK;
	}

	/**
	 * search appends SEARCH_PARAM and the encoded query to this address.
	 */
	@Override
	@NonNull
	public synchronized String getSearchAddress() {
		return getServiceAddress() + SEARCH;
	}

	/**
	 * Issues one GET for the query, repeated once after a successful re-login on a session-expiry
	 * status. A status of 400 or more throws EdgeCommException, and a reply without a recordings
	 * object yields an empty array. Example: query "a b" adds ?searchString=a%20b.
	 */
	public JSONArray search(String query) throws EdgeCommException, IOException, JSONException{
		String address = getSearchAddress() + SEARCH_PARAM + Uri.encode(query);
		URL url = new URL(address);

		Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json;charset=UTF-8");
		Communicator.HttpResponse response = mCommunicator.get(url, headers);
		try {
			if (isRepeatCallRequired(response)) {
				response = mCommunicator.get(url, headers);
			}
		} catch (RemoteSchedulerCommException e) {
			// proceed with first response
		}
		String reply = response.read();
		if (response.code >= 400) {
			throw new EdgeCommException(response.toString());
		}
		ItvLog.dFull(TAG, "Search results for " + query, reply);
		JSONObject obj = new JSONObject(reply);
		JSONArray ret;
		if (obj.optJSONObject("recordings") != null) {
			ret = parseToJSONArray(obj.optJSONObject("recordings"), "recording");
		} else {
			ret = new JSONArray();
		}
		return ret;
	}

	/**
	 * Runs the same query through search on each call and wraps IO and JSON failures in
	 * EdgeCommException.
	 */
	@Override
	public JSONArray getNextSearchPage(String query) throws EdgeCommException {
		try {
			return search(query);
		} catch (IOException | JSONException e) {
			throw new EdgeCommException(e);
		}
	}

	@Override
	public void resetPagingForSearch() {
		searchIndex = 0;
	}

	/**
	 * Posts a recordSchedule body with the device and series id and returns normally only on 200.
	 * Non-200 statuses throw with that code and transport, JSON or re-login failures with -1, both
	 * under the REMOVE_SCHEDULE service.
	 */
	@Override
	public void removeSeries(String deviceId, String seriesId) throws RemoteSchedulerException {
		try {
			JSONObject rbody = getRemoveSeriesJSON(deviceId, seriesId);

			URL url = new URL(getRemoveSeriesAddress());

			Map<String,String> headers = new HashMap<>();
			headers.put("Content-Type", "application/json;charset=UTF-8");
			headers.put("Accept", "application/json;charset=UTF-8");

			String body = rbody.toString();
			ItvLog.d(TAG, "deleting rec schedule on "+deviceId+" containing " + body);
			Communicator.HttpResponse response = mCommunicator.post(url, headers, body);
			if (isRepeatCallRequired(response)) {
				response = mCommunicator.post(url, headers, body);
			}
			response.read();
			if (response.code != 200) {
				throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, response.code);
			}
		} catch (JSONException | IOException | RemoteSchedulerCommException e) {
			ItvLog.w(TAG, e.toString());
			throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, -1);
		}
	}

	private JSONObject getRemoveSeriesJSON(final String deviceId, final String seriesId) throws JSONException {
		JSONObject s = new JSONObject();

		s.put("deviceId", deviceId);
		s.put("id", seriesId);

		JSONObject root = new JSONObject();
		root.put("recordSchedule", s);

		return root;
	}

	/**
	 * Deletes through a GET carrying both ids in the query string, with no body. Only status 200
	 * returns normally; IO and re-login failures throw with code -1.
	 */
	@Override
	public void removeAsset(String deviceId, String objectId) throws RemoteSchedulerException {
		try {
			URL url = new URL(getDeleteAssetAddress(deviceId, objectId));

			Map<String, String> headers = new HashMap<>();
			headers.put("Accept", "*/*;charset=UTF-8");

			ItvLog.d(TAG, "deleting rec asset on " + deviceId);
			Communicator.HttpResponse response = mCommunicator.get(url, headers);
			if (isRepeatCallRequired(response)) {
				response = mCommunicator.get(url, headers);
			}
			String reply = response.read();
			ItvLog.d(TAG, reply);
			if (response.code != 200) {
				ItvLog.d(TAG, response.toString());
				throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, response.code);
			}
		} catch (IOException | RemoteSchedulerCommException e) {
			ItvLog.w(TAG, e.toString());
			throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, -1);
		}
	}

    /**
     * Posts a recordTask body with the device and task id. Failures are reported under the
     * REMOVE_SCHEDULE service, with the status code or -1, as in the removal methods.
     */
    @Override
    public void enableSchedule(String deviceId, String taskId) throws RemoteSchedulerException {
        try {
            JSONObject rbody = getEnableScheduleJSON(deviceId, taskId);

            URL url = new URL(getEnableScheduleAddress());

            Map<String,String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json;charset=UTF-8");
            headers.put("Accept", "application/json;charset=UTF-8");

            String body = rbody.toString();
            ItvLog.d(TAG, "deleting rec schedule on "+deviceId+" containing " + body);
            Communicator.HttpResponse response = mCommunicator.post(url, headers, body);
            if (isRepeatCallRequired(response)) {
                response = mCommunicator.post(url, headers, body);
            }
            String reply = response.read();
            ItvLog.d(TAG, reply);
            if (response.code != 200) {
                throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, response.code);
            }
        } catch (JSONException | RemoteSchedulerCommException | IOException e) {
            ItvLog.w(TAG, e.toString());
            throw new RemoteSchedulerException(RemoteSchedulerException.Service.REMOVE_SCHEDULE, -1);
        }
    }

    private JSONObject getEnableScheduleJSON(final String deviceId, final String taskId) throws JSONException {
        JSONObject s = new JSONObject();

        s.put("deviceId", deviceId);
        s.put("id", taskId);

        JSONObject root = new JSONObject();
        root.put("recordTask", s);

        return root;
    }

	// Walks down the nested objects named by all but the last key; the last key may hold an array or a single object.
	private JSONArray parseToJSONArray(JSONObject o, String... objNames) throws JSONException {
		// Callers always pass at least one name. Example: with names stBs and stb,
		// {"stBs":{"stb":{...}}} gives a one-element array and {"stBs":{"stb":[...]}} gives that
		// array itself; a missing key at any level throws JSONException.
		JSONObject obj = o;
		int length = objNames.length;
		for (int i = 0; i < length - 1; i++) {
			obj = obj.getJSONObject(objNames[i]);;
		}
		JSONArray arr = obj.optJSONArray(objNames[length - 1]);
		if (arr == null) {
			arr = new JSONArray();
			arr.put(obj.getJSONObject(objNames[length - 1]));
		}
		return arr;
	}

	/**
	 * Only 403 and 413 lead to a retry: the first response is closed and true comes back only when
	 * reLogin succeeds, so each caller repeats its request at most once. A non-200 re-login throws
	 * RemoteSchedulerCommException to the caller.
	 */
	private boolean isRepeatCallRequired(Communicator.HttpResponse response) throws IOException, RemoteSchedulerCommException {
		if (isSessionExpired(response.code)) {
			response.close();
			return reLogin();
		}
		return false;
	}

	private static boolean isSessionExpired(int code) {
		return code == 413 || code == 403;
	}

	@Override
	public void cleanup() {
	}
}
