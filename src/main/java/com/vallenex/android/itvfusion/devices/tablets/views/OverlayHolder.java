package com.vallenex.android.itvfusion.devices.tablets.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.IdRes;

import com.vallenex.android.itvfusion.devices.shared.interfaces.VisibilitySwitcher;

/**
 * Overlay container that shows and hides one held child. The held child is a descendant of this
 * holder that implements VisibilitySwitcher. Until a child is held the overlay counts as hidden.
 */
public class OverlayHolder extends FrameLayout {

    private VisibilitySwitcher held;

    public OverlayHolder(Context context) {
        super(context);
    }

    public OverlayHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayHolder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Takes the child with the given id as the overlay content and starts hidden.
     */
    public void hold(@IdRes int childId) {
        held = (VisibilitySwitcher) findViewById(childId);
        hide();
    }

    public void hide() {
        setVisibility(View.GONE);
        if (held != null) {
            held.hide();
        }
    }

    public void show() {
        if (held != null) {
            held.show();
            setVisibility(View.VISIBLE);
        }
    }

    public boolean isHidden() {
        return held == null || getVisibility() != View.VISIBLE;
    }
}
