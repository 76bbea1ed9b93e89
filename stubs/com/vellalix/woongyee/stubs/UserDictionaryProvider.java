// Stand-in for the system's user dictionary provider, the host's, for tests (see README).
package com.vellalix.woongyee.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.UserDictionary.Words;

/**
 * A stand-in for the system's user dictionary provider (authority "user_dictionary"), which is the
 * host's and not this app's: the Words table in an in-memory database, for tests that register it
 * with Robolectric.setupContentProvider(UserDictionaryProvider.class, "user_dictionary").
 */
public class UserDictionaryProvider extends ContentProvider {

    private static final String TABLE = "words";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name keeps the database in memory.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + Words._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Words.WORD + " TEXT, " + Words.SHORTCUT + " TEXT, " + Words.FREQUENCY + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        return ContentUris.withAppendedId(Words.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and reports zero rows, unlike the system's user dictionary provider,
        // which updates matching words. delete below does the same for removals.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
