/*
 * Adds a themed background and a parental-lock overlay to the media-route controller dialog. On
 * creation it colours the main control area, sends clicks on the art and title to one listener,
 * and applies the current parental status from the shared CastManager. While started, the dialog
 * receives parental updates that rerun the same show-or-hide logic. Clicks pass the session's
 * PendingIntent, or a restricted notice, to CastManager's listener and then dismiss the dialog.
 */
package com.vallenex.android.itvfusion.devices.shared.cast.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.mediarouter.app.MediaRouteControllerDialog;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.cast.CastManager;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerParentalUpdateListener;
import com.vallenex.android.utils.ItvLog;

public class ThemedMediaRouteControllerDialog extends MediaRouteControllerDialog implements CastManagerParentalUpdateListener {
    private static final String TAG = "ThemedMediaRouteControllerDialog";
    private FrameLayout parentLayout;
    /**
     * Set in onCreate, and onStart, onStop, the click listener and updateParental all read it, so
     * they depend on onCreate having run first.
     */
    private CastManager castManager;
    /**
     * The constructor's context, used for the theme lookup, layout inflation and building the
     * media controller.
     */
    private Context context;

    public ThemedMediaRouteControllerDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The attribute is resolved with references followed, so backgroundValue.data holds the colour
     * itself rather than a resource id. Parental status is applied here once because registration
     * for updates only happens later, in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        castManager = CastManager.getInstance();
        final LinearLayout mediaMainControl = findViewById(R.id.mr_media_main_control);

        final TypedValue backgroundValue = new TypedValue();
        final Resources.Theme theme = this.context.getTheme();

        if (mediaMainControl != null) {
            theme.resolveAttribute(R.attr.castBackgroundColor, backgroundValue, true);
            mediaMainControl.setBackgroundColor(backgroundValue.data);
        }


        final ImageView albumArt = findViewById(R.id.mr_art);

        if (albumArt != null) {
            albumArt.setOnClickListener(onClickListener);
        }

        final LinearLayout titlePanelContainer = findViewById(R.id.mr_control_title_container);

        if (titlePanelContainer != null) {
            titlePanelContainer.setOnClickListener(onClickListener);
        }

        updateParental(castManager.getCastParentalStatus());
    }

    @Override
    protected void onStart() {
        // Register to parental events
        castManager.addParentalConsumers(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Unregister to parental events
        castManager.removeParentalConsumers(this);
        super.onStop();
    }

    /**
     * Builds a controller on the dialog's session token and reads its session activity; with no
     * PendingIntent the click does nothing. With no session and no device restriction it restarts
     * the cast activity; otherwise LOCKED reports a restricted click, UNLOCKED restarts, and any
     * other status leaves the dialog open. A null from mListener skips the callback, but the
     * dialog is still dismissed.
     */
    private View.OnClickListener onClickListener = view -> {
        try {
            PendingIntent pendingIntent = new MediaControllerCompat(context, getMediaSession()).getSessionActivity();
            if (pendingIntent != null) {
                if (getMediaSession() == null && !castManager.isDeviceParentalRestricted()) {
                    if (castManager.mListener.get() != null) {
                        castManager.mListener.get().onCastActivityRestart(pendingIntent);
                    }
                    dismiss();
                } else {
                    switch (castManager.getCastParentalStatus()) {
                        case LOCKED:
                            if (castManager.mListener.get() != null) {
                                castManager.mListener.get().onRestrictedMiniControllerClicked();
                            }
                            dismiss();
                            break;
                        case UNLOCKED:
                            if (castManager.mListener.get() != null) {
                                castManager.mListener.get().onCastActivityRestart(pendingIntent);
                            }
                            dismiss();
                            break;
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException while building the controller is only logged, and the
            // click is dropped.
            ItvLog.e(TAG, "Error creating media controller in setMediaSession.", e);
        }
    };


    @Override
    public void onParentalUpdate(CastManager.CastParentalStatus status) {
        // Update the device representation according to the current status
        updateParental(status);
    }

    /**
     * With no session and no device restriction the default controls stay as they are. LOCKED
     * builds the overlay if needed and shows it, UNLOCKED restores the default controls, and other
     * statuses change nothing.
     */
    private void updateParental(CastManager.CastParentalStatus status) {
        if (getMediaSession() == null && !castManager.isDeviceParentalRestricted()) return;

        switch (status) {
            case LOCKED:
                createLockLayout();
                serVisibility(true);
                break;
            case UNLOCKED:
                serVisibility(false);
                break;
        }
    }


    /**
     * Builds the overlay only on the first call and caches the mr_custom_control container in
     * parentLayout. The layout is inflated without a root and then added to that container, and
     * its lock icon shares the click listener used by the art and title.
     */
    private void createLockLayout() {
        if (parentLayout == null) {
            parentLayout = findViewById(R.id.mr_custom_control);
            LayoutInflater inflater = LayoutInflater.from(context);
            final ConstraintLayout customLayout = (ConstraintLayout) inflater.inflate(R.layout.cast_controller_dialog_custom_layout, null, false);
            final ImageView imageView = customLayout.findViewById(R.id.iconView);
            imageView.setOnClickListener(onClickListener);
            imageView.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_action_locked));
            final TextView textView = customLayout.findViewById(R.id.titleView);
            textView.setText(getContext().getString(R.string.restricted));
            parentLayout.addView(customLayout);
        }
    }

    /**
     * true hides mr_default_control and shows the cached container; false does the reverse,
     * looking the container up by id rather than through parentLayout.
     */
    private void serVisibility(boolean hide) {
        if (hide) {
            findViewById(R.id.mr_default_control).setVisibility(View.GONE);
            parentLayout.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.mr_default_control).setVisibility(View.VISIBLE);
            findViewById(R.id.mr_custom_control).setVisibility(View.GONE);
        }
    }
}
