/*
 * Tablet screen device with a fixed PUSH and PULL capability set. It inherits the base class's
 * no-op add and update methods, so its capabilities never change. Its icon getters return the
 * tablet drawables.
 */
package com.vallenex.android.multiscreen;

import androidx.annotation.DrawableRes;

import com.vallenex.android.R;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.multiscreen.capabilities.Capability;
import com.vallenex.android.multiscreen.capabilities.CapabilityFactory;

public class ItvWindowsTabDevice extends ItvScreenDevice {
    /**
     * Final array: no REMOTE capability, so remote-key messaging isn't advertised for this device
     * type.
     */
    private final Capability[] mCapabilities = new Capability[] {
        CapabilityFactory.newCapability(ItvScreenCapability.PUSH.name(), null),
        CapabilityFactory.newCapability(ItvScreenCapability.PULL.name(), null),
    };

    @Override
    public ItvScreenType getType() {
        return ItvScreenType.WINDOWS_TAB;
    }

    @Override
    public Capability[] getCapabilities() {
        return mCapabilities;
    }

    @Override
    public int getIconRes() {
        return R.drawable.mse_ipad;
    }

    @Override
    public int getHighlightedIconRes() {
        return R.drawable.mse_ipad_selected;
    }

    @Override
    public int getPullIconRes() {
        return R.drawable.mse_ipad_pull;
    }

    @DrawableRes
    @Override
    public int getPushIconRes() {
        return R.drawable.mse_ipad_push;
    }

    @Override
    public int getActionBarIconRes() {
        return R.drawable.ic_action_ipad;
    }
}
