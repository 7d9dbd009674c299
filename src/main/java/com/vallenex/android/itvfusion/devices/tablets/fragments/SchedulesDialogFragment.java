/*
 * Builds a dialog that either schedules a TV program for recording or lists and manages its
 * existing schedules, switching between the children of one ViewFlipper. onCreateView asks the
 * recordings manager for the program's scheduled state. It shows the destination chooser (child 1)
 * for an unscheduled program and the schedule list (child 2) otherwise. Picking a DVR and a record
 * type runs the background Record task, sometimes after a quota warning (child 4); list rows
 * either re-enable a schedule or, after a confirmation (child 3), cancel it with UnRecord. Child 0
 * is shown while a task runs, and each task ends by rebuilding a screen for the program.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;

import com.vallenex.android.ItvSession;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.tablets.adapters.RecSchedulesAdapter;
import com.vallenex.android.remotescheduler.Dvr;
import com.vallenex.android.remotescheduler.ExtendedRecTask;
import com.vallenex.android.remotescheduler.RecTask;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;

public class SchedulesDialogFragment extends DialogFragment implements View.OnClickListener
{
    public static final String TAG = "SchedulesDialogFragment";
    /**
     * Shown as the name of the whole-home DVR destination row.
     */
    public static final String WHDVR = "WHDVR";
    /**
     * Argument key under which newInstance stores the program and onCreateView reads it back.
     */
    public static final String PARENT_OBJECT = "parent_object";
    
    private ViewFlipper recordingView;
    private TvProgram parentObject;
    private RecordingsDataManager recordingsDataManager;
    private SessionDataManager sessionDataManager;
    
    /**
     * Handles the quota-warning buttons wired up in executeSchedule. Continue rebuilds the Record
     * task from the tags executeSchedule left on that button, and treats the request as a series
     * only when the stored task equals SERIES_RECORDING.
     */
    private final View.OnClickListener quotaWarningButtonsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

            case R.id.btn_quota_warning_increase_quota:
                // Skipped when the fragment is detached, since getActivity is then null.
                if ( getActivity() != null ) {
                    AppUtils.goToExternalUrl(getActivity(), getActivity().getString(R.string.ndvr_increase_quota_linkout), getActivity());
                }
                
                break;
            case R.id.btn_quota_warning_cancel_schedule:
            	// no recording should be scheduled
            	dismiss();
            	break;
            case R.id.btn_quota_warning_continue:
            	// continue with the scheduling
            	setDisplayedChild(0);

        		new Record((Dvr) v.getTag(R.id.main_content_dvr), 
        				v.getTag(R.id.recording_task).equals(Task.SERIES_RECORDING)).exec((TvProgram )v.getTag(R.id.epg_program_position));
            	break;
            default:
                break;
            }
        }

    };
    
    /**
     * The program travels as a parcelable argument, so it is restored with the fragment;
     * onCreateView casts it back to TvProgram, so the object passed must be one.
     */
    public static SchedulesDialogFragment newInstance(final CommonInfo parentObject) {

		SchedulesDialogFragment schedulesDialogFragment = new SchedulesDialogFragment();

		Bundle args = new Bundle();
		args.putParcelable(PARENT_OBJECT, parentObject);
		schedulesDialogFragment.setArguments(args);

		return schedulesDialogFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		parentObject = (TvProgram) getArguments().getParcelable(PARENT_OBJECT);
		Task recordTaskStatus = Task.UNSCHEDULED;
		// Any failure getting the session managers or the scheduled state stops view creation by
		// returning null, so no flipper is built.
		try {
			recordingsDataManager = ItvSession.getInstance().getRecordings();
			sessionDataManager = ItvSession.getInstance().getSessionData();
		    recordTaskStatus = recordingsDataManager.getScheduledState(parentObject);
		} catch (Exception e) {
			 ItvLog.w(TAG, e.toString());
			 return null;
		}
        recordingView = (ViewFlipper) LayoutInflater.from(getActivity()).inflate(R.layout.m10_popup_switcher, container, false);
        recordingView.setTag(parentObject);
        
	    // Every scheduled state, conflicting and disabled ones included, opens the schedule list;
	    // only UNSCHEDULED opens the destination chooser, and any other state leaves the flipper
	    // on its first child.
	    switch (recordTaskStatus) {
        case CONFLICTING_RECORDING:
        case SERIES_RECORDING:
        case SERIES_RECORDING_DISABLED:
        case SINGLE_RECORDING:
        case SINGLE_RECORDING_DISABLED:
            deleteScheduleForRecording((VideoDetails) parentObject);
            break;
        case UNSCHEDULED:
        	scheduleForRecording((VideoDetails) parentObject);
            break;
        default:
            break;	   
	    }
	    return recordingView;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // The title bar is removed here because requestFeature must be called before the dialog's
	    // content is set.
	    Dialog dialog  = super.onCreateDialog(savedInstanceState);
	    if (dialog != null && dialog.getWindow() != null) {
		    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
	    return dialog;
	}
	
    /**
     * Builds child 1: the prompt, the single and series buttons and the destination list, then
     * preselects a destination. Returns early if onCreateView did not get the view or the manager.
     */
    private void scheduleForRecording(VideoDetails detailedObject) {
        if ( recordingView == null || recordingsDataManager == null ) {
            return;
        }

        ItvTvAssetObject tvObject = (ItvTvAssetObject) detailedObject;
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        Button singleRecBtn = (Button) recordingView.findViewById(R.id.live_tv_preview_single_rec);
        Button seriesRecBtn = (Button) recordingView.findViewById(R.id.live_tv_preview_series_rec);

        TextView selectRecDstText = (TextView) recordingView.findViewById(R.id.live_tv_preview_text_tv);

        ArrayList<Dvr> allDvrs = recordingsDataManager.getAllDVRsForProgram(tvObject);
        boolean WHDVRExists = recordingsDataManager.hasWHDVR();

        // The prompt is hidden when exactly one DVR can record the program, since there is nothing
        // to pick; with a whole-home DVR a fixed message replaces the picker prompt.
        if ( WHDVRExists ) {
        	// WHDVR is supported
			selectRecDstText.setVisibility(View.VISIBLE);
			selectRecDstText.setText(R.string.whdvr_present);
        } else if ( allDvrs.size() == 1 ) {
            selectRecDstText.setVisibility(View.INVISIBLE);
        } else {
            selectRecDstText.setVisibility(View.VISIBLE);
            selectRecDstText.setText(R.string.select_recording_destination);
        }

        // Keep detailed object, in order to readjust the status of the buttons
        singleRecBtn.setTag(R.id.detailed_object, detailedObject);
        seriesRecBtn.setTag(R.id.detailed_object, detailedObject);

        // Only a program with a non-empty series id gets a series listener; otherwise the series
        // button is disabled.
        if ( !tvObject.getSeriesId().equals("") ) {
            seriesRecBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executeSchedule((Dvr) v.getTag(R.id.rec_dest), Task.SERIES_RECORDING, (TvProgram) v.getTag(R.id.detailed_object), getActivity());
                }
            });
        } else {
            seriesRecBtn.setEnabled(false);
        }

        singleRecBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	executeSchedule((Dvr) v.getTag(R.id.rec_dest), Task.SINGLE_RECORDING, (TvProgram) v.getTag(R.id.detailed_object), getActivity());
            }
        });
        
        // Emptied first because the chooser is rebuilt after a failed Record and after every
        // UnRecord.
        LinearLayout layout = (LinearLayout) recordingView.findViewById(R.id.live_tv_preview_dvr_list);
        layout.removeAllViews();

        // With a whole-home DVR the DVR list is hidden and the overlay is the only destination.
        // The two-argument inflate attaches dvr_item to the overlay and returns the overlay
        // itself, so the lookups, tag and activation below act on the overlay.
        if (WHDVRExists) {
            RelativeLayout parent = (RelativeLayout)recordingView.findViewById(R.id.live_tv_preview_whdvr_overlay);
            View whdvrDst = inflater.inflate(R.layout.dvr_item, parent);
            ImageView dvrIcon = (ImageView) whdvrDst.findViewById(R.id.dvr_item_icon);
            dvrIcon.setImageResource(R.drawable.icon_whdvr);

            TextView dvrName = (TextView) whdvrDst.findViewById(R.id.dvr_item_name);
            dvrName.setText(WHDVR);
            ((RelativeLayout)parent).setVisibility(View.VISIBLE);
            ((View)layout.getParent()).setVisibility(View.GONE);
            whdvrDst.setTag(Dvr.WHDVR);
            whdvrDst.setActivated(true);
            setRecordTypeButtonStates(tvObject, Dvr.WHDVR);
        } else {
            // Otherwise one row is built per DVR in the order allDvrs has after this helper call,
            // and the helper's returned id picks the row to preselect.
            String autoSelectedDVRId = AppUtils.autoSelectDvrAndSortDvrs(getActivity(), recordingsDataManager, allDvrs);

            for (Dvr dvr : allDvrs ) {
                LinearLayout dvrItem = (LinearLayout) inflater.inflate(R.layout.dvr_item, layout, false);
                dvrItem.setId(R.id.details_record_dst);
                dvrItem.setTag(R.id.rec_dest, dvr);
                dvrItem.setTag(R.id.detailed_object, detailedObject);
                
                // Only running DVRs get a click listener; for stopped ones the row and each of its
                // children are disabled.
                if (dvr.isRunning()) {
                    dvrItem.setOnClickListener(this);
                } else {
                    dvrItem.setEnabled(false);
                    for (int index = 0; index < dvrItem.getChildCount(); index++) {
                        dvrItem.getChildAt(index).setEnabled(false);
                    }

                }

                if (dvr.isNDVR()) {
                    ((ImageView) dvrItem.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_ndvr);
                } else {
                    ((ImageView) dvrItem.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_dvr);
                }

                String dvrName = dvr.getName();
                TextView dvrItemName = (TextView) dvrItem.findViewById(R.id.dvr_item_name);
                // Only this exact name is replaced by the localized string; other names are shown
                // as given.
                if ( "Network DVR".equals(dvrName) ) {
                	dvrItemName.setText(getActivity().getString(R.string.network_dvr));
                } else {
                	dvrItemName.setText(dvrName);
                }

                if (recordingsDataManager.hasWHDVR()) {
                    View whdvrDst = recordingView.findViewById(R.id.live_tv_preview_whdvr_overlay);
                    whdvrDst.setVisibility(View.VISIBLE);
                }

                layout.addView(dvrItem);

                // The row whose device id matches the preselected id is activated and becomes the
                // buttons' destination; if no row matches, none is activated here.
                if ( dvr.getRSDeviceId().equals(autoSelectedDVRId) ) {
                    setRecordTypeButtonStates(tvObject, dvr);
                    selectDvr(dvrItem);
                }
            }
        }
        setDisplayedChild(1);
    }
    /**
     * Stores the destination on both record buttons under rec_dest, where their click listeners
     * read it. Single recording needs only a destination, series also needs a non-empty series id,
     * and a null destination disables both.
     */
    private void setRecordTypeButtonStates(final ItvTvAssetObject tvObject, Dvr dvrDst) {
        if ( recordingView == null ) return;
        boolean enable = dvrDst != null;
        boolean isSeries = !tvObject.getSeriesId().equals("");

        // to retrieve data for each dvr, when needed
        recordingView.findViewById(R.id.live_tv_preview_single_rec).setTag(R.id.rec_dest, dvrDst);
        recordingView.findViewById(R.id.live_tv_preview_series_rec).setTag(R.id.rec_dest, dvrDst);
        recordingView.findViewById(R.id.live_tv_preview_single_rec).setEnabled(enable);
        recordingView.findViewById(R.id.live_tv_preview_series_rec).setEnabled(enable && isSeries);
    }
    /**
     * Makes dvrItem the only activated row of its list, then points the record buttons at that
     * row's DVR and program.
     */
    private void selectDvr(View dvrItem) {
        LinearLayout parent =  ((LinearLayout) dvrItem.getParent());
        parent.setActivated(false);
        for (int index = 0; index < parent.getChildCount(); index++) {
            parent.getChildAt(index).setActivated(false);
        }
        dvrItem.setActivated(true);
        Dvr rs = (Dvr) dvrItem.getTag(R.id.rec_dest);
        ItvTvAssetObject processedObject = (ItvTvAssetObject) dvrItem.getTag(R.id.detailed_object);
        setRecordTypeButtonStates(processedObject, rs);
    }
    
    /**
     * Background task with two modes: the Dvr constructor schedules a new single or series
     * recording, the RecTask constructor re-enables an existing schedule. mEnableTask picks which
     * manager call doInBackground makes.
     */
    private class Record extends ParallelTask<TvProgram, Void, TvProgram> {
        private Dvr mDvr;
        private RecTask mTask;
        private boolean mSeriesRec;
        private final boolean mEnableTask;

        /**
         * Set by doInBackground on failure, read in onPostExecute and reset before each run.
         */
        private RemoteSchedulerException recordingException;

        public Record(final Dvr dvr, final boolean seriesRec) {
            mDvr = dvr;
            mSeriesRec = seriesRec;
            mEnableTask = false;
        }

        public Record(final RecTask task) {
            mTask = task;
            mEnableTask = true;
        }

        @Override
        protected void onPreExecute() {
            recordingException = null;
            // re-enabling an existing task has no destination DVR
            if (mDvr != null) {
                // The chosen DVR's id is saved as the last selected one before the request starts.
                AppUtils.setLastSelectedDvr(getActivity(), mDvr.getRSDeviceId());
            }
        }

        @Override
        protected TvProgram doInBackground(TvProgram... params) {
            // A RemoteSchedulerException is kept rather than thrown so onPostExecute, on the UI
            // thread, can report it; the program is returned unchanged either way.
            try {
                if (recordingsDataManager != null) {
                    if (mEnableTask) {
                        recordingsDataManager.enableRecording(mTask);
                    } else {
                        recordingsDataManager.scheduleForRecording(mDvr, (ItvTvAssetObject) params[0], mSeriesRec);
                    }
                }
            } catch (RemoteSchedulerException e) {
                ItvLog.w(TAG, e.toString());
                recordingException = e;
            }

            return params[0];
        }

        @Override
        protected void onPostExecute(TvProgram result) {
            // On failure the chooser is rebuilt for the returned program and the error dialog
            // shown; on success the schedule list is rebuilt for the dialog's own program, unless
            // the view is gone.
            if (recordingException != null) {
                scheduleForRecording((VideoDetails) result);
                showRSError(recordingException);
            }

            // have to rebuild the view
            if ( recordingException == null && recordingView != null ) {
            	deleteScheduleForRecording((VideoDetails) parentObject);
            }

        }
    }
    
    /**
     * Cancels an existing schedule in the background; doInBackground skips the call when the
     * program or the manager is null.
     */
    private class UnRecord extends ParallelTask<TvProgram, Void, TvProgram> {
        private final ExtendedRecTask mTask;

        private ItvTvAssetObject details;
        private RemoteSchedulerException recordingException;

        public UnRecord(final ExtendedRecTask task) {
            mTask = task;
        }

        @Override
        protected void onPreExecute() {
            recordingException = null;
        }

        @Override
        protected TvProgram doInBackground(TvProgram... params) {
            try {
                details = (ItvTvAssetObject) params[0];
                if (details != null && recordingsDataManager != null) {
                    // The whole series is cancelled only for a master task not forced to single;
                    // otherwise only this task.
                    recordingsDataManager.cancelScheduleForRecording(mTask, mTask.isMasterTask() && !mTask.isForcedToSingle());
                }
            } catch (RemoteSchedulerException e) {
                recordingException = e;
                ItvLog.w(TAG, e.toString());
            }

            return params[0];
        }

        @Override
        protected void onPostExecute(TvProgram result) {
            if (recordingException != null) {
                showRSError(recordingException);
            }

            // Whether cancelling failed or not, the dialog returns to the destination chooser for
            // its program.
            if ( recordingView != null ) {
            	scheduleForRecording((VideoDetails) parentObject);
            }
        }
    }
    
    /**
     * Uses the record button found inside recordingView.
     */
    private Task setRecordButtonStatus(TvProgram detailedObject) {
        return setRecordButtonStatus(null, detailedObject);
    }

    /** Set the status of the record button to match the scheduling state of program */
    private Task setRecordButtonStatus(ToggleButton recordButton, TvProgram program) {
        // The plain record background stays for unscheduled or unknown states, or when no program
        // or manager is present. The result is null without a view, manager or program.
        int background = R.drawable.rec_btn;
        Task task = null;

        if (recordingView == null) return task;

        if (recordButton == null) {
            recordButton = (ToggleButton) recordingView.findViewById(R.id.details_record_btn);
        }

        // Text is cleared for every state so the background drawable alone shows the state.
        recordButton.setText("");
        recordButton.setTextOn("");
        recordButton.setTextOff("");

        if (recordingsDataManager != null) {
            if (program != null) {
                task = recordingsDataManager.getScheduledState(program);
                switch (task) {
                case CONFLICTING_RECORDING:
                    background = R.drawable.rec_warning_btn;
                    break;
                case SERIES_RECORDING:
                case SERIES_RECORDING_DISABLED:
                    background = R.drawable.rec_series_btn;
                    break;
                case SINGLE_RECORDING:
                case SINGLE_RECORDING_DISABLED:
                    background = R.drawable.rec_single_btn;
                    break;
                case UNSCHEDULED:
                    // Looks for the flipper under either id; an unscheduled program unchecks the
                    // button only while that flipper shows child 0.
                    View mainContainer = recordingView.findViewById(R.id.popup_switcher);
                    if (!(mainContainer instanceof ViewFlipper)) {
                        mainContainer = recordingView.findViewById(R.id.two_pane_preview_content_flipper);
                    }

                    if (mainContainer instanceof ViewFlipper && ((ViewFlipper) mainContainer).getDisplayedChild() == 0) {
                        recordButton.setChecked(false);
                    }
                    break;
                default:
                    break;
                }

                recordButton.setTag(program);
                // The button stays enabled until the program's end time has passed; one whose end
                // time is a millisecond behind the clock is disabled.
                recordButton.setEnabled(program.getEndDateTime() >= System.currentTimeMillis());
            }
        } else {
            recordButton.setEnabled(false);
        }

        recordButton.setBackgroundResource(background);

        return task;
    }
    /**
     * Shows one generic message for any scheduler failure, and only while the fragment has an
     * activity.
     */
    private void showRSError(RemoteSchedulerException ex) {
        ex.getService().ordinal();
        if (getActivity() != null) {
            AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
            errorDialog.setTitle(R.string.error);
            errorDialog.setMessage(R.string.recording_unhandled_error);
            errorDialog.setPositiveButton(android.R.string.ok, null);
            AlertDialog alert = errorDialog.show();
            alert.setCanceledOnTouchOutside(true);
        }
    }
    
    /**
     * Builds child 2, listing the program's schedules. markScheduled is called before isScheduled
     * is read, and that state picks the list: series states fetch every schedule of the series,
     * others the single ones. Without a manager the adapter gets a null list.
     */
    private void deleteScheduleForRecording(final VideoDetails detailedObject) {
        if (recordingView == null) return;

        ItvTvAssetObject item = (ItvTvAssetObject) detailedObject;

        ArrayList<ExtendedRecTask> currentTasks = null;
        if (recordingsDataManager != null) {
            recordingsDataManager.markScheduled(item);
            Task scheduledState = item.isScheduled();
            if (scheduledState == Task.SERIES_RECORDING || scheduledState == Task.SERIES_RECORDING_DISABLED) {
                currentTasks = recordingsDataManager.getAllSchedulesForSeries(item);
            } else {
                currentTasks = recordingsDataManager.getAllSchedulesForSingle(item);
            }
        }


        RecSchedulesAdapter schedulesAdapter = new RecSchedulesAdapter(getActivity(), R.layout.rec_schedule_item, currentTasks, detailedObject);
        schedulesAdapter.setOnClickListener(new ButtonOnClickListener());

        final ListView sceduledRecordingsList = ((ListView) recordingView.findViewById(R.id.live_tv_preview_schedules_list));
        sceduledRecordingsList.setAdapter(schedulesAdapter);
        setDisplayedChild(2);
    }

    /**
     * Handles DVR row clicks; an already activated row is ignored.
     */
    @Override
    public void onClick(View v) {
        if (!v.isActivated()) {
            selectDvr(v);
        }
    }
    /**
     * Reads the schedule and program from tags on the clicked view. A disabled schedule is
     * re-enabled at once; an enabled one first goes to the confirmation screen, whose yes and no
     * listeners are replaced on each click so they act on the latest task.
     */
    private class ButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            final ExtendedRecTask task = (ExtendedRecTask) v.getTag(R.id.recording_task);
            final TvProgram details = (TvProgram) v.getTag(R.id.detailed_object);

            if (!task.isEnabled()) {
                setDisplayedChild(0);
                new Record(task).exec(details);              
            } else {
                setDisplayedChild(3);
                recordingView.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setDisplayedChild(0);
                        new UnRecord(task).exec(details);
                    }
                });

                recordingView.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setDisplayedChild(2);
                    }
                });
            }
        }
    }
    
    /**
     * Child 0 cannot be closed by an outside touch, so the dialog stays while a Record or UnRecord
     * task runs; every other child can. It needs the dialog to exist, since getDialog is used
     * directly.
     */
    private void setDisplayedChild(int nextChild) {
    	recordingView.setDisplayedChild(nextChild);
    	if ( nextChild == 0 ) {
    		getDialog().setCanceledOnTouchOutside(false);
    	} else {
    		getDialog().setCanceledOnTouchOutside(true);
    	}
    }
    
	/**
	 * Does nothing when no destination was chosen or the view or manager is missing.
	 */
	private void executeSchedule(Dvr rs, Task recordTask, TvProgram detailInfo, Context context) {
		if (recordingView == null || rs == null || recordTask == null || recordingsDataManager == null) {
			return;
		}
        // The warning appears only for a network DVR with no whole-home DVR, once usage reaches
        // the warning percentage: 80 against a warning of 80 warns, 79 records at once.
        if ( recordingsDataManager.getQuotaPercentage() >= sessionDataManager.getQuotaWarningPercent() && 
        		!recordingsDataManager.hasWHDVR() && rs.isNDVR()) {
        	// quota warning
        	setDisplayedChild(4);

			View b = recordingView.findViewById(R.id.btn_quota_warning_increase_quota);
			LinearLayout popupRecQuotaWarningLinearLayout = (LinearLayout) recordingView
					.findViewById(R.id.popup_rec_quota_warning_linear_layout);
			// The increase-quota button shows only when its link string is non-empty; the weight
			// sum drops from 3 to 2 so the other buttons fill the row.
			if (!TextUtils.isEmpty(context.getString(R.string.ndvr_increase_quota_linkout))) {
				b.setVisibility(View.VISIBLE);
				popupRecQuotaWarningLinearLayout.setWeightSum(3);
				b.setOnClickListener(quotaWarningButtonsClickListener);
			} else {
				b.setVisibility(View.GONE);
				popupRecQuotaWarningLinearLayout.setWeightSum(2);
			}

			View cancel = recordingView.findViewById(R.id.btn_quota_warning_cancel_schedule);
			cancel.setOnClickListener(quotaWarningButtonsClickListener);

			b = recordingView.findViewById(R.id.btn_quota_warning_continue);
			b.setOnClickListener(quotaWarningButtonsClickListener);
			// The continue button carries the destination, task and program, which the shared
			// listener reads back.
			b.setTag(R.id.main_content_dvr, rs);
			b.setTag(R.id.recording_task, recordTask);
			b.setTag(R.id.epg_program_position, detailInfo);

        } else {
        	setDisplayedChild(0);
        	// With no warning, recording starts at once behind child 0.
        	new Record(rs, recordTask.equals(Task.SERIES_RECORDING)).exec(detailInfo);
        }
	}
    
}
