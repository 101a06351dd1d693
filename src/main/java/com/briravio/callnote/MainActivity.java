/*
 * Main screen of the call-notes app: it lists the saved notes, gates its work on runtime
 * permissions, and starts CallTrackerService once those permissions are held. onResume and
 * onActivityResult read every note through NotesDbAdapter into listOfNotes, and showNotes hands
 * that list to NotesAdapter for the RecyclerView. Tapping a row opens a bottom PopupWindow for
 * that note, with actions to dial, text, edit or delete it. Create and edit both go to CreateNotes
 * with the same request code, so a successful return from either reloads the list. After
 * permissions are granted on API 23 and up, the user is also asked for the draw-over-other-apps
 * permission, and the outcome is saved as a boolean preference.
 */
package com.briravio.callnote;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.briravio.callnote.adapters.NotesAdapter;
import com.briravio.callnote.adapters.NotesDbAdapter;
import com.briravio.callnote.adapters.RecyclerTouchListener;
import com.briravio.callnote.listener.ClickListener;
import com.briravio.callnote.settings.CallNoteSetting;
import com.briravio.callnote.utils.Constants;
import com.briravio.callnote.utils.ContactDetails;
import com.briravio.callnote.utils.CustomSharedPreference;
import com.briravio.callnote.utils.CustomTypeface;
import com.briravio.callnote.utils.ImageConverter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code shared by the add button and editReminder, so onActivityResult reloads the list
     * after either screen returns RESULT_OK.
     */
    private static final int REQUEST_CODE_ACTIVITY = 5;
    public static final String TAG = "MainActivity";
    private NotesAdapter mAdapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Holds at most one popup. openPopup replaces it on each call, and the row tap handler,
     * onBackPressed and onDestroy check it for null before using it.
     */
    private PopupWindow mPopupWindow;
    /**
     * hasPermissions treats the screen as ready only when all four of these are granted. Both
     * starting CallTrackerService and loading the notes depend on that result.
     */
    String[] PERMISSIONS = {android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.READ_CALL_LOG,
            android.Manifest.permission.PROCESS_OUTGOING_CALLS};
    private static final int REQUEST_PERMISSION_CODE = 1204;
    private RelativeLayout imageLayout;
    private CoordinatorLayout coordinatorLayout;
    private RelativeLayout permissionLayout;
    ContentResolver contentResolver = null;
    /**
     * One map per note, in cursor order. A row tap at position N reads entry N, so the list must
     * stay index-aligned with what NotesAdapter shows. showNotes builds a fresh list on every
     * reload.
     */
    ArrayList<HashMap<String,String>>  listOfNotes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        contentResolver = getContentResolver();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), CreateNotes.class);
                startActivityForResult(intent, REQUEST_CODE_ACTIVITY);
            }
        });
        // Runs right after the toolbar and button are set up. When permissions are missing, it
        // shows the permission layout and leaves the list unloaded, because onResume loads notes
        // only when hasPermissions returns true.
        initializePermission();
        recyclerView = (RecyclerView) findViewById(R.id.reminder_recycle_view);
        imageLayout = (RelativeLayout) findViewById(R.id.imageLayout);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        // Only single taps do anything; the long-press callback below is left empty.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                Log.d(TAG, "Selected Position : " + position);
                // The map is looked up when the tap happens, so the popup shows that row's data
                // even if listOfNotes is later replaced.
                final HashMap<String, String> maps = listOfNotes.get(position);
                // A tap while a popup is showing only closes it, and a second tap is needed to
                // open the popup for another row. If no popup exists yet, or the last one is
                // already closed, the tapped note opens straight away.
                if (mPopupWindow != null) {
                    if (mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                    } else {
                        openPopup(position, maps);
                    }
                } else {
                    openPopup(position, maps);
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

    /**
     * Either shows the permission prompt or, when everything is already granted, makes sure the
     * call-tracking service is running.
     */
    private void initializePermission() {
        if (!hasPermissions(this, PERMISSIONS)) {
            // permissionLayout is assigned only on this branch. onRequestPermissionsResult later
            // uses its non-null value to know that the prompt was shown in this activity instance.
            permissionLayout = (RelativeLayout) findViewById(R.id.permissionLayout);
            permissionLayout.setVisibility(View.VISIBLE);
            Button btnAllowPermission = (Button) findViewById(R.id.btnAllowPermission);
            TextView tvAllowPermission = (TextView) findViewById(R.id.tvAllowPermission);
            btnAllowPermission.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result comes back in onRequestPermissionsResult under
                    // REQUEST_PERMISSION_CODE.
                    ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS, REQUEST_PERMISSION_CODE);

                }
            });

        } else {
            // The running-service check keeps startService from being issued again on every launch
            // while the service is already up.
            if (!isMyServiceRunning(CallTrackerService.class)) {
                Intent mServiceIntent = new Intent(this, CallTrackerService.class);
                startService(mServiceIntent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open popup first, and leaves the activity only when no popup is showing.
        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the popup so its window does not stay attached after the activity is
        // destroyed.
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Every branch starts an activity or chooser and then falls through to the super call at
        // the end, so the selection is never consumed here.
        if (id == R.id.action_settings) {
            startActivity(new Intent(getApplicationContext(), CallNoteSetting.class));

        } else if (id == R.id.action_rate) {
            String appPackageName = getPackageName();
            try {
                // Tries the store app's market: scheme first. If no installed app handles it,
                // ActivityNotFoundException leads to the web page of the same store listing.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        } else if (id == R.id.action_feedback) {
            // Builds a plain-text device report: OS version with incremental build, API level,
            // device, model and product, and the display name of the locale's country. Each part
            // is on its own line.
            String emailBody = "Device Info:";

            final String ANDROID_OS_VERSION = "\n OS Version: " + System.getProperty("os.version") +
                    "(" + android.os.Build.VERSION.INCREMENTAL + ")";
            emailBody = emailBody + ANDROID_OS_VERSION;

            final String ANDROID_API = "\n OS API Level: " + android.os.Build.VERSION.SDK_INT;
            emailBody = emailBody + ANDROID_API;

            final String DEVICE = "\n Device: " + android.os.Build.DEVICE;
            emailBody = emailBody + DEVICE;

            final String ANDROID_MODEL_AND_PRODUCT = "\n Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
            emailBody = emailBody + ANDROID_MODEL_AND_PRODUCT;

            final String COUNTRY = "\n Country: " + getResources().getConfiguration().locale.getDisplayCountry();
            emailBody = emailBody + COUNTRY;

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

            /* Fill it with Data */
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@developer.example"});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback on Call Notes");
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
            // A chooser is used so the user picks which mail or messaging app sends the report.
            startActivity(Intent.createChooser(emailIntent, "Send Email"));

        } else if (id == R.id.action_share) {
            String appPackageName = getPackageName();
            // The share text embeds this app's own package name, so the link follows whatever
            // package this build is installed as.
            String shareBody = "I am using Call Notes and it's awesome! Please install it https://play.google.com/store/apps/details?id=" + appPackageName;
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Share Call Notes");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The notes are reloaded on every return to the foreground, but only with full
        // permissions. Until then the RecyclerView gets no layout manager or adapter.
        if (hasPermissions(this, PERMISSIONS)) {
            recyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(mLayoutManager);
            // A fresh database adapter is opened for this read and closed straight after.
            // showNotes closes the cursor itself before this close runs.
            NotesDbAdapter mDbAdapter = new NotesDbAdapter(this);
            mDbAdapter.open();
            Cursor remindersList = mDbAdapter.fetchAllNotes();
            showNotes(remindersList);
            mDbAdapter.close();
        }
    }

    /**
     * Compares class names against every running service the system reports. Integer.MAX_VALUE
     * places no limit on how many are returned. Returns false if no entry matches.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Rechecks every permission rather than trusting grantResults. If the user granted
            // some but denied one, nothing below runs, and the prompt stays visible.
            case REQUEST_PERMISSION_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && hasPermissions(this, PERMISSIONS)) {
                    // permission was granted
                    if (permissionLayout != null) {
                        permissionLayout.setVisibility(View.GONE);
                        // The overlay prompt is offered only on API 23 and up, and only if the
                        // permission layout was shown in this activity instance. A grant that
                        // arrives when permissionLayout is null skips straight to the service
                        // start.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            if (!Settings.canDrawOverlays(this)) {
                                AlertDialog.Builder drawAlert = new AlertDialog.Builder(this);
                                drawAlert.setMessage("Please enable draw over other apps. This is required because app need to show popup over call, otherwise some or all popups will not work");
                                drawAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent overlay = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                        // This request code is matched by the second branch of
                                        // onActivityResult, which records the outcome after the
                                        // user leaves the system settings screen.
                                        startActivityForResult(overlay, 13);
                                    }
                                });
                                drawAlert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                AlertDialog drawAlertDialog = drawAlert.create();
                                drawAlertDialog.show();
                            }
                        }
                    }

                    // Starts the service once permissions arrive, because initializePermission
                    // skipped it while they were missing.
                    if (!isMyServiceRunning(CallTrackerService.class)) {
                        Intent mServiceIntent = new Intent(this, CallTrackerService.class);
                        startService(mServiceIntent);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads the list whenever CreateNotes returns RESULT_OK, whether it was opened to create
        // a note or to edit one. A cancelled return leaves the list as it was.
        if (requestCode == REQUEST_CODE_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                NotesDbAdapter mDbAdapter = new NotesDbAdapter(this);
                mDbAdapter.open();
                Cursor remindersList = mDbAdapter.fetchAllNotes();
                showNotes(remindersList);
                mDbAdapter.close();
            }
        } else if (requestCode == 13) {
            // Stores whether the overlay permission is actually held on return, regardless of what
            // the user did on the settings screen. The true or false value goes under
            // PREFS_SHOW_ADD_NOTES.
            if (Settings.canDrawOverlays(this)) {
                CustomSharedPreference pref = new CustomSharedPreference(this);
                pref.storeBooleanPreference(Constants.PREFS_SHOW_ADD_NOTES, true);
                // continue here - permission was granted
            } else {
                CustomSharedPreference pref = new CustomSharedPreference(this);
                pref.storeBooleanPreference(Constants.PREFS_SHOW_ADD_NOTES, false);
            }
        }
    }

    /**
     * Returns true below API 23, where permissions are fixed at install time, and also when
     * context or permissions is null. Otherwise it stops at the first permission not granted. For
     * example, if only READ_CALL_LOG is denied, it returns false on that entry.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Rebuilds listOfNotes from the cursor and closes the cursor. It then shows either the list or
     * the empty-state image, and a new NotesAdapter is created on every call.
     */
    private void showNotes(Cursor remindersList) {
        String notes = "", number = "", name = "";
        listOfNotes = new ArrayList<>();
        // A null or empty cursor leaves listOfNotes empty, which selects the empty-state image
        // below.
        if (remindersList != null && remindersList.getCount() > 0) {
            while (remindersList.moveToNext()) {
                // Column indexes are looked up by name for each row. Name may be null, in which
                // case openPopup shows the number instead.
                name = remindersList.getString(remindersList.getColumnIndex("name"));
                number = remindersList.getString(remindersList.getColumnIndex("number"));
                notes = remindersList.getString(remindersList.getColumnIndex("note"));
                int rowId = remindersList.getInt(remindersList.getColumnIndex("_id"));
                HashMap<String, String> maps = new HashMap<>();
                maps.put(Constants.PHONENUMBER, number);
                maps.put(Constants.DESCRIPTION, notes);
                maps.put(Constants.NAME, name);
                // The row id is stored as a string so it fits in the String-to-String map. The
                // edit and delete handlers parse it back with Integer.parseInt.
                maps.put(Constants.ROW_ID, String.valueOf(rowId));
                listOfNotes.add(maps);
            }
        }
        if (remindersList != null) {
            remindersList.close();
        }
        // With zero rows, the list is hidden and imageLayout is shown. Otherwise the image is
        // hidden and a new adapter over the fresh list is attached.
        if (listOfNotes.size() <= 0) {
            recyclerView.setVisibility(View.GONE);
            imageLayout.setVisibility(View.VISIBLE);
        } else {
            imageLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            mAdapter = new NotesAdapter(listOfNotes, this);
            recyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Inflates the popup layout, fills in the note's name, text and contact photo, wires the four
     * action icons and the close button, and then shows the popup at the bottom of the screen.
     */
    private void openPopup(final int position, final HashMap<String, String> maps) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.reminder_popup, null);
        TextView mTvCall = (TextView) customView.findViewById(R.id.tvCall);
        TextView mTvSMS = (TextView) customView.findViewById(R.id.tvSms);
        TextView mTvEdit = (TextView) customView.findViewById(R.id.tvEdit);
        TextView mTvDelete = (TextView) customView.findViewById(R.id.tvDelete);

        TextView mTvPersonName = (TextView) customView.findViewById(R.id.tvPersonName);
        TextView mTvDescription = (TextView) customView.findViewById(R.id.tvReminderDescription);
        ImageView imvPersonImage = (ImageView) customView.findViewById(R.id.reminderImage);
        ImageView imvMakeCall = (ImageView) customView.findViewById(R.id.imvMakeACall);
        ImageView imvSendSMS = (ImageView) customView.findViewById(R.id.imvSendSMS);
        ImageView imvEdit = (ImageView) customView.findViewById(R.id.imvEdit);
        ImageView imvDelete = (ImageView) customView.findViewById(R.id.imvDelete);


        imvMakeCall.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_call_white));
        imvSendSMS.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_sms_white));
        imvEdit.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_edit_white));
        imvDelete.setImageDrawable(ContextCompat.getDrawable(this, R.mipmap.ic_delete_white));


        String description = maps.get(Constants.DESCRIPTION);
        // A description that is null, empty or only whitespace shows the "Notes not added"
        // placeholder instead.
        if (description != null && description.trim().length() > 0) {
            mTvDescription.setText(description);
        } else {
            mTvDescription.setText("Notes not added");
        }

        ContactDetails objContactDetails = new ContactDetails();
        String name = maps.get(Constants.NAME);
        // Falls back to the phone number when the note has no stored name.
        if (name != null) {
            mTvPersonName.setText(name);
        } else {
            mTvPersonName.setText(maps.get(Constants.PHONENUMBER));
        }

        try {
            // The contact photo is looked up by the note's phone number. With no stream, or a
            // stream that does not decode to a bitmap, the default image is shown instead. Either
            // image goes through ImageConverter.getRoundedCornerBitmap before display.
            InputStream imageInputStream = objContactDetails.getContactPhoto(this, maps.get(Constants.PHONENUMBER));
            if (imageInputStream != null) {
                BufferedInputStream buf = new BufferedInputStream(imageInputStream);
                Bitmap bitmap = BitmapFactory.decodeStream(buf);
                if (bitmap != null) {
                    bitmap = ImageConverter.getRoundedCornerBitmap(bitmap, 1000);
                    imvPersonImage.setImageBitmap(bitmap);
                } else {
                    Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_default_image);
                    bm = ImageConverter.getRoundedCornerBitmap(bm, 1000);
                    imvPersonImage.setImageBitmap(bm);
                }
                // Closing the buffered wrapper also closes the contact photo stream beneath it. An
                // IOException from this close is logged and reported to Firebase Crash, and the
                // popup is still built and shown.
                buf.close();
            } else {
                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_default_image);
                bm = ImageConverter.getRoundedCornerBitmap(bm, 1000);
                imvPersonImage.setImageBitmap(bm);
            }
        } catch (IOException e) {
            e.printStackTrace();
            FirebaseCrash.logcat(Log.ERROR, TAG, "openPopup() MainActivity");
            FirebaseCrash.report(e);
        }

        // The same regular typeface is applied to all six text views in the popup.
        CustomTypeface objCustomTypeface = new CustomTypeface();



        mTvCall.setTypeface(objCustomTypeface.getRegularTypeface(this));
        mTvEdit.setTypeface(objCustomTypeface.getRegularTypeface(this));
        mTvSMS.setTypeface(objCustomTypeface.getRegularTypeface(this));
        mTvDelete.setTypeface(objCustomTypeface.getRegularTypeface(this));

        mTvPersonName.setTypeface(objCustomTypeface.getRegularTypeface(this));
        mTvDescription.setTypeface(objCustomTypeface.getRegularTypeface(this));


        // initialize a pop up window type
        mPopupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Lets a touch outside the popup reach the window behind it. The background drawable set
        // on the next line replaces the empty BitmapDrawable set above.
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.mipmap.dailog_background_2));
        // Elevation is only available from API 21, so older devices show the popup without a
        // shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mPopupWindow.setElevation(5.0f);
        }
        ImageButton closeButton = (ImageButton) customView.findViewById(R.id.ib_close);
        // Set a click listener for the popup window close button
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopupWindow.dismiss();
            }
        });


        // Set a click listener for the popup window call image button
        imvMakeCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each action icon runs its action with this note's data and then closes the
                // popup.
                makeReminderCall(maps.get(Constants.PHONENUMBER));
                mPopupWindow.dismiss();
            }
        });
        imvSendSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendReminderSMS(maps.get(Constants.PHONENUMBER));
                mPopupWindow.dismiss();
            }
        });
        imvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editReminder(Integer.parseInt(maps.get(Constants.ROW_ID)));
                mPopupWindow.dismiss();
            }
        });
        imvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes both the list position, used for the adapter, and the database row id,
                // used for the delete.
                deleteReminder(position, Integer.parseInt(maps.get(Constants.ROW_ID)));
                mPopupWindow.dismiss();
            }
        });

        // Anchored to the coordinator layout at the bottom edge with no offset, full width and
        // content height.
        mPopupWindow.showAtLocation(coordinatorLayout, Gravity.BOTTOM, 0, 0);
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call is placed from here.
     */
    private void makeReminderCall(String number) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + number));
        startActivity(callIntent);
    }

    /**
     * Reuses the create screen, and the rowId extra tells it which note to load. The shared
     * request code makes a successful save reload the list.
     */
    private void editReminder(int rowId) {
        Intent intent = new Intent(getApplicationContext(), CreateNotes.class);
        intent.putExtra("rowId", rowId);
        startActivityForResult(intent, REQUEST_CODE_ACTIVITY);
    }

    private void sendReminderSMS(String phoneNumber) {
        // The smsto: URI opens a messaging app addressed to the number, with an empty message
        // body.
        Uri uri = Uri.parse("smsto:" + phoneNumber);
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", "");
        startActivity(it);
    }

    /**
     * Deletes the row from the database by id, then asks NotesAdapter to remove the item at the
     * tapped position.
     */
    private void deleteReminder(int position, int rowId) {
        NotesDbAdapter mDbAdapter = new NotesDbAdapter(this);
        mDbAdapter.open();
        mDbAdapter.deleteReminder(rowId);
        mDbAdapter.close();
        mAdapter.remove(position);
        // If listOfNotes is empty at this point, the empty-state image replaces the list, as
        // showNotes would have done.
        if (listOfNotes.size() <= 0) {
            imageLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }
}
