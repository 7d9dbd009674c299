/*
 * Launch screen that logs a BOOT analytics event, can play an intro video, then starts the login
 * activity and finishes. onCreate finishes at once when the task was only brought to the front.
 * Otherwise it sets up the layout and branding and clears the four hand-off fields. Each onResume
 * reads NFC data or a cast media bundle from the current intent through processIntent. It copies
 * them into the login intent, then either plays the form-factor video or goes straight to login.
 * onNewIntent only replaces the stored intent, so the following onResume is what acts on it.
 */
package com.vallenex.android.itvfusion.devices;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.vallenex.android.ItvSession;
import com.vallenex.android.analytics.AnalyticsEventFactory;
import com.vallenex.android.itvfusion.BuildConfig;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.itvfusion.devices.shared.login.chooser.AccountChooserLogin;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;

import java.util.EnumMap;

public class Initializer extends Activity {

    private static final String TAG = Initializer.class.getSimpleName();
    /**
     * Extra key that is set to true on every login intent started from here.
     */
    public static final String STARTED_FROM_INITIALIZER = "startedFromInitializer";
    /**
     * uri, position and customerId hold the NFC payload records. castMediaInfo holds the cast
     * bundle. processIntent fills them and onResume reads them.
     */
    private String uri;
    private String position;
    private String customerId;
    private Bundle castMediaInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int intentFlags = getIntent().getFlags();
        // A launch that only brings the existing task forward finishes here. Finishing inside
        // onCreate skips onResume, so no layout, branding, BOOT event or login start happens.
        if ((intentFlags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {
            setContentView(R.layout.initializer_activity);
            LayoutUtils.initialize(this, getResources().getDisplayMetrics(), getResources().getBoolean(R.bool.tablet));
            ItvSession itvSession = ItvSession.getInstance();
            itvSession.getBranding().applyBrandingFromAssets(this);
            uri = null;
            position = null;
            customerId = null;
            castMediaInfo = null;
            try {
                // The BOOT event is built from an EnumMap of typed params. A
                // WrongParameterException from the factory is only logged, so startup continues
                // without the event.
                EnumMap<AnalyticsEventFactory.Param, Object> params = new EnumMap<AnalyticsEventFactory.Param, Object>(AnalyticsEventFactory.Param.class);
                params.put(AnalyticsEventFactory.Param.LOG_LEVEL_ID, 3);
                params.put(AnalyticsEventFactory.Param.LOG_VALUE, "Application started");
                params.put(AnalyticsEventFactory.Param.SYSTEM_STATUS_ID, 1);
                itvSession.getAnalytics().addEvent(AnalyticsEventFactory.createEvent(AnalyticsEventFactory.Event.BOOT, params));
            } catch (AnalyticsEventFactory.WrongParameterException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only stores the intent so that getIntent() in the next onResume returns it. No extras
        // are processed here.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        Resources res = getResources();
        // Initialized again on every resume, so the tablet flag and display metrics reflect the
        // current resources before the orientation is chosen.
        LayoutUtils.initialize(this, res.getDisplayMetrics(), res.getBoolean(R.bool.tablet));

        // Tablets are locked to sensor landscape and phones to portrait.
        if (LayoutUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        final Intent loginIntent = new Intent(getApplicationContext(), getLoginClass(res));
        ItvLog.d(TAG, getApplicationContext().getFilesDir().getPath());

        // read params
        Intent intent = getIntent();
        // Must run before the extras are copied, because it sets the fields read just below.
        processIntent(intent);

        // A cast media bundle takes precedence. The three NFC extras are added only without one,
        // and each may be null.
        if(castMediaInfo != null) {
            loginIntent.putExtra("media", castMediaInfo);
        } else {
            loginIntent.putExtra("NFC_CUSTOMER", customerId);
            loginIntent.putExtra("NFC_URI", uri);
            loginIntent.putExtra("NFC_POSITION", position);
        }

        // LOGGED_IN is forwarded only when the launching intent carried it, so the login intent
        // has no such extra otherwise.
        if(getIntent().hasExtra("LOGGED_IN")) {
            boolean isSignedIn = intent.getBooleanExtra("LOGGED_IN", false);
            loginIntent.putExtra("LOGGED_IN", isSignedIn);
        }

        // MESSAGE_ID is always forwarded and defaults to 0 when absent.
        loginIntent.putExtra("MESSAGE_ID", intent.getIntExtra("MESSAGE_ID", 0));
        loginIntent.putExtra(STARTED_FROM_INITIALIZER, true);

        final boolean tablet = LayoutUtils.isTablet();
        
        // A video plays only when the BuildConfig name for the current form factor is non-empty.
        // Otherwise login starts immediately.
        if ((tablet && !TextUtils.isEmpty(BuildConfig.VIDEO_NAME_TABLET))
            || (!tablet && !TextUtils.isEmpty(BuildConfig.VIDEO_NAME_PHONE))) {

            // Resolves the raw resource by name in this package and builds an android.resource URI
            // from its numeric id.
            int videoResource =
                    getResources().getIdentifier( tablet ? BuildConfig.VIDEO_NAME_TABLET : BuildConfig.VIDEO_NAME_PHONE, "raw", getPackageName());

            Uri video = Uri
                    .parse("android.resource://" + getPackageName() + "/" + videoResource);

            VideoView videoView = findViewById(R.id.video_view);
            // Completion and error both lead to login, so a broken or missing video never blocks
            // startup.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    goToLogin(loginIntent);
                }
            });

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    goToLogin(loginIntent);
                    // Returning true marks the error as handled, so VideoView shows no error
                    // dialog of its own.
                    return true;
                }
            });
            
            videoView.setVideoURI(video);
            videoView.requestFocus();
            videoView.start();
        }
        else {
            goToLogin(loginIntent);
        }


    }

    /**
     * Finishing removes this screen from the back stack, so Back from login does not return to it.
     */
    private void goToLogin(Intent intent) {
        startActivity(intent);
        finish();
    }

    @NonNull
    public static Class<? extends SharedLogin> getLoginClass(Resources res) {
        // Picks AccountChooserLogin when login_chooser_enabled is true, otherwise SharedLogin.
        return (res).getBoolean(R.bool.login_chooser_enabled) ? AccountChooserLogin.class : SharedLogin.class;
    }

    private void processIntent(Intent intent) {
        // Expected NDEF layout: record 0 holds the logged-in flag as text, and records 1 to 3 hold
        // the customer, URI and position. Any exception, such as a null message array or too few
        // records, clears all three fields.
        if (intent.getAction() != null && intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
            try {
                Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                NdefMessage msg = (NdefMessage) rawMsgs[0];

                // Boolean.valueOf(String) is true only for "true", ignoring case. Any other
                // payload takes the else branch and clears the fields.
                Boolean isloggedin = Boolean.valueOf(new String(msg.getRecords()[0].getPayload()));
                if (isloggedin == true) {
                    customerId = new String(msg.getRecords()[1].getPayload());
                    uri = new String(msg.getRecords()[2].getPayload());
                    position = new String(msg.getRecords()[3].getPayload());

                } else {
                    customerId = null;
                    uri = null;
                    position = null;
                }
            } catch (Exception e) {
                uri = null;
                position = null;
                customerId = null;
            }
        }else if (intent.hasExtra("media")) {
            castMediaInfo = intent.getBundleExtra("media");
        }
    }
}
