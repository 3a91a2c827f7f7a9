/*
 * Holds app-wide settings and connection state in static fields, together with helpers for size
 * formatting, running external commands, the device label, the ADB trace variable, toasts and
 * alerts. The fields are shared, mutable values that other classes read and change; connected, for
 * one, is checked by the task manager before it sends commands. The three command runners each
 * start a process with stderr merged into stdout, read the output to its end, wait for exit and
 * destroy the process. They differ only in what they return and what they return on failure.
 */
package de.mivavio.easyfiretools;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.system.Os;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

class DeviceUtils {

    /**
     * Both location fields below start out pointing at this public downloads folder.
     */
    final static File downloadsDir= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    final static Boolean isAndroidR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    static int themeResId=R.style.AppTheme;

    static File backupLocation = downloadsDir;
    static File localDir = downloadsDir;

    /**
     * getDeviceLabel combines these two; an empty name yields only the address, otherwise "name
     * (address)".
     */
    static String deviceAddress = "";
    static String deviceName = "";

    static Boolean askConfirmation = true;
    static Boolean temporaryDevice = false;
    static Boolean connected = false;
    static Boolean recreatePending = false;
    static Boolean kodiDataAccessible = false;

    static Boolean deleteMcApk = false;


    /**
     * Up to 1023 bytes print as "Byte", then whole kilobytes, truncated, then MB and GB with two
     * decimals. For example 1536 gives k=1 and m≈0.0015, so "1 KB"; 1572864 gives m=1.5, so "1.50
     * MB". The 0.99999 margin lets 1048575 bytes (m≈0.999999) print as "1.00 MB" instead of "1023
     * KB". DecimalFormat uses the default locale's decimal separator.
     */
    static String formatSize(long size) {
        String hrSize = "";
        long k = size/1024;

        double m = ((double) size) / 1048576;
        double g = ((double) size) / 1073741824;

        NumberFormat dec = new DecimalFormat("0.00");

        if ( g > 0.99999) {
            hrSize = dec.format(g).concat(" GB");
        }
        else if ( m > 0.99999) {
            hrSize = dec.format(m).concat(" MB");
        }
        else if ( k > 0 )
        {
            hrSize = k + " KB";
        }else {
            hrSize = size + " Byte";
        }
        return hrSize;
    }

    // run simple command either on shell or adb
    static void runCommand(String[] command) {

        Process process = null;
        try {
            // Stderr is merged into stdout. The output is read to its end, so the command can't
            // block on a full pipe, and then ignored like the exit code; any failure is swallowed.
            process = new ProcessBuilder()
                    .command(command)
                    .redirectErrorStream(true)
                    .start();
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (stdInput.readLine() != null) {
                // discard
            }
            process.waitFor();
        } catch (Exception e) {
            //nothing here
        } finally {
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e2) {
                    // nothing to do here
                }
            }
        }
    }

    /**
     * Returns each output line in order, or null when starting, reading or waiting fails; a
     * command with no output yields an empty list.
     */
    static List<String> runCommandLines(String[] command) {

        Process process = null;
        try {
            process = new ProcessBuilder()
                    .command(command)
                    .redirectErrorStream(true)
                    .start();

            BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            List<String> lines=new ArrayList<>();
            while ((line = stdInput.readLine()) != null) {
                lines.add(line);
            }
            stdInput.close();
            process.waitFor();
            return lines;
        } catch (Exception e) {
            return null;
        } finally {
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e2) {
                    // nothing to do here
                }
            }
        }
    }

    /**
     * Lines are joined with no separator, so output lines "a" and "b" come back as "ab"; any
     * failure returns the literal "error".
     */
    static String runCommandOutput(String[] command) {

        Process process = null;
        try {
            process = new ProcessBuilder()
                    .command(command)
                    .redirectErrorStream(true)
                    .start();
            String line;
            StringBuilder output = new StringBuilder();
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));

            while ((line = stdInput.readLine()) != null) {
                output.append(line);
            }
            stdInput.close();
            process.waitFor();
            return output.toString();
        } catch (Exception e) {
            return "error";
        } finally {
            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e2) {
                    // nothing to do here
                }
            }
        }
    }

    static String getDeviceLabel() {
        if(!TextUtils.isEmpty(deviceName))
        {
            return deviceName + " (" + deviceAddress + ")";
        }else{
            return deviceAddress;
        }
    }

    /**
     * Enabling with a level of 0 or below changes nothing and returns false. A positive level with
     * enabled sets ADB_TRACE to "adb", and disabling sets it to an empty value whatever the level.
     * True is returned only when Os.setenv succeeded; its last argument overwrites an existing
     * value.
     */
    static Boolean setAdbTrace(long level, Boolean enabled){
        if(level > 0 || !enabled){
            try {
                Os.setenv("ADB_TRACE", enabled ? "adb" : "", true);
                return true;
            }catch (Exception e) {
                // don't need to do anything
            }
        }
        return false;
    }

    public static void showToast(Context context, String text) {
        // Texts longer than 40 characters get the long duration, so a 41-character message stays
        // up longer than a 40-character one.
        Toast.makeText(context, text, text.length() > 40 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a message that stays until the user closes it; an error gets the error title.
     */
    static void showAlert(Context context, String text, Boolean error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(text)
                .setPositiveButton(R.string.dlg_close, null);
        if (error) {
            builder.setTitle(R.string.error);
        }
        builder.show();
    }

    public static void showToastDuration(Context context, String text, Boolean longDuration) {
        // Unlike showToast, the caller picks the duration, whatever the text length.
        Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
