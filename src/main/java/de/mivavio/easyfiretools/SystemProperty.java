/*
 * Holds one key and value pair for display, with the key doubling as the shown title; both read as
 * "" until a setter stores something.
 */
package de.mivavio.easyfiretools;

/**
 * One device property as the system info page shows it: its readable key as title, and its value.
 */
class SystemProperty {
    private String key = "";
    private String value = "";

    String getTitle() {
        return key;
    }

    String getValue() {
        return value;
    }

    void setKey(String key) {
        this.key = key;
    }

    void setValue(String value) {
        this.value = value;
    }
}
