package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Local replacement for the Dropbox Sync API (see README). The account's files are kept for real
 * in the folder "dropbox" of the app's files dir, which plays the server and the local cache at
 * once, so a sync has nothing left to do. Listeners are told on the thread that made the change.
 */
public class DbxFileSystem {

    private final File mRoot;
    private final List<DbxFile> mOpenFiles = new ArrayList<DbxFile>();
    /** Counts the writes to each path, so an open file can tell that it changed. */
    private final Map<DbxPath, Integer> mVersions = new HashMap<DbxPath, Integer>();
    private final List<Watch> mWatches = new CopyOnWriteArrayList<Watch>();
    private final List<SyncStatusListener> mSyncStatusListeners = new CopyOnWriteArrayList<SyncStatusListener>();
    private int mDownloads;
    private int mUploads;

    private DbxFileSystem(File root) {
        mRoot = root;
        mRoot.mkdirs();
    }

    /** The account's file system, the same one for every caller. */
    public static DbxFileSystem forAccount(DbxAccount account) throws DbxException {
        if (account == null || !account.mManager.hasLinkedAccount()) {
            throw new DbxException.Unauthorized("No linked account");
        }
        synchronized (account) {
            if (account.mFileSystem == null) {
                account.mFileSystem = new DbxFileSystem(new File(account.mManager.mContext.getFilesDir(), "dropbox"));
            }
            return account.mFileSystem;
        }
    }

    /** The folder's entries, sorted by name. */
    public synchronized List<DbxFileInfo> listFolder(DbxPath path) throws DbxException {
        final File[] children = file(path).listFiles();
        if (children == null) {
            throw new DbxException.NotFound("No folder " + path);
        }
        Arrays.sort(children);
        final List<DbxFileInfo> infos = new ArrayList<DbxFileInfo>();
        for (File child : children) {
            infos.add(new DbxFileInfo(new DbxPath(path, child.getName()), child.isDirectory()));
        }
        return infos;
    }

    public synchronized boolean exists(DbxPath path) throws DbxException {
        return file(path).exists();
    }

    public synchronized void createFolder(DbxPath path) throws DbxException {
        setBusy(true, 1);
        try {
            if (!file(path).mkdirs()) {
                throw new DbxException("Can't create folder " + path);
            }
        } finally {
            setBusy(true, -1);
        }
        changed(path, null);
    }

    /** Deletes a file, or a folder with its contents. */
    public synchronized void delete(DbxPath path) throws DbxException {
        final File file = existing(path);
        setBusy(true, 1);
        try {
            deleteTree(file);
        } finally {
            setBusy(true, -1);
        }
        changed(path, null);
    }

    /** Moves a file or a folder; open files below it follow. */
    public synchronized void move(DbxPath from, DbxPath to) throws DbxException {
        final File source = existing(from);
        final File target = file(to);
        if (target.exists()) {
            throw new DbxException("Already exists: " + to);
        }
        setBusy(true, 1);
        try {
            target.getParentFile().mkdirs();
            if (!source.renameTo(target)) {
                throw new DbxException("Can't move " + from + " to " + to);
            }
        } finally {
            setBusy(true, -1);
        }
        changed(from, to);
    }

    public synchronized DbxFile open(DbxPath path) throws DbxException {
        setBusy(false, 1);
        try {
            if (!file(path).isFile()) {
                throw new DbxException.NotFound("No file " + path);
            }
            for (DbxFile open : mOpenFiles) {
                if (open.mPath.equals(path)) {
                    throw new DbxException.AlreadyOpen("Already open: " + path);
                }
            }
            final DbxFile file = new DbxFile(this, path);
            file.mSeenVersion = version(path);
            mOpenFiles.add(file);
            return file;
        } finally {
            setBusy(false, -1);
        }
    }

    /** Creates a new empty file and opens it. */
    public synchronized DbxFile create(DbxPath path) throws DbxException {
        final File file = file(path);
        setBusy(true, 1);
        try {
            file.getParentFile().mkdirs();
            if (!file.createNewFile()) {
                throw new DbxException("Already exists: " + path);
            }
        } catch (IOException e) {
            throw new DbxException("Can't create " + path + ": " + e.getMessage());
        } finally {
            setBusy(true, -1);
        }
        changed(path, null);
        return open(path);
    }

    /** Everything written is stored at once, so this only waits for a change under way. */
    public synchronized void syncNowAndWait() throws DbxException {
    }

    /**
     * This status is busy only while one of this store's own calls is counting; in the Sync API it
     * also covers transfers with the server, which never happen here.
     */
    public synchronized DbxSyncStatus getSyncStatus() throws DbxException {
        return new DbxSyncStatus(mDownloads > 0, mUploads > 0);
    }

    public void addSyncStatusListener(SyncStatusListener listener) {
        mSyncStatusListeners.add(listener);
    }

    public void removeSyncStatusListener(SyncStatusListener listener) {
        mSyncStatusListeners.remove(listener);
    }

    public void addPathListener(PathListener listener, DbxPath path, PathListener.Mode mode) {
        mWatches.add(new Watch(listener, path, mode));
    }

    public void removePathListenerAll(PathListener listener) {
        for (Watch watch : mWatches) {
            if (watch.listener == listener) {
                mWatches.remove(watch);
            }
        }
    }

    synchronized String read(DbxFile dbxFile) throws IOException {
        setBusy(false, 1);
        try {
            final String contents = new String(Files.readAllBytes(file(dbxFile.mPath).toPath()), StandardCharsets.UTF_8);
            dbxFile.mSeenVersion = version(dbxFile.mPath);
            return contents;
        } finally {
            setBusy(false, -1);
        }
    }

    synchronized void write(DbxFile dbxFile, String contents) throws IOException {
        setBusy(true, 1);
        try {
            // The disk file is written at once and is final; in the Sync API, writeString stores
            // the file locally and uploads it in the background.
            Files.write(file(dbxFile.mPath).toPath(), contents.getBytes(StandardCharsets.UTF_8));
            mVersions.put(dbxFile.mPath, version(dbxFile.mPath) + 1);
            dbxFile.mSeenVersion = version(dbxFile.mPath);
        } finally {
            setBusy(true, -1);
        }
        changed(dbxFile.mPath, null);
    }

    synchronized boolean update(DbxFile dbxFile) {
        final boolean changed = dbxFile.mSeenVersion != version(dbxFile.mPath);
        dbxFile.mSeenVersion = version(dbxFile.mPath);
        return changed;
    }

    synchronized void close(DbxFile dbxFile) {
        mOpenFiles.remove(dbxFile);
    }

    private int version(DbxPath path) {
        final Integer version = mVersions.get(path);
        return version == null ? 0 : version;
    }

    private File file(DbxPath path) {
        return new File(mRoot, path.toString());
    }

    private File existing(DbxPath path) throws DbxException.NotFound {
        final File file = file(path);
        if (!file.exists()) {
            throw new DbxException.NotFound("Not found: " + path);
        }
        return file;
    }

    private static void deleteTree(File file) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private void setBusy(boolean upload, int change) {
        if (upload) {
            mUploads += change;
        } else {
            mDownloads += change;
        }
        for (SyncStatusListener listener : mSyncStatusListeners) {
            listener.onSyncStatusChange(this);
        }
    }

    /**
     * Tells the open files at or below the changed path (moving them along to the new path, when
     * there is one), then the path listeners that watch either path.
     */
    private void changed(DbxPath path, DbxPath movedTo) {
        for (DbxFile file : new ArrayList<DbxFile>(mOpenFiles)) {
            if (file.mPath.isUnder(path)) {
                if (movedTo != null) {
                    file.mPath = new DbxPath(movedTo + file.mPath.toString().substring(path.toString().length()));
                }
                file.changed();
            }
        }
        for (Watch watch : mWatches) {
            if (watch.isToldOf(path) || (movedTo != null && watch.isToldOf(movedTo))) {
                watch.listener.onPathChange(this, watch.path, watch.mode);
            }
        }
    }

    public interface SyncStatusListener {
        void onSyncStatusChange(DbxFileSystem fileSystem);
    }

    public interface PathListener {
        void onPathChange(DbxFileSystem fileSystem, DbxPath registeredPath, Mode registeredMode);

        enum Mode { PATH_ONLY, PATH_OR_CHILD, PATH_OR_DESCENDANT }
    }

    private static class Watch {
        final PathListener listener;
        final DbxPath path;
        final PathListener.Mode mode;

        Watch(PathListener listener, DbxPath path, PathListener.Mode mode) {
            this.listener = listener;
            this.path = path;
            this.mode = mode;
        }

        /** A change at the watched path or above it always counts; below it, by the mode. */
        boolean isToldOf(DbxPath changed) {
            return path.isUnder(changed)
                    || (mode == PathListener.Mode.PATH_OR_CHILD && changed.getParent().equals(path))
                    || (mode == PathListener.Mode.PATH_OR_DESCENDANT && changed.isUnder(path));
        }
    }
}
