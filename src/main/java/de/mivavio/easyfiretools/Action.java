/*
 * Names operations callers pick between, as BackupUtils does in its switches.
 */
package de.mivavio.easyfiretools;

enum Action {
    BACKUP,
    DELETE,
    CUSTOM_APK,
    INSTALL,
    PUSH,
    PULL,
    RENAME,
    REBOOT,
    RESTORE,
    SCREENSHOT,
    UNINSTALL,
    VIDEO_RECORD,
    VIDEO_PULL
}
