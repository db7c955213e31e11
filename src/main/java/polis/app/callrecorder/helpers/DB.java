/*
 * Stores each recording's details in one SQLite table and returns them as CallRecord objects. Each
 * write or read opens the database on demand through SQLiteOpenHelper, and onCreate builds the
 * table the first time it is opened. Updates and deletes select rows by fileName, and every read
 * goes through getRecords, which sorts by callTime descending.
 */
package polis.app.callrecorder.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The recordings table. A row is found again by its file name, which is unique to each recording.
 */
public class DB extends SQLiteOpenHelper {
	private static final String TABLE = "records";

	public DB(Context context) {
		// This is version 1 with an empty onUpgrade, so raising the version would leave the
		// existing table as it is.
		super(context, "callrecorder.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The id column is not read back by any method here, and rows are matched by fileName
		// instead.
		db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "contactName TEXT, phoneNumber TEXT, callState TEXT, callTime INTEGER, "
				+ "fileName TEXT, lockStatus INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void addRecord(CallRecord record) {
		ContentValues values = new ContentValues();
		values.put("contactName", record.getContactName());
		values.put("phoneNumber", record.getPhoneNumber());
		values.put("callState", record.getCallState());
		values.put("callTime", record.getCallTime());
		values.put("fileName", record.getFileName());
		values.put("lockStatus", record.getLockStatus());
		getWritableDatabase().insert(TABLE, null, values);
	}

	/** Saves the record's lock status. */
	public void updateRecord(CallRecord record) {
		ContentValues values = new ContentValues();
		values.put("lockStatus", record.getLockStatus());
		// Every row with this file name is updated. Only the lock column changes, and the record's
		// other fields are ignored.
		getWritableDatabase().update(TABLE, values, "fileName = ?",
				new String[] { record.getFileName() });
	}

	public void deleteRecord(CallRecord record) {
		getWritableDatabase().delete(TABLE, "fileName = ?", new String[] { record.getFileName() });
	}

	/** All records, newest call first. */
	public List<CallRecord> getAllRecords() {
		return getRecords(null, null);
	}

	/** Records whose contact name or phone number contains the query. */
	public List<CallRecord> getAllRecords(String query) {
		// The query is passed as a bound argument, so quotes in it cannot break the SQL, but % and
		// _ in it still act as LIKE wildcards. For example, "ali" becomes "%ali%" and matches
		// "Alice", because SQLite LIKE ignores ASCII case.
		String like = "%" + query + "%";
		return getRecords("contactName LIKE ? OR phoneNumber LIKE ?", new String[] { like, like });
	}

	private List<CallRecord> getRecords(String selection, String[] args) {
		List<CallRecord> records = new ArrayList<CallRecord>();
		Cursor cursor = getReadableDatabase().query(TABLE, new String[] { "contactName",
				"phoneNumber", "callState", "callTime", "fileName", "lockStatus" }, selection, args,
				null, null, "callTime DESC");
		while (cursor.moveToNext()) {
			records.add(new CallRecord(cursor.getString(0), cursor.getString(1),
					cursor.getString(2), cursor.getLong(3), cursor.getString(4), cursor.getInt(5)));
		}
		cursor.close();
		return records;
	}
}
