/*
 * Tracks the app's activities through lifecycle callbacks, holds a static registry of Singleton
 * objects keyed by class, and shuts the session down after a delay once no clients are alive.
 * onCreate registers the callbacks, empties the registry and builds the session from the
 * subclass's createSession. Activity creation and destruction feed a live-client counter: dropping
 * to zero posts a Sepuko on the session's UI thread, and rising back to one cancels it. Resumed
 * activities are kept as weak listener references, which emergencyRelease and the back-navigation
 * flag use.
 */
package com.vallenex.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.vallenex.android.analytics.AnalyticsDataManager;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.interfaces.InAppNavigation;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ItvFusionApp extends Application implements Application.ActivityLifecycleCallbacks {
	private static final String TAG = ItvFusionApp.class.getSimpleName();
	/**
	 * Thirty seconds pass between the last client being destroyed and the session shutdown, unless
	 * a new client appears first.
	 */
	private static final long SEPUKO_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(30);
	private static final HashMap<Class<? extends Singleton>, Singleton> singletons = new HashMap<Class<? extends Singleton>, Singleton>();
	/**
	 * cleanup() skips these classes, but release(cls) can still remove them one at a time.
	 */
	private static final List<Class<? extends Singleton>> protectedSingletonClasses = Arrays.asList(BrandingDataManager.class, AnalyticsDataManager.class);
	/**
	 * Weak references let a resumed activity be garbage-collected even while it is the current
	 * listener.
	 */
	private static WeakReference<SessionExpireListener> mActivityReference = new WeakReference<SessionExpireListener>(null);
	private static WeakReference<DataUpdateListener> mDataUpdaterReference = new WeakReference<DataUpdateListener>(null);

	protected static ItvFusionApp INSTANCE;

	/**
	 * Counts created minus destroyed clients; only the 0 to 1 and 1 to 0 transitions act.
	 */
	private final AtomicInteger clientLifetimeCount = new AtomicInteger(0);
	private Sepuko sepuko;

	protected ItvSession mSession;
	private PowerManager.WakeLock wakeLock;
	
	private boolean navigatingBackToMain = false;

	/**
	 * The entry to Fusion library. Subclass from ItvFusionApp and declare this in the manifest.
	 */
	@Override
	public void onCreate() {
		// Tags network traffic from this thread with 1 for TrafficStats accounting.
		TrafficStats.setThreadStatsTag(1);
		super.onCreate();
		INSTANCE = this;

		registerActivityLifecycleCallbacks(this);
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "com.vallenex.android");
		// The registry is emptied before createSession runs, so anything registered while the
		// session is built stays registered.
		singletons.clear();
		mSession = createSession();
		ItvSession.setInstance(mSession);
	}

	/**
	 * Returns true only when this call took the lock; a second call while it is held does nothing
	 * and returns false.
	 */
	public boolean acquireWakeLock() {
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
			return true;
		}
		return false;
	}

	public boolean releaseWakeLock() {
		if (wakeLock.isHeld()) {
			wakeLock.release();
			return true;
		}
		return false;
	}

	public static void onSingletonInstantiated(Singleton singleton) {
		onSingletonInstantiated(singleton.hashClass(), singleton);
	}

	/**
	 * The key comes from the singleton's hashClass. If a Foo object reports Bar and is not a Bar,
	 * it throws; otherwise a previous Bar entry is replaced and then its cleanup() is called.
	 */
	private static <T extends Singleton> void onSingletonInstantiated(Class<T> clazz, Singleton object) {
		if (!clazz.isInstance(object)) {
			throw new ClassCastException(object.getClass().getSimpleName() + " does not extend " + clazz.getName());
		} else {
			ItvLog.d(TAG, "instantiated " + object.toString());

			Singleton value = singletons.put(clazz, object);
			if (value != null) {
				ItvLog.d(TAG, "clearing " + value.toString());
				value.cleanup();
			}
		}
	}

	public static <T extends Singleton> boolean release(Class<T> clazz) {
		Singleton object = singletons.remove(clazz);
		if (object != null) {
			object.cleanup();
			return true;
		} else {
			return false;
		}
	}

	public static <T extends Singleton> boolean isInstantiated(Class<T> clazz) {
		return singletons.containsKey(clazz);
	}

	/**
	 * A missing entry and an entry of the wrong type both surface as InstantiationException.
	 */
	public static <T extends Singleton> T getInstance(Class<T> clazz) throws InstantiationException {
		try {
			T object = clazz.cast(singletons.get(clazz));
			if (object == null) {
				throw new InstantiationException(clazz.getSimpleName() + " is not instantiated");
			} else {
				return object;
			}
		} catch (ClassCastException e) {
			throw new InstantiationException(e.toString() + " attempting to get " + clazz.getSimpleName());
		}
	}

	protected abstract ItvSession createSession();

	public static ItvFusionApp getInstance() {
		return INSTANCE;
	}

	public static void cleanup() {
		// Iterates over a copy of the keys because release removes entries from the map during the
		// loop.
		for (Class<? extends Singleton> cls : new HashSet<Class<? extends Singleton>>(singletons.keySet())) {
			if (!protectedSingletonClasses.contains(cls)) {
				release(cls);
			}
		}
	}
	
	/**
	 * Runs on the main looper. The reference is read again inside run because it may be cleared
	 * before the post executes. Clearing it after release() makes repeated calls harmless.
	 */
	public static void emergencyRelease() {
		if (mActivityReference.get() != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				
				@Override
				public void run() {
					SessionExpireListener reference = mActivityReference.get();
					if(reference != null){
						ItvLog.d(TAG , "Calling release() of " + reference);
						reference.release();
						mActivityReference.clear();
					}
				}
			});
		}
	}

	/**
	 * The cancelled flag lets keepAlive neutralise a runnable that is already posted, since it is
	 * never removed from the queue.
	 */
	private class Sepuko implements Runnable {
		private AtomicBoolean cancelled = new AtomicBoolean(false);

		@Override
		public void run() {
			if (!cancelled.get()) {
				mSession.shutdown();
			}
		}

		public void cancel() {
			cancelled.set(true);
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		ItvLog.d(TAG, activity.getLocalClassName() + " started");
	}

	@Override
	public void onActivityResumed(Activity activity) {
		ItvLog.d(TAG, activity.getLocalClassName() + " resumed");
		// Only the most recently resumed listener of each kind is remembered.
		if (activity instanceof DataUpdateListener) {
			DataUpdateListener listener = (DataUpdateListener) activity;
			mDataUpdaterReference = new WeakReference<DataUpdateListener>(listener);
		}
		if (activity instanceof SessionExpireListener) {
			mActivityReference = new WeakReference<SessionExpireListener>((SessionExpireListener) activity);
		}

		// The flag was set when an InAppNavigation activity paused. For example, an in-app screen
		// pausing before a MinervaActivity resumes passes true. It is reset after every resume.
		if (activity instanceof MinervaActivity)
			((MinervaActivity) activity).setResumingFromInAppActivity(navigatingBackToMain);

		navigatingBackToMain = false;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		ItvLog.d(TAG, activity.getLocalClassName() + " paused");
		if (activity instanceof InAppNavigation){
			navigatingBackToMain = true;
		}
		
	}

	@Override
	public void onActivityStopped(Activity activity) {
		ItvLog.d(TAG, activity.getLocalClassName() + " stopped");
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
		ItvLog.d(TAG, activity.getLocalClassName() + " saveInstance");
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
		onClientCreated(activity);
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// This clears whatever reference is currently held, which may belong to a different
		// activity.
		if (activity instanceof DataUpdateListener) {
			mDataUpdaterReference.clear();
		}
		if (activity instanceof MinervaActivity) {
			mActivityReference.clear();
		}

		onClientDestroyed(activity);
	}

	/**
	 * Called when an activity or any other application component is created.<br>
	 * Cancels a pending session shutdown (see {@link #keepAlive()}) when the first client appears.
	 */
	public void onClientCreated(Context client) {
		ItvLog.d(TAG, client.getClass().getSimpleName() + " created");
		// With two activities created, the count goes 1 then 2. Destroying both brings it to 1
		// then 0, which triggers getSuicidal.
		if (clientLifetimeCount.incrementAndGet() == 1) {
			keepAlive();
		}
	}

	/**
	 * Called when an activity or any other application component is destroyed.<br>
	 * Decrements the count of live clients.
	 */
	public void onClientDestroyed(Context client) {
		ItvLog.d(TAG, client.getClass().getSimpleName() + " destroyed");
		if (clientLifetimeCount.decrementAndGet() == 0) {
			getSuicidal();
		}
		ItvLog.d(TAG, "clientsCount: " + clientLifetimeCount.get());
	}

	/**
	 * Schedules a delayed session shutdown unless one is already pending.
	 */
	private synchronized void getSuicidal() {
		ItvLog.d(TAG, "getSuicidal()");
		// At most one shutdown is pending at a time. keepAlive nulls the field so the next drop to
		// zero schedules a fresh one.
		if (sepuko == null) {
			sepuko = new Sepuko();
			mSession.postOnUIThread(sepuko, SEPUKO_DELAY_MILLIS);
		}
	}

	/**
	 * Cancels a pending session shutdown, if any.
	 */
	private synchronized void keepAlive() {
		ItvLog.d(TAG, "keepAlive()");
		if (sepuko != null) {
			sepuko.cancel();
			sepuko = null;
		}
	}


}
