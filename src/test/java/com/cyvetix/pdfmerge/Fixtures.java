package com.cyvetix.pdfmerge;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.cyvetix.pdfmerge.model.AppState;
import com.cyvetix.pdfmerge.model.FileItem;
import com.cyvetix.pdfmerge.model.OutputFilesDb;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.network.PdfServiceClient;
import stubs.server.MergeServer;

/** What every test starts from: a fresh app state, a synchronous WorkManager and the server stand-in. */
public final class Fixtures {
    public static final String AUTHORITY = "com.cyvetix.pdfmerge.fileprovider";

    public static Application setUp() throws Exception {
        // process-wide state outlives a test in Robolectric's sandbox, unlike the test's folders
        for (Class<?> singleton : new Class<?>[]{AppState.class, OutputFilesDb.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field pathCache = FileProvider.class.getDeclaredField("sCache");
        pathCache.setAccessible(true);
        ((Map<?, ?>) pathCache.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // shared storage as on a device: mounted, with Documents in it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        // Robolectric registers manifest receivers without their intent-filter priority (-1 there)
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.getBroadcastReceiver().getClass().getPackage().getName().endsWith(".receivers")) {
                receiver.getIntentFilter().setPriority(-1);
            }
        }
        try {
            new MergeServer(MergeServer.PORT);
        } catch (BindException alreadyRunning) {
            // started by an earlier test of this run
        }
        return app;
    }

    /**
     * A PDF of the given number of pages, each with its number in black, in the app's documents
     * folder, or in a folder below it.
     */
    public static File pdf(String name, int pages) throws IOException {
        File file = new File(PdfServiceClient.getDocumentsDirectory(RuntimeEnvironment.getApplication()), name);
        file.getParentFile().mkdirs();
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                    text.beginText();
                    text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 48);
                    text.newLineAtOffset(72, 600);
                    text.showText("Page " + (i + 1));
                    text.endText();
                }
            }
            document.save(file);
        }
        return file;
    }

    /** A server task with the given parts, its merge asked for. */
    public static String mergedTask(File... parts) {
        PdfServiceClient client = new PdfServiceClient(RuntimeEnvironment.getApplication());
        ArrayList<String> ids = client.registerNewTask("token");
        for (int i = 0; i < parts.length; i++) {
            FileItem item = new FileItem();
            item.setUri(contentUri(parts[i]).toString());
            item.setUserId(ids.get(0));
            item.setTaskId(ids.get(1));
            client.uploadFile(item, i);
        }
        client.merge(ids.get(0), ids.get(1), "application/pdf", "0");
        return ids.get(1);
    }

    public static Uri contentUri(File file) {
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), AUTHORITY, file);
    }

    /** Lays the view out on a 720 x 1280 screen, so a list binds its rows. */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
    }

    /** Runs the main looper until the condition holds; background threads go on meanwhile. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
