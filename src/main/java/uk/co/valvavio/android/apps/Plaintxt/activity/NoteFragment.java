package uk.co.valvavio.android.apps.Plaintxt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dropbox.sync.android.DbxAccount;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.dropbox.sync.android.DbxRuntimeException;

import java.io.IOException;

import uk.co.valvavio.android.apps.Plaintxt.AppConfig;
import uk.co.valvavio.android.apps.Plaintxt.R;

/**
 * An Android Fragment that allows you to edit a note.
 */
public class NoteFragment extends Fragment {

    /**
     * Key that is added to Fragment args containing the file path in Dropbox that should be opened.
     */
    public static final String ARG_FILE_PATH = "arg_file_path";

    private static final String TAG = "Plain.txt";

    /**
     * Created with the fragment, so it is bound to the looper of that thread. The loader thread
     * hands its results to it.
     */
    private final NoteLoadHandler mHandler = new NoteLoadHandler();
    private TextWatcher mTextWatcher;

    private EditText mEditText;
    private TextView mTitleText;
    private View mLoadingSpinner;

    private DbxFile mFile;
    private DbxPath mDbxFilePath;
    private DbxAccount mDbxAccount;
    private DbxFile.Listener mChangeListener;
    /** The write and close that onPause started last. A new load waits for it to end. */
    private Thread mWriteThread;

    private FragmentActivity mActivity;

    private boolean mHasLoadedAnyData = false;
    private boolean mHasUserChangedText = false;
    private boolean mCurrentlyClosing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the filepath for the file we want to open
        final Bundle arguments = getArguments();
        // Arguments are required and must hold ARG_FILE_PATH.
        mDbxFilePath = new DbxPath(arguments.getString(ARG_FILE_PATH));

        // Null when no account is linked. openFile checks for this before opening.
        mDbxAccount = AppConfig.getAccountManager(getActivity()).getLinkedAccount();

        // We have a menu item to show in action bar.
        setHasOptionsMenu(true);

        mActivity = getActivity();

        mChangeListener = new DbxFile.Listener() {
            @Override
            public void onFileChange(DbxFile dbxFile) {
                // Set in onPause while the background write and close run, so changes made by this
                // fragment's own save are ignored. onResume clears it.
                if(!mCurrentlyClosing) {
                    try {
                        DbxFileSystem dbxFs = DbxFileSystem.forAccount(mDbxAccount);
                        // Paths are compared as strings. A different path means the file was
                        // moved, not deleted.
                        if(!mDbxFilePath.toString().equals(dbxFile.getInfo().path.toString())) {
                            // Looks like the file has been moved, so update the path
                            onFileRenamed(dbxFile);
                        } else if (dbxFs.exists(dbxFile.getInfo().path)) {
                            // File was not deleted, do nothing
                        } else {
                            // File was deleted, close the note fragment
                            mFile.close();
                            mFile = null;
                            removeThisFragment();
                        }
                    } catch (DbxException e) {
                        // On any failure the fragment drops its file and removes itself.
                        mFile = null;
                        removeThisFragment();
                    } catch (DbxRuntimeException e) {
                        mFile = null;
                        removeThisFragment();
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.note_editor, parent, false);

        mLoadingSpinner = view.findViewById(R.id.note_loading);
        mEditText = (EditText) view.findViewById(R.id.note_text);
        mTitleText = (TextView) view.findViewById(R.id.note_title);

        mLoadingSpinner.setVisibility(View.VISIBLE);
        mEditText.setVisibility(View.GONE);
        mTitleText.setVisibility(View.GONE);

        // Set the filename without extension to the fragment title
        mTitleText.setText(getFilenameForDisplay());

        return view;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Only show the menu once the file contents have been loaded
        if (mHasLoadedAnyData) {
            inflater.inflate(R.menu.note_menu, menu);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        loadNote();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_share:
                showShareDialog();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mCurrentlyClosing = false;
    }

    private void addTextChangeListener() {
        if (mTextWatcher == null) {
            mTextWatcher = new TextWatcher() {
                public void beforeTextChanged(CharSequence charSequence, int start, int before, int after) {
                }

                // Only the first change matters. The watcher removes itself, so later keystrokes
                // cost nothing.
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    mHasUserChangedText = true;

                    // Since we've now registered a change we can stop listening
                    mEditText.removeTextChangedListener(mTextWatcher);
                    mTextWatcher = null;
                }

                public void afterTextChanged(Editable editable) {
                }
            };

            mEditText.addTextChangedListener(mTextWatcher);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mHasUserChangedText && mFile != null) {
            // The text is captured on the UI thread, before the background thread writes it.
            final String newContents = mEditText.getText().toString();

            mHasUserChangedText = false;
            mCurrentlyClosing = true;
            // Writing and closing happen off the UI thread, and mFile is cleared once the file is
            // closed.
            mWriteThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        mFile.writeString(newContents);
                    } catch (IOException e) {
                        Log.e(TAG, "failed to write to file", e);
                    }
                    mFile.close();
                    mFile = null;
                }
            });
            mWriteThread.start();
        } else if (mFile != null) {
            mFile.close();
            mFile = null;
        }
    }

    public DbxFileInfo getOpenFile() {
        DbxFileInfo fileInfo = null;
        if (mFile != null) {
            try {
                fileInfo = mFile.getInfo();
            } catch (DbxException e) {
                e.printStackTrace();
            }
        }
        return fileInfo;
    }

    private void removeThisFragment() {
        // Uses the activity saved in onCreate, since the file listener calls this.
        final FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }

    private void onFileRenamed(DbxFile file) throws DbxException {
        mDbxFilePath = file.getInfo().path;

        // Set title
        mTitleText.post(new Runnable() {
            @Override
            public void run() {
                mTitleText.setText(getFilenameForDisplay());
            }
        });
    }

    /**
     * Treat me like an AsyncTask. I'll open the file in a background thread attempt to update
     * my local version of it and set the text.
     */
    private void loadNote() {
        new Thread(new Runnable() {
            public void run() {
                // A file still being written and closed by onPause is not reused, but opened again.
                try {
                    if (mWriteThread != null) {
                        mWriteThread.join();
                    }
                } catch (InterruptedException e) {
                    return;
                }
                // An already-open file is reused. If the file can neither be opened nor created,
                // nothing is sent and the spinner stays up.
                if (mFile != null || openFile()) {
                    // Check for updates
                    boolean hasUpdates;
                    try {
                        hasUpdates = mFile.update();
                    } catch (DbxException e) {
                        Log.e(TAG, "failed to update file", e);
                        return;
                    }

                    // Read the contents on the first load or when there's an update.
                    String contents = null;
                    // Read on the first load or after an update. Otherwise contents stay null and
                    // the handler keeps the current text.
                    if (!mHasLoadedAnyData || hasUpdates) {
                        try {
                            contents = mFile.readString();
                        } catch (IOException e) {
                            Log.e(TAG, "failed to read file", e);
                            return;
                        }

                        if (contents != null) {
                            mHasLoadedAnyData = true;
                            // Data has loaded, so the options menu can now be shown.
                            invalidateOptionsMenuFromAThread();
                        }
                    }

                    mHandler.sendMessage(Message.obtain(mHandler, NoteLoadHandler.MESSAGE_LOAD_DONE, contents));
                }
            }
        }).start();
    }

    /**
     * Attempt to open the file.
     *
     * @return true if an existing file was opened or a new file was created. False if we failed to
     * open and couldn't create the file.
     */
    private boolean openFile() {
        boolean success = false;
        if (mDbxAccount == null) {
            Log.e(TAG, "No linked account.");
        } else {
            try {
                DbxFileSystem dbxFs = DbxFileSystem.forAccount(mDbxAccount);
                try {
                    mFile = dbxFs.open(mDbxFilePath);
                } catch (DbxException.NotFound fileNotFound) {
                    // A missing note is created rather than treated as an error. It is given empty
                    // contents, so the file exists right away.
                    mFile = dbxFs.create(mDbxFilePath);
                    mFile.writeString("");

                    // The note is new, so turn on the edittext and show the soft keyboard
                    mEditText.post(new Runnable() {
                        @Override
                        public void run() {
                            mEditText.setVisibility(View.VISIBLE);
                            mEditText.requestFocus();
                            final InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(mEditText, 0);
                        }
                    });
                }
                // Attached whether the file was opened or newly created.
                mFile.addListener(mChangeListener);

                success = true;
            } catch (DbxException e) {
                Log.e(TAG, "failed to open or create file.", e);
            } catch (IOException e) {
                Log.e(TAG, "failed to write empty string to file.", e);
            }
        }
        return success;
    }

    /**
     * Gets a version of the file name for display only.
     * Right now we hide the .txt extension.
     * @return the file name without a .txt extension
     */
    private String getFilenameForDisplay() {
        String filename = mDbxFilePath.getName();
        if(filename.endsWith(".txt")) {
            // Strips the 4 characters of ".txt": "Shopping.txt" becomes "Shopping". "notes.md" is
            // left unchanged.
            filename = filename.substring(0, filename.length() - 4);
        }
        return filename;
    }

    private void invalidateOptionsMenuFromAThread() {
        // Posted because loadNote calls this from its background thread. Uses the activity saved in
        // onCreate, since the view may be gone by the time the load ends.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.supportInvalidateOptionsMenu();
            }
        });
    }

    private void showShareDialog() {
        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, mDbxFilePath.getName());
        sendIntent.putExtra(Intent.EXTRA_TEXT, mEditText.getText().toString());
        startActivity(Intent.createChooser(sendIntent, "How do you want to share?"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under the same key the arguments use.
        outState.putString(ARG_FILE_PATH, mDbxFilePath.toString());
    }

    private class NoteLoadHandler extends Handler {
        public static final int MESSAGE_LOAD_DONE = 0;

        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_LOAD_DONE) {
                // A load that ends after the fragment is gone closes its file, so it can open again.
                if (!isAdded() && mFile != null) {
                    mFile.close();
                    mFile = null;
                    return;
                }
                // Swaps the spinner for the editor and title. A null obj leaves the existing text
                // in place.
                mLoadingSpinner.setVisibility(View.GONE);
                mEditText.setVisibility(View.VISIBLE);
                mTitleText.setVisibility(View.VISIBLE);

                if (msg.obj != null) {
                    mEditText.setText((String) msg.obj);
                }

                // Added once the loaded text is set, so only the user's changes count. A new
                // watcher is only added if the previous one has already removed itself.
                addTextChangeListener();
            }
        }
    }
}
