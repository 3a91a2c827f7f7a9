/*
 * Runs an adb command on a worker thread and passes its standard output lines to whatever was
 * given at construction. A fragment constructor routes the list to that fragment in onPostExecute,
 * and the RemoteAction picks the follow-up: TOGGLE_STANDBY sends a key event chosen from the
 * output, and for the file manager it picks which listing method receives the lines. A task built
 * with no arguments only runs the command and discards the output.
 */
package de.mivavio.easyfiretools;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

class CommandTask extends AsyncTask<String[], Integer, List<String>> {
    private RemoteAction action;
    private SystemInfoFragment systemInfoFragment = null;
    private TaskManagerFragment taskManagerFragment = null;
    private FileManagerFragment fileManagerFragment = null;

    CommandTask() {
    }

    CommandTask(RemoteAction action) {
        this.action = action;
    }

    CommandTask(FileManagerFragment fragment, RemoteAction action) {
        this.fileManagerFragment = fragment;
        this.action = action;
    }

    CommandTask(SystemInfoFragment fragment) {
        this.systemInfoFragment = fragment;
    }

    CommandTask(TaskManagerFragment fragment) {
        this.taskManagerFragment = fragment;
    }

    /**
     * Only standard output is read, since error output is not merged. Returns null when starting
     * or reading the process throws, and that null is passed on to the fragment callbacks.
     */
    @Override
    protected List<String> doInBackground(String[]... commands) {
        Process pr = null;
        try {
            pr = new ProcessBuilder()
                    .command(commands[0])
                    .start();

            final List<String> lines = new ArrayList<>();
            BufferedReader in = new BufferedReader(new InputStreamReader(pr.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
            }

            return lines;
        } catch (Exception e) {
            // ignore
        } finally {
            if (pr != null) {
                try {
                    pr.destroy();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(List<String> lines) {
        super.onPostExecute(lines);

        // A sleep state that could not be read toggles nothing.
        if (action == RemoteAction.TOGGLE_STANDBY && lines != null) {
            //noinspection SpellCheckingInspection
            String sleepCommand = (!lines.isEmpty() && !lines.get(0).equals("0")) ? "WAKEUP" : "SLEEP";
            new CommandTask().execute(AdbCommands.sendKeyEvent(sleepCommand));
        }

        // Fragments are checked in a fixed order, and each reference is cleared after delivery.
        // isAdded skips a fragment that is no longer attached.
        if (systemInfoFragment != null && systemInfoFragment.isAdded()) {
            systemInfoFragment.showProperties(lines);
            systemInfoFragment = null;
            return;
        }

        if (taskManagerFragment != null && taskManagerFragment.isAdded()) {
            taskManagerFragment.showTaskList(lines);
            taskManagerFragment = null;
            return;
        }

        if (fileManagerFragment != null && fileManagerFragment.isAdded()) {
            switch (action) {
                case SHOW_REMOTE_FOLDER:
                    fileManagerFragment.parseRemoteListing(lines);
                    break;
                case SET_RESULT:
                    fileManagerFragment.showInstalledApps(lines);
                    break;
                default:
                    break;
            }

            fileManagerFragment = null;
        }
    }
}
