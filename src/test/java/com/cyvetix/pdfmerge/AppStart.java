/*
 * Saves a picture of the launcher activity as it first appears, with storage mounted and the
 * start-up initializers already run.
 */
package com.cyvetix.pdfmerge;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, the Android host here, as a device would: WorkManager's
 * start-up provider, then the manifest's launcher activity; saves the main screen to
 * target/main-screen.png. Not a test: run it with mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With storage mounted, getDocumentsDirectory returns a folder rather than null during the
        // first onCreate.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The start-up provider's authority is the package name plus ".androidx-startup"; setting
        // it up runs the initializers before any activity uses them.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is read from the manifest's launcher entry, so the picture follows whichever
        // activity the manifest names.
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // visible() attaches the window, so the decor view gets a laid-out size; a zero size would
        // make createBitmap throw.
        Activity activity = Robolectric.buildActivity(main, launcher).setup().visible().get();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen saved to target/main-screen.png");
    }
}
