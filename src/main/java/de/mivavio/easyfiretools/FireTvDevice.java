/*
 * Holds a Fire TV device's name and IP; both start as empty strings rather than null.
 */
package de.mivavio.easyfiretools;

class FireTvDevice {
    private String name = "";
    private String ip = "";

    String getIp() {
        return ip;
    }

    String getName() {
        return name;
    }

    void setIp(String ip) {
        this.ip = ip;
    }

    void setName(String name) {
        this.name = name;
    }

}
