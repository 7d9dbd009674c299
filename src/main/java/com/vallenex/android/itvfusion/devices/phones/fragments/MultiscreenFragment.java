/*
 * Shows the available screen devices in a list and lets the user pick one as the companion device.
 * getContentView builds a ListView over the main activity's device list. It falls back to
 * getParentList() when the fragment is detached. It also registers this fragment with the
 * StbManager singleton for screen change callbacks. Those callbacks edit the adapter in place and
 * forward changes to the main activity. A row tap sets the companion device and closes the
 * fragment. FragmentDetachedException is caught around each call to the activity, so a detached
 * fragment logs the error or ignores it instead of crashing.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.ItvScreenAdapter;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

/**
 * MultiscreenFragment class. A fragment that shows a list of screens.
 */
public class MultiscreenFragment extends ItvFragment<ItvScreenDevice> implements AdapterView.OnItemClickListener, OnItvScreenChangeListener {

    private static final String TAG = MultiscreenFragment.class.getSimpleName();

    /**
     * Stays null until getContentView runs, so add and remove events that arrive earlier are
     * dropped rather than applied to a list.
     */
    private ItvScreenAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the remote layout, so the size controller image is looked up by its
        // remote_size_controller id.
        FragmentLayout v = (FragmentLayout) inflater.inflate(R.layout.remote_fragment, container, false);
        v.setBackgroundColor(brandingDataManager.getBackground());

        // isFullscreen can throw when the fragment is detached; the icon then keeps whatever the
        // layout set and the error is only logged.
        try {
            if (isFullscreen()) {
                ((ImageView) v.findViewById(R.id.remote_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
            } else {
                ((ImageView) v.findViewById(R.id.remote_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
            }
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }

        presentView(v);
        return v;
    }

    @Override
    public View getTitleView(ViewGroup inflater) {
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.toString());
        }
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.MULTISCREEN;
    }

    @Override
    public View getContentView(ViewGroup inflater) throws java.lang.InstantiationException {
        ListView listView = new ListView(getActivity());
        listView.setOnItemClickListener(this);

        List<ItvScreenDevice> deviceList;
        try {
            // The main activity's device list is preferred; if the fragment is detached, the
            // parent list passed to this fragment is used instead.
            deviceList = getMainActivity().getMseDevices();
        } catch (FragmentDetachedException e) {
            deviceList = getParentList();
        }
        mAdapter = new ItvScreenAdapter(getActivity(), R.layout.itv_screen, deviceList, brandingDataManager);
        listView.setAdapter(mAdapter);
        // Without a StbManager instance no listener is registered, so itvScreenAdded and
        // itvScreenRemoved are never called from it.
        if (StbManager.getInstance() != null)
            StbManager.getInstance().setOnItvScreenChangeListener(this);

        return listView;
    }

    @Override
    public Bundle saveState() {
        return null;
    }

    @Override
    public void restoreState(Bundle state) {
        // NO-OP
    }

    @Override
    public Bundle saveSettings() {
        return null;
    }

    @Override
    public void itvScreenListUpdated(ItvScreenDevice[] devices) {
        //call Main Activity to update the device list
        try {
            // Both activity calls share one try block, so if the first throws because the fragment
            // is detached, the second is skipped.
            getMainActivity().onMultiscreenUpdate(devices);
            getMainActivity().mseDevicesUpdated(devices);
        } catch (FragmentDetachedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void itvScreenAdded(ItvScreenDevice device) {
        if (mAdapter != null){
            ItvLog.d(TAG, "adding " + device.toString());
            mAdapter.add(device);
        }
    }

    @Override
    public void itvScreenRemoved(ItvScreenDevice device) {
        if (mAdapter != null) {
            ItvLog.d(TAG, "removing " + device.toString());
            // The row is removed from the adapter before the activity is told, so the list updates
            // even if the activity call fails because the fragment is detached.
            mAdapter.remove(device);
            try {
                getMainActivity().itvScreenRemoved(device);
            } catch (FragmentDetachedException e) {
                // not a visible problem to the user
            }
        }
    }

    @Override
    public void itvScreenAddCompanionDeviceIfPresentedToList() {
        try {
            getMainActivity().changeCompanionDeviceIfNotPresented();
        } catch (FragmentDetachedException ex) {
            // not a visible problem to the user
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Relies on each row view's tag holding its ItvScreenDevice; position and id are not
            // used, and a tag of another type would fail the cast.
            getMainActivity().setCompanionDevice((ItvScreenDevice) view.getTag());
            getMainActivity().dismissFragment();
        } catch (FragmentDetachedException ignore) {

        }
    }
}
