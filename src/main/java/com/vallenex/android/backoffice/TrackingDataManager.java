/*
 * Keeps a device's play time and play count per device and customer, stores them in the default
 * SharedPreferences, and posts them to the edge server from a background thread. The constructor
 * seeds TrackingInfoProvider with the larger of the stored and server values, then starts
 * TrackingThread. That thread sends a record every mTimeout milliseconds, or sooner when woken.
 * requestStream and releaseStream change the stream status shared through the provider and wake
 * the thread. When stream management is on and the server refuses playback, the listener is told
 * on the main thread. instantiate creates the single static instance and release tears it down.
 */
package com.vallenex.android.backoffice;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingDataManager implements Singleton {

	/**
	 * These constant names are sent as the playbackStatus value, so renaming one changes what the
	 * server receives.
	 */
	private enum StreamStatus {
		streaming,// stream requested
		stopped// streaming ended
	}

	/**
	 * Called on the main thread with the server's stream limit and the devices that are currently
	 * streaming.
	 */
	public interface StreamStatusListener {
		void onStreamForbidden(int maxStreams, List<IdTitle> streamingDevices);
	}


    private static final String TAG = TrackingDataManager.class.getSimpleName();
    private static final String PLAY_TIME_KEY = "PLAY_TIME_";
    private static final String PLAY_COUNT_KEY = "PLAY_COUNT_";

    /**
     * Set by instantiate and cleared by release, after which instantiate may be called again.
     */
    private static TrackingDataManager mInstance = null;

	private final SharedPreferences mPrefs;
    private final TrackingInfoProvider mProvider;
	private final String mDeviceId;
    private final String mCustomerId ;
    private final TrackingThread mWorkerThread;
	private final boolean mHasStreamManagement;

    private volatile boolean mRunning;
    /**
     * Wait between sends, in milliseconds. It is two minutes unless the server's timeInterval
     * (given in seconds) is read, so 30 becomes 30000.
     */
    private int mTimeout;

	private final ItvEdgeManager edgeManager;


	/**
	 * Held weakly so this long-lived manager does not keep a listener alive.
	 */
	private WeakReference<StreamStatusListener> mListener;

    private TrackingDataManager(Context context, JSONObject serverData, TrackingInfoProvider provider,
								SessionDataManager sessionDataManager, ItvEdgeManager edgeManager,
								boolean hasStreamManagement) throws InstantiationException {
        // avoid memleak
        context = context.getApplicationContext();
        ItvLog.d(TAG, "Instantiating " + TAG);
        // Failing here leaves mInstance unset, because instantiate assigns it only after the
        // constructor returns.
        if(serverData == null) {
            ItvLog.d(TAG, "Missing tracking info, probably 5.4 server");
            throw new InstantiationException(TAG + " cold not find server info");
        }

        if (Looper.getMainLooper() != Looper.myLooper()){
            throw new InstantiationException(TAG + " should be instantiated on main thread");
        }

		this.edgeManager = edgeManager;

        mProvider = provider;
		mHasStreamManagement = hasStreamManagement;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mDeviceId = sessionDataManager.getDeviceId();
		mCustomerId = sessionDataManager.getCustomerId();


		// Keys combine device and customer id, so each pair keeps its own counters.
		int serverSeconds = mPrefs.getInt(PLAY_TIME_KEY + mDeviceId+"_"+mCustomerId, 0);
		int serverCount = mPrefs.getInt(PLAY_COUNT_KEY + mDeviceId+"_"+mCustomerId, 0);

		mTimeout = 2 * 60 * 1000;

		// The larger of the stored and server values wins, so stale server data cannot roll the
		// counters back. The three reads share one try block: if playTime is missing, counter and
		// timeInterval are never read, the two-minute timeout stays, and the stored values are
		// used.
		try {
			serverSeconds = Math.max(serverSeconds, serverData.getInt("playTime"));
			serverCount = Math.max(serverCount, serverData.getInt("counter"));
			mTimeout = serverData.getInt("timeInterval") * 1000;
			ItvLog.d(TAG, "Seconds: " + serverSeconds + " Count: " + serverCount);

        } catch (JSONException e) {
            ItvLog.w(TAG, "corrupt server data " + e.toString() + " using local values");
        }

		// The provider is seeded before the worker starts, so the first send already carries these
		// values.
		mProvider.mPlayCount = serverCount;

		mProvider.mPlayTime = serverSeconds;

        mRunning = true;

        mWorkerThread = new TrackingThread();
        mWorkerThread.start();

		ItvLog.d(TAG, "TrackingDataManager instantiated");
	}

    /**
     * keep this thread dormant for mTimeout millis or until notified
     */
    private class TrackingThread extends Thread {

		private volatile boolean runOnce = false;
		private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void run() {
            // tag traffic from this thread
            TrafficStats.setThreadStatsTag(1);
            // Each pass sends once and then waits up to mTimeout. If runOnce was set during the
            // send, the wait is skipped and a status change that came mid-send gets its own send
            // at once. The flag is cleared at the top of each pass, and an interrupt causes one
            // extra send.
            while (mRunning) {
				runOnce = false;
				sendData();
                if(!mRunning || runOnce){
                    continue;
                }
                try {
                    synchronized (this) {
                        this.wait(mTimeout);
                    }
                } catch (InterruptedException e) {
                    sendData();
                }
            }
            ItvLog.d(TAG, "Exiting...");
        }

		/**
		 * The flag is set before notifying. If the worker is inside sendData the notify is lost,
		 * but the flag makes it loop again without waiting. If it is waiting, the notify wakes it.
		 */
		void runOnce(){
			runOnce = true;
            synchronized (this) {
                notify();
            }
		}


		/**
		 * Takes a snapshot of the counters and status and saves it locally before the network
		 * call, so the counts survive a failed send.
		 */
		private void sendData(){
            try {
                final int[] data = mProvider.getTrackingInfo();
				final StreamStatus streamStatus = mProvider.getStreamStatus();
                saveInfo(data);
				// The response is parsed for permission only when stream management is on and the
				// status is streaming.
				final boolean requestingStream = mHasStreamManagement && streamStatus == StreamStatus.streaming;

				JSONObject deviceRecord = new JSONObject();
				deviceRecord.put("playTime", data[0]);
				deviceRecord.put("counter", data[1]);
				deviceRecord.put("deviceID", mDeviceId);
				deviceRecord.put("playbackStatus", streamStatus);

				JSONObject jsonToSend = new JSONObject();
				jsonToSend.put("DeviceRecordRequestData", deviceRecord);

				ItvLog.d(TAG, "Trying to send " + jsonToSend.toString(4));
                String serverResponse = edgeManager.sendTrackingInfo(jsonToSend);
				if(requestingStream){
					JSONObject root = new JSONObject(serverResponse);
					JSONObject playbackSession = root.optJSONObject("playbackSession");
					// A missing playbackSession or a missing allowed flag counts as allowed, so
					// only an explicit false reports the limit.
					boolean allowed = playbackSession == null || playbackSession.optBoolean("allowed", true);
					if(!allowed){
						// A missing maxStreams, deviceList or device entry throws JSONException,
						// which is caught below, and then the listener is not called.
						int maxStreams = playbackSession.getInt("maxStreams");
						JSONArray streamingDevices = playbackSession.getJSONObject("deviceList").getJSONArray("device");
						int size = streamingDevices.length();
						List<IdTitle> devices = new ArrayList<>(size);
						for(int i=0;i<size;i++) {
							JSONObject device = streamingDevices.getJSONObject(i);
							devices.add(new IdTitle(device.getString("id"), device.getString("name")));
						}
						fireNotifyListener(maxStreams, devices);
					}
				}
            } catch (EdgeCommException | IOException e) {
                ItvLog.d(TAG, "Error sending data", e);
            } catch (JSONException e) {
                ItvLog.e(TAG, "JSON error in sendData()", e);
            }
        }

		/**
		 * The call is posted to the main looper, so the listener runs on the main thread and never
		 * on the worker.
		 */
		private void fireNotifyListener(final int maxStreams, final List<IdTitle> streamingDevices){
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					notifyListener(maxStreams, streamingDevices);
				}
			}, 100);
		}
    }

	/**
	 * A second call before release throws. Exceptions from the constructor pass through and leave
	 * mInstance null.
	 */
	public static void instantiate(Context context, JSONObject serverData, TrackingInfoProvider provider,
								   SessionDataManager sessionDataManager, ItvEdgeManager edgeManager, boolean streamManagement) throws InstantiationException {
		if(mInstance != null) {
			throw new InstantiationException(TAG + " already instantiated");
		}
		mInstance = new TrackingDataManager(context, serverData, provider, sessionDataManager, edgeManager, streamManagement);
		ItvFusionApp.onSingletonInstantiated(mInstance);
	}

	public static TrackingDataManager getInstance() throws InstantiationException {
		if(mInstance == null) {
			throw new InstantiationException(TAG + " is not instantiated");
		}
		return mInstance;
	}

	public static boolean isInstantiated() {
		return mInstance != null;
	}

	@Override
	public void cleanup() {
	}

	@Override
	public Class<? extends Singleton> hashClass() {
		return getClass();
	}

    private void saveData(){
        int[] data = mProvider.getTrackingInfo();
        saveInfo(data);
    }

    private void saveInfo(int[] data){
        ItvLog.d(TAG, "Saving seconds: " + data[0] + " count: " + data[1]);
        SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt(PLAY_TIME_KEY + mDeviceId+"_"+mCustomerId, data[0]);
		editor.putInt(PLAY_COUNT_KEY + mDeviceId+"_"+mCustomerId, data[1]);
        editor.apply();
    }


    /**
     * Saves the current counters, stops the loop and wakes the worker so it exits without waiting
     * out mTimeout. A send already in progress finishes first. Clearing mInstance allows a later
     * instantiate.
     */
    static public void release() {
        if(mInstance != null) {
            mInstance.saveData();
            mInstance.mRunning = false;
            synchronized (mInstance.mWorkerThread) {
                mInstance.mWorkerThread.notify();
            }
            mInstance = null;
        }
    }
    /**
     * Holds the counters that playback code writes and the worker thread reads, and volatile makes
     * each write visible to the worker.
     */
    public static class TrackingInfoProvider {

        volatile int mPlayCount;
        volatile int mPlayTime;

		final String mDeviceId;

		final AtomicReference<StreamStatus> streamStatus;

		public TrackingInfoProvider(String deviceId) {
			this.mDeviceId = deviceId;
			streamStatus = new AtomicReference<>(StreamStatus.stopped);
		}


		/**
		 * return the internal information in an int array.
		 * the first entry will be seconds.
		 * the second entry will be count.
		 *
		 * @return the info in an array
		 */
		public int[] getTrackingInfo() {
			final int[] data = new int[2];
			data[0] = mPlayTime;
			data[1] = mPlayCount;
			return data;
		}

		/**
		 * Same record shape that sendData builds, but without playbackStatus.
		 */
		public JSONObject toJSON() throws JSONException {
			JSONObject deviceRecordRequestData = new JSONObject();
			deviceRecordRequestData.put("counter", mPlayCount);
			deviceRecordRequestData.put("playTime", mPlayTime);
			deviceRecordRequestData.put("deviceID", mDeviceId);

			JSONObject data = new JSONObject();
			data.put("DeviceRecordRequestData", deviceRecordRequestData);

			return data;
		}

		/**
		 * add play time to this object.
		 *
		 * @param playedTime played time in seconds
		 */
		public void addPlayTime(int playedTime) {
			mPlayTime += playedTime;
		}

		/**
		 * add play count to this object; the count is also added to the play time.
		 */
		public void addPlayCount(int count) {
			mPlayCount += count;
			mPlayTime += count;
		}

		StreamStatus getStreamStatus() {
			return streamStatus.get();
		}

		void setStreamStatus(StreamStatus status) {
			this.streamStatus.set(status);
		}
	}

	/**
	 * Marks the stream as requested and asks for an immediate send. The server's answer to that
	 * send may lead to onStreamForbidden.
	 */
	public void requestStream(){
		mProvider.setStreamStatus(StreamStatus.streaming);
		mWorkerThread.runOnce();
	}

	public void releaseStream(){
		mProvider.setStreamStatus(StreamStatus.stopped);
		mWorkerThread.runOnce();
	}

	public void attachListener(StreamStatusListener listener){
		mListener = new WeakReference<>(listener);
	}

	/**
	 * Clears only when the given listener is the attached one, so detaching an old listener does
	 * not remove a newer one.
	 */
	public void detachListener(StreamStatusListener listener){
		if(mListener != null && mListener.get() == listener){
			mListener.clear();
		}
	}

	private void notifyListener(final int maxStreams, final List<IdTitle> streamingDevices){
		StreamStatusListener listener = mListener != null ? mListener.get() : null;
		if(listener != null){
			listener.onStreamForbidden(maxStreams, streamingDevices);
		}
	}

	/**
	 * False whenever stream management is off, whatever status the provider holds.
	 */
	public boolean isStreamRequested(){
		return mHasStreamManagement && mProvider != null && mProvider.getStreamStatus() == StreamStatus.streaming;
	}
}
