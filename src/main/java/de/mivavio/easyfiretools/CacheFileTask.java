/*
 * Copies the content behind a URI into an "upload" folder under the app cache directory on a
 * background thread, behind a cancelable progress dialog. It then describes the copy as a
 * ListEntry (name, full path, size text and size, image or file-type icon) and passes it to the
 * fragment's showUploadData. onPreExecute shows the dialog before doInBackground runs, and any
 * failure makes doInBackground return null, which is still handed to the fragment. Cancelling the
 * dialog cancels the task, and onCancelled then deletes the partly written file and shows a toast.
 */
package de.mivavio.easyfiretools;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

class CacheFileTask extends AsyncTask<String, Integer, ListEntry> {

    /**
     * Held weakly, so every use goes through get(); doInBackground and each callback read it
     * again.
     */
    private final WeakReference<Context> contextRef;
    private final ProgressDialog progressDialog;
    private final FileManagerFragment fragment;
    private final Uri uri;
    /**
     * Stays null until the output file has been opened, and onCancelled passes whatever value it
     * holds to deleteFile.
     */
    private String cachedPath;

    CacheFileTask(Context context, FileManagerFragment fragment, Uri uri) {
        super();

        // The dialog is built here but only shown in onPreExecute, so the context given to the
        // constructor must be able to host a dialog.
        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setCancelable(true);
        this.progressDialog.setOnCancelListener(this::onDialogCancel);

        this.contextRef = new WeakReference<>(context);
        this.fragment = fragment;
        this.uri = uri;
    }

    private void dismissDialog() {
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    private void onDialogCancel(DialogInterface dialog) {
        this.cancel(true);
    }


    @Override
    protected ListEntry doInBackground(String... paths) {
        Context context = contextRef.get();
        // The leading slash is joined under the cache directory, giving a subfolder named upload
        // inside it.
        File cacheDir = new File(context.getCacheDir(), "/upload");
        OutputStream out = null;
        InputStream in = null;
        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();

        // The name reported by the content resolver becomes the cached file's name, so the copy
        // keeps the source's visible name.
        String displayName = FileUtils.getDisplayName(uri, contentResolver);

        if (displayName == null) return null;

        File toUpload = new File(cacheDir, displayName);

        try {
            // The file is copied in chunks of 1024 bytes, and each read returns how many of them
            // are valid.
            byte[] buffer = new byte[1024];
            int count;

            if (!(cacheDir.exists() && cacheDir.isDirectory())) {
                if (!cacheDir.mkdirs()) {
                    return null;
                }
            }

            // Resolving the canonical parent rejects display names that contain separators or
            // "..", such as "../x" or "a/b". These would place the file outside the upload folder
            // or in a subfolder, and the task returns null for them.
            File uploadParent = toUpload.getCanonicalFile().getParentFile();
            if (uploadParent == null || !uploadParent.equals(cacheDir.getCanonicalFile())) {
                return null;
            }

            // The folder is emptied before the new output stream is opened, so the file written
            // next is not removed with the old ones.
            FileUtils.clearDirectory(cacheDir);

            out = new FileOutputStream(toUpload);
            // Known before the copy, so onCancelled can remove a partial file.
            cachedPath = toUpload.getAbsolutePath();

            in = contentResolver.openInputStream(uri);
            if (in != null) {
                while ((count = in.read(buffer)) != -1) {
                    // A cancel stops the copy, and null is returned below.
                    if (this.isCancelled()) {
                        break;
                    }

                    out.write(buffer, 0, count);
                }

                in.close();
            } else {
                return null;
            }

            // After a cancel the loop breaks and null is returned. AsyncTask then calls
            // onCancelled instead of onPostExecute.
            if (this.isCancelled()) {
                out.close();
                return null;
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            // Both streams are closed here on every path, including the early returns, and errors
            // from close are ignored.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignore) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignore) {
            }
        }

        // The entry is filled only after the streams are closed, so length() reports the full
        // copied size.
        ListEntry entry = new ListEntry();

        try {
            entry.setTitle(toUpload.getName());
            entry.setName(cachedPath);
            entry.setSizeText(DeviceUtils.formatSize(toUpload.length()));
            entry.setSize(toUpload.length());

            // decodeFile returns null for data that is not an image, and the icon then comes from
            // the file name instead.
            Bitmap bitmap = BitmapFactory.decodeFile(toUpload.getAbsolutePath());
            if (bitmap == null) {
                entry.setIcon(FileIcons.getFileIcon(context, toUpload.getName()));
            } else {
                Drawable icon = new BitmapDrawable(context.getResources(), bitmap);
                entry.setIcon(icon);
            }
        } catch (Exception ignore) {
        }

        return entry;
    }

    @Override
    protected void onPostExecute(ListEntry entry) {
        super.onPostExecute(entry);
        dismissDialog();

        // The entry is passed on only while the fragment is added. Otherwise it is dropped.
        if (!this.fragment.isAdded()) {
            return;
        }

        this.fragment.showUploadData(entry);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // Deletes the partial copy, and the dialog is dismissed before the toast appears.
        FileUtils.deleteFile(cachedPath);
        dismissDialog();
        DeviceUtils.showToast(contextRef.get(), contextRef.get().getString(R.string.msg_canceled));
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the dialog is visible for the whole
        // copy.
        this.progressDialog.setMessage(contextRef.get().getString(R.string.dlg_caching_file));
        this.progressDialog.show();
    }
}
