package com.dropbox.sync.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.util.ArrayList;
import java.util.List;

/**
 * Local replacement for the Dropbox Sync API's folder loader (see README): lists a folder of the
 * linked account in the background, and loads again while started whenever the folder or a child
 * of it changes. A folder that can't be listed gives an empty list.
 */
public class FolderLoader extends AsyncTaskLoader<List<DbxFileInfo>> {

    private final DbxAccountManager mAccountManager;
    private final DbxPath mPath;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private DbxFileSystem mWatchedFileSystem;
    private List<DbxFileInfo> mEntries;

    private final DbxFileSystem.PathListener mPathListener = new DbxFileSystem.PathListener() {
        @Override
        public void onPathChange(DbxFileSystem fileSystem, DbxPath path, Mode mode) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onContentChanged();
                }
            });
        }
    };

    public FolderLoader(Context context, DbxAccountManager accountManager, DbxPath path) {
        super(context);
        mAccountManager = accountManager;
        mPath = path;
    }

    @Override
    public List<DbxFileInfo> loadInBackground() {
        try {
            return DbxFileSystem.forAccount(mAccountManager.getLinkedAccount()).listFolder(mPath);
        } catch (DbxException e) {
            return new ArrayList<DbxFileInfo>();
        }
    }

    @Override
    public void deliverResult(List<DbxFileInfo> entries) {
        mEntries = entries;
        if (isStarted()) {
            super.deliverResult(entries);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mWatchedFileSystem == null) {
            try {
                mWatchedFileSystem = DbxFileSystem.forAccount(mAccountManager.getLinkedAccount());
                mWatchedFileSystem.addPathListener(mPathListener, mPath, DbxFileSystem.PathListener.Mode.PATH_OR_CHILD);
            } catch (DbxException e) {
                mWatchedFileSystem = null;
            }
        }
        if (mEntries != null) {
            deliverResult(mEntries);
        }
        if (takeContentChanged() || mEntries == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (mWatchedFileSystem != null) {
            mWatchedFileSystem.removePathListenerAll(mPathListener);
            mWatchedFileSystem = null;
        }
        mEntries = null;
    }
}
