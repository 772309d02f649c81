/*
 * Robolectric runs its single test. It starts ApiServer on stubs/sample-data.json and sets the
 * three service URLs as system properties before the activity is built. It then sets up
 * MainActivity and drains the main looper. Last, it measures, lays out and draws the window's
 * decor view into a 480x800 bitmap saved as PNG. The server is stopped after the class.
 */
package synergy.android.parceltracking;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import synergy.android.parceltracking.gui.activities.MainActivity;
import synergy.android.parceltracking.stub.ApiServer;

/**
 * The start command's host, not a test: starts the stand-in server with the sample data, lets
 * Robolectric create ParcelsApplication from the manifest, launches MainActivity and saves a
 * picture of its window to target/start.png. Run by name: mvn test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ApiServer.start(new File("stubs/sample-data.json"));
        // These are set in @BeforeClass, so they are in place before the test builds the activity.
        System.setProperty("myparcels.url", server.getUrl() + ApiServer.MYPARCELS_PATH);
        System.setProperty("geocoder.url", server.getUrl());
        System.setProperty("places.url", server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This runs the tasks queued on the main looper, such as event bus deliveries, before the
        // window is drawn.
        ShadowLooper.idleMainLooper();
        View window = activity.getWindow().getDecorView();
        // The size is set by hand so the drawing has a fixed 480x800 layout.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/start.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the start: " + file);
    }
}
