/*
 * Shows the recordings of the shared ItvRecordingsRoot as an expandable list, sorted by the sort
 * type stored on that root. getContentView loads recordings from the current time onward and
 * builds the adapter. sortAfterListReorder then sorts a copy of the groups and pushes it with its
 * expanded children to the adapter; refresh repeats the load and the sort. Row buttons either
 * toggle a group or manage a recording: enabled ones are removed after confirmation, disabled ones
 * are enabled at once. Both actions show a blocking progress dialog until the data manager reports
 * back. Clicks on children, or on groups forced to a single item, open a details fragment when the
 * API level is 2 or higher.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.UIRecItem;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.RecordingsAdapter;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.remotescheduler.ItvRecordingsRoot;
import com.vallenex.android.remotescheduler.RecTask;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Shows a list of recordings belonging to the category chosen in the {@link RecordingsCategoriesFragment}
 */

public class RecordingsFragment extends ItvFragment<ItvRecordingsRoot> {

    private static final String TAG = RecordingsFragment.class.getSimpleName();
    private ExpandableListView expandableList;
    private RecordingsAdapter adapter;
    /**
     * Kept in the order the data manager returns; only the sorted copy built in
     * sortAfterListReorder reaches the adapter.
     */
    private ArrayList<UIRecItem> groups;
    private ArrayList<ArrayList<UIRecItem>> children;
    /**
     * Read once in onCreateView, so a later change to the root's sort type only takes effect when
     * the fragment is recreated.
     */
    private ItvRecordingsRoot.SortCategories sortType;
    /**
     * Non-null only while a progress dialog is up; the dismiss listener and the code that
     * dismisses it set it back to null, which lets a new one be shown.
     */
    private ProgressDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires the parent object to be set before the view is created; its sort type drives
        // every later sort.
        sortType = getParentObject().getSortType();

        FragmentLayout v = (FragmentLayout) inflater.inflate(R.layout.recordings, container, false);
        v.setBackgroundColor(brandingDataManager.getBackground());

        v.findViewById(R.id.recordings_size_controller).setOnClickListener(sizeChangeClickListener);

        try {
            if (isFullscreen()) {
                ((ImageView) v.findViewById(R.id.recordings_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
            } else {
                ((ImageView) v.findViewById(R.id.recordings_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
            }
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }

        presentView(v);
        return v;
    }

    @Override
    public View getTitleView(ViewGroup inflater) {
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);

            // resume sits in the same try block as getActionBar, so a detached fragment skips it
            // too.
            if (recordingsDataManager != null) {
                recordingsDataManager.resume();
            }
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.toString());
        }
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.RECORDINGS;
    }

    @Override
    public void notifyDataChanged(AbsDataManager obj, @Nullable CommonInfo info, Exception ex) {
        super.notifyDataChanged(obj, info, ex);
        if (obj.getClass() == RecordingsDataManager.class) {
            // The progress dialog is closed, and an error shown, only for a TvRecording change
            // while a dialog is up. Any RecordingsDataManager change still triggers a refresh.
            if (info instanceof TvRecording && dialog != null) {
                dialog.dismiss();
                dialog = null;
                if (ex instanceof RemoteSchedulerException) {
                    showRSError((RemoteSchedulerException) ex);
                }
            }
            refresh();
        }
    }

    private void showProgressDialog() {
        final FragmentActivity activity = getActivity();
        // The null check allows only one progress dialog at a time. Without an activity, nothing
        // is shown.
        if (activity != null && dialog == null) {
            dialog = new ProgressDialog(activity);
            dialog.setTitle(R.string.purchase_dialog_message);
            // Neither back nor outside touches close it; it only goes away when notifyDataChanged
            // or refresh dismisses it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    dialog = null;
                }
            });
            dialog.show();
        }
    }

    private void showRSError(RemoteSchedulerException exception) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {

            int messageResId;
            // Every service value currently falls to the default, so each error shows the generic
            // unhandled recording message.
            switch (exception.getService()) {
                default:
                    messageResId = R.string.recording_unhandled_error;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.error);
            builder.setMessage(messageResId);
            builder.setPositiveButton(android.R.string.ok, null);
            // show() returns the created dialog, which is then made to close on outside touches.
            builder.show().setCanceledOnTouchOutside(true);
        }
    }

    @Override
    public View getContentView(ViewGroup inflater) throws java.lang.InstantiationException {

        FrameLayout root = (FrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.recordings_content, inflater, false);
        expandableList = (ExpandableListView) root.findViewById(android.R.id.list);
        expandableList.setDividerHeight(2);
        expandableList.setGroupIndicator(null);
        expandableList.setChildIndicator(null);
        // Group and child indicators are removed here; expansion is driven by the tree button in
        // the listener below.
        expandableList.setClickable(false);

        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // The view tag is expected to be a UIRecItem. Returning false lets the list apply
                // its default expand or collapse, and returning true consumes the click.
                UIRecItem clickedItem = (UIRecItem) v.getTag();
                if (clickedItem == null)
                    return false;
                // At API level 2 or higher, a group forced to single opens details instead of
                // expanding. If openDetails fails because the fragment is detached, it returns
                // false and the group expands normally.
                if (recordingsDataManager.getApiLevel() >= 2 && clickedItem.isForcedToSingle())
                    return openDetails(clickedItem);
                return false;
            }
        });

        // Below API level 2 no child listener is set, so child taps do nothing here.
        if (recordingsDataManager.getApiLevel() >= 2) {
            expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    UIRecItem clickedItem = (UIRecItem) v.getTag();
                    if (clickedItem == null)
                        return false;
                    openDetails(clickedItem);
                    // The click counts as handled even when openDetails returned false.
                    return true;
                }
            });
        }

        // The current time in milliseconds is passed as the start for getAllRecordings.
        long start = Calendar.getInstance().getTimeInMillis();
        groups = recordingsDataManager.getAllRecordings(start);
        // These children follow the unsorted group order and are replaced right away by
        // sortAfterListReorder.
        children = RecordingsDataManager.expandRecordings(groups);
        adapter = new RecordingsAdapter(getActivity(), groups, children, listener, brandingDataManager);
        expandableList.setAdapter(adapter);
        expandableList.setEmptyView(root.findViewById(android.R.id.empty));
        // Must come after the adapter is created, since sortAfterListReorder calls the adapter
        // directly.
        sortAfterListReorder();
        return root;
    }

    @Override
    public Bundle saveState() {
        return new Bundle();
    }

    @Override
    public void restoreState(Bundle state) {
    }

    @Override
    public Bundle saveSettings() {
        return null;
    }

    @Override
    public void refresh() {
        long start = Calendar.getInstance().getTimeInMillis();
        // The groups are reloaded from the current time; sortAfterListReorder then rebuilds the
        // children and hands both lists to the adapter.
        groups = recordingsDataManager.getAllRecordings(start);
        sortAfterListReorder();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Closes any progress dialog still open after a refresh; its dismiss listener then clears
        // the field.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void removeItem(final UIRecItem item) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(R.string.confirm).setMessage(R.string.remove_recording).setPositiveButton(getActivity().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog stays up until the data manager reports the change
                        // through notifyDataChanged or refresh runs.
                        showProgressDialog();
                        recordingsDataManager.postRemoveItem(item);
                    }
                }).setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.create().show();
    }

    private void sortAfterListReorder() {
        // The clone is shallow, so the items themselves are shared, but groups keeps its original
        // order. The children are expanded from the sorted copy so that group and child positions
        // line up in the adapter.
        ArrayList<UIRecItem> sortedGroups = (ArrayList<UIRecItem>) groups.clone();
        switch (sortType) {
            case TITLE:
                // Every sort type uses ascending order.
                RecordingsDataManager.sortScheduleGroupsByTitle(sortedGroups, "asc");
                break;
            case CHANNEL:
                RecordingsDataManager.sortScheduleGroupsByChannel(sortedGroups, "asc");
                break;
            case DATE:
                RecordingsDataManager.sortScheduleGroupsByDate(sortedGroups, "asc");
                break;
            case DEVICE:
                RecordingsDataManager.sortScheduleGroupsByDevice(sortedGroups, "asc");
                break;
        }
        children = RecordingsDataManager.expandRecordings(sortedGroups);
        adapter.changeListsAndNotifyDataSet(sortedGroups, children);
    }

    private boolean openDetails(UIRecItem item) {
        if (item == null)
            return false;
        try {
            // Any FragmentDetachedException makes openDetails return false so the caller can fall
            // back to the default click handling.
            ItvFragment detailsFragment = AppUtils.getDetailsInfoFragment(getContext(), item);
            detailsFragment.setActionBarTitle(getString(R.string.details));
            getMainActivity().presentNewFragment(detailsFragment);
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
            return false;
        }
        return true;
    }

    private final View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.recordings_item_tree) {
                // The tree button's tag holds the group position as an Integer, while the
                // management button's tag holds the UIRecItem itself.
                int position = (Integer) v.getTag();
                if (expandableList.isGroupExpanded(position)) {
                    expandableList.collapseGroup(position);
                } else {
                    expandableList.expandGroup(position);
                }
            } else if (id == R.id.recordings_item_management_btn) {
                final UIRecItem item = (UIRecItem) v.getTag();
                // Enabled items go through a confirmation dialog before removal. Disabled items
                // are cast to RecTask and enabled straight away with only the progress dialog
                // shown.
                if (item.isEnabled()) {
                    removeItem(item);
                } else {
                    showProgressDialog();
                    recordingsDataManager.postEnableRecording((RecTask) item);
                }
            }
        }
    };


    /**
     * Global click listener for the size controller
     */
    private final View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                switchSize();
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.getMessage());
            }
        }
    };

}
