/*
 * Feeds an expandable list of recordings, where each entry of groups is a row and children holds,
 * at the same index, the recordings listed under it. A group with no children is drawn as a
 * standalone item with a management button and a device icon. A group with children is drawn as a
 * header whose caption depends on its last child. Both kinds of row inflate one layout, take their
 * tree icon from RecordingStates via getRecordingState, and get dates from getDateString, which
 * reuses one formatter and one Date. Tree and button clicks all go to the listener passed in.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.graphics.Color;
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

public class RecordingsAdapter extends BaseExpandableListAdapter {

    /**
     * Shared by every tree icon and management button; the tree icon's tag is its group position
     * and the button's tag is its UIRecItem.
     */
    private final View.OnClickListener listener;
    /**
     * Indexed like groups; a group whose index is past the end of this list counts as having no
     * children.
     */
    private ArrayList<ArrayList<UIRecItem>> children;
    private ArrayList<UIRecItem> groups;
    private final Context ctx;
    private final LayoutInflater inflater;

    /**
     *
     * @param groups top-level recording items
     * @param children child recording items for each group
     * @param listener click listener for the tree and management buttons
     */
    public RecordingsAdapter(Context context, ArrayList<UIRecItem> groups, ArrayList<ArrayList<UIRecItem>> children, View.OnClickListener listener, BrandingDataManager brandingDataManager) {
        ctx = context;

        this.groups = groups;
        this.children = children;
        this.listener = listener;

        inflater = LayoutInflater.from(ctx);
        mDateFormatter = UIUtils.createOtherYearDateFormat();
        dateYearPattern = UIUtils.getOtherYearDatePattern();
        datePattern = UIUtils.getCurrentYearDatePattern();
        // EEE puts the abbreviated weekday in front of current-year dates; dates in other years
        // use dateYearPattern and get no weekday.
        datePattern = "EEE, " + datePattern;

        // Any SimpleDateFormat works here because getDateString applies its own pattern before
        // each format call; the cast relies on the short time instance being a SimpleDateFormat.
        mDateFormatter = (SimpleDateFormat) SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        // Reused by every getDateString call, so formatting has to stay on one thread.
        this.mDateInstance = new Date();

        titleTextColor = brandingDataManager.getRecordingsTitleTextColor();
        contentTextColor = brandingDataManager.getContentTextColor();

    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A group with no children is shown as a single recording rather than a header; this flag
        // drives the id, visibility, icons and tag below.
        boolean isItem = getChildrenCount(groupPosition) == 0;
        final View v;

        // Headers and items share one layout and rows are recycled, so every field that differs
        // between the two kinds is set again on each call.
        if (convertView == null) {
            v = inflater.inflate(R.layout.recordings_item, parent, false);
        } else {
            v = convertView;
        }

        // The id, and the view tag set at the end (the item, or null for a header), mark which
        // kind of row this is.
        v.setId(isItem ? R.id.item_id: R.id.group_id);

        ImageView tree = (ImageView) v.findViewById(R.id.recordings_item_tree);
        TextView title = (TextView) v.findViewById(R.id.recordings_item_title);
        TextView dateTitle = (TextView) v.findViewById(R.id.recordings_item_date_title);
        TextView dateSubtitle = (TextView) v.findViewById(R.id.recordings_item_date_subtitle);
        TextView channel = (TextView) v.findViewById(R.id.recordings_item_channel);
        TextView deviceName = (TextView) v.findViewById(R.id.recordings_item_device_status);
        ImageView image = (ImageView) v.findViewById(R.id.recordings_item_device);
        ImageView managementButton = (ImageView) v.findViewById(R.id.recordings_item_management_btn);




        title.setTextColor(titleTextColor);
        dateTitle.setTextColor(contentTextColor);
        dateSubtitle.setTextColor(contentTextColor);
        channel.setTextColor(contentTextColor);
        deviceName.setTextColor(contentTextColor);

        UIRecItem item = getGroup(groupPosition);

        // A new selector built from a translucent black and white is set as the background on
        // every bind.
        ViewCompat.setBackground(v, AppUtils.makeSelector(ctx, Color.argb(100, 0, 0, 0), Color.WHITE));
        // Expanded or collapsed arrow; for standalone items it is replaced below by the state
        // icon.
        if (isExpanded) {
            tree.setImageResource(R.drawable.cell_group_expanded);
        } else {
            tree.setImageResource(R.drawable.cell_group_collapsed);
        }

        channel.setVisibility(View.VISIBLE);

        if (isItem) {
            managementButton.setVisibility(View.VISIBLE);
            deviceName.setVisibility(View.VISIBLE);
            image.setVisibility(View.VISIBLE);
            dateTitle.setVisibility(View.GONE);

            // Restricted items never show their real title, and a null title falls back to the
            // no-title string.
            if (item.isRestricted()) {
                title.setText(R.string.restricted);
            } else {
                String itemTitle = item.getTitle();
                if (itemTitle != null) {
                    title.setText(itemTitle);
                } else {
                    title.setText(R.string.no_title);
                }
            }

            setDeviceName(deviceName, item);
            // An enabled item offers delete and a disabled one offers add; the click reaches the
            // listener with the item as the button's tag.
            if (item.isEnabled()) {
                managementButton.setImageResource(R.drawable.cell_delete);
            } else {
                managementButton.setImageResource(R.drawable.cell_add);
            }
            // Standalone rows use the single variant of the state drawable, e.g. a pending task
            // gives SCHEDULED and so cell_scheduled.
            tree.setImageResource(getRecordingState(item).getSingleResource());
            if (item.isNetworkDVR()) {
                image.setImageResource(R.drawable.device_ndvr);
            } else {
                image.setImageResource(R.drawable.device_scheduled);
            }
        } else {
            dateTitle.setVisibility(View.VISIBLE);

            // Only the last child decides the caption: an ExtendedRecAsset gives last recorded on,
            // an ExtendedRecTask last scheduled on. The list is non-empty here because isItem was
            // false.
            ArrayList<UIRecItem> recItemArrayList = children.get(groupPosition);
            UIRecItem lastItem = recItemArrayList.get(recItemArrayList.size() - 1);
            if (lastItem instanceof ExtendedRecAsset) {
                dateTitle.setText(R.string.last_recorded_on);
            } else if (lastItem instanceof ExtendedRecTask) {
                dateTitle.setText(R.string.last_scheduled_on);
            }

            // INVISIBLE rather than GONE keeps the space these views take, so header rows keep the
            // same column layout as item rows.
            managementButton.setVisibility(View.INVISIBLE);
            deviceName.setVisibility(View.INVISIBLE);
            image.setVisibility(View.INVISIBLE);

            if (item.isRestricted()) {
                title.setText(R.string.restricted);
            } else {
                String itemTitle = item.getTitle();
                if (itemTitle != null) {
                    title.setText(itemTitle);
                } else {
                    title.setText(R.string.no_title);
                }
            }
        }

        // A header shows the date of its own group item, not of any child.
        dateSubtitle.setText(getDateString(item));

        TvChannel itemChannel = item.getChannel();
        // A missing or restricted channel leaves the field blank.
        channel.setText(itemChannel != null && !itemChannel.isRestricted() ? itemChannel.getTitle() : "");

        // These tags are how the shared listener tells which group or which item was clicked.
        tree.setTag(groupPosition);
        managementButton.setTag(item);

        tree.setOnClickListener(listener);
        managementButton.setOnClickListener(listener);



        hideDeviceVisibility(v, title);

        if (isItem) {
            v.setTag(item);
        } else {
            v.setTag(null);
        }

        return v;
    }

    /**
     * A null name becomes the unknown-device string and the exact text Network DVR is swapped for
     * its localized label; any other name is shown as given.
     */
    private void setDeviceName(TextView textView, UIRecItem recItem) {

        String name = recItem.getDeviceName();

        if (name == null) {
            name = ctx.getString(R.string.rec_schedule_on_unknown);
        }

        if ("Network DVR".equals(name)) {
            name = ctx.getString(R.string.network_dvr);
        }

        textView.setText(name);

    }

    private String datePattern = "";
    private String dateYearPattern = "";
    private SimpleDateFormat mDateFormatter;
    private final Date mDateInstance;

    /**
     * Getting the ready date/time string based on the item's start time in milliseconds since epoch
     */
    private String getDateString(UIRecItem item) {
        // Result is the date text, the localized word for at, and the time text, joined by spaces.
        final String at = ctx.getString(R.string.at);
        final String startDate = datePattern;
        long milliseconds = item.getStartDateTime();
        Calendar calendar = Calendar.getInstance();
        // The current year is read before setTimeInMillis moves the calendar to the start time; in
        // the other order the start year would always be compared with itself.
        int currentYear = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(milliseconds);
        // A start in the current year gets datePattern with the weekday; a start in any earlier or
        // later year gets dateYearPattern.
        String pattern = currentYear == calendar.get(Calendar.YEAR) ? startDate : dateYearPattern;

        mDateInstance.setTime(milliseconds);
        // The shared formatter's pattern is switched twice per call, date first and then the time
        // pattern, so the date text must be taken before the second applyPattern.
        mDateFormatter.applyPattern(pattern);
        String st = mDateFormatter.format(mDateInstance);
        mDateFormatter.applyPattern(getTimePattern(ctx));
        return st + " " + at + " " + mDateFormatter.format(mDateInstance);
    }

    /**
     * The two lists must stay index-aligned; they replace the old ones as given and the list
     * redraws from them.
     */
    public void changeListsAndNotifyDataSet(ArrayList<UIRecItem> groups, ArrayList<ArrayList<UIRecItem>> children) {
        this.groups = groups;
        this.children = children;
        notifyDataSetChanged();
    }



    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final View v;



        if (convertView == null) {
            v = inflater.inflate(R.layout.recordings_item, parent, false);
        } else {
            v = convertView;
        }

        // Children are always item rows, so the id and tag are set as for a standalone group item.
        v.setId(R.id.item_id);
        ImageView tree = (ImageView) v.findViewById(R.id.recordings_item_tree);
        TextView title = (TextView) v.findViewById(R.id.recordings_item_title);
        TextView dateTitle = (TextView) v.findViewById(R.id.recordings_item_date_title);
        TextView dateSubtitle = (TextView) v.findViewById(R.id.recordings_item_date_subtitle);
        TextView deviceName = (TextView) v.findViewById(R.id.recordings_item_device_status);
        ImageView image = (ImageView) v.findViewById(R.id.recordings_item_device);
        ImageView managementButton = (ImageView) v.findViewById(R.id.recordings_item_management_btn);

        // Child titles use the content color, not the title color used by group rows.
        title.setTextColor(contentTextColor);
        dateTitle.setTextColor(contentTextColor);
        dateSubtitle.setTextColor(contentTextColor);
        deviceName.setTextColor(contentTextColor);


        UIRecItem item = getChild(groupPosition, childPosition);

        // The last child gets the end drawable and the others the middle one; with three children,
        // positions 0 and 1 use middle and 2 uses end.
        if (childPosition == getChildrenCount(groupPosition) - 1) {
            tree.setImageResource(getRecordingState(item).getEndResource());
        } else {
            tree.setImageResource(getRecordingState(item).getMiddleResource());
        }

        if (item.isEnabled()) {
            managementButton.setImageResource(R.drawable.cell_delete);
        } else {
            managementButton.setImageResource(R.drawable.cell_add);
        }

        if (item.isNetworkDVR()) {
            image.setImageResource(R.drawable.device_ndvr);
        } else {
            image.setImageResource(R.drawable.device_scheduled);
        }

        dateTitle.setVisibility(View.GONE);
        managementButton.setVisibility(View.VISIBLE);
        deviceName.setVisibility(View.VISIBLE);
        image.setVisibility(View.VISIBLE);

        if (item.isRestricted()) {
            title.setText(R.string.restricted);
        } else {
            String itemTitle = item.getTitle();
            if (itemTitle != null) {
                title.setText(itemTitle);
            } else {
                title.setText(R.string.no_title);
            }
        }

        setDeviceName(deviceName, item);
        dateSubtitle.setText(getDateString(item));


        // Only the management button gets the listener in child rows, with the child item as its
        // tag.
        managementButton.setTag(item);
        managementButton.setOnClickListener(listener);







        hideDeviceVisibility(v, title);

        v.setTag(item);

        return v;
    }



    /**
     * Tasks map pending to SCHEDULED, recording to RECORDING, disabled to DISABLED and INVALID to
     * WARNING; assets map writable and full to DONE, ingested to INGESTED, failed and INVALID to
     * WARNING. Any other status gives DISABLED when the item is not enabled and WARNING otherwise,
     * and items of neither class get DEFAULT, whose drawables are all empty.
     */
    private RecordingStates getRecordingState(UIRecItem item) {
        if (item instanceof ExtendedRecTask) {
            if (ScheduleStatus.TASK_PENDING == item.getStatus()) {
                return RecordingStates.SCHEDULED;
            } else if(ScheduleStatus.TASK_RECORDING == item.getStatus()) {
                return RecordingStates.RECORDING;
            } else if(ScheduleStatus.TASK_DISABLED == item.getStatus()) {
                return RecordingStates.DISABLED;
            } else if(ScheduleStatus.INVALID == item.getStatus()) {
                return RecordingStates.WARNING;
            } else if(!item.isEnabled()) {
                return RecordingStates.DISABLED;
            } else  {
                return RecordingStates.WARNING;
            }
        } else if (item instanceof ExtendedRecAsset) {
            if (ScheduleStatus.ASSET_WRITABLE == item.getStatus()) {
                return RecordingStates.DONE;
            } else if(ScheduleStatus.ASSET_FULL == item.getStatus()) {
                return RecordingStates.DONE;
            } else if(ScheduleStatus.ASSET_INGESTED == item.getStatus()) {
                return RecordingStates.INGESTED;
            } else if(ScheduleStatus.ASSET_FAILED == item.getStatus()) {
                return RecordingStates.WARNING;
            } else if(ScheduleStatus.INVALID == item.getStatus()) {
                return RecordingStates.WARNING;
            }  else if(!item.isEnabled()) {
                return RecordingStates.DISABLED;
            } else {
                return RecordingStates.WARNING;
            }
        } else {
            return RecordingStates.DEFAULT;
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Positions past the end of children count as childless, which turns such groups into
        // standalone item rows.
        return groupPosition >= children.size() ? 0 : children.get(groupPosition).size();
    }

    @Override
    public UIRecItem getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public UIRecItem getChild(int groupPosition, int childPosition) {
        // Returns null instead of throwing when the group has no children list; an out-of-range
        // childPosition on an existing list still throws.
        return groupPosition >= children.size() ? null : children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every id is 0 and hasStableIds returns false, so the list cannot use ids to track rows
        // across data changes.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Returns HH:mm when the device is set to 24-hour time, otherwise the locale's short time
     * pattern.
     */
    private String getTimePattern(Context context) {
        if (android.text.format.DateFormat.is24HourFormat(context)) {
            return "HH:mm";
        }
        return ((SimpleDateFormat) SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)).toPattern();
    }
    private final int titleTextColor;
    private final int contentTextColor;

    /**
     * Each state holds three drawables: middle for a child that is not last, end for a last child,
     * single for a standalone item. INGESTED and DONE use the same drawables.
     */
    enum RecordingStates {
        INGESTED(R.drawable.cell_tree_done, R.drawable.cell_end_tree_done, R.drawable.cell_done),
        DONE(R.drawable.cell_tree_done, R.drawable.cell_end_tree_done, R.drawable.cell_done),
        RECORDING(R.drawable.cell_tree_recording, R.drawable.cell_end_tree_recording, R.drawable.cell_recording),
        SCHEDULED(R.drawable.cell_tree_scheduled, R.drawable.cell_end_tree_scheduled, R.drawable.cell_scheduled),
        DISABLED(R.drawable.cell_tree_disabled, R.drawable.cell_end_tree_disabled, R.drawable.cell_disabled),
        WARNING(R.drawable.cell_tree_warning, R.drawable.cell_end_tree_warning, R.drawable.cell_warning),
        DEFAULT(R.drawable.cell_empty, R.drawable.cell_empty, R.drawable.cell_empty)
        ;

        RecordingStates(int middleResource, int endResource, int singleResource) {
            this.middleResource = middleResource;
            this.endResource = endResource;
            this.singleResource = singleResource;
        }

        final int middleResource;
        final int endResource;
        final int singleResource;

        public int getSingleResource() {
            return singleResource;
        }

        public int getMiddleResource() {
            return middleResource;
        }

        public int getEndResource() {
            return endResource;
        }
    }

    /**
     * Besides hiding the device column, sets the title's weight to 3; the cast needs the title's
     * parent to be a LinearLayout. Below level 4 the row is left unchanged.
     */
    private void hideDeviceVisibility(View v, TextView titleTv) {
        // since Api version 4 we have to hide the device layout and widen the title.
        if (ItvEdgeManager.getApiLevel() >= 4) {
            v.findViewById(R.id.device_layout).setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleTv.getLayoutParams();
            params.weight = 3;
            titleTv.setLayoutParams(params);
        }
    }
}
