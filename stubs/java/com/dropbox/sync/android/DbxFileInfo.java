package com.dropbox.sync.android;

/**
 * Local replacement for the Dropbox Sync API (see README): an entry of a folder.
 */
public class DbxFileInfo {

    /**
     * Only the path and isFolder: the Sync API's DbxFileInfo also carries size and modified time.
     */
    public final DbxPath path;
    public final boolean isFolder;

    DbxFileInfo(DbxPath path, boolean isFolder) {
        this.path = path;
        this.isFolder = isFolder;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DbxFileInfo && ((DbxFileInfo) o).path.equals(path)
                && ((DbxFileInfo) o).isFolder == isFolder;
    }

    @Override
    public int hashCode() {
        return path.hashCode() * 2 + (isFolder ? 1 : 0);
    }
}
