/*
 * Exercises the task manager, system info and remote control pages on an activity that has already
 * connected to the device folder through autoconnect. The device's running, keys, sleep and
 * activities files record what the app asked adb to do. Each test clicks buttons and confirms
 * dialogs where needed, then waits on the main looper until those files or a toast show the
 * result. The check_rc setting is stored as true before launch.
 */
package de.mivavio.easyfiretools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

/** The task manager, system info and remote control pages. */
@RunWith(RobolectricTestRunner.class)
public class DevicePagesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private FireTvStub tv;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        tv = new FireTvStub(temp.newFolder("lib"));
        // Three packages run, yet the task list shows only two, so com.svox.pico is never listed
        // and stays running after stop all.
        Files.write(new File(tv.device, "running").toPath(), "org.xbmc.kodi\ncom.svox.pico\ncom.netflix.ninja\n".getBytes());
        FireTvStub.settings().putBoolean("check_rc", true).commit();
        // Launch comes last so the settings and the running file are in place when the activity
        // starts.
        activity = FireTvStub.launchConnected();
    }

    private void show(int navId) {
        FireTvStub.show(activity, navId);
        // Toasts from opening the page are cleared so later checks see only the action's own
        // toast.
        ShadowToast.reset();
    }

    /**
     * Clicks a button, optionally confirms its dialog with the positive button, and returns the
     * toast the action ends in; with confirm true but no dialog shown, the call throws.
     */
    private String click(int id, boolean confirm) {
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        if (confirm) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        return FireTvStub.waitForToast();
    }

    private String titles(ListView list) {
        StringBuilder text = new StringBuilder();
        // Joins the titles with spaces, e.g. "com.netflix.ninja org.xbmc.kodi".
        for (int i = 0; i < list.getCount(); i++) text.append(((ListEntry) list.getItemAtPosition(i)).getTitle()).append(' ');
        return text.toString().trim();
    }

    private static File newest(File folder) {
        File[] files = folder.listFiles();
        // Exactly one file is required, so the returned file is surely the one just saved and the
        // folder holds nothing else.
        assertTrue(files != null && files.length == 1);
        return files[0];
    }

    @Test
    public void runningAppsAreListedStoppedOneByOneOrAll() {
        show(R.id.nav_taskmanager);
        ListView tasks = activity.findViewById(R.id.lst_tasklist);
        // The list fills asynchronously and shows its entries in the order asserted below, not in
        // the running file's order.
        FireTvStub.waitFor(() -> tasks.getCount() == 2);
        assertEquals("com.netflix.ninja org.xbmc.kodi", titles(tasks));

        // Position 1 is org.xbmc.kodi; after confirming, only it leaves both the list and the
        // device.
        shadowOf(tasks).performItemClick(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FireTvStub.waitFor(() -> "com.netflix.ninja".equals(titles(tasks)));
        assertFalse(tv.read("running").contains("kodi"));

        assertEquals(activity.getString(R.string.msg_stopped_all_tasks), click(R.id.button_stop_all, true));
        FireTvStub.waitFor(() -> tv.read("running").equals("com.svox.pico\n"));
        // The second press finds nothing listed, opens no dialog and only reports that no tasks
        // are active.
        assertEquals(activity.getString(R.string.msg_no_active_tasks), click(R.id.button_stop_all, false));
    }

    @Test
    public void screenshotAndVideoArePulledToThePhone() throws Exception {
        show(R.id.nav_taskmanager);
        assertEquals(activity.getString(R.string.msg_mediatransfer_success), click(R.id.button_screenshot, true));
        File shot = newest(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "EasyFireTools"));
        // The name is firetv_, the date, and four two-digit fields separated by underscores,
        // ending in .jpg.
        assertTrue(shot.getName().matches("firetv_\\d{4}-\\d\\d-\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.jpg"));
        // The temporary picture on the device is removed after it is pulled.
        FireTvStub.waitFor(() -> !tv.fs("/eft_screen.png").exists());

        activity.findViewById(R.id.button_video).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FireTvStub.waitFor(() -> tv.fs("/eft_video.mp4").exists());
        ShadowToast.reset();
        // Recording starts on confirm and keeps running while its dialog is open; cancelling the
        // dialog leads to the pull and its success toast.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        assertEquals(activity.getString(R.string.msg_mediatransfer_success), FireTvStub.waitForToast());
        File video = newest(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "EasyFireTools"));
        assertTrue(video.getName().matches("firetv_.*\\.mp4"));
        FireTvStub.waitFor(() -> !tv.fs("/eft_video.mp4").exists());
    }

    @Test
    public void devToolsStandbyAndRestart() {
        show(R.id.nav_taskmanager);
        // Dev tools sends its command without a confirm dialog and starts the activity checked
        // below.
        assertEquals(activity.getString(R.string.msg_command_send), click(R.id.button_devtools, false));
        FireTvStub.waitFor(() -> tv.read("activities").contains("com.amazon.ssm/com.amazon.ssm.ControlPanel"));

        activity.findViewById(R.id.button_standby).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Standby follows the device's sleep state: the first press sends SLEEP, the second
        // WAKEUP, one key each.
        FireTvStub.waitFor(() -> tv.read("sleep").equals("Asleep\n"));
        activity.findViewById(R.id.button_standby).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FireTvStub.waitFor(() -> tv.read("sleep").equals("Awake\n"));
        assertEquals("SLEEP\nWAKEUP\n", tv.read("keys"));

        assertEquals(activity.getString(R.string.msg_restart_device), click(R.id.button_restart, true));
        // Restart drops the connection both in the app and in the device's connected file.
        assertFalse(DeviceUtils.connected);
        assertEquals("", tv.read("connected"));
    }

    @Test
    public void everyToolNeedsAConnection() {
        show(R.id.nav_taskmanager);
        activity.disconnect(false);
        // Waiting on the device file makes sure adb has really disconnected before the buttons are
        // tried.
        FireTvStub.waitFor(() -> tv.read("connected").isEmpty());
        for (int id : new int[]{R.id.button_stop_all, R.id.button_screenshot, R.id.button_video,
                R.id.button_devtools, R.id.button_restart, R.id.button_standby}) {
            // Each tool refuses with the not-connected toast before sending anything, so no key
            // reaches the device below either.
            assertEquals(activity.getString(R.string.msg_not_connected), click(id, false));
        }
        show(R.id.nav_remotecontrol);
        assertEquals(activity.getString(R.string.msg_not_connected), click(R.id.button_rc_up, false));
        assertEquals("", tv.read("keys"));
    }

    @Test
    public void propertiesAreGroupedAndLocalized() throws Exception {
        // Example of the mapping checked below: ro.build.version.sdk=28 becomes group Build with
        // title Version sdk, and sys.boot_completed=1 shows as Boot completed=yes; sys.usb.config
        // and net.tcp.buffersize.wifi do not appear at all.
        Files.write(new File(tv.device, "props").toPath(), ("bluetooth.status=on\nro.build.version.sdk=28\n"
                + "init.svc.adbd=running\nsys.usb.config=adb\nsys.boot_completed=1\nnet.tcp.buffersize.wifi=1,2\n"
                + "net.hostname=firetv\n").getBytes());
        show(R.id.nav_systeminfo);
        ExpandableListView groups = activity.findViewById(R.id.elst_sysinfo);
        // The adapter appears only after the properties are read, so its presence marks the end of
        // loading.
        FireTvStub.waitFor(() -> groups.getExpandableListAdapter() != null);
        StringBuilder shown = new StringBuilder();
        for (int g = 0; g < groups.getExpandableListAdapter().getGroupCount(); g++) {
            shown.append(groups.getExpandableListAdapter().getGroup(g)).append(':');
            for (int c = 0; c < groups.getExpandableListAdapter().getChildrenCount(g); c++) {
                SystemProperty p = (SystemProperty) groups.getExpandableListAdapter().getChild(g, c);
                shown.append(' ').append(p.getTitle()).append('=').append(p.getValue());
            }
            shown.append('\n');
        }
        // Groups come in alphabetical order, each line listing its children as title=value.
        assertEquals("Bluetooth: Status=on\nBuild: Version sdk=28\nNetwork: Hostname=firetv\n"
                + "Services: Adbd=running\nSystem: Boot completed=yes\n", shown.toString());
    }

    @Test
    public void remoteKeysLongPressesStandbyAndApps() {
        show(R.id.nav_remotecontrol);
        activity.findViewById(R.id.button_rc_up).performClick();
        activity.findViewById(R.id.button_rc_play).performLongClick();
        activity.findViewById(R.id.button_rc_mute).performClick();
        activity.findViewById(R.id.button_rc_standby).performClick();
        activity.findViewById(R.id.button_rc_kodi).performClick();
        FireTvStub.waitFor(() -> tv.read("activities").contains("org.xbmc.kodi/.Splash") && tv.read("keys").contains("SLEEP"));
        // Keys are recorded in click order; the long click sends MEDIA_PLAY_PAUSE with
        // --longpress, and the app button starts the Splash activity instead of sending a key.
        assertEquals("DPAD_UP\n--longpress MEDIA_PLAY_PAUSE\nVOLUME_MUTE\nSLEEP\n", tv.read("keys"));
        assertEquals("Asleep\n", tv.read("sleep"));

        // A sleep-state query that can't run toggles nothing.
        File adb = new File(tv.dir, "lib_adb.so");
        File off = new File(tv.dir, "adb.off");
        // With lib_adb.so renamed away, every adb call fails until it is renamed back.
        assertTrue(adb.renameTo(off));
        activity.findViewById(R.id.button_rc_standby).performClick();
        AtomicBoolean queried = new AtomicBoolean();
        // Queued behind the work already on AsyncTask's serial executor, this marker runs only
        // after that work has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> queried.set(true));
        FireTvStub.waitFor(queried::get);
        FireTvStub.waitFor(() -> true);
        assertTrue(off.renameTo(adb));
        // The keys file still ends with the first SLEEP, so the failed query sent no key.
        assertEquals("DPAD_UP\n--longpress MEDIA_PLAY_PAUSE\nVOLUME_MUTE\nSLEEP\n", tv.read("keys"));
    }
}
