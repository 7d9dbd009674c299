/*
 * Builds the tablet preview popup for a video item and lets the user schedule, enable or cancel
 * recordings from it. showDetails inflates the content (a page flipper for TV schedules and
 * movies, a plain detailed layout otherwise), fills the text lines, poster and progress bar, and
 * adds action buttons chosen by which interfaces the item implements. The record toggle moves the
 * popup_switcher flipper between pages: 0 shows the details, 1 the DVR and record-type choice, 2
 * the existing schedules, 3 a cancel confirmation and 4 an nDVR quota warning. Record and UnRecord
 * call the recordings data manager in doInBackground, then refresh the record button and the shown
 * page in onPostExecute. Almost every step first checks that previewDialog from the base class is
 * non-null.
 */
package com.vallenex.android.itvfusion.devices.tablets.handlers;

import android.content.Context;
import android.os.Build;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;

import com.vallenex.android.MinervaActivity;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.interfaces.VodBundle;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.adapters.BaseMultipleSourcesAdapter;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.itvfusion.devices.tablets.adapters.RecSchedulesAdapter;
import com.vallenex.android.remotescheduler.Dvr;
import com.vallenex.android.remotescheduler.ExtendedRecTask;
import com.vallenex.android.remotescheduler.RecTask;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;

import java.util.ArrayList;

/**
 * One instance is both the click listener (play-type buttons, DVR rows, sources button) and the
 * checked-change listener (record toggle), and it dispatches on the view id.
 */
public class BasicPreviewHandler extends AbsPreviewHandler implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private static final String TAG = BasicPreviewHandler.class.getSimpleName();
    /**
     * Because this is true, getSourcesButton enables the sources button only when this handler is
     * a SinglePanePreviewHandler.
     */
    private static final boolean EPISODES_BUTTON_FOR_SINGLE_PANE_ONLY = true;
    /**
     * Label text shown on the single row built for a whole-home DVR.
     */
    public static final String WHDVR = "WHDVR";

    /**
     * Package-private constructor for a handler derived from another one; the parent handler and
     * the item both go to the base class.
     */
    BasicPreviewHandler(AbsPreviewHandler parent, CommonInfo info) {
        super(parent, info);

    }

    /**
     * Public constructor that hands the activity and all data managers to the base class;
     * recordingsDataManager may be null, and every recording path checks for that.
     */
    public BasicPreviewHandler(MinervaActivity context, SessionDataManager sdm, ItvEdgeManager cm, EpgDataManager pgDataManager, VodDataManager vodDataManager, RecordingsDataManager recordingsDataManager) {
        super(context, sdm, cm, pgDataManager, vodDataManager, recordingsDataManager);
    }

    /**
     * Returns 0 as the layout resource; the content shown here is inflated by getContentView
     * instead.
     */
    @Override
    protected int getDialogContentLayoutResource() {
        return 0;
    }

    /**
     * No layout params are supplied; returns null.
     */
    @Override
    protected FrameLayout.LayoutParams getDialogLayoutParams() {
        return null;
    }

    @Override
    protected void clearDetails(ViewGroup dialogRoot) {}

    /**
     * Records the item in commonInfo, then inflates and fills the content. displayDetails looks up
     * its views in the view returned by getContentView, so the inflation has to happen first.
     */
    @Override
    protected void showDetails(VideoDetails details, ViewGroup dialogRoot) {
        this.commonInfo = details;
        View contentView = getContentView(details, dialogRoot);
        displayDetails(details, contentView);
    }

    /**
     * Convenience overload that finds the record toggle in previewDialog instead of taking it as
     * an argument.
     */
    private Task setRecordButtonStatus(TvProgram details) {
        return setRecordButtonStatus(null, details);
    }

    /**
     * Picks the toggle's background from the scheduled state: single (enabled or disabled) gives
     * rec_single_btn, series gives rec_series_btn, a conflict gives rec_warning_btn, anything else
     * keeps rec_btn. Returns that state, or null when the dialog, the data manager or the program
     * is missing. With no data manager the button is disabled; with a null program only the
     * default background is set.
     */
    private Task setRecordButtonStatus(ToggleButton recordingButton, TvProgram details) {
        Task state = null;
        if (previewDialog!=null) {
            int res = R.drawable.rec_btn;
            if (recordingButton == null) recordingButton = (ToggleButton) previewDialog.findViewById(R.id.details_record_btn);

            // Clears all three texts so the toggle shows only its drawable.
            recordingButton.setText("");
            recordingButton.setTextOn("");
            recordingButton.setTextOff("");

            if (recordingsDataManager != null) {
                if (details != null) {
                    boolean endTimeLessThanCurrent;
                    state = recordingsDataManager.getScheduledState(details);
                    switch (state) {
                        case SINGLE_RECORDING_DISABLED:
                        case SINGLE_RECORDING:
                            res = R.drawable.rec_single_btn;
                            break;
                        case SERIES_RECORDING_DISABLED:
                        case SERIES_RECORDING:
                            res = R.drawable.rec_series_btn;
                            break;
                        case CONFLICTING_RECORDING:
                            res = R.drawable.rec_warning_btn;
                            break;

                        case UNSCHEDULED:
                            // When unscheduled, the toggle is unchecked only while the flipper
                            // shows page 0. If the user is on the DVR page, the checked state, and
                            // with it that page, is left alone. The lookup falls back to the
                            // two-pane flipper when popup_switcher is not a ViewFlipper.
                            View popupSwitcher = previewDialog.findViewById(R.id.popup_switcher);
                            if (!(popupSwitcher instanceof ViewFlipper)) popupSwitcher = previewDialog.findViewById(R.id.two_pane_preview_content_flipper);
                            if (popupSwitcher instanceof ViewFlipper && ((ViewFlipper) popupSwitcher).getDisplayedChild() == 0) recordingButton.setChecked(false);
                            break;

                        default:
                            break;
                    }

                    // Plain tag, separate from the detailed_object keyed tag that onCheckedChanged
                    // reads.
                    recordingButton.setTag(details);
                    // True while the program's end time is now or later, so a program that ended
                    // one minute ago gets a disabled toggle.
                    endTimeLessThanCurrent = details.getEndDateTime() >= System.currentTimeMillis();
                    recordingButton.setEnabled(endTimeLessThanCurrent);
                }

            } else {
                recordingButton.setEnabled(false);
            }
            // Applied on every path through the dialog branch, including the disabled one, so the
            // drawable always matches the last computed state.
            recordingButton.setBackgroundResource(res);
        }
        return state;
    }

    /**
     * Prepares flipper page 1, where the user picks a destination DVR and a single or series
     * recording. The two record buttons read the program and the DVR from their tags only at click
     * time. This lets selectDvr change the destination later without rewiring them. The program
     * must be an ItvTvAssetObject, or the cast below throws.
     */
    private void scheduleForRecording(VideoDetails details) {
        if (previewDialog != null && recordingsDataManager != null) {
            final ItvTvAssetObject asset = (ItvTvAssetObject) details;
            LayoutInflater inflater = LayoutInflater.from(mContext);
            Button singleRecBtn = (Button) previewDialog.findViewById(R.id.live_tv_preview_single_rec);
            Button seriesRecBtn = (Button) previewDialog.findViewById(R.id.live_tv_preview_series_rec);
            TextView warnText = (TextView) previewDialog.findViewById(R.id.live_tv_preview_text_tv);

            ArrayList<Dvr> dvrList = recordingsDataManager.getAllDVRsForProgram(asset);
            boolean hasWHDVR = recordingsDataManager.hasWHDVR();
            // Warning text: a whole-home DVR shows its own message, exactly one DVR hides the
            // text, and zero or several DVRs ask the user to pick a destination.
            if (hasWHDVR) {
                warnText.setVisibility(View.VISIBLE);
                warnText.setText(R.string.whdvr_present);
            } else if (dvrList.size() == 1) {
                warnText.setVisibility(View.INVISIBLE);
            } else {
                warnText.setVisibility(View.VISIBLE);
                warnText.setText(R.string.select_recording_destination);
            }

            // Only the program is tagged here; the rec_dest tag is written by
            // setRecordTypeButtonStates once a DVR is chosen.
            singleRecBtn.setTag(R.id.detailed_object, details);
            seriesRecBtn.setTag(R.id.detailed_object, details);

            // An empty series id means the program has no series, so a series recording cannot be
            // offered.
            if (!asset.getSeriesId().equals("")) {
                seriesRecBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Task recordingTask = Task.SERIES_RECORDING;
                        TvProgram details = (TvProgram) v.getTag(R.id.detailed_object);

                        // A null DVR, meaning none was ever selected, makes executeSchedule do
                        // nothing.
                        Dvr dvr = ((Dvr) v.getTag(R.id.rec_dest));
                        executeSchedule(dvr, recordingTask, details);
                    }
                });
            } else {
                seriesRecBtn.setEnabled(false);
            }

            singleRecBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Task recordingTask = Task.SINGLE_RECORDING;
                    TvProgram details = (TvProgram) v.getTag(R.id.detailed_object);

                    Dvr dvr = (Dvr) v.getTag(R.id.rec_dest);
                    executeSchedule(dvr, recordingTask, details);
                }
            });

            // Clearing the list first keeps rows from piling up each time this page is rebuilt,
            // for example after a failed Record.
            LinearLayout dvrList2 = (LinearLayout) previewDialog.findViewById(R.id.live_tv_preview_dvr_list);
            dvrList2.removeAllViews();
            // inflate with a root attaches the row and returns the root, so dvrButton here is the
            // overlay layout itself. It gets the plain WHDVR tag and the activated state, the
            // normal list is hidden, and the record buttons target Dvr.WHDVR directly.
            if (hasWHDVR) {
                RelativeLayout whDvrLayout = (RelativeLayout) previewDialog.findViewById(R.id.live_tv_preview_whdvr_overlay);
                View dvrButton = inflater.inflate(R.layout.dvr_item, whDvrLayout);
                ((ImageView) dvrButton.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_whdvr);
                ((TextView) dvrButton.findViewById(R.id.dvr_item_name)).setText(WHDVR);
                whDvrLayout.setVisibility(View.VISIBLE);
                ((View) dvrList2.getParent()).setVisibility(View.GONE);
                dvrButton.setTag(Dvr.WHDVR);
                dvrButton.setActivated(true);
                setRecordTypeButtonStates(asset, Dvr.WHDVR);
            } else {
                // id of the DVR to preselect
                String lastSelectedDVRId = AppUtils.autoSelectDvrAndSortDvrs(mContext, recordingsDataManager, dvrList);
                // Each DVR gets a row with id details_record_dst, so onClick routes taps on it to
                // selectDvr. A DVR that is not running gets a disabled row, including its
                // children, and no listener.
                for (final Dvr curr : dvrList) {
                    LinearLayout dvrButton = (LinearLayout) inflater.inflate(R.layout.dvr_item, dvrList2, false);
                    dvrButton.setId(R.id.details_record_dst);
                    dvrButton.setTag(R.id.rec_dest, curr);
                    dvrButton.setTag(R.id.detailed_object, details);

                    if (curr.isRunning()) {
                        dvrButton.setOnClickListener(this);
                    } else {
                        dvrButton.setEnabled(false);
                        for (int i = 0; i < dvrButton.getChildCount(); i++) {
                            View child = dvrButton.getChildAt(i);
                            child.setEnabled(false);
                        }
                    }

                    if (curr.isNDVR()) ((ImageView) dvrButton.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_ndvr);
                    else ((ImageView) dvrButton.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_dvr);
                    String dvrName = curr.getName();
                    ((TextView) dvrButton.findViewById(R.id.dvr_item_name)).setText("Network DVR".equals(dvrName) ? mContext.getString(R.string.network_dvr) : dvrName);
                    if (recordingsDataManager.hasWHDVR()) previewDialog.findViewById(R.id.live_tv_preview_whdvr_overlay).setVisibility(View.VISIBLE);

                    dvrList2.addView(dvrButton);

                    // Only the row whose device id equals the preselected id is activated and
                    // drives the record buttons. If no id matches, the buttons are not updated in
                    // this loop.
                    if (curr.getRSDeviceId().equals(lastSelectedDVRId)) {
                        setRecordTypeButtonStates(asset, curr);
                        selectDvr(dvrButton);
                    }
                }
            }

            ((ViewFlipper) previewDialog.findViewById(R.id.popup_switcher)).setDisplayedChild(1);

        }
    }

    /**
     * Points both record-type buttons at the chosen DVR and enables them. Single needs only a DVR.
     * Series also needs a non-empty series id: with a DVR chosen and series id "", single is on
     * and series is off.
     */
    private void setRecordTypeButtonStates(ItvTvAssetObject asset, Dvr dvr) {
        if (previewDialog != null) {
            boolean dvrAvailable = dvr != null;
            boolean hasSeriesRecording = !asset.getSeriesId().equals("");
            previewDialog.findViewById(R.id.live_tv_preview_single_rec).setTag(R.id.rec_dest, dvr);
            previewDialog.findViewById(R.id.live_tv_preview_series_rec).setTag(R.id.rec_dest, dvr);
            previewDialog.findViewById(R.id.live_tv_preview_single_rec).setEnabled(dvrAvailable);
            previewDialog.findViewById(R.id.live_tv_preview_series_rec).setEnabled(dvrAvailable && hasSeriesRecording);
        }
    }

    /**
     * Starts a recording, or first shows the quota warning. The warning (page 4) appears when the
     * target is an nDVR, no whole-home DVR exists, and quota use is at or above the session's
     * warning percent. For example, 92 against a warning of 90 shows it. Otherwise the progress
     * view replaces the content and Record runs.
     */
    private void executeSchedule(Dvr dvrDialog, Task recordingTask, TvProgram details) {
        if (previewDialog != null && dvrDialog != null && recordingTask != null && recordingsDataManager != null) {

            boolean ndvrQuotaWarning = recordingsDataManager.getQuotaPercentage() >= sessionDataManager.getQuotaWarningPercent() && !recordingsDataManager.hasWHDVR() && dvrDialog.isNDVR();
            if(ndvrQuotaWarning) {
                ViewFlipper dialogSwitcher = (ViewFlipper) previewDialog.findViewById(R.id.popup_switcher);
                dialogSwitcher.setDisplayedChild(4);
                View increaseQuotaButton = previewDialog.findViewById(R.id.btn_quota_warning_increase_quota);
                LinearLayout ndvrQuotaButtonsContainer = (LinearLayout) previewDialog.findViewById(R.id.popup_rec_quota_warning_linear_layout);
                // The increase-quota button appears only when its link string is non-empty; the
                // weight sum of 3 or 2 matches the number of visible buttons in the row.
                if(!TextUtils.isEmpty(mContext.getString(R.string.ndvr_increase_quota_linkout))) {
                    increaseQuotaButton.setVisibility(View.VISIBLE);
                    ndvrQuotaButtonsContainer.setWeightSum(3F);
                    increaseQuotaButton.setOnClickListener(quotaWarningButtonsClickListener);
                } else {
                    increaseQuotaButton.setVisibility(View.GONE);
                    ndvrQuotaButtonsContainer.setWeightSum(2F);
                }
                View cancelButton = previewDialog.findViewById(R.id.btn_quota_warning_cancel_schedule);
                cancelButton.setOnClickListener(quotaWarningButtonsClickListener);
                Button continueButton = (Button) previewDialog.findViewById(R.id.btn_quota_warning_continue);
                continueButton.setOnClickListener(quotaWarningButtonsClickListener);
                // The continue button carries the DVR, the task and the program as tags so the
                // listener can start the same Record later.
                continueButton.setTag(R.id.main_content_dvr, dvrDialog);
                continueButton.setTag(R.id.recording_task, recordingTask);
                continueButton.setTag(R.id.epg_program_position, details);
            } else {
                previewDialog.findViewById(R.id.preview_progress).setVisibility(View.VISIBLE);
                previewDialog.findViewById(R.id.preview_content).setVisibility(View.INVISIBLE);
                previewDialog.findViewById(R.id.preview_error).setVisibility(View.INVISIBLE);
                new Record(dvrDialog, recordingTask.equals(Task.SERIES_RECORDING)).exec(new TvProgram[]{details});
            }
        }
    }

    /**
     * Handles the three buttons on the quota warning page by view id.
     */
    private final View.OnClickListener quotaWarningButtonsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_quota_warning_increase_quota:
                    if (getActivity() != null) AppUtils.goToExternalUrl(getActivity(), getActivity().getString(R.string.ndvr_increase_quota_linkout), getActivity());
                    break;
                // setChecked(false) also fires onCheckedChanged when the toggle was checked, which
                // itself returns to page 0; the explicit switch covers the case where it was
                // already unchecked.
                case R.id.btn_quota_warning_cancel_schedule:
                    ((ToggleButton)previewDialog.findViewById(R.id.details_record_btn)).setChecked(false);
                    ViewFlipper dialogSwitcher = (ViewFlipper) previewDialog.findViewById(R.id.popup_switcher);
                    dialogSwitcher.setDisplayedChild(0);
                    break;
                // Same start sequence as the no-warning path in executeSchedule, rebuilt from the
                // tags set on the continue button.
                case R.id.btn_quota_warning_continue:
                    previewDialog.findViewById(R.id.preview_progress).setVisibility(View.VISIBLE);
                    previewDialog.findViewById(R.id.preview_content).setVisibility(View.INVISIBLE);
                    previewDialog.findViewById(R.id.preview_error).setVisibility(View.INVISIBLE);
                    new Record((Dvr) v.getTag(R.id.main_content_dvr),  v.getTag(R.id.recording_task).equals(Task.SERIES_RECORDING)).exec(new TvProgram[]{(TvProgram) v.getTag(R.id.epg_program_position)});
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows flipper page 2, listing the program's existing schedules. markScheduled runs before
     * isScheduled is read, and a series state (enabled or disabled) selects the series list,
     * otherwise the single list. Without a data manager the adapter gets a null list. Taps on list
     * items go to ButtonOnClickListener.
     */
    private void deleteScheduleForRecording(VideoDetails details) {
        if (previewDialog != null) {
            final RecSchedulesAdapter adapter;
            ItvTvAssetObject asset = (ItvTvAssetObject) details;
            ArrayList<ExtendedRecTask> scheduledList = null;

            if (recordingsDataManager != null) {
                recordingsDataManager.markScheduled(asset);

                Task scheduled = asset.isScheduled();
                if (scheduled == Task.SERIES_RECORDING || scheduled == Task.SERIES_RECORDING_DISABLED) {
                    scheduledList = recordingsDataManager.getAllSchedulesForSeries(asset);
                } else {
                    scheduledList = recordingsDataManager.getAllSchedulesForSingle(asset);
                }
            }

            adapter = new RecSchedulesAdapter(mContext, R.layout.rec_schedule_item, scheduledList, details);
            adapter.setOnClickListener(new ButtonOnClickListener());
            ListView listView = (ListView) previewDialog.findViewById(R.id.live_tv_preview_schedules_list);
            listView.setAdapter(adapter);
            ((ViewFlipper) previewDialog.findViewById(R.id.popup_switcher)).setDisplayedChild(2);
        }
    }

    /**
     * Background task with two modes: the DVR constructor schedules a new single or series
     * recording, and the RecTask constructor enables an existing task. mEnableTask selects the
     * mode. A RemoteSchedulerException is kept in recordingException, so onPostExecute on the UI
     * side decides between refreshing and showing the error.
     */
    private class Record extends ParallelTask<TvProgram, Void, TvProgram> {

        private RecTask mTask;
        private Dvr mDvr;
        private boolean mSeriesRec;
        private final boolean mEnableTask;

        private RemoteSchedulerException recordingException;

        public Record(Dvr dvr, boolean seriesRec) {
            mDvr = dvr;
            mSeriesRec = seriesRec;
            mEnableTask = false;
        }

        public Record(RecTask task) {
            mTask = task;
            mEnableTask = true;
        }

        @Override
        protected void onPreExecute() {
            // Clears any earlier error before the run.
            recordingException = null;
            // enabling an existing task has no DVR selection to remember
            if (mDvr != null) AppUtils.setLastSelectedDvr(mContext, mDvr.getRSDeviceId());
        }

        @Override
        protected TvProgram doInBackground(TvProgram... p) {

            try {
                if (recordingsDataManager != null) {
                    if(mEnableTask) recordingsDataManager.enableRecording(mTask);
                    else recordingsDataManager.scheduleForRecording(mDvr, (ItvTvAssetObject) p[0], mSeriesRec);
                }
            } catch (RemoteSchedulerException e) {
                ItvLog.w(TAG, e.toString());
                recordingException = e;
            }
            // The program is returned even on failure so onPostExecute can rebuild the views;
            // callers must pass exactly one program.
            return p[0];
        }

        @Override
        protected void onPostExecute(TvProgram info) {
            // On success the current fragment is asked to redraw (a detached fragment is ignored).
            // The popup then shows the schedule list if the program is still scheduled, or the
            // details page otherwise. The second setRecordButtonStatus matters: the first call ran
            // while page 1 was shown, so it left the toggle checked, and only after switching to
            // page 0 does the unscheduled case uncheck it.
            if(recordingException == null) {
                try {
                    ((MainActivity) mContext.getBaseContext()).getCurrentFragment().notifyLayoutChanged(false);
                } catch (FragmentDetachedException e) {}
                Task scheduleState = setRecordButtonStatus(info);
                if (scheduleState != Task.UNSCHEDULED) {
                    deleteScheduleForRecording((VideoDetails) info);
                } else if (previewDialog != null){
                    ((ViewFlipper) previewDialog.findViewById(R.id.popup_switcher)).setDisplayedChild(0);
                }
                setRecordButtonStatus(info);
            } else {
                // On failure page 1 is rebuilt so the user can retry, then the error dialog is
                // shown.
                scheduleForRecording((VideoDetails) info);
                showRSError(recordingException);
            }
            // Runs on both outcomes, so the progress view never stays up.
            if(previewDialog != null) {
                previewDialog.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
                previewDialog.findViewById(R.id.preview_content).setVisibility(View.VISIBLE);
                previewDialog.findViewById(R.id.preview_error).setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Background task that cancels one schedule. The series is cancelled as a whole when the task
     * is a master task that was not forced to single. The program is kept in a field for
     * onPostExecute.
     */
    private class UnRecord extends ParallelTask<TvProgram, Void, TvProgram> {
        private final ExtendedRecTask mTask;
        private RemoteSchedulerException recordingException;
        private ItvTvAssetObject details;

        public UnRecord(ExtendedRecTask task) {
            mTask = task;
        }

        @Override
        protected void onPreExecute() {
            recordingException = null;
        }

        @Override
        protected TvProgram doInBackground(TvProgram... p) {
            try {
                details = (ItvTvAssetObject) p[0];
                // No call is made when the program or the data manager is null; the result then
                // goes through the success path.
                if (details != null) if (recordingsDataManager != null) recordingsDataManager.cancelScheduleForRecording(mTask, mTask.isMasterTask() && !mTask.isForcedToSingle());
            } catch (RemoteSchedulerException e) {
                recordingException = e;
                ItvLog.w(TAG, e.toString());
            }
            return p[0];
        }

        @Override
        protected void onPostExecute(TvProgram info) {
            if(recordingException == null) {
                try {
                    ((MainActivity) mContext.getBaseContext()).getCurrentFragment().notifyLayoutChanged(false);
                } catch (FragmentDetachedException e) {}
                // Same page and toggle refresh as in Record, but driven by the stored program.
                Task scheduleState = setRecordButtonStatus(details);
                if (scheduleState != Task.UNSCHEDULED) {
                    deleteScheduleForRecording((VideoDetails) info);
                } else if (previewDialog != null) ((ViewFlipper) previewDialog.findViewById(R.id.popup_switcher)).setDisplayedChild(0);
                setRecordButtonStatus(details);
            } else {
                showRSError(recordingException);
            }
            if(previewDialog != null) {
                previewDialog.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
                previewDialog.findViewById(R.id.preview_content).setVisibility(View.VISIBLE);
                previewDialog.findViewById(R.id.preview_error).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows the same generic error dialog for every exception; OK only closes it, and a tap
     * outside cancels it.
     */
    private void showRSError(RemoteSchedulerException e) {
        e.getService().ordinal();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.recording_unhandled_error);
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Inflates the popup content into dialogRoot, then fills its stub. TV schedules and movies get
     * the popup_switcher layout that holds the recording pages; every other type gets
     * popup_detailed. Since a root is given, inflate attaches the content and returns dialogRoot.
     */
    private View getContentView(VideoDetails details, ViewGroup dialogRoot) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View content = inflater.inflate(R.layout.preview_popup_content, dialogRoot);
        ViewStub stub = (ViewStub) content.findViewById(R.id.popup_stub);

        int layoutId = (details.getType() == ItvObjectType.TV_SCHEDULE || details.getType() == ItvObjectType.MOVIE) ? (R.layout.popup_switcher) : (R.layout.popup_detailed);
        stub.setLayoutResource(layoutId);

        stub.inflate();
        return content;
    }

    /**
     * Fills the inflated views. The poster is loaded through the item type's default data manager
     * at the preview poster size, and an InstantiationException there is printed without stopping
     * the rest. Every text comes from mInfoProvider. Buttons are added only for Playable items.
     */
    private void displayDetails(VideoDetails details, View rootView) {

        ImageView poster = (ImageView) rootView.findViewById(R.id.popup_poster);
        try {
            details.getType().getDefaultDataManager().putThumbnail(details, mContext.getResources().getDimensionPixelSize(R.dimen.poster_preview_width), mContext.getResources().getDimensionPixelSize(R.dimen.poster_preview_height), poster);
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        TextView line1        = (TextView)     rootView.findViewById(R.id.popup_c1);
        TextView line2        = (TextView)     rootView.findViewById(R.id.popup_c2);
        TextView line3        = (TextView)     rootView.findViewById(R.id.popup_c3);
        TextView line4        = (TextView)     rootView.findViewById(R.id.popup_c4);
        TextView line5        = (TextView)     rootView.findViewById(R.id.popup_c5);
        TextView line6        = (TextView)     rootView.findViewById(R.id.popup_c6);
        TextView line7        = (TextView)     rootView.findViewById(R.id.popup_c7);
        LinearLayout buttons  = (LinearLayout) rootView.findViewById(R.id.popup_c9);
        TextView line10       = (TextView)     rootView.findViewById(R.id.popup_c10);
        TextView line11       = (TextView)     rootView.findViewById(R.id.popup_c11);
        TextView line12       = (TextView)     rootView.findViewById(R.id.popup_c12);
        TextView line13       = (TextView)     rootView.findViewById(R.id.popup_c13);
        TextView line14       = (TextView)     rootView.findViewById(R.id.popup_c14);
        ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.popup_c7_bar);


        String str1 = mInfoProvider.getTitle(details);
        String str2 = mInfoProvider.getSecondaryTitle(details);
        Spannable str3 = mInfoProvider.getSeasonDurationSpannable(details);
        Spannable str4 = mInfoProvider.getRatingGenreSpannable(details);
        Spannable str5 = mInfoProvider.getChannelNumberCallSign(details);
        String str6 = mInfoProvider.getTimingString(details);
        SharedMain activity = (SharedMain) getActivity();
        // -1 is passed as the playback time when no activity is attached.
        Long currentDateTime = (activity != null) ? activity.getCurrentPlaybackDateTime() : -1L;
        String str7 = mInfoProvider.getTimingValue(details, currentDateTime);
        String str8 = mInfoProvider.getCast(details);
        String str9 = mInfoProvider.getDirector(details);
        String str10 = mInfoProvider.getDescription(details);
        String str11 = mInfoProvider.getExpiration(details);
        boolean cu_re_tv = mInfoProvider.shouldShowCutvIcon(details);

        line1.setText(str1);
        line2.setText(str2);
        line3.setText(str3);
        line4.setText(str4);
        line5.setText(str5);
        line6.setText(str6);
        line7.setText(str7);

        if (details instanceof Playable) addButtons(details, buttons);
        UIUtils.setTextOrGone(line11, str8);
        UIUtils.setTextOrGone(line12, str9);
        UIUtils.setTextOrGone(line10, str10);

        if (cu_re_tv) {
            ImageView icon = (ImageView) rootView.findViewById(R.id.popup_c13_icon);
            icon.setVisibility(View.VISIBLE);
            MultipleAvailableSources.Source source = MultipleAvailableSources.Source.CATCHUP_TV;
            icon.setImageResource(BaseMultipleSourcesAdapter.getSourceIconRes(source, mLightTheme));
        }

        // The expiration is set only when non-empty; otherwise line13 keeps its layout text.
        if (!"".equals(str11)) line13.setText(str11);
        line14.setText(mInfoProvider.getUnplayableMessage(details));

        // Positions line7 according to whether the progress bar is shown: aligned to the parent's
        // end beside the bar, or placed after the poster. API 17 and later use start/end rules,
        // older versions left/right.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) line7.getLayoutParams();

        // Here we show the progress bar.

        if (mInfoProvider.shouldShowProgressBar(details)) {
            if (Build.VERSION.SDK_INT >= 17) params.addRule(RelativeLayout.ALIGN_PARENT_END);
            else params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setMax(mInfoProvider.getMaxProgressValue(details));
            progressBar.setProgress(mInfoProvider.getCurrentProgressValue(details, currentDateTime));
        } else {
            if (Build.VERSION.SDK_INT >= 17) params.addRule(RelativeLayout.END_OF, R.id.popup_poster);
            else params.addRule(RelativeLayout.RIGHT_OF, R.id.popup_poster);
        }

    }

    /**
     * Chooses buttons by the first interface that matches, in this order: TvRecording, TvAsset,
     * VodBundle, VodAsset. Disabled buttons are DisappearingButtons and so take no space. A
     * TvAsset also always gets the record toggle, plus a sources button when it has season or VOD
     * metadata, with season preferred.
     */
    private void addButtons(VideoDetails details, LinearLayout buttons) {
        ImageButton play_btn = null;
        ImageButton resume_btn = null;

        if (details instanceof TvRecording) {
            Playable pbo = details instanceof Playable ? (Playable) details : null;
            play_btn = getPlayButton(details, pbo);
            resume_btn = getResumeButton(details, pbo);
            buttons.addView(play_btn, getButtonLayoutParams());
            buttons.addView(resume_btn, getButtonLayoutParams());

        } else if (details instanceof TvAsset) {
            TvAsset ta = (TvAsset) details;
            // The channel is used only for a program that is on air now, so a future program gets
            // a null channel and a hidden play button.
            TvChannel channel = ta.isCurrentlyRunning() ? ta.getChannel() : null;

            Playable pbo = null;
            // Past program, for example one that ended 10 minutes ago: with catch-up active the
            // program itself plays, otherwise a Playable recording of it is used, if there is one.
            if (ta.getEndDateTime() < System.currentTimeMillis()) { // check EPG program is in the past
                if (ta.isCatchupEnabled(System.currentTimeMillis())) pbo = (Playable) ta;
                else {
                    TvRecording recording = mInfoProvider.getRecording(ta);
                    if (recording instanceof Playable) pbo = (Playable) recording;
                }
                play_btn = getPlayButton(details, pbo);
                resume_btn = getResumeButton(details, pbo);
                buttons.addView(play_btn, getButtonLayoutParams());
                buttons.addView(resume_btn, getButtonLayoutParams());
            } else {
                // For a current or future program, restart is offered only while it is on air, and
                // play goes to the channel.
                if (ta.isCurrentlyRunning()) pbo = (Playable) ta;
                play_btn = getPlayButton(details, channel);
                resume_btn = getRestartButton(details, pbo);
                buttons.addView(play_btn, getButtonLayoutParams());
                buttons.addView(resume_btn, getButtonLayoutParams());

            }
            buttons.addView(getRecordButton(details, ta), getButtonLayoutParams());

            CommonInfo seriesInfo = ta.getSeasonObject();
            CommonInfo vodMetadata = ta.getMetadataObject();

            if (seriesInfo != null) {
                buttons.addView(getSourcesButton(seriesInfo, ta), getButtonLayoutParams());
            } else {
                if (vodMetadata != null) buttons.addView(getSourcesButton(vodMetadata, ta), getButtonLayoutParams());
            }

        } else if (details instanceof VodBundle) {
            // Bundle: purchased plays the bundle's playable, free plays the bundle itself, and
            // otherwise a rent button is offered. Resume always uses the bundle's playable.
            Playable pbo = ((VodBundle) details).getPlayable();
            Purchasable vodspl = (Purchasable) details;

            if(vodspl.isPurchased()) {
                play_btn = getPlayButton(details, pbo);
                buttons.addView(play_btn, getButtonLayoutParams());
            } else if (vodspl.isFree()) {
                play_btn = getPlayButton(details, (Playable) details);
                buttons.addView(play_btn, getButtonLayoutParams());
            } else {
                ImageButton rent_btn = getRentButton(vodspl, pbo);
                buttons.addView(rent_btn, getButtonLayoutParams());
            }

            resume_btn = getResumeButton(details, pbo);
            buttons.addView(resume_btn, getButtonLayoutParams());

        } else if (details instanceof VodAsset) {
            // Single VOD asset: play when free or purchased, rent otherwise, then resume and a
            // trailer button.
            Playable trailerPbo = null;
            Playable pbo = (Playable) details;
            trailerPbo = ((VodAsset) details).getTrailerPlayable();
            Purchasable vodspl = (Purchasable) details;
            if(vodspl.isFree() || vodspl.isPurchased())
            {
                play_btn = getPlayButton(details, pbo);
                buttons.addView(play_btn, getButtonLayoutParams());
            } else {
                ImageButton rent_btn = getRentButton(vodspl, pbo);
                buttons.addView(rent_btn, getButtonLayoutParams());
            }

            resume_btn = getResumeButton(details, pbo);
            buttons.addView(resume_btn, getButtonLayoutParams());

            ImageButton trailer_btn = getTrailerButton(pbo, trailerPbo);
            buttons.addView(trailer_btn, getButtonLayoutParams());
        }
    }

    /**
     * A fresh 48dp square with a 10dp right margin is built on every call.
     */
    private LinearLayout.LayoutParams getButtonLayoutParams()
    {
        int bSize = mContext.getResources().getDimensionPixelSize(R.dimen.fourty_eight_dp);
        int margin = mContext.getResources().getDimensionPixelSize(R.dimen.ten_dp);

        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(bSize,bSize);
        buttonLayoutParams.rightMargin = margin;
        return buttonLayoutParams;
    }

    /**
     * The sources button keeps the series or metadata object as its plain tag and the program
     * under detailed_object; onClick passes both to morph.
     */
    private ImageButton getSourcesButton(CommonInfo vodSeries, TvAsset tvAsset) {
        ImageButton sources_btn = new DisappearingButton(mContext);
        sources_btn.setId(R.id.details_all_episodes_btn);
        sources_btn.setBackgroundResource(R.drawable.sources_btn);
        sources_btn.setTag(vodSeries);
        sources_btn.setTag(R.id.detailed_object, tvAsset);  // save program to request program's source
        sources_btn.setOnClickListener(this);

        if(EPISODES_BUTTON_FOR_SINGLE_PANE_ONLY){
            if(this instanceof SinglePanePreviewHandler){
                sources_btn.setEnabled(true);
            } else {
                sources_btn.setEnabled(false);
            }
        } else {
            sources_btn.setEnabled(true);
        }
        return sources_btn;
    }

    /**
     * The play button starts from position 0. It is disabled, and therefore hidden, for a
     * recording that is still a task, and when the playable is missing or not technically
     * playable.
     */
    private ImageButton getPlayButton(VideoDetails details, Playable pbo) {
        ImageButton play_btn = new DisappearingButton(mContext);
        play_btn.setId(R.id.details_play_btn);
        play_btn.setBackgroundResource(R.drawable.play_btn);

        if (details instanceof TvRecording && ((TvRecording) details).isTask()) {
            play_btn.setEnabled(false);
            return play_btn;
        }

        play_btn.setTag(R.id.detailed_object, details);
        if(pbo != null && isTechnicallyPlayable(pbo)){
            play_btn.setEnabled(true);
            play_btn.setTag(R.id.playback_position, 0);
            play_btn.setTag(R.id.playback_object, pbo);
            play_btn.setOnClickListener(this);
        } else {
            play_btn.setEnabled(false);
        }
        return play_btn;
    }

    /**
     * Resume is offered only when a saved position greater than 0 exists. It stores -1, the same
     * value onClick uses when no position tag is present.
     */
    private ImageButton getResumeButton(VideoDetails details, Playable pbo) {
        ImageButton resume_btn = new DisappearingButton(mContext);
        resume_btn.setId(R.id.details_resume_btn);
        resume_btn.setBackgroundResource(R.drawable.resume_btn);
        resume_btn.setTag(R.id.detailed_object, details);

        if (details instanceof TvRecording && ((TvRecording) details).isTask()) {
            resume_btn.setEnabled(false);
            return resume_btn;
        }

        if(pbo != null && isTechnicallyPlayable(pbo)){
            if (pbo.getPosition() > 0) {
                resume_btn.setEnabled(true);
                resume_btn.setTag(R.id.playback_position, -1);
                resume_btn.setTag(R.id.playback_object, pbo);
                resume_btn.setOnClickListener(this);
            } else {
                resume_btn.setEnabled(false);
            }
        } else {
            resume_btn.setEnabled(false);
        }
        return resume_btn;
    }

    /**
     * Rent is enabled only when purchasing is allowed globally, the item is not restricted and the
     * platform is not denied for its playable. The purchasable item itself goes in as the playback
     * object, so onClick casts it to Playable.
     */
    private ImageButton getRentButton(Purchasable vodspl, Playable pbo) {
        ImageButton rent_btn = new DisappearingButton(mContext);

        rent_btn.setId(R.id.details_rent_btn);
        rent_btn.setBackgroundResource(R.drawable.rent_btn);

        if (ItvEdgeManager.PURCHASE_ALLOWED && !((CommonInfo)vodspl).isRestricted() && !mInfoProvider.isPlaybackPlatformDenied(pbo )) {
            rent_btn.setEnabled(true);
            rent_btn.setTag(R.id.detailed_object, vodspl);
            rent_btn.setTag(R.id.playback_object, vodspl);
            rent_btn.setTag(R.id.playback_position, -1);
            rent_btn.setOnClickListener(this);
        } else {
            rent_btn.setEnabled(false);
        }
        return rent_btn;
    }

    /**
     * Restart needs a TvProgram that has restart enabled, plus a technically playable object;
     * playback starts at 0.
     */
    private ImageButton getRestartButton(VideoDetails details, Playable pbo) {
        ImageButton restart_btn = new DisappearingButton(mContext);
        restart_btn.setId(R.id.details_restart_btn);
        restart_btn.setBackgroundResource(R.drawable.restart_btn);
        restart_btn.setTag(R.id.detailed_object, details);

        if (details instanceof TvRecording && ((TvRecording) details).isTask()) {
            restart_btn.setEnabled(false);
            return restart_btn;
        }

        boolean restartEnabled = details instanceof TvProgram && ((TvProgram) details).isRestartEnabled();
        if(pbo != null && isTechnicallyPlayable(pbo) && restartEnabled){
            restart_btn.setEnabled(true);
            restart_btn.setTag(R.id.playback_position, 0);
            restart_btn.setTag(R.id.playback_object, pbo);
            restart_btn.setOnClickListener(this);
        } else {
            restart_btn.setEnabled(false);
        }
        return restart_btn;
    }

    /**
     * Enabled only when a trailer exists and is playable. The platform check is made against the
     * main playable, not the trailer.
     */
    private ImageButton getTrailerButton(Playable pbo, Playable trailerPbo) {
        ImageButton trailer_btn = new DisappearingButton(mContext);
        trailer_btn.setId(R.id.details_trailer_btn);
        trailer_btn.setBackgroundResource(R.drawable.trailer_btn);
        trailer_btn.setTag(R.id.detailed_object, pbo);

        if (pbo instanceof TvRecording && ((TvRecording) pbo).isTask()) {
            trailer_btn.setEnabled(false);
            return trailer_btn;
        }

        if(trailerPbo != null && isTechnicallyPlayable(trailerPbo) && !mInfoProvider.isPlaybackPlatformDenied(pbo)){
            trailer_btn.setEnabled(true);
            trailer_btn.setTag(R.id.playback_position, 0);
            trailer_btn.setTag(R.id.playback_object, trailerPbo);
            trailer_btn.setOnClickListener(this);
        } else {
            trailer_btn.setEnabled(false);
        }
        return trailer_btn;
    }

    /**
     * The anonymous subclass hides the toggle whenever it is disabled. Only recordable programs
     * get a status; if previewDialog is null, setRecordButtonStatus does nothing and the toggle
     * keeps its defaults. The checked listener is attached last, so a setChecked(false) inside
     * setRecordButtonStatus cannot trigger onCheckedChanged on this new button.
     */
    private ToggleButton getRecordButton(VideoDetails details, TvProgram program) {
        ToggleButton record_btn = new ToggleButton(mContext) {
            @Override
            public void setEnabled(boolean enabled) {
                setVisibility(enabled ? VISIBLE : GONE);
                super.setEnabled(enabled);
            }
        };
        record_btn.setId(R.id.details_record_btn);
        record_btn.setBackgroundResource(R.drawable.rec_btn);
        record_btn.setTag(R.id.detailed_object, details);
        record_btn.setTextOn("");
        record_btn.setTextOff("");

        if (recordingsDataManager != null && recordingsDataManager.isRecordable(program)) {
            setRecordButtonStatus(record_btn, program);
        } else {
            record_btn.setEnabled(false);
        }

        record_btn.setOnCheckedChangeListener(this);
        return record_btn;
    }

    /**
     * Any playback-type button reads its playable and start position from tags, where a missing
     * position means -1. It then starts playback through MainActivity and dismisses the popup. A
     * DVR row is selected only if it is not already active. Any other id dismisses the popup.
     */
    @Override
    public void onClick(View v) {
        int nID = v.getId();
        switch (nID)
        {
            case R.id.details_all_episodes_btn:
                CommonInfo series = (CommonInfo) v.getTag();
                CommonInfo tna = (CommonInfo) v.getTag(R.id.detailed_object);
                morph(series, tna);
                break;

            case R.id.details_play_btn:
            case R.id.details_resume_btn:
            case R.id.details_rent_btn:
            case R.id.details_restart_btn:
            case R.id.details_trailer_btn:

                Playable pbo = (Playable) v.getTag(R.id.playback_object);
                Integer positionToStartPlayback = (Integer) v.getTag(R.id.playback_position);
                if (positionToStartPlayback == null) positionToStartPlayback = -1;

                ((MainActivity) mContext.getBaseContext()).startPlaybackOf(pbo, false, positionToStartPlayback);
                dismiss();
                break;

            case R.id.details_record_dst:
                if (!v.isActivated()) selectDvr(v);
                break;

            default:
                dismiss();
                break;
        }
    }

    /**
     * Expects a row from live_tv_preview_dvr_list, with a LinearLayout parent and rec_dest and
     * detailed_object tags as built in scheduleForRecording.
     */
    private void selectDvr(View v) {
        // The record type buttons depend on the selected DVR, so refresh
        // them when the DVR selection changes.
        LinearLayout parent = (LinearLayout) v.getParent();
        parent.setActivated(false);
        // Deactivates every sibling so exactly one row stays activated.
        for (int i = 0, e = parent.getChildCount(); i < e; i++) {
            parent.getChildAt(i).setActivated(false);
        }
        v.setActivated(true);
        Dvr dvr = (Dvr) v.getTag(R.id.rec_dest);
        ItvTvAssetObject asset = (ItvTvAssetObject) v.getTag(R.id.detailed_object);
        setRecordTypeButtonStates(asset, dvr);
    }

    /**
     * Checking the toggle opens page 2 if the program already has any schedule, or page 1 to
     * create one; unchecking returns to page 0. The final status refresh never unchecks in the
     * checked case, because pages 1 and 2 are not page 0. The tag must be an ItvTvAssetObject.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ItvTvAssetObject details = (ItvTvAssetObject) buttonView.getTag(R.id.detailed_object);
        if(isChecked){
            if (recordingsDataManager.getScheduledState(details) != Task.UNSCHEDULED) {
                deleteScheduleForRecording(details);
            } else {
                scheduleForRecording(details);
            }
        }else{
            ((ViewFlipper) previewDialog.findViewById(R.id.popup_switcher)).setDisplayedChild(0);
        }

        setRecordButtonStatus(details);
    }

    /**
     * Handles taps in the schedules list, reading the task and program tags set by the adapter. An
     * enabled task opens confirmation page 3, where yes runs UnRecord and no returns to the list.
     * A disabled task is enabled at once through Record.
     */
    private class ButtonOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            final ExtendedRecTask task = (ExtendedRecTask) v.getTag(R.id.recording_task);
            final TvProgram details = (TvProgram) v.getTag(R.id.detailed_object);

            previewDialog.findViewById(R.id.preview_error).setVisibility(View.INVISIBLE);

            if(task.isEnabled()) {
                ((ViewFlipper) previewDialog.findViewById(R.id.popup_switcher)).setDisplayedChild(3);
                previewDialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        previewDialog.findViewById(R.id.preview_content).setVisibility(View.INVISIBLE);
                        previewDialog.findViewById(R.id.preview_progress).setVisibility(View.VISIBLE);
                        new UnRecord(task).exec(new TvProgram[]{details});
                    }
                });
                previewDialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ViewFlipper) previewDialog.findViewById(R.id.popup_switcher)).setDisplayedChild(2);
                    }
                });
            } else {
                previewDialog.findViewById(R.id.preview_content).setVisibility(View.INVISIBLE);
                previewDialog.findViewById(R.id.preview_progress).setVisibility(View.VISIBLE);
                new Record(task).exec(new TvProgram[]{details});
            }
        }
    }

    /**
     * ImageButton that becomes GONE whenever it is disabled, so unavailable actions leave no gap
     * in the button row.
     */
    private static class DisappearingButton extends ImageButton {
        public DisappearingButton(Context context) {
            super(context);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            setVisibility(enabled ? VISIBLE : GONE);
        }
    }
}
