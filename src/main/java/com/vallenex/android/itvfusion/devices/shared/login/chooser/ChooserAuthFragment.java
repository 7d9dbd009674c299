/*
 * Shows the stored accounts as tappable pages in a ViewPager with one dot indicator per page;
 * tapping an account sets it as the current user and starts a login through the parent fragment.
 * onCreateView loads the accounts, builds the adapter and indicators, and, on a fresh start only,
 * moves the pager to the last logged account. onStart then decides whether to log in
 * automatically. The "auto_login" argument is cleared on every login, so an automatic login is
 * attempted at most once per argument bundle.
 */
package com.vallenex.android.itvfusion.devices.shared.login.chooser;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.login.BOAuthFragment;
import com.vallenex.android.itvfusion.devices.shared.login.LoginListener;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Login fragment to chose between multiple accounts
 */

public class ChooserAuthFragment extends BOAuthFragment implements View.OnClickListener,
        LoginListener, ViewPager.OnPageChangeListener, PagerItemSelected {

    private final String TAG = getClass().getSimpleName();

    /**
     * Account used by getLoginData; set by a tap, by preselecting the last user, or as the single
     * account.
     */
    private UserAccountObject currentUser;
    private ViewPager pager;
    private Drawable viewpagerIndicatorNotSelected;
    private Drawable viewpagerIndicatorSelected;
    private ImageView[] dots;
    private LinearLayout indicatorsHolder;
    private List<UserAccountObject> accounts;
    private LoginPagerAdapter customPagerAdapter;
    /**
     * True only for the first view creation after the activity sets the flag; a view rebuilt after
     * popping the back stack sees false.
     */
    private boolean isNotPopFromBackStack = false;

    @Nullable
    @Override
    @SuppressWarnings("ConstantConditions")
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.login_list_accounts, container, false);
        Resources resources = getResources();
        viewpagerIndicatorSelected = ResourcesCompat.getDrawable(resources, R.drawable.view_pager_indicator_selected, null);
        viewpagerIndicatorNotSelected = ResourcesCompat.getDrawable(getResources(), R.drawable.view_pager_indicator_nonselected, null);
        pager = parent.findViewById(R.id.login_users_pager);
        // Runs before the adapter is created, so on the first creation the refresh branch in
        // getAccounts is skipped.
        getAccounts(parent);

        String lastLoggedUserId = getArguments().getString(AccountChooserLogin.LAST_LOGGED_USER, null);
        UserAccountObject lastLoggedUser = null;
        UsersDataManager dataManager = ItvSession.getInstance().getUsers();
        // The last account id is looked up only if the session has accounts; otherwise nothing is
        // preselected.
        if (lastLoggedUserId != null && dataManager.areAccountsAvailable()) {
            lastLoggedUser = dataManager.getCurrentAccount(lastLoggedUserId);
        }

        customPagerAdapter = new LoginPagerAdapter(getActivity(), accounts, this);
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(customPagerAdapter);
        pager.addOnPageChangeListener(this);
        isNotPopFromBackStack = getArguments().getBoolean(AccountChooserLogin.NOT_POP_FROM_BACK_STACK, false);

        setupIndicatorsController(parent);

        if (isNotPopFromBackStack)
            setLastLoggedUser(lastLoggedUser);

        // Reset here so a later view recreation from the back stack neither moves the pager nor
        // auto-logs in.
        getArguments().putBoolean(AccountChooserLogin.NOT_POP_FROM_BACK_STACK, false);
        return parent;
    }

    private void shouldAutoLoginOrRefresh(boolean isFreshStart) {
        // With exactly one account, a fresh start that is not already due to auto-login logs in
        // with that account at once. Otherwise a preselected user on a tablet with tablet
        // auto-login disabled is logged in automatically only when the activity was started from
        // the initializer.
        if (accounts != null && accounts.size() == 1 && isFreshStart && !shouldAutoLogin(getArguments())) {
            currentUser = accounts.get(0);
            login(false);
        } else if (currentUser != null && isFreshStart && isTablet
                && !isTabletAutoLoginEnabled
                && getActivity().getIntent().getBooleanExtra("startedFromInitializer", false)) {
            login(true);
        }
    }

    private void setLastLoggedUser(UserAccountObject lastLoggedUser) {
        if (lastLoggedUser != null && accounts != null) {
            for (int i = 0; i < accounts.size(); i++) {
                if (accounts.get(i).equals(lastLoggedUser)) {
                    // Clamps the index to the last page, since on tablets the page count is
                    // smaller than the account count; currentUser is then read at that clamped
                    // index.
                    int position = i > customPagerAdapter.getCount() - 1 ? customPagerAdapter.getCount() - 1 : i;
                    pager.setCurrentItem(position);
                    currentUser = accounts.get(position);
                    break;
                }
            }
        }
    }

    @Override
    public void onStart() {
        shouldAutoLoginOrRefresh(isNotPopFromBackStack);
        super.onStart();
    }

    @SuppressWarnings("ConstantConditions")
    private void getAccounts(View parent) {
        if (ItvSession.getInstance().getUsers() != null) {
            accounts = new ItvList<>(ItvSession.getInstance().getUsers().getAccounts());
            if (customPagerAdapter != null && customPagerAdapter.getCount() != accounts.size()) {
                customPagerAdapter.setAccounts(accounts);
                customPagerAdapter.notifyDataSetChanged();
                indicatorsHolder.removeAllViews();
                setupIndicatorsController(parent);
            }
        }
        if (accounts == null) {
            try {
                String accs = getArguments().getString("user_accounts", null);
                accounts = new ItvList<UserAccountObject>().parseFromJSONArray(new JSONArray(accs), UserAccountObject.class);
            } catch (JSONException e) {
                ItvLog.e(TAG, e.toString());
            }
        }
    }

    private void setupIndicatorsController(View parent) {
        indicatorsHolder = parent.findViewById(R.id.login_list_indicators_holder);
        indicatorsHolder.removeAllViews();
        // No dots are shown for zero or one page; otherwise the current page's dot is marked as
        // selected.
        int size = customPagerAdapter.getCount();
        if (size <= 1) {
            return;
        }
        dots = new ImageView[size];
        for (int i = 0; i < size; i++) {
            dots[i] = new ImageView(getActivity());
            dots[i].setImageDrawable(viewpagerIndicatorNotSelected);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are raw pixels, not dp.
            params.setMargins(8, 0, 8, 0);
            indicatorsHolder.addView(dots[i], params);
        }
        dots[pager.getCurrentItem()].setImageDrawable(viewpagerIndicatorSelected);
    }

    @Override
    public void onLoginResult(ItvSession.LoginData data) {
        // Reloads the accounts after a login result so the pager reflects any change in the
        // session's list.
        getAccounts(getView());
    }

    @Override
    protected void enableChild(View v) {
        v.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public ItvSession.LoginData getLoginData(boolean wasAutoLogin) {
        Bundle args = null;
        FragmentActivity activity = getActivity();
        // Prefers fresh preferences from the hosting login activity and falls back to the fragment
        // arguments; currentUser must be set, because its id and password fill the login data.
        if (activity != null && activity instanceof SharedLogin) {
            SharedLogin loginActivity = (SharedLogin) activity;
            args = loginActivity.readStoredPrefs();
        }
        if (args == null) {
            args = getArguments();
        }
        return new ItvSession.LoginData(args.getString("server_url"),
                currentUser.getAccountId(),
                currentUser.getPassword(),
                args.getString("device_name"),
                SessionDataManager.UsernameType.ACCOUNT_ID,
                args.getBoolean("remember_me"), autoProvisionWithAccountId, subAccountsEnabled, wasAutoLogin);
    }

    @Override
    public void onPageSelected(int position) {
        // Resets every dot, then marks the selected page.
        int size = customPagerAdapter.getCount();
        for (int i = 0; i < size; i++) {
            dots[i].setImageDrawable(viewpagerIndicatorNotSelected);
        }
        dots[position].setImageDrawable(viewpagerIndicatorSelected);
    }

    @Override
    public void onItemSelected(int position) {
        // The adapter passes the account index, not the page index, so on tablets this is the
        // tapped account within its page.
        currentUser = accounts.get(position);
        login(false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected boolean shouldAutoLogin(Bundle args) {
        // On tablets "auto_login" alone is not enough: the chooser tablet flag must also be true,
        // defaulting to the resource value. Both cases need a current user.
        boolean autoLoginTablet = args.getBoolean("auto_login");
        if (autoLoginTablet && isTablet) {
            autoLoginTablet = args.getBoolean("auto_login_chooser_tablet", isTabletAutoLoginEnabled);
        }
        return currentUser != null && autoLoginTablet;
    }

    @Override
    protected void login(boolean shouldAutoLogin) {
        // Cleared before delegating so that later shouldAutoLogin checks on the same arguments
        // return false.
        getArguments().putBoolean("auto_login", false);
        super.login(shouldAutoLogin);
    }
}
