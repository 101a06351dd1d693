/*
 * Lets the user create or edit a note tied to a phone number and a contact name, stored through
 * NotesDbAdapter. Intent extras pick the mode: a rowId extra loads an existing note for editing, a
 * number extra pre-fills a new note, and no extra starts a blank form. The fields can be typed or
 * filled from three pickers: the contacts app, CallLogActivity, or speech recognition. Each picker
 * returns through onActivityResult, keyed by its request code. Saving validates the form, then
 * updates or inserts, and either returns RESULT_OK to the caller or, when the activity was opened
 * as a new task, starts MainActivity.
 */
package com.briravio.callnote;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.briravio.callnote.adapters.NotesDbAdapter;
import com.briravio.callnote.utils.Constants;
import com.briravio.callnote.utils.ContactDetails;
import com.briravio.callnote.utils.CustomAlertDialog;
import com.briravio.callnote.utils.CustomTypeface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * One click listener serves the save button and the three picker icons; onClick dispatches on the
 * view id.
 */
public class CreateNotes extends AppCompatActivity implements View.OnClickListener {


    public static final String TAG = "CreateNotes";

    private PopupWindow mPopupWindow;
    private LinearLayout mLinearLayout;

    private Button m_btn_setNotes;
    private EditText m_txt_Notes_Name;
    private EditText m_txt_Notes_Number;
    private EditText m_txt_Notes_Message;

    private NotesDbAdapter mDbHelper;

    /**
     * Row being saved to: set from the rowId extra in edit mode, from the first duplicate match
     * when the user agrees to overwrite, or from createNotes after an insert.
     */
    private long rowId;

    int weekDays = 0;

    String name;
    String phoneNumber;

    /**
     * The three request codes (4, 6, 5) must stay distinct, because onActivityResult tells the
     * flows apart only by these values.
     */
    private static final int PICK_CONTACT = 4;
    private static final int PICK_CALL_LOG = 6;

    private String interval = "";
    /**
     * True only when the activity was opened with a rowId extra; it makes createReminder update
     * rather than insert.
     */
    private boolean isNotesEdit = false;
    /**
     * When true, saving finishes this activity and starts MainActivity with FLAG_ACTIVITY_NEW_TASK
     * instead of returning a result. It is set by a popup extra next to rowId, or by any number
     * extra.
     */
    boolean isActivityNewTask = false;

    private static final int REQ_CODE_SPEECH_INPUT = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_reminder);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        findViewById();

        // Keeps the soft keyboard closed when the form first appears, even though it holds
        // EditTexts.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Intent intent = getIntent();
        // A rowId extra takes precedence over a number extra; with neither, the form stays empty
        // and both flags remain false.
        if (intent.getExtras() != null)
            if (intent.getExtras().containsKey("rowId")) {
                isNotesEdit = true;
                if (intent.hasExtra("popup")) {
                    isActivityNewTask = true;
                } else {
                    isActivityNewTask = false;
                }
                m_btn_setNotes.setText(R.string.update_notes);
                // The extra is read with getInt and widened into the long field, so the sender
                // must put it as an int; Bundle.getInt yields 0 for an extra of another type.
                rowId = intent.getExtras().getInt("rowId");
                // This local adapter only loads the row and is closed straight away. The field
                // adapter used for saving is created at the end of onCreate.
                NotesDbAdapter mDbHelper = new NotesDbAdapter(this);
                mDbHelper.open();
                Cursor cursor = mDbHelper.fetchNotes(rowId);

                name = cursor.getString(cursor.getColumnIndex("name"));
                phoneNumber = cursor.getString(cursor.getColumnIndex("number"));
                String notes_message = cursor.getString(cursor.getColumnIndex("note"));

                cursor.close();
                mDbHelper.close();

                m_txt_Notes_Name.setText(name);
                m_txt_Notes_Number.setText(phoneNumber);
                m_txt_Notes_Message.setText(notes_message);

            } else if (intent.getExtras().containsKey("number")) {
                isNotesEdit = false;
                isActivityNewTask = true;
                phoneNumber = intent.getExtras().getString("number");
                name = intent.getExtras().getString("name");
                m_txt_Notes_Number.setText(phoneNumber);
                m_txt_Notes_Name.setText(name);
            }
        // Created here but opened only in onResume, which follows onCreate, so clicks handled
        // while the activity is resumed find it open; onPause closes it again.
        mDbHelper = new NotesDbAdapter(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDbHelper.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDbHelper.open();
    }

    /**
     * A no-argument overload, separate from the framework's findViewById(int). It binds the views,
     * applies the regular typeface and routes four clicks to onClick.
     */
    private void findViewById() {
        CustomTypeface objCustomTypeface = new CustomTypeface();

        mLinearLayout = (LinearLayout) findViewById(R.id.LinearLayout);
        m_btn_setNotes = (Button) findViewById(R.id.btnSaveReminder);

        ImageView m_imv_pickContact = (ImageView) findViewById(R.id.imvPickContact);
        ImageView m_imv_pickCallLog = (ImageView) findViewById(R.id.imvPickCallLog);

        ImageView m_imv_speech = findViewById(R.id.imvSpeakInput);

        m_txt_Notes_Name = (EditText) findViewById(R.id.txt_reminder_name);
        m_txt_Notes_Number = (EditText) findViewById(R.id.txt_reminder_number);
        m_txt_Notes_Message = (EditText) findViewById(R.id.txt_reminder_place);

        m_txt_Notes_Name.setTypeface(objCustomTypeface.getRegularTypeface(this));
        m_txt_Notes_Number.setTypeface(objCustomTypeface.getRegularTypeface(this));
        m_txt_Notes_Message.setTypeface(objCustomTypeface.getRegularTypeface(this));

        m_btn_setNotes.setTypeface(objCustomTypeface.getRegularTypeface(this));

        m_btn_setNotes.setOnClickListener(this);
        m_imv_pickContact.setOnClickListener(this);
        m_imv_pickCallLog.setOnClickListener(this);
        m_imv_speech.setOnClickListener(this);
    }

    /**
     * Checks name, number and notes in that order and reports only the first empty one. After that
     * it either updates the edited row or, for a new note, looks for an existing note on the same
     * number before inserting.
     */
    private void createReminder() {
        Log.d(TAG, "In CreateReminder()");
        String notes = m_txt_Notes_Message.getText().toString();
        phoneNumber = m_txt_Notes_Number.getText().toString();
        // Only spaces are removed, so "555 123 4567" is stored and matched as "5551234567", while
        // dashes or other separators stay.
        phoneNumber = phoneNumber.replace(" ", "");

        name = m_txt_Notes_Name.getText().toString();
        // Trimming makes whitespace-only input count as empty.
        if (name.trim().length() <= 0) {
            showAlertDialog("Please Enter Name");
        } else if (phoneNumber.trim().length() <= 0) {
            showAlertDialog("Please Enter Number");
        } else if (notes.trim().length() <= 0) {
            showAlertDialog("Please Enter Notes");
        } else if (isNotesEdit) {
            boolean rowUpdated = mDbHelper.updateNotes(rowId, phoneNumber, notes, name);
            reminderUpdatedMessage(rowUpdated);

            // A caller that used startActivityForResult receives RESULT_OK; a new-task launch has
            // no such caller, so MainActivity is opened instead.
            if (!isActivityNewTask) {
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
            } else {
                finish();
                Intent backIntent = new Intent(CreateNotes.this, MainActivity.class);
                backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(backIntent);
            }
        } else {

            // The duplicate lookup uses the space-stripped number, so "555 1234" and "5551234" are
            // treated as the same number.
            final List<HashMap<String, String>> list = mDbHelper.isNumberPresent(phoneNumber);
            if (list.size() > 0) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);

                // The dialog cannot be dismissed by tapping outside, so the user must answer. "No"
                // closes it and leaves the form open with its entries.
                alert.setCancelable(false);
                alert.setMessage("Notes already available for this number, Do you want to update it?");
                alert.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Only the first match is overwritten when several notes share the
                                // number.
                                HashMap<String, String> map = list.get(0);
                                // The row id comes back as a string in the map and is parsed to a
                                // long; a non-numeric value would throw NumberFormatException.
                                rowId = Long.parseLong(map.get(Constants.ROW_ID));
                                boolean rowUpdated = mDbHelper.updateNotes(rowId, phoneNumber, notes, name);

                                reminderUpdatedMessage(rowUpdated);

                                if (!isActivityNewTask) {
                                    Intent data = new Intent();
                                    setResult(RESULT_OK, data);
                                    finish();
                                } else {
                                    finish();
                                    Intent backIntent = new Intent(getApplicationContext(), MainActivity.class);
                                    backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(backIntent);
                                }
                            }
                        });
                alert.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });
                AlertDialog replaceAlert = alert.create();
                replaceAlert.show();
            } else {
                // An insert shows no toast, unlike both update paths; the returned row id is kept
                // in rowId.
                rowId = mDbHelper.createNotes(phoneNumber, notes, name);

                if (!isActivityNewTask) {
                    Intent data = new Intent();
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    finish();
                    Intent backIntent = new Intent(CreateNotes.this, MainActivity.class);
                    backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(backIntent);
                }
            }
        }

    }

    /**
     * Shows a message with a single CLOSE button whose handler is empty, so pressing it only
     * dismisses the dialog.
     */
    private void showAlertDialog(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message);
        alert.setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        alert.create().show();
    }

    private void reminderUpdatedMessage(boolean rowUpdated) {
        if (rowUpdated) {
            Toast.makeText(this, "Notes updated successfully", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Notes failed to update", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes the number from the "result" extra of CallLogActivity and looks its name up through
     * ContactDetails. A null name clears the name field, so a name from an earlier pick does not
     * stay next to the new number.
     */
    private void callLogPicked(Intent data) {
        String number = data.getStringExtra("result");
        m_txt_Notes_Number.setText(number);

        ContactDetails objContactDetails = new ContactDetails();
        String name = objContactDetails.getContactName(CreateNotes.this, number);

        if (name != null)
            m_txt_Notes_Name.setText(name);
        else
            m_txt_Notes_Name.setText("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any non-OK result, such as a cancelled picker or speech prompt, is only logged and
        // leaves the fields unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case PICK_CONTACT:
                    contactPicked(data);
                    break;

                case PICK_CALL_LOG:
                    callLogPicked(data);
                    break;

                case REQ_CODE_SPEECH_INPUT:
                    if (data != null) {
                        ArrayList<String> result = data
                                .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        // The first recognition result replaces the whole notes text rather than
                        // being appended to it.
                        m_txt_Notes_Message.setText(result.get(0));
                    }
                    break;
            }
        } else {
            Log.e("MainActivity", "Failed to pick contact");
        }
    }

    /**
     * Reads the first row of the picked URI. Because pickContact queries phone data, the
     * Phone.NUMBER and DISPLAY_NAME columns apply. Both values are read before either field is
     * set, so an exception leaves both fields as they were.
     */
    private void contactPicked(Intent data) {
        try {
            Uri uri = data.getData();
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);

            if (cursor != null) {
                cursor.moveToFirst();
                int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                String phoneNo = cursor.getString(phoneIndex);
                String name = cursor.getString(nameIndex);

                m_txt_Notes_Number.setText(phoneNo);
                m_txt_Notes_Name.setText(name);
            }

            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks for free-form dictation in the device's default locale; if no app can handle the
     * recognition intent, a toast is shown instead.
     */
    private void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                getString(R.string.speech_prompt));
        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.speech_not_supported),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void pickContact() {
        // Picking from Phone.CONTENT_URI returns a single phone-number row rather than a whole
        // contact, which is what contactPicked expects.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(contactPickerIntent, PICK_CONTACT);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {

            case R.id.imvSpeakInput:
                promptSpeechInput();
                break;

            case R.id.imvPickContact:
                pickContact();
                break;

            case R.id.imvPickCallLog:

                // READ_CALL_LOG and READ_CONTACTS must both already be granted before
                // CallLogActivity is started. If either is missing, CustomAlertDialog's permission
                // alert is shown and nothing is launched.
                int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG);

                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    int permissionCheckContact = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);

                    if (permissionCheckContact == PackageManager.PERMISSION_GRANTED) {
                        Intent i = new Intent(this, CallLogActivity.class);
                        startActivityForResult(i, PICK_CALL_LOG);
                    } else {
                        CustomAlertDialog objCustomAlertDialog = new CustomAlertDialog(this);
                        objCustomAlertDialog.showPermissionRequestAlert();
                    }
                } else {
                    CustomAlertDialog objCustomAlertDialog = new CustomAlertDialog(this);
                    objCustomAlertDialog.showPermissionRequestAlert();
                }
                break;

            case R.id.btnSaveReminder:
                createReminder();
                break;
        }
    }


    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts as back; no result is set, so a calling activity receives
        // RESULT_CANCELED.
        onBackPressed();
        return true;
    }
}
