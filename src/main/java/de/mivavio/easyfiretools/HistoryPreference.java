package de.mivavio.easyfiretools;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;

/**
 * Custom preference class to store and load a list of Fire TV devices
 * which have been connected in the past
 */
public class HistoryPreference extends DialogPreference {
    /**
     * One "ip;description" line per device, newest first.
     */
    private final String historyFileName = "firetv_history.txt";
    private FireTvDevice currentEntry;
    public HistoryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(null);
    }

    // Merges a two column text document. Lines in the file are replaced,
    // with the new values. If no entry can be found, the key will be
    // inserted as new line at first position.
    // Description can be cleared.
    // To remove an entry set the remove parameter to true.
    private String buildUpdatedHistory(String key, String description, Boolean remove) {
        StringBuilder result = new StringBuilder();
        String line;
        Boolean added = false;
        try {
            // A missing or unreadable file lands in the catch, so the result starts empty and only
            // the new entry is written.
            FileReader fileReader = new FileReader(getContext().getFilesDir() + "/" + historyFileName);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String[] lineParts;
            int linesCount = 0;
            // Limit to last ten entries: the key's own line, replaced or removed, takes none of the
            // nine places of the others. Every line is read, so the key is found wherever it stands.
            while ((line = bufferedReader.readLine()) != null) {
                lineParts = line.split(";");
                // When key can be found, replace existing lines
                if (lineParts[0].equals(key)) {
                    if (!remove) {
                        result.append(key);
                        result.append(";");
                        result.append(description);
                        result.append("\n");
                        added = true;
                    }
                } else if (linesCount++ < 9) {
                    // "a;" splits to just ["a"] because split drops trailing empty strings, so it
                    // is written back as "a;". Any column past the second is dropped.
                    if (lineParts.length <= 1) {
                        // No description exists, so add empty value
                        result.append(lineParts[0]);
                        result.append(";");
                        result.append("\n");
                    } else {
                        result.append(lineParts[0]);
                        result.append(";");
                        result.append(lineParts[1]);
                        result.append("\n");
                    }
                }
            }
            bufferedReader.close();
        } catch (Exception ignored) {
        }
        if ((!added) && (!remove)) {
            // If there was no entry found an no intention to remove one,
            // then add a new entry
            result.insert(0, key + ";" + description + "\n");
        }
        return result.toString();
    }
    public String getHistoryFilePath() {
        return getContext().getFilesDir() + "/" + historyFileName;
    }

    /**
     * Returns a device with no IP set when the address isn't found or the file can't be read. It
     * never returns null, so callers check the IP.
     */
    FireTvDevice readEntry(String ip) {
        FireTvDevice device = new FireTvDevice();
        String line;
        try {
            FileReader fileReader = new FileReader(getHistoryFilePath());
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String lineParts[];
            while ((line = bufferedReader.readLine()) != null) {
                lineParts = line.split(";");
                if (!lineParts[0].equals(ip)) continue;
                device.setIp(lineParts[0]);
                if (lineParts.length > 1) {
                    device.setName(lineParts[1]);
                }
                break;
            }
            bufferedReader.close();
        } catch (Exception ignored) {
        }
        return device;
    }

    /**
     * True while the history file still holds the device's address.
     */
    boolean hasEntry(FireTvDevice device) {
        return device != null && !readEntry(device.getIp()).getIp().isEmpty();
    }

    public FireTvDevice getEntry() {
        return currentEntry;
    }

    public void setEntry(FireTvDevice entry) {
        currentEntry = entry;
        persistString(entry != null ? entry.getIp() : "");
    }

    // Store or update the entry for the key in the history file.
    // Semicolons in the description are replaced, as they separate the columns.
    // Set remove to true to delete the entry.
    void saveEntry(String key, String description, Boolean remove) {
        // Normalising here keeps every stored line at exactly two columns.
        if (description == null)
            description = "";
        else
            description = description.replace(';', ',');
        // The merged text is built before the output is opened, because MODE_PRIVATE replaces the
        // whole file on open.
        String updatedText = buildUpdatedHistory(key, description, remove);
        try {
            FileOutputStream fos = getContext().openFileOutput(historyFileName, Context.MODE_PRIVATE);
            fos.write(updatedText.getBytes());
            fos.close();
        } catch (Exception ignored) {
        }
    }
}
