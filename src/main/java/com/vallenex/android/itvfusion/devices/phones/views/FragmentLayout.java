package com.vallenex.android.itvfusion.devices.phones.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Fragment root for phones. It is the shared FragmentLayout, so SharedFragment can treat both alike.
 */
public class FragmentLayout extends com.vallenex.android.itvfusion.devices.shared.views.FragmentLayout {

    public FragmentLayout(Context context) {
        super(context);
    }

    public FragmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FragmentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
