/*
 * Collects analytics events into batches and posts them as JSON to an ingest endpoint on a
 * repeating timer. Construction, which must happen off the main thread, reads the server settings,
 * builds the UUID and ingest URLs, and makes a blocking request to learn the server time offset.
 * It then schedules the first send on a main-looper handler. Each timer tick calls sendNow, which
 * flushes pending events from the data manager into a static queued worker thread. The worker
 * looks up the current manager through the session, signs the request with a timestamp token and
 * an MD5 checksum, and passes the server's reply back as the new server time. startWorkerThread
 * must run before any batch can be queued.
 */
package com.vallenex.android.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.QueuedThread;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager implements Singleton {

    private static final String TAG = "AnalyticsManager";


    private static final String SERVICE = "/AnalyticsWS/eventApp/rest/processEvent";

    private static final String GET_UUID = "/getUUID";

    private static final String INGEST = "/ingest";

    private static final int ANALYTICS_10 = 1;
    private static final int ANALYTICS_20 = 2;
    /**
     * Set from the configured version: ANALYTICS_20 sends the UUID request as a GET, and
     * ANALYTICS_10 sends it as a POST with an empty body.
     */
    final int apiLevel;

    /**
     * Secret prefixed to the timestamp before MD5 hashing in getChkMD5.
     */
    private final String mKey;

    private URL mGetUuidURL;

    private URL mIngestURL;

    private final String mServiceProviderId;

    private final AnalyticsDataManager mDataManager;

    private final int mSubsystemTypeId;

    private final String mCustomerId;

    private final String mAccountId;

    private final String mSubsystemId;

    private final AnalyticsUrlCommunicator mCommunicator;

    private static class Builder {

        /**
         * Produces {"eventHeader": {header keys..., "event": [events in list order]}}. An empty
         * list would give an empty event array, but mQueuedSend only calls this for non-empty
         * batches.
         */
        public static JSONObject create(AnalyticsManager manager, ArrayList<JSONObject> event) throws JSONException {
            JSONObject json = new JSONObject();
            JSONObject eventHeader = new JSONObject();

            eventHeader.put(EventHeader.SYSTEM_TYPE_ID.mKey, 1);
            eventHeader.put(EventHeader.SUBSYSTEM_TYPE_ID.mKey, manager.mSubsystemTypeId);
            eventHeader.put(EventHeader.SUBSYSTEM_ID.mKey, manager.mSubsystemId);
            eventHeader.put(EventHeader.CUSTOMER_ID.mKey, manager.mCustomerId);
            eventHeader.put(EventHeader.ACCOUNT_ID.mKey, manager.mAccountId);
            ItvLog.d(TAG, "Analytics header: " + eventHeader.toString());

            JSONArray events = new JSONArray();

            for (JSONObject ev : event) {
                events.put(ev);
            }

            eventHeader.put("event", events);

            json.put("eventHeader", eventHeader);

            return json;
        }
    }

    private enum EventHeader {
        SYSTEM_TYPE_ID("1", Integer.class),
        SUBSYSTEM_TYPE_ID("2", Integer.class),
        SUBSYSTEM_ID("3", String.class),
        CUSTOMER_ID("4", String.class),
        ACCOUNT_ID("5", Integer.class);

        private final String mKey;

        EventHeader(String key, Class<?> clazz) {
            mKey = key;
        }
    }

    /**
     * Seconds added to the local clock to estimate server time; it is set once, from the UUID
     * reply.
     */
    private long mServerTimeOffset;

    /**
     * Runs on the worker thread for each queued batch. It fetches the manager through the session
     * rather than holding one, and returns without sending when none exists. A failed or non-200
     * send is only logged; the batch is not queued again.
     */
    private static final QueuedThread.Runnable<ArrayList<JSONObject>> mQueuedSend = new QueuedThread.Runnable<ArrayList<JSONObject>>() {
        @Override
        public void run(ArrayList<JSONObject> data) {

            ItvSession session = ItvSession.getInstance();
            AnalyticsDataManager dataManager = session.getAnalytics();
            AnalyticsManager manager = dataManager.getSession();

            if (manager == null) {
                return;
            }

            if (data.size() != 0) {
                try {
                    JSONObject json = Builder.create(manager, data);
                    ItvLog.d(TAG, "Sending to: " + manager.mIngestURL.toURI().toString());
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    // The token header is the estimated server time in seconds, and chk is the MD5
                    // of the key plus that same string, so both must use this single ts value.
                    String ts = String.valueOf(manager.getCurrentServerTimeStamp());
                    ItvLog.d(TAG, "Setting server timestamp to " + ts);
                    headers.put("token", ts);
                    headers.put("chk", manager.getChkMD5(ts));
                    if (null != manager.mServiceProviderId) {
                        headers.put("puid", manager.mServiceProviderId);
                    }
                    Communicator.HttpResponse res = manager.getCommunicator().post(manager.mIngestURL, headers, json.toString());
                    String body = res.read();
                    if (res.code == 200) {
                        try {
                            // A 200 reply body carries the server time as a number. A non-numeric
                            // body is logged, and the data manager is not updated.
                            dataManager.onUpdateServerTime(Long.parseLong(body));
                        } catch (NumberFormatException ex) {
                            ItvLog.w(TAG, String.format("Error on update server time. Body: %s", body));
                        }
                    } else {
                        ItvLog.w(TAG, String.format("Error sending events to Analytics. Response: %s", res.toString()));
                    }
                } catch (URISyntaxException | IOException | JSONException e) {
                    ItvLog.w(TAG, e.toString());
                }
                ItvLog.d(TAG, "sendNow() finished");
            }
        }
    };

    /**
     * Read from the settings as minutes, then stored as milliseconds: a timeout of 5 becomes 5 *
     * 60 * 1000 = 300000.
     */
    private int mSendMinuteInterval;
    /**
     * Static, so each new AnalyticsManager replaces the handler, and with it the manager that
     * timer ticks call.
     */
    private static AnalyticsHandler mHandler;

    /**
     * Left null if the platform provides no MD5 implementation.
     */
    private static MessageDigest MD5Generator;

    static {
        try {
            MD5Generator = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            MD5Generator = null;
        }
    }

    private static QueuedThread<ArrayList<JSONObject>> mWorkerThread = null;

    private static class AnalyticsHandler extends Handler {

        private static final int SEND = 0;

        private final AnalyticsManager mManager;

        private AnalyticsHandler(Looper looper, AnalyticsManager manager) {
            super(looper);
            this.mManager = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            // Only SEND (0) triggers a send; the rest of the class posts the literal 0 for this
            // message.
            if (msg.what == SEND) {
                if (mManager != null) {
                    mManager.sendNow();
                }
            }
        }
    }

    AnalyticsManager(Context context, AnalyticsDataManager dataManager, JSONObject json, int compression, DeviceFollowData.DeviceType deviceType, String subsystemId, String customerId, String accountId) throws JSONException, InstantiationException {

        Context appContext = context.getApplicationContext();


        // initializeDataManager performs a blocking HTTP request, so construction is refused on
        // the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new InstantiationException(TAG + " cannot be initialized on the main thread");
        }

        String address;
        // host may be an array, in which case only its first entry is used, or a single string;
        // port is required either way. An empty array makes getString(0) throw JSONException.
        JSONArray hosts = json.optJSONArray("host");
        if (hosts != null) {
            address = hosts.getString(0) + ":" + json.getString("port");
        } else {
            address = json.getString("host") + ":" + json.getString("port");
        }
        try {
            mIngestURL = getIngestURL(address);
            mGetUuidURL = getUuidURL(address);
        } catch (MalformedURLException e) {
            throw new InstantiationException(TAG + " address not a valid URL");
        }

        mServiceProviderId = json.optString("serviceProviderId", null);
        String version = json.optString("version", "1.0");
        // The comparison is on strings, so "2.0", "2.1" and "3" give ANALYTICS_20, while "1.0"
        // gives ANALYTICS_10.
        apiLevel = (version.compareTo("2.0") >= 0) ? ANALYTICS_20 : ANALYTICS_10;

        mSendMinuteInterval = json.getInt("timeout");
        mSendMinuteInterval = mSendMinuteInterval * 60 * 1000;
        mKey = json.getString("key");
        mSubsystemTypeId = deviceType.getAnalyticsSubsystemType();
        mDataManager = dataManager;

        mCommunicator = new AnalyticsUrlCommunicator(appContext, compression);
        mSubsystemId = subsystemId;
        mCustomerId = customerId;
        mAccountId = accountId;
        // Must run after the communicator is created, because it uses the communicator for the
        // UUID request.
        initializeDataManager(json);
        // Uses the main looper so that sendNow and its rescheduling run on the main thread. The
        // first send waits one full interval.
        mHandler = new AnalyticsHandler(Looper.getMainLooper(), this);
        mHandler.sendEmptyMessageDelayed(0, mSendMinuteInterval);
    }

    private AnalyticsCommunicator getCommunicator() {
        return mCommunicator;
    }

    private void initializeDataManager(JSONObject json) throws JSONException, InstantiationException {
        String body;
        try {
            mDataManager.setServerData(json);
            AnalyticsCommunicator communicator = getCommunicator();
            Communicator.HttpResponse res;
            if (apiLevel >= ANALYTICS_20) {
                res = communicator.get(mGetUuidURL, null);
            } else {
                res = communicator.post(mGetUuidURL, null, "");
            }
            body = res.read();
            // Any non-200 status aborts construction with InstantiationException.
            if (res.code != 200) {
                throw new InstantiationException("No server connection");
            }
            // The body must be a plain number, otherwise NumberFormatException leaves the
            // constructor. The value the data manager returns becomes the offset used for every
            // token.
            mServerTimeOffset = mDataManager.onUpdateServerTime(Long.parseLong(body));
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
            throw new InstantiationException("No server connection");
        }
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        return getClass();
    }

    @Override
    public void cleanup() {
    }

    /**
     * Cancels pending sends without touching the worker. It is static, so it acts on whichever
     * handler was created last.
     */
    static void pause() throws InstantiationException {
        if (mHandler != null) {
            ItvLog.d(TAG, "pausing...");
            mHandler.removeMessages(0);
        } else {
            throw new InstantiationException(TAG + " is not instantiated");
        }
    }

    void stop() throws InstantiationException, CalledFromWrongThreadException {
        if (mHandler != null && mWorkerThread != null) {
            // Allowed only on the main thread, the same looper the handler runs on.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                mWorkerThread.unlock();
                mHandler.removeMessages(0);
            } else {
                throw new CalledFromWrongThreadException(TAG + ".stop() must be called from main thread");
            }
        } else {
            throw new InstantiationException(TAG + " not instantiated");
        }
    }

    void resume() throws InstantiationException {
        if (mHandler != null) {
            ItvLog.d(TAG, "resuming...");
            // Removing first leaves a single pending message. The immediate message runs sendNow,
            // which schedules the next tick itself.
            mHandler.removeMessages(0);
            mHandler.sendEmptyMessage(0);
        } else {
            throw new InstantiationException(TAG + " not instantiated");
        }
    }

    private URL getUuidURL(String host) throws MalformedURLException {
        return new URL("http://" + host + SERVICE + GET_UUID);
    }

    private URL getIngestURL(String host) throws MalformedURLException {
        return new URL("http://" + host + SERVICE + INGEST);
    }

    public void sendNow() {
        // Cancels any pending tick, so a manual call does not lead to a second send shortly
        // afterwards.
        mHandler.removeMessages(0);
        if (mWorkerThread != null) {
            // flush hands the current batch to the worker queue, and mQueuedSend skips the batch
            // if it is empty.
            mWorkerThread.add(mDataManager.flush());
        } else {
            // Without a worker nothing is flushed, but the reschedule below still keeps the timer
            // running.
            ItvLog.d(TAG, "worker thread not initialized, reschedule send after " + mSendMinuteInterval);
        }
        mHandler.sendEmptyMessageDelayed(0, mSendMinuteInterval);
    }

    public static void startWorkerThread() {
        try {
            // The previous worker is stopped before it is replaced. If stopping throws, the old
            // worker remains assigned; any such exception is only logged.
            if(mWorkerThread != null) {
                mWorkerThread.stopRunning();
            }
            mWorkerThread = new QueuedThread<>(mQueuedSend);
            mWorkerThread.start();
        } catch (CalledFromWrongThreadException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    private long getCurrentServerTimeStamp() {
        // Local seconds plus the offset: 5000900 ms gives 5000 s, and an offset of 12 gives a
        // token of 5012.
        return mServerTimeOffset + (System.currentTimeMillis() / 1000);
    }

    private String getChkMD5(String timeStamp) throws UnsupportedEncodingException {
        String msgToDigest = mKey + timeStamp;
        ItvLog.d(TAG, "Calculating md5 for token " + timeStamp);
        // MD5 of the key followed by the timestamp; for example, key k and ts 5012 hash the string
        // "k5012". The 16 digest bytes become 32 hex characters.
        byte[] digest = MD5Generator.digest(msgToDigest.getBytes("US-ASCII"));
        String ret = bytesToHex(digest);
        return ret;
    }

    private static String bytesToHex(byte[] bytes) {
        char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking maps a negative byte into 0-255; for example, -1 becomes 255, which gives
            // "FF", lowered to "ff".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars).toLowerCase(Locale.US);
    }

}
