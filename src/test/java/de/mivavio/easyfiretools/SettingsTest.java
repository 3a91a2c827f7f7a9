package de.mivavio.easyfiretools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Default SharedPreferences of the test application, read by the tests to see what the
     * fragment stored.
     */
    private SharedPreferences prefs;
    private SettingsActivity activity;
    private SettingsActivity.PreferencesFragment fragment;

    /**
     * The statics and the stored IP must be set before the activity is built, because they are
     * only in place for the activity to use if they come first.
     */
    @Before
    public void setUp() throws Exception {
        DeviceUtils.themeResId = R.style.AppTheme;
        DeviceUtils.temporaryDevice = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() rather than apply() makes the write synchronous, so the value is stored before
        // setup() creates the fragment.
        prefs.edit().putString("text_firetv_ip", "127.0.0.1").commit();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (SettingsActivity.PreferencesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_settings);
    }

    private EditTextPreference pref(String key) {
        return fragment.findPreference(key);
    }

    /**
     * Returns the empty string when the file has never been written, so an empty history and a
     * missing file compare the same.
     */
    private String history() throws Exception {
        File file = new File(activity.getFilesDir(), "firetv_history.txt");
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    private void writeHistory(String text) throws Exception {
        Files.write(new File(activity.getFilesDir(), "firetv_history.txt").toPath(), text.getBytes());
    }

    /**
     * Depth-first search of the view tree for the first ListView. It returns null when there is
     * none, so a caller that dereferences the result fails at once if the dialog has no list.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void validIpTakesItsNameFromTheHistoryOrIsAddedToIt() throws Exception {
        writeHistory("127.0.0.2;Living room\n");
        pref("text_firetv_ip").setText("127.0.0.2");
        assertEquals("127.0.0.2", pref("text_firetv_ip").getSummary().toString());
        assertEquals("Living room", prefs.getString("text_firetv_name", ""));

        pref("text_firetv_ip").setText("127.0.0.3");
        // The unknown IP is written with an empty name and put before the existing line, which
        // shows that new entries go first.
        assertEquals("127.0.0.3;\n127.0.0.2;Living room\n", history());
    }

    @Test
    public void nameBecomesTheSummaryAndIsStoredInTheHistory() throws Exception {
        pref("text_firetv_name").setText("Bedroom");
        assertEquals("Bedroom", pref("text_firetv_name").getSummary().toString());
        assertEquals("127.0.0.1;Bedroom\n", history());
    }

    @Test
    public void fullHistoryKeepsItsOtherLinesWhenOneIsUpdatedOrRemoved() throws Exception {
        StringBuilder others = new StringBuilder();
        for (int i = 2; i <= 10; i++) others.append("127.0.0.").append(i).append(";\n");
        writeHistory(others + "127.0.0.1;\n");
        pref("text_firetv_name").setText("Bedroom");
        assertEquals(others + "127.0.0.1;Bedroom\n", history());

        ((HistoryPreference) fragment.findPreference("list_firetv_history")).saveEntry("127.0.0.2", "", true);
        assertEquals(others.substring("127.0.0.2;\n".length()) + "127.0.0.1;Bedroom\n", history());
    }

    @Test
    public void historyDialogAppliesAPickAndRemovesAfterConfirming() throws Exception {
        writeHistory("127.0.0.4;Kitchen\n127.0.0.5;Office\n");
        HistoryPreference history = fragment.findPreference("list_firetv_history");
        fragment.onDisplayPreferenceDialog(history);
        // waitFor gets a condition that already holds, so any pause comes from waitFor itself,
        // between opening the dialog and looking it up.
        FireTvStub.waitFor(() -> true);
        HistoryFragment dialog = (HistoryFragment) fragment.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ListView list = findList(dialog.getDialog().getWindow().getDecorView());
        assertEquals(2, list.getCount());
        shadowOf(list).performItemClick(1);
        FireTvStub.waitFor(() -> true);
        assertEquals("127.0.0.5", prefs.getString("text_firetv_ip", ""));
        assertEquals("Office", prefs.getString("text_firetv_name", ""));

        fragment.onDisplayPreferenceDialog(history);
        FireTvStub.waitFor(() -> true);
        dialog = (HistoryFragment) fragment.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        list = findList(dialog.getDialog().getWindow().getDecorView());
        // A long click on position 0, the Kitchen entry, opens a confirmation alert, and the entry
        // is only gone after its positive button is pressed.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FireTvStub.waitFor(() -> true);
        assertFalse(history().contains("127.0.0.4"));
        assertEquals(activity.getString(R.string.msg_removed_from_history), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void darkThemeSwitchChangesTheThemeAndRecreates() {
        SwitchPreferenceCompat dark = fragment.findPreference("use_dark_theme");
        // Inverting the current state rather than setting true keeps the toggle a real change; the
        // assertion below expects the dark theme afterwards.
        dark.setChecked(!dark.isChecked());
        assertEquals(R.style.AppThemeDark, DeviceUtils.themeResId);
        assertTrue(DeviceUtils.recreatePending);
        // recreatePending is static, so it is cleared here or it would stay set for later tests in
        // the same process.
        DeviceUtils.recreatePending = false;
    }

    @Test
    public void invalidIpIsRefusedAndTheOldValueStays() {
        // 300 is above 255, the largest value an IPv4 octet can take, so the value is refused.
        pref("text_firetv_ip").setText("300.1.1.1");
        assertEquals("127.0.0.1", prefs.getString("text_firetv_ip", ""));
        assertEquals("127.0.0.1", pref("text_firetv_ip").getSummary().toString());
        assertEquals(activity.getString(R.string.msg_not_an_ip), ShadowToast.getTextOfLatestToast());
    }
}
