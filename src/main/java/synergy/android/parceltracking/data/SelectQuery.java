/*
 * Collects the table, columns and where clause through chained calls. execute then passes them to
 * SQLiteDatabase.query with no grouping, having or ordering.
 */
package synergy.android.parceltracking.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Builds one SELECT. Values of the where clause go as parameters for its '?' marks.
 */
public class SelectQuery {
	private String[] columns;
	private String table;
	private String selection;
	private String[] selectionArgs;

	public SelectQuery select(String... columns) {
		this.columns = columns;
		return this;
	}

	public SelectQuery from(String table) {
		this.table = table;
		return this;
	}

	public SelectQuery where(String clause, String... args) {
		selection = clause;
		selectionArgs = args;
		return this;
	}

	/**
	 * Parts never set stay null. Null columns select all columns and a null selection selects all
	 * rows, but the table must be set.
	 */
	public Cursor execute(SQLiteDatabase db) {
		return db.query(table, columns, selection, selectionArgs, null, null, null);
	}
}
