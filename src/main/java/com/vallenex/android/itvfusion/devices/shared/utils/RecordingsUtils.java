/*
 * Builds a bare ItvCommonObject that holds only a track URI and the external source type parsed
 * from its string.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import androidx.annotation.NonNull;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.constants.ExternalSourceType;

public class RecordingsUtils {
    @NonNull
    public static ItvCommonObject getDummyCommonObject(String trackUri, String externalSourceType) {
        ItvCommonObject parent = new ItvCommonObject();
        parent.setUri(trackUri);
        parent.setExternalSourceType(ExternalSourceType.parse(externalSourceType));
        return parent;
    }
}
