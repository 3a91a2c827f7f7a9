/*
 * Shows a device history, kept in a private text file of "name;value" lines, as a list dialog and
 * persists the name of the tapped entry as this preference's string. A tap stores the entry and
 * closes the dialog, and onDialogClosed then persists it and clears the selection. A long press
 * asks for confirmation, then saveEntry removes the line. saveEntry writes back the text that
 * rebuildHistory builds. loadHistory fills the list and findEntry looks up a single name.
 */
package de.mivavio.easyfiretools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;

public class FireTvHistoryPreference extends DialogPreference {

    HistoryEntry selectedEntry;
    /**
     * Set only by a row tap, so closing the dialog any other way persists nothing.
     */
    private Boolean selected = false;

	public FireTvHistoryPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
        // No positive button is shown; the choice is made by tapping a row.
        setPositiveButtonText(null);
	}

    /**
     * Builds new file text rather than editing in place. With file "A;1\nB;2", name B and value 3
     * it gives "A;1\nB;3\n". Name C gives "C;3\nA;1\nB;2\n", with the new line first. Remove with
     * B gives "A;1\n".
     */
    private String rebuildHistory(String name, String value, Boolean remove) {
        FileReader fr;
        StringBuilder sb = new StringBuilder();
        Boolean changed = false;
        try {
            fr = new FileReader(getContext().getFilesDir()+"/firetv_history.txt");
            BufferedReader br = new BufferedReader(fr);
            String in;
            int counter = 0;
            // Only the first 9 other lines are kept. Every line is read, so the name is found
            // wherever it stands.
            while ((in = br.readLine())!=null) {
                String[] parts = in.split(";");
                if(parts[0].equals(name)) {
                    changed = true;
                    if(remove)
                        continue;
                    sb.append(name).append(";").append(value).append("\n");
                    // Neither the updated nor a removed line uses up one of the 9 slots.
                    continue;
                }
                if(++counter > 9)
                    continue;
                // split drops trailing empty strings, so "X;" and "X" both have one part and are
                // written back as "X;".
                if(parts.length <= 1) {
                    sb.append(parts[0]).append(";\n");
                    continue;
                }
                sb.append(parts[0]).append(";").append(parts[1]).append("\n");
            }
            br.close();
        }
        catch(Exception e) {
        }

        // A missing or unreadable file is ignored, so sb holds only what was read, and a new name
        // becomes the only line of an empty history.
        if(!changed && !remove) {
            sb.insert(0, name+";"+value+"\n");
        }

        return sb.toString();
    }

	private ArrayList<HistoryEntry> loadHistory() {
		FileReader input;
        ArrayList<HistoryEntry> entries = new ArrayList<>();
		try {
			input = new FileReader(getContext().getFilesDir()+"/firetv_history.txt");
			BufferedReader reader = new BufferedReader(input);
			String inData;
			// If ready() reports no input, the list stays empty.
			if(reader.ready()) {
				while ((inData = reader.readLine())!= null) {
					HistoryEntry entry = new HistoryEntry();
					String[] parts = inData.split(";");
					if(parts.length > 1) {
						entry.setName(parts[0]);
						entry.setValue(parts[1]);
					}
					else {
						entry.setName(parts[0]);
					}
					entries.add(entry);
				}
			}
			reader.close();
		} 
		catch (Exception e) {
		}
		return entries;
	}

    /**
     * Always returns a new entry, so a name that is not found yields an entry with unset fields
     * rather than null. Only the first matching line is used.
     */
    HistoryEntry findEntry(String name) {
        FileReader inputStream;
        HistoryEntry foundEntry = new HistoryEntry();
        try {
            inputStream = new FileReader(getContext().getFilesDir()+"/firetv_history.txt");
            BufferedReader reader = new BufferedReader(inputStream);
            String inData;
            while((inData = reader.readLine())!=null) {
                String[] parts = inData.split(";");
                if(parts[0].equals(name)) {
                    foundEntry.setName(parts[0]);
                    if(parts.length > 1)
                        foundEntry.setValue(parts[1]);
                    break;
                }
            }
            reader.close();
        }
        catch(Exception e) {
        }

        return foundEntry;
	}

	void saveEntry(String name, String value, Boolean remove) {
		FileOutputStream outStream;
        String sValue = "";
        if(value != null) {
            // ';' separates name from value in the file, so it cannot appear in a stored value.
            sValue = value.replace(';', ',');
        }
        String history = rebuildHistory(name, sValue, remove);
		try {
			// MODE_PRIVATE replaces the whole file in getFilesDir(), the same path the readers
			// open.
			outStream = getContext().openFileOutput("firetv_history.txt", Context.MODE_PRIVATE);
			outStream.write(history.getBytes());
			outStream.close();
		} 
		catch (Exception e) {
		}
	}

	@Override
	protected View onCreateDialogView() {
		// Reread each time the dialog view is created, so added or removed entries show up.
		ArrayList<HistoryEntry> entries = loadHistory();//Load entries
		final HistoryAdapter adapter = new HistoryAdapter(getContext(), R.layout.listview_firetv_device, entries);
		final ListView listView = new ListView(getContext());

		listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedEntry = (HistoryEntry)listView.getItemAtPosition(position);
                selected = true;
                // Dismissing leads to onDialogClosed, which persists the chosen name.
                getDialog().dismiss();
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final HistoryEntry itemAtPosition = (HistoryEntry)listView.getItemAtPosition(position);
                final Context context = FireTvHistoryPreference.this.getContext();
                if(context != null && itemAtPosition != null) {
                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
                    String message = String.format(context.getString(R.string.dlg_confirm_remove_history), itemAtPosition.getName());
                    dlgBuilder.setTitle(R.string.dlg_title_remove_history).setMessage(message).setPositiveButton(R.string.dlg_accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The value is ignored when removing. The history dialog is then
                            // closed with selected still false, so nothing is persisted.
                            saveEntry(itemAtPosition.getName(), "", true);
                            Toast.makeText(context, context.getString(R.string.msg_removed_from_history), Toast.LENGTH_SHORT).show();
                            getDialog().dismiss();
                        }
                    }).setNegativeButton(R.string.dlg_cancel, null).show();
                }
                // Returning true consumes the long press so no item click follows it.
                return true;
            }
        });

		return listView;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
        if(selected)
        {
            // The name is stored, not the value; a null entry stores an empty string.
            persistString(selectedEntry != null?selectedEntry.getName() : "");
        }
        // Reset so the next opening starts without a pending selection.
        selectedEntry = null;
        selected = false;
	}

}
