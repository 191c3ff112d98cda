/*
 * Drives the results list in MainActivityTemp through its rows, long-press menus and dialogs, and
 * checks what each action does to the file on disk, the AppState row and the stored record. Rows
 * are set up either as files placed on disk before launch, or as records inserted through
 * AppPreferences with a chosen status. Each menu action runs through the menu helper, which
 * long-presses a row, taps the action in the latest dialog and idles the main looper; started
 * activities are then read back through next. Status changes traced here: cancel turns 1 into 8, 2
 * into 7 and 3 into 9, and trying again turns 9 back into 3 and then 4.
 */
package com.cyvetix.pdfmerge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetix.pdfmerge.activities.MainActivityTemp;
import com.cyvetix.pdfmerge.activities.PdfRenderActivity;
import com.cyvetix.pdfmerge.model.AppPreferences;
import com.cyvetix.pdfmerge.model.AppState;
import com.cyvetix.pdfmerge.model.OutputFile;

import app.results.ResultsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ResultsMenuTest {
    private Application app;
    private AppPreferences prefs;
    /**
     * Set by launch, or rebuilt inside a test; row, menu and next all act on whatever activity was
     * built last.
     */
    private MainActivityTemp activity;

    @Before
    public void setUp() throws Exception {
        app = Fixtures.setUp();
        prefs = new AppPreferences(app);
    }

    @Test
    public void aReadyRowOpensTheViewerAndItsMenuViewsOpensSharesAndDetails() throws Exception {
        // The row for report.pdf appears without being saved, so by default the list is filled
        // from the files on disk at launch.
        File report = Fixtures.pdf("report.pdf", 2);
        launch();
        // a chooser finds the apps that take the file
        ComponentName reader = new ComponentName("com.example.reader", "Reader");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(reader);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(reader, new IntentFilter(Intent.ACTION_CHOOSER));

        // Tapping a ready row starts PdfRenderActivity, and the menu's view action passes the
        // row's position as "position".
        row(0).performClick();
        assertEquals(PdfRenderActivity.class.getName(), next().getComponent().getClassName());
        menu(0, R.id.action_view);
        assertEquals(0, next().getIntExtra("position", -1));

        menu(0, R.id.action_open);
        // Open and share are sent as chooser intents, so the real intent sits in EXTRA_INTENT and
        // carries the file's content URI.
        Intent open = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Fixtures.contentUri(report), open.getData());
        menu(0, R.id.action_share);
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Fixtures.contentUri(report), share.getParcelableExtra(Intent.EXTRA_STREAM));

        menu(0, R.id.action_details);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("report.pdf", text(details, R.id.details_file_name));
        assertEquals(report.getPath(), text(details, R.id.details_file_path));
        // The size shown in the details dialog must match the size held in the stored record.
        assertEquals(prefs.getOutputFiles().get(0).getSize(), text(details, R.id.details_file_size));
    }

    @Test
    public void renameChangesTheFileAndItsRecordAndRefusesATakenName() throws Exception {
        File report = Fixtures.pdf("report.pdf", 1);
        Fixtures.pdf("taken.pdf", 1);
        launch();
        // Both files are listed, in an order the test does not fix, so the row is found by its
        // name.
        int position = AppState.getInstance(app).getOutputFiles().get(0).getName().equals("report.pdf") ? 0 : 1;

        // The rename to a name already on disk is refused with the filename_exists toast, and the
        // original file stays where it was.
        rename(position, "taken");
        assertEquals(app.getString(R.string.filename_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(report.isFile());

        // a name the file can't take leaves the row and its record as they were
        rename(position, "sub/final");
        assertTrue(report.isFile());
        assertEquals(report.getPath(), AppState.getInstance(app).getOutputFiles().get(position).getUri());
        assertEquals("report.pdf", prefs.getOutputFiles().get(position).getName());

        // The .pdf extension is added to the typed name, and the old path no longer exists.
        rename(position, "final");
        assertFalse(report.exists());
        assertTrue(new File(report.getParentFile(), "final.pdf").isFile());
        ArrayList<String> stored = new ArrayList<>();
        for (OutputFile file : prefs.getOutputFiles()) stored.add(file.getName());
        assertTrue(stored.contains("final.pdf"));
        assertTrue(stored.contains("taken.pdf"));
    }

    @Test
    public void removeKeepsTheFileAndDeleteCanBeUndoneUntilTheSnackbarGoes() throws Exception {
        File kept = Fixtures.pdf("kept.pdf", 1);
        launch();
        // Remove from list only drops the record; the file itself stays on disk.
        menu(0, R.id.action_remove_from_list);
        assertTrue(prefs.getOutputFiles().isEmpty());
        assertTrue(kept.isFile());

        File deleted = Fixtures.pdf("deleted.pdf", 1);
        prefs.saveDownloadedFile(deleted);
        // The list is copied into AppState and the activity rebuilt so the saved file shows up as
        // row 0.
        AppState.getInstance(app).setOutputFiles(prefs.getOutputFiles());
        activity = Robolectric.buildActivity(MainActivityTemp.class).setup().get();
        menu(0, R.id.action_delete);
        assertTrue(AppState.getInstance(app).getOutputFiles().isEmpty());
        // Undo through the snackbar, then running the looper for 5 seconds, past the point the
        // delete would have taken effect, leaves both record and file in place.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, prefs.getOutputFiles().size());
        assertTrue(deleted.isFile());

        menu(0, R.id.action_delete);
        // Without undo, the same 5 seconds let the delete go through on both the record and the
        // file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(prefs.getOutputFiles().isEmpty());
        assertFalse(deleted.exists());
    }

    @Test
    public void runningRowsAreCancelledFailedOnesRemovedAndACancelledDownloadTriedAgain() throws Exception {
        String merged = Fixtures.mergedTask(Fixtures.pdf("in/part.pdf", 1));
        for (int status : new int[]{1, 2, 3, 5}) {
            OutputFile file = new OutputFile();
            file.setName("file " + status + ".pdf");
            file.setStatus(status);
            // Only the status 3 row gets a real merged task, so its later retry has something to
            // download.
            file.setTaskId(status == 3 ? merged : "task " + status);
            prefs.insertOutputFile(file);
        }
        launch();

        menu(0, R.id.action_cancel);
        menu(1, R.id.action_cancel);
        menu(2, R.id.action_cancel);
        ArrayList<OutputFile> rows = AppState.getInstance(app).getOutputFiles();
        // Each running status changes on cancel (1 into 8, 2 into 7, 3 into 9), and the status 3
        // row's new status is also stored.
        assertEquals(8, rows.get(0).getStatus());
        assertEquals(7, rows.get(1).getStatus());
        assertEquals(9, rows.get(2).getStatus());
        assertEquals(9, prefs.getOutputFiles().get(2).getStatus());
        assertTrue(AppState.getInstance(app).isConverting());

        // Removing the failed row in status 5 leaves 3 stored records.
        menu(3, R.id.action_remove_from_list);
        assertEquals(3, prefs.getOutputFiles().size());

        // Try again on the cancelled download sets it back to status 3 at once, before the
        // download ends.
        row(2).findViewById(R.id.try_again).performClick();
        assertEquals(3, rows.get(2).getStatus());
        // the row, shown again while it downloads, offers no second try
        ((ResultsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.results_fragment)).refreshList();
        assertEquals(View.GONE, row(2).findViewById(R.id.try_again).getVisibility());
        // The download runs off the main thread; the test waits for status 4, then checks the file
        // and that the progress stands at 100.
        Fixtures.await(() -> rows.get(2).getStatus() == 4);
        assertTrue(new File(rows.get(2).getUri()).isFile());
        assertEquals(100, AppState.getInstance(app).getProgress());
    }

    @Test
    public void aCancelledUploadsDropDownRemovesItFromTheList() throws Exception {
        OutputFile cancelled = new OutputFile();
        cancelled.setName("cancelled.pdf");
        cancelled.setStatus(8);
        cancelled.setTaskId("task 8");
        prefs.insertOutputFile(cancelled);
        launch();

        row(0).findViewById(R.id.drop_down_layout).performClick();
        // The drop-down menu is read only after the looper has run for 30 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        ShadowDialog.getLatestDialog().findViewById(R.id.action_remove_from_list).performClick();
        assertTrue(AppState.getInstance(app).getOutputFiles().isEmpty());
        assertTrue(prefs.getOutputFiles().isEmpty());
    }

    @Test
    public void aRowThatShowedAReadyFileOpensNothingOnceItShowsAFailedOne() throws Exception {
        prefs.saveDownloadedFile(Fixtures.pdf("report.pdf", 1));
        // With directory scanning off, only stored records are listed, so removing the ready row
        // leaves the failed one as row 0.
        prefs.setGetFilesFromDirectory(false);
        OutputFile failed = new OutputFile();
        failed.setName("failed.pdf");
        failed.setStatus(5);
        failed.setTaskId("task 5");
        prefs.insertOutputFile(failed);
        launch();

        menu(0, R.id.action_remove_from_list);
        row(0).performClick();
        // Tapping a failed row starts no activity, even though that view once showed the ready
        // file.
        assertNull(next());
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivityTemp.class).setup().get();
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.fragment_results_recycler_view);
        // Fixtures.layout lays out the list so holders exist; a position that is not laid out
        // yields a null holder and then an exception.
        Fixtures.layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and taps the action in the menu that opens. */
    private void menu(int position, int action) {
        row(position).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        // Lets the work the action posted to the main looper run before the test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void rename(int position, String name) {
        menu(position, R.id.action_rename);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.rename_edittext)).setText(name);
        // The text is set and the positive button pressed, with no looper idle afterwards.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private Intent next() {
        // Takes and consumes the next activity the activity started; returns null when none was
        // started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
