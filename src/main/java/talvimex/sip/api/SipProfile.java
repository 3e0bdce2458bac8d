/*
 * Holds one SIP account as public fields and converts it to and from the rows DBProvider stores.
 * getProfileFromDbId queries the item URI for an id and fills a fresh profile from the first row
 * through fill; getDbContentValues goes the other way for inserts and updates. The proxy list is
 * the one field whose form differs: an array here, one "|"-joined string in the database.
 */
package talvimex.sip.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import talvimex.sip.utils.MyConfig;

/**
 * A SIP account as stored by com.normetix.db.DBProvider.
 */
public class SipProfile {

	public static final Uri ACCOUNT_URI = Uri.parse("content://" + MyConfig.AUTHORITY_NAME + "/accounts");
	/**
	 * Base for item URIs; ContentUris.withAppendedId adds the numeric id.
	 */
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + MyConfig.AUTHORITY_NAME + "/accounts/");

	public static final String FIELD_ID = "id";
	public static final String FIELD_DISPLAY_NAME = "display_name";
	public static final String FIELD_WIZARD = "wizard";
	public static final String FIELD_ACC_ID = "acc_id";
	public static final String FIELD_REG_URI = "reg_uri";
	public static final String FIELD_PROXY = "proxy";
	public static final String FIELD_REALM = "realm";
	public static final String FIELD_SCHEME = "scheme";
	public static final String FIELD_USERNAME = "username";
	public static final String FIELD_DATATYPE = "datatype";
	public static final String FIELD_DATA = "data";
	public static final String FIELD_TRANSPORT = "transport";

	/**
	 * Proxies are joined with this on write and split on it on read, so a single proxy must not
	 * itself contain "|".
	 */
	private static final String PROXIES_SEPARATOR = "|";

	/**
	 * -1 marks a profile that was not loaded from the database.
	 */
	public long id = -1;
	public String display_name = "";
	public String wizard = "";
	public String acc_id = null;
	public String reg_uri = null;
	public String[] proxies = null;
	public String realm = null;
	public String scheme = null;
	public String username = null;
	public int datatype = 0;
	public String data = null;
	public int transport = 0;

	/**
	 * The stored account with that id, or a profile with id -1 when there is none.
	 */
	public static SipProfile getProfileFromDbId(Context ctx, long id, String[] projection) {
		SipProfile p = new SipProfile();
		// A negative id skips the query and returns the default profile.
		if (id >= 0) {
			Cursor c = ctx.getContentResolver().query(ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, id),
					projection, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					p.fill(c);
				}
				c.close();
			}
		}
		return p;
	}

	private void fill(Cursor c) {
		int i;
		// Each column is read only when the projection included it; a column left out keeps its
		// field default, for example id stays -1.
		if ((i = c.getColumnIndex(FIELD_ID)) >= 0) id = c.getLong(i);
		if ((i = c.getColumnIndex(FIELD_DISPLAY_NAME)) >= 0) display_name = c.getString(i);
		if ((i = c.getColumnIndex(FIELD_WIZARD)) >= 0) wizard = c.getString(i);
		if ((i = c.getColumnIndex(FIELD_ACC_ID)) >= 0) acc_id = c.getString(i);
		if ((i = c.getColumnIndex(FIELD_REG_URI)) >= 0) reg_uri = c.getString(i);
		if ((i = c.getColumnIndex(FIELD_PROXY)) >= 0 && !TextUtils.isEmpty(c.getString(i))) {
			// TextUtils.split takes a regular expression, so the bar is escaped; for example
			// "p1|p2" becomes {"p1", "p2"}. An empty or null column leaves proxies null.
			proxies = TextUtils.split(c.getString(i), "\\" + PROXIES_SEPARATOR);
		}
		if ((i = c.getColumnIndex(FIELD_REALM)) >= 0) realm = c.getString(i);
		if ((i = c.getColumnIndex(FIELD_SCHEME)) >= 0) scheme = c.getString(i);
		if ((i = c.getColumnIndex(FIELD_USERNAME)) >= 0) username = c.getString(i);
		if ((i = c.getColumnIndex(FIELD_DATATYPE)) >= 0) datatype = c.getInt(i);
		if ((i = c.getColumnIndex(FIELD_DATA)) >= 0) data = c.getString(i);
		if ((i = c.getColumnIndex(FIELD_TRANSPORT)) >= 0) transport = c.getInt(i);
	}

	/**
	 * The columns of this account for an insert or an update (the id is the provider's).
	 */
	public ContentValues getDbContentValues() {
		// The id is left out, so an insert gets a new AUTOINCREMENT key and an update never
		// changes it; a null proxies array stores NULL.
		ContentValues args = new ContentValues();
		args.put(FIELD_DISPLAY_NAME, display_name);
		args.put(FIELD_WIZARD, wizard);
		args.put(FIELD_ACC_ID, acc_id);
		args.put(FIELD_REG_URI, reg_uri);
		args.put(FIELD_PROXY, proxies == null ? null : TextUtils.join(PROXIES_SEPARATOR, proxies));
		args.put(FIELD_REALM, realm);
		args.put(FIELD_SCHEME, scheme);
		args.put(FIELD_USERNAME, username);
		args.put(FIELD_DATATYPE, datatype);
		args.put(FIELD_DATA, data);
		args.put(FIELD_TRANSPORT, transport);
		return args;
	}
}
