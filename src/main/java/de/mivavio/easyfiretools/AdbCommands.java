package de.mivavio.easyfiretools;

import android.annotation.SuppressLint;

/**
 * Builds argument arrays for the adb binary, one element per argument. Commands that target a
 * device put "-s" and serial first.
 */
class AdbCommands {

    /**
     * Both start empty and are read each time a command is built, so they must be set before any
     * command is built.
     */
    static String adbPath = "";
    static String serial = "";

    /*
    connect with device
     */
    static String[] connect() {
        return new String[]{adbPath, "connect", DeviceUtils.deviceAddress};
    }

    /*
    disconnect from device
     */
    static String[] disconnect() {
        return new String[]{adbPath, "disconnect", DeviceUtils.deviceAddress};
    }

    /*
    list devices and emulators
     */
    static String[] listDevices() {
        return new String[]{adbPath, "devices"};
    }

    /*
    adb start-server
     */
    static String[] startServer() {
        return new String[]{adbPath, "start-server"};
    }

    /*
    adb kill-server
     */
    static String[] killServer() {
        return new String[]{adbPath, "kill-server"};
    }

    /*
    start the ControlPanel
     */
    static String[] startControlPanel() {
        return new String[]{adbPath, "-s", serial, "shell", "am", "start", "com.amazon.ssm/com.amazon.ssm.ControlPanel"};
    }

    /*
    start an activity on the device
     */
    static String[] startActivity(String activity) {
        return new String[]{adbPath, "-s", serial, "shell", "am", "start", "-n", activity};
    }

    /*
    check if shell access is available
     */
    static String[] checkShell() {
        return new String[]{adbPath, "-s", serial, "shell", "getprop", "none"};
    }

    /*
    count occurrences of the asleep state
     */
    static String[] checkSleepState() {
        // adb shell joins its arguments into one command line that the device shell runs, so "|"
        // and ";" take effect on the device. grep -c prints the number of matching lines.
        return new String[]{adbPath, "-s", serial, "shell", "dumpsys", "activity", "|", "grep", "-c", "mWakefulness=Asleep"};
    }

    /*
    stop an app on the device with force-stop
     */
    static String[] forceStop(String packageName) {
        return new String[]{adbPath, "-s", serial, "shell", "am", "force-stop", packageName};
    }

    /*
    send key event to device
     */
    static String[] sendKeyEvent(String text) {
        return new String[]{adbPath, "-s", serial, "shell", "input", "keyevent", text};
    }

    /*
    send long key event to device
     */
    static String[] sendLongKeyEvent(String text) {
        return new String[]{adbPath, "-s", serial, "shell", "input", "keyevent", "--longpress", text};
    }

    /*
    echo text on device
     */
    static String[] echoText(String text) {
        return new String[]{adbPath, "-s", serial, "shell", "echo", text};
    }

    /*
    list device properties
     */
    static String[] listProperties() {
        return new String[]{adbPath, "-s", serial, "shell", "getprop"};
    }

    /*
    list details
     */
    static String[] listDetails(String text) {
        return new String[]{adbPath, "-s", serial, "shell", "ls", "-la", text};
    }

    /*
    list files
     */
    static String[] listFiles(String text) {
        return new String[]{adbPath, "-s", serial, "shell", "ls", text};
    }

    /*
    list app data folders
     */
    @SuppressLint("SdCardPath")
    static String[] listKodiData() {
        return new String[]{adbPath, "-s", serial, "shell", "ls", "/sdcard/Android/data"};
    }

    /*
    record screen
     */
    static String[] screenRecord(String fileName) {
        return new String[]{adbPath, "-s", serial, "shell", "screenrecord", fileName};
    }

    /*
    pull file from device
     */
    static String[] pull(String videoPath, String saveToPath) {
        return new String[]{adbPath, "-s", serial, "pull", videoPath, saveToPath};
    }

    /*
    push file to device
     */
    static String[] push(String localPath, String devicePath) {
        return new String[]{adbPath, "-s", serial, "push", localPath, devicePath};
    }

    /*
    take screenshot
     */
    static String[] takeScreenshot(String fileName) {
        // -p writes a PNG to fileName on the device.
        return new String[]{adbPath, "-s", serial, "shell", "screencap", "-p", fileName};
    }

    /*
    mode 0: uninstall package, 1: uninstall package but keep the data,
    2: reset package to factory settings
     */
    static String[] managePackage(String packageName, int mode) {
        switch (mode) {
            case 0:
                return new String[]{adbPath, "-s", serial, "shell", "pm", "uninstall", packageName};
            case 1:
                return new String[]{adbPath, "-s", serial, "shell", "pm", "uninstall", "-k", packageName};
            case 2:
                return new String[]{adbPath, "-s", serial, "shell", "pm", "clear", packageName};
            // Any other mode yields null, so callers must check before executing the result.
            default:
                return null;
        }
    }

    /*
    show package version
     */
    static String[] packageVersion(String packageName) {
        return new String[]{adbPath, "-s", serial, "shell", "pm", "dump", packageName, "|", "grep", "versionName"};
    }

    /*
    list untrusted processes
     */
    static String[] listUntrustedProcesses() {
        return new String[]{adbPath, "-s", serial, "shell", "ps", "-eZ", "|", "grep", "untrusted"};
    }

    /*
    available free space
     */
    static String[] dataFreeStats() {
        return new String[]{adbPath, "-s", serial, "shell", "dumpsys", "diskstats", "|", "grep", "Data-Free"};
    }

    /*
    list third party packages
     */
    static String[] listThirdPartyPackages() {
        return new String[]{adbPath, "-s", serial, "shell", "pm", "list", "packages", "-3"};
    }

    /*
    install package
     */
    static String[] install(String pathToFile) {
        // -r replaces an already installed package and keeps its data.
        return new String[]{adbPath, "-s", serial, "install", "-r", pathToFile};
    }

    /*
    move file
     */
    static String[] move(String from, String to) {
        return new String[]{adbPath, "-s", serial, "shell", "mv", from, to};
    }

    /*
    move file to backup file name
     */
    static String[] moveToOld(String path) {
        // The old backup is deleted first because mv onto an existing directory would move path
        // inside it instead of renaming it. For example, "/x/a" becomes "/x/a.old". path must not
        // end with "/", or ".old" would be created inside the directory.
        return new String[]{adbPath, "-s", serial, "shell", "rm", "-r", path + ".old", ";", "mv", path, path + ".old"};
    }

    /*
    move away new and rename old file to current name
     */
    static String[] moveAwayAndRestore(String path) {
        // The current path is deleted before the backup is moved back. If no ".old" exists, the
        // current data is still removed.
        return new String[]{adbPath, "-s", serial, "shell", "rm", "-r", path, ";", "mv", path + ".old", path};
    }

    /*
    rm -rf
     */
    static String[] removeRecursive(String path) {
        return new String[]{adbPath, "-s", serial, "shell", "rm", "-rf", path};
    }

    /*
    show disk usage stats
     */
    static String[] diskUsage(String path) {
        // -s gives a single total for path, and -k reports it in kilobytes.
        return new String[]{adbPath, "-s", serial, "shell", "du", "-sk", path};
    }

    /*
    cat file
     */
    static String[] readFile(String path) {
        return new String[]{adbPath, "-s", serial, "shell", "cat", path};
    }

    /*
    reboot
     */
    static String[] reboot() {
        return new String[]{adbPath, "-s", serial, "reboot"};
    }
}
