/*
 * Shows the contents of one Dropbox folder as a list and lets the user open notes or subfolders,
 * create notes and folders, rename or delete entries through a contextual action bar, and unlink
 * the account. onStart picks the folder from the arguments, onResume restarts a FolderLoader, and
 * onLoadFinished feeds the results into NoteListAdapter. A long press starts an action mode run by
 * ContextMenuCallback. Deleting removes rows locally at once, then deletes remotely on a worker
 * thread; while mIsDeleting is set, new loader results are parked in mEntriesWhilstDeleting and
 * replayed on the UI thread once the worker ends. The host activity must implement
 * OnItemSelectedListener and is cast to NoteActivity and ActionBarActivity.
 */
package uk.co.valvavio.android.apps.Plaintxt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.dropbox.sync.android.util.FolderLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uk.co.valvavio.android.apps.Plaintxt.AppConfig;
import uk.co.valvavio.android.apps.Plaintxt.R;
import uk.co.valvavio.android.apps.Plaintxt.widget.CheckableRelativeLayout;

public class NoteListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<DbxFileInfo>> {
	
	/**
	 * Argument key for the folder path to list; without it, or when it is null, the fragment lists
	 * DbxPath.ROOT.
	 */
	public static final String ARG_FILE_PATH = "arg_file_path";
	private OnItemSelectedListener mOnItemSelectedListener;
	private DbxAccountManager mAccountManager;
	private DbxPath mFolder;
	/**
	 * Guarded by this fragment's monitor in onLoadFinished and the delete worker; true from the
	 * start of a delete until the remote deletions finish or fail.
	 */
	private boolean mIsDeleting = false;
	/**
	 * Latest loader result that arrived mid-delete; only the most recent one is kept, and it is
	 * cleared after being replayed.
	 */
	private List<DbxFileInfo> mEntriesWhilstDeleting;
	/**
	 * Non-null exactly while a contextual action mode started by a long press is active; list
	 * clicks check it to decide between selecting and opening.
	 */
	private ActionMode mActionMode;
	/**
	 * Holds the callback of the current action mode so showOrHideRenameItem can reach its rename
	 * menu item.
	 */
	private ContextMenuCallback mContextMenuCallback;
	private View mLoadingSpinner;
	
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast fails at attach time if the host does not implement the listener, and is
			// rethrown with a clearer message.
			mOnItemSelectedListener = (OnItemSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnNoteSelectedListener");
		}
		
		// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
		this.setHasOptionsMenu(true);
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.note_list, container, false);		
		mLoadingSpinner = view.findViewById(R.id.list_loading);
		
		return view;
	}



	@Override
	public void onStart() {
		super.onStart();
		
		// Get folder path from arguments
		Bundle args = getArguments();
		// Read on every start, so mFolder is always set before onResume and onCreateLoader use it.
		if (args != null && args.getString(ARG_FILE_PATH) != null) {
			mFolder = new DbxPath(args.getString(ARG_FILE_PATH));
		} else {
			mFolder = DbxPath.ROOT;
		}

		// Runs here rather than in onCreateView because getListView needs the created view
		// hierarchy.
		setupListViewContextMenu();
		mAccountManager = AppConfig.getAccountManager(getActivity());
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Inside a subfolder the title becomes the folder name and the up arrow is shown; at the
		// root the app name is shown without it.
		if (requiresHomeAsUp()) {
			getActivity().setTitle(mFolder.getName());
			((NoteActivity) getActivity()).requestHomeAsUp(true);
		} else {
			getActivity().setTitle(R.string.app_name);
			((NoteActivity) getActivity()).requestHomeAsUp(false);
		}
		
		// Restarting rather than initialising the loader reloads the folder on every resume;
		// without a linked account no load starts, so onLoadFinished is never called.
		if (mAccountManager.hasLinkedAccount()) {
			getLoaderManager().restartLoader(0, null, this);
		}
	}
	
	
	
	public boolean requiresHomeAsUp() {
		// Compares references, so this is false only when onStart assigned DbxPath.ROOT itself,
		// i.e. no path argument was given.
		return mFolder != DbxPath.ROOT;
	}
	
	
	
	private void setupListViewContextMenu() {
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> l, View view, int position, long id) {
				boolean success = false;
				// Only the first long press starts a mode; while one is active this returns false
				// and the press is not consumed.
				if (mActionMode == null) {
					((ListView) l).setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					((ListView) l).setItemChecked(position, true);
					
					mContextMenuCallback = new ContextMenuCallback();
					mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(mContextMenuCallback);
					
					success = true;
				}
				
				return success;
			}
		});
	}
	
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (mActionMode != null) {
			// In multiple-choice mode the list has already toggled the tapped row's check, so only
			// the count and menu need updating.
			doCABClick();
		} else {
			// Clear all other ticks in list
			for (int i=0; i<getListView().getChildCount(); i++) {
				// getChildCount covers only the rows currently on screen; off-screen rows get
				// their tick from getView when rebound.
				if (getListView().getChildAt(i) instanceof CheckableRelativeLayout) {
					((CheckableRelativeLayout) getListView().getChildAt(i)).setChecked(false);
				}
			}
			// Apply tick to view
			((CheckableRelativeLayout) v).setChecked(true);
			
			// The tick is set before the callback so the tapped row stays highlighted as the open
			// item.
			openNoteOrFolder(l, position);
		}
	}
	
	
	
	private void openNoteOrFolder(ListView l, int position) {
		DbxFileInfo selectedFile = (DbxFileInfo) l.getAdapter().getItem(position);
		DbxPath selectedPath = selectedFile.path;
		
		if (selectedFile.isFolder) {
			mOnItemSelectedListener.onFolderSelected(selectedPath.toString());
			// Clears any checked state so no row stays ticked when moving into the folder.
			l.clearChoices();
		} else {
			mOnItemSelectedListener.onNoteSelected(selectedPath.toString());
		}
	}
	
	
	
	private void doCABClick() {
		int checkedCount = getCheckedListItemsCount();
		// Unticking the last item ends the mode, which also resets choice mode through
		// onDestroyActionMode.
		if (checkedCount == 0 && mActionMode != null) {
			// Deselect all checked items
			mActionMode.finish();
		} else {
			// Change menu
			showOrHideRenameItem(checkedCount);
		}
	}
	
	
	
	/**
	 * Counts only true values, because the sparse array can keep entries for positions that were
	 * checked and then unchecked.
	 */
	private int getCheckedListItemsCount() {
		int count = 0;
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		for (int i=0; i<checked.size(); i++) {
			if (checked.valueAt(i)) {
				count++;
			}
		}
		return count;
	}
	
	
	
	/**
	 * Rename works on a single item: two or more checked hides it, exactly one shows it again;
	 * each branch changes the item only when its visibility actually differs.
	 */
	private void showOrHideRenameItem(int checkedCount) {
		if (checkedCount > 1 && mContextMenuCallback.mRenameMenuItem.isVisible()) {
			mContextMenuCallback.mRenameMenuItem.setVisible(false);
			mContextMenuCallback.mRenameMenuItem.setEnabled(false);
		} else if (checkedCount == 1 && !mContextMenuCallback.mRenameMenuItem.isVisible()) {
			mContextMenuCallback.mRenameMenuItem.setVisible(true);
			mContextMenuCallback.mRenameMenuItem.setEnabled(true);
		}
	}



	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.list_menu, menu);
	}
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			// Popping the back stack returns to the parent folder's list.
			getFragmentManager().popBackStack();
			break;
		case R.id.new_folder:
			showNewFolderDialog();
			break;
		case R.id.unlink:
			// Unlinking runs on a worker thread while the activity finishes straight away without
			// waiting for it.
			unlinkDropboxAccount();
			getActivity().finish();
			break;
		default:
			success = super.onOptionsItemSelected(item);
			break;
		}
		
		return success;
	}
	
	
	
	/**
	 * Does not create a file itself; it picks a free path and hands it to onNoteSelected for the
	 * host to open.
	 */
	public void showNewNoteDialog() {
		View dialogContent = getDialogView();
		((TextView) dialogContent.findViewById(R.id.label)).setText(R.string.new_note_name_label);
		
		final EditText filenameInput = (EditText) dialogContent.findViewById(R.id.input);
		// The hint is the current time in yyyy-MM-dd HH:mm plus .txt, used as the name when the
		// field is left empty.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		filenameInput.setHint(now + ".txt");
		filenameInput.setInputType(InputType.TYPE_CLASS_TEXT 
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		
		getDialogBuilder()
		.setView(dialogContent)
		.setPositiveButton(R.string.dialog_create, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Input is trimmed and .txt appended when absent, so "shopping" becomes
				// "shopping.txt" in the current folder.
				String filename = filenameInput.getText().toString().trim();
				if (TextUtils.isEmpty(filename)) {
					filename = filenameInput.getHint().toString();
				}
				if (!filename.endsWith(".txt")) {
					filename += ".txt";
				}
				
				int i;
				DbxPath path;
				try {
					// An unusable name shows a toast and leaves the dialog's action without
					// effect.
					path = new DbxPath(mFolder, filename);							
					i = 1;
				} catch (DbxPath.InvalidPathException e) {
					Toast.makeText(getActivity(), "Invalid filename", Toast.LENGTH_LONG).show();
					return;
				}
				try {
					DbxFileSystem fileSystem = DbxFileSystem.forAccount(mAccountManager.getLinkedAccount());
					// Picks the first free name by inserting a counter before the last dot: if
					// "shopping.txt" exists it tries "shopping 1.txt", then "shopping 2.txt", and
					// so on.
					while (fileSystem.exists(path)) {
						int dotIndex = filename.lastIndexOf(".");
						String newFilename = filename.substring(0, dotIndex) + " " + i + filename.substring(dotIndex, filename.length());
						path = new DbxPath(mFolder, newFilename);
						i++;
					}
				} catch (DbxException.Unauthorized e) {
					Toast.makeText(getActivity(), "Invalid Dropbox account", Toast.LENGTH_LONG).show();
					return;
				} catch (DbxException e) {
					Toast.makeText(getActivity(), "Error checking file", Toast.LENGTH_LONG).show();
					return;
				}
				 
				mOnItemSelectedListener.onNoteSelected(path.toString());
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Do nothing
			}
		}).show();
	}
	
	
	
	/**
	 * Unlike new notes, the folder is created remotely here before the listener is told to open
	 * it.
	 */
	private void showNewFolderDialog() {
		View dialogContent = getDialogView();
		((TextView) dialogContent.findViewById(R.id.label)).setText(R.string.new_folder_name_label);
		
		final EditText foldernameInput = (EditText) dialogContent.findViewById(R.id.input);
		foldernameInput.setHint(R.string.new_folder_name_hint);
		foldernameInput.setInputType(InputType.TYPE_CLASS_TEXT 
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		
		getDialogBuilder()
		.setView(dialogContent)
		.setPositiveButton(R.string.dialog_create, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The name is not trimmed, and an empty field falls back to the hint text from
				// resources.
				String foldername = foldernameInput.getText().toString();
				if (TextUtils.isEmpty(foldername)) {
					foldername = foldernameInput.getHint().toString();
				}
				
				int i;
				DbxPath path;
				try {
					path = new DbxPath(mFolder, foldername);							
					i = 1;
				} catch (DbxPath.InvalidPathException e) {
					Toast.makeText(getActivity(), "Invalid folder name", Toast.LENGTH_LONG).show();
					return;
				}
				try {
					DbxFileSystem fileSystem = DbxFileSystem.forAccount(mAccountManager.getLinkedAccount());
					// Appends a counter to the whole name: if "Ideas" exists it tries "Ideas 1",
					// then "Ideas 2".
					while (fileSystem.exists(path)) {
						path = new DbxPath(mFolder, foldername + " " + i);
						i++;
					}
					fileSystem.createFolder(path);
				} catch (DbxException.Unauthorized e) {
					Toast.makeText(getActivity(), "Invalid Dropbox account", Toast.LENGTH_LONG).show();
					return;
				} catch (DbxException e) {
					Toast.makeText(getActivity(), "Error creating folder", Toast.LENGTH_LONG).show();
					return;
				}
				 
				mOnItemSelectedListener.onFolderSelected(path.toString());
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Do nothing
			}
		}).show();
	}
	
	
	
	/**
	 * Inflated without a parent because the dialog builder attaches the view.
	 */
	private View getDialogView() {
		return getActivity().getLayoutInflater().inflate(R.layout.dialog, null);
	}
	
	
	
	private AlertDialog.Builder getDialogBuilder() {
		// Below Lollipop the AlertDialogPro builder supplies a Material light look; from Lollipop
		// on the platform builder is used. Both are returned as AlertDialog.Builder.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return new AlertDialogPro.Builder(
					getActivity(), 
					R.style.AlertDialogProTheme_Material_Light);
		} else {
			return new AlertDialog.Builder(getActivity());
		}
	}
	
	
	
	private void unlinkDropboxAccount() {
		new Thread(
			new Runnable() {
				@Override
				public void run() {
					// unlink runs off the UI thread.
					mAccountManager.unlink();
				}
			}
		).start();
	}

	
	
	@Override
	public Loader<List<DbxFileInfo>> onCreateLoader(int id, Bundle args) {
		// Each loader lists mFolder as it stands when the loader is created; restartLoader in
		// onResume makes a fresh one.
		return new FolderLoader(getActivity(), mAccountManager, mFolder);
	}
	
	
	
	@Override
	public void onLoadFinished(Loader<List<DbxFileInfo>> loader, List<DbxFileInfo> data) {
		// The spinner is hidden on the first result and stays hidden after that.
		mLoadingSpinner.setVisibility(View.GONE);
		if (getListAdapter() == null) {
			// The first result creates the adapter; later results replace its list in place.
			setListAdapter( new NoteListAdapter(data) ); // Just pass data straight through
		} else {
			// While a delete is running, fresh results are held back so the rows just removed from
			// the list are not shown again before the remote delete ends. Checked under the same
			// lock as the delete worker clears the flag, so no result is parked unseen.
			synchronized (this) {
				if (!mIsDeleting) {
					((NoteListAdapter) getListAdapter()).updateData(data);
				} else {
					mEntriesWhilstDeleting = data;
				}
			}
		}
		// The empty-state text sits in the activity layout, so it is looked up through the
		// activity.
		if (getListAdapter().getCount() == 0) {
			getActivity().findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
		} else {
			getActivity().findViewById(R.id.empty_text).setVisibility(View.GONE);
		}
	}
	
	
	
	@Override
	public void onLoaderReset(Loader<List<DbxFileInfo>> loader) {
		// Do nothing
	}
	
	
	
	/**
	 * Posts to the UI thread so the delete worker can show toasts.
	 */
	private void showToast(final String toast) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getActivity(), toast, Toast.LENGTH_SHORT).show();
			}
    	});
	}
	
	
	
	public interface OnItemSelectedListener {
		void onNoteSelected(String filepath);
		void onFolderSelected(String folderPath);
	}
	
	
	
    /**
     * Adapts a list of DbxFileInfo to rows showing the name, a folder or note icon, and a tick for
     * the note currently open.
     */
    private class NoteListAdapter extends BaseAdapter {
    	
    	private List<DbxFileInfo> mEntries;
    	
        public NoteListAdapter(List<DbxFileInfo> entries) {
            // Keeps the caller's list, so removeItem changes that same list.
            mEntries = entries;
        }

        public void updateData(List<DbxFileInfo> entries) {
           mEntries = entries;
           notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mEntries.size();
        }

        @Override
        public Object getItem(int position) {
            return mEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are hashes of the file name, so entries with different names can share an id.
            return mEntries.get(position).path.getName().hashCode();
        }
        
        /**
         * Relies on DbxFileInfo equality to find the entry; an absent entry leaves the list as it
         * was but still notifies.
         */
        public void removeItem(DbxFileInfo entry) {
        	mEntries.remove(entry);
        	notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// Recycled rows are reused, so every field below is reset for each bind.
        	if (convertView == null) {
        		convertView = getNewView(parent);
        	}
        	
        	DbxFileInfo info = mEntries.get(position);
        	TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            String name = getName(info);
            if (name.endsWith(".txt")) {
            	name = name.substring(0, name.length()-4);
            }
			textView.setText(name);
			ImageView imageView = ((ImageView) convertView.findViewById(R.id.icon));
	    	imageView.setImageResource( (info.isFolder)
	    								? R.drawable.ic_folder_white
	    								: R.drawable.ic_info_outline_white  );
	    	
	    	// Compares against the host's open file so the tick survives scrolling and data
	    	// refreshes.
	    	if (info.equals(((NoteActivity) NoteListFragment.this.getActivity()).getOpenFile())) {
	    		((CheckableRelativeLayout) convertView).setChecked(true);
	    	} else {
	    		((CheckableRelativeLayout) convertView).setChecked(false);
	    	}
        	
        	return convertView;
        }
        
        private View getNewView(ViewGroup parent) {
            return getActivity().getLayoutInflater().inflate(R.layout.list_item, parent, false);
        }

        private String getName(DbxFileInfo info) {
            return info.path.getName();
        }
    }
    
    
    
    /**
     * Drives the contextual action bar: inflates the rename and delete items, runs the chosen
     * action, and resets the list's selection state when the mode ends.
     */
    private final class ContextMenuCallback implements ActionMode.Callback {

        /**
         * Set in onCreateActionMode and read by showOrHideRenameItem while the mode is active.
         */
        public MenuItem mRenameMenuItem;

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean success = true;
            switch (item.getItemId()) {
                case R.id.rename: {
                    renameItem();
                    // Finishing the mode after each action triggers onDestroyActionMode, which
                    // clears the checks.
                    mode.finish();
                    break;
                }
                case R.id.delete: {
                    deleteSelectedItems();
                    mode.finish();
                    break;
                }
                default: {
                    success = false;
                }
            }
            
            return success;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.list_context_menu, menu);
            mRenameMenuItem = menu.findItem(R.id.rename);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        	// Unchecks every adapter position, not only visible ones, so no check carries into the
        	// next mode.
        	for (int i=0; i<getListView().getAdapter().getCount(); i++) {
        		getListView().setItemChecked(i, false);
        	}
        	// Posted rather than called directly, so the choice-mode switch happens after this
        	// callback returns.
        	getListView().post(
    			new Runnable() {
    	            @Override
    	            public void run() {
    	            	getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
    	            }
    	        }
    		);
            // Clears the field only if this mode is the current one.
            if (mode == mActionMode) {
            	mActionMode = null;
            }
    		((NoteListAdapter) getListAdapter()).notifyDataSetChanged();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed here.
            return false;
        }
        
        private void deleteSelectedItems() {
        	// Set before the list changes so any loader result arriving from now on is parked
        	// instead of restoring the removed rows.
        	mIsDeleting = true;
        	
        	// Items are collected before removal, because removing rows shifts the checked
        	// positions.
        	ArrayList<DbxFileInfo> itemsToDelete = getItemsToDelete();
            removeItemsFromListView(itemsToDelete);
            deleteItemsFromDropboxInThread(itemsToDelete);
        }
        
        private ArrayList<DbxFileInfo> getItemsToDelete() {
        	SparseBooleanArray checkedItemPositions = getListView().getCheckedItemPositions();
            ArrayList<DbxFileInfo> itemsToDelete = new ArrayList<DbxFileInfo>();
            for (int i=0; i<checkedItemPositions.size(); i++) {
            	// Stops once the index into the sparse array reaches the adapter's row count.
            	if (i >= getListView().getAdapter().getCount()) {
            		break;
            	}
            	
            	if (checkedItemPositions.valueAt(i)) {
            		// keyAt gives the list position; the index i only walks the sparse array.
            		DbxFileInfo selectedFile = (DbxFileInfo) getListView().getAdapter().getItem(checkedItemPositions.keyAt(i));
            		itemsToDelete.add(selectedFile);
            	}
            }
            return itemsToDelete;
        }
        
        private void removeItemsFromListView(ArrayList<DbxFileInfo> itemsToRemove) {
        	for (int i=0; i<itemsToRemove.size(); i++) {
        		((NoteListAdapter) getListView().getAdapter()).removeItem(itemsToRemove.get(i));
        	}
        }
        
        private void deleteItemsFromDropboxInThread(final ArrayList<DbxFileInfo> itemsToDelete) {
        	new Thread(
    			new Runnable() {
    				@Override
    				public void run() {
    					// Runs on the worker, so showToast posts to the UI thread.
    					showToast("Deleting...");
    					try {
    						DbxFileSystem fileSystem = DbxFileSystem.forAccount(mAccountManager.getLinkedAccount());
        		            for (int i=0; i<itemsToDelete.size(); i++) {
        		            	// Deletes in order and stops at the first failure; entries after
        		            	// it are not deleted, although they are already gone from the
        		            	// list.
        		            	fileSystem.delete(itemsToDelete.get(i).path);
        		            }
    					} catch (DbxException.Unauthorized e) {
	                    	showToast("Invalid Dropbox account");
	                        mIsDeleting = false;
	                    } catch (DbxException e) {
	                    	showToast("Error deleting file");
	                        mIsDeleting = false;
	                    }
    		            // Clears the flag and checks for a parked result under the same lock
    		            // onLoadFinished uses, so a result arriving now either is parked and seen
    		            // here or goes straight to the adapter.
    		            synchronized (NoteListFragment.this) {
    		                mIsDeleting = false;
    		                
    		                if (mEntriesWhilstDeleting != null) {
    		                    onLoadFinishedInThread();
    		                }
    		            }
    				}
    			}
        	).start();
        }
        
        private void onLoadFinishedInThread() {
        	// Hops to the UI thread, where onLoadFinished can touch the adapter and views.
        	getView().post(
    			new Runnable() {
    	            @Override
    	            public void run() {
	    	            // mIsDeleting is false by now, so onLoadFinished passes the parked list
	    	            // straight to the adapter.
	    	            onLoadFinished(null, mEntriesWhilstDeleting);
	    	            mEntriesWhilstDeleting = null;
    	            }
    	        }
    		);
        }
        
        private void renameItem() {
        	// Uses the first checked position; the rename item is visible only when exactly one
        	// item is checked.
        	SparseBooleanArray checkedItemPositions = getListView().getCheckedItemPositions();
            DbxFileInfo selectedFile = null;
        	for (int i=0; i<checkedItemPositions.size(); i++) {
            	if (i >= getListView().getAdapter().getCount()) {
            		break;
            	}
            	
            	if (checkedItemPositions.valueAt(i)) {
            		selectedFile = (DbxFileInfo) getListView().getAdapter().getItem(checkedItemPositions.keyAt(i));
            		break;
            	}
            }
            
            View dialogContent = getDialogView();
    		((TextView) dialogContent.findViewById(R.id.label)).setText(R.string.new_name_hint);
    		
    		final EditText filepathInput = (EditText) dialogContent.findViewById(R.id.input);
    		filepathInput.setInputType(InputType.TYPE_CLASS_TEXT 
    				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    		// Prefills the full current name, including any .txt extension.
    		filepathInput.setText(selectedFile.path.getName());
    		
    		final DbxFileInfo selectedFile_final = selectedFile;
    		
    		getDialogBuilder()
    		.setView(dialogContent)
    		.setPositiveButton(R.string.dialog_rename, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int whichButton) {
    				// Unlike new notes, an empty name is rejected rather than replaced by a
    				// default.
    				String filepath = filepathInput.getText().toString().trim();
    				if (TextUtils.isEmpty(filepath)) {
    					Toast.makeText(getActivity(), "Invalid name", Toast.LENGTH_LONG).show();
    					return;
    				}
    				// Folders keep the typed name; notes get .txt appended, so "plan" becomes
    				// "plan.txt".
    				if (!selectedFile_final.isFolder && !filepath.endsWith(".txt")) {
    					filepath += ".txt";
    				}
    				
    				int i;
    				DbxPath path;
    				try {
    					path = new DbxPath(mFolder, filepath);							
    					i = 1;
    				} catch (DbxPath.InvalidPathException e) {
    					Toast.makeText(getActivity(), "Invalid name", Toast.LENGTH_LONG).show();
    					return;
    				}
    				// An unchanged name leaves the item as it is.
    				if (path.equals(selectedFile_final.path)) {
    					return;
    				}
    				try {
    					DbxFileSystem fileSystem = DbxFileSystem.forAccount(mAccountManager.getLinkedAccount());
    					// Same free-name search as creation: a folder "Work" becomes "Work 1", a
    					// note "plan.txt" becomes "plan 1.txt".
    					while (fileSystem.exists(path)) {
    						if (selectedFile_final.isFolder) {
    							path = new DbxPath(mFolder, filepath + " " + i);
    						} else {
    							int dotIndex = filepath.lastIndexOf(".");
        						String newFilepath = filepath.substring(0, dotIndex) + " " + i + filepath.substring(dotIndex, filepath.length());
        						path = new DbxPath(mFolder, newFilepath);
    						}
    						i++;
    					}
    					
    					// Moves within mFolder only, since the new path is always built under the
    					// current folder.
    					fileSystem.move(selectedFile_final.path, path);
    				} catch (DbxException.Unauthorized e) {
    					Toast.makeText(getActivity(), "Invalid Dropbox account", Toast.LENGTH_LONG).show();
    				} catch (DbxException e) {
    					Toast.makeText(getActivity(), "Error checking name", Toast.LENGTH_LONG).show();
    				}
    			}
    		})
    		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int whichButton) {
    				// Do nothing
    			}
    		}).show();
        }
    }
    
}
