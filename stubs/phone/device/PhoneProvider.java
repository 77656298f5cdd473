// Stand-in for the phone's contacts, call log and SMS content providers (content://contacts/phones,
// content://call_log/calls, content://sms): one in-memory SQLite table each, filled by the tests or
// the start with the people that the phone knows.
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

public class PhoneProvider extends ContentProvider {
	private static SQLiteDatabase db;

	public static void register() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, name TEXT, number TEXT)");
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, name TEXT, number TEXT, date INTEGER)");
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, date INTEGER)");
		Robolectric.setupContentProvider(PhoneProvider.class, "contacts");
		Robolectric.setupContentProvider(PhoneProvider.class, "call_log");
		Robolectric.setupContentProvider(PhoneProvider.class, "sms");
	}

	public static void contact(String name, String number) {
		db.execSQL("INSERT INTO phones (name, number) VALUES (?, ?)", new Object[] { name, number });
	}

	public static void call(String name, String number) {
		db.execSQL("INSERT INTO calls (name, number, date) VALUES (?, ?, ?)", new Object[] { name, number, System.currentTimeMillis() });
	}

	public static void sms(String address) {
		db.execSQL("INSERT INTO sms (address, date) VALUES (?, ?)", new Object[] { address, System.currentTimeMillis() });
	}

	private static String table(Uri uri) {
		return "sms".equals(uri.getAuthority()) ? "sms" : uri.getLastPathSegment();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
