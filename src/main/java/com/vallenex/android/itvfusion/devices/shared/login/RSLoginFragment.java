/*
 * Collects an RS username and password and passes them to the SharedLogin activity's rsLogin, or
 * lets the user skip straight to the main activity. Values passed in the arguments prefill the
 * form. AuthFragment's onStart logs in automatically once, when AUTO_LOGIN was set and both values
 * were passed. No LoginData is built here, because these credentials go through rsLogin instead.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.vallenex.android.ItvSession;
import com.vallenex.android.itvfusion.R;

public class RSLoginFragment extends AuthFragment implements LoginListener, View.OnClickListener {
    private EditText user;
    private EditText password;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login_rs, container, false);
        password = (EditText) v.findViewById(R.id.login_rs_pass);
        Bundle args = getArguments();
        String username = args.getString(LoginListener.USERNAME, "");
        String pass = args.getString(LoginListener.PASSWORD, "");
        user = (EditText) v.findViewById(R.id.login_rs_user);
        // A passed username is shown read-only, so only the password can be changed.
        if (!TextUtils.isEmpty(username)) {
            user.setText(username);
            user.setEnabled(false);
        }
        password.setText(pass);
        v.findViewById(R.id.login_rs_okbutton).setOnClickListener(this);
        v.findViewById(R.id.login_rs_skipbutton).setOnClickListener(this);
        return v;
    }

    @Override
    protected void login(boolean isAuto) {
        String pass = password.getText().toString();
        String usr = user.getText().toString();
        // Both fields are required; if either is empty an error dialog is shown and nothing is
        // sent. isAuto is not used here.
        if (pass.isEmpty() || usr.isEmpty()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.error).setMessage(R.string.enter_rs_info)
                    .setPositiveButton(R.string.ok, null).create().show();
        } else {
            ((SharedLogin) getActivity()).rsLogin(usr, pass);
        }
    }

    @Override
    protected boolean shouldAutoLogin(Bundle args) {
        // AUTO_LOGIN is cleared once read, so only the first onStart auto-logs in while both
        // values are present.
        boolean autoLogin = args.getBoolean(AUTO_LOGIN);
        args.putBoolean(AUTO_LOGIN, false);

        String password = args.getString(LoginListener.PASSWORD, "");
        String username = args.getString(LoginListener.USERNAME, "");

        return autoLogin && !password.isEmpty() && !username.isEmpty();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_rs_okbutton:
                login(false);
                break;
            // Skip opens the main activity without any RS login.
            case R.id.login_rs_skipbutton:
                ((SharedLogin) getActivity()).startMainActivity();
                break;
        }
    }

    @Override
    public ItvSession.LoginData getLoginData(boolean isAuto) {
        // Callers receive null from this fragment.
        return null;
    }

    @Override
    public void onLoginResult(ItvSession.LoginData data) {
    }
}
