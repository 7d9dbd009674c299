/*
 * Lists the episodes of one series season, one row per episode in episode_content_item. Each row
 * shows "number. name" and a watch-progress bar that is visible only when there is progress to
 * show. A row gets the highlight background when the episode's content id equals the selectedItem
 * passed to the constructor. The data, the selected id, the paddings and both colors are fixed
 * when the adapter is built.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.res.ResourcesCompat;

import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VodSeriesEpisodeAdapter extends RecyclerAdapter<CommonInfo> {

    private final List<CommonInfo> mDataSet = new ArrayList<>();

    /**
     * Content id of the episode to highlight; null highlights none.
     */
    private final String selectedItem;

    private final int paddingLeftRight;
    private final int paddingBottom;

    @ColorInt
    private final int itemViewBackground;
    @ColorInt
    private final int itemViewBackgroundSelected;

    public VodSeriesEpisodeAdapter(Context context, List<CommonInfo> data, String selectedItem, Promise.Holder promiseHolder) {
        super(context, promiseHolder);
        paddingLeftRight = (int) context.getResources().getDimension(R.dimen.details_info_list_content_padding_left_right);
        // Copies the caller's items, so later changes to the caller's list do not reach this
        // adapter.
        mDataSet.addAll(data);
        this.selectedItem = selectedItem;
        paddingBottom = (int) context.getResources().getDimension(R.dimen.details_info_progress_bar_padding_bottom);

        itemViewBackground = ResourcesCompat.getColor(context.getResources(), R.color.details_info_episode_list_bg_normal, null);
        itemViewBackgroundSelected = ResourcesCompat.getColor(context.getResources(), R.color.details_info_episode_list_bg_selected, null);
    }

    @Override
    protected CommonInfo getItem(int position) {
        return mDataSet.get(position);
    }

    @Override
    protected List<CommonInfo> getData() {
        return mDataSet;
    }

    @Override
    public RecyclerVH createViewHolder(View itemView, int viewType) {
        return new VodSeriesEpisodeViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.episode_content_item;
    }

    private class VodSeriesEpisodeViewHolder extends RecyclerVH<CommonInfo> {

        private final TextView name;
        private final ProgressBar progressBar;

        private VodSeriesEpisodeViewHolder(View itemView) {
            super(itemView);
            itemView.setClickable(true);
            name = itemView.findViewById(R.id.name);
            progressBar = itemView.findViewById(R.id.details_progress_bar);
        }

        @Override
        public void presentItem(CommonInfo object) {
            name.setSingleLine(true);
            // Every item must be an ItvVodAssetObject; any other CommonInfo fails here with a
            // ClassCastException.
            ItvVodAssetObject episode = (ItvVodAssetObject) object;

            // An empty or missing episode title falls back to the general title. For example,
            // number 3 with episode title "Pilot" reads "3. Pilot", and Locale.ROOT keeps the
            // digits ASCII whatever the device locale.
            String episodeName = TextUtils.isEmpty(episode.getEpisodeTitle()) ? episode.getTitle() : episode.getEpisodeTitle();

            name.setText(String.format(Locale.ROOT, "%d. %s", episode.getEpisodeNumber(), episodeName));

            int totalDuration = episode.getDuration();
            progressBar.setMax(totalDuration);
            int progress = episode.getPosition();
            // A watched episode with no stored position is drawn as fully watched: duration 2400
            // and position 0 give progress 2400.
            if (episode.isWatched() && progress == 0) {
                progress = totalDuration;
            }
            progressBar.setProgress(progress);

            // Reads the value back from the bar, which clamps it to 0..max, so a zero duration
            // yields 0 and hides the bar. Both branches set every padding because the view is
            // reused, and the extra bottom padding leaves room for the visible bar.
            if (progressBar.getProgress() > 0) {
                progressBar.setVisibility(View.VISIBLE);
                itemView.setPadding(paddingLeftRight, 0, paddingLeftRight, paddingBottom);

            } else {
                itemView.setPadding(paddingLeftRight, 0, paddingLeftRight, 0);
                progressBar.setVisibility(View.GONE);
            }

            itemView.setBackgroundColor(selectedItem != null && selectedItem.equals(object.getContentId()) ? itemViewBackgroundSelected : itemViewBackground);
        }
    }
}
