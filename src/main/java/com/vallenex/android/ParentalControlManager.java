/*
 * Holds the current user's parental lock state and answers, per restricted item, whether it may be
 * shown. The constructor reads the user's settings from SessionDataManager, forces an initial
 * locked state and disables control when default parental control is off. Unlock, lock and disable
 * all go through setParentalUnlocked, which broadcasts each change. getPermissions combines the
 * lock state, the adult-channel switch, the item's AssetParentalData and isAdult, writing the
 * verdict into a Response. AssetParentalData and Response are parcelable carriers for item ratings
 * and that verdict.
 */
package com.vallenex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that manages parental control settings for the current user.
 */
public class ParentalControlManager implements Singleton {
    private static final String TAG = "ParentalControlManager";

    /**
     * Action broadcasted when parental condition locked unlocked
     */
    public static final String PARENTAL_CONDITION_ACTION = "com.vallenex.itvfusion.tv.yourtv.PARENTAL_CHANGE";
    /**
     * Extra contained in PARENTAL_CONDITION_ACTION broadcasts containing the value of
     * parental condition lock
     */
    public static final String EXTRA_PARENTAL_CONDITION_LOCKED = "PARENTAL_LOCKED";

    /**
     * When true, adult channels are listed and, while unlocked, nothing counts as adult.
     */
    private final boolean mAllowAdultChannels;
    private final UserParentalData userRating;
    private final Context mContext;
    private final SessionDataManager sessionDataManager;
    /**
     * Lock state; every change goes through setParentalUnlocked so listeners get a broadcast.
     */
    private boolean mParentalUnlocked;
    /**
     * Once set, nothing in this class clears it; lock becomes a no-op and unlock always succeeds.
     */
    private boolean mDisabled;

    public ParentalControlManager(Context context, SessionDataManager sessionDataManager, boolean allowAdultChannels) {
        mContext = context;
        this.sessionDataManager = sessionDataManager;
        mAllowAdultChannels = allowAdultChannels;
        // blockUnrated is forced off when default parental control is off.
        userRating = new UserParentalData(sessionDataManager.isDefaultParentalControl(),
                sessionDataManager.getParentalData());
        mParentalUnlocked = true; // so that we do sendBroadcast when we call setParentalUnlocked(false) below
        setParentalUnlocked(false);

        // disable() also unlocks, so a second broadcast reports unlocked.
        if (!sessionDataManager.isDefaultParentalControl()) {
            ItvLog.i(TAG, "parental control is disabled");
            disable();
        }
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        return getClass();
    }

    public boolean isNotRatedAllowed() {
        // blockUnrated defaults to true when the settings omit it, so unrated items are then
        // refused.
        return !userRating.blockUnrated;
    }

    public void disable() {
        // Set before unlocking so later lock() calls are ignored.
        mDisabled = true;
        setParentalUnlocked(true);
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    /**
     * Checks whether the given object is materially available to the current user
     */
    @NonNull
    public Response getPermissions(ParentallyRestrictedUnit object) {
        // Default outcome is allowed with no expiry (-1); item types not listed below keep it.
        boolean allowed = true;
        long freeTime = -1;
        // A null item gets a new Response decided only by the unrated setting and the lock state.
        if (object == null) {
            allowed = !userRating.blockUnrated || mParentalUnlocked;
            return new Response(allowed, freeTime);
        }
        switch (object.getType()) {
            case TV_CHANNEL:
                // Channels ignore the lock state: only the adult-channel switch and an adult value
                // of exactly 1 matter.
                allowed = mAllowAdultChannels || object.getAdult() != 1;
                break;
            case TV_SCHEDULE:
                // Restricted programs need an unlock, and adult programs stay hidden even when
                // unlocked unless adult channels are allowed.
                allowed = (!object.getRatingData().isRestricted() || mParentalUnlocked) &&
                        !isAdult(object);
                if (object instanceof TvProgram) {
                    TvProgram program = (TvProgram) object;
                    // Expiry is start plus duration times 1000; e.g. start 5,000,000 with duration
                    // 600 gives 5,600,000.
                    freeTime = program.getStartDateTime() + program.getDuration() * 1000;
                }
                break;
            case RECORDING:
                allowed = (!object.getRatingData().isRestricted() || mParentalUnlocked) &&
                        !isAdult(object);
                break;
            case VOD_SEASON:
            case VOD_SERIES:
            case SEASON:
            case EPISODE:
            case MOVIE:
            case BUNDLE:
            case ASSET: {
                // VOD-type items check only the rating's restricted flag, not the adult value.
                allowed = !object.getRatingData().isRestricted() || mParentalUnlocked;
                break;
            }
            default:
                break;
        }
        // The verdict is written into the object returned by the item's getParentalResponseObject
        // rather than into a new Response.
        Response parentalResponseObject = object.getParentalResponseObject();
        parentalResponseObject.allowed = allowed;
        parentalResponseObject.expireTime = freeTime;
        return parentalResponseObject;
    }

    public boolean isAdult(ParentallyRestrictedUnit object) {
        // nothing counts as adult when adult channels are allowed and parental control is unlocked
        if (mAllowAdultChannels && !isLocked()) {
            return false;
        }
        // Only adult values 1 and 3 can give true. For 3, a program without a channel looks it up
        // through the session's EPG by channel id, and counts as adult only if that channel's
        // value is 1; non-program items with 3 give false.
        int adult = object.getAdult();
        boolean isAdult = false;
        switch (adult) {
            case 1:
                isAdult = true;
                break;
            case 3: {
                // adult flag is taken from the program's channel
                if (object instanceof TvProgram) {
                    TvProgram program = (TvProgram) object;
                    TvChannel channel = program.getChannel();
                    if (channel == null) {
                        EpgDataManager epg = ItvSession.getInstance().getEpg();
                        if (epg != null) {
                            channel = epg.getChannelWithId(program.getChannelId());
                        }
                    }
                    isAdult = channel != null && channel.getAdult() == 1;
                }
                break;
            }
            default:
                // no need for the rest of the values
                break;
        }
        return isAdult;
    }

    /**
     * Tries to unlock the parental controls of the user based on the given
     * unlock string
     * 
     * @param unlockString The string to use in trying to unlock the parental settings
     * @return True if unlocking was successful, false otherwise
     */
    public boolean unlock(String unlockString) {
        // With control disabled any string is accepted.
        if (mDisabled) {
            ItvLog.i(TAG, "disabled");
            return true;
        }
        // A wrong or null string leaves the state unchanged, so the return value is the current
        // state: true if it was already unlocked.
        if (unlockString != null && unlockString.equals(sessionDataManager.getParentalUnlockString())) {
            setParentalUnlocked(true);
        }
        ItvLog.d(TAG, mParentalUnlocked ? "unlock successful" : "wrong PIN, locked");
        return mParentalUnlocked;
    }

    /**
     * Locks the user's parental control settings which causes all restricted information
     * to become unavailable until unlocked again.
     */
    public void lock() {
        // Disabled control stays unlocked.
        if (mDisabled) {
            ItvLog.i(TAG, "disabled");
            return;
        }
        setParentalUnlocked(false);
        ItvLog.d(TAG, "explicitly locked");
    }

    /**
     * Whether the user's parental control settings are currently locked
     */
    public boolean isLocked() {
        return !mParentalUnlocked;
    }

    /**
     * Get parental unlock time out.
     */
    public int getUnlockTimeout() {
        // -1 when the settings carry no unlockTimeout.
        return userRating.unlockTimeout;
    }

    /**
     * Are adult channels allowed at all?
     * @return if we support at all
     */
    public boolean isAdultChannelsAllowed() {
        return mAllowAdultChannels;
    }

    private void setParentalUnlocked(boolean parentalUnlocked) {
        // Broadcasts only on an actual change; the extra carries the locked value, the inverse of
        // mParentalUnlocked.
        if (mParentalUnlocked != parentalUnlocked) {
            mParentalUnlocked = parentalUnlocked;
            Intent parentalConditionIntent = new Intent();
            parentalConditionIntent.setAction(PARENTAL_CONDITION_ACTION);
            parentalConditionIntent.putExtra(EXTRA_PARENTAL_CONDITION_LOCKED, !mParentalUnlocked);
            mContext.sendBroadcast(parentalConditionIntent);
        }
    }

    @Override
    public void cleanup() {
    }

    /**
     * User-level settings parsed from the session's JSON; in this class only blockUnrated and
     * unlockTimeout affect decisions, and the other fields appear only in toString.
     */
    private static class UserParentalData {
        private final boolean violence;
        private final boolean blockUnrated;
        private final boolean fantasyViolence;
        private final boolean sexRating;
        private final boolean language;
        private final boolean suggestiveDialog;
        private final int tvRating;
        private final int movieRating;
        private final int unlockTimeout;

        UserParentalData(boolean ratingAllowed, JSONObject data) {
            // Missing keys default to false or 0, except unlockTimeout (-1) and blockUnrated
            // (true).
            this.unlockTimeout = data.optInt("unlockTimeout", -1);

            violence = data.optBoolean("violence");
            blockUnrated = ratingAllowed && data.optBoolean("blockUnrated", true); // default to true if missing
            fantasyViolence = data.optBoolean("fantasyViolence");
            sexRating = data.optBoolean("sexRating");
            language = data.optBoolean("language");
            suggestiveDialog = data.optBoolean("suggestiveDialog");
            tvRating = data.optInt("tvRating");
            movieRating = data.optInt("movieRating");
        }

        @Override
        public String toString() {
            JSONObject json = new JSONObject();
            try {
                json.put("violence", violence);
                json.put("blockUnrated", blockUnrated);
                json.put("fantasyViolence", fantasyViolence);
                json.put("sexRating", sexRating);
                json.put("language", language);
                json.put("suggestiveDialog", suggestiveDialog);
                json.put("tvRating", tvRating);
                json.put("movieRating", movieRating);
                json.put("unlockTimeout", unlockTimeout);
            } catch (JSONException e) {
                // The partly filled object is still used for the returned string.
                ItvLog.w(TAG, "Cannot construct string for user parental data");
            }
            return "UserParentalData: " + json.toString();
        }
    }

    /**
     * Rating data for one item, built from JSON or a Parcel; getPermissions uses its restricted
     * flag, while rating and flags make a display string.
     */
    public static class AssetParentalData implements Parcelable {
        public static final Creator<AssetParentalData> CREATOR = new Creator<AssetParentalData>() {
            @Override
            public AssetParentalData createFromParcel(Parcel in) {
                return new AssetParentalData(in);
            }

            @Override
            public AssetParentalData[] newArray(int size) {
                return new AssetParentalData[size];
            }
        };

        private boolean violence;
        private boolean fantasyViolence;
        private boolean sexRating;
        private boolean language;
        private boolean suggestiveDialog;
        private boolean restricted;
        private int tvRating;
        private int movieRating;
        /**
         * Starts empty so hasFlags is false unless TV-type ratings append letters.
         */
        private String flags = "";
        private String rating;
        private RatingType ratingType = RatingType.MOVIE;

        public AssetParentalData() {

        }

        public AssetParentalData(JSONObject json) {
            this();
            // A null JSON leaves the defaults: not restricted, no flags, null rating, MOVIE type.
            if (json == null) {
                return;
            }
            violence = json.optBoolean("violence");
            fantasyViolence = json.optBoolean("fantasyViolence");
            sexRating = json.optBoolean("sexRating");
            language = json.optBoolean("language");
            suggestiveDialog = json.optBoolean("suggestiveDialog");
            // Ratings come from the tvRatingId and movieRatingId keys, unlike the user data's
            // tvRating and movieRating.
            tvRating = json.optInt("tvRatingId");
            movieRating = json.optInt("movieRatingId");
            restricted = json.optBoolean("restricted", false);
            // valueOf throws IllegalArgumentException for a ratingType name that matches no enum
            // constant.
            ratingType = RatingType.valueOf(json.optString("ratingType", RatingType.MOVIE.toString()));
            // Flag letters are built only for TV and CHANNEL_TV, always in the order S, L, V, F,
            // D.
            if (ratingType == RatingType.TV || ratingType == RatingType.CHANNEL_TV) {
                if (sexRating) {
                    flags += "S";
                }
                if (language) {
                    flags += "L";
                }
                if (violence) {
                    flags += "V";
                }
                if (fantasyViolence) {
                    flags += "F";
                }
                if (suggestiveDialog) {
                    flags += "D";
                }
            }
            rating = json.optString("rating");
            // Appends the flags after a space; e.g. rating r with sexRating and violence becomes
            // "r SV".
            if (hasFlags()) {
                rating += " " + flags;
            }
        }

        public AssetParentalData(Parcel in) {
            // Reads fields in exactly the order writeToParcel writes them; a change to one side
            // must be made on the other.
            violence = in.readByte() != 0;
            fantasyViolence = in.readByte() != 0;
            sexRating = in.readByte() != 0;
            language = in.readByte() != 0;
            suggestiveDialog = in.readByte() != 0;
            restricted = in.readByte() != 0;
            tvRating = in.readInt();
            movieRating = in.readInt();
            flags = in.readString();
            rating = in.readString();
            // The type travels as its ordinal, so reordering RatingType changes how parcels are
            // read.
            ratingType = RatingType.values()[in.readInt()];
        }

        public boolean isRestricted() {
            return restricted;
        }

        boolean hasFlags() {
            return !flags.equals("");
        }

        public String getFlags() {
            return flags;
        }

        public String getRating() {
            return rating;
        }

        @Override
        public String toString() {
            // Leaves out flags, rating and ratingType.
            JSONObject json = new JSONObject();
            try {
                json.put("violence", violence);
                json.put("fantasyViolence", fantasyViolence);
                json.put("sexRating", sexRating);
                json.put("language", language);
                json.put("suggestiveDialog", suggestiveDialog);
                json.put("tvRating", tvRating);
                json.put("movieRating", movieRating);
                json.put("restricted", restricted);
            } catch (JSONException e) {
                ItvLog.w(TAG, "Cannot construct string for asset parental data");
            }
            return "AssetParentalData: " + json.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (violence ? 1 : 0));
            dest.writeByte((byte) (fantasyViolence ? 1 : 0));
            dest.writeByte((byte) (sexRating ? 1 : 0));
            dest.writeByte((byte) (language ? 1 : 0));
            dest.writeByte((byte) (suggestiveDialog ? 1 : 0));
            dest.writeByte((byte) (restricted ? 1 : 0));
            dest.writeInt(tvRating);
            dest.writeInt(movieRating);
            // this.flags is needed because the flags parameter hides the field.
            dest.writeString(this.flags);
            dest.writeString(rating);
            dest.writeInt(ratingType.ordinal());
        }

        private enum RatingType {
            TV, MOVIE, CHANNEL_TV, CHANNEL_MOVIE
        }
    }

    /**
     * Permission verdict plus an expiry time, -1 when none applies; getPermissions sets its
     * private fields directly.
     */
    public static class Response implements Parcelable {
        public static final Creator<Response> CREATOR = new Creator<Response>() {
            @Override
            public Response createFromParcel(Parcel in) {
                return new Response(in);
            }

            @Override
            public Response[] newArray(int size) {
                return new Response[size];
            }
        };
        private boolean allowed;
        private long expireTime;

        public Response(boolean allowed, long expireTime) {
            this.allowed = allowed;
            this.expireTime = expireTime;
        }

        public Response(Parcel in) {
            // Field order must match writeToParcel.
            allowed = in.readByte() != 0;
            expireTime = in.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public boolean isAllowed() {
            return allowed;
        }

        public long getExpireTime() {
            return expireTime;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (allowed ? 1 : 0));
            dest.writeLong(expireTime);
        }
    }
}
