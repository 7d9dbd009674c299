/*
 * Shows the details of a VOD asset, trailer, recording or TV schedule entry in two places: a
 * details layout inflated fresh into a holder FrameLayout, and an optional overlay whose child
 * views are looked up once in setDetailsOverlay. displayDetails records the object as current,
 * clears both places, picks a layout builder by the object's type tag, and passes VideoDetails
 * objects on to onDetailsUpdated to fill the overlay fields. The overlay view references and
 * poster size set by setDetailsOverlay are shared by clear and onDetailsUpdated, so the overlay
 * must be set before displayDetails for it to be filled. refreshDetails rebuilds both places from
 * the stored object.
 */
package com.vallenex.android.itvfusion.devices.shared.handlers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.interfaces.DetailsOverlay;
import com.vallenex.android.utils.DetailedInfoProvider;

/**
 * Helper class for displaying details.
 */
public class DetailsHandler implements DetailsOverlay{

    private final Context mContext;
    /**
     * Built once in the constructor and used only for the start time in the holder layout for TV
     * assets; onDetailsUpdated asks the info provider for its own formatter instead.
     */
    private final DetailedInfoProvider.Formatter mFormatter;

    private final BrandingDataManager brandingManager;
    private final EpgDataManager epgManager;
    private final VodDataManager vodManager;
    private final SessionDataManager sessionDataManager;

    /**
     * May be null, in which case displayDetails builds no layout and only the overlay is updated.
     */
    private final FrameLayout detailsHolder;

    /**
     * The object last passed to displayDetails, kept so it can be returned as the previous value,
     * read back by getDisplayedDetails and redrawn by refreshDetails.
     */
    private CommonInfo displayedDetails;
    // Details overlays references
    private ViewGroup detailsOverlay;
    /**
     * Child 0 is selected by clear and child 1 for recordings and TV schedule entries, which show
     * the channel logo instead of the poster.
     */
    private ViewFlipper posterFlipper;
    private ImageView poster;
    private ImageView channelLogo;
    private TextView channelNumber;
    private TextView channelCallSign;
    private TextView title;
    private TextView description;
    private TextView duration;
    private TextView cast;
    private TextView secondaryTitle;
    private TextView episode;
    private TextView rating;
    private TextView genre;
    private TextView date;

    /**
     * Overlay poster size in pixels, used for thumbnail requests; both are 0 while no overlay is
     * set.
     */
    private int posterWidth;
    private int posterHeight;

    public DetailsHandler(Context context, FrameLayout detailsHolder, ItvSession session) {
        this.mContext = context;
        this.detailsHolder = detailsHolder;
        displayedDetails = null;
        detailsOverlay = null;

        // The managers are read from the session once here, so later session changes are not
        // picked up by this instance.
        this.brandingManager = session.getBranding();
        this.epgManager = session.getEpg();
        this.vodManager = session.getVodCategoriesManager();
        this.sessionDataManager = session.getSessionData();

        // Created with the application context so the formatter holds no reference to an activity
        // context.
        mFormatter = sessionDataManager.getInfoProvider().getNewFormatter(mContext.getApplicationContext());
    }

    /**
     * Passing null drops every overlay view reference, after which clear and onDetailsUpdated
     * leave the overlay alone.
     */
    public void setDetailsOverlay(ViewGroup detailsOverlay) {
        this.detailsOverlay = detailsOverlay;

        if (detailsOverlay != null) {
            // Any of these ids may be missing from the given overlay layout; each later use of
            // these fields checks for null, so a partial overlay works.
            posterFlipper = (ViewFlipper) this.detailsOverlay.findViewById(R.id.poster_flipper);
            poster = (ImageView) this.detailsOverlay.findViewById(R.id.poster);
            channelLogo = (ImageView) this.detailsOverlay.findViewById(R.id.channel_logo);
            channelNumber = (TextView) this.detailsOverlay.findViewById(R.id.channel_number);
            channelCallSign = (TextView) this.detailsOverlay.findViewById(R.id.channel_callsign);
            title = (TextView) this.detailsOverlay.findViewById(R.id.title);
            secondaryTitle = (TextView) this.detailsOverlay.findViewById(R.id.secondary_title);
            duration = (TextView) this.detailsOverlay.findViewById(R.id.duration);
            episode = (TextView) this.detailsOverlay.findViewById(R.id.episode);
            rating = (TextView) this.detailsOverlay.findViewById(R.id.rating);
            genre = (TextView) this.detailsOverlay.findViewById(R.id.genre);
            date = (TextView) this.detailsOverlay.findViewById(R.id.date);
            cast = (TextView) this.detailsOverlay.findViewById(R.id.details_cast);
            description = (TextView) this.detailsOverlay.findViewById(R.id.description);

            // Read as whole pixels, so thumbnails are requested at the on-screen size.
            posterWidth = mContext.getResources().getDimensionPixelSize(R.dimen.poster_width);
            posterHeight = mContext.getResources().getDimensionPixelSize(R.dimen.poster_height);

            int infobar_title_color = brandingManager.getFullscreenInfoBarTitleColor();
            // A branding value of -1 is skipped, leaving the layout's own text colors on the call
            // sign, number and title.
            if (infobar_title_color != -1) {
                if (channelCallSign != null) {
                    channelCallSign.setTextColor(infobar_title_color);
                }
                if (channelNumber != null) {
                    channelNumber.setTextColor(infobar_title_color);
                }
                if (title != null) {
                    title.setTextColor(infobar_title_color);
                }
            }

        } else {
            posterFlipper = null;
            poster = null;
            channelLogo = null;
            channelNumber = null;
            channelCallSign = null;
            title = null;
            secondaryTitle = null;
            duration = null;
            episode = null;
            rating = null;
            genre = null;
            date = null;
            cast = null;
            description = null;

            // Zeroed together with the views so no stale size is used for a later overlay.
            posterWidth = 0;
            posterHeight = 0;
        }
    }

    /**
     * Display details of an object - vod asset, trailer, recording or live tv event.
     * New details will be added to detailsHolder, old details discarded. Objects of other types
     * will be ignored.
     *
     * @param commonInfo VOD asset, trailer, recording or TV schedule
     * @return the previously displayed details
     */
    public CommonInfo displayDetails(CommonInfo commonInfo) {
        // Captured before the field is overwritten so the caller gets back what was shown before
        // this call.
        CommonInfo old = displayedDetails;
        displayedDetails = commonInfo;
        // Clearing runs after the new object is stored but before any layout is added, so the
        // holder never keeps views from an earlier call.
        clear();

        if (commonInfo != null) {
            if (detailsHolder != null) {
                // Only these four type tags build a layout; any other type leaves the holder
                // empty, though the object is still stored and may still reach the overlay below.
                switch (commonInfo.getType()) {
                    case ASSET:
                        displayDetails((VodAsset) commonInfo);
                        break;
                    case RECORDING:
                    case TV_SCHEDULE:
                        displayDetails((TvAsset) commonInfo);
                        break;
                    case TRAILER:
                        displayDetails((ItvTrailerObject) commonInfo);
                        break;
                }
            }
            // The overlay is updated whether or not a holder exists, but only for objects that
            // implement VideoDetails.
            if (commonInfo instanceof VideoDetails) {
                this.onDetailsUpdated((VideoDetails) commonInfo);
            }
        }
        return old;
    }


    private void displayDetails(ItvTrailerObject object) {
        String title = null;
        String description = null;

        // A restricted trailer shows the restricted label as its title and no description.
        if (object.isRestricted()){
            title = mContext.getString(R.string.restricted);
            description = "";
        } else {
            title = object.getTitle();
            description = object.getDescription();
        }

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the view gets the holder's default layout params when added
        // below.
        View vodDetails = inflater.inflate(R.layout.vod_details, null);

        TextView descriptionTextView = (TextView) vodDetails.findViewById(R.id.vod_details_description);
        descriptionTextView.setText(description);

        TextView titleTextView = (TextView) vodDetails.findViewById(R.id.vod_details_title);
        titleTextView.setText(title);

        // Trailers carry no director or cast, so those rows are hidden; the other rows in the
        // shared layout keep their inflated contents.
        vodDetails.findViewById(R.id.vod_details_director).setVisibility(View.GONE);
        vodDetails.findViewById(R.id.vod_details_cast).setVisibility(View.GONE);

        detailsHolder.addView(vodDetails);
    }

    private void displayDetails(VodAsset asset) {
        String title = null;
        String description = null;
        String genre = null;
        String cast = null;
        String director = null;

        // Restriction blanks the text fields, but the rating and duration rows below are still
        // filled from the asset.
        if (asset.isRestricted()) {
            title = mContext.getString(R.string.restricted);
            description = "";
            genre = "";
            cast = "";
            director = "";
        } else {
            title = asset.getTitle();
            description = asset.getDescription();
            genre = asset.getGenre();
            cast = asset.getCast();
            director = asset.getDirector();
        }

        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vodDetails = inflater.inflate(R.layout.vod_details, null);

        TextView descriptionView = (TextView) vodDetails.findViewById(R.id.vod_details_description);
        descriptionView.setText(description);

        TextView titleTextView = (TextView) vodDetails.findViewById(R.id.vod_details_title);
        titleTextView.setText(title);

        TextView genreView = (TextView) vodDetails.findViewById(R.id.vod_details_genre);
        genreView.setText(genre);

        TextView ratingView = (TextView) vodDetails.findViewById(R.id.vod_details_rating);
        // The label and value are joined with a space, for example the rated string, a space, then
        // the asset's rating.
        ratingView.setText(this.mContext.getResources().getString(R.string.rated) + " " + asset.getRating());
        TextView durationView = (TextView) vodDetails.findViewById(R.id.vod_details_duration);
        // The asset duration is taken as seconds; see formatDuration for how it becomes text.
        durationView.setText(this.mContext.getResources().getString(R.string.duration) + " " + formatDuration(asset.getDuration()));

        // An empty director hides the row entirely, which is also what happens for every
        // restricted asset.
        if (!director.equals("")){
            TextView directorTextView = (TextView) vodDetails.findViewById(R.id.vod_details_director);
            directorTextView.setText(this.mContext.getResources().getString(R.string.director) + " " + director);
        } else {
            vodDetails.findViewById(R.id.vod_details_director).setVisibility(View.GONE);
        }

        // Same rule for cast: an empty value hides the row rather than showing a bare label.
        if (!cast.equals("")){
            TextView castTextView = (TextView) vodDetails.findViewById(R.id.vod_details_cast);
            castTextView.setText(this.mContext.getResources().getString(R.string.cast) + " " + cast);
        } else {
            vodDetails.findViewById(R.id.vod_details_cast).setVisibility(View.GONE);
        }

        detailsHolder.addView(vodDetails);
    }

    private void displayDetails(TvAsset asset) {
        String title = null;
        String description = null;
        String genre = null;
        String cast = null;
        String director = null;

        // Same restriction rule as for VOD assets: text fields are blanked while rating, time and
        // duration still show.
        if (asset.isRestricted()) {
            title = mContext.getString(R.string.restricted);
            description = "";
            genre = "";
            cast = "";
            director = "";
        } else {
            title = asset.getTitle();
            description = asset.getDescription();
            genre = asset.getGenre();
            cast = asset.getCast();
            director = asset.getDirector();
        }

        LayoutInflater inflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View liveTvDetails = (View) inflater.inflate(R.layout.live_tv_details, null);

        TextView title_textview = (TextView) liveTvDetails.findViewById(R.id.live_tv_details_title);
        title_textview.setText(title);

        TextView genre_textview = (TextView) liveTvDetails.findViewById(R.id.live_tv_details_genre);
        genre_textview.setText(genre);

        TextView rating_textview = (TextView) liveTvDetails.findViewById(R.id.live_tv_details_rating);
        rating_textview.setText(this.mContext.getResources().getString(R.string.rated) + " " + asset.getRating());

        TvChannel channel = asset.getChannel();
        // The start time and call sign line is only written when the asset has a channel;
        // otherwise the view keeps its inflated text.
        if (channel != null) {
            // Uses the formatter cached at construction with its day-of-week pattern.
            String startDateTime = mFormatter.formatStartDateTime(asset.getStartDateTime(), mFormatter.getDayOfWeekDateTimePattern());
            TextView startTimeView = (TextView) liveTvDetails.findViewById(R.id.live_tv_details_startdatetime_onchannel);
            startTimeView.setText(startDateTime + " " + channel.getCallSign());
        }

        TextView durationTextView = (TextView) liveTvDetails.findViewById(R.id.live_tv_details_duration);
        durationTextView.setText(this.mContext.getResources().getString(R.string.duration) + " " + formatDuration(asset.getDuration()));

        TextView descriptionTextView = (TextView) liveTvDetails.findViewById(R.id.live_tv_details_description);
        descriptionTextView.setText(description);

        // As for VOD, empty director or cast values hide their rows.
        if (!director.isEmpty()) {
            TextView directorTextView = (TextView) liveTvDetails.findViewById(R.id.live_tv_details_director);
            directorTextView.setText(mContext.getResources().getString(R.string.director) + " " + director);
        } else {
            liveTvDetails.findViewById(R.id.live_tv_details_director).setVisibility(View.GONE);
        }

        if (!cast.isEmpty()) {
            TextView castTextView = (TextView) liveTvDetails.findViewById(R.id.live_tv_details_cast);
            castTextView.setText(mContext.getResources().getString(R.string.cast) + " " + cast);
        } else {
            liveTvDetails.findViewById(R.id.live_tv_details_cast).setVisibility(View.GONE);
        }

        detailsHolder.addView(liveTvDetails);
    }

    /**
     * Splits a duration in seconds into whole hours and the remaining minutes, dropping leftover
     * seconds. For example 5430 gives hours 1 and minutes (5430 / 60) % 60 = 90 % 60 = 30, so the
     * text is "1 " + hour label + " 30 " + minutes label. Values under 60 give an empty string,
     * and 7200 gives "2 " + hours label with a trailing space and no minutes part.
     */
    private String formatDuration(int seconds){

        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;

        String duration = "";

        // Exactly one hour or minute uses the singular label; more uses the plural, and zero adds
        // nothing.
        if (hours == 1){
            duration = duration + hours + " " + this.mContext.getResources().getString(R.string.hour) + " ";
        } else if (hours > 1) {
            duration = duration + hours + " " + this.mContext.getResources().getString(R.string.hours) + " ";
        }

        if (minutes == 1){
            duration = duration + minutes + " " + this.mContext.getResources().getString(R.string.minute);
        } else if (minutes > 1){
            duration = duration + minutes + " " + this.mContext.getResources().getString(R.string.minutes);
        }

        return duration;
    }

    /**
     * Get the data object associated with the currently displayed details
     *
     * @return CommonInfo of the displayed details
     */
    public CommonInfo getDisplayedDetails() {
        // Reflects the last displayDetails argument, including null, regardless of whether
        // anything was drawn for it.
        return displayedDetails;
    }

    /**
     * Clear all currently displayed details
     */
    @Override
    public void clear() {
        // Resets both places but not displayedDetails, so a later refreshDetails still redraws the
        // same object.
        if (detailsHolder != null) {
            detailsHolder.removeAllViews();
        }

        if (description != null) {
            description.setText("");
        }

        if (duration != null) {
            duration.setText("");
        }
        if (cast != null) {
            cast.setText("");
        }
        if (genre != null) {
            genre.setText("");
        }
        if (episode != null) {
            episode.setText("");
        }
        if (secondaryTitle != null) {
            secondaryTitle.setText("");
        }
        if (rating != null) {
            rating.setText("");
        }
        if (date != null) {
            date.setText("");
        }
        if (title != null) {
            title.setText("");
        }
        if (poster != null) {
            poster.setImageDrawable(null);
        }
        if (channelLogo != null) {
            channelLogo.setImageDrawable(null);
        }
        if (channelCallSign != null) {
            channelCallSign.setText("");
        }
        if (channelNumber != null) {
            channelNumber.setText("");
        }
        if (posterFlipper != null) {
            // Returns the flipper to its first child, undoing the switch to the channel logo for
            // TV items.
            posterFlipper.setDisplayedChild(0);
        }
    }

    /**
     * Update the video details overlay
     *
     * @param info video details
     */
    @Override
    public void onDetailsUpdated(VideoDetails info) {
        // The tag is set before the null check, so the overlay always carries the latest info,
        // even null.
        if (detailsOverlay != null) {
            detailsOverlay.setTag(info);
        }

        if (info == null){
            return;
        }

        // Assigned in each branch of the switch below; the default branch returns before it is
        // needed.
        final String date_text;
        switch (info.getType()) {
            case ASSET:
                // Casts to the concrete VOD class, which putThumbnail takes, so an ASSET here must
                // be an ItvVodAssetObject.
                ItvVodAssetObject asset = (ItvVodAssetObject) info;
                if (poster != null) {
                    // Loads the poster at the overlay's poster size into the poster view.
                    vodManager.putThumbnail(asset, posterWidth, posterHeight, poster);
                }
                date_text = asset.getYear();
                break;
            case RECORDING:
            case TV_SCHEDULE:
                TvAsset tvAsset = (TvAsset) info;
                TvChannel channel = tvAsset.getChannel();

                // For TV items the flipper shows the channel logo side and the poster image is
                // dropped.
                if (posterFlipper != null) {
                    posterFlipper.setDisplayedChild(1);
                    if (poster != null) {
                        poster.setImageDrawable(null);
                    }

                    if (channelLogo != null && channel != null) {
                        if (channelNumber != null) {
                            channelNumber.setText(channel.getChannelNumber());
                        }
                        if (channelCallSign != null) {
                            channelCallSign.setText(channel.getCallSign());
                        }

                        // The logo keeps the poster width with a 1.75 aspect ratio, for example a
                        // width of 350 pixels gives a height of 200.
                        epgManager.putThumbnail(channel, posterWidth, (int) (posterWidth / 1.75f), channelLogo);
                    }
                }

                // A new formatter is made on each update here rather than reusing mFormatter.
                DetailedInfoProvider.Formatter formatter = sessionDataManager.getInfoProvider().getNewFormatter(mContext.getApplicationContext());

                // Recordings show when they were recorded, entries airing now show their start
                // time, and any other entry shows when it expires.
                if (tvAsset.getType() == ItvObjectType.RECORDING) {
                    String startDate = formatter.formatStartDateTime(tvAsset.getStartDateTime(),
                            formatter.getDayOfWeekDateTimePattern());
                    date_text = mContext.getResources().getString(R.string.recorded_on) + " " + startDate;

                } else if (tvAsset.isCurrentlyRunning()) {
                    String startDate = formatter.formatStartDateTime(tvAsset.getStartDateTime(),
                            formatter.getDayOfWeekDateTimePattern());
                    date_text = mContext.getResources().getString(R.string.air_time) + " " + startDate;

                } else {
                    date_text = mContext.getResources().getString(R.string.expires_on) + " " + tvAsset.getExpiresDateTimeString();
                }

                // Only episodic assets fill the secondary title and season/episode lines; others
                // have them cleared so text from an earlier item does not remain.
                if (tvAsset instanceof Episodic) {
                    Episodic episodic = (Episodic) tvAsset;

                    if (secondaryTitle != null) {
                        secondaryTitle.setText(episodic.getEpisodeTitle());
                    }

                    if (episode != null) {
                        episode.setText(episodic.getSeasonEpisodeString(episode.getContext()));
                    }
                } else {
                    if (secondaryTitle != null) {
                        secondaryTitle.setText("");
                    }
                    if (episode != null) {
                        episode.setText("");
                    }
                }
                break;
            case TRAILER:
                date_text = "";
                break;
            default:
                // Other types return here, before the title, description and other fields are
                // touched.
                return;
        }

        final String title_text;
        final String description_text;
        final String cast_text;
        final String genre_text;

        // Restricted items show the restricted label and blank description, genre and cast, while
        // duration and rating are still shown below.
        if (info.isRestricted()) {
            title_text = mContext.getString(R.string.restricted);
            description_text = "";
            genre_text = "";
            cast_text = "";
        } else {
            title_text = info.getTitle();
            description_text = info.getDescription();
            // Genre comes from the info provider for the item rather than from the item directly.
            DetailedInfoProvider detailedInfoProvider = sessionDataManager.getInfoProvider();
            genre_text = detailedInfoProvider.getGenre(info);
            cast_text = info.getCast();
        }

        if (title != null) {
            title.setText(title_text);
        }

        if (description != null) {
            description.setText(description_text);
        }

        // Duration is in seconds and formatted the same way as in the holder layouts.
        if (duration != null) {
            duration.setText(formatDuration(info.getDuration()));
        }

        // An empty cast leaves the view's current text; displayDetails clears it first, but a
        // direct call to this method does not.
        if (cast != null && !cast_text.equals("")) {
            cast.setText(mContext.getResources().getString(R.string.cast) + " " + cast_text);
        }

        if (rating != null) {
            String text = info.getRating();
            // Closed captions are marked by appending a separator and the CC label to the rating,
            // for example the rating, " | ", then the CC string.
            if (info.isCC()) {
                text += " | " + mContext.getResources().getString(R.string.cc);
            }
            rating.setText(text);
        }

        if (genre != null) {
            genre.setText(genre_text);
        }

        if (date != null) {
            date.setText(date_text);
        }
    }

    /**
     * Reruns displayDetails with the stored object, discarding its return value; with nothing
     * stored this only clears both places.
     */
    public void refreshDetails() {
        displayDetails(displayedDetails);
    }
}
