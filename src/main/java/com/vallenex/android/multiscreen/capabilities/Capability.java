package com.vallenex.android.multiscreen.capabilities;

import com.vallenex.android.multiscreen.ItvScreenDevice.ItvScreenCapability;

import org.json.JSONObject;

/**
 * A capability of a screen together with the parameters the screen reported for it. Two
 * capabilities are equal when both the name and the parameters are.
 */
public class Capability {
    private final ItvScreenCapability mName;
    private final JSONObject mParams;

    Capability(ItvScreenCapability name, JSONObject params) {
        mName = name;
        mParams = params;
    }

    public ItvScreenCapability name() {
        return mName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Capability)) {
            return false;
        }
        Capability other = (Capability) o;
        return mName == other.mName && String.valueOf(mParams).equals(String.valueOf(other.mParams));
    }

    @Override
    public int hashCode() {
        return 31 * mName.hashCode() + String.valueOf(mParams).hashCode();
    }

    @Override
    public String toString() {
        return mName.name() + " " + mParams;
    }
}
