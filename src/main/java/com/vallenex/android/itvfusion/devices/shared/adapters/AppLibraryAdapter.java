/*
 * Adapter for a grid or list of app library entries, loaded once from the parent item's paging
 * promise. When the result arrives it is appended to the backing list and the view is refreshed.
 * On error the failure is logged and the view is refreshed with whatever the list already holds.
 * Every row uses the single layout id passed in, because that id is returned as the view type that
 * RecyclerAdapter inflates. Each row shows the entry's app image as the background of its title
 * view.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;

public class AppLibraryAdapter extends RecyclerAdapter<CommonInfo> {

    public static final String TAG = "AppLibraryAdapter";
    private final List<CommonInfo> mDataSet = new ArrayList<>();
    private final int resId;
    private final Context context;

    public AppLibraryAdapter(@NonNull Context context, @LayoutRes int resId, @NonNull ItvParentObject item, @NonNull Promise.Holder hopes) {
        super(context, hopes);
        this.resId = resId;
        this.context = context;

        // The promise is held by the caller's holder, and results come through a UICallback bound
        // to that holder's fragile reference; onArrival appends to any entries already present
        // instead of replacing them.
        hopes.hold(item.getPagingPromise()).subscribe(new Promise.UICallback<List<CommonInfo>>(hopes.getFragile()) {

            @Override
            protected void onArrival(List<CommonInfo> result) {
                mDataSet.addAll(result);
                notifyDataSetChanged();
            }

            @Override
            protected void onError(Exception error) {
                ItvLog.d(TAG, "Unable to load App Library", error);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // The layout id doubles as the view type, and RecyclerAdapter.onCreateViewHolder inflates
        // it directly.
        return resId;
    }

    @Override
    protected List<CommonInfo> getData() {
        return mDataSet;
    }

    @Override
    public CommonInfo getItem(int position) {
        return mDataSet.get(position);
    }

    @Override
    public RecyclerVH createViewHolder(View itemView, int viewType) {
        return new AppLibraryViewHolder(itemView);
    }

    private class AppLibraryViewHolder extends RecyclerVH<CommonInfo> {

        private final TextView title;

        private AppLibraryViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.vod_expanded_single_gallery_title);
        }

        @Override
        public void presentItem(final CommonInfo item) {
            // The cast requires every item in the list to be an AppLibraryItem; any other
            // CommonInfo throws ClassCastException here.
            AppLibraryItem ai = (AppLibraryItem) item;
            final String drawableName = ai.getAppImage();
            // The image is resolved by drawable name at runtime; getIdentifier returns 0 when no
            // drawable has that name, and setBackgroundResource(0) then clears the background.
            // This local resId hides the adapter's layout field of the same name.
            int resId = context.getResources().getIdentifier(drawableName,
                    "drawable", context.getPackageName());
            title.setBackgroundResource(resId);
        }
    }
}
