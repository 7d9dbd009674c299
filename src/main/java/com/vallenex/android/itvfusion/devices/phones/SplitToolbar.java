/*
 * Toolbar that requests system-window insets when it is built and pads only its bottom by the
 * inset it receives. It also stretches any ActionMenuView child across the full width.
 */
package com.vallenex.android.itvfusion.devices.phones;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

public class SplitToolbar extends Toolbar {
	
	public SplitToolbar(Context context) {
		super(context);
		init();
    }

    public SplitToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SplitToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Each of the three constructors calls this, so fitSystemWindows below is invoked with the
        // insets.
        this.setFitsSystemWindows(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // to add padding to toolbar for nav/status bars
        this.setPadding(this.getPaddingLeft(),
                        this.getPaddingTop(),
                        this.getPaddingRight(),
                        insets.bottom);
        // Top, left and right padding keep their values. Returning true marks the insets as
        // consumed, so they are not passed on to further views.
        return true;
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams layoutParams) {
        // stretch the action menu over the full toolbar width
        if(child instanceof ActionMenuView){
            // Only the action menu is widened. Other children keep the layout params they were
            // added with.
            layoutParams.width = LayoutParams.MATCH_PARENT;
        }
        super.addView(child, layoutParams);
    }
}
