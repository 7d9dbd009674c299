/*
 * Shows the user's recording schedules as an expandable list, with a network DVR quota bar,
 * sortable column headers, and buttons to add or remove a schedule. getContentView loads the
 * groups from recordingsDataManager, builds their child lists and creates the adapter.
 * getTitleView wires the header toggles and sorts once by title, so it relies on groups and
 * adapter already existing. Each sort works on a clone of groups, rebuilds the child lists and
 * hands both to the adapter. Add and removal tasks call the data manager in the background and
 * then refresh(), which reloads the groups, reapplies the current sort through
 * sortAfterListReorder, updates the quota and dismisses the shared progress dialog.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.UIRecItem;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.tablets.adapters.RecordingsAdapter;
import com.vallenex.android.remotescheduler.RecTask;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Calendar;

public class RecordingsFragment extends ItvFragment {

    private static final String TAG = "RecordingsFragment";
    /**
     * Format resource for the quota text, used both when the view is created and in updateQuota.
     */
    private static final int QUOTA_STRING_RES = R.string.ndvr_values;
    private ExpandableListView expandableList;
    /**
     * Sort state. It holds the id of the header that last sorted ascending, and 0 means the
     * checked header is in descending order. For example, tapping Title with 0 sorts ascending and
     * stores the title id; a second tap sorts descending and resets to 0; a third tap sorts
     * ascending again.
     */
    private int currentCriteriaBtnId = 0;
    private ToggleButton titleBtn, dateBtn, channelBtn, deviceBtn;
    private RecordingsAdapter adapter;
    /**
     * Progress dialog shown by ItemRemovalTask and dismissed by refresh(); ItemAddTask keeps its
     * own dialog instead.
     */
    private ProgressDialog dialog;
    /**
     * Last list loaded from the data manager. The sort handlers never reorder it; they sort a
     * clone.
     */
    private ArrayList<UIRecItem> groups;
    private TextView quotaValues;
    private ProgressBar quotaProgress;
    private View quotaView;

    /**
     * Toggles the fragment's size; if the fragment is detached, the failure is only logged.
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

    /**
     * Handles the buttons inside list rows. The tree button's tag is the group position as an
     * Integer, and the management button's tag is the row's UIRecItem.
     */
    private final View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.recordings_item_tree) {
                int pos = (Integer) v.getTag();
                if (expandableList.isGroupExpanded(pos)) {
                    expandableList.collapseGroup(pos);
                } else {
                    expandableList.expandGroup(pos);
                }
            } else if (id == R.id.recordings_item_management_btn) {
                UIRecItem recItem = (UIRecItem) v.getTag();
                // An enabled item asks for confirmation before removal. A disabled one is cast to
                // RecTask and scheduled, so disabled items must be RecTask instances.
                if (recItem.isEnabled()) {    // remove item
                    removeItem(recItem);
                } else {  // add schedule
                    ItemAddTask task = new ItemAddTask((RecTask) recItem);
                    // The context must be set before exec, because onPreExecute builds the
                    // progress dialog from it.
                    task.setCtx(getActivity());
                    task.exec();
                }
            }
        }
    };

    /**
     * Handles the header bar: the expand/collapse-all icon and the four sort toggles.
     */
    private final View.OnClickListener titleButtonsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The shallow clone gives a new list, so sorting never reorders groups, but the items
            // themselves are shared with it.
            @SuppressWarnings("unchecked")
            ArrayList<UIRecItem> groupsCopy = (ArrayList<UIRecItem>) groups.clone();
            ArrayList<ArrayList<UIRecItem>> childs;
            int id = v.getId();
            if (id == R.id.title_expand_btn) {
                // The tag is false while the list is collapsed (set in getTitleView); that state
                // makes this tap expand every group.
                boolean flag = ((Boolean) v.getTag()).booleanValue();
                if (!flag) { // expand
                    for (int i = 0; i < adapter.getGroupCount(); i++) {
                        if (!expandableList.isGroupExpanded(i)) {
                            expandableList.expandGroup(i);
                        }
                    }
                    // Flipping the tag and the icon makes the next tap do the opposite.
                    v.setTag(Boolean.valueOf(!flag));
                    ((ImageView) v).setImageResource(R.drawable.icon_collapse);
                } else {   // collapse
                    for (int i = 0; i < adapter.getGroupCount(); i++) {
                        if (expandableList.isGroupExpanded(i)) {
                            expandableList.collapseGroup(i);
                        }
                    }
                    v.setTag(Boolean.valueOf(!flag));
                    ((ImageView) v).setImageResource(R.drawable.icon_expand);
                }
            } else if (id == R.id.title_title_btn) {
                // The first tap, or a tap on a different header, sorts ascending; a repeat tap
                // sorts descending and clears the state.
                if (currentCriteriaBtnId != R.id.title_title_btn) {
                    currentCriteriaBtnId = R.id.title_title_btn;
                    RecordingsDataManager.sortScheduleGroupsByTitle(groupsCopy, "asc");

                } else {
                    currentCriteriaBtnId = 0;
                    RecordingsDataManager.sortScheduleGroupsByTitle(groupsCopy, "desc");
                }
                // Child lists are derived from the sorted groups so they match them index for
                // index.
                childs = RecordingsDataManager.expandRecordings(groupsCopy);
                adapter.changeListsAndNotifyDataSet(groupsCopy, childs);
                // The checked header marks the active sort key; sortAfterListReorder reads it to
                // re-sort after a reload.
                titleBtn.setChecked(true);
                dateBtn.setChecked(false);
                channelBtn.setChecked(false);
                deviceBtn.setChecked(false);
            } else if (id == R.id.title_date_btn) {
                if (currentCriteriaBtnId != R.id.title_date_btn) {
                    currentCriteriaBtnId = R.id.title_date_btn;
                    RecordingsDataManager.sortScheduleGroupsByDate(groupsCopy, "asc");

                } else {
                    currentCriteriaBtnId = 0;
                    RecordingsDataManager.sortScheduleGroupsByDate(groupsCopy, "desc");
                }
                childs = RecordingsDataManager.expandRecordings(groupsCopy);
                // Only the date sort also reorders the entries inside each group. The lists are
                // sorted in place in the same direction as the groups.
                for (ArrayList<UIRecItem> child : childs) {
                    ArrayList<UIRecItem> childCopy = child;
                    if (currentCriteriaBtnId == R.id.title_date_btn) {
                        RecordingsDataManager.sortScheduleGroupsByDate(childCopy, "asc");
                    } else {
                        RecordingsDataManager.sortScheduleGroupsByDate(childCopy, "desc");
                    }
                }

                adapter.changeListsAndNotifyDataSet(groupsCopy, childs);
                titleBtn.setChecked(false);
                dateBtn.setChecked(true);
                channelBtn.setChecked(false);
                deviceBtn.setChecked(false);
            } else if (id == R.id.title_channel_btn) {
                if (currentCriteriaBtnId != R.id.title_channel_btn) {
                    currentCriteriaBtnId = R.id.title_channel_btn;
                    RecordingsDataManager.sortScheduleGroupsByChannel(groupsCopy, "asc");

                } else {
                    currentCriteriaBtnId = 0;
                    RecordingsDataManager.sortScheduleGroupsByChannel(groupsCopy, "desc");
                }
                childs = RecordingsDataManager.expandRecordings(groupsCopy);
                adapter.changeListsAndNotifyDataSet(groupsCopy, childs);
                titleBtn.setChecked(false);
                dateBtn.setChecked(false);
                channelBtn.setChecked(true);
                deviceBtn.setChecked(false);
            } else if (id == R.id.title_device_btn) {
                if (currentCriteriaBtnId != R.id.title_device_btn) {
                    currentCriteriaBtnId = R.id.title_device_btn;
                    RecordingsDataManager.sortScheduleGroupsByDevice(groupsCopy, "asc");
                } else {
                    currentCriteriaBtnId = 0;
                    RecordingsDataManager.sortScheduleGroupsByDevice(groupsCopy, "desc");
                }
                childs = RecordingsDataManager.expandRecordings(groupsCopy);
                adapter.changeListsAndNotifyDataSet(groupsCopy, childs);
                titleBtn.setChecked(false);
                dateBtn.setChecked(false);
                channelBtn.setChecked(false);
                deviceBtn.setChecked(true);
            }
        }

    };

    /**
     * Builds the outer frame: background colour, size toggle, quota section and fullscreen icon;
     * presentView then places the title and content views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootLayout = inflater.inflate(R.layout.recordings, container, false);
        rootLayout.setBackgroundColor(brandingDataManager.getBackground());
        rootLayout.findViewById(R.id.recordings_size_controller).setOnClickListener(sizeChangeClickListener);

        quotaView = rootLayout.findViewById(R.id.quota);
        quotaValues = (TextView) quotaView.findViewById(R.id.ndvr_quota_values);
        quotaProgress = (ProgressBar) quotaView.findViewById(R.id.ndvr_quota_progress);
        // Sets the quota text once here. updateQuota only makes the section visible when quota
        // data and nDVR are available.
        quotaValues.setText(recordingsDataManager.getQuotaString(getContext(), QUOTA_STRING_RES, R.string.hour_short, R.string.minute_short));

        initIncreaseQuotaBtn();

        updateQuota();

        try {
            // The icon shows the current size state. If the fragment is detached, the icon is left
            // as the layout defines it.
            if (isFullscreen()) {
                ((ImageView) rootLayout.findViewById(R.id.recordings_size_controller))
                        .setImageResource(R.drawable.btn_fullscreen_dn);
            } else {
                ((ImageView) rootLayout.findViewById(R.id.recordings_size_controller))
                        .setImageResource(R.drawable.btn_fullscreen_up);
            }
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }
        presentView(rootLayout);
        return rootLayout;
    }

    /**
     * Hides the increase-quota button when the link-out string resource is empty; otherwise a tap
     * opens that URL externally.
     */
    private void initIncreaseQuotaBtn() {
        Button increaseQuotaBtn = (Button) quotaView.findViewById(R.id.btn_increase_quota);
        final String linkOut = getString(R.string.ndvr_increase_quota_linkout);
        if (TextUtils.isEmpty(linkOut)) {
            increaseQuotaBtn.setVisibility(View.GONE);
        } else {
            increaseQuotaBtn.setVisibility(View.VISIBLE);
            increaseQuotaBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.goToExternalUrl(getActivity(), linkOut, getContext());
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The data manager may not be set yet at start, so resume is skipped in that case.
        if (recordingsDataManager != null) {
            recordingsDataManager.resume();
        }
    }

    @Override
    public void restoreState(Bundle savedState) {
        // currently not being used
    }

    @Override
    public Bundle saveSettings() {
        // currently not being used
        return null;
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.RECORDINGS;
    }

    @Override
    public void notifyDataChanged(AbsDataManager dataManager, @Nullable CommonInfo commonInfo, Exception err) {
        super.notifyDataChanged(dataManager, commonInfo, err);
        // The class is compared exactly, so only RecordingsDataManager notifications, not
        // subclasses, trigger a reload.
        if (dataManager.getClass() == RecordingsDataManager.class) {
            refresh();
        }
    }

    /**
     * Asks for confirmation; only the positive button starts the background removal with this
     * item.
     */
    private void removeItem(final UIRecItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.confirm).setMessage(R.string.remove_recording)
                .setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ItemRemovalTask task = new ItemRemovalTask();
                        task.setCtx(getActivity());
                        task.exec(item);
                    }
                })
                .setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        AlertDialog confirmDialog = builder.create();
        confirmDialog.show();
    }

    /**
     * Reapplies the header sort state to freshly loaded groups. The checked toggle picks the key,
     * and currentCriteriaBtnId equal to that toggle's id means ascending, otherwise descending.
     * For example, after tapping Date twice, dateBtn is checked with state 0, so the reload sorts
     * by date descending. If no toggle is checked, the data manager's order is kept.
     */
    private void sortAfterListReorder() {
        @SuppressWarnings("unchecked")
        ArrayList<UIRecItem> groupsCopy = (ArrayList<UIRecItem>) groups.clone();
        if (titleBtn.isChecked()) {
            if (currentCriteriaBtnId == R.id.title_title_btn) {
                RecordingsDataManager.sortScheduleGroupsByTitle(groupsCopy, "asc");
            } else {
                RecordingsDataManager.sortScheduleGroupsByTitle(groupsCopy, "desc");
            }
        } else if (dateBtn.isChecked()) {
            if (currentCriteriaBtnId == R.id.title_date_btn) {
                RecordingsDataManager.sortScheduleGroupsByDate(groupsCopy, "asc");
            } else {
                RecordingsDataManager.sortScheduleGroupsByDate(groupsCopy, "desc");
            }
        } else if (channelBtn.isChecked()) {
            if (currentCriteriaBtnId == R.id.title_channel_btn) {
                RecordingsDataManager.sortScheduleGroupsByChannel(groupsCopy, "asc");
            } else {
                RecordingsDataManager.sortScheduleGroupsByChannel(groupsCopy, "desc");
            }
        } else if (deviceBtn.isChecked()) {
            if (currentCriteriaBtnId == R.id.title_device_btn) {
                RecordingsDataManager.sortScheduleGroupsByDevice(groupsCopy, "asc");
            } else {
                RecordingsDataManager.sortScheduleGroupsByDevice(groupsCopy, "desc");
            }
        }

        ArrayList<ArrayList<UIRecItem>> childs = RecordingsDataManager.expandRecordings(groupsCopy);

        // Mirrors the header handler: child entries are re-sorted only under the date sort.
        if (dateBtn.isChecked()) {
            for (ArrayList<UIRecItem> child : childs) {
                ArrayList<UIRecItem> childCopy = child;
                if (currentCriteriaBtnId == R.id.title_date_btn) {
                    RecordingsDataManager.sortScheduleGroupsByDate(childCopy, "asc");
                } else {
                    RecordingsDataManager.sortScheduleGroupsByDate(childCopy, "desc");
                }
            }
        }
        adapter.changeListsAndNotifyDataSet(groupsCopy, childs);
    }

    /**
     * Builds the list, its click handling and the adapter from the recordings current at this
     * moment. Fields set here are used by getTitleView and refresh.
     */
    @Override
    public View getContentView(ViewGroup container) throws java.lang.InstantiationException {
        FrameLayout contentLayout = (FrameLayout) LayoutInflater.from(getActivity()).inflate(
                R.layout.recordings_content, container, false);
        expandableList = (ExpandableListView) contentLayout
                .findViewById(android.R.id.list);


        expandableList.setDividerHeight(2);
        // Removing the group and child indicators leaves expand/collapse to the row's own tree
        // button.
        expandableList.setGroupIndicator(null);
        expandableList.setChildIndicator(null);

        expandableList.setClickable(false);

        // At API level 2 or above, a group marked forced-to-single opens its details. Returning
        // true consumes the click so the group does not expand; otherwise false keeps the default
        // expand/collapse.
        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                UIRecItem recItem = (UIRecItem) v.getTag();
                if (recItem != null) {
                    try {
                        if (recordingsDataManager.getApiLevel() >= 2 && recItem.isForcedToSingle()) {
                            previewDetails(recItem);
                            return true;
                        }
                    } catch (FragmentDetachedException e) {
                        ItvLog.e(TAG, e.toString());
                    }
                }
                return false;
            }
        });

        // Child rows open details only at API level 2 or above; below that, child clicks keep the
        // default behaviour.
        if (recordingsDataManager.getApiLevel() >= 2) {
            expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1, long l) {
                    try {
                        previewDetails((UIRecItem) view.getTag());
                    } catch (FragmentDetachedException e) {
                        ItvLog.e(TAG, e.toString());
                    }
                    return true;
                }
            });
        }

        // The current wall-clock time is passed to the data manager when loading all recordings;
        // refresh() does the same.
        long time = Calendar.getInstance().getTimeInMillis();
        groups = recordingsDataManager.getAllRecordings(time);
        ArrayList<ArrayList<UIRecItem>> childs = RecordingsDataManager.expandRecordings(groups);
        // The adapter receives the row listener, so the tree and management buttons in each row
        // report to this fragment.
        adapter = new RecordingsAdapter(getActivity(), groups, childs, listener, brandingDataManager);
        expandableList.setAdapter(adapter);
        // The empty view appears in place of the list when the adapter has no groups.
        expandableList.setEmptyView(contentLayout.findViewById(android.R.id.empty));
        return contentLayout;
    }

    /**
     * Builds the header bar. It has to run after getContentView, because the initial title click
     * sorts groups and updates the adapter.
     */
    @Override
    public View getTitleView(ViewGroup container) {
        View titleLayout = LayoutInflater.from(getActivity()).inflate(
                R.layout.recordings_title, container, false);

        View btn = titleLayout.findViewById(R.id.title_expand_btn);
        // Starts in the collapsed state, so the first tap on the icon expands every group.
        btn.setTag(Boolean.valueOf(false));
        btn.setOnClickListener(titleButtonsListener);
        titleBtn = (ToggleButton) titleLayout.findViewById(R.id.title_title_btn);
        dateBtn = (ToggleButton) titleLayout.findViewById(R.id.title_date_btn);
        channelBtn = (ToggleButton) titleLayout.findViewById(R.id.title_channel_btn);
        deviceBtn = (ToggleButton) titleLayout.findViewById(R.id.title_device_btn);

        titleBtn.setOnClickListener(titleButtonsListener);
        dateBtn.setOnClickListener(titleButtonsListener);
        channelBtn.setOnClickListener(titleButtonsListener);
        deviceBtn.setOnClickListener(titleButtonsListener);

        // Rebuilds the toggles' text colours from the title toggle's own colours: the themed
        // checked colour first, and the default colour as the catch-all. Order matters because
        // ColorStateList uses the first matching state set, and the empty set matches every state.
        ColorStateList scl = titleBtn.getTextColors();

        int defaultState[] = new int[0];
        int unchecked = scl.getDefaultColor();
        int checked = scl.getColorForState(new int[]{android.R.attr.state_checked}, scl.getDefaultColor());

        scl = new ColorStateList(new int[][]{new int[]{android.R.attr.state_checked}, defaultState},
                new int[]{checked, unchecked});

        titleBtn.setTextColor(scl);
        dateBtn.setTextColor(scl);
        channelBtn.setTextColor(scl);
        deviceBtn.setTextColor(scl);

        currentCriteriaBtnId = 0;   // force next onClick to SORT ASC
        // performClick runs titleButtonsListener synchronously, so the first display is checked on
        // Title and sorted ascending.
        titleBtn.performClick();
        // On edge API level 4 or above, the device column is hidden and its width goes to the
        // title column through a layout weight of 3.
        hideDeviceVisibility(deviceBtn, titleBtn);

        return titleLayout;
    }

    /**
     * Reloads the recordings, re-sorts them by the active header, refreshes the quota and closes
     * the removal progress dialog if it is open.
     */
    @Override
    public void refresh() {
        long time = Calendar.getInstance().getTimeInMillis();
        groups = recordingsDataManager.getAllRecordings(time);
        sortAfterListReorder();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        updateQuota();

        // Closes the fragment-level dialog that ItemRemovalTask opened.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Shows the quota section only when a quota pair exists, its total is zero or more, and the
     * manager reports nDVR; otherwise the section's visibility is left unchanged. The first value
     * of the pair is the total and the second is the amount used, both in milliseconds.
     */
    private void updateQuota() {
        Pair<Long, Long> quotaPair = recordingsDataManager.getQuotaPair();
        if (quotaPair != null && quotaPair.first >= 0 && recordingsDataManager.hasNDVR()) {
            quotaView.setVisibility(View.VISIBLE);
            quotaValues.setText(recordingsDataManager.getQuotaString(getContext(), QUOTA_STRING_RES, R.string.hour_short, R.string.minute_short));
            // Convert to minutes the values (we want a precision of minutes instead of millis)
            int total = (int) (quotaPair.first / (60 * 1000));
            // Integer division truncates to whole minutes. For example, 5,400,000 ms becomes 90,
            // and 59,999 ms becomes 0.
            int used = (int) (quotaPair.second / (60 * 1000));
            // With no quota and no usage, both values become 1, so the bar shows as full rather
            // than using a maximum of 0.
            if (total == 0 && used == 0) {
                total = 1;
                used = 1;
            }
            quotaProgress.setMax(total);
            quotaProgress.setProgress(used);
        }
    }

    private void hideDeviceVisibility(ToggleButton deviceBtn, ToggleButton titleBtn) {
        if (ItvEdgeManager.getApiLevel() >= 4) {
            deviceBtn.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleBtn.getLayoutParams();
            params.weight = 3;
            titleBtn.setLayoutParams(params);
        }
    }

    /**
     * Schedules a recording in the background. It uses its own progress dialog rather than the
     * fragment's, so it closes that dialog itself before reporting errors and reloading.
     */
    private class ItemAddTask extends ParallelTask<Void, Void, Void> {

        private final RecTask task;
        private Context ctx;
        private RemoteSchedulerException e;
        private ProgressDialog dialog;

        public ItemAddTask(RecTask task) {
            super();
            this.task = task;
        }

        public void setCtx(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected void onPreExecute() {
            // Clears any error left from a previous run, so onPostExecute only reports this run's
            // failure.
            e = null;
            dialog = new ProgressDialog(ctx);
            dialog.setTitle(R.string.purchase_dialog_message);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                recordingsDataManager.enableRecording(task);
            } catch (RemoteSchedulerException e) {
                ItvLog.w(TAG, e.toString());
                this.e = e;

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dialog.dismiss();
            // The error dialog is shown first, and the list is reloaded either way to reflect the
            // server state.
            if (e != null) {
                showRSError(e);
            }
            refresh();
        }

        /**
         * Shows an error alert built from the task's stored context. The OK button has no
         * listener, and a touch outside the dialog also closes it.
         */
        private void showRSError(RemoteSchedulerException e) {
            int title = R.string.error;
            int message = R.string.recording_unhandled_error;
            // every service error currently shows the generic message
            switch (e.getService()) {
                default:
                    break;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, null);
            AlertDialog dialog = builder.show();
            dialog.setCanceledOnTouchOutside(true);
        }
    }

    /**
     * Removes a recording in the background. Its progress dialog is stored in the fragment's
     * field, so refresh() can close it.
     */
    private class ItemRemovalTask extends ParallelTask<UIRecItem, Void, Void> {

        private Context ctx;

        public void setCtx(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(ctx);
            dialog.setTitle(R.string.purchase_dialog_message);
            dialog.show();
        }

        @Override
        protected Void doInBackground(UIRecItem... params) {
            try {
                // Only the first argument is used; removeItem always passes exactly one item.
                UIRecItem recItem = params[0];
                recordingsDataManager.removeItem(recItem);
            } catch (RemoteSchedulerException e) {
                // A failed removal is only logged; onPostExecute still reloads, so the item stays
                // visible if it was not removed.
                ItvLog.e(TAG, e.getMessage());

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // refresh() already closes this dialog when it is showing; the explicit dismiss comes
            // after it.
            refresh();
            dialog.dismiss();
        }

    }

}
