/*
 * Sizes the dialog from the preview width and height dimensions and fills it with the single-pane
 * content layout.
 */
package com.vallenex.android.itvfusion.devices.tablets.handlers;

import android.widget.FrameLayout;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;

class SinglePanePreviewHandler extends BasicPreviewHandler {
    
    SinglePanePreviewHandler(AbsPreviewHandler previous, CommonInfo commonInfo) {
        super(previous, commonInfo);
    }

    @Override
    protected FrameLayout.LayoutParams getDialogLayoutParams() {
        // getDimension gives pixels as a float, and each value is truncated to int here.
        return new FrameLayout.LayoutParams((int)mContext.getResources().getDimension(R.dimen.preview_width), (int) mContext.getResources().getDimension(R.dimen.preview_height));
    }

    @Override
    protected int getDialogContentLayoutResource() {
            return R.layout.single_pane_preview;
    }
}
