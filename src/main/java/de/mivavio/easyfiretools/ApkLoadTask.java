/*
 * Copies an APK chosen by content Uri into an "apk" folder under the app cache, reads its label,
 * icon and size, and hands the result to the sideload fragment as a list of at most one entry. The
 * constructor builds a cancelable progress dialog that onPreExecute shows on the UI thread.
 * Cancelling the dialog cancels the task, which stops the copy between chunks. doInBackground
 * returns null on any failure, and onPostExecute passes that result, null included, to
 * showCustomApk only while the fragment is still added. After a cancel, AsyncTask runs onCancelled
 * instead of onPostExecute, which deletes the partial copy and shows a toast.
 */
package de.mivavio.easyfiretools;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class ApkLoadTask extends AsyncTask<String, Integer, List<ListEntry>> {

    private final SideloadFragment fragment;
    /**
     * Held weakly so the running task does not keep the context alive; the callbacks read it
     * through get().
     */
    private final WeakReference<Context> contextRef;
    private final Uri apkUri;
    /**
     * Null until the destination stream is opened; onCancelled deletes whatever path it holds.
     */
    private String apkPath;
    private final ProgressDialog progressDialog;


    ApkLoadTask(Context context, SideloadFragment fragment, Uri apkUri) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(this::onDialogCancel);
        contextRef = new WeakReference<>(context);
        this.fragment = fragment;
        this.apkUri = apkUri;
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // nothing to do here
            }
        }
    }

    /**
     * Passing true lets AsyncTask interrupt the worker thread; the copy loop also polls
     * isCancelled().
     */
    private void onDialogCancel(DialogInterface dialog) {
        this.cancel(true);
    }

    /**
     * Canonical paths resolve ".." and symbolic links, and the trailing separator keeps a sibling
     * such as cache/apkX from matching cache/apk.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    protected List<ListEntry> doInBackground(String... params) {

        Context context = contextRef.get();
        PackageManager pm = context.getPackageManager();
        List<ListEntry> packageInformation = new ArrayList<>();
        File fileDir = new File(context.getCacheDir(), "/apk");

        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        // Null when the provider reports no display name, which ends the task with a null result.
        String fileName = FileUtils.getDisplayName(apkUri, resolver);
        if (fileName == null) {
            return null;
        }

        File destPath = new File(fileDir, fileName);

        byte[] buffer = new byte[1024];
        OutputStream fos = null;
        InputStream zipStream = null;
        try {
            // A display name such as ../x resolves outside fileDir and is rejected before anything
            // is created or cleared.
            if (!isInsideDir(fileDir, destPath)) {
                // name does not denote a file inside the cache directory
                return null;
            }
            if (!fileDir.exists() || !fileDir.isDirectory()) {
                if (!fileDir.mkdirs()) {
                    // cannot create cache directory
                    return null;
                }
            }
            // clear contents of the cache directory
            FileUtils.clearDirectory(fileDir);

            fos = new FileOutputStream(destPath);
            // Known before the copy, so a cancel during it removes the partial file.
            apkPath = destPath.getAbsolutePath();

            zipStream = resolver.openInputStream(apkUri);
            if (zipStream == null) {
                // not readable
                return null;
            }

            int len;
            // Checked after each read of up to 1024 bytes, so a cancel takes effect within one
            // chunk; the branch below then closes the file and returns null.
            while ((len = zipStream.read(buffer)) != -1 && !isCancelled()) {
                fos.write(buffer, 0, len);
            }

            zipStream.close();

            if (isCancelled()) {
                fos.close();
                return null;
            }

            try {
                fos.close();
            } catch (IOException e2) {
                // nothing to do here
            }

            try {
                // Flags 0 request only basic package data; null means the copied file could not be
                // parsed as a package.
                PackageInfo pInfo = pm.getPackageArchiveInfo(apkPath, 0);
                if (pInfo == null) return null;

                ApplicationInfo app = pInfo.applicationInfo;
                // The archive info does not point at the file, so both source paths are set to the
                // cached copy before the label and icon are loaded from its resources.
                app.sourceDir = apkPath;
                app.publicSourceDir = apkPath;

                String appName = app.loadLabel(pm).toString();

                ListEntry entry = new ListEntry();
                entry.setTitle(appName);
                entry.setSubtext(destPath.getName());
                entry.setName(apkPath);
                entry.setSizeText(DeviceUtils.formatSize(destPath.length()));
                entry.setSize(destPath.length());
                entry.setIcon(FileUtils.loadAppIcon(pm, app));
                packageInformation.add(entry);
            } catch (Exception e) {
                // not found
            }

            // An exception while reading label or icon leaves this list empty rather than null, so
            // the fragment then receives an empty list.
            return packageInformation;

        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every exit path, including early returns and exceptions; closing a stream
            // that was already closed above has no effect.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                    // nothing to do here
                }
            }
            if (zipStream != null) {
                try {
                    zipStream.close();
                } catch (IOException e2) {
                    // nothing to do here
                }
            }
        }
    }

    @Override
    protected void onPostExecute(List<ListEntry> entries) {
        super.onPostExecute(entries);

        dismissProgress();

        // The task may finish after the fragment is detached, and then the result is dropped.
        if (!fragment.isAdded()) return;

        fragment.showCustomApk(entries);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // clean up
        FileUtils.deleteFile(apkPath);

        dismissProgress();

        DeviceUtils.showToast(contextRef.get(), contextRef.get().getString(R.string.msg_canceled));
    }

    @Override
    protected void onPreExecute() {
        //Gets called in the UI thread
        progressDialog.setMessage(contextRef.get().getString(R.string.dlg_caching_file));
        progressDialog.show();
    }
}
