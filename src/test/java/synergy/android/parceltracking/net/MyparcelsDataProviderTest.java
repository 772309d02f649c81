/*
 * Feeds a canned JSON reply through Backend.serve and checks how MyparcelsDataProvider turns it
 * into TrackingRecords, through both the batch and the single-parcel getTrackingInfo. It fixes the
 * event mapping: which eventId is dropped, how ids map to TrackingRecord.State, and how dates are
 * turned from seconds into milliseconds. It also fixes how records sharing a timestamp are shifted
 * apart so that each gets its own date.
 */
package synergy.android.parceltracking.net;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import synergy.android.parceltracking.Backend;
import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.model.TrackingRecord;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MyparcelsDataProviderTest {

    /** Event 10 is skipped, seconds become milliseconds, equal dates are made unique, fields are read. */
    @Test
    public void parsesEvents() throws Exception {
        // The first parcel has event 10, which is to be dropped, and three events all at second
        // 1000: one with every field filled, then 140, then the unmapped id 3. The second parcel
        // has one event at 2000.
        Backend.serve("{\"parcels\":[{\"trackingNumber\":\"RA123456785CN\",\"events\":["
                + "{\"eventId\":10,\"date\":900},"
                + "{\"eventId\":100,\"date\":1000,\"event\":\"Accepted\",\"country\":\"CN\",\"location\":\"Shenzhen\","
                + "\"detailedLocation\":\"Futian PO\",\"postalService\":\"China Post\",\"weight\":0.35,\"zip\":\"518048\"},"
                + "{\"eventId\":140,\"date\":1000},{\"eventId\":3,\"date\":1000,\"event\":\"Odd\"}]},"
                + "{\"trackingNumber\":\"LZ987654326DE\",\"events\":[{\"eventId\":200,\"date\":2000}]}]}");
        Parcel a = new Parcel.Editor("RA123456785CN").commit(), b = new Parcel.Editor("LZ987654326DE").commit();
        Map<String, Collection<TrackingRecord>> all =
                new MyparcelsDataProvider().getTrackingInfo(Arrays.asList(a, b));
        // The result is keyed by tracking number. It is copied into a list so the records can be
        // read by position.
        List<TrackingRecord> r = new ArrayList<>(all.get("RA123456785CN"));
        assertEquals(3, r.size());
        assertEquals(1000000, r.get(0).date);
        // All three records share date 1000, which is 1000000 ms, so each later one is pushed 1 ms
        // further: 1000000, 1000001, 1000002.
        assertEquals(1000001, r.get(1).date);
        assertEquals(1000002, r.get(2).date);
        TrackingRecord first = r.get(0);
        // eventId 100 maps to this state, 140 maps to LEFT_INTERNATIONAL_PLACE_OF_EXCHANGE and 3
        // maps to UNKNOWN.
        assertEquals(TrackingRecord.State.ELECTRONIC_NOTIFICATION_OF_SHIPMENT, first.state);
        assertEquals(Arrays.asList("Accepted", "CN", "Shenzhen", "Futian PO", "China Post", "518048"),
                Arrays.asList(first.message, first.countryCode, first.location, first.detailedLocation,
                        first.service, first.zip));
        assertEquals(0.35f, first.weight, 0);
        assertEquals(TrackingRecord.State.LEFT_INTERNATIONAL_PLACE_OF_EXCHANGE, r.get(1).state);
        assertEquals(TrackingRecord.State.UNKNOWN, r.get(2).state);
        // The single-parcel call reads the same served reply and gives b's event at 2000 s as
        // 2000000 ms.
        assertEquals(2000000, new MyparcelsDataProvider().getTrackingInfo(b).iterator().next().date);
    }
}
