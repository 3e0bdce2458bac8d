/*
 * Keeps a lookup table from number prefixes to place names in its own SQLite database. A caller
 * must call open() before getLocal, insertLocal or insertData, since they use the db field it
 * sets, and close() when done. insertData loads the table from a bundled CSV asset once, using a
 * stored flag to skip later runs.
 */
package talvimex.sip.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import talvimex.sip.utils.CallBackPreferencesWrapper;

/**
 * Local table of number prefixes (area codes, 7-digit mobile prefixes) and their places.
 */
public class DBAdapter {

	private static final String DATABASE_NAME = "talvimex.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_LOCAL = "local";
	// assets file: one "prefix,location" per line
	private static final String DATA_FILE = "local.csv";

	/**
	 * Column names used both to create the table and in queries, by position: 0 key, 1 prefix, 2
	 * location.
	 */
	public static final String[] local_projection = new String[] { "_id", "prefix", "location" };

	private final Context context;
	private DatabaseHelper helper;
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_LOCAL + " (" + local_projection[0]
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + local_projection[1] + " TEXT, "
					+ local_projection[2] + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCAL);
			onCreate(db);
		}
	}

	public DBAdapter(Context context) {
		this.context = context;
	}

	public DBAdapter open() {
		helper = new DatabaseHelper(context);
		db = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		helper.close();
	}

	/**
	 * The place stored for the prefix, "" when unknown.
	 */
	public String getLocal(String prefix) {
		String local = "";
		// Exact match on prefix; if several rows share it, only the first one returned is used.
		Cursor c = db.query(TABLE_LOCAL, new String[] { local_projection[2] },
				local_projection[1] + " = ?", new String[] { prefix }, null, null, null);
		if (c.moveToFirst()) {
			local = c.getString(0);
		}
		c.close();
		return local;
	}

	public long insertLocal(ContentValues values) {
		return db.insert(TABLE_LOCAL, null, values);
	}

	/**
	 * Fills the table once from the assets data file.
	 */
	public void insertData() {
		CallBackPreferencesWrapper prefs = CallBackPreferencesWrapper.getInstance();
		// The flag is set only after a complete load, so a failed load is tried again on the next
		// call.
		if (prefs.getPreferenceBooleanValue(CallBackPreferencesWrapper.PREF_INIT_DATA_KEY)) {
			return;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getAssets().open(DATA_FILE), "UTF-8"));
			// One transaction for the whole file: an exception before setTransactionSuccessful
			// rolls back every row inserted so far.
			db.beginTransaction();
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Limit 2 keeps any further commas in the location; for example "010,A,B"
					// gives prefix "010" and location "A,B". Lines without a comma are skipped.
					String[] parts = line.trim().split(",", 2);
					if (parts.length == 2) {
						ContentValues cv = new ContentValues();
						cv.put(local_projection[1], parts[0].trim());
						cv.put(local_projection[2], parts[1].trim());
						db.insert(TABLE_LOCAL, null, cv);
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				reader.close();
			}
			prefs.setPreferenceBooleanValue(CallBackPreferencesWrapper.PREF_INIT_DATA_KEY, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
