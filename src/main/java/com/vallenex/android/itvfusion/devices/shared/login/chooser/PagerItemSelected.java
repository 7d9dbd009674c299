package com.vallenex.android.itvfusion.devices.shared.login.chooser;

/**
 * Told when the user taps one of the pager's account pages.
 */
interface PagerItemSelected {
    void onItemSelected(int position);
}
