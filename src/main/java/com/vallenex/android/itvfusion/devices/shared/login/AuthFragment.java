/*
 * Base for login screens that register with the hosting SharedLogin activity as its LoginListener,
 * and that can lock their whole form while a login runs. onCreate reads device and feature flags
 * from resources for subclasses. onStart registers the fragment and asks the subclass whether to
 * log in at once; onDestroy unregisters it. setEnabled(false) walks the view tree, records each
 * child's enabled state and disables it, and setEnabled(true) re-enables only the children that
 * were enabled before.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.vallenex.android.itvfusion.R;

import java.util.ArrayList;

public abstract class AuthFragment extends Fragment implements LoginListener {
    protected boolean isTablet;
    protected boolean isTabletAutoLoginEnabled;
    protected boolean autoProvisionWithAccountId;
    protected boolean subAccountsEnabled;
    protected boolean isChooserLogin;

    /**
     * Enabled state of each child saved by the last disable, keyed by view id or, for views with
     * id 0, by their position in the walk.
     */
    protected SparseBooleanArray mStates = new SparseBooleanArray();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isTablet = getResources().getBoolean(R.bool.tablet);
        isTabletAutoLoginEnabled = getResources().getBoolean(R.bool.auto_login_tablet);
        isChooserLogin = getResources().getBoolean(R.bool.login_chooser_enabled);
        autoProvisionWithAccountId = getResources().getBoolean(R.bool.auto_provision_with_account_id);
        subAccountsEnabled = getResources().getBoolean(R.bool.support_subaccounts);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((SharedLogin) getActivity()).setLoginListener(this);

        // The host activity must be a SharedLogin. This runs on every start, which is why
        // subclasses clear their auto-login flag once it has been read.
        if (shouldAutoLogin(getArguments())) {
            login(false);
        }
    }

    @Override
    public void onDestroy() {
        ((SharedLogin) getActivity()).removeLoginListener(this);
        super.onDestroy();
    }

    protected abstract void login(boolean isAuto);

    protected abstract boolean shouldAutoLogin(Bundle args);

    /**
     * Collects descendants depth-first, adding each child before its own children; a ViewPager is
     * added but not entered.
     */
    private static void getChildViews(ViewGroup parent, ArrayList<View> children) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            children.add(child);
            if (child instanceof ViewGroup && !(child instanceof ViewPager)) {
                getChildViews((ViewGroup) child, children);
            }
        }
    }

    private void setEnabled(boolean enabled, ViewGroup parent) {
        // A repeated disable must not overwrite the states that the first one saved.
        if (!enabled && !parent.isEnabled()) {
            return;
        }
        ArrayList<View> children = new ArrayList<View>();
        getChildViews(parent, children);

        for (int i = 0, count = children.size(); i < count; i++) {
            View child = children.get(i);
            int id = child.getId();
            // Falls back to the walk index, which matches on re-enable only if the tree has the
            // same shape as when it was disabled.
            if (id == 0) {
                id = i;
            }
            if (enabled) {
                // Children with no saved state default to enabled.
                Boolean state = mStates.get(id, true);
                if (state) enableChild(child);
            } else {
                mStates.put(id, child.isEnabled());
                child.setEnabled(false);
            }
        }
        // The parent's own flag records the locked state that the early return above checks.
        parent.setEnabled(enabled);
    }

    /**
     * Hook that subclasses can override to change how a child is re-enabled.
     */
    protected void enableChild(View child) {
        child.setEnabled(true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        ViewGroup parent = (ViewGroup) getView();
        if (parent != null) {
            setEnabled(enabled, parent);
        }
    }
}
