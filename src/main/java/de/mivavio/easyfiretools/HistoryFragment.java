/*
 * Preference dialog that lists saved devices read from the history file of its HistoryPreference,
 * one per line as "ip;name" or just "ip". A tap records the item and dismisses the dialog, and
 * onDialogClosed then makes it the preference's entry if the history still contains it. A long
 * press asks for confirmation and removes the entry through saveEntry before dismissing.
 * newInstance stores the preference key under ARG_KEY, through which the base class finds the
 * preference that getHistoryPreference casts.
 */
package de.mivavio.easyfiretools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Objects;

public class HistoryFragment extends PreferenceDialogFragmentCompat {

    /**
     * Carries the tapped device from the click handler to onDialogClosed, which resets it.
     */
    private FireTvDevice selectedItem;
    private Boolean itemChosen = false;

    private ArrayList<FireTvDevice> loadHistory() {
        ArrayList<FireTvDevice> list = new ArrayList<>();
        try {
            // Any read error ends loading quietly, and the devices read so far are returned.
            FileReader reader = new FileReader(getHistoryPreference().getHistoryFilePath());
            BufferedReader br = new BufferedReader(reader);

            // A stream that reports not ready, such as an empty file, yields an empty list.
            if (!br.ready()) {
                br.close();
                return list;
            }

            String line;

            while ((line = br.readLine()) != null) {
                FireTvDevice item = new FireTvDevice();
                String[] parts = line.split(";");
                if (parts.length > 1) {
                    item.setIp(parts[0]);
                    item.setName(parts[1]);
                } else {
                    item.setIp(parts[0]);
                }
                list.add(item);
            }

            br.close();
        } catch (Exception ignored) {
        }

        return list;
    }

    private HistoryPreference getHistoryPreference() {
        // Throws ClassCastException if the dialog is attached to any other preference type.
        return (HistoryPreference) this.getPreference();
    }

    private void onHistoryItemClick(ListView listView, AdapterView parent, View view, int position, long id) {
        this.selectedItem = (FireTvDevice) listView.getItemAtPosition(position);
        this.itemChosen = true;
        // Dismissing leads to onDialogClosed, which needs selectedItem and itemChosen to be set
        // first.
        Objects.requireNonNull(getDialog()).dismiss();
    }

    private void removeHistoryEntry(FireTvDevice item, Context c, DialogInterface dialog, int which) {
        // The empty name and the true flag ask the preference to remove the entry for this IP.
        getHistoryPreference().saveEntry(item.getIp(), "", true);
        Toast.makeText(c, c.getString(R.string.msg_removed_from_history), Toast.LENGTH_SHORT).show();
        Objects.requireNonNull(getDialog()).dismiss();
    }

    private boolean onHistoryItemLongClick(ListView listView, AdapterView parent, View view, int position, long id) {
        // The local variable shadows the field, so a long press never changes the pending
        // selection.
        FireTvDevice selectedItem = (FireTvDevice) listView.getItemAtPosition(position);
        final Context c = getContext();

        if (c == null || selectedItem == null) {
            return true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        String message = String.format(c.getString(R.string.dlg_confirm_remove_history), selectedItem.getIp());
        builder.setTitle(R.string.dlg_title_remove_history)
                .setMessage(message)
                .setPositiveButton(R.string.dlg_accept, (dialog, which) -> this.removeHistoryEntry(selectedItem, c, dialog, which))
                .setNegativeButton(R.string.dlg_cancel, null)
                .show();

        // Returning true consumes the long press, so the normal click handler does not also fire.
        return true;
    }

    public static HistoryFragment newInstance(Preference preference) {
        HistoryFragment result = new HistoryFragment();

        Bundle state = new Bundle(1);
        state.putString(ARG_KEY, preference.getKey());
        result.setArguments(state);

        return result;
    }

    @Override
    protected View onCreateDialogView(Context context) {

        ArrayList<FireTvDevice> deviceList = loadHistory();
        FireTvAdapter adapter = new FireTvAdapter(getContext(), R.layout.listview_firetv_device, deviceList);

        ListView listview = new ListView(getContext());
        listview.setAdapter(adapter);

        listview.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> this.onHistoryItemClick(listview, parent, view, position, id)
        );

        listview.setOnItemLongClickListener(
                (AdapterView<?> parent, View view, int position, long id) -> this.onHistoryItemLongClick(listview, parent, view, position, id)
        );

        return listview;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Applied only after a tap, and only if the entry still exists in the history.
        if (this.itemChosen && getHistoryPreference().hasEntry(this.selectedItem)) {
            getHistoryPreference().setEntry(this.selectedItem);
        }

        this.selectedItem = null;
        this.itemChosen = false;
    }
}
