/*
 * Shows a draggable floating window over other apps with the stored note for a caller number
 * passed in the start intent. onStartCommand scans the notes database for a row whose number
 * matches, fills the popup's name, note, background colour, text size and last-call text from it,
 * and adds two windows: the popup and a zero-sized reference view, both centred. onTouch reads the
 * reference view's screen position to turn finger movement into centre-relative window offsets.
 * The window manager and both views live in fields shared by onStartCommand, onTouch and
 * removeWindows, and removeWindows runs before each new popup and when the service is destroyed.
 */
package com.briravio.callnote;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.provider.CallLog;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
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

/**
 * Service to show popup to display notes information during call.
 *
 */
public class OverlayShowNotesService extends Service implements View.OnTouchListener {
    private WindowManager wm;
    private String name;
    private String number;
    /**
     * Row id of the matched note, set during the database scan and later read by the delete and
     * edit listeners.
     */
    private int id;
    private View popup;
    private View topLeftView;
    /**
     * Popup's on-screen top-left at touch-down, used to tell whether a move has actually shifted
     * the popup.
     */
    private int originalXPos;
    private int originalYPos;
    /**
     * True once the current gesture has moved the popup; reset on every touch-down.
     */
    private boolean moving;
    /**
     * Popup top-left minus the finger's raw position at touch-down, so the popup keeps its grip
     * point under the finger while dragged.
     */
    private float offsetX;
    private float offsetY;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it runs only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Taking the windows down here means stopSelf from any popup button also removes the
        // overlay.
        removeWindows();
    }

    // Removes the popup and its reference view, if they are showing
    private void removeWindows() {
        if (popup != null) {
            // Both views are removed together because onStartCommand always adds them as a pair
            // and nulls them together.
            wm.removeView(popup);
            wm.removeView(topLeftView);
            popup = null;
            topLeftView = null;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getRawX();
            float y = event.getRawY();

            moving = false;

            int[] location = new int[2];
            // Example: finger down at raw (300, 500) with the popup's top-left at (100, 400) gives
            // offsets (-200, -100).
            popup.getLocationOnScreen(location);

            originalXPos = location[0];
            originalYPos = location[1];

            offsetX = originalXPos - x;
            offsetY = originalYPos - y;

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int[] topLeftLocationOnScreen = new int[2];
            topLeftView.getLocationOnScreen(topLeftLocationOnScreen);

            System.out.println("topLeftY=" + topLeftLocationOnScreen[1]);
            System.out.println("originalY=" + originalYPos);

            float x = event.getRawX();
            float y = event.getRawY();

            WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getLayoutParams();

            // Continuing the example, a move to (310, 520) gives a new top-left of (110, 420).
            int newX = (int) (offsetX + x);
            int newY = (int) (offsetY + y);

            // Until the popup has moved at least one pixel in a gesture, the move is ignored and
            // not consumed.
            if (Math.abs(newX - originalXPos) < 1 && Math.abs(newY - originalYPos) < 1 && !moving) {
                return false;
            }

            // Gravity is CENTER, so params.x and params.y are offsets from the screen centre,
            // where the zero-sized reference view sits; adding half the size converts a top-left
            // into a centre. With the reference at (540, 960) and a 400×200 popup: x = 110 - 540 +
            // 200 = -230 and y = 420 - 960 + 100 = -440, which puts the popup's top-left at (110,
            // 420).
            params.x = newX - (topLeftLocationOnScreen[0]) + popup.getWidth() / 2;
            params.y = newY - (topLeftLocationOnScreen[1]) + popup.getHeight() / 2;

            wm.updateViewLayout(popup, params);
            moving = true;

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Consuming the release after a drag keeps the popup's own touch handling from
            // treating the drag as a tap.
            if (moving)
                return true;
        }

        return false;
    }


    @SuppressWarnings("deprecation")
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, which this guard
        // turns into a no-op.
        if (intent != null && intent.getExtras() != null) {
            number = intent.getExtras().getString("caller_number");

            wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // Clears any popup left by an earlier start command before a new one is inflated.
            removeWindows();
            popup = View.inflate(this, R.layout.call_note, null);

            //check from database if record exist with number then fetch details
            String name = null;
            String notes = null;

            NotesDbAdapter mDbHelper = new NotesDbAdapter(this);
            mDbHelper.open();

            // Reads every note and compares numbers case-insensitively in code; the first matching
            // row wins, so duplicate numbers resolve to whichever row the cursor returns first.
            Cursor mNotesCursor = mDbHelper.fetchAllNotes();

            if (mNotesCursor != null && mNotesCursor.getCount() > 0) {
                while (mNotesCursor.moveToNext()) {
                    String storedNumber = mNotesCursor.getString(mNotesCursor.getColumnIndex("number"));
                    if (storedNumber.equalsIgnoreCase(number)) {
                        name = mNotesCursor.getString(mNotesCursor.getColumnIndex("name"));
                        notes = mNotesCursor.getString(mNotesCursor.getColumnIndex("note"));
                        this.id = mNotesCursor.getInt(mNotesCursor.getColumnIndex("_id"));
                        break;
                    }
                }
            }
            mNotesCursor.close();
            mDbHelper.close();

            // Without a matching row the number stands in for the name.
            if (name == null) {
                name = number;
            }

            // The buttons, texts and colour are set only when a note was found; otherwise the
            // popup is still added with the layout's own contents.
            if(notes!=null){
                ImageView imvClose = (ImageButton) popup.findViewById(R.id.ib_close);
                TextView tvName = (TextView) popup.findViewById(R.id.tvCallerName);
                TextView tvNotes = (TextView) popup.findViewById(R.id.tvNotes);
                TextView tvLastCall = (TextView) popup.findViewById(R.id.tvLastCall);
                ImageView imvEdit = (ImageView) popup.findViewById(R.id.imvEdit);
                ImageView imvDelete = (ImageView) popup.findViewById(R.id.imvDelete);
                RelativeLayout mRelativeLayout = (RelativeLayout) popup.findViewById(R.id.rl_custom_layout);

                CustomSharedPreference objCustomSharedPreference = new CustomSharedPreference(this);

                imvClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ends the service; onDestroy then removes both windows.
                        stopSelf();
                    }
                });

                imvDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NotesDbAdapter mDbAdapter = new NotesDbAdapter(OverlayShowNotesService.this);
                        mDbAdapter.open();
                        // Deletes the matched note's row by the id saved during the scan, then
                        // stops the service and with it the popup.
                        mDbAdapter.deleteReminder(id);
                        mDbAdapter.close();
                        stopSelf();
                    }
                });

                imvEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopSelf();
                        // Opens the note editor for the matched row; the "popup" extra tells it
                        // the request came from this overlay.
                        Intent editNoteIntent = new Intent(getApplicationContext(), CreateNotes.class);
                        editNoteIntent.putExtra("rowId", id);
                        editNoteIntent.putExtra("popup", true);
                        // NEW_TASK is required because the activity is started from a service
                        // context, not from an activity.
                        editNoteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(editNoteIntent);
                    }
                });

                //Setting color to layout as per pref
                ArrayList<String> colors = new ArrayList<>();
                // Stored colour preferences are indexes into this list, so its order must stay the
                // same as the list in OverlayShowingService; 44 entries give valid indexes 0 to
                // 43.
                colors.add(Constants.DEFAULT_BG_COLOR_NOTES);
                colors.add("#FA5858");
                colors.add("#FF0000");
                colors.add("#DF3A01");
                colors.add("#FF4000");
                colors.add("#FE642E");
                colors.add("#F79F81");
                colors.add("#B40404");
                colors.add("#8A0808");
                colors.add("#688A08");
                colors.add("#A5DF00");
                colors.add("#C8FE2E");
                colors.add("#298A08");
                colors.add("#3ADF00");
                colors.add("#40FF00");
                colors.add("#82FA58");
                colors.add("#01DF3A");
                colors.add("#04B431");
                colors.add("#088A85");
                colors.add("#04B4AE");
                colors.add("#00FFFF");
                colors.add("#58FAF4");
                colors.add("#0B4C5F");
                colors.add("#0489B1");
                colors.add("#00BFFF");
                colors.add("#0B2161");
                colors.add("#0431B4");
                colors.add("#013ADF");
                colors.add("#2E64FE");
                colors.add("#0000FF");
                colors.add("#0404B4");
                colors.add("#9F81F7");
                colors.add("#642EFE");
                colors.add("#3A01DF");
                colors.add("#6A0888");
                colors.add("#A901DB");
                colors.add("#CC2EFA");
                colors.add("#DA81F5");
                colors.add("#8A0886");
                colors.add("#DF01D7");
                colors.add("#F781F3");
                colors.add("#8A0868");
                colors.add("#DF01A5");
                colors.add("#FE2EC8");

                // 0 is passed as the fallback index, selecting the first entry; an index outside
                // 0–43 would make ArrayList.get throw.
                mRelativeLayout.setBackgroundColor(Color.parseColor(colors.get(objCustomSharedPreference.getIntFromPreference(Constants.NOTES_BACKGROUND_COLOR, 0))));


                if (name != null) {
                    // A stored name of "UNKNOWN" in any letter case is shown as the number
                    // instead.
                    if (name.equalsIgnoreCase("UNKNOWN")) {
                        tvName.setText(number);
                    } else {
                        tvName.setText(name);
                    }
                } else {
                    tvName.setText(number);
                }

                tvNotes.setText(notes);
                tvLastCall.setText(getLastCallDateTime(number));

                // Preference values 8, 9, 10 and 11 map to 13, 14, 15 and 16 sp; the fallback of
                // 10 gives 15 sp, and any other value keeps the layout's size.
                int fontSize = objCustomSharedPreference.getIntFromPreference(Constants.PREFS_NOTES_TEXTSIZE, 10);
                if(fontSize==8){
                    tvNotes.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
                }else if(fontSize==9){
                    tvNotes.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                }else if(fontSize==10){
                    tvNotes.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                }else if(fontSize==11){
                    tvNotes.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                }
            }

            popup.setOnTouchListener(this);

            // TYPE_SYSTEM_ALERT draws above other apps; NOT_FOCUSABLE keeps key input with the app
            // underneath, and NOT_TOUCH_MODAL lets touches outside the popup reach the windows
            // behind it.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            // CENTER gravity with zero offsets first shows the popup at the screen centre, the
            // same point onTouch measures from.
            params.gravity = Gravity.CENTER;
            params.x = 0;
            params.y = 0;

            wm.addView(popup, params);

            // Zero-sized reference view used to translate screen coordinates into window offsets while dragging
            topLeftView = new View(this);

            WindowManager.LayoutParams topLeftParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            // Gravity must match the popup's so this view marks the origin that params.x and
            // params.y are relative to; zero width and height keep it invisible and out of touch
            // handling.
            topLeftParams.gravity = Gravity.CENTER;
            topLeftParams.x = 0;
            topLeftParams.y = 0;
            topLeftParams.width = 0;
            topLeftParams.height = 0;

            wm.addView(topLeftView, topLeftParams);
        }
        return START_STICKY;
    }

    /**
     * Get last call information for number.
     * @param number caller number to look up in the call log
     * @return text describing the last call, or a message when none is found
     */

    private String getLastCallDateTime(String number) {
        // Without READ_CALL_LOG permission the query is skipped and the no-history text is
        // returned.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            return "No last call history found";
        }

        // Rows are sorted oldest first, so the loop below walks backwards to meet the newest call
        // first.
        Cursor callLogCursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " ASC");
        int numberCol = callLogCursor.getColumnIndex(CallLog.Calls.NUMBER);
        int typeCol = callLogCursor.getColumnIndex(CallLog.Calls.TYPE);
        int dateCol = callLogCursor.getColumnIndex(CallLog.Calls.DATE);

        if (callLogCursor != null && callLogCursor.getCount() > 0) {
            // Positioning one past the last row makes the first moveToPrevious land on the newest
            // entry.
            callLogCursor.moveToPosition(callLogCursor.getCount());
            while (callLogCursor.moveToPrevious()) {
                String phone = callLogCursor.getString(numberCol);
                // Numbers are compared with spaces stripped and case ignored, so "555 0100"
                // matches "5550100".
                if (!(phone.replace(" ", "")).equalsIgnoreCase(number.replace(" ", ""))) {
                    String callType = callLogCursor.getString(typeCol);
                    switch (Integer.parseInt(callType)) {
                    }
                } else {
                    String callDate = callLogCursor.getString(dateCol);
                    // This path returns early, so the cursor is closed here rather than at the end
                    // of the method.
                    callLogCursor.close();
                    // The DATE column holds epoch milliseconds, formatted with day, short month,
                    // year and 24-hour time in a US locale.
                    Date callDayTime = new Date(Long.valueOf(callDate));
                    SimpleDateFormat dateFormater = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);
                    return "Last call : "+dateFormater.format(callDayTime);
                }
            }
        }
        callLogCursor.close();
        return "No last call history found";

    }
}
