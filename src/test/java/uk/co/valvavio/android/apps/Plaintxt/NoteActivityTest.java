package uk.co.valvavio.android.apps.Plaintxt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.dropbox.sync.android.LinkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import uk.co.valvavio.android.apps.Plaintxt.activity.NoteActivity;

@RunWith(RobolectricTestRunner.class)
public class NoteActivityTest {

    private ActivityController<NoteActivity> mController;
    private NoteActivity mActivity;

    @Test
    public void firstRunShowsTheLinkButton() {
        start();
        assertNull(mActivity.findViewById(R.id.sliding_pane));
        assertTrue(visibleTexts().contains("Link to Dropbox"));
    }

    @Test
    public void linkOpensTheRootListAndStaysLinked() throws Exception {
        start();
        clickText("Link to Dropbox");
        final Intent linkIntent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        final Activity link = Robolectric.buildActivity(LinkActivity.class, linkIntent).setup().get();
        assertTrue(link.isFinishing());
        mController.pause();
        shadowOf(mActivity).receiveResult(linkIntent, shadowOf(link).getResultCode(), null);
        mController.resume();
        waitFor(() -> mActivity.findViewById(R.id.empty_text).getVisibility() == View.VISIBLE);
        assertNotNull(mActivity.findViewById(R.id.sliding_pane));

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
        shadowOf(mActivity).receiveResult(linkIntent, Activity.RESULT_CANCELED, null);
        mController.resume();
        assertNull(mActivity.findViewById(R.id.sliding_pane));
        assertTrue(visibleTexts().contains("Link to Dropbox"));
    }

    // Helpers

    private void start() {
        mController = Robolectric.buildActivity(NoteActivity.class).setup();
        mActivity = mController.get();
    }

    private static void link() {
        Robolectric.buildActivity(LinkActivity.class).setup();
    }

    private DbxFileSystem fileSystem() throws Exception {
        return DbxFileSystem.forAccount(AppConfig.getAccountManager(mActivity).getLinkedAccount());
    }

    private void clickText(String text) {
        findText(mActivity.getWindow().getDecorView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> visibleTexts() {
        final List<String> texts = new ArrayList<String>();
        collectTexts(mActivity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            final android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    private static View findText(View view, String text) {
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

    /** Runs the main looper until the condition holds; loaders and the store work off it. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
