/*
 * Declares the multiscreen communicator contract; its Builder delegates creation to
 * MscsUrlCommunicator.instantiate with the given context and configuration resource id.
 */
package com.vallenex.android.multiscreen;

import android.content.Context;

import com.vallenex.android.interfaces.Communicator;

public interface MscsCommunicator extends Communicator {

    public class Builder {
        public static MscsCommunicator newInstance(Context context, int configResourceId) {
            return MscsUrlCommunicator.instantiate(context, configResourceId);
        }
    }
}
