package com.vallenex.android.backoffice.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.Security;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class which holds all the constant data regarding the client device,
 * for the purpose of data collection.
 */
public class DeviceFollowData {

    private static final String TAG = DeviceFollowData.class.getSimpleName();

    /**
     * Placeholder hardware address that Android reports when the real one is hidden. A stored or
     * Wi-Fi value equal to it is never kept.
     */
    private static final String INVALID_MAC = "02:00:00:00:00:00";

    /**
     * Preference key for the first address found. Later instances reuse the stored address instead
     * of probing again.
     */
    private static final String STORED_MAC_KEY = "RETRIEVED_MAC_ADDRESS";

    public enum DeviceType {
        TABLET("Android", "tablet", "AndroidTablet", 5),
        PHONE("Android", "phone", "AndroidPhone", 4),
        ANDROID_STB("Android", "android_stb", "AndroidStb", 1),
        /**
         * Differs from TABLET only in its analytics subsystem type.
         */
        FIRE_TV("Android", "tablet", "AndroidTablet", 11); // Uses the tablet backoffice arch and devicetype

        private final String platform;
        private final String followArgType;
        private final String mwArg;
        private final int analyticsSubsystemType;

        DeviceType(String platform,
                   String followArgType, String mwArg,
                   int analyticsSubsystemType) {
            this.platform = platform;
            this.followArgType = followArgType;
            this.mwArg = mwArg;
            this.analyticsSubsystemType = analyticsSubsystemType;
        }

        public String getPlatform() {
            return platform;
        }

        public String getFollowArgType() {
            return followArgType;
        }

        public String getMwArg() {
            return mwArg;
        }

        public int getAnalyticsSubsystemType() {
            return analyticsSubsystemType;
        }
    }

    private String deviceName = null;
    private final String deviceFollowArgType;
    private final String deviceBrand = Build.MANUFACTURER;

    private final String devicePlatform;
    private final String deviceMwArgType;

    private String macAddress = null;

    private String clientCasId;

    private boolean dhcp = true;

    private String version;

    private final String platformVersion;

    private String ipAddress;

    private String uuid = null;

    private final String deviceModel;

    private String externalIp;

    private String externalPort;

    private final long startDate;

    private boolean status;

    /**
     * creates an {@link DeviceFollowData} instance
     *
     * @param context used in order to get the app version
     * @param type    the type of the device
     */
    public DeviceFollowData(Context context, DeviceType type) {
        deviceFollowArgType = type.getFollowArgType();
        deviceMwArgType = type.getMwArg();
        devicePlatform = type.getPlatform();

        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "Unknown";
        }

        // Sources are tried in this order: the stored value, WifiManager, the sysfs files for
        // wlan0 then eth0, and finally an address built from ANDROID_ID. Each successful source
        // also stores its result, so the next run stops at the stored value.
        this.macAddress = getStoredMacAddress(context);
        if (macAddress == null) {
            if (!setMacFromContext(context)) {
                if (!setMacFromInterface(context, "wlan0")) {
                    if (!setMacFromInterface(context, "eth0")) {
                        setMacFromAndroidId(context);
                    }
                }
            }
        }
        // uuid is taken before normalisation, so it keeps the separators and case of the source.
        // For "a1:b2:c3:d4:e5:f6", uuid stays as is while macAddress becomes "A1B2C3D4E5F6".
        this.uuid = this.macAddress;

        if (macAddress != null) {
            macAddress = macAddress.replaceAll(":", "");
            // Locale.US keeps the upper-casing independent of the device language.
            macAddress = macAddress.toUpperCase(Locale.US);
        }

        platformVersion = Build.VERSION.RELEASE;

        ipAddress = null;

        deviceModel = Build.MODEL;

        externalIp = null;

        externalPort = null;

        startDate = System.currentTimeMillis();

        status = true;
    }

    public boolean hasMacAddress() {
        return macAddress != null;
    }

    public DeviceFollowData setDeviceName(String name) {
        deviceName = name;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceFollowArgType() {
        return deviceFollowArgType;
    }

    public String getDeviceBrand() {
        return this.deviceBrand;
    }

    /**
     * Reads exactly the first 17 bytes of the sysfs address file, the length of
     * "xx:xx:xx:xx:xx:xx", which leaves out the trailing newline. A missing or shorter file throws
     * and yields false.
     */
    private boolean setMacFromInterface(Context context, String iface) {
        try {
            RandomAccessFile file = new RandomAccessFile(new File("/sys/class/net/" + iface, "address"), "r");
            byte[] mac = new byte[17];
            file.readFully(mac, 0, 17);
            file.close();
            setMacAddress(context, new String(mac));
            ItvLog.d("MAC_ADDRESS", "MAC address " + macAddress + " set successfully from interface " + iface);
            return true;
        } catch (Exception ex) {
            ItvLog.w("MAC_ADDRESS", "MAC address unsuccessfully set from interface " + iface + " " + ex.toString());
        }
        return false;
    }

    /**
     * Derived from uuid at call time, so it follows any later setUuid. NO_WRAP keeps the Base64
     * text on one line.
     */
    public String getDefaultClientCasId() {
        return Base64.encodeToString(Security.Encrypt(uuid, "SHA-1").getBytes(), Base64.NO_WRAP);
    }

    public void setCasId(String clientCasId) {
        this.clientCasId = clientCasId;
    }

    /**
     * sets device's DHCP state
     *
     * @param state the state to set
     */
    public void setDhcp(boolean state) {
        dhcp = state;
    }

    /**
     * get the DHCP state
     *
     * @return true if the DHCP state is on, false otherwise
     */
    public boolean isDhcp() {
        return dhcp;
    }

    /**
     * get the platform of the device
     *
     * @return the platform of the device
     */
    public String getDevicePlatform() {
        return devicePlatform;
    }

    /**
     * get the version of the application running on the device
     *
     * @return the version of the application running on the device
     */
    public String getVersion() {
        return version;
    }

    /**
     * get the version of the platform
     *
     * @return the version of the device platform (Android)
     */
    public String getPlatformVersion() {
        return platformVersion;
    }

    /**
     * sets the IP address of the device
     *
     * @param ipAddress the IP address of the device
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * get the IP address
     *
     * @return the IP address of this device
     */
    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * sets the UUID
     *
     * @param uuid the UUID to set
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * get the UUID
     *
     * @return the UUID of the device
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * get the device model
     *
     * @return the device model
     */
    public String getDeviceModel() {
        return deviceModel;
    }

    /**
     * sets the external IP address of the device
     *
     * @param externalIp the external IP address of the device
     */
    public void setExternalIp(String externalIp) {
        this.externalIp = externalIp;
    }

    /**
     * get the external IP address of the device
     *
     * @return the external IP address of the device
     */
    public String getExternalIp() {
        return externalIp;
    }

    /**
     * sets the external port of the device
     *
     * @param externalPort the external port of the device
     */
    public void setExternalPort(String externalPort) {
        this.externalPort = externalPort;
    }

    /**
     * get the external port of the device
     *
     * @return the external port of the device
     */
    public String getExternalPort() {
        return externalPort;
    }

    /**
     * get the time this {@link DeviceFollowData} was created
     *
     * @return the time of creation of this {@link DeviceFollowData}
     */
    public long getStartDate() {
        return startDate;
    }

    /**
     * sets the status of the device
     *
     * @param flag true if the device is active, false otherwise
     */
    public void setStatus(boolean flag) {
        this.status = flag;
    }

    /**
     * get the device's status
     *
     * @return true if the device is active, false otherwise
     */
    public boolean getStatus() {
        return this.status;
    }

    /**
     * get the MAC address
     *
     * @return the MAC address without separators, in upper case
     */
    public String getMacAddress() {
        return macAddress;
    }

    /**
     * putOpt skips null values, so unset fields are left out of the JSON rather than sent as null.
     */
    public JSONObject toSmallJSON() {
        JSONObject json = new JSONObject();
        JSONObject jsonDevice = new JSONObject();
        try {
            jsonDevice.putOpt("MACAddress", macAddress);
            jsonDevice.putOpt("uuid", uuid);
            json.putOpt("device", jsonDevice);
        } catch (JSONException e) {
        }

        return json;
    }

    public JSONObject toJSON() {
        // Extends the nested "device" object that toSmallJSON built. If that step failed, get
        // throws and the result holds only what toSmallJSON managed.
        JSONObject json = toSmallJSON();
        try {
            JSONObject jsonDevice = (JSONObject) json.get("device");

            jsonDevice.putOpt("deviceName", deviceName);
            jsonDevice.putOpt("deviceType", deviceFollowArgType);
            jsonDevice.putOpt("deviceBrand", deviceBrand);
            jsonDevice.putOpt("dhcp", dhcp);
            jsonDevice.putOpt("devicePlatform", devicePlatform);
            jsonDevice.putOpt("version", version);
            jsonDevice.putOpt("platformVersion", platformVersion);
            jsonDevice.putOpt("IPAddress", ipAddress);
            jsonDevice.putOpt("deviceModel", deviceModel);
            jsonDevice.putOpt("externalIp", externalIp);
            jsonDevice.putOpt("externalPort", externalPort);
            jsonDevice.putOpt("startDate", startDate);
            jsonDevice.putOpt("status", status);
            jsonDevice.putOpt("clientCasId", clientCasId);

            json.putOpt("device", jsonDevice);
        } catch (JSONException e) {
        }

        return json;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    public String getMwArgType() {
        return deviceMwArgType;
    }

    /**
     * Retrieves MAC address
     *
     * @return operation status
     */
    private boolean setMacFromContext(Context ctx) {
        // Returns false when the Wi-Fi service, its connection info or its address is unavailable,
        // including when any exception is thrown on the way.
        boolean result = false;
        try {
            WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            String adress = wInfo.getMacAddress();

            // On the placeholder, the address is derived from ANDROID_ID instead. If that id is
            // null or empty, generateMac gives null and the interface files are tried next.
            if (INVALID_MAC.equals(adress)) {
                adress = generateMac(android.provider.Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
            }

            if (adress != null) {
                setMacAddress(ctx, adress);
                return true;
            }
            ItvLog.w("MAC_ADDRESS", "MAC address could not be set from CONTEXT");
        } catch (Exception e) {
            ItvLog.w("MAC_ADDRESS", "MAC address could not be set from CONTEXT");
        }
        return result;
    }

    private boolean setMacFromAndroidId(Context ctx) {
        String anId = generateMac(android.provider.Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
        if (anId != null) {
            setMacAddress(ctx, anId);
            return true;
        }
        return false;
    }

    private void setMacAddress(Context ctx, String address) {
        // The raw address is stored with its separators, and only the in-memory field is
        // normalised later by the constructor. apply() writes asynchronously, while the field is
        // set at once.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(STORED_MAC_KEY, address);
        ed.apply();
        macAddress = address;
    }

    private String getStoredMacAddress(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String address = prefs.getString(STORED_MAC_KEY, null);
        // A persisted placeholder is deleted so the constructor probes the sources again.
        if (INVALID_MAC.equals(address)) {
            prefs.edit().remove(STORED_MAC_KEY).apply();
            address = null;
        }
        return address;
    }

    /**
     * Builds a colon-separated address of six pairs from the first 12 characters of the normalised
     * id. Returns null for a null or empty id. Characters are not checked to be hexadecimal, and
     * their case is kept.
     */
    private String generateMac(String androidId) {
        String candidate = null;
        if ((androidId != null) && !(androidId.length() == 0)) {
            ItvLog.d(TAG, "base for mac generation " + androidId);
            int strLength = androidId.length();
            // Shorter ids are doubled 12 / length times, not repeated, so the result is always at
            // least 12 long. For example, "abcde" doubles twice to 20 characters and gives
            // "ab:cd:ea:bc:de:ab".
            if (strLength < 12) {
                int multiplier = 12 / strLength;
                for (int i = 0; i < multiplier; i++) {
                    androidId = androidId + androidId;
                }
            }

            // strLength is still the original length, so this only trims ids longer than 12,
            // keeping the last 12. For example, "0123456789abcdef" gives "45:67:89:ab:cd:ef".
            if (strLength > 12) {
                int delta = strLength - 12;
                androidId = androidId.substring(delta, strLength);
            }

            candidate = "";
            for (int i = 0; i < 6; i++) {
                candidate = candidate + ":" + androidId.substring(i * 2, i * 2 + 2);
            }
            // Drops the leading colon added before the first pair.
            candidate = candidate.substring(1);
            ItvLog.d(TAG, "generated mac " + candidate);
        }
        return candidate;
    }
}
