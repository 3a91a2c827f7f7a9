/*
 * Shows the connected device's system properties in expandable sections. loadSystemInfo starts a
 * CommandTask with AdbCommands.listProperties when a device is connected. showProperties takes the
 * raw property lines and groups them into sections by key prefix, with each section titled by a
 * localized string. It turns keys and values into readable text through buildProperty and installs
 * a SystemInfoAdapter. Data is reloaded on resume, on swipe-to-refresh, and from updateVisibility
 * when the list is still empty.
 */
package de.mivavio.easyfiretools;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A fragment showing some system information
 *
 */
public class SystemInfoFragment extends Fragment {

    private Activity activity;
    private ExpandableListView propertyList;
    private SwipeRefreshLayout refreshLayout;

    /**
     * The refresh indicator is stopped at once in both branches because the load finishes
     * asynchronously.
     */
    private void onRefreshRequested() {
        if (!DeviceUtils.connected) {
            DeviceUtils.showToast(activity, getString(R.string.msg_not_connected));
        } else {
            loadSystemInfo();
            DeviceUtils.showToast(activity, getString(R.string.msg_view_refreshed));
        }

        refreshLayout.setRefreshing(false);
    }

    static SystemInfoFragment newInstance() {
        return new SystemInfoFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_systeminfo, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!DeviceUtils.connected) {
            DeviceUtils.showToast(activity, getString(R.string.msg_not_connected));
        } else {
            loadSystemInfo();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = view.findViewById(R.id.swipe_systeminfo);
        refreshLayout.setOnRefreshListener(() -> onRefreshRequested());
        propertyList = view.findViewById(R.id.elst_sysinfo);
    }

    /**
     * Returns early while the fragment has no activity. Once connected, it fetches data only if
     * the list is still empty, so reconnecting fills an empty view without repeating a load that
     * already has results.
     */
    void updateVisibility() {
        if (getActivity() == null) {
            return;
        }
        if (DeviceUtils.connected) {
            if (propertyList.getCount() == 0) {
                loadSystemInfo();
            }
            propertyList.setVisibility(View.VISIBLE);
        } else {
            propertyList.setVisibility(View.GONE);
        }
    }

    public void showProperties(List<String> properties) {
        List<String> headers = new ArrayList<>();
        HashMap<String, List<SystemProperty>> children = new HashMap<>();

        if (properties != null && !properties.isEmpty()) {
            // Each template is a localized section title and the key prefix that belongs to it.
            // They are sorted by that title, so the order of sections follows the current
            // language.
            List<String[]> templates = new ArrayList<>();
            templates.add(new String[]{getString(R.string.sys_bluetooth), "bluetooth."});
            templates.add(new String[]{getString(R.string.sys_dalvik_vm), "dalvik.vm."});
            templates.add(new String[]{getString(R.string.sys_debug), "debug."});
            templates.add(new String[]{getString(R.string.sys_dhcp), "dhcp."});
            templates.add(new String[]{getString(R.string.sys_services), "init.svc."});
            templates.add(new String[]{getString(R.string.sys_media_stagefright), "media.stagefright."});
            templates.add(new String[]{getString(R.string.sys_net), "net."});
            templates.add(new String[]{getString(R.string.sys_boot), "ro.boot."});
            templates.add(new String[]{getString(R.string.sys_build), "ro.build."});
            templates.add(new String[]{getString(R.string.sys_config), "ro.config."});
            templates.add(new String[]{getString(R.string.sys_hwui), "ro.hwui."});
            templates.add(new String[]{getString(R.string.sys_product), "ro.product."});
            templates.add(new String[]{getString(R.string.sys_system), "sys."});
            templates.add(new String[]{getString(R.string.sys_wlan_driver), "wlan.driver."});

            Collections.sort(templates, (a, b) -> compareByTitle(a, b));

            int counter = 0;

            for (String[] template : templates) {
                String title = template[0];
                String prefix = template[1];
                List<SystemProperty> values = new ArrayList<>();

                for (String prop : properties) {
                    // Lines have the form "[ro.build.version.sdk]: [25]". Splitting on ": " and
                    // stripping the brackets gives the key "ro.build.version.sdk" and the value
                    // "25". Putting "[" before the prefix means it can only match at the start of
                    // a key.
                    if (prop.startsWith("[" + prefix)) {
                        String[] pairs = prop.split(": ");
                        String key = pairs[0].replace("[", "").replace("]", "");
                        String value = pairs[1].replace("[", "").replace("]", "");
                        SystemProperty child = buildProperty(key, value, prefix);
                        if (child != null) {
                            values.add(child);
                        }
                    }
                }

                // counter always equals the index of the title just added, so children is keyed by
                // that title. Sections where no property survives buildProperty get neither a
                // header nor an entry.
                if (!values.isEmpty()) {
                    headers.add(title);
                    children.put(headers.get(counter), values);
                    counter++;
                }
            }

            propertyList.setAdapter(new SystemInfoAdapter(activity, headers, children));
            // Visibility follows the connection state at the moment the results arrive, not when
            // the load was started.
            propertyList.setVisibility(DeviceUtils.connected ? View.VISIBLE : View.GONE);
        } else {
            DeviceUtils.showToast(activity, getString(R.string.msg_property_error));
        }
    }

    /**
     * Uses case-sensitive compareTo, unlike the case-insensitive sorting of the app and backup
     * lists.
     */
    private static int compareByTitle(String[] a, String[] b) {
        String x = a[0];
        String y = b[0];

        return x.compareTo(y);
    }

    private SystemProperty buildProperty(String key, String value, String prefix) {
        // these properties are not shown
        if (key.contains("tcp.buffersize") || key.contains("sys.usb.")) return null;
        // Example for prefix "ro.build.": "ro.build.version.sdk" becomes "version sdk", then
        // "Version sdk" below. Every occurrence of the prefix is removed.
        String detailKey = key.replace(prefix, "").replace(".", " ").replace("_", " ");

        SystemProperty newProperty = new SystemProperty();

        // Only exact values are translated. "0" and "no" share sys_no, "1" and "yes" share
        // sys_yes, while "false" and "true" keep their own strings. Any other value, such as "25",
        // is shown unchanged.
        switch (value) {
            case "false":
                value = getString(R.string.sys_false);
                break;
            case "0":
            case "no":
                value = getString(R.string.sys_no);
                break;
            case "true":
                value = getString(R.string.sys_true);
                break;
            case "1":
            case "yes":
                value = getString(R.string.sys_yes);
                break;
            case "running":
                value = getString(R.string.sys_running);
                break;
            case "stopped":
                value = getString(R.string.sys_stopped);
                break;
            case "unknown":
                value = getString(R.string.sys_unknown);
                break;
        }

        StringBuilder detailKeyBuilder = new StringBuilder(detailKey);
        // Only the first character is upper-cased; the rest of the key keeps its case.
        detailKeyBuilder.setCharAt(0, Character.toUpperCase(detailKeyBuilder.charAt(0)));

        newProperty.setKey(detailKeyBuilder.toString());
        newProperty.setValue(value);

        return newProperty;
    }

    /**
     * Does nothing while disconnected. Otherwise a new CommandTask, bound to this fragment, runs
     * the property-listing command.
     */
    private void loadSystemInfo() {
        if (!DeviceUtils.connected) {
            return;
        }

        CommandTask task = new CommandTask(this);
        task.execute(AdbCommands.listProperties());
    }
}
