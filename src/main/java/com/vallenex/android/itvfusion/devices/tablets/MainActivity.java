/*
 * Runs the tablet main screen: it builds one action-bar tab per available content area and shows
 * the selected tab's fragments in a single holder placed between the player, the details panel and
 * the cast controller. onCreate wires views, overlays and NFC. onResume registers with StbManager
 * and re-applies the parental lock, and it calls initialize(), which may wait for a last-played
 * channel before initializeComplete() adds the tabs and starts playback. playerManager and
 * TabletPlayerListener turn playback events into fragment notifications and holder resizing, while
 * expandFragment and shrinkFragment move the holder up under the action bar or down below the
 * details. The mse and remote-control overlays send push, pull and key commands to other screen
 * devices, and fragmentFullScreen, mFragmentType and currentPlayable are the state most methods
 * share.
 */
package com.vallenex.android.itvfusion.devices.tablets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.analytics.AnalyticsManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.App;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.cast.ui.CastControllerActivity;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.handlers.DetailsHandler;
import com.vallenex.android.itvfusion.devices.shared.interfaces.AnalyticsEventListenerImpl;
import com.vallenex.android.itvfusion.devices.shared.interfaces.SizeChangedListener;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.views.MseFlipper;
import com.vallenex.android.itvfusion.devices.shared.views.RemoteControlLayout;
import com.vallenex.android.itvfusion.devices.tablets.adapters.ItvScreenAdapter;
import com.vallenex.android.itvfusion.devices.tablets.fragments.AboutDialogFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.ItvFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.LiveTvFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.MXDetailsInfoFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.RecordingsFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.SearchFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.StripeFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.VodFilteredListFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.VodFragment;
import com.vallenex.android.itvfusion.devices.tablets.handlers.AbsPreviewHandler;
import com.vallenex.android.itvfusion.devices.tablets.handlers.BasicPreviewHandler;
import com.vallenex.android.itvfusion.devices.tablets.views.OverlayHolder;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SharedMain {

    private static final String TAG = "MainActivity";
    /**
     * set when a tab expanded the fragment for fullscreen playback, so the fragment is shrunk again
     * when a tab without fullscreen playback is selected
     */
    private boolean shrinkFragmentOnExitFullScreen = false;

    /**
     * Fills the main_details frame and, once initializeComplete runs with a player, also drives
     * the player's details overlay; setDisplayedDetails and getDisplayedDetails delegate to it.
     */
    private DetailsHandler detailsHandler;
    /**
     * Replaced by the return value of each present() call, so the live presenter can change after
     * every preview; lockParental and onResume dismiss it when its content is no longer allowed.
     */
    private AbsPreviewHandler previewPresenter;

    /**
     * Recomputed in onResume (connected only) and in shrinkFragment (connected or connecting);
     * while true, shrinkFragment leaves the holder expanded.
     */
    private boolean castConnected = false;

    /**
     * Created in initializeComplete in the same order the tabs are added, because dismissFragment
     * looks a listener up by the selected tab's position; it is null until then.
     */
    private List<TabListener> tabListeners;

    /**
     * Progress dialog shown while initialize waits for the last-played channel; if it is still set
     * on a later resume, onResume runs initialize again, and it is dismissed and cleared in
     * initializeComplete and onDestroy.
     */
    private ProgressDialog pd;

    /**
     * Type of the selected tab's root fragment; onTabSelected returns early when the new tab's
     * fragment has the same type, so the holder is not rebuilt.
     */
    private ItvFragmentType mFragmentType = null;

    /**
     * Flipper inside the mse overlay that shows the device list and, after a device is picked, its
     * push, pull and companion actions.
     */
    private MseFlipper mseFlipper;
    /**
     * Built lazily by ensureMseAdapter and cleared in onPause, so each resume rebuilds it from the
     * devices StbManager knows at that moment.
     */
    private ItvScreenAdapter mseAdapter;
    private OverlayHolder mseHolder;
    private OverlayHolder rcHolder;

    /**
     * False until the first onResume finishes; later resumes take the cast, parental and
     * resumePlayable branch instead of the first-run path.
     */
    private boolean resumingFromPause;

    /**
     * Maps a pressed key through the application's key mapper and sends it only when a companion
     * device other than THIS_SCREEN is set and the key has a mapping; a missing device shows the
     * unavailable notice instead.
     */
    private final RemoteControlLayout.RCListener rcListener = new RemoteControlLayout.RCListener() {
        @Override
        public void onRCKeyPressed(RemoteControlLayout.RCListener.Keys key) {
            ItvScreenRemoteKey k = ((App)MainActivity.this.getApplication()).remoteControlKeysMapper.getRemoteKey(key);
            if(companionDevice != null && companionDevice != THIS_SCREEN && k != null) {
                try {
                    StbManager.getInstance().sendKeyCommand(companionDevice, k);
                } catch (StbManager.DeviceNotFoundException e) {
                    showCompanionDeviceUnavailable();
                } catch (InstantiationException e) {
                    ItvLog.d(TAG, e.toString());
                }
            }
        }
    };


    
    /**
     * Each action button carries its target device as the view tag. Push sends the playable
     * returned by pullContent at its position, pull asks the device for its position and posts it
     * as arg1 to playbackHandler, and companion makes the device the companion. The overlay is
     * hidden after every click, including clicks with a null device.
     */
    private final View.OnClickListener mseActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            ItvScreenDevice device = (ItvScreenDevice) v.getTag();
            if (id == R.id.mse_list_push) {
                if (device != null) {
                    try {
                        Playable playable = playerManager.pullContent();
                        if (playable != null) {
                            StbManager.getInstance().sendPushCommand(device, playable, playable.getPosition());
                        }
                    } catch (InstantiationException e) {
                        ItvLog.d(TAG, e.toString());
                    } catch (StbManager.DeviceNotFoundException e) {
                        ItvLog.d(TAG, e.getDevice() + " not found");
                    }
                }
            } else if (id == R.id.mse_list_pull) {
                if (device != null) {
                    try {
                        int position = StbManager.getInstance().sendPullCommand(device);
                        playbackHandler.sendMessage(playbackHandler.obtainMessage(
                                7, position, 0));
                    } catch (StbManager.DeviceNotFoundException e) {
                        ItvLog.d(TAG, e.getDevice() + " not found");
                    } catch (InstantiationException e) {
                        ItvLog.d(TAG, e.toString());
                    }
                }
            } else if (id == R.id.mse_list_companion) {
                setCompanionDevice(device);
            }
            mseHolder.hide();
        }
    };

    /**
     * After the shrink animation the holder is positioned by layout rules instead of translation,
     * so the translation is reset to zero once the params are applied; the size listener is
     * reattached and an active player is shown again.
     */
    private final Animator.AnimatorListener shrinkListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            try {
                getCurrentFragment().setSizeChangedListener(sizeListener);
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.BELOW, R.id.main_details);
            params.addRule(RelativeLayout.ABOVE, R.id.cast_controller);

            // A 5 dp margin in pixels, e.g. density 2.0 gives 10 px, applied as a negative bottom
            // margin only while the cast controller is shown so the holder overlaps it by that
            // amount.
            int bottomMargin = (int) (getResources().getDisplayMetrics().density * 5.0F);
            params.bottomMargin = findViewById(R.id.cast_controller).isShown() ? -bottomMargin : 0;
            findViewById(R.id.main_fragment_holder).setLayoutParams(params);
            findViewById(R.id.main_fragment_holder).setTranslationY(0);
            if (mPlayer != null && mPlayer.isActive()) {
                mPlayer.show();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * Counterpart of shrinkListener for expansion: the holder is anchored below the action bar
     * instead of the details panel, always gets the negative 5 dp bottom margin, and the player is
     * left hidden.
     */
    private final Animator.AnimatorListener expandListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            try {
                getCurrentFragment().setSizeChangedListener(sizeListener);
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.BELOW, R.id.main_action_bar);
            params.addRule(RelativeLayout.ABOVE, R.id.cast_controller);
            int bottomMargin = (int) (getResources().getDisplayMetrics().density * 5.0F);
            params.bottomMargin = -bottomMargin;
            findViewById(R.id.main_fragment_holder).setLayoutParams(params);
            findViewById(R.id.main_fragment_holder).setTranslationY(0);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * Keeps mseAdapter in step with StbManager's device events; losing the current companion
     * device also shows the unavailable notice.
     */
    private final OnItvScreenChangeListener itvScreenChangeListener = new OnItvScreenChangeListener() {
        @Override
        public void itvScreenAdded(ItvScreenDevice device) {
            mseAdapter.add(device);
        }

        @Override
        public void itvScreenRemoved(ItvScreenDevice device) {
            mseAdapter.remove(device);
            if (device.equals(companionDevice)) {
                showCompanionDeviceUnavailable();
            }
        }

        @Override
        public void itvScreenListUpdated(ItvScreenDevice[] deviceList) {
            // The full list goes to the shared handler first, then the mse menu item is re-enabled
            // or disabled from the adapter's devices.
            onMultiscreenUpdate(deviceList);
            mseDevicesUpdated(mseAdapter.getAllDevices());
        }

        @Override
        public void itvScreenAddCompanionDeviceIfPresentedToList() {
            changeCompanionDeviceIfNotPresented();
        }
    };

    /**
     * Tablet player manager: wraps the shared full-screen transitions with layout and action-bar
     * changes and turns incoming pushed content into playbackHandler messages.
     */
    private final PlayerManager playerManager = new AbsPlayerManager() {
        @Override
        public void goFullScreen() throws InstantiationException {
            super.goFullScreen();
            findViewById(R.id.main_details).setVisibility(View.INVISIBLE);
            mseHolder.hide();
            rcHolder.hide();

            // With cast integration the tabs, options group and search item are hidden during full
            // screen; restoreSize puts each of them back.
            if (sessionDataManager.hasCastIntegration()) {
                ActionBar ab = getSupportActionBar();
                ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                if (menuHandle != null) menuHandle.setGroupVisible(R.id.options_menu_group, false);
                setMenuItemVisible(false, R.id.menu_search);
                ab.setDisplayShowHomeEnabled(false);
            }
        }

        @Override
        public void restoreSize() throws InstantiationException {
            super.restoreSize();
            // Runs the parental check before the details and device list are shown again, then
            // tells the fragment the layout changed using the current fragmentFullScreen value.
            checkIfShouldLockAndProceed();
            findViewById(R.id.main_details).setVisibility(View.VISIBLE);
            findViewById(R.id.main_itvscreen_list).setVisibility(View.VISIBLE);

            if (sessionDataManager.hasCastIntegration()) {
                ActionBar ab = getSupportActionBar();
                ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                ab.setDisplayShowHomeEnabled(true);
                if (menuHandle != null)
                    menuHandle.setGroupVisible(R.id.options_menu_group, true);
                setMenuItemVisible(true, R.id.menu_search);
                setParentalIconState();
            }
            try {
                getCurrentFragment().notifyLayoutChanged(fragmentFullScreen);
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
        }

        @Override
        public boolean pushContent(ItvScreenDevice device, int session, String uri, int position, String externalSource) {
            ItvLog.d(TAG, uri);
            ItvLog.d(TAG, "" + position);

            setItvScreenDevice();
            final ItvCommonObject object = new ItvCommonObject();
            object.setUri(uri);
            object.setExternalSourceType(ExternalSourceType.parse(externalSource));

            MseBundle bundle = new MseBundle(object, position, device, session);
            playbackHandler.sendMessage(playbackHandler.obtainMessage(0,
                    session, position, bundle));
            return false;
        }

        @Override
        public boolean isHalfScreenSupported() {
            try {
                return !getCurrentFragment().wantsFullscreenPlayback();
            } catch (FragmentDetachedException e) {
                return false;
            }
        }

        @Override
        public Promise<Void> setBookmark(final Playable playable, final int position) {
            final Promise<Void> promise = super.setBookmark(playable, position);

            hope(promise).subscribe(new Promise.UICallback<Void>(MainActivity.this) {
                @Override
                protected void onArrival(Void result) {
                    notifyFragment();
                }

                @Override
                protected void onError(Exception e) {
                    notifyFragment();
                }

                private void notifyFragment() {
                    hopes.remove(promise);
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
    };

    /**
     * One per tab. It owns the tab's root fragment, the bundle that carries its state between
     * selections and a stack of descriptors for list fragments that are re-added above the root
     * whenever the tab is selected.
     */
    private class TabListener implements ActionBar.TabListener {

        /**
         * Enough to recreate a list fragment with ItvFragment.newListInstance; the first element
         * of parentList names the back-stack entry, so the list must not be empty.
         */
        private class FragmentDescriptor {
            private final Class<? extends ItvFragment> clazz;
            private final List<? extends CommonInfo> parentList;

            public FragmentDescriptor(Class<? extends ItvFragment> clazz, List<? extends CommonInfo> parentList) {
                this.clazz = clazz;
                this.parentList = parentList;
            }
        }

        private final ItvFragment mFragment;
        /**
         * Starts as an empty bundle, is replaced by saveState() when the tab is unselected and is
         * passed to restoreState() when it is selected again.
         */
        private Bundle savedState = new Bundle();
        private final List<FragmentDescriptor> stack = new ArrayList<FragmentDescriptor>();

        TabListener(Fragment fragment) {
            mFragment = (ItvFragment) fragment;
        }

        TabListener(Fragment fragment, Bundle savedState) {
            this(fragment);
            this.savedState = savedState;
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            mseHolder.hide();
            rcHolder.hide();
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Guards against rebuilding the holder when a tab whose fragment type is already shown
            // is selected again.
            if (mFragmentType == mFragment.getType())
                return;

            mseHolder.hide();
            rcHolder.hide();
            mFragmentType = mFragment.getType();
            // State is restored and the current playback pushed into the fragment before it is
            // attached, so it can build its views from both.
            mFragment.restoreState(savedState);
            mFragment.notifyPlaybackChanged(getCurrentPlayback());

            // Each queued pop runs before the replace below because the fragment manager executes
            // pending operations in order, so fragments stacked by the previous tab are removed
            // before this tab's root takes the holder.
            FragmentManager fragmentManager = getSupportFragmentManager();
            int entryCount = fragmentManager.getBackStackEntryCount();
            for (int i = 0; i < entryCount; i++) {
                fragmentManager.popBackStack();
            }
            // The root fragment is kept off the back stack, so a back press with no entries
            // reaches the activity's default handling; commitAllowingStateLoss does not throw if
            // the activity state was already saved.
            ft = fragmentManager.beginTransaction()
                    .replace(R.id.main_fragment_holder, mFragment)
                    .disallowAddToBackStack();
            ft.commitAllowingStateLoss();

            // Recreates this tab's stacked list fragments in push order, each as its own
            // back-stack entry named by its first parent's uri.
            for (FragmentDescriptor descriptor : stack) {
                ft = fragmentManager.beginTransaction()
                        .add(R.id.main_fragment_holder,
                                ItvFragment.newListInstance(descriptor.clazz, descriptor.parentList))
                        .addToBackStack(descriptor.parentList.get(0).getUri());
                ft.commit();
            }

            // Analytics receives the ordinal of the fragment type, as onTabExit does, so enter and
            // exit events pair up by ordinal.
            getAnalyticsListener().onTabEnter(mFragment.getType().ordinal());

            // A tab that wants full-screen playback expands the holder and records that it did;
            // the next tab that does not want it shrinks the holder back only if such an expansion
            // was recorded, so a holder the user expanded stays expanded.
            if (mFragment.wantsFullscreenPlayback()) {
                if (!fragmentFullScreen) {
                    shrinkFragmentOnExitFullScreen = true;
                    expandFragment(true);
                }
            } else if (shrinkFragmentOnExitFullScreen) {
                shrinkFragmentOnExitFullScreen = false;
                shrinkFragment(true);
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Captures the fragment's state before it is replaced so onTabSelected can restore it
            // later.
            savedState = mFragment.saveState();
            getAnalyticsListener().onTabExit(mFragment.getType().ordinal());
        }

        /**
         * Removes the top descriptor and reports whether there was one: with two descriptors it
         * removes index 1 and returns true, with none it returns false and changes nothing.
         */
        private boolean popBackStack() {
            int entryCount = stack.size();
            if (entryCount > 0) {
                stack.remove(entryCount - 1);
            }
            return entryCount != 0;
        }
    }

    /**
     * Attached to the current fragment after each shrink or expand animation; every size change
     * becomes a layout notification carrying the current fragmentFullScreen flag.
     */
    private final SizeChangedListener sizeListener = new SizeChangedListener() {
        @Override
        public void onSizeChanged(int widthNew, int heightNew, int widthOld, int heightOld) {
            try {
                getCurrentFragment().notifyLayoutChanged(fragmentFullScreen);
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    };


    /**
     * Holo light dialog theme wrapper; used for the progress dialog and returned by
     * getThemedContext.
     */
    private ContextThemeWrapper mWrapper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When emergencyRelease is set, none of the tablet setup below runs.
        if(emergencyRelease){
            return;
        }

        ItvSession session = ItvSession.getInstance();
        SessionDataManager sdm = session.getSessionData();

        setAnalyticsEventListener(new AnalyticsEventListenerImpl(analyticsDataManager));
        mWrapper = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);

        playerListener = new TabletPlayerListener();

        // Once the remote control view is laid out, it is padded at the bottom by the system UI
        // inset, the listener removes itself so this happens once, and the view is hidden;
        // returning false cancels that draw pass.
        View v = findViewById(R.id.main_remote_control);
        if (v != null) {
            ViewTreeObserver vto = v.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    View v = findViewById(R.id.main_remote_control);
                    v.setPadding(0, 0, 0, UIUtils.getSystemUiInsets(getWindow()).bottom);
                    ViewTreeObserver obs = v.getViewTreeObserver();
                    obs.removeOnPreDrawListener(this);
                    v.setVisibility(View.GONE);
                    return false;
                }
            });
        }

        mseFlipper = (MseFlipper) findViewById(R.id.main_mse_flipper);
        mseHolder = (OverlayHolder) findViewById(R.id.mse_overlay_holder);
        RemoteControlLayout remoteControlLayout = (RemoteControlLayout) findViewById(R.id.main_remote_control);
        rcHolder = (OverlayHolder) findViewById(R.id.rc_overlay_holder);

        // Overlays and their actions are wired only when the session has multi screen; the
        // companion action is registered with true and push and pull with false as the third
        // argument of addAction.
        if (sdm.hasMultiScreen()) {
            mseHolder.hold(R.id.main_mse_flipper);
            mseFlipper.addAction(R.string.mse_action_set_companion, R.id.mse_list_companion, true, mseActionListener);
            mseFlipper.addAction(R.string.mse_action_pull, R.id.mse_list_pull, false, mseActionListener);
            mseFlipper.addAction(R.string.mse_action_push, R.id.mse_list_push, false, mseActionListener);

            rcHolder.hold(R.id.main_remote_control);
            remoteControlLayout.setRCLister(rcListener);
            remoteControlLayout.setBackgroundColor(0xff3f3f3f);
        }

        if (sdm.hasAnalytics()) {
            AnalyticsManager.startWorkerThread();
        }

        detailsHandler = new DetailsHandler(this, (FrameLayout) findViewById(R.id.main_details), session);

        // Starts with the basic preview handler; previewDetails later replaces it with whatever
        // present() returns.
        previewPresenter = new BasicPreviewHandler(this, sessionDataManager, edgeManager, epgDataManager, vodCategoriesManager, recordingsDataManager);
        ActionBar supportActionBar = getSupportActionBar();


        resumingFromPause = false;
        supportActionBar.setDisplayShowTitleEnabled(false);
        // Opening or closing the overflow menu closes both overlays so they never show on top of
        // it.
        supportActionBar.addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
            @Override
            public void onMenuVisibilityChanged(boolean isVisible) {
                mseHolder.hide();
                rcHolder.hide();
            }
        });

        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setDisplayUseLogoEnabled(true);

        // The operator logo from branding data wins; the bundled logo is used only when none is
        // provided.
        if (brandingDataManager.getOperatorLogo() != null) {
            supportActionBar.setLogo(new BitmapDrawable(getResources(), brandingDataManager.getOperatorLogo()));
        } else {
            supportActionBar.setLogo(R.drawable.logo_itvfusion);
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The adapter is null on devices without NFC. The pending intent reopens this activity as
        // single top, so discovered tags arrive in onNewIntent, and the filter and tech list below
        // are handed to enableForegroundDispatch in onResume.
        mAdapter = NfcAdapter.getDefaultAdapter(this);

        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            // If the mime type is rejected the failure is only logged and the filter stays
            // registered without a data type.
            ndef.addDataType("application/com.vallenex.android.itvfusion.devices");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            ItvLog.w(TAG, e.toString());
        }

        intentFiltersArray = new IntentFilter[] {
                ndef,
        };

        techListsArray = new String[][] {
                new String[] { NfcF.class.getName() },
        };

        ensurePlayer();

        if (mAdapter != null) {
            // Registers this activity as the source of outgoing NDEF messages when NFC exists.
            mAdapter.setNdefPushMessageCallback(this, this);
        }

        // With a landing page the holder starts expanded without animation so the landing content
        // fills the screen.
        if (hasLandingPage())
            expandFragment(false);
    }

    @Override
    protected void onStart() {
        // Orientation is applied before super.onStart so the activity starts in the tablet
        // orientation.
        AppUtils.setTabletOrientation(getContentResolver(), this);
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Data updates are routed to this activity again on every resume, followed by analytics,
        // tracking, StbManager and layout metrics.
        AbsDataManager.setDataUpdateListener(this);
        ItvLog.d(TAG, "onResume() called");
        analyticsDataManager.resume();
        ensureTrackingDataManager();
        ensureStbManager();
        LayoutUtils.initialize(this, getResources().getDisplayMetrics(), isTablet);
        if (mAdapter != null)
            mAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray);
        if(recommendationsDataManager != null){
            recommendationsDataManager.initializeLastSeenAsset(this);
        }
        try {
            // Because onPause clears mseAdapter, the adapter, the player communicator and the
            // screen change listener are set up again on every resume and the mse menu item is
            // refreshed.
            if (sessionDataManager.hasMultiScreen()) {
                ensureMseAdapter();
                mseFlipper.setListAdapter(mseAdapter);
                StbManager.getInstance().setPlayerCommunicator(playerManager);
                StbManager.getInstance().setOnItvScreenChangeListener(itvScreenChangeListener);
                mseDevicesUpdated(mseAdapter.getAllDevices());
            }
        } catch (InstantiationException e) {
            ItvLog.d(TAG, e.toString());
        }

        // Later resumes only: an active cast session expands the holder, the parental lock is
        // re-applied unless returning from an in-app activity, a restricted preview is dismissed,
        // the fragment is told about a lock change, recordings resume and resumePlayable restarts
        // at its saved position.
        if (resumingFromPause) {
            castConnected = castSession != null && castSession.isConnected();

            if(castConnected && !fragmentFullScreen)
                expandFragment(false);

            // Holds the lock state before relocking so the fragment is notified only if lock()
            // actually changed it.
            boolean wasDisabled = parentalControlManager.isLocked();

            if (!isResumingFromInAppActivity() && !parentalControlManager.isLocked()) {
                parentalControlManager.lock();
                onResumeParentalUpdate();
                if (previewPresenter != null && previewPresenter.getCommonInfo() != null &&
                        previewPresenter.getCommonInfo().isRestricted() && parentalControlManager.isLocked()) {
                    previewPresenter.dismiss();
                }
            }

            try {
                if (wasDisabled != parentalControlManager.isLocked()) {
                    getCurrentFragment().notifyParentalLockChanged();
                }

                notifyFragmentForPlayable();
            } catch (FragmentDetachedException e) {
                ItvLog.d(TAG, e.toString());
            }
            setParentalIconState();
            if (recordingsDataManager != null)
                recordingsDataManager.resume();
            if(resumePlayable != null) {
                startPlaybackOf(resumePlayable, true, resumePlayable.getPosition());
            }
        }

        // Runs on the first resume, and again on later ones while the progress dialog is still
        // set, meaning the previous initialization never completed.
        if (!resumingFromPause || pd != null) {
            initialize();
        }
        resumingFromPause = true;
        // Cast media is handed to the controller activity once; the field is cleared before
        // startActivity so the next resume does not reopen it.
        if(mCastMedia != null){
            final Intent intent = new Intent(this, CastControllerActivity.class);
            intent.putExtra("media", mCastMedia);
            mCastMedia = null;
            startActivity(intent);
        }
        setResumingFromInAppActivity(false);
    }

    @Override
    protected void onPause() {
        // Dropping the adapter makes ensureMseAdapter rebuild it from the current device list on
        // the next resume.
        mseAdapter = null;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }
        super.onDestroy();
    }

    /**
     * Builds the adapter only when it is null: this screen (or a newly created device for it)
     * comes first, followed by every StbManager device with push, pull or remote capability.
     */
    private void ensureMseAdapter() throws InstantiationException {
        if (mseAdapter == null) {
            List<ItvScreenDevice> list = new ArrayList<ItvScreenDevice>();
            if (THIS_SCREEN != null) {
                list.add(THIS_SCREEN);
            } else {
                list.add(createCurrentDevice());
            }
            list.addAll(StbManager.getInstance().getDevicesWithAnyCapability(
                    ItvScreenDevice.ItvScreenCapability.PUSH,
                    ItvScreenDevice.ItvScreenCapability.PULL,
                    ItvScreenDevice.ItvScreenCapability.REMOTE));
            mseAdapter = new ItvScreenAdapter(getContext(), R.layout.itv_screen, list);
        }
    }

    /**
     * Routes a tapped item by type: app library items launch their app, channels start playing,
     * categories open a filtered VOD list, and anything else opens a details preview.
     */
    public void onAssetClick(@NonNull CommonInfo channel, @Nullable View sharedViewFromOldFragment) {
        switch (channel.getType()) {
            case APP_LIBRARY_ITEM: {
                AppLibraryItem item = (AppLibraryItem) channel;
                AppUtils.startApplication(this, item.getAppUrl());
                break;
            }
            case TV_CHANNEL: {
                startPlaybackOf(channel, false);
                break;
            }
            case CATEGORY: {
                presentFragment(SharedFragment.newInstance(VodFilteredListFragment.class, channel));
                break;
            }
            default: {
                previewDetails(channel, sharedViewFromOldFragment);
                break;
            }
        }
    }

    /**
     * Reads the stored last-played channel index and resets it to 0 when it is outside the lineup,
     * e.g. 12 with a 10-channel lineup. Without a landing page and with a non-empty lineup, a
     * progress dialog is shown while the channel is resolved, and both outcomes call
     * initializeComplete (with null on error). Every other case completes at once with null.
     */
    private void initialize() {
        int lastChannelIndex = 0;
        if (epgDataManager != null) {
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            lastChannelIndex = prefs.getInt("LAST_PLAYED_CHANNEL", 0);
            int maxVal = epgDataManager.getChannelLineup().length;

            if (lastChannelIndex < 0 || lastChannelIndex >= maxVal) {
                lastChannelIndex = 0;
            }

            if (!hasLandingPage() && maxVal != 0) {
                if (pd == null)
                    pd = ProgressDialog.show(mWrapper, null, getResources().getText(R.string.initializing), false);

                final Promise<TvChannel> promise = edgeManager.getLastPlayedChannel(epgDataManager, lastChannelIndex);
                hope(promise).subscribe(new Promise.UICallback<TvChannel>(this) {
                    @Override
                    protected void onArrival(TvChannel result) {
                        hopes.remove(promise);
                        initializeComplete(result);
                    }

                    @Override
                    protected void onError(Exception e) {
                        hopes.remove(promise);
                        initializeComplete(null);
                    }
                });
                return;
            }
        }
        initializeComplete(null);
    }

    /**
     * Adds tabs in a fixed order (home, guide, on demand, recordings, search), each only when its
     * data exists, keeping tabListeners in the same order. The first tab added becomes selected,
     * which triggers its onTabSelected.
     */
    private void initializeComplete(TvChannel instantTvChannel) {
        getAnalyticsListener().onLogin();
        lockParental();

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        tabListeners = new ArrayList<>();

        TabListener listener;
        if (hasLandingPage()) {
            listener = new TabListener(StripeFragment.newInstance(ItvFragmentType.RECOMMENDATIONS, mxRecommendationManager.getAllSubCategories()));
            tabListeners.add(listener);
            supportActionBar.addTab(supportActionBar.newTab()
                    .setText(R.string.landing_page_title)
                    .setIcon(R.drawable.ic_home)
                    .setTabListener(listener)
                    .setContentDescription("Home"));
        }

        if (ItvSession.getInstance().hasLiveTvData()) {
            ItvRootObject liveTvRoot = edgeManager.getRoot(ItvObjectType.LIVE_TV);
            ItvRootObject channelsRoot = EpgDataManager.LIVE_CHANNELS_ROOT;
            ItvList list = new ItvList<>();
            list.add(liveTvRoot);
            list.add(channelsRoot);

            listener = new TabListener(ItvFragment.newListInstance(LiveTvFragment.class, list), new Bundle());
            tabListeners.add(listener);
            supportActionBar.addTab(supportActionBar.newTab()
                    .setText(R.string.guide)
                    .setIcon(R.drawable.ic_livetv)
                    .setTabListener(listener)
                    .setContentDescription(R.string.guide));
        }

        // A categories manager without a storefront gives a VodFragment rooted at the
        // recommendations root or, without recommendations, the first root category; a storefront
        // gives a stripe fragment; otherwise no on-demand tab is added.
        if (sessionDataManager.hasVod() && vodCategoriesManager != null) {
            edgeManager.getRoot(ItvObjectType.VOD);
            listener = null;
            if (vodStorefrontManager == null && vodCategoriesManager.getAllRootCategories().length != 0) {
                CommonInfo vodRoot;
                if (recommendationsDataManager != null) {
                    vodRoot = recommendationsDataManager.getVodRecommendationsRoot();
                } else {
                    vodRoot = vodCategoriesManager.getAllRootCategories()[0];
                }
                listener = new TabListener(VodFragment.newInstance(vodRoot), new Bundle());

            } else if (vodStorefrontManager != null) {
                listener = new TabListener(StripeFragment.newInstance(ItvFragmentType.VOD_STOREFRONT, vodStorefrontManager.getCategoriesList()), new Bundle());
            }
            if (listener != null) {
                tabListeners.add(listener);
                supportActionBar.addTab(supportActionBar.newTab()
                        .setText(R.string.on_demand)
                        .setIcon(R.drawable.ic_vod)
                        .setTabListener(listener)
                        .setContentDescription(R.string.on_demand));
            }
        }

        if (recordingsDataManager != null) {
            listener = new TabListener(ItvFragment.newInstance(RecordingsFragment.class, recordingsDataManager.getRoot()), new Bundle());
            tabListeners.add(listener);
            supportActionBar.addTab(supportActionBar.newTab()
                    .setText(R.string.recordings)
                    .setIcon(R.drawable.ic_dvr)
                    .setTabListener(listener)
                    .setContentDescription(R.string.recordings));
        }

        // The search tab expands the search view 100 ms after selection when no query is stored;
        // if no fragment is attached by then, getCurrentFragment throws and the step is skipped.
        List<ItvParentObject> linearObjects = searchDataManager.getSearchables();
        if (linearObjects.size() > 0) {
            SearchFragment searchFragment = SearchFragment.newInstance(linearObjects);
            listener = new TabListener(searchFragment) {
                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                    super.onTabSelected(tab, ft);
                    playbackHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                getCurrentFragment();//make sure there is a fragment
                                SearchView v = getSearchView();
                                String query = searchDataManager.getQuery();
                                if (v != null && TextUtils.isEmpty(query)) {
                                    v.setIconified(false);
                                }
                            } catch (FragmentDetachedException e) {
                                //ignore
                            }
                        }
                    }, 100);
                }
            };
            tabListeners.add(listener);

            supportActionBar.addTab(supportActionBar.newTab()
                    .setText(R.string.search)
                    .setIcon(R.drawable.ic_search)
                    .setTabListener(listener)
                    .setContentDescription("Search"));
        }

        // Connects the player to this activity's full-screen manager and listener and gives the
        // details handler the player's details overlay.
        if (mPlayer != null) {
            mPlayer.setFullScreenManager(playerManager);
            mPlayer.setPlayerListener(playerListener);
            detailsHandler.setDetailsOverlay(mPlayer.getDetailsOverlay());
        }

        // An NFC launch carries the uri and position as string extras and plays that content at
        // that position; otherwise, without a landing page, the resolved last-played channel
        // starts when one was found.
        if (getIntent().getStringExtra("NFC_URI") != null) {
            currentPlayable = new ItvCommonObject();
            currentPlayable.setUri(getIntent().getStringExtra("NFC_URI"));
            int playingPosition = Integer.valueOf(getIntent().getStringExtra("NFC_POSITION"));
            startPlaybackOf(currentPlayable, true, playingPosition);
        } else if (!hasLandingPage()) {
            if (instantTvChannel != null) {
                startPlaybackOf(instantTvChannel, true);
            }
        }
        ensureStbManager();

        // Fixes the holder at its current height and anchors it between the player holder and the
        // cast controller.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                findViewById(R.id.main_fragment_holder).getHeight());
        params.addRule(RelativeLayout.BELOW, R.id.main_player_holder);
        params.addRule(RelativeLayout.ABOVE, R.id.cast_controller);
        findViewById(R.id.main_fragment_holder).setLayoutParams(params);

        if (pd != null) {
            pd.dismiss();
            pd = null;
        }

        // Without a player the holder is expanded after the next layout pass, when view heights
        // are known.
        if (mPlayer == null) {
            findViewById(R.id.main_fragment_holder).post(new Runnable() {
                @Override
                public void run() {
                    expandFragment(true);
                }
            });
        }
    }

    /**
     * Replaces the holder's content and records a back-stack entry named by the first parent's
     * uri, which onBackPressed later pops; fade animations are used only for fragments with
     * shared-element animation.
     */
    public void presentFragment(ItvFragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (fragment.isSharedElementAnimated()) {
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                    android.R.anim.fade_in, android.R.anim.fade_out);
        }
        ft.replace(R.id.main_fragment_holder, fragment);
        ft.addToBackStack(fragment.getParentList().get(0).getUri());
        ft.commit();
    }

    @Nullable
    private SearchView getSearchView() {
        if (menuHandle != null) {
            MenuItem item = menuHandle.findItem(R.id.menu_search);
            if (item != null) {
                return (SearchView) item.getActionView();
            }
        }
        return null;
    }

    /**
     * Enables the mse menu item only when some device other than this screen exists: [THIS_SCREEN]
     * gives disabled, [THIS_SCREEN, another] gives enabled, and null or empty gives disabled.
     * Nothing happens before the menu is created.
     */
    private void mseDevicesUpdated(ItvScreenDevice[] devices) {
        if (menuHandle != null) {
            final boolean hasDevices = devices != null && devices.length != 0;
            boolean onlyThisScreen = devices != null && devices.length == 1 && devices[0] == THIS_SCREEN;
            boolean enabled = hasDevices && !onlyThisScreen;
            ItvLog.d(TAG, "mse devices updated, has devices " + hasDevices + " only this screen " + onlyThisScreen);
            setMenuItemEnabled(menuHandle.findItem(R.id.menu_mse), enabled);
        }
    }

    public ItvFragmentType getRootFragmentType() {
        return mFragmentType;
    }

    @Override
    public ItvFragment getCurrentFragment() throws FragmentDetachedException {
        return (ItvFragment) super.getCurrentFragment();
    }

    public void setItvScreenDevice() {
        // notifyDataSetChanged is posted through runOnUiThread so it runs on the UI thread
        // whatever thread calls this.
        ListView l = (ListView) findViewById(R.id.main_itvscreen_list);
        final ArrayAdapter adapter = (ArrayAdapter) l.getAdapter();
        if (adapter != null) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void previewDetails(final CommonInfo itvObject) {
        previewDetails(itvObject, null);
    }

    /**
     * With API level 3 or lower, or without VOD filter support, every item goes to the preview
     * presenter. Otherwise VOD assets and series open a details fragment in the expanded holder
     * and everything else is previewed. Restricted items run the chosen action only after a
     * successful unlock.
     */
    public void previewDetails(final CommonInfo itvObject, @Nullable final View sharedViewFromOldFragment) {
        Runnable onSuccess;

        if (ItvEdgeManager.getApiLevel() <= 3||!getContext().getResources().getBoolean(R.bool.support_vod_filters)) {
            onSuccess = new Runnable() {
                public void run() {
                    previewPresenter = previewPresenter.present(itvObject);
                }
            };
        } else if (itvObject instanceof ItvVodAssetObject || itvObject instanceof ItvVodSeriesObject) {
            onSuccess = new Runnable() {
                public void run() {
                    ItvFragment fragment = ItvFragment.newInstance(
                            MXDetailsInfoFragment.class, itvObject, sharedViewFromOldFragment);
                    fragment.setActionBarTitle(getString(R.string.details));
                    expandFragment(true);
                    presentFragment(fragment);
                }
            };
        } else {
            onSuccess = new Runnable() {
                public void run() {
                    previewPresenter = previewPresenter.present(itvObject);
                }
            };
        }

        if (itvObject.isRestricted()) {
            showUnlockDialog(onSuccess);
        } else onSuccess.run();
    }

    @Override
    protected PlayerManager getPlayerManager() {
        return playerManager;
    }

    /**
     * After the shared handling, a non-null original that is not already full screen either goes
     * full screen, when the fragment wants it, or shrinks the holder. For TV channels its lineup
     * index is stored as LAST_PLAYED_CHANNEL, which initialize reads on the next start.
     */
    @Override
    protected void notifyFragmentForPlayable(MseBundle bundle, CommonInfo original) throws FragmentDetachedException {
        super.notifyFragmentForPlayable(bundle, original);
        if (original != null) {
            if (!playerManager.isFullScreen()) {
                if(getCurrentFragment().wantsFullscreenPlayback()){
                    try {
                        playerManager.goFullScreen();
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                } else {
                    shrinkFragment(true);
                }
            }
            if (epgDataManager != null && original.getType() == ItvObjectType.TV_CHANNEL) {
                SharedPreferences prefs = ((Activity) getContext()).getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("LAST_PLAYED_CHANNEL", epgDataManager.findChannel(epgDataManager.getChannelByUri(original.getUri())));
                editor.apply();
            }
        }
    }

    @Override
    protected CommonInfo setDisplayedDetails(CommonInfo preview) {
        return detailsHandler.displayDetails(preview);
    }

    @Override
    public Context getThemedContext() {
        return mWrapper;
    }

    public CommonInfo getCurrentPlayback() {
        return currentPlayable;
    }

    @Override
    public void onBackPressed() {
        if (!mseHolder.isHidden()) {
            if (mseFlipper.isShowingActions()) {
                mseFlipper.showList(currentPlayable);
            } else {
                mseHolder.hide();
            }
            return;
        }

        if (!rcHolder.isHidden()) {
            rcHolder.hide();
            return;
        }

        try {
            if(mPlayer != null && playerManager.isFullScreen()){
                if(getCurrentFragment().wantsFullscreenPlayback()){
                    mPlayer.stop();
                } else {
                    mPlayer.goFullScreen(false);
                }
                return;
            }
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        } catch (FragmentDetachedException e) {
            e.printStackTrace();
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            try {
                SharedFragment current = getCurrentFragment();
                if (current.isSharedElementAnimated()) {
                    // With shared-element animation, the fragment is dismissed as soon as the exit
                    // animation starts, not after it ends.
                    current.performSharedElementExitTransition(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            super.onAnimationStart(animator);
                            dismissFragment();
                        }
                    });
                } else {
                    dismissFragment();
                }
            } catch (FragmentDetachedException e) {
                e.printStackTrace();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The activity's default back handling pops the fragment back stack, and the matching
     * descriptor is then removed from the selected tab's listener so reselecting the tab does not
     * recreate it.
     */
    private void dismissFragment() {
        super.onBackPressed();

        ActionBar actionBar = getSupportActionBar();
        TabListener listener = tabListeners.get(actionBar.getSelectedTab().getPosition());
        listener.popBackStack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.main_menu, menu);
        inflater.inflate(R.menu.custom_menu_addon, menu);

        // Stored so later calls such as mseDevicesUpdated, getSearchView and the full-screen
        // changes can reach menu items after the menu exists.
        menuHandle = menu;

        MenuItem mse = menuHandle.findItem(R.id.menu_mse);
        MenuItem rc = menuHandle.findItem(R.id.menu_remote);

        // The mse item shows only with multi screen, and the remote item only when soft remote is
        // also available; both are removed otherwise. The companion is re-set so the flipper
        // reflects it.
        if (sessionDataManager.hasMultiScreen()) {
            setCompanionDevice(companionDevice);
            mse.setVisible(true);
            try {
                ensureMseAdapter();
                mseDevicesUpdated(mseAdapter.getAllDevices());
            } catch (InstantiationException e) {
                ItvLog.w(TAG, "StbManager not instantiated");
            }
            if (sessionDataManager.hasSoftRemote()){
                rc.setVisible(true);
            } else {
                menuHandle.removeItem(rc.getItemId());
            }
        } else {
            menuHandle.removeItem(mse.getItemId());
            menuHandle.removeItem(rc.getItemId());
        }

        // The remote item is enabled only while a remote-controlled companion exists.
        if (hasRemoteControlledCompanion()) {
            setMenuItemEnabled(rc, true);
        } else {
            setMenuItemEnabled(rc, false);
        }

        setParentalIconState();

        MenuItem item = menuHandle.findItem(R.id.menu_manage_devices);

        if(item != null) {
            // The manage devices item is shown only when its URL resource is non-empty; the manage
            // account item below follows the same rule.
            if(getString(R.string.url_manage_devices).isEmpty()) {
                menuHandle.removeItem(item.getItemId());
            } else {
                item.setVisible(true);
            }
        }


        // Switching users is offered only when sub-accounts are supported and the account list is
        // available with more than one entry.
        boolean showSwitchUsers = false;
        if(getResources().getBoolean(R.bool.support_subaccounts)) {
            showSwitchUsers = ItvSession.getInstance().getUsers().areAccountsAvailable()
                    && ItvSession.getInstance().getUsers().getAccounts().size() > 1;
        }
        if(!showSwitchUsers) {
            menuHandle.removeItem(R.id.menu_switch_users);
        }


        item = menuHandle.findItem(R.id.menu_manage_account);

        if(item != null) {
            if(getString(R.string.url_manage_account).isEmpty()) {
                menuHandle.removeItem(item.getItemId());
            } else {
                item.setVisible(true);
            }
        }
        MenuItem castSwitchMseItem = menuHandle.findItem(R.id.menu_switch_cast_mse);
        initSwitchCastMse(castSwitchMseItem);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected CommonInfo getDisplayedDetails() {
        return detailsHandler.getDisplayedDetails();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Hidden states are read before both overlays are closed, so choosing the mse or remote
        // item toggles: it opens the overlay only if it was closed and otherwise leaves it closed.
        final boolean mseWasHidden = mseHolder.isHidden();
        final boolean rcWasHidden = rcHolder.isHidden();

        mseHolder.hide();
        rcHolder.hide();

        ItvLog.d(TAG, "menu " + itemId);

        switch(itemId) {

            case R.id.menu_about: {
                String playerVersion = null;
                String drmVersion = null;

                if (mPlayer != null) {
                    playerVersion = mPlayer.getPlayerVersion();
                    drmVersion = mPlayer.getDrmVersion();
                }
                // Player and DRM versions are passed as null when there is no player.
                AboutDialogFragment.newInstance(new Pair<>(playerVersion, drmVersion))
                        .show(getFragmentManager(), "aboutFragment");
            }
            return true;
            case R.id.menu_mse:
                if (mseWasHidden) {
                    mseFlipper.showList(currentPlayable);
                    mseHolder.show();
                }
                return true;
            case R.id.menu_remote:
                mseFlipper.hide();
                if (rcWasHidden) {
                    rcHolder.show();
                }
                return true;
            case R.id.menu_unlock:
                // The unlock item toggles: a locked state asks for the unlock dialog, an unlocked
                // one locks again.
                if (parentalControlManager.isLocked()) {
                    showUnlockDialog(null);
                } else {
                    lockParental();
                }
                return true;

            case R.id.menu_switch_users: {
                switchUsers();
                return true;
            }
            case R.id.menu_logout: {
                logout();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }


    }

    @Override
    protected void expandFragment(boolean animate) {
        if (fragmentFullScreen)
            return;

        if (mPlayer != null) {
            mPlayer.hide();
        }

        final View fragmentHolderBar = findViewById(R.id.main_fragment_holder);
        int height = findViewById(R.id.main_fragment_holder).getHeight() + findViewById(R.id.main_details).getHeight();
        fragmentHolderBar.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, height));
        fragmentHolderBar.setTranslationY(findViewById(R.id.main_details).getBottom());

        fragmentFullScreen = true;
        if (animate) {
            fragmentHolderBar.animate()
                    .translationY(findViewById(R.id.main_action_bar).getBottom())
                    .setInterpolator(interpolator)
                    .setListener(expandListener);
        } else {
            // Without animation the move is posted so it happens after layout, and the expand
            // listener is called by hand to apply the final layout rules.
            fragmentHolderBar.post(new Runnable() {
                public void run() {
                    fragmentHolderBar.setTranslationY(findViewById(R.id.main_action_bar).getBottom());
                    expandListener.onAnimationEnd(null);
                }
            });
        }
    }

    private void shrinkFragment(final boolean animate) {
        // Shrinks only when not casting, when the holder is expanded, when playback is supported
        // and while the player is active; in every other case the holder stays as it is and
        // fragmentFullScreen is unchanged.
        castConnected = castSession != null && (castSession.isConnected() || castSession.isConnecting());

        if (!castConnected && fragmentFullScreen && sessionDataManager.hasPlayback() && mPlayer != null && mPlayer.isActive()) {
            fragmentFullScreen = false;
            View parent = findViewById(R.id.main_details);
            final View fragmentHolder = findViewById(R.id.main_fragment_holder);

            if (animate) {
                fragmentHolder.animate()
                        .translationY(parent.getHeight())
                        .setInterpolator(interpolator)
                        .setListener(shrinkListener);
            } else {
                // Without animation the holder jumps to the details' height and the shrink
                // listener is called directly to apply the final layout.
                fragmentHolder.setTranslationY(parent.getHeight());
                shrinkListener.onAnimationEnd(null);
            }
        }
    }

    @Override
    public void switchFragmentSize() {
        if (fragmentFullScreen) {
            shrinkFragment(true);
        } else {
            expandFragment(true);
        }
    }

    @Override
    public void showUnlockDialog(Runnable onSuccess) {
        // When parental control needs no unlock, the success action runs immediately and no dialog
        // is shown.
        if (runOnUnlockIfParentalDisabled(onSuccess)) {
            return;
        }
        findViewById(R.id.main_action_bar).requestFocus();
        presentUnlockDialog(onSuccess);
    }

    @Override
    public void lockParental(boolean wasDisabled) {
        super.lockParental(wasDisabled);
        if (!parentalControlManager.getPermissions(previewPresenter.getCommonInfo()).isAllowed()) {
            previewPresenter.dismiss();
        }
    }

    @Override
    public void setCompanionDevice(ItvScreenDevice ds) {
        super.setCompanionDevice(ds);
        if (mseFlipper != null) {
            mseFlipper.update();
        }
    }

    @Override
    public void onSystemRotationPropertyChanged() {
        AppUtils.setTabletOrientation(getContentResolver(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            if(query != null){
                try {
                    getCurrentFragment().startSearch(query);
                } catch (FragmentDetachedException e) {
                    ItvLog.e(TAG, e.getMessage());
                }
            }
        }
    }

    @Override
    protected DetailsHandler getDetailsHandler() {
        return detailsHandler;
    }

    // private methods

    private boolean hasLandingPage() {
        // A landing page exists exactly when the recommendation manager is present; this decides
        // the home tab, the initial expansion and whether a channel is auto-played.
        return mxRecommendationManager != null;
    }

    private Context getContext() {
        return this;
    }



    // private classes

    class TabletPlayerListener extends AbsPlayerListener {
        /**
         * For a non-null playable, details are refreshed or cleared and currentPlayable is
         * cleared. Unless keepSize is set, the player size is restored, and the holder is expanded
         * when details were cleared. The fragment is told, and recommendations follow a stopped
         * asset.
         */
        @Override
        public void onStop(PlayableCopy playable, CommonInfo asset, MinervaPlayer.PlayMode playMode,
                              boolean refreshDetails, boolean keepSize, boolean promptParentalControls,
                              int sourceCode) {
            super.onStop(playable, asset, playMode, refreshDetails, keepSize, promptParentalControls, sourceCode);

            if(playable != null) {
                if (refreshDetails) {
                    detailsHandler.refreshDetails();
                } else {
                    detailsHandler.displayDetails(null);
                }
                currentPlayable = null;

                if (!keepSize) {
                    try {
                        playerManager.restoreSize();
                        if (!refreshDetails) {
                            expandFragment(true);
                        }
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                }

                try {
                    notifyFragmentForPlayable();
                } catch (FragmentDetachedException e) {
                    ItvLog.d(TAG, e.toString());
                }

                if(playable.getType() == ItvObjectType.ASSET) {
                    showRecommendations(new ItvPlayableObject(playable), MainActivity.this);
                }
            }
        }

        @Override
        public void onStartPlayback(PlayableCopy playable, MinervaPlayer.PlayMode mode) {
            if(playable != null) {
                super.onStartPlayback(playable, mode);

                try {
                    notifyFragmentForPlayable();
                } catch (FragmentDetachedException e) {
                    ItvLog.d(TAG, e.toString());
                }
            }
        }

        @Override
        public void showDetails(CommonInfo asset) {
            previewDetails(asset);
        }
    }

}
