/*
 * Drives the media-center page of MainActivity against the device file tree kept by FireTvStub and
 * a loopback HttpServer started on demand. Each test opens the page on a connected activity and
 * presses its buttons. Answers come back as toasts, fields, spinners or files on the stubbed
 * device. The helpers reset toasts before acting, so FireTvStub.waitForToast returns the message
 * caused by that action alone. Confirmation dialogs are passed through accept(). At most one
 * server exists per test; each serve call adds a path with a fixed reply, and tearDown stops the
 * server.
 */
package de.mivavio.easyfiretools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaCenterTest {
    /**
     * Device path of the media center's data folder; tv.fs maps such a path to the local file that
     * stands for it.
     */
    private static final String KODI = "/Android/data/org.xbmc.kodi/files/.kodi";
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private FireTvStub tv;
    private SharedPreferences prefs;
    private MainActivity activity;
    private MediaCenterFragment page;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        tv = new FireTvStub(temp.newFolder("lib"));
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    private void open() {
        open(false);
    }

    /**
     * The network is cut before the page is shown, so any fetch the page starts on first show
     * already sees no connection.
     */
    private void open(boolean networkGoesDown) {
        activity = FireTvStub.launchConnected();
        if (networkGoesDown) noNetwork();
        FireTvStub.show(activity, R.id.nav_mediacenter);
        page = (MediaCenterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Returns the first toast after the click; a click that shows a dialog instead would leave
     * this waiting.
     */
    private String click(int id) {
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        return FireTvStub.waitForToast();
    }

    /**
     * Presses the positive button of the newest dialog, then lets the work it started run on.
     */
    private static void accept() {
        ShadowToast.reset();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FireTvStub.waitFor(() -> true);
    }

    private void serve(String path, int status, byte[] body) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * Only valid after serve has started the server, since the port is read from it.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String deviceFile(String path) throws Exception {
        return new String(Files.readAllBytes(tv.fs(path).toPath()));
    }

    private void noNetwork() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app reads as having no network at all.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void sectionHeaderOpensItsSectionAndClosesTheOthers() {
        open();
        // Opening one section collapses the other three, so only one section body is visible at a
        // time.
        activity.findViewById(R.id.txt_keymaps_title).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_keymaps).getVisibility());
        for (int id : new int[]{R.id.layout_mc_downloader, R.id.layout_advanced_settings, R.id.layout_backup}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void versionsAreReadFromTheMirrorAndItsOldFolder() throws Exception {
        open();
        // The main listing holds one apk, a link to the "old/" folder and a non-apk file. Only the
        // apk names end up in the spinner.
        serve("/releases/", 200, "<a href=\"kodi-20.2-Nexus-armeabi-v7a.apk\">x</a><a href=\"old/\">old</a><a href=\"kodi-20.2.txt\">".getBytes());
        serve("/releases/old/", 200, "<a href=\"kodi-19.4-Matrix-armeabi-v7a.apk\">x</a>".getBytes());
        // Both listing URLs are passed in one execute call; entries from the second come after
        // those of the first, prefixed with "old/".
        new KodiLinkFetchTask(page, new ProgressDialog(activity)).execute(url("/releases/"), url("/releases/old/"));
        Spinner versions = activity.findViewById(R.id.spinner_kodi_version);
        FireTvStub.waitFor(() -> versions.getCount() > 0);
        assertEquals(2, versions.getCount());
        assertEquals("kodi-20.2-Nexus-armeabi-v7a.apk", versions.getItemAtPosition(0));
        assertEquals("old/kodi-19.4-Matrix-armeabi-v7a.apk", versions.getItemAtPosition(1));

        // Once versions are loaded, asking for the latest still checks the network first.
        noNetwork();
        assertEquals(activity.getString(R.string.msg_no_network), click(R.id.button_get_latest));
    }

    @Test
    public void firstShowFetchesVersionsWhenTheSettingIsOn() {
        // With this setting on, showing the page starts a version fetch by itself; the no-network
        // toast proves the fetch was attempted.
        prefs.edit().putBoolean("check_new_mc_version", true).commit();
        ShadowToast.reset();
        open(true);
        assertEquals(activity.getString(R.string.msg_no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadSavesKodiApkOrLeavesNothingOnFailure() throws Exception {
        open();
        // Without a chosen version, the download button refuses before any request is made.
        assertEquals(activity.getString(R.string.msg_no_selection), click(R.id.button_download_mc));
        byte[] apk = new byte[10000];
        serve("/kodi.apk", 200, apk);
        serve("/missing.apk", 404, new byte[0]);
        File cached = new File(activity.getCacheDir(), "kodi.apk");
        ShadowToast.reset();
        // A 200 reply of 10000 bytes must land in the cache as kodi.apk with exactly that length.
        new DownloadTask(activity, new ProgressDialog(activity), "kodi.apk").execute(url("/kodi.apk"));
        assertEquals(activity.getString(R.string.msg_download_success), FireTvStub.waitForToast());
        assertEquals(10000, cached.length());

        ShadowToast.reset();
        // The earlier file is removed first, so the check after the 404 shows that a failed
        // download leaves no file rather than an old one.
        assertTrue(cached.delete());
        new DownloadTask(activity, new ProgressDialog(activity), "kodi.apk").execute(url("/missing.apk"));
        assertEquals(activity.getString(R.string.msg_download_failed), FireTvStub.waitForToast());
        assertFalse(cached.exists());
    }

    @Test
    public void installSendsTheDownloadedApkAndDeletesItWhenSet() throws Exception {
        // With this setting on, a successful install also removes the cached apk.
        prefs.edit().putBoolean("check_delete_mc", true).commit();
        open();
        // Before any apk is in the cache, install only reports that none is there.
        assertEquals(activity.getString(R.string.msg_no_mc_apk), click(R.id.button_mc_install));
        File apk = FireTvStub.makeApk(temp.newFolder("apk"), "org.xbmc.kodi", "20.2");
        File cached = new File(activity.getCacheDir(), "kodi.apk");
        Files.copy(apk.toPath(), cached.toPath());
        assertEquals(activity.getString(R.string.msg_success), click(R.id.button_mc_install));
        // The stub records installs in its "packages" entry as package name and version.
        assertTrue(tv.read("packages").contains("org.xbmc.kodi 20.2"));
        assertFalse(cached.exists());
    }

    @Test
    public void advancedSettingsAreReadAndMergedIntoTheDevicesFile() throws Exception {
        open();
        // Reading fills the fields from the device's settings file: 4, 20 and 30, with buffer mode
        // at spinner position 1.
        assertEquals(activity.getString(R.string.msg_settings_ok), click(R.id.button_read_advanced));
        assertEquals("4", ((EditText) activity.findViewById(R.id.input_readfactor)).getText().toString());
        assertEquals("20", ((EditText) activity.findViewById(R.id.input_memorysize)).getText().toString());
        assertEquals("30", ((EditText) activity.findViewById(R.id.input_curltimeout)).getText().toString());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner_buffermode)).getSelectedItemPosition());

        ((EditText) activity.findViewById(R.id.input_memorysize)).setText("50");
        // Overwriting an existing file asks for confirmation first, hence accept() before waiting
        // for the toast.
        activity.findViewById(R.id.button_write_advanced).performClick();
        accept();
        assertEquals(activity.getString(R.string.msg_edit_settings_ok), FireTvStub.waitForToast());
        String written = deviceFile(KODI + "/userdata/advancedsettings.xml");
        // The size field is in megabytes: 50 is written as 50 × 1024 × 1024 = 52428800. The values
        // sit in the cache block in the order memorysize, buffermode, readfactor.
        assertTrue(written, written.matches("(?s).*<cache>\\s*<memorysize>52428800</memorysize>\\s*<buffermode>1</buffermode>\\s*<readfactor>4</readfactor>.*"));
        // Exactly one memorysize tag shows the new value replaced the old one in place rather than
        // being added next to it.
        assertEquals(1, written.split("<memorysize>").length - 1);

        ((EditText) activity.findViewById(R.id.input_curltimeout)).setText("");
        activity.findViewById(R.id.button_write_advanced).performClick();
        accept();
        // An empty field is caught only after the confirmation, and nothing is written.
        assertEquals(activity.getString(R.string.msg_missing_fields), FireTvStub.waitForToast());
    }

    @Test
    public void olderMediaCenterGetsANewFileWithNetworkTags() throws Exception {
        // Marks the installed media center as version 16.1 and removes its settings file, so the
        // page must create a new one.
        Files.write(new File(tv.device, "packages").toPath(), "org.xbmc.kodi 16.1\n".getBytes());
        assertTrue(tv.fs(KODI + "/userdata/advancedsettings.xml").delete());
        open();
        assertEquals(activity.getString(R.string.msg_no_settings_file), click(R.id.button_read_advanced));
        ((EditText) activity.findViewById(R.id.input_readfactor)).setText("2");
        ((EditText) activity.findViewById(R.id.input_memorysize)).setText("10");
        ((EditText) activity.findViewById(R.id.input_curltimeout)).setText("5");
        // Creating a new file needs no confirmation; the click alone leads to the toast.
        assertEquals(activity.getString(R.string.msg_create_settings_ok), click(R.id.button_write_advanced));
        // For this version the values go under a network block with different tag names; 10 MB
        // becomes 10485760 and buffer mode stays at position 0.
        assertEquals("<advancedsettings>\n    <network>\n        <cachemembuffersize>10485760</cachemembuffersize>\n"
                + "        <buffermode>0</buffermode>\n        <readbufferfactor>2</readbufferfactor>\n"
                + "        <curlclienttimeout>5</curlclienttimeout>\n    </network>\n</advancedsettings>\n",
                deviceFile(KODI + "/userdata/advancedsettings.xml"));
    }

    @Test
    public void eachKeymapChoiceIsPushed() throws Exception {
        open();
        // Spinner position i maps to raw resource i, and each choice overwrites the same
        // keyboard.xml on the device.
        int[] raw = {R.raw.keymap1, R.raw.keymap2, R.raw.keymap3};
        for (int i = 0; i < raw.length; i++) {
            ((Spinner) activity.findViewById(R.id.spinner_keymaps)).setSelection(i);
            assertEquals(activity.getString(R.string.msg_success), click(R.id.button_keymaps));
            try (InputStream in = activity.getResources().openRawResource(raw[i])) {
                assertEquals(new String(in.readAllBytes()), deviceFile(KODI + "/userdata/keymaps/keyboard.xml"));
            }
        }
    }

    /**
     * The backup button opens a dialog whose view is the name field; accepting it submits that
     * name.
     */
    private void nameBackup(String name) {
        ShadowToast.reset();
        activity.findViewById(R.id.button_backup).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        accept();
    }

    @Test
    public void backupRestoreAndDelete() throws Exception {
        open();
        File backups = new File(DeviceUtils.backupLocation, "eftBackup");
        // Registers 1000 total, free and available blocks for the backup folder, enough for a
        // backup to pass the space check.
        ShadowStatFs.registerStats(backups, 1000, 1000, 1000);
        nameBackup("");
        assertEquals(activity.getString(R.string.msg_backup_invalid_name), FireTvStub.waitForToast());

        nameBackup("my backup");
        // A valid name brings a second confirmation before the backup runs.
        accept();
        assertEquals(activity.getString(R.string.msg_success), FireTvStub.waitForToast());
        // On disk the space in the name becomes a plus sign, while the list further down shows the
        // name as typed.
        File backup = new File(backups, "my+backup");
        assertTrue(new File(backup, "userdata/advancedsettings.xml").exists());
        Spinner list = activity.findViewById(R.id.spinner_backup);
        FireTvStub.waitFor(() -> list.getCount() == 1);
        assertEquals("my backup", ((BackupItem) list.getItemAtPosition(0)).getName());

        nameBackup("my backup");
        assertEquals(activity.getString(R.string.msg_backup_name_exists), FireTvStub.waitForToast());
        // Zero free and available blocks make the next backup fail the space check.
        ShadowStatFs.registerStats(backups, 1000, 0, 0);
        nameBackup("second");
        assertTrue(FireTvStub.waitForToast().startsWith("Not enough space"));

        // A file added only to the backup proves the restore copies the backup's contents into the
        // media-center folder.
        Files.write(new File(backup, "restored.txt").toPath(), "from the backup".getBytes());
        activity.findViewById(R.id.button_restore).performClick();
        accept();
        assertEquals(activity.getString(R.string.msg_success), FireTvStub.waitForToast());
        // The restore leaves a ".old" sibling of the folder while it works; its removal marks that
        // the restore is done.
        FireTvStub.waitFor(() -> !tv.fs(KODI + ".old").exists());
        assertEquals("from the backup", deviceFile(KODI + "/restored.txt"));

        // Deletes the backup that is selected in the spinner, which here is the only one.
        activity.findViewById(R.id.button_delete_backup).performClick();
        accept();
        assertEquals(activity.getString(R.string.msg_success), FireTvStub.waitForToast());
        assertFalse(backup.exists());
        FireTvStub.waitFor(() -> list.getCount() == 0);
    }

    @Test
    public void notConnectedOrNotInstalledSendsNothing() throws Exception {
        open();
        // Removes the whole media-center folder on the device, so the page treats it as not
        // installed.
        tv.run("rm", "-rf", tv.fs(KODI).getPath());
        assertEquals(activity.getString(R.string.msg_mc_not_installed), click(R.id.button_keymaps));
        // After disconnecting, every action stops at the connection check before touching the
        // device.
        activity.disconnect(false);
        assertEquals(activity.getString(R.string.msg_not_connected), click(R.id.button_read_advanced));
        assertEquals(activity.getString(R.string.msg_not_connected), click(R.id.button_mc_install));
        // The folder is still absent, so neither the keymap push nor the later actions recreated
        // it.
        assertFalse(tv.fs(KODI).exists());
    }
}
