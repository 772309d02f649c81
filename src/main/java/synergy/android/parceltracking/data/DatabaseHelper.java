/*
 * Creates and migrates the SQLite schema for three tables: parcels, their tracking records and a
 * location cache. Each nested table class holds its column names and a create statement. onCreate
 * runs those statements, and the storage code reuses the same names to build its queries. Opening
 * a writable database in the constructor makes the framework run onCreate or onUpgrade right away,
 * before any caller queries.
 */
package synergy.android.parceltracking.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Manages versions of database and performs database upgrades.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "synergy.apps";
	/**
	 * Raising this number makes the framework call onUpgrade with the stored version on the next
	 * open, so the switch there must handle every old number still in use.
	 */
	public static final int DATABASE_VERSION = 13;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening here forces creation or migration while the helper is being built rather than at
        // the first query.
        getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(ParcelsTable.CREATE_COMMAND);
		db.execSQL(TrackingRecordTable.CREATE_COMMAND);
		db.execSQL(LocationCacheTable.CREATE_COMMAND);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Cases fall through: a database at version 10, 11 or 12 drops the location cache and then
		// runs the version 9 step that recreates it. An upgrade from 11 to 13 therefore ends with
		// an empty cache while parcels and records stay intact. Any other old version takes the
		// default path, which drops parcels and tracking records and rebuilds through onCreate,
		// losing their stored rows.
		switch (oldVersion) {
			case 10:
			case 11:
			case 12:
				db.execSQL("drop table if exists location_cache");
			case 9:
				db.execSQL(LocationCacheTable.CREATE_COMMAND);
				break;
			default:
				db.execSQL("drop table if exists parcels");
				db.execSQL("drop table if exists tracking_records");
				onCreate(db);
				break;
		}
	}

	public static class ParcelsTable {
		public static final String NAME = "parcels";

		public static final String NUMBER = "number";
		public static final String DESCRIPTION = "description";
		public static final String STATUS = "status";
		public static final String HAS_UNREAD = "has_unread";
		public static final String DEST_COUNTRY = "dest_country";
		public static final String TIME_CREATED = "time_created";
		public static final String SERVICE_HINT = "service_hint";

		/**
		 * The number is the primary key, so inserting a parcel whose number already exists fails.
		 * has_unread holds 0 or 1.
		 */
		public static final String CREATE_COMMAND =
				"create table " + NAME + " (\n"
				+ NUMBER + " text primary key, \n"
				+ DESCRIPTION + " text, \n"
				+ STATUS + " int, \n"
				+ HAS_UNREAD + " int, \n"
				+ DEST_COUNTRY + " text, \n"
				+ TIME_CREATED + " int, \n"
				+ SERVICE_HINT + " text);";

		private ParcelsTable() { /* Empty */ }
	}

	public static class TrackingRecordTable {
		public static final String NAME = "tracking_records";

		public static final String NUMBER = "number";
		public static final String DATE = "date";
		public static final String STATE = "state";
		public static final String MESSAGE = "message";
		public static final String LOCATION = "location";
		public static final String DETAILED_LOCATION = "detailed_location";
		public static final String SERVICE = "service";
		public static final String WEIGHT = "weight";
		public static final String ZIP = "zip";

		/**
		 * The key on number plus date allows one record per parcel per timestamp. The foreign key
		 * ties each record's number to a parcel row.
		 */
		public static final String CREATE_COMMAND =
				"create table " + NAME + " (\n"
				+ NUMBER + " text not null, \n"
				+ DATE + " int not null, \n"
				+ STATE + " int not null, \n"
				+ MESSAGE + " text, \n"
				+ LOCATION + " text, \n"
				+ DETAILED_LOCATION + " text, \n"
				+ SERVICE + " text, \n"
				+ WEIGHT + " int, \n"
				+ ZIP + " text, \n"
				+ "primary key(" + NUMBER + ", " + DATE + "), \n"
				+ "foreign key(" + NUMBER + ") references " + ParcelsTable.NAME + "(" + ParcelsTable.NUMBER + "));";

		private TrackingRecordTable() { /* Empty */ }
	}

	public static class LocationCacheTable {
		public static final String NAME = "location_cache";

		public static final String REQUEST_TEXT = "request_text";
		public static final String LOCALE = "locale";
		public static final String TIMESTAMP = "timestamp";
		public static final String PLACE_ID = "place_id";
		public static final String REFERENCE = "reference";
		public static final String NAME_TO_DISPLAY = "location_name";
		public static final String LATITUDE = "latitude";
		public static final String LONGITUDE = "longitude";
		public static final String VICINITY = "vicinity";
		public static final String FORMATTED_ADDRESS = "formatted_address";
		public static final String TYPES = "types";

		/**
		 * Entries are keyed by request text and locale, so the same text looked up under two
		 * locales is cached as two rows.
		 */
		public static final String CREATE_COMMAND =
				"create table " + NAME + " (\n"
				+ REQUEST_TEXT + " text not null, \n"
				+ LOCALE + " text not null, \n"
				+ TIMESTAMP + " int not null, \n"
				+ PLACE_ID + " text, \n"
				+ REFERENCE + " text, \n"
				+ NAME_TO_DISPLAY + " text, \n"
				+ LATITUDE + " real, \n"
				+ LONGITUDE + " real, \n"
				+ VICINITY + " text, \n"
				+ FORMATTED_ADDRESS + " text, \n"
				+ TYPES + " text, \n"
				+ "primary key(" + REQUEST_TEXT + ", " + LOCALE + "));";

		private LocationCacheTable() { /* Empty */ }
	}
}
