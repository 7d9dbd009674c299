/*
 * Feeds an expandable list of recordings in which each group is either a standalone item (a group
 * with no children) or a folder whose children are tasks or recorded assets. Group and child rows
 * share the recordings_item layout. A status-to-drawable mapping picks each item's tree connector
 * image, and one shared date formatter builds the "date at time" subtitles. The listener passed in
 * is attached to buttons and tree icons, which carry their item or group position as tags. New
 * data is swapped in through changeListsAndNotifyDataSet, which moves the swap onto the main
 * thread when it is called from another thread.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.UIRecItem;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.remotescheduler.ExtendedRecAsset;
import com.vallenex.android.remotescheduler.ExtendedRecTask;
import com.vallenex.android.utils.UIUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RecordingsAdapter extends BaseExpandableListAdapter{
    
    private final Context ctx;
    private ArrayList<UIRecItem> groups;
    /**
     * Indexed in parallel with groups; a group index past its end counts as having no children,
     * and an empty inner list also makes the group a standalone item.
     */
    private ArrayList<ArrayList<UIRecItem>> children;
    /**
     * Reused for every date string: getDateString applies a pattern before each format, so between
     * calls it holds whatever pattern was applied last.
     */
    private SimpleDateFormat mDateFormatter;
    /**
     * One Date reused as the formatting target; getDateString resets its time on each call.
     */
    private final Date mDateInstance;
    private final LayoutInflater inflater;
    private final View.OnClickListener listener;
    /**
     * Filled in the constructor: datePattern is the current-year pattern with a weekday prefix,
     * and dateYearPattern is used for items from another year.
     */
    private String datePattern = "";
    private String dateYearPattern = "";
    private int titleColor = Color.WHITE;
    private int contentColor = Color.WHITE;
    /**
     * Last group view bound. It is only used to post list swaps and notifyDataSetChanged to its thread.
     */
    private View groupView;
    
    public RecordingsAdapter(Context context, ArrayList<UIRecItem> groups, ArrayList<ArrayList<UIRecItem>> children, View.OnClickListener listener, BrandingDataManager dataManager) {
        this.ctx = context;
        this.groups = groups;
        this.children = children;
        this.listener = listener;
        inflater = LayoutInflater.from(context);

        mDateFormatter = UIUtils.createOtherYearDateFormat();
        dateYearPattern = UIUtils.getOtherYearDatePattern();
        datePattern = UIUtils.getCurrentYearDatePattern();
        datePattern = "EEE, " + datePattern;
        // Replaces the formatter assigned above with a time-instance formatter, which
        // getDateString then uses as a reusable SimpleDateFormat by applying its own patterns.
        mDateFormatter = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT);
        mDateInstance = new Date();

        titleColor = dataManager.getRecordingsTitleTextColor();
        contentColor = dataManager.getContentTextColor();
    }
    
    /**
     * Each state holds three drawables: the connector for a middle child, the connector for the
     * last child, and the icon for a standalone item. The constructor takes them in the order
     * middle, end, single, so each constant lists them in that order.
     */
    enum RecordingStates {
        DONE(R.drawable.cell_tree_done , R.drawable.cell_end_tree_done , R.drawable.cell_done),
        RECORDING(R.drawable.cell_tree_recording , R.drawable.cell_end_tree_recording , R.drawable.cell_recording),
        SCHEDULED(R.drawable.cell_tree_scheduled , R.drawable.cell_end_tree_scheduled , R.drawable.cell_scheduled),
        DISABLED(R.drawable.cell_tree_disabled , R.drawable.cell_end_tree_disabled , R.drawable.cell_disabled),
        WARNING(R.drawable.cell_tree_warning , R.drawable.cell_end_tree_warning , R.drawable.cell_warning),
        DEFAULT(R.drawable.cell_empty , R.drawable.cell_empty , R.drawable.cell_empty);
        public int getSingleResource() {
            return singleResource;
        }

        public int getMiddleResource() {
            return middleResource;
        }

        public int getEndResource() {
            return endResource;
        }

        final int middleResource, endResource, singleResource;
        RecordingStates( int middle , int end   , int single){
            middleResource = middle;
            endResource = end;
            singleResource = single;
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // All ids are 0 and hasStableIds returns false, so the list cannot use ids to track rows
        // across data changes.
        return 0;
    }

    
    @Override
    public int getGroupCount() {
        return groups.size();
    }

    
    @Override
    public int getChildrenCount(int groupPosition) {
        // With 3 groups but only 2 child lists, group 2 reports 0 children and is drawn as a
        // standalone item.
        return groupPosition >= (children.size()) ? 0 : children.get(groupPosition).size();
    }

    
    @Override
    public UIRecItem getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    
    @Override
    public UIRecItem getChild(int groupPosition, int childPosition) {
        // Returns null in that same case; inside an existing inner list an out-of-range
        // childPosition still throws IndexOutOfBoundsException.
        return groupPosition >= (children.size()) ? null : children.get(groupPosition).get(childPosition);
    }

    
    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    
    @Override
    public boolean hasStableIds() {
        return false;
    }

    
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = null;
        // A group with no children is a standalone recording and is drawn like a child row; any
        // other group is a folder header.
        boolean isMasterTask = getChildrenCount(groupPosition) == 0;
        if (convertView == null) {
            v = inflater.inflate(R.layout.recordings_item, parent, false);
        } else {
            v = convertView;
        }
        // Remembered so changeListsAndNotifyDataSet can post the swap through this view.
        groupView = v;

        // The view id tells click handlers whether a row is a standalone item or a folder header.
        v.setId(isMasterTask ? R.id.item_id : R.id.group_id);
        ImageView imageView = (ImageView) v.findViewById(R.id.recordings_item_tree);
        TextView title = (TextView) v.findViewById(R.id.recordings_item_title);
        TextView header = (TextView) v.findViewById(R.id.recordings_item_date_subtitle);
        TextView channel = (TextView) v.findViewById(R.id.recordings_item_channel);
        TextView devStatus = (TextView) v.findViewById(R.id.recordings_item_device_status);
        ImageView devImage = (ImageView) v.findViewById(R.id.recordings_item_device);
        ImageView btn = (ImageView) v.findViewById(R.id.recordings_item_management_btn);
        LinearLayout ll = (LinearLayout) v.findViewById(R.id.device_layout);
        
        title.setTextColor(titleColor);
        header.setTextColor(contentColor);
        channel.setTextColor(contentColor);
        devStatus.setTextColor(contentColor);

        RecordingStates states;
        UIRecItem recItem = getGroup(groupPosition);
        // A selector built from translucent black and white is applied to every group row on each
        // bind.
        Drawable drawable = AppUtils.makeSelector(ctx, Color.argb(100, 0, 0, 0), Color.WHITE);
        ViewCompat.setBackground(v, drawable);
        if(isMasterTask){
            states = getRecordingState(recItem);

            btn.setVisibility(View.VISIBLE);
            if(recItem.isRestricted())
            {
                title.setText(R.string.restricted);
            }
            else{
                String text = recItem.getTitle();
                if(text != null)
                    title.setText(text);
                else
                    title.setText(R.string.no_title);
            }

            // At API level 4 or above the device line is hidden; below that, the device name is
            // shown with a network-DVR or scheduled icon.
            if(ItvEdgeManager.getApiLevel() >= 4)
                ll.setVisibility(View.GONE);
            else {
                ll.setVisibility(View.VISIBLE);
                devStatus.setVisibility(View.VISIBLE);
                devImage.setVisibility(View.VISIBLE);
                setDeviceName(devStatus, recItem);
                if(recItem.isNetworkDVR())
                    devImage.setImageResource(R.drawable.device_ndvr);
                else
                    devImage.setImageResource(R.drawable.device_scheduled);
            }

            // Enabled items show a delete button, disabled ones an add button.
            if(recItem.isEnabled())
                btn.setImageResource(R.drawable.cell_delete);
            else
                btn.setImageResource(R.drawable.cell_add);

            imageView.setImageResource(states.getSingleResource());


            header.setText(getDateString(recItem));

            TvChannel chanelItem = recItem.getChannel();
            // A missing or restricted channel leaves the channel line empty.
            if (chanelItem != null && !chanelItem.isRestricted()) {
                channel.setText(chanelItem.getTitle());
            } else {
                channel.setText("");
            }
        }
        else
        {
            if(isExpanded)
                imageView.setImageResource(R.drawable.cell_group_expanded);
            else
                imageView.setImageResource(R.drawable.cell_group_collapsed);

            // The folder subtitle is picked from the last child: an asset gives the last-recorded
            // label and a task the last-scheduled label, each followed by the group item's own
            // date.
            ArrayList<UIRecItem> c = children.get(groupPosition);
            UIRecItem first = c.get(c.size()-1);
            if(first instanceof ExtendedRecAsset) {
                header.setText(R.string.last_recorded_on);
                channel.setText(getDateString(recItem));
            } else if(first instanceof ExtendedRecTask) {
                header.setText(R.string.last_scheduled_on);
                channel.setText(getDateString(recItem));
            }
            btn.setVisibility(View.GONE);
            devStatus.setVisibility(View.GONE);
            devImage.setVisibility(View.GONE);

            if(recItem.isRestricted())
            {
                title.setText(R.string.restricted);
            }
            else{
                String text = recItem.getTitle();
                if(text != null)
                    title.setText(text);
                else
                    title.setText(R.string.no_title);
            }
        }

                                       
    
        // The tree icon carries the group position and the button carries the item, so one
        // listener can serve both by reading the tag of the view that was clicked.
        imageView.setTag(groupPosition);
        btn.setTag(recItem);
        imageView.setOnClickListener(this.listener);
        btn.setOnClickListener(this.listener);
        // Folder rows carry a null tag, and only standalone rows carry their item.
        v.setTag(isMasterTask ? recItem : null);
        return v;
    }

    private String getDateString(UIRecItem recItem){
        // The year of the item's start is compared with the current year: a start in this year
        // uses datePattern, one in another year uses dateYearPattern, and either is followed by
        // the localized "at" word and the time from getTimePattern.
        String at = ctx.getString(R.string.at);
        String date = datePattern;
        long startTime = recItem.getStartDateTime();
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(startTime);
        int otherYear = calendar.get(Calendar.YEAR);
        if(year != otherYear)
            date = dateYearPattern;
        // The same formatter is switched from the date pattern to the time pattern within this
        // call, so each pattern must be applied just before its format.
        mDateInstance.setTime(startTime);
        mDateFormatter.applyPattern(date);
        date = mDateFormatter.format(mDateInstance);
        mDateFormatter.applyPattern(getTimePattern(ctx));
        date = date + " " + at + " " + mDateFormatter.format(mDateInstance);

        return date;
    }

    private void setDeviceName(TextView tv, UIRecItem item){
        String text = item.getDeviceName();
        if (text == null)
            text = ctx.getString(R.string.rec_schedule_on_unknown);

        // The device name "Network DVR" is replaced by its localized resource; other names are
        // shown as they are.
        if ("Network DVR".equals(text)) {
            text = ctx.getString(R.string.network_dvr);
        }

        tv.setText(text);
    }

    /**
     * Swaps in new lists. Off the main thread, the swap and notification are posted through the
     * last group view. If no group has been bound yet, they are posted to the main looper.
     */
    public void changeListsAndNotifyDataSet(final ArrayList<UIRecItem> groups, final ArrayList<ArrayList<UIRecItem>> children)
    {
        // Main-thread callers swap and notify at once. Any other thread, including one with no
        // looper, takes the posted path.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            this.groups = groups;
            this.children = children;
            notifyDataSetChanged();
        } else {
            // The lists are assigned inside the Runnable rather than before posting, so the swap
            // and notifyDataSetChanged run together in the same task.
            Runnable swap = new Runnable() {
                @Override
                public void run() {
                    RecordingsAdapter.this.groups = groups;
                    RecordingsAdapter.this.children = children;
                    notifyDataSetChanged();
                }
            };
            if (groupView != null) {
                groupView.post(swap);
            } else {
                new Handler(Looper.getMainLooper()).post(swap);
            }
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        View v = null;

        RecordingStates states;
        if (convertView == null) {
            v = inflater.inflate(R.layout.recordings_item, parent, false);            
        } else {
            v = convertView;
        }

        // Child rows always use item_id, replacing a group_id that a recycled folder-header view
        // may carry.
        v.setId(R.id.item_id);

        ImageView imageView = (ImageView) v.findViewById(R.id.recordings_item_tree);
        TextView title = (TextView) v.findViewById(R.id.recordings_item_title);
        TextView header = (TextView) v.findViewById(R.id.recordings_item_date_subtitle);
        TextView channel = (TextView) v.findViewById(R.id.recordings_item_channel);
        TextView devStatus = (TextView) v.findViewById(R.id.recordings_item_device_status);
        ImageView devImage = (ImageView) v.findViewById(R.id.recordings_item_device);
        ImageView btn = (ImageView) v.findViewById(R.id.recordings_item_management_btn);
        LinearLayout ll = (LinearLayout) v.findViewById(R.id.device_layout);
        
        // Child titles use the content colour, while group rows use the recordings title colour.
        title.setTextColor(contentColor);
        header.setTextColor(contentColor);
        channel.setTextColor(contentColor);
        devStatus.setTextColor(contentColor);

        UIRecItem recItem = getChild(groupPosition, childPosition);
        states = getRecordingState(recItem);
        // Computed from the child count rather than the isLastChild argument; the last child gets
        // the end connector and the others the middle one.
        boolean isLast = (childPosition == getChildrenCount(groupPosition) -1) ?  true : false;
        if (isLast) {
            imageView.setImageResource(states.getEndResource());
        } else {
            imageView.setImageResource(states.getMiddleResource());
        }

        if(recItem.isEnabled())
            btn.setImageResource(R.drawable.cell_delete);
        else
            btn.setImageResource(R.drawable.cell_add);

        // Made visible again because a recycled folder-header view may have hidden it.
        btn.setVisibility(View.VISIBLE);
        if(recItem.isRestricted())
        {
            title.setText(R.string.restricted);
        }
        else{
            String text = recItem.getTitle();
            if(text != null)
                title.setText(text);
            else
                title.setText(R.string.no_title);
        }

        if(ItvEdgeManager.getApiLevel() >= 4)
            ll.setVisibility(View.GONE);
        else {
            ll.setVisibility(View.VISIBLE);
            setDeviceName(devStatus, recItem);
            if(recItem.isNetworkDVR())
                devImage.setImageResource(R.drawable.device_ndvr);
            else
                devImage.setImageResource(R.drawable.device_scheduled);
        }

        header.setText(getDateString(recItem));

        TvChannel chanelItem = recItem.getChannel();
        if (chanelItem != null && !chanelItem.isRestricted()) {
            channel.setText(chanelItem.getTitle());
        } else {
            channel.setText("");
        }
                                       
    
        btn.setTag(recItem);
        btn.setOnClickListener(this.listener);
        // Child rows always carry their item as the view tag.
        v.setTag(recItem);
        return v;
    }
    
    /**
     * Tasks map pending, recording and disabled statuses directly, and invalid gives WARNING. Any
     * other status gives DISABLED when the item is not enabled, otherwise WARNING. For example, a
     * task with TASK_RECORDING gives RECORDING, and a disabled task with an unlisted status gives
     * DISABLED.
     */
    private RecordingStates getRecordingState(UIRecItem recItem){
        if(recItem instanceof ExtendedRecTask){
            if(ScheduleStatus.TASK_PENDING == recItem.getStatus())
                return RecordingStates.SCHEDULED;
            else if(ScheduleStatus.TASK_RECORDING == recItem.getStatus()) {
                return RecordingStates.RECORDING;
            } else if(ScheduleStatus.TASK_DISABLED == recItem.getStatus()) {
                return RecordingStates.DISABLED;
            }
            else if(ScheduleStatus.INVALID == recItem.getStatus()) {
                return RecordingStates.WARNING;
            }
            else if(!recItem.isEnabled()){
                return RecordingStates.DISABLED;
            }
            else
                return RecordingStates.WARNING;
        }
        else if(recItem instanceof ExtendedRecAsset){                     
            // Writable, full and ingested assets all count as DONE, and failed and invalid give
            // WARNING; any other status falls back to DISABLED or WARNING by the enabled flag.
            if(ScheduleStatus.ASSET_WRITABLE == recItem.getStatus())
                return RecordingStates.DONE;
            else if (ScheduleStatus.ASSET_FULL == recItem.getStatus()) {
                return RecordingStates.DONE;
            } else if (ScheduleStatus.ASSET_INGESTED == recItem.getStatus()) {
                return RecordingStates.DONE;
            } else if (ScheduleStatus.ASSET_FAILED == recItem.getStatus()) {
                return RecordingStates.WARNING;

            } else if(ScheduleStatus.INVALID == recItem.getStatus()) {
                return RecordingStates.WARNING;
            }
            else if(!recItem.isEnabled())
                return RecordingStates.DISABLED;
            else
                return RecordingStates.WARNING;
        }
        
        // neither a task nor an asset
        return RecordingStates.DEFAULT;
    }

    private String getTimePattern(Context context) {
        // In 24-hour mode the pattern is fixed to hours and minutes; otherwise the default
        // locale's short time pattern is used.
        final boolean is24 = android.text.format.DateFormat.is24HourFormat(context);
        String myPattern = "";
        if(is24)
            myPattern = "HH:mm";//force not displaying seconds
        else
            myPattern = ((SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.SHORT)).toPattern();

        return myPattern;
    }
}
