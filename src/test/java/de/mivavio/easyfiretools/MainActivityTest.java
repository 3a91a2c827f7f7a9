/*
 * Exercises MainActivity under Robolectric: the first-start conditions dialog, the alert shown
 * when no adb binary is found, the back-button order, and the remote-control drawer entry that
 * follows a setting. Each test builds a fresh FireTvStub over a temporary "lib" folder and reads
 * the app's default shared preferences. It then asserts on what the activity shows in its content
 * frame, drawer, dialogs and toasts. Tests that need a connection start through
 * FireTvStub.launchConnected. The others build the activity directly, so the conditions dialog
 * appears unless "show_conditions" was set to false beforehand.
 */
package de.mivavio.easyfiretools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Menu;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Rebuilt for every test in setUp; the back test reads its "connected" entry to see when the
     * device link is gone.
     */
    private FireTvStub tv;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The stub is created before any activity is built, so the activity finds the stub's
        // folder when it starts.
        tv = new FireTvStub(temp.newFolder("lib"));
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private MainActivity launch() throws Exception {
        // setup() drives the activity through create, start and resume. The always-true waitFor
        // then serves as a settle step after startup, so dialogs and toasts triggered during
        // startup exist before the test asserts on them.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FireTvStub.waitFor(() -> true);
        return activity;
    }

    private MainActivity launchConnected() throws Exception {
        return FireTvStub.launchConnected();
    }

    /**
     * The drawer's items come from the NavigationView menu, so visibility and order are checked
     * there rather than on views.
     */
    private static Menu drawerMenu(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    @Test
    public void firstStartShowsConditionsAndSideloadPage() throws Exception {
        MainActivity activity = launch();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SideloadFragment);
        TabLayout tabs = activity.findViewById(R.id.tab_sideload);
        // The sideload page carries two tabs on first start.
        assertEquals(2, tabs.getTabCount());
        Menu drawer = drawerMenu(activity);
        assertEquals(R.id.nav_sideload, drawer.getItem(0).getItemId());
        assertTrue(drawer.findItem(R.id.nav_mediacenter).isVisible());
        assertTrue(drawer.findItem(R.id.nav_settings).isVisible());

        AlertDialog conditions = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(conditions);
        assertTrue(conditions.isShowing());
        // Accepting the conditions is what persists the flag; the dialog alone changes nothing.
        conditions.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The default of true means a missing key counts as "show again", so only an explicit
        // false proves the write.
        assertFalse(prefs.getBoolean("show_conditions", true));
    }

    @Test
    public void decliningTheConditionsFinishes() throws Exception {
        MainActivity activity = launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        // Declining writes nothing, so the conditions come back on the next start.
        assertTrue(prefs.getBoolean("show_conditions", true));
    }

    @Test
    public void missingAdbShowsTheAlert() throws Exception {
        // Turning the conditions off first keeps their dialog from being the latest one, which the
        // assertion below reads.
        prefs.edit().putBoolean("show_conditions", false).commit();
        // Points the native library folder at an empty directory, so the lookup for the binary
        // finds nothing.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = temp.newFolder("empty").getPath();
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.msg_adb_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void backClosesTheDrawerThenReturnsToSideloadThenDisconnectsAndFinishes() throws Exception {
        MainActivity activity = launchConnected();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opening without animation makes the drawer fully open at once; the listener is added
        // afterwards, so it records only the states caused by the back press.
        drawer.openDrawer(GravityCompat.START, false);
        List<Integer> drawerStates = new ArrayList<>();
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerStates.add(newState);
            }
        });
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        // The drawer starts closing (it animates, which a test does not finish).
        assertTrue(drawerStates.contains(DrawerLayout.STATE_SETTLING));
        assertFalse(activity.isFinishing());
        // Closed by hand because the closing animation started by back never finishes here.
        drawer.closeDrawer(GravityCompat.START, false);

        activity.onNavigationItemSelected(drawerMenu(activity).findItem(R.id.nav_taskmanager));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TaskManagerFragment);
        // Back from any page other than sideload goes to sideload and keeps the connection.
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SideloadFragment);
        assertTrue(DeviceUtils.connected);

        // Back to the sideload page through the drawer leaves no page below it to pop.
        for (int item : new int[]{R.id.nav_mediacenter, R.id.nav_sideload}) {
            // Each selection is made with the drawer open, as a user would; ending on sideload is
            // what the final back must handle.
            drawer.openDrawer(GravityCompat.START, false);
            activity.onNavigationItemSelected(drawerMenu(activity).findItem(item));
            drawer.closeDrawer(GravityCompat.START, false);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SideloadFragment);

        // Saved so the end of the test can show that leaving through back raised no new toast.
        CharSequence lastToast = ShadowToast.getTextOfLatestToast();
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back on the sideload page disconnects first. The stub's "connected" entry turning empty
        // marks that the disconnect reached the device side.
        FireTvStub.waitFor(() -> tv.read("connected").isEmpty());
        assertTrue(activity.isFinishing());
        assertFalse(DeviceUtils.connected);
        assertEquals(lastToast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteControlPageFollowsTheSetting() throws Exception {
        // Writes the stub's prepared settings, in which the remote-control entry comes out hidden.
        FireTvStub.settings().commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertFalse(drawerMenu(activity).findItem(R.id.nav_remotecontrol).isVisible());
        prefs.edit().putBoolean("check_rc", true).commit();
        // The setting is only read again on resume, so a pause and resume is needed before the
        // entry shows.
        controller.pause().resume();
        assertTrue(drawerMenu(activity).findItem(R.id.nav_remotecontrol).isVisible());
    }
}
