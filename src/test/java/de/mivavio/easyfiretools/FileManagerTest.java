/*
 * Covers the three tabs of the file manager page on a connected activity. One uploads a picked
 * local file to a chosen device folder; one browses a device folder and downloads, renames and
 * deletes there; one uninstalls or clears packages. Device files sit under the device folder's fs
 * tree, reached through FireTvStub.fs. Actions go through a confirm dialog whose positive button
 * starts the work, then a toast that reports the result; the helpers wait for both on the main
 * looper.
 */
package de.mivavio.easyfiretools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import com.google.android.material.tabs.TabLayout;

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
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private FireTvStub tv;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        tv = new FireTvStub(temp.newFolder("lib"));
        activity = FireTvStub.launchConnected();
        FireTvStub.show(activity, R.id.nav_filemanager);
        // Every test starts on the file manager page with no toast left over from connecting.
        ShadowToast.reset();
    }

    private ListView list(int id) {
        return activity.findViewById(id);
    }

    private void tab(int position) {
        ((TabLayout) activity.findViewById(R.id.tab_filemanager)).getTabAt(position).select();
        // Idles so the selected tab starts loading its list.
        FireTvStub.waitFor(() -> true);
    }

    private String title(ListView list, int position) {
        return ((ListEntry) list.getItemAtPosition(position)).getTitle();
    }

    /** Waits until the list shows the given titles, in order. */
    private void waitForTitles(ListView list, String... titles) {
        // Rechecked after every looper idle until both the count and each title match, so a list
        // that is still loading is simply retried.
        FireTvStub.waitFor(() -> {
            if (list.getCount() != titles.length) return false;
            for (int i = 0; i < titles.length; i++) if (!titles[i].equals(title(list, i))) return false;
            return true;
        });
    }

    private static String acceptAndWaitForToast() {
        ShadowToast.reset();
        // Assumes the latest alert dialog is the action's confirm dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return FireTvStub.waitForToast();
    }

    /** Long-presses a row and picks the menu entry with the given title. */
    private void menu(ListView list, int position, int titleId) {
        // Calls the long-click listener directly with the row position; the menu it opens is an
        // alert dialog whose view is a list of PopupItem entries.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        ListView menu = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Entries are matched by title text, so a missing entry ends in the AssertionError
            // below rather than a wrong click.
            if (((PopupItem) menu.getItemAtPosition(i)).getTitle().equals(activity.getString(titleId))) {
                shadowOf(menu).performItemClick(i);
                FireTvStub.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no menu entry " + activity.getString(titleId));
    }

    private void rename(ListView list, int position, String name) {
        // Opens rename and types the new name, leaving the dialog open for the caller to confirm.
        menu(list, position, R.string.dlg_title_rename);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
    }

    @Test
    public void pickedFileIsUploadedToTheChosenRemoteFolder() throws Exception {
        // Connected, the folder spinner offers 8 folders; disconnected, it offers 5, as
        // notConnectedListsStayEmpty checks.
        assertEquals(8, ((Spinner) activity.findViewById(R.id.spinner_fm_remote_folder)).getCount());
        activity.findViewById(R.id.button_fm_select).performClick();
        // The first click, before installPicker, ends in the no-file-browser toast.
        assertEquals(activity.getString(R.string.msg_no_file_browser), ShadowToast.getTextOfLatestToast());

        PickedFiles.installPicker();
        File file = temp.newFile("notes.txt");
        Files.write(file.toPath(), "shopping list".getBytes());
        activity.findViewById(R.id.button_fm_select).performClick();
        PickedFiles.answer(activity, file);
        // The upload panel becomes visible once the picked file has been handled; a copy is
        // expected in the cache's upload folder.
        FireTvStub.waitFor(() -> activity.findViewById(R.id.layout_fm_upload_data).getVisibility() == View.VISIBLE);
        // "shopping list" is 13 bytes, hence "13 Byte".
        assertEquals(activity.getString(R.string.lbl_title_upload_data, "notes.txt", "13 Byte"),
                ((TextView) activity.findViewById(R.id.txt_fm_title_upload_data)).getText().toString());
        File cached = new File(activity.getCacheDir(), "upload/notes.txt");
        assertTrue(cached.exists());

        activity.findViewById(R.id.button_fm_upload).performClick();
        assertEquals(activity.getString(R.string.msg_success), acceptAndWaitForToast());
        // A successful upload writes the file to the device storage root, deletes the cached copy
        // and hides the upload panel.
        assertEquals("shopping list", new String(Files.readAllBytes(tv.fs("/notes.txt").toPath())));
        assertFalse(cached.exists());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_fm_upload_data).getVisibility());
    }

    @Test
    public void remoteFolderIsBrowsedDownloadedRenamedAndDeleted() throws Exception {
        ListView remote = list(R.id.lst_fm_download);
        tab(1);
        waitForTitles(remote, "..", "Android", "Download", "Movies", "Music", "Pictures");
        // Position 0 is the parent entry, whose file is /storage/emulated, one level above the
        // device storage root.
        assertEquals(new File("/storage/emulated"), ((ListEntry) remote.getItemAtPosition(0)).getFile());

        // Position 2 is Download.
        shadowOf(remote).performItemClick(2);
        waitForTitles(remote, "..", "readme.txt");
        ListEntry readme = (ListEntry) remote.getItemAtPosition(1);
        // The row's size text must equal DeviceUtils.formatSize applied to the device file's
        // length.
        assertEquals(DeviceUtils.formatSize(tv.fs("/Download/readme.txt").length()), readme.getSizeText());

        menu(remote, 1, R.string.dlg_title_download);
        assertEquals(activity.getString(R.string.msg_success), acceptAndWaitForToast());
        // Downloads land in DeviceUtils.localDir, which FireTvStub points at this test's Downloads
        // folder.
        assertTrue(new File(DeviceUtils.localDir, "readme.txt").exists());

        // Renaming to the same name, or to an empty one, changes nothing and says so; only a new
        // name renames the file.
        rename(remote, 1, "readme.txt");
        assertEquals(activity.getString(R.string.msg_no_change), acceptAndWaitForToast());
        rename(remote, 1, "");
        assertEquals(activity.getString(R.string.msg_no_change), acceptAndWaitForToast());
        rename(remote, 1, "notes.txt");
        assertEquals(activity.getString(R.string.msg_success), acceptAndWaitForToast());
        waitForTitles(remote, "..", "notes.txt");
        assertTrue(tv.fs("/Download/notes.txt").exists());

        menu(remote, 1, R.string.dlg_title_delete);
        assertEquals(activity.getString(R.string.msg_success), acceptAndWaitForToast());
        waitForTitles(remote, "..");
        assertFalse(tv.fs("/Download/notes.txt").exists());

        // Back leaves the subfolder rather than closing the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitForTitles(remote, "..", "Android", "Download", "Movies", "Music", "Pictures");
    }

    @Test
    public void folderHoldingOnlyALinkOpensItsTargetAndActsThere() throws Exception {
        // Movies then holds only a link whose target is the Download folder's device path.
        Files.createSymbolicLink(tv.fs("/Movies/latest").toPath(), Paths.get("/storage/emulated/0/Download"));
        ListView remote = list(R.id.lst_fm_download);
        tab(1);
        waitForTitles(remote, "..", "Android", "Download", "Movies", "Music", "Pictures");
        shadowOf(remote).performItemClick(3);
        // Opening Movies lists the link target's contents, and the download below acts in that
        // folder.
        waitForTitles(remote, "..", "readme.txt");
        menu(remote, 1, R.string.dlg_title_download);
        assertEquals(activity.getString(R.string.msg_success), acceptAndWaitForToast());
        assertTrue(new File(DeviceUtils.localDir, "readme.txt").exists());
    }

    @Test
    public void missingRemoteFolderSaysSo() {
        ((Spinner) activity.findViewById(R.id.spinner_fm_remote_folder)).setSelection(6);
        tab(1);
        assertEquals(activity.getString(R.string.msg_no_folder), FireTvStub.waitForToast());
    }

    @Test
    public void packagesAreUninstalledOrClearedWithTheChosenMethod() throws Exception {
        ListView packages = list(R.id.lst_fm_uninstall);
        tab(2);
        waitForTitles(packages, "com.netflix.ninja", "org.xbmc.kodi");

        ((Spinner) activity.findViewById(R.id.spinner_fm_method)).setSelection(2);
        // Method 2 removes the package's data folder but keeps it installed, so the list stays the
        // same.
        shadowOf(packages).performItemClick(1);
        assertEquals(activity.getString(R.string.msg_success), acceptAndWaitForToast());
        assertFalse(tv.fs("/Android/data/org.xbmc.kodi").exists());
        assertTrue(tv.read("packages").contains("org.xbmc.kodi"));
        waitForTitles(packages, "com.netflix.ninja", "org.xbmc.kodi");

        ((Spinner) activity.findViewById(R.id.spinner_fm_method)).setSelection(0);
        // Method 0 uninstalls, removing the package from both the list and the packages file.
        shadowOf(packages).performItemClick(0);
        assertEquals(activity.getString(R.string.msg_success), acceptAndWaitForToast());
        waitForTitles(packages, "org.xbmc.kodi");
        assertFalse(tv.read("packages").contains("netflix"));
    }

    @Test
    public void notConnectedListsStayEmpty() {
        activity.disconnect(false);
        FireTvStub.waitFor(() -> tv.read("connected").isEmpty());
        // Disconnected, the folder spinner shrinks to 5 entries, and both device tabs load nothing
        // but show the not-connected toast.
        assertEquals(5, ((Spinner) activity.findViewById(R.id.spinner_fm_remote_folder)).getCount());
        for (int position : new int[]{1, 2}) {
            ShadowToast.reset();
            tab(position);
            assertEquals(activity.getString(R.string.msg_not_connected), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, list(R.id.lst_fm_download).getCount());
        assertEquals(0, list(R.id.lst_fm_uninstall).getCount());
    }
}
