/*
 * A media route chooser dialog fragment that builds its dialog in the CCLCastDialog theme and lets
 * callers attach optional show and cancel listeners. The fragment makes itself the dialog's show
 * listener and forwards each show event to the listener set here, if any. Cancel runs the base
 * handling first and then forwards to the cancel listener, if any.
 */
package com.vallenex.android.itvfusion.devices.shared.cast.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.mediarouter.app.MediaRouteChooserDialog;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;

import com.vallenex.android.itvfusion.R;

public class ThemedMediaRouteChooserDialogFragment extends MediaRouteChooserDialogFragment implements DialogInterface.OnShowListener {
    private DialogInterface.OnCancelListener cancelListener;
    private DialogInterface.OnShowListener onShowListener;
    @NonNull
    @Override
    public MediaRouteChooserDialog onCreateChooserDialog(@NonNull Context context, @Nullable Bundle savedInstanceState) {
        MediaRouteChooserDialog dialog = super.onCreateChooserDialog((new ContextThemeWrapper(context, R.style.CCLCastDialog)), savedInstanceState);
        // Because the dialog's show listener is this fragment, callers must attach their own
        // through setOnShowListener on the fragment.
        dialog.setOnShowListener(this);
        return dialog;
    }

    /**
     * May be null, in which case cancel is handled by the base class alone.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener listener){
        cancelListener = listener;
    }

    public void setOnShowListener(DialogInterface.OnShowListener listener){
        onShowListener = listener;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        if(onShowListener!=null)
            onShowListener.onShow(dialogInterface);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        if(cancelListener!=null)
            cancelListener.onCancel(dialogInterface);
    }
}
