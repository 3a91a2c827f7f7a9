/*
 * Drives MainActivity's connect menu action against the adb program and device folder that
 * FireTvStub copies into a temporary folder for each test. Each test stores the address and
 * autoconnect settings, builds the activity, then triggers connect or disconnect. It then waits on
 * the main looper for the toast or dialog that ends the attempt. Results are checked three ways:
 * the toast text, the static DeviceUtils.connected flag and the device's connected state file. One
 * test instead checks that long command output is read whole.
 */
package de.mivavio.easyfiretools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Fresh for each test; its constructor also resets the DeviceUtils and AdbCommands statics, so
     * no test starts with the previous one's connection.
     */
    private FireTvStub tv;
    /**
     * Kept so a test can recreate the activity as a configuration change would.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        tv = new FireTvStub(temp.newFolder("lib"));
    }

    /**
     * A null ip removes the stored address, so the app falls back to its default address, which
     * the first test expects to answer with the default-address hint.
     */
    private void launch(String ip, boolean autoConnect) throws Exception {
        SharedPreferences.Editor editor = FireTvStub.settings().putBoolean("autoconnect", autoConnect);
        if (ip == null) editor.remove("text_firetv_ip");
        else editor.putString("text_firetv_ip", ip);
        // commit writes before returning, so the values are stored before the activity is built.
        editor.commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // A condition that is already true still idles the main looper once, running what setup
        // posted.
        FireTvStub.waitFor(() -> true);
    }

    private void connectAndWaitForToast() throws Exception {
        // Both shadows are cleared so the wait below sees only what this connect attempt produces.
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        menu().performIdentifierAction(R.id.action_connect, 0);
        // A progress dialog shows while connecting, so only a toast or an alert dialog that is not
        // a ProgressDialog marks the end of the attempt.
        FireTvStub.waitFor(() -> ShadowToast.getLatestToast() != null
                || (ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
    }

    @Test
    public void defaultAddressGivesTheHint() throws Exception {
        launch(null, false);
        connectAndWaitForToast();
        assertEquals(activity.getString(R.string.msg_default_ip), ShadowToast.getTextOfLatestToast());
        // The attempt never reaches adb, so the device's connected file stays empty.
        assertEquals("", tv.read("connected"));
    }

    @Test
    public void unreachableAddressGivesTheDebuggingHint() throws Exception {
        launch("192.0.2.10", false);
        connectAndWaitForToast();
        assertEquals(activity.getString(R.string.msg_debug_error, "192.0.2.10"), ShadowToast.getTextOfLatestToast());
        assertFalse(DeviceUtils.connected);
    }

    @Test
    public void unauthorizedDeviceAsksAndConnectsOnceAllowed() throws Exception {
        launch("127.0.0.1", false);
        // While this mark file exists, the connection is expected to stop at the authorization
        // dialog.
        File mark = new File(tv.device, "unauthorized");
        assertTrue(mark.createNewFile());
        connectAndWaitForToast();
        AlertDialog auth = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dlg_auth), shadowOf(auth).getMessage().toString());

        // Removing the mark before OK is pressed plays the part of allowing debugging on the
        // device, so the retry succeeds.
        assertTrue(mark.delete());
        auth.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FireTvStub.waitFor(() -> DeviceUtils.connected);
        assertEquals(activity.getString(R.string.msg_connect_success, "127.0.0.1"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unauthorizedDeviceThatStaysLockedFailsTheCheck() throws Exception {
        launch("127.0.0.1", false);
        assertTrue(new File(tv.device, "unauthorized").createNewFile());
        connectAndWaitForToast();
        // Here the mark stays, so the check after OK ends in the auth-failed toast and no
        // connection.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.msg_auth_failed), FireTvStub.waitForToast());
        assertFalse(DeviceUtils.connected);
    }

    @Test
    public void autoConnectConnectsOnceAtStart() throws Exception {
        // With autoconnect on, setup connects without any menu action.
        launch("127.0.0.1", true);
        FireTvStub.waitFor(() -> DeviceUtils.connected);
        // Because the app is already connected, the same menu action now disconnects.
        menu().performIdentifierAction(R.id.action_connect, 0);
        FireTvStub.waitFor(() -> tv.read("connected").isEmpty());
        // Rebuilding the menu and then waiting three seconds gives a second automatic connect the
        // chance to run; connected staying false shows autoconnect fires only at start.
        activity.invalidateOptionsMenu();
        FireTvStub.waitFor(() -> true);
        Thread.sleep(3000);
        FireTvStub.waitFor(() -> true);
        assertFalse(DeviceUtils.connected);
    }

    @Test
    public void longCommandOutputIsReadWhole() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 20000; i++) text.append("line ").append(i).append('\n');
        File big = temp.newFile("big.txt");
        Files.write(big.toPath(), text.toString().getBytes());
        String[] cat = {"cat", big.getPath()};
        // The commands run on a worker thread, so the 20 second timeout on get turns a hang into a
        // failure instead of blocking the test.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            // The result of runCommand is not checked; it only has to return within the timeout.
            worker.submit(() -> DeviceUtils.runCommand(cat)).get(20, TimeUnit.SECONDS);
            assertEquals(20000, worker.submit(() -> DeviceUtils.runCommandLines(cat)).get(20, TimeUnit.SECONDS).size());
            assertTrue(worker.submit(() -> DeviceUtils.runCommandOutput(cat)).get(20, TimeUnit.SECONDS).endsWith("line 19999"));
        } finally {
            // shutdownNow interrupts a command that is still running after a timeout.
            worker.shutdownNow();
        }
    }

    /**
     * The connect and scan items live in the toolbar's menu, not in the drawer.
     */
    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void connectAndDisconnectFromTheMenu() throws Exception {
        launch("127.0.0.1", false);
        FireTvStub.show(activity, R.id.nav_mediacenter);
        // A recreated window (rotation, theme) shows its restored page, which the connection reaches.
        activity = controller.recreate().get();
        // Idles once so the restored page is built before connecting.
        FireTvStub.waitFor(() -> true);

        menu().performIdentifierAction(R.id.action_connect, 0);
        FireTvStub.waitFor(() -> DeviceUtils.connected);
        assertEquals(activity.getString(R.string.msg_connect_success, "127.0.0.1"), ShadowToast.getTextOfLatestToast());
        // Once connected, the same menu item reads Disconnect, Scan is hidden and the media
        // center's file actions appear; the device records the address with port 5555.
        assertEquals(activity.getString(R.string.action_disconnect), menu().findItem(R.id.action_connect).getTitle());
        assertFalse(menu().findItem(R.id.action_scan).isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_mc_file_actions).getVisibility());
        assertTrue(tv.read("connected").contains("127.0.0.1:5555"));

        menu().performIdentifierAction(R.id.action_connect, 0);
        // Waits on the device file rather than on the flag, so the UI checks below run after the
        // disconnect has finished.
        FireTvStub.waitFor(() -> !tv.read("connected").contains("127.0.0.1"));
        assertFalse(DeviceUtils.connected);
        assertEquals(activity.getString(R.string.msg_disconnect, "127.0.0.1"), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.action_connect), menu().findItem(R.id.action_connect).getTitle());
        assertTrue(menu().findItem(R.id.action_scan).isVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_mc_file_actions).getVisibility());
    }
}
