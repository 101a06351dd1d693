/*
 * Exercises NotesDbAdapter against Robolectric's SQLite in one test that shares a single open
 * adapter. Two notes are inserted, fetched, updated, looked up by number and deleted, and the
 * adapter is closed at the end.
 */
package com.briravio.callnote;

import android.database.Cursor;

import com.briravio.callnote.adapters.NotesDbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.briravio.callnote.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The notes database that every job reads. */
@RunWith(RobolectricTestRunner.class)
public class NotesDbAdapterTest {

    @Test
    public void createFetchUpdateFindAndDelete() {
        NotesDbAdapter db = new NotesDbAdapter(app()).open();
        long ann = db.createNotes("5551234", "Ask about the invoice", "Ann");
        long bob = db.createNotes("5550000", "Birthday on Friday", "Bob");
        assertEquals(2, db.fetchAllNotes().getCount());
        Cursor note = db.fetchNotes(bob);
        assertEquals("Bob", note.getString(note.getColumnIndex("name")));
        assertEquals("5550000", note.getString(note.getColumnIndex("number")));

        assertTrue(db.updateNotes(ann, "5551234", "Invoice paid", "Ann"));
        // An id 100 past the last insert matches no row, so updateNotes must return false.
        assertFalse(db.updateNotes(bob + 100, "5551234", "Invoice paid", "Ann"));
        note = db.fetchNotes(ann);
        assertEquals("Invoice paid", note.getString(note.getColumnIndex("note")));

        // isNumberPresent returns a list of maps with one entry per matching note. Each map's
        // rowID value is the row id as a string.
        assertEquals(String.valueOf(ann), db.isNumberPresent("5551234").get(0).get("rowID"));
        assertEquals(1, db.isNumberPresent("5551234").size());
        // Once Ann's note is deleted only Bob's row remains, so the total count drops to one.
        db.deleteReminder(ann);
        assertTrue(db.isNumberPresent("5551234").isEmpty());
        assertEquals(1, db.fetchAllNotes().getCount());
        db.close();
    }
}
