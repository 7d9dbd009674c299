/*
 * Checks the backoffice login data built by the subclass's getLoginData and hands it to the
 * SharedLogin activity's edgeLogin. If a field is missing, it shows a dismissable alert for the
 * first missing field instead. Auto-login happens only once per argument Bundle, and only when
 * server, username and password were all passed.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager.UsernameType;
import com.vallenex.android.itvfusion.R;

public abstract class BOAuthFragment extends AuthFragment {
    @Override
    protected void login(boolean isAuto) {
        ItvSession.LoginData data = getLoginData(isAuto);
        // Checks run in the order server, username, password, and only the first empty field is
        // reported.
        if (TextUtils.isEmpty(data.address)) {
            showServerEmptyError();
        } else if (TextUtils.isEmpty(data.username)) {
            showUsernameError();
        } else if (TextUtils.isEmpty(data.password)) {
            showPasswordError();
        } else {
            SharedLogin act = (SharedLogin) getActivity();
            act.edgeLogin(data);
        }
    }

    private void showServerEmptyError() {
        showError(R.string.login_alert_server_not_provided_msg);
    }

    private void showUsernameError() {
        UsernameType type = UsernameType.getByValue(getResources().getString(R.string.default_username_type));
        // Any configured default type other than UNDEFINED gets the external-account message;
        // UNDEFINED gets the account-id message.
        showError(type != UsernameType.UNDEFINED ? R.string.login_alert_ext_acc_not_provided_msg : R.string.login_alert_account_id_not_provided_msg);
    }

    private void showPasswordError() {
        showError(R.string.login_alert_password_not_provided_msg);
    }

    private void showError(int message) {
        new AlertDialog.Builder(getContext()).setTitle(R.string.information).setMessage(message).setPositiveButton(R.string.dismiss, null).show();
    }

    @Override
    protected boolean shouldAutoLogin(Bundle args) {
        boolean autoLogin = args.getBoolean(LoginListener.AUTO_LOGIN);
        // Clears the flag in the shared Bundle so a later onStart does not log in again.
        args.putBoolean(LoginListener.AUTO_LOGIN, false);

        String serverUrl = args.getString(LoginListener.SERVER_URL, "");
        String username = args.getString(LoginListener.USERNAME, "");
        String password = args.getString(LoginListener.PASSWORD, "");

        return autoLogin && !serverUrl.isEmpty() && !username.isEmpty() && !password.isEmpty();
    }
}
