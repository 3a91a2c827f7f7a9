/*
 * Installs APKs on the connected device, either from the apps installed locally (first tab) or
 * from an APK file the user picks (second tab). The installed-apps tab is filled by
 * InstalledAppsTask through showInstalledApps. A picked file's URI goes to ApkLoadTask, and
 * showCustomApk displays the first entry of a preview list and keeps it in customApk for the
 * install button. install checks the connection, may ask for confirmation, and then runs
 * AdbCommands.install through AdbTransferTask or FileTransferTask. The activity stored in onAttach
 * is used for all view lookups, dialogs and toasts.
 */
package de.mivavio.easyfiretools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

/**
 * An inner fragment for sideloading apps
 *
 */
public class SideloadFragment extends Fragment {

    private Activity activity;
    private ListView appList = null;
    /**
     * The APK chosen on the custom tab; it is set only by showCustomApk and reset to null by
     * clearCustomApkView.
     */
    private ListEntry customApk = null;
    private SwipeRefreshLayout swipeRefresh;
    private TabLayout tabLayout;
    /**
     * Delivers the file picker's result to onFilePicked; it must exist before launchFilePicker is
     * called.
     */
    ActivityResultLauncher<Intent> installLauncher;

    static SideloadFragment newInstance() {
        return new SideloadFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // registerForActivityResult has to be called before the fragment reaches the started
        // state; onCreateView runs early enough for that.
        registerFilePicker();
        return inflater.inflate(R.layout.fragment_sideload, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // tabLayout is assigned in onViewCreated, which runs before onResume, so the list of
        // installed apps is reloaded each time the fragment resumes on the first tab.
        refreshIfInstalledTab();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tabLayout = view.findViewById(R.id.tab_sideload);
        setupTabs(tabLayout);

        View b = view.findViewById(R.id.button_select_apk);
        b.setOnClickListener(v -> onSelectApkClicked(v));

        b = view.findViewById(R.id.button_install_apk);
        b.setOnClickListener(v -> onInstallClicked(v));

        appList = view.findViewById(R.id.lst_apps);
        appList.setOnItemClickListener((parent, view1, position, id) -> onAppItemClicked(parent, view1, position, id));

        swipeRefresh = view.findViewById(R.id.swipe_sideload);
        swipeRefresh.setOnRefreshListener(() -> onRefresh());
    }

    private void setupTabs(TabLayout tabLayout) {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Both layouts are found through the activity rather than the fragment's view,
                // which works as long as the fragment's view is attached to that activity.
                LinearLayout installedAppsLayout = activity.findViewById(R.id.layout_installed_apps);
                LinearLayout customApkLayout = activity.findViewById(R.id.layout_custom_apk);
                // first item: installed apps
                if (position == 0) {
                    installedAppsLayout.setVisibility(View.VISIBLE);
                    customApkLayout.setVisibility(View.GONE);
                    // Selecting the first tab starts a new load every time. Selecting the second
                    // tab removes the adapter, so the list shows nothing until the first tab is
                    // chosen again.
                    loadInstalledApps();
                    // second item: custom apk
                } else {
                    installedAppsLayout.setVisibility(View.GONE);
                    customApkLayout.setVisibility(View.VISIBLE);
                    appList.setAdapter(null);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });
    }

    private void onRefresh() {
        refreshIfInstalledTab();
        // Loading runs asynchronously, so the refresh indicator is stopped at once instead of
        // waiting for the new list.
        swipeRefresh.setRefreshing(false);
    }

    private void onAppItemClicked(AdapterView<?> parent, View view, int position, long id) {
        ListEntry selectedApp = (ListEntry) appList.getItemAtPosition(position);
        // Whether a confirmation dialog appears depends on the shared DeviceUtils.askConfirmation
        // flag, not on this screen.
        install(selectedApp, DeviceUtils.askConfirmation, false);
    }

    private void onInstallClicked(View view) {
        // No entry is passed in because install replaces it with customApk when isCustom is true.
        install(null, DeviceUtils.askConfirmation, true);
    }

    private void onSelectApkClicked(View view) {
        launchFilePicker();
    }

    private void refreshIfInstalledTab() {
        if (tabLayout.getSelectedTabPosition() == 0) {
            loadInstalledApps();
        }
    }

    private void registerFilePicker() {
        installLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        result -> onFilePicked(result));
    }

    private void onFilePicked(ActivityResult result) {

        // Cancelling the picker gives a result code other than RESULT_OK, and then nothing
        // happens.
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();

            if (data == null) {
                return;
            }
            Uri uri = data.getData();

            ApkLoadTask task = new ApkLoadTask(activity, this, uri);
            task.execute();

        }
    }


    /**
     * Runs in two passes when askConfirmation is true: the first pass only shows the dialog, and
     * its Yes button calls install again with askConfirmation false, which performs the transfer.
     * For a custom install, app is replaced by customApk in both passes.
     */
    private void install(ListEntry app, Boolean askConfirmation, boolean isCustom) {
        if (!DeviceUtils.connected) {
            DeviceUtils.showToast(activity, getString(R.string.msg_not_connected));
            return;
        }
        if (isCustom) {
            app = customApk;
        }

        if (askConfirmation) {
            final ListEntry finalSelected = app;
            new AlertDialog.Builder(activity)
                    .setMessage(String.format(getString(R.string.dlg_confirm_install), app.getTitle()))
                    .setTitle(getString(R.string.title_sideload))
                    .setPositiveButton(getString(R.string.dlg_yes), (dialog, which) -> onInstallConfirmed(finalSelected, isCustom, dialog, which))
                    .setNegativeButton(R.string.dlg_no, null)
                    .show();
        } else {
            // getName holds the APK file path: the sourceDir for an installed app, or the picked
            // file's entry for a custom APK. An empty path stops the install with a toast.
            String target = app.getName();

            if (target == null || TextUtils.isEmpty(target)) {
                DeviceUtils.showToast(activity, getString(R.string.msg_source_not_found));
                return;
            }

            long size = app.getSize();
            // The return value of setAdbTrace for this file size decides the transfer path: true
            // uses AdbTransferTask, which also gets the size, and false uses FileTransferTask.
            Boolean adbPush = DeviceUtils.setAdbTrace(size, true);

            String[] commands = AdbCommands.install(target);

            ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setMessage(String.format(getString(R.string.dlg_transfer_file), app.getTitle()));

            if (adbPush) {
                AdbTransferTask task = new AdbTransferTask(activity, dialog, size);

                // An installed app runs with the task's default settings, while a custom APK also
                // passes this fragment, its cached path and Action.CUSTOM_APK to the task.
                if (isCustom) {
                    task.setSideloadFragment(this);
                    task.setCachedPath(target);
                    task.setMode(Action.CUSTOM_APK);
                }

                task.execute(commands);
            } else {
                FileTransferTask task = new FileTransferTask(activity, dialog);

                // Same split as above: only a custom APK gets the fragment, path and CUSTOM_APK
                // mode.
                if (isCustom) {
                    task.setSideloadFragment(this);
                    task.setCachedPath(target);
                    task.setMode(Action.CUSTOM_APK);
                }

                task.execute(commands);
            }
        }
    }

    private void onInstallConfirmed(ListEntry finalSelected, boolean isCustom, DialogInterface dialog, int which) {
        install(finalSelected, false, isCustom);
    }

    private void launchFilePicker() {
        Intent browse = new Intent(Intent.ACTION_GET_CONTENT);
        // The APK MIME type limits what the picker offers. resolveActivity is checked so that
        // launch is only attempted when some app can handle ACTION_GET_CONTENT; otherwise a toast
        // is shown.
        browse.setType("application/vnd.android.package-archive");

        if (browse.resolveActivity(activity.getPackageManager()) != null) {
            installLauncher.launch(browse);
        } else {
            DeviceUtils.showToast(activity, getString(R.string.msg_no_file_browser));
        }
    }

    private void loadInstalledApps() {
        // A new task is created on each call because an AsyncTask instance can be executed only
        // once.
        InstalledAppsTask task = new InstalledAppsTask(activity, this);
        task.execute();
    }

    void clearCustomApkView() {
        customApk = null;
        // customApk is cleared before the view lookup, so the selection is gone even when the
        // layout cannot be found and the exception is ignored.
        try {
            final LinearLayout layout = activity.findViewById(R.id.layout_custom_apk_file);
            layout.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    /**
     * Only the first entry of the preview is used. When the preview is null or empty, a toast is
     * shown and any earlier selection is cleared.
     */
    void showCustomApk(List<ListEntry> preview) {
        if (preview != null && !preview.isEmpty()) {
            ListEntry entry = preview.get(0);

            LinearLayout layout = activity.findViewById(R.id.layout_custom_apk_file);
            layout.setVisibility(View.VISIBLE);
            ImageView icon = activity.findViewById(R.id.img_custom_apk_file);
            icon.setImageDrawable(entry.getIcon());

            TextView title = activity.findViewById(R.id.txt_title_apk);
            // The label is built from lbl_apk_title, filled with the APK's title and its formatted
            // size.
            title.setText(String.format(getString(R.string.lbl_apk_title), entry.getTitle(), entry.getSizeText()));

            customApk = entry;
        } else {
            DeviceUtils.showToast(activity, getString(R.string.error_get_apk_info));
            clearCustomApkView();
        }
    }

    /**
     * An empty or null result shows a toast and keeps whatever adapter the list already had.
     */
    void showInstalledApps(List<ListEntry> apps) {
        if (apps != null && !apps.isEmpty()) {
            ListEntryAdapter adapter = new ListEntryAdapter(activity, R.layout.listview_list, apps);

            appList.setAdapter(adapter);
        } else {
            DeviceUtils.showToast(activity, getString(R.string.msg_no_installed_apps));
        }
    }
}
