package synergy.android.parceltracking.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.events.InternetConnectionChanged;
import synergy.android.parceltracking.geo.Place;
import synergy.android.parceltracking.geo.PlaceProvider;
import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.model.ParcelCollection;
import synergy.android.parceltracking.model.TrackingRecord;
import synergy.android.parceltracking.util.MillisecondsIn;

public class PlacesCache implements PlaceProvider
{
    private static class Key
    {
        public final String requestText;
        public final String localeName;

        Key(final TrackingRecord record, final String localeName)
            { this(record.getPlaceName(), localeName); }

        Key(final String text, final String localeName)
        {
            // Keys differing only in letter case share one entry, both in memory and in the
            // database.
            this.requestText = text.toLowerCase(); // Always compare lowercase text
            this.localeName = localeName;
        }

        /**
         * Must stay consistent with equals, which compares requestText and localeName only.
         */
        @Override public int hashCode()
            { return Objects.hashCode(Key.class, requestText, localeName); }

        @Override public boolean equals(final Object other)
        {
            return (other != null)
                    && (other instanceof Key)
                    && (Objects.equal(requestText, ((Key) other).requestText))
                    && (Objects.equal(localeName, ((Key) other).localeName));
        }
    }

    private static class Entry
    {
        public Key key;
        public long timestamp;
        public Place place;
    }

    public static class Changed
    {
        /**
         * Only this class can create the event it posts.
         */
        private Changed() {}
    }

    private static final String TAG = "PlaceCache";

    /**
     * Maximum number of simultaneous connections opened to location provider.
     * Before loading, a semaphore is taken so that only {@value #MAX_DOWNLOAD_CONCURRENCY}
     * connections are used at most. Afterwards, the semaphore is released.
     * To wait for the completion of all downloads, the complete semaphore is acquired.
     */
    private static final int MAX_DOWNLOAD_CONCURRENCY = 6;

    private final PlaceProvider placeProvider;
    
    private final Map<Key, Entry> cache = new HashMap<>();
    private final Semaphore concurrencyLimit = new Semaphore(MAX_DOWNLOAD_CONCURRENCY);

    public PlacesCache(final PlaceProvider provider)
    {
        this.placeProvider = provider;

        // load cached positions from database
        App.background().submit(() -> {
            // Entries arrive in the cache only after this background load, so getPlace can return
            // null until then. Expired rows are loaded as well and are downloaded again on the
            // next update.
            if (putAll(load()))
                App.eventBus().post(new Changed());
        });
    }

    @Override public Place getPlace(final TrackingRecord record, final Locale locale)
    {
        // Returns the cached place even when it has expired; staleness only decides whether it is
        // downloaded again.
        final Entry entry = getEntry(new Key(record, getName(locale)));
        return (entry == null) ? null : entry.place;
    }

    public void requestUpdate()
    {
        final LinkedList<TrackingRecord> records = new LinkedList<>();
        for (final Parcel p : App.parcels().getValues(null))
            records.addAll(p.getRecords());

        loadMissingPlacesAsync(records);
    }

    @Subscribe public void on(final InternetConnectionChanged event)
    {
        // load missing positions for all parcels if connected to internet
        if (event.hasConnection())
            requestUpdate();
    }

    @Subscribe public void on(final ParcelCollection.ParcelAdded event)
    {
        // Load places for records in this parcel
        final Parcel parcel = App.parcels().get(event.getParcelNumber());
        if (parcel != null)
            loadMissingPlacesAsync(parcel.getRecords());
    }

    @Subscribe public void on(final ParcelCollection.ParcelChanged event)
    {
        // load places for new records
        final Parcel parcel = event.getCurrent();
        // All records of the parcel are passed; those already cached and still valid are skipped
        // in loadMissingPlaces.
        if (parcel != null)
            loadMissingPlacesAsync(parcel.getRecords());
    }

    private Entry getEntry(final Key key)
    {
        synchronized (cache)
            { return cache.get(key); }
    }

    /**
     * Loads places for all given records in background. Skips the entries which are still valid.
     * @param records records to load their place information for
     */
    private void loadMissingPlacesAsync(final Iterable<TrackingRecord> records)
    {
        App.background().submit(() -> {
           try {
               loadMissingPlaces(records);
           } catch (final InterruptedException ex) {
               // Restores the interrupt flag, which was cleared when InterruptedException was
               // thrown.
               Thread.currentThread().interrupt();
           }
        });
    }

    /**
     * Loads places for all given records in background. Skips the entries which are still valid.
     * @param records records to load their place information for
     * @throws InterruptedException if operation was interrupted
     */
    private void loadMissingPlaces(final Iterable<TrackingRecord> records)
            throws InterruptedException
    {
        Log.d(TAG, "loadMissingPlaces ( records.size=" + Iterables.size(records) + " )" );

        final Set<Key> requested = new HashSet<>();
        // The locale is read once so that every key and download in this batch uses the same
        // locale, even if it changes during the run.
        final Locale locale = App.getCurrentLocale();
        final ConcurrentLinkedQueue<Entry> results = new ConcurrentLinkedQueue<>();
        int numRequests = 0;

        // for each tracking record, download entry, if necessary
        for (final TrackingRecord r : records) {
            final Key key = new Key(r, getName(locale));
            // The set makes duplicate keys within this batch produce a single request. The check
            // against the cache skips entries that exist and have not expired.
            final boolean added = requested.add(key);
            if (added && !isUpToDate(getEntry(key))) {
                // schedule for downloading (if there is no unfinished request)
                ++numRequests;
                // Blocks this loop while MAX_DOWNLOAD_CONCURRENCY downloads are in flight. Each
                // permit is released by the task that runs the download.
                concurrencyLimit.acquire();
                App.background().submit(() -> {
                    try {
                        final Entry entry = downloadEntry(r, locale);
                        if (entry != null)
                            results.add(entry);
                    } catch (final Exception e) {
                        Log.e(TAG, "Error while loading place: " + e.getMessage());
                    } finally {
                        // Must run even when the download throws; a lost permit would leave the
                        // wait for completion below blocked forever.
                        concurrencyLimit.release();
                    }
                });
            }
        }

        // wait for completion and notify, if necessary
        // Taking every permit blocks until each scheduled download has run its finally block
        // and released its permit. They are handed back at once so later batches and the next
        // wait are not blocked; an interrupted wait has taken none, so it hands none back.
        concurrencyLimit.acquire(MAX_DOWNLOAD_CONCURRENCY);
        concurrencyLimit.release(MAX_DOWNLOAD_CONCURRENCY);
        Log.d(TAG, "loadMissingPlaces: Done " + numRequests + " unique requests and got "
                + results.size() + " results");

        // An empty result means nothing new, so there is no database write and no Changed event.
        if (putAll(results)) {
            save();
            App.eventBus().post(new Changed());
        }
    }

    private boolean putAll(final Iterable<Entry> entries)
    {
        // Returns whether anything was added. A later entry with an equal key replaces the earlier
        // one.
        if (Iterables.isEmpty(entries))
            return false;
        synchronized (cache) {
            for (final Entry e : entries)
                cache.put(e.key, e);
            return true;
        }
    }

    /**
     * Stores all locations in the database.
     */
    private void save()
    {
        final LinkedList<Entry> toSave;
        // Copy under the lock and do the slow database work outside it, so readers of the cache
        // are not held up.
        synchronized (cache) {
            toSave = new LinkedList<>(cache.values());
        }

        final SQLiteDatabase db = App.databaseHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            // The table is rewritten in full inside the transaction. If an insert fails, no
            // success is marked, endTransaction rolls back, and the previous rows remain.
            db.delete("location_cache", null, null); // delete all records

            final ContentValues v = new ContentValues();
            for (final Entry entry : toSave) {
                // Expired entries are left out of the table but stay in memory until a newer
                // download replaces them.
                if (isUpToDate(entry)) { // save only valid entries
                    v.clear();
                    v.put("request_text", entry.key.requestText);
                    v.put("locale", entry.key.localeName);
                    v.put("timestamp", entry.timestamp);
                    v.put("place_id", entry.place.getId());
                    v.put("reference", entry.place.getReference());
                    v.put("location_name", entry.place.getName());
                    v.put("latitude", entry.place.getLatitude());
                    v.put("longitude", entry.place.getLongitude());
                    v.put("vicinity", entry.place.getVicinity());
                    v.put("formatted_address",
                            entry.place.getFormattedAddress());
                    v.put("types", typesToString(entry.place.getTypes()));
                    db.insertOrThrow("location_cache", null, v);
                }
            }
            db.setTransactionSuccessful();
            Log.d(TAG, "Saved " + toSave.size() + " entries");
        } catch (final RuntimeException e) {
            Log.e(TAG, "Failed to update database", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Joins elements of the given {@code types} with {@value #SEPARATOR} by using their
     * {@link Object#toString} method.
     *
     * @param types parcel place types to join
     *
     * @return joined types
     */
    private String typesToString(final Iterable<Place.Type> types)
    {
        // A null list is stored as an empty string.
        return (types == null)
                ? ""
                : Joiner.on(SEPARATOR).join(Iterables.transform(types, Place.Type::toString));
    }

    /**
     * Separator for {@link Place.Type} elements.
     */
    private static final char SEPARATOR = '\n';

    /**
     * Loads cache from database.
     * 
     * @return loaded cache entries
     */
    private Collection<Entry> load()
    {
        final Cursor c = new SelectQuery()
            .select(
                "request_text", "locale",
                "timestamp", "place_id",
                "reference", "location_name",
                "latitude", "longitude",
                "vicinity", "formatted_address",
                "types")
            .from("location_cache")
            .execute(App.databaseHelper().getReadableDatabase());
        try {
            LinkedList<Entry> result = new LinkedList<>();
            while (c.moveToNext()) {
                final Entry e = new Entry();
                // Column indexes follow the order of the select list above.
                e.key = new Key(
                        c.getString(0),
                        c.getString(1));
                e.timestamp = c.getLong(2);
                final Place place = new Place();
                place.setId(c.getString(3));
                place.setReference(c.getString(4));
                place.setName(c.getString(5));
                place.setLatitude(c.getDouble(6));
                place.setLongitude(c.getDouble(7));
                place.setVicinity(c.getString(8));
                place.setFormattedAddress(c.getString(9));
                place.setTypes(
                        Place.Type.parseAll(
                                Splitter.on(SEPARATOR).split(
                                        c.getString(10))));
                e.place = place;
                result.add(e);
            }
            Log.d(TAG, "Read " + result.size() + " entries" );
            return result;
        } finally {
            c.close();
        }
    }

    /**
     * Downloads place information for {@code record}.
     * This method blocks and should be executed on background thread.
     *
     * @param record The {@link TrackingRecord record} to download position for
     * @param locale The {@link Locale locale} for record
     * @return Downloaded entry or {@code null} if location was not found for specified record
     * @throws IOException If error occurs during loading
     */
    private Entry downloadEntry(final TrackingRecord record, final Locale locale)
            throws IOException
    {
        final Place place = placeProvider.getPlace(record, locale);
        if (place == null) {
            // A place that was not found is not cached, so it is requested again on the next
            // update.
            return null;
        } else {
            final Entry e = new Entry();
            e.key = new Key(record, getName(locale));
            e.timestamp = System.currentTimeMillis();
            e.place = place;
            return e;
        }
    }

    /**
     * Provides {@code locale} name which is used in cache keys and stored in database.
     *
     * @param locale locale to get name of
     *
     * @return locale name
     */
    private static String getName(Locale locale)
    {
        // For example, Locale.GERMANY gives "de_DE". Changing this format makes existing stored
        // keys stop matching.
        return locale.toString();
    }

    /** Validity time of entries. Entries which are older than this value are downloaded again
     * and are not stored during save operation. */
    private static final long VALIDITY_TIME = MillisecondsIn.WEEK;

    private static boolean isUpToDate(final Entry entry)
    {
        // A missing entry counts as outdated, so it is downloaded.
        if (entry == null)
            return false;
        // An entry exactly VALIDITY_TIME old still counts as valid.
        return ((System.currentTimeMillis() - entry.timestamp) <= VALIDITY_TIME);
    }
}
