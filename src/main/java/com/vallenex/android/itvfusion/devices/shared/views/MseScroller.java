/*
 * Slides in a panel that lists multiscreen devices and pushes the player's current playable to
 * whichever device row is tapped. show() fills the inner LinearLayout with one row per device,
 * then slides the panel in, raises it above its siblings and reports VISIBLE to the visibility
 * listener. hide() moves the rows into a bin for reuse by the next show() and reports GONE. The
 * child views are looked up in onAttachedToWindow, so show() and hide() need the view attached
 * first. Each row's tag holds its device, and onClick reads that tag to send the push command with
 * the playable's current position.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsMediaController;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;

public class MseScroller extends RelativeLayout implements View.OnClickListener {

    private LinearLayout mScroller;
    /**
     * Flag returned by isShown(), set only by show() and hide() rather than read from the real
     * visibility.
     */
    private boolean mShown;
    /**
     * Rows taken out of mScroller by clearDevices(), reused from the front by getDeviceView()
     * before any new row is inflated.
     */
    private ArrayList<View> mDevicesBin;
    private HlsMediaController.OnVisibilityChangeListener mVisibilityListener;

    // reference to the player in order to access the player's current playableObject
    private MinervaPlayer player;
    private View mButton;
    private ImageView exitButton;
    private OnClickListener exitButtonOnClickListener;

    public MseScroller(Context context) {
        super(context);
        initMseScroller();
    }

    public MseScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMseScroller();
    }

    public MseScroller(Context context,
                       AttributeSet attrs,
                       int defStyle) {
        super(context, attrs, defStyle);
        initMseScroller();
    }

    private void initMseScroller() {
        mDevicesBin = new ArrayList<View>();
    }

    public void setOnVisibilityChangeListener(HlsMediaController.OnVisibilityChangeListener visibilityListener) {
        mVisibilityListener = visibilityListener;
    }

    // gives access to the player's current playableObject
    public void setPlayer(MinervaPlayer player) {
        this.player = player;
    }

    public void show(ArrayList<ItvScreenDevice> devices) {
        mShown = true;
        setDevices(devices);
        showMseList();
        setVisibility(View.VISIBLE);
        // Needs a parent, so the panel must already be in a layout; this lifts it above the other
        // children so the list is drawn on top.
        getParent().bringChildToFront(this);
        if (mVisibilityListener != null) {
            mVisibilityListener.onVisibilityChange(View.VISIBLE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mButton = findViewById(R.id.mse_toggle);
        mButton.setOnClickListener(this);
        mScroller = (LinearLayout) findViewById(R.id.mse_scroller);

        exitButton = (ImageView) this.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so setExitButtonOnClickListener must have
                // been called before the first tap.
                exitButtonOnClickListener.onClick(v);
            }
        });
    }

    @Override
    public boolean isShown() {
        // Returns the flag, not View's own ancestor visibility check, so it is true after show()
        // even if setVisibility was ignored because the view was disabled.
        return mShown;
    }

    public void hide() {
        mShown = false;
        clearDevices();
        setVisibility(View.GONE);
        if (mVisibilityListener != null) {
            mVisibilityListener.onVisibilityChange(View.GONE);
        }
    }

    private void setDevices(ArrayList<ItvScreenDevice> devices) {
        for (ItvScreenDevice device : devices) {
            View deviceView = getDeviceView(device);
            mScroller.addView(deviceView);
        }
    }

    private void clearDevices() {
        // Always takes index 0 until the scroller is empty, so the bin keeps the rows in their
        // display order.
        while (mScroller.getChildCount() > 0) {
            View view = mScroller.getChildAt(0);
            mDevicesBin.add(view);
            mScroller.removeView(view);
        }
    }

    private View getDeviceView(ItvScreenDevice device) {
        View view;
        // reuse existing view
        if (mDevicesBin.isEmpty()) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.mse_device,
                    mScroller, false);
            // Only freshly inflated rows get this listener; recycled rows keep the one set when
            // they were first inflated.
            view.setOnClickListener(this);
        } else {
            // When the recycled row's tag already equals this device, the icon and name below are
            // left as they were.
            view = mDevicesBin.remove(0);
        }
        
        // no need to re-set values for reused views for the same device
        if (!device.equals(view.getTag())) {
            ((ImageView) view.findViewById(R.id.mse_device_icon)).setImageResource(device.getPushIconRes());
            ((TextView) view.findViewById(R.id.mse_device_name)).setText(device.getName());

            view.setTag(device);
        }
        return view;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Hides before disabling, because setVisibility only acts while isEnabled() is true; after
        // super.setEnabled(false) the call would be ignored.
        if (!enabled) {
            setVisibility(View.GONE);
        }
        super.setEnabled(enabled);
    }

    @Override
    public void setVisibility(int visibility) {
        // While disabled, visibility requests are dropped entirely, with no animation and no
        // change.
        if (isEnabled()) {
            int animationResId;
            if (visibility == View.VISIBLE) {
                animationResId = R.anim.fragment_enter_from_right;
            } else {
                animationResId = R.anim.fragment_exit_to_right;
            }
            Animation anim = AnimationUtils.loadAnimation(getContext(), animationResId);
            super.startAnimation(anim);
            super.setVisibility(visibility);
        }
    }

    private void showMseList() {
        TextView nameView = ((TextView) mButton.findViewById(R.id.mse_device_name));
        nameView.setText(R.string.mse_list_phone_title);
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        mScroller.setVisibility(View.VISIBLE);
    }



    @Override
    public void onClick(View view) {
        // Rows whose tag is not a device are skipped, and nothing happens at all until setPlayer
        // has been called.
        if (player == null) return;
        ItvScreenDevice device = (ItvScreenDevice) view.getTag();
        if (device != null) {
            // Send asset on push
            try {
                // Failures from pulling the playable or finding the device are only logged, and
                // the panel stays as it is.
                ItvPlayableObject playableObject = player.pullPlayable();
                StbManager.getInstance().sendPushCommand(device, playableObject, playableObject.getPosition());
            } catch (InstantiationException e) {
                ItvLog.e("MseScroller", "Unable to get playable for push", e);
            } catch (StbManager.DeviceNotFoundException e) {
                ItvLog.e("MseScroller", "Push target device not found", e);
            }
        }
    }

    public void setExitButtonOnClickListener(OnClickListener exitButtonOnClickListener) {
        this.exitButtonOnClickListener = exitButtonOnClickListener;
    }
}
