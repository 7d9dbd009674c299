package com.vallenex.android.itvfusion.devices.shared.utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.util.Pair;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.Triple;
import com.vallenex.android.utils.UIUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Image slot i pairs RESOLUTIONS row i with the i-th usage array of the matching Image constant,
 * so each constant must not have more usage arrays than RESOLUTIONS has rows (currently three).
 */
@SuppressWarnings("WeakerAccess")
public class MediaMetadataFactory {

    private static final String TAG = "MediaMetadataFactory";

    /**
     * A helper mapping between the {@link MediaMetadata} image positions and the respective desired {@link ImageUsage}s
     */
    private static final int[][] RESOLUTIONS = {
            new int[]{252, 252},
            new int[]{1280, 720},
            new int[]{720, 1280}
    };

    /**
     * Enum mapping of resource type to a given sequence of resource usages
     */
    enum Image {

        /**
         * Channels use the logo for all three slots, whatever size the slot asks for.
         */
        TV_CHANNEL(
                ItvObjectType.TV_CHANNEL,

                new ImageUsage[]{ImageUsage.CH_LOGO},
                new ImageUsage[]{ImageUsage.CH_LOGO},
                new ImageUsage[]{ImageUsage.CH_LOGO}
        ),

        /**
         * Also the fallback for every type with no constant of its own. Within each slot the
         * usages are in preference order, and the first one is used when none has a direct image.
         */
        DEFAULT(
                ItvObjectType.TV_SCHEDULE,

                new ImageUsage[]{ImageUsage.BROWSE, ImageUsage.DETAILS, ImageUsage.S_DESC},
                new ImageUsage[]{ImageUsage.S_DESC, ImageUsage.DETAILS, ImageUsage.BROWSE},
                new ImageUsage[]{ImageUsage.DETAILS, ImageUsage.BROWSE, ImageUsage.S_DESC}
        );

        private final ItvObjectType type;

        /**
         * One preference array per image slot, in RESOLUTIONS order.
         */
        private final ImageUsage[][] usage;

        Image(ItvObjectType type, ImageUsage[]... usage) {
            this.type = type;
            this.usage = usage;
        }

        public static ImageUsage[][] imagesFor(CommonInfo commonInfo) {
            final ItvObjectType type = commonInfo.getType();

            // The first constant whose type matches wins.
            for (Image image : values()) if (image.type == type) return image.usage;

            return DEFAULT.usage;
        }
    }

    /**
     * A single shared instance: getYear and getDate both change it and return it, so each call
     * overwrites what the previous call set.
     */
    private static final Calendar CALENDAR = GregorianCalendar.getInstance();

    /**
     * Makes a vendor specific media metadata for the given playable object
     *
     * @param playable the playable asset info
     * @return the vendor specific media metadata for the casting device
     */
    public static MediaMetadata from(final Playable playable) {
        // Media type, uri and images come first; type-specific fields are added after.
        final MediaMetadata mediaMetadata = newMetadata(playable);

        // The order matters: an episodic asset is also read as VideoDetails, so testing
        // VideoDetails first would give it movie fields instead of episode fields.
        if (playable instanceof TvChannel) {

            set(mediaMetadata, (TvChannel) playable);

        } else if (isEpisodic(playable)) {

            set(mediaMetadata, (Episodic) playable);

        } else if (playable instanceof VideoDetails) {

            set(mediaMetadata, (VideoDetails) playable);
        }

        return mediaMetadata;
    }

    /**
     * Maps a given media metadata information to a tuple (String,String,String) given a context.
     *
     * @param context context to use
     * @param mediaMetadata the media metadata to use
     * @return the metadata as tuple (String,String,String)
     */
    public static Triple<String, String, String> asTriple(Context context, MediaMetadata mediaMetadata) {

        // title, first subtitle and second subtitle per media type. Any other media type gives
        // three empty strings.
        String title, sub1, sub2;

        switch (mediaMetadata.getMediaType()) {
            default:
                title = "";
                sub1 = "";
                sub2 = "";
                break;
            case MediaMetadata.MEDIA_TYPE_GENERIC:
                title = mediaMetadata.getString(MediaMetadata.KEY_TITLE);
                sub1 = mediaMetadata.getString(MediaMetadata.KEY_SUBTITLE);
                sub2 = "";
                break;
            case MediaMetadata.MEDIA_TYPE_MOVIE:
                title = mediaMetadata.getString(MediaMetadata.KEY_TITLE);
                // Only the year is shown, e.g. a release date built by getYear(2015) gives "2015".
                final Calendar date = mediaMetadata.getDate(MediaMetadata.KEY_RELEASE_DATE);
                sub2 = date != null ? String.valueOf(date.get(Calendar.YEAR)) : "";
                sub1 = mediaMetadata.getString(MediaMetadata.KEY_SUBTITLE);
                break;
            case MediaMetadata.MEDIA_TYPE_TV_SHOW:
                title = mediaMetadata.getString(MediaMetadata.KEY_SERIES_TITLE);

                final String seasonEpisode = UIUtils.getSeasonEpisodeString(
                        context,
                        mediaMetadata.getInt(MediaMetadata.KEY_SEASON_NUMBER),
                        mediaMetadata.getInt(MediaMetadata.KEY_EPISODE_NUMBER)
                );
                final String episodeTitle = mediaMetadata.getString(MediaMetadata.KEY_TITLE);
                final StringBuilder builder = new StringBuilder("");
                // Joined as "<seasonEpisode> | <episodeTitle>", and the separator is added only
                // when both parts are non-empty.
                if (null != seasonEpisode && !seasonEpisode.isEmpty()) {
                    builder.append(seasonEpisode);
                    if (null != episodeTitle && !episodeTitle.isEmpty()) {
                        builder.append(" | ");
                    }
                }
                if (null != episodeTitle && !episodeTitle.isEmpty()) builder.append(episodeTitle);
                sub1 = builder.toString();

                final Calendar dateTime = mediaMetadata.getDate(MediaMetadata.KEY_BROADCAST_DATE);
                // Without a session or session data the broadcast time is left empty rather than
                // failing.
                sub2 = dateTime != null && ItvSession.getInstance() != null && ItvSession.getInstance().getSessionData() != null ?
                        ItvSession.getInstance().getSessionData().getInfoProvider()
                                .getNewFormatter(context.getApplicationContext())
                                .formatStartDateTime(dateTime.getTimeInMillis())
                        : "";
                break;
        }

        // Nulls become "", so callers can call isEmpty() on any field.
        return Triple.of(
                null != title ? title : "",
                null != sub1 ? sub1 : "",
                null != sub2 ? sub2 : ""
        );
    }

    /**
     * Reduces the triple to a title and one subtitle line. Movies and TV shows join third and
     * second with " | ", e.g. "2015 | Drama"; generic items keep only the second.
     */
    public static Pair<String, String> asPair(Context context, MediaMetadata mediaMetadata) {

        final Triple<String, String, String> triple = asTriple(context, mediaMetadata);

        String sub;

        switch (mediaMetadata.getMediaType()) {
            default:
                sub = "";
                break;

            case MediaMetadata.MEDIA_TYPE_GENERIC:
                sub = triple.second;
                break;

            case MediaMetadata.MEDIA_TYPE_MOVIE: {
                final StringBuilder builder = new StringBuilder("");
                if (!triple.third.isEmpty()) {
                    builder.append(triple.third);
                    if (!triple.second.isEmpty()) {
                        builder.append(" | ");
                    }
                }
                if (!triple.second.isEmpty()) builder.append(triple.second);
                sub = builder.toString();
                break;
            }

            case MediaMetadata.MEDIA_TYPE_TV_SHOW: {
                final StringBuilder builder = new StringBuilder("");
                if (!triple.third.isEmpty()) {
                    builder.append(triple.third);
                    if (!triple.second.isEmpty()) {
                        builder.append(" | ");
                    }
                }
                if (!triple.second.isEmpty()) builder.append(triple.second);
                sub = builder.toString();
                break;
            }
        }

        return new Pair<>(triple.first, sub);
    }

    /**
     * For Itv Episodics only
     *
     * @param playable the asset object
     * @return {@code true} if the asset is an episodic
     */
    private static boolean isEpisodic(final Playable playable) {
        // All three must hold: Episodic, TvAsset, and a series schedule type.
        return playable instanceof Episodic && playable instanceof TvAsset &&
                ((TvAsset) playable).getScheduleType().isSeries();
    }

    /**
     * Creates a {@link MediaMetadata} regarding the asset type
     *
     * @param playable the asset info object
     * @return the new instance of {@link MediaMetadata} for the given asset
     */
    private static MediaMetadata newMetadata(final Playable playable) {

        // Same precedence as in from(), so the media type matches the keys that asTriple later
        // reads for it.
        final int mediaType =
                isEpisodic(playable) ? MediaMetadata.MEDIA_TYPE_TV_SHOW :
                        playable instanceof VideoDetails ? MediaMetadata.MEDIA_TYPE_MOVIE :
                                MediaMetadata.MEDIA_TYPE_GENERIC;

        final MediaMetadata metadata = new MediaMetadata(mediaType);

        set(metadata, playable);
        //noinspection UnnecessaryLocalVariable
        return metadata;
    }

    /**
     * Adds the URI of the asset to the casting devices's media metadata object and loads the asset images
     *
     * @param mediaMetadata the vendor specific metadata object to update
     * @param commonInfo    {@link CommonInfo} of the asset
     * @return the casting device metadata object
     */
    private static MediaMetadata set(final MediaMetadata mediaMetadata, final CommonInfo commonInfo) {

        // Stored under a custom key next to the standard MediaMetadata keys.
        mediaMetadata.putString("uri", commonInfo.getUri());

        final ImageUsage[][] imagesFor = Image.imagesFor(commonInfo);

        if (null != imagesFor)
            for (int i = 0; i < imagesFor.length; i++) {
                final int width = RESOLUTIONS[i][0];
                final int height = RESOLUTIONS[i][1];
                final ImageUsage[] usages = imagesFor[i];

                ImageUsage imageUsage = null;

                for (final ImageUsage u : usages) {
                    // Takes the first usage in preference order that has a direct image.
                    if (commonInfo.hasImage(u) && commonInfo.getImage(u).direct) {
                        imageUsage = u;
                        break;
                    }
                }

                // With no direct image the first preferred usage is still requested.
                if (imageUsage == null) imageUsage = usages[0];

                final ItvEdgeManager edgeManager = ItvSession.getInstance().getEdgeManager();

                // With no edge manager no image is added for this slot.
                if (null != edgeManager) {

                    String url = edgeManager.getThumbnail(
                            commonInfo,
                            imageUsage,
                            width,
                            height,
                            0, 0
                    );

                    // A null thumbnail URL becomes "", so an image is still added for this slot.
                    ItvLog.d(TAG, url == null ? (url = "") : url);
                    mediaMetadata.addImage(new WebImage(Uri.parse(url), width, height));
                }
            }

        return mediaMetadata;
    }

    /**
     * Adds the channel specific metadata to the casting device's media metadata object
     *
     * @param mediaMetadata the vendor specific metadata object to update
     * @param tvChannel     the channel to get the data from
     * @return the casting device metadata object
     */
    private static MediaMetadata set(final MediaMetadata mediaMetadata, final TvChannel tvChannel) {

        mediaMetadata.putString(MediaMetadata.KEY_TITLE, tvChannel.getTitle());
        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, tvChannel.getChannelNumber());

        return mediaMetadata;
    }

    /**
     * Adds the episode specific metadata to the casting device's media metadata object
     *
     * @param mediaMetadata the vendor specific metadata object to update
     * @param episodic      the {@link Episodic} asset to get the data from
     * @return the casting device metadata object
     */
    private static MediaMetadata set(final MediaMetadata mediaMetadata, final Episodic episodic) {

        // The episodic object must also be VideoDetails and TvProgram; the casts below throw
        // ClassCastException otherwise.
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, episodic.getEpisodeTitle());
        mediaMetadata.putInt(MediaMetadata.KEY_SEASON_NUMBER, episodic.getSeasonNumber());
        mediaMetadata.putInt(MediaMetadata.KEY_EPISODE_NUMBER, episodic.getEpisodeNumber());

        final VideoDetails videoDetails = (VideoDetails) episodic;

        mediaMetadata.putString(MediaMetadata.KEY_SERIES_TITLE, videoDetails.getTitle());

        // An empty or non-numeric year just leaves the release date unset.
        if (!videoDetails.getYear().isEmpty())
            try {
                mediaMetadata.putDate(MediaMetadata.KEY_RELEASE_DATE, getYear(Integer.valueOf(videoDetails.getYear())));
            } catch (NumberFormatException ignore) {
            }

        mediaMetadata.putDate(MediaMetadata.KEY_BROADCAST_DATE, getDate(((TvProgram) episodic).getStartDateTime()));


        return mediaMetadata;
    }

    /**
     * Adds video asset specific metadata to the casting device's media metadata object
     *
     * @param mediaMetadata the vendor specific metadata object to update
     * @param videoDetails  the video asset to get the data from
     * @return the casting device metadata object
     */
    private static MediaMetadata set(final MediaMetadata mediaMetadata, final VideoDetails videoDetails) {

        // An empty or non-numeric year just leaves the release date unset.
        try {
            mediaMetadata.putDate(MediaMetadata.KEY_RELEASE_DATE, getYear(Integer.valueOf(videoDetails.getYear())));
        } catch (NumberFormatException ignore) {
        }

        mediaMetadata.putString(MediaMetadata.KEY_TITLE, videoDetails.getTitle());
        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, UIUtils.getGenre(videoDetails));
        return mediaMetadata;
    }

    /**
     * Sets July 30 of the given year (MONTH is zero-based, so 6 is July). Time-of-day fields keep
     * whatever the last getDate call left.
     */
    private static synchronized Calendar getYear(final int year) {
        CALENDAR.set(Calendar.YEAR, year);
        CALENDAR.set(Calendar.MONTH, 6);
        CALENDAR.set(Calendar.DAY_OF_MONTH, 30);
        return CALENDAR;
    }

    /**
     * Synchronized like getYear because both write the shared CALENDAR.
     */
    private static synchronized Calendar getDate(long currentTimeMillis) {
        CALENDAR.setTimeInMillis(currentTimeMillis);
        return CALENDAR;
    }
}
