/*
 * Builds the text, styled spans, progress values and playability checks shown for a TV program,
 * recording, VOD asset or bundle on a details view. Each getter checks the runtime type of the
 * info object against the content interfaces and picks a branch, often comparing the start, end or
 * expiry time against the current clock. Two pieces of state set from outside change the results:
 * the item set through setCurrentlyPlaying switches the timing and progress output to a
 * remaining-time form, and the device set through setCompanionDevice governs the platform-denied
 * and companion-playback checks. Durations go through formatDuration, and dates and times go
 * through the inner Formatter, which holds one reusable date formatter.
 */
package com.vallenex.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.vallenex.android.ItvSession;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.interfaces.VodBundle;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.multiscreen.CompanionScreenType;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.EdgeCommException;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DetailedInfoProvider {
    private static final String TAG = "DetailedInfoProvider";

    /**
     * Unit levels for the maxUnits argument of formatDuration, compared with >=, so MINUTE gives
     * minutes only, HOUR allows hours and minutes, and DAY or more also allows days.
     */
    public static final int MINUTE = 0;
    public static final int HOUR = 1;
    private static final int DAY = 2;

    /**
     * Seconds per minute, hour and day, used to split a total number of seconds in formatDuration.
     */
    private static final int MIN_DURATION = 60;
    private static final int HR_DURATION = 3600;
    private static final int DAY_DURATION = 86400;

    /**
     * Localized labels resolved once in the constructor; the cast and director prefixes already
     * end with a space.
     */
    private final String castPrefix;
    private final String directorPrefix;
    private final String restricted;

    /**
     * Compared with equals by isCurrentlyPlaying; while null, no item counts as playing.
     */
    private CommonInfo mCurrentlyPlaying = null;
    private final Context context;
    private final SessionDataManager sessionDataManager;
    /**
     * Target screen for companion playback, set by setCompanionDevice; while null,
     * isPlaybackPlatformDenied reports every item as denied.
     */
    private ItvScreenDevice renderingDevice;
    private final Formatter mFormatter;

    public DetailedInfoProvider(Context context, SessionDataManager sessionDataManager) {
        this.context = context;
        this.sessionDataManager = sessionDataManager;
        mFormatter = new Formatter(this.context);
        castPrefix = context.getString(R.string.cast) + " ";
        directorPrefix = context.getString(R.string.director) + " ";
        restricted = context.getString(R.string.restricted);
    }

    public String getTitle(VideoDetails info) {
        // Restricted properties take priority
        if (info.isRestricted()) {
            return restricted;
        }

        String title = info.getTitle();
        return title;
    }

    /**
     * Returns the episode title only for Episodic items and an empty string for anything else,
     * unless the item is restricted.
     */
    public String getSecondaryTitle(VideoDetails info) {
        // Restricted properties take priority
        if (info.isRestricted()) {
            return restricted;
        }
        if(info instanceof Episodic) {
            return ((Episodic) info).getEpisodeTitle();
        }

        return "";
    }

    /**
     * Builds "season/episode | duration", with only the season/episode text in bold. Bundles get
     * no duration, and the duration uses HOUR units, so 5400 seconds becomes 1 hour 30 minutes
     * rather than a day count.
     */
    public Spannable getSeasonDurationSpannable(VideoDetails info) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        // season num
        if (info instanceof Episodic) {
            String str = ((Episodic) info).getSeasonEpisodeString(context);
            if (!TextUtils.isEmpty(str)) {
                int len = str.length();
                stringBuilder.append(str).append(" | ");
                // The span ends at len, before the appended " | ", so only the season/episode text
                // is bold.
                stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
        // duration
        if (!(info instanceof VodBundle)) {
            String durationTxt = formatDuration(info.getDuration(), HOUR);
            stringBuilder.append(durationTxt);
        }
        return stringBuilder;
    }

    /**
     * Builds "rating | genre" with the rating in bold. The separator is added only when both parts
     * are non-empty, and the genre is left out for restricted items.
     */
    public Spannable getRatingGenreSpannable(VideoDetails info) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        String rating = info.getRating();
        if (rating != null) {
            stringBuilder.append(rating);
        }

        // Records where the rating ends so the bold span covers only the rating. If there is no
        // rating this is 0 and the span is empty.
        int endPos = stringBuilder.length();
        // when restricted: don't include genre
        if (!info.isRestricted()) {
            String genre = info.getGenre();
            if (endPos > 0 && genre != null && !"".equals(genre)) {
                stringBuilder.append(" | ");
            }
            if (genre != null) {
                stringBuilder.append(genre);
            }
        }

        stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, endPos, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return stringBuilder;
    }

    /**
     * Styled form of getChannelInfo: "number | callsign" with only the call sign in bold. Returns
     * empty text for recordings, non-TV items and assets with no channel.
     */
    public Spannable getChannelNumberCallSign(VideoDetails info) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        // will not include channel number CallSign for TvRecording or VodAsset types.
        if (!(info instanceof TvRecording) && info instanceof TvAsset) {
            int start;
            TvAsset tvAsset = (TvAsset) info;
            TvChannel channel = tvAsset.getChannel();
            if (channel != null) {
                String channelNumber = channel.getChannelNumber();
                stringBuilder.append(channelNumber).append(" | ");
                start = stringBuilder.length();
                stringBuilder.append(channel.getCallSign());
                stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, stringBuilder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }

        return stringBuilder;
    }

    /**
     * Returns the label that goes before getTimingValue; getTiming joins the two. Recordings are
     * checked before TvAsset, so a recording that is also a TvAsset takes the recording branch.
     * Live assets are classed by the clock as aired, airing or upcoming, and VOD assets as
     * playing, unrented or expiring.
     */
    public String getTimingString(CommonInfo info) {
        String timingStr = "";
        if (info instanceof TvRecording) {
            timingStr = isCurrentlyPlaying(info)
                    ? context.getString(R.string.time_remaining)
                    : getRecordingStatus(info);
        } else if (info instanceof TvAsset) {
            TvAsset tvAsset = (TvAsset) info;
            long now = System.currentTimeMillis();
            if (tvAsset.getEndDateTime() < now) {
                timingStr = context.getString(R.string.aired_on);
            } else if (tvAsset.getStartDateTime() < now) {
                timingStr = context.getString(R.string.time_remaining);
            } else {
                timingStr = context.getString(R.string.starts_in);
            }
        } else if (info instanceof VodAsset) {
            // A purchased VOD asset with no due date, that is not playing, matches no branch and
            // gets an empty label.
            Purchasable purchasable = (Purchasable) info;
            if (isCurrentlyPlaying(info)) {
                return context.getString(R.string.time_remaining);
            } else if (!purchasable.isPurchased()) {
                return context.getString(R.string.rent_for);
            } else if (purchasable.getDueDate() > 0) {
                return context.getString(R.string.expires_in);
            }
        }
        return timingStr;
    }

    /**
     * Computes the value that matches the label from getTimingString, using the same branch order.
     * timeMillis is the playback position: for recordings it is compared with the end time in
     * milliseconds, and for VOD its int value is subtracted from the duration.
     */
    public String getTimingValue(CommonInfo info, Long timeMillis) {
        String timingValueStr = "";
        if (info instanceof TvRecording) {
            TvRecording tvRecording = (TvRecording) info;
            if (!isCurrentlyPlaying(info)) {
                // change the date representation if the year changed
                String timePattern = mFormatter.getDateTimePattern();
                long startTimeInMillis = tvRecording.getStartDateTime();
                Calendar calendar = Calendar.getInstance();
                // The current year is read before setTimeInMillis moves the calendar to the
                // recording start.
                int currentYear = calendar.get(Calendar.YEAR);
                calendar.setTimeInMillis(startTimeInMillis);
                int recordingYear = calendar.get(Calendar.YEAR);
                if (currentYear != recordingYear) {
                    timePattern = mFormatter.getDateYearTimePattern();
                }

                String startTimeStr = mFormatter.formatStartTime(tvRecording.getStartDateTime(), timePattern);
                String endTimeStr = mFormatter.formatStartTime(tvRecording.getEndDateTime(), mFormatter.getTimePattern());
                timingValueStr = startTimeStr + " - " + endTimeStr;
            } else {
                // Remaining time is clamped at zero, then cut down to whole seconds. For example,
                // 125000 ms left gives 125 seconds, which formatDuration rounds down to 2 minutes
                // before "left" is appended.
                int timeRemainingInSeconds = (int) (Math.max((tvRecording.getEndDateTime() - timeMillis), 0) / 1000L);
                timingValueStr = formatDuration(timeRemainingInSeconds, MINUTE) + " " + context.getString(R.string.left);
            }
        } else if (info instanceof TvAsset) {
            TvAsset tvAsset = (TvAsset) info;
            long now = System.currentTimeMillis();
            // Mirrors getTimingString: an aired asset shows its start date-time and end time, an
            // airing asset shows minutes left, and an upcoming asset shows the full countdown
            // until it starts.
            if (tvAsset.getEndDateTime() < now) {
                String startTimeStr = mFormatter.formatStartTime(tvAsset.getStartDateTime(), mFormatter.getDateTimePattern());
                String endTimeStr = mFormatter.formatStartTime(tvAsset.getEndDateTime(), mFormatter.getTimePattern());
                timingValueStr = startTimeStr + " - " + endTimeStr;
            } else if (tvAsset.getStartDateTime() < now) {
                int timeRemainingInSeconds = (int) ((tvAsset.getEndDateTime() - now) / 1000L);
                // MINUTE units keep a long remaining time in minutes, so two hours left reads as
                // 120 minutes.
                timingValueStr = formatDuration(timeRemainingInSeconds, MINUTE) + " " + context.getString(R.string.left);
            } else {
                int timeRemainingInSeconds = (int) ((tvAsset.getStartDateTime() - now) / 1000L);
                timingValueStr = formatDuration(timeRemainingInSeconds);
            }
        } else if (info instanceof VodAsset) {
            Purchasable purchasable = (Purchasable) info;
            if (isCurrentlyPlaying(info)) {
                return formatDuration(((VodAsset) info).getDuration() - timeMillis.intValue(), MINUTE) + " "
                        + context.getString(R.string.left);
            } else if (!purchasable.isPurchased()) {
                // An unrented asset shows its price followed by the rental period.
                return formatRentPriceDuration(purchasable, true);
            } else if (purchasable.getDueDate() > 0) {
                // Seconds until the due date, shown with all units, such as days and hours.
                int expiresInSeconds = (int) ((purchasable.getDueDate() - System.currentTimeMillis()) / 1000L);
                return formatDuration(expiresInSeconds);
            }
        }
        return timingValueStr;
    }

    /**
     * Shows start and end as times only, with no date, for program list entries.
     */
    public String getProgramTimingValue(TvProgram info) {
        String startTimeStr = mFormatter.formatStartTime(info.getStartDateTime(), mFormatter.getTimePattern());
        String endTimeStr = mFormatter.formatStartTime(info.getEndDateTime(), mFormatter.getTimePattern());
        return startTimeStr + " - " + endTimeStr;
    }

    /**
     * Looks up the stored recording that matches the info through the session's recordings
     * manager. Returns null when there is no manager, no match, or an EdgeCommException is thrown,
     * so callers only need a null check.
     */
    private TvRecording getRecording(CommonInfo info) {
        RecordingsDataManager recordingsManager = ItvSession.getInstance().getRecordings();
        TvRecording recording = null;

        if (recordingsManager != null) {
            try {
                recording = recordingsManager.get(info);
            } catch (EdgeCommException e) {
                // noop
            }
        }
        return recording;
    }

    /**
     * Builds the prefix for a recording's time range, such as the scheduled, recording, recorded,
     * disabled or failed text, then the device name if there is one, then a colon. Returns an
     * empty string when no stored recording matches.
     */
    private String getRecordingStatus(CommonInfo info) {
        TvRecording recording = getRecording(info);

        String retVal = "";
        if (recording != null) {
            String statusStr = "";
            // Tasks are schedules that have not yet produced an asset, so they use the pending,
            // recording and disabled states. Assets use the writable, full and ingested states,
            // all shown as recorded.
            if (recording.isTask()) {
                if (ScheduleStatus.TASK_PENDING == recording.getStatus()) {
                    statusStr = context.getString(R.string.scheduled_on);
                } else if (ScheduleStatus.TASK_RECORDING == recording.getStatus()) {
                    statusStr = context.getString(R.string.recording_on);
                } else if (ScheduleStatus.TASK_DISABLED == recording.getStatus()) {
                    statusStr = context.getString(R.string.disabled);
                } else if (ScheduleStatus.INVALID == recording.getStatus()) {
                    statusStr = context.getString(R.string.failed_on);
                } else if (!recording.isEnabled()) {
                    statusStr = context.getString(R.string.disabled);
                } else {
                    statusStr = context.getString(R.string.failed_on);
                }
            } else {
                if (ScheduleStatus.ASSET_WRITABLE == recording.getStatus()) {
                    statusStr = context.getString(R.string.recorded_on);
                } else if (ScheduleStatus.ASSET_FULL == recording.getStatus()) {
                    statusStr = context.getString(R.string.recorded_on);
                } else if (ScheduleStatus.ASSET_INGESTED == recording.getStatus()) {
                    statusStr = context.getString(R.string.recorded_on);
                } else if (ScheduleStatus.ASSET_FAILED == recording.getStatus()) {
                    statusStr = context.getString(R.string.failed_on);
                } else if (ScheduleStatus.INVALID == recording.getStatus()) {
                    statusStr = context.getString(R.string.failed_on);
                } else if (!recording.isEnabled()) {
                    statusStr = context.getString(R.string.disabled);
                } else {
                    statusStr = context.getString(R.string.failed_on);
                }
            }

            String deviceName = recording.getDeviceName();
            if (deviceName != null && !"".equals(deviceName)) {
                statusStr = statusStr + " " + deviceName;
            }
            statusStr += ":";
            retVal = statusStr;
        }
        return retVal;
    }

    /**
     * Determines the expiration string for catchup assets
     *
     * @param info Asset info
     * @return String representing amount of time until asset expires
     */
    public String getExpiration(VideoDetails info) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (info instanceof TvAsset) {
            TvAsset tvAsset = (TvAsset) info;
            long now = System.currentTimeMillis();
            long expiration = tvAsset.getExpiresDateTime() - now;
            // Shows the expiry only after the asset has finished airing and while the expiry time
            // is still in the future; otherwise it returns an empty string.
            if (tvAsset.getEndDateTime() < now && expiration > 0) {
                stringBuilder.append(context.getString(R.string.expires_in));
                stringBuilder.append(" ");
                stringBuilder.append(formatDuration((int) (expiration / 1000L)));
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Adds the cast prefix only when a cast string exists; restricted items and missing cast give
     * an empty string.
     */
    public String getCast(VideoDetails info) {
        // when restricted, don't include cast
        if (!info.isRestricted()) {
            String cast = info.getCast();

            if (cast != null && !cast.isEmpty()) {
                return castPrefix + cast;
            }
        }
        return "";
    }

    public String getDirector(VideoDetails info) {
        if (!info.isRestricted()) {
            String director = info.getDirector();

            if (director != null && !director.isEmpty()) {
                return directorPrefix + director;
            }
        }
        return "";
    }

    /**
     * For a bundle, each contained title is added on its own line after the description. The
     * separator is added once before the loop and again before each title, so one blank line
     * separates the description from the list. Restricted contents show the restricted label in
     * place of their title.
     */
    public String getDescription(VideoDetails info) {
        // when restricted: don't include description or bundle details
        if (info.isRestricted()) {
            return "";
        }

        String description = info.getDescription();

        String bundleIncluded = "";
        if(info instanceof VodBundle) {
            List<CommonInfo> includedInfos = ((VodBundle) info).getContents();
            if(includedInfos != null && !includedInfos.isEmpty()) {
                bundleIncluded += System.getProperty("line.separator");
                for(int i=0; i<includedInfos.size(); i++) {
                    CommonInfo ci = includedInfos.get(i);
                    String thisTitle = ci.isRestricted() ? restricted : ci.getTitle();
                    bundleIncluded += System.getProperty("line.separator") + thisTitle;
                }
            }
        }

        return description + bundleIncluded;
    }

    /**
     * Integer.MAX_VALUE passes every maxUnits check, so days, hours and minutes are all allowed.
     */
    public String formatDuration(int totalSeconds) {
        return formatDuration(totalSeconds, Integer.MAX_VALUE);
    }

    public String formatDuration(int totalSeconds, int maxUnits) {
        return formatDuration(context, totalSeconds, maxUnits);
    }

    /**
     * Turns seconds into at most two units with the localized short suffixes, dropping any
     * seconds. Any positive value under a minute is raised to one minute. With all units, 90061
     * seconds splits into 1 day, 1 hour, 1 minute and 1 second, and shows only the day and the
     * hour. With HOUR it shows 25 hours 1 minute, and with MINUTE it shows 1501 minutes.
     */
    public static String formatDuration(Context context, int totalSeconds, int maxUnits) {
        StringBuilder sb = new StringBuilder();
        // Zero is not raised and comes out as 0 minutes. A negative input also skips this step and
        // gives a negative minute count, for example -120 seconds shows as -2 minutes.
        if (totalSeconds < MIN_DURATION && totalSeconds > 0) {
            totalSeconds = MIN_DURATION;
        }
        int totalDays = 0;
        int totalHours = 0;
        int remainderMinutes = 0;
        // A unit is only split out when maxUnits allows it, so the time it covers stays in the
        // next smaller unit.
        if (maxUnits >= DAY) {
            totalDays = totalSeconds / DAY_DURATION;
            totalSeconds -= totalDays * DAY_DURATION;
        }
        if (maxUnits >= HOUR) {
            totalHours = totalSeconds / HR_DURATION;
            totalSeconds -= totalHours * HR_DURATION;
        }
        remainderMinutes = totalSeconds / MIN_DURATION;

        // When there are days, minutes are never shown, and hours are left out if they are zero.
        if (totalDays > 0) { // show days
            sb.append(totalDays).append(context.getString(R.string.day_short));
            if (totalHours > 0) {
                sb.append(" ");
                sb.append(totalHours);
                sb.append(context.getString(R.string.hour_short));
            }
        } else if (totalHours > 0) { // show up to hours and mins
            sb.append(totalHours);
            sb.append(context.getString(R.string.hour_short));
            if (remainderMinutes > 0) {
                sb.append(" ");
                sb.append(remainderMinutes);
                sb.append(context.getString(R.string.minute_short));
            }
        } else {
            sb.append(remainderMinutes).append(context.getString(R.string.minute_short));
        }

        return sb.toString();
    }

    /**
     * Builds the price, either the free label or the formatted price with the currency symbol
     * before or after it as the session sets. When includeRentTime is set it then adds the for
     * label and the rental days. Only exactly 1 uses the singular day word, so 0 and 3 both use
     * the plural.
     */
    public String formatRentPriceDuration(Purchasable purchasable, boolean includeRentTime) {
        StringBuilder sb = new StringBuilder();
        SessionDataManager sessDataMgr = sessionDataManager;
        DecimalFormat currencyFormatter = sessDataMgr.getCurrencyFormatter();
        if (purchasable.isFree()) {
            sb.append(context.getString(R.string.free));
        } else {
            String priceConverted = currencyFormatter.format(purchasable.getPrice());
            if (sessDataMgr.isCurrencyPrefixed()) {
                sb.append(sessDataMgr.getCurrency());
                sb.append(priceConverted);
            } else {
                sb.append(priceConverted);
                sb.append(sessDataMgr.getCurrency());
            }
        }

        if (includeRentTime) {
            sb.append(" ");
            sb.append(context.getString(R.string.for_));
            sb.append(" ");

            int rentDays = purchasable.getRentTime();
            if (rentDays == 1) {
                sb.append(rentDays).append(" ").append(context.getString(R.string.day));
            } else {
                sb.append(rentDays).append(" ").append(context.getString(R.string.days));
            }
        }

        return sb.toString();
    }

    /**
     * Gets reason for why asset cannot be played back for display to user
     *
     * @param info Asset info
     * @return Message descriptor if asset is unplayable, null if asset is playable.
     */
    @Nullable
    public String getUnplayableMessage(VideoDetails info) {
        // A session without playback gets no message at all, so nothing is shown as unplayable.
        if (!sessionDataManager.hasPlayback()) {
            return null;
        }

        if (info instanceof TvRecording) {
            // A stored recording that is still a task has not aired yet, so no message is shown.
            TvRecording tvRecording = getRecording(info);
            if (tvRecording != null && tvRecording.isTask()) {
                // Recording has not aired, and will eventually be playable
                return null;
            }
        } else if (info instanceof TvAsset) {
            TvAsset tvAsset = (TvAsset) info;
            long now = System.currentTimeMillis();
            // An aired program without catchup is not meant to be played, so it gets no unplayable
            // message either.
            if (tvAsset.getEndDateTime() < now
                    && !tvAsset.isCatchupEnabled(now)) {
                // Asset has already aired, and is not catchup enabled
                return null;
            }
        }

        // The platform-denied check comes before the technical check, so a denied item gets that
        // message even if it is technically playable.
        if (info instanceof Playable && this.isPlaybackPlatformDenied((Playable) info)) {
            return context.getString(R.string.playback_platform_denied);
        }

        if (!info.isTechnicallyPlayable()) {
            return context.getString(R.string.details_unplayable);
        }

        return null;
    }

    /**
     * Determines if playable asset should display a progress bar
     *
     * @param info Asset info
     * @return true if progress bar should be displayed
     */
    public boolean shouldShowProgressBar(VideoDetails info) {
        // VOD items and recordings show progress only while they are the item currently playing;
        // live assets show it only between their start and end times.
        if (info instanceof VodAsset || info instanceof TvRecording) {
            return isCurrentlyPlaying(info);
        } else if (info instanceof TvAsset) {
            TvAsset tvAsset = (TvAsset) info;
            long now = System.currentTimeMillis();
            return tvAsset.getStartDateTime() < now && tvAsset.getEndDateTime() > now;
        }

        return false;
    }

    /**
     * Determines if an asset's CUTV icon should be displayed
     *
     * @param info program info
     * @return true if the CUTV icon should be shown
     */
    public boolean shouldShowCutvIcon(VideoDetails info) {
        // Recordings are excluded because the catchup icon is only for programs in the schedule.
        if (info instanceof TvProgram && !(info instanceof TvRecording)) {
            TvProgram tvAsset = (TvProgram) info;
            long now = System.currentTimeMillis();

            return tvAsset.isCatchupEnabled(now);
        }

        return false;
    }

    /**
     * Pairs with getCurrentProgressValue, using the item's duration as the progress bar maximum.
     */
    public int getMaxProgressValue(VideoDetails info) {
        return info.getDuration();
    }

    /**
     * For VOD the position is returned as given. For recordings it is the seconds between the
     * recording start and the timeMillis point in time. For live assets it is the seconds since
     * the scheduled start by the current clock. A null timeMillis gives 0 for VOD and recordings.
     */
    public int getCurrentProgressValue(VideoDetails info, Long timeMillis) {
        if (info instanceof VodAsset) {
            return timeMillis != null ? timeMillis.intValue() : 0;
        } else if (info instanceof TvRecording) {
            TvRecording tvRecording = (TvRecording) info;
            return timeMillis != null ? (int) ((timeMillis - tvRecording.getStartDateTime()) / 1000L) : 0;
        } else if (info instanceof TvAsset) {
            TvAsset tvAsset = (TvAsset) info;
            return ((int) ((System.currentTimeMillis() - tvAsset.getStartDateTime()) / 1000L));
        }
        return 0;
    }

    private boolean isCurrentlyPlaying(Object obj) {
        // Checking null first means a null argument never matches, even when nothing is set as
        // playing.
        return null != obj && obj.equals(mCurrentlyPlaying);
    }

    /**
     * Local playback depends on the item being technically playable, a companion target is always
     * taken as capable, and any other screen type is not.
     */
    private boolean isTargetScreenCapableOfPlaying(CommonInfo info) {
        CompanionScreenType currentCompanionScreen = ((MinervaActivity) context).getCompanionScreenType();
        switch (currentCompanionScreen) {
            case LOCAL:
                return info.isTechnicallyPlayable();
            case COMPANION:
                // target screen is always capable
                return true;
            default:
                return false;
        }
    }

    /**
     * Among the recorded assets for this program, returns the stored recording of the longest one.
     * The strict > means that on equal durations the earliest one in the list wins, so durations
     * 30, 60, 60 pick the second entry. An EdgeCommException at any lookup leaves the result null,
     * because the result is only assigned after the loop.
     */
    public TvRecording getRecording(TvAsset tvAsset) {
        RecordingsDataManager recordingsManager = ItvSession.getInstance().getRecordings();

        TvRecording result = null;
        if (recordingsManager != null) {
            try {
                List<RecAsset> recAssets = recordingsManager.getRecordedAssets(tvAsset, null);
                int recAssetsSize = recAssets.size();
                if (recAssetsSize > 0) {
                    RecAsset firstRecAsset = recAssets.get(0);
                    int longestDuration = firstRecAsset.getDuration();
                    TvRecording longestRecording = recordingsManager.get(firstRecAsset);

                    for (int i = 1; i < recAssetsSize; i++) {
                        RecAsset recAsset = recAssets.get(i);
                        if (recAsset.getDuration() > longestDuration) {
                            longestDuration = recAsset.getDuration();
                            longestRecording = recordingsManager.get(recAsset);
                        }
                    }

                    result = longestRecording;
                }

            } catch (EdgeCommException e) {
                // noop
            }
        }

        return result;
    }

    public void setCompanionDevice(ItvScreenDevice device) {
        renderingDevice = device;
    }

    /**
     * Shows an OK/Cancel purchase prompt built with the passed context rather than the stored one.
     * Only OK calls the listener; Cancel has no listener and just closes the dialog.
     */
    public void createBuyPromptDialog(DialogInterface.OnClickListener listener, Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.purchase_prompt_message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, null)
                .setTitle("")
                .create()
                .show();
    }

    /**
     * Returns false when no rendering device is set or the platform is denied. A set-top box
     * accepts everything except programs when the edge API level is below 4. Other devices need
     * session playback and are then judged by the cast resource when cast is set, by a live
     * playback URL for a running program, or else by technical playability.
     */
    public boolean isCompanionDeviceCapableOfPlaying(Playable info, boolean cast) {
        boolean result = false;
        // device checking
        if (renderingDevice != null && !isPlaybackPlatformDenied(info)) {
            if (renderingDevice.getType() == ItvScreenType.STB) {
                // Below API level 4 the box cannot play catchup remotely, so any TvProgram is
                // refused while other playables still go to the box.
                boolean supportsRemoteCUTV = ItvEdgeManager.getApiLevel() >= 4;
                // if remote cutv is not supported via target box, send everything else anyway
                if (!supportsRemoteCUTV && info instanceof TvProgram) {
                    return false;
                }
                result = true;
            } else {
                if (!sessionDataManager.hasPlayback()) {
                    return false;
                }

                if (cast) {
                    // check if playable in CAST CHANNEL
                    result = PlayableImpl.getCastPlayableResource(info) != null;
                } else if (info instanceof TvProgram && ((TvProgram) info).isCurrentlyRunning()) {
                    // If the program has a LIVE PlaybackUrl, then the target device can play it
                    PlayableResource defaultResource = info.getDefaultPlayableResource();
                    result = defaultResource != null && defaultResource.hasPlaybackUrl();
                } else {
                    // for any other playable type, it depends on whether it is technically playable
                    result = info.isTechnicallyPlayable();
                }
            }
        }

        return result;
    }

    /**
     * Maps the device's screen type to a denied-platform value and asks the item. A missing device
     * or item counts as denied.
     */
    public boolean isPlaybackPlatformDenied(Playable playableInfo) {
        return renderingDevice == null || playableInfo == null ||
                playableInfo.isPlaybackDenied(PlayableUnit.DeniedPlatform.getByScreenType(renderingDevice.getType()));
    }

    public Formatter getNewFormatter(Context context) {
        return new Formatter(context);
    }

    /**
     * Sets the item that isCurrentlyPlaying matches, which changes the timing, progress and
     * companion output. Pass null to clear it.
     */
    public void setCurrentlyPlaying(CommonInfo playableInfo) {
        this.mCurrentlyPlaying = playableInfo;
    }

    /**
     * Formats times from the UI patterns. It is an inner class, so its time pattern reads the
     * outer context for the 24-hour setting.
     */
    public class Formatter {
        public final String dayOfWeekDatePattern;

        private final Context mContext;
        /**
         * One date formatter and one Date are reused across calls.
         */
        private final SimpleDateFormat mDateFormatter;
        private final Date mDateInstance;
        private final String dateYearPattern;
        public final String datePattern;

        private Formatter(Context context) {
            mContext = context;
            // Starts from the date format with a year; every format call applies its own pattern
            // anyway.
            mDateFormatter = UIUtils.createOtherYearDateFormat();
            dateYearPattern = UIUtils.getOtherYearDatePattern();
            datePattern = UIUtils.getCurrentYearDatePattern();
            // Adds the short day-of-week field before the date pattern without a year.
            dayOfWeekDatePattern = "E " + datePattern;
            ItvLog.d(TAG, getDateTimePattern());
            mDateInstance = new Date();
        }

        public String formatStartDateTime(long milliseconds, String format) {
            return formatStartTime(milliseconds, format);
        }

        public String formatStartDateTime(long milliseconds) {
            return formatStartTime(milliseconds, getDateTimePattern());
        }

        /**
         * Sets the pattern on the shared formatter before each format, so a pattern from an
         * earlier call never carries over.
         */
        public String formatStartTime(long milliseconds, String format) {
            mDateFormatter.applyPattern(format);
            mDateInstance.setTime(milliseconds);
            return mDateFormatter.format(mDateInstance);
        }

        private String getTimePattern() {
            // Uses "HH:mm" under the 24-hour setting, and otherwise the default locale's short
            // time pattern taken from the JDK formatter.
            if (DateFormat.is24HourFormat(context)) {
                return "HH:mm";
            }

            return ((SimpleDateFormat) java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT)).toPattern();
        }

        /**
         * Date without a year, a comma, then the time; getDateYearTimePattern is the same with the
         * year.
         */
        private String getDateTimePattern() {
            return datePattern + ", " + getTimePattern();
        }

        public String getDateYearTimePattern() {
            return dateYearPattern + ", " + getTimePattern();
        }

        public String getDayOfWeekDateTimePattern() {
            return "EEE " + getDateTimePattern();
        }
    }

    /**
     * Turns every slash in the genre into a comma and space, so "Drama/Comedy" becomes "Drama,
     * Comedy". A missing genre gives an empty string.
     */
    public String getGenre(VideoDetails info) {
        String genre = info.getGenre();
        return genre != null ? genre.replaceAll("/", ", ") : "";
    }

    public String getDuration(VideoDetails info) {
        return formatDuration(info.getDuration(), HOUR);
    }

    /**
     * Joins the label and value with a space; if either is empty, a single leading or trailing
     * space remains.
     */
    public String getTiming(VideoDetails info, Long timeMillis) {
        return getTimingString(info) + " " + getTimingValue(info, timeMillis);
    }

    /**
     * Plain-text form of getChannelNumberCallSign: "number | callsign", or an empty string for
     * recordings, non-TV items and missing channels.
     */
    public String getChannelInfo(VideoDetails info) {
        StringBuilder stringBuilder = new StringBuilder();
        // will not include channel number CallSign for TvRecording or VodAsset types.
        if (!(info instanceof TvRecording) && info instanceof TvAsset) {
            TvAsset tvAsset = (TvAsset) info;
            TvChannel channel = tvAsset.getChannel();
            if (channel != null) {
                String channelNumber = channel.getChannelNumber();
                stringBuilder.append(channelNumber).append(" | ");
                stringBuilder.append(channel.getCallSign());
            }
        }

        return stringBuilder.toString();
    }


    /**
     * Actors first, then hosts, skipping lists that are null; returns an empty list when there are
     * no credits.
     */
    public List<ItvPersonObject> getCastList(VideoDetails info) {
        List<ItvPersonObject> castList = new ArrayList<>();
        if(info.getCreditsUnit() != null) {
            if(info.getCreditsUnit().getActorsList() != null)
                castList.addAll(info.getCreditsUnit().getActorsList());
            if(info.getCreditsUnit().getHostsList() != null)
                castList.addAll(info.getCreditsUnit().getHostsList());
        }
        return castList;
    }

    public List<ItvPersonObject> getDirectorsList(VideoDetails info) {
        List<ItvPersonObject> directorsList = new ArrayList<>();
        if(info.getCreditsUnit() != null) {
            if(info.getCreditsUnit().getDirectorsList() != null)
                directorsList.addAll(info.getCreditsUnit().getDirectorsList());
        }
        return directorsList;
    }

    /**
     * Adds the year in brackets when it is not blank, so "2001" gives "Title (2001)". releaseYear
     * must not be null because trim is called on it. A restricted title is replaced by the
     * restricted label, but the year is still shown.
     */
    public String getTitleAndYear(String releaseYear, String title, boolean isRestricted) {
        if ((!TextUtils.isEmpty(releaseYear.trim()))) {
            return getTitle(isRestricted, title) + " (" + releaseYear + ")";
        }
        return getTitle(isRestricted, title);
    }

    private String getTitle(boolean isRestricted, String title) {
        // Restricted properties take priority
        return isRestricted ? restricted : title;
    }

    /**
     * Unlike getSecondaryTitle, this does not hide the episode title for restricted items.
     */
    public String getSecondaryTitleM10(VideoDetails info) {
        String episodeTitle = "";

        if(info instanceof Episodic) {
            Episodic episodic = (Episodic)info;
            episodeTitle = episodic.getEpisodeTitle();
        }

        return episodeTitle;
    }

    /**
     * Formats season 3, episode 7 as "S03 E07", then adds " - " and the episode title only if the
     * title is not empty.
     */
    public String getSecondaryTitleSeasonEpisode(ItvVodSeasonObject season, ItvVodAssetObject episode) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("S").append(getNumber(season.getSeasonNumber()));
        stringBuilder.append(" ");
        stringBuilder.append("E").append(getNumber(episode.getEpisodeNumber()));
        String episodeTitle = episode.getEpisodeTitle();
        if(!TextUtils.isEmpty(episodeTitle)) {
            stringBuilder.append(" - ");
            stringBuilder.append(episodeTitle);
        }

        return stringBuilder.toString();
    }

    /**
     * Locale.ROOT keeps ASCII digits. Numbers are padded to at least two digits, and longer ones
     * such as 123 are kept whole.
     */
    private String getNumber(int num) {
        return String.format(Locale.ROOT,"%02d",num);
    }

    /**
     * A watched item whose saved position is 0 shows a full bar by returning the duration.
     * Otherwise a VOD item uses its saved position, and recordings and live assets are computed as
     * in getCurrentProgressValue.
     */
    public int getCurrentProgressValueM10(VideoDetails info, Long timeMillis) {
        if (info instanceof Playable && ((Playable)info).isWatched() && ((Playable)info).getPosition() == 0) {
            return getMaxProgressValue(info);
        } else if (info instanceof VodAsset && info instanceof Playable) {
            return ((Playable)info).getPosition();
        } else if (info instanceof TvRecording) {
            TvRecording tvRecording = (TvRecording) info;
            return timeMillis != null ? (int) ((timeMillis - tvRecording.getStartDateTime()) / 1000L) : 0;
        } else if (info instanceof TvAsset) {
            TvAsset tvAsset = (TvAsset) info;
            return ((int) ((System.currentTimeMillis() - tvAsset.getStartDateTime()) / 1000L));
        }
        return 0;
    }
}
