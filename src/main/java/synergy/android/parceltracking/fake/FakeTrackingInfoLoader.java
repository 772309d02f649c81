/*
 * Simulates a tracking service that returns a parcel's records plus the next step of a fixed route
 * from a shared history table. The single-parcel lookup checks connectivity through the app's
 * network helper, sleeps for a random delay, may throw on a random draw, then copies the parcel's
 * existing records and appends one new record. The batch lookup calls the single lookup for each
 * parcel in turn, so the delays add up and one thrown exception ends the whole batch. Each call
 * depends only on how many records the parcel already holds.
 */
package synergy.android.parceltracking.fake;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.model.TrackingRecord;
import synergy.android.parceltracking.net.TrackingInfoLoader;
import synergy.android.parceltracking.util.Threads;

/**
 * Test implementation of {@link TrackingInfoLoader} that simulates a parcel's tracking history,
 * adding one record per request with a random network latency. <b>It is not thread safe</b>.
 */
public class FakeTrackingInfoLoader implements TrackingInfoLoader {
    /**
     * Ordered route; the entry at index n becomes a parcel's (n+1)-th record.
     */
    private static final Record[] TRACK_HISTORY = new Record[]{
            new Record("Поступила на почту", "Гонконг"),
            new Record("Прибыла в сортировочный центр", "Гонконг"),
            new Record("Покинула почту", "Гонконг"),
            new Record("Импорт", "Оренбург"),
            new Record("Передана таможне", "Оренбург"),
            new Record("Таможенное оформление завершено. Выпущена таможней", "Оренбург"),
            new Record("Покинула пункт международного обмена", "Оренбург"),
            new Record("Прибыла в сортировочный центр", "Москва"),
            new Record("Прибыла в сортировочный центр", "Санкт-Петербург"),
            new Record("Покинула сортировочный центр", "Санкт-Петербург"),
            new Record("Вручена адресату", "Санкт-Петербург")
    };

    /**
     * Compared against nextDouble(), which is never below 0.0, so at this value no IOException is
     * thrown.
     */
    private static final double NET_FAIL_PROBABILITY = 0.0;
    /**
     * Upper bound in milliseconds; nextInt draws the delay from 0 up to 9999 inclusive.
     */
    private static final int MAX_NET_LATENCY = 10000;

    private final Random random = new Random();

    @Override
    public Collection<TrackingRecord> getTrackingInfo(final Parcel p) throws IOException {
        // Offline returns an empty list rather than the parcel's existing records, with no delay.
        if (!App.network().isInternetAvailable()) return Collections.emptyList();

        networkLatency(MAX_NET_LATENCY, NET_FAIL_PROBABILITY);

        List<TrackingRecord> result = new ArrayList<>();
        result.addAll(p.getRecords());
        // The count of existing records picks the next step: a parcel with 3 records gets
        // TRACK_HISTORY[3]. From 11 records on, nothing is appended and the copy is returned
        // unchanged.
        final int index = result.size();
        if (index < TRACK_HISTORY.length) {
            // Anonymous subclass whose instance initializer fills the record's fields after the
            // constructor has run.
            result.add(new TrackingRecord(p.getNumber()) {{
                date = System.currentTimeMillis();
                message = TRACK_HISTORY[index].message;
                location = TRACK_HISTORY[index].location;
                service = "Почта Роисси";
                weight = 0.55f;
            }});
        }
        return result;
    }

    // Downloads tracking info of every parcel in the input collection
    @Override
    public Map<String, Collection<TrackingRecord>> getTrackingInfo(Collection<Parcel> parcels) throws Exception {
        // Keyed by parcel number, so a later parcel with the same number replaces the earlier
        // entry.
        Map<String, Collection<TrackingRecord>> result = new HashMap<>();
        for (Parcel p : parcels) {
            result.put(p.getNumber(), getTrackingInfo(p));
        }
        return result;
    }

    /**
     * Blocks the calling thread; an IOException is thrown only after the sleep has completed.
     */
    private void networkLatency(int randomLatencyMax, double failProbability) throws IOException {
        Threads.sleep(random.nextInt(randomLatencyMax));
        if (random.nextDouble() < failProbability) {
            throw new IOException("From fake");
        }
    }

    private static class Record {
        public final String message;
        public final String location;

        public Record(String message, String location) {
            this.message = message;
            this.location = location;
        }
    }
}
