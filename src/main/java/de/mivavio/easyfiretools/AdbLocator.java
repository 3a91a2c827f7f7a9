/*
 * Finds the adb binary shipped as a native library, stores its absolute path in
 * AdbCommands.adbPath and returns the command name, or null when the file is absent.
 */
package de.mivavio.easyfiretools;

import android.content.Context;
import android.system.Os;

import java.io.File;

class AdbLocator {
    static String locateAdb(Context ctx) {
        try {
            // adb is given the app's files directory as HOME; a failure to set it is ignored.
            Os.setenv("HOME", ctx.getFilesDir().toString(), true);
        } catch (Exception ignored) {
        }
        String adb = "adb";
        String libraryName = "lib_" + adb + ".so";
        String path = ctx.getApplicationInfo().nativeLibraryDir;
        File adbFile = new File(path, libraryName);
        if (!adbFile.exists()) {
            return null;
        }
        AdbCommands.adbPath = adbFile.getAbsolutePath();
        return adb;
    }
}
