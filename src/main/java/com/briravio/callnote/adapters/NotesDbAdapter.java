/*
 * Stores notes in one SQLite table, each row holding a number, a note and an optional name under
 * an autoincrement id. open must run before any other method, because it creates the helper and
 * the writable database that every query and write uses through mDb. close releases it through the
 * helper. Inserts return the new row id, and updates and deletes return whether a row changed.
 * fetchAllNotes and fetchNotes hand back Cursors the caller must close. isNumberPresent copies
 * matching ids into maps and closes its own cursor.
 */
package com.briravio.callnote.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.briravio.callnote.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Database access helper for the notes: one row per phone number with the
 * contact's name and the note shown during its calls.
 */
public class NotesDbAdapter {

    public static final String KEY_ROWID = "_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_NUMBER = "number";
    public static final String KEY_NOTE = "note";

    private static final String DATABASE_NAME = "callnotes";
    private static final String DATABASE_TABLE = "notes";
    private static final int DATABASE_VERSION = 1;

    /**
     * Only name may be null. A null number or note breaks the constraint, and insert then returns
     * -1 rather than throwing.
     */
    private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " ("
            + KEY_ROWID + " integer primary key autoincrement, "
            + KEY_NAME + " text, "
            + KEY_NUMBER + " text not null, "
            + KEY_NOTE + " text not null);";

    private final Context mCtx;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // onCreate runs only when the database file does not exist yet.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public NotesDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    public NotesDbAdapter open() {
        mDbHelper = new DatabaseHelper(mCtx);
        // Throws SQLiteException if the database cannot be opened for writing.
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // mDbHelper is set only in open, so that must have run first.
        mDbHelper.close();
    }

    public long createNotes(String number, String note, String name) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NUMBER, number);
        initialValues.put(KEY_NOTE, note);
        initialValues.put(KEY_NAME, name);
        // Gives the new row's id, or -1 if the insert failed.
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    public boolean deleteReminder(long rowId) {
        // The id is a long, so it goes into the where clause without quoting. The result is false
        // when no row has that id.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public Cursor fetchAllNotes() {
        return mDb.query(DATABASE_TABLE, new String[]{KEY_ROWID, KEY_NAME, KEY_NUMBER, KEY_NOTE},
                null, null, null, null, null);
    }

    /**
     * Returns a Cursor positioned on the note with the given rowId.
     */
    public Cursor fetchNotes(long rowId) {
        // On an empty result, moveToFirst returns false and leaves the cursor before the first
        // row, so callers should check getCount before reading.
        Cursor mCursor = mDb.query(DATABASE_TABLE, new String[]{KEY_ROWID, KEY_NAME, KEY_NUMBER, KEY_NOTE},
                KEY_ROWID + "=" + rowId, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public boolean updateNotes(long rowId, String number, String note, String name) {
        ContentValues args = new ContentValues();
        args.put(KEY_NUMBER, number);
        args.put(KEY_NOTE, note);
        args.put(KEY_NAME, name);
        // All three columns are written together, so passing a null name clears the stored name.
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Returns the notes stored for the given number, each with its row id under "rowID".
     */
    public List<HashMap<String, String>> isNumberPresent(String number) {
        List<HashMap<String, String>> list = new ArrayList<>();
        // The number is bound through ? and must match the stored text exactly: "012345" does not
        // match "12345".
        Cursor mCursor = mDb.query(DATABASE_TABLE, new String[]{KEY_ROWID},
                KEY_NUMBER + "=?", new String[]{number}, null, null, null);
        while (mCursor.moveToNext()) {
            HashMap<String, String> map = new HashMap<>();
            // Column 0 is _id, the only one requested, stored as decimal text, so 7 becomes "7".
            map.put(Constants.ROW_ID, String.valueOf(mCursor.getLong(0)));
            list.add(map);
        }
        mCursor.close();
        return list;
    }
}
