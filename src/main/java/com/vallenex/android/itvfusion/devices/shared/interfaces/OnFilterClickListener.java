/*
 * Single-method callback interface that is handed a VodFilterItem.
 */
package com.vallenex.android.itvfusion.devices.shared.interfaces;

import com.vallenex.android.backoffice.vod.VodFilterItem;

public interface OnFilterClickListener {

    void onFilterClicked(VodFilterItem filter);
}
