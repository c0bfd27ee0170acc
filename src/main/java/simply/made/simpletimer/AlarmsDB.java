/*
 * Stores alarm entries in one SQLite table. Each AlarmsDB opens a writable connection when it is
 * built and keeps it until close(). The insert, update, delete and query methods all use that
 * connection and match rows by the _id key. The nested helper creates the table for a new database
 * and, when upgrading from version 1, adds the four snooze and volume columns. getEntryById copies
 * the first matching row into ContentValues, or returns null when no row matches.
 */
package simply.made.simpletimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AlarmsDB {
	/**
	 * Schema for a fresh install at version 2; onCreate runs only for a new database, so this must
	 * already include the columns that onUpgrade adds to older ones.
	 */
	private static final String CREATE_ENTRY_TABLE   = "CREATE TABLE IF NOT EXISTS ENTRY(" +
													   "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
													   "time TEXT NOT NULL," +
													   "days TEXT," +
													   "title TEXT," +
													   "enabled INTEGER," +
													   "snooze INTEGER," +
													   "increase INTEGER," +
													   "increase_snooze INTEGER," +
													   "snooze_volume INTEGER," +
													   "ringtoneUri TEXT);";	
	
	private static final String ENTRY_NAME = "ENTRY";    
		
	public static final String DATABASE_NAME = "alarms7.db";
	
	private static final int DATABASE_VERSION = 2;
	
	
	private static class DatabaseHelper extends SQLiteOpenHelper {	
 
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
 
 
        @Override
        public void onCreate(SQLiteDatabase db) {
        	db.execSQL(CREATE_ENTRY_TABLE);
        }

		@Override
		public void onOpen(SQLiteDatabase db) {
			
			super.onOpen(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			String upgradeQuery1 = "ALTER TABLE ENTRY ADD COLUMN snooze INTEGER(5);";
			String upgradeQuery2 = "ALTER TABLE ENTRY ADD COLUMN increase INTEGER(1000);";
			String upgradeQuery3 = "ALTER TABLE ENTRY ADD COLUMN increase_snooze INTEGER(0);";
			String upgradeQuery4 = "ALTER TABLE ENTRY ADD COLUMN snooze_volume INTEGER(0);";

		    // Only a version 1 table lacks these four columns; the guard keeps any later version
		    // bump from re-adding columns that already exist. Existing rows get NULL in each added
		    // column.
		    if (oldVersion < 2) {
		    	db.execSQL(upgradeQuery1);
		    	db.execSQL(upgradeQuery2);
		    	db.execSQL(upgradeQuery3);
		    	db.execSQL(upgradeQuery4);
            }
		}

	}  
	
	private DatabaseHelper dbHelper;
	private SQLiteDatabase theDB;
	
	public AlarmsDB(Context theContext) {
		dbHelper = new DatabaseHelper(theContext);
		// The connection is opened here, so merely constructing an AlarmsDB can create or upgrade
		// the database file.
		theDB = dbHelper.getWritableDatabase();
	}
	
	public void close() {
		dbHelper.close();
		theDB.close();
	}
	
	// Delete the item with the specified id
	public boolean deleteEntry(long myID) {
		// The id is concatenated into the WHERE clause; the result is true when at least one row
		// was removed.
		return theDB.delete(ENTRY_NAME, "_id =" + myID, null) > 0;
	}
	
	// Update the item with the specified id
	public boolean updateEntry(long myID, ContentValues theData) {
		return theDB.update(ENTRY_NAME, theData, "_id =" + myID, null) > 0;
	}
	
	// Add a new row with the specified data
	public boolean addEntry(ContentValues entryData) {
		// insert returns the new row id, or -1 on failure, so any non-negative value counts as
		// success; when the values carry no _id, AUTOINCREMENT assigns one.
		return theDB.insert(ENTRY_NAME, null, entryData) >= 0;
	}	
	
	// Get all entrys in the DB
	public Cursor fetchAllEntries() {
		String[] fieldNames = { "_id", "time", "days", "title", "enabled", "ringtoneUri", "snooze", "increase_snooze", "increase", "snooze_volume"};
		
		// Rows are ordered by the time column, which is TEXT, so they sort by string comparison
		// rather than by numeric value.
		return theDB.query(ENTRY_NAME, fieldNames, null, null, null, null, "time");
	}
	
	// Gets a specific entry based on id
	public ContentValues getEntryById(long rowId) {
		// A null column list selects every column, and entryFromCursor copies only the ten names
		// it recognises.
		Cursor cursor = theDB.query(ENTRY_NAME, null, "_id = " + rowId, null, null, null, null);
		ContentValues theData = entryFromCursor(cursor);
		cursor.close();
		return theData;
	}
	
	private ContentValues entryFromCursor(Cursor cursor) {
		// Only the first row is read; a null cursor or an empty result yields null, which
		// getEntryById passes back to its caller.
		if (cursor != null && cursor.moveToFirst()) {
			String[] fieldNames = cursor.getColumnNames();
			ContentValues values = new ContentValues();
			
			for(int i = 0; i < fieldNames.length; i ++) {				
				if(fieldNames[i].equals("_id")) {
					values.put("_id", cursor.getInt(i));
				} 
				else if (fieldNames[i].equals("time")) {
					values.put("time", cursor.getString(i));
				}
				else if (fieldNames[i].equals("days")) {
					values.put("days", cursor.getString(i));
				}
				else if (fieldNames[i].equals("title")) {
					values.put("title", cursor.getString(i));
				}
				else if (fieldNames[i].equals("enabled")) {
					values.put("enabled", cursor.getInt(i));
				}
				else if (fieldNames[i].equals("ringtoneUri")) {
					values.put("ringtoneUri", cursor.getString(i));
				}
				else if (fieldNames[i].equals("snooze")) {
					values.put("snooze", cursor.getInt(i));
				}
				else if (fieldNames[i].equals("increase")) {
					values.put("increase", cursor.getInt(i));
				}
				else if (fieldNames[i].equals("increase_snooze")) {
					values.put("increase_snooze", cursor.getInt(i));
				}
				else if (fieldNames[i].equals("snooze_volume")) {
					values.put("snooze_volume", cursor.getInt(i));
				}
				
			}
			return values;
		} else {
			return null;
		}
	}
	
}
