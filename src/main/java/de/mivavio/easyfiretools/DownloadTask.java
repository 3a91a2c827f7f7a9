/*
 * Downloads one URL into a named file in the app's cache directory on a background thread, while a
 * horizontal progress dialog shows kilobytes and a partial wake lock is held. onPreExecute takes
 * the lock and shows the dialog, doInBackground streams the response and publishes percentages,
 * and onProgressUpdate converts them to KB. onPostExecute or onCancelled then releases the lock,
 * dismisses the dialog and reports by toast. A non-null result means failure and deletes the
 * partial file.
 */
package de.mivavio.easyfiretools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The parameter is the URL, progress values are percentages, and the result is null on success or
 * an error text otherwise.
 */
class DownloadTask extends AsyncTask<String, Integer, String> {
    private final ProgressDialog progressDialog;
    private PowerManager.WakeLock wakeLock;
    /**
     * Held weakly so the running task does not keep the context from being collected; callbacks
     * read it back with get().
     */
    private final WeakReference<Context> contextRef;
    private final File cacheDir;
    private final String fileName;
    /**
     * Written by doInBackground and read by onProgressUpdate; it is -1 when the server sends no
     * length, and then no progress is published.
     */
    private int contentLength = 0;
    private Boolean progressFormatSet = false;

    DownloadTask(Context context, ProgressDialog progressDialog, String fileName) {
        this.progressDialog = progressDialog;
        this.contextRef = new WeakReference<>(context);
        this.cacheDir = context.getCacheDir();
        this.fileName = fileName;
    }

    /**
     * Each step sits in its own catch, so a failure in one (lock already released, dialog window
     * gone) does not stop the other.
     */
    private void releaseAndDismiss() {
        try {
            wakeLock.release();
        } catch (Exception ignored) {
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    private void deleteDownloadedFile() {
        new File(cacheDir + "/" + fileName).delete();
    }

    /**
     * Cancel listener for the dialog; cancel(true) interrupts the worker and makes AsyncTask call
     * onCancelled instead of onPostExecute.
     */
    private void cancelDownload(DialogInterface dialog) {
        this.cancel(true);
    }

    @Override
    protected String doInBackground(String... sUrl) {

        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // check if redirect is necessary
            int status = connection.getResponseCode();
            // Only one 301 or 302 hop is followed: the Location header is opened as a fresh
            // connection, and its status must then be 200.
            if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP) {
                String newUrlString = connection.getHeaderField("Location");
                URL newUrl = new URL(newUrlString);
                connection.disconnect();
                connection = (HttpURLConnection) newUrl.openConnection();
                connection.connect();
                status = connection.getResponseCode();
            }

            // expect HTTP 200 OK
            if (status != HttpURLConnection.HTTP_OK)
                return "wrong response";

            this.contentLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            output = new FileOutputStream(cacheDir + "/" + fileName);

            byte[] data = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // Returning null here is not read as success, because a cancelled task gets
                // onCancelled rather than onPostExecute.
                if (isCancelled()) {
                    return null;
                }
                total += count;
                // With 1,024,000 bytes expected and 512,000 read, the published value is 50; total
                // is a long, so total * 100 cannot overflow an int.
                if (contentLength > 0) {
                    // only if total length is known
                    publishProgress((int) (total * 100 / contentLength));
                }
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // The exception text becomes the result, which onPostExecute scans case-insensitively
            // for disk-space and TLS handshake wording.
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        String message;
        Context context = contextRef.get();

        releaseAndDismiss();

        if (result != null) {
            message = context.getString(R.string.msg_download_failed);
            if (result.toLowerCase().contains("no space left")) {
                message += ": " + context.getString(R.string.msg_insufficient_space);
            } else if (result.toLowerCase().contains("handshake failed")) {
                message += ": " + context.getString(R.string.msg_ssl_handshake_failed);
            }

            DeviceUtils.showToast(context, message);
            // The partially written file is removed, so a failed download leaves nothing in the
            // cache.
            deleteDownloadedFile();
        } else {
            message = context.getString(R.string.msg_download_success);
            DeviceUtils.showToast(context, message);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // The max is in KB: a length of 1,048,576 bytes gives 1024.
        int currentMax = contentLength / 1024;

        if (!progressFormatSet) {
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(currentMax);
            progressDialog.setProgressNumberFormat("%1d KB / %2d KB");
            progressFormatSet = true;
        }

        // Percent back to KB: 50 with a max of 1024 gives 50 * 1024 / 100 = 512.
        int curProgress = (progress[0] * currentMax) / 100;
        progressDialog.setProgress(curProgress);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        Context context = contextRef.get();

        releaseAndDismiss();
        deleteDownloadedFile();

        String message = context.getString(R.string.msg_download_canceled);
        DeviceUtils.showToast(context, message);
    }

    @Override
    protected void onPreExecute() {
        PowerManager powerManager = (PowerManager) contextRef.get().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        }
        // The 30-minute timeout lets the lock lapse on its own even if neither end callback
        // releases it.
        wakeLock.acquire(30 * 60 * 1000L /*30 minutes*/);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Being cancelable lets a back press fire the cancel listener, which stops the download.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(this::cancelDownload);
        progressDialog.show();
    }
}
