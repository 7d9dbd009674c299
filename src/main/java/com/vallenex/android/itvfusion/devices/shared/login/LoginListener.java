/*
 * Keys for the argument Bundle that the login fragments read, plus the callbacks the SharedLogin
 * activity uses to pull login data, report a result and lock or unlock the form.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import com.vallenex.android.ItvSession;

public interface LoginListener {
    String SERVER_URL = "server_url";
    String USER_ACCOUNTS = "user_accounts";
    String USERNAME = "username";
    String PASSWORD = "password";
    String DEVICE_NAME = "device_name";
    String REMEMBER_ME = "remember_me";

    String AUTO_LOGIN = "auto_login";
    String AUTO_LOGIN_ACC_CHOOSER_TABLET = "auto_login_chooser_tablet";

    ItvSession.LoginData getLoginData(boolean isAuto);

    void onLoginResult(ItvSession.LoginData data);

    void setEnabled(boolean enabled);
}
