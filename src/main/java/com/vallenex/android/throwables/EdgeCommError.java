/*
 * Holds a server failure as a return code, message, name and optional extra text, and maps that
 * code to an Android string resource for display. A JSON error body is translated through CODE_MAP
 * from its string code to one of the int constants. The int constructor instead takes an
 * HTTP-style status directly. The static getMessageForError(Throwable) unwraps an
 * EdgeCommException to its error and picks a resource in the private switch, falling back to a
 * generic or server-unreachable message. getAdditionalInfo(Throwable) pulls out the extra text the
 * same way.
 */
package com.vallenex.android.throwables;

import androidx.annotation.StringRes;

import com.vallenex.android.R;

import java.util.HashMap;

import org.json.JSONObject;

public class EdgeCommError {
    /**
     * Maps string codes from a JSON error body to the int constants below; two different strings,
     * "0002-1108" and "0004-1107", both map to MAX_DEVICES_REACHED.
     */
    private static final HashMap<String, Integer> CODE_MAP = new HashMap<String, Integer>();
    private static final String MESSAGE = "message";
    private static final String RETURN_CODE = "code";
    private static final String NAME = "name";
    private static final String ADDITIONAL_MESSAGE = "additionalMessage";

    static {
        CODE_MAP.put("0002-1103", EdgeCommError.SUBSCRIBED_TO_ANOTHER_CUSTOMER);
        CODE_MAP.put("0002-1108", EdgeCommError.MAX_DEVICES_REACHED);
        CODE_MAP.put("0004-1107", EdgeCommError.MAX_DEVICES_REACHED);
        CODE_MAP.put("0001-1304", EdgeCommError.PURCHASE_LIMIT_EXCEEDED);

        CODE_MAP.put("0004-1105", EdgeCommError.LOGIN_STATUS_MSG_PROVISION_PROBLEM);
        CODE_MAP.put("0004-1112", EdgeCommError.LOGIN_STATUS_GEO_BLOCKED);
        CODE_MAP.put("0003-1111", EdgeCommError.DEVICE_INACTIVE);
        CODE_MAP.put("0003-1113", EdgeCommError.DEVICE_UNASSIGNED);

        CODE_MAP.put("0004-1118", EdgeCommError.APP_UPDATE_REQUIRED);


        // A missing code field makes optString return null, and this entry turns that lookup into
        // -1.
        CODE_MAP.put(null, -1);
    }

    public static final String MINERVA_ERROR = "MinervaError";

    public static final int CRITICAL_SERVER_ERROR = 500;
    public static final int UNAUTHORIZED = 401;
    public static final int EXTERNAL_AUTH_SERVER_UNREACHABLE = 457;
    public static final int CUSTOMER_NOT_RECOGNIZED = 458;
    public static final int EXTERNAL_ACCOUNT_NOT_SUBSCRIBED_FOR_MINERVA = 459;
    public static final int ACCOUNT_INACTIVE = 460;

    public static final int APP_UPDATE_REQUIRED = 1118;
    public static final int SUBSCRIBED_TO_ANOTHER_CUSTOMER = 1103;
    public static final int MAX_DEVICES_REACHED = 1108;
    public static final int PURCHASE_LIMIT_EXCEEDED = 1304;

    public static final int LOGIN_STATUS_MSG_PROVISION_PROBLEM = 1105;
    public static final int LOGIN_STATUS_AUTO_PROVISION_DISABLED = 1109;
    public static final int LOGIN_STATUS_GEO_BLOCKED = 1112;
    public static final int DEVICE_INACTIVE = 1111;
    public static final int DEVICE_UNASSIGNED = 1113;

    /**
     * Stays -1 unless a constructor sets it; the JSON constructor can leave it null when the code
     * string is not in CODE_MAP.
     */
    private Integer returnCode = -1;
    private String message = "";
    private String name = "";
    private String additionalMessage = null;

    /**
     * Chained by the JSON constructor, so a null object keeps the defaults: code -1, empty message
     * and name, no additional message.
     */
    private EdgeCommError() {}

    public EdgeCommError(int statusCode, String message) {
        // Any 5xx status is reported as 500
        this.returnCode = statusCode >= 500 && statusCode < 600 ? 500 : statusCode;
        this.message = message;
    }

    public EdgeCommError(JSONObject obj) {
        this();

        if (obj != null) {
            // An unknown code string yields null here, which getReturnCode reports as -1 and the
            // private getMessageForError maps to generic_server_error.
            this.returnCode = CODE_MAP.get(obj.optString(RETURN_CODE, null));
            this.message = obj.optString(MESSAGE);
            this.name = obj.optString(NAME);
            this.additionalMessage = obj.optString(ADDITIONAL_MESSAGE, null);
        }
    }

    public String getName() {
        return name;
    }

    public int getReturnCode() {
        // Turns a null code from an unmapped JSON code string into -1.
        return (this.returnCode != null) ? this.returnCode : -1;
    }

    public String getMessage() {
        return this.message;
    }

    public String getAdditionalInfo() {
        return additionalMessage;
    }

    @Override
    public String toString() {
        return "Code: " + this.returnCode
                + " Message: " + this.message
                + " Name: " + this.name;
    }

    @StringRes
    public static int getMessageForError(Throwable cause) {
        int res = 0;
        if (cause instanceof EdgeCommException) {
            res = getMessageForError(((EdgeCommException)cause).getError());
        } else if (cause instanceof MissingCredentialsProvider) {
            res = R.string.empty_message;
        }
        if (res == 0) {
            res = R.string.server_unreachable;
        }
        return res;
    }

    private static int getMessageForError(EdgeCommError err) {
        // Returns 0 only when err is null. Example: a status of 503 given to the int constructor
        // is stored as 500 and lands on critical_server_error; 404 matches no case and gets
        // generic_server_error. DEVICE_UNASSIGNED and DEVICE_INACTIVE share one message.
        int res = 0;
        if(err != null) {
            switch (err.getReturnCode()) {
                case APP_UPDATE_REQUIRED:
                    res = R.string.app_force_update_error_message;
                    break;
                case SUBSCRIBED_TO_ANOTHER_CUSTOMER:
                    res = R.string.deprovisioned_devices_contact_provider;
                    break;
                case LOGIN_STATUS_MSG_PROVISION_PROBLEM:
                    res = R.string.provision_problem;
                    break;
                case LOGIN_STATUS_AUTO_PROVISION_DISABLED:
                    res = R.string.email_login_required;
                    break;
                case EXTERNAL_AUTH_SERVER_UNREACHABLE:
                    res = R.string.auth_server_unreachable;
                    break;
                case CUSTOMER_NOT_RECOGNIZED:
                    res = R.string.customer_not_recognized;
                    break;
                case EXTERNAL_ACCOUNT_NOT_SUBSCRIBED_FOR_MINERVA:
                    res = R.string.external_account_not_subscribed_for_minerva;
                    break;

                case MAX_DEVICES_REACHED:
                    res = R.string.max_companion_devices;
                    break;
                case LOGIN_STATUS_GEO_BLOCKED:
                    res = R.string.login_geo_blocked;
                    break;

                case UNAUTHORIZED:
                    res = R.string.login_failed;
                    break;
                case CRITICAL_SERVER_ERROR:
                    res = R.string.critical_server_error;
                    break;

                case ACCOUNT_INACTIVE:
                    res = R.string.inactive_customer_error;
                    break;
                case DEVICE_UNASSIGNED:
                case DEVICE_INACTIVE:
                    res = R.string.inactive_device_error;
                    break;
                default:
                    res = R.string.generic_server_error;
            }

        }
        return res;
    }

    public static String getAdditionalInfo(Throwable throwable) {
        // Null unless the throwable is an EdgeCommException whose error carries additionalMessage;
        // the DEFAULT error never has one.
        String res = null;
        if (throwable instanceof EdgeCommException) {
            EdgeCommError error = ((EdgeCommException)throwable).getError();
            if (error != null) {
                res = error.getAdditionalInfo();
            }
        }
        return res;
    }
}
