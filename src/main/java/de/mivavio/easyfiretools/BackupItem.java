package de.mivavio.easyfiretools;

/**
 * One backup folder of the media center's data, as the backup list shows it.
 */
class BackupItem {

    /**
     * path is the absolute folder path, name the URL-decoded display name, fileName the raw folder
     * name, size formatted text.
     */
    private String path;
    private String name;
    private String fileName;
    private String size;

    String getPath() {
        return path;
    }

    String getName() {
        return name;
    }

    String getFileName() {
        return fileName;
    }

    String getSize() {
        return size;
    }

    void setPath(String path) {
        this.path = path;
    }

    void setName(String name) {
        this.name = name;
    }

    void setFileName(String fileName) {
        this.fileName = fileName;
    }

    void setSize(String size) {
        this.size = size;
    }
}
