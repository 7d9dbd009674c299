/*
 * Top level of the recordings section, with four sort options, an nDVR quota bar and an optional
 * button that opens a link to increase the quota. Picking a sort option writes the sort type into
 * the shared ItvRecordingsRoot parent object. It then presents a RecordingsFragment built on that
 * same object, so the choice reaches the list through shared state rather than arguments. The
 * quota is drawn in onCreateView and again on every refresh. A refresh happens whenever
 * notifyDataChanged reports a change from RecordingsDataManager. On API level 4 and above, the
 * device sort option is hidden.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.remotescheduler.ItvRecordingsRoot;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.utils.ItvLog;

/**
 * Top level of the Recordings section.
 * Shows a category picker.
 */
public class RecordingsCategoriesFragment extends ItvFragment<ItvRecordingsRoot> implements View.OnClickListener {
    private static final String TAG = RecordingsCategoriesFragment.class.getSimpleName();
    /**
     * Format resource passed to getQuotaString to build the quota text.
     */
    private static final int QUOTA_STRING_RES = R.string.ndvr_values;
    /**
     * These three views are assigned in onCreateView and read by updateQuota, so the quota cannot
     * be drawn before the layout is inflated.
     */
    private View quotaView;
    private TextView quotaValues;
    private ProgressBar quotaProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentLayout v = (FragmentLayout) inflater.inflate(R.layout.recordings_categories, container, false);
        v.setBackgroundColor(brandingDataManager.getBackground());

        quotaView = v.findViewById(R.id.quota);
        quotaValues = (TextView) v.findViewById(R.id.ndvr_quota_values);
        quotaProgress = (ProgressBar) v.findViewById(R.id.ndvr_quota_progress);
        v.findViewById(R.id.recordings_size_controller).setOnClickListener(sizeChangeClickListener);

        // Must run after the three quota views are looked up above, or updateQuota would
        // dereference null fields.
        updateQuota();

        try {
            if (isFullscreen()) {
                ((ImageView) v.findViewById(R.id.recordings_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
            } else {
                ((ImageView) v.findViewById(R.id.recordings_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
            }
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }

        initIncreaseQuotaBtn(v);

        presentView(v);
        return v;
    }

    private void initIncreaseQuotaBtn(FragmentLayout v) {
        Button btnIncrease = (Button) v.findViewById(R.id.btn_increase_quota);
        // An empty link string hides the button, so the feature is switched on or off purely
        // through the string resource.
        final String linkOut = getString(R.string.ndvr_increase_quota_linkout);
        if (TextUtils.isEmpty(linkOut)) {
            btnIncrease.setVisibility(View.GONE);
        } else {
            btnIncrease.setVisibility(View.VISIBLE);
            btnIncrease.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(linkOut)) {
                        AppUtils.goToExternalUrl(getActivity(), linkOut, getContext());
                    }
                }
            });
        }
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
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.toString());
        }
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.RECORDINGS;
    }

    @Override
    public View getContentView(ViewGroup inflater) throws java.lang.InstantiationException {
        // Inflated against the parent for layout parameters but not attached; the caller receives
        // the view to place.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.recordings_categories_content, inflater, false);
        v.findViewById(R.id.recordings_sort_title).setOnClickListener(this);
        v.findViewById(R.id.recordings_sort_date).setOnClickListener(this);
        v.findViewById(R.id.recordings_sort_channel).setOnClickListener(this);
        v.findViewById(R.id.recordings_sort_device).setOnClickListener(this);
        // The branding title color is read once and applied to all four sort labels.
        final int titleTextColor = brandingDataManager.getTitleTextColor();
        ((TextView) v.findViewById(R.id.recordings_sort_title_text)).setTextColor(titleTextColor);
        ((TextView) v.findViewById(R.id.recordings_sort_date_text)).setTextColor(titleTextColor);
        ((TextView) v.findViewById(R.id.recordings_sort_channel_text)).setTextColor(titleTextColor);
        ((TextView) v.findViewById(R.id.recordings_sort_device_text)).setTextColor(titleTextColor);
        // Done after the listeners are set, so the device option keeps its listener but is simply
        // not shown.
        hideDeviceSort(v);

        return v;
    }

    @Override
    public Bundle saveState() {
        // Returns an empty Bundle rather than null, unlike saveSettings, even though no state is
        // written.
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
    public void onClick(View v) {
        int id = v.getId();
        // A click from any other view leaves the previous sort type unchanged, but the recordings
        // fragment is still presented below.
        if (id == R.id.recordings_sort_title) {
            getParentObject().setSortType(ItvRecordingsRoot.SortCategories.TITLE);
        } else if (id == R.id.recordings_sort_date) {
            getParentObject().setSortType(ItvRecordingsRoot.SortCategories.DATE);
        } else if (id == R.id.recordings_sort_channel) {
            getParentObject().setSortType(ItvRecordingsRoot.SortCategories.CHANNEL);
        } else if (id == R.id.recordings_sort_device) {
            getParentObject().setSortType(ItvRecordingsRoot.SortCategories.DEVICE);
        }
        try {
            // The new fragment shares this fragment's parent object, and the sort type's string
            // form is passed as the second argument to presentNewFragment.
            getMainActivity().presentNewFragment(ItvFragment.newInstance(RecordingsFragment.class, getParentObject()).setActionBarTitle(getString(R.string.recordings)), getParentObject().getSortType().toString());
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public void refresh() {
        ItvLog.d(TAG, "View Refreshed");
        super.refresh();
        // Runs after the base refresh so the quota bar reflects the latest data manager values.
        updateQuota();
    }

    private void updateQuota() {
        Pair<Long, Long> quotaPair = recordingsDataManager.getQuotaPair();
        // The quota view is shown only when a pair exists, its first value is not negative and
        // nDVR is available. Otherwise its visibility is left as it was, not hidden here.
        if (quotaPair != null && quotaPair.first >= 0 && recordingsDataManager.hasNDVR()) {
            quotaView.setVisibility(View.VISIBLE);

            quotaValues.setText(recordingsDataManager.getQuotaString(getContext(), QUOTA_STRING_RES, R.string.hour_short, R.string.minute_short));

            // Both values are divided by 1000 and then by 60 with integer division. For example,
            // 7,200,000 becomes 120 and 59,999 becomes 0.
            int quotaMax = (int) (quotaPair.first / 1000 / 60);
            int quotaProg = (int) (quotaPair.second / 1000 / 60);
            // When both round to 0, the max and progress are set to 1 and 1, so the bar shows as
            // full instead of empty with a zero max.
            if (quotaMax == 0 && quotaProg == 0) {
                quotaMax = 1;
                quotaProg = 1;
            }
            quotaProgress.setMax(quotaMax);
            quotaProgress.setProgress(quotaProg);
        }
    }

    @Override
    public void notifyDataChanged(AbsDataManager obj, @Nullable CommonInfo info, Exception ex) {
        super.notifyDataChanged(obj, info, ex);
        // Uses an exact class comparison, so only a plain RecordingsDataManager triggers a
        // refresh; a subclass would not.
        if (obj.getClass() == RecordingsDataManager.class) {
            refresh();
        }
    }

    private void hideDeviceSort(View v) {
        int apiLevel = ItvEdgeManager.getApiLevel();
        // At API level 4 or higher the device sort option is removed from view; below 4 it stays
        // visible.
        if (apiLevel >= 4) {
            View deviceSortOption = v.findViewById(R.id.recordings_sort_device);
            deviceSortOption.setVisibility(View.GONE);
        }
    }

    /**
     * Global click listener for the size controller
     */
    private final View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // switchSize throws when the fragment is detached; the click is then only logged.
                switchSize();
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.getMessage());
            }
        }
    };

}
