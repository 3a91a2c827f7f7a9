/*
 * Launches MainActivity once under Robolectric, with native graphics on a 360 by 640 dp screen,
 * after FireTvStub has copied the adb program and device folder under target/start/lib. It then
 * prints the action bar title, the visible drawer entries and the messages of alert dialogs
 * belonging to this activity. Finally it renders the decor view into a PNG file.
 */
package de.mivavio.easyfiretools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.ContextWrapper;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on this host: launches MainActivity under Robolectric as Android's launcher
 * would, with stubs/adb as its adb (device folder target/start/lib/device), prints what the main
 * window shows and writes it to target/start/main.png.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Only the constructor's side effects matter here: it resets the app's static state and
        // points nativeLibraryDir at this folder, so the object itself is not kept.
        new FireTvStub(new File("target/start/lib"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted to the main thread, so dialogs and titles set after setup are in place
        // before printing.
        ShadowLooper.idleMainLooper();

        System.out.println("Window title: " + activity.getSupportActionBar().getTitle());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            if (drawer.getItem(i).isVisible()) System.out.println("Drawer: " + drawer.getItem(i).getTitle());
        }

        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only showing alert dialogs whose context wraps this activity are printed; dialogs of
            // other contexts are skipped.
            if (dialog.isShowing() && ((ContextWrapper) dialog.getContext()).getBaseContext() == activity && dialog instanceof AlertDialog) {
                System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getMessage());
            }
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size from setup.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start/main.png");
        // mkdirs creates target/start when it is missing; an existing main.png is overwritten.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
