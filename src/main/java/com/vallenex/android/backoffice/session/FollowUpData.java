/*
 * Parses a follow-up API response into package-visible fields, one section at a time, reading each
 * section from the response's followUp object, so the response must contain one. Absent sections
 * give defaults or null. Localization settings build a DecimalFormat for prices, and user data
 * yields language preferences as three-letter ISO 639-2 codes. The servicePackages section
 * instantiates the shared ServicePackage state, which the later forward and reverse EPG checks
 * read, so that section must run before them. Most fields are final; the others stay writable
 * within the package, for example through setReverseEpgDays.
 */
package com.vallenex.android.backoffice.session;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.utils.ItvLog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * A convenient class used to contain the result of follow up API calls.
 */
@SuppressWarnings("WeakerAccess")
class FollowUpData {
    private static final String TAG = FollowUpData.class.getSimpleName();
    /**
     * Used when futureEpg is absent, is not allowed by the EPG feature, or is not positive.
     */
    private static final int FORWARD_EPG_DEFAULT_DAYS = 14;

    final String customerId;
    final String deviceId;
    final String macAddress;
    final String currency;
    final String clientCasId;
    final boolean currencyPrefixed;
    final JSONObject parentalData;
    final boolean parentalControlDefault;
    final String regionId;
    final String pin;
    final boolean requiresPin;
    final boolean sharedVod;
    final String brandingUri;
    final String brandingVersion;
    JSONObject mscsData;
    final boolean hasMSCS;
    final JSONObject remoteScheduler;
    final boolean hasRS;
    final JSONObject analyticsSystem;
    final String serverVersion;
    final JSONObject trackingData;
    final JSONObject recommendationsData;
    final int limitAutoplayEpisodesCount;
    final long limitAutoplayTimeSeconds;
    final String accountId;
    final boolean hasVod;
    final DecimalFormat currencyFormatter;
    /**
     * Stays empty unless userData carries a currentSessionDevice object.
     */
    String vuid = "";
    /**
     * Integer.MAX_VALUE when nDVRQuotaWarningPercentage is absent, zero, negative or not numeric;
     * otherwise the value is clamped to at most 100.
     */
    int quotaWarningPercent = Integer.MAX_VALUE;
    /**
     * Three-letter ISO 639-2 codes, primary first; null when neither language is given.
     */
    String[] preferredAudio;
    String[] preferredSubtitles;
    int forwardEpgDays = FORWARD_EPG_DEFAULT_DAYS;
    /**
     * Empty unless followUp has a policyManagerData object, whose endPoint replaces it.
     */
    String paseoDataUel = "";
    JSONObject promoContent;
    String promoUri;
    UserAccountObject currentAccount;
    String parentalUnlock;
    /**
     * Kept in step with reverseEpgMillis through setReverseEpgDays; both are zero when the reverse
     * EPG feature or value is absent.
     */
    int reverseEpgDays;
    long reverseEpgMillis;

    /**
     * Raw servicePackages object, passed to ServicePackage.instantiate only when non-null.
     */
    private final JSONObject servicePackages;

    /**
     * Constructs the object from {@link JSONObject} which is a result of a follow API call.
     *
     * @param response JSON response of follow API call.
     */
    FollowUpData(JSONObject response, ServicePackage.Feature... restrictFeatures) {
        // region Device data
        if (response.optJSONObject("followUp").has("device")) {
            JSONObject followUpDevice = response.optJSONObject("followUp").optJSONObject("device");
            // optString returns an empty string, not null, for a missing key, so these four fields
            // are null only when the whole device section is absent.
            customerId = followUpDevice.optString("customerId");
            deviceId = followUpDevice.optString("deviceId");
            macAddress = followUpDevice.optString("MACAddress");
            clientCasId = followUpDevice.optString("clientCasId");
        } else {
            customerId = null;
            deviceId = null;
            macAddress = null;
            clientCasId = null;
        }
        // endregion
        // region Localization data
        char decimalSeparator = '.';
        // These defaults, '.' and two fraction digits, hold when localization is absent, when the
        // style fails validation, or when the style contains only nines.
        int fractionPatternLength = 2;
        if (response.optJSONObject("followUp").has("localization")) {
            JSONObject followUpLocalization = response.optJSONObject("followUp").optJSONObject("localization");
            currency = followUpLocalization.optString("currencyCharCode");
            String pattern = followUpLocalization.optString("decimalStyle");
            currencyPrefixed = followUpLocalization.optBoolean("currencyPrefixed");
            if (validateDecimalStyle(pattern)) {
                // Stripping the nines leaves only separators. The last of them is taken as the
                // decimal separator, and the characters after its last occurrence set the fraction
                // length. For "999,999.99" the remainder ",." gives '.', and 10 - 7 - 1 = 2
                // digits.
                String fractionPattern = pattern.replaceAll("9", "");
                if (fractionPattern.length() > 0) {
                    decimalSeparator = fractionPattern.charAt((fractionPattern.length() - 1));
                    fractionPatternLength = pattern.length() - pattern.lastIndexOf(decimalSeparator) - 1;
                }
            }
        } else {
            currency = "";
            currencyPrefixed = false;
        }
        // endregion
        // region Binge configuration
        if (response.optJSONObject("followUp").has("bingeConfiguration")) {
            JSONObject bingeConfiguration = response.optJSONObject("followUp").optJSONObject("bingeConfiguration");
            // -1 is used both when a key is missing and when the whole bingeConfiguration section
            // is absent.
            limitAutoplayEpisodesCount = bingeConfiguration.optInt("limitAutoplayEpisodesCount", -1);
            limitAutoplayTimeSeconds = bingeConfiguration.optLong("limitAutoplayTime", -1L);
        } else {
            limitAutoplayEpisodesCount = -1;
            limitAutoplayTimeSeconds = -1L;
        }
        // endregion
        // region nDVRQuotaWarningPercentage
        if (response.optJSONObject("followUp").has("nDVRQuotaWarningPercentage")) {
            quotaWarningPercent = response.optJSONObject("followUp").optInt("nDVRQuotaWarningPercentage", 0);
            // Example: 150 becomes 100, 0 or -5 becomes Integer.MAX_VALUE, and 80 stays 80.
            if (quotaWarningPercent > 100) {
                quotaWarningPercent = 100;
            } else if (quotaWarningPercent <= 0) {
                quotaWarningPercent = Integer.MAX_VALUE;
            }
        }
        // endregion
        // region init currencyFormatter
        StringBuilder patternBuilder = new StringBuilder();
        // Builds "#####0" plus a separator and one zero per fraction digit, e.g. "#####0.00" for
        // 2; with 0 digits no fraction is printed. The integer part's '0' keeps a leading zero
        // below 1, so 0.5 prints as "0.50".
        patternBuilder.append("#####0");
        if (fractionPatternLength > 0) {
            patternBuilder.append(".");
            for (int i = 0; i < fractionPatternLength; i++) {
                patternBuilder.append("0");
            }
        }

        currencyFormatter = new DecimalFormat(patternBuilder.toString());
        // Symbols start from the default locale's and only the decimal separator is replaced, so
        // with ',' and two digits 1234.5 formats as "1234,50", with no grouping.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(decimalSeparator);
        currencyFormatter.setDecimalFormatSymbols(symbols);
        currencyFormatter.setGroupingUsed(false);
        // endregion
        // region User data
        if (response.optJSONObject("followUp").has("userData")) {
            JSONObject userData = response.optJSONObject("followUp").optJSONObject("userData");

            accountId = userData.optString("accountId");
            hasVod = userData.optBoolean("hasVOD");
            parentalData = userData.optJSONObject("parentalData");
            // When userData is present but a key is missing, parental control defaults to on, the
            // region to "default" and PIN entry to required; without userData all these booleans
            // are false.
            parentalControlDefault = userData.optBoolean("parentalControlDefault", true);
            regionId = userData.optString("localizationId", "default");
            pin = userData.optString("pin", null);
            requiresPin = userData.optBoolean("requiresPin", true);
            // recordPrivate defaults to true, so sharedVod is false unless the response sets
            // recordPrivate to false.
            sharedVod = !userData.optBoolean("recordPrivate", true);

            JSONObject sess_device = userData.optJSONObject("currentSessionDevice");
            if (sess_device != null) {
                vuid = sess_device.optString("vuId");
            }

            String primaryAudioLang = userData.optString("primaryAudioLanguage", null);
            String secondaryAudioLang = userData.optString("secondaryAudioLanguage", null);
            String primarySubLang = userData.optString("primarySubtitleLanguage", null);
            String secondarySubLang = userData.optString("secondarySubtitleLanguage", null);

            // getISO3Language throws MissingResourceException for a code with no three-letter
            // form. If the audio lookup throws, subtitles are not parsed at all; if only the
            // subtitle lookup throws, the audio array already built is kept.
            try {
                if (primaryAudioLang != null && secondaryAudioLang != null) {
                    // With both languages the array holds primary then secondary; with only one,
                    // it holds a single entry.
                    preferredAudio = new String[]{new Locale(primaryAudioLang).getISO3Language(),
                            new Locale(secondaryAudioLang).getISO3Language()};
                } else if (primaryAudioLang != null) {
                    preferredAudio = new String[]{new Locale(primaryAudioLang).getISO3Language()};
                } else if (secondaryAudioLang != null) {
                    preferredAudio = new String[]{new Locale(secondaryAudioLang).getISO3Language()};
                } else {
                    preferredAudio = null;
                }

                if (primarySubLang != null && secondarySubLang != null) {
                    preferredSubtitles = new String[]{new Locale(primarySubLang).getISO3Language(),
                            new Locale(secondarySubLang).getISO3Language()};
                } else if (primarySubLang != null) {
                    preferredSubtitles = new String[]{new Locale(primarySubLang).getISO3Language()};
                } else if (secondarySubLang != null) {
                    preferredSubtitles = new String[]{new Locale(secondarySubLang).getISO3Language()};
                } else {
                    preferredSubtitles = null;
                }

            } catch (MissingResourceException invalidLanguage) {
                // Languages without an ISO3 code are ignored
            }

        } else {
            accountId = null;
            hasVod = false;
            parentalData = null;
            parentalControlDefault = false;
            regionId = null;
            pin = null;
            requiresPin = false;
            sharedVod = false;
            preferredAudio = null;
            preferredSubtitles = null;
        }
        // endregion
        // region Theme data
        if (response.optJSONObject("followUp").has("theme")) {
            JSONObject theme = response.optJSONObject("followUp").optJSONObject("theme");
            brandingUri = theme.optString("themeURI", null);
            brandingVersion = theme.optString("themeVersion", null);
        } else {
            brandingUri = null;
            brandingVersion = null;
        }
        // endregion
        // region MobileRS data
        if (response.optJSONObject("followUp").has("mobileRs")) {
            remoteScheduler = response.optJSONObject("followUp").optJSONObject("mobileRs");
            // hasRS is true only when mobileRs is an object whose endPoint is non-empty.
            hasRS = !(remoteScheduler == null || remoteScheduler.optString("endPoint", "").equals(""));
        } else {
            remoteScheduler = null;
            hasRS = false;
        }
        // endregion
        // region Analytics data
        if (response.optJSONObject("followUp").has("analytics")) {
            analyticsSystem = response.optJSONObject("followUp").optJSONObject("analytics");
        } else {
            analyticsSystem = null;
        }
        // endregion
        // region MSCS data
        if (response.optJSONObject("followUp").has("multiscreenData")) {
            JSONObject multiscreenData = response.optJSONObject("followUp").optJSONObject("multiscreenData");
            // optBoolean gives false when multiscreenFlag is missing.
            hasMSCS = multiscreenData.optBoolean("multiscreenFlag");
        } else {
            hasMSCS = false;
        }
        // endregion

        // region Service packages data
        if (response.optJSONObject("followUp").has("servicePackages")) {
            servicePackages = response.optJSONObject("followUp").optJSONObject("servicePackages");
            // Instantiating ServicePackage here must come before the EPG checks below, because
            // hasEpgFeature and hasReverseEpgFeature consult that shared instance.
            if (hasServicePackages()) {
                ServicePackage.instantiate(servicePackages, restrictFeatures);
            }
        } else {
            servicePackages = null;
        }
        // endregion

        if (response.optJSONObject("followUp").has("deviceRecordData")) {
            trackingData = response.optJSONObject("followUp").optJSONObject("deviceRecordData");
        } else {
            trackingData = null;
        }

        if (response.optJSONObject("followUp").has("recommendations")) {
            recommendationsData = response.optJSONObject("followUp").optJSONObject("recommendations");
        } else {
            recommendationsData = null;
        }

        // Example: futureEpg 7 gives 7 days, 0 or -3 falls back to 14, and without the EPG feature
        // the default of 14 stays whatever the value is.
        if (hasEpgFeature() && response.optJSONObject("followUp").has("futureEpg")) {
            forwardEpgDays = response.optJSONObject("followUp").optInt("futureEpg", FORWARD_EPG_DEFAULT_DAYS);
            if (forwardEpgDays <= 0) {
                forwardEpgDays = FORWARD_EPG_DEFAULT_DAYS;
            }
        }

        if (hasReverseEpgFeature() && response.optJSONObject("followUp").has("reverseEpg")) {
            // optInt gives 0 for a missing or non-numeric value, which setReverseEpgDays turns
            // into zero milliseconds.
            setReverseEpgDays(response.optJSONObject("followUp").optInt("reverseEpg"));
        } else {
            reverseEpgDays = 0;
            reverseEpgMillis = 0;
        }

        // An empty string when serverversion is missing.
        serverVersion = response.optJSONObject("followUp").optString("serverversion");

        if (response.optJSONObject("followUp").has("policyManagerData")) {
            paseoDataUel = response.optJSONObject("followUp").optJSONObject("policyManagerData").optString("endPoint");
        }

        ItvLog.d(TAG, "Follow up data parsed, server version: " + serverVersion);
    }

    /**
     * Accepts only styles longer than five characters made solely of '9', '.' and ','. Example:
     * "999,999.99" passes, "99.99" is too short and "999 999.99" fails on the space.
     */
    private boolean validateDecimalStyle(String pattern) {
        if (pattern.length() <= 5) {
            return false;
        }

        String c = pattern.replaceAll("9", "");
        c = c.replaceAll("\\.", "");
        c = c.replaceAll(",", "");
        return (c.length() == 0);
    }

    /**
     * Example: 7 days gives 604800000 ms.
     */
    final void setReverseEpgDays(int reverseEpgDays) {
        this.reverseEpgDays = reverseEpgDays;
        reverseEpgMillis = TimeUnit.DAYS.toMillis(this.reverseEpgDays);
    }

    private boolean hasServicePackages() {
        return servicePackages != null;
    }

    /**
     * Returns false when ServicePackage is not instantiated or getInstance throws
     * InstantiationException, which leaves the forward EPG default in place.
     */
    private boolean hasEpgFeature() {
        boolean hasFeature = false;
        try {
            if (ServicePackage.isInstantiated()) {
                hasFeature = ServicePackage.getInstance().has(ServicePackage.Feature.EPG);
            }
        } catch (InstantiationException ignore) {
        }

        return hasFeature;
    }

    /**
     * Same pattern as hasEpgFeature; false here makes the constructor zero both reverse EPG
     * fields.
     */
    private boolean hasReverseEpgFeature() {
        boolean hasFeature = false;
        try {
            if (ServicePackage.isInstantiated()) {
                hasFeature = ServicePackage.getInstance().has(ServicePackage.Feature.REVERSE_EPG);
            }
        } catch (InstantiationException ignore) {
        }

        return hasFeature;
    }
}
