package valrarix.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the system's MediaStore provider (authority "media"; test host only), which
 * Robolectric does not run: it keeps the rows inserted and reports audio rows as audio, as
 * RingtoneManager.setActualDefaultRingtoneUri asks before it takes a ringtone. Each row gets its _id;
 * delete removes the rows whose columns ("a=? AND b=?") equal the arguments.
 * Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {
	public final List<ContentValues> rows = new ArrayList<ContentValues>();
	private long lastId;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put(BaseColumns._ID, ++lastId);
		rows.add(row);
		return ContentUris.withAppendedId(uri, lastId);
	}

	@Override
	public String getType(Uri uri) {
		return uri.getPath().contains("/audio/") ? "audio/*" : null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] columns = selection == null ? new String[0] : selection.split("\\s+AND\\s+");
		int before = rows.size();
		rows.removeIf(row -> {
			for (int i = 0; i < columns.length; i++) {
				if (!selectionArgs[i].equals(row.getAsString(columns[i].replace("=?", "").trim()))) return false;
			}
			return true;
		});
		return before - rows.size();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
