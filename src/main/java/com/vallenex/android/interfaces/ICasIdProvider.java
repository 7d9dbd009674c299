package com.vallenex.android.interfaces;

import android.content.Context;

import com.vallenex.android.backoffice.session.DeviceFollowData;

/**
 * Supplies the CAS id the device reports to the back office.
 */
public interface ICasIdProvider {

    String getCasId(Context context, DeviceFollowData deviceFollowData);

}
