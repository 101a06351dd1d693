package com.briravio.callnote;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.briravio.callnote.adapters.CallLogAdapter;
import com.briravio.callnote.adapters.RecyclerTouchListener;
import com.briravio.callnote.listener.ClickListener;
import com.briravio.callnote.utils.Constants;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Activity class to show the call log of the device. Selecting an entry
 * returns its number to the caller. Shows all the details of call logs
 * Incoming/outgoing/missed calls details etc.
 */
public class CallLogActivity extends AppCompatActivity {

    /**
     * Constants contains the tags constants.
     */
    public static final String CALLLOG = "CALLLOG";
    
    /**
     * Recycle view for call logs row.
     */
    private RecyclerView recyclerView;
    /**
     * Adapter for call logs.
     */
    private CallLogAdapter mAdapter;

    /**
     * Layout manager of the recycle view.
     */
    private RecyclerView.LayoutManager mLayoutManager;
    
    // Values read from the current call log row.
    private String phoneNumber, callType, callDate, callDuration;
    // An object that contains date information.
    private Date callDateTime;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, or the lookups return null.
        setContentView(R.layout.activity_call_log);
        
        // Initialize widgets
        recyclerView = (RecyclerView) findViewById(R.id.callLog_recycle_view);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        // Without a layout manager the RecyclerView lays out no rows.
        recyclerView.setLayoutManager(mLayoutManager);
        // get the required data
        final ArrayList<HashMap<String, String>> callList = getCallDetails();
        // specify adapter
        mAdapter = new CallLogAdapter(callList, this);
        recyclerView.setAdapter(mAdapter);
        // add touch listeners
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                Log.d(CALLLOG, "Selected Position : " + position);
                // The same list backs the adapter, so a touch position indexes the row the user
                // sees.
                HashMap<String, String> callLog = callList.get(position);
                // pass the selected number back to the caller
                Intent returnIntent = new Intent();
                // The caller reads the selected number from the "result" extra.
                returnIntent.putExtra("result", callLog.get(Constants.CALL_NUMBER));
                setResult(Activity.RESULT_OK, returnIntent);
                // Closing here hands RESULT_OK and the number back to the caller.
                finish();
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
    }
    
    /**
     * Method name 		: getCallDetails
     * Description 		: Reads the call details and returns the list of call details.
     * @return list of call details, one map per call log row
     * Return type 		: ArrayList
     */
    public ArrayList<HashMap<String, String>> getCallDetails() {
    	HashMap<String, String> callDetails;
    	// Rows are added newest first, because the query sorts oldest first and the loop walks
    	// backwards.
    	ArrayList<HashMap<String, String>> arrList = new ArrayList <HashMap<String, String>>();

        /*
         * Get a query that will return all call log records.
         */
        Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " ASC");
        // Find the column indices for the data to display
        int number = cursor.getColumnIndex(CallLog.Calls.NUMBER);
        int type = cursor.getColumnIndex(CallLog.Calls.TYPE);
        int date = cursor.getColumnIndex(CallLog.Calls.DATE);
        int duration = cursor.getColumnIndex(CallLog.Calls.DURATION);
        
        // if cursor has an element or count greater then 0.
        if (cursor != null && cursor.getCount() > 0) {
            
             // start from the last row and walk back to the first.
             cursor.moveToLast();
             // A do/while is valid here because the count check guarantees moveToLast landed on a
             // row.
             do {
                
                phoneNumber = cursor.getString(number);
                callType = cursor.getString(type);
                callDate = cursor.getString(date);
                // DATE holds milliseconds since the epoch, so "60000" becomes one minute past it.
                callDateTime = new Date(Long.valueOf(callDate));
                callDuration = cursor.getString(duration);
                callDetails = new HashMap<String, String>();
                // This stays null for any type other than outgoing, incoming or missed, so
                // CALL_TYPE is stored as null.
                String dir = null;
                
                //Check the call type outgoing/incoming/missed?
                int dircode = Integer.parseInt(callType);
                switch (dircode) {
                     case CallLog.Calls.OUTGOING_TYPE:
                         dir = Constants.OUTGOING;
                         break;
                     case CallLog.Calls.INCOMING_TYPE:
                         dir = Constants.INCOMING;
                         break;
                     case CallLog.Calls.MISSED_TYPE:
                         dir = Constants.MISSED;
                         break;
                }
                callDetails.put(Constants.CALL_NUMBER, phoneNumber);
                callDetails.put(Constants.CALL_TYPE, dir);
                callDetails.put(Constants.CALL_DURATION, callDuration);
                // Date.toString formats in the device time zone, for example "EEE MMM dd HH:mm:ss
                // zzz yyyy".
                callDetails.put(Constants.CALL_DATE_TIME, String.valueOf(callDateTime));
                arrList.add(callDetails);
             } while (cursor.moveToPrevious());
        }
        // The maps hold only strings, so the list stays usable after the cursor closes.
        cursor.close();
        return arrList;
    }
}
