/*
 * Checks the two overlay services and CallNotePopup under Robolectric. The overlays are started as
 * services with a caller_number extra, and their views are read from the shadow window manager.
 * The popup is built as an activity from extras passed in through popup(). callLog seeds three
 * calls, so the tests can check both that the newest call for a number is shown and that a number
 * written with a space still matches. Preferences are stored before a service starts, and the
 * notes and contacts used are seeded the same way.
 */
package com.briravio.callnote;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.CallLog;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.briravio.callnote.utils.CustomSharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Calendar;
import java.util.List;

import static com.briravio.callnote.Device.app;
import static com.briravio.callnote.Device.assertComponent;
import static com.briravio.callnote.Device.idle;
import static com.briravio.callnote.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 to 12: the notes overlay, the add-notes overlay and CallNotePopup, with the last call from the call log. */
@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {

    static final String KNOWN = "5551234";
    private static final String NOTE = "Ask about the invoice";
    /**
     * Expected label for the newest entry that callLog seeds. It must change together with the
     * Calendar values set there.
     */
    private static final String LAST_CALL = "Last call : 10 Mar 2026 14:05";

    /** KNOWN's newest call, another number's, then KNOWN's older one, newest first as many devices give them. */
    private static void callLog() {
        // Calendar.set keeps the seconds and milliseconds of the current moment, which the
        // minute-precision label does not show.
        Calendar newest = Calendar.getInstance();
        newest.set(2026, Calendar.MARCH, 10, 14, 5);
        long time = newest.getTimeInMillis();
        // The first entry is KNOWN written with a space, and it is the newest. The other two are
        // one hour and one day older (3600000 and 86400000 ms). A shown time equal to LAST_CALL
        // therefore means the spaced number matched KNOWN and was picked as the newest.
        Device.callLog().call("555 1234", CallLog.Calls.OUTGOING_TYPE, time, 20)
                .call("5550000", CallLog.Calls.OUTGOING_TYPE, time - 3600000L, 10)
                .call(KNOWN, CallLog.Calls.INCOMING_TYPE, time - 86400000L, 60);
    }

    /** Opens CallNotePopup as CallTrackerService does for a note. */
    static CallNotePopup popup(long rowId, String number) {
        // The row id is narrowed to int for the id extra, so an id above Integer.MAX_VALUE would
        // wrap.
        Intent intent = new Intent(app(), CallNotePopup.class).putExtra("note", NOTE).putExtra("noteName", "Ann")
                .putExtra("number", number).putExtra("id", (int) rowId);
        return Robolectric.buildActivity(CallNotePopup.class, intent).setup().get();
    }

    private static ServiceController<? extends android.app.Service> startOverlay(Class<? extends android.app.Service> overlay, String number) {
        // startCommand(0, 1) delivers the intent once with start id 1. idle() then runs the work
        // the service posted to the main looper before any views are inspected.
        ServiceController<? extends android.app.Service> controller = Robolectric.buildService(overlay,
                new Intent().putExtra("caller_number", number)).create().startCommand(0, 1);
        idle();
        return controller;
    }

    private static List<View> overlayViews() {
        // Returns the views the services have added through the WindowManager, as recorded by
        // Robolectric's shadow.
        return ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Converts a size in sp to pixels with the test display's metrics, so it can be compared with
     * TextView.getTextSize.
     */
    static float sp(float size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, app().getResources().getDisplayMetrics());
    }

    @Test
    public void notesOverlayShowsTheNoteWithTheNewestCallAndTheSettings() {
        Device.grantAll();
        callLog();
        CustomSharedPreference prefs = new CustomSharedPreference(app());
        // Colour index 2 and text-size setting 8 are stored before the service starts. The
        // assertions below expect them to come out as red and 13 sp.
        prefs.storeIntegerPreference("notes_background_color", 2);
        prefs.storeIntegerPreference("prefs_notes_textsize", 8);
        Device.saveNote(KNOWN, NOTE, "Ann");

        ServiceController<?> controller = startOverlay(OverlayShowNotesService.class, KNOWN);
        // The service adds two windows, and the one at index 0 holds the note views.
        assertEquals(2, overlayViews().size());
        View overlay = overlayViews().get(0);
        assertEquals("Ann", text(overlay, R.id.tvCallerName));
        assertEquals(NOTE, text(overlay, R.id.tvNotes));
        assertEquals(LAST_CALL, text(overlay, R.id.tvLastCall));
        assertEquals(Color.parseColor("#FF0000"), ((ColorDrawable) overlay.findViewById(R.id.rl_custom_layout).getBackground()).getColor());
        assertEquals(sp(13), ((TextView) overlay.findViewById(R.id.tvNotes)).getTextSize(), 0.01);

        // A second start command must not add more windows, and destroy must remove all of them.
        controller.startCommand(0, 2);
        assertEquals(2, overlayViews().size());
        controller.destroy();
        assertTrue(overlayViews().isEmpty());
    }

    @Test
    public void notesOverlayClosesEditsAndDeletes() {
        long rowId = Device.saveNote(KNOWN, NOTE, "Ann");
        ServiceController<?> controller = startOverlay(OverlayShowNotesService.class, KNOWN);
        View overlay = overlayViews().get(0);
        // No call log is seeded in this test, so the fallback text is expected.
        assertEquals("No last call history found", text(overlay, R.id.tvLastCall));

        // Close stops the service itself and starts no activity. The same overlay view is still
        // used for the clicks that follow.
        overlay.findViewById(R.id.ib_close).performClick();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(shadowOf(app()).getNextStartedActivity());

        overlay.findViewById(R.id.imvEdit).performClick();
        Intent edit = shadowOf(app()).getNextStartedActivity();
        assertComponent(CreateNotes.class, edit);
        assertEquals(rowId, edit.getIntExtra("rowId", -1));
        assertTrue(edit.getBooleanExtra("popup", false));

        overlay.findViewById(R.id.imvDelete).performClick();
        assertEquals(0, Device.countNotes());
    }

    @Test
    public void addNotesOverlayShowsTheContactAndOpensCreateNotesFilledIn() {
        // Bob is added without a photo, yet the icon must still have a drawable.
        Device.contacts().contact("Bob", "5550000", null);
        ServiceController<?> controller = startOverlay(OverlayShowingService.class, "5550000");
        View overlay = overlayViews().get(0);
        assertEquals("Bob", text(overlay, R.id.tvName));
        assertNotNull(((ImageView) overlay.findViewById(R.id.icon)).getDrawable());
        // A second start command, run through idle(), must leave the window count at two.
        controller.startCommand(0, 2);
        idle();
        assertEquals(2, overlayViews().size());

        overlay.findViewById(R.id.imvClose).performClick();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // The intent this tap starts is used to build CreateNotes, which must fill its number and
        // name fields from the caller.
        overlay.findViewById(R.id.tvText).performClick();
        Intent add = shadowOf(app()).getNextStartedActivity();
        CreateNotes create = Robolectric.buildActivity(CreateNotes.class, add).setup().get();
        assertEquals("5550000", text(create, R.id.txt_reminder_number));
        assertEquals("Bob", text(create, R.id.txt_reminder_name));

        ((EditText) create.findViewById(R.id.txt_reminder_place)).setText("Birthday on Friday");
        create.findViewById(R.id.btnSaveReminder).performClick();
        // Here saving a new note finishes CreateNotes and starts MainActivity, and the count is
        // then one.
        assertTrue(create.isFinishing());
        assertComponent(MainActivity.class, shadowOf(app()).getNextStartedActivity());
        assertEquals(1, Device.countNotes());
    }

    @Test
    public void callNotePopupShowsTheNoteAndTheNewestCallUntilClosed() {
        callLog();
        // Row id 1 is passed without any note being saved, because the name and note shown here
        // come from the extras.
        CallNotePopup popup = popup(1, KNOWN);
        assertEquals("Ann", text(popup, R.id.tvCallerName));
        assertEquals(NOTE, text(popup, R.id.tvNotes));
        assertEquals(LAST_CALL, text(popup, R.id.tvLastCall));
        // No colour preference is stored, so the default background colour is expected.
        assertEquals(Color.parseColor("#125688"), ((ColorDrawable) popup.findViewById(R.id.rl_custom_layout).getBackground()).getColor());
        // A number with no entry in the seeded log gets the fallback text.
        assertEquals("No last call history found", text(popup(1, "5559999"), R.id.tvLastCall));

        // The close action is sent through LocalBroadcastManager, and idle() delivers it. A second
        // popup is then closed with its own close button.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("com.briravio.callnote.action.close"));
        idle();
        assertTrue(popup.isFinishing());
        CallNotePopup closed = popup(1, KNOWN);
        closed.findViewById(R.id.ib_close).performClick();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void callNotePopupEditsAndDeletes() {
        Device.callLog();
        long rowId = Device.saveNote(KNOWN, NOTE, "Ann");
        CallNotePopup popup = popup(rowId, KNOWN);
        // Edit finishes the popup and starts CreateNotes with the row id. Delete on a new popup
        // finishes that popup and removes the note.
        popup.findViewById(R.id.imvEdit).performClick();
        assertTrue(popup.isFinishing());
        Intent edit = shadowOf(app()).getNextStartedActivity();
        assertComponent(CreateNotes.class, edit);
        assertEquals(rowId, edit.getIntExtra("rowId", -1));

        CallNotePopup other = popup(rowId, KNOWN);
        other.findViewById(R.id.imvDelete).performClick();
        assertTrue(other.isFinishing());
        assertEquals(0, Device.countNotes());
    }
}
