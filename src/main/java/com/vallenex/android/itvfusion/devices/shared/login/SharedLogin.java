/*
 * Runs the login screen: it restores stored server, user and remote scheduler settings, shows a
 * login fragment, logs in to the backend and then opens the tablet or phone main activity.
 * onCreate reads resource flags and the session's secret, restores the logo and the cached remote
 * scheduler credentials, and shows either an account list fragment or a username and password
 * fragment. Those fragments register a LoginListener, which is disabled while a login runs or
 * while the device is offline. edgeLogin runs session.login asynchronously and saves encrypted
 * preferences on success. It then stops (accounts-only login), shows a no-features fragment, asks
 * for a remote scheduler login handled by RSLoginTask, or starts the main activity.
 */
package com.vallenex.android.itvfusion.devices.shared.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.ConnectionListener;
import com.vallenex.android.itvfusion.devices.shared.RotationPropertyChangeListener;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.remotescheduler.RemoteScheduler;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.utils.CryptoUtils;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.async.Promise;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives connectivity callbacks through onConnectionChanged and rotation setting callbacks
 * through onSystemRotationPropertyChanged.
 */
public class SharedLogin extends AppCompatActivity implements ConnectionListener, RotationPropertyChangeListener {
	private static final String TAG = SharedLogin.class.getSimpleName();

	/**
	 * Public key in the login preferences. It is set to "YES" after a successful login when the
	 * user did not choose to be remembered and the login chooser is enabled.
	 */
	public static final String CHOOSER_LOGOUT_CLEAR_CREDENTIALS = "CVA_CLEAR_CREDENTIALS";

	/**
	 * showRSLoginDialog compares this with session.getRsLoginFailedCode(). An equal code shows
	 * RSLoginFragment, and any other code shows RSFailedFragment.
	 */
	private static final int RS_OLD_FAILED_RESPONSE_CODE = 410;
	
	/**
	 * Cached remote scheduler credentials. restorePreferences decrypts them with "" as the
	 * default, and saveRSUsernamePassword replaces them. rsUsername prefills the remote scheduler
	 * dialog when the server data has no userName.
	 */
	private String rsUsername;
	private String rsPassword;

	protected boolean isLoginChooserEnabled;

	/**
	 * Null until a fragment calls setLoginListener.
	 */
	private LoginListener mLoginListener;
	protected ItvSession session;

	/**
	 * When true and the account is known, the password is kept on the UserAccountObject instead of
	 * in the PASSWORD preference.
	 */
	private boolean saveEachPassword;
	/**
	 * Default for the SAVE_PASSWORD preference. It is also written back when credentials are
	 * invalidated.
	 */
	private boolean defaultSavePassword;

	/**
	 * Key passed to every CryptoUtils read and write of the login preferences, so it must be set
	 * before any of them run.
	 */
	private String secret;

	protected boolean isTablet;

	private Bitmap loginLogo;

	/**
	 * Non-null only when sub-accounts are supported and the session reports accounts. It picks the
	 * login fragment type and maps saved account ids to names.
	 */
	protected ItvList<UserAccountObject> accounts;

	/**
	 * Set from the error's additional info on a force-update error, before onLoginFailed runs, so
	 * showError can use it for the Update button.
	 */
	private String loginRestrictedUpdateUrl;
	private AlertDialog alertNoInternetConnection;

	/**
	 * Preference file names. getLoginClassName picks one of them by device class, so tablets and
	 * phones keep separate login data.
	 */
	private static final String TABLET_LOGIN = "com.vallenex.android.itvfusion.devices.tablets.Login";
	private static final String PHONE_LOGIN = "com.vallenex.android.itvfusion.devices.phones.Login";
	/**
	 * Every login dialog is built from this context.
	 */
	private Context mThemedContext = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ItvFusionApp.cleanup();

		Resources res = getResources();
		isLoginChooserEnabled = getResources().getBoolean(R.bool.login_chooser_enabled);
		saveEachPassword = res.getBoolean(R.bool.save_each_password);
		defaultSavePassword = res.getBoolean(R.bool.save_login_password);
		session = ItvSession.getInstance();
		isTablet = res.getBoolean(R.bool.tablet);
		// Read before restorePreferences and showMainLoginDialog, which both decrypt values with
		// it.
		secret = ItvSession.getInstance().getUsers().getSecret();
		// getLoginClassName reads LayoutUtils.isTablet(), and this call comes before the first
		// access to the login preferences.
		LayoutUtils.initialize(this, res.getDisplayMetrics(), isTablet);
		RemoteScheduler.release();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		setContentView(R.layout.login);
		// Accounts load only when both the resource flag and the session allow it. Otherwise
		// accounts stays null and the username and password fragment is used.
		boolean showAccounts = res.getBoolean(R.bool.support_subaccounts);
		if (showAccounts) {
			if (session.getUsers().areAccountsAvailable()) {
				accounts = session.getUsers().getAccounts();
			}
		}
		// Loads the logo bitmap and the cached remote scheduler credentials. It must run before
		// the logo check below.
		restorePreferences();
		if (loginLogo != null) {
			ImageView loginImageView = findViewById(R.id.login_itv_logo);
			loginImageView.setImageBitmap(loginLogo);
		}
		// DEVICE_ID is written after a successful login. On a first run it is null and the label
		// keeps its layout text.
		setDeviceId(getLoginPreferences().getString("DEVICE_ID", null));
		showMainLoginDialog();
		// MESSAGE_ID carries a string resource id, and 0 means there is no error to show.
		int messageId = getIntent().getIntExtra("MESSAGE_ID", 0);
		if (messageId != 0) {
			showError(messageId);
		}
		// Built after the content is set. onResume, which follows onCreate, may show this dialog
		// when the device is offline.
		initAlertDialogNoInternetConnection();
 	}

	@Override
	protected void onStart() {
		// The orientation is applied before super.onStart, so the activity starts with the
		// configured rotation.
		AppUtils.setOrientation(getContentResolver(), this);
		super.onStart();
	}

	private void initAlertDialogNoInternetConnection() {
		alertNoInternetConnection = new AlertDialog.Builder(getThemedContext())
				.setTitle(R.string.connectivity_problem)
				.setMessage(R.string.connectivity_problem_message)
				.setPositiveButton(R.string.ok, null)
				.create();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The result is ignored. Only the offline case has an effect, through
		// onConnectionChanged(false).
		isConnectedToInternet();
	}

	/**
	 * Reports only the offline state to onConnectionChanged. When the device is online it returns
	 * true without re-enabling the listener.
	 */
	private boolean isConnectedToInternet() {
		if (!AppUtils.isConnectedOrConnectingToInternet(this)) {
			onConnectionChanged(false);
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		((ItvFusionApp)getApplication()).releaseWakeLock();
	}

	/**
	 * A null id leaves the label unchanged. Otherwise the label reads as the localized prefix, a
	 * space and the id.
	 */
	private void setDeviceId(String deviceId) {
		if (deviceId != null) {
			String value = getString(R.string.login_device_id) + " " + deviceId;
			TextView deviceIdView = findViewById(R.id.login_device_id);
			deviceIdView.setText(value);
		}
	}

	private void displayFragment(Fragment fragment) {
		displayFragment(fragment, false);
	}

	private void displayFragment(Fragment fragment, boolean addToBackStack) {
		getTransaction(fragment, addToBackStack).commit();
	}

	/**
	 * Replaces whatever is in login_flipper. When the fragment goes on the back stack, its entry
	 * is named after the fragment class, so popBackStackImmediate can return to the previous
	 * fragment.
	 */
	private FragmentTransaction getTransaction(Fragment fragment, boolean addToBackStack) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.login_flipper, fragment);
		if (addToBackStack) {
			transaction.addToBackStack(fragment.getClass().getName());
		}
		return transaction;
	}

	/**
	 * Added to the back stack, so back returns to the login fragment.
	 */
	private void showNoFeaturesEnabled() {
		displayFragment(new NoFeaturesFragment(), true);
	}

	/**
	 * The fragments read their arguments under the keys "username", "password" and "auto_login".
	 * The session's last failed remote scheduler code chooses which fragment is shown.
	 */
	protected void showRSLoginDialog(String username, String password, boolean autoLogin) {
		Bundle args = new Bundle();
		args.putString("username", username);
		args.putString("password", password);
		args.putBoolean("auto_login", autoLogin);
		Fragment fragment = null;

		if (session.getRsLoginFailedCode() == RS_OLD_FAILED_RESPONSE_CODE) {
			fragment = new RSLoginFragment();
		} else {
			fragment = new RSFailedFragment();
		}
		fragment.setArguments(args);

		displayFragment(fragment, true);
	}

	/**
	 * Arguments come from readStoredPrefs. When accounts are loaded, the account list fragment is
	 * used, and otherwise the plain username and password fragment.
	 */
	protected AuthFragment getBOLoginFragment() {
		Bundle args = readStoredPrefs();
		AuthFragment authFragment;
		if (accounts != null) {
			authFragment = new AccountListAuthFragment();
		} else {
			authFragment = new UserPassAuthFragment();
		}
		authFragment.setArguments(args);
		return authFragment;
	}

	/**
	 * Not added to the back stack, so it is the root that closeRSRetryWarning returns to.
	 */
	protected void showMainLoginDialog() {
		displayFragment(getBOLoginFragment());
	}

	protected SharedPreferences getLoginPreferences() {
		return getSharedPreferences(getLoginClassName(), MODE_PRIVATE);
	}

	/**
	 * Updates the cached fields and the encrypted preferences together, so later dialogs and later
	 * launches see the same values.
	 */
	private void saveRSUsernamePassword(String username, String password) {
		rsUsername = username;
		rsPassword = password;
		SharedPreferences.Editor editor = getLoginPreferences().edit();
		CryptoUtils.putString(secret, editor, "REMOTE_SCHEDULER_USERNAME", rsUsername);
		CryptoUtils.putString(secret, editor, "REMOTE_SCHEDULER_PASSWORD", rsPassword);
		editor.apply();
	}

	/**
	 * Disables the listener so no second login starts, then opens the main activity for the device
	 * class. NFC extras are forwarded only when the launch customer equals the session's customer
	 * id; otherwise a "media" bundle, if present, is forwarded. For example, an NFC customer id
	 * that differs from the session's customer is dropped, and only "media" is considered.
	 * finish() stops back from returning to the login screen.
	 */
	void startMainActivity() {
		ItvLog.i(TAG, "Login successful");
		if (mLoginListener != null) {
			mLoginListener.setEnabled(false);
		}
		Class<?> nextClass = (isTablet) ? MainActivity.class :
				com.vallenex.android.itvfusion.devices.phones.MainActivity.class;
		Intent intent = new Intent(this, nextClass);
		Intent launchIntent = getIntent();
		String customerId = launchIntent.getStringExtra("NFC_CUSTOMER");
		if (customerId != null && customerId.equals(session.getSessionData().getCustomerId())) {
			 intent.putExtra("NFC_CUSTOMER", customerId);
			 intent.putExtra("NFC_URI", getIntent().getStringExtra("NFC_URI"));
			 intent.putExtra("NFC_POSITION", getIntent().getStringExtra("NFC_POSITION"));
		} else if (launchIntent.hasExtra("media")) {
			intent.putExtra("media", launchIntent.getBundleExtra("media"));
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Drops the accounts in memory and in the session users, then saves the login with no username
	 * or password. The server, port, https and device name are kept, and SAVE_PASSWORD goes back
	 * to its default. The rebuilt dialog is the username and password fragment, because accounts
	 * is now null.
	 */
	private void invalidateLoginPreferences(ItvSession.LoginData loginData) {
		accounts = null;
		session.getUsers().wipeAccounts();
		saveLogin(null, null, null, loginData.address, loginData.port, loginData.https,
				defaultSavePassword, loginData.device);
		showMainLoginDialog();
	}

	private void restorePreferences() {
		// The logo file name comes from the default shared preferences, not from the login
		// preferences.
		String fileName = PreferenceManager.getDefaultSharedPreferences(this).
				getString("LOGIN_LOGO_FILE", null);
		if (fileName != null) {
			ItvLog.i(TAG, "operator logo found in files: " + fileName);
			InputStream is = null;
			try {
				// Branding falls back to the internal cache when there is no external one.
				File cacheDir = getExternalCacheDir();
				is = new FileInputStream(new File(cacheDir != null ? cacheDir : getCacheDir(), fileName));
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes as if the file were at the default density of 160 dpi and scales it to
				// the screen. On a 320 dpi screen the logo is drawn at twice its pixel size.
				options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
				options.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
				options.inScaled = true;
				// decodeStream returns null for data it cannot decode. The logo then stays null
				// and onCreate keeps the layout image.
				loginLogo = BitmapFactory.decodeStream(is, null, options);
				ItvLog.d(TAG, "Login screen logo found");
			} catch (IOException ex) {
				// A missing file raises FileNotFoundException, which is an IOException, so it is
				// only logged.
				ItvLog.w(TAG, ex.toString());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception ignored) {
					}
				}
			}
		} else {
			ItvLog.i(TAG, "operator logo not found in files");
		}

		// Empty defaults mean the remote scheduler dialog opens blank when nothing was stored.
		SharedPreferences prefs = getLoginPreferences();
		rsUsername = CryptoUtils.getString(secret, prefs, "REMOTE_SCHEDULER_USERNAME", "");
		rsPassword = CryptoUtils.getString(secret, prefs, "REMOTE_SCHEDULER_PASSWORD", "");
	}

	/**
	 * Builds the login fragment arguments from the stored preferences. The address comes from
	 * predefined_server if it is set, else it is built from the saved address, port and https,
	 * else it is suggested_server. Auto login is on only when LOGGED_IN is exactly "YES".
	 */
	public Bundle readStoredPrefs() {
		SharedPreferences prefs = getLoginPreferences();

		String savedAddress = CryptoUtils.getString(secret, prefs, "SERVER_ADDRESS", "");
		String port = CryptoUtils.getString(secret, prefs, "SERVER_PORT", "");
		String savedUsername = CryptoUtils.getString(secret, prefs, "USERNAME", "");
		// USERNAME may hold an account id. If an account whose id is 42 is named main, a stored
		// "42" becomes "main", and an id with no match is passed through unchanged.
		String username = getUserForAccountId(savedUsername);
		String savedPassword;

		if (saveEachPassword) {
			UserAccountObject uao = getUserAccountObject(username);
			savedPassword = ((uao != null) ? uao.getUserEnteredPassword() : "");
		}
		else {
			savedPassword = "";
		}

		// An empty per-account password falls back to the shared PASSWORD preference, so both
		// storage modes can fill the field.
		if (TextUtils.isEmpty(savedPassword)) {
			savedPassword = CryptoUtils.getString(secret, prefs, "PASSWORD", "");
		}

		boolean savePassword = prefs.getBoolean("SAVE_PASSWORD", defaultSavePassword);
		// https defaults to true, and the device name defaults to the device model.
		boolean https = prefs.getBoolean("SERVER_HTTPS", true);
		String deviceName = prefs.getString("DEVICE_NAME", Build.MODEL);

		String address = getString(R.string.predefined_server);
		if (TextUtils.isEmpty(address)) {
			address = ItvEdgeManager.makeAddress(savedAddress, port, https);
		}
		if (TextUtils.isEmpty(address)) {
			address = getString(R.string.suggested_server);
		}
		boolean autoLogin = "YES".equals(prefs.getString("LOGGED_IN", "NO"));

		Bundle args = new Bundle();
		args.putString("server_url", address);
		args.putString("username", username);
		args.putString("password", savedPassword);
		args.putBoolean("remember_me", savePassword);
		args.putString("device_name", deviceName);
		args.putBoolean("auto_login", autoLogin);
		// The accounts go to the fragment as a JSON array string. On a JSONException the key is
		// simply left out.
		if (accounts != null) {
			try {
				args.putString("user_accounts", accounts.toJSONArray().toString());
			} catch (JSONException e) {
				ItvLog.w(TAG, e.toString());
			}
		}

		return args;
	}

	/**
	 * Writes the login settings to the encrypted preferences and drops "server_for_accounts". When
	 * savePassword is false, the stored password is blanked. With saveEachPassword and a known
	 * account, the password and the save choice go onto that account through onAccountUpdated, and
	 * otherwise into PASSWORD. All writes go through one editor and are applied at the end.
	 */
	protected void saveLogin(@Nullable UserAccountObject uao, String username, String password,
							 String address, String port, boolean https, boolean savePassword,
							 String deviceName) {
		SharedPreferences.Editor editor = getLoginPreferences().edit();
		editor.putBoolean("SAVE_PASSWORD", savePassword);
		editor.putBoolean("SERVER_HTTPS", https);
		CryptoUtils.putString(secret, editor, "USERNAME", username);
		CryptoUtils.putString(secret, editor, "SERVER_ADDRESS", address);
		CryptoUtils.putString(secret, editor, "SERVER_PORT", port);
		editor.putString("DEVICE_NAME", deviceName);
		editor.remove("server_for_accounts");

		if (!savePassword) {
			password = "";
		}
		if (saveEachPassword && uao != null) {
			uao.setUserEnteredPassword(password);
			uao.setPasswordSavePreference(savePassword);
			session.getUsers().onAccountUpdated(uao);
		} else {
			CryptoUtils.putString(secret, editor, "PASSWORD", password);
		}
		editor.apply();
	}

	/**
	 * Returns the first account whose name equals userName, or null when there is no match, no
	 * account list or no name.
	 */
	private UserAccountObject getUserAccountObject(String  userName) {
		if (accounts != null && userName != null) {
			for (UserAccountObject uao : accounts) {
				if (userName.equals(uao.getName())) {
					return uao;
				}
			}
		}
		return null;
	}

	/**
	 * Maps a stored account id to its account name by comparing against the string form of each
	 * id, and otherwise returns the input.
	 */
	private String getUserForAccountId(String accountId) {
		if (accounts != null && accountId != null) {
			for (UserAccountObject uao : accounts) {
				if (accountId.equals(String.valueOf(uao.getAccountId()))) {
					return String.valueOf(uao.getName());
				}
			}
		}
		return accountId;
	}

	/**
	 * Turns known message ids into a title, an extra action button and its URL. The action button
	 * appears only when both a button title and a non-empty URL exist, and the negative button
	 * then reads Cancel instead of Dismiss. For example, a force-update error with no stored URL
	 * shows the Update required title and only Dismiss.
	 */
	private void showError(@StringRes int messageId) {
		int buttonTitle = 0;
		int caption = 0;
		String url = null;
		switch (messageId) {
			case R.string.login_failed:
				caption = R.string.wrong_credentials;
				break;
			case R.string.max_companion_devices:
				buttonTitle = R.string.manage_provisioned_devices;
				url = getString(R.string.url_manage_devices);
				break;
			case R.string.external_account_not_subscribed_for_minerva:
				buttonTitle = R.string.sign_up;
				url = getString(R.string.login_url_register);
				break;
			case R.string.app_force_update_error_message:
				buttonTitle = R.string.update;
				caption = R.string.update_required;
				url = loginRestrictedUpdateUrl;
				break;
		}

		int cancelButtonTitle = R.string.dismiss;
		AlertDialog alertDialog = new AlertDialog.Builder(getThemedContext()).create();
		if (caption != 0) {
			alertDialog.setTitle(caption);
		} else {
			alertDialog.setTitle(null);
		}
		alertDialog.setMessage(getString(messageId));
		if (buttonTitle != 0 && !TextUtils.isEmpty(url)) {
			cancelButtonTitle = R.string.cancel;
			final String url1 = url;
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(buttonTitle),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppUtils.goToExternalUrl(SharedLogin.this, url1, getThemedContext());
						}
					});
		}
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(cancelButtonTitle), (DialogInterface.OnClickListener)null);
		alertDialog.show();
	}

	/**
	 * Shows the error first. An email_login_required failure also wipes the stored credentials,
	 * using the listener's current form data.
	 */
	protected void onLoginFailed(int messageId, ItvSession.LoginData loginData) {
		showError(messageId);
		if (messageId == R.string.email_login_required) {
			ItvSession.LoginData lastPost = mLoginListener.getLoginData(false);
			invalidateLoginPreferences(lastPost);
		}
	}

	/**
	 * Offline attempts return before the listener is disabled or the wake lock is taken, and the
	 * no-connection alert shows instead. The wake lock is released in onPause.
	 */
	protected void edgeLogin(ItvSession.LoginData loginData) {
		if (!isConnectedToInternet()) {
			return;
		}

		if (mLoginListener != null) mLoginListener.setEnabled(false);
		((ItvFusionApp)getApplication()).acquireWakeLock();

		ProgressDialog pd = ProgressDialog.show(getThemedContext(), null, getText(R.string.logging_in), false);
		pd.show();
		session.login(loginData).subscribe(new Promise.UICallback<ManagerHolder>(this) {
			// Overloads the name finish inside the callback and does not end the activity. The
			// login data reaches the listener only for an accounts-only login, and the listener is
			// always re-enabled when one is set.
			private void finish(ItvSession.LoginData loginData) {
				pd.dismiss();
				if (mLoginListener != null) {
					if (loginData != null && loginData.isOnlyForLoginAndGettingAccounts) {
						mLoginListener.onLoginResult(loginData);
					}
					mLoginListener.setEnabled(true);
				}
			}

			@Override
			protected void onArrival(final ManagerHolder mngHolder) {
				// Runs first, so the progress dialog is gone before any dialog or fragment change
				// below.
				finish(mngHolder.loginData);
				SessionDataManager sdm = session.getSessionData();
				String accountId = sdm.getAccountId();
				ItvSession.LoginData ld = mngHolder.loginData;
				UserAccountObject uao = session.getUsers().getCurrentAccount(accountId);
				// Saves with the session's current account, so per-account passwords land on the
				// account that actually logged in.
				saveLogin(uao, ld.username, ld.password, ld.address, ld.port, ld.https, ld.remember, ld.device);
				SharedPreferences.Editor prefsEditor = getLoginPreferences().edit();
				prefsEditor.putString("DEVICE_ID", sdm.getDeviceId());
				if (!ld.remember && isLoginChooserEnabled) {
					prefsEditor.putString(CHOOSER_LOGOUT_CLEAR_CREDENTIALS, "YES");
				}
				// Applied before the accounts-only return, so DEVICE_ID and the chooser flag are
				// kept in that case too.
				prefsEditor.apply();

				if (ld.isOnlyForLoginAndGettingAccounts) {
					return;
				}

				// With no features, a notice is shown. If a remote scheduler is still needed and
				// the session offers one, its login is requested. Every other case opens the main
				// activity.
				if (!sdm.hasAnyFeature()) {
					showNoFeaturesEnabled();
				} else if (session.getRemoteScheduler() == null) {
					if (sdm.hasRS()) {
						final JSONObject rsData = session.getSessionData().getRemoteSchedulerData();
						// optString returns "" for a missing key, and the cached username fills
						// the gap.
						String userName = rsData.optString("userName");
						if (userName.isEmpty()) {
							userName = rsUsername;
						}
						showRSLoginDialog(userName, rsPassword, ld.remember);
						// Auto login is turned off until the remote scheduler login completes.
						prefsEditor.putString("LOGGED_IN", "NO");
						prefsEditor.apply();
					} else {
						startMainActivity();
					}
				} else {
					startMainActivity();
				}
			}

			@Override
			protected void onError(Exception ex) {
				ItvLog.d(TAG, "Login failed", ex);
				finish(null);
				// Device id and update URL are taken from the error before onLoginFailed, because
				// showError reads loginRestrictedUpdateUrl.
				int messageId = EdgeCommError.getMessageForError(ex);
				if (R.string.deprovisioned_devices_contact_provider == messageId
						|| R.string.inactive_device_error == messageId) {
					setDeviceId(EdgeCommError.getAdditionalInfo(ex));
				} else if (R.string.app_force_update_error_message == messageId) {
					loginRestrictedUpdateUrl = EdgeCommError.getAdditionalInfo(ex);
				}
				onLoginFailed(messageId, loginData);
				SharedPreferences.Editor prefsEditor = getLoginPreferences().edit();
				// A failed login always turns auto login off for the next launch.
				prefsEditor.putString("LOGGED_IN", "NO");
				prefsEditor.apply();
			}
		});
	}

	/**
	 * Runs the remote scheduler login off the UI thread and returns 0 on success, the exception's
	 * code on a communication error, or -1 otherwise. A weak reference lets the activity be
	 * collected while the task runs, and each step checks for null.
	 */
	private final class RSLoginTask extends ParallelTask<Void, Void, Integer> {
		private final WeakReference<SharedLogin> mContext;
		private final String password;
		private final String username;
		private ProgressDialog pd;

		public RSLoginTask(SharedLogin context, String username, String password) {
			mContext = new WeakReference<SharedLogin>(context);
			this.password = password;
			this.username = username;
		}

		@Override
		protected void onPreExecute() {
			SharedLogin context = mContext.get();
			if (context != null) {
				pd = ProgressDialog.show(context.getThemedContext(), null,
						context.getString(R.string.rs_login), true);
			} else {
				// With the activity gone, there is no dialog to show, so the task cancels itself.
				cancel(true);
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			SharedLogin context = mContext.get();
			SessionDataManager sdm = (context != null) ? context.session.getSessionData() : null;
			if (context != null && sdm != null) {
				try {
					// Writes the entered username into the session's remote scheduler data, which
					// is then passed to initRemoteScheduler.
					sdm.getRemoteSchedulerData().put("userName", username);
					context.session.initRemoteScheduler(sdm.getRemoteSchedulerData(),
							sdm.getAccountId(), password);
					ItvLog.d(TAG, "RS login " + context.session.getRemoteScheduler());
					return 0;
				} catch (JSONException e) {
					ItvLog.w(TAG, e.toString());
				} catch (RemoteScheduler.RemoteSchedulerCommException ex) {
					ItvLog.d(TAG, "RS Comm exception " + ex.getCode());
					return ex.getCode();
				} catch (InstantiationException e) {
					ItvLog.w(TAG, "Can't instantiate Remote Scheduler", e);
				}
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			SharedLogin context = mContext.get();
			pd.dismiss();

			if (context != null) {
				// On success the credentials are stored only when the user chose to save
				// passwords; otherwise they are cleared. The main activity starts either way.
				if (result == 0) {
					if (context.getLoginPreferences().getBoolean("SAVE_PASSWORD", false)) {
						context.saveRSUsernamePassword(username, password);
					} else {
						context.saveRSUsernamePassword(null, null);
					}
					context.startMainActivity();
				} else {
					// login_failed is kept for result 401 or when either field is blank. Any other
					// failure with both fields filled shows server_unreachable; for example, -1
					// with a username and password typed in gives server_unreachable.
					int message = R.string.login_failed;

					if (result != 401 &&
							username != null && !username.isEmpty() &&
							password != null && !password.isEmpty()) {
						message = R.string.server_unreachable;
					}
					showError(message);
					// empty the username/password
					rsUsername = "";
					// Stored credentials are cleared, and the dialog reopens empty with auto login
					// off.
					SharedLogin.this.saveRSUsernamePassword("", "");
					context.showRSLoginDialog("", "", false);
				}
			}
		}
	}

	/**
	 * Entry point for the remote scheduler fragments. Results arrive through
	 * RSLoginTask.onPostExecute on this activity.
	 */
	void rsLogin(String username, String password) {
		new RSLoginTask(this, username, password).exec();
	}

	/**
	 * Opens the URL held in the view's tag, and a view whose tag is not a String is ignored.
	 */
	public void goToUrl(View view) {
		Object o = view.getTag();
		if (o instanceof String) {
			AppUtils.goToExternalUrl(this, (String) o, getThemedContext());
		}
	}

	/**
	 * Shows the help text in a custom view, so the dialog's own message view may be absent, and
	 * the lookup after show() is checked for null.
	 */
	public void helpOption(View view) {
		Resources res = getResources();

		TextView title = new TextView(this);
		title.setText(R.string.information);
		title.setPadding(10, 10, 10, 10);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(ResourcesCompat.getColor(res, R.color.primary, null));

		TextView message = new TextView(this);
		message.setText(R.string.text_help_linkout);
		message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		message.setGravity(Gravity.CENTER);
		message.setPadding(10, 10, 10, 10);
		message.setTextIsSelectable(true);

		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setCustomTitle(title)
				.setView(message)
				.setPositiveButton(R.string.ok, null)
				.create();
		alertDialog.show();
		message = alertDialog.findViewById(android.R.id.message);
		if (message != null) {
			message.setGravity(Gravity.CENTER);
		}
	}

	/**
	 * Lets the user continue without the remote scheduler. OK goes straight to the main activity.
	 */
	public void showRSWillNotWorkWarning() {
		AlertDialog alertDialog = new AlertDialog.Builder(getThemedContext()).create();
		alertDialog.setTitle(getResources().getString(R.string.warning));
		alertDialog.setMessage(getString(R.string.rs_failed_continue_warning_msg));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startMainActivity();
					}
				});
		alertDialog.show();
	}

	/**
	 * OK pops back to the fragment before the remote scheduler one, and Cancel only closes the
	 * dialog.
	 */
	public void showRSRetryWarning() {
		AlertDialog alertDialog = new AlertDialog.Builder(getThemedContext()).create();
		alertDialog.setTitle(getResources().getString(R.string.warning));
		alertDialog.setMessage(getString(R.string.rs_failed_retry_warning_ms));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						closeRSRetryWarning();
					}
				});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
				(Message) null);
		alertDialog.show();
	}

	/**
	 * Works because the remote scheduler fragments are added to the back stack and the main login
	 * fragment is not.
	 */
	protected void closeRSRetryWarning() {
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStackImmediate();
	}

	/**
	 * Confirmation wipes the accounts and stored username and password but keeps the server
	 * settings shown in the form.
	 */
	public void clearCredentials(View v) {
		AlertDialog alertDialog = new AlertDialog.Builder(getThemedContext()).create();
		alertDialog.setTitle(null);
		alertDialog.setMessage(getString(R.string.clear_credentials_warning_message));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.clear_credentials_confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ItvSession.LoginData loginData = mLoginListener.getLoginData(false);
						invalidateLoginPreferences(loginData);
					}
				});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
				(DialogInterface.OnClickListener) null);
		alertDialog.show();
	}

	/**
	 * Replaces any earlier listener. The listener must not be null, because its class name is
	 * logged.
	 */
	void setLoginListener(LoginListener listener) {
		mLoginListener = listener;
		ItvLog.d(TAG, "login listener set " + listener.getClass().getName());
	}

	/**
	 * Clears the listener only when it is the registered instance, so an older fragment removing
	 * itself late cannot detach a newer one.
	 */
	void removeLoginListener(LoginListener listener) {
		if (mLoginListener == listener) {
			mLoginListener = null;
			ItvLog.d(TAG, "login listener removed " + listener.getClass().getName());
		} else {
			ItvLog.d(TAG, "login listener remove skipped for " + listener.getClass().getName());
		}
	}

	/**
	 * Static and driven by LayoutUtils, so it works without an activity instance once LayoutUtils
	 * is initialized.
	 */
	public static String getLoginClassName() {
		return (LayoutUtils.isTablet() ? TABLET_LOGIN : PHONE_LOGIN);
	}

	private Context getThemedContext() {
		return mThemedContext;
	}

	@Override
	public void onConnectionChanged(boolean isConnected) {
		if (mLoginListener != null) {
			if (isConnected) {
				mLoginListener.setEnabled(true);
			} else {
				if (alertNoInternetConnection != null && !alertNoInternetConnection.isShowing()) {
					alertNoInternetConnection.show();
				}

				mLoginListener.setEnabled(false);
			}
		}
	}

	@Override
	public void onSystemRotationPropertyChanged() {
		AppUtils.setOrientation(getContentResolver(), this);
	}
}
