package de.mivavio.easyfiretools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private FireTvStub tv;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        tv = new FireTvStub(temp.newFolder("lib"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_conditions", false)
                .putBoolean("use_dark_theme", false)
                .putString("text_firetv_ip", "127.0.0.1").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FireTvStub.waitFor(() -> true);
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void connectAndDisconnectFromTheMenu() throws Exception {
        activity.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView)
                activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_mediacenter));
        FireTvStub.waitFor(() -> activity.findViewById(R.id.layout_mc_file_actions) != null);

        menu().performIdentifierAction(R.id.action_connect, 0);
        FireTvStub.waitFor(() -> DeviceUtils.connected);
        assertEquals(activity.getString(R.string.msg_connect_success, "127.0.0.1"), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.action_disconnect), menu().findItem(R.id.action_connect).getTitle());
        assertFalse(menu().findItem(R.id.action_scan).isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_mc_file_actions).getVisibility());
        assertTrue(tv.read("connected").contains("127.0.0.1:5555"));

        menu().performIdentifierAction(R.id.action_connect, 0);
        FireTvStub.waitFor(() -> !tv.read("connected").contains("127.0.0.1"));
        assertFalse(DeviceUtils.connected);
        assertEquals(activity.getString(R.string.msg_disconnect, "127.0.0.1"), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.action_connect), menu().findItem(R.id.action_connect).getTitle());
        assertTrue(menu().findItem(R.id.action_scan).isVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_mc_file_actions).getVisibility());
    }
}
