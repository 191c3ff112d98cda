/*
 * Opens PdfRenderActivity on a PDF of two pages placed in AppState's output list and checks that
 * one page is drawn at a time, with the title showing "Page n of m". The drawn bitmap is checked
 * by counting pixels, not by comparing it to an image: mostly white, plus enough dark pixels for
 * the page number. Swipes are sent as raw touch events through the swipe helper to step between
 * pages and to show that swiping past the last page stays there.
 */
package com.cyvetix.pdfmerge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cyvetix.pdfmerge.activities.PdfRenderActivity;
import com.cyvetix.pdfmerge.model.AppState;
import com.cyvetix.pdfmerge.model.OutputFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PdfRenderActivityTest {

    @Test
    public void showsOnePageAtATimeAndSwipesBetweenThem() throws Exception {
        Fixtures.setUp();
        OutputFile file = new OutputFile();
        file.setUri(Fixtures.pdf("two pages.pdf", 2).getPath());
        AppState.getInstance(RuntimeEnvironment.getApplication()).getOutputFiles().add(file);

        // The "position" extra picks the row in AppState's output list, here index 0, the file
        // added above.
        PdfRenderActivity activity = Robolectric.buildActivity(PdfRenderActivity.class,
                new Intent().putExtra("position", 0)).setup().get();
        assertEquals("Page 1 of 2", activity.getTitle().toString());
        // white paper with the page's black number on it
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.pdf_page)).getDrawable()).getBitmap();
        // Reads every pixel of the shown bitmap into one array, row by row.
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        int white = 0, dark = 0;
        for (int pixel : pixels) {
            if (pixel == Color.WHITE) white++;
            else if (Color.red(pixel) < 64 && Color.green(pixel) < 64 && Color.blue(pixel) < 64) dark++;
        }
        // More than 90% pure white pixels means the page is rendered as white paper, not left
        // blank or transparent.
        assertTrue(white > pixels.length * 0.9);
        // Dark means all three channels under 64; over 100 such pixels shows the page number was
        // drawn.
        assertTrue(dark > 100);

        View page = activity.findViewById(R.id.pdf_page);
        // Moving from x 400 to 100, right to left, advances a page.
        swipe(page, 400, 100);
        assertEquals("Page 2 of 2", activity.getTitle().toString());
        // A second forward swipe on the last page keeps the title at page 2.
        swipe(page, 400, 100);
        assertEquals("Page 2 of 2", activity.getTitle().toString());
        // Moving left to right goes back a page.
        swipe(page, 100, 400);
        assertEquals("Page 1 of 2", activity.getTitle().toString());
    }

    /**
     * Sends a down event, three moves and an up event at y 300, 10 ms apart; from 400 to 100 the x
     * values are 400, 325, 250, 175, 100.
     */
    private static void swipe(View view, float fromX, float toX) {
        long start = SystemClock.uptimeMillis();
        int steps = 4;
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        for (int i = 1; i <= steps; i++) {
            float x = fromX + (toX - fromX) * i / steps;
            int action = i == steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 10 * i, action, x, 300, 0));
        }
    }
}
