/*
 * Runs NoteActivity end to end under Robolectric against the local Dropbox file system kept in the
 * "dropbox" folder of the app's files dir. seed links the account and writes files through the
 * Dropbox API, start builds a fresh activity in touch mode, and the click helpers act on views and
 * then idle the main looper. Loaders, store callbacks and pane slides finish later, so every check
 * on them goes through waitFor, which steps the looper frame by frame. Results are read back from
 * disk with storeFile and read, and private fields are reached by reflection. The link and the
 * stored files outlast each start() within a test, while mController and mActivity are replaced by
 * it.
 */
package uk.co.valvavio.android.apps.Plaintxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.InputMethodManager;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.dropbox.sync.android.LinkActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import uk.co.valvavio.android.apps.Plaintxt.activity.NoteActivity;
import uk.co.valvavio.android.apps.Plaintxt.widget.SlidingPaneLayoutWithTouchDisabling;

@RunWith(RobolectricTestRunner.class)
public class NoteActivityTest {

    private ActivityController<NoteActivity> mController;
    private NoteActivity mActivity;

    @Test
    public void firstRunShowsTheLinkButton() {
        start();
        // A missing sliding pane is how these tests tell the first-run screen from the notes
        // screen.
        assertNull(mActivity.findViewById(R.id.sliding_pane));
        assertNotNull(findText(mActivity.getWindow().getDecorView(), "Link to Dropbox"));
    }

    @Test
    public void linkOpensTheRootListAndStaysLinked() throws Exception {
        start();
        clickText("Link to Dropbox");
        // The link screen is started for a result, so its intent is taken from the shadow's queue
        // and the LinkActivity is built from it by hand.
        final Intent linkIntent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        final Activity link = Robolectric.buildActivity(LinkActivity.class, linkIntent).setup().get();
        // LinkActivity finishes during setup, having set the result code that is passed back
        // below.
        assertTrue(link.isFinishing());
        // Pause, deliver the result, then resume: the activity gets the link result between those
        // steps, as it would when coming back from the link screen.
        mController.pause();
        shadowOf(mActivity).receiveResult(linkIntent, shadowOf(link).getResultCode(), null);
        mController.resume();
        // The empty text turning visible shows that the root listing has loaded with no entries.
        waitFor(() -> mActivity.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
        assertNotNull(mActivity.findViewById(R.id.sliding_pane));

        // The link flag lives in SharedPreferences, so the rebuilt activity goes straight to the
        // list without linking again.
        mController.pause().stop().destroy();
        start();
        waitFor(() -> mActivity.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
    }

    @Test
    public void cancelledLinkLeavesTheFirstRunScreen() {
        start();
        clickText("Link to Dropbox");
        final Intent linkIntent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        mController.pause();
        // A cancelled result must leave the first-run screen as it was.
        shadowOf(mActivity).receiveResult(linkIntent, Activity.RESULT_CANCELED, null);
        mController.resume();
        assertNull(mActivity.findViewById(R.id.sliding_pane));
        assertNotNull(findText(mActivity.getWindow().getDecorView(), "Link to Dropbox"));
    }

    @Test
    public void browseListsNotesAndFoldersWithIconsAndRefreshes() throws Exception {
        seed("/shopping.txt", "milk");
        seed("/Work", null);
        start();
        // Row text drops the .txt extension; the order is the store's name sort, in which "Work"
        // comes before "shopping.txt" because upper case sorts first.
        waitFor(() -> rows().equals(Arrays.asList("Work", "shopping")));
        assertEquals(R.drawable.ic_folder_white, iconOf(row("Work")));
        // iconOf compares the resource id each drawable was created from: folders get the folder
        // icon, notes the info icon.
        assertEquals(R.drawable.ic_info_outline_white, iconOf(row("shopping")));
        assertEquals(View.GONE, mActivity.findViewById(R.id.list_loading).getVisibility());

        // A file added after start must show up with no user action, so the list has to refresh on
        // store changes.
        seed("/todo.txt", "");
        waitFor(() -> rows().equals(Arrays.asList("Work", "shopping", "todo")));
    }

    @Test
    public void folderIsListedAndUpOrBackReturnsToItsParent() throws Exception {
        // Creating the file also makes its parent folder, so the root lists only Work.
        seed("/Work/plan.txt", "x");
        start();
        waitFor(() -> rows().equals(Arrays.asList("Work")));
        clickRow("Work");
        waitFor(() -> rows().equals(Arrays.asList("plan")));
        // Inside a folder the title is the folder's name and the action bar shows Up.
        assertEquals("Work", mActivity.getTitle().toString());
        assertTrue(homeAsUp());

        clickUp();
        waitFor(() -> rows().equals(Arrays.asList("Work")));
        assertEquals("Plain.txt", mActivity.getTitle().toString());
        assertFalse(homeAsUp());

        clickRow("Work");
        waitFor(() -> rows().equals(Arrays.asList("plan")));
        // Back is checked as a second way out of the folder, after Up.
        mActivity.onBackPressed();
        waitFor(() -> rows().equals(Arrays.asList("Work")));
    }

    @Test
    public void tappedNoteOpensInTheEditorAndBackShowsTheList() throws Exception {
        seed("/shopping.txt", "milk");
        start();
        waitFor(() -> rows().contains("shopping"));
        // Waits up to 5 s for the background caching walk to end, so only the note's load is left
        // to wait on the store below.
        cachingWalk().join(5000);
        // Left before the note has loaded (the store is held); it opens on the next start.
        synchronized (fileSystem()) {
            // While this thread holds the DbxFileSystem monitor, the store's synchronized methods
            // block in every other thread, so the load started by the click cannot finish before
            // destroy.
            clickRow("shopping");
            mController.pause().stop().destroy();
        }
        start();
        // The rebuilt activity reopens the note that was chosen: its title shows and its row stays
        // checked.
        openNote("shopping");
        assertEquals("shopping", ((TextView) mActivity.findViewById(R.id.note_title)).getText().toString());
        assertTrue(((Checkable) row("shopping")).isChecked());
        final SlidingPaneLayoutWithTouchDisabling pane = (SlidingPaneLayoutWithTouchDisabling) mActivity.findViewById(R.id.sliding_pane);
        assertFalse(pane.isOpen());
        assertTrue(pane.getTouchToSlideEnabled(true));

        mActivity.onBackPressed();
        // The pane slides open over several drawn frames, so it is polled rather than checked at
        // once.
        waitFor(() -> pane.isOpen());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.new_note_button).getVisibility());
    }

    @Test
    public void editedNoteIsWrittenOnPauseAndUntouchedNotesAreNot() throws Exception {
        seed("/other.txt", "keep");
        seed("/shopping.txt", "milk");
        // Back-dates other.txt to 1000 ms, so any rewrite of it would change lastModified and fail
        // the last check.
        final File other = storeFile("/other.txt");
        other.setLastModified(1000);
        start();
        // other is opened and left without edits; shopping is the one that gets edited.
        openNote("other");
        mActivity.onBackPressed();
        openNote("shopping");
        ((EditText) mActivity.findViewById(R.id.note_text)).append(" and eggs");
        // Left and back at once, while the write waits for the store; later edits are kept.
        synchronized (fileSystem()) {
            // All four lifecycle steps run while the store is held, so the write queued by the
            // pause can only run after the resume.
            mController.pause().stop().start().resume();
        }
        // The note fragment's private mTextWatcher being set again shows that the editor is
        // watching its text once more, so the next append counts as an edit.
        waitFor(() -> read("/shopping.txt").equals("milk and eggs") && ReflectionHelpers.getField(
                mActivity.getSupportFragmentManager().findFragmentById(R.id.note_fragment_container), "mTextWatcher") != null);
        ((EditText) mActivity.findViewById(R.id.note_text)).append(" and ham");
        mController.pause();
        // A plain pause must write the second edit too, on top of the first.
        waitFor(() -> read("/shopping.txt").equals("milk and eggs and ham"));
        // The unchanged time shows that a note opened and left without edits is never rewritten.
        assertEquals(1000, other.lastModified());
    }

    @Test
    public void newNoteTakesTheHintOrANumberedNameAndOpensEmpty() throws Exception {
        seed("/a.txt", "x");
        start();
        waitFor(() -> rows().equals(Arrays.asList("a")));
        clickText("New");
        final String hint = dialogInput().getHint().toString();
        // The hint is four digits, then two, then two, then hour and minute, then .txt; accepting
        // it unchanged must create that exact file.
        assertTrue(hint, hint.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\\.txt"));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> fileSystem().exists(new DbxPath("/" + hint)));

        mActivity.onBackPressed();
        clickText("New");
        // "a" is taken by a.txt, so the new note is named "a 1": the number goes before the
        // extension, and the note opens empty.
        dialogInput().setText("a");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "a 1".equals(noteTitle()));
        assertEquals("", read("/a 1.txt"));
        // The soft keyboard is up, so the user can type into the new note at once.
        assertTrue(shadowOf((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }

    @Test
    public void newFolderTakesTheHintOrANumberedNameAndIsListed() throws Exception {
        seed("/Work", null);
        start();
        waitFor(() -> rows().equals(Arrays.asList("Work")));
        shadowOf(mActivity).clickMenuItem(R.id.new_folder);
        // "Work" is taken, so the folder is created as "Work 1" and opened, and the title follows
        // it.
        dialogInput().setText("Work");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "Work 1".equals(mActivity.getTitle().toString()));
        assertTrue(storeFile("/Work 1").isDirectory());
        waitFor(() -> mActivity.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);

        clickUp();
        shadowOf(mActivity).clickMenuItem(R.id.new_folder);
        // With nothing typed, the dialog's answer is "New folder".
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "New folder".equals(mActivity.getTitle().toString()));
        assertTrue(storeFile("/New folder").isDirectory());
    }

    @Test
    public void renameIsOfferedForOneRowAndNumbersTakenNamesAndTheEditorFollows() throws Exception {
        seed("/a.txt", "x");
        seed("/b.txt", "y");
        start();
        openNote("a");
        mActivity.onBackPressed();
        // A long click starts multi-select with "a" checked; rename is offered only while exactly
        // one row is checked.
        longClickRow("a");
        assertNotNull(mActivity.findViewById(R.id.rename));
        // Checking "b" as well hides rename, and clicking "b" again unchecks it and brings rename
        // back.
        clickRow("b");
        assertNull(mActivity.findViewById(R.id.rename));
        clickRow("b");
        clickView(mActivity.findViewById(R.id.rename));
        // The rename box starts with the full file name, extension included.
        assertEquals("a.txt", dialogInput().getText().toString());
        dialogInput().setText("b");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Renaming "a" to the taken "b" gives "b 1.txt"; it sorts first because ' ' (32) comes
        // before '.' (46) at the second character.
        waitFor(() -> rows().equals(Arrays.asList("b 1", "b")));
        assertEquals("x", read("/b 1.txt"));
        // The open editor follows the file to its new name.
        waitFor(() -> "b 1".equals(noteTitle()));
    }

    @Test
    public void renameRefusesAnEmptyOrInvalidNameAndKeepsFolderNamesAsTyped() throws Exception {
        seed("/Work", null);
        start();
        waitFor(() -> rows().equals(Arrays.asList("Work")));
        // Both a blank name and one containing '|' must be refused with a toast and leave the
        // folder as it is.
        for (String name : new String[] {"  ", "a|b"}) {
            longClickRow("Work");
            clickView(mActivity.findViewById(R.id.rename));
            dialogInput().setText(name);
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);
            assertEquals("Invalid name", ShadowToast.getTextOfLatestToast());
        }
        longClickRow("Work");
        clickView(mActivity.findViewById(R.id.rename));
        // A folder's new name gets no .txt added, unlike a note's.
        dialogInput().setText("Plans");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> rows().equals(Arrays.asList("Plans")));
    }

    @Test
    public void deleteRemovesTheTickedRowsAndClosesTheirEditor() throws Exception {
        seed("/a.txt", "x");
        seed("/b.txt", "y");
        seed("/c.txt", "z");
        start();
        openNote("a");
        mActivity.onBackPressed();
        // The long click checks "a" and the click adds "b", so both are deleted.
        longClickRow("a");
        clickRow("b");
        clickView(mActivity.findViewById(R.id.delete));
        // The rows go at once, before the store has finished deleting; the same check after the
        // waits shows that the listing refresh does not bring them back.
        assertEquals(Arrays.asList("c"), rows());
        waitFor(() -> !storeFile("/a.txt").exists() && !storeFile("/b.txt").exists());
        // "a" was open in the editor, so deleting it removes the note fragment.
        waitFor(() -> mActivity.getSupportFragmentManager().findFragmentById(R.id.note_fragment_container) == null);
        assertEquals(Arrays.asList("c"), rows());
    }

    @Test
    public void shareSendsTheNoteThroughTheChooser() throws Exception {
        seed("/shopping.txt", "milk");
        start();
        openNote("shopping");
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_share);
        final Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT; its subject is the file name
        // with the extension and its text is the note's contents.
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("shopping.txt", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("milk", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unlinkClosesTheAppAndTheNextStartShowsTheFirstRun() throws Exception {
        seed("/a.txt", "x");
        start();
        waitFor(() -> rows().equals(Arrays.asList("a")));
        shadowOf(mActivity).clickMenuItem(R.id.unlink);
        // Unlink finishes the activity at once, while the account flag may clear a little later,
        // hence the wait.
        assertTrue(mActivity.isFinishing());
        waitFor(() -> !AppConfig.getAccountManager(mActivity).hasLinkedAccount());
        start();
        assertNull(mActivity.findViewById(R.id.sliding_pane));
    }

    @Test
    public void cachingWalkOpensEveryFileSkipsTheOpenNoteAndRestartsOnChange() throws Exception {
        seed("/a.txt", "x");
        seed("/Work/deep.txt", "y");
        start();
        // "a" stays open in the editor, so the walk has to pass it by.
        openNote("a");
        final Thread firstWalk = cachingWalk();
        firstWalk.join(5000);
        // A one-element array, because the lambda cannot assign to a local variable.
        final int[] downloads = {0};
        fileSystem().addSyncStatusListener(fs -> {
            try {
                // Counts status changes seen while a download is under way; each open or read in
                // the store marks one, so every file opened adds at least one.
                downloads[0] += fs.getSyncStatus().download.inProgress ? 1 : 0;
            } catch (DbxException e) {
                throw new AssertionError(e);
            }
        });
        seed("/new.txt", "");
        // A store change must start a new walk thread in place of the finished one.
        assertNotSame(firstWalk, cachingWalk());
        cachingWalk().join(5000);
        assertFalse(cachingWalk().isAlive());
        // At least 3: seed's own create opens new.txt once, and the walk then opens Work/deep.txt
        // and new.txt.
        assertTrue("opens: " + downloads[0], downloads[0] >= 3);
        // Opening deep.txt succeeds only if the walk closed it, since the store refuses a file
        // that is already open; the editor must still show "a".
        fileSystem().open(new DbxPath("/Work/deep.txt")).close();
        assertEquals("a", noteTitle());

        // A closed activity's listeners go with it: a later change starts no walk for it.
        final NoteActivity closed = mActivity;
        mController.pause().stop().destroy();
        start();
        // The destroyed activity's last walk thread is kept, and the change below must leave that
        // field unchanged.
        final Thread closedWalk = ReflectionHelpers.getField(closed, "mLastCacheEverythingThread");
        seed("/later.txt", "");
        assertSame(closedWalk, ReflectionHelpers.getField(closed, "mLastCacheEverythingThread"));
    }

    // Helpers

    /** Starts the app as a user does, by touch. */
    private void start() {
        // Touch mode is set before building, so the activity starts as it would after a user's
        // touch.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // setup runs create, start and resume and makes the window visible.
        mController = Robolectric.buildActivity(NoteActivity.class).setup();
        mActivity = mController.get();
    }

    /** Links the account through the link screen, then stores a note, or a folder (null). */
    private static void seed(String path, String contents) throws Exception {
        final DbxAccountManager manager = AppConfig.getAccountManager(RuntimeEnvironment.getApplication());
        if (!manager.hasLinkedAccount()) {
            // Building LinkActivity is what links the account; once linked, later seeds skip it.
            Robolectric.buildActivity(LinkActivity.class).setup();
        }
        // forAccount keeps one DbxFileSystem per account, so this is the same store the activity
        // uses.
        final DbxFileSystem fs = DbxFileSystem.forAccount(manager.getLinkedAccount());
        if (contents == null) {
            fs.createFolder(new DbxPath(path));
        } else {
            final DbxFile file = fs.create(new DbxPath(path));
            file.writeString(contents);
            // Closing matters: the store refuses to open a file that is still open, so the app
            // could not open the note later.
            file.close();
        }
    }

    private static File storeFile(String path) {
        // The path starts with '/', so "/a.txt" maps to files/dropbox/a.txt, the same file the
        // store uses.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "dropbox" + path);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(storeFile(path).toPath()), StandardCharsets.UTF_8);
    }

    private Thread cachingWalk() {
        return ReflectionHelpers.getField(mActivity, "mLastCacheEverythingThread");
    }

    private ListView listView() {
        return (ListView) mActivity.findViewById(android.R.id.list);
    }

    private List<String> rows() {
        final List<String> rows = new ArrayList<String>();
        final ListView list = listView();
        // Reads only the rows laid out as child views; a missing list or adapter gives an empty
        // list.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    private View row(String name) {
        // An absent name gives index -1, for which getChildAt returns null.
        return listView().getChildAt(rows().indexOf(name));
    }

    private static int iconOf(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    private void clickRow(String name) {
        final int position = rows().indexOf(name);
        // The click passes the adapter's item id for that position, then idles the looper so that
        // posted work runs.
        listView().performItemClick(row(name), position, listView().getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void longClickRow(String name) throws Exception {
        waitFor(() -> rows().contains(name));
        final int position = rows().indexOf(name);
        // Calls the list's long-click listener directly rather than acting out a long press.
        listView().getOnItemLongClickListener().onItemLongClick(listView(), row(name), position,
                listView().getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openNote(String name) throws Exception {
        waitFor(() -> rows().contains(name));
        // Lets the caching walk end first, so it is not holding the note when the click opens it.
        cachingWalk().join(5000);
        clickRow(name);
        // Open means a title is shown, the loading view is gone and the pane is closed over the
        // list.
        waitFor(() -> noteTitle() != null && mActivity.findViewById(R.id.note_loading).getVisibility() == View.GONE
                && !((SlidingPaneLayoutWithTouchDisabling) mActivity.findViewById(R.id.sliding_pane)).isOpen());
    }

    private String noteTitle() {
        final TextView title = (TextView) mActivity.findViewById(R.id.note_title);
        return title == null ? null : title.getText().toString();
    }

    private boolean homeAsUp() {
        return (mActivity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private void clickUp() {
        final Toolbar toolbar = (Toolbar) mActivity.findViewById(R.id.my_awesome_toolbar);
        // The Up arrow is taken to be the first ImageButton child of the toolbar.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                clickView(toolbar.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no Up button");
    }

    private static EditText dialogInput() {
        return (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input);
    }

    private static void clickDialogButton(int which) {
        // getButton exists only on AlertDialog, hence the cast of the latest dialog.
        clickView(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which));
    }

    private static void clickView(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DbxFileSystem fileSystem() throws Exception {
        // Throws Unauthorized once the account is unlinked.
        return DbxFileSystem.forAccount(AppConfig.getAccountManager(mActivity).getLinkedAccount());
    }

    private void clickText(String text) {
        findText(mActivity.getWindow().getDecorView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findText(View view, String text) {
        // Depth first and exact match: the first view whose whole text equals the string wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            final android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Robolectric draws nothing by itself; sliding goes on as the views are drawn. */
    private void drawFrame() {
        final View decor = mActivity.getWindow().getDecorView();
        // Skips a window with no size, since createBitmap rejects a zero width or height.
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /**
     * Runs the main looper a frame at a time until the condition holds; loaders and the store
     * work off it, and the pane slides over frames.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds of 16 ms of looper time plus a 10 ms real sleep: 8 s of looper time, and at
        // least 5 s of wall time, before giving up.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawFrame();
            if (condition.call()) {
                return;
            }
            // The real sleep gives background threads such as the caching walk time to run, which
            // idling the looper does not.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
