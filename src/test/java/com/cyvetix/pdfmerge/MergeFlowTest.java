/*
 * End-to-end tests of the merge flow, run under Robolectric against a PdfServiceClient built in
 * setUp. Picked PDFs are uploaded and merged by the server, and a poll job, a push message or a
 * direct ConversionHandler call then reports the outcome. A finished merge is downloaded, and each
 * outcome posts one notification. The helper converting puts each row into both AppState's
 * in-memory list and the stored list, so whichever path runs updates the very object the test is
 * watching. Downloads and notifications happen off the test thread, so checks wait through
 * Fixtures.await, and awaitServer runs first so the server is done with the task.
 */
package com.cyvetix.pdfmerge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.cyvetix.pdfmerge.activities.MainActivityTemp;
import com.cyvetix.pdfmerge.jobs.OnePollJob;
import com.cyvetix.pdfmerge.model.AppPreferences;
import com.cyvetix.pdfmerge.model.AppState;
import com.cyvetix.pdfmerge.model.FileUtils;
import com.cyvetix.pdfmerge.model.OutputFile;
import com.cyvetix.pdfmerge.services.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import app.conversion.ConversionHandler;
import app.conversion.UploadHelper;
import app.network.PdfServiceClient;

@RunWith(RobolectricTestRunner.class)
public class MergeFlowTest {
    private Application app;
    private PdfServiceClient client;

    @Before
    public void setUp() throws Exception {
        // Fixtures.setUp supplies the application; the client is built from it so every test talks
        // to the same server setup.
        app = Fixtures.setUp();
        client = new PdfServiceClient(app);
    }

    @Test
    public void pickedPdfsAreUploadedMergedPolledAndDownloaded() throws Exception {
        // Simulates a user picking two PDFs of 2 and 1 pages; the merged result is later expected
        // to have 3 pages.
        pick(Fixtures.pdf("in/a.pdf", 2), Fixtures.pdf("in/b.pdf", 1));

        UploadHelper.enqueueUpload();

        // After the upload is enqueued, the picked items are gone, a single output row named
        // "Merged file.pdf" takes their place in status 2, and its start time is already stored.
        OutputFile merged = AppState.getInstance(app).getOutputFiles().get(0);
        assertEquals(2, merged.getStatus());
        assertEquals("Merged file.pdf", merged.getName());
        assertTrue(AppState.getInstance(app).getFileItems().isEmpty());
        assertTrue(new AppPreferences(app).getOutputFiles().get(0).getConversionStartedAt() > 0);
        // The poll below is only meaningful once the server reports something other than
        // PROCESSING for this task.
        awaitServer(merged.getTaskId());

        // the free user's poll comes after an hour; it starts one OnePollJob and retries
        WorkManager workManager = WorkManager.getInstance(app);
        // Only one work item carries the "polling" tag here, so index 0 is that one.
        WorkInfo polling = workManager.getWorkInfosByTag("polling").get().get(0);
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(polling.getId());
        // Still ENQUEUED with one run attempt means the work ran once and was queued again rather
        // than finishing.
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfoById(polling.getId()).get().getState());
        assertEquals(1, workManager.getWorkInfoById(polling.getId()).get().getRunAttemptCount());
        // Job id 1 is the same id runOnePoll hands to OnePollJob through its JobParameters.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1));
        runOnePoll();

        // the download sets the status before it sends the notification, both on the poll's thread
        Fixtures.await(() -> notifications().size() == 1);
        assertEquals(4, merged.getStatus());
        // 2 + 1 pages from the picked inputs give the 3 pages checked here, which shows both
        // inputs were merged in.
        try (PDDocument document = Loader.loadPDF(new File(merged.getUri()))) {
            assertEquals(3, document.getNumberOfPages());
        }
        // The merged file lands in the client's documents directory, and the stored row is updated
        // to status 4 as well as the in-memory one.
        assertEquals(PdfServiceClient.getDocumentsDirectory(app), new File(merged.getUri()).getParentFile());
        assertEquals(4, new AppPreferences(app).getOutputFiles().get(0).getStatus());
        // The notification's tap intent opens MainActivityTemp and carries SUCCESSFUL_NOTIFICATION
        // set to true.
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivityTemp.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("SUCCESSFUL_NOTIFICATION", false));
    }

    /** One result a poll, as Robolectric's manifest receivers take one ordered broadcast at a time. */
    @Test
    public void eachPollResultTakesItsOwnPath() throws Exception {
        // Element 1 of registerNewTask's list is used as a task id; that task is never given
        // input, so it never finishes on the server.
        OutputFile succeeded = converting(Fixtures.mergedTask(Fixtures.pdf("in/a.pdf", 1)), 0);
        // The extra second in converting puts these rows just past 178 and 179 minutes; the test
        // shows 178 minutes stays converting while 179 minutes is failed as stuck, so the cutoff
        // lies between them.
        OutputFile pending = converting(client.registerNewTask("token").get(1), 178);
        awaitServer(succeeded.getTaskId());
        runOnePoll();
        Fixtures.await(() -> succeeded.getStatus() == 4 && notifications().size() == 1);
        assertTrue(new File(succeeded.getUri()).isFile());

        // A text file is not a PDF, so this merge fails on the server and the poll turns the row
        // to status 5.
        OutputFile failed = converting(Fixtures.mergedTask(text("in/notes.txt")), 0);
        awaitServer(failed.getTaskId());
        runOnePoll();
        Fixtures.await(() -> failed.getStatus() == 5 && notifications().size() == 2);

        // No awaitServer here, since this task never leaves processing; only its age makes the
        // poll fail it.
        OutputFile stuck = converting(client.registerNewTask("token").get(1), 179);
        runOnePoll();
        Fixtures.await(() -> stuck.getStatus() == 5 && notifications().size() == 3);

        // After three polls the row of 178 minutes is still converting, and the earlier success is
        // left untouched.
        assertEquals(2, pending.getStatus());
        assertEquals(4, succeeded.getStatus());
        assertEquals(3, notifications().size());
    }

    @Test
    public void oneHandlerDownloadsEachMergeThatItFindsReady() throws Exception {
        OutputFile first = converting(Fixtures.mergedTask(Fixtures.pdf("in/a.pdf", 1)), 0);
        OutputFile second = converting(Fixtures.mergedTask(Fixtures.pdf("in/b.pdf", 2)), 0);
        awaitServer(first.getTaskId());
        awaitServer(second.getTaskId());
        // A single handler instance serves both calls, so any state it keeps across calls must not
        // stop the second download.
        ConversionHandler handler = new ConversionHandler(app);

        handler.onConverted(0);
        Fixtures.await(() -> first.getStatus() == 4 && notifications().size() == 1);
        handler.onConverted(1);
        Fixtures.await(() -> second.getStatus() == 4 && notifications().size() == 2);
    }

    @Test
    public void pushMessagesFollowTheTaskAndTheTokenIsStored() throws Exception {
        // The service is built through Robolectric so onNewToken and onMessageReceived run with a
        // real Context.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken("push-token");
        assertEquals("push-token", new AppPreferences(app).getFToken());

        String done = Fixtures.mergedTask(Fixtures.pdf("in/a.pdf", 2));
        OutputFile ready = converting(done, 0);
        // Both these tasks are registered but never merged; only the push messages decide what
        // happens to them.
        OutputFile failed = converting(client.registerNewTask("token").get(1), 0);
        OutputFile lost = converting(client.registerNewTask("token").get(1), 0);
        awaitServer(done);

        // The result URL names the finished task and asks for pages 1 and 2; the PDF of 2 pages
        // checked below comes from it.
        service.onMessageReceived(push("http://localhost:8731/tasks/" + done + "/file?pages=1,2", "SUCCEED", done));
        Fixtures.await(() -> ready.getStatus() == 4 && notifications().size() == 1);
        // A FAILED push needs no result URL, and an empty one is given.
        service.onMessageReceived(push("", "FAILED", failed.getTaskId()));
        Fixtures.await(() -> failed.getStatus() == 5 && notifications().size() == 2);
        // The URL names a task "none", so the file cannot be fetched; the row ends in status 9,
        // not 5, and still posts a notification.
        service.onMessageReceived(push("http://localhost:8731/tasks/none/file", "SUCCEED", lost.getTaskId()));
        Fixtures.await(() -> lost.getStatus() == 9 && notifications().size() == 3);
        try (PDDocument document = Loader.loadPDF(new File(ready.getUri()))) {
            assertEquals(2, document.getNumberOfPages());
        }
        assertEquals(3, notifications().size());
    }

    @Test
    public void aFailedCallWithoutConnectionNotifiesOnce() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A known task returns a status even without any input, while an unknown one returns null.
        assertNotNull(client.getTaskStatus(client.registerNewTask("token").get(1)));
        assertNull(client.getTaskStatus("unknown"));
        // The condition holds at once; the count is read only after this await returns, and with a
        // connection a null result posts nothing.
        Fixtures.await(() -> true);
        assertEquals(0, notifications().size());

        // With no active network, two failing calls post a single notification titled with the
        // no_connection string, not one per call.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(client.getTaskStatus("unknown"));
        assertNull(client.getTaskStatus("unknown"));
        Fixtures.await(() -> true);
        assertEquals(1, notifications().size());
        assertEquals(app.getString(R.string.no_connection),
                notifications().get(0).extras.getString("android.title"));
    }

    /**
     * Each file goes through FileUtils.fileInfoFromUri with a content URI, as a file picked by the
     * user would.
     */
    private void pick(File... files) {
        for (File file : files) {
            AppState.getInstance(app).getFileItems().add(FileUtils.fileInfoFromUri(Fixtures.contentUri(file), app));
        }
    }

    /** A converting row (status 2) for the task, started the given minutes ago. */
    private OutputFile converting(String taskId, int minutesAgo) {
        OutputFile file = new OutputFile();
        // The name takes the first 8 characters of the task id, so the id must be at least 8
        // characters long or substring throws.
        file.setName(taskId.substring(0, 8) + ".pdf");
        file.setTaskId(taskId);
        file.setStatus(2);
        // The extra 1000 ms pushes the start past the whole minute, e.g. 179 minutes gives
        // 10,740,000 + 1,000 = 10,741,000 ms ago.
        file.setConversionStartedAt(System.currentTimeMillis() - minutesAgo * 60000L - 1000);
        AppState.getInstance(app).getOutputFiles().add(file);
        // Stored as well as held in memory, so code that reads AppPreferences sees the same row as
        // code that reads AppState.
        new AppPreferences(app).saveOutputFiles(AppState.getInstance(app).getOutputFiles());
        return file;
    }

    /**
     * Writes a file that only claims a document name but holds plain text, into the documents
     * directory, for use as a merge input that must fail.
     */
    private File text(String name) throws Exception {
        File file = new File(PdfServiceClient.getDocumentsDirectory(app), name);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("not a pdf");
        }
        return file;
    }

    private void awaitServer(String taskId) throws InterruptedException {
        // Element 1 of the status list is the state; getTaskStatus returns null for an unknown
        // task, so this needs a registered task id.
        Fixtures.await(() -> !client.getTaskStatus(taskId).get(1).equals("PROCESSING"));
    }

    /** The host's part of JobScheduler: it runs the job that ConversionHandler.scheduleOnePoll asked for. */
    private void runOnePoll() {
        // true: the poll goes on in its thread, which calls jobFinished
        assertTrue(Robolectric.buildService(OnePollJob.class).create().get().onStartJob(new JobParameters(null, null, 1,
                new PersistableBundle(), null, null, 0, false, false, false, null, null, null)));
    }

    /**
     * Builds a push with the three data keys the service reads: result URL, status and task id.
     */
    private static RemoteMessage push(String result, String status, String taskId) {
        Bundle data = new Bundle();
        data.putString("result", result);
        data.putString("status", status);
        data.putString("taskId", taskId);
        return new RemoteMessage(data);
    }

    /**
     * Every notification posted so far through the shadowed NotificationManager, which the tests
     * count after each outcome.
     */
    private List<android.app.Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
