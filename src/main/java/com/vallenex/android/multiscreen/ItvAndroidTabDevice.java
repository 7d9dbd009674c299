/*
 * Describes an Android tablet as a multiscreen device. It reports the ANDROID_TABLET type, PUSH
 * and PULL capabilities, and tablet-specific drawables for its normal, selected, pull, push and
 * action-bar icons.
 */
package com.vallenex.android.multiscreen;

import androidx.annotation.DrawableRes;

import com.vallenex.android.R;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.multiscreen.capabilities.Capability;
import com.vallenex.android.multiscreen.capabilities.CapabilityFactory;

public class ItvAndroidTabDevice extends ItvScreenDevice {
	/**
	 * Built once per instance, and getCapabilities returns this same array each time, so any
	 * change made through it affects the device. Both capabilities are made with a null second
	 * argument.
	 */
	private final Capability[] mCapabilities = {
            CapabilityFactory.newCapability("PUSH", null),
            CapabilityFactory.newCapability("PULL", null)
    	};
	    
	@Override
	public ItvScreenType getType() {
		return ItvScreenType.ANDROID_TABLET;
	}

	@Override
	public Capability[] getCapabilities() {
		return mCapabilities;
	}
	
	@Override
	public int getIconRes() {
		return R.drawable.mse_androidtablet;
	}
	
	@Override
	public int getHighlightedIconRes() {
		return R.drawable.mse_androidtablet_selected;
	}
	
	@Override
	public int getPullIconRes() {
		return R.drawable.mse_androidtablet_pull;
	}
	
	@Override
	@DrawableRes
	public int getPushIconRes() {
		return R.drawable.mse_androidtablet_push;
	}
	
	@Override
	public int getActionBarIconRes() {
		return R.drawable.ic_action_androidtablet;
	}
}
