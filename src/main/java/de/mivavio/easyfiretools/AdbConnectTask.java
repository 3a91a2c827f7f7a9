/*
 * Connects to the device at DeviceUtils.deviceAddress over adb on a background thread while a
 * cancelable progress dialog is shown. doInBackground restarts the adb server, sets
 * AdbCommands.serial, runs the connect command and then a shell check, and returns either one of
 * the result-code strings or the raw connect output. onPostExecute turns that string into a toast,
 * an authorization dialog or a call to MainActivity.onConnected. errorMessage carries adb's error
 * text from the background thread to onPostExecute, and process holds the running adb process so a
 * cancel can destroy it. From the authorization dialog the user can either poll the device list
 * with AuthCheckTask or disconnect.
 */
package de.mivavio.easyfiretools;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

class AdbConnectTask extends AsyncTask<String, Void, String> {
    /**
     * Returned unchanged when params[0] equals this value, and reported as its own message.
     * Because this and the other result codes are final Strings set from literals, they are
     * constant expressions, which the switch in onPostExecute needs for its case labels.
     */
    private final String defaultIp = "192.168.0.0";
    private final String notConnectedResult = "not_connected";
    private final String deviceErrorResult = "device_error";
    private final String exceptionResult = "exception";
    private final String unauthorizedResult = "unauthorized";
    private final ProgressDialog progressDialog;
    private final WeakReference<Context> contextRef;
    /**
     * Written on the background thread and read, then reset to null, in onPostExecute, so a stale
     * message is not shown after a later attempt.
     */
    private String errorMessage = null;
    /**
     * The adb process currently running, kept so dismissAndStop can destroy it.
     */
    private Process process = null;

    AdbConnectTask(Context context) {
        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setCancelable(true);
        // Backing out of the dialog cancels the task, so onCancelled runs instead of
        // onPostExecute.
        progressDialog.setOnCancelListener(this::onDialogCancel);
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Called from both onPostExecute and onCancelled, so the dialog is closed and any adb process
     * is destroyed whichever way the task ends.
     */
    private void dismissAndStop() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (process != null) {
            try {
                process.destroy();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * cancel(true) also interrupts the background thread; the read loops stop on isCancelled.
     */
    private void onDialogCancel(DialogInterface dlg) {
        cancel(true);
    }

    private void onRetryClick(DialogInterface dlg, int which) {
        // AuthCheckTask is an inner class, so it reads this task's contextRef.
        new AuthCheckTask().execute();
    }

    /**
     * Static, so the dialog context is passed in; the disconnect drops the unauthorized connection
     * before the toast is shown.
     */
    private static void onSkipAuthClick(Context ctx, DialogInterface dlg, int which) {
        new CommandTask().execute(AdbCommands.disconnect());
        DeviceUtils.showToast(ctx, ctx.getString(R.string.msg_auth_canceled));
    }

    private void showAuthDialog() {
        Context ctx = contextRef.get();
        new AlertDialog.Builder(ctx)
                .setMessage(ctx.getString(R.string.dlg_auth))
                .setTitle(ctx.getString(R.string.dlg_title_auth))
                .setPositiveButton(ctx.getString(R.string.dlg_continue), this::onRetryClick)
                .setNegativeButton(ctx.getString(R.string.dlg_cancel), (dlg, which) -> onSkipAuthClick(ctx, dlg, which))
                .show();
    }

    @Override
    protected String doInBackground(String... params) {
        // Only params[0] is read, and only for this check; the address that is connected to comes
        // from DeviceUtils.deviceAddress.
        if (params[0].equals(defaultIp)) {
            return defaultIp;
        }
        try {
            // Restarts the adb server. Each command is waited for and released, the sleeps give it
            // time to take effect, and failures here are ignored so the connect attempt still runs.
            DeviceUtils.runCommand(AdbCommands.killServer());
            Thread.sleep(600);

            //Start ADB server
            DeviceUtils.runCommand(AdbCommands.startServer());
            Thread.sleep(900);
        } catch (Exception ex) {
            // do nothing
        }
        // An address without a port gets adb's TCP port, so "host" becomes "host:5555", while
        // "host:7000" is used as is.
        if (!DeviceUtils.deviceAddress.contains(":")) {
            AdbCommands.serial = DeviceUtils.deviceAddress + ":5555";
        } else
            AdbCommands.serial = DeviceUtils.deviceAddress;

        StringBuilder stringBuilder = new StringBuilder();

        try {
            // stderr is merged into stdout, so adb's error text is read by the same loop, and the
            // lines are joined with no separator.
            process = new ProcessBuilder()
                    .command(AdbCommands.connect())
                    .redirectErrorStream(true)
                    .start();
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String tmp;
            while ((tmp = stdInput.readLine()) != null && !isCancelled()) {
                stringBuilder.append(tmp);
            }

            // Get adb command response
            if (!stringBuilder.toString().contains("connected")) {
                // Removes adb's "error: " prefix, so only the message text reaches the toast.
                errorMessage = stringBuilder.toString().replace("error: ", "");
                return notConnectedResult;
            }
        } catch (Exception e) {
            errorMessage = e.getMessage();
            return exceptionResult;
        } finally {
            // Runs on every exit from the try, including both returns above, so the connect
            // process never outlives this step.
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception ignored) {
                }
            }
        }
        try {
            // Gives the new connection a moment before the shell check.
            Thread.sleep(500);
            //Test if connected shell command works
            process = new ProcessBuilder()
                    .command(AdbCommands.checkShell())
                    .redirectErrorStream(true)
                    .start();
            StringBuilder shellOutput = new StringBuilder();
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String tmp;
            while ((tmp = stdInput.readLine()) != null && !isCancelled()) {
                shellOutput.append(tmp);
            }

            // Checked before the generic "error" test, so output that contains both words counts
            // as unauthorized and opens the retry dialog.
            if (shellOutput.toString().contains("unauthorized")) {
                return unauthorizedResult;
            } else if (shellOutput.toString().contains("error")) {
                // Drops the connection before the device error is reported.
                DeviceUtils.runCommand(AdbCommands.disconnect());
                errorMessage = shellOutput.toString().replace("error: ", "");
                return deviceErrorResult;
            }
        } catch (Exception e) {
            // errorMessage is not set here, so onPostExecute shows the generic connect error when
            // it is still null.
            return exceptionResult;
        }

        // On success the connect output is returned; it falls to the default case in
        // onPostExecute.
        return stringBuilder.toString();
    }

    @Override
    protected void onPostExecute(String r) {
        super.onPostExecute(r);
        Context ctx = contextRef.get();
        // The dialog and process are dealt with before any branch, since several branches return
        // early.
        dismissAndStop();
        String msg;
        switch (r) {
            case defaultIp:
                msg = ctx.getString(R.string.msg_default_ip);
                DeviceUtils.showToastDuration(ctx, msg, true);
                return;

            case deviceErrorResult:
                String errorMsg = errorMessage;
                errorMessage = null;
                if (errorMsg == null) {
                    msg = ctx.getString(R.string.msg_device_error);
                    break;
                }
                // Two known adb messages are replaced by localized text, and others are shown
                // verbatim; the restart hint is appended in every case.
                if (errorMsg.equals("device not found"))
                    errorMsg = ctx.getString(R.string.error_device_not_found);
                else if (errorMsg.equals("device offline"))
                    errorMsg = ctx.getString(R.string.error_device_offline);
                errorMsg = errorMsg.concat(ctx.getString(R.string.msg_restart_adb));
                msg = String.format(ctx.getString(R.string.msg_device_error_info), errorMsg);
                break;

            case notConnectedResult:
            case exceptionResult: {
                if (errorMessage == null) {
                    msg = ctx.getString(R.string.msg_connect_error);
                    break;
                }
                msg = String.format(ctx.getString(R.string.msg_connect_error_info), errorMessage);
                // For "unable to connect" the whole message is replaced by a debugging hint
                // formatted with the device label.
                if (errorMessage.contains("unable to connect")) {
                    String extraMsg = ctx.getString(R.string.msg_debug_error);
                    msg = String.format(extraMsg, DeviceUtils.getDeviceLabel());
                }
                DeviceUtils.showToastDuration(ctx, msg, true);
                errorMessage = null;
                return;
            }

            case unauthorizedResult:
                showAuthDialog();
                return;

            // Any string that is not a result code means the connection and the shell check both
            // worked.
            default:
                if (ctx instanceof MainActivity) {
                    ((MainActivity) ctx).onConnected();
                }
                return;
        }
        // Reached only through the break in the deviceErrorResult case; every other case returns
        // or toasts itself.
        DeviceUtils.showToast(ctx, msg);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        dismissAndStop();
        DeviceUtils.showToast(this.contextRef.get(), this.contextRef.get().getString(R.string.msg_canceled));
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the dialog is up while the adb server
        // restarts.
        this.progressDialog.setMessage(this.contextRef.get().getString(R.string.dlg_trying_to_connect));
        this.progressDialog.show();
    }

    @SuppressLint("StaticFieldLeak")
    private class AuthCheckTask extends AsyncTask<String, Void, String> {
        private ProgressDialog checkDialog;

        /**
         * Sleeps one second, lists the devices and keeps the last line that contains the device
         * address. It returns "" when no line matches and the exception text on failure.
         * isCancelled here is AuthCheckTask's own state.
         */
        private String queryDeviceLine() {
            Process proc = null;
            String out = "";
            try {
                Thread.sleep(1000);
                proc = new ProcessBuilder()
                        .command(AdbCommands.listDevices())
                        .redirectErrorStream(true)
                        .start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                String s;
                while ((s = reader.readLine()) != null && !isCancelled()) {
                    if (s.contains(DeviceUtils.deviceAddress)) {
                        out = s;
                    }
                }
            } catch (Exception ex) {
                out = ex.toString();
            } finally {
                if (proc != null) {
                    try {
                        proc.destroy();
                    } catch (Exception ignored) {
                    }
                }
            }
            return out;
        }

        @Override
        protected String doInBackground(String... params) {
            String out = "";
            // Up to ten polls of at least one second each. A line such as "host:5555 device" ends
            // the loop, while one such as "host:5555 unauthorized" does not.
            for (int tries = 0; tries < 10; tries++) {
                out = queryDeviceLine();
                if (out.contains("device")) {
                    break;
                }
            }
            return out;
        }

        @Override
        protected void onPostExecute(String r) {
            Context ctx = AdbConnectTask.this.contextRef.get();
            if (checkDialog.isShowing()) {
                checkDialog.dismiss();
            }

            boolean authOk = r.contains("device");
            // A failure toast is shown whenever onConnected is not called, including when the
            // device is authorized but the context is not MainActivity.
            if (authOk && ctx instanceof MainActivity) {
                ((MainActivity) ctx).onConnected();
            } else {
                String msg = ctx.getString(R.string.msg_auth_failed);
                DeviceUtils.showToastDuration(ctx, msg, true);
            }
        }

        @Override
        protected void onPreExecute() {
            Context ctx = AdbConnectTask.this.contextRef.get();
            this.checkDialog = new ProgressDialog(ctx);
            // Not cancelable, so the poll always runs to the end.
            this.checkDialog.setCancelable(false);
            this.checkDialog.setMessage(ctx.getString(R.string.dlg_auth_check));
            this.checkDialog.show();
        }
    }
}
