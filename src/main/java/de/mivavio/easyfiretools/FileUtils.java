/*
 * Static helpers for local files and app data: copying a raw resource to disk, deleting files,
 * loading an app icon only when the heap allows, and reading a content URI's display name.
 * Failures mostly surface as a false or null return, or as no effect, rather than as exceptions.
 */
package de.mivavio.easyfiretools;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

class FileUtils {
    /**
     * Returns true only after the whole stream is copied, and false if the directory cannot be
     * created or any step throws; an existing file of that name is overwritten.
     */
    static Boolean copyRawResource(Integer resource, File path, String filename, Context context) {
        InputStream in = null;
        OutputStream out = null;
        byte[] buff = new byte[1024];
        int read;

        try {
            File newFile = new File(path, filename);

            // A path that exists as a regular file also goes to mkdirs, which then fails and
            // returns false.
            if (!path.exists() || !path.isDirectory()) {
                if (!path.mkdirs()) {
                    return false;
                }
            }

            out = new FileOutputStream(newFile);
            in = context.getResources().openRawResource(resource);
            while ((read = in.read(buff)) != -1) {
                out.write(buff, 0, read);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    static void clearDirectory(File path) {
        // Deletes only direct children, and File.delete leaves non-empty subdirectories in place;
        // a path that cannot be listed makes requireNonNull throw.
        for (File file : Objects.requireNonNull(path.listFiles())) {
            try {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            } catch (Exception ignored) {
            }
        }
    }

    static void deleteFile(String name) {
        if (name != null && !TextUtils.isEmpty(name)) {
            File file = new File(name);
            if (file.exists()) {
                try {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                } catch (Exception ignored) {
                }
            }
        }
    }


    static Drawable loadAppIcon(PackageManager pm, ApplicationInfo app) {
        Drawable icon = null;

        // Only load the icon while more than a sixteenth of the heap is still free.
        Runtime rt = Runtime.getRuntime();

        try {
            long usedMb = (rt.totalMemory() - rt.freeMemory()) / 1048576;
            long maxMb = rt.maxMemory() / 1048576;
            // Headroom is max minus used: with a 256 MB max and 200 MB used, 56 > 16 and the icon
            // loads; at 250 MB used, 6 is not > 16 and null is returned.
            if (maxMb - usedMb > maxMb / 16) {
                icon = app.loadIcon(pm);
            }
        } catch (Exception e) {
            // If the memory check itself throws, the icon is loaded without it.
            try {
                icon = app.loadIcon(pm);
            } catch (Exception ignored) {
            }
        }

        return icon;
    }

    static String getDisplayName(Uri uri, ContentResolver contentResolver) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, null, null, null, null);
        } catch (Exception ignored) {
        }
        // Returns null when the query throws, yields no cursor, no row or no name column; otherwise
        // it returns the name from the first row.
        if (cursor == null) {
            return null;
        }
        try {
            int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            // getColumnIndex gives -1 when the column is absent, which the >= 0 test maps to null;
            // the finally closes the cursor on every path once it exists.
            return (columnIndex >= 0 && cursor.moveToFirst()) ? cursor.getString(columnIndex) : null;
        } finally {
            cursor.close();
        }
    }
}
