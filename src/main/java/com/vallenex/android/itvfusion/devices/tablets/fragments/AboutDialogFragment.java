/*
 * Builds an untitled "about" dialog. newInstance stores an optional player and DRM-version string
 * pair in the fragment arguments, and onCreateView reads that pair back and passes it, together
 * with the session branding, to a shared view builder.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.vallenex.android.ItvSession;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;

public class AboutDialogFragment extends DialogFragment {

    /**
     * A null pair leaves the arguments unset, so onCreateView then passes null instead of a pair
     * of empty strings.
     */
    public static AboutDialogFragment newInstance(@Nullable Pair<String, String> data) {
        AboutDialogFragment f = new AboutDialogFragment();

        if (data != null) {
            Bundle args = new Bundle();
            args.putString("player", data.first);
            args.putString("drmVersion", data.second);
            f.setArguments(args);
        }

        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Keys missing from a present bundle become empty strings, and the branding is null when
        // no session instance exists.
        return AppUtils.getAboutFragmentView(inflater, container, bundle != null
                        ? new Pair<>(bundle.getString("player", ""), bundle.getString("drmVersion", ""))
                        : null,
                ItvSession.getInstance() != null ? ItvSession.getInstance().getBranding() : null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (null != dialog && null != dialog.getWindow()) {
            // The window feature is requested here, right after the dialog is created, because
            // requestFeature only takes effect before the window's content is set.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }
}
