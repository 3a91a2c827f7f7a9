/*
 * Drives a three-tab file manager for a device reached through shell commands. Tab 0 pushes files
 * to the device: on Android 10 by browsing local public storage, on Android 11 by sending one file
 * picked and cached through the system picker. Tab 1 lists a remote folder from a shell listing
 * and pulls entries, and tab 2 lists third-party packages for removal. Clicks and long-click menus
 * lead to performAction, which routes a code to upload, download, open, share, rename or delete; a
 * confirming call shows a dialog whose accept button calls the same method again without
 * confirmation. Transfers run on background tasks through runCommand, while folder fields, parent
 * entries, pendingItem and pendingRequest carry state between listings, back presses, permission
 * results and the picker.
 */
package de.mivavio.easyfiretools;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * manage file transfer etc.
 *
 */
public class FileManagerFragment extends Fragment {
    // request codes
    private final int REQUEST_LOCAL_LIST = 10;
    /**
     * REQUEST_DOWNLOAD is stored in pendingRequest by download() so onPermissionResult can resume
     * the pull of pendingItem once write access is granted; REQUEST_LOCAL_LIST resumes the local
     * listing instead.
     */
    private final int REQUEST_DOWNLOAD = 20;
    // context menu actions
    private final int ACTION_UPLOAD = 0;
    /**
     * The upload and download codes equal the tab positions 0 and 1, which lets a plain item click
     * pass the tab index straight to performAction; renumbering them would send clicks to other
     * actions.
     */
    private final int ACTION_DOWNLOAD = 1;
    private final int ACTION_UNINSTALL = 2;
    private final int ACTION_DELETE_LOCAL = 3;
    private final int ACTION_DELETE_REMOTE = 4;
    private final int ACTION_OPEN = 5;
    private final int ACTION_RENAME_FILE = 6;
    /**
     * ACTION_RENAME_FOLDER is offered on the download tab for every remote entry, file or folder,
     * and onRenameConfirmed routes it to renameRemote, while ACTION_RENAME_FILE routes to
     * renameLocal.
     */
    private final int ACTION_RENAME_FOLDER = 7;
    private final int ACTION_SHARE = 8;
    private final String emptyText = "";
    /**
     * Folder listed on the upload tab on Android 10. It is reset to the spinner's public folder
     * each time tab 0 is selected, and moved by folder clicks and back presses.
     */
    private File localFolder = DeviceUtils.localDir;
    /**
     * Device-side folder onto which downloads, remote deletes and remote renames join entry
     * titles. It is set by folder clicks, back presses, link resolution, and on tab 1 selection
     * while connected.
     */
    private File remoteFolder = new File("/storage");
    private ListView uploadList;
    private ListView downloadList;
    private ListView uninstallList;
    private Spinner spinnerLocalFolder, spinnerMethod, spinnerRemoteFolder;
    /**
     * The '..' entry of the last local listing, or null at the root or after an unreadable folder;
     * handleBack climbs to its file, and null lets back leave the fragment.
     */
    private ListEntry uploadParent = null;
    /**
     * The '..' entry of the last remote parse; null at the remote root, where back switches to the
     * upload tab instead of climbing.
     */
    private ListEntry downloadParent = null;
    /**
     * Shared by two flows: the file picked on Android 11 that the upload button sends, and the
     * item whose download waits for the storage permission result.
     */
    private ListEntry pendingItem;
    /**
     * Folder of the most recent listing request; parseRemoteListing resolves child paths, the
     * parent entry and the failure fallback against it.
     */
    private File currentRemoteFolder;
    /**
     * Holds one of the REQUEST_ codes between launching the permission dialog and its result.
     */
    private int pendingRequest;
    private Activity activity;
    private ActivityResultLauncher<String> permissionLauncher;
    private OnBackPressedCallback backCallback;
    /**
     * Registered in onCreateView; its result goes to onFilePicked.
     */
    ActivityResultLauncher<Intent> filePickerLauncher;

    /**
     * create a new instance for this fragment
     *
     */
    static FileManagerFragment newInstance() {
        // Creates the fragment with no arguments, so every field starts from its declared default.
        return new FileManagerFragment();
    }

    //region lifecycle methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Register the activity result callbacks
        registerPermissionLauncher();
        // Both launchers are registered before the view is returned, while the fragment has not
        // yet started, as registerForActivityResult requires.
        registerFilePickerLauncher();
        return inflater.inflate(R.layout.fragment_filemanager, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is cast to Activity and kept for view lookups, dialogs and toasts; every method
        // that reads activity relies on attach having happened first.
        activity = (Activity) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        /*
         * register context menu and longclick for list views
         * set listeners for spinners and buttons and tab changes
         */
        super.onViewCreated(view, savedInstanceState);
        // Spinners are built first because the tab listener and the path helpers read their
        // selected positions.
        setupSpinners(view);
        // Only one of the two upload layouts is made visible, chosen by DeviceUtils.isAndroidR.
        if (DeviceUtils.isAndroidR) {
            view.findViewById(R.id.layout_fm_upload_R).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.layout_fm_upload_Q).setVisibility(View.VISIBLE);
        }
        // list views
        uploadList = view.findViewById(R.id.lst_fm_upload);
        downloadList = view.findViewById(R.id.lst_fm_download);
        uninstallList = view.findViewById(R.id.lst_fm_uninstall);

        if (DeviceUtils.isAndroidR) {
            // On Android 11 there is no local list to click; a file comes from the system picker
            // and is sent with the upload button.
            view.findViewById(R.id.button_fm_select).setOnClickListener(this::onSelectClick);
            view.findViewById(R.id.button_fm_upload).setOnClickListener(this::onUploadClick);
        } else {
            // localFolder is reset to the starting directory before the first listing.
            localFolder = DeviceUtils.localDir;
            // local items click and long-click for Android 10
            setItemClickListener(uploadList);
            setLongClickListener(uploadList);
        }
        // tab change
        setupTabListener();
        // items click
        setupListeners();
        // The download list gets long-click menus on both versions; the upload list gets them only
        // on Android 10, above.
        setLongClickListener(downloadList);
        // pull to refresh
        setupRefresh(view);
        // load lists
        refreshTabs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Register back callback
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back goes through handleBack so it can close upload data or climb folders before
                // leaving the screen.
                handleBack();
            }
        };
        // Tied to the fragment's lifecycle, so the dispatcher drops the callback when the fragment
        // is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }
    //endregion

    /**
     * get data for selected tab and refresh
     *
     */
    void refreshTabs() {
        // Does nothing before the view exists or after it is gone.
        View view = getView();
        if (view == null)
            return;
        // The remote path label is hidden here and shown again by loadRemoteFolder only when a
        // listing actually starts.
        view.findViewById(R.id.txt_fm_filepath_remote).setVisibility(View.GONE);
        refreshCurrentTab();
        // set remote folder spinner based on access to the media-center data
        setupRemoteFolderSpinner(view);
        // set restriction note visibility
        if (!DeviceUtils.connected) {
            // Disconnected: the note is always hidden.
            view.findViewById(R.id.layout_fm_restriction_note).setVisibility(View.GONE);
        } else {
            // When connected with media-center data access this branch is skipped, and the note
            // keeps whatever visibility it already has.
            if (!DeviceUtils.kodiDataAccessible) {
                // The restriction note is shown only when connected, without media-center data access, and no picked
                // upload file is on screen.
                if (view.findViewById(R.id.layout_fm_upload_data).getVisibility() != View.VISIBLE) {
                    view.findViewById(R.id.layout_fm_restriction_note).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void setItemClickListener(ListView list) {
        // item click: open folder or action
        list.setOnItemClickListener((lst, view, pos, id) -> {
            // The adapter item is a ListEntry on both the upload and download lists; folder and
            // '..' clicks navigate, anything else runs the tab's action.
            ListEntry selection = (ListEntry) list.getItemAtPosition(pos);
            // is it a parent item?
            if (openIfFolder(selection))
                return;
            // no, perform the tab's action: tab 0 is ACTION_UPLOAD, tab 1 ACTION_DOWNLOAD
            performAction(getSelectedTab(), selection);
        });
    }

    private void setLongClickListener(ListView list) {
        // item long click: open menu
        list.setOnItemLongClickListener((lst, view, pos, id) -> {
            ListEntry selection = (ListEntry) list.getItemAtPosition(pos);
            // is it a parent item?
            if (selection.getTitle().equals("..")) return true;
            // Each PopupItem carries its code, which onMenuItemClick later hands to performAction;
            // the entries appear in the order added here.
            List<PopupItem> menuList = new ArrayList<>();
            switch (getSelectedTab()) {
                // upload tab
                case 0:
                    menuList.add(createMenuItem(ACTION_UPLOAD));
                    // isDirectory marks folders, so Open and Share are offered for files only.
                    if (!selection.isDirectory())
                        menuList.add(createMenuItem(ACTION_OPEN));
                    menuList.add(createMenuItem(ACTION_RENAME_FILE));
                    // share only for files
                    if (!selection.isDirectory())
                        menuList.add(createMenuItem(ACTION_SHARE));
                    menuList.add(createMenuItem(ACTION_DELETE_LOCAL));
                    break;
                // download tab.
                case 1:
                    menuList.add(createMenuItem(ACTION_DOWNLOAD));
                    menuList.add(createMenuItem(ACTION_RENAME_FOLDER));
                    menuList.add(createMenuItem(ACTION_DELETE_REMOTE));
                    break;
            }
            // show dialog
            AlertDialog.Builder builderList = new AlertDialog.Builder(activity);
            builderList.setTitle(R.string.dlg_title_context);
            PopupItemAdapter menuAdapter = new PopupItemAdapter(activity, R.layout.listview_dialog, menuList);
            ListView menuListView = new ListView(activity);
            menuListView.setAdapter(menuAdapter);
            builderList.setView(menuListView);
            // Created before the listener is set so the click handler can cancel this dialog after
            // starting the action.
            final AlertDialog dialogList = builderList.create();

            // set listener
            menuListView.setOnItemClickListener((listMenu, viewMenu, posMenu, idMenu) -> onMenuItemClick(selection, dialogList, listMenu, viewMenu, posMenu, idMenu));
            dialogList.show();
            // Returning true consumes the long press so no plain click follows it.
            return true;
        });
    }

    //region permissions
    private void registerPermissionLauncher() {
        // Register the permissions callback
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);
    }

    /**
     * Returns a boxed Boolean; only API 29 and lower check WRITE_EXTERNAL_STORAGE, higher levels
     * report true without asking.
     */
    private Boolean hasStoragePermission() {
        // from Android 11 on no write permission is needed
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
        // always grant
        return true;
    }

    private void requestPermission(int requestCode) {
        // launch the permission request
        pendingRequest = requestCode;
        // The request code is saved before launching because the result callback only receives the
        // granted flag.
        permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // callback for permission request (write permission  Android 10)
    private void onPermissionResult(Boolean isGranted) {
        // A denial ends the flow silently: neither the listing nor the download runs.
        if (isGranted) {
            switch (pendingRequest) {
                case REQUEST_LOCAL_LIST:
                    loadLocalFolder(localFolder);
                    break;
                case REQUEST_DOWNLOAD:
                    // Resumes with the item parked before the request; download checks the
                    // permission again and asks for confirmation if that setting is on.
                    download(pendingItem, DeviceUtils.askConfirmation);
                    break;
            }
        }
    }
    //endregion

    //region android R
    // select a file on Android 11 with client picker
    private void onSelectClick(View v) {
        pickFile();
    }

    // upload a cached file on Android 11
    private void onUploadClick(View v) {
        // Sends the entry last stored in pendingItem by showUploadData, with or without a
        // confirmation dialog per DeviceUtils.askConfirmation.
        upload(pendingItem, DeviceUtils.askConfirmation);
    }

    // show the selected upload file
    void showUploadData(ListEntry selectedFile) {
        // A null entry means no usable cached file: only an error toast is shown and pendingItem
        // keeps its previous value.
        if (selectedFile != null) {
            // set pending file and show options
            activity.findViewById(R.id.layout_fm_upload_data).setVisibility(View.VISIBLE);
            // The restriction note is hidden while a picked file is shown; refreshTabs checks this
            // layout before showing the note again.
            activity.findViewById(R.id.layout_fm_restriction_note).setVisibility(View.GONE);
            ((TextView) activity.findViewById(R.id.txt_fm_title_upload_data))
                    .setText(String.format(getString(R.string.lbl_title_upload_data), selectedFile.getTitle(), selectedFile.getSizeText()));
            ((ImageView) activity.findViewById(R.id.img_upload_file)).setImageDrawable(selectedFile.getIcon());
            // Stored for onUploadClick, which sends this entry when the upload button is pressed.
            pendingItem = selectedFile;
        } else {
            DeviceUtils.showToast(activity, getString(R.string.error_get_upload_data));
        }
    }

    // hide file options for Android 11
    void hideUploadData() {
        // hide upload data visibility
        activity.findViewById(R.id.layout_fm_upload_data).setVisibility(View.GONE);
        ((TextView) activity.findViewById(R.id.txt_fm_title_upload_data)).setText(emptyText);
        ((ImageView) activity.findViewById(R.id.img_upload_file)).setImageDrawable(null);
        if (DeviceUtils.connected && !DeviceUtils.kodiDataAccessible) {
            // show restriction notes
            activity.findViewById(R.id.layout_fm_restriction_note).setVisibility(View.VISIBLE);
        }
    }

    // open file picker callback
    private void onFilePicked(ActivityResult activityResult) {
        // register the back callback again
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
        // Check if the data is present and has an ok result
        if (activityResult.getResultCode() == Activity.RESULT_OK) {
            // A cancelled picker or a missing result intent leaves the current upload data
            // untouched.
            final Intent intent = activityResult.getData();
            if (intent != null) {
                Uri uri = intent.getData();
                // The picked content URI goes to CacheFileTask together with this fragment;
                // nothing is uploaded until the user presses the upload button.
                new CacheFileTask(activity, this, uri).execute();
            }
        }
    }
    //endregion

    //region tab changed
    // tab changed: switch view
    private void setupTabListener() {
        // handle changed selected tab
        TabLayout tabs = activity.findViewById(R.id.tab_filemanager);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // switch view
                int pos = tab.getPosition();
                // The version-specific upload layout is forced visible on every tab change.
                int layoutId = DeviceUtils.isAndroidR ? R.id.layout_fm_upload_R : R.id.layout_fm_upload_Q;
                activity.findViewById(layoutId).setVisibility(View.VISIBLE);
                LinearLayout viewBrowse = activity.findViewById(R.id.layout_fm_upload);
                LinearLayout viewDownload = activity.findViewById(R.id.layout_fm_download);
                LinearLayout viewUninstall = activity.findViewById(R.id.layout_fm_uninstall);
                switch (pos) {
                    // file upload
                    case 0:
                        viewBrowse.setVisibility(View.VISIBLE);
                        viewDownload.setVisibility(View.GONE);
                        viewUninstall.setVisibility(View.GONE);
                        // set local folder based on dropdown choice
                        localFolder = new File(getLocalDownloadPath());
                        break;
                    // file download
                    case 1:
                        viewBrowse.setVisibility(View.GONE);
                        viewDownload.setVisibility(View.VISIBLE);
                        viewUninstall.setVisibility(View.GONE);
                        // set remote folder based on dropdown choice
                        if (DeviceUtils.connected)
                            remoteFolder = new File(getRemoteUploadPath());
                        break;
                    // app uninstall
                    case 2:
                        viewBrowse.setVisibility(View.GONE);
                        viewDownload.setVisibility(View.GONE);
                        viewUninstall.setVisibility(View.VISIBLE);
                        break;
                }
                // Loads the data for the newly selected tab.
                refreshCurrentTab();
            }
        });
    }

    // get selected tab for context menu
    private int getSelectedTab() {
        // Defaults to tab 0 when the tab layout is not found.
        int pos = 0;
        TabLayout tabs = activity.findViewById(R.id.tab_filemanager);
        if (tabs != null) {
            pos = tabs.getSelectedTabPosition();
        }
        return pos;
    }
    //endregion

    //region local file browsing
    // content picker
    private void pickFile() {
        // check for an app that can pick content
        Intent browser = new Intent(Intent.ACTION_GET_CONTENT);
        // define MIME type or set to * for all types
        browser.setType("*/*");
        // Without an app that can answer ACTION_GET_CONTENT, only a toast is shown and the
        // launcher is not started.
        if (browser.resolveActivity(activity.getPackageManager()) != null) {
            // launch chooser
            filePickerLauncher.launch(browser);
        } else {
            DeviceUtils.showToast(activity, getString(R.string.msg_no_file_browser));
        }
    }


    private void registerFilePickerLauncher() {
        // Register the file picker launcher callback
        filePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onFilePicked);
    }
    //endregion

    //region remote file browsing
    // set remote folder spinner based on access to the media-center data
    private void setupRemoteFolderSpinner(View view) {
        // The full folder list is offered only when connected with media-center data access. Otherwise the limited list
        // is used.
        int stringArrayId = (DeviceUtils.connected && DeviceUtils.kodiDataAccessible) ? R.array.remote_folder : R.array.remote_folder_limited;
        // The full and limited arrays only supply labels; getRemoteUploadPath looks up the value
        // by position in remote_folder_values, so positions in all these arrays must line up.
        String[] items = activity.getResources().getStringArray(stringArrayId);
        ArrayAdapter<String> remoteAdapter = new ArrayAdapter<>(activity, R.layout.dropdown_small, items);
        int resourceId = DeviceUtils.isAndroidR ? R.id.spinner_fm_remote_folder : R.id.spinner_fm_remote_folder_Q;
        spinnerRemoteFolder = view.findViewById(resourceId);
        // Setting a new adapter resets the selection to the first item each time this runs,
        // including every call from refreshTabs.
        spinnerRemoteFolder.setAdapter(remoteAdapter);
    }

    // filter the remote directory listing: remove "no permission" lines and show data (icon, title, date, size) in the ListEntry
    void parseRemoteListing(List<String> result) {
        List<ListEntry> folderList = new ArrayList<>();
        ListEntry childEntry;
        int pos;
        boolean symlink = false;
        // A null listing counts as failure: a toast, then the parent of the requested folder is
        // listed instead.
        if (result == null) {
            DeviceUtils.showToast(activity, getString(R.string.msg_error));
            remoteFolder = currentRemoteFolder.getParentFile();
            loadRemoteFolder(remoteFolder);
            return;
        }
        // add parent entry
        downloadParent = createParentEntry(currentRemoteFolder);
        if (downloadParent != null) {
            folderList.add(downloadParent);
        }
        for (String entry : result) {
            // Lines reporting entries the shell could not read are dropped.
            if (!entry.contains("Permission denied")) {
                childEntry = new ListEntry();
                // break if directory does not exist
                if (entry.toLowerCase().contains("no such file or directory")) {
                    DeviceUtils.showToast(activity, getString(R.string.msg_no_folder));
                    return;
                }
                // filter non-posix directories and check for links
                Pattern p = Pattern.compile("^([dl-]).+?\\s+(?:\\d+\\s+\\w+|\\w+)\\s+\\w+(.+?)(\\d{4}-\\d{2}-\\d{2}\\s+\\d{2}:\\d{2})\\s+(.*?)");
                Matcher m = p.matcher(entry);
                if (m.matches()) {
                    String type = m.group(1);
                    String sizeStr = m.group(2);
                    String size = sizeStr != null ? sizeStr.trim() : "";
                    String date = m.group(3);
                    String title = m.group(4);
                    // filter undefined types and ".", ".." (already included above)
                    if (title != null && type != null && !title.equals(".") && !title.equals("..")) {
                        // Android 10 escapes blanks in filenames
                        title = title.replace("\\ ", " ");
                        // get position for type
                        switch (type) {
                            // Links map to 2, directories to 1 and plain files to 0; the first
                            // group admits only these three letters.
                            case "l":
                                pos = 2;
                                break;
                            case "d":
                                pos = 1;
                                break;
                            case "-":
                                pos = 0;
                                break;
                            default:
                                pos = -1;
                        }
                        switch (pos) {
                            case 0:
                                // Group 2 is parsed as a long for both the size text and the
                                // numeric size that runCommand later uses to pick a transfer task.
                                childEntry.setIcon(FileIcons.getFileIcon(activity, entry));
                                childEntry.setSizeText(DeviceUtils.formatSize(Long.parseLong(size)));
                                childEntry.setSize(Long.parseLong(size));
                                childEntry.setSubtext(date);
                                break;
                            case 1:
                                childEntry.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_folder));
                                childEntry.setDirectory(true);
                                // Child paths are built from currentRemoteFolder: '/storage' and
                                // 'emulated' give '/storage/emulated'.
                                childEntry.setFolder(new File(String.format("%s/%s", currentRemoteFolder, title)));
                                break;
                            case 2:
                                // handle links with a target, skip the others
                                if (!title.contains(" -> ")) {
                                    // A link without an arrow target is left out of the list.
                                    continue;
                                }
                                // Example: 'sdcard -> /storage/self/primary' gives the title
                                // 'sdcard' and the folder '/storage/self/primary', so the entry
                                // opens the target path directly.
                                String[] linkData = title.split(" -> ");
                                title = linkData[0];
                                String targetPath = linkData[1];
                                childEntry.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_folder_link));
                                childEntry.setDirectory(true);
                                childEntry.setFolder(new File(targetPath));
                                // Records that a link entry was added, for the single-link check
                                // below.
                                symlink = true;
                                break;
                            default:
                                break;
                        }
                        if (pos != -1) {
                            childEntry.setTitle(title);
                            folderList.add(childEntry);
                        }
                    }
                }
            }
        }
        // if only one entry is a symbolic link to a folder, reload the linked folder
        if (folderList.size() == 2 && symlink) {
            // The linked folder becomes the one navigated to, so later actions build on it.
            remoteFolder = folderList.get(1).getFolder();
            // Applies only when the list is the parent entry plus one link: the link's target is
            // listed in place of the current folder.
            loadRemoteFolder(remoteFolder);
            return;
        }
        // display result
        showEntries(downloadList, folderList);
    }

    private String getRemoteUploadPath() {
        // get selected path and make it absolute
        String folder = getResources().getStringArray(R.array.remote_folder_values)[spinnerRemoteFolder.getSelectedItemPosition()];
        // expand env variables
        if (folder.startsWith("$")) {
            // A value starting with '$' is echoed by the device shell so the variable expands
            // there; the command output becomes the folder.
            folder = DeviceUtils.runCommandOutput(AdbCommands.echoText(folder));
        } else if (!folder.startsWith("/")) {
            // relative to the Kodi data folder
            folder = "/sdcard/Android/data/org.xbmc.kodi/files/.kodi/" + folder;
        }
        // Always ends with '/', so callers append a title directly; a relative value 'media'
        // becomes the fixed data-folder prefix followed by 'media/'.
        return folder + "/";
    }

    // get directory listing
    private void loadRemoteFolder(File folder) {
        // Set before the connection check and the async listing, so the parse resolves entries
        // against this folder.
        currentRemoteFolder = folder;
        // Clearing the adapter first means an offline or aborted listing leaves an empty list
        // rather than the previous folder.
        downloadList.setAdapter(null);
        if (!DeviceUtils.connected) {
            DeviceUtils.showToast(activity, getString(R.string.msg_not_connected));
            return;
        }
        TextView txtPath = activity.findViewById(R.id.txt_fm_filepath_remote);
        txtPath.setText(getString(R.string.lbl_filepath_remote, folder.getAbsolutePath()));
        txtPath.setVisibility(View.VISIBLE);
        // The listing command runs in a CommandTask; this method returns before any entries
        // arrive.
        String[] command = AdbCommands.listDetails(folder.toString());
        new CommandTask(this, RemoteAction.SHOW_REMOTE_FOLDER).execute(command);
    }
    //endregion

    //region package listing
    private void loadInstalledApps() {
        // Cleared first, so a failed or offline load leaves an empty list.
        uninstallList.setAdapter(null);
        if (!DeviceUtils.connected) {
            DeviceUtils.showToast(activity, getString(R.string.msg_not_connected));
            return;
        }
        String[] command = AdbCommands.listThirdPartyPackages();
        new CommandTask(this, RemoteAction.SET_RESULT).execute(command);
    }

    // show installed packages in the uninstall list
    void showInstalledApps(List<String> result) {
        // Null or empty output shows a toast and leaves the list cleared.
        if (result != null && !result.isEmpty()) {
            List<ListEntry> packageList = new ArrayList<>();
            for (String line : result) {
                ListEntry packageEntry = new ListEntry();
                // Example: 'package:org.sample.tool' becomes the title 'org.sample.tool', which
                // confirmUninstall later passes to managePackage.
                String packageName = line.replace("package:", "");
                packageEntry.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_package));
                packageEntry.setTitle(packageName);
                packageList.add(packageEntry);
            }
            showEntries(uninstallList, packageList);
        } else {
            DeviceUtils.showToast(activity, getString(R.string.msg_no_apps));
        }
    }
    //endregion

    //region utils
    // download item (with permission check if needed)
    private void download(ListEntry selectedItem, Boolean askConfirmation) {
        // permission check (Android 10)
        if (!hasStoragePermission()) {
            // The item is parked in pendingItem so onPermissionResult can call download again
            // after the grant.
            pendingItem = selectedItem;
            requestPermission(REQUEST_DOWNLOAD);
            return;
        }
        if (askConfirmation) {
            // ask user
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The confirm text names the spinner's public folder as the target.
            final String message = buildConfirmMessage(selectedItem, getLocalDownloadPath(), ACTION_DOWNLOAD);
            builder.setTitle(R.string.dlg_title_download)
                    .setMessage(message)
                    .setPositiveButton(R.string.dlg_accept, (dialog, which) -> onConfirmDownload(selectedItem, dialog, which))
                    .setNegativeButton(getString(R.string.dlg_cancel), null).show();
        } else {
            // no confirm - direct action
            if (localFolder == null) {
                // The direct path runs after confirmation or when confirmation is off; these
                // checks guard it.
                DeviceUtils.showToast(activity, getString(R.string.msg_error_local_folder));
                return;
            }
            // The existence check uses localFolder, while the pull target below is computed from
            // the spinner.
            if (!localFolder.exists()) {
                DeviceUtils.showToast(activity, String.format(getString(R.string.msg_no_local_folder), localFolder));
                return;
            }
            if (selectedItem == null) return;
            // Example: spinner on Downloads, remoteFolder '/storage/emulated/0' and title 'a.txt'
            // give fileOut '<public Downloads>/a.txt' and fileIn '/storage/emulated/0/a.txt'.
            String fileOut = getLocalDownloadPath() + selectedItem.getTitle();
            String fileIn = remoteFolder + "/" + selectedItem.getTitle();
            String fileDescription = describeItem(selectedItem.isDirectory(), selectedItem.getTitle());
            String progressMessage = String.format(getString(R.string.dlg_download_file), fileDescription);
            // The entry size lets runCommand choose the transfer task; the empty cachedPath goes
            // with a pull.
            runCommand(AdbCommands.pull(fileIn, fileOut), progressMessage, Action.PULL, selectedItem.getSize(), "");
        }
    }

    // selected folder on Android 10
    private String getLocalDownloadPath() {
        // Spinner positions map to public folders: 0 Pictures, 1 Downloads, 2 Movies, 3 Music; any
        // other position keeps Downloads, and the local_folder array must list them in that order.
        String subfolder = Environment.DIRECTORY_DOWNLOADS;
        switch (spinnerLocalFolder.getSelectedItemPosition()) {
            case 1:
                subfolder = Environment.DIRECTORY_DOWNLOADS;
                break;
            case 0:
                subfolder = Environment.DIRECTORY_PICTURES;
                break;
            case 2:
                subfolder = Environment.DIRECTORY_MOVIES;
                break;
            case 3:
                subfolder = Environment.DIRECTORY_MUSIC;
                break;
        }
        File directory = Environment.getExternalStoragePublicDirectory(subfolder);
        // The trailing slash lets callers append a title directly.
        return directory.toString() + "/";
    }

    // upload item to the remote folder
    private void upload(ListEntry selectedItem, Boolean askConfirmation) {
        // Offline, nothing is confirmed or sent.
        if (!DeviceUtils.connected) {
            DeviceUtils.showToast(activity, getString(R.string.msg_not_connected));
            return;
        }
        if (askConfirmation) {
            // ask user
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Building the target text may run the shell echo in getRemoteUploadPath, before the
            // user has accepted.
            final String message = buildConfirmMessage(selectedItem, getRemoteUploadPath(), ACTION_UPLOAD);
            builder.setTitle(R.string.dlg_title_upload)
                    .setMessage(message)
                    .setPositiveButton(R.string.dlg_accept, (dialog, which) -> onConfirmUpload(selectedItem, dialog, which))
                    .setNegativeButton(getString(R.string.dlg_cancel), null).show();
        } else {
            // no confirm - direct action
            if (selectedItem == null) return;
            // On Android 11 the entry's name is taken as the source path as-is; on Android 10 the
            // title is joined to the browsed localFolder.
            String fileIn = DeviceUtils.isAndroidR ? selectedItem.getName() : localFolder.getAbsolutePath() + "/" + selectedItem.getTitle();
            // The target is the selected remote folder plus the title, e.g. '/sdcard/Movies/' +
            // 'clip.mp4'.
            String fileOut = getRemoteUploadPath() + selectedItem.getTitle();
            String fileDescription = describeItem(selectedItem.isDirectory(), selectedItem.getTitle());
            String progressMessage = String.format(getString(R.string.dlg_upload_file), fileDescription);
            // The source path is handed on as cachedPath. Downloads pass an empty one.
            runCommand(AdbCommands.push(fileIn, fileOut), progressMessage, Action.PUSH, selectedItem.getSize(), fileIn);
        }
    }

    private String getMimeType(String title) {
        String type = null;
        if (title.contains(".")) {
            // The extension is the text after the last dot, lowercased: 'Clip.Final.MP4' gives
            // 'mp4'. A title without a dot yields null, which callers report as an unknown type.
            String extension = title.substring(title.lastIndexOf(".") + 1);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        return type;
    }

    private void runCommand(String[] command, String progressMessage, Action mode, long size, String cachedPath) {
        Boolean useAdbTrace;
        // The Boolean returned for this size selects the progress-reporting AdbTransferTask or the
        // plain FileTransferTask for pushes and pulls.
        useAdbTrace = DeviceUtils.setAdbTrace(size, Boolean.TRUE);
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(progressMessage);
        // Uninstall and delete always use FileTransferTask and never get a cached path.
        if (mode == Action.UNINSTALL || mode == Action.DELETE) {
            FileTransferTask task = new FileTransferTask(activity, progressDialog);
            task.setFileManagerFragment(this);
            task.setMode(mode);
            task.execute(command);
        } else {
            // push / pull
            if (useAdbTrace) {
                AdbTransferTask task = new AdbTransferTask(activity, progressDialog, size);
                task.setFileManagerFragment(this);
                task.setMode(mode);
                task.setCachedPath(cachedPath);
                task.execute(command);
            } else {
                FileTransferTask task = new FileTransferTask(activity, progressDialog);
                task.setFileManagerFragment(this);
                task.setMode(mode);
                task.setCachedPath(cachedPath);
                task.execute(command);
            }
        }
    }

    /**
     * Maps a menu code to its title and icon; both delete codes share one label, as do both rename
     * codes, while the stored code keeps them apart.
     */
    private PopupItem createMenuItem(int menuCode) {
        PopupItem item = new PopupItem();
        switch (menuCode) {
            case ACTION_UPLOAD:
                item.setTitle(getString(R.string.dlg_title_upload));
                item.setIconId(R.drawable.ic_push);
                break;
            case ACTION_DOWNLOAD:
                item.setTitle(getString(R.string.dlg_title_download));
                item.setIconId(R.drawable.ic_pull);
                break;
            case ACTION_UNINSTALL:
                item.setTitle(getString(R.string.dlg_title_uninstall));
                item.setIconId(R.drawable.ic_uninstall);
                break;
            case ACTION_DELETE_LOCAL:
            case ACTION_DELETE_REMOTE:
                item.setTitle(getString(R.string.dlg_title_delete));
                item.setIconId(R.drawable.ic_delete);
                break;
            case ACTION_OPEN:
                item.setTitle(getString(R.string.dlg_title_open));
                item.setIconId(R.drawable.ic_open);
                break;
            case ACTION_RENAME_FILE:
            case ACTION_RENAME_FOLDER:
                item.setTitle(getString(R.string.dlg_title_rename));
                item.setIconId(R.drawable.ic_rename);
                break;
            case ACTION_SHARE:
                item.setTitle(getString(R.string.dlg_title_share));
                item.setIconId(R.drawable.ic_share);
                break;
        }
        // A code without a case still gets its code set, but no title or icon.
        item.setCode(menuCode);
        return item;
    }

    // action on list click event
    private void performAction(int action, ListEntry selectedItem) {
        // context menu selected: execute action
        switch (action) {
            // local file browsing
            case ACTION_UPLOAD:
                // copy to remote folder
                upload(selectedItem, DeviceUtils.askConfirmation);
                break;
            case ACTION_OPEN:
                // open the selected file in local default app for this file type
                openFile(selectedItem);
                break;
            case ACTION_SHARE:
                shareFile(selectedItem);
                break;
            // Both deletes always ask first, whatever DeviceUtils.askConfirmation says; uploads
            // and downloads follow that setting.
            case ACTION_DELETE_LOCAL:
                // delete locally
                deleteLocal(selectedItem, Boolean.TRUE);
                break;
            case ACTION_RENAME_FILE:
            case ACTION_RENAME_FOLDER:
                // rename file/folder
                showRenameDialog(selectedItem, action);
                break;
            // remote file browsing
            case ACTION_DELETE_REMOTE:
                // delete remotely
                deleteRemote(selectedItem, Boolean.TRUE);
                break;
            case ACTION_DOWNLOAD:
                // copy to local folder
                download(selectedItem, DeviceUtils.askConfirmation);
                break;
        }
    }
    //endregion

    //region file operations (local and remote)
    // open file in the local default app
    private void openFile(ListEntry selectedItem) {
        // The MIME type comes only from the title's extension; the file path comes from the
        // entry's name, which local listings set to the absolute path.
        String title = selectedItem.getTitle();
        String mime = getMimeType(title);
        if (mime == null) {
            DeviceUtils.showToast(activity, getString(R.string.msg_unknown_filetype));
        } else {
            File filePath = new File(selectedItem.getName());
            Intent openIntent = new Intent(Intent.ACTION_VIEW);
            openIntent.setDataAndType(Uri.fromFile(filePath), mime);
            // check for client
            List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(openIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // Starts only when at least one app answers the intent, so startActivity is not called
            // with no handler.
            if (!activities.isEmpty()) {
                startActivity(openIntent);
            } else {
                DeviceUtils.showToast(activity, getString(R.string.msg_no_default_app));
            }
        }
    }

    private void shareFile(ListEntry selectedItem) {
        String title = selectedItem.getTitle();
        String mime = getMimeType(title);
        if (mime == null) {
            DeviceUtils.showToast(activity, getString(R.string.msg_unknown_filetype));
        } else {
            File filePath = new File(selectedItem.getName());
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filePath));
            shareIntent.setType(mime);
            // check for client
            List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (!activities.isEmpty()) {
                // show chooser
                startActivity(Intent.createChooser(shareIntent, getString(R.string.dlg_title_share)));
            } else {
                DeviceUtils.showToast(activity, getString(R.string.msg_no_default_app));
            }
        }
    }

    // delete local item
    private void deleteLocal(ListEntry selectedItem, Boolean askConfirm) {
        // A confirming call shows the dialog whose accept button calls this method again with
        // false.
        if (askConfirm) {
            // ask user
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            final String message = buildConfirmMessage(selectedItem, "", ACTION_DELETE_LOCAL);
            builder.setTitle(R.string.dlg_title_delete)
                    .setMessage(message)
                    .setPositiveButton(R.string.dlg_accept, (dialog, which) -> onConfirmDeleteLocal(selectedItem, dialog, which))
                    .setNegativeButton(getString(R.string.dlg_cancel), null).show();
        } else {
            // no confirm - direct action
            String message;
            File fileItem = new File(selectedItem.getName());
            // Folders are removed with a local 'rm -r', counted as success when it prints nothing;
            // files use File.delete.
            boolean success = fileItem.isDirectory() ? DeviceUtils.runCommandOutput(new String[]{"rm", "-r", fileItem.getAbsolutePath()}).isEmpty() : fileItem.delete();
            message = getString(success ? R.string.msg_success : R.string.msg_error);
            DeviceUtils.showToast(activity, message);
            // The current tab is reloaded whatever the outcome, so the list reflects the result.
            refreshCurrentTab();
        }
    }

    // rename local or remote item
    private void showRenameDialog(final ListEntry selectedItem, final int actionCode) {
        // fill the input field with the current name
        final String title = selectedItem.getTitle();
        final EditText editText = new EditText(activity);
        editText.setText(title);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // Input is capped at 228 characters.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(228)});
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        final int pad25 = activity.getResources().getDimensionPixelSize(R.dimen.pad_25);
        final int pad10 =
                activity.getResources().getDimensionPixelSize(R.dimen.pad_10);
        editText.setPadding(pad25, pad10, pad25, pad10);
        editText.setLayoutParams(layoutParams);
        // Accept hands the field text to onRenameConfirmed; cancel runs the empty noOp handler.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dlg_title_rename)
                .setMessage(String.format(getString(R.string.dlg_rename), title))
                .setView(editText)
                .setPositiveButton(R.string.dlg_accept, (dialog, which) -> onRenameConfirmed(editText, title, actionCode, selectedItem, dialog, which))
                .setNegativeButton(
                        R.string.dlg_cancel, (dialog, which) -> noOp(dialog, which))
                .show();
    }

    // get list of files and folder in localFolder, prepend parent item if not in root folder
    private void loadLocalFolder(File folder) {
        // no local browsing on Android 11
        if (folder == null || DeviceUtils.isAndroidR) {
            // A null folder or Android 11 ends here without touching the list.
            return;
        }
        // A missing folder keeps the previous list on screen; only a toast is shown.
        if (!folder.exists()) {
            DeviceUtils.showToast(activity, String.format(getString(R.string.msg_no_local_folder), folder));
            return;
        }
        // Cleared only after the folder is known to exist.
        uploadList.setAdapter(null);
        ((TextView) activity.findViewById(R.id.txt_fm_filepath_local))
                .setText(getString(R.string.lbl_filepath_local, folder.getAbsolutePath()));
        // permission check is needed
        if (!hasStoragePermission()) {
            // check will return data if granted
            requestPermission(REQUEST_LOCAL_LIST);
        } else {
            // listFiles returns null when the folder cannot be read; that case shows a
            // no-permission toast.
            File[] fileList = folder.listFiles();
            List<ListEntry> folderList = new ArrayList<>();
            if (fileList != null) {
                // uploadParent follows each successful listing so back navigation matches the
                // folder shown.
                ListEntry parent = createParentEntry(folder);
                uploadParent = parent;
                if (parent != null) {
                    folderList.add(parent);
                }
                for (File item : fileList) {
                    ListEntry childEntry = new ListEntry();
                    // A new formatter per item renders the modified time in the device locale.
                    String fileDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(item.lastModified());
                    childEntry.setTitle(item.getName());
                    if (item.isDirectory()) {
                        childEntry.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_folder));
                        childEntry.setDirectory(true);
                        // Folders store their path with setFolder; the '..' entry uses setFile,
                        // which openIfFolder checks first.
                        childEntry.setFolder(item.getAbsoluteFile());
                    } else {
                        childEntry.setIcon(FileIcons.getFileIcon(activity, item.getName()));
                        childEntry.setSizeText(DeviceUtils.formatSize(item.length()));
                        childEntry.setSize(item.length());
                        childEntry.setSubtext(fileDate);
                    }
                    // The absolute path is kept as the name; open, share, delete and rename read
                    // it back.
                    childEntry.setName(item.getAbsolutePath());
                    folderList.add(childEntry);
                }
                showEntries(uploadList, folderList);
            } else {
                DeviceUtils.showToast(activity, getString(R.string.msg_no_permission));
                uploadParent = null;
            }
        }
    }

    // delete remote item
    private void deleteRemote(final ListEntry selectedItem, Boolean askConfirm) {
        if (askConfirm) {
            // ask user
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            final String message = buildConfirmMessage(selectedItem, "", ACTION_DELETE_REMOTE);
            builder.setTitle(R.string.dlg_title_delete)
                    .setMessage(message)
                    .setPositiveButton(R.string.dlg_accept, (dialog, which) -> onConfirmDeleteRemote(selectedItem, dialog, which))
                    .setNegativeButton(getString(R.string.dlg_cancel), null).show();
            // Returns right after showing the dialog; the accept button re-enters with askConfirm
            // false.
            return;
        }
        // no confirm - direct action
        if (selectedItem == null) return;
        // Joins remoteFolder and the title with '/'.
        String fileItem = remoteFolder + "/" + selectedItem.getTitle();
        // isDirectory picks the folder or file label for the progress text.
        String fileDescription = describeItem(selectedItem.isDirectory(), selectedItem.getTitle());
        String progressMessage = String.format(getString(R.string.dlg_delete), fileDescription);
        // Deletes pass size 0 and DELETE mode, so runCommand sends them to FileTransferTask.
        runCommand(AdbCommands.removeRecursive(fileItem), progressMessage, Action.DELETE, 0, "");
    }
    //endregion

    //region list handling
    // create the "up folder" entry for a folder
    private ListEntry createParentEntry(File folder) {
        // Returns null for a folder with no parent, e.g. '/'; for '/storage' the entry points to
        // '/'.
        ListEntry item = null;
        // if not root folder, create "up folder" entry
        if (folder.getParentFile() != null) {
            item = new ListEntry();
            item.setTitle("..");
            item.setDirectory(true);
            // The parent is stored with setFile, not setFolder, and marked a directory so it sorts
            // among folders.
            item.setFile(folder.getParentFile());
            item.setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_folder_up));
        }
        return item;
    }

    // sort list and display
    private void showEntries(ListView list, List<ListEntry> entries) {
        // sort list by folder, filename ("." and ".." are pushed before A/B)
        Collections.sort(entries, (item1, item2) -> compareEntries(item1, item2));
        // The list passed in is sorted in place and then becomes the adapter's data.
        ListEntryAdapter listviewAdapter = new ListEntryAdapter(activity, R.layout.listview_filemanager, entries);

        list.setAdapter(listviewAdapter);
    }

    // return if clicked item is a folder
    private Boolean openIfFolder(ListEntry selectedItem) {
        // Returning TRUE tells the click handler that navigation replaced the tab's default
        // action.
        switch (getSelectedTab()) {
            case 0:
                // On Android 11 the upload tab never navigates.
                if (!DeviceUtils.isAndroidR) {
                    // local upload list
                    if (selectedItem.getFile() != null) {
                        // A non-null file marks the '..' entry, whose target is the parent folder.
                        File newFolder = selectedItem.getFile();
                        localFolder = newFolder;
                        loadLocalFolder(localFolder);
                        return Boolean.TRUE;
                    } else if (selectedItem.isDirectory()) {
                        File newFolder = selectedItem.getFolder();
                        localFolder = newFolder;
                        loadLocalFolder(localFolder);
                        return Boolean.TRUE;
                    }
                }
                break;
            case 1:
                // remote file list
                if (selectedItem.getFile() != null) {
                    File newFolder = selectedItem.getFile();
                    remoteFolder = newFolder;
                    loadRemoteFolder(remoteFolder);
                    return Boolean.TRUE;
                } else if (selectedItem.isDirectory()) {
                    File newFolder = selectedItem.getFolder();
                    remoteFolder = newFolder;
                    loadRemoteFolder(remoteFolder);
                    return Boolean.TRUE;
                }
                break;
        }
        // return false if click was not in upload/download list or if clicked item was a file
        return Boolean.FALSE;
    }
    //endregion

    private String describeItem(Boolean isFolder, String title) {
        StringBuilder itemDescription;
        String description;
        // file description
        itemDescription = new StringBuilder().append(getString(isFolder ? R.string.lbl_folder : R.string.lbl_file));
        // The result is the localized folder or file label, a space, then the title in quotes.
        description = itemDescription.append(" '").append(title).append("‘").toString();

        return description;
    }

    private String buildConfirmMessage(ListEntry selectedItem, String targetPath, int action) {
        String title = selectedItem.getTitle();
        String fileDescription = describeItem(selectedItem.isDirectory(), title);
        // Codes without a case, such as open or rename, give an empty message.
        String message = "";
        switch (action) {
            case ACTION_UPLOAD:
                // format message for upload
                message = String.format(getString(R.string.dlg_confirm_upload), fileDescription, targetPath);
                break;
            case ACTION_DOWNLOAD:
                // format message for download
                message = String.format(getString(R.string.dlg_confirm_download), fileDescription, targetPath);
                break;
            case ACTION_UNINSTALL:
                // Uninstall shows the bare package title, not the folder/file description.
                message = String.format(getString(R.string.dlg_confirm_uninstall), title);
                break;
            case ACTION_DELETE_LOCAL:
            case ACTION_DELETE_REMOTE:
                // format message for delete
                message = String.format(getString(R.string.dlg_confirm_delete), fileDescription);
                break;
        }
        return message;
    }

    // popup menu item clicked
    private void onMenuItemClick(ListEntry selectedItem, AlertDialog dialogList, AdapterView<?> lst, View view, int pos, long id) {
        // The chosen item's code decides the action; the menu is cancelled after the action
        // starts, so a confirmation dialog opened by it stays on screen.
        performAction(((PopupItem) lst.getItemAtPosition(pos)).getCode(), selectedItem);
        dialogList.cancel();
    }

    /**
     * Tab 0 reloads the local folder, tab 1 the remote folder and tab 2 the package list; other
     * positions do nothing.
     */
    void refreshCurrentTab() {
        switch (getSelectedTab()) {
            case 0:
                loadLocalFolder(localFolder);
                break;
            case 1:
                loadRemoteFolder(remoteFolder);
                break;
            case 2:
                loadInstalledApps();
                break;
        }

    }

    private void handleBack() {
        // opened upload data on Android 11: close
        switch (getSelectedTab()) {
            case 0:
                // On the upload tab, the first back press closes visible upload data before any
                // folder navigation.
                if (activity.findViewById(R.id.layout_fm_upload_data).getVisibility() == View.VISIBLE) {
                    hideUploadData();
                }
                // folder view: back to parent
                else if (uploadParent != null) {
                    // Moves to the parent saved from the last listing; loadLocalFolder then
                    // replaces uploadParent.
                    localFolder = uploadParent.getFile();
                    loadLocalFolder(localFolder);
                } else {
                    // no parent: pass back to the activity
                    if (backCallback.isEnabled()) {
                        // Disabling before dispatching makes the dispatcher skip this callback and
                        // pass the press on, so the call does not come back here.
                        backCallback.setEnabled(false);
                        requireActivity().getOnBackPressedDispatcher().onBackPressed();
                    }
                }
                break;
            case 1:
                // Falls through into case 2 when offline or at the remote root, where
                // downloadParent is null.
                if (DeviceUtils.connected) {
                    // remote folder view: back to parent
                    if (downloadParent != null) {
                        remoteFolder = downloadParent.getFile();
                        loadRemoteFolder(remoteFolder);
                        return;
                    }
                }
            case 2:
                // not connected (or no remote parent): back to upload tab
                selectUploadTab();
                break;
        }
    }

    private void selectUploadTab() {
        TabLayout tabLayout = activity.findViewById(R.id.tab_filemanager);
        // requireNonNull throws if the tab layout has no tab at position 0.
        Objects.requireNonNull(tabLayout.getTabAt(0)).select();
    }

    private void setupSpinners(View view) {
        // spinner for the remote target folder of uploads
        setupRemoteFolderSpinner(view);
        // spinner for the local folder of downloads (Android 10)
        String[] downloadFolderItems = activity.getResources().getStringArray(R.array.local_folder);
        ArrayAdapter<String> downloadFolderAdapter = new ArrayAdapter<>(activity, R.layout.dropdown_small, downloadFolderItems);
        spinnerLocalFolder = view.findViewById(R.id.spinner_fm_local_folder);
        spinnerLocalFolder.setAdapter(downloadFolderAdapter);
        // set downloads folder as default, must match order in array
        spinnerLocalFolder.setSelection(1);
        // spinner for app uninstall method
        String[] packageItems = activity.getResources().getStringArray(R.array.uninstall_methods);
        ArrayAdapter<String> packageAdapter = new ArrayAdapter<>(activity, R.layout.dropdown_small, packageItems);
        spinnerMethod = view.findViewById(R.id.spinner_fm_method);
        // Its selected position is passed to managePackage as the uninstall method.
        spinnerMethod.setAdapter(packageAdapter);
    }

    private void setupListeners() {
        // app uninstall
        uninstallList.setOnItemClickListener((lst, view, pos, id) -> onUninstallItemClick(lst, view, pos, id));
        // download list
        setItemClickListener(downloadList);
    }

    private void setupRefresh(View view) {
        if (!DeviceUtils.isAndroidR) {
            // pull local items to refresh, permission check over list is needed
            final SwipeRefreshLayout uploads = view.findViewById(R.id.swipe_fm_upload);
            // Only on Android 10, since Android 11 has no local list to pull.
            uploads.setOnRefreshListener(() -> onUploadRefresh(uploads));
        }
        // refresh remote items
        final SwipeRefreshLayout downloads = view.findViewById(R.id.swipe_fm_download);
        downloads.setOnRefreshListener(() -> onDownloadRefresh(downloads));
        // refresh package list
        final SwipeRefreshLayout uninstalls = view.findViewById(R.id.swipe_fm_uninstall);
        uninstalls.setOnRefreshListener(() -> onUninstallRefresh(uninstalls));
    }

    private void onUninstallItemClick(AdapterView<?> lst, View view, int pos, long id) {
        // Uninstall always asks first; the accept button calls confirmUninstall with false.
        ListEntry selectedItem = (ListEntry) uninstallList.getItemAtPosition(pos);
        confirmUninstall(selectedItem, Boolean.TRUE);
    }

    private void onUninstallRefresh(SwipeRefreshLayout refresh) {
        loadInstalledApps();
        // The indicator is stopped right after the reload call, not when results arrive.
        refresh.setRefreshing(false);
    }

    private void onDownloadRefresh(SwipeRefreshLayout refresh) {
        loadRemoteFolder(remoteFolder);
        refresh.setRefreshing(false);
    }

    private void onUploadRefresh(SwipeRefreshLayout refresh) {
        loadLocalFolder(localFolder);
        refresh.setRefreshing(false);
    }

    private void confirmUninstall(ListEntry selectedItem, Boolean askConfirmation) {
        if (askConfirmation) {
            // ask user
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            final String message = buildConfirmMessage(selectedItem, "", ACTION_UNINSTALL);
            builder.setTitle(R.string.dlg_title_uninstall)
                    .setMessage(message)
                    .setPositiveButton(R.string.dlg_accept, (dialog, which) -> onConfirmUninstall(selectedItem, dialog, which))
                    .setNegativeButton(getString(R.string.dlg_cancel), null).show();
        } else {
            // no confirm - direct action
            if (selectedItem == null) return;
            // The method spinner's position goes to managePackage; size 0 and UNINSTALL mode route
            // it to FileTransferTask.
            runCommand(AdbCommands.managePackage(selectedItem.getTitle(), spinnerMethod.getSelectedItemPosition()), String.format(getString(R.string.dlg_uninstall), selectedItem.getTitle()), Action.UNINSTALL, 0, "");
        }
    }

    private void onConfirmDeleteRemote(ListEntry selectedItem, DialogInterface dialog, int which) {
        // Accept re-enters with confirmation off to run the removal.
        deleteRemote(selectedItem, Boolean.FALSE);
    }

    private void onConfirmDeleteLocal(ListEntry selectedItem, DialogInterface dialog, int which) {
        deleteLocal(selectedItem, Boolean.FALSE);
    }

    private void onRenameConfirmed(EditText editText, String title, int actionCode, ListEntry selectedItem, DialogInterface dialog1, int whichButton) {
        // Empty input or an unchanged name shows a no-change toast and nothing is renamed.
        String newTitle = editText.getText().toString();
        // make sure, the user entered a name
        if (!TextUtils.isEmpty(newTitle) && !newTitle.equals(title)) {
            switch (actionCode) {
                // local file browsing
                case ACTION_RENAME_FILE:
                    // rename locally
                    renameLocal(selectedItem, newTitle);
                    break;
                // remote file browsing
                case ACTION_RENAME_FOLDER:
                    // rename remotely
                    renameRemote(selectedItem, newTitle);
                    break;
            }
        } else {
            DeviceUtils.showToast(activity, getString(R.string.msg_no_change));
        }
    }

    /**
     * A named handler, so the cancel button closes the dialog without side effects.
     */
    private static void noOp(DialogInterface dialog, int whichButton) {
        // no action, just close the dialog
    }

    private void renameLocal(ListEntry selectedItem, String newTitle) {
        String message;
        boolean success = false;
        File fileItem = new File(selectedItem.getName());
        // The new path keeps the old parent: '/a/b.txt' renamed to 'c.txt' becomes '/a/c.txt'.
        // Without a parent, success stays false.
        String base = fileItem.getParent();
        // rename only if there is a parent folder
        if (base != null) success = fileItem.renameTo(new File(base + "/" + newTitle));
        message = getString(success ? R.string.msg_success : R.string.msg_error);
        DeviceUtils.showToast(activity, message);
        refreshCurrentTab();
    }

    private void renameRemote(ListEntry selectedItem, String newTitle) {
        // Both paths join remoteFolder with a title; the move runs in FileTransferTask in RENAME
        // mode, without a progress dialog.
        String fileItem = remoteFolder + "/" + selectedItem.getTitle();
        String newFilePath = remoteFolder + "/" + newTitle;
        FileTransferTask task = new FileTransferTask(activity);
        task.setFileManagerFragment(this);
        task.setMode(Action.RENAME);
        task.execute(AdbCommands.move(fileItem, newFilePath));
    }

    private void onConfirmUpload(ListEntry selectedItem, DialogInterface dialog, int which) {
        // Called from the confirmation dialog; passing false runs the transfer directly.
        upload(selectedItem, Boolean.FALSE);
    }

    private void onConfirmDownload(ListEntry selectedItem, DialogInterface dialog, int which) {
        download(selectedItem, Boolean.FALSE);
    }

    private void onConfirmUninstall(ListEntry selectedItem, DialogInterface dialog, int which) {
        confirmUninstall(selectedItem, Boolean.FALSE);
    }

    /**
     * Boolean.compareTo orders true after false, so comparing item2 to item1 puts folders first:
     * folder against file gives -1. Ties sort by title ignoring case, so '..' sorts ahead of
     * folder names starting with letters or digits.
     */
    private static int compareEntries(ListEntry item1, ListEntry item2) {
        // folders first, then alphabetical by title
        int result = item2.isDirectory().compareTo(item1.isDirectory());
        if (result == 0) return item1.getTitle().compareToIgnoreCase(item2.getTitle());
        else
            return result;
    }
    //endregion
}
