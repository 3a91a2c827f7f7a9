/*
 * Prepares each test's device side and app state. The constructor copies the adb program and a
 * device folder template into a fresh directory, points the application's nativeLibraryDir there
 * and resets the static fields of DeviceUtils and AdbCommands. Static helpers then write settings,
 * launch or navigate the activity and poll for results, while fs and read look into the copied
 * device folder. waitFor is the loop all tests rely on: it idles the main looper and rechecks a
 * condition until it holds or 20 seconds pass.
 */
package de.mivavio.easyfiretools;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs stubs/adb as Android installs a native library: nativeLibraryDir points at a folder
 * holding it as lib_adb.so, beside a fresh copy of the device template. Resets the app's state.
 */
class FireTvStub {
    final File dir;
    final File device;

    FireTvStub(File dir) throws Exception {
        this.dir = dir;
        this.device = new File(dir, "device");
        // Deleting first gives a fresh copy even when the folder is reused, as target/start/lib is
        // across runs of AppStart.
        run("rm", "-rf", dir.getPath());
        Files.createDirectories(dir.toPath());
        run("cp", "stubs/adb", new File(dir, "lib_adb.so").getPath());
        // cp -a keeps the template's file modes and links, so files arrive just as they are in
        // stubs/device.
        run("cp", "-a", "stubs/device", device.getPath());
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = dir.getAbsolutePath();
        // Reset so a test never starts with the previous one's connection, device, theme or
        // serial.
        DeviceUtils.connected = false;
        DeviceUtils.deviceAddress = "";
        DeviceUtils.deviceName = "";
        DeviceUtils.temporaryDevice = false;
        DeviceUtils.recreatePending = false;
        DeviceUtils.kodiDataAccessible = false;
        DeviceUtils.themeResId = R.style.AppTheme;
        // The phone's Downloads folder of this test (the app's static one is from the first test).
        DeviceUtils.localDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        DeviceUtils.localDir.mkdirs();
        AdbCommands.serial = "";
    }

    /** The app's settings for a test: conditions agreed, light theme, this stand-in's address. */
    static SharedPreferences.Editor settings() {
        // Returns an uncommitted editor so callers can add their own values before commit.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_conditions", false).putBoolean("use_dark_theme", false)
                .putString("text_firetv_ip", "127.0.0.1");
    }

    /** Starts the app as the launcher would and waits until it has connected by itself. */
    static MainActivity launchConnected() {
        settings().putBoolean("autoconnect", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Depends on autoconnect; fails after 20 seconds if the connection is never made.
        waitFor(() -> DeviceUtils.connected);
        return activity;
    }

    /** Opens a page from the drawer. */
    static void show(MainActivity activity, int navId) {
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(navId));
        waitFor(() -> true);
    }

    /** The device's file for device path p. */
    File fs(String p) {
        // Example: fs("/Download/readme.txt") is device/fs/storage/emulated/0/Download/readme.txt.
        return new File(device, "fs/storage/emulated/0" + p);
    }

    /** A state file of the device, "" while it has none. */
    String read(String name) {
        try {
            return new String(Files.readAllBytes(new File(device, name).toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    /** A real small APK made by Debian's aapt. */
    static File makeApk(File dir, String pkg, String version) throws Exception {
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionCode=\"1\" android:versionName=\"" + version + "\"><application /></manifest>").getBytes());
        File apk = new File(dir, pkg + ".apk");
        // Needs aapt and the framework resource APK at this path on the host; otherwise the
        // assertion in run fails.
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
        return apk;
    }

    static void run(String... command) throws Exception {
        // inheritIO sends the command's output to the test log; a nonzero exit fails with the
        // command line as the message.
        Process p = new ProcessBuilder(command).inheritIO().start();
        assertTrue(String.join(" ", command), p.waitFor() == 0);
    }

    /** Waits for the toast that an action ends in and returns its text. */
    static String waitForToast() {
        // Callers reset ShadowToast first, or an older toast would satisfy this at once.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Idles the main looper until the condition holds, as results of AsyncTasks arrive there. */
    static void waitFor(BooleanSupplier condition) {
        // Example: a condition true from the start returns after a single idle, which the tests
        // use as a plain flush of the main looper.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                // The 50 ms pause gives background threads time to post their results to the main
                // looper.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not reached");
    }
}
