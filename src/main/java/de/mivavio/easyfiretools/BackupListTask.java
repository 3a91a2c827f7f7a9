/*
 * Lists the backups in a directory on a background thread and fills a spinner with them on the UI
 * thread. Each subdirectory becomes a BackupItem with a URL-decoded display name, its raw folder
 * name, its absolute path and its formatted total size. The items are sorted by display name,
 * ignoring case. The fragment's attachment state decides whether the adapter is installed at all.
 */
package de.mivavio.easyfiretools;

import android.os.AsyncTask;
import android.widget.Spinner;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class BackupListTask extends AsyncTask<File, Void, List<BackupItem>> {

    private final MediaCenterFragment fragment;
    private final WeakReference<Spinner> spinnerRef;

    BackupListTask(MediaCenterFragment fragment, Spinner backupSpinner) {
        this.fragment = fragment;
        this.spinnerRef = new WeakReference<>(backupSpinner);
    }

    @Override
    protected List<BackupItem> doInBackground(File... params) {
        File backupDir = params[0];
        // listFiles returns null when the path is not a readable directory, and the task then
        // returns an empty list.
        File[] files = backupDir.listFiles();
        List<BackupItem> result = new ArrayList<>();

        if (files == null) {
            return result;
        } else {
            for (File entry : files) {
                if (entry.isDirectory()) {
                    BackupItem item = new BackupItem();

                    String dirName = entry.getName();

                    try {
                        // For example, a folder named "My%20Backup" is shown as "My Backup", while
                        // fileName keeps "My%20Backup" so the on-disk name stays available. A "+"
                        // in a folder name also decodes to a space. An entry whose decoding or
                        // size calculation throws is left out of the result.
                        String display = URLDecoder.decode(dirName, "UTF-8");
                        item.setName(display);
                        item.setFileName(dirName);
                        item.setPath(entry.getAbsolutePath());
                        long size = StorageInfo.directorySize(entry);
                        item.setSize(DeviceUtils.formatSize(size));
                        result.add(item);
                    } catch (Exception e) {
                    }
                }
            }

            Collections.sort(result, (a, b) -> compareByName(a, b));

            return result;
        }
    }

    private static int compareByName(BackupItem a, BackupItem b) {
        String x = a.getName();
        String y = b.getName();

        return x.compareToIgnoreCase(y);
    }

    @Override
    protected void onPostExecute(List<BackupItem> backupItems) {
        super.onPostExecute(backupItems);

        // When the fragment is no longer added, getActivity would give no context for the adapter,
        // so the spinner is left unchanged.
        if (!fragment.isAdded()) {
            return;
        }

        spinnerRef.get().setAdapter(new BackupAdapter(fragment.getActivity(), R.layout.backup_item, backupItems));
    }
}
