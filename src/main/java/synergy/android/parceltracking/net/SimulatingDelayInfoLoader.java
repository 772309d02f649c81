/*
 * Implements TrackingInfoLoader without fetching anything. Both calls sleep for a random time and
 * then return empty results, so callers get slow, record-free answers.
 */
package synergy.android.parceltracking.net;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Random;

import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.model.TrackingRecord;
import synergy.android.parceltracking.util.MillisecondsIn;
import synergy.android.parceltracking.util.Threads;

public class SimulatingDelayInfoLoader implements TrackingInfoLoader {

    /**
     * Eight times MillisecondsIn.SECOND.
     */
    private static final long AVERAGE_DELAY = 4 * 2 * MillisecondsIn.SECOND;
    private final Random random = new Random();

    @Override
    public Collection<TrackingRecord> getTrackingInfo(Parcel parcel) throws Exception {
        delay();
        return Collections.emptyList();
    }

    @Override
    public Map<String, Collection<TrackingRecord>> getTrackingInfo(Collection<Parcel> parcels) throws Exception {
        delay();
        // An empty map means every requested number looks up null records in the caller.
        return Collections.emptyMap();
    }

    private void delay() {
        // nextInt returns 0 up to AVERAGE_DELAY minus 1, and doubling gives a range from 0 to just
        // under twice AVERAGE_DELAY with a mean near AVERAGE_DELAY.
        int millis = random.nextInt((int) AVERAGE_DELAY);
        Threads.sleep(millis * 2);
    }

}
