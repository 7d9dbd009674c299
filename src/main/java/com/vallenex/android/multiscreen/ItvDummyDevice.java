/*
 * Describes a device of the DUMMY type that offers no capabilities and no icons.
 */
package com.vallenex.android.multiscreen;

import androidx.annotation.DrawableRes;

import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.multiscreen.capabilities.Capability;

public class ItvDummyDevice extends ItvScreenDevice {
	/**
	 * The array is empty rather than null, so callers can loop over it without a null check.
	 */
	private final Capability[] mCapabilities = new Capability[0];
	    
	@Override
	public ItvScreenType getType() {
		return ItvScreenType.DUMMY;
	}

	@Override
	public Capability[] getCapabilities() {
		return mCapabilities;
	}
	
	@Override
	public int getIconRes() {
		// Every icon getter here returns -1 instead of an R.drawable id.
		return -1;
	}
	
	@Override
	public int getHighlightedIconRes() {
		return -1;
	}

	@Override
	public int getPullIconRes() {
		return -1;
	}
	
	@Override
	@DrawableRes
	public int getPushIconRes() {
		return -1;
	}
	
	@Override
	public int getActionBarIconRes() {
		return -1;
	}

}
