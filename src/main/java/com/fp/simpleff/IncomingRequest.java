/*
 * Answers an incoming location request. Each resume reads the reply number (extra "number") and a
 * displayed request number from the launching Intent, takes the device's last known location,
 * checks whether the sender is a contact, and shows a dialog that texts the coordinates back.
 * onResume drives the whole flow and fills the shared fields (sendTo, requestName, onContactList,
 * sendableLocation) that isOnContactsList and locationRequestAlert read. Requests from
 * non-contacts are turned away unless a stored button setting allows any sender. finish,
 * onSaveInstanceState and onDestroy all remove location updates, and finish also unregisters the
 * receiver.
 */
package com.fp.simpleff;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

public class IncomingRequest extends Activity implements LocationListener {

	private static final String MY_LOCATION_CHANGED_ACTION =
			"android.intent.action.LOCATION_CHANGED";

	// activity variables
	SmsManager sms;
	LocationManager locationManager;
	Location location;
	String appName;

	String sendTo = "";
	String reqNumber = "";
	String sendableLocation = "";
	String longitudeString = "";
	String latitudeString = "";
	/**
	 * Shown in the dialog; stays UNKNOWN unless isOnContactsList finds a matching contact name.
	 */
	String requestName = "UNKNOWN";
	String requestMessage = "";// message body of location request
	boolean globalRequestOn = false;// flag for accepting requests from any sender
	boolean onContactList = false;
	protected MyIntentReceiver myIntentReceiver = null;
	protected final IntentFilter myIntentFilter = new IntentFilter(
			MY_LOCATION_CHANGED_ACTION);
	/**
	 * Created on the first resume and kept after that; onDestroy closes its database.
	 */
	DataHelper dh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incomingrequest);

	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// create instance of dataHandler
			if (dh == null) {
				dh = new DataHelper(this);
			}
			// one receiver, registered again on each resume; finish() unregisters it
			if (myIntentReceiver == null) {
				myIntentReceiver = new MyIntentReceiver();
			}
			registerReceiver(myIntentReceiver, myIntentFilter);
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			sms = SmsManager.getDefault();
			// correct names and text messages
			Intent thisIntent = getIntent();
			// sendTo is both the number the reply goes to and the one checked against contacts.
			// reqNumber is only shown in the dialog when any-sender mode is on.
			sendTo = thisIntent.getStringExtra("number");
			reqNumber = thisIntent.getStringExtra("reqNumber");
			appName = getResources().getString(R.string.app_name);
			requestMessage = getBaseContext().getString(
					R.string.location_request);
			// if there is no button data set(if there is no data from previous
			// settings acticity) then
			// dont get it into the global onMessageRequest which is set to false
			// by defualt
			if (dh.selectAllButtonSettings().size() >= 1) {
				String firstFindOptionButtonSetting = dh
						.selectAllButtonSettings().get(2);
				globalRequestOn = Boolean
						.parseBoolean(firstFindOptionButtonSetting);
			}
			// A network fix is taken first; the GPS branch below may replace it.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 10.0f,
					this);
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			isOnContactsList(sendTo);
			// get gps location
			if (locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 10.0f,
						this);
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location == null) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L,
							10.0f, this);
					location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

				}

			} else {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 10.0f,
						this);
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			}
			// If neither provider has a cached fix, the request goes unanswered. The return skips
			// the code below, which needs location.
			if (location == null) {
				Toast.makeText(getBaseContext(),
						"Your location is not known yet, request NOT answered",
						Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// cut to six decimals, the most the receiver's geo pattern takes
			longitudeString = BigDecimal.valueOf(location.getLongitude())
					.setScale(6, RoundingMode.DOWN).toPlainString();
			latitudeString = BigDecimal.valueOf(location.getLatitude())
					.setScale(6, RoundingMode.DOWN).toPlainString();

			// right format
			sendableLocation = "geo:" + latitudeString + "," + longitudeString
					+ "#";
			// check to see if the requester is on users contact list

			if (globalRequestOn) {

				locationRequestAlert(requestName + "  " + reqNumber);
			} else {
				if (onContactList) {
					locationRequestAlert(requestName);
				} else {
					Toast.makeText(getBaseContext(),
							"Request from UNKNOWN sender DENIED!",
							Toast.LENGTH_LONG).show();
					// Updates are removed and the home screen shown before finish(), which removes
					// updates again and unregisters the receiver.
					locationManager.removeUpdates(this);
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					startActivity(intent);
					finish();
				}
			}
			// Updates were only needed while the cached fixes were read, so they stop here while
			// the dialog waits for the user.
			locationManager.removeUpdates(this);
			// After finish() the receiver is already unregistered, so it is registered again only
			// while the activity stays open.
			if (!isFinishing()) {
				registerReceiver(myIntentReceiver, myIntentFilter);
			}
		} catch (Exception e) {

			// Any failure in the flow ends in this toast and leaves the activity open. For
			// example, a missing "number" extra makes isOnContactsList throw.
			Toast.makeText(getBaseContext(), "Something went wrong",
					Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stops updates when the activity may be killed while in the background.
		locationManager.removeUpdates(this);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void finish() {
		locationManager.removeUpdates(this);
		// The dialog buttons, the deny path and the no-location path all call finish(), so the
		// receiver registered in onResume is released here.
		unregisterReceiver(myIntentReceiver);

		super.finish();
	}

	@Override
	protected void onDestroy() {
		locationManager.removeUpdates(this);
		if (dh != null) {
			// dh stays null if the activity is destroyed before its first resume, hence the check.
			dh.db.close();
		}
		super.onDestroy();

	}

	public void locationRequestAlert(String fromName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(fromName + " wants to know your location")
				.setCancelable(false)
				.setPositiveButton("Send Location",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {

								// Sent as one text to sendTo, with the app name directly in front
								// of the geo string and no sent or delivery tracking.
								sms.sendTextMessage(sendTo, null, appName
										+ sendableLocation, null, null);

								Toast.makeText(getBaseContext(),
										"current location sent",
										Toast.LENGTH_SHORT).show();
								// After either answer the home screen is brought up and this
								// activity is finished.
								Intent intent = new Intent(Intent.ACTION_MAIN);
								intent.addCategory(Intent.CATEGORY_HOME);
								startActivity(intent);

								finish();

							}
						});
		builder.setNegativeButton("Dont Send Location",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Toast.makeText(getBaseContext(),
								"current location NOT sent",
								Toast.LENGTH_SHORT).show();

						dialog.cancel();
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);
						startActivity(intent);
						finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	private void gpsDisabledAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"Your GPS is disabled! Would you like to enable it for accurate outdoor tracking?\n ignore if your are indoors")
				.setCancelable(false)
				.setPositiveButton("Enable GPS",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								showGpsOptions();
							}
						});
		builder.setNegativeButton("Do nothing",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showGpsOptions() {
		Intent gpsOptionsIntent = new Intent(
				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(gpsOptionsIntent);
	}

	/**
	 * Looks up whether the sender of a request is on the user's contact list.
	 * Contact numbers that are 2 to 5 digits shorter than the user's own
	 * number are treated as lacking the user's area code (that many leading
	 * digits of the user's own number), and are compared with the received
	 * number minus that area code, when the received number begins with it.
	 * The received number is
	 * also looked up directly. Sets requestName to the matching contact name
	 * and onContactList accordingly.
	 * 
	 * @param recievedNumber
	 *            the phone number the request came from
	 */
	private void isOnContactsList(String recievedNumber) {

		ContentResolver resolver = this.getBaseContext().getContentResolver();
		TelephonyManager tManager = (TelephonyManager) this.getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number may return null. The empty string then makes every length difference zero
		// or negative, so only the direct lookup after the loop can match.
		String myNumber = tManager.getLine1Number(); // contains your mobile number
		if (myNumber == null) {
			myNumber = "";
		}
		myNumber = myNumber.replaceAll("[\\s\\-()]", "");// remove whitespace,
		// dashes and brackets
		myNumber = myNumber.replaceAll(Pattern.quote("+"), "");
		// The received number is normalised the same way as the user's own, so "+1 (555) 123-4567"
		// becomes "15551234567".
		recievedNumber = recievedNumber.replaceAll("[\\s\\-()]", "");
		recievedNumber = recievedNumber.replaceAll(Pattern.quote("+"), "");

		Uri contactsUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		// Walks every phone row of every contact. Each row is compared in turn, so the last match
		// in cursor order sets requestName.
		Cursor personCursor = managedQuery(contactsUri, null, null, null, null);
		if (personCursor.moveToFirst()) {
			do {

				String phonenumber = personCursor
						.getString(personCursor
								.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
				phonenumber = phonenumber.replaceAll("[\\s\\-()]", "");
				phonenumber = phonenumber.replaceAll(Pattern.quote("+"), "");
				// Example: an own number of 15551234567 (11 digits) and a contact number of
				// 1234567 (7 digits) give 4, so areaCode is 1555. A received 15551234567 starts
				// with 1555 and leaves 1234567, which matches.
				int lengthDifference = myNumber.length() - phonenumber.length();

				if (lengthDifference > 1 && lengthDifference < 6) {
					try {
						String areaCode = myNumber.substring(0, lengthDifference);
						// check for correct phone numbers
						if (recievedNumber.startsWith(areaCode)
								&& phonenumber.compareTo(recievedNumber
										.substring(areaCode.length())) == 0) {
							// Define the URI for PhoneLookup
							Uri phoneLookupUri = Uri.withAppendedPath(
									ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
									Uri.encode(phonenumber));

							// Query the phoneLookupUri
							String[] projection = new String[] {
									ContactsContract.PhoneLookup.DISPLAY_NAME,
									ContactsContract.PhoneLookup._ID };

							Cursor cursor = resolver.query(phoneLookupUri,
									projection, null, null, null);

							// A null cursor marks the sender unknown and shows a toast. That
							// result, like a match, can be overwritten by later rows and by the
							// direct lookup after the loop.
							if (cursor != null) {

								while (cursor.moveToNext()) {
									String name = cursor
											.getString(cursor
													.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));

									requestName = name;
									onContactList = true;

								}

								cursor.close();

							} else {

								requestName = "UNKNOWN ";
								onContactList = false;
								Toast.makeText(
										getBaseContext(),
										"person requesting your location is not on your contacts list",
										Toast.LENGTH_LONG).show();
							}

						}

					} catch (Exception e) {

					}
				}

			} while (personCursor.moveToNext());
		}

		// Create the URI with the phone number

		Uri phoneLookupUri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(recievedNumber));

		// Query the phoneLookupUri
		String[] projection = new String[] {
				ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup._ID };

		// The direct lookup always runs after the loop. A returned row overwrites requestName and
		// sets onContactList, while an empty cursor leaves whatever the loop found.
		Cursor cursor = resolver.query(phoneLookupUri, projection, null, null,
				null);

		if (cursor != null) {

			while (cursor.moveToNext()) {
				String name = cursor
						.getString(cursor
								.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
				requestName = name;
				onContactList = true;

			}

			cursor.close();

		} else {

			requestName = "UNKNOWN ";
			onContactList = false;
			Toast.makeText(getBaseContext(),
					"person requesting your location is not on your contacts list",
					Toast.LENGTH_LONG).show();
		}
	}

	class MyIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}

	}
}
