/*
 * Resolves a phone number to a contact through the contacts provider's phone lookup, for a display
 * name or a photo. Both public methods call lookup, which takes the first matching contact's name
 * and id. Each call queries the provider again.
 */
package polis.app.callrecorder.helpers;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import java.io.InputStream;

/** Looks a phone number up in the phone's contacts. */
public class PhoneContacts {
	private Context context;

	public PhoneContacts(Context context) {
		this.context = context;
	}

	/** The contact's name and id, or null when no contact has this number. */
	private String[] lookup(String number) {
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup._ID }, null, null, null);
		String[] contact = null;
		// A null cursor is treated the same as no match.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				contact = new String[] { cursor.getString(0), cursor.getString(1) };
			}
			cursor.close();
		}
		return contact;
	}

	/** The contact's name, or the number itself when no contact matches. */
	public String getContactName(String number) {
		String[] contact = lookup(number);
		return contact == null ? number : contact[0];
	}

	/** The contact's photo, or null. */
	public Bitmap openPhoto(String number) {
		String[] contact = lookup(number);
		if (contact == null) {
			return null;
		}
		// lookup returns the contact id as text, so it is parsed back to a long to build the
		// contact's URI.
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
				Long.parseLong(contact[1]));
		InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(
				context.getContentResolver(), contactUri);
		// A contact with no photo stream gives null rather than a placeholder image.
		return photo == null ? null : BitmapFactory.decodeStream(photo);
	}
}
