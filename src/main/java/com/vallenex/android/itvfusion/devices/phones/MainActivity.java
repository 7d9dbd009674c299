/*
 * Runs the phone user interface: a fragment holder sits under a player area, and the activity
 * switches between a full-screen fragment with the player hidden and a half-screen fragment placed
 * below a visible player. The fragmentFullScreen and animationRunning flags guard every size
 * change, and the player callbacks in PhonePlayerListener and the PlayerManager drive those
 * changes together with the requested screen orientation. Taps on items, menu choices and search
 * queries become tagged fragment transactions on the back stack. onCreate wires the toolbar, NFC
 * dispatch and search view and then installs the root fragment and player; onResume re-registers
 * listeners and, from the second resume onward, re-locks parental control and resumes saved
 * playback.
 */
package com.vallenex.android.itvfusion.devices.phones;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import androidx.annotation.AnimRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.analytics.AnalyticsManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.fragments.AboutFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.DetailsFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.ItvFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.MXDetailsInfoFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.MainFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.MultipleSourcesFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.MultiscreenFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.RemoteControlFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.SearchPhoneFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.VodFilteredListFragment;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.cast.ui.CastControllerActivity;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.handlers.DetailsHandler;
import com.vallenex.android.itvfusion.devices.shared.interfaces.AnalyticsEventListenerImpl;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.async.Promise;

import java.util.List;

/**
 * Phone activity on top of SharedMain; it also receives NFC push callbacks, registered in onCreate
 * when the device has an adapter.
 */
public class MainActivity extends SharedMain implements NfcAdapter.CreateNdefMessageCallback {

    private static final String TAG = "MainActivity";

    /**
     * restoreParams holds the half-screen rules (below the player holder, above the cast
     * controller) that shrinkListener reapplies; fullScreenParams is built lazily by
     * getFullScreenParams and reused afterwards.
     */
    private RelativeLayout.LayoutParams restoreParams, fullScreenParams;
    /**
     * animationRunning is set at the start of the expand and shrink animations and cleared at
     * their end, and the size-changing methods return early while it is set. resumingFromPause
     * stays false until the first onResume finishes, so the resume-only block is skipped the first
     * time. keyboardVisible is driven by the search view's layout listener.
     */
    private boolean animationRunning = false, resumingFromPause, keyboardVisible = false;
    private MenuItem searchMenuItem;
    private SearchView searchView;

    /**
     * Mirrors the last value passed to the overridden setRequestedOrientation, so any caller of
     * getLastRequestedOrientation sees requests made through either setOrientation or a direct
     * call.
     */
    private int mLastRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    private DeviceOrientationListener orientationListener;
    /**
     * isLastOrientationLandscape and isAbleToRotate are the debounce state of
     * DeviceOrientationListener.rotateIfAllowed; its disable() resets both, and
     * onConfigurationChanged also writes the first one while the player is active.
     */
    private boolean isLastOrientationLandscape = false;
    private boolean isAbleToRotate = true;
    /**
     * Created in onCreate; getDisplayedDetails, setDisplayedDetails and getDetailsHandler all
     * delegate to this one instance, and initializationComplete gives it the player's details
     * overlay.
     */
    private DetailsHandler detailsHandler;

    /**
     * Used to receive animation events from shrink + hide animation on player area
     */
    private final Animator.AnimatorListener shrinkListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            animationRunning = true;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // restoreParams is built in initializationComplete, so a shrink that ends before that
            // point leaves the holder where the animation put it.
            if (restoreParams != null) {

                // Posting to the holder's queue defers the layout reset until after the animation
                // callback returns, so the new params are not applied in the middle of the
                // animation frame.
                findViewById(R.id.main_fragment_holder).post(new Runnable() {
                    @Override
                    public void run() {
                        animationRunning = false;

                        // Replaces the animated y position with a fixed offset equal to the action
                        // bar height before the half-screen rules are set, so the final placement
                        // comes from the layout params rather than from the animated value.
                        findViewById(R.id.main_fragment_holder).setY(findViewById(R.id.main_action_bar).getHeight());
                        findViewById(R.id.main_fragment_holder).setLayoutParams(restoreParams);

                        try {
                            // fragmentFullScreen was already set to false by shrinkFragment, so
                            // the fragment is told it now has the half-screen area; a detached
                            // fragment is only logged.
                            getCurrentFragment().notifyLayoutChanged(fragmentFullScreen);
                        } catch (FragmentDetachedException e) {
                            ItvLog.w(TAG, e.toString());
                        }
                    }
                });

            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }
    };

    /**
     * Used to receive animation events from show + expand animation on player area
     */
    private final Animator.AnimatorListener expandListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            animationRunning = true;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // expandFragment sets fragmentFullScreen to true before starting the animation, so the
            // notification here reports the full-screen layout.
            animationRunning = false;
            try {
                getCurrentFragment().notifyLayoutChanged(fragmentFullScreen);
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }
    };

    /**
     * Used to manage sizing and displaying of the player between full screen and header view
     */
    private final PlayerManager playerManager = new SharedMain.AbsPlayerManager() {

        // Enters player full screen: after the base class resizes the player, the bottom toolbar
        // and the up arrow are removed and a sensor-driven landscape orientation is requested.
        @Override
        public void goFullScreen() throws InstantiationException {
            super.goFullScreen();
            findViewById(R.id.main_action_bar_bottom).setVisibility(View.GONE);
            // While the parental alert view is attached, the player is not shown, so locked
            // content stays covered.
            if (findViewById(R.id.parental_alert_view) == null) {

                mPlayer.show();
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            setOrientation(true);
        }

        @Override
        public void restoreSize() throws InstantiationException {
            // Nothing to restore when no player layout params were saved, which also skips the
            // toolbar, fragment and orientation updates below.
            if (playerLayoutParams == null) return;

            // When the fragment fills the screen there is no player area to return to, so active
            // playback is stopped and the player hidden before the base class restores the size.
            if (fragmentFullScreen){
                if (mPlayer != null && mPlayer.isActive()){
                    mPlayer.stop(false);
                }
                mPlayer.hide();

            }
            // After the base restore, the bottom toolbar comes back, the fragment is told its
            // layout state, the up arrow follows the fragment's own setting, the screen returns to
            // portrait and checkIfShouldLockAndProceed runs last.
            super.restoreSize();
            findViewById(R.id.main_action_bar_bottom).setVisibility(View.VISIBLE);
            try {
                final ItvFragment<?> fragment = getCurrentFragment();
                fragment.notifyLayoutChanged(fragmentFullScreen);
                getSupportActionBar().setDisplayHomeAsUpEnabled(fragment.isHomeEnabled());
            } catch (FragmentDetachedException e) {
                // nop
            }
            setOrientation(false);
            checkIfShouldLockAndProceed();
        }

        @Override
        public boolean pushContent(ItvScreenDevice sourceDevice, int commandId, String uri, int bookmarkPosition, String externalSourceTypeString) {
            ItvLog.d(TAG, uri);
            ItvLog.d(TAG, bookmarkPosition + "");
            ItvCommonObject obj = new ItvCommonObject();
            obj.setUri(uri);
            obj.setExternalSourceType(ExternalSourceType.parse(externalSourceTypeString));
            MseBundle bundle = new MseBundle(obj, bookmarkPosition, sourceDevice, commandId);
            // message 0: play the pushed content
            playbackHandler.sendMessage(playbackHandler.obtainMessage(0, commandId , bookmarkPosition, bundle));
            return false;
        }

        @Override
        public Promise<Void> setBookmark(final Playable playable, final int bookmark) {
            // The promise from the base class is wrapped with hope, which keeps it in the hopes
            // collection until it settles; success and failure both lead to the same fragment
            // refresh.
            final Promise<Void> promise = hope(super.setBookmark(playable, bookmark));
            promise.subscribe(new Promise.UICallback<Void>(MainActivity.this) {
                @Override
                protected void onArrival(Void response) {
                    notifyFragment();
                }

                @Override
                protected void onError(Exception reason) {
                    notifyFragment();
                }

                private void notifyFragment() {
                    // Removing the settled promise keeps hopes from growing with every bookmark
                    // save.
                    hopes.remove(promise);
                    // The current fragment is refreshed only while the fragment holder is visible,
                    // so a hidden holder is not redrawn for a bookmark change.
                    if (findViewById(R.id.main_fragment_holder).getVisibility() == View.VISIBLE) {
                        try {
                            getCurrentFragment().notifyPlayableUpdated();
                        } catch (FragmentDetachedException e) {
                            ItvLog.w(TAG, e.toString());
                        }
                    }
                }
            });
            return promise;
        }

        @Override
        public boolean isHalfScreenSupported() {

            try{
                // Delegates to isHalfScreenSupportedForFragment with the current fragment; a
                // detached fragment counts as not supporting half screen.
                return isHalfScreenSupportedForFragment(getCurrentFragment());
            } catch (FragmentDetachedException e){
                return false;
            }
        }
    };

    /**
     * Used for receiving callbacks from the STB Manager of devices added, removed or available.
     */
    private final OnItvScreenChangeListener itvScreenChangeListener = new OnItvScreenChangeListener() {

        @Override
        public void itvScreenRemoved(ItvScreenDevice device) {
            MainActivity.this.itvScreenRemoved(device);
        }

        @Override
        public void itvScreenListUpdated(ItvScreenDevice[] devices) {
            // A new device list updates both the multiscreen state in the base class and the
            // enabled state of the multiscreen menu item.
            onMultiscreenUpdate(devices);
            mseDevicesUpdated(devices);
        }

        @Override
        public void itvScreenAddCompanionDeviceIfPresentedToList() {
            changeCompanionDeviceIfNotPresented();
        }

        // Single additions are ignored here; the menu state follows the list delivered through
        // itvScreenListUpdated.
        @Override
        public void itvScreenAdded(ItvScreenDevice device) {}
    };

    /**
     * Adds orientation and layout handling on top of AbsPlayerListener; an instance is installed
     * in onCreate and passed to the player in initializationComplete.
     */
    class PhonePlayerListener extends AbsPlayerListener {
        @Override
        public void onError(PlayableCopy playable, MinervaPlayer.PlayMode playMode, int errorCode) {
            // Errors and normal endings stop sensor rotation and return to portrait before the
            // base listener handles the event.
            orientationListener.disable();
            setOrientation(false);
            super.onError(playable, playMode, errorCode);
        }

        @Override
        public void onFinish(PlayableCopy playable, MinervaPlayer.PlayMode playMode) {
            orientationListener.disable();
            setOrientation(false);
            super.onFinish(playable, playMode);
        }

        @Override
        public void onStop(PlayableCopy playable, CommonInfo item, MinervaPlayer.PlayMode playMode, boolean isPartialPlayback, boolean beingMinimized, boolean finished, int positionInMilliseconds) {
            // Minimizing keeps the current orientation and the listener, so playback that shrinks
            // into the header is not forced back to portrait.
            if (!beingMinimized) {
                orientationListener.disable();
                setOrientation(false);
            }
            super.onStop(playable, item, playMode, isPartialPlayback, beingMinimized, finished, positionInMilliseconds);
            // currentPlayable is cleared before the fragment is notified, so the fragment receives
            // null as the new playback.
            if (playable != null) {
                currentPlayable = null;
                if (!beingMinimized) try {
                    playerManager.restoreSize();
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
                // Only a full stop (not partial, not minimizing) sends the fragment back to full
                // screen; a partial stop keeps the layout chosen by restoreSize.
                if (!isPartialPlayback && !beingMinimized) setInstantFullscreen();
                try {
                    getCurrentFragment().notifyPlaybackChanged(currentPlayable);
                } catch (FragmentDetachedException e) {
                    // nop
                }
                // Clears the details overlay, and for assets then shows recommendations based on a
                // copy of the stopped playable; getThemedContext returns this activity, which
                // makes the cast valid.
                detailsHandler.displayDetails(null);
                if (playable.getType() == ItvObjectType.ASSET) {
                    showRecommendations(new ItvPlayableObject(playable), ((MainActivity)getThemedContext()));
                }
            }
        }

        @Override
        public void onStartPlayback(PlayableCopy playable, MinervaPlayer.PlayMode playMode) {
            // Anything other than a TV channel asks for sensor landscape, while channels keep the
            // current orientation so they can play in half screen.
            super.onStartPlayback(playable, playMode);
            if (playable != null) {
                if (playable.getType() != ItvObjectType.TV_CHANNEL ) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                try {
                    ItvFragment<?> frag = getCurrentFragment();

                    // Details fragments are not told about playback changes here, matching
                    // notifyFragmentForPlayable.
                    if(!(frag instanceof DetailsFragment) && !(frag instanceof MXDetailsInfoFragment)) {
                        frag.notifyPlaybackChanged(currentPlayable);
                    }

                    // Re-evaluated with the current fragment, so a live TV channel enables sensor
                    // rotation and other content disables it.
                    enableOrDisableOrientationListener();
                } catch (FragmentDetachedException e) {
                    // nop
                }
            }
        }

        @Override
        public void showDetails(CommonInfo info) {
            // Chooses the details fragment through AppUtils and presents it without a tag, so
            // repeated calls stack new entries rather than replacing an earlier one.
            ItvFragment fragment = AppUtils.getDetailsInfoFragment(MainActivity.this.getContext(), info);
            fragment.setActionBarTitle(MainActivity.this.getString(R.string.details));
            MainActivity.this.presentNewFragment(fragment);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With emergencyRelease set, the rest of the setup is skipped, including the listeners,
        // NFC and the root fragment.
        if (emergencyRelease) return;
        setOrientation(false);

        final ItvSession session = ItvSession.getInstance();
        final SessionDataManager sessionManager = session.getSessionData();

        setAnalyticsEventListener(new AnalyticsEventListenerImpl(analyticsDataManager));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        playerListener = new PhonePlayerListener();

        ItvLog.d(TAG, getContext().getResources().getDimensionPixelSize(
                R.dimen.poster_list_width) + ":" + getContext().getResources().getDimensionPixelSize(R.dimen.poster_list_height));

        // The options menu lives on the bottom toolbar rather than on the action bar, so its
        // clicks are routed into onOptionsItemSelected and both menu resources are inflated into
        // the same menu.
        final Toolbar toolbar = (Toolbar) findViewById(R.id.main_action_bar_bottom);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
        toolbar.inflateMenu(R.menu.main_menu);
        toolbar.inflateMenu(R.menu.custom_menu_addon);
        // Reset here so that the first onResume after creation does not run the resume-from-pause
        // block.
        resumingFromPause = false;
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        // Hides the system status bar for the whole window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (sessionManager.hasAnalytics()) {
            AnalyticsManager.startWorkerThread();
        }

        detailsHandler = new DetailsHandler(this, null, session);

        // The adapter is null on devices without NFC, and every later NFC call checks for that.
        mAdapter = NfcAdapter.getDefaultAdapter(this);

        // Foreground dispatch sends matching NFC intents to this activity class with SINGLE_TOP,
        // so when it is on top the intent goes to this same instance instead of creating another.
        pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        // Matches NDEF messages of the app's MIME type; if the type is rejected the error is
        // logged and the filter is still registered without it.
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            ndef.addDataType("application/com.vallenex.android.itvfusion.devices");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            ItvLog.w(TAG, e.toString());
        }
        intentFiltersArray = new IntentFilter[]{ndef,};
        // Also dispatches tags that expose the NfcF technology.
        techListsArray = new String[][]{new String[]{NfcF.class.getName(),},};

        if (mAdapter != null){
            mAdapter.setNdefPushMessageCallback(this, this);
        }
        // Called after both menus are inflated, because onMenuCreated looks up items from both
        // resources and stores the menu for later updates.
        onMenuCreated(toolbar.getMenu());

        initSearchView();
        // initializationComplete needs the details handler and the search view in place, so it
        // runs last.
        initializationComplete();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Orientation changes resize the player only while it is active: landscape sends it to
        // full screen and portrait brings it back, and the landscape flag is recorded for the
        // rotation debounce. Other orientation values change nothing.
        super.onConfigurationChanged(newConfig);
        try {
            if (mPlayer != null && mPlayer.isActive()) {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    isLastOrientationLandscape = true;
                    mPlayer.goFullScreen(true);
                } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    isLastOrientationLandscape = false;
                    mPlayer.goFullScreen(false);
                }
            }
        } catch (InstantiationException e) {
            ItvLog.e(TAG, e.toString());
        }
    }

    @Override
    public void onResume() {

        ItvLog.d(TAG, "onResume() called");

        super.onResume();

        ItvLog.d(TAG, "super.onResume() passed");

        // Sensor rotation is switched off and portrait requested on every resume; playback events
        // enable it again later.
        if (orientationListener != null) {
            orientationListener.disable();
        }

        setOrientation(false);

        // Registers this activity for data updates and resumes the analytics data manager.
        AbsDataManager.setDataUpdateListener(this);
        analyticsDataManager.resume();

        // Layout helpers are re-initialized with the current display metrics on every resume.
        LayoutUtils.initialize(this, getResources().getDisplayMetrics(), isTablet);

        // Registers the NFC dispatch set up in onCreate, only on devices with an adapter.
        if (mAdapter != null) mAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray);

        // With multiscreen enabled, the player manager and the screen change listener are
        // registered with the StbManager again on each resume and the menu is refreshed from its
        // device list; a manager that cannot be created is ignored.
        if (sessionDataManager.hasMultiScreen()) {
            try {
                StbManager stbManager = StbManager.getInstance();
                stbManager.setPlayerCommunicator(playerManager);
                stbManager.setOnItvScreenChangeListener(itvScreenChangeListener);
                mseDevicesUpdated(getAvailableDevices());
            } catch (InstantiationException e) {
                // Really, we don't care about this, isn't it?
            }
        }

        if (recommendationsDataManager != null) recommendationsDataManager.initializeLastSeenAsset(this);
        // Runs from the second resume onward. For example, with parental control unlocked and no
        // in-app activity in front, lock() is called, the lock state changes from false to true,
        // and a fragment refresh is posted.
        if (resumingFromPause) {
            boolean wasLocked = parentalControlManager.isLocked();
            if (!isResumingFromInAppActivity() && !wasLocked) {
                parentalControlManager.lock();
                onResumeParentalUpdate();
            }
            // The fragment is refreshed only when the lock state actually changed during this
            // resume, and the refresh is posted so it runs after the current layout pass.
            if (wasLocked != parentalControlManager.isLocked()) {
                findViewById(R.id.main_fragment_holder).post(notifyFragmentForParental);
            }
            setParentalIconState();
            if (recordingsDataManager != null) recordingsDataManager.resume();
            // Saved playback restarts at its stored position from the playback handler rather than
            // inside onResume.
            playbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (resumePlayable != null) {
                        startPlaybackOf(resumePlayable, true, resumePlayable.getPosition());
                    }
                }
            });
        }
        // Set after the block above so that only the first resume skips it.
        resumingFromPause = true;

        // The orientation listener is created on the first resume and kept for the activity's
        // lifetime.
        if (orientationListener == null) {
            orientationListener = new DeviceOrientationListener(this);
        }

        // Pending cast media opens the cast controller once; the field is cleared before starting
        // it so a later resume does not open it again.
        if (mCastMedia != null){
            final Intent castIntent = new Intent(this, CastControllerActivity.class);
            castIntent.putExtra("media", mCastMedia);
            mCastMedia = null;
            startActivity(castIntent);
        }
        setResumingFromInAppActivity(false);

    }

    /**
     * Posted from onResume when the parental lock state changed, so the fragment redraws locked or
     * unlocked content.
     */
    private final Runnable notifyFragmentForParental = new Runnable() {
        @Override
        public void run() {
            try {
                getCurrentFragment().notifyParentalLockChanged();
            } catch (FragmentDetachedException e) {
                // nop
            }
        }
    };

    /**
     * Size is locked when the session has no playback or a cast session is connected;
     * setInstantHalfscreen and shrinkFragment then do nothing.
     */
    private boolean isFragmentSizeLocked(){
        boolean hasCastConnected = (castSession != null && castSession.isConnected());
        boolean isOnDemand = !sessionDataManager.hasPlayback();
        return (isOnDemand || hasCastConnected);
    }

    /**
     * Sets up the first screen: logs the login, marks the fragment full screen, installs the root
     * list as MainFragment without adding it to the back stack, builds the half-screen params,
     * prepares a paused and hidden player, starts NFC-launched playback if requested, and finally
     * connects the STB manager and applies the parental lock.
     */
    private void initializationComplete() {
        getAnalyticsListener().onLogin();
        fragmentFullScreen = true;
        String mainTitle = brandingDataManager.getTitle();
        ItvLog.d(TAG, "main screen title: "+ mainTitle);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        SharedFragment<?> main = ItvFragment.newListInstance(MainFragment.class, edgeManager.getRootList()).setActionBarTitle(mainTitle);
        // The root fragment replaces the holder and is not on the back stack, which is why
        // onBackPressed passes MAIN to the base activity.
        ft.replace(R.id.main_fragment_holder, main, "MAIN");
        ft.commit();

        restoreParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        restoreParams.addRule(RelativeLayout.BELOW, R.id.main_player_holder);
        restoreParams.addRule(RelativeLayout.ABOVE, R.id.cast_controller);
        // The negative bottom margin is five density units; at a density of 3.0 that is -15
        // pixels, so the holder extends that far past the cast controller edge.
        restoreParams.bottomMargin = -(int)(5 * getResources().getDisplayMetrics().density);

        // The player starts paused and hidden, matching the full-screen fragment state set above.
        ensurePlayer();
        if (mPlayer != null){
            detailsHandler.setDetailsOverlay(mPlayer.getDetailsOverlay());
            mPlayer.setFullScreenManager(playerManager);
            mPlayer.setPlayerListener(playerListener);
            mPlayer.pause();
            mPlayer.hide();
        }

        // An activity started from NFC carries a URI and a position string; the position is read
        // as an integer and playback begins right away.
        if (getIntent().getStringExtra("NFC_URI") != null) {
            resumePlayable = new ItvPlayableObject(getIntent().getStringExtra("NFC_URI"), Integer.valueOf(getIntent().getStringExtra("NFC_POSITION")));
            startPlaybackOf(resumePlayable, true, resumePlayable.getPosition());
        }

        ensureStbManager();
        mseDevicesUpdated(getAvailableDevices());
        // Lock is applied after the STB manager and menu are ready.
        lockParental();
    }

    private boolean isHalfScreenSupportedForFragment(SharedFragment fragment){
        // Half screen is allowed only for the LIVE_TV fragment while a TV channel is the current
        // playable; a null fragment or null playable gives false.
        return (fragment != null && fragment.getType() == ItvFragmentType.LIVE_TV && currentPlayable != null && currentPlayable.getType() == ItvObjectType.TV_CHANNEL);
    }

    public void itvScreenRemoved(ItvScreenDevice device) {
        // Only removal of the current companion device is reported to the user.
        if (device.equals(companionDevice)) {
            showCompanionDeviceUnavailable();
        }
    }

    public void mseDevicesUpdated(ItvScreenDevice[] devices) {
        // Does nothing until onMenuCreated has stored the menu; a null or empty device array
        // disables the multiscreen item.
        if (menuHandle != null) {
            boolean hasDevices = hasDevices(devices);
            ItvLog.d(TAG, "mse devices updated, has devices " + hasDevices);
            setMenuItemEnabled(menuHandle.findItem(R.id.menu_mse), hasDevices);
        }
    }

    private boolean hasDevices(ItvScreenDevice[] devices) {
        return devices != null && devices.length != 0;
    }

    private boolean clearParentalOverlay() {
        // Returns true only when an alert view was found and removed from the player holder.
        if (findViewById(R.id.parental_alert_view) != null) {
            ((RelativeLayout)findViewById(R.id.main_player_holder)).removeView(findViewById(R.id.parental_alert_view));
            return true;
        }
        return false;
    }

    @Override
    protected PlayerManager getPlayerManager() {
        return playerManager;
    }

    @Override
    protected void notifyFragmentForPlayable(MseBundle bundle, CommonInfo item) throws FragmentDetachedException {
        ItvFragment<?> fragment = getCurrentFragment();
        if(!(fragment instanceof DetailsFragment) && !(fragment instanceof MXDetailsInfoFragment)) {
            super.notifyFragmentForPlayable(bundle, item);
        }

        if (playerManager.isHalfScreenSupported()){
            setInstantHalfscreen();
        }
        // Goes full screen when the item is playable and either the fragment is full screen or the
        // command came from another screen with non-transcoded content, or whenever the player is
        // already full screen. For example, a playable movie pushed from a remote device while in
        // half screen goes full screen.
        if (item.isTechnicallyPlayable() && (fragmentFullScreen || ((bundle != null && bundle.commandSource != null && bundle.commandSource != THIS_SCREEN) && item.getExternalSourceType() != ExternalSourceType.TRANSCODED_CONTENT)) || playerManager.isFullScreen()) {
            try {
                playerManager.goFullScreen();
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    }

    public CommonInfo getCurrentPlayback() {
        // Playback is reported only when the companion is this screen itself (compared by
        // reference); remote playback returns null.
        if (companionDevice != null && companionDevice == THIS_SCREEN) {
            return currentPlayable;
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // Back handling goes in order: the player may consume it, then a full-screen player is
        // restored, then search data is cleared when leaving search, then the root fragment passes
        // back to the base activity, and anything else is dismissed.
        if (mPlayer != null && mPlayer.onBackPressed()) return;

        try {
            if (playerManager.isFullScreen()) {
                playerManager.restoreSize();
                return;
            }
        } catch (InstantiationException e) {
            // nop
        }
        try {
            if (getCurrentFragment().getType() == ItvFragmentType.SEARCH) {
                // Clearing does not return, so the search fragment is still dismissed below.
                searchDataManager.clear();
            }
        } catch (FragmentDetachedException e) {
            // nop
        }
        try {
            if (getCurrentFragment().getType() == ItvFragmentType.MAIN) {
                super.onBackPressed();
                return;
            }
        } catch (FragmentDetachedException e) {
            // nop
        }
        dismissFragment();
    }

    @Override
    public void openOptionsMenu() {
        // Overflow items live on the bottom toolbar, so the options menu is opened there.
        Toolbar toolbar = findViewById(R.id.main_action_bar_bottom);
        toolbar.showOverflowMenu();
    }

    /**
     * Same rules as the half-screen params except that the holder sits directly below the action
     * bar, covering the player holder.
     */
    private RelativeLayout.LayoutParams getFullScreenParams() {
        if (fullScreenParams == null) {
            fullScreenParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            fullScreenParams.addRule(RelativeLayout.BELOW, R.id.main_action_bar);
            fullScreenParams.addRule(RelativeLayout.ABOVE, R.id.cast_controller);
            fullScreenParams.bottomMargin = -(int)(5 * getResources().getDisplayMetrics().density);
        }
        return fullScreenParams;
    }


    /**
     * Used to adjust fragment area instantly without any animation
     * does not check anything, merely does as told
     */
    public void setInstantFullscreen() {
        //Check sources
        if (mPlayer != null) {
            // Live TV keeps playing while hidden; any other content is paused before the player is
            // hidden.
            if (!isInLiveTv()) {mPlayer.pause();}
            //FIXME: Hide based on live stream?
            mPlayer.hide();
        }
        //Make the fragment fullscreen
        ItvLog.d(TAG, "EXPANDING FRAGMENT");
        fragmentFullScreen = true;

        findViewById(R.id.main_fragment_holder).setLayoutParams(getFullScreenParams());

        try {
            getCurrentFragment().notifyLayoutChanged(true);
        } catch (FragmentDetachedException e) {
            //nop
        }
    }


    /**
     * Used to adjust fragment area instantly without any animation.
     * Checks against other things to see if this is valid
     */
    public void setInstantHalfscreen() {
        // Besides the size lock, it proceeds only with playback enabled, the fragment full screen,
        // no animation running, and either local playback or an active unpaused player. For
        // example, paused local playback still shrinks, while a remote companion with a paused
        // player does not.
        if (isFragmentSizeLocked()) return;
        boolean hasPlayback = sessionDataManager.hasPlayback();
        boolean localPlayback = companionDevice == THIS_SCREEN;
        boolean playerActive = mPlayer.isActive() && !mPlayer.isPaused();

        //if there is a remote screen controlling and this screen is full screen we should reset
        //otherwise if we have content AND the player is active on this screen we can reset
        if (!hasPlayback || (!localPlayback && !playerActive) || !fragmentFullScreen || animationRunning) return;

        ItvLog.d(TAG, "SHRINKING FRAGMENT");
        // A fresh params object with the half-screen rules is applied without animation, followed
        // by the fragment notification and showing the player.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.main_player_holder);
        params.addRule(RelativeLayout.ABOVE, R.id.cast_controller);
        params.bottomMargin = -(int)(5 * getResources().getDisplayMetrics().density);
        fragmentFullScreen = false;
        findViewById(R.id.main_fragment_holder).setLayoutParams(params);
        try {
            getCurrentFragment().notifyLayoutChanged(false);
        } catch (FragmentDetachedException e) {
         // nop
        }
        mPlayer.show();

    }

    /**
     * Helper method to convert ArrayList into ItvScreenDevice array
     *
     * @return ItvScreenDevice array of available devices
     */
    private ItvScreenDevice[] getAvailableDevices() {
        // Collects devices with any of the push, pull or remote capabilities; none found gives an
        // empty array, a manager that cannot be created gives null, and hasDevices treats both as
        // no devices.
        try {
            List<ItvScreenDevice> devices = StbManager.getInstance().getDevicesWithAnyCapability(
                    ItvScreenDevice.ItvScreenCapability.PUSH, ItvScreenDevice.ItvScreenCapability.PULL,
                    ItvScreenDevice.ItvScreenCapability.REMOTE);
            ItvScreenDevice[] returnArray = new ItvScreenDevice[devices.size()];
            devices.toArray(returnArray);
            return returnArray;
        } catch (InstantiationException e) {
            ItvLog.e(TAG, "unable to get available devices " + e.toString());
            return null;
        }
    }

    /**
     * Used to notify class the creation of the menu has occurred.
     * <p></p>
     * Must be called prior to more any actions with the menu.
     *
     * @param menu the menu object that my acted on.
     */
    private void onMenuCreated(Menu menu) {
        // Stored first, because mseDevicesUpdated and other menu updates do nothing while the
        // handle is null.
        menuHandle = menu;

        setCompanionDevice(companionDevice);
        MenuItem multiscreenMenuItem = menuHandle.findItem(R.id.menu_mse);
        MenuItem remoteMenuItem = menuHandle.findItem(R.id.menu_remote);
        // With multiscreen, the device item is shown and the remote item follows the soft remote
        // setting; without it both are hidden.
        if (sessionDataManager.hasMultiScreen()) {
            multiscreenMenuItem.setVisible(true);
            mseDevicesUpdated(getAvailableDevices());
            //We need the soft remote item to be visible before we check the state.
            if (sessionDataManager.hasSoftRemote()) {
                remoteMenuItem.setVisible(true);
            }
            else{
                remoteMenuItem.setVisible(false);
            }
            setMenuItemEnabled(multiscreenMenuItem, true);

        } else {
            multiscreenMenuItem.setVisible(false);
            remoteMenuItem.setVisible(false);
        }

        // The remote item's enabled state depends only on having a remote-controlled companion,
        // separate from its visibility.
        if(hasRemoteControlledCompanion()){
            setMenuItemEnabled(remoteMenuItem, true);
        } else {
            setMenuItemEnabled(remoteMenuItem, false);
        }

        setParentalIconState();
        MenuItem manageDevicesMenuItem = menuHandle.findItem(R.id.menu_manage_devices);
        // Manage devices and manage account items are shown only when their configured URL strings
        // are not empty.
        if (manageDevicesMenuItem != null) {
            String manageDevicesUrl = getString(R.string.url_manage_devices);
            if (manageDevicesUrl.isEmpty()) {
                manageDevicesMenuItem.setVisible(false);
            } else {
                manageDevicesMenuItem.setVisible(true);
            }
        }

        MenuItem switchUsersMenuItem = menuHandle.findItem(R.id.menu_switch_users);
        if (switchUsersMenuItem != null) {
            boolean subAccountsSupported = getResources().getBoolean(R.bool.support_subaccounts);
            boolean hasAccounts = ItvSession.getInstance().getUsers().areAccountsAvailable();
            // Switching users needs sub-account support, available accounts and more than one
            // account; with exactly one account the item is hidden.
            boolean hasEnoughAccounts = ItvSession.getInstance().getUsers().getAccounts().size() > 1;
            switchUsersMenuItem.setVisible(subAccountsSupported && hasAccounts && hasEnoughAccounts);
        }

        MenuItem manageAccountsMenuItem = menuHandle.findItem(R.id.menu_manage_account);
        if (manageAccountsMenuItem != null) {
            String manageAccountUrl = getString(R.string.url_manage_account);
            if (manageAccountUrl.isEmpty()) {
                manageAccountsMenuItem.setVisible(false);
            } else {
                manageAccountsMenuItem.setVisible(true);
            }
        }
        initSwitchCastMse(menuHandle.findItem(R.id.menu_switch_cast_mse));
        // Without the decoder preference setting the settings item is removed from the menu, not
        // just hidden.
        if (!enableDecoderPreferenceSetting) {
            menuHandle.removeItem(R.id.menu_settings);
        }
    }

    @Override
    protected com.vallenex.android.interfaces.CommonInfo getDisplayedDetails(){
        return detailsHandler.getDisplayedDetails();
    }

    @Override
    protected CommonInfo setDisplayedDetails(CommonInfo details){
        return detailsHandler.displayDetails(details);
    }

    /**
     * Builds the search view that the action bar shows as its custom view; it stays gone until the
     * search menu item makes it visible.
     */
    private void initSearchView(){
        searchView = new SearchView(this);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getResources().getString(R.string.search));
        searchView.setQuery(searchDataManager.getQuery(), false);

        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    searchView.setFocusable(false);
                }
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the search restores the last query kept by searchDataManager.
                searchView.setQuery(searchDataManager.getQuery(), false);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Hides the keyboard and collapses the view. The close listener is detached while
                // iconifying because collapsing goes through the close path and would otherwise
                // call this listener again; it is reattached afterwards.
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                searchView.setOnCloseListener(null);
                searchView.setIconified(true);
                searchView.setVisibility(View.GONE);

                if(searchMenuItem != null) {
                    searchMenuItem.setVisible(true);
                }
                searchView.setOnCloseListener(this);
                keyboardVisible = false;
                return true;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus collapses the field; gaining focus while the fragment is half
                // screen switches sizes, so the search gets the full area.
                if (!hasFocus) {
                    searchView.setIconified(true);
                } else if(!fragmentFullScreen) {
                    switchFragmentSize();
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                startSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });

        final View activityRootView = getWindow().getDecorView();
        if(activityRootView != null) {
            // Estimates the keyboard from the share of the root view covered by the visible frame.
            // For a root of 2000 pixels, a frame of 1100 gives 0.55, so the keyboard is up and
            // keyboardVisible is set; when the frame returns to 1900 (0.95) with search still
            // expanded, the search view is collapsed.
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    activityRootView.getWindowVisibleDisplayFrame(r);
                    double heightDiff = r.bottom - r.top;
                    int height = activityRootView.getHeight();
                    // true when the visible frame covers most of the root view, i.e. the soft keyboard is hidden
                    boolean keyboardShown = ((heightDiff / (double) height) > 0.8);

                    if(!keyboardShown) {
                        keyboardVisible = true;
                    }

                    if(keyboardShown && !searchView.isIconified() && keyboardVisible) {
                        keyboardVisible = false;
                        searchView.clearFocus();
                        searchView.setIconified(true);
                    }

                    // A collapsed search view means no keyboard is being tracked.
                    if(searchView.isIconified()) {
                        keyboardVisible = false;
                    }
                }
            });
        }

        // Links the view to this activity's searchable configuration, so system search intents
        // arrive through onNewIntent.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setVisibility(View.GONE);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(searchView);
    }

    /**
     * Hides the keyboard, collapses the view and logs the query. An open search fragment re-runs
     * the query itself; otherwise a new search fragment with the query in its arguments is
     * presented from the playback handler under the SEARCH tag.
     */
    private void startSearch(final String query){
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        searchView.clearFocus();
        searchView.setIconified(true);
        getAnalyticsListener().onSearch(ItvFragmentType.SEARCH.ordinal(), query);
        try {
            if (getCurrentFragment() instanceof SearchPhoneFragment){
                ((SearchPhoneFragment)getCurrentFragment()).startSearch(query);
            }else{
                playbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ItvFragment searchFrag = (ItvFragment) ItvFragment.newListInstance(SearchPhoneFragment.class, searchDataManager.getSearchables());
                        Bundle args = new Bundle();
                        args.putString("search_query", query);
                        searchFrag.setArguments(args);
                        presentNewFragment(searchFrag, ItvFragmentType.SEARCH.toString());
                    }
                });
            }
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.getMessage());
        }
    }

    /**
     * Returning true marks each handled item as consumed; unknown ids go to the base activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case R.id.menu_unlock:
                // Locked opens the unlock dialog with no follow-up action; unlocked locks again.
                if (parentalControlManager.isLocked()) {
                    showUnlockDialog(null);
                } else {
                    lockParental(true);
                }
                return true;

            case R.id.menu_search:
                // The item is kept so the search close listener can set it visible again.
                searchMenuItem = item;
                searchView.setVisibility(View.VISIBLE);
                searchView.setIconified(false);
                return true;
            case R.id.menu_remote:
                // An existing remote fragment that is not on top is brought back by popping the
                // entries above it; a missing one is created for the companion device; one already
                // on top is left as it is.
                if (item.isEnabled()) {
                    try {
                        FragmentManager fgmManager = getSupportFragmentManager();
                        Fragment remoteFragment = fgmManager.findFragmentByTag(ItvFragmentType.REMOTE.name());
                        if (remoteFragment != null && !(remoteFragment == getCurrentFragment())) {
                            fgmManager.popBackStack(ItvFragmentType.REMOTE.name(), 0);
                        } else if (remoteFragment == null) {
                           presentNewFragment(ItvFragment.newInstance(RemoteControlFragment.class, companionDevice).setActionBarTitle(getString(R.string.remote)), ItvFragmentType.REMOTE.name());
                        }
                    } catch (FragmentDetachedException e) {
                        e.printStackTrace();
                    }
                }
                return true;

            case R.id.menu_logout:
                logout();
                return true;

            case R.id.menu_mse:
                // The item stays disabled while the device list is shown and is re-enabled in
                // notifyFragmentDestroyed; if the device list cannot be read, it returns false
                // with the item still disabled.
                item.setEnabled(false);
                try {
                    presentNewFragment(ItvFragment.newListInstance(MultiscreenFragment.class, getMseDevices()).setActionBarTitle(getString(R.string.devices)), ItvFragmentType.MULTISCREEN.name());
                    return true;
                } catch (InstantiationException e) {
                    return false;
                }

            case R.id.menu_switch_users:
                switchUsers();
                return true;

            case R.id.menu_about:
                String playerVersion = null;
                String drmVersion = null;
                // Player and DRM versions are null when no player exists; the About fragment then
                // follows the same bring-back-or-create pattern as the remote one.
                if (mPlayer != null) {
                    playerVersion = mPlayer.getPlayerVersion();
                    drmVersion = mPlayer.getDrmVersion();
                }

                try {
                    FragmentManager fm = getSupportFragmentManager();
                    Fragment aboutFrag = fm.findFragmentByTag(ItvFragmentType.ABOUT.name());
                    if (aboutFrag != null && !(aboutFrag == getCurrentFragment())) {
                        fm.popBackStack(ItvFragmentType.ABOUT.name(), 0);
                    } else if (aboutFrag == null) {
                        Pair<String, String> pair = new Pair<>(playerVersion, drmVersion);
                        presentNewFragment(ItvFragment.newInstance(AboutFragment.class, pair)
                                .setActionBarTitle(getString(R.string.about)), ItvFragmentType.ABOUT.name());
                    }
                } catch (FragmentDetachedException e) {
                    // nop
                }
                return true;

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }


    }

    @Override
    public void onPause() {
        // Sensor rotation stops while the activity is paused.
        orientationListener.disable();
        super.onPause();
    }

    /**
     * Used to change state of fragment view to full size with chosen animation settings.
     *
     * @param animate whether the fragment expansion should be animated.
     */
    @Override
    @SuppressLint("WrongViewCast")
    protected void expandFragment(boolean animate) {
        // do nothing if the fragment is already expanded
        if (fragmentFullScreen || animationRunning) return;
        if (!animate) {
            setInstantFullscreen();
            return;
        }
        //Check sources
        if (mPlayer != null) {
            if (!isInLiveTv()){mPlayer.pause();}
                //FIXME: Hide based on live stream?
            mPlayer.hide();
        }
        //Make fragment fullscreen
        fragmentFullScreen = true;
        // Half-screen params are captured from the current holder only when initializationComplete
        // has not built them.
        if (restoreParams == null)
            restoreParams = (RelativeLayout.LayoutParams) findViewById(R.id.main_fragment_holder).getLayoutParams();

        View fragHolder = findViewById(R.id.main_fragment_holder);
        View playerHolder = findViewById(R.id.main_player_holder);

        fragHolder.setLayoutParams(getFullScreenParams());

        fragHolder.setTranslationY(playerHolder.getBottom());
        fragHolder.animate().translationY(0).setListener(expandListener);

        setOrientation(false);
        orientationListener.disable();


    }

    /**
     * Used to shrink the fragment from full screen to header height with animation.
     * <p></p>
     * This operation requires two pre-existing conditions to be met in order to be valid.
     * <p></p>
     * 1. There is an active player <br>
     * 2. There is either a local player or a remote player has the content.
     */
    @SuppressLint("WrongViewCast")
    private void shrinkFragment() {
        // Shrinks only when the fragment is full screen, playback is enabled, this screen is the
        // companion, no animation is running and something is playing. The holder is animated to
        // just below the player holder, and shrinkListener then applies the half-screen params.
        if (isFragmentSizeLocked()) return;
        //if there is a remote screen controlling and this screen is full screen we should shrink it
        if(fragmentFullScreen && sessionDataManager.hasPlayback() && companionDevice == THIS_SCREEN && !animationRunning && currentPlayable != null) {
            fragmentFullScreen = false;
            findViewById(R.id.main_fragment_holder)
                    .animate()
                    .y(findViewById(R.id.main_player_holder).getY() + findViewById(R.id.main_player_holder).getHeight())
                    .setInterpolator(interpolator)
                    .setListener(shrinkListener);
            // The player is shown and started while the fragment is moving, and sensor rotation is
            // enabled only when the system allows rotation.
            mPlayer.show();
            mPlayer.start();

            if(isSystemRotationAllowed())
                orientationListener.enable();
        }
    }

    @Override
    public void switchFragmentSize() {
        //Get the size of the fragment and expand/shrink depending on size
        if (fragmentFullScreen) {
            ItvLog.d(TAG, "Fragment fullscreen, shrinking");
            shrinkFragment();
        } else {
            ItvLog.d(TAG, "Fragment halfscreen, expanding");
            expandFragment(true);
        }
    }

    /**
     * true asks for either landscape by sensor, false fixes portrait; both go through the
     * overridden setRequestedOrientation and are recorded.
     */
    private void setOrientation(boolean value) {
        if (value) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public int getLastRequestedOrientation() {
        return mLastRequestedOrientation;
    }

    @Override
    public boolean isFragmentFullscreen() {
        return fragmentFullScreen;
    }

    @Override
    public ItvFragment<?> getCurrentFragment() throws FragmentDetachedException{ return (ItvFragment<?>)super.getCurrentFragment();}

    /**
     * Used to present a new fragment to the screen.
     * <p></p>
     * This helper finds the fragment manager and executes the required code to both go the required fragment and handle the back stack.
     *
     * @param newFragment the ItvFragment to be presented.
     */
    public void presentNewFragment(SharedFragment<?> newFragment) {
        presentNewFragment(newFragment, null);
    }

    /**
     * Used to present a new fragment to the screen and give a fragment tag.
     * <p></p>
     * This helper finds the fragment manager and executes the required code to both go the required fragment and handle the back stack. It also adds a tag that can be used to find the fragment at anytime.
     *
     * @param newFragment the ItvFragment to be presented.
     * @param fragmentTag the tag for the fragment to be presented with.
     */
    public void presentNewFragment(SharedFragment<?> newFragment, String fragmentTag) {
        // VOD filter screens slide from the bottom, new-style details fade, and all others slide
        // from the right.
        if (newFragment.getType() == ItvFragmentType.VOD_FILTERS) {
            presentNewFragment(newFragment, fragmentTag, R.anim.fragment_enter_from_bottom, R.anim.fragment_exit_to_bottom);
        } else if (AppUtils.isUsingNewDetailsInfo(newFragment)){
            presentNewFragment(newFragment, fragmentTag, android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            presentNewFragment(newFragment, fragmentTag, R.anim.fragment_enter_from_right, R.anim.fragment_exit_to_right);
        }

    }

    /**
     * Used to present a new fragment to the screen and give a fragment tag with animation parameters.
     * <p></p>
     * This helper finds the fragment manager and executes the required code to both go the required fragment and handle the back stack. It also adds a tag that can be used to find the fragment at anytime.
     *
     * @param newFragment    the ItvFragment to be presented.
     * @param fragmentTag    the tag for the fragment to be presented with.
     * @param enterAnimation parameter for enter animation.
     * @param exitAnimation  parameter for exit animation.
     */
    private void presentNewFragment(SharedFragment<?> newFragment, String fragmentTag, @AnimRes int enterAnimation, @AnimRes int exitAnimation) {
        // When the fragment's parent is restricted content, the presentation runs as the unlock
        // callback instead of right away; parents that are null or not CommonInfo are presented
        // directly.
        Object frgParent = newFragment.getParentObject();
        if (frgParent != null && frgParent instanceof CommonInfo) {
            if (((CommonInfo)frgParent).isRestricted()) {
                showUnlockDialog(new Runnable() {
                    @Override
                    public void run() {
                        presentFragment(newFragment, fragmentTag, enterAnimation, exitAnimation);
                    }
                });
                return;
            }
        }
        presentFragment(newFragment, fragmentTag, enterAnimation, exitAnimation);
    }

    private void presentFragment(SharedFragment<?> newFragment, String fragmentTag, @AnimRes int enterAnimation, @AnimRes int exitAnimation) {
        FragmentManager fm = getSupportFragmentManager();
        // A tag pops the existing entry with that tag and everything above it (flag 1 is
        // inclusive), so each tag has at most one back stack entry; for example, clicking the same
        // movie twice leaves one sources screen.
        if(fragmentTag != null) {
            fm.popBackStack(fragmentTag, 1);
        }
        FragmentTransaction ft = fm.beginTransaction();
        // The given enter animation plays for the new fragment and the given exit animation plays
        // when it is popped; the covered fragment fades out and fades back in.
        ft.setCustomAnimations(enterAnimation, android.R.anim.fade_out, android.R.anim.fade_in, exitAnimation);
        ft.replace(R.id.main_fragment_holder, newFragment, fragmentTag);
        ItvLog.d(TAG, "Adding fragment with tag: "+ fragmentTag);
        ft.addToBackStack(fragmentTag);
        ft.commit();

        // The commit is asynchronous, so the new fragment is passed explicitly instead of reading
        // the current one.
        enableOrDisableOrientationListener(newFragment);
    }

    /**
     * Called when an item from a list is clicked.
     * <p>
     * Decides how to handle the click and where to route the user depending on the item type.
     *
     * @param item the item from the list that was clicked.
     * @param parent the {@link View view} that was the parent of the Poster.
     */
    public void onAssetClick(@NonNull CommonInfo item, @Nullable View parent) {
        switch (item.getType()) {
            case MOVIE:
            case SHOW:
            case SEASON:
                String title = (item.getType() == ItvObjectType.SEASON) ? getString(R.string.episodes) : getString(R.string.sources);
                presentNewFragment(ItvFragment.newInstance(MultipleSourcesFragment.class, item).setActionBarTitle(title), item.getUri());
                break;

            case CATEGORY:
                presentNewFragment((ItvFragment) SharedFragment.newInstance(VodFilteredListFragment.class, item));
                break;

            case TV_CHANNEL:
                startPlaybackOf(item, false);
                break;

            case APP_LIBRARY_ITEM:
                String appUrl = ((AppLibraryItem) item).getAppUrl();
                AppUtils.startApplication(MainActivity.this, appUrl);
                break;

            default:
                ItvFragment fragment = AppUtils.getDetailsInfoFragment(this, item, parent);
                fragment.setActionBarTitle(getString(R.string.details));
                presentNewFragment(fragment);
        }
    }

    /**
     * Sensor rotation turns on only when the listener exists, the player is active and half screen
     * is supported for the given fragment, or for the current fragment when none is given;
     * enable() also checks the system rotation setting.
     */
    private void enableOrDisableOrientationListener(SharedFragment fragment) {
        boolean halfScreenSupported = false;
        if(orientationListener != null) {
            if (mPlayer !=null && mPlayer.isActive()) {
                if(fragment != null){
                    halfScreenSupported = isHalfScreenSupportedForFragment(fragment);
                }else{
                    halfScreenSupported = playerManager.isHalfScreenSupported();
                }
            }

            if(halfScreenSupported) {
                orientationListener.enable();
            } else {
                orientationListener.disable();
            }
        }
    }

    private void enableOrDisableOrientationListener() {
        enableOrDisableOrientationListener(null);
    }

    /**
     * With a shared element transition, the pop happens when the exit animation starts; otherwise
     * it happens immediately. A missing fragment is only logged.
     */
    public void dismissFragment() {
        try {
            SharedFragment fragment = getCurrentFragment();
            if(fragment.isSharedElementAnimated()) {
                fragment.performSharedElementExitTransition(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        dismissFragmentWithoutAnimation();
                    }
                });
            } else {
                dismissFragmentWithoutAnimation();
            }
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, "no fragment found");
        }

        // Evaluated right after the request; in the animated case the pop has not happened yet at
        // this point.
        enableOrDisableOrientationListener();
    }

    private void dismissFragmentWithoutAnimation() {
        getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Used to notify the parent class that the fragment has been destroyed
     * and allow for any required tasks to be performed.
     * <p></p>
     * The following tasks will be performed:<p></p>
     *    <ul>Any analytics that should be performed.</ul>
     *    <ul>Any task required to properly clean the system.</ul>
     *
     * @param fragment the enum for the type of fragment destroyed.
     * @param shouldEndTab boolean for if wrap up analytics should be called
     */
    public void notifyFragmentDestroyed(ItvFragmentType fragment, boolean shouldEndTab) {
        // Called by fragments on destruction; the tab-exit analytics use the fragment type's
        // ordinal and are sent only when shouldEndTab is set.
        ItvLog.d(TAG, "Fragment destroyed " + fragment + " count " + getSupportFragmentManager().getBackStackEntryCount());

        switch (fragment) {
            case VOD:
                if(shouldEndTab){getAnalyticsListener().onTabExit(fragment.ordinal());}
                break;
            case SEARCH:
                ItvLog.d(TAG, "Search notified activity for destroyed");
                if (getSupportFragmentManager().findFragmentByTag(ItvFragmentType.LIVE_TV.name()) != null) {
                    ItvLog.i(TAG, "Resuming TV playback");
                }
                break;
            case LIVE_TV:
                // Leaving live TV stops playback, returns the fragment to full screen and removes
                // any parental alert from the player holder.
                playerManager.stopPlayback(0);
                setInstantFullscreen();
                clearParentalOverlay();

                if(shouldEndTab) getAnalyticsListener().onTabExit(fragment.ordinal());
                break;
            case REMOTE:

                // The remote item is re-enabled only when the companion supports remote control.
                boolean hasRemoteCapabilityCompanion = (companionDevice != null && companionDevice.hasCapability(ItvScreenDevice.ItvScreenCapability.REMOTE));
                if (hasRemoteCapabilityCompanion) {
                    setMenuItemEnabled(menuHandle.findItem(R.id.menu_remote), true);
                }
                break;
            case MULTISCREEN:
                // Re-enables the multiscreen item from the current device list. A companion
                // without remote capability closes any remote screen, and the screen change
                // listener is registered with the StbManager again.
                menuHandle.findItem(R.id.menu_mse).setEnabled(hasDevices(getAvailableDevices()));

                if (companionDevice != null && !companionDevice.hasCapability(ItvScreenDevice.ItvScreenCapability.REMOTE)) {
                    if(getSupportFragmentManager().findFragmentByTag(ItvFragmentType.REMOTE.name()) != null){
                        dismissFragment(ItvFragmentType.REMOTE.name(), true);
                    }
                }

                try {
                    if (StbManager.getInstance() != null) {
                        StbManager.getInstance().setOnItvScreenChangeListener(itvScreenChangeListener);
                    }
                } catch (InstantiationException e) {
                    // Nothing to do here
                }
                break;
            default:
                break;
        }
    }

    /**
     * Used to pop the back stack to the topmost entry that matches the given tag.
     *
     * @param tag - tag of the fragment to pop back
     * @param inclusive - true to also pop the matching entry, false to pop only the entries above it
     */
    private void dismissFragment(String tag, boolean inclusive) {
        // Pops synchronously, so the orientation check at the end sees the new top fragment;
        // whether the tag was found and popped is only logged.
        ItvLog.d(TAG, "Trying to pop fragment with tag "+ tag +" inclusive "+ inclusive);
        boolean found = (getSupportFragmentManager().findFragmentByTag(tag) != null);
        boolean popResult;
        if (inclusive) {
            popResult = getSupportFragmentManager().popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            popResult = getSupportFragmentManager().popBackStackImmediate(tag, 0);
        }
        ItvLog.d(TAG, "Fragment found: "+ found);
        ItvLog.d(TAG, "Fragment popped: "+ popResult);
        enableOrDisableOrientationListener();
    }

    private boolean isInLiveTv() {
        // Live TV counts only when its fragment exists and no search fragment is in the manager.
        return getSupportFragmentManager().findFragmentByTag(ItvFragmentType.LIVE_TV.name()) != null
                && getSupportFragmentManager().findFragmentByTag(ItvFragmentType.SEARCH.name()) == null;
    }

    @Override
    protected void showUnlockDialog(Runnable onUnlockCallback) {
        // Returns early when the check reports that parental control is disabled; otherwise sensor
        // rotation stops before the dialog appears.
        if (runOnUnlockIfParentalDisabled(onUnlockCallback)) return;
        orientationListener.disable();
        presentUnlockDialog(onUnlockCallback);
    }

    public void msePullCommandSent(int command) {
        // message 7: pull command sent
        playbackHandler.sendMessage(playbackHandler.obtainMessage(7, command, 0));
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        ItvLog.d(TAG, "setRequestedOrientation " + requestedOrientation);
        mLastRequestedOrientation = requestedOrientation;
        super.setRequestedOrientation(requestedOrientation);
    }

    @Override
    public void onSystemRotationPropertyChanged() {
        // When the system disallows rotation the listener is disabled; otherwise the normal
        // fragment and player check decides.
        if(isSystemRotationAllowed()){
            enableOrDisableOrientationListener();
        }
        else{
            orientationListener.disable();
        }
    }

    private boolean isSystemRotationAllowed() {
        return AppUtils.isSystemRotationAllowed(getContentResolver());
    }

    /**
     * Converts device tilt into portrait or landscape requests, allowing at most one request for
     * each change of direction.
     */
    private class DeviceOrientationListener extends OrientationEventListener {

        /**
         * Tolerance in degrees around 0, 90, 270 and 360.
         */
        private static final int SAFE_ZONE = 5;

        public DeviceOrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Negative values such as the unknown orientation reported when the device lies flat
            // are ignored.
            if (orientation < 0 || orientation > 360) return;

            if(!isSystemRotationAllowed()) return;

            // Angles within 5 of 0 or 360 ask for portrait; strictly within 5 of 90 or 270 ask for
            // landscape; anything else, such as 45, changes nothing.
            if (orientation >= SAFE_ZONE && orientation <= (360 - SAFE_ZONE)) {
                if (isAroundDegrees(orientation, 90)) {
                    rotateIfAllowed(true);
                } else if (isAroundDegrees(orientation, 270)) {
                    rotateIfAllowed(true);
                }
            } else {
                rotateIfAllowed(false);
            }
        }

        /**
         * Starting after disable (able true, last false): at 90, landscape is requested, able
         * becomes false and last stays false, so further samples at 90 do nothing. Back at 0, last
         * equals false, so able is restored and portrait is requested, and last becomes true,
         * which lets the next landscape sample through.
         */
        private void rotateIfAllowed(boolean val) {
            if (isLastOrientationLandscape == val) {
                isAbleToRotate = true;
            }

            if (isAbleToRotate) {
                setOrientation(val);
                isAbleToRotate = false;
            }

            isLastOrientationLandscape = !val;
        }

        @Override
        public void enable(){
            if(isSystemRotationAllowed())
                super.enable();
        }

        @Override
        public void disable() {
            // Resets the debounce state so that the first sample after the next enable can request
            // a rotation.
            isAbleToRotate = true;
            isLastOrientationLandscape = false;
            super.disable();
        }

        private boolean isAroundDegrees(int orientation, int degrees){
            // Strict bounds: for 90 this accepts 86 to 94.
            return orientation > (degrees -  SAFE_ZONE) && orientation < (degrees +  SAFE_ZONE);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Search intents that carry a query start a search in this instance.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) && intent.getStringExtra(SearchManager.QUERY) != null) {
            startSearch(intent.getStringExtra(SearchManager.QUERY));
        }
    }

    @Override
    protected DetailsHandler getDetailsHandler() {
        return detailsHandler;
    }

    private Context getContext(){
        // Returns the activity itself; getThemedContext returns the same object.
        return MainActivity.this;
    }

    @Override
    protected Context getThemedContext() {
        return getContext();
    }
}
