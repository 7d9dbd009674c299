/*
 * Shows a black remote-control screen for the parent ItvScreenDevice and sends each pressed key to
 * that device. onCreateView sets the size-controller icon from the fullscreen state.
 * getContentView inflates a RemoteControlLayout and registers this fragment as its listener, so
 * presses arrive in onRCKeyPressed. That method maps each key through the application's mapper and
 * sends the result with StbManager. The fragment saves no state or settings and supplies no title
 * view.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.App;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.views.RemoteControlLayout;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;

public class RemoteControlFragment extends ItvFragment<ItvScreenDevice> implements RemoteControlLayout.RCListener {
    private static final String TAG = RemoteControlFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FragmentLayout layout = (FragmentLayout) inflater.inflate(R.layout.remote_fragment, container, false);
        layout.setBackgroundColor(Color.BLACK);
        // If a FragmentDetachedException is thrown, the icon keeps whatever the layout inflated
        // with, and the error is only logged.
        try{
        if(isFullscreen()){
            ((ImageView)layout.findViewById(R.id.remote_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
        }else{
            ((ImageView)layout.findViewById(R.id.remote_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
        }
        }catch(FragmentDetachedException fde){
            ItvLog.e(TAG, fde.getMessage());
        }


        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        try{
            // The action bar gets an up arrow each time the fragment starts. A detached fragment
            // only logs the exception.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (FragmentDetachedException fde) {
            ItvLog.e(TAG, fde.toString());
        }
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.REMOTE;
    }

    @Override
    public View getTitleView(ViewGroup parent) {
        return null;

    }

    @Override
    public View getContentView(ViewGroup parent) {
        RemoteControlLayout rv = (RemoteControlLayout) LayoutInflater.from(getActivity()).inflate(R.layout.remote_control, parent, false);
        // Registering this fragment as the listener is what routes key presses to onRCKeyPressed.
        rv.setRCLister(this);
        return rv;
    }

    @Override
    public void restoreState(Bundle bundle) {
    }

    @Override
    public Bundle saveState() {
        return null;
    }

    @Override
    public Bundle saveSettings() {
        return null;
    }

    @Override
    public void onRCKeyPressed(RemoteControlLayout.RCListener.Keys key) {
        ItvLog.d(TAG, key.toString());
        // Maps the layout's key to a device key using the mapper stored on the App instance.
        ItvScreenRemoteKey remoteKey = ((App) getActivity().getApplication()).remoteControlKeysMapper.getRemoteKey(key);
        ItvScreenDevice device = getParentObject();
        ItvLog.d(TAG, remoteKey + " " + device);
        // A command is sent only when both the mapped key and the parent device are non-null.
        // Failures from StbManager are logged and not rethrown.
        if ((remoteKey != null) && (device != null)) {
            try {
                StbManager.getInstance().sendKeyCommand(device, remoteKey);
            } catch (StbManager.DeviceNotFoundException e) {
                ItvLog.d(TAG, e.getDevice() + " not found");
            } catch (java.lang.InstantiationException e) {
                ItvLog.e(TAG, e.toString());
            }
        }
    }

}
