/*
 * Holds the title, drawable resource id and integer code for one popup row; the code stays -1
 * until setCode is called.
 */
package de.mivavio.easyfiretools;

class PopupItem {
    private String title;
    private int iconId;
    private int code = -1;

    public int getCode() {
        return code;
    }

    int getIconId() {
        return iconId;
    }

    public String getTitle() {
        return title;
    }

    public void setCode(int code) {
        this.code = code;
    }

    void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
