/*
 * Shows a static screen from the login_no_features_enabled layout with no listeners or state,
 * inflating it without attaching it to the container.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.vallenex.android.itvfusion.R;

public class NoFeaturesFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_no_features_enabled, container, false);
    }
}
