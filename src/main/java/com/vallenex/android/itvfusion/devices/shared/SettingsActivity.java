package com.vallenex.android.itvfusion.devices.shared;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.vallenex.android.ItvSession;
import com.vallenex.android.itvfusion.R;

/**
 * Settings screen. SharedMain opens it straight on {@link GeneralPreferenceFragment}, without headers.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return GeneralPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * The player decoder choice. The list preference stores the value itself; the session is told
     * at once so the next playback uses it.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            findPreference(ItvSession.KEY_DECODER_TYPE).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ItvSession.getInstance().setSoftwareDecoderEnabled(ItvSession.DECODER_TYPE_SOFTWARE.equals(newValue), false);
                    return true;
                }
            });
        }
    }
}
