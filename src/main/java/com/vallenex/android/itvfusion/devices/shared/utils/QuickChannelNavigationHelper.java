/*
 * Builds the quick channel jump list for a lineup and the drawer listener that moves a thumb view
 * with the drawer. The lineup is reduced to the first channel of each channel-number group, and
 * those channels feed an adapter that shows one plain TextView per entry. The listener and the
 * adapter share no state.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import com.vallenex.android.interfaces.TvChannel;

import java.util.ArrayList;
import java.util.List;

public class QuickChannelNavigationHelper {

    /**
     * Channel numbers are bucketed by integer division, so 0–99 fall in group 0, 100–199 in group
     * 1, and so on.
     */
    public static final int CHANNEL_GROUP_SIZE = 100;

    private static final TvChannel VOID = null;

    public static DrawerLayout.DrawerListener newDrawerListener(final View view) {
        return new ThumbDragListener(view);
    }

    public static ArrayAdapter<TvChannel> getAdapterForLineup(final Context context, TvChannel[] lineup) {

        final List<TvChannel> navigationalChannels = getNavigationalChannels(lineup);

        // Returns null instead of an empty adapter when the lineup gives no channels, so callers
        // must check for null.
        return null == navigationalChannels || navigationalChannels.size() <= 0 ?
                null : new QuickChannelNavigationAdapter(context, navigationalChannels);
    }

    private static List<TvChannel> getNavigationalChannels(TvChannel[] lineup) {
        final List<TvChannel> ret;

        ret = new ArrayList<>();
        // Starts at -1 so the first channel always opens a group, since no channel number divides
        // to -1.
        int group = -1;
        // The first channel of each group of CHANNEL_GROUP_SIZE channel numbers, e.g. 1, 101, 205.
        for (TvChannel channel : lineup) {
            final int channelGroup = channel.getChannelIntNumber() / CHANNEL_GROUP_SIZE;
            // A group is detected only by a change from the previous channel, so the lineup must
            // be sorted by number. Otherwise a group could be added more than once.
            if (channelGroup != group) {
                group = channelGroup;
                ret.add(channel);
            }
        }

        return ret;
    }

    private static class ThumbDragListener implements DrawerLayout.DrawerListener {

        private final View thumb;

        public ThumbDragListener(View thumb) {
            this.thumb = thumb;
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            // Moves the thumb by the part of the drawer that is open. For example, an offset of
            // 0.5 on a 300px drawer gives a shift of 150px.
            thumb.setTranslationX(slideOffset * drawerView.getWidth());
        }

        @Override
        public void onDrawerOpened(View drawerView) {
        }

        @Override
        public void onDrawerClosed(View drawerView) {
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }
    }

    private static class QuickChannelNavigationAdapter extends ArrayAdapter<TvChannel> {

        private QuickChannelNavigationAdapter(Context context, List<TvChannel> objects) {
            // The layout resource is 0 because getView builds its own TextView rather than
            // inflating one.
            super(context, 0, objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            final View ret;

            if (null == convertView) {
                ret = new TextView(getContext());
            } else {
                // A recycled view is reused and cast to TextView below, which relies on this
                // adapter having created it.
                ret = convertView;
            }

            final TvChannel channel = getItem(position);

            ret.setTag(channel);
            // VOID is null, so an entry is disabled only when its slot holds no channel.
            ret.setEnabled(channel != VOID);

            ((TextView) ret).setText(channel.getChannelNumber() + " " + channel.getTitle());

            return ret;
        }
    }
}
