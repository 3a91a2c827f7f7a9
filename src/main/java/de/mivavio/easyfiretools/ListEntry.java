/*
 * Mutable holder for one list row: display text, an icon, and the file, folder, directory flag and
 * size that go with it. The adapters read only the icon, title, subtext and size text.
 */
package de.mivavio.easyfiretools;

import android.graphics.drawable.Drawable;

import java.io.File;

class ListEntry {
    private String title;
    /**
     * When this is left null, ListEntryAdapter hides the subtext view.
     */
    private String subtext;
    private String name;
    /**
     * When this is left null, ListEntryAdapter hides the size view. It is set apart from the
     * numeric fileSize.
     */
    private String sizeText = null;
    private Drawable icon;
    private boolean directory = false;
    private File file = null;
    private File folder = null;
    private long fileSize;

    long getSize() {
        return fileSize;
    }

    void setSize(final long fileSize) {
        this.fileSize = fileSize;
    }

    String getSizeText() {
        return sizeText;
    }

    void setSizeText(final String sizeText) {
        this.sizeText = sizeText;
    }

    Drawable getIcon() {
        return icon;
    }

    void setIcon(final Drawable icon) {
        this.icon = icon;
    }

    /**
     * Autoboxed from the primitive field, so it is never null.
     */
    Boolean isDirectory() {
        return directory;
    }

    void setDirectory(final boolean directory) {
        this.directory = directory;
    }

    File getFile() {
        return file;
    }

    void setFile(final File file) {
        this.file = file;
    }

    String getName() {
        return name;
    }

    void setName(final String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    String getSubtext() {
        return subtext;
    }

    void setSubtext(final String subtext) {
        this.subtext = subtext;
    }

    File getFolder() {
        return folder;
    }

    void setFolder(final File folder) {
        this.folder = folder;
    }
}
