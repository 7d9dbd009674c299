/*
 * A plain view whose height follows the bottom system window inset, so siblings in a
 * RelativeLayout can be placed above the area that inset covers. Each time insets reach it,
 * fitSystemWindows copies insets.bottom into its layout height. Under any other kind of layout
 * params, its height stays as declared.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 *  Custom view to "mock" a bottom layout guide.
 *  Its height follows the bottom system window inset.
 */
public class BottomLayoutGuide extends View {

    public BottomLayoutGuide(Context context) {
        super(context);
    }

    public BottomLayoutGuide(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomLayoutGuide(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BottomLayoutGuide(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        // This supports only RelativeLayout's layout params
        if (layoutParams instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) layoutParams;
            relativeParams.height = insets.bottom;
            // Reassigning the params, rather than only editing the height field, makes the view
            // request a new layout so the new height takes effect.
            this.setLayoutParams(relativeParams);
        }
        // Returning true marks the insets as consumed, even when the height was left unchanged.
        return true;
    }
}
