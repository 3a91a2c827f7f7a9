package de.mivavio.easyfiretools;

import java.util.List;

class BackupUtils {

    /**
     * Without a trailing slash, so that appending ".old" names a sibling directory rather than an
     * entry inside it.
     */
    private static final String kodiDataPath = "/sdcard/Android/data/org.xbmc.kodi/files/.kodi";

    /*
    perform action on selected backup
     */
    static void performAction(MediaCenterFragment fragment, Action action, BackupItem backupItem) {
        if (fragment == null) return;

        switch (action) {
            case RESTORE:
                // a restore will delete current userdata and replace it with the backup one
                new CommandTask().execute(AdbCommands.moveAwayAndRestore(kodiDataPath));
                break;
            case BACKUP:
                fragment.removeBackupFiles(backupItem);
                break;
            default:
        }
    }

    static void performPostAction(MediaCenterFragment fragment, Action action) {
        if (fragment == null) return;

        switch (action) {
            case RESTORE:
                new CommandTask().execute(AdbCommands.removeRecursive(kodiDataPath + ".old"));
                break;
            case BACKUP:
                try {
                    // Waits 8 seconds on the calling thread before the backup folder is set up
                    // again.
                    Thread.sleep(8000);
                } catch (Exception ignored) {
                }
                fragment.setupBackupFolder();
                break;
            default:
        }
    }

    /*
    check for userdata directory
     */
    static Boolean hasUserData(String path) {
        // True when any listed line contains "userdata"; a failed listing counts as no userdata.
        List<String> output = DeviceUtils.runCommandLines(AdbCommands.listFiles(path));
        if (output == null) {
            return false;
        }
        for (String o : output) {
            if (o.contains("userdata")) {
                return true;
            }
        }

        return false;
    }
}
