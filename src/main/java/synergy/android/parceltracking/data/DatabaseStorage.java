/*
 * Persists the in-memory parcel collection into the SQLite tables and reads it back. Writes are
 * driven by event-bus subscriptions: each added, removed or changed parcel event queues a
 * background task, which runs the matching delete or insert inside one transaction. Reading builds
 * each Parcel from its row plus a separate query for its tracking records. Parcel numbers are
 * matched case-insensitively when deleting and when looking up records.
 */
package synergy.android.parceltracking.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import synergy.android.parceltracking.app.App;
import synergy.android.parceltracking.data.DatabaseHelper.ParcelsTable;
import synergy.android.parceltracking.data.DatabaseHelper.TrackingRecordTable;
import synergy.android.parceltracking.model.Parcel;
import synergy.android.parceltracking.model.ParcelCollection;
import synergy.android.parceltracking.model.TrackingRecord;

public class DatabaseStorage {

	private static final String TAG = "Data storage";

	private final DatabaseHelper dbHelper;

	public DatabaseStorage() {
		dbHelper = App.databaseHelper();
	}

	/**
	 * Issues one query for the parcels and one more per parcel for its records, so the cost grows
	 * with the parcel count. Returns an empty list when the table has no rows.
	 */
	public List<Parcel> loadAllParcels() {
		List<Parcel> result = new ArrayList<>();

		Cursor c = new SelectQuery()
				.select(ParcelsTable.NUMBER, ParcelsTable.DESCRIPTION, ParcelsTable.STATUS, ParcelsTable.HAS_UNREAD,
						ParcelsTable.DEST_COUNTRY, ParcelsTable.TIME_CREATED, ParcelsTable.SERVICE_HINT)
				.from(ParcelsTable.NAME)
				.execute(dbHelper.getReadableDatabase());
		try {
			int indexNumber = c.getColumnIndex(ParcelsTable.NUMBER);
			int indexDescription = c.getColumnIndex(ParcelsTable.DESCRIPTION);
			int indexStatus = c.getColumnIndex(ParcelsTable.STATUS);
			int indexHasUnread = c.getColumnIndex(ParcelsTable.HAS_UNREAD);
			int indexCountryCode = c.getColumnIndex(ParcelsTable.DEST_COUNTRY);
			int indexTimeCreated = c.getColumnIndex(ParcelsTable.TIME_CREATED);
			while (c.moveToNext()) {
				String number = c.getString(indexNumber);
				// has_unread comes back true for any nonzero value, matching the 1 stored for true
				// on insert.
				Parcel p = new Parcel.Editor(number)
						.setDescription(c.getString(indexDescription))
						.setStatus(Parcel.Status.byId(c.getInt(indexStatus)))
						.putRecords(loadTrackingRecords(number))
						.setHasUnreadRecords(c.getInt(indexHasUnread) != 0)
						.setCountryCode(c.getString(indexCountryCode))
						.setTimeCreated(c.getLong(indexTimeCreated))
						.commit();
				result.add(p);
			}
		} finally {
			// Closed in finally so that a failure while converting a row does not leak the cursor.
			c.close();
		}

		Log.d(TAG, "Load all loaded " + result.size() + " parcels");

		return result;
	}

	@Subscribe
	public void on(ParcelCollection.ParcelAdded event) {
		// The parcel is looked up in the collection when the task runs, not when the event fires.
		// If it is gone by then, insertParcel receives null and writes nothing.
		App.background().submit(runInTransaction(() ->
				insertParcel(App.parcels().get(event.getParcelNumber()))));
	}

	@Subscribe
	public void on(ParcelCollection.ParcelRemoved event) {
		App.background().submit(runInTransaction(() ->
                removeParcel(event.getParcel().getNumber())));
	}

	@Subscribe
	public void on(ParcelCollection.ParcelChanged event) {
		// Delete then insert replaces the parcel together with all its records. Both steps share
		// one transaction, so a failed insert also rolls back the delete.
		App.background().submit(runInTransaction(() -> {
            Parcel current = event.getCurrent();
            if (current != null) {
                removeParcel(current.getNumber());
                insertParcel(current);
            }
        }));
	}

	private void insertParcel(Parcel parcel) {
		// A null parcel is ignored so that the added-event task can pass a lookup result straight
		// through.
		if (parcel == null) {
			return;
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String number = parcel.getNumber();
		ContentValues values = new ContentValues();
		values.put(ParcelsTable.NUMBER, number);
		values.put(ParcelsTable.DESCRIPTION, parcel.getDescription());
		values.put(ParcelsTable.STATUS, parcel.getStatus().getId());
		values.put(ParcelsTable.HAS_UNREAD, parcel.hasUnreadRecords());
		values.put(ParcelsTable.DEST_COUNTRY, parcel.getCountryCode());
		values.put(ParcelsTable.TIME_CREATED, parcel.getTimeCreated());
		// Throws if the number is already stored. The exception reaches runInTransaction, which
		// rolls back every row this task has written.
		db.insertOrThrow(ParcelsTable.NAME, null, values);
		for (TrackingRecord record : parcel.getRecords()) {
			values.clear();
			values.put(TrackingRecordTable.NUMBER, number);
			values.put(TrackingRecordTable.DATE, record.date);
			values.put(TrackingRecordTable.STATE, record.state.getId());
			values.put(TrackingRecordTable.MESSAGE, record.message);
			values.put(TrackingRecordTable.LOCATION, record.location);
            values.put(TrackingRecordTable.DETAILED_LOCATION, record.detailedLocation);
			values.put(TrackingRecordTable.SERVICE, record.service);
			values.put(TrackingRecordTable.WEIGHT, record.weight);
			values.put(TrackingRecordTable.ZIP, record.zip);
			db.insertOrThrow(TrackingRecordTable.NAME, null, values);
		}
	}

	private void removeParcel(String parcelNumber) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String[] numberArgs = { parcelNumber };
		// collate nocase means "AB12" also removes a row stored as "ab12". Records are deleted as
		// well, so none outlive their parcel.
		db.delete(ParcelsTable.NAME, ParcelsTable.NUMBER + "=? collate nocase", numberArgs);
		db.delete(TrackingRecordTable.NAME, TrackingRecordTable.NUMBER + "=? collate nocase", numberArgs);
	}

	private List<TrackingRecord> loadTrackingRecords(String number) {
		List<TrackingRecord> result = new ArrayList<>();
		Cursor c = new SelectQuery()
				.select(TrackingRecordTable.DATE, TrackingRecordTable.STATE, TrackingRecordTable.MESSAGE,
                        TrackingRecordTable.LOCATION, TrackingRecordTable.DETAILED_LOCATION,
                        TrackingRecordTable.SERVICE, TrackingRecordTable.WEIGHT, TrackingRecordTable.ZIP)
				.from(TrackingRecordTable.NAME)
				.where(TrackingRecordTable.NUMBER + "=? collate nocase", number)
				.execute(dbHelper.getReadableDatabase());
		try {
			int indexDate = c.getColumnIndex(TrackingRecordTable.DATE);
			int indexState = c.getColumnIndex(TrackingRecordTable.STATE);
			int indexMessage = c.getColumnIndex(TrackingRecordTable.MESSAGE);
			int indexLocation = c.getColumnIndex(TrackingRecordTable.LOCATION);
            int indexDetLocation = c.getColumnIndex(TrackingRecordTable.DETAILED_LOCATION);
			int indexService = c.getColumnIndex(TrackingRecordTable.SERVICE);
			int indexWeight = c.getColumnIndex(TrackingRecordTable.WEIGHT);
			int indexZip = c.getColumnIndex(TrackingRecordTable.ZIP);
			while (c.moveToNext()) {
				// Each record gets the number passed in, not the stored one, so a number stored in
				// different case comes back in the caller's spelling.
				TrackingRecord record = new TrackingRecord(number);
				record.state = TrackingRecord.State.byId(c.getInt(indexState));
				record.date = c.getLong(indexDate);
				record.message = c.getString(indexMessage);
				record.location = c.getString(indexLocation);
                record.detailedLocation = c.getString(indexDetLocation);
				record.service = c.getString(indexService);
				record.weight = c.getFloat(indexWeight);
				record.zip = c.getString(indexZip);
				result.add(record);
			}
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * Wraps an action so it runs in one transaction on the writable database. Any RuntimeException
	 * is logged and swallowed, so the background task ends normally. Because
	 * setTransactionSuccessful is then skipped, endTransaction rolls back all of the action's
	 * writes.
	 */
	private Runnable runInTransaction(Runnable action) {
		return () -> {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				action.run();
				db.setTransactionSuccessful();
			} catch (RuntimeException e) {
				Log.e(TAG, "Failed to update database", e);
			} finally {
				// Runs in finally so the transaction is closed on every path. Otherwise it would
				// stay open on this thread after a failure.
				db.endTransaction();
			}
		};
	}
}
