/*
 * Tests the note-entry screen under Robolectric by filling and saving its form and answering its
 * dialogs. Picker answers are fed back with shadowOf(...).receiveResult, as if the contacts
 * picker, the call log screen or the speech recognizer had returned them. Device supplies the fake
 * contacts and call-log providers, the note database helpers and tapRow. One test covers the whole
 * path from the main list's button, through saving, and back to the listed row.
 */
package com.briravio.callnote;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.briravio.callnote.adapters.NotesDbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import static com.briravio.callnote.Device.app;
import static com.briravio.callnote.Device.assertComponent;
import static com.briravio.callnote.Device.idle;
import static com.briravio.callnote.Device.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 to 5: CreateNotes saves a note, picks a contact or a call from the call log, and takes a spoken note. */
@RunWith(RobolectricTestRunner.class)
public class CreateNotesTest {

    private static CreateNotes start() {
        return Robolectric.buildActivity(CreateNotes.class).setup().get();
    }

    /**
     * Sets the three fields and clicks save; idle then lets any dialog or finish posted by the
     * click happen before the test checks.
     */
    private static void save(CreateNotes activity, String name, String number, String note) {
        ((EditText) activity.findViewById(R.id.txt_reminder_name)).setText(name);
        ((EditText) activity.findViewById(R.id.txt_reminder_number)).setText(number);
        ((EditText) activity.findViewById(R.id.txt_reminder_place)).setText(note);
        activity.findViewById(R.id.btnSaveReminder).performClick();
        idle();
    }

    private static AlertDialog alert(String message) {
        // Takes the most recently shown dialog, so each call checks the latest alert, and its
        // message must match exactly.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(message, ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        return alert;
    }

    /** Clicks the view and returns the intent of the activity that it starts for a result. */
    private static Intent clickForResult(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void fabOpensCreateNotesAndTheSavedNoteIsListed() {
        Device.grantAll();
        MainActivity main = MainActivityTest.start();
        Intent intent = clickForResult(main, R.id.fab);
        // The activity is built from the very intent the button sent, so any extras it carries
        // reach it.
        CreateNotes create = Robolectric.buildActivity(CreateNotes.class, intent).setup().get();
        save(create, "Ann", "555 1234", "Ask about the invoice");

        assertTrue(create.isFinishing());
        // Hands the finished activity's result code and intent back to the main activity as the
        // system would, which must make the saved note appear in the list.
        shadowOf(main).receiveResult(intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        idle();
        View row = ((RecyclerView) main.findViewById(R.id.reminder_recycle_view)).getChildAt(0);
        assertEquals("Ann", text(row, R.id.tvNotesName));
        // The number typed as "555 1234" is listed as 5551234, so the space is dropped before it
        // is stored or shown.
        assertEquals("5551234", text(row, R.id.tvNotesNumber));
        assertEquals("Ask about the invoice", text(row, R.id.tvNotesDescription));
    }

    @Test
    public void eachEmptyFieldIsAlerted() {
        CreateNotes create = start();
        // A single space counts as empty, and each field is tested on its own while the other two
        // are filled.
        save(create, " ", "5551234", "note");
        alert("Please Enter Name");
        save(create, "Ann", " ", "note");
        alert("Please Enter Number");
        save(create, "Ann", "5551234", " ");
        alert("Please Enter Notes");
        assertFalse(create.isFinishing());
        // None of the three failed saves may write a row.
        assertEquals(0, Device.countNotes());
    }

    @Test
    public void aSecondNoteForANumberOffersToUpdateThatRow() {
        // Keeps the row id so the same row can be read again after the update.
        long rowId = Device.saveNote("5551234", "Ask about the invoice", "Ann");
        CreateNotes create = start();
        save(create, "Ann Lee", "5551234", "Invoice paid");
        alert("Notes already available for this number, Do you want to update it?")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(create.isFinishing());
        // Confirming the update rewrites both the name and the note of the existing row instead of
        // adding a second one.
        assertEquals(1, Device.countNotes());
        Cursor note = new NotesDbAdapter(app()).open().fetchNotes(rowId);
        assertEquals("Invoice paid", note.getString(note.getColumnIndex("note")));
        assertEquals("Ann Lee", note.getString(note.getColumnIndex("name")));
    }

    @Test
    public void pickedContactFillsNumberAndName() {
        // The fake contacts provider answers the picked phone row with this one contact.
        Device.contacts().contact("Ann", "5551234", null);
        CreateNotes create = start();
        Intent pick = clickForResult(create, R.id.imvPickContact);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.getData());

        // The id 7 is arbitrary: the fake provider returns its one contact for any phone row that
        // is neither a lookup nor a photo request.
        Uri picked = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7");
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("5551234", text(create, R.id.txt_reminder_number));
        assertEquals("Ann", text(create, R.id.txt_reminder_name));
    }

    @Test
    public void callLogListsTheCallsNewestFirstAndReturnsTheTappedNumber() {
        // Dates 3000, 2000 and 1000 ms are added, and the list must still show 5550003, 5550002
        // and 5550001 in that order.
        Device.callLog().call("5550003", CallLog.Calls.OUTGOING_TYPE, 3000L, 65)
                .call("5550002", CallLog.Calls.MISSED_TYPE, 2000L, 0)
                .call("5550001", CallLog.Calls.INCOMING_TYPE, 1000L, 30);
        CallLogActivity activity = Robolectric.buildActivity(CallLogActivity.class).setup().get();
        // an activity that comes back requeries its managed cursors, which a closed one fails
        assertTrue(shadowOf(activity).getManagedCursors().stream().noneMatch(Cursor::isClosed));
        RecyclerView list = activity.findViewById(R.id.callLog_recycle_view);
        View newest = list.getChildAt(0);
        assertEquals("5550003", text(newest, R.id.tvCallNumber));
        assertEquals("OUTGOING", text(newest, R.id.tvCallType));
        // The duration shows as the raw stored number, 65, with no formatting.
        assertEquals("65", text(newest, R.id.tvCallDuration));
        // The expected text is Date.toString of the stored milliseconds, so it follows the test
        // machine's time zone in the same way as the screen.
        assertEquals(new Date(3000L).toString(), text(newest, R.id.tvCallDateTime));
        assertEquals("MISSED", text(list.getChildAt(1), R.id.tvCallType));
        assertEquals("INCOMING", text(list.getChildAt(2), R.id.tvCallType));

        // Tapping the middle row must finish the screen and return that row's number in the result
        // extra.
        Device.tapRow(list, 1);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("5550002", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void callLogPickFillsTheNumberAndTheContactsName() {
        Device.grantAll();
        Device.contacts().contact("Ann", "5551234", null);
        CreateNotes create = start();
        Intent pick = clickForResult(create, R.id.imvPickCallLog);
        assertComponent(CallLogActivity.class, pick);

        // The call log screen's reply carries only the number, so the name must come from a
        // phone_lookup query to the contacts provider.
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("result", "5551234"));
        assertEquals("5551234", text(create, R.id.txt_reminder_number));
        assertEquals("Ann", text(create, R.id.txt_reminder_name));
    }

    @Test
    public void callLogPickWithoutEitherPermissionAsksForBoth() {
        String[] both = {Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS};
        CreateNotes create = start();
        // Each round grants one more permission, and the explanation and a request for both must
        // still follow, so neither permission alone is enough.
        for (String granted : both) {
            create.findViewById(R.id.imvPickCallLog).performClick();
            idle();
            alert("Please allow Call Notes to read your call log and contacts, to pick a number from the call log")
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            ShadowActivity.PermissionsRequest request = shadowOf(create).getLastRequestedPermission();
            assertArrayEquals(both, request.requestedPermissions);
            shadowOf(app()).grantPermissions(granted);
        }
    }

    @Test
    public void spokenNoteFillsTheNoteOrAToastSaysThereIsNoRecognizer() {
        CreateNotes create = start();
        Intent speech = clickForResult(create, R.id.imvSpeakInput);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("call back on Monday", "fall back on Monday")));
        // Of the recognizer's candidates, the first one must fill the note field.
        shadowOf(create).receiveResult(speech, Activity.RESULT_OK, result);
        assertEquals("call back on Monday", text(create, R.id.txt_reminder_place));

        // checkActivities(true) makes starting an activity that nothing can handle fail, so the
        // second click finds no recognizer and must show the toast.
        shadowOf(app()).checkActivities(true);
        create.findViewById(R.id.imvSpeakInput).performClick();
        assertEquals(create.getString(R.string.speech_not_supported), ShadowToast.getTextOfLatestToast());
    }
}
