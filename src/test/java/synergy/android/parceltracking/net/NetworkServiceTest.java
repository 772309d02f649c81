/*
 * Drives NetworkService through the app's singletons, with a scripted loader in place of the
 * network, and watches the events it posts on the app event bus. setUp installs Loader and a
 * subscriber. Each test then fills App.parcels(), requests downloads and waits with Backend.await
 * for the matching event. It then checks which loader calls were made and what ended up in the
 * stored parcels. The last test wraps the loader in LimitRequestPeriodInfoLoader to check its
 * throttling.
 */
package synergy.android.parceltracking.net;

import android.content.Context;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import synergy.android.parceltracking.Backend;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.events.DownloadAllEnded;
import synergy.android.parceltracking.events.DownloadAllStarted;
import synergy.android.parceltracking.events.DownloadTrackingEnded;
import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.model.TrackingRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {
    /**
     * Event names in the order they arrive. The list is synchronized because the bus subscriber
     * writes to it while the test thread polls it during background downloads.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Every DownloadTrackingEnded received, kept so its exception and cancel flag can be
     * inspected.
     */
    private final List<DownloadTrackingEnded> ended = Collections.synchronizedList(new ArrayList<>());
    private final Loader loader = new Loader();

    /**
     * A scripted TrackingInfoLoader. It logs each call, can hold every answer until release is
     * counted down, or can throw a preset exception.
     */
    static class Loader implements TrackingInfoLoader {
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * When true, answers wait on release. This keeps a download pending so the test can see
         * the queued or running state.
         */
        boolean block;
        Exception fail;

        /**
         * Waits if blocked, then throws fail if it is set; otherwise it returns one record for the
         * parcel's number, dated 1000.
         */
        private TrackingRecord answer(Parcel parcel) throws Exception {
            if (block) release.await();
            if (fail != null) throw fail;
            TrackingRecord r = new TrackingRecord(parcel.getNumber());
            r.date = 1000;
            return r;
        }

        @Override
        public Collection<TrackingRecord> getTrackingInfo(Parcel parcel) throws Exception {
            calls.add(parcel.getNumber());
            return Collections.singleton(answer(parcel));
        }

        @Override
        public Map<String, Collection<TrackingRecord>> getTrackingInfo(Collection<Parcel> parcels) throws Exception {
            // Batch calls are logged as "all" and a count, so the tests can tell them apart from
            // single calls.
            calls.add("all " + parcels.size());
            Map<String, Collection<TrackingRecord>> out = new HashMap<>();
            for (Parcel p : parcels) {
                out.put(p.getNumber(), Collections.singleton(answer(p)));
            }
            return out;
        }
    }

    @Before
    public void setUp() throws Exception {
        // An empty reply for any backend request made during the test.
        Backend.serve("{\"parcels\":[],\"places\":[]}");
        // Swaps in the scripted loader before any download is requested.
        App.network().setInfoLoader(loader);
        // An anonymous subscriber that turns each download event into a line in events, for
        // example "queued RA1".
        App.eventBus().register(new Object() {
            @Subscribe public void on(NetworkService.DownloadTrackingEnqueued e) { events.add("queued " + e.getParcelNumber()); }
            @Subscribe public void on(DownloadTrackingEnded e) { ended.add(e); events.add("ended " + e.getParcelNumber()); }
            @Subscribe public void on(DownloadAllStarted e) { events.add("all started"); }
            @Subscribe public void on(DownloadAllEnded e) { events.add("all ended"); }
        });
    }

    private static Parcel parcel(String number, Parcel.Status status) {
        return new Parcel.Editor(number).setStatus(status).commit();
    }

    /** Two requests for one number share one task, which loads the records once. */
    @Test
    public void oneTaskPerNumber() throws Exception {
        // Blocking keeps the first task pending, so the later requests find it still queued.
        loader.block = true;
        App.parcels().put(parcel("RA1", Parcel.Status.UNKNOWN));
        ListenableFuture<?> task = App.network().requestDownload("RA1");
        // put alone already starts a download, as the failure test shows. Both requests here get
        // that same pending future.
        assertSame(task, App.network().requestDownload("RA1"));
        assertTrue(App.network().isDownloadQueued("RA1"));
        loader.release.countDown();
        Backend.await(() -> events.contains("ended RA1"));
        // Only one loader call despite the put and the two requests.
        assertEquals(Arrays.asList("RA1"), loader.calls);
        assertFalse(App.network().isDownloadQueued("RA1"));
        // The loaded record moved the UNKNOWN parcel to IN_TRANSIT.
        assertEquals(Parcel.Status.IN_TRANSIT, App.parcels().get("RA1").getStatus());
    }

    /** Download all fetches the undelivered parcels in one batch between DownloadAllStarted and DownloadAllEnded. */
    @Test
    public void downloadAll() throws Exception {
        loader.block = true;
        App.parcels().setContent(Arrays.asList(parcel("RA1", Parcel.Status.UNKNOWN),
                parcel("RB2", Parcel.Status.IN_TRANSIT), parcel("RC3", Parcel.Status.DELIVERED)));
        App.network().requestDownloadAll();
        Backend.await(() -> events.contains("all started"));
        assertTrue(App.network().isDownloadAllRunning());
        // A second request while the batch is running starts nothing new, as the single "all 2"
        // call below confirms.
        App.network().requestDownloadAll();
        loader.release.countDown();
        Backend.await(() -> events.contains("all ended"));
        // One batch call of two parcels; the DELIVERED RC3 is left out.
        assertEquals(Arrays.asList("all 2"), loader.calls);
        // Two events come before "all started", and two lie between it and "all ended", at indexes
        // 2 and 5.
        assertEquals(2, events.indexOf("all started"));
        assertEquals(5, events.indexOf("all ended"));
        assertFalse(App.network().isDownloadAllRunning());
        assertEquals(1, App.parcels().get("RA1").getRecords().size());
        assertEquals(1, App.parcels().get("RB2").getRecords().size());
        // RC3 got no record because it was not in the batch.
        assertEquals(0, App.parcels().get("RC3").getRecords().size());
    }

    /** Removing a parcel whose download is pending ends it at once, and the late result is dropped. */
    @Test
    public void cancelledOnRemoval() throws Exception {
        loader.block = true;
        App.parcels().put(parcel("RA1", Parcel.Status.UNKNOWN));
        ListenableFuture<?> task = App.network().requestDownload("RA1");
        // Removing the parcel while the loader is blocked ends its download at once.
        App.parcels().remove("RA1");
        Backend.await(() -> events.contains("ended RA1"));
        assertFalse(App.network().isDownloadQueued("RA1"));
        // Releasing the loader lets the abandoned task finish. Waiting for task::isDone makes sure
        // its late result has been handled before the checks.
        loader.release.countDown();
        Backend.await(task::isDone);
        // There is still only one ended event, cancelled and with no exception, and the late
        // record did not bring RA1 back.
        assertEquals(1, ended.size());
        assertNull(ended.get(0).getException());
        assertTrue(ended.get(0).isCancelled());
        assertNull(App.parcels().get("RA1"));
    }

    /** A failing download posts DownloadTrackingEnded with the loader's exception. */
    @Test
    public void failure() throws Exception {
        // Every answer throws this exception, and nothing blocks, so the download that put starts
        // fails at once.
        loader.fail = new IOException("offline");
        App.parcels().put(parcel("RA1", Parcel.Status.UNKNOWN));
        Backend.await(() -> !ended.isEmpty());
        // The very exception object arrives in the event, and no records were stored.
        assertSame(loader.fail, ended.get(0).getException());
        assertEquals(0, App.parcels().get("RA1").getRecords().size());
    }

    /** A second call within 15 minutes skips the wrapped loader; a batch is let through by its oldest parcel. */
    @Test
    public void throttle() throws Exception {
        // Wraps the scripted loader. Its request times live in the shared preferences file named
        // LimitRequestPeriodInfoLoader, keyed by the upper-case number, as the putLong below
        // shows.
        LimitRequestPeriodInfoLoader limit = new LimitRequestPeriodInfoLoader(loader);
        // a has a lower-case number, yet requesting it later throttles a request for RA1.
        Parcel a = parcel("ra1", Parcel.Status.UNKNOWN), b = parcel("RB2", Parcel.Status.UNKNOWN);
        limit.getTrackingInfo(a);
        // Within the period the call returns no records and never reaches the wrapped loader.
        assertEquals(0, throttled(() -> limit.getTrackingInfo(parcel("RA1", Parcel.Status.UNKNOWN)).size()));
        // The batch passes because RB2 has never been requested, even though a just was.
        limit.getTrackingInfo(Arrays.asList(a, b));
        // Now both parcels were requested within the period, so the batch is held back too.
        assertEquals(0, throttled(() -> limit.getTrackingInfo(Arrays.asList(a, b)).size()));
        assertEquals(Arrays.asList("RA1", "all 2"), loader.calls);
        // Backdates RA1's stored time by exactly the 15-minute period.
        App.application().getSharedPreferences("LimitRequestPeriodInfoLoader", Context.MODE_PRIVATE).edit()
                .putLong("RA1", System.currentTimeMillis() - 15 * 60 * 1000).commit();
        // The batch goes through because RA1's time is now old enough, although RB2 was requested
        // moments ago. Both parcels get a record.
        assertEquals(2, limit.getTrackingInfo(Arrays.asList(a, b)).size());
        // That batch stored a fresh time for a, so a single request for it is throttled again.
        assertEquals(0, throttled(() -> limit.getTrackingInfo(a).size()));
        // Three real loader calls were made: RA1, the first batch and the backdated batch.
        assertEquals(3, loader.calls.size());
    }

    /**
     * Runs the call with the current thread's interrupt flag set.
     */
    private static int throttled(Callable<Integer> call) throws Exception {
        Thread.currentThread().interrupt();
        try {
            return call.call();
        } finally {
            // Thread.interrupted() clears the flag whatever the call did, so it cannot leak into
            // later code on the test thread.
            Thread.interrupted();
        }
    }
}
