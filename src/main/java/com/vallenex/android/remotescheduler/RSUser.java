/*
 * Holds a remote scheduler user's account data: IDs, PIN, time-zone settings, service flags,
 * contact details, the raw JSON it came from and the API level in use. Package-private setters
 * fill it in, and public getters expose most values. It moves between Android components as a
 * Parcelable, so writeToParcel and the parcel constructor must list the fields in the same order.
 * isNdvrQuotaSupported combines the RS-DVR flag, the API level and the nDVR version to decide
 * whether quotas apply.
 */
package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.VersionNumber;

import org.json.JSONException;
import org.json.JSONObject;

public class RSUser implements Parcelable {
    /**
     * API levels numbered 1 to 3 so that apiLevel can be compared by size; quota support needs at
     * least REMOTE_SCHEDULER_23.
     */
    static final int REMOTE_SCHEDULER_10 = 1;
    public static final int REMOTE_SCHEDULER_20 = 2;
    static final int REMOTE_SCHEDULER_23 = 3;

    public static final Parcelable.Creator<RSUser> CREATOR = new Parcelable.Creator<RSUser>() {

        @Override
        public RSUser createFromParcel(Parcel source) {
            return new RSUser(source);
        }

        @Override
        public RSUser[] newArray(int size) {
            return new RSUser[size];
        }
    };
    /**
     * Assigned directly within the package rather than through a setter; it defaults to 0, which
     * is below every level constant.
     */
    int apiLevel;
    private static final String TAG = RSUser.class.getSimpleName();

    /**
     * Lowest nDVR version accepted as supporting quotas when a version is known.
     */
    private static final VersionNumber NDVR_23 = new VersionNumber("2.3");

    private JSONObject userData;
    private int accountId;
    private String pin;
    private boolean active;
    private String customerId;
    private String timeZone;
    private int utcOffset;
    private String timeStyle;
    private boolean rsdvrServiceEnabled;
    private VersionNumber ndvrVersion;
    private boolean whdvrServiceEnabled;
    private boolean ppvServiceEnabled;
    private boolean promoChannelServiceEnabled;
    private String email;
    private String username;

    /**
     * Leaves every field at its default, including a null userData and a null ndvrVersion.
     */
    RSUser() {

    }

    private RSUser(Parcel in) {
        try {
            // A parse failure is only logged and leaves userData null. Reading still continues, so
            // the remaining fields stay aligned with the parcel.
            this.userData = new JSONObject(in.readString());
        } catch (JSONException ex) {
            Log.e(TAG, ex.toString());
        }
        this.accountId = in.readInt();
        this.pin = in.readString();
        this.active = in.readByte() != 0;
        this.customerId = in.readString();
        this.timeZone = in.readString();
        this.utcOffset = in.readInt();
        this.timeStyle = in.readString();
        // ndvrVersion is in the parcel as its string form, or null when it was not provided.
        String ndvrVersionString = in.readString();
        this.ndvrVersion = ndvrVersionString != null ? new VersionNumber(ndvrVersionString) : null;
        this.rsdvrServiceEnabled = in.readByte() != 0;
        this.whdvrServiceEnabled = in.readByte() != 0;
        this.ppvServiceEnabled = in.readByte() != 0;
        this.promoChannelServiceEnabled = in.readByte() != 0;
        this.email = in.readString();
        this.username = in.readString();
        // Read last because writeToParcel writes it last.
        this.apiLevel = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // userData must be set before parceling, because toString is called on it.
        dest.writeString(this.userData.toString());
        dest.writeInt(this.accountId);
        dest.writeString(this.pin);
        dest.writeByte((byte) (this.active ? 1 : 0));
        dest.writeString(this.customerId);
        dest.writeString(this.timeZone);
        dest.writeInt(this.utcOffset);
        dest.writeString(this.timeStyle);
        // Pairs with the null check in the parcel constructor, so an absent version survives the
        // round trip as null.
        dest.writeString(this.ndvrVersion != null ? this.ndvrVersion.toString() : null);
        dest.writeByte((byte) (this.rsdvrServiceEnabled ? 1 : 0));
        dest.writeByte((byte) (this.whdvrServiceEnabled ? 1 : 0));
        dest.writeByte((byte) (this.ppvServiceEnabled ? 1 : 0));
        dest.writeByte((byte) (this.promoChannelServiceEnabled ? 1 : 0));
        dest.writeString(this.email);
        dest.writeString(this.username);
        dest.writeInt(apiLevel);
    }

    public JSONObject getUserData() {
        return this.userData;
    }

    void setUserData(JSONObject userData) {
        this.userData = userData;
    }

    public int getAccountId() {
        return this.accountId;
    }

    void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getPin() {
        return this.pin;
    }

    void setPin(String pin) {
        this.pin = pin;
    }

    public boolean isActive() {
        return this.active;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    public String getCustomerId() {
        return this.customerId;
    }

    void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getTimeZone() {
        return this.timeZone;
    }

    void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public int getUtcOffset() {
        return this.utcOffset;
    }

    void setUtcOffset(int utcOffset) {
        this.utcOffset = utcOffset;
    }

    public String getTimeStyle() {
        return this.timeStyle;
    }

    void setTimeStyle(String timeStyle) {
        this.timeStyle = timeStyle;
    }

    /**
     * Private, so code outside this class sees this flag only through isNdvrQuotaSupported.
     */
    private boolean isRSDVRServiceEnabled() {
        return this.rsdvrServiceEnabled;
    }

    void setRSDVRServiceEnabled(boolean rsdvrServiceEnabled) {
        this.rsdvrServiceEnabled = rsdvrServiceEnabled;
    }

    /**
     * Logs every change before storing it; null means the version is unknown.
     */
    void setNdvrVersion(VersionNumber ndvrVersion) {
        ItvLog.d(TAG, "setNdvrVersion() " + ndvrVersion);
        this.ndvrVersion = ndvrVersion;
    }

    /**
     * Checks in this order: RS-DVR service off gives false, an apiLevel below 3 gives false, a
     * known version gives whether it is at least 2.3, and a missing version gives true. For
     * example, with the service on and apiLevel 3, version 2.2 returns false, while no version
     * returns true.
     */
    boolean isNdvrQuotaSupported() {
        if (!isRSDVRServiceEnabled()) {
            return false;
        }
        if (apiLevel < REMOTE_SCHEDULER_23) {
            return false;
        }
        if (ndvrVersion != null) {
            return ndvrVersion.equalOrGreaterThan(NDVR_23);
        }
        // With no version reported, the earlier service and API-level checks are treated as
        // enough.
        ItvLog.d(TAG, "ndvrVersion is not provided, assume NDVR quota is enabled");
        return true;
    }

    boolean isWHDVRServiceEnabled() {
        return this.whdvrServiceEnabled;
    }

    void setWHDVRServiceEnabled(boolean whdvrServiceEnabled) {
        this.whdvrServiceEnabled = whdvrServiceEnabled;
    }

    public boolean ispPVServiceEnabled() {
        return this.ppvServiceEnabled;
    }

    void setPPVServiceEnabled(boolean ppvServiceEnabled) {
        this.ppvServiceEnabled = ppvServiceEnabled;
    }

    public boolean isPromoChannelServiceEnabled() {
        return this.promoChannelServiceEnabled;
    }

    void setPromoChannelServiceEnabled(boolean promoChannelServiceEnabled) {
        this.promoChannelServiceEnabled = promoChannelServiceEnabled;
    }

    public String getEmail() {
        return this.email;
    }

    void setEmail(String email) {
        this.email = email;
    }

    public String getUsername() {
        return this.username;
    }

    void setUsername(String username) {
        this.username = username;
    }

}
