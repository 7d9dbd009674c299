/*
 * Expandable list adapter that renders episode groups, program source rows and loading rows. It
 * builds on the inherited context, EPG manager, logo size, activated group and formatting helpers.
 * Group type 1 binds a TvProgram through setSourceViewContent, and group type 0 binds an episode
 * through setEpisodeViewContent. Child type 0 binds a TvProgram source, and child type 1 is an
 * unbound loading row. Text colours are set once, when a view is inflated. Recycled views
 * therefore keep them, and every bind only rewrites content.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.SourcedItem;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.BaseMultipleSourcesAdapter;
import com.vallenex.android.utils.ItvLog;

public class MultipleEpisodesAdapter extends BaseMultipleSourcesAdapter {

    private static final String TAG = MultipleEpisodesAdapter.class.getSimpleName();

    /**
     * Both colours are fixed in the constructor: branding values when branding_applies_to_sources
     * is true, otherwise white.
     */
    private int mTitleTextColor;
    private int mContentTextColor;

    public MultipleEpisodesAdapter(Context context, CommonInfo[] items, SessionDataManager sessionDataManager,
                                   BrandingDataManager brandingDataManager, EpgDataManager epgDataManager) {
        super(context, items, sessionDataManager, epgDataManager);

        mTitleTextColor = Color.WHITE;
        mContentTextColor = Color.WHITE;

        if(context.getResources().getBoolean(R.bool.branding_applies_to_sources)) {
            mTitleTextColor = brandingDataManager.getTitleTextColor();
            mContentTextColor = brandingDataManager.getContentTextColor();
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        int groupType = getGroupType(groupPosition);
        // 1: source item, 0: episode item
        if(groupType == 1) {
            // Colours are applied only on inflation. The recycled view for this type already has
            // them.
            if(convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_source_item, parent, false);
                ((TextView)convertView.findViewById(R.id.title)).setTextColor(mTitleTextColor);
                ((TextView)convertView.findViewById(R.id.time)).setTextColor(mContentTextColor);
            }
            setSourceViewContent((TvProgram) getGroup(groupPosition), convertView);
        } else if(groupType == 0) {
            if(convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_episode_item, parent, false);
                ((TextView)convertView.findViewById(R.id.title)).setTextColor(mTitleTextColor);
                ((TextView)convertView.findViewById(R.id.number)).setTextColor(mContentTextColor);
                ((TextView)convertView.findViewById(R.id.available_on)).setTextColor(mContentTextColor);
            }
            setEpisodeViewContent((ItvTvEpisodeItemObject) getGroup(groupPosition), convertView);
        }

        // Set on every bind, because a recycled view may still carry the activated state of
        // another group.
        convertView.setActivated(groupPosition == mActivatedGroup);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        int childType = getChildType(groupPosition, childPosition);
        // 0: source item, 1: loading item
        if(childType == 0) {
            if(convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_source_item, parent, false);
                ((TextView)convertView.findViewById(R.id.title)).setTextColor(mTitleTextColor);
                ((TextView)convertView.findViewById(R.id.time)).setTextColor(mContentTextColor);
            }
            TvProgram source = (TvProgram) getChild(groupPosition, childPosition);
            setSourceViewContent(source, convertView);
        } else if(childType == 1) {
            // A loading row has no data to bind, so a recycled one is returned unchanged.
            if(convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_loading_item, parent, false);
            }
        }

        return convertView;
    }

    private void setEpisodeViewContent(ItvTvEpisodeItemObject episodeItem, View convertView) {
        // Restricted episodes show the restricted string instead of their real title.
        if(episodeItem.isRestricted()) {
            ((TextView) convertView.findViewById(R.id.title)).setText(R.string.restricted);
        } else {
            ((TextView) convertView.findViewById(R.id.title)).setText(episodeItem.getTitle());
        }
        int episodeNumber = episodeItem.getNumber();
        TextView episodeNumberView = (TextView)convertView.findViewById(R.id.number);
        ImageView channelLogoView = (ImageView) convertView.findViewById(R.id.channel_logo);
        // The logo is cleared first because a recycled view may still show another channel's logo.
        // Only episodes without a positive number load one.
        channelLogoView.setImageDrawable(null);
        MultipleAvailableSources.MainSource mainSource = episodeItem.getMainSource();
        // The string's length picks the size resource: four characters or fewer uses up_to_four,
        // longer uses up_to_six. setTextSize(float) reads the value as sp.
        if(episodeNumber > 0) {
            String
                episodeStr = episodeItem.getNumberAsString(mContext.getString(R.string.episode_brief), 2);
            int length = episodeStr.length();
            episodeNumberView.setTextSize((length <= 4) ?
                    mContext.getResources().getInteger(R.integer.preview_source_item_episode_up_to_four) :
                    mContext.getResources().getInteger(R.integer.preview_source_item_episode_up_to_six));
            episodeNumberView.setText(episodeStr);
        } else {
            episodeNumberView.setText("");
            // Without an episode number, the main source's channel logo is shown at 90% of
            // channelLogoSize. For example, 100 becomes (int) 90.0 = 90 px per side.
            TvChannel channel = epgDataManager.getChannelWithId(mainSource.getChannelId());
            if(null != channel) {
                epgDataManager.putThumbnail(channel, (int)(channelLogoSize * 0.9f), (int)(channelLogoSize * 0.9f), channelLogoView);
            }
        }

        long startDate = mainSource.getStartDateTime();
        // A positive start time is formatted by getFormattedDate. Zero or less falls back to the
        // generic available_on text.
        if(startDate > 0) {
            String timing = getFormattedDate(startDate);
            ((TextView) convertView.findViewById(R.id.available_on)).setText(timing);
        } else {
            ((TextView) convertView.findViewById(R.id.available_on)).setText(R.string.available_on);
        }
        LinearLayout sourcesLinearLayout = (LinearLayout)convertView.findViewById(R.id.sources);
        // Icons from the previous bind are removed before this episode's sources are added.
        sourcesLinearLayout.removeAllViews();
        for(MultipleAvailableSources.Source source : episodeItem.getAvailableSources()) {
            // Null sources are skipped. A source whose icon resource is 0 still gets an empty
            // ImageView, which keeps its slot and margin.
            if(source == null) continue;
            ImageView imgView = new ImageView(mContext);

            int sourceIconRes = getSourceIconRes(source);

            if(sourceIconRes != 0) {
                imgView.setImageResource(sourceIconRes);
            }
            sourcesLinearLayout.addView(imgView);

            // The margin is set after addView because the LinearLayout supplies the view's layout
            // params only when it is added. Those params extend MarginLayoutParams.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) imgView.getLayoutParams();
            mlp.leftMargin = mContext.getResources().getDimensionPixelSize(R.dimen.ten_dp);
            imgView.setLayoutParams(mlp);
        }

        // Tags the row with its episode so other code can get the bound item back from the view.
        convertView.setTag(episodeItem);
    }

    private void setSourceViewContent(TvProgram source, View convertView) {

        TvChannel channel = source.getChannel();

        // With a channel, the title reads number, pipe, call sign; channel 5 with call sign ABC
        // gives "5 | ABC". Without one, the poster and title are cleared.
        if(channel != null) {
            // A missing thumbnail resource is only logged, and the title is still set.
            try {
                epgDataManager.putThumbnail(channel, channelLogoSize, channelLogoSize,
                        (ImageView) convertView.findViewById(R.id.poster));
            } catch (Resources.NotFoundException e) {
                ItvLog.w(TAG, e.toString());
            }

            ((TextView) convertView.findViewById(R.id.title)).setText(channel.getChannelNumber() + " | " +
                    channel.getCallSign());
        } else {
            ((ImageView) convertView.findViewById(R.id.poster)).setImageDrawable(null);
            ((TextView) convertView.findViewById(R.id.title)).setText("");
        }

        ((TextView) convertView.findViewById(R.id.time)).setText(
                getSourceTiming(source));
        ImageView typeView = (ImageView) convertView.findViewById(R.id.type);
        // Every TvProgram bound here must also be a SourcedItem, or this cast throws. An icon
        // resource of 0 clears the type image.
        int typeRes = getSourceIconRes(((SourcedItem) source).getSource());
        if(typeRes != 0) {
            typeView.setImageResource(typeRes);
        } else {
            typeView.setImageDrawable(null);
        }
        // Tags the row with its program so other code can get the bound item back from the view.
        convertView.setTag(source);
    }

}
