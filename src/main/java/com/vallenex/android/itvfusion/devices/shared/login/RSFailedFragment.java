/*
 * Shows the screen that follows a failed RS step, with retry and skip buttons that are both routed
 * to this fragment's onClick.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.vallenex.android.itvfusion.R;

public class RSFailedFragment extends Fragment implements View.OnClickListener {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.failed_rs_fragment, container, false);
        Button skip = (Button) v.findViewById(R.id.failed_rs_skip_continue_btn);
        Button retry = (Button) v.findViewById(R.id.failed_rs_retry_btn);
        retry.setOnClickListener(this);
        skip.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View view) {
        // The host activity must be a SharedLogin.
        SharedLogin act =  (SharedLogin)getActivity();

        // Neither button acts directly: retry asks the activity for its retry warning, and skip
        // asks for its will-not-work warning.
        switch (view.getId()) {
            case R.id.failed_rs_retry_btn:
                act.showRSRetryWarning();
                break;
            case R.id.failed_rs_skip_continue_btn:
                act.showRSWillNotWorkWarning();
                break;
        }
    }
}
