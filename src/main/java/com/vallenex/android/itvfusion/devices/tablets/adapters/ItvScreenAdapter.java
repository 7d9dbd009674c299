/*
 * Shows each multiscreen device as a list row with its name and an icon, using the highlighted
 * icon for the device that MainActivity reports as its companion. Rows are recycled and tagged
 * with their device so click handlers can read it back, and getAllDevices returns the current
 * items in adapter order.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

public class ItvScreenAdapter extends ArrayAdapter<ItvScreenDevice> {

    private static final String TAG = ItvScreenAdapter.class.getSimpleName();

    private final int resId;

    public ItvScreenAdapter(Context context, int textViewResourceId, List<ItvScreenDevice> objects) {
        super(context, textViewResourceId, objects);

        resId = textViewResourceId;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View v = convertView;

        ItvScreenDevice screenDevice = getItem(position);

        ItvLog.d(TAG, "Getting view for " + screenDevice.getName());

        // A recycled row is reused as it is; only a fresh row is inflated, from the resource
        // passed to the constructor.
        if (null == v) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(resId, null);
        }

        // The context must be the MainActivity or this cast fails. The match uses the device's
        // equals method.
        if (screenDevice.equals(((MainActivity)getContext()).getCompanionDevice())) {
            ItvLog.d(TAG, "it's companion");
            ((ImageView) v.findViewById(R.id.itv_screen_icon)).setImageResource(screenDevice.getHighlightedIconRes());
        } else {
            ((ImageView) v.findViewById(R.id.itv_screen_icon)).setImageResource(screenDevice.getIconRes());
        }
        ((TextView) v.findViewById(R.id.itv_screen_name)).setText(screenDevice.getName());

        // The tag lets a click handler recover the device from the row view.
        v.setTag(screenDevice);

        return v;
    }

    public ItvScreenDevice[] getAllDevices() {
        // An empty adapter yields a zero-length array.
        ItvScreenDevice[] sd = new ItvScreenDevice[getCount()];
        for (int i = 0; i < sd.length; i++) {
            sd[i] = getItem(i);
        }
        return sd;
    }
}
