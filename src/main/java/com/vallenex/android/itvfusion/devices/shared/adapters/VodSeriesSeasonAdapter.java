/*
 * Lists the seasons of a series, one row per season in season_content_item, labelling each with
 * the season_name string formatted with the season number. Every item must be an
 * ItvVodSeasonObject, since presentItem casts each one without a check.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;

public class VodSeriesSeasonAdapter extends RecyclerAdapter<CommonInfo> {

    private final List<CommonInfo> mDataSet = new ArrayList<>();

    /**
     * Kept so the view holder can format the season_name string.
     */
    private final Context context;

    public VodSeriesSeasonAdapter(Context context, List<CommonInfo> data, Promise.Holder promiseHolder) {
        super(context, promiseHolder);
        this.context = context;
        // Copies the items; the caller's list itself is not kept.
        mDataSet.addAll(data);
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
        return new VodSeriesSeasonViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.season_content_item;
    }

    private class VodSeriesSeasonViewHolder extends RecyclerVH<CommonInfo> {

        private final TextView name;

        private VodSeriesSeasonViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
        }

        @Override
        public void presentItem(CommonInfo object) {
            ItvVodSeasonObject season = (ItvVodSeasonObject) object;
            // The season number is the format argument of season_name, and the row is then forced
            // onto a single line.
            name.setText(context.getString(R.string.season_name, season.getSeasonNumber()));
            name.setSingleLine(true);
        }
    }
}
