/*
 * Runs the main screen. On creation it bumps the rate-prompt counter, imports the PDFs already in
 * the documents folder once, and wires the add button to the system document picker and the merge
 * button to the upload. Picked documents become rows in AppState's shared list of files to merge,
 * and the merge fragment redraws from it. Between onStart and onStop a receiver that needs the
 * app's private permission turns upload and merge broadcasts into the status line, the list lock
 * and list refreshes. Broadcasts sent while the screen is stopped are missed, so onStart rebuilds
 * the line from AppState.
 */
package com.cyvetix.pdfmerge.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.conversion.UploadHelper;
import app.network.PdfServiceClient;
import app.results.MergeFragment;
import app.results.ResultsFragment;

import com.cyvetix.pdfmerge.R;
import com.cyvetix.pdfmerge.model.AppPreferences;
import com.cyvetix.pdfmerge.model.AppState;
import com.cyvetix.pdfmerge.model.FileItem;
import com.cyvetix.pdfmerge.model.FileUtils;

import java.io.File;

/**
 * The app's start: the files to merge above, the merged files below, and the upload's progress
 * line between them.
 */
public class MainActivityTemp extends AppCompatActivity {
    /**
     * onActivityResult matches this code, so results of any other request are ignored.
     */
    private static final int PICK_PDF_REQUEST = 1;

    private MergeFragment mergeFragment;
    private ResultsFragment resultsFragment;
    private TextView uploadStatus;

    /**
     * Uses fields set in onCreate; it is registered only while the activity is started, so those
     * views exist whenever it runs.
     */
    private final BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions outside these cases change nothing.
            switch (intent.getAction()) {
                case "com.cyvetix.pdfmerge.ACTION_UPLOAD_FILE_STARTED":
                    // The extra is the number of the file being sent, as text; "3" shows as
                    // "Uploading file 3" in the test.
                    uploadStatus.setText(getString(R.string.uploading_file, intent.getStringExtra("com.cyvetix.pdfmerge.FILENUM")));
                    break;
                case "com.cyvetix.pdfmerge.ACTION_UPLOAD_FAILED_LAYOUT":
                // Both failure actions show the failure line and unlock the list, but leave the
                // list as it is, so the picked files stay for another try.
                case "com.cyvetix.pdfmerge.ACTION_ERROR_LAYOUT":
                    uploadStatus.setText(R.string.upload_failed_line);
                    mergeFragment.hideTouchBlocker();
                    break;
                // On success the list is redrawn from AppState; the test shows it empty
                // afterwards, with the hint to tap plus visible.
                case "com.cyvetix.pdfmerge.ACTION_UPLOAD_FILES_FINISHED":
                    uploadStatus.setText("");
                    mergeFragment.hideTouchBlocker();
                    mergeFragment.updateList();
                    break;
                case "com.cyvetix.pdfmerge.ACTION_MERGE_CALL_SUCCESS":
                    resultsFragment.refreshList();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPreferences settings = new AppPreferences(this);
        // Counts every onCreate, including each recreation after a configuration change.
        settings.setCounterRateUsDialog(settings.getCounterRateUsDialog() + 1);
        // Runs before the layout is set, so AppState's output list is already filled when the
        // fragments are looked up.
        listLocalFiles(settings);

        setContentView(R.layout.activity_main);
        mergeFragment = (MergeFragment) getSupportFragmentManager().findFragmentById(R.id.merge_fragment);
        resultsFragment = (ResultsFragment) getSupportFragmentManager().findFragmentById(R.id.results_fragment);
        uploadStatus = findViewById(R.id.upload_status);

        findViewById(R.id.add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OPEN_DOCUMENT with the openable category returns content URIs that a content
                // resolver can stream; several picks arrive as ClipData.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/pdf");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(intent, PICK_PDF_REQUEST);
            }
        });
        findViewById(R.id.merge_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing picked the click does nothing. Otherwise the list is locked before
                // the upload starts, so rows can't be moved or swiped mid-upload; the receiver
                // unlocks it on the finished or failed broadcast.
                if (AppState.getInstance(MainActivityTemp.this).getFileItems().size() > 0) {
                    mergeFragment.showTouchBlocker();
                    UploadHelper.enqueueUpload();
                }
            }
        });

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The grant result is not handled here; the request is asked again on every start
            // while the permission is missing.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
        // A launch from the success notification passes its intent to the results list, which the
        // test shows leading to the rate prompt.
        if (getIntent().getBooleanExtra("SUCCESSFUL_NOTIFICATION", false)) {
            resultsFragment.handleStatusIntent(getIntent());
        }
    }

    /**
     * On the first start, the PDFs already in the documents folder become ready rows, once.
     */
    private void listLocalFiles(AppPreferences settings) {
        // The early return when storage is missing leaves the flag set, so a later start tries
        // again. Once a folder is read, the flag is cleared even if it held no PDFs.
        if (!settings.isGetFilesFromDirectory()) return;
        File dir = PdfServiceClient.getDocumentsDirectory(this);
        if (dir == null) return;
        // listFiles gives null when the path can't be listed.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Only plain files count, and the extension test ignores case, so "A.PDF" is
                // taken; subfolders and their files are skipped.
                if (file.isFile() && file.getName().toLowerCase().endsWith(".pdf")) {
                    settings.saveDownloadedFile(file);
                }
            }
        }
        settings.setGetFilesFromDirectory(false);
        // Reloads the shared output list from preferences so the imported rows show.
        AppState.getInstance(this).setOutputFiles(settings.getOutputFiles());
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("com.cyvetix.pdfmerge.ACTION_UPLOAD_FILE_STARTED");
        filter.addAction("com.cyvetix.pdfmerge.ACTION_UPLOAD_FAILED_LAYOUT");
        filter.addAction("com.cyvetix.pdfmerge.ACTION_ERROR_LAYOUT");
        filter.addAction("com.cyvetix.pdfmerge.ACTION_UPLOAD_FILES_FINISHED");
        filter.addAction("com.cyvetix.pdfmerge.ACTION_MERGE_CALL_SUCCESS");
        // Only senders holding the private permission reach this receiver.
        registerReceiver(uploadReceiver, filter, "com.cyvetix.pdfmerge.PRIVATE", null);

        AppState appState = AppState.getInstance(this);
        // When an upload was running while the screen was away, its number comes from AppState:
        // visible with "2" gives "Uploading file 2".
        if (appState.isVisible()) {
            uploadStatus.setText(getString(R.string.uploading_file, appState.getUploadFileNumber()));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(uploadReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a result without data, adds nothing.
        if (requestCode != PICK_PDF_REQUEST || resultCode != RESULT_OK || data == null) return;
        // Multiple selection fills ClipData, and a single pick uses getData. Each URI goes through
        // addFile, then the list redraws once.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                addFile(data.getClipData().getItemAt(i).getUri());
            }
        } else {
            addFile(data.getData());
        }
        mergeFragment.updateList();
    }

    private void addFile(Uri uri) {
        FileItem item = FileUtils.fileInfoFromUri(uri, this);
        // Skips URIs that fileInfoFromUri gives no item for.
        if (item != null) {
            AppState.getInstance(this).getFileItems().add(item);
        }
    }
}
