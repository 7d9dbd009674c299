package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvRootObject;
import com.vallenex.android.constants.ItvObjectType;

/**
 * Root node of the live channels, searched locally on the channel lineup. Title and URI are both
 * "LIVE_CHANNELS_ROOT".
 */
public class ItvChannelsRoot extends ItvRootObject {

    public ItvChannelsRoot() {
        super(ItvObjectType.LIVE_CHANNEL);
        setTitle("LIVE_CHANNELS_ROOT");
        setUri(getTitle());
    }

    /**
     * The lineup is always at hand, so channels can always be searched.
     */
    @Override
    public boolean isSearchable() {
        return true;
    }

}
