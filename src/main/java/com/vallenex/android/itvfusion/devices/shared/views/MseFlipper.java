/*
 * A two-page flipper. Page 0 lists devices from the adapter given to setListAdapter, and page 1
 * shows a row of action buttons registered with addAction. Tapping a list row reads that row's
 * device and calls showActions, which sets each action's icon, enabled state, device tag and
 * visibility and then flips to page 1; when only one action exists it is clicked at once. showList
 * flips back to page 0 and stores a CommonInfo object as the list view's tag. hide, show and the
 * isShown override work on this view's own visibility only.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.widget.TextViewCompat;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.interfaces.VisibilitySwitcher;
import com.vallenex.android.multiscreen.ItvScreenDevice;

public class MseFlipper extends ViewFlipper implements OnItemClickListener, VisibilitySwitcher {
    private LinearLayout 	mList;
    private ArrayAdapter<ItvScreenDevice> mAdapter;
    private LinearLayout 	mActions;
    /**
     * String resource id for the list heading, read from index 1 of the MseFlipper styleable; -1
     * keeps the heading from the layout.
     */
    private int 			mListTitle;

    public MseFlipper(Context context) {
        super(context);
        mListTitle = -1;
        initializeMseFlipper(context);
    }

    public MseFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Both default style arguments are 0, so values come only from the XML attributes and the
        // theme.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.MseFlipper,
                0, 0);

        // The finally block makes recycle run even if reading the attribute throws.
        try {
            // index of the list title attribute in R.styleable.MseFlipper
            mListTitle = a.getResourceId(1, -1);
        } finally {
            a.recycle();
        }

        // mListTitle must be set before this call, because initializeMseFlipper reads it to set
        // the heading.
        initializeMseFlipper(context);
    }

    private void initializeMseFlipper(Context context) {
        /* Put the list into the flipper */
        LayoutInflater li = LayoutInflater.from(context);
        // Inflating with a null parent drops the layout params of the XML root, so addView below
        // gives each page default ones.
        mList = (LinearLayout) li.inflate(R.layout.mse_list, null);

        if (mListTitle != -1) {
            TextView title = (TextView) mList.findViewById(R.id.mse_list_title);
            title.setText(mListTitle);
        }

        ListView lv = (ListView) mList.findViewById(R.id.mse_list);
        lv.setOnItemClickListener(this);

        /* Put the actions into the flipper */
        mActions    = (LinearLayout) li.inflate(R.layout.mse_actions, null);

        /*
         * Add the list & actions in the ViewFlipper.
         * The initial displayed child is always the 0.
         */
        addView(mList);
        // The add order fixes the child indices: the list is 0 and the actions are 1. showList,
        // showActions and isShowingActions depend on these indices.
        addView(mActions);
    }

    public void showList(CommonInfo obj) {
        View ll = mList.findViewById(R.id.mse_list);
        /* Attach the object to the list */
        ll.setTag(obj);
        // Each call replaces the object stored on the list view's tag by the previous call.
        setVisibility(VISIBLE);
        setDisplayedChild(0);
    }

    private void showActions(ItvScreenDevice currentDevice) {
        boolean   found;

        setVisibility(VISIBLE);

        /* Set the icon of each action. If the device has no
         * communicator, only the actions allowed for local
         * devices stay enabled.
         */
        int count = ((LinearLayout)mActions.findViewById(R.id.mse_actions_holder)).getChildCount();
        // For each action view, icons and enabled state are set only when a device is given. The
        // device goes into the view's plain tag, or null when there is no device or it has no
        // identifier. Push and pull are shown only while the session reports playback.
        for (int i = 0; i < count; i ++) {
            View v= ((LinearLayout)mActions.findViewById(R.id.mse_actions_holder)).getChildAt(i);
            int id = v.getId();

            if (currentDevice != null) {
                ImageView imageView = (ImageView) v.findViewById(R.id.itv_screen_action_icon);
                if (id == R.id.mse_list_push) {
                    imageView.setImageResource(currentDevice.getPushIconRes());
                } else if (v.getId() == R.id.mse_list_pull) {
                    imageView.setImageResource(currentDevice.getPullIconRes());
                } else {
                    imageView.setImageResource(R.drawable.mse_companion_screen);
                }

                // The allowed_for_local value read below is the Boolean stored by addAction; an
                // action view without that tag would make the unboxing cast fail.
                if (currentDevice.getCommunicatorClass() == null) {
                    /*
                     * No suitable communicator found.
                     * See which actions we have to disable.
                     */
                    found = (boolean) v.getTag(R.id.allowed_for_local);

                    if (found) {
                        v.setEnabled(true);
                    } else {
                        v.setEnabled(false);
                    }
                } else {
                    v.setEnabled(true);
                }
            }

            /*
             * Attach the device to the action, unless
             * it has no identifier.
             */
            if ((currentDevice == null) || (currentDevice.getIdentifier() == null))
                v.setTag(null);
            else
                v.setTag(currentDevice);

            /*
             * If the app is not watching anything
             * hide these two actions
             */
            if (v.getId() == R.id.mse_list_pull ||
                    v.getId() == R.id.mse_list_push) {

                // Push and pull become INVISIBLE, keeping their space in the row, when there is no
                // session data or no playback. This check runs even with a null device.
                SessionDataManager sdm = ItvSession.getInstance().getSessionData();

                if ((sdm == null) || !sdm.hasPlayback()) {
                    v.setVisibility(View.INVISIBLE);
                } else {
                    v.setVisibility(View.VISIBLE);
                }
            }
        }

        // With a null device, the title, icons and enabled states keep whatever the previous call
        // set.
        if (currentDevice != null) {
            TextView t = (TextView) mActions.findViewById(R.id.mse_actions_title);
            t.setText(currentDevice.getName());
        }

        setDisplayedChild(1);
    }

    @Override
    public void hide() {
        setVisibility(GONE);
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }

    public boolean isShowingActions() {
        // True only while page 1 is current and this view's own visibility is VISIBLE.
        return ((getDisplayedChild() == 1) && (isShown()));
    }

    @Override
    public boolean isShown() {
        // Unlike the stock View.isShown, this ignores the visibility of ancestors and whether the
        // view is attached to a window.
        return getVisibility() == VISIBLE;
    }

    public void setListAdapter(final ArrayAdapter<ItvScreenDevice> adapter) {
        mAdapter = adapter;

        ListView listView = (ListView) mList.findViewById(R.id.mse_list);
        listView.setAdapter(adapter);
    }

    /**
     * Does nothing until setListAdapter has been called.
     */
    public void update() {
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    public void addAction(int resId, int id, boolean enabledForLocal, OnClickListener listener) {
        LinearLayout holder = (LinearLayout) mActions.findViewById(R.id.mse_actions_holder);
        // attachToRoot is false, so the holder supplies the layout params while the view is added
        // explicitly below.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.itv_screen_actions, holder, false);
        // showActions compares this id with mse_list_push and mse_list_pull to pick
        // device-specific icons; any other id gets the generic companion icon.
        view.setId(id);
        view.setOnClickListener(listener);

        // Stored under its own key, so it can sit alongside the device that showActions puts in
        // the plain tag.
        view.setTag(R.id.allowed_for_local, Boolean.valueOf(enabledForLocal));

        TextView tv = (TextView) view.findViewById(R.id.itv_screen_action_name);
        TextViewCompat.setTextAppearance(tv, android.R.style.TextAppearance_Holo_Medium);
        tv.setMaxLines(2);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setText(resId);
        holder.addView(view);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int count = ((LinearLayout) mActions.findViewById(R.id.mse_actions_holder)).getChildCount();
        // Each row view from the adapter must carry its ItvScreenDevice as the plain tag; a null
        // tag gives showActions a null device.
        ItvScreenDevice device = (ItvScreenDevice) view.getTag();

        showActions(device);
        // With exactly one action, that action is clicked right after showActions has attached the
        // device tag, so choosing a device runs it directly.
        if (count == 1) {
            ((LinearLayout)mActions.findViewById(R.id.mse_actions_holder)).getChildAt(0).performClick();
        }
    }
}
