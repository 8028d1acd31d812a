package com.dropbox.sync.android;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Local replacement for the Dropbox Sync API (see README): an open file of the store. It follows
 * its file when that is moved, and tells its listeners when the file is written, moved or deleted.
 */
public class DbxFile {

    private final DbxFileSystem mFileSystem;
    private final List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();
    DbxPath mPath;
    /** The file's version when this DbxFile last read, wrote or updated it. */
    int mSeenVersion;

    DbxFile(DbxFileSystem fileSystem, DbxPath path) {
        mFileSystem = fileSystem;
        mPath = path;
    }

    public DbxFileInfo getInfo() throws DbxException {
        return new DbxFileInfo(mPath, false);
    }

    public String readString() throws IOException {
        return mFileSystem.read(this);
    }

    public void writeString(String contents) throws IOException {
        mFileSystem.write(this, contents);
    }

    /** Whether the stored file changed since this DbxFile last read or wrote it. */
    public boolean update() throws DbxException {
        return mFileSystem.update(this);
    }

    public void close() {
        mFileSystem.close(this);
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    void changed() {
        for (Listener listener : mListeners) {
            listener.onFileChange(this);
        }
    }

    public interface Listener {
        void onFileChange(DbxFile file);
    }
}
