/*
 * Runs one adb command line on a worker thread, reads its merged output line by line and reduces
 * it to one result string: "success", "failed" or a translated error message. Trace lines carrying
 * write lengths are summed into a KB count that drives a horizontal ProgressDialog, which turns
 * indeterminate once everything has been sent. Callers set the mode, fragments, cached path and
 * delete flag through the setters before execute. onPreExecute takes a wake lock and shows the
 * dialog, and onPostExecute or onCancelled release both, run mode-specific cleanup and show a
 * toast. transferredKb is written on the worker thread and read by onProgressUpdate to pick the
 * dialog state.
 */
package de.mivavio.easyfiretools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AdbTransferTask extends AsyncTask<String[], Integer, String> {
    private final WeakReference<Context> contextRef;
    private final ProgressDialog progressDialog;
    /**
     * File size in whole KB, also used as the dialog maximum, so progress values are in KB. It is
     * zero for files under 1024 bytes, which turns off percentage updates in doInBackground.
     */
    private final int maxKb;
    private Boolean deleteApk = Boolean.FALSE;
    private FileManagerFragment fileManagerFragment = null;
    private MediaCenterFragment mediaCenterFragment = null;
    private SideloadFragment sideloadFragment = null;
    private PowerManager.WakeLock wakeLock;
    private Process process = null;
    /**
     * Selects the follow-up work in doInBackground, onPostExecute and onCancelled and the dialog
     * texts; stays INSTALL when setMode is never called.
     */
    private Action mode = Action.INSTALL;
    private final String successResult = "success";
    private final String failedResult = "failed";
    /**
     * Set once the dialog has turned indeterminate, so that switch happens only on the first
     * update at or beyond maxKb.
     */
    private Boolean progressShown = Boolean.FALSE;
    /**
     * Cleared on the first update past 100 KB; for BACKUP that update replaces the preparing
     * message with progressMessage and makes the bar determinate.
     */
    private Boolean progressPending = Boolean.TRUE;
    private int transferredKb = 0;
    private String progressMessage;
    private BackupItem backupItem;
    private String cachedPath;

    AdbTransferTask(Context context, ProgressDialog dialog, long fileSize) {
        contextRef = new WeakReference<>(context);
        progressDialog = dialog;
        // Integer division drops the remainder before the cast. For example, 5,242,880 bytes gives
        // 5120 KB.
        maxKb = (int) (fileSize / 1024);
    }

    /**
     * Maps one output line to a user message, or returns "" when the line reports no error. For a
     * "Failure" line the bracketed detail is extracted and known install codes are mapped:
     * "Failure [INSTALL_FAILED_OLDER_SDK]" gives the older-SDK string, while "Failure [XYZ]" gives
     * the raw "XYZ". A line containing "failed" is kept as is unless a later phrase in the else-if
     * chain also matches and replaces it.
     */
    private String translateError(String line) {
        String lastError = "";

        if (line.contains(failedResult)) {
            lastError = line;
        }

        if (line.contains("Failure")) {
            lastError = line;
            // error messages with additional info are built like this: Failure [<Detail Message>]
            final Matcher failMatcher = Pattern.compile("\\[(.*)]").matcher(line);
            if (failMatcher.find()) {
                final String failureMsg = failMatcher.group(1);

                lastError = (failureMsg != null) ? failureMsg : line;

                if (lastError.contains("INSTALL_FAILED_DEXOPT")) {
                    lastError = contextRef.get().getString(R.string.error_dex_opt);
                } else if (lastError.contains("INSTALL_FAILED_OLDER_SDK")) {
                    lastError = contextRef.get().getString(R.string.error_older_sdk);
                } else if (lastError.contains("INSTALL_FAILED_INSUFFICIENT_STORAGE")) {
                    lastError = contextRef.get().getString(R.string.error_insufficient_storage);
                } else if (lastError.contains("INSTALL_FAILED_TEST_ONLY")) {
                    lastError = contextRef.get().getString(R.string.error_test_only);
                } else if (lastError.contains("INSTALL_FAILED_NO_MATCHING_ABIS")) {
                    lastError = contextRef.get().getString(R.string.error_no_matching_abis);
                }
            }
        } else if (line.contains("device not found")) {
            lastError = contextRef.get().getString(R.string.error_device_not_found);
        } else if (line.contains("Permission denied")) {
            lastError = contextRef.get().getString(R.string.error_permission_denied);
        } else if (line.contains("No such file or directory")) {
            lastError = contextRef.get().getString(R.string.error_no_file_or_dir);
        } else if (line.contains("not exist")) {
            lastError = contextRef.get().getString(R.string.error_object_not_exists);
        } else if (line.contains("Missing APK")) {
            lastError = contextRef.get().getString(R.string.error_missing_apk);
        } else if (line.contains("Invalid APK")) {
            lastError = contextRef.get().getString(R.string.error_invalid_apk);
        } else if (line.contains("Read-only")) {
            lastError = contextRef.get().getString(R.string.error_read_only);
        }

        return lastError;
    }

    /**
     * Shared teardown for onPostExecute and onCancelled. Exceptions from the wake lock release and
     * from dismiss are swallowed so the remaining steps still run.
     */
    private void releaseResources() {
        try {
            wakeLock.release();
        } catch (Exception e) {
            // ignore
        }

        DeviceUtils.setAdbTrace(0L, Boolean.FALSE);

        // cancel dialog
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Dialog cancel listener set in onPreExecute. Besides flagging the task cancelled, it destroys
     * the running process so the read loop in doInBackground stops instead of waiting for adb to
     * finish.
     */
    private void cancelOnDialogCancel(DialogInterface dialogInterface) {
        cancel(true);
        if (process != null) {
            try {
                process.destroy();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Unboxed in onPostExecute; when true, the fixed-name APK in the cache directory is deleted
     * there.
     */
    void setDeleteApk(Boolean deleteApk) {
        this.deleteApk = deleteApk;
    }

    @Override
    protected String doInBackground(String[]... commands) {
        String lastError = "";

        long lastBytes = 0;
        try {
            // Error output is merged into standard output so adb error text reaches translateError
            // through the same reader.
            process = new ProcessBuilder()
                    .redirectErrorStream(true)
                    .command(commands[0])
                    .start();

            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // The last classified line wins: a later error replaces an earlier success and the
            // other way round. Lines that match nothing leave lastError unchanged, so output with
            // no recognised line ends as "".
            while ((line = in.readLine()) != null) {
                String msg = translateError(line);

                if (!TextUtils.isEmpty(msg)) {
                    lastError = msg;
                    continue;
                }

                // push & backup mode
                if (line.contains("OKAY...") || line.contains("DONE...")) {
                    lastError = successResult;
                    continue;
                }

                // push transfer progress
                Matcher matcher = Pattern.compile(".*?writex.*?len=(\\d+).*?").matcher(line);
                if (matcher.matches()) {
                    String tmp = matcher.group(1);
                    if (tmp != null) {
                        lastBytes += Integer.parseInt(tmp);
                    }

                    // These checks avoid dividing by zero and publishing before any bytes.
                    // Example: maxKb 5120 and lastBytes 2,621,440 give transferredKb 2560 and a
                    // published 50 percent.
                    if (maxKb > 0 && lastBytes > 0) {
                        // onProgressUpdate compares transferredKb against maxKb.
                        transferredKb = (int) (lastBytes / 1024);
                        publishProgress(transferredKb * 100 / maxKb);
                    }
                }
            }
        } catch (Exception e) {
            lastError = failedResult;
        } finally {
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, and onCancelled
        // already runs the backup or restore action, so returning here keeps it from running
        // twice.
        if (isCancelled()) {
            return lastError;
        }

        // backup and restore report their result to the backup fragment
        switch (mode) {
            case BACKUP:
            case RESTORE:
                if (lastError.equals(successResult)) {
                    // Setting transferredKb to maxKb makes this update switch the dialog to its
                    // finishing state.
                    transferredKb = maxKb;
                    publishProgress(100);
                    BackupUtils.performPostAction(mediaCenterFragment, mode);
                } else {
                    BackupUtils.performAction(mediaCenterFragment, mode, backupItem);
                }
                break;

            case INSTALL:
            case PUSH:
            case CUSTOM_APK:
                // no further action needed
                break;

            default:
                break;
        }

        return lastError;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        releaseResources();

        // cleanup temp file
        if (deleteApk) {
            final Context ctx = contextRef.get();
            final File f = new File(ctx.getCacheDir() + "/kodi.apk");
            f.delete();
        }

        // CUSTOM_APK always deletes its cached copy and clears the sideload view; PUSH does so
        // only when DeviceUtils.isAndroidR is true. The matching fragment setter must have been
        // called for these modes.
        switch (mode) {
            case CUSTOM_APK:
                FileUtils.deleteFile(cachedPath);
                sideloadFragment.clearCustomApkView();
                break;
            case PUSH:
                if (DeviceUtils.isAndroidR) {
                    FileUtils.deleteFile(cachedPath);
                    fileManagerFragment.hideUploadData();
                }
                break;
            default:
                // no further action needed
                break;
        }

        // prepare toast msg
        final String msg;
        // A result of "" falls through to the last branch, which shows the error prefix with an
        // empty detail.
        if (result.equals(successResult)) {
            msg = contextRef.get().getString(R.string.msg_success);
        } else if (result.equals(failedResult)) {
            msg = contextRef.get().getString(R.string.msg_error);
        } else {
            msg = contextRef.get().getString(R.string.error) + ": " + result;
        }
        DeviceUtils.showToast(contextRef.get(), msg);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // switch to progress update after backup transfer start
        if (transferredKb > 100 && progressPending) {
            if (mode == Action.BACKUP) {
                progressDialog.setMessage(progressMessage);
                progressDialog.setIndeterminate(false);
            }
            progressPending = Boolean.FALSE;
        }

        // switch to indeterminate mode after upload
        if (transferredKb >= maxKb && !progressShown) {
            switch (mode) {
                case INSTALL:
                    progressDialog.setMessage(contextRef.get().getString(R.string.dlg_install_file));
                    break;
                case BACKUP:
                    progressDialog.setMessage(contextRef.get().getString(R.string.dlg_backup_finalize));
                    break;

                case RESTORE:
                case PUSH:
                case CUSTOM_APK:
                default:
                    // no further action needed
                    break;
            }
            progressDialog.setIndeterminate(true);
            // Null formats hide the percent and KB texts while the bar is indeterminate.
            progressDialog.setProgressPercentFormat(null);
            progressDialog.setProgressNumberFormat(null);
            progressShown = Boolean.TRUE;
        }

        // Turns the percentage back into KB to match the KB-based maximum; 50 with maxKb 5120
        // gives 2560. Integer division can land slightly below transferredKb.
        progressDialog.setProgress(values[0] * maxKb / 100);
    }

    /**
     * Call before execute. For BACKUP it puts the dialog at once into an indeterminate preparing
     * state, which onProgressUpdate lifts after more than 100 KB have been sent.
     */
    public void setMode(Action mode) {
        this.mode = mode;
        if (mode == Action.BACKUP) {
            progressDialog.setMessage(contextRef.get().getString(R.string.dlg_backup_prepare));
            progressDialog.setIndeterminate(true);
        }
    }

    void setBackupItem(BackupItem backupItem) {
        this.backupItem = backupItem;
    }

    void setProgressMessage(String progressMessage) {
        this.progressMessage = progressMessage;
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

    void setCachedPath(String cachedPath) {
        this.cachedPath = cachedPath;
    }

    /**
     * Runs on the UI thread in place of onPostExecute after cancel(true). It repeats the
     * CUSTOM_APK cleanup from onPostExecute, runs the backup action that doInBackground skips when
     * cancelled, then tears down and shows a cancel toast.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();

        // perform action only for backup tasks; a custom APK is cleaned up as after an install
        switch (mode) {
            case BACKUP:
            case RESTORE:
                BackupUtils.performAction(mediaCenterFragment, mode, backupItem);
                break;
            case CUSTOM_APK:
                FileUtils.deleteFile(cachedPath);
                sideloadFragment.clearCustomApkView();
                break;
            case PUSH:
            case INSTALL:
                // no further action needed
                break;
            default:
                break;
        }

        releaseResources();

        DeviceUtils.showToast(contextRef.get(), contextRef.get().getString(R.string.msg_canceled));
    }

    /**
     * Runs on the UI thread before doInBackground. The 30-minute timeout lets the wake lock lapse
     * on its own. The dialog maximum is maxKb, so setProgress values and the "KB / KB" text are in
     * KB, and cancelling the dialog goes to cancelOnDialogCancel.
     */
    @Override
    protected void onPreExecute() {
        // prevent CPU from going to sleep mode
        PowerManager powerManager = (PowerManager) contextRef.get().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        }
        wakeLock.acquire(30 * 60 * 1000L /*30 minutes*/);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        progressDialog.setCancelable(true);
        progressDialog.setMax(maxKb);
        progressDialog.setProgressNumberFormat("%1d KB / %2d KB");
        progressDialog.setOnCancelListener(this::cancelOnDialogCancel);
        progressDialog.show();
    }
}
