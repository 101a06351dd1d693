/*
 * Drives the settings screen's controls under Robolectric, then checks the stored shared
 * preferences and, for text size and colour, the note popup shown for a call. Each test starts a
 * fresh activity through start() and reads the preferences through a new CustomSharedPreference
 * over the same application, so what a click stored is visible at once. Overlay permission is set
 * per test through ShadowSettings, which chooses whether turning on add-notes goes through the
 * permission screen.
 */
package com.briravio.callnote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.briravio.callnote.settings.CallNoteSetting;
import com.briravio.callnote.utils.CustomSharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import static com.briravio.callnote.Device.app;
import static com.briravio.callnote.Device.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: what CallNoteSetting stores is what the popup and the overlays read. */
@RunWith(RobolectricTestRunner.class)
public class CallNoteSettingTest {

    private static CallNoteSetting start() {
        // setup() takes the activity through create, start and resume, so its click and switch
        // listeners are attached before a test touches them.
        return Robolectric.buildActivity(CallNoteSetting.class).setup().get();
    }

    private static CustomSharedPreference prefs() {
        return new CustomSharedPreference(app());
    }

    @Test
    public void eachTextSizeIsStoredHighlightedAndSizesThePopupsNote() {
        CallNoteSetting settings = start();
        int[] sizes = {R.id.tvMicro, R.id.tvSmall, R.id.tvMedium, R.id.tvLarge};
        for (int i = 0; i < sizes.length; i++) {
            settings.findViewById(sizes[i]).performClick();
            // The loop index maps micro, small, medium and large to stored sizes 8, 9, 10 and 11;
            // the default 0 shows only if nothing was stored.
            assertEquals(8 + i, prefs().getIntFromPreference("prefs_notes_textsize", 0));
            for (int j = 0; j < sizes.length; j++) {
                // Only the chosen size turns white; on every click the other three must go back to
                // black.
                assertEquals(j == i ? Color.WHITE : Color.BLACK, ((TextView) settings.findViewById(sizes[j])).getCurrentTextColor());
            }
        }
        // Registers the fake call-log provider before the popup is opened.
        Device.callLog();
        TextView note = OverlaysTest.popup(1, OverlaysTest.KNOWN).findViewById(R.id.tvNotes);
        // The last click in the loop was large, stored as 11, and the popup's note must then be
        // 16sp, which pins the mapping from the stored value to the shown size.
        assertEquals(OverlaysTest.sp(16), note.getTextSize(), 0.01);
    }

    @Test
    public void showNotesOffAlsoTurnsTheHeadsetSettingOff() {
        // Stored before the activity starts, so the headset switch must take its first state from
        // the preference.
        prefs().storeBooleanPreference("notes_on_headphone", true);
        CallNoteSetting settings = start();
        Switch headset = settings.findViewById(R.id.swtEnableHeadset);
        assertTrue(headset.isChecked());

        ((Switch) settings.findViewById(R.id.swtEnableNotes)).setChecked(false);
        // Turning notes off writes isNotesShown false and also clears and disables the headset
        // setting; the defaults are true, so a missing key would fail these checks.
        assertFalse(prefs().getBooleanFromPreference("isNotesShown", true));
        assertFalse(prefs().getBooleanFromPreference("notes_on_headphone", true));
        assertFalse(headset.isChecked());
        assertFalse(headset.isEnabled());

        ((Switch) settings.findViewById(R.id.swtEnableNotes)).setChecked(true);
        // Turning notes back on does not check the headset switch by itself, so the test checks it
        // and both values must then be stored true.
        headset.setChecked(true);
        assertTrue(prefs().getBooleanFromPreference("isNotesShown", false));
        assertTrue(prefs().getBooleanFromPreference("notes_on_headphone", false));
    }

    @Test
    public void addNotesAsksForTheOverlayPermission() {
        // With overlays denied, the add-notes switch must start off and its stored value must be
        // false.
        ShadowSettings.setCanDrawOverlays(false);
        CallNoteSetting settings = start();
        Switch addNotes = settings.findViewById(R.id.swtEnableAddNotes);
        assertFalse(addNotes.isChecked());
        assertFalse(prefs().getBooleanFromPreference("show_add_notes", true));

        addNotes.setChecked(true);
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog's positive button must open the system overlay permission screen for a
        // result.
        ShadowActivity.IntentForResult overlay = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());

        // Permission is granted before the result comes back, so the result handler sees overlays
        // allowed, stores the choice and checks the switch.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(settings).receiveResult(overlay.intent, android.app.Activity.RESULT_OK, new Intent());
        assertTrue(prefs().getBooleanFromPreference("show_add_notes", false));
        assertTrue(addNotes.isChecked());
    }

    @Test
    public void addNotesChoiceIsKeptWhenOverlaysAreAllowed() {
        ShadowSettings.setCanDrawOverlays(true);
        ((Switch) start().findViewById(R.id.swtEnableAddNotes)).setChecked(false);
        // A second activity is started so its switch shows the value the first one stored, not
        // just the one clicked.
        Switch addNotes = start().findViewById(R.id.swtEnableAddNotes);
        assertFalse(addNotes.isChecked());
        assertFalse(prefs().getBooleanFromPreference("show_add_notes", true));

        addNotes.setChecked(true);
        assertTrue(prefs().getBooleanFromPreference("show_add_notes", false));
    }

    @Test
    public void pickedColourIsStoredAsItsIndexAndColoursThePopup() {
        CallNoteSetting settings = start();
        TextView chooser = settings.findViewById(R.id.tvColorChooser);
        chooser.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup firstRow = (ViewGroup) ((ViewGroup) shadowOf(picker).getView()).getChildAt(0);
        // Picks the third swatch of the picker's first row, which is stored as index 2 and must
        // show as red.
        firstRow.getChildAt(2).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The stored value is the colour's index, not its ARGB value; the chooser's background and
        // the popup's layout must both turn it back into red.
        assertEquals(2, prefs().getIntFromPreference("notes_background_color", 0));
        assertEquals(Color.RED, ((GradientDrawable) chooser.getBackground()).getColor().getDefaultColor());
        Device.callLog();
        CallNotePopup popup = OverlaysTest.popup(1, OverlaysTest.KNOWN);
        assertEquals(Color.RED, ((ColorDrawable) popup.findViewById(R.id.rl_custom_layout).getBackground()).getColor());
    }
}
