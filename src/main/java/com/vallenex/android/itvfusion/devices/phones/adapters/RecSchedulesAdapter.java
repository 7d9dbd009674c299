/*
 * Binds a flat list of recording tasks to rec_schedule_item rows drawn as a two-level tree.
 * Forced-single and master tasks get a titled header row with the master background. Other tasks
 * are drawn as sub-items, and their connector image depends on the next item in the list. Each
 * row's action button carries its task as a tag and shares the one click listener set through
 * setOnClickListener. Rows themselves are never enabled, so only the button reacts to taps.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.remotescheduler.ExtendedRecTask;
import com.vallenex.android.remotescheduler.RecTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RecSchedulesAdapter extends ArrayAdapter<ExtendedRecTask> {

	/**
	 * Shared by every row's button and null until setOnClickListener is called, so rows bound
	 * before then get a null listener until they are bound again.
	 */
	private View.OnClickListener mListener;
	/**
	 * The white defaults are overwritten in the constructor by the branding colours; the title
	 * colour goes to the name line and the content colour to the time line.
	 */
	private int titleColor = Color.WHITE;
	private int contentColor = Color.WHITE;
	public RecSchedulesAdapter(Context context, int resource, List<ExtendedRecTask> objects, BrandingDataManager dataManager) {
		super(context, resource, objects);
		titleColor = dataManager.getTitleTextColor();
		contentColor = dataManager.getContentTextColor();
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mListener = listener;
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		// Recycled rows may come from any branch, so each branch sets the button, tree image, both
		// texts and the background again.
		View v = null;
		if(convertView == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.rec_schedule_item, parent, false);
		} else {
			v = convertView;
		}
		ExtendedRecTask rec = getItem(position);
		ImageView btn = v.findViewById(R.id.rec_schedule_item_button);
		TextView name = v.findViewById(R.id.rec_schedule_item_name);
		TextView time = v.findViewById(R.id.rec_schedule_item_time);
		name.setTextColor(titleColor);
		time.setTextColor(contentColor);
		// Forced-single is tested first, so a task that is also a master task takes this branch.
		if(rec.isForcedToSingle()) {
			String title = rec.getTitle();
			if(title != null && !title.equals(""))
				name.setText(title);
			else
				name.setText(R.string.no_title);

			String dev_name = rec.getDeviceName();
			long startTime = rec.getStartDateTime();
			// Duration is in seconds and start in milliseconds: a start at 20:00 with duration
			// 5400 ends 5,400,000 ms later, giving 20:00 - 21:30 in the short time format.
			long endTime = rec.getStartDateTime() + rec.getDuration() * 1000L;
			String timeText = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(startTime))
					+ " - " + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(endTime));
			// Without a device name the whole line becomes the unknown-device text, and the time
			// range is not shown.
			if (dev_name != null) {
				timeText = getContext().getString(R.string.rec_schedule_on) + " " + dev_name+ ", " + timeText;
			} else {
				timeText = getContext().getString(R.string.rec_schedule_on_unknown);
			}

			time.setText(timeText);

			// An enabled task shows the remove button and record icon, a disabled one the add
			// button and greyed icon.
			if (rec.isEnabled()) {
				btn.setImageResource(R.drawable.remove_item);
				ImageView timg = v.findViewById(R.id.rec_schedule_item_tree);
				timg.setImageResource(R.drawable.rec);
			} else {
				btn.setImageResource(R.drawable.add_item);
				ImageView timg = v.findViewById(R.id.rec_schedule_item_tree);
				timg.setImageResource(R.drawable.rec_disabled);
			}
			v.setBackgroundResource(R.drawable.rec_schedule_master_bg);
		} else if(rec.isMasterTask()) {
			ImageView timg = v.findViewById(R.id.rec_schedule_item_tree);
			if(rec.isSeries())
				timg.setImageResource(R.drawable.rec_ser);
			else
				timg.setImageResource(R.drawable.rec);
			if(rec.isForcedToSingle() && !rec.isEnabled()) {
				btn.setImageResource(R.drawable.add_item);
			} else {
				btn.setImageResource(R.drawable.remove_item);
			}
			String title = rec.getTitle();
			if(title != null && !title.equals(""))
				name.setText(title);
			else
				name.setText(R.string.no_title);

			String dev_name = rec.getDeviceName();
			if (dev_name != null) {
				dev_name = getContext().getString(R.string.rec_schedule_on) + " " + dev_name;
			} else {
				dev_name = getContext().getString(R.string.rec_schedule_on_unknown);
			}

			time.setText(dev_name);
			v.setBackgroundResource(R.drawable.rec_schedule_master_bg);
		} else {
			// A sub-item closes the tree connector when it is the last item or the next item is a
			// master; in [master A, sub 1, sub 2, master B], sub 1 gets the middle connector and
			// sub 2 the end one.
			if (position == getCount() - 1) {
				if (rec.isEnabled()) {
					ImageView timg = v.findViewById(R.id.rec_schedule_item_tree);
					timg.setImageResource(R.drawable.rec_subitem_endlist);
				} else {
					ImageView timg = v.findViewById(R.id.rec_schedule_item_tree);
					timg.setImageResource(R.drawable.rec_subitem_endlist_disabled);
				}
			} else {
				if(getItem(position+1).isMasterTask())
				{
					if (rec.isEnabled()) {
						ImageView timg = v.findViewById(R.id.rec_schedule_item_tree);
						timg.setImageResource(R.drawable.rec_subitem_endlist);
					} else {
						ImageView timg = v.findViewById(R.id.rec_schedule_item_tree);
						timg.setImageResource(R.drawable.rec_subitem_endlist_disabled);
					}
				}
				else
				{
					if (rec.isEnabled()) {
						ImageView timg = v.findViewById(R.id.rec_schedule_item_tree);
						timg.setImageResource(R.drawable.rec_subitem);
					} else {
						ImageView timg = v.findViewById(R.id.rec_schedule_item_tree);
						timg.setImageResource(R.drawable.rec_subitem_disabled);
					}
				}
			}
			if (rec.isEnabled()) {
				btn.setImageResource(R.drawable.remove_subitem);
			} else {
				btn.setImageResource(R.drawable.add_subitem);
			}

			// Sub-item rows show the start date on the name line and the start-end time on the
			// time line instead of a title.
			name.setText(getEventDate(rec));
			time.setText(getEventDuration(rec));
			if(rec.isCurrentTask()) {
				v.setBackgroundResource(R.drawable.rec_schedule_current_bg);
			} else {
				// Clears a background left over from a recycled master or current-task row.
				v.setBackgroundDrawable(null);
			}
		}
		// The tag lets the shared listener find which task was tapped.
		btn.setTag(rec);
		btn.setOnClickListener(mListener);
		return v;
	}

	private String getEventDate(RecTask task) {
		long time = task.getStartDateTime();
		String text = getContext().getString(R.string.rec_schedule_event_on);
		text += " " +SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(new Date(time));
		return text;
	}

	private String getEventDuration(RecTask task) {
		long start = task.getStartDateTime();
		long end = task.getStartDateTime() + task.getDuration() * 1000L;
		String text = getContext().getString(R.string.rec_schedule_duration);
		text += " " + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(start))
				+ " - " +SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(end));
		return text;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

}
