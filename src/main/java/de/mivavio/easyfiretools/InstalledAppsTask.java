/*
 * Collects the apps that are not flagged as system apps, on a background thread. Each one becomes
 * a ListEntry with its label, package name, APK path, formatted and raw file size, and icon. The
 * list is sorted by label, ignoring case. Back on the UI thread it is passed to
 * SideloadFragment.showInstalledApps, but only while that fragment is still attached.
 */
package de.mivavio.easyfiretools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class InstalledAppsTask extends AsyncTask<String, Integer, List<ListEntry>> {
    private final WeakReference<Context> contextRef;
    private final SideloadFragment fragment;

    InstalledAppsTask(Context appContext, SideloadFragment fragment) {
        this.contextRef = new WeakReference<>(appContext);
        this.fragment = fragment;
    }

    @Override
    protected List<ListEntry> doInBackground(String... params) {
        List<ListEntry> result = new ArrayList<>();

        PackageManager pm = contextRef.get().getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo appInfo : packages) {
            //skip system apps
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            // publicSourceDir points at the app's APK file. Its length is both formatted for
            // display and stored raw, because the install step passes the raw byte count to
            // DeviceUtils.setAdbTrace to choose how to transfer the file.
            File file = new File(appInfo.publicSourceDir);
            String size = DeviceUtils.formatSize(file.length());
            CharSequence appTitle = pm.getApplicationLabel(appInfo);

            ListEntry app = new ListEntry();
            app.setTitle(appTitle.toString());
            app.setSubtext(appInfo.packageName);
            // The name field carries the APK's sourceDir, which SideloadFragment.install reads as
            // the file path for the install command.
            app.setName(appInfo.sourceDir);
            app.setSizeText(size);
            app.setSize(file.length());
            app.setIcon(FileUtils.loadAppIcon(pm, appInfo));
            result.add(app);
        }
        //sort by title
        Collections.sort(result, (a, b) -> compareByLabel(a, b));

        return result;
    }

    private static int compareByLabel(ListEntry a, ListEntry b) {
        String x = a.getTitle();
        String y = b.getTitle();

        return x.compareToIgnoreCase(y);
    }

    @Override
    protected void onPostExecute(List<ListEntry> appList) {
        super.onPostExecute(appList);

        // A detached fragment has no views to fill, so the result is dropped.
        if (!fragment.isAdded()) {
            return;
        }

        fragment.showInstalledApps(appList);
    }
}
