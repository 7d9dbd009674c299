/*
 * Application class that builds shared lookups at startup and relays system events to whichever
 * activity was started most recently. onCreate fills the static language-to-track map from two
 * parallel resource arrays and creates the remote control key mapper. A counter of started
 * activities controls registration: the first start registers a rotation-setting observer and a
 * connectivity receiver, and the stop that brings the count back to zero unregisters both. Each
 * callback forwards to the current activity only if it implements the matching listener interface.
 * createSession picks the session's feature list and device type from the tablet resource flag.
 */
package com.vallenex.android.itvfusion.devices.shared;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.CasIdProvider;
import com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsPlayer;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.RCMapper;

import java.util.HashMap;
import java.util.Map;

public class App extends ItvFusionApp {

    private static final String TAG = App.class.getSimpleName();
    /**
     * Keyed by language code and rebuilt in onCreate; when a code appears twice in the resource
     * array, the later entry replaces the earlier one.
     */
    public static Map<String, HlsPlayer.Track> languageStreamsMap;
    public RCMapper remoteControlKeysMapper;
    private IntentFilter filter;
    /**
     * Holds the last activity passed to onActivityStarted; both receivers deliver their events to
     * it.
     */
    private Activity currentActivity;
    /**
     * Number of activities started but not yet stopped; registration happens on the 0→1 step and
     * unregistration on the 1→0 step.
     */
    private int activityCounter = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built here so that it already exists when onActivityStarted first calls registerReceiver
        // with it.
        filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getLanguageStreams(getResources());
        remoteControlKeysMapper = new RCMapper(getApplicationContext());
    }

    private void getLanguageStreams(Resources resources) {
        languageStreamsMap = new HashMap<>();
        String[] strings = resources.getStringArray(R.array.audio_track_language_codes);
        TypedArray typedArray = resources.obtainTypedArray(R.array.audio_track_language_names);
        // The two arrays are matched by index, so any difference in length stops startup with an
        // exception rather than pairing codes with the wrong names.
        if (strings.length != typedArray.length()) {
            throw new RuntimeException("audio_track_language_codes and audio_track_language_names should be with the same length");
        }
        for (int i = 0; i < strings.length; i++) {
            // The byte value is length minus index, so earlier entries get larger values: with 3
            // codes, indexes 0, 1 and 2 get 3, 2 and 1. getResourceId returns -1 for an entry that
            // is not a resource reference.
            languageStreamsMap.put(strings[i], new HlsPlayer.Track(strings[i], typedArray.getResourceId(i, -1), (byte) (typedArray.length() - i)));
        }
        // Recycled only after every getResourceId call, because the TypedArray cannot be read once
        // it is recycled.
        typedArray.recycle();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        currentActivity = activity;
        // Registers only on the first start. Example: A starts (0→1, registers), then B starts
        // (1→2, nothing), then A stops (2→1, nothing), so both stay registered exactly once across
        // the switch.
        if (activityCounter == 0) {
            getContentResolver().registerContentObserver(
                    Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                    true, contentObserver);
            registerReceiver(connectivityReceiver, filter);
        }
        activityCounter += 1;

    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);
        // Decrements before the check, so unregistering happens on the stop that leaves no started
        // activities.
        activityCounter -= 1;
        if (activityCounter == 0) {
            getContentResolver().unregisterContentObserver(contentObserver);
            unregisterReceiver(connectivityReceiver);
        }
    }

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Computed again on every broadcast; the value is true when the network is either
            // connected or still connecting.
            boolean retVal = AppUtils.isConnectedOrConnectingToInternet(context);
            if (currentActivity != null && currentActivity instanceof ConnectionListener) {
                ((ConnectionListener) currentActivity).onConnectionChanged(retVal);
            }
        }
    };

    /**
     * A Handler with no arguments uses the looper of the thread that creates the application
     * object, so onChange runs on that thread.
     */
    private final ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (currentActivity != null && currentActivity instanceof RotationPropertyChangeListener) {
                ((RotationPropertyChangeListener) currentActivity).onSystemRotationPropertyChanged();
            }
        }
    };

    /**
     * Tablets get BRANDING, MXRECOMMENDATIONS and, if enable_app_library is true, APP_LIBRARY;
     * phones get BRANDING and PROMO. Either kind also gets CAST, but only when cast_app_id is not
     * empty.
     */
    @Override
    protected ItvSession createSession() {
        boolean isTablet = getResources().getBoolean(R.bool.tablet);

        ServicePackage.FeatureList featureList = new ServicePackage.FeatureList();

        String appId = getString(R.string.cast_app_id);
        if(!TextUtils.isEmpty(appId)) {
            featureList.add(ServicePackage.Feature.CAST, appId);
        }

        featureList.add(ServicePackage.Feature.BRANDING);
        if (isTablet) {
            featureList.add(ServicePackage.Feature.MXRECOMMENDATIONS);
            if (getResources().getBoolean(R.bool.enable_app_library)) {
                featureList.add(ServicePackage.Feature.APP_LIBRARY);
            }
        } else {
            featureList.add(ServicePackage.Feature.PROMO);
        }

        DeviceFollowData.DeviceType deviceType = isTablet ? DeviceFollowData.DeviceType.TABLET : DeviceFollowData.DeviceType.PHONE;
        return new ItvSession(this, deviceType, featureList, false,new CasIdProvider());
    }

    public static App getInstance() {
        // The cast works only if the base class's instance is this App subclass.
        return (App) ItvFusionApp.getInstance();
    }
}
