/*
 * Serves SIP accounts as a content provider backed by one SQLite table. Every URI goes through
 * URI_MATCHER: the collection URI matches ACCOUNTS, a URI ending in a number matches ACCOUNTS_ID,
 * and anything else throws IllegalArgumentException. query, update and delete all pass through
 * where(), which merges the URI and the caller's selection into one WHERE clause and one argument
 * array. insert accepts only the collection URI and returns the new row's item URI. The database
 * file is opened through DatabaseHelper, which onCreate builds.
 */
package com.normetix.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import talvimex.sip.api.SipProfile;
import talvimex.sip.utils.MyConfig;

/**
 * The SIP accounts (SipProfile.ACCOUNT_URI, and one account by ACCOUNT_ID_URI_BASE/id).
 */
public class DBProvider extends ContentProvider {

	private static final String DATABASE_NAME = "normetix.db";
	/**
	 * Raising this makes onUpgrade drop and recreate the accounts table, so every stored account
	 * is lost.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String ACCOUNTS_TABLE = "accounts";

	private static final int ACCOUNTS = 1;
	private static final int ACCOUNTS_ID = 2;

	/**
	 * Lists every column of the accounts table, in the order onCreate declares them.
	 */
	public static final String[] ACCOUNT_FULL_PROJECTION = new String[] { SipProfile.FIELD_ID,
			SipProfile.FIELD_DISPLAY_NAME, SipProfile.FIELD_WIZARD, SipProfile.FIELD_ACC_ID,
			SipProfile.FIELD_REG_URI, SipProfile.FIELD_PROXY, SipProfile.FIELD_REALM,
			SipProfile.FIELD_SCHEME, SipProfile.FIELD_USERNAME, SipProfile.FIELD_DATATYPE,
			SipProfile.FIELD_DATA, SipProfile.FIELD_TRANSPORT };

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(MyConfig.AUTHORITY_NAME, "accounts", ACCOUNTS);
		// # matches only a numeric path segment, so ContentUris.parseId in where() always gets a
		// number for ACCOUNTS_ID.
		URI_MATCHER.addURI(MyConfig.AUTHORITY_NAME, "accounts/#", ACCOUNTS_ID);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + ACCOUNTS_TABLE + " (" + SipProfile.FIELD_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + SipProfile.FIELD_DISPLAY_NAME + " TEXT, "
					+ SipProfile.FIELD_WIZARD + " TEXT, " + SipProfile.FIELD_ACC_ID + " TEXT, "
					+ SipProfile.FIELD_REG_URI + " TEXT, " + SipProfile.FIELD_PROXY + " TEXT, "
					+ SipProfile.FIELD_REALM + " TEXT, " + SipProfile.FIELD_SCHEME + " TEXT, "
					+ SipProfile.FIELD_USERNAME + " TEXT, " + SipProfile.FIELD_DATATYPE + " INTEGER, "
					+ SipProfile.FIELD_DATA + " TEXT, " + SipProfile.FIELD_TRANSPORT + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + ACCOUNTS_TABLE);
			onCreate(db);
		}
	}

	private DatabaseHelper helper;

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is created or opened on the first
		// getReadableDatabase or getWritableDatabase call.
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
		case ACCOUNTS:
			return "vnd.android.cursor.dir/vnd." + MyConfig.AUTHORITY_NAME + ".account";
		case ACCOUNTS_ID:
			return "vnd.android.cursor.item/vnd." + MyConfig.AUTHORITY_NAME + ".account";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * For an account's URI, its id joins the selection as one more parameter.
	 */
	private String[] where(Uri uri, String selection, String[] selectionArgs, StringBuilder out) {
		switch (URI_MATCHER.match(uri)) {
		case ACCOUNTS:
			if (selection != null) {
				out.append(selection);
			}
			return selectionArgs;
		case ACCOUNTS_ID:
			// Example: accounts/7 with selection "username = ?" and args {"x"} gives "id = ? AND
			// (username = ?)" with args {"7", "x"}; the caller's clause is put in parentheses so
			// an OR inside it cannot escape the id filter.
			out.append(SipProfile.FIELD_ID).append(" = ?");
			if (!TextUtils.isEmpty(selection)) {
				out.append(" AND (").append(selection).append(")");
			}
			// A null selectionArgs counts as none, so the array then holds just the id.
			int n = selectionArgs == null ? 0 : selectionArgs.length;
			String[] args = new String[n + 1];
			args[0] = String.valueOf(ContentUris.parseId(uri));
			for (int i = 0; i < n; i++) {
				args[i + 1] = selectionArgs[i];
			}
			return args;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		StringBuilder sel = new StringBuilder();
		String[] args = where(uri, selection, selectionArgs, sel);
		// An empty builder (collection URI with a null or empty selection) becomes null, which
		// selects every row.
		return helper.getReadableDatabase().query(ACCOUNTS_TABLE, projection,
				sel.length() == 0 ? null : sel.toString(), args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserting into an item URI is rejected; the id always comes from the AUTOINCREMENT key.
		if (URI_MATCHER.match(uri) != ACCOUNTS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long rowId = helper.getWritableDatabase().insert(ACCOUNTS_TABLE, null, values);
		// SQLiteDatabase.insert returns -1 on failure, which reaches the caller as a null URI.
		if (rowId < 0) {
			return null;
		}
		return ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		StringBuilder sel = new StringBuilder();
		String[] args = where(uri, selection, selectionArgs, sel);
		return helper.getWritableDatabase().update(ACCOUNTS_TABLE, values,
				sel.length() == 0 ? null : sel.toString(), args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		StringBuilder sel = new StringBuilder();
		String[] args = where(uri, selection, selectionArgs, sel);
		// With the collection URI and no selection, the null clause deletes every account.
		return helper.getWritableDatabase().delete(ACCOUNTS_TABLE,
				sel.length() == 0 ? null : sel.toString(), args);
	}
}
