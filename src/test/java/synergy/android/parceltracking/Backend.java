package synergy.android.parceltracking;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import synergy.android.parceltracking.stub.ApiServer;

/**
 * For tests: the stand-in server, answering from data the test writes, and a wait for the app's
 * background work.
 */
public final class Backend {
    private static final File DATA = new File("target/test-data.json").getAbsoluteFile();
    private static ApiServer server;

    private Backend() {}

    /**
     * Writes the server's data file ({"parcels": [...], "places": [...]}, as ApiServer reads it)
     * and points the app's settings at the server.
     */
    public static synchronized void serve(String json) throws IOException {
        Files.write(DATA.toPath(), json.getBytes(StandardCharsets.UTF_8));
        if (server == null) {
            server = ApiServer.start(DATA);
        }
        System.setProperty("myparcels.url", server.getUrl() + ApiServer.MYPARCELS_PATH);
        System.setProperty("geocoder.url", server.getUrl());
        System.setProperty("places.url", server.getUrl());
    }

    /**
     * Runs the main looper until the condition holds; fails after 10 seconds.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(10);
        }
    }
}
