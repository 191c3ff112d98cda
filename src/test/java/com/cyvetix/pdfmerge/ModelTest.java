/*
 * Tests two parts of the model: an OutputFile survives a save, an update and a reload through
 * AppPreferences, and FileUtils.uniqueFileName picks a name clear of both the files on disk and
 * the names in a list.
 */
package com.cyvetix.pdfmerge;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.cyvetix.pdfmerge.model.AppPreferences;
import com.cyvetix.pdfmerge.model.FileUtils;
import com.cyvetix.pdfmerge.model.OutputFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Fixtures.setUp();
    }

    @Test
    public void outputFileRoundTripsThroughTheDatabase() {
        AppPreferences prefs = new AppPreferences(app);
        OutputFile file = new OutputFile();
        file.setName("Merged file.pdf");
        file.setStatus(2);
        file.setTaskId("t1");
        file.setConversionStartedAt(1234L);
        ArrayList<OutputFile> files = new ArrayList<>();
        files.add(file);
        prefs.saveOutputFiles(files);

        // The update changes status, uri and size on a row that is already saved; the size check
        // of 1 below shows it replaced the row instead of adding one.
        file.setStatus(4);
        file.setUri("/x/Merged file.pdf");
        file.setSize("2 KB");
        prefs.updateOutputFile(file);

        OutputFile stored = prefs.getOutputFiles().get(0);
        assertEquals(1, prefs.getOutputFiles().size());
        assertEquals("Merged file.pdf", stored.getName());
        assertEquals(4, stored.getStatus());
        assertEquals("/x/Merged file.pdf", stored.getUri());
        assertEquals("2 KB", stored.getSize());
        assertEquals(1234L, stored.getConversionStartedAt());
        // The date text is derived from the start time, so an equal start time gives an equal
        // text.
        assertEquals(file.getDateText(), stored.getDateText());
    }

    @Test
    public void uniqueNamesAvoidFilesOnDiskAndInTheList() throws Exception {
        Fixtures.pdf("Merged file.pdf", 1);
        OutputFile listed = new OutputFile();
        listed.setName("Merged file(1).pdf");
        ArrayList<OutputFile> files = new ArrayList<>();
        files.add(listed);

        // "Merged file.pdf" exists as a file and "Merged file(1).pdf" is taken in the list, so the
        // count goes on to (2).
        assertEquals("Merged file(2).pdf", FileUtils.uniqueFileName("Merged file.pdf", files, app));
        // A name that clashes with neither is returned unchanged.
        assertEquals("Other.pdf", FileUtils.uniqueFileName("Other.pdf", files, app));
    }
}
