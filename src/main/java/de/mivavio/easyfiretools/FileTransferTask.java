/*
 * Runs one adb command line (params[0]) on a background thread for the mode set by setMode,
 * holding a partial wake lock and, if it was given a dialog, showing that dialog as a cancelable
 * progress dialog. Callers set the mode, the paths and the fragments through the setters before
 * execute. doInBackground judges success from the last output line and hands backup and restore
 * results to BackupUtils. onPostExecute releases the lock and dialog, removes cached or remote
 * files and shows a toast chosen by mode. Canceling destroys the process. In VIDEO_RECORD mode a
 * cancel instead starts a second task that pulls the recorded file with the same dialog.
 */
package de.mivavio.easyfiretools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

class FileTransferTask extends AsyncTask<String[], Integer, String> {
    private final String successResult = "success";
    private final String failedResult = "failed";
    private final WeakReference<Context> contextRef;
    private BackupItem backupItem;
    private ProgressDialog progressDialog = null;
    private FileManagerFragment fileManagerFragment = null;
    private MediaCenterFragment mediaCenterFragment = null;
    private SideloadFragment sideloadFragment = null;
    private String destinationPath;
    private String sourcePath;
    private String cachedPath;
    private Boolean deleteApk = false;
    private PowerManager.WakeLock wakeLock;
    private Process process = null;
    /**
     * Cleared by the one-argument constructor, which leaves progressDialog null; onPreExecute
     * shows the dialog only when this is true.
     */
    private Boolean showDialog = true;
    /**
     * Stays INSTALL unless setMode is called before execute.
     */
    private Action mode = Action.INSTALL;

    FileTransferTask(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.showDialog = false;
    }

    FileTransferTask(Context context, ProgressDialog dlg) {
        this.contextRef = new WeakReference<>(context);
        this.progressDialog = dlg;
    }

    private void releaseResources() {
        try {
            // Any failure to release the wake lock is ignored.
            wakeLock.release();
        } catch (Exception ignored) {
        }
        // Only these modes change what the file manager lists, so only they refresh its current
        // tab.
        if (fileManagerFragment != null && (mode == Action.UNINSTALL || mode == Action.DELETE || mode == Action.RENAME)) {
            fileManagerFragment.refreshCurrentTab();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {//ignored
            }
        }
    }

    private void onProgressCancel(DialogInterface dlg) {
        // Destroying the process ends the readLine loop in doInBackground, which would otherwise
        // block until the command finishes.
        cancel(true);
        if (process != null) {
            try {
                process.destroy();
            } catch (Exception ignored) {
            }
        }
    }

    private String finishTransfer(Context context, String rsp) {
        String message;
        int messageId;
        // On success the pulled file is passed to the media scanner. destinationPath is cleared so
        // the scan happens once.
        if (rsp.equals(successResult)) {
            messageId = R.string.msg_mediatransfer_success;
            if (destinationPath != null) {
                String filePath = destinationPath;
                destinationPath = null;
                MediaScannerConnection.scanFile(context, new String[]{filePath}, null, null);
            }
        } else {
            messageId = R.string.msg_mediatransfer_failed;
        }
        message = context.getString(messageId);
        // The remote source is removed after success and after failure alike.
        if (sourcePath != null) {
            //just blindly remove the remote file
            new CommandTask().execute(AdbCommands.removeRecursive(sourcePath));
            sourcePath = null;
        }
        return message;
    }

    private void startVideoPull() {
        Context context = contextRef.get();
        // Reuses this task's dialog. The new task's constructor takes a dialog, so showDialog
        // stays true there and its onPreExecute shows the dialog again after releaseResources
        // closed it.
        this.progressDialog.setMessage(context.getString(R.string.dlg_copy_video));

        //copy video from device
        FileTransferTask mediaTransfer = new FileTransferTask(context, progressDialog);
        mediaTransfer.setMode(Action.VIDEO_PULL);
        mediaTransfer.setSource(this.sourcePath);
        mediaTransfer.setDestination(this.destinationPath);
        mediaTransfer.execute(AdbCommands.pull(this.sourcePath, this.destinationPath));
    }

    void setDeleteApk(Boolean deleteApk) {
        this.deleteApk = deleteApk;
    }

    @Override
    protected String doInBackground(String[]... params) {
        String rsp = failedResult;
        try {
            if (mode == Action.SCREENSHOT) {
                // The screenshot is first written to sourcePath on the device, before the command
                // in params[0] runs.
                DeviceUtils.runCommand(AdbCommands.takeScreenshot(sourcePath));
            } else if (mode == Action.VIDEO_PULL) {
                // Waits five seconds before the pull in params[0] is started.
                Thread.sleep(5000);
            }
            process = new ProcessBuilder()
                    .command(params[0])
                    .redirectErrorStream(true)
                    .start();

            if (mode == Action.REBOOT) {
                // No output is read for a reboot; it counts as success after 1.5 s.
                Thread.sleep(1500);
                // no output is read for a reboot
                rsp = successResult;
            } else {
                BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String tmp;
                String lastLine = "";

                //Check for success
                while ((tmp = stdInput.readLine()) != null) {
                    // Only the last line is kept, since it decides success.
                    lastLine = tmp;
                }
                //Usually the completition line: 10000000 bytes in 2s xxxx kb/s
                tmp = lastLine.toLowerCase();
                // Example: "10000000 bytes in 2s 4882 kb/s" contains "kb/s" and succeeds. Empty
                // output also succeeds, as does a last line equal to "success" ignoring case. Any
                // other last line fails.
                if (tmp.contains("kb/s") || tmp.equals(successResult) || TextUtils.isEmpty(tmp)) {
                    rsp = successResult;
                } else {
                    rsp = failedResult;
                }
            }
        } catch (Exception e) {
            // keep the failed result
        } finally {
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception ex) {
                    //ignored
                }
            }
        }
        // After a cancel the BackupUtils calls are skipped here, because onCancelled makes its own
        // call for backup and restore.
        if (!isCancelled()) {

            switch (mode) {
                case RESTORE:
                case BACKUP:
                    // Success leads to the post-action, and failure or no result leads to the same
                    // performAction call that onCancelled makes.
                    if (rsp.equals(successResult)) {
                        BackupUtils.performPostAction(mediaCenterFragment, mode);
                    } else {
                        BackupUtils.performAction(mediaCenterFragment, mode, backupItem);
                    }
                    break;
                default:
                    break;

            }

        }
        return rsp;
    }

    @Override
    protected void onPostExecute(String rsp) {
        super.onPostExecute(rsp);
        Context context = contextRef.get();
        // The wake lock and dialog are released before the mode-specific steps below, which may
        // start new work.
        releaseResources();

        // When deleteApk is true, the cached kodi.apk file is deleted.
        if (deleteApk) {
            //remove our installer from cache
            File installer = new File(context.getCacheDir() + "/kodi.apk");
            //noinspection ResultOfMethodCallIgnored
            installer.delete();
        }

        String message;
        switch (mode) {
            case SCREENSHOT:
            case VIDEO_PULL:
                message = finishTransfer(context, rsp);
                break;
            case REBOOT:
                message = context.getString(R.string.msg_restart_device);
                ((MainActivity) context).disconnect(false);
                break;
            case CUSTOM_APK:
                // The cached APK is deleted and the view cleared whether the install succeeded or
                // not.
                FileUtils.deleteFile(cachedPath);
                sideloadFragment.clearCustomApkView();
                message = context.getString(rsp.equals(successResult) ? R.string.msg_success : R.string.msg_error);
                break;
            case PUSH:
                message = context.getString(rsp.equals(successResult) ? R.string.msg_success : R.string.msg_error);
                // Remove file from local storage
                if (DeviceUtils.isAndroidR) {
                    FileUtils.deleteFile(cachedPath);
                    // Reset upload screen
                    fileManagerFragment.hideUploadData();
                }
                break;
            default:
                message = context.getString(rsp.equals(successResult) ? R.string.msg_success : R.string.msg_error);
                break;
        }
        DeviceUtils.showToast(context, message);
    }

    //Download/backup/install/reboot/screenshot
    public void setMode(Action mode) {
        this.mode = mode;
    }

    void setBackupItem(BackupItem backupItem) {
        this.backupItem = backupItem;
    }

    void setFileManagerFragment(FileManagerFragment fragment) {
        this.fileManagerFragment = fragment;
    }

    void setMediaCenterFragment(MediaCenterFragment fragment) {
        this.mediaCenterFragment = fragment;
    }

    void setSideloadFragment(SideloadFragment fragment) {
        this.sideloadFragment = fragment;
    }

    /**
     * The destination file e.g. on local storage
     */
    void setDestination(String destinationPath) {
        this.destinationPath = destinationPath;
    }

    /**
     * The source file e.g. on the remote device
     */
    void setSource(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    void setCachedPath(String cachedPath) {
        this.cachedPath = cachedPath;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // Runs on the UI thread in place of onPostExecute after cancel(true), and repeats the
        // cleanup onPostExecute would have done for these modes.
        switch (mode) {
            case BACKUP:
            case RESTORE:
                BackupUtils.performAction(mediaCenterFragment, mode, backupItem);
                break;
            case CUSTOM_APK:
                FileUtils.deleteFile(cachedPath);
                sideloadFragment.clearCustomApkView();
                break;
            default:
                break;

        }
        // close dialog and remove wake lock
        releaseResources();

        // Canceling a recording stops it and pulls the video, rather than reporting a cancel.
        if (mode == Action.VIDEO_RECORD) {
            startVideoPull();
        } else {
            DeviceUtils.showToast(this.contextRef.get(), this.contextRef.get().getString(R.string.msg_canceled));
        }

    }

    @Override
    protected void onPreExecute() {
        Context context = this.contextRef.get();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        }
        // 30 * 60 * 1000 = 1,800,000 ms, so the lock frees itself after 30 minutes even if
        // releaseResources never runs.
        wakeLock.acquire(30 * 60 * 1000L);
        // The caller's dialog is made cancelable here, so backing out of it runs onProgressCancel.
        if (showDialog) {
            this.progressDialog.setCancelable(true);
            this.progressDialog.setOnCancelListener(this::onProgressCancel);
            this.progressDialog.show();
        }
    }
}
