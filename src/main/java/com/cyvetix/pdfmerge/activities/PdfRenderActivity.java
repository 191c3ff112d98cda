/*
 * Shows one page of a stored output file at a time, rendered with PdfRenderer into a white bitmap.
 * The file is found by its index in AppState's output list. Swipes from SwipeTouchListener move
 * pageIndex one step within the document's bounds. The descriptor and renderer stay open for the
 * activity's life and are closed in onDestroy.
 */
package com.cyvetix.pdfmerge.activities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvetix.pdfmerge.R;
import com.cyvetix.pdfmerge.model.AppState;
import com.cyvetix.pdfmerge.model.SwipeActions;
import com.cyvetix.pdfmerge.model.SwipeTouchListener;

import java.io.File;
import java.io.IOException;

/**
 * Shows the pages of the output file at the "position" extra one at a time: a swipe left shows
 * the next page, a swipe right the previous one.
 */
public class PdfRenderActivity extends AppCompatActivity implements SwipeActions {
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    private ImageView pageView;
    /**
     * Zero-based; the title shows it plus one.
     */
    private int pageIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_render);
        pageView = findViewById(R.id.pdf_page);
        pageView.setOnTouchListener(new SwipeTouchListener(this, this));

        int position = getIntent().getIntExtra("position", 0);
        // The row's URI must be a file path, as downloadFile stores, not a content URI.
        File file = new File(AppState.getInstance(this).getOutputFiles().get(position).getUri());
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            showPage(0);
        } catch (IOException e) {
            // When the file can't be opened the renderer stays null, which onDestroy allows for.
            Toast.makeText(this, getString(R.string.file_not_found), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void showPage(int index) {
        pageIndex = index;
        PdfRenderer.Page page = renderer.openPage(index);
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        // Rendering draws only the page content, so the bitmap is filled white first.
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // PdfRenderer allows only one open page at a time, so the page is closed before another
        // can be opened.
        page.close();
        pageView.setImageBitmap(bitmap);
        // Gives page_of one-based numbers: index 0 of a 3-page file passes 1 and 3.
        setTitle(getString(R.string.page_of, index + 1, renderer.getPageCount()));
    }

    @Override
    public void onSwipeLeft() {
        if (pageIndex + 1 < renderer.getPageCount()) showPage(pageIndex + 1);
    }

    @Override
    public void onSwipeRight() {
        if (pageIndex > 0) showPage(pageIndex - 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The renderer is closed before the descriptor it reads.
            if (renderer != null) renderer.close();
            if (descriptor != null) descriptor.close();
        } catch (IOException ignore) {
        }
    }
}
