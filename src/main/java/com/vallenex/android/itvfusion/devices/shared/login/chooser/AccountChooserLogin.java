/*
 * Builds the account-chooser login screen on top of the shared login activity. When the session
 * already holds accounts it shows a chooser fragment across the full flipper width; otherwise it
 * shows the username/password fragment in a narrower, centered flipper. On account-id login
 * failures it can retry once with the primary account; otherwise it wipes stored credentials for
 * errors that are not server-side. It also stores the last logged account id encrypted in the
 * login preferences, which the chooser later reads to preselect that account.
 */
package com.vallenex.android.itvfusion.devices.shared.login.chooser;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.login.AuthFragment;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.itvfusion.devices.shared.login.UserPassAuthFragment;
import com.vallenex.android.utils.CryptoUtils;
import com.vallenex.android.utils.ItvLog;

public class AccountChooserLogin extends SharedLogin {

    /**
     * Argument key that marks a chooser fragment as newly created rather than restored from the
     * back stack; the fragment resets it to false once read.
     */
    public static final String NOT_POP_FROM_BACK_STACK = "NOT_POP_FROM_BACK_STACK";
    private final String TAG = getClass().getSimpleName();
    /**
     * Used both as the login-preferences key for the encrypted last account id and as the bundle
     * key handed to the chooser.
     */
    public static final String LAST_LOGGED_USER = "lastSuccessfulLogin";
    /**
     * Read from a resource in onCreate; it is the default for the chooser's tablet auto-login flag
     * when the intent carries none.
     */
    boolean isTabletAutoLoginEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        isTabletAutoLoginEnabled = getResources().getBoolean(R.bool.auto_login_tablet);
        boolean isSwithingAccounts = getIntent().getBooleanExtra("SWITCHING_ACCOUNTS", false);
        boolean isCredClearReq = getLoginPreferences().contains("CVA_CLEAR_CREDENTIALS")
                && getLoginPreferences().getString("CVA_CLEAR_CREDENTIALS", "NO").equals("YES");
        // Credentials are wiped only when the stored clear flag is "YES" and the activity was not
        // opened to switch accounts, so a switch keeps the saved accounts.
        if (!isSwithingAccounts && isCredClearReq) {
            this.accounts = null;
            // clearCredentials reads session, so it must exist before the wipe; doing this before
            // super.onCreate means the parent's setup starts from the cleared state.
            if (this.session == null) {
                this.session = ItvSession.getInstance();
            }
            clearCredentials(true);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void showRSLoginDialog(String server, String deviceId, boolean showOnlyAddress) {
        // Collapses the flipper to its narrow width before the server-address dialog is shown.
        expandFlipper(false);
        super.showRSLoginDialog(server, deviceId, showOnlyAddress);
    }

    @Override
    protected AuthFragment getBOLoginFragment() {
        AuthFragment authFragment;
        Bundle args = readStoredPrefs();
        // Any stored account selects the chooser, and the flag tells that fragment it is a fresh
        // start, so it may preselect the last user and auto-login.
        if (session.getUsers().getAccounts() != null && session.getUsers().getAccounts().size() > 0) {
            expandFlipper(true);
            authFragment = new ChooserAuthFragment();
            args.putBoolean(NOT_POP_FROM_BACK_STACK, true);
        } else {
            expandFlipper(false);
            authFragment = new UserPassAuthFragment();
        }
        authFragment.setArguments(args);
        return authFragment;
    }

    private RelativeLayout.LayoutParams getLayoutParams(int width) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.login_itv_logo);
        params.addRule(RelativeLayout.ABOVE, R.id.login_device_id);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        return params;
    }

    /**
     * Only acts on tablets with a flipper in the layout: expanded means full width, otherwise 360
     * dp converted to pixels, e.g. density 2.0 gives 720 px. The rules keep it between the logo
     * and the device id.
     */
    private void expandFlipper(boolean shouldExpand) {
        FrameLayout flipper = findViewById(R.id.login_flipper);
        int width = (int) (getResources().getDisplayMetrics().density * 360);
        if (flipper != null && isTablet) {
            flipper.setLayoutParams(getLayoutParams(shouldExpand ? RelativeLayout.LayoutParams.MATCH_PARENT : width));
        }
    }

    @Override
    protected void closeRSRetryWarning() {
        super.closeRSRetryWarning();
        // The username/password fragment goes back to the main login dialog; any other fragment,
        // i.e. the chooser, gets the full-width flipper again.
        Fragment current = getCurrentFragment();
        if (current instanceof UserPassAuthFragment) {
            showMainLoginDialog();
        } else {
            expandFlipper(true);
        }
    }


    @SuppressWarnings("ConstantConditions")
    private void clearCredentials(boolean backoffice) {
        if (session != null && session.getUsers() != null)
            session.getUsers().wipeAccounts();
        clearUsernameAndPassword(backoffice);
    }

    @Override
    public Bundle readStoredPrefs() {
        Bundle prefsMap = super.readStoredPrefs();
        SharedPreferences prefs = getLoginPreferences();
        // The last account id is decrypted with the users' secret; it stays null if nothing was
        // stored.
        prefsMap.putString(LAST_LOGGED_USER, CryptoUtils.getString(session.getUsers().getSecret(), prefs, LAST_LOGGED_USER, null));
        prefsMap.putBoolean("auto_login_chooser_tablet", getIntent().getBooleanExtra("auto_login_chooser_tablet", isTabletAutoLoginEnabled));
        // Overwrites the extra after reading it, so only the first call sees the original value
        // and later calls, such as the chooser's getLoginData, get false.
        getIntent().putExtra("auto_login_chooser_tablet", false);
        return prefsMap;
    }

    @Override
    protected void saveLogin(@Nullable UserAccountObject user, String type, String userId, String customId, String ipAddress, boolean rememberMe, boolean autoProv, String password) {
        super.saveLogin(user, type, userId, customId, ipAddress, rememberMe, autoProv, password);
        UsersDataManager dataManager = session.getUsers();
        // The last account id is saved only for a user with a non-empty id, encrypted with the
        // same secret readStoredPrefs uses to read it.
        if (user != null && !TextUtils.isEmpty(user.getAccountId())) {
            SharedPreferences.Editor editor = getLoginPreferences().edit();
            CryptoUtils.putString(dataManager.getSecret(), editor, LAST_LOGGED_USER, user.getAccountId());
            editor.apply();
        }

        if (dataManager.areAccountsAvailable())
            accounts = new ItvList<>(dataManager.getAccounts());
    }

    @Override
    protected void onLoginFailed(int resId, ItvSession.LoginData data) {
        // Fallback is tried only for account-id logins, only when accounts are known, and only for
        // credential errors; if a retry starts, the failure is not processed further.
        if (data != null && data.type == SessionDataManager.UsernameType.ACCOUNT_ID) {
            if (session.getUsers().areAccountsAvailable() && accounts != null) {
                if (isErrorRequiringClearCredentials(resId)) {
                    ItvLog.v(TAG + "SubAccount", "Failed to login " + getString(resId) + " Failed user : " + data.username);
                    if (tryFallbackLoginToMainAcc(data))
                        return;
                }
            }
        }
        // Captured before the parent handles the failure, so the check below uses the fragment
        // that was showing when the login failed.
        Fragment current = getCurrentFragment();
        if (isErrorRequiringClearCredentials(resId)) {
            clearCredentials(true);
        }
        super.onLoginFailed(resId, data);
        // After a credential error the chooser is replaced by the main login dialog, because the
        // stored accounts were just wiped.
        if (!(current instanceof UserPassAuthFragment) && isErrorRequiringClearCredentials(resId)) {
            showMainLoginDialog();
        }
    }

    /**
     * Returns true only if the resource flag allows it, the failed user is found and is not
     * primary, and the accounts list holds a primary account; the first primary found is used.
     */
    private boolean tryFallbackLoginToMainAcc(ItvSession.LoginData data) {
        UserAccountObject user = session.getUsers().getCurrentAccount(data.username);
        if (getResources().getBoolean(R.bool.support_fallback_to_main_acc)) {
            if (user != null && !user.isPrimaryAcc()) {
                for (UserAccountObject acc : accounts) {
                    if (acc.isPrimaryAcc()) {
                        loginWithPrimaryAcc(data, acc);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void loginWithPrimaryAcc(ItvSession.LoginData data, UserAccountObject primaryAcc) {
        ItvLog.v(TAG + "SUB_ACC", "Attempt to login with primary account : " + primaryAcc.getAccountId());
        // The address is rebuilt from host, port and https flag, and every other login setting is
        // copied from the failed attempt; the retry is marked as not automatic.
        String address = ItvEdgeManager.makeAddress(data.address, data.port, data.https);
        edgeLogin(new ItvSession.LoginData(address, primaryAcc.getAccountId(), primaryAcc.getPassword(), data.device, data.type, data.remember, data.autoProvision, data.subAccountsEnabled, false));
    }

    /**
     * A null value removes the key from SharedPreferences. The username is removed only for
     * back-office logins, and resetting the clear flag to "NO" stops onCreate from wiping again.
     */
    private void clearUsernameAndPassword(boolean backoffice) {
        SharedPreferences prefs = getLoginPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        if (backoffice)
            editor.putString("USERNAME", null);
        editor.putString("PASSWORD", null);
        editor.putString("CVA_CLEAR_CREDENTIALS", "NO");
        editor.putString(LAST_LOGGED_USER, null);
        editor.apply();
    }

    private Fragment getCurrentFragment() {
        FragmentManager manager = getSupportFragmentManager();
        return manager.findFragmentById(R.id.login_flipper);
    }

    /**
     * Returns true for every error except the four server-side ones, which keep the stored
     * credentials.
     */
    private boolean isErrorRequiringClearCredentials(int resErrorMsgId) {
        return resErrorMsgId != R.string.server_unreachable
                && resErrorMsgId != R.string.critical_server_error
                && resErrorMsgId != R.string.app_force_update_error_message
                && resErrorMsgId != R.string.generic_server_error;
    }

}
