/*
 * Lets the user pick a contact or type a number and, after a confirmation dialog, texts that
 * number a location request built from app string resources. onCreate wires both buttons and
 * builds requestMessage once. The select button opens the system contact picker, and
 * onActivityResult puts the chosen contact's number into the text field. The send button opens
 * sendSMSAlert, which on confirmation calls sendSMS and returns to StartPage. The back key also
 * leads to StartPage.
 */
package com.fp.simpleff;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class FriendLocationRequest extends Activity {
	/**
	 * constants
	 */
	private final byte PICK_CONTACT = 1;
	private static final String MY_LOCATION_CHANGED_ACTION =
			"android.intent.action.LOCATION_CHANGED";
	String requestMessage = "";
	Button selectContactButton;
	Button sendSmsButton;
	EditText txtPhoneNo;
	CharSequence missingTxtInfo = "Please enter a phone number";
	boolean send = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.locationrequest);
		selectContactButton = (Button) findViewById(R.id.selectcontact);

		sendSmsButton = (Button) findViewById(R.id.sendsms_button);
		txtPhoneNo = (EditText) findViewById(R.id.txtPhoneNumber);
		// write message for location request

		String reqMsg = getResources().getString(R.string.location_request);
		String appName = getResources().getString(R.string.app_name);
		// Built once here; sendSMSAlert appends the target number to it. With app name A, request
		// text R and number 5551234 the body becomes "From: A,R5551234".
		requestMessage = "From: " + appName + "," + reqMsg;

		myIntentReceiver = new MyIntentReceiver();
		// onResume registers this same receiver again, and onDestroy unregisters it.
		registerReceiver(myIntentReceiver, myIntentFilter);
		sendSmsButton.setOnClickListener(sendListener);
		selectContactButton.setOnClickListener(selectListener);
	}

	// receivers
	protected MyIntentReceiver myIntentReceiver = null;

	class MyIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	protected final IntentFilter myIntentFilter = new IntentFilter(
			MY_LOCATION_CHANGED_ACTION);

	@Override
	protected void onDestroy() {
		unregisterReceiver(myIntentReceiver);
		super.onDestroy();

	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(myIntentReceiver, myIntentFilter);

	}

	/** OnClickListener for the Select button */
	private View.OnClickListener selectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, PICK_CONTACT);
		}
	};

	/** OnClickListener for the Send button */
	private View.OnClickListener sendListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			sendSMSAlert();
		}
	};

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		switch (reqCode) {
		case (PICK_CONTACT):
			if (resultCode == Activity.RESULT_OK) {

				// URI of the picked contact; managedQuery ties the returned cursor to this
				// activity's lifecycle.
				Uri contactData = data.getData();
				Cursor c = managedQuery(contactData, null, null, null, null);
				if (c.moveToFirst()) {
					String id = c.getString(c
							.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
					String hasPhone = c
							.getString(c
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

					// Only contacts flagged as having a phone number are looked up further;
					// otherwise the text field keeps what it already held.
					if (hasPhone.equalsIgnoreCase("1")) {
						Cursor phones = getContentResolver().query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID
										+ " = " + id, null, null);
						// Only the first phone row is read, so a contact with several numbers
						// always fills in the first one the query returns.
						phones.moveToFirst();
						String cNumber = phones
								.getString(phones
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						phones.close();
						txtPhoneNo.setText(cNumber);
					}

				}
			}
			break;
		}
	}

	// alert to make sure user wants to send location
	public void sendSMSAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("ARE YOU SURE?")
				.setCancelable(false)
				.setPositiveButton("Yes Do It",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// send is set just before the check, so the condition below
								// depends only on the number field being non-empty.
								send = true;
								String phoneNo = txtPhoneNo.getText().toString();
								String message = requestMessage;
								if (phoneNo.length() > 0 && send) {
									sendSMS(phoneNo, message + phoneNo);
									Toast.makeText(getBaseContext(),
											"Location Request Sent",
											Toast.LENGTH_SHORT).show();
									Intent startPage = new Intent(
											getBaseContext(), StartPage.class);
									startPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									// This screen is closed and StartPage opened in its place, so
									// after a send the user lands back on the start page.
									finish();
									startActivity(startPage);
								} else {
									// An empty field sends nothing; the dialog still closes and
									// the user stays here to enter a number.
									Toast.makeText(getBaseContext(),
											missingTxtInfo, Toast.LENGTH_SHORT)
											.show();
								}

							}
						});
		builder.setNegativeButton("Do nothing",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Toast.makeText(getBaseContext(),
								"Location Request NOT Sent", Toast.LENGTH_SHORT)
								.show();
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}

	// send sms message
	public void sendSMS(String phoneNumber, String message) {
		// Action names of the broadcasts fired when the message leaves the device and when
		// delivery is reported; both PendingIntents use request code 0 and no flags.
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";

		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(
				SENT), 0);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
				new Intent(DELIVERED), 0);

		SmsManager sms = SmsManager.getDefault();
		// No service centre address is passed, so the default one is used.
		sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is handled here, not by the superclass: the screen is finished and StartPage
		// started. Every key, back or not, returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			System.gc();
			Intent keyDownIntent = new Intent(this, StartPage.class);
			startActivity(keyDownIntent);
		}

		return false;
	}
}
