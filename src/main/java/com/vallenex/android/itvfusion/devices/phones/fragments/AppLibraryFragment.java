/*
 * Shows app library entries in a three-column grid. It reuses the vod layout and hides the
 * controller. onCreateView inflates that shell and passes it to presentView. getContentView builds
 * the grid and attaches an adapter built from the parent object. It subscribes to the parent's
 * paging promise only to switch between the grid and an empty message. Tapping an entry marks it
 * activated, launches its app URL and clears the mark 200 ms later.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.adapters.AppLibraryAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.ItemOffsetDecoration;
import com.vallenex.android.utils.async.Promise;

import java.util.Collections;
import java.util.List;

public class AppLibraryFragment extends ItvFragment {

    /**
     * Number of columns in the grid.
     */
    private static final int GRID_SPAN_COUNT = 3;

    public AppLibraryFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The vod layout's root must be a FragmentLayout, or this cast fails.
        FragmentLayout view = (FragmentLayout) inflater.inflate(R.layout.vod, container, false);
        view.setBackgroundColor(brandingDataManager.getBackground());
        View controllerView = view.findViewById(R.id.fragment_controller);
        controllerView.setVisibility(View.GONE);
        presentView(view);
        return view;
    }

    @Override
    protected View getContentView(ViewGroup container) throws InstantiationException {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.app_library, container, false);

        final RecyclerView listView = (RecyclerView) contentView.findViewById(R.id.app_library_content_view);
        listView.setLayoutManager(new GridLayoutManager(getContext(), GRID_SPAN_COUNT));
        ItemOffsetDecoration itemOffsetDecoration = new ItemOffsetDecoration(getContext(), R.dimen.app_library_vod_asset_margin);
        listView.addItemDecoration(itemOffsetDecoration);

        final TextView emptyCategoryMessageView = (TextView) contentView.findViewById(R.id.error_message_content);
        // The parent object must be an ItvParentObject, or this cast fails.
        ItvParentObject parentObject = (ItvParentObject) getParentObject();
        AppLibraryAdapter adapter = new AppLibraryAdapter(getActivity(),R.layout.app_library_list_item, parentObject, hopes);
        adapter.setOnItemClickListener(onItemClickListener);
        listView.setAdapter(adapter);

        // The callback only sets visibility and never passes the list on. An error is treated as
        // an empty list, so the empty message also shows after a failure.
        parentObject.getPagingPromise().subscribe(new Promise.UICallback<List<CommonInfo>>(this) {
            @Override
            protected void onArrival(final List<CommonInfo> list) {
                finished(list);
            }

            @Override
            protected void onError(Exception err) {
                finished(Collections.<CommonInfo>emptyList());
            }

            private void finished(final List<CommonInfo> list) {
                if (list.size() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyCategoryMessageView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyCategoryMessageView.setVisibility(View.GONE);
                }
            }
        });

        return contentView;
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.APP_LIBRARY;
    }

    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            // The row view's tag must hold the item, and that item must be an AppLibraryItem, or
            // the casts fail.
            CommonInfo item = (CommonInfo) view.getTag();
            view.setActivated(true);
            AppUtils.startApplication(getContext(), ((AppLibraryItem) item).getAppUrl());
            // Activation is a brief highlight: it is set before the launch and cleared 200 ms
            // later on the view's own queue.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setActivated(false);
                }
            }, 200);
        }
    };

    @Override
    protected View getTitleView(ViewGroup parent) {
        return null;
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
    }

    @Override
    public Bundle saveSettings() {
        return null;
    }
}
