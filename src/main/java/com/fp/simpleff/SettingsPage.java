/*
 * Settings screen that loads the saved toggle states, busy-mode reply text and blacklist through
 * DataHelper, and writes changes back as the user acts. Each toggle click stores all three toggle
 * states at once and copies its own state into a public static flag that other components read.
 * The back or home key saves the busy message, refreshes all three flags, starts or stops
 * LocationService to match busy mode, and returns to StartPage. The three contact buttons open the
 * phone-book picker with different request codes, and onActivityResult turns the picked contact
 * into a phone number to add to the blacklist, remove from it, or text a revoke message to. The
 * DataHelper is created in onCreate and its database is closed in onDestroy.
 */
package com.fp.simpleff;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

public class SettingsPage extends Activity {

	/**
	 * Process-wide copies of the toggle states; SmsHandler reads busyModeEnabled to decide whether
	 * to auto-reply, so these must be refreshed whenever a toggle changes.
	 */
	public static boolean busyModeEnabled = false;
	public static boolean texturedModeEnabled = false;
	public static boolean globalFindModeEnabled = false; // this is global.

	/**
	 * Created in onCreate before any listener can fire, and its db is closed in onDestroy, so it
	 * is only usable between those two callbacks.
	 */
	private DataHelper dh;

	private EditText busyMsg;
	String busyMessage = "", stringBusyMessage = "", firstDBbusySetting = "", resourceBusyMessage = "";
	String firstFindOptionButtonSetting = "", firstMapTextureButtonSetting = "", firstBusyModeButtonSetting = "";
	ToggleButton mapViewButton, busyModeButton, findOptionButton; // binding variables to UI interface buttons
	Button blacklistButton, removeBlacklistButton, revokeButton;
	TextView blacklist;

	//Initializing and preparing variables;
	Intent locService;
	boolean saved = false;
	String revokeMsg ="", appName = "";

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to choose
	 * add, remove or revoke for the same contact-picker result.
	 */
	private final byte PICK_CONTACT = 1 ;
	private final byte REMOVE_CONTACT = 2;
	private final byte REVOKE_CONTACT = 3;

	//	Global db objects
	List<String> dbGet;

	ArrayList<String> name = new ArrayList<String>();

	// Defining button listeners [start] 

	private OnClickListener mapTextureButtonListener = new OnClickListener() {
		
		public void onClick(View v) {
			// All three states are written together in the order map, busy, find, which is the
			// order onCreate reads back as indices 0, 1 and 2, so the stored settings always
			// describe every toggle at once.
			dh.insertButtonSettingsBind(Boolean.toString(mapViewButton.isChecked()), 
					Boolean.toString(busyModeButton.isChecked()), 
					Boolean.toString(findOptionButton.isChecked()));
			
			texturedModeEnabled = mapViewButton.isChecked();
		}
	};

	private OnClickListener busyModeButtonListener = new OnClickListener() {
			
			public void onClick(View v) {
					dh.insertButtonSettingsBind(Boolean.toString(mapViewButton.isChecked()), 
							Boolean.toString(busyModeButton.isChecked()), 
							Boolean.toString(findOptionButton.isChecked()));
					
					busyModeEnabled = busyModeButton.isChecked();
			}
	};

	private OnClickListener findOptionButtonListener = new OnClickListener() {
			
			public void onClick(View v) {
				dh.insertButtonSettingsBind(Boolean.toString(mapViewButton.isChecked()), 
						Boolean.toString(busyModeButton.isChecked()), 
						Boolean.toString(findOptionButton.isChecked()));
				
				globalFindModeEnabled = findOptionButton.isChecked();
			}
	};

	private OnClickListener blacklistButtonListener = new OnClickListener() {				
			public void onClick(View v) {
				// The picker returns a contact URI, not a phone number; onActivityResult resolves
				// it under the PICK_CONTACT code.
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(intent, PICK_CONTACT);
			}
	};

	private OnClickListener removeBlacklistButtonListener = new OnClickListener() {			
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(intent, REMOVE_CONTACT);
			}
	};

	private OnClickListener revokeButtonListener = new OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(intent, REVOKE_CONTACT);
			}
	};

	boolean doneOnce = false;

	@Override
	protected void onCreate(Bundle savedInstancesState) {
		super.onCreate(savedInstancesState);
		setContentView(R.layout.settings);
		// Must run before any DataHelper query below and before the listeners are attached, since
		// they all use dh.
		dh = new DataHelper(SettingsPage.this);
		locService = new Intent(getBaseContext(), LocationService.class);
		busyMsg = (EditText)findViewById(R.id.editBusyMsg);
		resourceBusyMessage = getResources().getString(R.string.busy_msg);

		mapViewButton = (ToggleButton)findViewById(R.id.mapTexButton);
		busyModeButton = (ToggleButton)findViewById(R.id.busyModeButton);
		findOptionButton = (ToggleButton)findViewById(R.id.findOptionButton);

		blacklistButton = (Button)findViewById(R.id.add_blacklist_button);
		removeBlacklistButton = (Button)findViewById(R.id.remove_blacklist_button);
		blacklist = (TextView)findViewById(R.id.blacklist_add);

		revokeButton = (Button)findViewById(R.id.revoke_button);
		revokeMsg = getResources().getString(R.string.revoke_msg);
		appName = getResources().getString(R.string.app_name);

		if (dh.selectAllBlacklist().size() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("PEOPLE ON BLACKLIST :\n");

			List<String> list = dh.selectAllBlacklist();

			for (int i = 0; i<dh.selectAllBlacklist().size(); i++) {
				String theNumber = list.get(i);
				list.add(getName(theNumber));
				sb.append(list.get(i) + "\n");
			}
			blacklist.setText(sb.toString());
		}

		if (dh.selectAllButtonSettings().size() > 0) {
			// Indices 0, 1 and 2 hold the map, busy and find states as written by the toggle
			// listeners; the strings are "true" or "false" from Boolean.toString, and anything
			// else parses as false.
			firstMapTextureButtonSetting = dh.selectAllButtonSettings().get(0);
			firstBusyModeButtonSetting = dh.selectAllButtonSettings().get(1);
			firstFindOptionButtonSetting = dh.selectAllButtonSettings().get(2);

			mapViewButton.setChecked(Boolean.parseBoolean(firstMapTextureButtonSetting));
			busyModeButton.setChecked(Boolean.parseBoolean(firstBusyModeButtonSetting));
			findOptionButton.setChecked(Boolean.parseBoolean(firstFindOptionButtonSetting));
		}

		if (dh.selectAllSettings().size() > 0) {
			// Three cases for the stored message: null shows the default busy_msg resource, an
			// empty string leaves the layout's text untouched, and any other value is shown as
			// saved.
			firstDBbusySetting = dh.selectAllSettings().get(0);
			if (firstDBbusySetting != null)	{
				if (firstDBbusySetting.compareTo("") != 0) {
					busyMsg.setText(firstDBbusySetting);
				} 
			}
			else {
				busyMsg.setText(resourceBusyMessage);
			} 
		}
		// adding button listeners
		mapViewButton.setOnClickListener(mapTextureButtonListener);
		busyModeButton.setOnClickListener(busyModeButtonListener);
		findOptionButton.setOnClickListener(findOptionButtonListener);
		blacklistButton.setOnClickListener(blacklistButtonListener);
		removeBlacklistButton.setOnClickListener(removeBlacklistButtonListener);
		revokeButton.setOnClickListener(revokeButtonListener);
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Show the current blacklist with the contact names
		if (dh.selectAllBlacklist().size() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("PEOPLE ON BLACKLIST :\n");
			List<String> list = dh.selectAllBlacklist();
			// Each stored number is shown next to the contact name found by getName, or followed
			// by nothing when no contact matches, e.g. "5551234  Alice".
			for (int i = 0; i < list.size(); i++) {
				sb.append(list.get(i) +"  "+ getName(list.get(i)) + "\n");
			}
			blacklist.setText(sb.toString());
		}
	}

	/**
	 * Both keys save state here because leaving the screen is the only point where the busy text
	 * and the final toggle states are committed together.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			busyMessage = busyMsg.getText().toString();

			// When the first stored setting was null the edited text is replaced by the default
			// resource message; otherwise whatever is in the field is saved, including an empty
			// string.
			if (firstDBbusySetting != null) {
				if (busyMessage.compareTo("") != 0 && busyMessage.compareTo(resourceBusyMessage) != 0) {
					busyMessage = busyMsg.getText().toString();
				}
			}
			else {
				busyMessage = resourceBusyMessage;
			}

			// locationTypeSetting is always stored as false.
			dh.insertSettingsBind(busyMessage,"false");

			// The flags are set again here so they match the toggles even if the screen was
			// restored without a click reaching the listeners.
			texturedModeEnabled = mapViewButton.isChecked();
			busyModeEnabled = busyModeButton.isChecked();
			globalFindModeEnabled = findOptionButton.isChecked();

			// Keeps LocationService in step with busy mode: it is started only when it is not
			// running and busy mode is on, and stopped only when it is running and busy mode is
			// off.
			if (!isMyServiceRunning()) {
				if (busyModeEnabled) {
					startService(locService);
					Toast.makeText(getBaseContext(), "There is no service running, starting service..", Toast.LENGTH_SHORT).show();
				}
			} else {
				if (!busyModeEnabled)
					stopService(locService);
			}
			// the page closes and StartPage is opened
			finish();
			// The activity is finished before StartPage is started, so going back from StartPage
			// does not return to this screen.
			System.gc();
			startActivity(new Intent(SettingsPage.this, StartPage.class));
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Closes the database opened by the DataHelper created in onCreate; dh is null only if
		// onCreate did not get that far.
		if (dh != null)
			dh.db.close();
		super.onDestroy();
	}

	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			// Matching is by fully qualified class name, so renaming or moving LocationService
			// requires changing this string.
			if ("com.fp.simpleff.LocationService".equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// All three cases resolve the contact the same way: the picked URI gives the contact _ID
		// and HAS_PHONE_NUMBER, then the Phone table is queried by CONTACT_ID and only the first
		// number returned is used.
		switch (reqCode) {
		case (PICK_CONTACT):
			if (resultCode == Activity.RESULT_OK) {
				Uri contactData = data.getData(); // must call getData on this variable to retrieve the contact within the phone book
				Cursor c =  managedQuery(contactData, null, null, null, null); // managedQuery is used to manage lifecycle of the cursor.
				if (c.moveToFirst()) {
					String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
					String hasPhone = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
					// HAS_PHONE_NUMBER is stored as the text "1" when the contact has at least one
					// number; contacts without one are silently ignored.
					if (hasPhone.equalsIgnoreCase("1")) {  // the contact might not have a number listed on it
						Cursor phones = getContentResolver().query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
								new String[] { id }, null);
						phones.moveToFirst();
						// Use DataHelper class methods for adding a number to the blacklist.
						String cNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						phones.close();
						dh.insertBlacklistBind(cNumber);	
						Toast.makeText(getBaseContext(), "Added " + cNumber + " to blacklist", Toast.LENGTH_SHORT).show();
					} 
				}
			}
			break;
		case (REMOVE_CONTACT):
			if (resultCode == Activity.RESULT_OK) {
				// The user picks a contact from the phone book; its number is then matched
				// against all blacklisted numbers returned by selectAllBlacklist.
				if (dh.selectAllBlacklist().size() > 0) {
				    Uri contactData = data.getData(); // must call getData on this variable to retrieve the contact within the phone book
					Cursor c =  managedQuery(contactData, null, null, null, null); //whenCalled managedQuery automatically manages the lifecycle of cursor
					if (c.moveToFirst()) {
						String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
						String hasPhone = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
						if (hasPhone.equalsIgnoreCase("1")) {
							Cursor phones = getContentResolver().query(
									ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
									new String[] { id }, null);
							phones.moveToFirst();
							// Store the number that is going to be removed in this variable
							String cNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							// Matching is exact string equality, so a number stored with different
							// spacing or prefix than the contact's number is reported as not on
							// the blacklist.
							List<String> list = dh.selectAllBlacklist();
							// Not all contacts might be blacklisted . Looping through all blacklisted contacts.
							boolean removed = false;
							for (int i = 0; i < list.size() ; i++) {
								if (cNumber.compareTo(list.get(i)) == 0) {
									// Deletion is by number, so any duplicate entries of that
									// number are removed together.
									dh.deleteBlacklistById(cNumber);	
									removed = true;
								}
							}
							phones.close();
							Toast.makeText(getBaseContext(), removed ? "Removed " + cNumber + " from blacklist"
									: cNumber + " is not on the blacklist", Toast.LENGTH_SHORT).show();
						} 
					}
				} else {
					Toast.makeText(getBaseContext(), "There are no more numbers left on your blacklist.", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case (REVOKE_CONTACT):
			if (resultCode == Activity.RESULT_OK) {
				 Uri contactData = data.getData(); // must call getData on this variable to retrieve the contact within the phone book
					Cursor c =  managedQuery(contactData, null, null, null, null); // managedQuery is used to manage lifecycle of the cursor.
					if (c.moveToFirst()) {
						String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
						String hasPhone = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
						if (hasPhone.equalsIgnoreCase("1")) {  // the contact might not have a number listed on it
							Cursor phones = getContentResolver().query(
									ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
									new String[] { id }, null);
							phones.moveToFirst();
							String cNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							phones.close();
							// The revoke text starts with "From: " plus the app name and a comma,
							// the same prefix shape SmsHandler checks for location requests, so
							// the receiving app can recognize it.
							SmsManager sms = SmsManager.getDefault();
							sms.sendTextMessage(cNumber, null, "From: " + appName + "," +revokeMsg, null, null);
							Toast.makeText(getBaseContext(), "Location Revoke Command Sent", Toast.LENGTH_SHORT).show();
						} 
					}
			}
			break;
		}
	}

	// Helpers

	/* Looks up the contact name for a phone number, since the
	 * database only keeps track of numbers, not of the names.
	 *  @param recievedNumber - the phone number to look up
	 *  @return the contact name, or an empty string if none was found
	 */
	private String getName(String recievedNumber) {
		// Stays empty when the lookup returns no row, which callers print as a blank name.
		String contactName = "";
		ContentResolver contentResolver = getBaseContext().getContentResolver();
		// PhoneLookup matches the number against all contacts' numbers, so formatting differences
		// can still find the contact; the number is URI-encoded so characters like "+" or "#"
		// survive in the path.
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(recievedNumber));
		String[] projection = new String[] {
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts._ID};
		Cursor cursor = contentResolver.query(uri, projection, null, null, null);
		// traverse the cursor and keep the contact name
		if(cursor != null 
				&& cursor.moveToFirst()){
			// When several contacts share the number, the loop runs to the end and the last row's
			// display name is returned.
			do {				
				contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
			} while(cursor.moveToNext());
			cursor.close();
		} 
		else if (cursor != null) cursor.close();
		return contactName;
	} 
}
