/*
 * Holds the session's list of user accounts and persists it in app-private SharedPreferences as a
 * JSON array under "sub_accounts", stored through CryptoUtils with the package name as the secret.
 * The constructor loads that cache; retrieveAndStoreAccounts replaces it from the edge server,
 * keeping locally entered passwords and save preferences, then sets the session's current account
 * and parental unlock string. onAccountUpdated rewrites the cache after one account's entered
 * password changes, and wipeAccounts empties memory and storage. instantiate registers the
 * instance with the application as a singleton.
 */
package com.vallenex.android.backoffice;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.CryptoUtils;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deals with users and their data
 */
public class UsersDataManager implements Singleton {
	private static final String TAG = "UsersDataManager";

	private static final String SUB_ACCOUNTS = "sub_accounts";
	private static final String SERVER_API_LEVEL = "server_api_level";
	public static final String SERVER_FOR_SUB_ACCOUNTS = "server_for_accounts";

	private final SharedPreferences preferences;
	/**
	 * Reads and writes through CryptoUtils both pass this value, so they must agree for stored
	 * data to load.
	 */
	private final String secret;

	// user object copies
	private ItvList<UserAccountObject> accounts;

	/**
	 * If nothing is stored, accounts stays null; if the stored text is not a valid JSON array, the
	 * key is removed and accounts also stays null.
	 */
	public UsersDataManager(Context context) {
		Context appCtx = context.getApplicationContext();
		secret = appCtx.getPackageName();
		preferences = appCtx.getSharedPreferences(appCtx.getPackageName(), Context.MODE_PRIVATE);

		String encryptedSubs = CryptoUtils.getString(getSecret(), preferences, SUB_ACCOUNTS, "");
		if (!"".equalsIgnoreCase(encryptedSubs)) {
			try {
				final JSONArray accountsArr = new JSONArray(encryptedSubs);
				accounts = new ItvList<UserAccountObject>().parseFromJSONArray(accountsArr, UserAccountObject.class);
			} catch (JSONException e) {
				ItvLog.e(TAG, "Problem retrieving accounts from local storage", e);
				// hard wipe user cache
				preferences.edit().remove(SUB_ACCOUNTS).apply();
			}
		}
	}

	/**
	 * Stores an empty string rather than removing the key; the constructor treats an empty value
	 * as no cached accounts.
	 */
	public void wipeAccounts() {
		if (accounts != null) {
			accounts.clear();
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(SUB_ACCOUNTS, "");
		editor.apply();
	}

	public ArrayList<UserAccountObject> retrieveAndStoreAccounts(SessionDataManager manager) throws EdgeCommException, IOException, JSONException {
		JSONObject accountsData = manager.getEdgeManager().doWSGetAccounts(manager.getMacAddress());
		JSONObject accountList = accountsData.optJSONObject("accountList");
		JSONArray accountsArr = accountList.optJSONArray("account");
		// A lone account arrives as an object, not an array, so it is wrapped in a one-element
		// array to share the parsing path below.
		if (accountsArr == null) { //in case there is only one sub account, it won't return a JSONArray
			JSONObject accountObj = accountList.getJSONObject("account");
			accountsArr = new JSONArray();
			accountsArr.put(accountObj);
		}
		ItvList<UserAccountObject> sas = new ItvList<UserAccountObject>().parseFromJSONArray(accountsArr, UserAccountObject.class);

		// Freshly parsed accounts that equal a cached one take over its user-entered password and
		// save preference, so local choices survive a refresh. Each cached account is compared
		// with every new one.
		if (accounts != null) {
			for (UserAccountObject acc : accounts) {
				for (UserAccountObject saved : sas) {
					if (saved.equals(acc)) {
						saved.setUserEnteredPassword(acc.getUserEnteredPassword());
						saved.setPasswordSavePreference(acc.getPasswordSavePreference());
					}
				}
			}
		}

		SharedPreferences.Editor editor = preferences.edit();
		putAccounts(editor, sas);
		editor.putInt(SERVER_API_LEVEL, ItvEdgeManager.getApiLevel());
		editor.apply();

		// The list must be replaced before the lookups below, since getCurrentAccount and
		// setUnlockString search this field.
		accounts = sas;
		manager.setCurrentAccount(getCurrentAccount(manager.getAccountId()));
		setUnlockString(manager, accountsData.getString("primaryAccountId"));

		return accounts;
	}

	@Override
	public Class<? extends Singleton> hashClass() {
		return getClass();
	}

	/**
	 * For API level 4 or higher the primary account's PIN unlocks parental control, otherwise its
	 * password. The primary flag is set after the list was persisted, so storage picks it up only
	 * on the next write, such as onAccountUpdated.
	 */
	private void setUnlockString(SessionDataManager manager, String primaryAccountId) {
		// Password or PIN to be used for unlocking Parental Control functionality
		UserAccountObject account = getCurrentAccount(primaryAccountId);
		if (account != null) {
			String value = ItvEdgeManager.getApiLevel() >= 4 ? account.getPIN() : account.getPassword();
			account.setIsPrimaryAcc(true);
			manager.setParentalUnlockString(value);
		}
	}

	public ItvList<UserAccountObject> getAccounts() {
		return accounts;
	}

	/**
	 * Linear search returning the first account whose id equals the given one; null when there is
	 * no list, it is empty, or the id is null.
	 */
	@Nullable
	public UserAccountObject getCurrentAccount(String accountId) {
		if (accounts != null) {
			if (accounts.size() > 0 && accountId != null) {
				for (UserAccountObject userAccount : accounts) {
					if (userAccount.getAccountId().equals(accountId)) {
						return userAccount;
					}
				}
			}
		}
		return null;
	}

	public boolean areAccountsAvailable() {
		if (accounts != null) {
			synchronized(accounts) {
				return !accounts.isEmpty();
			}
		}
		return false;
	}

	public static void instantiate(Context context) {
		ItvFusionApp.onSingletonInstantiated(new UsersDataManager(context));
	}

	/**
	 * Only the entered password is copied onto the matching cached account; the whole list is then
	 * saved again.
	 */
	public void onAccountUpdated(UserAccountObject userObject) {
		boolean found = false;
		for (UserAccountObject account : accounts) {
			if (account.equals(userObject)) {
				found = true;
				account.setUserEnteredPassword(userObject.getUserEnteredPassword());
				break;
			}
		}
		if (found) {
			SharedPreferences.Editor editor = preferences.edit();
			putAccounts(editor, accounts);
			editor.apply();
		} else {
			ItvLog.w(TAG, "user not found!");
		}
	}

	@Override
	public void cleanup() {

	}

	public String getSecret() {
		return secret;
	}

	/**
	 * If serialization throws, nothing is put for the key and the previously stored value stays.
	 */
	private void putAccounts(SharedPreferences.Editor editor, ItvList<UserAccountObject> sasArray) {
		try {
			final JSONArray sasJSONArray = sasArray.toJSONArray();
			final String text = sasJSONArray.toString();
			CryptoUtils.putString(getSecret(), editor, SUB_ACCOUNTS, text);
		} catch (JSONException e) {
		}
	}
}
