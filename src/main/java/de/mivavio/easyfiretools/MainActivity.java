package de.mivavio.easyfiretools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private enum ConnectionState {
        CONNECTED,
        DISCONNECTED
    }

    private Menu optionsMenu;
    private MenuItem connectItem;
    private MenuItem scanItem;
    /**
     * These flags belong to the activity instance, so a recreate resets them.
     */
    private Boolean checkNewVersion = false;
    private Boolean mediaCenterShown = false;
    private Boolean autoConnectDone = false;
    private Boolean autoConnect = false;

    private SideloadFragment sideloadFragment;
    private MediaCenterFragment mediaCenterFragment;
    private FileManagerFragment fileManagerFragment;
    private TaskManagerFragment taskManagerFragment;
    private SystemInfoFragment systemInfoFragment;
    private RemoteControlFragment remoteControlFragment;

    // Updates the connection menu item text/icon and the visibility of the
    // scan menu item for the current connection state.
    private void updateConnectionState(ConnectionState currentState) {
        // Can get here before the onOptionsMenu method has run, so there should be a null check
        if (optionsMenu == null) return;
        if (currentState == ConnectionState.CONNECTED) {
            scanItem.setVisible(false);
            connectItem.setIcon(R.drawable.ic_menu_disconnect);
            connectItem.setTitle(R.string.action_disconnect);
        } else {
            scanItem.setVisible(true);
            connectItem.setIcon(R.drawable.ic_menu_connect);
            connectItem.setTitle(R.string.action_connect);
        }
    }

    private void startConnect() {
        // Without a usable network this only shows a message.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            DeviceUtils.showToast(this, getString(R.string.msg_no_network));
            return;
        }
        new AdbConnectTask(this).execute(DeviceUtils.deviceAddress);
    }

    private void checkAdb() {
        // The ADB tool is needed for this app, so check if the file can
        // be located at startup before user tries loading an APK
        if (AdbLocator.locateAdb(this) == null) {
            DeviceUtils.showAlert(this, getString(R.string.msg_adb_error), Boolean.TRUE);
        }
    }

    /**
     * Runs from both onCreateOptionsMenu and onResume, so every step must tolerate running
     * repeatedly.
     */
    private void loadPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        checkNewVersion = preferences.getBoolean("check_new_mc_version", false);
        DeviceUtils.deleteMcApk = preferences.getBoolean("check_delete_mc", false);
        DeviceUtils.askConfirmation = preferences.getBoolean("check_warn_messages", true);
        autoConnect = preferences.getBoolean("autoconnect", false);

        // List preferences store their choice as a string. "1" and unhandled numbers select
        // Downloads, and a non-numeric value makes parseInt throw.
        String defaultFolder = preferences.getString("list_local_folder", "1");
        Objects.requireNonNull(defaultFolder);
        switch (Integer.parseInt(defaultFolder)) {
            case 0:
                DeviceUtils.localDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                break;
            case 2:
                DeviceUtils.localDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                break;
            case 3:
                DeviceUtils.localDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                break;
            default:
                DeviceUtils.localDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }

        String backupLocation = preferences.getString("list_backup_location", "1");
        Objects.requireNonNull(backupLocation);
        // Only 0, 1 and 2 are handled; any other value leaves DeviceUtils.backupLocation as it was.
        switch (Integer.parseInt(backupLocation)) {
            case 0:
                DeviceUtils.backupLocation = getFilesDir();
                break;
            case 2:
                DeviceUtils.backupLocation = Environment.getExternalStorageDirectory();
                break;
            case 1:
                DeviceUtils.backupLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }

        // Apply device address and name from the preferences
        if (!DeviceUtils.temporaryDevice) {
            String deviceIp = preferences.getString("text_firetv_ip", "192.168.0.0");
            String deviceName = preferences.getString("text_firetv_name", "");
            // If an active session is running to old device, then disconnect
            if (!DeviceUtils.deviceAddress.equals(deviceIp)) {
                if (DeviceUtils.connected) {
                    disconnect(Boolean.FALSE);
                }
            }
            DeviceUtils.deviceAddress = deviceIp;
            DeviceUtils.deviceName = deviceName;
        }

        if (DeviceUtils.connected) {
            updateConnectionState(ConnectionState.CONNECTED);
        }

        // This only switches light to dark. The settings screen toggles DeviceUtils.themeResId for the
        // other direction.
        if (preferences.getBoolean("use_dark_theme", true) && (DeviceUtils.themeResId == R.style.AppTheme)) {
            DeviceUtils.themeResId = R.style.AppThemeDark;
            DeviceUtils.recreatePending = Boolean.TRUE;
        }

        // onDestroy reads recreatePending to keep the connection and then clears it. The recreated
        // activity already has the dark theme, so this doesn't recreate again.
        if (DeviceUtils.recreatePending) {
            recreate();
        }

        Boolean checkRc = preferences.getBoolean("check_rc", false);
        NavigationView navView = findViewById(R.id.nav_view);
        // Visibility is refreshed on every load, so toggling the setting takes effect on return
        // from settings.
        navView.getMenu().findItem(R.id.nav_remotecontrol).setVisible(checkRc);
    }

    /**
     * Each fragment is created once per activity instance, and later navigation reuses the same
     * objects. After a recreate the restored pages are taken, so that state changes reach the one
     * shown.
     */
    private void initFragments() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SideloadFragment) sideloadFragment = (SideloadFragment) fragment;
            if (fragment instanceof MediaCenterFragment) mediaCenterFragment = (MediaCenterFragment) fragment;
            if (fragment instanceof FileManagerFragment) fileManagerFragment = (FileManagerFragment) fragment;
            if (fragment instanceof TaskManagerFragment) taskManagerFragment = (TaskManagerFragment) fragment;
            if (fragment instanceof SystemInfoFragment) systemInfoFragment = (SystemInfoFragment) fragment;
            if (fragment instanceof RemoteControlFragment) remoteControlFragment = (RemoteControlFragment) fragment;
        }
        if (sideloadFragment == null) sideloadFragment = SideloadFragment.newInstance();
        if (mediaCenterFragment == null) mediaCenterFragment = MediaCenterFragment.newInstance();
        if (fileManagerFragment == null) fileManagerFragment = FileManagerFragment.newInstance();
        if (taskManagerFragment == null) taskManagerFragment = TaskManagerFragment.newInstance();
        if (systemInfoFragment == null) systemInfoFragment = SystemInfoFragment.newInstance();
        if (remoteControlFragment == null) remoteControlFragment = RemoteControlFragment.newInstance();
    }

    private static void onConditionsAgreed(SharedPreferences preferences,
                                           DialogInterface dialog, int which) {
        // When user agrees, don't show the dialog again
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("show_conditions", false);
        editor.apply();
    }

    private static void onConditionsDeclined(MainActivity activity,
                                             DialogInterface dialog, int which) {
        activity.finish();
    }

    /**
     * Not cancelable, so the user must agree or leave. Declining finishes without storing
     * anything, so the dialog returns on the next start.
     */
    private void showConditionsDialog(SharedPreferences preferences, MainActivity activity) {
        // Add message body (Description and conditions) to dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        String message = getString(R.string.about_description) + "\n\n" +
                getString(R.string.about_kodi);
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.dlg_agreed),
                        (dialog, which) -> onConditionsAgreed(preferences, dialog, which))
                .setNegativeButton(getString(R.string.dlg_cancel),
                        (dialog, which) -> onConditionsDeclined(activity, dialog, which));

        // Create and show alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Back closes an open drawer first. Otherwise, when the check below finds pages to pop, it
     * returns to the sideload page, which is never added to the back stack. Only then does it
     * disconnect quietly and finish.
     */
    private void handleBack() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack(null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                NavigationView navigationView = findViewById(R.id.nav_view);
                // Item 0 must stay the sideload entry, as in setupDrawer.
                navigationView.getMenu().getItem(0).setChecked(true);
                this.onNavigationItemSelected(navigationView.getMenu().getItem(0));
                return;
            }
            if (DeviceUtils.connected) {
                disconnect(Boolean.FALSE);
            }
            finish();
        }
    }

    private void startScan() {
        // Only scan if a compatible network type is connected
        if (!NetworkUtils.isNetworkAvailable(this)) {
            DeviceUtils.showToast(this, getString(R.string.msg_no_network));
            return;
        }

        // Parse local ip to retrieve subnet address, so that we have candidates to check
        String localIp = NetworkUtils.getLocalIp();

        // Use template to parse address
        final Pattern pattern = Pattern.compile("^((?:10|172|192)\\.\\d+\\.\\d+\\.)\\d+$");
        Matcher matcher = pattern.matcher(localIp);

        // If it doesn't match, then give up
        if (!matcher.matches()) {
            DeviceUtils.showToast(this, getString(R.string.msg_scan_no_local_ip));
            return;
        }
        new DeviceScanTask(this).execute(matcher.group(1));
    }

    private void setupDrawer() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar,
                R.string.nav_open, R.string.nav_close);
        if (drawer != null) {
            drawer.addDrawerListener(toggle);
            toggle.syncState();
        }
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            // Show Sideload as first item
            navigationView.getMenu().getItem(0).setChecked(true);
            navigationView.setNavigationItemSelectedListener(this);
        }
    }

    private void showConditionsIfNeeded() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showConditions = preferences.getBoolean("show_conditions", true);
        if (!showConditions) {
            return;
        }
        // Show License conditions (if first app start)
        MainActivity activity = this;
        long delay = 1;
        // Posted rather than shown directly, so the dialog opens after onCreate has returned. The
        // 1 ms delay only defers it.
        new Handler().postDelayed(
                () -> activity.showConditionsDialog(preferences, activity),
                delay);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Looked up by name through reflection. If the method can't be found or invoked, the
            // catch leaves the StrictMode policy unchanged.
            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
            m.invoke(null);
        } catch (Exception ignore) {
        }

        // The theme must be set before the layout is inflated, or the views keep the manifest
        // theme.
        setTheme(DeviceUtils.themeResId);
        setContentView(R.layout.activity_main);

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                handleBack();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        setupDrawer();
        initFragments();

        // Choose initial fragment to run after first start
        if (savedInstanceState == null) {
            // After a recreate the fragment state is restored, so the initial page is only chosen
            // on a fresh start.
            selectNavItem(R.id.nav_sideload);
        }

        // With readAgain false, defaults from the XML never overwrite values the user already set.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        showConditionsIfNeeded();

        // The ADB tool is needed for this app, so check if the file can
        // be located at startup before user tries loading an APK
        checkAdb();
    }

    /**
     * Set up the fragments for each nav item.
     */
    private void selectNavItem(int itemId) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Unknown ids fall through to the sideload page.
        Fragment selectedFragment = sideloadFragment;
        String nextTitle = getString(R.string.title_sideload);

        if (itemId == R.id.nav_mediacenter) {
            selectedFragment = mediaCenterFragment;
            nextTitle = getString(R.string.title_media_center);
        } else if (itemId == R.id.nav_filemanager) {
            selectedFragment = fileManagerFragment;
            nextTitle = getString(R.string.title_file_manager);
        } else if (itemId == R.id.nav_taskmanager) {
            selectedFragment = taskManagerFragment;
            nextTitle = getString(R.string.title_task_manager);
        } else if (itemId == R.id.nav_systeminfo) {
            selectedFragment = systemInfoFragment;
            nextTitle = getString(R.string.title_systeminfo);
        } else if (itemId == R.id.nav_remotecontrol) {
            selectedFragment = remoteControlFragment;
            nextTitle = getString(R.string.title_rc);
        } else if (itemId == R.id.nav_settings) {
            // Launch preferences activity
            Intent intent = new Intent(this, SettingsActivity.class);
            // Settings open as a separate activity, so the title and content stay unchanged.
            startActivity(intent);

            if (drawer != null) {
                drawer.closeDrawer(GravityCompat.START);
            }
            return;
        }

        setTitle(nextTitle);

        if (selectedFragment.isVisible() && drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Add all pages but the sideload page to the back stack
        if (!nextTitle.equals(getString(R.string.title_sideload))) {
            // The check compares titles, so the sideload title must differ from every other page
            // title.
            transaction.addToBackStack(Integer.toString(selectedFragment.getId()));
        } else {
            // Drop the pages above it, so that no later pop adds the sideload page a second time.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        transaction.replace(R.id.content_frame, selectedFragment).commit();

        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // mediaCenterShown limits the version check to the first attach per activity instance, and
        // it is set even when the check is off.
        if ((fragment instanceof MediaCenterFragment) && !mediaCenterShown) {
            if (checkNewVersion) {
                ((MediaCenterFragment) fragment).fetchLatestMcVersions();
            }
            mediaCenterShown = Boolean.TRUE;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        selectNavItem(item.getItemId());
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Remember the options menu when first created. This will be used later to set connection state.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Store references to buttons and their status, also load current App settings
        optionsMenu = menu;
        connectItem = menu.findItem(R.id.action_connect);
        scanItem = menu.findItem(R.id.action_scan);
        // Called after the items are stored, so the connection-state update inside it can reach
        // them.
        loadPreferences();

        // Start automatic connect if enabled (only first time)
        if (autoConnect && !autoConnectDone && !DeviceUtils.connected) {
            // autoConnectDone limits auto-connect to once per activity instance, even if the menu
            // is rebuilt. The connected check covers a session that is still open after a
            // recreate.
            startConnect();
            autoConnectDone = Boolean.TRUE;
        }

        return true;
    }

    /**
     * The disconnect command is built while AdbCommands.serial still holds the old value. Serial
     * and connected are cleared before the refresh so the fragments see the disconnected state.
     */
    public void disconnect(Boolean showMessage) {
        if (DeviceUtils.deviceAddress == null) return;

        // Close the ADB session
        new CommandTask().execute(AdbCommands.disconnect());

        updateConnectionState(ConnectionState.DISCONNECTED);
        if (showMessage)
            DeviceUtils.showToast(this, String.format(getString(R.string.msg_disconnect), DeviceUtils.getDeviceLabel()));
        AdbCommands.serial = "";
        DeviceUtils.connected = Boolean.FALSE;

        // Refresh fragments to respect new state
        mediaCenterFragment.updateMcActions();
        fileManagerFragment.refreshTabs();
        taskManagerFragment.updateEmptyState();
        systemInfoFragment.updateVisibility();
    }

    public void onConnected() {
        updateConnectionState(ConnectionState.CONNECTED);
        // connected must be true before the fragments refresh below.
        DeviceUtils.connected = Boolean.TRUE;
        // Output containing "denied" marks Kodi data as inaccessible. Its result is known before
        // the fragments refresh.
        DeviceUtils.kodiDataAccessible = !DeviceUtils.runCommandOutput(AdbCommands.listKodiData()).contains("denied");

        // Refresh fragments to respect new state
        mediaCenterFragment.updateMcActions();
        fileManagerFragment.refreshTabs();
        taskManagerFragment.updateEmptyState();
        systemInfoFragment.updateVisibility();

        DeviceUtils.showToast(this, String.format(getString(R.string.msg_connect_success), DeviceUtils.getDeviceLabel()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_connect) {
            // Keeps the stored item current for updateConnectionState.
            connectItem = item;
            if (!DeviceUtils.connected) {
                startConnect();
            } else {
                disconnect(Boolean.TRUE);
            }
            return true;
        }

        if (id == R.id.action_scan) {
            startScan();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadPreferences();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreate for the theme change keeps the session. The flag is then reset so that a real
        // close disconnects.
        if (DeviceUtils.connected && !DeviceUtils.recreatePending) {
            disconnect(Boolean.TRUE);
        }
        DeviceUtils.recreatePending = Boolean.FALSE;
    }
}
