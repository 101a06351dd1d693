/*
 * Shows a saved note over the screen for one caller: the contact name or number, the note text,
 * and the time of the newest call-log entry for that number. The background colour and note text
 * size come from stored preferences. The caller passes the note through the extras "noteName",
 * "number", "note" and "id". A local broadcast of the close action finishes the popup, which lets
 * other code dismiss it. Delete removes the note by its id and closes, while edit closes and
 * reopens the note in CreateNotes.
 */
package com.briravio.callnote;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briravio.callnote.adapters.NotesDbAdapter;
import com.briravio.callnote.utils.Constants;
import com.briravio.callnote.utils.CustomSharedPreference;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CallNotePopup extends Activity {

    TextView tvName;
    TextView tvNotes;
    ImageButton imvClose;
    private TextView tvLastCall;
    private ImageView imvEdit, imvDelete;

    /*
     * Listener to close the note popup when the close action is broadcast.
     */
    LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Finishes only on the exact action string that the filter in onCreate registers, so the two
     * strings must be changed together.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.briravio.callnote.action.close")) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_note);
        // create broadcast and register.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.briravio.callnote.action.close");
        // Registered before any view work and unregistered in onDestroy, so the receiver lives
        // exactly as long as this activity instance.
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, mIntentFilter);
        // Initialize views
        imvClose = (ImageButton) findViewById(R.id.ib_close);
        tvName = (TextView) findViewById(R.id.tvCallerName);
        tvNotes = (TextView) findViewById(R.id.tvNotes);
        tvLastCall = (TextView) findViewById(R.id.tvLastCall);
        imvEdit = (ImageView) findViewById(R.id.imvEdit);
        imvDelete = (ImageView) findViewById(R.id.imvDelete);
        RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.rl_custom_layout);
        /*
         * Setting background color for the Call notes popup window.
         */
        CustomSharedPreference objCustomSharedPreference = new CustomSharedPreference(CallNotePopup.this);
        // The stored NOTES_BACKGROUND_COLOR preference is an index into this list, not a colour,
        // so the order of entries is part of the saved data. Index 0 is the default colour, 1 is
        // "#FA5858", and the pink entries end at index 43. Inserting or removing an entry shifts
        // what every saved index shows.
        ArrayList<String> colors = new ArrayList<String>();
        /*
         * Default blue followed by red colors
         */
        colors.add(Constants.DEFAULT_BG_COLOR_NOTES);
        colors.add("#FA5858");
        colors.add("#FF0000");
        colors.add("#DF3A01");
        colors.add("#FF4000");
        colors.add("#FE642E");
        colors.add("#F79F81");
        colors.add("#B40404");
        colors.add("#8A0808");
        /*
         * GREEN COLORS
         */
        colors.add("#688A08");
        colors.add("#A5DF00");
        colors.add("#C8FE2E");
        colors.add("#298A08");
        colors.add("#3ADF00");
        colors.add("#40FF00");
        colors.add("#82FA58");
        colors.add("#01DF3A");
        colors.add("#04B431");

        /*
         * cyan color
         */
        colors.add("#088A85");
        colors.add("#04B4AE");
        colors.add("#00FFFF");
        colors.add("#58FAF4");
        colors.add("#0B4C5F");
        colors.add("#0489B1");
        colors.add("#00BFFF");
        /*
         * Navy Blue color
         */
        colors.add("#0B2161");
        colors.add("#0431B4");
        colors.add("#013ADF");
        colors.add("#2E64FE");

        colors.add("#0000FF");
        colors.add("#0404B4");

        /*
         * light blue
         */
        colors.add("#9F81F7");
        colors.add("#642EFE");
        colors.add("#3A01DF");
        /*
         * Violet colours.
         */
        colors.add("#6A0888");
        colors.add("#A901DB");
        colors.add("#CC2EFA");
        colors.add("#DA81F5");
        colors.add("#8A0886");
        colors.add("#DF01D7");
        colors.add("#F781F3");
        /*
         * Pink color
         */
        colors.add("#8A0868");
        colors.add("#DF01A5");
        colors.add("#FE2EC8");
        // With no stored preference the index falls back to 0, the default colour. This is the
        // only setup that runs even when the intent has no extras.
        mRelativeLayout.setBackgroundColor(Color.parseColor(colors.get(objCustomSharedPreference.getIntFromPreference(Constants.NOTES_BACKGROUND_COLOR, 0))));

        // Without extras the texts stay as laid out and no button gets a listener, so even the
        // close button does nothing.
        if (getIntent().getExtras() != null) {
            String name = getIntent().getExtras().getString("noteName");
            final String number = getIntent().getExtras().getString("number");
            String note = getIntent().getExtras().getString("note");
            final int id = getIntent().getExtras().getInt("id");
            // Setting the contact name
            if (name != null) {
                // A null name or the placeholder "UNKNOWN", in any letter case, shows the raw
                // number instead of a name.
                if (name.equalsIgnoreCase("UNKNOWN")) {
                    tvName.setText(number);
                } else {
                    tvName.setText(name);
                }
            } else {
                tvName.setText(number);
            }
            tvNotes.setText(note);
            tvLastCall.setText(getLastCallDateTime(number));

            // Setting the text size for the notes.
            int size = objCustomSharedPreference.getIntFromPreference(Constants.PREFS_NOTES_TEXTSIZE, 10);

            // Stored sizes 8 to 11 map to size + 5 in sp, so the default of 10 gives 15sp. Any
            // other stored value leaves the layout's own text size.
            if (size == 8)
                tvNotes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0F);
            else if (size == 9)
                tvNotes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
            else if (size == 10)
                tvNotes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0F);
            else if (size == 11)
                tvNotes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);

            imvClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // finish the activity.
                    finish();
                }
            });

            imvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter is opened just for this one delete and closed right after. The
                    // id comes from the "id" extra, which Bundle.getInt reads as 0 when it is
                    // absent.
                    NotesDbAdapter mDbAdapter = new NotesDbAdapter(CallNotePopup.this);
                    mDbAdapter.open();
                    mDbAdapter.deleteReminder(id);
                    mDbAdapter.close();
                    finish();
                }
            });

            imvEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // finish() only marks the popup to close and does not return, so the editor
                    // still starts. It receives the note's id as "rowId".
                    finish();
                    Intent intent = new Intent(getApplicationContext(), CreateNotes.class);
                    intent.putExtra("rowId", id);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Method name : getLastCallDateTime
     * Description : Returns the last call details for the given number.
     * 
     * @param number the caller's phone number
     * @return Return type : String
     */
    private String getLastCallDateTime(String number) {
        // managedQuery ties the cursor to this activity's lifecycle, which is why this method
        // never closes it.
        Cursor cursor = managedQuery(CallLog.Calls.CONTENT_URI, null, // Which columns to return
                null, // Which rows to return (all rows)
                null, // Selection arguments (none)
                // Oldest first, so the walk back from the last row meets the newest call first
                CallLog.Calls.DATE + " ASC");

        // Find the column indices for the data to display
        int phone = cursor.getColumnIndex(CallLog.Calls.NUMBER);
        int type = cursor.getColumnIndex(CallLog.Calls.TYPE);
        int date = cursor.getColumnIndex(CallLog.Calls.DATE);
        int duration = cursor.getColumnIndex(CallLog.Calls.DURATION);

        // The log is sorted oldest first, so moving from the last row backwards meets the newest
        // calls first. The first row whose number matches is therefore the most recent call.
        if (cursor != null && cursor.getCount() > 0) {
            // start from the last row and walk back to the first.
            cursor.moveToLast();
            do {
                String phoneNumber = cursor.getString(phone);
                // Spaces are stripped on both sides before a case-insensitive compare, so a logged
                // "12 34" matches a stored "1234".
                if (phoneNumber.replace(" ", "").equalsIgnoreCase(number.replace(" ", ""))) {
                    String callDate = cursor.getString(date);
                    Date callDayTime = new Date(Long.valueOf(callDate));
                    // Locale.US keeps the month as an English three-letter abbreviation on every
                    // device, while the time uses the device's default time zone in 24-hour form.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);
                    return "Last call : " + sdf.format(callDayTime);
                }

                String callType = cursor.getString(type);
                // Check the call type outgoing/incoming/missed?
                int dircode = Integer.parseInt(callType);

                switch (dircode) {
                case CallLog.Calls.OUTGOING_TYPE:
                    break;
                case CallLog.Calls.INCOMING_TYPE:
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    break;
                }
            } while (cursor.moveToPrevious());
            // Reached when the log has rows but none of them matches the number.
            return "No last call history found";
        } else {
            // Reached when the call log is empty.
            return "No last call history found";
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Without it the local broadcast manager would
        // keep a reference to this finished activity.
        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
    }
}
