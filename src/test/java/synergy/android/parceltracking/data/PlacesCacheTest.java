/*
 * Tests PlacesCache, which keeps places for tracking records in the location_cache table, keyed by
 * lowercased location text and locale. The first test lets the app's own provider fill the cache
 * from served places. A connectivity broadcast then triggers a fetch of the entry still missing.
 * The second test seeds aged rows directly and drives a cache built with a recording provider
 * through requestUpdate. Both read the table back through rows().
 */
package synergy.android.parceltracking.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import synergy.android.parceltracking.Backend;
import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.geo.Place;
import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.model.TrackingRecord;

@RunWith(RobolectricTestRunner.class)
public class PlacesCacheTest {

    /**
     * Served place JSON for Moscow, used in both responses of the first test so the Moscow entry
     * is always available.
     */
    private static final String MOSCOW = "{'name':'Moscow','postal_code':'101000','lat':55.7,'lng':37.6}";

    /** Places of a parcel's events are geocoded, stored, and the missing ones fetched when back online. */
    @Test
    public void geocodesCachesAndRefreshesOnConnection() throws Exception {
        // Two events: Moscow has a matching served place and Kazan has none yet, so only one cache
        // row can appear.
        Backend.serve("{'parcels':[{'trackingNumber':'AB1','events':["
                + "{'eventId':100,'date':1000,'location':'Moscow','zip':'101000'},"
                + "{'eventId':110,'date':2000,'location':'Kazan'}]}],'places':[" + MOSCOW + "]}");
        App.parcels().put(new Parcel.Editor("AB1").commit());
        Locale locale = App.getCurrentLocale();
        Backend.await(() -> App.parcels().get("AB1").getRecords().size() == 2
                && rows().size() == 1);
        // Row format is request_text|locale|location_name|latitude. The request text is stored
        // lowercased and the locale as en_US.
        assertEquals("moscow|en_US|Moscow|55.7", rows().get(0));
        TrackingRecord kazan = App.parcels().get("AB1").getNewestRecord();
        // Kazan has no place yet, so the lookup returns null.
        assertNull(App.placesCache().getPlace(kazan, locale));

        // The second response adds Kazan so the retry can succeed.
        Backend.serve("{'places':[" + MOSCOW + ",{'name':'Kazan','lat':55.8,'lng':49.1}]}");
        // A connectivity change makes the cache fetch the places it lacks.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Backend.await(() -> App.placesCache().getPlace(kazan, locale) != null);
        assertEquals(55.8, App.placesCache().getPlace(kazan, locale).getLatitude(), 0);
        // The fetched Kazan place is also written, giving a second row.
        Backend.await(() -> rows().size() == 2);
    }

    /** Entries older than 7 days are still returned, downloaded again, and left out of the table. */
    @Test
    public void expiredEntriesAreRefreshedAndNotStored() throws Exception {
        Backend.serve("{}");
        // Timestamps are in milliseconds. Moscow (8 days) and Omsk (9 days) are older than seven
        // days; Kazan (6 days) is not.
        long day = 24 * 60 * 60 * 1000L, now = System.currentTimeMillis();
        SQLiteDatabase db = App.databaseHelper().getWritableDatabase();
        for (Object[] row : new Object[][] {{"moscow", 8}, {"kazan", 6}, {"omsk", 9}}) {
            ContentValues v = new ContentValues();
            v.put("request_text", (String) row[0]);
            v.put("locale", "en_US");
            v.put("timestamp", now - (Integer) row[1] * day);
            v.put("location_name", "old");
            v.put("types", "");
            db.insertOrThrow("location_cache", null, v);
        }
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        // The provider records each location it is asked for and answers with a place named new. A
        // name of new therefore marks a fresh download, and old marks a seeded row.
        PlacesCache cache = new PlacesCache((record, locale) -> {
            asked.add(record.location);
            Place place = new Place();
            place.setName("new");
            return place;
        });
        TrackingRecord moscow = record(1000, "Moscow"), kazan = record(2000, "Kazan");
        // Moscow is expired, yet it is still answered from its old row.
        Backend.await(() -> cache.getPlace(moscow, Locale.US) != null);
        assertEquals("old", cache.getPlace(moscow, Locale.US).getName());

        // Moscow and Kazan now belong to a stored parcel; Omsk appears in none.
        App.parcels().put(new Parcel.Editor("AB1").putRecords(Arrays.asList(moscow, kazan)).commit());
        cache.requestUpdate();
        Backend.await(() -> "new".equals(cache.getPlace(moscow, Locale.US).getName()) && rows().size() == 2);
        // Only the expired Moscow was fetched; Kazan, six days old, was not.
        assertEquals(Collections.singletonList("Moscow"), asked);
        assertEquals("old", cache.getPlace(kazan, Locale.US).getName());
        // Omsk, expired and not refreshed, is gone from the table. Latitude reads 0.0 because
        // neither the seeded rows nor the new place set one.
        assertEquals(Arrays.asList("kazan|en_US|old|0.0", "moscow|en_US|new|0.0"), rows());
    }

    private static TrackingRecord record(long date, String location) {
        TrackingRecord r = new TrackingRecord("AB1");
        r.date = date;
        r.location = location;
        return r;
    }

    /**
     * Reads every cache row as a pipe-joined string, sorted by the first column, request_text.
     */
    private static List<String> rows() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = App.databaseHelper().getReadableDatabase().rawQuery(
                "select request_text, locale, location_name, latitude from location_cache order by 1", null)) {
            while (c.moveToNext()) rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getDouble(3));
        }
        return rows;
    }
}
