// Stand-in for the phone's call-log provider (authority call_log, CallLog.Calls.CONTENT_URI), which
// is part of Android and absent under Robolectric. The start and the tests register it; the app
// does not. It keeps the calls in SQLite with the columns the app reads.
package calllog;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

public class CallLogProvider extends ContentProvider {

  private SQLiteDatabase db;

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT,"
        + " type INTEGER, date INTEGER, duration INTEGER)");
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    Cursor cursor = db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
    cursor.setNotificationUri(getContext().getContentResolver(), CallLog.Calls.CONTENT_URI);
    return cursor;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    long id = db.insert("calls", null, values);
    getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
    return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int count = db.delete("calls", selection, selectionArgs);
    getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
    return count;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }
}
