/*
 * Runs as a sticky Android service that watches call-state, outgoing-call and headset-plug
 * broadcasts, and when a call starts either shows stored notes for the caller or offers to add
 * one. onStartCommand registers a CallListener receiver. Its onReceive records the outgoing number
 * and attaches a PhonecallStartEndDetector, which turns call-state changes into the start, end and
 * missed-call hooks. Those hooks start overlay services or a popup activity, and set shared flags
 * so that the later end or unplug hooks know what to close. The number of the current call is kept
 * in savedNumber, which both the receiver and the detector write.
 */
package com.briravio.callnote;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.briravio.callnote.adapters.NotesDbAdapter;
import com.briravio.callnote.utils.Constants;
import com.briravio.callnote.utils.CustomSharedPreference;

import java.util.Date;

/**
 * The three showing flags are the only record of what was opened, so each hook that ends a call
 * checks them and clears them before closing anything.
 */
public class CallTrackerService extends Service {

	/**
	 * Created once, on the first start command, and unregistered in onDestroy together with the
	 * phone-state listener it owns.
	 */
	private CallListener br_call;

	/**
	 * Set only by showNotes when it launches the popup activity; cleared after the close broadcast
	 * is sent.
	 */
	private boolean isNotesShowing = false;
	private String TAG = "CallTrackerService";
    /**
     * Set by addNotesOverlayService when it starts OverlayShowingService.
     */
    private boolean isAddNotesOverlayShowing = false;
	/**
	 * Set whenever OverlayShowNotesService is started with a caller number.
	 */
	private boolean isShowNotesOverlayShowing = false;
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.d("service","destroy");
		// The listener is created lazily on the first broadcast, so it can still be null here;
		// LISTEN_NONE stops its call-state callbacks.
		if (br_call != null) {
			unregisterReceiver(br_call);
			if (br_call.listener != null) {
				((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(br_call.listener, PhoneStateListener.LISTEN_NONE);
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("Service", " Service Started");
		// Repeated start commands reuse the existing receiver instead of registering a second one.
		if (br_call == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_OUT);
			filter.addAction(ACTION_IN);
			filter.addAction("android.intent.action.HEADSET_PLUG");
			// A high priority lets this receiver run early for ordered broadcasts such as the
			// outgoing-call broadcast.
			filter.setPriority(1000);

			br_call = new CallListener();

			registerReceiver(br_call, filter);
		}
		// START_STICKY asks the system to restart the service after it is killed. The intent is
		// not read, so a null restart intent does no harm.
		return START_STICKY;
	}

	/**
	 * Scans every stored note and compares its number case-insensitively with the given one. For
	 * example, "5551234" does not match "+15551234". Both the cursor and the adapter are closed on
	 * the match path and on the no-match path.
	 */
	private boolean isNotesPresent(String number){
		NotesDbAdapter mDbHelper = new NotesDbAdapter(this);
		mDbHelper.open();
		Cursor mNotesCursor = mDbHelper.fetchAllNotes();

		if (mNotesCursor != null && mNotesCursor.getCount() > 0) {
			// The cursor starts before the first row, so moveToNext must run before each read, and
			// its false result ends the scan.
			do {
				if (!mNotesCursor.moveToNext())
					break;
				String storedNumber = mNotesCursor.getString(mNotesCursor.getColumnIndex("number"));
				if(storedNumber.equalsIgnoreCase(number)){
					mNotesCursor.close();
					mDbHelper.close();
					return true;
				}
			} while (true);
		}
		mNotesCursor.close();
		mDbHelper.close();
		return false;
	}

	/**
	 * ACTION_IN carries call-state changes, and ACTION_OUT carries the dialled number before the
	 * call goes off-hook.
	 */
	private static final String ACTION_IN = "android.intent.action.PHONE_STATE";
	private static final String ACTION_OUT = "android.intent.action.NEW_OUTGOING_CALL";
	/**
	 * Holds the number of the current call: the dialled number for outgoing calls and the ringing
	 * number for incoming ones. Every hook reads it, including the headset hooks.
	 */
	String savedNumber ;
	/**
	 * Custom class extending abstract phone call receiver
	 */
	public class CallListener extends PhoneCallReceiver
	{

		@Override
		protected void onInCallStarted(String number, Date start) {
			CustomSharedPreference objCustomSharedPreference = new CustomSharedPreference(CallTrackerService.this);
			boolean isNotesShown  = objCustomSharedPreference.getBooleanFromPreference(Constants.PREFS_IS_NOTES_SHOWN, true);
			boolean isNotesShownOnHP = objCustomSharedPreference.getBooleanFromPreference(Constants.PREFS_NOTES_ON_HEADPHONE,false);

			boolean isShowAddNotes = objCustomSharedPreference.getBooleanFromPreference(Constants.PREFS_SHOW_ADD_NOTES,true);
			if(isNotesPresent(number) ){
				if(isNotesShown && !isNotesShownOnHP){
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (Settings.canDrawOverlays(CallTrackerService.this)) {
							isShowNotesOverlayShowing = true;
							Intent intent = new Intent(CallTrackerService.this, OverlayShowNotesService.class);
							intent.putExtra("caller_number", number);
							startService(intent);
						}else{
							showNotes(number);
						}
					}else{
						isShowNotesOverlayShowing = true;
						Intent intent = new Intent(CallTrackerService.this, OverlayShowNotesService.class);
						intent.putExtra("caller_number", number);
						startService(intent);
					}
				}

			} else{
				if(isShowAddNotes){
					addNotesOverlayService(number);
				}
			}
		}

		@Override
		protected void onOutCallStarted(String number, Date start) {
			CustomSharedPreference objCustomSharedPreference = new CustomSharedPreference(CallTrackerService.this);
			boolean isNotesShown  = objCustomSharedPreference.getBooleanFromPreference(Constants.PREFS_IS_NOTES_SHOWN, true);
			boolean isNotesShownOnHP = objCustomSharedPreference.getBooleanFromPreference(Constants.PREFS_NOTES_ON_HEADPHONE,false);

			boolean isShowAddNotes = objCustomSharedPreference.getBooleanFromPreference(Constants.PREFS_SHOW_ADD_NOTES,true);
			if(isNotesPresent(number) ){
				if(isNotesShown && !isNotesShownOnHP){
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (Settings.canDrawOverlays(CallTrackerService.this)) {
							isShowNotesOverlayShowing = true;
							Intent intent = new Intent(CallTrackerService.this, OverlayShowNotesService.class);
							intent.putExtra("caller_number", number);
							startService(intent);
						}else{
							showNotes(number);
						}
					}else{
						isShowNotesOverlayShowing = true;
						Intent intent = new Intent(CallTrackerService.this, OverlayShowNotesService.class);
						intent.putExtra("caller_number", number);
						startService(intent);
					}
				}
			} else{
				if(isShowAddNotes){
					addNotesOverlayService(number);
				}
			}
		}

		@Override
		protected void onInCallEnded(String number, Date start, Date end) {
			if(isNotesShowing){
				LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(CallTrackerService.this);
				localBroadcastManager.sendBroadcast(new Intent("com.briravio.callnote.action.close"));
				isNotesShowing = false;
			}

			if(isAddNotesOverlayShowing){
                isAddNotesOverlayShowing = false;
				stopService(new Intent(getApplicationContext(), OverlayShowingService.class));
			}

			if(isShowNotesOverlayShowing){
				isShowNotesOverlayShowing = false;
				stopService(new Intent(getApplicationContext(), OverlayShowNotesService.class));
			}
		}

		@Override
		protected void onOutCallEnded(String number, Date start, Date end) {
			if(isNotesShowing){
				LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(CallTrackerService.this);
				localBroadcastManager.sendBroadcast(new Intent("com.briravio.callnote.action.close"));
				isNotesShowing = false;
			}

			if(isAddNotesOverlayShowing){
                isAddNotesOverlayShowing = false;
				stopService(new Intent(getApplicationContext(), OverlayShowingService.class));
			}

			if(isShowNotesOverlayShowing){
				isShowNotesOverlayShowing = false;
				stopService(new Intent(getApplicationContext(), OverlayShowNotesService.class));
			}
		}

		@Override
		protected void onMissCall(String number, Date start) {
			if(isNotesShowing){
				LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(CallTrackerService.this);
				localBroadcastManager.sendBroadcast(new Intent("com.briravio.callnote.action.close"));
				isNotesShowing = false;
			}

			if(isAddNotesOverlayShowing){
				isAddNotesOverlayShowing = false;
				stopService(new Intent(getApplicationContext(), OverlayShowingService.class));
			}

			if(isShowNotesOverlayShowing){
				isShowNotesOverlayShowing = false;
				stopService(new Intent(getApplicationContext(), OverlayShowNotesService.class));
			}
		}

		@Override
		protected void onHeadPhonePlugged(String number) {
			CustomSharedPreference objCustomSharedPreference = new CustomSharedPreference(CallTrackerService.this);
			boolean isNotesShownOnHP = objCustomSharedPreference.getBooleanFromPreference(Constants.PREFS_NOTES_ON_HEADPHONE,false);

			boolean isShowAddNotes = objCustomSharedPreference.getBooleanFromPreference(Constants.PREFS_SHOW_ADD_NOTES,true);
			if(isNotesPresent(number) ){
				if(isNotesShownOnHP){
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (Settings.canDrawOverlays(CallTrackerService.this)) {
							isShowNotesOverlayShowing = true;
							Intent intent = new Intent(CallTrackerService.this, OverlayShowNotesService.class);
							intent.putExtra("caller_number", number);
							startService(intent);
						}else{
							showNotes(number);
						}
					}else{
						isShowNotesOverlayShowing = true;
						Intent intent = new Intent(CallTrackerService.this, OverlayShowNotesService.class);
						intent.putExtra("caller_number", number);
						startService(intent);
					}
				}

			} else{
				if(isShowAddNotes){
					addNotesOverlayService(number);
				}
			}
		}

		@Override
		protected void onHeadPhoneUnPlugged(String number) {
			if(isNotesShowing){
				LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(CallTrackerService.this);
				localBroadcastManager.sendBroadcast(new Intent("com.briravio.callnote.action.close"));
				isNotesShowing = false;
			}

			if(isAddNotesOverlayShowing){
                isAddNotesOverlayShowing = false;
				stopService(new Intent(getApplicationContext(), OverlayShowingService.class));
			}

			if(isShowNotesOverlayShowing){
				isShowNotesOverlayShowing = false;
				stopService(new Intent(getApplicationContext(), OverlayShowNotesService.class));
			}
		}
	}

	/**
	 * Unlike the notes path, this has no popup fallback. On Android M and later without overlay
	 * permission it does nothing, and the flag stays false.
	 */
	private void addNotesOverlayService(String number){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.canDrawOverlays(CallTrackerService.this)) {
                isAddNotesOverlayShowing = true;

                Intent intent = new Intent(this, OverlayShowingService.class);
                intent.putExtra("caller_number", number);
                startService(intent);
			}
		}else{
            isAddNotesOverlayShowing = true;

			Intent intent = new Intent(this, OverlayShowingService.class);
            intent.putExtra("caller_number", number);
            startService(intent);
		}
	}

	// Shows the notes in a popup activity when overlays cannot be drawn
	public void showNotes(String number){
		NotesDbAdapter mDbHelper = new NotesDbAdapter(this);
		mDbHelper.open();
		Cursor mNotesCursor = mDbHelper.fetchAllNotes();

		if (mNotesCursor != null && mNotesCursor.getCount() > 0) {
			// The loop stops after the first matching row that has a non-null note. A match with a
			// null note keeps the scan going. If isNotesShowing is already true when the method is
			// entered, the body runs only once.
			do {
				if (!mNotesCursor.moveToNext())
					break;

				String storedNumber = mNotesCursor.getString(mNotesCursor.getColumnIndex("number"));
				if(storedNumber.equalsIgnoreCase(number)){
					String note = mNotesCursor.getString(mNotesCursor.getColumnIndex("note"));
					String noteName = mNotesCursor.getString(mNotesCursor.getColumnIndex("name"));
					int rowId = mNotesCursor.getInt(mNotesCursor.getColumnIndex("_id"));
					// Falls back to the raw number so the popup always has a title.
					if(noteName == null)
						noteName = number;

					if(note != null){
						isNotesShowing = true;
						Intent nextScreen = new Intent(CallTrackerService.this, CallNotePopup.class);
						// Starting an activity from a service context requires a new task.
						nextScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						nextScreen.putExtra("note",note);
						nextScreen.putExtra("noteName",noteName);
						nextScreen.putExtra("number",storedNumber);
						nextScreen.putExtra("id",rowId);
						startActivity(nextScreen);
					}
				}

			} while (!isNotesShowing);
		}
		mNotesCursor.close();
		mDbHelper.close();
	}

	/**
	 * Inner class, so it shares the service's savedNumber, TAG and flags. Subclasses supply the
	 * seven hooks.
	 */
	public abstract class PhoneCallReceiver extends BroadcastReceiver
	{
		/**
		 * Created on the first broadcast and reused afterwards, so its lastState persists across
		 * broadcasts.
		 */
		PhonecallStartEndDetector listener;

		protected Context savedContext;

		public PhoneCallReceiver()
		{

		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			savedContext = context;

			if(listener==null) {

				listener = new PhonecallStartEndDetector();
			}
			// The outgoing broadcast only stores the number. The later OFFHOOK state change is
			// what fires onOutCallStarted.
			if(intent.getAction().equals(ACTION_OUT)) {

				//outgoing

				listener.setOutgoingNumber(intent.getExtras().getString("android.intent.extra.PHONE_NUMBER"));
			}
			else {
				// Headset events matter only during a ringing or active call. The state extra is 0
				// for unplugged and 1 for plugged, and -1 is the default when the extra is absent.
				if (intent.getAction().equals("android.intent.action.HEADSET_PLUG") && listener.lastState != TelephonyManager.CALL_STATE_IDLE){
					int state = intent.getIntExtra("state", -1);
					switch (state) {
						case 0:
							Log.d(TAG, "Headset is unplugged");
							onHeadPhoneUnPlugged(savedNumber);
							break;
						case 1:
							Log.d(TAG, "Headset is plugged");
							onHeadPhonePlugged(savedNumber);
							break;
						default:
							Log.d(TAG, "I have no idea what the headset state is");
							break;
					}
				}
				// Every broadcast other than an outgoing one (re)attaches the same listener for
				// call-state changes.
				TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				telephony.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);}


		}
		/**
		 * Monitors call state changes to detect the start and end of
		 * incoming, outgoing and missed calls.
		 */
		public class PhonecallStartEndDetector extends PhoneStateListener
		{
			/**
			 * Starts idle, so an initial idle report is ignored by the debounce below.
			 */
			int lastState = TelephonyManager.CALL_STATE_IDLE;
			Date callStartTime;
			boolean isIncoming;

			public PhonecallStartEndDetector() {

			}

			// The outgoing number only arrives via a separate intent, so it is stored here
			public void setOutgoingNumber(String number){
				savedNumber = number;
			}

			@Override
			public void onCallStateChanged(int state, String incomingNumber)
			{
				super.onCallStateChanged(state, incomingNumber);
				Log.d(TAG, "state "+ state);
				// Repeated reports of the same state are dropped, so each hook fires once per
				// transition.
				if(lastState == state)
				{
					//No change, debounce extras
					return;
				}
				switch (state)
				{
					// Ringing always means an incoming call, and the ringing number replaces
					// savedNumber.
					case TelephonyManager.CALL_STATE_RINGING: //Incoming call ringing
						isIncoming = true;
						callStartTime = new Date();
						savedNumber = incomingNumber;
						onInCallStarted(savedNumber, callStartTime);
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK: //Off hook- lift the phone from the cradle either for incoming or outing
						// For example, RINGING then OFFHOOK is an answered incoming call and fires
						// nothing here. IDLE then OFFHOOK is an outgoing call that uses the number
						// saved from the outgoing broadcast.
						if(lastState!=TelephonyManager.CALL_STATE_RINGING){ //if previous state was not ringing then only outgoing happens here
							isIncoming = false;
							callStartTime = new Date();
							onOutCallStarted(savedNumber, callStartTime);
						}
						break;
					// For example, RINGING then IDLE is a missed call. RINGING, OFFHOOK, IDLE ends
					// an incoming call, because isIncoming stayed true. IDLE, OFFHOOK, IDLE ends
					// an outgoing call.
					case TelephonyManager.CALL_STATE_IDLE:
						//Went to idle- this is the end of a call.  What type depends on previous state(s)

						if(lastState== TelephonyManager.CALL_STATE_RINGING){
							//Ring but no pickup
							//A miss
							onMissCall(savedNumber, callStartTime);
						}
						else if(isIncoming){
							onInCallEnded(savedNumber, callStartTime, new Date());
						}
						else{
							onOutCallEnded(savedNumber, callStartTime, new Date());
						}
						break;
				}
				// Updated after dispatch, so each branch above still sees the previous state.
				lastState = state;
			}

		}

		/**
		 * Implemented by CallListener, where the start hooks open views and the end and unplug
		 * hooks close them.
		 */
		protected abstract void onHeadPhonePlugged(String incomingNumber);
		protected abstract void onHeadPhoneUnPlugged(String incomingNumber);
		protected abstract void onInCallStarted(String incomingNumber, Date start);
		protected abstract void onOutCallStarted(String outgoingNumber, Date start);
		protected abstract void onInCallEnded(String incomingNumber, Date start, Date end);
		protected abstract void onOutCallEnded(String outgoingNumber, Date start, Date end);
		protected abstract void onMissCall(String incomingNumber, Date start);

	}

}
