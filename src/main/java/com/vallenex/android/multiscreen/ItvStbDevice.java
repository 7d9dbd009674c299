/*
 * Set-top-box screen device that starts with PUSH, PULL and REMOTE capabilities and, unlike the
 * base class, lets capabilities be added, looked up and replaced at runtime. Capabilities live in
 * one array, and hasCapability checks it by name. The icon getters return the STB drawables.
 */
package com.vallenex.android.multiscreen;

import androidx.annotation.DrawableRes;

import com.vallenex.android.R;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.multiscreen.capabilities.Capability;
import com.vallenex.android.multiscreen.capabilities.CapabilityFactory;
import com.vallenex.android.utils.ItvLog;

import java.lang.reflect.Array;
import java.util.Arrays;

public class ItvStbDevice extends ItvScreenDevice {
    private static final String TAG = "ItvStbDevice";

    private Capability[] mCapabilities = new Capability[] {
            CapabilityFactory.newCapability(ItvScreenCapability.PUSH.name(), null),
            CapabilityFactory.newCapability(ItvScreenCapability.PULL.name(), null),
            CapabilityFactory.newCapability(ItvScreenCapability.REMOTE.name(), null)
    };

    @Override
    public ItvScreenType getType() {
        return ItvScreenType.STB;
    }

    @Override
    public void addCapability(Capability capability) {
        // Skips a capability whose name is already present, so duplicates are never appended.
        // Otherwise the array is copied one slot larger and the new entry goes in the last index.
        if (!hasCapability(capability.name())) {
            mCapabilities = Arrays.copyOf(mCapabilities, mCapabilities.length + 1);
            Array.set(mCapabilities, mCapabilities.length - 1, capability);
        }
    }

    @Override
    public Capability[] getCapabilities() {
        // Returns the live array rather than a copy; addCapability swaps in a new array, so
        // callers holding the old one won't see additions.
        return mCapabilities;
    }

    @Override
    public Capability getCapability(ItvScreenCapability screenCapability) {
        // Compares name() to the requested enum with ==, and returns the first match or null.
        for (Capability capability : mCapabilities) {
            if (capability.name() == screenCapability) {
                return capability;
            }
        }
        return null;
    }

    @Override
    public boolean updateCapability(Capability capability) {
        if (capability != null) {
            for (int i = 0, size = mCapabilities.length; i < size; i++) {
                Capability curCapability = mCapabilities[i];
                if (curCapability.name() == capability.name()) {
                    ItvLog.d(TAG, "found capability " + capability.name() + " updating!");
                    if (!curCapability.equals(capability)) {
                        ItvLog.d(TAG, "old capability " + curCapability.toString());
                        ItvLog.d(TAG, "new capability " + capability.toString());
                        mCapabilities[i] = capability;
                        return true;
                    } else {
                        ItvLog.d(TAG, "capability params did not change, skipping update");
                        return false;
                    }
                }
            }

        } else {
            ItvLog.w(TAG, "requested update for null capability");
        }
        return false;
    }

    @Override
    public int getIconRes() {
        return R.drawable.mse_stb;
    }

    @Override
    public int getHighlightedIconRes() {
        return R.drawable.mse_stb_selected;
    }

    @Override
    public int getPullIconRes() {
        return R.drawable.mse_stb_pull;
    }

    @DrawableRes
    @Override
    public int getPushIconRes() {
        return R.drawable.mse_stb_push;
    }

    @Override
    public int getActionBarIconRes() {
        return R.drawable.ic_action_stb;
    }
}
