/*
 * Tests DatabaseStorage and DatabaseHelper under Robolectric. The first test writes parcels
 * through App.parcels() and reads them back with a separate DatabaseStorage, waiting until the
 * stored copy matches each put or removal. The second builds bare in-memory databases at several
 * old schema versions and runs onUpgrade on them. Parcel writes reach the database through the App
 * singletons, not through the storage object the test reads with.
 */
package synergy.android.parceltracking.data;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import synergy.android.parceltracking.Backend;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.model.TrackingRecord;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /** A parcel stored with its records (zip too), then changed, loads back equal; a removed one is gone. */
    @Test
    public void parcelsRoundTrip() throws Exception {
        // An empty object is served, so the download started by the put brings nothing. The stored
        // parcel can then equal the one built here.
        Backend.serve("{}");
        TrackingRecord first = record(1000, TrackingRecord.State.ELECTRONIC_NOTIFICATION_OF_SHIPMENT, 0.25f);
        Parcel parcel = new Parcel.Editor("RA123456785CN").setDescription("Shoes").setCountryCode("RU")
                .setTimeCreated(500).putRecords(Collections.singletonList(first)).commit();
        App.parcels().put(parcel);
        DatabaseStorage storage = new DatabaseStorage();
        // The database is not updated the moment put returns. The test polls until no download is
        // queued for the number and the loaded list equals the put parcel.
        Backend.await(() -> !App.network().isDownloadQueued("RA123456785CN")
                && storage.loadAllParcels().equals(Collections.singletonList(parcel)));
        // The record's zip must survive the round trip, not only the parcel fields.
        assertEquals("101000", storage.loadAllParcels().get(0).getRecords().iterator().next().zip);

        // putRecords on the edit adds the new record to the existing one rather than replacing it,
        // which the count of 2 below checks.
        Parcel changed = parcel.edit().setStatus(Parcel.Status.DELIVERED).setHasUnreadRecords(false)
                .putRecords(Collections.singletonList(record(2000, TrackingRecord.State.DELIVERED_TO_RECIPIENT, 0)))
                .commit();
        App.parcels().put(changed);
        Backend.await(() -> storage.loadAllParcels().equals(Collections.singletonList(changed)));
        assertEquals(2, storage.loadAllParcels().get(0).getRecords().size());

        // Removal also reaches storage only later, so the check is a poll.
        App.parcels().remove("RA123456785CN");
        Backend.await(() -> storage.loadAllParcels().isEmpty());
    }

    /** Upgrading from 9 adds the places cache, from 10..12 renews it; both keep parcels; older drops them. */
    @Test
    public void upgradePaths() {
        // Version 8 is below the point where parcels are kept, 9 has no places cache, and 10 and
        // 12 have an old one-column cache.
        for (int version : new int[] {8, 9, 10, 12}) {
            // A null path opens an in-memory database, so each round starts empty.
            SQLiteDatabase db = SQLiteDatabase.create(null);
            db.execSQL(DatabaseHelper.ParcelsTable.CREATE_COMMAND);
            db.execSQL(DatabaseHelper.TrackingRecordTable.CREATE_COMMAND);
            // Versions above 9 get a cache table with only request_text. The insert after the
            // upgrade then only works if the upgrade rebuilt the table with locale, timestamp and
            // types.
            if (version > 9) db.execSQL("create table location_cache (request_text text)");
            db.execSQL("insert into parcels (number) values ('RA123456785CN')");
            App.databaseHelper().onUpgrade(db, version, DatabaseHelper.DATABASE_VERSION);
            // An upgrade from 8 drops the parcel row, while upgrades from 9 and later keep it.
            assertEquals(version == 8 ? 0 : 1, DatabaseUtils.queryNumEntries(db, "parcels"));
            // Fails with an SQL error unless location_cache exists with these columns. This covers
            // both the newly added table and the renewed one.
            db.execSQL("insert into location_cache (request_text, locale, timestamp, types)"
                    + " values ('moscow', 'en_US', 1, '')");
            db.close();
        }
    }

    /**
     * Fills the record's fields with fixed values so the round trip compares them.
     */
    private static TrackingRecord record(long date, TrackingRecord.State state, float weight) {
        TrackingRecord r = new TrackingRecord("RA123456785CN");
        r.date = date;
        r.state = state;
        r.message = state.name();
        r.location = "Moscow";
        r.detailedLocation = "Moscow 101000";
        r.zip = "101000";
        r.service = "Russian Post";
        r.weight = weight;
        return r;
    }
}
