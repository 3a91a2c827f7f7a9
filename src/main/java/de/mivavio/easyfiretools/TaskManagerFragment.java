/*
 * Lists the processes running on the connected device and offers device actions: stop one or all
 * tasks, screenshot, video recording, developer tools, restart and standby. A refresh sends a
 * listing command through CommandTask, and showTaskList turns the returned lines into a sorted
 * list. When no device is connected, the buttons only show a message and updateEmptyState clears
 * the list. Each confirm-style method called with true shows a dialog whose accept button calls
 * the same method with false; with DeviceUtils.askConfirmation false the action runs at once.
 * Stopping all tasks goes through the listing itself: a flag is set, the list is refreshed, and
 * showTaskList force-stops each task it parses instead of showing it.
 */
package de.mivavio.easyfiretools;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TaskManagerFragment extends Fragment implements View.OnClickListener {

    private ListView taskList;
    /**
     * Set by confirmStopAll(false) and cleared by showTaskList once the next listing has been
     * handled, whether it failed or not.
     */
    private Boolean stopAllPending = false;
    /**
     * Set in onAttach and used as the context for toasts, dialogs and the tasks started here.
     */
    private Activity activity;
    private SwipeRefreshLayout refreshLayout;
    private ActivityResultLauncher<String> permissionLauncher;

    /**
     * Registered in onCreateView, before the fragment starts, as the activity result API requires.
     * The callback only reports the outcome, so after granting, the user taps the button again.
     */
    private void registerPermissionLauncher() {

        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if (isGranted) {
                        DeviceUtils.showToast(activity, getString(R.string.msg_app_permission_granted));
                    } else {
                        DeviceUtils.showToast(activity, getString(R.string.msg_app_permission_denied));
                    }
                }
        );
    }

    /**
     * With false, builds a FileTransferTask in reboot mode and runs the reboot command.
     */
    private void confirmRestart(Boolean confirm) {
        if (confirm) {
            new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.dlg_confirm_restart))
                    .setTitle(R.string.dlg_title_restart)
                    .setPositiveButton(R.string.dlg_accept, (dialog, whichButton) -> {
                        confirmRestart(false);
                    })
                    .setNegativeButton(getString(R.string.dlg_cancel), null).show();
        } else {
            FileTransferTask reboot = new FileTransferTask(activity);
            reboot.setMode(Action.REBOOT);
            reboot.execute(AdbCommands.reboot());
        }
    }

    /**
     * Sends a force-stop for one package name without waiting for or showing any result.
     */
    private void killTask(String task) {
        new CommandTask().execute(AdbCommands.forceStop(task));
    }

    private void confirmStandby(Boolean confirm) {
        if (confirm) {
            new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.dlg_confirm_standby))
                    .setTitle(getString(R.string.dlg_title_standby))
                    .setPositiveButton(R.string.dlg_accept, (dialog, whichButton) -> {
                        confirmStandby(false);
                    })
                    .setNegativeButton(getString(R.string.dlg_cancel), null).show();
        } else {
            // The task is built with the TOGGLE_STANDBY action and given the sleep-state query as
            // its command.
            new CommandTask(RemoteAction.TOGGLE_STANDBY).execute(AdbCommands.checkSleepState());
        }
    }

    /**
     * Removing the adapter empties the list, so the message replaces any stale entries.
     */
    private void showMessage(int message) {
        DeviceUtils.showToast(activity, getString(message));
        if (taskList.getAdapter() != null) {
            taskList.setAdapter(null);
        }
    }

    private void confirmStopAll(Boolean confirm) {

        // Checked before asking, so an empty list skips both the dialog and the stop.
        if (taskList.getCount() == 0) {
            DeviceUtils.showToast(activity, getString(R.string.msg_no_active_tasks));
            return;
        }

        if (confirm) {
            new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.dlg_confirm_close_all_tasks))
                    .setTitle(getString(R.string.dlg_title_close_all_tasks))
                    .setPositiveButton(R.string.dlg_accept, (dialog, whichButton) -> {
                        confirmStopAll(false);
                    })
                    .setNegativeButton(getString(R.string.dlg_cancel), null).show();
        } else {
            // The stop happens in showTaskList when the refreshed listing arrives. When not
            // connected, refreshTasks returns at once and the flag stays set until the next
            // listing is handled.
            stopAllPending = true;
            this.refreshTasks();
        }
    }

    private void confirmCloseTask(ListEntry entry, Boolean confirm) {
        // The title holds the package name, as set in showTaskList.
        String packageName = entry.getTitle();

        if (confirm) {
            new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.dlg_confirm_close_task))
                    .setTitle(getString(R.string.dlg_title_close_task))
                    .setPositiveButton(R.string.dlg_accept, (dialog, whichButton) -> {
                        confirmCloseTask(entry, false);
                    })
                    .setNegativeButton(getString(R.string.dlg_cancel), null).show();
        } else {
            killTask(packageName);
            this.refreshTasks();
        }
    }

    private void confirmScreenshot(Boolean confirm) {
        if (confirm) {
            new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.dlg_confirm_screenshot))
                    .setTitle(getString(R.string.dlg_title_screenshot))
                    .setPositiveButton(R.string.dlg_accept, (dialog, whichButton) -> {
                        confirmScreenshot(false);
                    })
                    .setNegativeButton(getString(R.string.dlg_cancel), null).show();
        } else {
            // The dialog is handed to the transfer task rather than shown here.
            ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getString(R.string.dlg_create_screenshot));

            String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
            // Locale.ENGLISH keeps the digits ASCII; the file is named firetv_ plus the
            // yyyy-MM-dd_HH_mm_ss time and .jpg, under Pictures/EasyFireTools.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.ENGLISH);
            Date now = new Date();
            String filename = "firetv_" + formatter.format(now) + ".jpg";
            filePath = filePath + "/EasyFireTools/" + filename;
            FileTransferTask screenshot = new FileTransferTask(activity, progressDialog);
            screenshot.setMode(Action.SCREENSHOT);
            // The device-side file is the source and the local path the destination of the pull
            // command built below.
            String remotePath = "/sdcard/eft_screen.png";
            screenshot.setSource(remotePath);
            screenshot.setDestination(filePath);
            screenshot.execute(AdbCommands.pull(remotePath, filePath));
        }
    }

    private void refreshTasks() {
        // Returns silently when disconnected; refreshIfConnected is the variant that tells the
        // user.
        if (!DeviceUtils.connected) return;

        CommandTask task = new CommandTask(this);
        task.execute(AdbCommands.listUntrustedProcesses());
    }

    private boolean checkStoragePermission() {
        // Up to Android 10, writing to the public Pictures and Movies folders needs this
        // permission. The request is launched and false is returned, so the action waits for the
        // next tap.
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return false;
            }
        }
        return true;
    }

    private void onSwipeRefresh() {
        refreshIfConnected();
        // The refresh runs asynchronously, so the spinner is stopped at once rather than when the
        // list arrives.
        refreshLayout.setRefreshing(false);
    }

    private void onTaskItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListEntry entry = (ListEntry) taskList.getItemAtPosition(position);
        confirmCloseTask(entry, DeviceUtils.askConfirmation);
    }

    /**
     * Comparing right against left sorts by isDirectory() in reverse natural order. Ties are
     * ordered by title, ignoring case.
     */
    private static int compareTasks(ListEntry left, ListEntry right) {
        // For example, two entries with equal isDirectory() and titles "b" and "A" give state 0,
        // and then "A" sorts before "b".
        int state = right.isDirectory().compareTo(left.isDirectory());
        if (state == 0) {
            return left.getTitle().compareToIgnoreCase(right.getTitle());
        }
        return state;
    }

    private void openDevTools() {
        CommandTask task = new CommandTask();
        task.execute(AdbCommands.startControlPanel());
        DeviceUtils.showToast(activity, getString(R.string.msg_command_send));
    }

    static TaskManagerFragment newInstance() {
        return new TaskManagerFragment();
    }

    private void recordVideo(Boolean confirm) {
        if (confirm) {
            new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.dlg_confirm_video))
                    .setTitle(getString(R.string.dlg_title_video))
                    .setPositiveButton(R.string.dlg_accept, (dialog, whichButton) -> {
                        recordVideo(false);
                    })
                    .setNegativeButton(getString(R.string.dlg_cancel), null).show();

        } else {
            // Same flow as the screenshot: the task gets the device file as source,
            // Movies/EasyFireTools plus a timestamped .mp4 name as destination, VIDEO_RECORD mode,
            // and the screen-record command for remotePath.
            ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(getString(R.string.dlg_create_video));

            String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toString();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.ENGLISH);
            Date now = new Date();
            String filename = "firetv_" + formatter.format(now) + ".mp4";
            filePath = filePath + "/EasyFireTools/" + filename;
            FileTransferTask video = new FileTransferTask(activity, progressDialog);
            video.setMode(Action.VIDEO_RECORD);
            String remotePath = "/sdcard/eft_video.mp4";
            video.setSource(remotePath);
            video.setDestination(filePath);
            video.execute(AdbCommands.screenRecord(remotePath));
        }
    }

    private void refreshIfConnected() {
        if (!DeviceUtils.connected) {
            DeviceUtils.showToast(activity, getString(R.string.msg_not_connected));
            return;
        }
        refreshTasks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {
        registerPermissionLauncher();
        return inflater.inflate(R.layout.fragment_taskmanager, container, false);
    }

    /**
     * Builds entries with the package icon and name from each usable line, then shows a message or
     * the sorted list.
     */
    void showTaskList(List<String> list) {
        List<ListEntry> tasks = new ArrayList<>();

        // A null list means the command failed; the message also clears the shown list, and a
        // pending stop-all is dropped so that no later refresh stops every task unasked.
        if (list == null) {
            stopAllPending = false;
            showMessage(R.string.msg_task_error);
            return;
        }

        for (String entry : list) {
            ListEntry e = new ListEntry();
            // Runs of spaces and tabs become single spaces so split yields one field per column.
            // Only a line with exactly 10 fields is used, and its tenth field becomes the title;
            // ten columns ending in com.example.app give the title com.example.app.
            entry = entry.replaceAll("\\s+", " ");
            String[] tuple = entry.split(" ");
            if (tuple.length != 10) continue;
            String title = tuple[9];
            // These two packages are never listed or stopped.
            if (title.equals("com.svox.pico") || title.equals("de.belu.firestarter")) {
                continue;
            }
            // In stop-all mode each parsed task is force-stopped and not added, so tasks stays
            // empty.
            if (stopAllPending) {
                killTask(title);
                continue;
            }
            e.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_package));
            e.setTitle(title);

            tasks.add(e);
        }

        // The stop-all branch comes first because tasks is always empty in that mode and would
        // otherwise show the no-tasks message.
        if (this.stopAllPending) {
            showMessage(R.string.msg_stopped_all_tasks);
            this.stopAllPending = false;
        } else if (tasks.isEmpty()) {
            showMessage(R.string.msg_no_active_tasks);
        } else {
            Collections.sort(tasks, (lhs, rhs) -> compareTasks(lhs, rhs));
            SimpleListEntryAdapter arrayAdapter = new SimpleListEntryAdapter(
                    activity,
                    R.layout.listview_list_simple,
                    tasks);
            taskList.setAdapter(arrayAdapter);
        }
    }

    void updateEmptyState() {
        // Refreshes only when connected and nothing is shown yet, and clears the list once
        // disconnected.
        if (getActivity() == null) return;// not attached
        if (DeviceUtils.connected) {
            if (taskList.getCount() == 0) {
                refreshTasks();
            }
        } else if (taskList.getAdapter() != null) {
            taskList.setAdapter(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the list each time the fragment returns to the foreground while connected.
        if (DeviceUtils.connected) {
            refreshTasks();
        }
    }

    @Override
    public void onViewCreated(View view,
                   Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setup refresh layout
        refreshLayout = view.findViewById(R.id.swipe_taskmanager);
        refreshLayout.setOnRefreshListener(() -> onSwipeRefresh());

        taskList = view.findViewById(R.id.lst_tasklist);

        ViewGroup container = view.findViewById(R.id.layout_image_container);

        // Each ImageButton in the container is routed to onClick, which tells them apart by id; a
        // button with any other id does nothing.
        for (int i = 0; i < container.getChildCount(); ++i) {
            View child = container.getChildAt(i);
            if (child instanceof ImageButton) {
                child.setOnClickListener(this);
            }
        }

        // setup task list
        taskList.setOnItemClickListener((parent, view1, position, id) -> {
            onTaskItemClick(parent, view1, position, id);
        });
    }

    @Override
    public void onClick(View v) {
        // Checked once for all buttons, before any dialog or permission request.
        if (!DeviceUtils.connected) {
            DeviceUtils.showToast(activity, getString(R.string.msg_not_connected));
            return;
        }
        int id = v.getId();
        if (id == R.id.button_stop_all) {
            confirmStopAll(DeviceUtils.askConfirmation);
        } else if (id == R.id.button_screenshot) {
            // Both file-saving actions first need storage permission; the other actions only send
            // commands to the device.
            if (this.checkStoragePermission()) {
                confirmScreenshot(DeviceUtils.askConfirmation);
            }
        } else if (id == R.id.button_video) {
            if (this.checkStoragePermission()) {
                recordVideo(DeviceUtils.askConfirmation);
            }
        } else if (id == R.id.button_devtools) {
            openDevTools();
        } else if (id == R.id.button_restart) {
            confirmRestart(DeviceUtils.askConfirmation);
        } else if (id == R.id.button_standby) {
            confirmStandby(DeviceUtils.askConfirmation);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Retrieve hosting activity
        activity = (Activity) context;
    }

}
