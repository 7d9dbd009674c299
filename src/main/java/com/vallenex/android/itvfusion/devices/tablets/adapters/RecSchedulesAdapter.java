/*
 * Renders a recording schedule as a tree-like list. Each row is a forced single recording, a
 * master task, or an occurrence listed under the master above it. Each row's action button shows
 * an add or remove icon based on the enabled state. It carries the task and the shared video
 * details as tags, and every button uses one click listener set from outside. Rows themselves are
 * disabled, so the button is the only way to act on an entry. End times come from a start in
 * milliseconds plus a duration in seconds.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.remotescheduler.ExtendedRecTask;
import com.vallenex.android.remotescheduler.RecTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RecSchedulesAdapter extends ArrayAdapter<ExtendedRecTask> {

    /**
     * These details are shared by every row and attached to each button, so the click handler
     * receives them along with the task.
     */
    private final VideoDetails mDetails;
    private View.OnClickListener mListener;

    public RecSchedulesAdapter(Context context, int resource, List<ExtendedRecTask> objects, VideoDetails details) {
        super(context, resource, objects);
        mDetails = details;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled, so list selection and item clicks never fire; only the button
        // reacts.
        return false;
    }


    /**
     * Rows pick up the listener when they are built, so a listener set later reaches only rows
     * built afterwards.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            view = vi.inflate(R.layout.rec_schedule_item, null);
        }

        final ExtendedRecTask event = getItem(position);
        final ImageView ib = ((ImageView) view.findViewById(R.id.rec_schedule_item_button));


        // A forced single recording is checked first, then a master task; anything else is an
        // occurrence under the nearest master above it.
        if (event.isForcedToSingle()) {

            String recTitle = event.getTitle();
            if (recTitle == null || recTitle.equals("")) {
                ((TextView) view.findViewById(R.id.rec_schedule_item_name)).setText(R.string.no_title);
            } else {
                ((TextView) view.findViewById(R.id.rec_schedule_item_name)).setText(recTitle);
            }

            String devName = event.getDeviceName();

            String time;

            long start = event.getStartDateTime();
            // The duration is in seconds and is converted to milliseconds. For example, a 20:00
            // start with 5400 seconds ends at 21:30.
            long end = event.getStartDateTime() + event.getDuration()*1000L;

            String startTime = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(start));
            String endTime = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(end));

            time = startTime + " - " + endTime;

            String loc;

            // Without a device name, the time range is dropped too and only the unknown-device
            // text shows.
            if (devName != null) {
                loc = getContext().getString(R.string.rec_schedule_on) + " " + devName + ", " + time;
            } else {
                loc = getContext().getString(R.string.rec_schedule_on_unknown);
            }

            ((TextView) view.findViewById(R.id.rec_schedule_item_time)).setText(loc);


            // The button icon and the tree icon both follow the enabled state, so they always
            // agree on single rows.
            if (event.isEnabled()) {
                ib.setImageResource(R.drawable.remove_item);
                ((ImageView)view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec);
            } else {
                ib.setImageResource(R.drawable.add_item);
                ((ImageView)view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_disabled);
            }


            view.setBackgroundResource(R.drawable.rec_schedule_master_bg);

        } else if (event.isMasterTask()) {

            // Series masters get the series icon in the tree column, and other masters get the
            // plain recording icon.
            if (event.isSeries()) {
                ((ImageView)view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_ser);
            } else {
                ((ImageView)view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec);
            }

            if ((event.isForcedToSingle()) && (!event.isEnabled())) {
                ib.setImageResource(R.drawable.add_item);
            } else {
                ib.setImageResource(R.drawable.remove_item);
            }

            String recTitle = event.getTitle();
            if (recTitle == null || recTitle.equals("")) {
                ((TextView) view.findViewById(R.id.rec_schedule_item_name)).setText(R.string.no_title);
            } else {
                ((TextView) view.findViewById(R.id.rec_schedule_item_name)).setText(recTitle);
            }

            String devName = event.getDeviceName();

            String loc;

            // Master rows show only the device, with no time range.
            if (devName != null) {
                loc = getContext().getString(R.string.rec_schedule_on) + " " + devName;
            } else {
                loc = getContext().getString(R.string.rec_schedule_on_unknown);
            }

            ((TextView) view.findViewById(R.id.rec_schedule_item_time)).setText(loc);

            view.setBackgroundResource(R.drawable.rec_schedule_master_bg);

        } else {
            // An occurrence is drawn as the branch end when it is the last item or the next item
            // is a master. For example, in master, occ, occ, master, the second occ gets the end
            // icon. The last-item check comes first, so getItem never reads past the end.
            if ((position == getCount() - 1) || (getItem(position + 1).isMasterTask())) {
                if (event.isEnabled()) {
                    ((ImageView)view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_subitem_endlist);
                } else {
                    ((ImageView)view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_subitem_endlist_disabled);
                }
            } else {
                if (event.isEnabled()) {
                    ((ImageView)view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_subitem);
                } else {
                    ((ImageView)view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_subitem_disabled);
                }
            }

            if (event.isEnabled()) {
                ib.setImageResource(R.drawable.remove_subitem);
            } else {
                ib.setImageResource(R.drawable.add_subitem);
            }

            ((TextView) view.findViewById(R.id.rec_schedule_item_name)).setText(getEventDate(event));

            ((TextView) view.findViewById(R.id.rec_schedule_item_time)).setText(getEventDuration(event));

            // The current task is highlighted with its own background.
            if (event.isCurrentTask()) {
                view.setBackgroundResource(R.drawable.rec_schedule_current_bg);
            } else {
                // The background is cleared explicitly because a recycled view may still carry a
                // master or current-row background.
                ViewCompat.setBackground(view, null);
            }
        }


        // The tags let the shared listener find which task and details belong to the tapped
        // button.
        ib.setTag(R.id.recording_task, event);
        ib.setTag(R.id.detailed_object, mDetails);
        ib.setOnClickListener(mListener);

        return view;
    }


    private String getEventDate(@NonNull RecTask event) {
        long start = event.getStartDateTime();
        // The date uses the medium date format of the default locale.
        return getContext().getString(R.string.rec_schedule_event_on) + " " + SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(new Date(start));
    }

    private String getEventDuration(@NonNull RecTask event) {
        long start = event.getStartDateTime();
        // This uses the same end-time rule as single rows: seconds are converted to milliseconds
        // before adding.
        long end = event.getDuration()*1000L + start;

        return getContext().getString(R.string.rec_schedule_duration) + " " + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(start)) + " - " + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(end));

    }
}
