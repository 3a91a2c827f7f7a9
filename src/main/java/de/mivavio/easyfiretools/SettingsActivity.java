package de.mivavio.easyfiretools;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

/**
 * Set up Settings activity to display the preference settings fragment.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before the layout is inflated.
        setTheme(DeviceUtils.themeResId);
        setContentView(R.layout.activity_settings);

        // Set up the Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Enable the up button in the app bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Display the settings fragment as the main content
        if (savedInstanceState == null) {
            // Added only on first creation. After a recreate the existing fragment is restored, so
            // no second copy is added.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_settings, new PreferencesFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing returns to MainActivity, whose onResume reloads the changed settings.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class PreferencesFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * True while this class writes preference values itself, so the change callbacks from
         * those writes skip the history handling.
         */
        private boolean updatingPreferences = false;

        /**
         * Must stay paired with the registration in onResume, so the listener is removed whenever it
         * was added.
         */
        @Override
        public void onPause() {
            // Unregister the listener whenever a key changes
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Set up a listener whenever a key changes
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.preferences);

            Preference activePreference = findPreference("text_firetv_ip");
            if (activePreference != null) {
                // Set summary for active ip, so that it works correctly in preference search
                String activeip = PreferenceManager.getDefaultSharedPreferences(activePreference.getContext()).
                        getString(activePreference.getKey(), "");
                activePreference.setSummary(activeip);
            }

            activePreference = findPreference("text_firetv_name");
            if (activePreference != null) {
                // Set summary for active name, so that it works correctly in preference search
                String activename = PreferenceManager.getDefaultSharedPreferences(activePreference.getContext()).
                        getString(activePreference.getKey(), "");
                activePreference.setSummary(activename);
            }
        }

        private void onIpPreferenceChanged(Preference preference) {
            EditTextPreference p = (EditTextPreference) preference;
            String newip = p.getText();
            String oldip = p.getSummary().toString();
            // For an invalid address the previous value is written back, and the flag keeps that
            // write out of the history.
            if (!NetworkUtils.isValidIp(newip)) {
                // Restore current value and abort
                updatingPreferences = true;
                p.setText(oldip);
                updatingPreferences = false;
                DeviceUtils.showToast(getActivity(),
                        getString(R.string.msg_not_an_ip));
                return;
            }

            // Show the summary for this IP
            preference.setSummary(newip);

            // A new address from the settings replaces the temporary device
            if (DeviceUtils.temporaryDevice) {
                // The summary and the temporary-device reset run before the flag check, so they
                // also apply when the IP comes from a history pick.
                DeviceUtils.temporaryDevice = Boolean.FALSE;
            }

            // Skip the history while values are set programmatically
            if (updatingPreferences) return;

            // Try to automatically complete title from history list
            HistoryPreference historyPreference = findPreference("list_firetv_history");
            EditTextPreference playerTitle = findPreference("text_firetv_name");
            if ((historyPreference == null) || (playerTitle == null)) return;
            // A known address fills in its stored name. An unknown address with an empty name gets
            // the name written as empty. An unknown address with a name is added to the history
            // with an empty description.
            FireTvDevice firetv = historyPreference.readEntry(newip);
            if (!TextUtils.isEmpty(firetv.getIp())) {
                // When IP address is found, also complete the title
                updatingPreferences = true;
                playerTitle.setText(firetv.getName());
                updatingPreferences = false;
            } else {
                if (TextUtils.isEmpty(playerTitle.getText())) {
                    playerTitle.setText("");
                }else{
                    historyPreference.saveEntry(newip, "", Boolean.FALSE);
                }
            }
        }

        private void onDescriptionPreferenceChanged(SharedPreferences sharedPreferences, Preference preference) {
            String ipAddress = sharedPreferences.getString("text_firetv_ip", "");
            // Don't store this entry if there is no valid ipAddress
            if (!NetworkUtils.isValidIp(ipAddress)) return;
            // Without a valid stored IP, neither the summary nor the history changes.
            String newname = ((EditTextPreference) preference).getText();
            // Show the summary for this title
            preference.setSummary(newname);

            // Skip the history while values are set programmatically
            if (updatingPreferences) return;
            HistoryPreference historyPreference = findPreference("list_firetv_history");
            if (historyPreference == null) return;
            // saveEntry replaces semicolons, so names may contain them.
            historyPreference.saveEntry(ipAddress, newname, Boolean.FALSE);
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // Try if the preference is one of our custom Preferences
            if (preference instanceof HistoryPreference) {
                HistoryFragment dialogFragment = HistoryFragment.newInstance(preference);
                // The target fragment lets the history dialog reach back to this fragment.
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
            } else {
                // Dialog creation could not be handled here. Try with the super method.
                super.onDisplayPreferenceDialog(preference);
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Preference preference = findPreference(key);
            if (preference == null) return;

            CharSequence title = preference.getTitle();
            // Handlers are chosen by comparing the title with string resources, not by key.
            if (TextUtils.equals(title, getString(R.string.pref_active_ip)))
                onIpPreferenceChanged(preference);
            if (TextUtils.equals(title, getString(R.string.pref_description)))
                onDescriptionPreferenceChanged(sharedPreferences, preference);

            if (TextUtils.equals(title, getString(R.string.pref_history))) {
                // Get selected item and read new values from the selected item
                FireTvDevice firetv = ((HistoryPreference) preference).getEntry();
                if (firetv == null) return;
                // The IP is written before the name. With the flag set, the IP handler skips its
                // history lookup, so it can't overwrite the name written next.
                updatingPreferences = true;
                // Find the corresponding entries for ip address and title and update them
                EditTextPreference p = findPreference("text_firetv_ip");
                if (p != null) {
                    p.setText(firetv.getIp());
                }
                p = findPreference("text_firetv_name");
                if (p != null) {
                    p.setText(firetv.getName());
                }
                updatingPreferences = false;
            }

            if (TextUtils.equals(title, getString(R.string.pref_use_dark_theme))) {
                // Change theme and recreate all activities and fragments
                if (DeviceUtils.themeResId == R.style.AppTheme) {
                    DeviceUtils.themeResId = R.style.AppThemeDark;
                } else {
                    DeviceUtils.themeResId = R.style.AppTheme;
                }
                if (getActivity() != null) {
                    getActivity().recreate();
                }
                // Set even without an activity to recreate. MainActivity then recreates itself on
                // resume and keeps its connection in onDestroy.
                DeviceUtils.recreatePending = Boolean.TRUE;
            }
        }
    }
}
