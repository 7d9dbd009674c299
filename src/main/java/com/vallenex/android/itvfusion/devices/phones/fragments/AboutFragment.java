/*
 * Builds the about screen by handing it to AppUtils together with the branding data. The parent
 * object is passed along when it is a Pair, and as null otherwise. onCreateView is overridden
 * directly, so the content and title hooks return null and no state is saved or restored.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;

public class AboutFragment extends ItvFragment {
    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.ABOUT;
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {

    }

    @Override
    public Bundle saveSettings() {
        return null;
    }

    @Override
    protected View getContentView(@Nullable ViewGroup container) throws InstantiationException {
        return null;
    }

    @Override
    protected View getTitleView(@Nullable ViewGroup container) {
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Object parentObject = getParentObject();
        Pair pair = null;
        // Any other parent object, including null, leaves pair as null.
        if (parentObject instanceof Pair) {
            pair = (Pair) parentObject;
        }
        return AppUtils.getAboutFragmentView(inflater, container, pair, brandingDataManager);
    }
}
