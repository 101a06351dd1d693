/*
 * Shared test fixtures for Robolectric. Static helpers reach the application, grant permissions,
 * read view text, tap list rows and drain the main looper. Two read-only content providers stand
 * in for the call log and the contacts. callLog() and contacts() register a provider under the
 * real authority and return it, so a test fills it through its builder methods before starting the
 * activity that queries it. The note helpers open the app's notes database adapter, do one
 * operation and close it again.
 */
package com.briravio.callnote;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.briravio.callnote.adapters.NotesDbAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The device's parts that the tests play (permissions, the call log, the contacts), and the steps the tests share. */
public class Device {

    /**
     * grantAll grants these together; a test that needs one missing simply does not call it.
     */
    public static final String[] ALL_PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS};

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantAll() {
        shadowOf(app()).grantPermissions(ALL_PERMISSIONS);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        // Searches from the window's decor view, so any view in the activity's layout can be read.
        return text(activity.getWindow().getDecorView(), id);
    }

    public static void assertComponent(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    /** Taps the row at the position, as a finger would, through the list's touch listener. */
    public static void tapRow(RecyclerView list, int position) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1)); // apart from the last tap, not a double tap
        View row = list.getChildAt(position);
        long now = SystemClock.uptimeMillis();
        // One pixel inside the row's top-left corner, so findChildViewUnder lands on this row and
        // not on its neighbour.
        float x = row.getLeft() + 1, y = row.getTop() + 1;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down, then up 10 ms later at the same point, reads as a single tap to a gesture detector
        // rather than a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        // Runs whatever the tap posted, such as finishing the activity.
        idle();
    }

    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    public static long saveNote(String number, String note, String name) {
        NotesDbAdapter db = new NotesDbAdapter(app()).open();
        // Returns the new row's id, so a test can fetch the same row later.
        long rowId = db.createNotes(number, note, name);
        db.close();
        return rowId;
    }

    public static int countNotes() {
        NotesDbAdapter db = new NotesDbAdapter(app()).open();
        // The count of every stored note, taken from fetchAllNotes.
        int count = db.fetchAllNotes().getCount();
        db.close();
        return count;
    }

    public static CallLogProvider callLog() {
        // Creates the provider and registers it under the call log authority, so the app's
        // call-log queries reach it.
        return Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
    }

    public static ContactsProvider contacts() {
        return Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** The call log, its rows in the order they are added unless asked to sort them by date, the only sort the app asks for (ascending). */
    public static class CallLogProvider extends ReadOnlyProvider {
        /**
         * Each row is number, type, date and duration, in the cursor's column order.
         */
        private final List<Object[]> calls = new ArrayList<>();

        public CallLogProvider call(String number, int type, long date, int duration) {
            calls.add(new Object[]{number, type, date, duration});
            return this;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
                    CallLog.Calls.DATE, CallLog.Calls.DURATION});
            List<Object[]> rows = new ArrayList<>(calls);
            // Any non-null sort order, whatever its text, sorts by date ascending; null keeps the
            // order the rows were added in.
            if (sortOrder != null) {
                // For example, dates 3000, 2000 and 1000 added in that order come back as 1000,
                // 2000 and 3000.
                rows.sort(Comparator.comparingLong(call -> (Long) call[2]));
            }
            for (Object[] call : rows) {
                cursor.addRow(call);
            }
            return cursor;
        }
    }

    /** One contact, found by its number (PhoneLookup), by a picked phone row, and with its photo. */
    public static class ContactsProvider extends ReadOnlyProvider {
        /**
         * Holds a single contact; a later call to contact() overwrites it.
         */
        String name, number;
        byte[] photo;

        public ContactsProvider contact(String name, String number, byte[] photo) {
            this.name = name;
            this.number = number;
            this.photo = photo;
            return this;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String> path = uri.getPathSegments();
            // A lookup URI's second segment is the number being looked up, and only an exact match
            // returns a row, so a number with spaces finds nothing.
            if (path.get(0).equals("phone_lookup")) {
                MatrixCursor cursor = new MatrixCursor(projection);
                if (path.get(1).equals(number)) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < row.length; i++) {
                        // Every requested column except _ID gets the name, so whichever name
                        // column the app asks for works; _ID is always 7.
                        row[i] = projection[i].equals(ContactsContract.PhoneLookup._ID) ? 7L : name;
                    }
                    cursor.addRow(row);
                }
                return cursor;
            } else if (path.get(path.size() - 1).equals(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)) {
                MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts.Photo.PHOTO});
                if (photo != null) {
                    cursor.addRow(new Object[]{photo});
                }
                return cursor;
            }
            // Any other URI, such as a picked phone row, gets one row of number and name, whatever
            // id it ends in.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME});
            cursor.addRow(new Object[]{number, name});
            return cursor;
        }
    }

    /**
     * A content provider without writes: onCreate succeeds, getType and insert return null, and
     * delete and update report zero rows, so subclasses need only supply query.
     */
    public abstract static class ReadOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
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
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
