/*
 * Plain backoffice login form with server, username, password, device name and remember fields,
 * prefilled from the argument Bundle. onCreateView stores the configured default username type.
 * getLoginData later uses that type to set the username type and decide whether to try
 * auto-provisioning, so the view must exist before any login. The login button hides the keyboard
 * and runs the inherited validation. In chooser mode the login is flagged as automatic, and a
 * successful result reopens the main login dialog through the SharedLogin activity.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager.UsernameType;
import com.vallenex.android.itvfusion.R;

public class UserPassAuthFragment extends BOAuthFragment implements View.OnClickListener {
    private EditText serverEdit;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private CheckBox rememberCheck;
    private EditText deviceEdit;

    private TextView signUpText;
    private TextView forgotUsernamePasswordText;

    /**
     * Configured default username type, read once in onCreateView and sent unchanged with every
     * login.
     */
    private UsernameType type;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        type = UsernameType.getByValue(getString(R.string.default_username_type));
        View v = inflater.inflate(R.layout.login_backoffice, container, false);

        serverEdit = (EditText) v.findViewById(R.id.login_server);
        usernameEdit = (EditText) v.findViewById(R.id.login_user);
        passwordEdit = (EditText) v.findViewById(R.id.login_pass);
        rememberCheck = (CheckBox) v.findViewById(R.id.login_save);
        deviceEdit = (EditText) v.findViewById(R.id.login_device_name);
        TextView loginTitle = (TextView) v.findViewById(R.id.login_text_title);

        Bundle args = getArguments();
        String server = args.getString(LoginListener.SERVER_URL);
        String username = args.getString(LoginListener.USERNAME);
        String password = args.getString(LoginListener.PASSWORD);
        boolean rememberMe = args.getBoolean(LoginListener.REMEMBER_ME);
        String deviceName = args.getString(LoginListener.DEVICE_NAME);

        serverEdit.setText(server);
        usernameEdit.setText(username);
        // CVA and ETI_TVID usernames get an email-address keyboard.
        if (type == UsernameType.CVA || type == UsernameType.ETI_TVID) {
            usernameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        }

        signUpText = (TextView) v.findViewById(R.id.html_txt_sign_up);
        forgotUsernamePasswordText = (TextView) v.findViewById(R.id.html_txt_forgot_credentials);
        // The sign-up and credential-recovery texts are filled only when the layout has both text
        // views.
        if (signUpText != null && forgotUsernamePasswordText != null) {
            signUpText.setText(Html.fromHtml(this.getContext().getString(R.string.html_sign_up_new_account)));
            forgotUsernamePasswordText.setText(Html.fromHtml(this.getContext().getString(R.string.html_login_credentials_recover)));
        }

        passwordEdit.setText(password);
        passwordEdit.setTypeface(Typeface.DEFAULT);
        deviceEdit.setText(deviceName);
        rememberCheck.setChecked(rememberMe);

        // In chooser mode the remember box is always hidden on phones, and on tablets only when
        // tablet auto-login is enabled.
        if (isChooserLogin && (!isTablet || isTabletAutoLoginEnabled)) {
            rememberCheck.setVisibility(View.GONE);
        }

        String predefinedServer = getResources().getString(R.string.predefined_server);
        // A non-empty predefined server overrides the passed one and hides the field; the title
        // appears only if the layout gives it text.
        if (!predefinedServer.isEmpty()) {
            serverEdit.setText(predefinedServer);
            serverEdit.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(loginTitle.getText())) {
                loginTitle.setVisibility(View.VISIBLE);
            }
        }

        v.findViewById(R.id.login_button).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.login_button) {
            InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            // isChooserLogin is passed as isAuto, so chooser logins are marked automatic.
            login(isChooserLogin);
        }
    }

    @Override
    public void onLoginResult(ItvSession.LoginData data) {
        // A null result is ignored, as is any result outside chooser mode.
        if (data != null && isChooserLogin) {
            ((SharedLogin) getActivity()).showMainLoginDialog();
        }
    }

    @Override
    public ItvSession.LoginData getLoginData(boolean isAuto) {
        String server = serverEdit.getText().toString();
        String username = usernameEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        boolean remember = rememberCheck.isChecked();
        String device = deviceEdit.getText().toString();

        // Auto-provisioning is tried for every type except ACCOUNT_ID, which tries it only when
        // the resource flag is set. For example, CVA gives true, and ACCOUNT_ID with the flag off
        // gives false.
        boolean tryAutoProvision = type != UsernameType.ACCOUNT_ID || autoProvisionWithAccountId;

        return new ItvSession.LoginData(server, username, password, device, type, remember, tryAutoProvision, subAccountsEnabled, isAuto);
    }
}
