/*
 * Drives a fragment of Kodi tools: it lists Kodi APKs from a release or nightly mirror, downloads
 * and installs one, reads and rewrites Kodi's advancedsettings.xml, pushes a keymap, and backs up,
 * restores and deletes copies of Kodi's .kodi folder. Button clicks reach onClick, which sends
 * each action to a method that checks the connection or the Kodi data folder, may ask for
 * confirmation in a dialog, and then runs an adb command directly or hands it to a background
 * task. onAttach must run before any of this, since almost every method reads the activity field.
 * Settings to write are kept in settingsLines between loading and the confirmation callback; the
 * version list and mirror are kept in fields between fetching and downloading.
 */
package de.mivavio.easyfiretools;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaCenterFragment extends Fragment implements View.OnClickListener {

    /**
     * Package name that every device path and adb package command below is built from.
     */
    private final String kodiPackage = "org.xbmc.kodi";
    private final String releasesUrl = "https://mirrors.kodi.tv/releases/android/arm/";
    private final String nightliesUrl = "https://mirrors.kodi.tv/nightlies/android/arm/master/";
    /**
     * Mirror used both to list APKs and to download the chosen one; fetchLatestMcVersions switches
     * it, so a download uses whichever mirror was chosen at the last fetch.
     */
    private String mirrorUrl = releasesUrl;
    private Activity activity;

    private Spinner kodiVersionSpinner;
    private Spinner backupSpinner;
    private ArrayAdapter<String> kodiVersionAdapter;
    private File filesDir;
    private File cacheDir;
    private File backupDir;

    /**
     * Lines of the device's current advancedsettings.xml, held across the overwrite confirmation
     * dialog; null means no file was found or the last write has finished.
     */
    private List<String> settingsLines = null;

    /**
     * Created in onCreateView; its result callback either scans the backup folder or hides the
     * backup section.
     */
    private ActivityResultLauncher<String> permissionLauncher;

    /**
     * Opens the keymaps section with a 700 ms expand animation and hides the other three sections;
     * a click on a section that is already open does nothing.
     */
    private static void expandKeymaps(LinearLayout layout, LinearLayout layout2, LinearLayout layout3, LinearLayout layout4, View v) {
        if (layout.getVisibility() == View.GONE) {
            anim.AnimationUtils.expand(layout, 700);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
            layout4.setVisibility(View.GONE);
        }
    }

    /**
     * Same as expandKeymaps but for the backup section, with a 400 ms animation.
     */
    private static void expandBackup(LinearLayout layout, LinearLayout layout2, LinearLayout layout3, LinearLayout layout4, View v) {
        if (layout.getVisibility() == View.GONE) {
            anim.AnimationUtils.expand(layout, 400);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
            layout4.setVisibility(View.GONE);
        }
    }

    /**
     * Overwrite confirmation callback; it uses the lines saved by writeAdvancedSettings, since the
     * dialog gives no other way to pass them.
     */
    private void confirmWriteSettings(DialogInterface dialog, int id) {
        applyAdvancedSettings(settingsLines);
    }

    static MediaCenterFragment newInstance() {
        return new MediaCenterFragment();
    }

    /**
     * Registers the permission launcher here, before the view exists, because setupBackupFolder
     * may launch it as soon as onViewCreated runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        registerPermissionLauncher();
        return inflater.inflate(R.layout.fragment_mediacenter, container, false);
    }

    /**
     * Success is judged only by the adb push output: a transfer-rate figure such as "1.2 MB/s (100
     * bytes...)" or "kb/s" is looked for after lower-casing, so "KB/s" counts too. showSuccessMsg
     * turns the toast on or off for both outcomes; the return value is given either way.
     */
    private Boolean copyAndVerify(String sourcePath, String destPath, Boolean showSuccessMsg) {
        String output = DeviceUtils.runCommandOutput(AdbCommands.push(sourcePath, destPath));
        if (output.toLowerCase().contains("kb/s")) {
            if (showSuccessMsg)
                DeviceUtils.showToast(activity, getString(R.string.msg_success));
            return true;
        }
        if (showSuccessMsg)
            DeviceUtils.showToast(activity, getString(R.string.msg_error));
        return false;
    }

    private void installKeymaps() {
        if (!checkMcInstalled()) return;

        // Spinner position 0, 1 or 2 picks one of three bundled keymaps; any other position leaves
        // the id at -1, which is reported as a copy failure below.
        Spinner keymapsSpinner = activity.findViewById(R.id.spinner_keymaps);
        int position = keymapsSpinner.getSelectedItemPosition();

        String destKeymapPath = "/sdcard/Android/data/" + kodiPackage + "/files/.kodi/userdata/keymaps/" +
                "keyboard.xml";
        String tmpKeymapPath = cacheDir + "/keyboard.xml";
        int keymapResId = -1;
        switch (position) {
            case 0:
                keymapResId = R.raw.keymap1;
                break;
            case 1:
                keymapResId = R.raw.keymap2;
                break;
            case 2:
                keymapResId = R.raw.keymap3;
                break;
        }

        // Write keymap to tmp
        Boolean rc = false;
        // The raw resource is written to cacheDir/keyboard.xml first, because adb push needs a
        // real file path to send.
        if (keymapResId != -1)
            rc = FileUtils.copyRawResource(keymapResId, cacheDir, "keyboard.xml", activity);
        if (!rc) {
            DeviceUtils.showToast(activity, getString(R.string.msg_copy_failed));
            return;
        }
        copyAndVerify(tmpKeymapPath, destKeymapPath, true);
    }

    /**
     * setAdbTrace decides from the APK size whether a progress-tracking transfer is used;
     * AdbTransferTask gets the length for progress, FileTransferTask only shows the dialog. Both
     * tasks get the same APK-deletion flag.
     */
    private void installMcApk(File apkFile) {
        long length = apkFile.length();
        Boolean isTracingEnabled = DeviceUtils.setAdbTrace(length, true);
        String[] cmd = AdbCommands.install(apkFile.getAbsolutePath());
        ProgressDialog loadDialog = new ProgressDialog(activity);
        loadDialog.setMessage(getString(R.string.dlg_install_mc));
        if (isTracingEnabled) {
            AdbTransferTask task = new AdbTransferTask(activity, loadDialog, length);
            task.setDeleteApk(DeviceUtils.deleteMcApk);
            task.execute(cmd);
        } else {
            FileTransferTask task = new FileTransferTask(activity, loadDialog);
            task.setDeleteApk(DeviceUtils.deleteMcApk);
            task.execute(cmd);
        }
    }

    /**
     * Reads the device file line by line over adb. It returns null when there is no output or when
     * the error text "No such file or directory" appears anywhere in the list's joined string
     * form, so callers can treat null as "no file".
     */
    private List<String> loadAdvancedSettings() {
        List<String> list = DeviceUtils.runCommandLines(AdbCommands.readFile("/sdcard/Android/data/" +
                kodiPackage + "/files/.kodi/userdata/advancedsettings.xml"));
        if (list == null || list.isEmpty() || list.toString().matches(".*No such file or directory.*"))
            return null;
        return list;
    }

    /**
     * Fills the four settings inputs from the device file and reports how many were found: all
     * four, some, or none.
     */
    private void readAdvancedSettings() {
        Spinner bufferSpinner = activity.findViewById(R.id.spinner_buffermode);
        EditText readFactorInput = activity.findViewById(R.id.input_readfactor);
        EditText memoryInput = activity.findViewById(R.id.input_memorysize);
        EditText curlTimeoutInput = activity.findViewById(R.id.input_curltimeout);

        List<String> list = loadAdvancedSettings();
        if (list == null) {
            DeviceUtils.showToast(activity, getString(R.string.msg_no_settings_file));
            return;
        }
        String line;
        // The greedy pattern takes the number between the last '>' and the '<' after it, so "
        // <buffermode>2</buffermode>" gives "2"; lines with no digits there, such as section tags,
        // are skipped.
        Pattern pattern = Pattern.compile(".*>(\\d+)<.*");
        String value;
        int num;
        int settingsRead = 0;
        for (int i = 0; i < list.size(); i++) {
            line = list.get(i);
            Matcher matcher = pattern.matcher(line);
            if (!matcher.matches()) continue;
            value = matcher.group(1);
            if (value == null) continue;
            // Values outside each accepted range are skipped and not counted. Both old and new tag
            // names are accepted, so a file from either Kodi layout can be read.
            if (line.contains("<buffermode>")) {
                num = Integer.parseInt(value);
                if (num >= 0 && num <= 3) bufferSpinner.setSelection(num);
                else continue;
            } else if (line.contains("<readbufferfactor>") || line.contains("<readfactor>")) {
                num = Integer.parseInt(value);
                if (num >= 0 && num <= 99) readFactorInput.setText(String.valueOf(num));
                else continue;
            } else if (line.contains("<cachemembuffersize>") || line.contains("<memorysize>")) {
                // The file holds bytes and the input shows megabytes: 104857600 / 1024 / 1024 =
                // 100. Integer division rounds down, so 1048575 shows as 0.
                num = (Integer.parseInt(value) / 1024) / 1024;
                if (num >= 0 && num <= 999) memoryInput.setText(String.valueOf(num));
                else continue;
            } else if (line.contains("<curlclienttimeout>")) {
                num = Integer.parseInt(value);
                if (num >= 0 && num <= 999) curlTimeoutInput.setText(String.valueOf(num));
                else continue;
            } else continue;
            // Reached only after a value was accepted; each rejected or unknown line ends its
            // iteration with continue above.
            settingsRead++;
        }
        int id = R.string.msg_settings_ok;
        // Four accepted lines give the OK message; a file that has both old and new tags for one
        // setting can also reach four.
        if (settingsRead < 4) {
            if (settingsRead == 0)
                id = R.string.msg_no_settings_found;
            else
                id = R.string.msg_settings_partial;
        }
        DeviceUtils.showToast(activity, getString(id));
    }

    /**
     * openFileOutput with MODE_PRIVATE replaces any earlier file of that name in the app's files
     * directory, which is the path applyAdvancedSettings later pushes from. Any exception,
     * including one from write, gives false.
     */
    private Boolean writeLinesToFile(List<String> lines, String filename) {
        try {
            FileOutputStream fos = activity.openFileOutput(filename, Context.MODE_PRIVATE);
            for (String line : lines) {
                fos.write(line.concat("\n").getBytes());
            }
            fos.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Builds a new advancedsettings.xml from the four inputs, either from scratch or by merging
     * with the current device lines, writes it locally and pushes it to Kodi's userdata folder.
     * All three text inputs must be filled; the buffer mode comes from the spinner and is always
     * set.
     */
    private void applyAdvancedSettings(List<String> current) {
        Spinner bufferSpinner = activity.findViewById(R.id.spinner_buffermode);
        EditText readFactorInput = activity.findViewById(R.id.input_readfactor);
        EditText memoryInput = activity.findViewById(R.id.input_memorysize);
        EditText curlTimeoutInput = activity.findViewById(R.id.input_curltimeout);

        if (readFactorInput.getText().toString().isEmpty() ||
            memoryInput.getText().toString().isEmpty() ||
            curlTimeoutInput.getText().toString().isEmpty()) {
            DeviceUtils.showToast(activity, getString(R.string.msg_missing_fields));
            return;
        }

        // Kodi 17 and later use the <cache> section with new tag names
        int kodiVersion = getKodiVersionCode();
        // getKodiVersionCode returns -1 when the version can't be read, so an unknown version gets
        // the pre-17 layout with every setting inside network.
        Boolean isKodi17plus = kodiVersion >= 17;

        String shortSetting, readFactorSetting, memorySetting, curlSetting;

        shortSetting = String.format("        <buffermode>%1$s</buffermode>",
                Integer.toString((int) bufferSpinner.getSelectedItemId()));
        String readFactorValue = readFactorInput.getText().toString();
        if (isKodi17plus)
            readFactorSetting = String.format("        <readfactor>%1$s</readfactor>", readFactorValue);
        else
            readFactorSetting = String.format("        <readbufferfactor>%1$s</readbufferfactor>", readFactorValue);
        // Megabytes are turned back into bytes: an input of 100 becomes "104857600".
        String memorySizeSettingValue = Integer.parseInt(memoryInput.getText().toString()) * 1024 * 1024 + "";
        if (isKodi17plus)
            memorySetting = String.format("        <memorysize>%1$s</memorysize>", memorySizeSettingValue);
        else
            memorySetting = String.format("        <cachemembuffersize>%1$s</cachemembuffersize>", memorySizeSettingValue);
        curlSetting = String.format("        <curlclienttimeout>%1$s</curlclienttimeout>", curlTimeoutInput.getText().toString());

        Boolean isNew;
        // Checked on the joined list string, so the opening tag anywhere in the file counts; a
        // missing file or one without it gets a fresh document.
        if (current == null || !current.toString().matches(".*<advancedsettings>.*"))
            isNew = true;
        else isNew = false;

        // Create file content
        List<String> destFileLines = new ArrayList<>();

        if (isNew) {
            destFileLines.add("<advancedsettings>");
            destFileLines.add("    <network>");
            if (!isKodi17plus) {
                destFileLines.add(memorySetting);         // network
                destFileLines.add(shortSetting);
                destFileLines.add(readFactorSetting);     // network
            }
            destFileLines.add(curlSetting);
            destFileLines.add("    </network>");
            if (isKodi17plus) {
                destFileLines.add("    <cache>");
                destFileLines.add(memorySetting);       // cache
                destFileLines.add(shortSetting);
                destFileLines.add(readFactorSetting);   // cache
                destFileLines.add("    </cache>");
            }
            destFileLines.add("</advancedsettings>");
        } else {
            // Merge pass: each line that opens network or cache (cache only for Kodi 17+) is
            // replaced by the opening tag plus the new settings, and the original closing tags are
            // kept since they are copied through. Old setting lines anywhere are dropped, so
            // neither old nor new tag names stay twice. Sections not seen before the closing
            // advancedsettings tag are added, complete with their closing tag, just before it.
            Boolean hasNetwork = false;
            Boolean hasCache = false;
            int i = 0;
            while (i < current.size()) {
                String line = current.get(i);
                // The whole line is replaced by a plain opening tag, so anything else written on
                // the same line is not copied.
                if (line.matches(".*<network>.*")) {
                    destFileLines.add("    <network>");
                    if (!isKodi17plus) {
                        destFileLines.add(memorySetting);         // network
                        destFileLines.add(shortSetting);
                        destFileLines.add(readFactorSetting);     // network
                    }
                    destFileLines.add(curlSetting);
                    hasNetwork = true;
                } else if (isKodi17plus && line.matches(".*<cache>.*")) {
                    destFileLines.add("    <cache>");
                    destFileLines.add(memorySetting);       // cache
                    destFileLines.add(shortSetting);
                    destFileLines.add(readFactorSetting);   // cache
                    hasCache = true;
                } else if (line.matches(".*</advancedsettings>.*")) {
                    if (!hasNetwork) {
                        destFileLines.add("    <network>");
                        if (!isKodi17plus) {
                            destFileLines.add(memorySetting);
                            destFileLines.add(shortSetting);
                            destFileLines.add(readFactorSetting);
                        }
                        destFileLines.add(curlSetting);
                        destFileLines.add("    </network>");
                    }
                    if (isKodi17plus && !hasCache) {
                        destFileLines.add("    <cache>");
                        destFileLines.add(memorySetting);       // cache
                        destFileLines.add(shortSetting);
                        destFileLines.add(readFactorSetting);   // cache
                        destFileLines.add("    </cache>");
                    }
                    destFileLines.add("</advancedsettings>");
                } else if (!line.matches(".*<buffermode>.*") &&
                        !line.matches(".*<readbufferfactor>.*") &&
                        !line.matches(".*<cachemembuffersize>.*") &&
                        !line.matches(".*<curlclienttimeout>.*") &&
                        !line.matches(".*<memorysize>.*") &&
                        !line.matches(".*<readfactor>.*"))
                    destFileLines.add(line);
                i++;
            }
        }
        // The local file name must stay "advancedsettings.xml", since the push below reads
        // filesDir/advancedsettings.xml.
        if (!writeLinesToFile(destFileLines, "advancedsettings.xml")) {
            DeviceUtils.showToast(activity, getString(R.string.msg_creation_error));
            return;
        }

        // Overwrite advancedsettings.xml on mediacenter
        String destFilePath = "/sdcard/Android/data/" + kodiPackage + "/files/.kodi/userdata/" +
                "advancedsettings.xml";

        // Toasts are off in copyAndVerify so the message below can tell a new file from an edited
        // one.
        Boolean pushOk = copyAndVerify(filesDir.getPath() + "/advancedsettings.xml", destFilePath, false);

        int id;
        if (pushOk)
            id = isNew ? R.string.msg_create_settings_ok : R.string.msg_edit_settings_ok;
        else
            id = isNew ? R.string.msg_create_settings_error : R.string.msg_edit_settings_error;
        DeviceUtils.showToast(activity, getString(id));
        // Cleared after a push attempt; the early returns above leave the loaded lines in place.
        settingsLines = null;
    }

    /**
     * Loads the current file into settingsLines first so both the direct path and the dialog
     * callback apply the same lines. A dialog is shown only when confirmations are on and a file
     * already exists; creating a new file needs no confirmation.
     */
    private void writeAdvancedSettings() {
        if (!checkMcInstalled()) return;

        settingsLines = loadAdvancedSettings();

        // Warn user in regard to overwriting existing file
        if (DeviceUtils.askConfirmation && settingsLines != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.dlg_accept, this::confirmWriteSettings);
            builder.setNegativeButton(getString(R.string.dlg_cancel), null);
            builder.setMessage(getString(R.string.dlg_confirm_edit_as)).show();
        } else {
            applyAdvancedSettings(settingsLines);
        }
    }

    /**
     * The URL is the current mirror plus the chosen file name, e.g. releasesUrl + "kodi-x.apk".
     * The download is saved as "kodi.apk", the name installMc looks for in the cache directory.
     */
    private void startMcDownload() {
        // Fetch apk file from server in background
        String apkName = kodiVersionSpinner.getSelectedItem().toString();
        String apkUrl = mirrorUrl + apkName;
        // Start download dialog
        ProgressDialog loadDialog = new ProgressDialog(activity);
        loadDialog.setMessage(getString(R.string.dlg_downloading_mc));
        DownloadTask downloadTask = new DownloadTask(activity, loadDialog, "kodi.apk");
        downloadTask.execute(apkUrl);
    }

    private void downloadMc() {
        // The spinner stays null until the first version list is loaded, and its adapter holds
        // only names ending in ".apk".
        if (kodiVersionSpinner == null || kodiVersionSpinner.getCount() == 0 || kodiVersionSpinner.getAdapter() == null) {
            DeviceUtils.showToast(activity, getString(R.string.msg_no_selection));
            return;
        }
        // Verify internet connection
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            DeviceUtils.showToast(activity, getString(R.string.msg_no_network));
            return;
        }

        startMcDownload();
    }

    /**
     * Returns the major Kodi version from the package dump, or -1 when the output has no
     * "versionName=" followed by digits. With the greedy first group, the last occurrence is used;
     * for "versionName=20.2" the group captures "20", since the dot stops the digits.
     */
    private Integer getKodiVersionCode() {
        int versionIndex = 1, versionCode = -1;
        String value;
        Pattern pattern = Pattern.compile(".*versionName=(\\d+).*");

        String output = DeviceUtils.runCommandOutput(AdbCommands.packageVersion(kodiPackage));

        Matcher matcher = pattern.matcher(output);
        if (!matcher.matches()) return versionCode;
        // Read major version from regex group
        value = matcher.group(versionIndex);
        if (value != null)
            versionCode = Integer.parseInt(value);
        return versionCode;
    }

    /**
     * Returns true only when a device is connected and Kodi's .kodi data folder has user data;
     * otherwise it shows the matching toast, the not-installed one shown longer.
     */
    private Boolean checkMcInstalled() {
        if (!DeviceUtils.connected)
            DeviceUtils.showToast(activity, getString(R.string.msg_not_connected));
        else if (BackupUtils.hasUserData("/sdcard/Android/data/" +
                kodiPackage + "/files/.kodi/"))
            return true;
        else
            DeviceUtils.showToastDuration(activity, getString(R.string.msg_mc_not_installed), true);
        return false;
    }

    /**
     * Installs only from an APK already downloaded into the application context's cache directory;
     * this needs a connection but not an existing Kodi install.
     */
    private void installMc() {
        if (!DeviceUtils.connected) {
            DeviceUtils.showToast(activity, getString(R.string.msg_not_connected));
            return;
        }

        // Try to load apk from cache folder
        File apkFile = new File(activity.getApplicationContext().getCacheDir() + "/kodi.apk");
        if (apkFile.exists())
            installMcApk(apkFile);
        else
            DeviceUtils.showToast(activity, getString(R.string.msg_no_mc_apk));
    }

    /**
     * The backup folder name is the URL-encoded form of the typed name, so "my backup/1" becomes
     * "my+backup%2F1" and can't leave the backup directory. Duplicates are checked on that encoded
     * name against existing subfolders; plain files with the same name don't count.
     */
    private void onBackupNameEntered(EditText editText, DialogInterface dialog, int id) {
        String backupName = editText.getText().toString();
        String backupFileName = "";
        boolean error = false;
        try {
            backupFileName = java.net.URLEncoder.encode(backupName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            error = true;
        }
        if (error || backupName.isEmpty()) {
            DeviceUtils.showToast(activity, getString(R.string.msg_backup_invalid_name));
            return;
        }
        File[] backupFolderList = backupDir.listFiles();
        // listFiles gives null when the directory can't be read, which is treated as having no
        // backups.
        if (backupFolderList == null)
            backupFolderList = new File[0];
        boolean found = false;
        for (File folder : backupFolderList) {
            if (folder.isDirectory() && folder.getName().equals(backupFileName)) {
                found = true;
                break;
            }
        }
        if (found) {
            DeviceUtils.showToast(activity, getString(R.string.msg_backup_name_exists));
            return;
        }

        BackupItem item = new BackupItem();
        item.setName(backupName);
        item.setFileName(backupFileName);
        item.setPath(backupDir + "/" + item.getFileName());

        createBackup(item);
    }

    private void onRestoreConfirmed(BackupItem item, DialogInterface dialog, int id) {
        restoreBackup(item);
    }

    private void onBackupConfirmed(BackupItem item, String backupPath, long folderSize, DialogInterface dialog, int id) {
        runBackup(item, backupPath, folderSize);
    }

    /**
     * Reads the size of Kodi's data folder on the device in KB (-1 when unknown), turns it into
     * bytes and compares it with free space at the local backup directory. Sizes are shown in MB:
     * 2048 KB becomes 2097152 bytes, shown as 2.0 MB.
     */
    private void createBackup(BackupItem item) {
        String backupPath = "/sdcard/Android/data/" + kodiPackage + "/files/" + ".kodi/";
        long folderSizeKb = StorageInfo.remoteDirectorySizeKb(backupPath);
        if (folderSizeKb == -1) {
            DeviceUtils.showToast(activity, getString(R.string.msg_no_folder_size));
            return;
        }
        long folderSize = folderSizeKb * 1024;
        long spaceAvailable = StorageInfo.availableBytes(backupDir);
        double folderSizeMB = (double) folderSize / 1048576;
        double spaceAvailableMB = (double) spaceAvailable / 1048576;
        if (folderSize > spaceAvailable) {
            DeviceUtils.showToastDuration(activity, String.format(getString(R.string.msg_backup_insufficient_space),
                    folderSizeMB, spaceAvailableMB), true);
            return;
        }

        // The confirmation lambda captures item, backupPath and folderSize so the dialog can start
        // the same backup later without recomputing them.
        if (DeviceUtils.askConfirmation) {
            // Warn user in regard to used storage space and required confirmation
            String message = String.format(getString(R.string.dlg_confirm_backup),
                    folderSizeMB, spaceAvailableMB);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.dlg_accept, (dialog, id) -> this.onBackupConfirmed(item, backupPath, folderSize, dialog, id));
            builder.setNegativeButton(getString(R.string.dlg_cancel), null);
            builder.setMessage(message).show();
        } else
            runBackup(item, backupPath, folderSize);
    }

    /**
     * Shows the display name in the dialog, not the encoded folder name that is actually removed.
     */
    private void confirmDeleteBackup() {
        BackupItem item = (BackupItem) backupSpinner.getSelectedItem();
        if (item == null) {
            DeviceUtils.showToast(activity, getString(R.string.msg_no_selection));
            return;
        }
        // Warn user in regard to removing backup item
        String filePath = item.getName();
        String message = String.format(getString(R.string.dlg_confirm_delete_backup), filePath);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(R.string.dlg_accept, (dialog, id) -> this.deleteBackup(item, dialog, id));
        builder.setNegativeButton(getString(R.string.dlg_cancel), null);
        builder.setMessage(message).show();
    }

    /**
     * An empty command output is taken as success; the spinner is then rebuilt by rescanning the
     * backup folder.
     */
    private void deleteBackup(BackupItem item, DialogInterface dialog, int id) {
        // Delete recursively backup folder
        String result = removeBackupFiles(item);
        if (TextUtils.isEmpty(result)) {
            DeviceUtils.showToast(activity, getString(R.string.msg_success));
            setupBackupFolder();
        } else
            DeviceUtils.showToast(activity, getString(R.string.msg_error));
    }

    /**
     * Needs Kodi's data folder on the device; the suggested name is "kodi_" plus the current local
     * date and time as digits, selected so typing replaces it. Names are cut to 40 characters by
     * the input filter.
     */
    private void startBackup() {
        if (!checkMcInstalled()) return;

        // Generate default backup name suggestion
        String backupName = "kodi_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());

        final EditText editText = new EditText(getContext());
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setGravity(Gravity.CENTER);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        editText.setText(backupName);
        editText.selectAll();
        // Prompt to name backup
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(R.string.dlg_accept, (dialog, id) -> this.onBackupNameEntered(editText, dialog, id));
        builder.setNegativeButton(getString(R.string.dlg_cancel), null);
        builder.setMessage(getString(R.string.dlg_backup_name)).setView(editText).show();
    }

    /**
     * Pulls the device's .kodi folder into the item's local path. The fragment and item are given
     * to the task, which it can use once the pull ends; the size decides whether the
     * progress-tracking transfer is used.
     */
    private void runBackup(BackupItem item, String backupPath, long folderSize) {
        String[] cmd = AdbCommands.pull(backupPath, item.getPath());
        Boolean isBackupTracingEnabled = DeviceUtils.setAdbTrace(folderSize, true);
        String progressBackupMsg = String.format(getString(R.string.dlg_backup_progress), backupDir);
        ProgressDialog loadDialog = new ProgressDialog(activity);
        if (isBackupTracingEnabled) {
            AdbTransferTask task = new AdbTransferTask(activity, loadDialog, folderSize);
            task.setMode(Action.BACKUP);
            task.setMediaCenterFragment(this);
            task.setBackupItem(item);
            task.setProgressMessage(progressBackupMsg);
            task.execute(cmd);
        } else {
            // Store files in backup folder
            loadDialog.setMessage(progressBackupMsg);
            FileTransferTask task = new FileTransferTask(activity, loadDialog);
            task.setMode(Action.BACKUP);
            task.setMediaCenterFragment(this);
            task.setBackupItem(item);
            task.execute(cmd);
        }
    }

    /**
     * Restores only when the item path is a local directory; its total size is compared with the
     * device's free space unless that figure is unknown.
     */
    private void restoreBackup(BackupItem backupItem) {
        String destPath = "/sdcard/Android/data/" + kodiPackage + "/files/" + ".kodi";
        File backupFolder = new File(backupItem.getPath());
        if (backupFolder.isDirectory())   // Folder
        {
            long folderSize = StorageInfo.directorySize(backupFolder);
            long freeSpace = StorageInfo.remoteFreeBytes();
            // When the free-space figure is unavailable (-1), the restore goes ahead without a size
            // check.
            if (freeSpace != -1) {
                double folderSizeMB = (double) folderSize / 1048576;
                double freeSpaceMB = (double) freeSpace / 1048576;
                if (folderSize > freeSpace) {
                    DeviceUtils.showToastDuration(activity, String.format(getString(R.string.msg_backup_insufficient_space),
                            folderSizeMB, freeSpaceMB), true);
                    return;
                }
            }
            String[] cmd;
            // Kodi is stopped through a background task and the current data folder is then moved
            // aside with a blocking command, so the move has finished before the push task is
            // created.
            new CommandTask().execute(AdbCommands.forceStop(kodiPackage));
            DeviceUtils.runCommand(AdbCommands.moveToOld(destPath));
            cmd = AdbCommands.push(backupItem.getPath(), destPath);
            Boolean isBackupTracingEnabled = DeviceUtils.setAdbTrace(folderSize, true);
            ProgressDialog loadDialog = new ProgressDialog(activity);
            loadDialog.setMessage(String.format(getString(R.string.dlg_restore_progress), destPath));
            if (isBackupTracingEnabled) {
                AdbTransferTask task = new AdbTransferTask(activity, loadDialog, folderSize);
                task.setMode(Action.RESTORE);
                task.setMediaCenterFragment(this);
                task.execute(cmd);
            } else {
                FileTransferTask task = new FileTransferTask(activity, loadDialog);
                task.setMode(Action.RESTORE);
                task.setMediaCenterFragment(this);
                task.execute(cmd);
            }
        } else
            DeviceUtils.showToast(activity, getString(R.string.msg_restore_folder_error));
    }

    /**
     * Checks only the connection, not Kodi's data folder, since a restore can put that folder
     * back.
     */
    private void confirmRestore() {
        if (!DeviceUtils.connected) {
            DeviceUtils.showToast(activity, getString(R.string.msg_not_connected));
            return;
        }

        BackupItem item = (BackupItem) backupSpinner.getSelectedItem();
        if (item == null) {
            DeviceUtils.showToast(activity, getString(R.string.msg_no_selection));
            return;
        }

        // Ask user to confirm the restore
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(R.string.dlg_accept, (dialog, id) -> this.onRestoreConfirmed(item, dialog, id));
        builder.setNegativeButton(getString(R.string.dlg_cancel), null);
        builder.setMessage(String.format(getString(R.string.dlg_confirm_restore), item.getName())).show();
    }

    private void registerPermissionLauncher() {
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), this::updateBackupVisibility);
    }

    /**
     * Called with the permission result. On denial the backup header and its separator are hidden,
     * so the backup section can't be opened.
     */
    private void updateBackupVisibility(Boolean isGranted) {
        if (isGranted) {
            // Permission is granted. Continue the action or workflow
            setupBackupFolder();
        } else {
            View backupLayout = activity.findViewById(R.id.txt_backup);
            backupLayout.setVisibility(View.GONE);
            View backupSeparator = activity.findViewById(R.id.separator_backup);
            backupSeparator.setVisibility(View.GONE);
        }
    }

    void setupBackupFolder() {
        // The request is skipped when backupLocation is the same File instance as the app's files dir
        // (reference comparison) or on API levels above Q; otherwise it is made while the
        // permission is missing.
        if (DeviceUtils.backupLocation != activity.getFilesDir() &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            // Request storage permission first
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }

        // A leading slash in the child name still resolves under backupLocation, giving
        // backupLocation/eftBackup.
        backupDir = new File(DeviceUtils.backupLocation, "/eftBackup");
        View rootView = getView();
        // A path that exists but is a file also goes to mkdirs, which then fails and clears the
        // backup section's views.
        if (!backupDir.exists() || !backupDir.isDirectory()) {
            if (!backupDir.mkdirs()) {
                DeviceUtils.showToast(activity, getString(R.string.msg_backup_folder_error) + backupDir);
                if (rootView != null) {
                    LinearLayout layout = rootView.findViewById(R.id.layout_backup);
                    layout.removeAllViewsInLayout();
                }
                return;
            }
            try {
                // The .nomedia marker is only added when the folder is newly created; a failure to
                // create it does not stop the backup setup.
                new File(backupDir + "/.nomedia").createNewFile();
            } catch (Exception e) {
                // Ignore error
            }
        }

        backupSpinner = activity.findViewById(R.id.spinner_backup);
        // The list task scans backupDir in the background and fills the spinner that
        // confirmRestore and confirmDeleteBackup read.
        BackupListTask task = new BackupListTask(this, backupSpinner);
        // Scan backup files
        task.execute(backupDir);
    }

    /**
     * When the view is gone the last chosen mirror is kept. Both the mirror and its "old/"
     * subfolder are searched.
     */
    void fetchLatestMcVersions() {
        // Fetch available Kodi versions from server
        View rootView = getView();
        if (rootView != null) {
            CheckBox checkBox = rootView.findViewById(R.id.chk_use_nightlies);
            mirrorUrl = checkBox.isChecked() ? nightliesUrl : releasesUrl;
        }
        searchMcVersions(mirrorUrl, mirrorUrl + "old/");
    }

    private void searchMcVersions(String mirrorUrl, String oldUrl) {
        // Verify internet connection
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            DeviceUtils.showToast(activity, getString(R.string.msg_no_network));
            return;
        }

        ProgressDialog loadDialog = new ProgressDialog(activity);
        loadDialog.setMessage(getString(R.string.dlg_search_mc_versions));
        KodiLinkFetchTask task = new KodiLinkFetchTask(this, loadDialog);
        // Call download task.
        task.execute(mirrorUrl, oldUrl);
    }

    /**
     * A null or empty result keeps any earlier list. Only names ending in ".apk" are added, so
     * index pages and folder links are dropped. The adapter is kept in a field so onViewCreated
     * can attach it again to a recreated view.
     */
    void populateKodiVersions(List<String> apkVersions) {
        if (apkVersions == null || apkVersions.isEmpty())
            return;

        kodiVersionAdapter = new ArrayAdapter<>(activity, R.layout.dropdown_small, R.id.dropdown_title);
        for (String v : apkVersions) {
            // Expect endsWith: kodi-xxx.apk
            if (v.endsWith(".apk"))
                kodiVersionAdapter.add(v);
        }
        kodiVersionSpinner = activity.findViewById(R.id.spinner_kodi_version);
        kodiVersionSpinner.setAdapter(kodiVersionAdapter);
    }

    /**
     * Opens the downloader section with a 500 ms animation and hides the other three; does nothing
     * if it is already open.
     */
    private static void expandMcDownloader(LinearLayout layout, LinearLayout layout2, LinearLayout layout3, LinearLayout layout4, View v) {
        if (layout.getVisibility() == View.GONE) {
            anim.AnimationUtils.expand(layout, 500);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
            layout4.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the advanced settings section with a 700 ms animation and hides the other three.
     */
    private static void expandAdvancedSettings(LinearLayout layout, LinearLayout layout2, LinearLayout layout3, LinearLayout layout4, View v) {
        if (layout.getVisibility() == View.GONE) {
            anim.AnimationUtils.expand(layout, 700);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.GONE);
            layout4.setVisibility(View.GONE);
        }
    }

    /**
     * Starts with only the downloader open. Each header opens its own section and hides the
     * others, so at most one is open after a header click; clicking the open header does nothing.
     */
    private void setupSectionToggles(View rootView) {
        LinearLayout sectionMcDown = rootView.findViewById(R.id.layout_mc_downloader);
        LinearLayout layoutAdvanced = rootView.findViewById(R.id.layout_advanced_settings);
        LinearLayout layoutKeymaps = rootView.findViewById(R.id.layout_keymaps);
        LinearLayout layoutBackup = rootView.findViewById(R.id.layout_backup);
        sectionMcDown.setVisibility(View.VISIBLE);
        layoutAdvanced.setVisibility(View.GONE);
        layoutKeymaps.setVisibility(View.GONE);
        layoutBackup.setVisibility(View.GONE);

        View header1 = rootView.findViewById(R.id.txt_mc_downloader);
        header1.setOnClickListener(v -> expandMcDownloader(sectionMcDown, layoutAdvanced, layoutKeymaps, layoutBackup, v));
        View header2 = rootView.findViewById(R.id.txt_advanced_settings_title);
        header2.setOnClickListener(v -> expandAdvancedSettings(layoutAdvanced, sectionMcDown, layoutKeymaps, layoutBackup, v));
        View header3 = rootView.findViewById(R.id.txt_keymaps_title);
        header3.setOnClickListener(v -> expandKeymaps(layoutKeymaps, sectionMcDown, layoutAdvanced, layoutBackup, v));
        View header4 = rootView.findViewById(R.id.txt_backup);
        header4.setOnClickListener(v -> expandBackup(layoutBackup, sectionMcDown, layoutAdvanced, layoutKeymaps, v));
    }

    /**
     * When not connected both file actions and the restriction note are hidden; when connected,
     * the file actions are shown if Kodi's data is reachable and the note otherwise.
     */
    void updateMcActions() {
        View rootView = getView();
        if (rootView == null) return;
        if (!DeviceUtils.connected) {
            rootView.findViewById(R.id.layout_mc_file_actions).setVisibility(View.GONE);
            rootView.findViewById(R.id.layout_mc_restriction_note).setVisibility(View.GONE);
            return;
        }
        rootView.findViewById(DeviceUtils.kodiDataAccessible ? R.id.layout_mc_file_actions : R.id.layout_mc_restriction_note)
                .setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        // The activity field was set in onAttach, which runs before this, so every call below can
        // use it.
        super.onViewCreated(rootView, savedInstanceState);
        updateMcActions();
        filesDir = activity.getFilesDir();
        cacheDir = activity.getCacheDir();
        setupBackupFolder();
        setupSectionToggles(rootView);

        // Both fields are non-null only after versions were fetched for an earlier view; the
        // spinner is looked up again because the stored one belongs to the destroyed view.
        if (kodiVersionSpinner != null && kodiVersionAdapter != null) {
            kodiVersionSpinner = rootView.findViewById(R.id.spinner_kodi_version);
            kodiVersionSpinner.setAdapter(kodiVersionAdapter);
        }
        Spinner spinnerBufferMode = rootView.findViewById(R.id.spinner_buffermode);
        spinnerBufferMode.setSelection(0);
        TextView keymapsText = rootView.findViewById(R.id.txt_keymaps);
        keymapsText.setMovementMethod(LinkMovementMethod.getInstance());

        rootView.findViewById(R.id.button_get_latest).setOnClickListener(this);
        rootView.findViewById(R.id.button_download_mc).setOnClickListener(this);
        rootView.findViewById(R.id.button_mc_install).setOnClickListener(this);
        rootView.findViewById(R.id.button_read_advanced).setOnClickListener(this);
        rootView.findViewById(R.id.button_write_advanced).setOnClickListener(this);
        rootView.findViewById(R.id.button_keymaps).setOnClickListener(this);
        // The backup buttons are optional in the layout, so their listeners are attached only when
        // the backup button exists.
        if (rootView.findViewById(R.id.button_backup) != null) {
            rootView.findViewById(R.id.button_backup).setOnClickListener(this);
            rootView.findViewById(R.id.button_restore).setOnClickListener(this);
            rootView.findViewById(R.id.button_delete_backup).setOnClickListener(this);
        }
    }

    /**
     * Returns the output of rm -r on the item's path; deleteBackup treats empty output as success.
     */
    String removeBackupFiles(BackupItem item) {
        // Delete folder recursively
        return DeviceUtils.runCommandOutput(new String[]{"rm", "-r", new File(item.getPath()).getAbsolutePath()});
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_get_latest) {
            fetchLatestMcVersions();
        } else if (id == R.id.button_download_mc) {
            downloadMc();
        } else if (id == R.id.button_mc_install) {
            installMc();
        } else if (id == R.id.button_read_advanced) {
            // This action checks Kodi's data folder here; the other actions check inside their own
            // methods.
            if (!checkMcInstalled()) return;
            readAdvancedSettings();
        } else if (id == R.id.button_write_advanced) {
            writeAdvancedSettings();
        } else if (id == R.id.button_keymaps) {
            installKeymaps();
        } else if (id == R.id.button_backup) {
            startBackup();
        } else if (id == R.id.button_restore) {
            confirmRestore();
        } else if (id == R.id.button_delete_backup) {
            confirmDeleteBackup();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }
}
