/*
 * Drives MainActivityTemp under Robolectric. Each test starts from Fixtures.setUp, seeds the
 * preferences, AppState or the documents folder, and launches the activity through launch(), which
 * lays out both lists so their rows bind. It then checks views, stored rows, dialogs and sent
 * intents. Broadcasts reach the screen only when the main looper is idled, so the tests idle
 * before asserting on them.
 */
package com.cyvetix.pdfmerge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetix.pdfmerge.activities.MainActivityTemp;
import com.cyvetix.pdfmerge.model.AppPreferences;
import com.cyvetix.pdfmerge.model.AppState;
import com.cyvetix.pdfmerge.model.FileItem;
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
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shared by every test; both are set again before each one.
     */
    private Application app;
    private AppPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = Fixtures.setUp();
        // Reads the same storage the activity writes, so the tests can see its stored changes.
        prefs = new AppPreferences(app);
    }

    @Test
    public void startShowsBothListsAndMarksFilesGoneFromDisk() {
        // A ready row whose path does not exist should show file_not_found and be stored with
        // status 6. The second row has no path, and only the first row's result is checked.
        OutputFile gone = new OutputFile();
        gone.setName("gone.pdf");
        gone.setStatus(4);
        gone.setUri("/nowhere/gone.pdf");
        gone.setTaskId("t1");
        prefs.insertOutputFile(gone);
        OutputFile unsaved = new OutputFile();
        unsaved.setName("unsaved.pdf");
        unsaved.setStatus(4);
        unsaved.setTaskId("t2");
        prefs.insertOutputFile(unsaved);

        MainActivityTemp activity = launch(new Intent());

        assertEquals(View.VISIBLE, mergeView(activity).findViewById(R.id.tap_plus_info).getVisibility());
        assertEquals(app.getString(R.string.file_not_found), rowText(resultsList(activity), 0, R.id.file_status_textview));
        assertEquals(6, prefs.getOutputFiles().get(0).getStatus());
        // Checks the counter after a single launch, on top of what setUp leaves stored.
        assertEquals(8, prefs.getCounterRateUsDialog());
    }

    @Test
    public void pdfsAlreadyInTheDocumentsFolderAreListedOnce() throws Exception {
        // A PDF placed before two launches gives one ready row, which shows the import runs once:
        // the first launch clears the flag.
        Fixtures.pdf("earlier.pdf", 1);
        launch(new Intent());
        MainActivityTemp again = launch(new Intent());

        assertEquals(1, prefs.getOutputFiles().size());
        assertEquals(4, prefs.getOutputFiles().get(0).getStatus());
        // The row shows the name without its extension.
        assertEquals("earlier", rowText(resultsList(again), 0, R.id.filename_textview));
        assertFalse(prefs.isGetFilesFromDirectory());
    }

    @Test
    public void pickedFilesShowInTheMergeListWithTheirSize() throws Exception {
        // The PDF sits in a subfolder, which the import skips, so it shows up only as a picked
        // file.
        File pdf = Fixtures.pdf("in/a.pdf", 1);
        File text = new File(pdf.getParentFile(), "notes.txt");
        assertTrue(text.createNewFile());
        MainActivityTemp activity = launch(new Intent());

        activity.findViewById(R.id.add_button).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("application/pdf", picker.getType());
        Intent picked = new Intent();
        // Two items in ClipData take the multiple-selection path. The text file is still added as
        // a row, and a toast warns about it.
        picked.setClipData(ClipData.newRawUri("", Fixtures.contentUri(pdf)));
        picked.getClipData().addItem(new ClipData.Item(Fixtures.contentUri(text)));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);

        RecyclerView list = mergeView(activity).findViewById(R.id.merge_fragment_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("a.pdf", rowText(list, 0, R.id.filename_textview));
        // A one-page PDF is small enough that its size reads in bytes.
        assertTrue(rowText(list, 0, R.id.file_status_textview).endsWith("bytes"));
        assertEquals("application/pdf", AppState.getInstance(app).getFileItems().get(0).getMimeType());
        assertEquals(app.getString(R.string.wrong_file_input), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsAreTintedWhileHeldMovedAndSwipedAway() throws Exception {
        // Rows are put straight into AppState, with no files behind them; dragging and swiping
        // don't need any.
        for (String name : new String[]{"a.pdf", "b.pdf", "c.pdf"}) {
            FileItem item = new FileItem();
            item.setName(name);
            AppState.getInstance(app).getFileItems().add(item);
        }
        MainActivityTemp activity = launch(new Intent());
        RecyclerView list = mergeView(activity).findViewById(R.id.merge_fragment_recycler_view);
        // The touch helper's callback is private, so it is read by reflection from the list's
        // first item decoration.
        Field callbackField = ItemTouchHelper.class.getDeclaredField("mCallback");
        callbackField.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) callbackField.get(list.getItemDecorationAt(0));
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);

        // Holding a row tints it background_2, and clearView sets it back to white.
        callback.onSelectedChanged(first, ItemTouchHelper.ACTION_STATE_DRAG);
        assertEquals(ContextCompat.getColor(app, R.color.background_2), background(first));
        // Moving a from 0 to 2 turns a,b,c into b,c,a, so c is at 1 and a at 2.
        callback.onMove(list, first, list.findViewHolderForAdapterPosition(2));
        callback.clearView(list, first);
        assertEquals(ContextCompat.getColor(app, R.color.white), background(first));
        assertEquals("c.pdf", AppState.getInstance(app).getFileItems().get(1).getName());
        assertEquals("a.pdf", AppState.getInstance(app).getFileItems().get(2).getName());

        // The list is laid out before each swipe because removing a row changes the bound holders;
        // three swipes at 0 empty it.
        for (int i = 0; i < 3; i++) {
            Fixtures.layout(list);
            callback.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        }
        assertTrue(AppState.getInstance(app).getFileItems().isEmpty());
        assertEquals(View.VISIBLE, mergeView(activity).findViewById(R.id.tap_plus_info).getVisibility());
    }

    @Test
    public void mergeLocksTheListShowsAFailedUploadAndRetries() throws Exception {
        File a = Fixtures.pdf("in/a.pdf", 1);
        File b = Fixtures.pdf("in/b.pdf", 1);
        MainActivityTemp activity = launch(new Intent());
        pick(activity, a, b);
        File moved = new File(b.getPath() + ".away");
        // Renaming the second picked file makes its content URI unreadable, so its upload fails
        // while the first file's can succeed.
        assertTrue(b.renameTo(moved));
        View blocker = mergeView(activity).findViewById(R.id.merge_fragment_prevent_list_touch);
        TextView line = activity.findViewById(R.id.upload_status);

        activity.findViewById(R.id.merge_button).performClick();
        // The blocker shows as soon as the merge button is clicked, before any broadcast.
        assertEquals(View.VISIBLE, blocker.getVisibility());
        // Idling delivers the broadcasts from the upload, which the fixtures' synchronous
        // WorkManager has already run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.upload_failed_line), line.getText().toString());
        assertEquals(View.GONE, blocker.getVisibility());
        // The task id kept from the failed try turns up on the merged row later, so the retry uses
        // the same server task.
        String task = AppState.getInstance(app).getFileItems().get(0).getTaskId();

        // With the file restored, a second click uploads both parts and asks for the merge.
        assertTrue(moved.renameTo(b));
        activity.findViewById(R.id.merge_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", line.getText().toString());
        assertEquals(View.GONE, blocker.getVisibility());
        assertEquals(View.VISIBLE, mergeView(activity).findViewById(R.id.tap_plus_info).getVisibility());
        assertEquals("Merged file", rowText(resultsList(activity), 0, R.id.filename_textview));
        assertEquals(task, AppState.getInstance(app).getOutputFiles().get(0).getTaskId());
        // After the merge a dialog with the circular progress shape is showing.
        Dialog slowConversion = ShadowDialog.getLatestDialog();
        assertTrue(slowConversion.isShowing());
        assertNotNull(slowConversion.findViewById(R.id.circular_shape1));

        // A broadcast sent with the private permission reaches the screen's receiver; "3" becomes
        // "Uploading file 3".
        app.sendBroadcast(new Intent("com.cyvetix.pdfmerge.ACTION_UPLOAD_FILE_STARTED")
                .putExtra("com.cyvetix.pdfmerge.FILENUM", "3"), "com.cyvetix.pdfmerge.PRIVATE");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Uploading file 3", line.getText().toString());
    }

    @Test
    public void theUploadLineIsRestoredOnStart() {
        // Set before the launch, these make onStart show the line without any broadcast.
        AppState.getInstance(app).setVisible(true);
        AppState.getInstance(app).setUploadFileNumber("2");
        MainActivityTemp activity = launch(new Intent());
        assertEquals("Uploading file 2", ((TextView) activity.findViewById(R.id.upload_status)).getText().toString());
    }

    @Test
    public void aTappedNotificationLeadsToTheRatePromptAndTheReview() {
        // The launch's increment brings the counter from 9 to 10.
        prefs.setCounterRateUsDialog(9);
        MainActivityTemp activity = launch(new Intent(app, MainActivityTemp.class).putExtra("SUCCESSFUL_NOTIFICATION", true));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());

        // Choosing to rate opens the review form; two stars and a text are stored, and the rate
        // prompt is turned off.
        prompt.findViewById(R.id.rate_able2doc).performClick();
        Dialog review = ShadowDialog.getLatestDialog();
        review.findViewById(R.id.star_two).performClick();
        ((EditText) review.findViewById(R.id.review_edit_text)).setText("Clear and quick");
        review.findViewById(R.id.review_button).performClick();
        assertEquals(2, prefs.getReviewStars());
        assertEquals("Clear and quick", prefs.getReviewDescription());
        assertFalse(prefs.isShowRateAppDialog());

        // With the prompt enabled again, five stars leads to the store page for the package
        // instead of the review form.
        prefs.setShowRateAppDialog(true);
        ((ResultsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.results_fragment)).showRateUsDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.rate_able2doc).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.star_five).performClick();
        assertEquals(5, prefs.getReviewStars());
        assertEquals("market://details?id=com.cyvetix.pdfmerge",
                shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void anOfflineNetworkNoticeShowsTheDialogInsteadOfTheNotification() {
        launch(new Intent());
        // With no active network the device counts as offline. The fixtures set the manifest
        // receivers to priority -1, so the shown screen gets the ordered broadcast first: it shows
        // a dialog and no notification is posted.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Notification notification = new Notification.Builder(app, "Conversions").build();
        app.sendOrderedBroadcast(new Intent("com.cyvetix.pdfmerge.ACTION_SHOW_NETWORK_NOTIFICATION")
                        .putExtra("REQUEST_CODE", 1).putExtra("NOTIFICATION", notification),
                "com.cyvetix.pdfmerge.PRIVATE", null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    /**
     * setup() runs create, start and resume. Both lists are then laid out so their first rows can
     * be read.
     */
    private MainActivityTemp launch(Intent intent) {
        MainActivityTemp activity = Robolectric.buildActivity(MainActivityTemp.class, intent).setup().get();
        Fixtures.layout(resultsList(activity));
        Fixtures.layout(mergeView(activity).findViewById(R.id.merge_fragment_recycler_view));
        return activity;
    }

    /**
     * One result per file, each through the single-URI path of onActivityResult.
     */
    private void pick(MainActivityTemp activity, File... files) {
        activity.findViewById(R.id.add_button).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        for (File file : files) {
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Fixtures.contentUri(file)));
        }
    }

    private static View mergeView(MainActivityTemp activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.merge_fragment).getView();
    }

    private static RecyclerView resultsList(MainActivityTemp activity) {
        return activity.findViewById(R.id.fragment_results_recycler_view);
    }

    private static String rowText(RecyclerView list, int position, int id) {
        // Laid out again so the holder is bound; an unbound position would give null here.
        Fixtures.layout(list);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static int background(RecyclerView.ViewHolder holder) {
        // Assumes the row's background is a plain ColorDrawable, as the touch callback sets it.
        return ((ColorDrawable) holder.itemView.getBackground()).getColor();
    }
}
