/*
 * Robolectric tests for sideloading APKs onto a simulated Fire TV. Each test installs two fake
 * packages into the shadow package manager, launches a MainActivity connected to a FireTvStub and
 * waits until the app list is filled. Installs are started either from the installed-apps list or
 * from the custom-APK tab, where a picked file is copied into the cache directory first. The tests
 * then read the stub's "packages" and "connected" records and the latest toast to see what reached
 * the device. PickedFiles stands in for the system file picker and is only set up in the tests
 * that call installPicker.
 */
package de.mivavio.easyfiretools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SideloadTest {
    /**
     * Gives each test its own folders for the stub's files and the built APK, deleted after the
     * test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private FireTvStub tv;
    private MainActivity activity;
    private File apk;

    @Before
    public void setUp() throws Exception {
        tv = new FireTvStub(temp.newFolder("lib"));
        // Both fake apps point at this one APK, which makeApk builds with package com.example.tool
        // and version 2.1; the install tests expect that pair in the stub's package record.
        apk = FireTvStub.makeApk(temp.newFolder("apk"), "com.example.tool", "2.1");
        addApp("com.example.tool", "aardvark Tool", apk, 0);
        // The system-flagged app, whose label starts with capitals, is there to show that system
        // apps are left out of the list.
        addApp("com.example.system", "AAA System", apk, ApplicationInfo.FLAG_SYSTEM);
        activity = FireTvStub.launchConnected();
        FireTvStub.waitFor(() -> appList().getCount() > 0);
        // Clears the toasts raised while connecting, so each test only sees its own.
        ShadowToast.reset();
    }

    /**
     * Registers a PackageInfo whose sourceDir and publicSourceDir name the given file, which is
     * what the list's size is checked against.
     */
    private static void addApp(String pkg, String label, File apk, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private ListView appList() {
        return activity.findViewById(R.id.lst_apps);
    }

    /**
     * Confirms the latest alert and waits until a toast appeared and no ProgressDialog is still
     * showing, so the asserts run after the transfer has ended.
     */
    private void confirmAndWaitForToast() throws Exception {
        ShadowToast.reset();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FireTvStub.waitFor(() -> ShadowToast.getLatestToast() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
    }

    /**
     * Tab index 1 is the custom-APK tab that holds the select and install buttons.
     */
    private void selectCustomTab() {
        ((TabLayout) activity.findViewById(R.id.tab_sideload)).getTabAt(1).select();
        FireTvStub.waitFor(() -> true);
    }

    @Test
    public void installedAppIsListedAndInstalledOnTheDevice() throws Exception {
        // Position 0 must be the user app; the loop below proves the system app is not anywhere in
        // the list.
        ListEntry first = (ListEntry) appList().getItemAtPosition(0);
        assertEquals("aardvark Tool", first.getTitle());
        assertEquals("com.example.tool", first.getSubtext());
        assertEquals(DeviceUtils.formatSize(apk.length()), first.getSizeText());
        assertNotNull(first.getIcon());
        for (int i = 0; i < appList().getCount(); i++) {
            assertFalse("AAA System".equals(((ListEntry) appList().getItemAtPosition(i)).getTitle()));
        }

        shadowOf(appList()).performItemClick(0);
        confirmAndWaitForToast();
        assertEquals(activity.getString(R.string.msg_success), ShadowToast.getTextOfLatestToast());
        assertTrue(tv.read("packages").contains("com.example.tool 2.1"));
    }

    @Test
    public void customApkIsPickedShownInstalledAndCleared() throws Exception {
        selectCustomTab();
        // Before PickedFiles.installPicker nothing answers the picker intent, so the activity
        // reports that no file browser exists.
        activity.findViewById(R.id.button_select_apk).performClick();
        assertEquals(activity.getString(R.string.msg_no_file_browser), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        PickedFiles.installPicker();
        activity.findViewById(R.id.button_select_apk).performClick();
        Intent picker = PickedFiles.answer(activity, apk);
        assertEquals("application/vnd.android.package-archive", picker.getType());
        // The wait ends either when the panel shows or when a toast appears; the null toast check
        // below tells which one ended it.
        FireTvStub.waitFor(() -> activity.findViewById(R.id.layout_custom_apk_file).getVisibility() == View.VISIBLE
                || ShadowToast.getLatestToast() != null);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // The picked file is copied to cache/apk under its package name, and a successful install
        // deletes that copy and hides the panel again.
        File cached = new File(activity.getCacheDir(), "apk/com.example.tool.apk");
        assertTrue(cached.exists());
        assertEquals(activity.getString(R.string.lbl_apk_title, "com.example.tool", DeviceUtils.formatSize(apk.length())),
                ((TextView) activity.findViewById(R.id.txt_title_apk)).getText().toString());

        activity.findViewById(R.id.button_install_apk).performClick();
        confirmAndWaitForToast();
        assertEquals(activity.getString(R.string.msg_success), ShadowToast.getTextOfLatestToast());
        assertTrue(tv.read("packages").contains("com.example.tool 2.1"));
        assertFalse(cached.exists());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_custom_apk_file).getVisibility());
    }

    @Test
    public void pickedFileThatIsNoApkLeavesThePanelEmpty() throws Exception {
        selectCustomTab();
        PickedFiles.installPicker();
        // The .apk suffix alone is not enough; the contents are plain text, so reading the package
        // info fails.
        File text = temp.newFile("notes.apk");
        Files.write(text.toPath(), "not an apk".getBytes());
        activity.findViewById(R.id.button_select_apk).performClick();
        PickedFiles.answer(activity, text);
        assertEquals(activity.getString(R.string.error_get_apk_info), FireTvStub.waitForToast());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_custom_apk_file).getVisibility());

        // An item that the provider no longer holds gives no name to copy it to.
        ShadowToast.reset();
        activity.findViewById(R.id.button_select_apk).performClick();
        PickedFiles.answer(activity, new File(temp.getRoot(), "gone.apk"));
        assertEquals(activity.getString(R.string.error_get_apk_info), FireTvStub.waitForToast());
    }

    /**
     * Runs a transfer task with the install command for apkPath and returns the text of the toast
     * it shows, clearing older toasts first.
     */
    private String toastOf(android.os.AsyncTask<String[], ?, ?> task, String apkPath) {
        ShadowToast.reset();
        task.execute(AdbCommands.install(apkPath));
        return FireTvStub.waitForToast();
    }

    @Test
    public void bothTransferPathsReportTheInstallResult() throws Exception {
        // An empty file, which the plain file transfer reports as a generic error and the ADB path
        // reports with the reason INSTALL_FAILED_INVALID_APK.
        File broken = temp.newFile("broken.apk");
        assertEquals(activity.getString(R.string.msg_success), toastOf(new FileTransferTask(activity, new ProgressDialog(activity)), apk.getPath()));
        assertEquals(activity.getString(R.string.msg_error), toastOf(new FileTransferTask(activity, new ProgressDialog(activity)), broken.getPath()));
        assertEquals(activity.getString(R.string.error) + ": INSTALL_FAILED_INVALID_APK",
                toastOf(new AdbTransferTask(activity, new ProgressDialog(activity), 1), broken.getPath()));
    }

    @Test
    public void notConnectedSendsNothing() throws Exception {
        // disconnect(false) is followed by a wait on the stub's connected record, so the clicks
        // below run against a device that is really gone.
        activity.disconnect(false);
        FireTvStub.waitFor(() -> tv.read("connected").isEmpty());
        shadowOf(appList()).performItemClick(0);
        assertEquals(activity.getString(R.string.msg_not_connected), ShadowToast.getTextOfLatestToast());
        selectCustomTab();
        ShadowToast.reset();
        activity.findViewById(R.id.button_install_apk).performClick();
        assertEquals(activity.getString(R.string.msg_not_connected), ShadowToast.getTextOfLatestToast());
        // The package record must still lack the app, proving that neither button sent anything to
        // the device.
        assertFalse(tv.read("packages").contains("com.example.tool"));
    }
}
