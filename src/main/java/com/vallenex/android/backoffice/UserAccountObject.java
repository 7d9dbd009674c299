/*
 * Represents one back-office user account (login, account id, password, PIN, avatar URL, locally
 * entered password, a three-state password-save preference and a primary flag), built either empty
 * or from a server/storage JSON object through an ItvJSONParser. toJSON writes back the same keys
 * the parsing constructor reads, so a stored list can be parsed into equivalent objects later. The
 * CommonInfo and parental getters delegate to a CommonInfoImpl and a ParentallyRestrictedImpl that
 * each constructor creates, and the setters that would replace those units ignore their argument.
 * Restriction and playback queries return fixed values.
 */
package com.vallenex.android.backoffice;

import android.os.Parcel;

import androidx.annotation.Nullable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvObject;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.CommonInfoUnit;
import com.vallenex.android.interfaces.JSONSerializable;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.impl.CommonInfoImpl;
import com.vallenex.android.interfaces.impl.ParentallyRestrictedImpl;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccountObject extends ItvObject implements CommonInfo, JSONSerializable {
    /**
     * JSON keys shared by the parsing constructor and toJSON; renaming one side alone means data
     * written by toJSON is no longer found when it is parsed again.
     */
    private static final String USERNAME_KEY = "login";
    private static final String ACCOUNT_ID_KEY = "accountId";
    private static final String PASSWORD_KEY = "password";
    private static final String PIN_KEY = "pin";
    private static final String SAVED_PASSWORD_KEY = "userEnteredPassword";
    private static final String URL_USER_AVATAR = "imageIdUnfocused";
    private static final String URL_USER_AVATAR_FOCUSED = "imageIdFocused";
    private static final String PASSWORD_SAVE_PREFERENCE = "passwordSavePreference";
    private static final String IS_PRIMARY = "isPrimary";

    private final CommonInfoUnit mCommonInfo;
    private final ParentallyRestrictedUnit mParental;

    private String name;
    private String accountId;
    /**
     * Password and PIN are final and have no setters, so they change only by building a new object
     * from JSON.
     */
    private final String password;
    private final String pin;
    private String urlUserAvatar;
    private String userEnteredPassword;
    /**
     * Boxed so it can hold three states: null means no choice recorded, while true and false are
     * the user's answer; toJSON stores them as -1, 1 and 0.
     */
    private Boolean passwordSavePreference;
    private boolean isPrimaryAcc;

    /**
     * Every string field starts as an empty string rather than null, and the preference starts as
     * null, matching what toJSON would encode as -1.
     */
    public UserAccountObject(){
        super(null, null);
        this.mCommonInfo = new CommonInfoImpl();
        this.mParental = new ParentallyRestrictedImpl();
        this.name = "";
        this.accountId = "";
        this.password = "";
        this.pin = "";
        this.userEnteredPassword = "";
        this.urlUserAvatar = "";
        passwordSavePreference = null;
        isPrimaryAcc = false;
    }

    /**
     * Fields come only from the given keys; the common-info and parental units are created empty
     * here and are not filled from obj.
     */
    public UserAccountObject(ItvJSONParser<?> parser, JSONObject obj) {
        super(parser, obj);

        this.mCommonInfo = new CommonInfoImpl();
        this.mParental = new ParentallyRestrictedImpl();

        name = parser.getString(obj, USERNAME_KEY);
        accountId = parser.getString(obj, ACCOUNT_ID_KEY);
        password = parser.getString(obj, PASSWORD_KEY);
        pin = parser.getString(obj, PIN_KEY);
        userEnteredPassword = parser.getString(obj, SAVED_PASSWORD_KEY);
        // Only 1 and 0 map to a Boolean; any other int falls to null. For example, an object saved
        // with no preference carries -1 and is read back as null.
        switch (parser.getInt(obj, PASSWORD_SAVE_PREFERENCE)) {
            case 0:
                passwordSavePreference = false;
                break;
            case 1:
                passwordSavePreference = true;
                break;
            default:
                passwordSavePreference = null;
                break;
        }
        urlUserAvatar = parser.getString(obj, URL_USER_AVATAR);
        isPrimaryAcc = parser.getBoolean(obj, IS_PRIMARY);


    }

    public String getUrlUserAvatar() {
        return urlUserAvatar;
    }
    void setUrlUserAvatar(String url) {
        this.urlUserAvatar = url;
    }

    public boolean isPrimaryAcc() {
        return isPrimaryAcc;
    }
    public void setIsPrimaryAcc(boolean primary) {
        this.isPrimaryAcc = primary;
    }


    public String getName() {
        return name;
    }
    void setName(String name) {
        this.name = name;
    }

    public String getAccountId() {
        return accountId;
    }
    void setAccountId(String id) {
        this.accountId = id;
    }

    public String getPassword() {
        return this.password;
    }

    public String getPIN() {
        return pin;
    }

    public String getUserEnteredPassword() {
        return userEnteredPassword;
    }

    public void setUserEnteredPassword(String password) {
        this.userEnteredPassword = password;
    }

    @Nullable
    public Boolean getPasswordSavePreference() {
        return passwordSavePreference;
    }

    public void setPasswordSavePreference(Boolean saveAllowed) {
        passwordSavePreference = saveAllowed;
    }

    /**
     * Identity of the account is its account id, not its login name.
     */
    @Override
    protected String getUniqueId() {
        return getAccountId();
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(USERNAME_KEY, name);
        obj.put(PASSWORD_KEY, password);
        obj.put(ACCOUNT_ID_KEY, accountId);
        obj.put(PIN_KEY, pin);
        obj.put(SAVED_PASSWORD_KEY, userEnteredPassword);
        // Encodes the three-state preference as an int so it survives JSON: null gives -1, true
        // gives 1, false gives 0, the inverse of the constructor's switch.
        int prefValue;
        if (passwordSavePreference == null) { prefValue = -1; }
        else if (passwordSavePreference) { prefValue = 1; }
        else { prefValue = 0; }
        obj.put(PASSWORD_SAVE_PREFERENCE, prefValue);
        obj.put(URL_USER_AVATAR, urlUserAvatar);
        obj.put(IS_PRIMARY, isPrimaryAcc);
        return obj;
    }

    @Override
    public boolean isDecryptionDisabled() {
        return false;
    }

    @Override
    public CommonInfoUnit getCommonInfoUnit() {
        return mCommonInfo;
    }

    @Override
    public String getUri() {
        return mCommonInfo.getUri();
    }

    @Override
    public String getThumbnail() {
        // Thumbnail comes from the avatar URL field, not from the common-info images that the
        // other image getters use.
        return this.urlUserAvatar;
    }

    @Override
    public ItvCommonObject.Image getImage(ImageUsage imageUsage) {
        return mCommonInfo.getImage(imageUsage);
    }

    @Override
    public String getTitle() {
        return mCommonInfo.getTitle();
    }

    @Override
    public String getContentId() {
        return mCommonInfo.getContentId();
    }

    /**
     * DETAILS is the usage that getImage() and hasDefaultImage() pass to the common-info unit.
     */
    @Override
    public ImageUsage getDefaultImageUsage() {
        return ImageUsage.DETAILS;
    }

    @Override
    public String getDescription() {
        return mCommonInfo.getDescription();
    }

    @Override
    public ItvCommonObject.Image getImage() {
        return mCommonInfo.getImage(getDefaultImageUsage());
    }

    @Override
    public boolean hasImage(ImageUsage imageUsage) {
        return mCommonInfo.hasImage(imageUsage);
    }

    @Override
    public boolean hasDefaultImage() {
        return mCommonInfo.hasImage(getDefaultImageUsage());
    }

    @Override
    public String getChildren() {
        return mCommonInfo.getChildren();
    }

    @Override
    public String getAnalyticsSubObjectId() {
        return mCommonInfo.getAnalyticsSubObjectId();
    }

    @Override
    public ExternalSourceType getExternalSourceType() {
        return ExternalSourceType.BACKOFFICE;
    }

    /**
     * Both setters ignore their argument; the units created in the constructor stay in use for the
     * object's life.
     */
    @Override
    public void setCommonInfo(CommonInfoUnit commonInfo) {
    }

    @Override
    public void setParentallyRestrictedUnit(ParentallyRestrictedUnit parentallyRestrictedUnit) {
    }

    @Override
    public void setUri(String value) {
        mCommonInfo.setUri(value);
    }

    @Override
    public void setTitle(String value) {
        mCommonInfo.setTitle(value);
    }

    @Override
    public List<ItvCommonObject.Image> getImages() {
        return mCommonInfo.getImages();
    }

    @Override
    public void setImages(List<ItvCommonObject.Image> value) {
        mCommonInfo.setImages(value);
    }

    @Override
    public ParentallyRestrictedUnit getParentallyRestrictedUnit() {
        return mParental;
    }

    @Override
    public ParentalControlManager.AssetParentalData getRatingData() {
        return mParental.getRatingData();
    }

    @Override
    public boolean isTechnicallyPlayable() {
        return true;
    }

    @Override
    public boolean isTranscoderAvailable() {
        return false;
    }

    @Override
    public int getAdult() {
        return 2;
    }

    /**
     * Restriction and playback checks answer from constants here and do not consult the parental
     * unit.
     */
    @Override
    public boolean isMarkedAsRestricted() {
        return false;
    }

    @Override
    public boolean isRestricted() {
        return false;
    }

    @Override
    public boolean isPlaybackDisabled() {
        return false;
    }

    @Override
    public ItvObjectType getType() {
        return ItvObjectType.USER_ACCOUNT;
    }

    @Override
    public ParentalControlManager.Response getParentalResponseObject() {
        return mParental.getParentalResponseObject();
    }

    @Override
    public String getRating() {
        return mParental.getRating();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
    }
}
