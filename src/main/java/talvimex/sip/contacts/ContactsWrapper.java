package talvimex.sip.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to the phone's contacts and the system's contact and SMS screens.
 */
public class ContactsWrapper {

	private static ContactsWrapper instance = null;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized ContactsWrapper getInstance() {
		if (instance == null) {
			instance = new ContactsWrapper();
		}
		return instance;
	}

	/**
	 * Name and number of every phone contact whose number (without its spaces and dashes) or name contains text.
	 */
	public List<ContentValues> getContactsList(Context ctx, String text) {
		List<ContentValues> list = new ArrayList<ContentValues>();
		// The text is bound as a parameter, but % and _ inside it still act as LIKE wildcards.
		String like = "%" + text + "%";
		// Spaces and dashes are removed from stored numbers only, so "5551234" finds "555-12 34".
		// Results are sorted by name.
		Cursor c = ctx.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER },
				"REPLACE(REPLACE(" + Phone.NUMBER + ", ' ', ''), '-', '') LIKE ? OR " + Phone.DISPLAY_NAME + " LIKE ?",
				new String[] { like, like }, Phone.DISPLAY_NAME);
		if (c != null) {
			while (c.moveToNext()) {
				ContentValues cv = new ContentValues();
				// Callers read each row by the keys "name" and "number".
				cv.put("name", c.getString(0));
				cv.put("number", c.getString(1));
				list.add(cv);
			}
			c.close();
		}
		return list;
	}

	/**
	 * The contact's name for the number, "" when there is none.
	 */
	public String getContactNameByNumber(Context ctx, String number) {
		String name = "";
		Cursor c = ctx.getContentResolver().query(
				Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
				new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (c != null) {
			// A contact without a display name still gives "".
			if (c.moveToFirst() && c.getString(0) != null) {
				name = c.getString(0);
			}
			c.close();
		}
		return name;
	}

	/**
	 * The system's new-contact screen with the number filled in.
	 */
	public void addContact(Context ctx, String number) {
		Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		// These intents set no FLAG_ACTIVITY_NEW_TASK, so ctx must be an Activity.
		ctx.startActivity(intent);
	}

	/**
	 * The SMS app, addressed to number with text.
	 */
	public void startSmsActivity(Context ctx, String number, String text) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		// "sms_body" is the extra that messaging apps read as the prefilled text.
		intent.putExtra("sms_body", text);
		ctx.startActivity(intent);
	}
}
