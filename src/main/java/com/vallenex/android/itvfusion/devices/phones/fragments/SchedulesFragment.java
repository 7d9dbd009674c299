/*
 * Presents recording options for the parent TvProgram inside a ViewFlipper, choosing a page from
 * the program's scheduled state. Page 1 picks a DVR and single or series recording, page 2 lists
 * existing schedules, and page 0 is shown while a Record or UnRecord task runs. The flipper's tags
 * carry the shared state: the plain tag holds the program details, R.id.rec_dest the chosen Dvr
 * and R.id.rec_type the chosen Task. The main_content_dvr and recording_task tags carry the choice
 * across the quota warning dialog. Record and UnRecord call the recordings data manager in the
 * background, then refresh or dismiss, and report any RemoteSchedulerException with one generic
 * error dialog.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.RecSchedulesAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.remotescheduler.Dvr;
import com.vallenex.android.remotescheduler.ExtendedRecTask;
import com.vallenex.android.remotescheduler.RecTask;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;

import java.util.ArrayList;

public class SchedulesFragment extends ItvFragment<TvProgram> {
    private static final String TAG = SchedulesFragment.class.getSimpleName();

    @Override
    public View getTitleView(ViewGroup parent) {
        return null;
    }

    @Override
    public void restoreState(Bundle state) {
    }

    @Override
    public Bundle saveState() {
        return new Bundle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.main_fragment, container, false);
        // The background colour comes from branding data instead of a fixed colour.
        layout.setBackgroundColor(brandingDataManager.getBackground());
        presentView(layout);
        return layout;
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.SCHEDULES;
    }

    @Override
    public Bundle saveSettings() {
        return null;
    }

    /**
     * Runs one scheduling call off the UI thread. The first constructor schedules a new recording
     * on a DVR. The second re-enables an existing RecTask. mEnableTask records which constructor
     * was used.
     */
    private class Record extends ParallelTask<View, Void, View> {
        private Dvr mDvr;
        private boolean mSeriesRec;
        private final boolean mEnableTask;
        private ItvTvAssetObject mDetails;
        private RecTask mTask;
        /**
         * Set in doInBackground and read in onPostExecute, which lets the error cross from the
         * worker to the UI thread.
         */
        private RemoteSchedulerException recordingException;

        public Record(Dvr dvr, boolean series, ItvTvAssetObject tag) {
            mDvr = dvr;
            mSeriesRec = series;
            mEnableTask = false;
            mDetails = tag;
        }

        public Record(RecTask task,
                      ItvTvAssetObject tag) {
            mTask = task;
            mEnableTask = true;
            mDetails = tag;
        }

        @Override
        protected void onPreExecute() {
            // Cleared before the run so that only an error raised by this run is shown.
            recordingException = null;
            // re-enabling an existing task has no destination DVR
            if (mDvr != null) {
                // Stores the chosen DVR's id as the last selected DVR.
                AppUtils.setLastSelectedDvr(getContext(), mDvr.getRSDeviceId());
            }
        }

        @Override
        protected View doInBackground(View... params) {

            try {
                // The re-enable path is checked first. The scheduling path also needs details;
                // without them no call is made and only the refresh follows.
                if (mEnableTask) {
                    recordingsDataManager.enableRecording(mTask);
                } else if (mDetails != null) {
                    recordingsDataManager.scheduleForRecording(mDvr, mDetails, mSeriesRec);
                }
            } catch (RemoteSchedulerException rse) {
                ItvLog.w(TAG, rse.toString());
                recordingException = rse;
            }
            // Returns the view passed to exec unchanged, so exec must be given at least one view.
            return params[0];
        }

        @Override
        protected void onPostExecute(View v) {
            // Refreshes whether the call succeeded or failed, so the content is rebuilt from the
            // new scheduled state before any error dialog appears.
            refresh();
            if (recordingException != null) {
                showRSError(recordingException);
            }
        }
    }

    /**
     * Cancels one ExtendedRecTask in the background, then either closes the fragment or refreshes
     * it.
     */
    private class UnRecord extends ParallelTask<View, Void, View> {
        private final ExtendedRecTask mTask;
        private final ItvTvAssetObject details;
        private RemoteSchedulerException recordingException;

        UnRecord(ExtendedRecTask t,
                 ItvTvAssetObject d) {
            mTask = t;
            details = d;
        }

        @Override
        protected void onPreExecute() {
            recordingException = null;
        }

        @Override
        protected View doInBackground(View... params) {
            try {
                if (details != null) {
                    // The second argument is true only for a master task that is not forced to
                    // single. For example, a master task whose isForcedToSingle() is true passes
                    // false.
                    recordingsDataManager.cancelScheduleForRecording(mTask, mTask.isMasterTask() && !mTask.isForcedToSingle());
                }
            } catch (RemoteSchedulerException rse) {
                recordingException = rse;
                ItvLog.w(TAG, rse.toString());
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(View v) {
            // After a successful cancel, the fragment is dismissed if the program is now
            // UNSCHEDULED and refreshed otherwise. A FragmentDetachedException here is ignored.
            if (recordingException == null) {
                try {
                    Task task = recordingsDataManager.getScheduledState(getParentObject());
                    if (task == Task.UNSCHEDULED)
                        getMainActivity().dismissFragment();
                    else
                        refresh();
                } catch (FragmentDetachedException fde) {
                }

            } else {
                refresh();
                showRSError(recordingException);
            }
        }
    }

    /**
     * One listener serves all three quota-warning buttons. Neutral opens the quota-increase link,
     * and every button ends by dismissing the dialog. The positive button's own click listener,
     * set in presentWarningQuotaLimit, replaces this handling for that button.
     */
    private final DialogInterface.OnClickListener recordingsQuotaWarning = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_NEUTRAL) {
                AppUtils.goToExternalUrl(getActivity(), getString(R.string.ndvr_increase_quota_linkout), getContext());
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                dialog.dismiss();
            }
            dialog.dismiss();
        }
    };

    @Override
    public View getContentView(ViewGroup parent) throws java.lang.InstantiationException {
        Task task;
        try {
            // If reading the scheduled state throws Fragment.InstantiationException, no content
            // view is returned.
            task = recordingsDataManager.getScheduledState(getParentObject());
        } catch (Fragment.InstantiationException ie) {
            ItvLog.w(TAG, ie.toString());
            return null;
        }
        ViewFlipper v = (ViewFlipper) LayoutInflater.from(getActivity()).inflate(R.layout.recordings_flipper, parent, false);
        // The program is stored as the flipper's plain tag, and every later handler casts it back
        // to ItvTvAssetObject. So the parent object must be an ItvTvAssetObject.
        v.setTag(getParentObject());
        // UNSCHEDULED builds the scheduling page, and the five listed states build the schedule
        // list. Any other Task value leaves the flipper on its initial child.
        switch (task) {
            case UNSCHEDULED:
                scheduleForRecording(v);
                break;
            case CONFLICTING_RECORDING:
            case SERIES_RECORDING:
            case SERIES_RECORDING_DISABLED:
            case SINGLE_RECORDING:
            case SINGLE_RECORDING_DISABLED:
                cancelScheduleForRecording(v);
                break;
        }
        return v;
    }

    private void scheduleForRecording(final View preview) {

        // With no data manager the method returns early, and the flipper keeps its current page.
        if (recordingsDataManager == null)
            return;

        ItvTvAssetObject details = ((ItvTvAssetObject) preview.getTag());
        String title = details.getTitle();

        TextView schedulesTitle = (TextView) preview.findViewById(R.id.schedule_title);
        // Restricted programs show a generic restricted label instead of their title.
        schedulesTitle.setText(details.isRestricted() ? getString(R.string.restricted) : title);

        boolean whdvr = recordingsDataManager.hasWHDVR();
        ArrayList<Dvr> dvrs = recordingsDataManager.getAllDVRsForProgram(details);
        TextView scheduleText = (TextView) preview.findViewById(R.id.schedule_text_tv);
        // When a WHDVR is present, its notice is shown. With exactly one DVR the prompt is hidden
        // but keeps its space (INVISIBLE). With zero or two or more DVRs, the select-destination
        // prompt is shown.
        if (whdvr) {
            scheduleText.setVisibility(View.VISIBLE);
            scheduleText.setText(R.string.whdvr_present);
        } else if (dvrs.size() == 1) {
            scheduleText.setVisibility(View.INVISIBLE);
        } else {
            scheduleText.setVisibility(View.VISIBLE);
            scheduleText.setText(R.string.select_recording_destination);
        }


        Button single, series;
        single = (Button) preview.findViewById(R.id.recordings_single_rec);
        series = (Button) preview.findViewById(R.id.recordings_series_rec);
        // The series button is wired only when the program has a non-empty series id; otherwise it
        // is disabled.
        if (!details.getSeriesId().equals(""))
            series.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The record type is stored on the flipper before executeSchedule reads it
                    // back.
                    preview.setTag(R.id.rec_type, Task.SERIES_RECORDING);
                    executeSchedule(preview);
                }
            });
        else {
            series.setEnabled(false);
        }
        single.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preview.setTag(R.id.rec_type, Task.SINGLE_RECORDING);
                executeSchedule(preview);
            }
        });

        final LinearLayout view = (LinearLayout) preview.findViewById(R.id.recordings_dvr_list);
        // Existing rows are cleared first so that repeated calls on the same flipper do not
        // duplicate DVR items.
        view.removeAllViews();
        LayoutInflater li = LayoutInflater.from(getActivity());
        View child;
        // With a WHDVR, a single fixed item goes into the overlay and the DVR list's parent is
        // hidden. The destination is preset to Dvr.WHDVR and the item activated, so the record
        // buttons are enabled at once.
        if (recordingsDataManager.hasWHDVR()) {
            RelativeLayout whdvrView = (RelativeLayout) preview.findViewById(R.id.recordings_whdvr_overlay);
            child = li.inflate(R.layout.dvr_item, whdvrView, false);
            ((ImageView) child.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_whdvr);
            ((TextView) child.findViewById(R.id.dvr_item_name)).setText("WHDVR");
            // The item width is 100 dp converted to pixels.
            whdvrView.addView(child, new ViewGroup.LayoutParams(LayoutUtils.dpToPixels(100), ViewGroup.LayoutParams.WRAP_CONTENT));
            whdvrView.setVisibility(View.VISIBLE);
            ((View) view.getParent()).setVisibility(View.GONE);
            child.setTag(Dvr.WHDVR);
            child.setActivated(true);
            preview.setTag(R.id.rec_dest, Dvr.WHDVR);
            setRecordTypeButtonStates(preview, whdvrView);
        } else {
            // The returned id picks which DVR row starts selected.
            String currentDvrId = AppUtils.autoSelectDvrAndSortDvrs(getContext(), recordingsDataManager, dvrs);

            for (Dvr dvr : dvrs) {
                child = li.inflate(R.layout.dvr_item, view, false);
                child.setTag(dvr);
                // Only running DVRs respond to clicks. Stopped ones and their direct children are
                // disabled, so setRecordTypeButtonStates never counts them as a selection.
                if (dvr.isRunning()) {
                    child.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Clicking the row that is already active does nothing.
                            if (!v.isActivated())
                                selectDvr(v, preview, view);
                        }
                    });
                } else {
                    child.setEnabled(false);
                    for (int i = 0; i < ((ViewGroup) child).getChildCount(); i++) {
                        ((ViewGroup) child).getChildAt(i).setEnabled(false);
                    }
                }
                if (dvr.isNDVR())
                    ((ImageView) child.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_ndvr);
                else
                    ((ImageView) child.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_dvr);

                String dvrName = dvr.getName();
                TextView nameText = (TextView) child.findViewById(R.id.dvr_item_name);
                // This exact DVR name is replaced by the localized network DVR string.
                if ("Network DVR".equals(dvrName)) {
                    nameText.setText(getString(R.string.network_dvr));
                } else {
                    nameText.setText(dvrName);
                }

                view.addView(child);
                // The preselection runs after addView because selectDvr casts the row's parent to
                // LinearLayout.
                if (dvr.getRSDeviceId().equals(currentDvrId)) {
                    selectDvr(child, preview, view);
                }
            }
            // Button states are recomputed after the loop, which covers the case where no row
            // matched the preselected id.
            setRecordTypeButtonStates(preview, view);
        }
        ((ViewFlipper) preview).setDisplayedChild(1);
    }

    /**
     * Keeps one selected row: it deactivates the parent and all siblings, activates the clicked
     * row and stores that row's Dvr as the destination.
     */
    private void selectDvr(View v, View preview, LinearLayout view) {
        LinearLayout ll = (LinearLayout) v.getParent();
        ll.setActivated(false);
        for (int i = 0; i < ll.getChildCount(); i++) {
            ll.getChildAt(i).setActivated(false);
        }
        v.setActivated(true);
        preview.setTag(R.id.rec_dest, v.getTag());
        setRecordTypeButtonStates(preview, view);
    }

    /**
     * Single is enabled when any child is both enabled and activated; series additionally needs a
     * non-empty series id. For example, a program with series id "" and a selected running DVR
     * gets single on and series off.
     */
    private void setRecordTypeButtonStates(View preview, ViewGroup dvrView) {
        boolean is_single = (((ItvTvAssetObject) preview.getTag()).getSeriesId().equals(""));
        boolean dvr_selected = false;
        for (int i = 0; i < dvrView.getChildCount(); i++) {
            if (dvrView.getChildAt(i).isEnabled() && dvrView.getChildAt(i).isActivated())
                dvr_selected = true;
        }
        preview.findViewById(R.id.recordings_single_rec).setEnabled(dvr_selected);
        preview.findViewById(R.id.recordings_series_rec).setEnabled(dvr_selected && !is_single);
    }

    /**
     * Nothing happens unless both a destination and a record type are tagged.
     */
    private void executeSchedule(View preview) {
        Dvr dvr = (Dvr) preview.getTag(R.id.rec_dest);
        Task task = (Task) preview.getTag(R.id.rec_type);
        if ((dvr != null) && (task != null)) {
            // The warning appears only when quota use has reached the warning level, no WHDVR
            // exists and the DVR is a network DVR. For example, quota 90 with warning 80 on an
            // NDVR shows the dialog. The DVR and task are stashed in the main_content_dvr and
            // recording_task tags for the dialog's continue button.
            if ((recordingsDataManager.getQuotaPercentage() >= sessionDataManager.getQuotaWarningPercent()) && !recordingsDataManager.hasWHDVR() && dvr.isNDVR()) {
                preview.setTag(R.id.main_content_dvr, dvr);
                preview.setTag(R.id.recording_task, task);
                presentWarningQuotaLimit(preview);
            } else {
                ((ViewFlipper) preview).setDisplayedChild(0);
                // The series flag is true only for SERIES_RECORDING.
                new Record(dvr, task.equals(Task.SERIES_RECORDING), (ItvTvAssetObject) preview.getTag()).exec(preview);
            }
        }
    }

    private void presentWarningQuotaLimit(final View parent) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.insufficient_quota);
        builder.setMessage(R.string.insufficient_quota_warning_message);
        builder.setPositiveButton(R.string.continue_btn, recordingsQuotaWarning);
        builder.setNegativeButton(R.string.cancel_scheduling, recordingsQuotaWarning);
        // The increase-quota button is added only when the link string is non-empty.
        if (!TextUtils.isEmpty(getString(R.string.ndvr_increase_quota_linkout))) {
            builder.setNeutralButton(R.string.increase_quota, recordingsQuotaWarning);
        }
        final AlertDialog alerDialog = builder.create();
        // The positive button's listener is set in onShow because AlertDialog.getButton returns
        // null before the dialog is shown. Replacing that listener stops the dialog handling the
        // click, so it calls dismiss itself.
        alerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alerDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTag(R.id.detailed_object, parent.getTag(R.id.detailed_object));
                alerDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ViewFlipper) parent).setDisplayedChild(0);
                        // Uses the DVR and task that executeSchedule stashed before opening this
                        // dialog.
                        new Record((Dvr) parent.getTag(R.id.main_content_dvr), parent.getTag(R.id.recording_task).equals(Task.SERIES_RECORDING), (ItvTvAssetObject) parent.getTag()).exec(parent);
                        alerDialog.dismiss();
                    }
                });
            }
        });
        alerDialog.show();
    }

    /**
     * Fills the schedule list page and shows it (child 2).
     */
    private void cancelScheduleForRecording(View v) {
        ItvTvAssetObject details = (ItvTvAssetObject) v.getTag();
        recordingsDataManager.markScheduled(details);
        ArrayList<ExtendedRecTask> schedules;
        Task task = details.isScheduled();
        // Both series states, enabled and disabled, list the whole series' schedules; every other
        // state lists single schedules.
        if ((task == Task.SERIES_RECORDING) || (task == Task.SERIES_RECORDING_DISABLED))
            schedules = recordingsDataManager.getAllSchedulesForSeries(details);
        else
            schedules = recordingsDataManager.getAllSchedulesForSingle(details);
        // Button clicks inside the list reach ButtonOnClickListener, which has access to this
        // flipper.
        RecSchedulesAdapter adapter = new RecSchedulesAdapter(getActivity(), R.layout.rec_schedule_item, schedules, brandingDataManager);
        adapter.setOnClickListener(new ButtonOnClickListener(v));
        ((ListView) v.findViewById(R.id.recordings_schedules_list)).setAdapter(adapter);
        ((ViewFlipper) v).setDisplayedChild(2);
    }

    /**
     * Each adapter button carries its ExtendedRecTask as its tag. An enabled task asks for
     * confirmation, then runs UnRecord. A disabled task is re-enabled at once through Record's
     * task constructor.
     */
    private class ButtonOnClickListener implements View.OnClickListener {
        final private View mPreview;

        private ButtonOnClickListener(View preview) {
            mPreview = preview;
        }

        @Override
        public void onClick(View v) {
            final ExtendedRecTask task = (ExtendedRecTask) v.getTag();
            if (task.isEnabled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.confirm)
                        .setMessage(R.string.remove_event)
                        .setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((ViewFlipper) mPreview).setDisplayedChild(0);
                                new UnRecord(task, (ItvTvAssetObject) mPreview.getTag()).exec(mPreview);
                            }
                        }).setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                ((ViewFlipper) mPreview).setDisplayedChild(0);
                new Record(task, (ItvTvAssetObject) mPreview.getTag()).exec(mPreview);
            }

        }
    }

    /**
     * All services fall to the default branch. The dialog is shown only while the fragment still
     * has an activity.
     */
    private void showRSError(RemoteSchedulerException rse) {

        // every remote service is reported with the same generic error
        switch (rse.getService()) {
            default:
                if (getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.error);
                    builder.setMessage(R.string.recording_unhandled_error);
                    builder.show();
                }
        }
    }
}
