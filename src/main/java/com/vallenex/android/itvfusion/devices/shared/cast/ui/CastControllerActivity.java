/*
 * A full-screen expanded Cast controller that hides or masks what it shows according to the
 * parental status held by CastManager. onStart registers the activity as a parental consumer and
 * onStop removes it. onResume registers a RemoteMediaClient callback and a CastManager message
 * listener, applies the current parental status, and refreshes the views. Status and metadata
 * events from the remote client and from the bound UIController all lead to update() and
 * updateTitle(). While the status is LOCKED, those methods replace the media metadata with a
 * "restricted" label. onPause either re-locks and reports the restriction back to CastManager, or,
 * when the activity is finishing, launches the main activity for the device form factor.
 */
package com.vallenex.android.itvfusion.devices.shared.cast.ui;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.interfaces.InAppNavigation;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.RotationPropertyChangeListener;
import com.vallenex.android.itvfusion.devices.shared.cast.CastManager;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerDataListener;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerMessageListener;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerParentalUpdateListener;
import com.vallenex.android.itvfusion.devices.shared.runnables.CastParentalCheckRunnable;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.MediaMetadataFactory;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;

public class CastControllerActivity extends ExpandedControllerActivity implements InAppNavigation,CastManagerParentalUpdateListener,RotationPropertyChangeListener{
    /**
     * Taken from the session in onCreate. It may be null, and every use below checks for that.
     */
    protected ParentalControlManager parentalControlManager;
    private CastManager castManager;
    boolean mTablet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Decides which MainActivity onPause launches when this activity finishes.
        mTablet = getResources().getBoolean(R.bool.tablet);
        super.onCreate(savedInstanceState);

        // If the base class finished the activity during its own setup, the rest of setup is
        // skipped and the fields below stay unset.
        if (isFinishing()) {
            return;
        }

        parentalControlManager = ItvSession.getInstance().getParental();
        castManager = CastManager.getInstance();
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A launch whose extras set this flag to true locks parental control before anything is
        // shown. A missing extra reads as false, so nothing is locked in that case.
        if(getIntent().getExtras()!=null&&getIntent().getExtras().getBoolean("lock_when_start_from_notification")&&parentalControlManager!=null)
            parentalControlManager.lock();
        // Binds the text_views container to mUIController, so that session and media status events
        // reach update().
        bindUpdate(findViewById(R.id.text_views));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback is registered here and unregistered in onPause, so it fires only while the
        // activity is resumed.
        RemoteMediaClient remoteMediaClient = getUIMediaController().getRemoteMediaClient();
        if (remoteMediaClient != null)
            remoteMediaClient.registerCallback(mListener);
        castManager.setCastListener(mCastManagerMessageListener);
        // Applies the status at once instead of waiting for the next parental update. Any status
        // other than UNLOCKED also clears the controller's post-remote-media-client listener.
        updateParental(castManager.getCastParentalStatus());
        if (!castManager.getCastParentalStatus().equals(CastManager.CastParentalStatus.UNLOCKED))
            getUIMediaController().setPostRemoteMediaClientListener(null);
        update();
    }

    @Override
    protected void onPause() {
        RemoteMediaClient remoteMediaClient = getUIMediaController().getRemoteMediaClient();
        if (remoteMediaClient != null)
            remoteMediaClient.unregisterCallback(mListener);

        // When finishing, the matching MainActivity is started in a new task. The tablet flag
        // chooses between the tablet class and the phone class.
        if(isFinishing()) {
            Intent intent;
            if (mTablet)
                intent = new Intent(this, MainActivity.class);
            else
                intent = new Intent(this, com.vallenex.android.itvfusion.devices.phones.MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else {
            // When pausing without finishing, parental control is re-locked first. That way the
            // check below sees the locked state unless the manager is absent.
            if(parentalControlManager!=null)
                parentalControlManager.lock();
            boolean isContentRestricted=false;
            // The content check runs only when there is no manager or the manager reports locked;
            // otherwise the result stays false. For example, a present manager that is still
            // locked, with content the CastManager reports as restricted, gives true. CastManager
            // then stores that as the device restriction and broadcasts LOCKED to all consumers.
            if(parentalControlManager==null||parentalControlManager.isLocked())
                isContentRestricted=castManager.isContentParentalRestricted();
            castManager.setDeviceParentalRestricted(isContentRestricted);
            if(isContentRestricted)
                castManager.onParentalStatusUpdated(CastManager.CastParentalStatus.LOCKED);
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        // Registered here and removed in onStop, so onParentalUpdate arrives only while the
        // activity is started. The orientation is also re-applied from the system setting.
        castManager.addParentalConsumers(this);
        AppUtils.setOrientation(getContentResolver(), this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        castManager.removeParentalConsumers(this);
        super.onStop();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.cast_menu, menu);
        // The menu item's action view is cast to MediaRouteButton so that it can be given the
        // themed dialog factory.
        MediaRouteButton mediaRouteButton = (MediaRouteButton)CastButtonFactory
                .setUpMediaRouteButton(getApplicationContext(), menu,
                        R.id.media_route_menu_item).getActionView();
        mediaRouteButton.setDialogFactory(new ThemedMediaRouteDialogFactory(null,null));
        return true;
    }

    /**
     * Status updates and outgoing requests refresh every view. Metadata changes refresh only the
     * toolbar title and the status text. Queue, preload and ad-break events are ignored.
     */
    private final RemoteMediaClient.Callback mListener = new RemoteMediaClient.Callback() {

        @Override
        public void onStatusUpdated() {
            update();
        }

        @Override
        public void onMetadataUpdated() {
            updateTitle();
        }

        @Override
        public void onQueueStatusUpdated() {
        }

        @Override
        public void onPreloadStatusUpdated() {
        }

        @Override
        public void onSendingRemoteMediaRequest() {
            update();
        }

        @Override
        public void onAdBreakStatusUpdated() {
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys go to the Cast context only when the session data reports Cast integration.
        // If the Cast context does not consume the event, or integration is absent, normal
        // dispatch handles it.
        if (ItvSession.getInstance() != null && ItvSession.getInstance().getSessionData() != null &&
                ItvSession.getInstance().getSessionData().hasCastIntegration())
            return CastContext.getSharedInstance(this).onDispatchVolumeKeyEventBeforeJellyBean(event)
                    || super.dispatchKeyEvent(event);
        else
            return super.dispatchKeyEvent(event);
    }

    /**
     * Installed on CastManager in onResume. A parental check for an incoming target runs on a new
     * thread with the current Cast session, which may be null, and the caller's listener is handed
     * to it. A tap on the restricted mini controller closes this screen.
     */
    CastManagerMessageListener mCastManagerMessageListener = new CastManagerMessageListener() {
        @Override
        public void onUpdateReceived(String targetId, String targetType, CastManagerDataListener listener) {
                 ExternalSourceType externalSourceType = ExternalSourceType.parse(targetType);
                new Thread(new CastParentalCheckRunnable( CastControllerActivity.this, externalSourceType, targetId, listener,
                        CastContext.getSharedInstance(CastControllerActivity.this).getSessionManager().getCurrentCastSession())).start();
        }

        @Override
        public void onCastActivityRestart(PendingIntent intent) {
        }

        @Override
        public void onRestrictedMiniControllerClicked() {
            finish();
        }
    };

    @Override
    public void onParentalUpdate(CastManager.CastParentalStatus status) {
        updateParental(status);

    }
    /**
     * The title is refreshed first in every case. LOCKED hides the controls and shows the lock
     * icon, LOADING only hides the controls, and UNLOCKED shows the controls again. Any other
     * status leaves the views as they are.
     */
    private void updateParental(CastManager.CastParentalStatus status){
        updateTitle();
        switch(status){
            case LOCKED:
                serVisibility(View.GONE);
                setImage();
                break;
            case LOADING :
                serVisibility(View.GONE);
                break;
            case UNLOCKED:
                serVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.background_image_view)).setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            default:
                break;
        }
    }

    private void setSeekbarVisibility(int visibility){
        findViewById(R.id.cast_seek_bar).setVisibility(visibility);
        findViewById(R.id.seek_bar_indicators).setVisibility(visibility);
    }

    /**
     * Shows or hides the playback controls and the blurred background together.
     */
    private void serVisibility(int visibility){
        findViewById(R.id.controllers).setVisibility(visibility);
        findViewById(R.id.blurred_background_image_view).setVisibility(visibility);
    }

    private void updateTitle(){
        updateTitle(getCastTitle());
        updateStatusText();
    }



    /**
     * The "live" label appears only for live streams. For any other stream, or with no media, it
     * turns INVISIBLE, which keeps its layout space.
     */
    private void updateStatusText() {
        TextView textView = (TextView) findViewById(R.id.status_text);
        MediaInfo info = getMediaInfo();
        if(textView!=null){
            if (info == null || info.getStreamType() != MediaInfo.STREAM_TYPE_LIVE) {
                textView.setVisibility(View.INVISIBLE);
            } else {
                textView.setText(R.string.ccl_live);
                textView.setVisibility(View.VISIBLE);
            }
        }

    }

    private void updateTitle(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(title);

    }

    /**
     * Returns the formatted "casting to" string with the device name. It returns an empty title
     * when there is no session, no device, or an empty friendly name.
     */
    private String getCastTitle() {
        CastSession session = CastContext.getSharedInstance(this)
                .getSessionManager().getCurrentCastSession();
        if (session != null) {
            CastDevice device = session.getCastDevice();
            if (device != null) {
                String deviceName = device.getFriendlyName();

                if (!TextUtils.isEmpty(deviceName)) {
                    return getResources().getString(R.string.cast_casting_to_device, deviceName);
                }
            }
        }
        return "";
    }

    /**
     * Returns null when no remote client is attached yet.
     */
    private MediaInfo getMediaInfo() {
        return getUIMediaController().getRemoteMediaClient() != null ?
                getUIMediaController().getRemoteMediaClient().getMediaInfo() : null;
    }

    /**
     * Replaces the background artwork with the lock drawable, decoded again on each call.
     */
    private void setImage(){
        ImageView view = ((ImageView) findViewById(R.id.background_image_view));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_locked);
        view.setImageBitmap(b);
    }

    /**
     * Bound in onCreate, so every bound session or status event refreshes the views. On an
     * outgoing request, the loading title is set after update(). That order matters because
     * update() would otherwise overwrite the title with the device title whenever media info
     * exists.
     */
    private UIController mUIController = new UIController() {

        @Override
        public void onSessionConnected(CastSession castSession) {
            super.onSessionConnected( castSession);
            update();
        }

        @Override
        public void onMediaStatusUpdated() {
            super.onMediaStatusUpdated();
            update();
        }

        @Override
        public void onSendingRemoteMediaRequest() {
           super.onSendingRemoteMediaRequest();
            update();
            updateTitle(getString(R.string.cast_expanded_controller_loading));
        }


    };

    private void bindUpdate(View view){
        getUIMediaController().bindViewToUIController(view, mUIController);
    }

    @Override
    public void onSystemRotationPropertyChanged() {
        AppUtils.setOrientation(getContentResolver(), this);
    }

    /**
     * Sets the text only when the view exists in the current layout.
     */
    private void update( @IdRes int resId, String url) {
        TextView tv = (TextView) findViewById(resId);
        if (tv != null)
            tv.setText(url);

    }
    /**
     * Does nothing without media info. A duration of 0 or less, such as an unknown or live
     * duration, hides the seek bar. While LOCKED the two lines become ("restricted", "").
     * Otherwise the factory supplies the title and subtitle pair from the media metadata.
     */
    private void update(){
        MediaInfo mi =  getMediaInfo();
        if (mi != null) {
           setSeekbarVisibility(mi.getStreamDuration() <= 0 ? View.GONE : View.VISIBLE);
            Pair<String,String>  metadata = null;
            if(castManager.getCastParentalStatus()== CastManager.CastParentalStatus.LOCKED)
                metadata = Pair.create(getResources().getString(R.string.restricted),"");
            else
                metadata = MediaMetadataFactory.asPair(this, mi.getMetadata());
            update(R.id.textview1, metadata.first);
            update(R.id.textview2, metadata.second);
            updateTitle();

        }
    }
}
