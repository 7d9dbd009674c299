/*
 * Builds the rows of an expandable list of episodes and their broadcast sources, on top of the
 * shared multiple-sources adapter. That base adapter supplies the data, the group and child types,
 * the activation indices, date and timing formatting, and source icons. A group row is either an
 * episode summary or a single source, and a child row is either a source or a loading placeholder.
 * Each row is filled from its data object, tagged with it and marked activated from the base class
 * indices. Channel logos are fetched through the EPG data manager straight into the row's image
 * view.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

    public MultipleEpisodesAdapter(Context context,
                                   CommonInfo[] data,
                                   SessionDataManager dataMgr,
                                   EpgDataManager epgDataManager) {
        super(context, data, dataMgr, epgDataManager);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // group types: 0 - episode info, 1 - source
        switch (getGroupType(groupPosition)) {
            case 0:

                // Recycled views are only refilled, so every field set below is also reset in the
                // branches that have no data.
                if (null == convertView) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_episode_item, parent, false);
                }
                setEpisodeViewContent((ItvTvEpisodeItemObject) getGroup(groupPosition), convertView);
                break;
            case 1:
                if (null == convertView) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_source_item, parent, false);
                    final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) convertView.findViewById(R.id.poster).getLayoutParams();
                    // A group-level source row copies the poster's right margin to its left side,
                    // giving equal margins on both sides. This is done only when the view is first
                    // inflated.
                    layoutParams.leftMargin = layoutParams.rightMargin;
                }

                setSourceViewContent((TvProgram)getGroup(groupPosition), convertView);
                break;
        }

        // A group row is activated only when it is the activated group and no child is activated
        // (-1). For example, group 2 with child 0 selected leaves the group 2 row plain.
        convertView.setActivated((groupPosition == mActivatedGroup) && (-1 == mActivatedChild));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // child types: 0 - source, 1 - loading
        switch (getChildType(groupPosition, childPosition)) {
            case 0:
                if (null == convertView) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_source_item, parent, false);
                }
                setSourceViewContent(getChild(groupPosition, childPosition), convertView);
                break;
            case 1:
                if (null == convertView) {
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.preview_loading_item, parent, false);
                }
                break;
        }

        // A child row is activated only when both its group and its child position match.
        convertView.setActivated((groupPosition == mActivatedGroup) && (childPosition == mActivatedChild));

        return convertView;
    }

    private void setEpisodeViewContent(ItvTvEpisodeItemObject data, View convertView) {
        if (data.isRestricted()) {
            ((TextView) convertView.findViewById(R.id.title)).setText(R.string.restricted);
        } else {
            ((TextView) convertView.findViewById(R.id.title)).setText(data.getTitle());
        }

        final int episodeNumber = data.getNumber();
        TextView episodeNumberView = (TextView) convertView.findViewById(R.id.number);
        ImageView v = (ImageView) convertView.findViewById(R.id.channel_logo);
        // Clearing the logo first stops a recycled row from showing the previous row's channel
        // when this row shows a number or finds no channel.
        v.setImageDrawable(null);
        MultipleAvailableSources.MainSource mainSource = data.getMainSource();
        if (episodeNumber > 0) {
            // The brief's length picks the text size: up to four characters uses one integer
            // resource, and longer text uses the other.
            String episodeBrief = data.getNumberAsString(mContext.getString(R.string.episode_brief), 2);
            // long number shrinks the text
            episodeNumberView.setTextSize(episodeBrief.length() <= 4 ?
                    mContext.getResources().getInteger(R.integer.preview_source_item_episode_up_to_four) :
                    mContext.getResources().getInteger(R.integer.preview_source_item_episode_up_to_six));
            episodeNumberView.setText(episodeBrief);
        } else { // show source channel icon
            episodeNumberView.setText("");
            TvChannel channel = epgDataManager.getChannelWithId(mainSource.getChannelId());
            if (channel != null) {
                // The logo is drawn at 90% of channelLogoSize, truncated to an int; for a size of
                // 60 that is 54 by 54.
                epgDataManager.putThumbnail(channel, (int)(this.channelLogoSize * 0.9f), (int)(this.channelLogoSize * 0.9f), v);
            }
        }
        long startTime = mainSource.getStartDateTime();
        // A start time of zero or less means no known date, so a fixed label is shown instead.
        if (startTime > 0) {
            String datePart = getFormattedDate(startTime);
            ((TextView) convertView.findViewById(R.id.available_on)).setText(datePart);
        } else {
            ((TextView) convertView.findViewById(R.id.available_on)).setText(R.string.available_on);
        }

        LinearLayout sources = (LinearLayout)convertView.findViewById(R.id.sources);
        // Emptying the container first keeps icons from a recycled row from piling up.
        sources.removeAllViews();
        for (MultipleAvailableSources.Source source : data.getAvailableSources()) {
            if (source != null) {
                v = new ImageView(mContext);
                int res = getSourceIconRes(source);
                // A source with no matching icon still gets an empty image view, so the spacing
                // stays the same.
                if (0 != res) {
                    v.setImageResource(res);
                }
                sources.addView(v);
                // Layout params exist only after addView. LinearLayout's params extend
                // MarginLayoutParams, so the cast holds.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
                params.leftMargin = mContext.getResources().getDimensionPixelSize(R.dimen.ten_dp);
                v.setLayoutParams(params);
            }
        }

        convertView.setTag(data);
    }

    private void setSourceViewContent(TvProgram data, View convertView) {
        TvChannel channel = data.getChannel();
        if (null != channel) {
            try {
                epgDataManager.putThumbnail(channel, this.channelLogoSize, this.channelLogoSize, (ImageView)convertView.findViewById(R.id.poster));
            } catch (Resources.NotFoundException ex) {
                // A missing image resource is logged, and the row is still filled.
                ItvLog.w(TAG, ex.toString());
            }
            ((TextView) convertView.findViewById(R.id.title)).setText(channel.getChannelNumber() + " | " + channel.getCallSign());
        } else {
            ((ImageView) convertView.findViewById(R.id.poster)).setImageDrawable(null);
            ((TextView) convertView.findViewById(R.id.title)).setText("");
        }

        ((TextView) convertView.findViewById(R.id.time)).setText(getSourceTiming(data));

        ImageView icon = ((ImageView)convertView.findViewById(R.id.type));
        // The program must also implement SourcedItem, or this cast throws.
        int res = getSourceIconRes(((SourcedItem)data).getSource());
        if (0 != res) {
            icon.setImageResource(res);
        } else {
            // When no icon matches, the image is cleared so a recycled row shows none.
            icon.setImageDrawable(null);
        }

        convertView.setTag(data);
    }
}
