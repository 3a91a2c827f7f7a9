package de.mivavio.easyfiretools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;

import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartShowsConditionsAndSideloadPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SideloadFragment);
        TabLayout tabs = activity.findViewById(R.id.tab_sideload);
        assertEquals(2, tabs.getTabCount());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertEquals(R.id.nav_sideload, drawer.getItem(0).getItemId());
        assertTrue(drawer.findItem(R.id.nav_mediacenter).isVisible());
        assertTrue(drawer.findItem(R.id.nav_settings).isVisible());

        AlertDialog conditions = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(conditions);
        assertTrue(conditions.isShowing());
        conditions.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("show_conditions", true));
    }
}
