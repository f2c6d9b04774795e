/*
 * Runs the app once with native graphics and reports what it shows. It reads the police.data and
 * location properties, answers the prompt accordingly and waits until either a subtitle or a
 * snackbar appears. It then prints the toolbar, drawer and snackbar state and draws the whole
 * window into a PNG. stop still runs afterwards, so the server and singletons are reset as in the
 * other tests.
 */
package uk.co.zenlerix.crime;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app, as Android would, on Robolectric: the README's start command runs this (it is
 * left out of the plain test run). police.data names the police data file (the sample by
 * default); location=lat,lng grants the location prompt and gives the device that location,
 * otherwise the prompt is refused. Prints what the screen shows and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    private final AppHarness app = new AppHarness();

    @Test
    public void start() throws Exception {
        // A relative path is resolved against the working directory of the run.
        app.start(new File(System.getProperty("police.data", "stubs/police/sample.json")));
        String location = System.getProperty("location", "");
        if (location.isEmpty()) {
            app.refuseLocation();
        } else {
            // location must be two comma-separated numbers, latitude first; anything else throws
            // here and ends the run.
            String[] ll = location.split(",");
            app.grantLocation(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
        }
        // A snackbar also ends the wait, so a run whose load fails still prints its state and
        // saves a screen.
        app.settle(() -> !app.subtitle().isEmpty() || app.snackbar() != null);

        DrawerLayout d = app.drawer();
        System.out.println("title:    " + app.toolbar().getTitle());
        System.out.println("subtitle: " + app.subtitle());
        System.out.println("drawers:  start " + (d.isDrawerOpen(Gravity.START) ? "open" : "closed") + ", end " + (d.isDrawerOpen(Gravity.END) ? "open" : "closed"));
        System.out.println("snackbar: " + app.snackbar());

        View root = app.activity.getWindow().getDecorView();
        // The bitmap takes the window's laid-out size, so this draw covers the full screen, unlike
        // settle's 1-by-1 draws.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // The target directory must already exist, or FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen:   target/screen.png");
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }
}
