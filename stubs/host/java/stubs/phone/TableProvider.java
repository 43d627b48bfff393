/*
 * Stand-in for one of the phone's content providers (the base of those in PhoneProviders): each path
 * of its authority reads and writes one table of the phone stand-in's SQLite database, optionally
 * with a fixed selection that takes the caller's arguments, and notifies the URI changed plus,
 * where the phone does, another URI it is known by.
 */
package stubs.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class TableProvider extends ContentProvider {
	private static final class Route {
		final String mTable;
		final String mSelection;
		final Uri mAlsoNotify;

		Route(String table, String selection, Uri alsoNotify) {
			mTable = table;
			mSelection = selection;
			mAlsoNotify = alsoNotify;
		}
	}

	private final Map<String, Route> mRoutes = new HashMap<>();
	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		return true;
	}

	TableProvider setUp(SQLiteOpenHelper helper) {
		mHelper = helper;
		return this;
	}

	/** path "" is the authority itself; selection (or null) is ANDed with the caller's. */
	TableProvider route(String path, String table, String selection, Uri alsoNotify) {
		mRoutes.put(path, new Route(table, selection, alsoNotify));
		return this;
	}

	protected SQLiteDatabase db() {
		return mHelper.getWritableDatabase();
	}

	private Route route(Uri uri) {
		String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("^/+|/+$", "");
		Route route = mRoutes.get(path);
		if (route == null) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return route;
	}

	private static String where(Route route, String selection) {
		if (route.mSelection == null) {
			return selection;
		}
		return selection == null ? route.mSelection : "(" + route.mSelection + ") AND (" + selection + ")";
	}

	protected void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
		Uri also = route(uri).mAlsoNotify;
		if (also != null) {
			getContext().getContentResolver().notifyChange(also, null);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Route route = route(uri);
		Cursor cursor = db().query(route.mTable, projection, where(route, selection), selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db().insert(route(uri).mTable, null, values);
		if (id < 0) {
			return null;
		}
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Route route = route(uri);
		int count = db().update(route.mTable, values, where(route, selection), selectionArgs);
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Route route = route(uri);
		int count = db().delete(route.mTable, where(route, selection), selectionArgs);
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
