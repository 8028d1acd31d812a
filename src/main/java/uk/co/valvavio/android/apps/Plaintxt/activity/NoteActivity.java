/*
 * Runs the main screen, which shows a Dropbox note list and a note editor in a sliding pane, and
 * keeps the Dropbox files cached in the background. With a linked account, onCreate builds the
 * view and starts caching. Without one, it shows the first-run layout; its link button starts
 * Dropbox linking, and a successful result builds the view then. Caching runs on a background
 * thread that syncs, then walks every folder from the root. A root path listener restarts that
 * walk on each change, and a sync status listener drives the progress indicator from the sync
 * state and that thread. Tapping a note swaps the editor fragment and slides the pane closed,
 * while tapping a folder swaps the list fragment onto the back stack.
 */
package uk.co.valvavio.android.apps.Plaintxt.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;

import java.util.List;

import uk.co.valvavio.android.apps.Plaintxt.AppConfig;
import uk.co.valvavio.android.apps.Plaintxt.R;
import uk.co.valvavio.android.apps.Plaintxt.ViewUtil;
import uk.co.valvavio.android.apps.Plaintxt.widget.SlidingPaneLayoutWithTouchDisabling;

/**
 * The main activity. For this app we display note list and editor fragments side by side.
 */
public class NoteActivity extends ActionBarActivity implements
        NoteListFragment.OnItemSelectedListener {

    /**
     * Passed to startLink and matched in onActivityResult, so only the Dropbox link result is
     * handled there.
     */
    private static final int REQUEST_LINK_TO_DBX = 10;

    private DbxAccountManager mDbxAccountManager;
    private DbxFileSystem mFileSystem;

    private NoteFragment mNoteFragment;

    /**
     * Set by a successful link so that setupView skips adding fragments. onResume then adds them
     * and clears the flag.
     */
    private boolean mIsInOnActivtyResultCycle = false;

    /**
     * Path shown in the editor, or null before the first selection; onNoteSelected ignores a tap
     * on this same path.
     */
    private String mCurrentPath;

    /**
     * cacheEverything interrupts this thread before replacing it, and the sync status listener
     * checks whether it is alive to keep progress shown.
     */
    private Thread mLastCacheEverythingThread;

    /** Added to the shared file system by setupCaching, and removed from it in onDestroy. */
    private DbxFileSystem.SyncStatusListener mSyncStatusListener;
    /**
     * Restarts caching on any change under the root; removed in onDestroy.
     */
    private DbxFileSystem.PathListener mRootPathListener;

    private View mNewNoteButton;
    private SlidingPaneLayoutWithTouchDisabling mSlidingPaneLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.start(this);

        mDbxAccountManager = AppConfig.getAccountManager(this);
        // When no account is linked, neither the view nor the file system is set up, so
        // mSlidingPaneLayout and mFileSystem stay null until linking succeeds.
        if (mDbxAccountManager.hasLinkedAccount()) {
            setupView(savedInstanceState);

            // set up caching
            setupCaching();
        } else {
            setContentView(R.layout.first_run);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed link returns a result other than RESULT_OK and leaves the
        // first-run layout in place.
        if (requestCode == REQUEST_LINK_TO_DBX) {
            if (resultCode == RESULT_OK) {
                mIsInOnActivtyResultCycle = true;

                // A null state would normally make setupView add fragments, but the flag set above
                // stops that here.
                setupView(null);
                setupCaching();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the unlinked case reapplies its layout on a configuration change; the linked layout
        // is left as it is.
        if (!mDbxAccountManager.hasLinkedAccount()) {
            setContentView(R.layout.first_run);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home opens the list only while the pane is closed; when the list is already
                // showing, the item goes to the base class.
                if (!mSlidingPaneLayout.isOpen()) {
                    consumed = true;

                    mSlidingPaneLayout.openPane();
                }
                break;
        }

        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    public void onBackPressed() {
        // The null check covers the unlinked case, where setupView never ran. While the editor is
        // showing, Back reopens the list instead of leaving.
        if (mSlidingPaneLayout != null && !mSlidingPaneLayout.isOpen()) {
            mSlidingPaneLayout.openPane();
        } else {
            super.onBackPressed();
        }
    }

    public void linkbutton_onClick(View v) {
        // The outcome arrives in onActivityResult under REQUEST_LINK_TO_DBX.
        if (!mDbxAccountManager.hasLinkedAccount()) {
            mDbxAccountManager.startLink(this, REQUEST_LINK_TO_DBX);
        }
    }

    private void setupView(Bundle savedInstanceState) {
        setContentView(R.layout.main);

        // Setup the toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        // Get our new note button
        mNewNoteButton = findViewById(R.id.new_note_button);

        mSlidingPaneLayout = (SlidingPaneLayoutWithTouchDisabling) findViewById(R.id.sliding_pane);
        mSlidingPaneLayout.setShadowResourceLeft(R.drawable.shadow_vertical);
        mSlidingPaneLayout.setParallaxDistance(ViewUtil.dpToPx(40));
        mSlidingPaneLayout.setSliderFadeColor(Color.TRANSPARENT);
        // The pane starts open on the note list, with touch sliding off; onNoteSelected turns it
        // on once a note is open.
        mSlidingPaneLayout.openPane();
        mSlidingPaneLayout.setTouchToSlideEnabled(false);
        SlidingPaneLayout.PanelSlideListener panListener = new SlidingPaneLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View view, float v) {

            }

            @Override
            public void onPanelOpened(View view) {
                // While the list is showing, the list fragment supplies the menu items and the
                // editor does not; onPanelClosed swaps them.
                setOptionsMenuState(true);
                final NoteListFragment listFrag = (NoteListFragment) getSupportFragmentManager().findFragmentById(R.id.note_list_fragment_container);
                // The up arrow is hidden unless the list fragment's requiresHomeAsUp returns true.
                if(!listFrag.requiresHomeAsUp()) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
                mNewNoteButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPanelClosed(View view) {
                setOptionsMenuState(false);
                // With the editor showing, the up arrow lets home reopen the list through
                // onOptionsItemSelected.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                mNewNoteButton.setVisibility(View.GONE);
            }

            private void setOptionsMenuState(boolean isOpen) {
                final Fragment noteFrag = getSupportFragmentManager()
                        .findFragmentById(R.id.note_fragment_container);
                // No editor exists before the first note is selected. The list fragment is assumed
                // to be present.
                if(noteFrag != null) {
                    noteFrag.setHasOptionsMenu(!isOpen);
                }

                getSupportFragmentManager()
                    .findFragmentById(R.id.note_list_fragment_container)
                    .setHasOptionsMenu(isOpen);
            }
        };
        mSlidingPaneLayout.setPanelSlideListener(panListener);

        // Only need to setup the fragments if it's not an orientation change, and not in the on activty result cycle, otherwise
        // we end up with two of each fragment
        if (savedInstanceState == null && !mIsInOnActivtyResultCycle) {
            setupFragments();
        }
    }

    private void setupCaching() {
        try {
            // If this or any later step throws DbxException, the listeners are not added. If
            // forAccount itself throws, mFileSystem stays null, which onDestroy checks.
            mFileSystem = DbxFileSystem.forAccount(mDbxAccountManager.getLinkedAccount());

            cacheEverything();

            // The listeners are added after cacheEverything, so the sync status listener always
            // finds mLastCacheEverythingThread set.
            setupRootPathListener();
            setupSyncStatusListener();
        } catch (DbxException e) {
        }
    }

    private void setupFragments() {

        final NoteListFragment listFrag = new NoteListFragment();
        listFrag.setArguments(getIntent().getExtras());

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // The fragment is added, not replaced, so a second call would stack a second list;
        // setupView and onResume guard against that.
        transaction.add(R.id.note_list_fragment_container, listFrag);
        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Looked up again on every resume, because the fragment manager may have restored the
        // editor after the activity was recreated.
        mNoteFragment = (NoteFragment) getSupportFragmentManager().findFragmentById(R.id.note_fragment_container);

        // This is where the fragments are added after a successful link. Clearing the flag lets
        // later setupView calls add fragments normally.
        if (mIsInOnActivtyResultCycle) {
            setupFragments();
            mIsInOnActivtyResultCycle = false;
        }
    }

    public void requestHomeAsUp(boolean enabled) {
        // When the pane is closed, onPanelClosed keeps the arrow on, so requests are applied only
        // while the list is showing.
        if(mSlidingPaneLayout.isOpen()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        }
    }

    /**
     * The callback for when you tap a note on the note list. {@inheritDoc}
     */
    @Override
    public void onNoteSelected(final String noteFilePath) {
        // A different path replaces the editor, enables touch sliding and closes the pane to show
        // the editor. The same path does nothing.
        if(!noteFilePath.equals(mCurrentPath)) {
            mCurrentPath = noteFilePath;
            final boolean isDualPane = true;

            loadFragment(noteFilePath, isDualPane);

            mSlidingPaneLayout.setTouchToSlideEnabled(true);
            mSlidingPaneLayout.closePane();
        }
    }

    /**
     * Creates an editor fragment from a given path and replaces the old one.
     * @param filePath the path of the note to open
     * @param isDualPane whether the layout shows both panes
     */
    private void loadFragment(final String filePath, boolean isDualPane) {
        mNoteFragment = new NoteFragment();

        final Bundle arguments = new Bundle();
        arguments.putString(NoteFragment.ARG_FILE_PATH, filePath);
        mNoteFragment.setArguments(arguments);

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Not added to the back stack, so Back does not return to a previous note.
        transaction.replace(R.id.note_fragment_container, mNoteFragment);

        transaction.commit();
    }

    /**
     * The callback for when you tap a folder on the note list. {@inheritDoc}
     */
    @Override
    public void onFolderSelected(final String folderFilePath) {
        final int fragmentContainerId = R.id.note_list_fragment_container;
        doFolderSelectedTransaction(folderFilePath, fragmentContainerId);
    }

    private void doFolderSelectedTransaction(final String folderFilePath, final int fragmentContainerId) {
        // Navigate into folder
        final NoteListFragment newList = new NoteListFragment();
        final Bundle arguments = new Bundle();
        // The folder path travels under the editor's argument key.
        arguments.putString(NoteFragment.ARG_FILE_PATH, folderFilePath);
        newList.setArguments(arguments);

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(fragmentContainerId, newList);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        // Adding the transaction to the back stack lets the user press the back button to go back to the previous folder
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void cacheEverything() {
        setSupportProgressBarIndeterminateVisibility(true);

        // The old walk stops at its next entry, because cacheFolder checks the interrupt flag per
        // entry. An interrupt during syncNowAndWait is only noticed after it returns, by the check
        // below.
        if (mLastCacheEverythingThread != null) {
            mLastCacheEverythingThread.interrupt();
        }

        mLastCacheEverythingThread = new Thread() {
            @Override
            public void run() {
                try {
                    mFileSystem.syncNowAndWait();
                    if (!isInterrupted()) {
                        // The thread is passed down so each level of the recursion can see its
                        // interrupt flag.
                        cacheFolder(DbxPath.ROOT, this);
                    }
                } catch (DbxException e) {
                    // Any DbxException from the sync or the walk ends this run of caching.
                    e.printStackTrace();
                }
            }
        };
        mLastCacheEverythingThread.start();
    }

    private void setupSyncStatusListener() {
        mSyncStatusListener = new DbxFileSystem.SyncStatusListener() {

            @Override
            public void onSyncStatusChange(DbxFileSystem dbxFileSystem) {
                try {
                    // Progress stays on while a download, an upload or the caching thread is
                    // running, and goes off only when the thread has ended and no sync is in
                    // progress. For example, with the sync finished but the walk still running, it
                    // stays on.
                    if (dbxFileSystem.getSyncStatus().download.inProgress) {
                        setSupportProgressBarIndeterminateVisibility(true);
                    } else if (dbxFileSystem.getSyncStatus().upload.inProgress) {
                        setSupportProgressBarIndeterminateVisibility(true);
                    } else if (mLastCacheEverythingThread.isAlive()) {
                        setSupportProgressBarIndeterminateVisibility(true);
                    } else if (!dbxFileSystem.getSyncStatus().anyInProgress()) {
                        setSupportProgressBarIndeterminateVisibility(false);
                    }
                } catch (DbxException e) {
                }
            }
        };
        mFileSystem.addSyncStatusListener(mSyncStatusListener);
    }

    private void cacheFolder(final DbxPath path, final Thread t) throws DbxException {
        // The walk is depth first. Once the thread is interrupted, each nested loop breaks at its
        // next entry, so the whole walk unwinds. Each file is opened and closed at once.
        // AlreadyOpen, for example the note in the editor, and NotFound, a file removed since
        // listing, are skipped. Other DbxExceptions propagate to the thread's run.
        List<DbxFileInfo> fileInfos = mFileSystem.listFolder(path);
        for (final DbxFileInfo fileInfo : fileInfos) {
            if (t.isInterrupted()) {
                break;
            }
            if (fileInfo.isFolder) {
                cacheFolder(fileInfo.path, t);
            } else {
                try {
                    final DbxFile f = mFileSystem.open(fileInfo.path);
                    f.close();
                } catch (DbxException.AlreadyOpen e) {
                } catch (DbxException.NotFound e) {
                }
            }
        }
    }

    private void setupRootPathListener() {
        mRootPathListener = new DbxFileSystem.PathListener() {
            @Override
            public void onPathChange(DbxFileSystem dbxFileSystem, DbxPath dbxPath, Mode mode) {
                // Each change interrupts the running walk and starts a full one from the root.
                cacheEverything();
            }
        };
        // PATH_OR_DESCENDANT makes the listener fire for changes anywhere in the tree.
        mFileSystem.addPathListener(mRootPathListener, DbxPath.ROOT, DbxFileSystem.PathListener.Mode.PATH_OR_DESCENDANT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The file system outlives this activity, so the listeners that setupCaching added go now.
        if (mFileSystem != null) {
            mFileSystem.removeSyncStatusListener(mSyncStatusListener);
            mFileSystem.removePathListenerAll(mRootPathListener);
        }
    }

    @Override
    public void setSupportProgressBarIndeterminateVisibility(final boolean visible) {
        // Callers include the caching thread and file system callbacks, so the work is posted to
        // the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
            }
        });
    }

    public void plusButtonOnClick(View v) {
        final NoteListFragment listFragment = (NoteListFragment) getSupportFragmentManager().findFragmentById(R.id.note_list_fragment_container);
        // The list fragment is assumed to be present in its container.
        listFragment.showNewNoteDialog();
    }

    public DbxFileInfo getOpenFile() {
        // Null when no editor exists or the editor has no open file.
        return mNoteFragment != null ? mNoteFragment.getOpenFile() : null;
    }
}
