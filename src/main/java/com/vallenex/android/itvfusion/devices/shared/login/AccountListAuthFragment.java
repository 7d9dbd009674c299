/*
 * Shows a backoffice login form where the user field can step through a list of sub-accounts,
 * passed in as JSON, using left and right arrows. onCreateView reads resource flags and the
 * argument Bundle, parses the account list and fills the fields. Arrow clicks call showUser, which
 * swaps the user, password and remember box to the neighbouring account. The arrows stay visible
 * only while the server field equals the server the accounts were given for; onTextChanged checks
 * this on every edit through setArrowsVisibility. At login, getLoginData maps a typed display name
 * back to that account's id when it matches a listed account.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager.UsernameType;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONArray;
import org.json.JSONException;

public class AccountListAuthFragment extends BOAuthFragment implements View.OnClickListener, LoginListener, TextWatcher {
    private static final String TAG = "AccountListAuthFragment";

    private EditText server;
    private EditText user;
    private EditText pass;
    private EditText device;
    private CheckBox remember;

    /**
     * Parsed from the USER_ACCOUNTS argument; stays null when that argument is absent or is not
     * valid JSON. current is the account last shown, first looked up by display name.
     */
    private ItvList<UserAccountObject> accounts = null;
    private UserAccountObject current = null;
    private View leftArrow;
    private View rightArrow;

    /**
     * Credentials passed in the arguments; when per-account passwords are off, showUser restores
     * mPassword only for the account named mUsername.
     */
    private String mUsername;
    private String mPassword;
    private boolean defaultRememberPassword;
    private boolean rememberEachPassword;
    private boolean forceUsernameTypeUndefined;
    /**
     * Server URL that the account list belongs to; the arrows are shown only while the server
     * field text equals it exactly.
     */
    private String serverForSubAccounts;
    /**
     * Last value applied by setArrowsVisibility, so the arrow views are only touched when the
     * match state actually changes.
     */
    private boolean serverWasMatching;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        defaultRememberPassword = getResources().getBoolean(R.bool.save_login_password);
        rememberEachPassword = getResources().getBoolean(R.bool.save_each_password);
        forceUsernameTypeUndefined = getResources().getBoolean(R.bool.force_username_type_undefined);
        UsernameType defaultUsernameType = UsernameType.getByValue(getString(R.string.default_username_type));

        // Reset on each view creation so that the setArrowsVisibility(true) call below acts on the
        // freshly inflated arrows.
        serverWasMatching = false;

        View v = inflater.inflate(R.layout.login_account, container, false);

        leftArrow = v.findViewById(R.id.user_arrow_left);
        rightArrow = v.findViewById(R.id.user_arrow_right);
        server = (EditText) v.findViewById(R.id.login_server);
        user = (EditText) v.findViewById(R.id.login_user);
        pass = (EditText) v.findViewById(R.id.login_pass);
        device = (EditText) v.findViewById(R.id.login_device_name);
        remember = (CheckBox) v.findViewById(R.id.login_save);

        // If login is CVA, require to just enter the PIN in the password field
        if (UsernameType.getByValue(getString(R.string.default_username_type)) == UsernameType.CVA) {
            pass.setHint(getResources().getString(R.string.cva_login_pin_hint));
        }

        // Arguments must be set before the view is created; missing string keys fall back to empty
        // strings.
        Bundle args = getArguments();
        serverForSubAccounts = args.getString(LoginListener.SERVER_URL, "");
        mUsername = args.getString(LoginListener.USERNAME, "");
        mPassword = args.getString(LoginListener.PASSWORD, "");

        String deviceName = args.getString(LoginListener.DEVICE_NAME, "");
        boolean rememberMe = args.getBoolean(LoginListener.REMEMBER_ME);
        String userAccounts = args.getString(LoginListener.USER_ACCOUNTS, null);
        if (userAccounts != null) {
            try {
                accounts = new ItvList<UserAccountObject>().parseFromJSONArray(new JSONArray(userAccounts), UserAccountObject.class);
                // Preselects the account whose display name equals the passed username, or null if
                // none matches.
                current = findUserByName(mUsername);
            } catch (JSONException e) {
                ItvLog.e(TAG, e.toString());
            }
        }

        // The listener is attached before setText, so filling the field already runs onTextChanged
        // against serverForSubAccounts.
        server.addTextChangedListener(this);
        server.setText(serverForSubAccounts);
        String predefinedServer = getString(R.string.predefined_server);
        // A non-empty predefined server replaces the passed one and hides the field so it cannot
        // be edited.
        if (!predefinedServer.isEmpty()) {
            server.setText(predefinedServer);
            server.setVisibility(View.GONE);
        }
        // Forces the matching state after the programmatic edits, so the arrows follow only the
        // account count until the user edits the server field.
        setArrowsVisibility(true);

        user.setText(mUsername);
        // With CVA the passed username stays fixed and cannot be edited.
        if (defaultUsernameType == UsernameType.CVA) {
            user.setEnabled(false);
        }
        pass.setText(mPassword);
        device.setText(deviceName);
        remember.setChecked(rememberMe);

        v.findViewById(R.id.login_button).setOnClickListener(this);
        return v;
    }

    private void setArrowsVisibility(boolean isMatching) {
        if (isMatching != serverWasMatching) {
            if (isMatching) {
                // A null list also shows the arrows; onClick then ignores arrow clicks because it
                // treats the size as 0.
                if (accounts == null || accounts.size() > 1) {
                    leftArrow.setVisibility(View.VISIBLE);
                    rightArrow.setVisibility(View.VISIBLE);

                    leftArrow.setOnClickListener(this);
                    rightArrow.setOnClickListener(this);
                } else {
                    leftArrow.setVisibility(View.GONE);
                    rightArrow.setVisibility(View.GONE);
                }
            } else {
                leftArrow.setVisibility(View.GONE);
                rightArrow.setVisibility(View.GONE);
            }
            serverWasMatching = isMatching;
        }
    }

    @Override
    public ItvSession.LoginData getLoginData(boolean isAuto) {
        // Looks up the typed text as a display name; on a match the account's id is sent instead
        // of what was typed.
        final String name = user.getText().toString();
        UserAccountObject userAccount = findUserByName(name);
        String username;
        UsernameType type;

        if (userAccount != null) {
            username = userAccount.getAccountId();
            // When forceUsernameTypeUndefined is set, the account id is sent without marking it as
            // ACCOUNT_ID.
            type = forceUsernameTypeUndefined ? UsernameType.UNDEFINED : UsernameType.ACCOUNT_ID;
        } else {
            username = name;
            type = UsernameType.UNDEFINED;
        }

        return new ItvSession.LoginData(
                server.getText().toString(),
                username,
                pass.getText().toString(),
                device.getText().toString(),
                type,
                remember.isChecked(),
                autoProvisionWithAccountId, true, isAuto
                );
    }

    @Override
    public void onClick(View view) {
        // The index is -1 when current is null or not in the list. With size 3, right moves -1 to
        // (0+3)%3 = 0, and left moves 0 to (-1+3)%3 = 2; adding size keeps the left step
        // non-negative.
        int size = accounts != null ? accounts.size() : 0;
        int current = accounts != null ? accounts.indexOf(this.current) : -1;
        switch (view.getId()) {
            case R.id.user_arrow_left:
                if (size == 0) break;
                current = ((current - 1) + size) % size;
                showUser(accounts.get(current));
                break;
            case R.id.user_arrow_right:
                if (size == 0) break;
                current = ((current + 1) + size) % size;
                showUser(accounts.get(current));
                break;
            case R.id.login_button:
                // Hides the soft keyboard from the button's window, then validates and logs in
                // through the inherited login.
                InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                login(false);
                break;
        }
    }

    /**
     * Shows an account in the form and makes it current, so the next arrow click steps from it.
     */
    private void showUser(UserAccountObject user) {
        current = user;
        String username = user.getName();
        String password = user.getUserEnteredPassword();
        Boolean remember = user.getPasswordSavePreference();
        this.user.setText(username);
        // Per-account mode restores the account's saved password and its saved remember choice,
        // falling back to the resource default when the choice is null. Otherwise only the
        // originally passed user gets the passed password, and every other account starts blank.
        if (rememberEachPassword) {
            this.remember.setChecked(remember != null ? remember : defaultRememberPassword);
            pass.setText(password);
        } else {
            if (username.equals(mUsername)) {
                pass.setText(mPassword);
            } else {
                pass.setText("");
            }
        }
    }

    /**
     * Linear scan returning the first account whose name equals name exactly, case included;
     * returns null when no list was parsed or nothing matches.
     */
    private UserAccountObject findUserByName(String name) {
        if (accounts == null) {
            return null;
        }
        for (UserAccountObject userAccount : accounts) {
            if (userAccount.getName().equals(name)) {
                return userAccount;
            }
        }
        return null;
    }

    @Override
    public void onLoginResult(ItvSession.LoginData data) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit of the server field, including programmatic setText calls.
        String serverText = s.toString();
        setArrowsVisibility(serverText.equals(serverForSubAccounts));
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
