/*
 * Checks the Parcel model through its Editor: a parcel is made by committing an editor and changed
 * by edit(), setters and commit(). Each commit yields a parcel and leaves the source parcel as it
 * was. The tests cover how putRecords merges records into the status, the unread flag, the weight
 * and the newest record, and when commit hands back the very same object.
 */
package synergy.android.parceltracking.model;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ParcelTest {

    /**
     * Builds a record for number RA1 with only its date and weight set. A weight of 0 lets the
     * tests check that zero weights are passed over when the parcel's weight is chosen.
     */
    private static TrackingRecord record(long date, float weight) {
        TrackingRecord r = new TrackingRecord("RA1");
        r.date = date;
        r.weight = weight;
        return r;
    }

    /** New records make an UNKNOWN parcel IN_TRANSIT, mark it unread and take the newest weight given. */
    @Test
    public void putRecordsMerges() {
        // The lower-case number comes back upper-cased, as the next assertion shows.
        Parcel p = new Parcel.Editor("ra1").commit();
        assertEquals("RA1", p.getNumber());
        assertEquals(Parcel.Status.UNKNOWN, p.getStatus());
        Parcel q = p.edit().putRecords(Arrays.asList(record(100, 1f), record(200, 1.5f), record(300, 0))).commit();
        assertEquals(Parcel.Status.IN_TRANSIT, q.getStatus());
        assertTrue(q.hasUnreadRecords());
        // The newest record, at 300, has weight 0, so the weight comes from the record at 200,
        // which is 1.5.
        assertEquals(1.5, q.getWeight(), 0);
        assertEquals(300, q.getNewestRecord().date);
        // The source parcel p still has no records after q was committed from it.
        assertEquals(0, p.getRecords().size());
        Parcel r = q.edit().setStatus(Parcel.Status.DELIVERED).setHasUnreadRecords(false)
                .putRecords(Collections.singleton(record(400, 2f))).commit();
        assertEquals(Parcel.Status.DELIVERED, r.getStatus());
        // putRecords sets the unread flag again even though setHasUnreadRecords(false) came
        // earlier in the same edit. The DELIVERED status set here is kept rather than being turned
        // into IN_TRANSIT.
        assertTrue(r.hasUnreadRecords());
        assertEquals(2, r.getWeight(), 0);
        // The three earlier records plus the new one at 400 give 4.
        assertEquals(4, r.getRecords().size());
    }

    /** commit returns the original parcel when nothing changed, otherwise a changed copy. */
    @Test
    public void commitReturnsOriginalWhenUnchanged() {
        Parcel p = new Parcel.Editor("RA1").commit()
                .edit().putRecords(Collections.singleton(record(100, 0))).setHasUnreadRecords(false).commit();
        // Putting a record with a date the parcel already holds, or a null collection, changes
        // nothing, so commit returns p itself.
        assertSame(p, p.edit().putRecords(Collections.singleton(record(100, 0))).commit());
        assertSame(p, p.edit().putRecords(null).commit());
        Parcel changed = p.edit().setDescription("gift").commit();
        assertNotSame(p, changed);
        assertEquals("gift", changed.getDescription());
        assertNull(p.getDescription());
    }
}
