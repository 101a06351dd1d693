/*
 * Drives the call tracker service's receiver through call states and broadcasts, then checks which
 * overlay service or popup activity was started or stopped. setUp grants every permission, saves a
 * note for KNOWN, starts the service and sends one phone-state broadcast. Each test then changes
 * the shadow telephony state, or sends headset or outgoing-call broadcasts, and takes the recorded
 * starts and stops in order. Overlay permission is set per test and chooses between the overlay
 * services and the popup activity.
 */
package com.briravio.callnote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.briravio.callnote.utils.CustomSharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephonyManager;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static com.briravio.callnote.Device.app;
import static com.briravio.callnote.Device.assertComponent;
import static com.briravio.callnote.Device.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: CallTrackerService's CallListener, driven through its registered receiver and the call states. */
@RunWith(RobolectricTestRunner.class)
public class CallTrackerServiceTest {

    /**
     * The number that has a saved note; any other number counts as an unknown caller.
     */
    private static final String KNOWN = "5551234";
    private CustomSharedPreference prefs;
    private ShadowTelephonyManager telephony;
    private ServiceController<CallTrackerService> tracker;

    @Before
    public void setUp() {
        Device.grantAll();
        Device.saveNote(KNOWN, "Ask about the invoice", "Ann");
        prefs = new CustomSharedPreference(app());
        telephony = shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE));
        // No flags and start id 1; the test that starts the service again uses id 2.
        tracker = Robolectric.buildService(CallTrackerService.class).create().startCommand(0, 1);
        // Sends one phone-state broadcast to the registered receivers before any test changes the
        // call state.
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    private void send(Intent intent) {
        app().sendBroadcast(intent);
        // Drains the main looper so the receivers have run before the test asserts.
        idle();
    }

    private void call(int state, String number) {
        telephony.setCallState(state, number);
        // Lets whatever reacts to the new call state run on the main looper before the test
        // checks.
        idle();
    }

    private long listeners() {
        // Counts the registered receivers whose class is the service's CallListener; starting the
        // service again must not add another.
        return shadowOf(app()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver instanceof CallTrackerService.CallListener).count();
    }

    private Intent nextService() {
        // Each call takes the next recorded service start, so later calls see later starts, and
        // null once none are left.
        return shadowOf(app()).getNextStartedService();
    }

    @Test
    public void startedAgainTheServiceListensOnceAndStopsListeningWhenDestroyed() {
        tracker.startCommand(0, 2);
        assertEquals(1, listeners());
        tracker.destroy();
        assertEquals(0, listeners());
    }

    @Test
    public void knownCallerShowsTheNotesOverlayUntilTheCallEnds() {
        ShadowSettings.setCanDrawOverlays(true);
        call(CALL_STATE_RINGING, KNOWN);
        Intent started = nextService();
        assertComponent(OverlayShowNotesService.class, started);
        assertEquals(KNOWN, started.getStringExtra("caller_number"));

        call(CALL_STATE_OFFHOOK, KNOWN);
        // Going off-hook during the same call must not start a second overlay.
        assertNull(nextService());
        call(CALL_STATE_IDLE, null);
        assertComponent(OverlayShowNotesService.class, shadowOf(app()).getNextStoppedService());
    }

    @Test
    public void withoutOverlayTheNotesPopupOpensAndAMissedCallClosesIt() {
        ShadowSettings.setCanDrawOverlays(false);
        // A one-element array lets the anonymous receiver set a flag that the test can then read.
        final boolean[] closed = {false};
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closed[0] = true;
            }
        }, new IntentFilter("com.briravio.callnote.action.close"));

        call(CALL_STATE_RINGING, KNOWN);
        Intent popup = shadowOf(app()).getNextStartedActivity();
        assertComponent(CallNotePopup.class, popup);
        assertEquals("Ann", popup.getStringExtra("noteName"));
        assertEquals("Ask about the invoice", popup.getStringExtra("note"));
        // Without overlay permission the popup activity carries the name and note as extras, and
        // no service is started.
        assertNull(nextService());

        call(CALL_STATE_IDLE, null);
        // Going idle straight from ringing, with no off-hook between, must send the local close
        // action to the popup.
        assertTrue(closed[0]);
    }

    @Test
    public void outgoingCallToAKnownNumberShowsItsNotes() {
        ShadowSettings.setCanDrawOverlays(true);
        // The later off-hook state carries no number, so the overlay can only get KNOWN from this
        // outgoing-call broadcast.
        send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, KNOWN));
        call(CALL_STATE_OFFHOOK, null);
        Intent started = nextService();
        assertComponent(OverlayShowNotesService.class, started);
        assertEquals(KNOWN, started.getStringExtra("caller_number"));
        call(CALL_STATE_IDLE, null);
        assertComponent(OverlayShowNotesService.class, shadowOf(app()).getNextStoppedService());
    }

    @Test
    public void unknownCallerGetsTheAddNotesOverlayOnlyWhenItIsOn() {
        ShadowSettings.setCanDrawOverlays(true);
        call(CALL_STATE_RINGING, "5550000");
        Intent started = nextService();
        assertComponent(OverlayShowingService.class, started);
        assertEquals("5550000", started.getStringExtra("caller_number"));
        call(CALL_STATE_IDLE, null);
        assertComponent(OverlayShowingService.class, shadowOf(app()).getNextStoppedService());

        // With add-notes turned off, the same unknown caller starts nothing.
        prefs.storeBooleanPreference("show_add_notes", false);
        call(CALL_STATE_RINGING, "5550000");
        assertNull(nextService());
    }

    @Test
    public void showNotesOffShowsNothing() {
        ShadowSettings.setCanDrawOverlays(true);
        prefs.storeBooleanPreference("isNotesShown", false);
        call(CALL_STATE_RINGING, KNOWN);
        assertNull(nextService());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void headsetSettingHoldsTheNotesUntilAHeadsetIsPlugged() {
        ShadowSettings.setCanDrawOverlays(true);
        prefs.storeBooleanPreference("notes_on_headphone", true);
        // Plugging a headset before any call starts nothing, since there are no notes to show yet.
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertNull(nextService());
        call(CALL_STATE_RINGING, KNOWN);
        // With the headset setting on, a ringing known caller's notes are held back even though a
        // headset was plugged before the call.
        assertNull(nextService());

        // A plug broadcast while the known caller rings releases the held notes overlay; the state
        // extra is 1 when plugged and 0 when unplugged.
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Intent started = nextService();
        assertComponent(OverlayShowNotesService.class, started);
        assertEquals(KNOWN, started.getStringExtra("caller_number"));

        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // Unplugging the headset stops the notes overlay.
        assertComponent(OverlayShowNotesService.class, shadowOf(app()).getNextStoppedService());
    }
}
