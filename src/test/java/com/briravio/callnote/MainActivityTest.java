/*
 * Drives MainActivity under Robolectric through its permission gate, its notes list, the popup for
 * one note and its options menu, and checks the intents and services it starts. Each test seeds
 * notes through Device before calling start(), so the list already holds them when the activity
 * first loads. Started activities and services are read from Robolectric's shadow queues. Each
 * getNext call takes one entry, so the order of taps and reads matters. openPopup taps the first
 * row, and every popup action is reached through it.
 */
package com.briravio.callnote;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.briravio.callnote.settings.CallNoteSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.ByteArrayOutputStream;

import static com.briravio.callnote.Device.app;
import static com.briravio.callnote.Device.assertComponent;
import static com.briravio.callnote.Device.idle;
import static com.briravio.callnote.Device.tapRow;
import static com.briravio.callnote.Device.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 6 and 7: MainActivity's start, its notes list with the note actions, and its menu. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs the activity through create, start, resume and visible. Views, the list rows
     * and any service the activity started can be inspected as soon as it returns.
     */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Taps row 0 of the notes list and returns the content of the newest PopupWindow the
     * application shadow recorded. The isShowing check fails the test at once if the tap opened
     * nothing, so callers can rely on a live popup.
     */
    private static View openPopup(MainActivity activity) {
        tapRow((RecyclerView) activity.findViewById(R.id.reminder_recycle_view), 0);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    @Test
    public void withoutPermissionsAllowAsksForThemThenStartsTheTracker() {
        // Overlay drawing is refused before the activity is built, so it starts with the
        // permission layout showing and no service running.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = start();
        View permissionLayout = activity.findViewById(R.id.permissionLayout);
        assertEquals(View.VISIBLE, permissionLayout.getVisibility());
        assertNull(shadowOf(app()).getNextStartedService());

        activity.findViewById(R.id.btnAllowPermission).performClick();
        // The Allow button must request exactly Device.ALL_PERMISSIONS in one call. The request's
        // code and names are replayed below to simulate the system's answer.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(Device.ALL_PERMISSIONS, request.requestedPermissions);
        // This entry is taken off the queue here so that the later getNextStartedActivity read
        // sees the overlay settings screen and not this one.
        shadowOf(activity).getNextStartedActivity(); // the system's permission screen
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
        // Only the first permission is granted and the result reports three denials. The layout
        // must therefore stay visible, and no tracker service may start.
        shadowOf(app()).grantPermissions(Device.ALL_PERMISSIONS[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted, denied, denied, denied});
        assertEquals(View.VISIBLE, permissionLayout.getVisibility());
        assertNull(shadowOf(app()).getNextStartedService());

        // The same request code is replayed with four grants. This must hide the layout and start
        // CallTrackerService.
        Device.grantAll();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted, granted, granted, granted});

        assertEquals(View.GONE, permissionLayout.getVisibility());
        assertComponent(CallTrackerService.class, shadowOf(app()).getNextStartedService());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The newest dialog's positive button has just been tapped. idle() runs the work queued on
        // the main looper, so the overlay settings screen has been started before it is read.
        idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void withPermissionsListsTheNotesOrShowsTheEmptyImage() {
        // The first activity is built with no notes and must show the empty image with the list
        // hidden. The second start() below, after one note is saved, checks the filled case.
        Device.grantAll();
        MainActivity empty = start();
        assertComponent(CallTrackerService.class, shadowOf(app()).getNextStartedService());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.imageLayout).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.reminder_recycle_view).getVisibility());

        Device.saveNote("5551234", "Ask about the invoice", "Ann");
        RecyclerView list = start().findViewById(R.id.reminder_recycle_view);
        // getChildAt(0) works only because setup() laid the list out. One saved note must give
        // exactly one row.
        View row = list.getChildAt(0);
        assertEquals(1, list.getChildCount());
        assertEquals("Ann", text(row, R.id.tvNotesName));
        assertEquals("5551234", text(row, R.id.tvNotesNumber));
        assertEquals("Ask about the invoice", text(row, R.id.tvNotesDescription));
    }

    @Test
    public void tappingARowShowsItsNoteCallAndSms() {
        Device.grantAll();
        Device.saveNote("5551234", "Ask about the invoice", "Ann");
        MainActivity activity = start();
        View popup = openPopup(activity);
        assertEquals("Ann", text(popup, R.id.tvPersonName));
        assertEquals("Ask about the invoice", text(popup, R.id.tvReminderDescription));
        // No contact photo is seeded here, so the image is expected to be 48 pixels wide. The next
        // test, which stores a photo, expects 10.
        Bitmap image = ((BitmapDrawable) ((ImageView) popup.findViewById(R.id.reminderImage)).getDrawable()).getBitmap();
        assertEquals(48, image.getWidth());

        popup.findViewById(R.id.imvMakeACall).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());

        // The call tap has already taken the first popup's intent, so the popup is opened again
        // for the SMS tap.
        openPopup(activity).findViewById(R.id.imvSendSMS).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5551234", sms.getDataString());
    }

    @Test
    public void popupShowsTheContactsPhoto() {
        // A 10x10 bitmap is encoded as PNG and stored as Ann's contact photo. The note is saved
        // with a null name, so the popup is expected to show the number as its title and the photo
        // at its own width.
        Bitmap photo = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Device.contacts().contact("Ann", "5551234", png.toByteArray());
        Device.grantAll();
        Device.saveNote("5551234", "Ask about the invoice", null);

        View popup = openPopup(start());
        assertEquals("5551234", text(popup, R.id.tvPersonName));
        Bitmap image = ((BitmapDrawable) ((ImageView) popup.findViewById(R.id.reminderImage)).getDrawable()).getBitmap();
        assertEquals(10, image.getWidth());
    }

    @Test
    public void editFromThePopupUpdatesTheNoteAndDeleteRemovesIt() {
        Device.grantAll();
        long rowId = Device.saveNote("5551234", "Ask about the invoice", "Ann");
        MainActivity activity = start();

        openPopup(activity).findViewById(R.id.imvEdit).performClick();
        // Edit is launched for a result. Its intent carries rowId as an int extra, read with -1 as
        // the default when it is missing. The same intent is used below both to build CreateNotes
        // and to route the result back.
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(rowId, edit.getIntExtra("rowId", -1));
        CreateNotes create = Robolectric.buildActivity(CreateNotes.class, edit).setup().get();
        assertEquals("Update", text(create, R.id.btnSaveReminder));
        assertEquals("Ask about the invoice", text(create, R.id.txt_reminder_place));
        ((EditText) create.findViewById(R.id.txt_reminder_place)).setText("Invoice paid");
        create.findViewById(R.id.btnSaveReminder).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // receiveResult hands CreateNotes' result intent to MainActivity as if CreateNotes had
        // just finished. idle() then lets the list reload before its first row is read.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        idle();
        RecyclerView list = activity.findViewById(R.id.reminder_recycle_view);
        assertEquals("Invoice paid", text(list.getChildAt(0), R.id.tvNotesDescription));
        // An edit must update the note in place, so the count stays at one.
        assertEquals(1, Device.countNotes());

        // Delete removes the note on the click itself and brings the empty image back.
        openPopup(activity).findViewById(R.id.imvDelete).performClick();
        assertEquals(0, Device.countNotes());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageLayout).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void menuOpensSettingsStoreFeedbackAndShare() {
        Device.grantAll();
        MainActivity activity = start();
        // One ShadowActivity serves all four menu clicks. Each getNextStartedActivity takes the
        // intent started by the click just before it.
        ShadowActivity shadow = shadowOf(activity);

        shadow.clickMenuItem(R.id.action_settings);
        assertComponent(CallNoteSetting.class, shadow.getNextStartedActivity());

        shadow.clickMenuItem(R.id.action_rate);
        Intent rate = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.briravio.callnote", rate.getDataString());

        shadow.clickMenuItem(R.id.action_feedback);
        // Feedback is wrapped in a chooser, so the send intent is read from the chooser's
        // EXTRA_INTENT.
        Intent feedback = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, feedback.getAction());
        assertArrayEquals(new String[]{"feedback@developer.example"}, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));

        shadow.clickMenuItem(R.id.action_share);
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the end of the shared text is checked, so any wording before the store path can
        // change without breaking this test.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.briravio.callnote"));
    }
}
