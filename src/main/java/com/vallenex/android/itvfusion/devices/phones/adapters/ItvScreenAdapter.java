/*
 * Lists multiscreen devices with an icon, a name and a pull button, and acts as the click listener
 * for those buttons. getView highlights the row whose device equals MainActivity's current
 * companion device. It shows the pull button only for devices that can pull and have an
 * identifier, and tags both the button and the row with the device. onClick reads that tag and
 * sends a pull command through StbManager, passing the result code to MainActivity. The context
 * must be a MainActivity, because both methods cast it.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.MainActivity;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

public class ItvScreenAdapter extends ArrayAdapter<ItvScreenDevice> implements View.OnClickListener {

    private static final String TAG = ItvScreenAdapter.class.getCanonicalName();
    private final int resId;
    private final BrandingDataManager brandingDataManager;
    /**
     * White until the constructor replaces it with the branding title colour. That colour is
     * applied to every name on bind.
     */
    private int titleColor = Color.WHITE;

    public ItvScreenAdapter(Context context, int resId, List<ItvScreenDevice> itvScreenDevices, BrandingDataManager branding) {
        super(context, resId, itvScreenDevices);
        this.brandingDataManager = branding;
        this.resId = resId;
        initBranding();
    }

    private void initBranding() {
        titleColor = brandingDataManager.getTitleTextColor();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (null == convertView) {
            // Views are recycled, so the code below resets the icon, text, colour, visibility,
            // listener and tags on every bind. This stops a previous device's state from leaking
            // into the row.
            convertView = LayoutInflater.from(getContext()).inflate(resId, null);
        }

        ItvScreenDevice device = getItem(position);
        ItvScreenDevice selectedItvScreenDevice = ((MainActivity) getContext()).getCompanionDevice();

        int iconResource = device.getIconRes();
        if (device.equals(selectedItvScreenDevice)) {
            iconResource = device.getHighlightedIconRes();
        }
        ((ImageView) convertView.findViewById(R.id.itv_screen_icon)).setImageResource(iconResource);
        ((TextView) convertView.findViewById(R.id.itv_screen_name)).setText(device.getName());
        ((TextView) convertView.findViewById(R.id.itv_screen_name)).setTextColor(titleColor);
        View pullButton = convertView.findViewById(R.id.itv_screen_pull);
        // Both checks are needed. A device without an identifier gets a null tag below, and
        // onClick ignores a null tag.
        if (device.hasCapability(ItvScreenDevice.ItvScreenCapability.PULL) && device.getIdentifier() != null) {
            pullButton.setVisibility(View.VISIBLE);
            pullButton.setOnClickListener(this);
        } else {
            // INVISIBLE keeps the button's space, so names stay aligned. The listener is cleared
            // so a recycled button cannot fire for another device.
            pullButton.setVisibility(View.INVISIBLE);
            pullButton.setOnClickListener(null);
        }
        if (device.getIdentifier() != null) {
            convertView.findViewById(R.id.itv_screen_pull).setTag(device);
            convertView.setTag(device);
        } else {
            convertView.findViewById(R.id.itv_screen_pull).setTag(null);
            convertView.setTag(null);
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag is the device set in getView, or null for a device without an identifier. In
        // that case the click does nothing.
        ItvScreenDevice itvScreenDevice = (ItvScreenDevice)v.getTag();
        if (null != itvScreenDevice) {
            try {
                // The result code goes to MainActivity. A missing device or an
                // InstantiationException is only logged.
                int resultCode = StbManager.getInstance().sendPullCommand(itvScreenDevice);
                ((MainActivity)getContext()).msePullCommandSent(resultCode);
            } catch (StbManager.DeviceNotFoundException e) {
                ItvLog.d(TAG, e.getDevice() + " not found");
            } catch (InstantiationException e) {
                ItvLog.d(TAG, "Pull command not sent: " + e);
            }
        }
    }
}
