/*
 * Connects this device to a multi-screen HTTP service and exchanges commands with other screens
 * through it. The constructor asks the session data manager for a token, and promise callbacks
 * then chain register, then device list, then the start of a long-polling read thread and a queued
 * write thread. The read thread hands incoming payloads to the shared command listener, and the
 * write thread posts the messages queued by sendCommandDelayed. Everything hangs off one static
 * instance: release stops both threads and detaches the callbacks, and a rejected read can ask
 * StbManager to reinstantiate, limited by a static retry counter.
 */
package com.vallenex.android.multiscreen;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.OnCommandReceivedListener;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MscsHttpCommunicator extends AbsMseCommunicator {
	/**
	 * The single live instance: instantiate sets it, release nulls it, and the threads and
	 * callbacks reach it through getInstance or directly.
	 */
	private static MscsHttpCommunicator mInstance;
	private static final String TAG = MscsHttpCommunicator.class.getSimpleName();
	private static final String TOKEN_KEY = "token";

	private final ReadThread mReadThread;
	private final WriteThread mWriteThread;

	/**
	 * Loop flag of the write thread only; it is volatile because release and the read thread clear
	 * it from other threads.
	 */
	private volatile boolean mRunning;

	private final MscsCommunicator mReadCommunicator;
	private final MscsCommunicator mWriteCommunicator;
	private final SessionDataManager sessionDataManager;
	private final ItvEdgeManager edgeManager;
	@NonNull
	private final Promise<String> getTokenPromise;
	private Promise<Void> listDevicePromise;
	private Promise<Void> registerTokenPromise;
	private static final int MAX_RETRIES = 1;
	/**
	 * Static, so it survives release and reinstantiation; with MAX_RETRIES 1 the first counted
	 * rejection gives 1 <= 1 and reinstantiates, and the second gives 2 > 1 and does not, until
	 * instantiate is called with resetRetries true.
	 */
	private static int retriesCounter = 0;

	private MscsHttpCommunicator(Context context, int timeoutInMillis, SessionDataManager sessionDataManager,
			ItvEdgeManager edgeManager) throws InstantiationException {
		// Only the application context reaches the communicators, so they do not hold a
		// shorter-lived Context.
		context = context.getApplicationContext();
		// This runs before any field is set, so a call off the main thread creates no
		// communicators, threads or promises.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new InstantiationException(MscsHttpCommunicator.class.getSimpleName() + " must " +
					"be instantiated on the main thread");
		}
		this.sessionDataManager = sessionDataManager;
		this.edgeManager = edgeManager;
		// Reads get their own communicator, so the long-held read POST is kept apart from the
		// writes, register and list calls made on the other.
		mReadCommunicator = MscsCommunicator.Builder.newInstance(context, timeoutInMillis);
		mWriteCommunicator = MscsCommunicator.Builder.newInstance(context, timeoutInMillis);

		mRunning = true;
		// Both threads are created here but started only in startThreads, once the device list
		// request has settled.
		mReadThread = new ReadThread("MSCS Read Thread");
		mWriteThread = new WriteThread("MSCS Write Thread");

		// Subscribing comes last, so the callback chain sees every final field assigned.
		getTokenPromise = sessionDataManager.getToken();
		getTokenPromise.subscribe(getTokenCallback);
	}

	public static boolean isInstantiated() {
		return mInstance != null;
	}

	public static void instantiate(Context context, int timeoutInMillis, boolean resetRetries,
			SessionDataManager sessionDataManager, ItvEdgeManager edgeManager) throws InstantiationException {
		// A fresh start with resetRetries true gets its reinstantiation attempts back.
		if (resetRetries) {
			retriesCounter = 0;
		}
		mInstance = new MscsHttpCommunicator(context, timeoutInMillis, sessionDataManager, edgeManager);
	}

	/**
	 * After a successful register, the device list comes next; a 403 (TokenExpired) is treated as
	 * a rejected read, and any other error, or an InstantiationException from that path, releases
	 * the instance and forgets its data.
	 */
	private Promise.Callback<Void> registerToken = new Promise.AbstractCallback<Void>() {

		@Override
		protected void onArrival(Void ignored) {
			ItvLog.d(TAG, "registerToken onArrival()");
			listDevicePromise = listDevicesPromise();
			listDevicePromise.subscribe(listDevicesToken);

		}

		@Override
		protected void onError(Exception ex) {

			ItvLog.d(TAG, "registerToken error()", ex);
			if (ex instanceof EdgeCommException.TokenExpired) {
				try {
					// Passing mReadThread as caller makes this count against the retry limit
					// instead of being ignored.
					mInstance.notifyRequestRejected(HttpURLConnection.HTTP_FORBIDDEN, mReadThread, true);
				} catch (InstantiationException e) {
					MscsHttpCommunicator.release(true);
				}

			} else {
				MscsHttpCommunicator.release(true);
			}
		}
	};

	/**
	 * Both outcomes start the threads, so a failed list still leaves reading and writing running;
	 * the null check skips the start if release ran in the meantime.
	 */
	private Promise.Callback<Void> listDevicesToken = new Promise.AbstractCallback<Void>() {
		@Override
		protected void onArrival(Void ignored) {
			ItvLog.d(TAG, "listDevicesToken onArrival()");
			if (mInstance != null) {
				startThreads();
			}
		}

		@Override
		protected void onError(Exception ex) {
			ItvLog.d(TAG, "listDevicesToken error()", ex);
			if (mInstance != null) {
				startThreads();
			}
		}
	};

	/**
	 * Each thread keeps the JSON object returned here and reads token and address from it, not
	 * from the session manager; the app is notified only after both threads have started.
	 */
	private void startThreads() {
		mInstance.mReadThread.setMscsData(this.sessionDataManager.getMscsData());
		mInstance.mWriteThread.setMscsData(this.sessionDataManager.getMscsData());
		mInstance.mReadThread.start();
		mInstance.mWriteThread.start();
		ItvFusionApp.onSingletonInstantiated(mInstance);
	}

	public static MscsHttpCommunicator getInstance() throws InstantiationException {
		if (mInstance != null) {
			return mInstance;
		} else {
			throw new InstantiationException(MscsHttpCommunicator.class.getSimpleName() + " not instantiated");
		}
	}

	/*
	 http[s]://MSCS FQDN:PORT/MSCS/read/
	 */
	private String getReadAddress(String mscsServiceAddress)
			throws IllegalArgumentException, JSONException {
		return mscsServiceAddress + "read/";
	}

	/*
	http[s]://MSCS FQDN:PORT/MSCS/write/
	 */
	private String getWriteAddress(String mscsServiceAddress)
			throws IllegalArgumentException, JSONException {
		return mscsServiceAddress + "write/";
	}

	/**
	 * Only rejections reported by the read thread are counted; each one raises the static counter,
	 * and StbManager reinstantiates this class, passing reset through, only while the counter is
	 * at most MAX_RETRIES.
	 */
	private void notifyRequestRejected(int resultCode, Thread caller, boolean reset)
			throws InstantiationException {
		if (caller == mReadThread) {
			ItvLog.d(TAG, "Request returned " + resultCode + ". Handle it!");
			++retriesCounter;
			if (retriesCounter <= MAX_RETRIES) {
				StbManager edgeManager = ItvFusionApp.getInstance(StbManager.class);
				edgeManager.reInstantiate(this.getClass(), reset);
			}
		} else {
			ItvLog.d(TAG, "Request returned " + resultCode + ". Not my read, do not care!");
		}
	}


	/**
	 * Clears both loop flags and interrupts both threads; a write thread interrupted while waiting
	 * sends an unregister. With forget true the stored MSCS data is cleared as well and the token
	 * result is fully forgotten, otherwise only failures are. Exceptions are swallowed, and the
	 * finally block nulls mInstance in every case.
	 */
	public static void release(boolean forget) {
		try {
			if (mInstance != null) {
				mInstance.mRunning = false;
				mInstance.mReadThread.running = false;
				mInstance.mReadThread.interrupt();
				mInstance.mWriteThread.interrupt();
				mInstance.unsubscribe();
				if (forget) {
					mInstance.sessionDataManager.setMscsData(null);
					mInstance.getTokenPromise.forgetResult(Promise.Amnesia.FULL);
				} else {
					mInstance.getTokenPromise.forgetResult(Promise.Amnesia.FAILURES_ONLY);
				}
			}
		} catch (Exception ignored) {
		} finally {
			mInstance = null;
		}
	}

	/**
	 * Only queues the message; needResponse and responseCode are unused, and messages queued
	 * before the threads start wait in the queue.
	 */
	@Override
	public void sendCommandDelayed(ItvScreenDevice recipient, String payload, boolean needResponse,
			int responseCode) {
		if (mWriteThread != null) {
			MSEMessage message = new MSEMessage(recipient, payload);
			mWriteThread.send(message);
		}
	}

	@Override
	public void cleanup() {
	}

	/**
	 * Detaches all three chain callbacks, so results that arrive after release do not continue the
	 * chain.
	 */
	private void unsubscribe() {
		getTokenPromise.unsubscribe(getTokenCallback);
		if (registerTokenPromise != null) {
			registerTokenPromise.unsubscribe(registerToken);
		}
		if (listDevicePromise != null) {
			listDevicePromise.unsubscribe(listDevicesToken);
		}
	}

	private Promise.Callback<String> getTokenCallback = new Promise.AbstractCallback<String>() {
		@Override
		protected void onArrival(final String transId) {
			ItvLog.d(TAG, "getTokenCallback onArrival()");
			registerTokenPromise = registerMscsTokenPromise();
			registerTokenPromise.subscribe(registerToken);
		}

		@Override
		protected void onError(Exception ex) {
			ItvLog.d(TAG, "getTokenCallback error()", ex);
			MscsHttpCommunicator.release(true);
		}
	};

	/**
	 * Posts the register payload to address + "register/": 200 resolves, 403 fails with
	 * TokenExpired, and any other code fails with an EdgeCommError carrying the code and body.
	 */
	private Promise<Void> registerMscsTokenPromise() {
		
		return edgeManager.getNetwork().makePromise(new Callable<Promise<Void>>() {
			@Override
			public Promise<Void> call() throws Exception {
				ItvLog.d(TAG, "Registering in MSCS");
				String registerPayload = getRegisterPayload();
				URL url = new URL(getMscsServiceAddress() + "register/");
				Communicator.HttpResponse response = mWriteCommunicator.post(url, null, registerPayload);
				String content = response.read();
				int responseCode = response.code;
				if (responseCode == HttpURLConnection.HTTP_OK) {
					ItvLog.d(TAG, "MSCS register successful");
					return null;
				} else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
					throw new EdgeCommException.TokenExpired();
				} else {
					throw new EdgeCommException(new EdgeCommError(responseCode, content));

				}
			}
		});
	}

	/**
	 * Takes communicator, token and address as arguments so the write thread can use its own copy
	 * of the MSCS data; the response code is only logged and never turns into an error.
	 */
	private Promise<Void> unregisterMscsTokenPromise(final MscsCommunicator communicator, final
	String token, final String address) {

		return edgeManager.getNetwork().makePromise(new Callable<Promise<Void>>() {
			@Override
			public Promise<Void> call() throws Exception {
				ItvLog.d(TAG, "Unregister from MSCS");
				String unregisterPayload = getUnregisterPayload(token);
				URL url = new URL(address + "unregister/");
				Communicator.HttpResponse response = communicator.post(url, null, unregisterPayload);
				response.read();
				int responseCode = response.code;
				ItvLog.d(TAG, "MSCS Unregister returned " + responseCode);
				return null;
			}
		});

	}

	/**
	 * Resolves with null whatever the response code, and JSON errors are only logged, so
	 * listDevicesToken normally sees onArrival.
	 */
	private Promise<Void> listDevicesPromise() {
		return edgeManager.getNetwork().makePromise(new Callable<Promise<Void>>() {
			@Override
			public Promise<Void> call() throws Exception {
				URL url = new URL(getMscsServiceAddress() + "list/");
				String registerPayload = getRegisterPayload();
				Communicator.HttpResponse response = mWriteCommunicator.post(url, null, registerPayload);
				String content = response.read();
				int responseCode = response.code;
				if (responseCode == HttpURLConnection.HTTP_OK) {
					ItvLog.d(TAG, content);
					try {
						// known devices missing from the list get a ByeBye, unknown listed devices get a Hello
						JSONObject payloadList = new JSONObject(content);
						JSONArray deviceIDList = payloadList.getJSONArray("deviceIDList");

						final ArrayList<JSONObject> newDevices = new ArrayList<>();
						final ArrayList<ItvScreenDevice> oldDevices = new ArrayList<>();
						ArrayList<ItvScreenDevice> devices = StbManager.getInstance().getAllDevicesFrom
								(MscsHttpCommunicator.class);
						// Each listed ID that matches a known device moves that device to
						// oldDevices, so after removeAll, devices holds the known devices the
						// service no longer lists; for example, known {A, B} and listed {B, C}
						// gives a ByeBye for A and a Hello for C.
						for (int i = 0; i < deviceIDList.length(); i++) {
							JSONObject jsonObject = (JSONObject) deviceIDList.get(i);
							boolean found = false;
							for (ItvScreenDevice device : devices) {
								if (jsonObject.getString("deviceID").equals(device.getIdentifier())) {
									found = true;
									oldDevices.add(device);
									break;
								}
							}
							if (!found) {
								newDevices.add(jsonObject);
							}
						}
						devices.removeAll(oldDevices);

						for (ItvScreenDevice device : devices) {
							String byePayload = getByeByePayload(device);
							if (AbsMseCommunicator.mListenerRef != null) {
								OnCommandReceivedListener listener = AbsMseCommunicator.mListenerRef.get();
								if (listener != null) {
									// Synthetic commands go through the same listener as real
									// reads, with a null source device.
									listener.onCommandReceived(null, byePayload, MscsHttpCommunicator.class);
								}
							}
						}

						for (JSONObject object : newDevices) {
							String helloPayload = getHelloPayload(object);
							ItvLog.d(TAG, "Device received from MSCS: " + helloPayload);
							if (AbsMseCommunicator.mListenerRef != null) {
								OnCommandReceivedListener listener = AbsMseCommunicator.mListenerRef
										.get();
								if (listener != null) {
									listener.onCommandReceived(null, helloPayload,
											MscsHttpCommunicator.class);
								}
							}
						}
					} catch (JSONException e) {
						ItvLog.w(TAG, e.toString());
					}
				}
				return null;
			}
		});
	}

	/**
	 * Same body for register and list; the token and service address come from the session
	 * manager's current MSCS data.
	 */
	private String getRegisterPayload() throws JSONException {
		JSONObject payloadObj = new JSONObject();
		payloadObj.put(TOKEN_KEY, getToken());
		payloadObj.put("deviceID", this.sessionDataManager.getDeviceId());
		payloadObj.put("customerID", this.sessionDataManager.getCustomerId());
		payloadObj.put("deviceName", StbManager.deviceName);
		payloadObj.put("deviceType", StbManager.deviceType.name());
		return payloadObj.toString();
	}

	private String getUnregisterPayload(String token) throws JSONException {
		JSONObject payloadObj = new JSONObject();
		payloadObj.put(TOKEN_KEY, token);
		// Device ID is taken from ItvSession here, not from sessionDataManager as in the register
		// payload.
		payloadObj.put("deviceID", ItvSession.getInstance().getSessionData().getDeviceId());
		return payloadObj.toString();
	}

	private String getByeByePayload(ItvScreenDevice device) throws JSONException {
		JSONObject payloadObj = new JSONObject();
		payloadObj.put("Command", "ByeBye");
		payloadObj.put("CustomerID", this.sessionDataManager.getCustomerId());
		payloadObj.put("DeviceID", device.getIdentifier());
		payloadObj.put("ProtocolVersion", "2.0");
		return payloadObj.toString();
	}

	private String getHelloPayload(JSONObject device) throws JSONException {
		JSONObject payloadObj = new JSONObject();
		payloadObj.put("Command", "Hello");
		payloadObj.put("CustomerID", this.sessionDataManager.getCustomerId());
		payloadObj.put("Type", device.getString("deviceType"));
		payloadObj.put("DeviceID", device.getString("deviceID"));
		payloadObj.put("DeviceName", device.getString("deviceName"));
		payloadObj.put("ProtocolVersion", "2.0");
		return payloadObj.toString();
	}

	private String getMscsServiceAddress() throws JSONException {
		return getMscsServiceAddress(this.sessionDataManager.getMscsData());
	}

	private static String getMscsServiceAddress(JSONObject mscsData) throws JSONException {
		// Trimmed because the result is concatenated straight into request URLs.
		return mscsData.getString("multiScreenAddress").trim();
	}

	private String getToken() throws JSONException {
		return getToken(this.sessionDataManager.getMscsData());
	}

	private static String getToken(JSONObject mscsData) throws JSONException {
		return mscsData.getString(TOKEN_KEY);
	}


	private class MSEMessage {
		final ItvScreenDevice mRecipient;
		final String mPayload;

		private MSEMessage(ItvScreenDevice recipient, String payload) {
			mRecipient = recipient;
			mPayload = payload;
		}
	}

	/**
	 * A read thread, it reads messages from the MSCS,
	 * and dispatches the messages to the command listener
	 */
	private static class ReadThread extends Thread {
		private static final long MAX_BACK_OFF_SLEEP_SECONDS = 100L;

		private boolean running = false;
		private long backOffSleepSeconds = 0L;
		JSONObject mscsData = null;

		private ReadThread(String name) {
			super(name);
		}

		private void setMscsData(JSONObject mscsData) {
			this.mscsData = mscsData;
		}

		@Override
		public synchronized void start() {
			running = true;
			super.start();
		}

		private void backOff() {
			// The sleep starts at 2 s and doubles after each consecutive IO failure, capped at
			// 100: 2, 4, 8, 16, 32, 64, 100, 100 seconds; a 200 response resets it to 0.
			backOffSleepSeconds = backOffSleepSeconds != 0L ? Math.min(MAX_BACK_OFF_SLEEP_SECONDS, backOffSleepSeconds * 2L) : 2L;
			try {
				// An interrupt only cuts the sleep short; the loop then checks running again.
				Thread.sleep(backOffSleepSeconds * 1000L);
			} catch (InterruptedException ignored) {
			}
		}

		@Override
		public void run() {
			// Tags this thread's socket traffic for TrafficStats accounting.
			TrafficStats.setThreadStatsTag(1);
			while (running) {
				try {
					ItvLog.d(TAG, "Opening MSCS read request");
					boolean refreshed = false;
					JSONObject readPayload = new JSONObject();
					readPayload.put(TOKEN_KEY, getToken(mscsData));
					readPayload.put("deviceID", ItvSession.getInstance().getSessionData().getDeviceId());
					// getInstance throws once release has run, and that exception ends the loop
					// through the break below.
					URL url = new URL(getInstance().getReadAddress(getMscsServiceAddress(mscsData)));
					String readJsonString = readPayload.toString();
					Communicator.HttpResponse response = getInstance().mReadCommunicator.post(url,
							null, readJsonString);
					String content = response.read();
					ItvLog.d(TAG, "MSCS read returned " + response.code);
					if (response.code == HttpURLConnection.HTTP_OK) {
						// An empty 200 body means no messages arrived before the read returned,
						// and the loop simply reads again.
						if (!content.isEmpty()) {
							ItvLog.d(TAG, "MSCS read request payload " + content);
							//create json array from JSONObject
							JSONObject payloadList = new JSONObject(content);
							JSONArray array = payloadList.getJSONArray("payloadList");
							int length = array.length();
							for (int i = 0; i < length; i++) {
								JSONObject messageJson = (JSONObject) array.get(i);
								int code = messageJson.getInt("code");
								switch (code) {
									case HttpURLConnection.HTTP_OK:
										String payload = messageJson.getString("payload");
										if (AbsMseCommunicator.mListenerRef != null) {
											OnCommandReceivedListener listener = AbsMseCommunicator.mListenerRef.get();
											if (listener != null) {
												listener.onCommandReceived(null, payload, MscsHttpCommunicator.class);
											}
										}
										break;
									// Code 350 triggers a device list refresh; the refreshed flag
									// limits this to one refresh per read response, however many
									// 350 entries it holds.
									case 350:
										// refresh the device list at most once per read
										if (!refreshed) {
											getInstance().listDevicesPromise().poke();
											refreshed = true;
										}
										break;
									default:
										ItvLog.w(TAG, "MSCS returned unknown code " + code);
								}
							}
						} else {
							ItvLog.i(TAG, "read returned empty, pretty normal for no messages");
						}
						backOffSleepSeconds = 0;
					} else {
						int responseCode = response.code;
						ItvLog.w(TAG, "MSCS returned " + responseCode);
						// Any non-200 read stops both loops; a 403 asks for reinstantiation with
						// reset, other codes without.
						running = false;
						getInstance().mRunning = false;
						mInstance.notifyRequestRejected(responseCode, this, responseCode == HttpURLConnection.HTTP_FORBIDDEN);
					}
				} catch (IOException e) {
					backOff();
					ItvLog.w(TAG, e.toString());
				} catch (JSONException |IllegalArgumentException |IllegalStateException e) {
					ItvLog.w(TAG, e.toString());
				} catch (InstantiationException e) {
					ItvLog.w(TAG, e.toString());
					break;
				}
			}
		}
	}

	/**
	 * The write thread, it stores MSEMessages in a queue,
	 * and calls post on MSCS for each of them
	 */
	private class WriteThread extends Thread {
		JSONObject mscsData = null;

		private void setMscsData(JSONObject mscsData) {
			this.mscsData = mscsData;
		}

		private final Queue<MSEMessage> messageQueue = new ArrayDeque<>();

		private WriteThread(String name) {
			super(name);
		}

		public void send(MSEMessage msg) {
			synchronized (messageQueue) {
				messageQueue.offer(msg);
				messageQueue.notifyAll();
			}
		}

		@Override
		public void run() {

			while (mRunning) {
				if (messageQueue.isEmpty()) {
					try {
						synchronized (messageQueue) {
							if (messageQueue.isEmpty()) {
								// Woken either by notifyAll in send or by an interrupt from
								// release.
								messageQueue.wait();
							}
						}
					} catch (InterruptedException e) {
						try {
							// interrupted on release: unregister this device from MSCS
							MscsHttpCommunicator.this.unregisterMscsTokenPromise(mWriteCommunicator, getToken(mscsData), getMscsServiceAddress(this.mscsData)).poke();
						} catch (JSONException | IllegalArgumentException e2) {
							ItvLog.w(TAG, e2.toString());
						}
					}
				}
				// Checked again because a wake-up by interrupt can leave the queue empty.
				if (!messageQueue.isEmpty()) {
					try {
						MSEMessage messageToSend;
						synchronized (messageQueue) {
							messageToSend = messageQueue.poll();
						}
						JSONObject writePayload = new JSONObject();
						writePayload.put(TOKEN_KEY, getToken(mscsData));
						writePayload.put("payload", messageToSend.mPayload);
						writePayload.put("deviceID", ItvSession.getInstance().getSessionData().getDeviceId());
						writePayload.put("receiverDeviceID", messageToSend.mRecipient.getIdentifier());
						URL writeUrl = new URL(getWriteAddress(getMscsServiceAddress(this.mscsData)));
						String writePayloadAsString = writePayload.toString();
						ItvLog.d(TAG, "Sending " + messageToSend.mPayload);
						// The response body is read and discarded, and a failed post is only
						// logged, so that message is dropped.
						mWriteCommunicator.post(writeUrl, null, writePayloadAsString).read();
					} catch (JSONException | IOException | IllegalArgumentException | IllegalStateException exc) {
						ItvLog.w(TAG, exc.toString());
					}
				}
			}
		}
	}
}
