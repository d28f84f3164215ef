/*
 * Lists contacts whose notes carry a "geo:lat,lon#" tag, each with its distance in miles from the
 * device's last known position, and lets the user act on a tapped entry. refreshFriendsList fills
 * allFriends from the contacts data once in onCreate. updateList turns allFriends into list lines
 * plus parallel ItemLocation entries, and is rerun by myLocationListener and MyIntentReceiver
 * whenever doUpdates is set. Tapping an entry opens a dialog to start navigation, open the
 * Location Info Center, or clear the contact's note and restart the activity. The Location Info
 * Center reverse-geocodes coordinates, opens StreetView and sends SMS position updates or revoke
 * messages to every friend with a phone number.
 */
package com.fp.simpleff;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements LocationListener, but its own callbacks are empty; the location updates actually
 * requested go to a myLocationListener.
 */
public class AllowedFriends extends ListActivity implements LocationListener {
	public LocationListener listener;
	/**
	 * In meters, so 10,000 km; a friend farther than this shows "?" instead of a distance.
	 */
	protected static final int NEARFRIEND_MAX_DISTANCE = 10000000;
	/**
	 * Action matched by myIntentFilter; any such broadcast makes MyIntentReceiver rebuild the list
	 * while doUpdates is true.
	 */
	protected static String MY_LOCATION_CHANGED_ACTION =
		"android.intent.action.LOCATION_CHANGED";

	/**
	 * Static, so it is shared by every instance of this activity; onCreate reassigns it each time.
	 */
	protected static LocationManager myLocationManager = null;

	/**
	 * Own position picked in updateList; it stays null until a provider has a last fix, which
	 * turns distances into "?" and blocks sending updates.
	 */
	protected Location myLocation = null;

	/**
	 * Gate read by both refresh callbacks; onSaveInstanceState clears it so background updates
	 * stop rebuilding the list.
	 */
	protected boolean doUpdates = true;
	protected MyIntentReceiver myIntentReceiver = null;

	protected IntentFilter myIntentFilter =
		new IntentFilter(MY_LOCATION_CHANGED_ACTION);

	protected final long MINIMUM_DISTANCECHANGE_FOR_UPDATE = 25; // in Meters
	protected final long MINIMUM_TIME_BETWEEN_UPDATE = 2500; // in Milliseconds

	/**
	 * Filled once in onCreate by refreshFriendsList; updateList only reads it.
	 */
	protected ArrayList<Friend> allFriends = new ArrayList<Friend>();
	View layout;
	LayoutInflater inflater;
	TextView textDisp;
	int latitude;
	int longitude;
	double dLatitude;
	double dLongitude;
	GeoPoint point;
	Intent intent;
	ItemLocation item;
	/**
	 * Kept in the same order as the list lines, so entry i holds the coordinates and name for list
	 * position i, which the click dialogs rely on.
	 */
	ArrayList<ItemLocation> wholeListEntry = new ArrayList<ItemLocation>();
	ArrayList<String> listItems;
	ArrayAdapter<String> notes;
	String revokeMsg = "";
	String appName = "";
	String updateMsg = "";
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	final byte LOCATION_CENTER = 1;
	final byte PICTURE_CENTER = 2;
	final byte PICTURE_VIEW = 4;

	/* Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Replaced by a myLocationListener in setupForGPSAutoRefreshing(); removeUpdates(listener)
		// always acts on the latest value. Each instance removes its own.
		listener = this;
		myLocationManager = (LocationManager) getSystemService(
				Context.LOCATION_SERVICE);

		// Must run before updateList, which builds its lines from allFriends.
		refreshFriendsList(this, allFriends);
		updateList();

		// Also creates myIntentReceiver, which onResume registers after onCreate returns.
		setupForGPSAutoRefreshing();
		updateMsg =
			getResources().getString(R.string.update_msg);
		
		revokeMsg =
			getResources().getString(R.string.revoke_msg);
		
		appName =
			getResources().getString(R.string.app_name);
		
		intent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		inflater =
			(LayoutInflater) getBaseContext().getSystemService(
					LAYOUT_INFLATER_SERVICE);
		// This layout and its text view are filled and shown later by the Location Info Center
		// dialog.
		layout = inflater.inflate(R.layout.firstdialog,
				(ViewGroup) findViewById(R.id.layout_root));
		textDisp = (TextView) layout.findViewById(R.id.text);

		
		Toast.makeText(getBaseContext(), "Tap on a name", Toast.LENGTH_LONG).show();
	} // onCreate()

	public void SetBackground() {
		this.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg));
	}

	/* This will be called when this Activity comes to foreground */
	@Override
	public void onResume() {
		super.onResume();

		/* Register for Intents from the Location Provider */
		registerReceiver(myIntentReceiver, myIntentFilter);
	} // onResume()

	/* Called when onPause() didn't get called, but it may get killed in the future,
	 * e.g. user presses the HOME key (the activity is still "alive") */
	@Override
	public void onSaveInstanceState(Bundle icicle) {
		// stop updating the list
		// if updated in the background, it will make the whole thing slow and prone to crashes
		this.doUpdates = false;
		// stops listening to location updates
		myLocationManager.removeUpdates(listener);
		// Effectively "turn off" the activity prior to call to super implementation of onSaveInstanceState()
		this.finish();
		System.gc();

		super.onSaveInstanceState(icicle);
	}

	/* Called when this activity is destroyed (called by finish()) */
	@Override
	protected void onDestroy()
	{
		// Tell the locationmanager to stop sending us updates
		myLocationManager.removeUpdates(listener);

		super.onDestroy(); // free binder and such
	}

	private void setupForGPSAutoRefreshing()
	{
		// Takes whichever provider getAllProviders lists first, not necessarily GPS; updateList
		// separately chooses GPS or network for the position it displays.
		String strProvider = myLocationManager.getAllProviders().get(0);

		// Ask the LocationManager for updates once the user's location has
		// changed by more than MINIMUM_DISTANCECHANGE_FOR_UPDATE meters,
		// and after at least MINIMUM_TIME_BETWEEN_UPDATE millisec.
		listener = new myLocationListener();
		// Each delivered update reruns updateList through the myLocationListener, rebuilding the
		// whole list.
		myLocationManager.requestLocationUpdates(strProvider,
				MINIMUM_TIME_BETWEEN_UPDATE,
				MINIMUM_DISTANCECHANGE_FOR_UPDATE, listener);

		// Created here so it exists before onResume registers it; finish() unregisters this same
		// instance.
		myIntentReceiver = new MyIntentReceiver();
	} // setupForGPSAutoRefreshing

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean supRetVal = super.onCreateOptionsMenu(menu);

		// single option: open the map
		menu.add(0, 0, 0, getString(R.string.main_menu_open_map));

		return supRetVal;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;

		switch (item.getItemId()) {
		// Id 0 is the only item added in onCreateOptionsMenu; finish() runs before the map starts,
		// so the receiver is unregistered first.
		case 0:
			this.finish();
			System.gc();
			startActivity(new Intent(this,
					FriendFinderMap.class));
			break;
		default:
			retVal = false;
			break;
		}

		return retVal;
	} // onOptionsItemSelected(MenuItem item)

	/**
	 * Adds a Friend to allFriends for each contact note holding a geo tag. FriendFinderMap reads
	 * its markers through it too.
	 */
	static void refreshFriendsList(final Activity activity, final List<Friend> allFriends) {
		final ContentResolver cr = activity.getContentResolver();
		// Reads every data row of every contact, sorted by display name, so friends are added in
		// name order.
		final Cursor c =
			cr.query(ContactsContract.Data.CONTENT_URI,
					null, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");

		// The activity manages this cursor's lifecycle, so it is not closed here.
		activity.startManagingCursor(c);

		c.moveToFirst();

		final byte notesColumn =
			(byte) c.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE);

		final byte nameColumn = (byte) c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

		// On an empty cursor moveToFirst fails and isFirst is false, so the loop is skipped and
		// allFriends stays unchanged.
		if (c.isFirst()) {
			do {
				final String notesString = c.getString(notesColumn);

				if (notesString != null) {
					// Accepts for example "geo:12.345678,-98.765432#": an optional minus, 1 to 3
					// integer digits and 1 to 6 decimals per coordinate, closed by '#'; only the
					// first match in a note is used.
					final Pattern pattern =
						Pattern.compile(
								"(geo:[\\-]?[0-9]{1,3}\\.[0-9]{1,6}" + // Latitude
										"\\,[\\-]?[0-9]{1,3}\\.[0-9]{1,6}" + // Longitude
										"\\#)"); // Separator

					final CharSequence inputStr = notesString;
					final Matcher matcher = pattern.matcher(inputStr);
					final boolean matchFound = matcher.find();

					if (matchFound) {
						final String groupStr = matcher.group(0);
						final Location friendLocation = new Location(LocationManager.GPS_PROVIDER);

						// For that example, the text between ':' and ',' gives "12.345678" and the
						// text between ',' and '#' gives "-98.765432".
						final String latid =
							groupStr.substring(groupStr.indexOf(":") + 1,
									groupStr.indexOf(","));

						final String longit =
							groupStr.substring(groupStr.indexOf(",") +
									1, groupStr.indexOf("#"));

						// Parsed as float, then widened to the double that Location stores.
						friendLocation.setLongitude(Float.parseFloat(longit));
						friendLocation.setLatitude(Float.parseFloat(latid));

						final String friendName = c.getString(nameColumn);

						allFriends.add( // Add a new Friend to the allFriends Array
								new Friend( // Create a new Friend...
										friendLocation, // ...with this Location...
										friendName) // ...for this name
								);
					} // if a geo-location is stored with this contact (discarded otherwise)
				} // if there is a Note stored with this contact (discarded otherwise)
			} while (c.moveToNext());
		}
	}// refreshFriendsList()

	private void updateList() {
		// Prefers GPS's last fix and falls back to network when GPS has none; both lookups can
		// still leave myLocation null.
		if (myLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// !!!! GPS is enabled, use GPS_PROVIDER only !!!!
			myLocation =
				myLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			if (myLocation == null) // in case of no GPS lock
			{ // fall back to the last network location
				myLocation =
					myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} else // !!!! GPS disabled, use NETWORK_PROVIDER only !!!!
		{
			myLocation =
				myLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} // else: GPS disabled; use only NETWORK_PROVIDER

		// A fresh line list on each run; wholeListEntry is cleared alongside it so its indexes
		// keep matching the new lines.
		listItems = new ArrayList<String>();
		wholeListEntry.clear();

		for (final Friend aNearFriend : allFriends) {
			// The format string's $name and $distance placeholders are replaced per friend.
			String curLine =
				getString(R.string.main_list_format);

			curLine = curLine.replace("$name", aNearFriend.itsName);

			if (aNearFriend.itsLocation != null) {
				// if the distance between user location and his friend is less than NEARFRIEND_MAX_DISTANCE (in meters), then
				if (myLocation != null && myLocation.distanceTo(aNearFriend.itsLocation) <
						NEARFRIEND_MAX_DISTANCE) {
					// Example: 16100 m / 1000 / 1.61 = 10.0, shown as "10.000"; the pattern keeps
					// three decimals and at least one integer digit.
					DecimalFormat df = new DecimalFormat("####0.000");

					// distance in miles
					String formattedDistance =
						df.format(myLocation.distanceTo(aNearFriend.itsLocation) / 1000 / 1.61);
					
					curLine =
						curLine.replace("$distance", formattedDistance);
				} else {
					// own position unknown, or too far off
					curLine = curLine.replace("$distance", "?");
				}
			} else {
				curLine =
					curLine.replace("$distance",
							getString(R.string.main_list_geo_not_set));
			}

			// putting the curLine, latitude (d), longitude (d) into ItemLocation in order to retrieve lat & lon based on the selected position
			listItems.add(curLine);
			// Every ItemLocation receives the same listItems reference, so each one sees the full,
			// growing line list.
			item =
				new ItemLocation(listItems,
						aNearFriend.itsLocation.getLatitude(),
						aNearFriend.itsLocation.getLongitude(),
						aNearFriend.itsName,
						aNearFriend.itsLocation.getAltitude(),
						aNearFriend.itsLocation.getSpeed(),
						aNearFriend.itsLocation.getBearing());
			wholeListEntry.add(item);

		} // for each Friend

		// Stays null when there are no friends, so the list is then given no adapter.
		notes = null;

		// every entry shares the same line list, so the last adapter shows all lines
		for (int i = 0; i < wholeListEntry.size(); i++) {
			notes =
				new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_1,
						wholeListEntry.get(i).ListItems);
		}

		/* If selection gets cleared, then let the list pretend to be at
		 * "top" position */
		long beforeIndex = 0;

		// With nothing selected, getSelectedItemId returns INVALID_ROW_ID (Long.MIN_VALUE), whose
		// int cast below is 0, the top position; ArrayAdapter ids equal positions otherwise.
		if (getListAdapter() != null) {
			beforeIndex = getSelectedItemId();
		}

		setListAdapter(notes);

		// set selection
		final int i = (int) beforeIndex;

		// Any exception from setSelection is ignored, leaving the list at its default position.
		try {
			this.setSelection(i);
		} catch (final Exception e) {
			// do nothing
		}
	}

	// method for tracking the selected positions
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes wholeListEntry, which updateList fills in the same order as the lines.
		trackWithGps(position);
	}

	private void trackWithGps(final int selectionPosition) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("What would you like to do with this person?")
				.setCancelable(true)
				.setPositiveButton("Navigate",
						new DialogInterface.OnClickListener() {
					@Override
							public void onClick(final DialogInterface dialog, final int id) {
								// Builds a URI such as "google.navigation:q=12.345678,-98.765432"
								// from the stored coordinates and hands it to whichever app
								// handles it.
								Intent navigationIntent =
									new Intent(Intent.ACTION_VIEW,
											Uri.parse("google.navigation:q=" +
													wholeListEntry.get(selectionPosition).Latitude +
													"," +
													wholeListEntry.get(selectionPosition).Longitude));

					startActivity(navigationIntent);
								}
							});

		builder.setNeutralButton("Location\nInfo Center",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						// showDialog builds this dialog through onCreateDialog on first use and
						// reuses it afterwards, so its contents are computed only once.
						showDialog(LOCATION_CENTER);
						dialog.cancel();
					}
				});

		builder.setNegativeButton("DELETE",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						// Only the name is passed on; deleteLocationContacts looks contacts up by
						// it.
						final String name = wholeListEntry.get(selectionPosition).name;

						deleteLocationContacts(name);
					}
				});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	/*
	 * Clears the note of every contact matching the name, then restarts this activity.
	 */
	private void deleteLocationContacts(final String name) {
		final ContentResolver cr = getBaseContext().getContentResolver();
		final Cursor cur;

		// The filter URI matches contacts by name, and every contact it returns has its note
		// cleared.
		final Uri uri =
			Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
					Uri.encode(name));

		final String[] projection = { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID };

		cur = cr.query(uri, projection, null, null, null);
		if (cur != null) {
			while (cur.moveToNext()) {
				final String contactId =
					cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

				updateNotes(contactId, name);
			}
			cur.close();
		}
		// Restarting with the same intent reruns onCreate, which rereads the contacts; the cleared
		// note no longer matches the geo pattern, so the friend drops out of the list.
		final Intent intent = getIntent();

		finish();
		startActivity(intent);
	}

	@Override
	public void finish() {
		// Runs on each finish() call (menu, Back, deletion, onSaveInstanceState), pairing with the
		// registration in onResume.
		unregisterReceiver(myIntentReceiver);

		super.finish();
	}

	public void updateNotes(final String id, final String newNote) {
		final ContentResolver cr = getContentResolver();
		final ContentValues values = new ContentValues();

		values.clear();
		// Limits the update to this contact's rows whose MIME type is a note, leaving phone and
		// other rows untouched.
		final String noteWhere =
			ContactsContract.Data.CONTACT_ID + " = ? AND " +
					ContactsContract.Data.MIMETYPE + " = ?";
		final String[] noteWhereParams =
			new String[] { id,
					ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE };

		// Writes a single space, which holds no geo tag, so refreshFriendsList skips this contact
		// afterwards.
		values.put(ContactsContract.CommonDataKinds.Note.NOTE, " ");
		cr.update(ContactsContract.Data.CONTENT_URI, values, noteWhere,
				noteWhereParams);

		// Reset Cursor to nothing and close since we are done
		final Cursor noteCur =
			cr.query(ContactsContract.Data.CONTENT_URI, null,
					noteWhere, noteWhereParams, null);

		noteCur.moveToFirst();
		noteCur.close();
	}

	private void gpsDisabledAlert() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the user must pick one of the two buttons.
		builder.setMessage(
				"You GPS is disabled! Would you like to enable it for accurate tracking?")
				.setCancelable(false)
				.setPositiveButton("Enable GPS",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								// Opens the system location source settings, where GPS can be
								// switched on.
								showGpsOptions();
							}
						});
		builder.setNegativeButton("Do nothing",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	private void showGpsOptions() {
		// open up settings
		final String gpsOptions = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
		final Intent gpsOptionsIntent = new Intent(gpsOptions);

		startActivity(gpsOptionsIntent);
	}

	/**
	 * The activity's own callbacks do nothing; updates reach the myLocationListener registered in
	 * setupForGPSAutoRefreshing.
	 */
	@Override
	public void onLocationChanged(final Location location) {
	}

	@Override
	public void onProviderDisabled(final String provider) {
	}

	@Override
	public void onProviderEnabled(final String provider) {
	}

	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras) {
	}

	/**
	 * An inner class, so it can read doUpdates and call updateList on the enclosing activity.
	 */
	class myLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(final Location location) {
			// While doUpdates is false the update is dropped, not queued.
			if (doUpdates) {
				updateList();
			}
		}

		@Override
		public void onProviderDisabled(final String provider) {
		}

		@Override
		public void onProviderEnabled(final String provider) {
		}

		@Override
		public void onStatusChanged(final String provider, final int status,
				final Bundle extras) {
		}
	}

	/**
	 * Registered in onResume with the LOCATION_CHANGED filter; it performs the same refresh as
	 * myLocationListener.
	 */
	class MyIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context c, final Intent i) {
			// update if activated
			if (doUpdates) {
				updateList();
			}
		}
	}// MyIntentReceiver

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;

		switch (id) {
		case LOCATION_CENTER:
			builder = new AlertDialog.Builder(this);

			final Geocoder geocoder = new Geocoder(getBaseContext());
			List<Address> addresses;

			// Each pass overwrites textDisp, dLatitude and dLongitude, so after the loop they hold
			// the last entry's coordinates and addresses, which the dialog and its StreetView
			// button then use.
			for (int i = 0; i < wholeListEntry.size(); i++) {
				dLatitude = wholeListEntry.get(i).Latitude;
				dLongitude = wholeListEntry.get(i).Longitude;

				final String text =
					String.format(
							"Lattitude: \t %f\nLongitude: \t %f",
							wholeListEntry.get(i).Latitude,
							wholeListEntry.get(i).Longitude);
				textDisp.setText(text);

				try {
					// Asks for up to 10 addresses; on IOException textDisp keeps only the
					// coordinates.
					addresses =
						geocoder.getFromLocation(
								wholeListEntry.get(i).Latitude,
								wholeListEntry.get(i).Longitude, 10);

					for (final Address address : addresses) {
						textDisp.append("\nAddress EST: " +
								address.getAddressLine(0));
					}
				} catch (final IOException e) { // invalid addresses
					// ignored
				}

			}
			builder.setMessage("Detailed Information")
					.setCancelable(true)
					.setView(layout);
			builder.setPositiveButton("StreetView\n(if exists)",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							// The StreetView URI is built from the dLatitude and dLongitude left
							// by the loop above.
							final String lat = Double.toString(dLatitude);
							final String lon = Double.toString(dLongitude);

							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("google.streetview:cbll=" + lat +
											"," + lon + "&cbp=1,270,,1,-5.27&mz=21")));
							Toast.makeText(getBaseContext(), "if streetview exists, it will show up, otherwise black screen ",
									Toast.LENGTH_LONG)
									.show();
							dialog.cancel();
						}
					});
			builder.setNeutralButton("Send Loc Update",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							// Without an own position there is nothing to send, so the dialog
							// simply closes.
							if (myLocation == null) {
								Toast.makeText(getBaseContext(), "Your location is not known yet", Toast.LENGTH_SHORT)
										.show();
								dialog.cancel();
								return;
							}
							// Sends one SMS per entry with a phone number: updateMsg followed by
							// this device's position in the geo:lat,lon# form that
							// refreshFriendsList parses.
							for (int ii = 0; ii < wholeListEntry.size(); ii++) {
								String sendableLocation;
								// Cut to six decimals, the most the pattern accepts. For example,
								// 12.3456789012 becomes "12.345678" and 2.5 becomes "2.500000".
								final String longitudeString =
									BigDecimal.valueOf(myLocation.getLongitude()).setScale(6, RoundingMode.DOWN).toPlainString();
								final String latitudeString =
									BigDecimal.valueOf(myLocation.getLatitude()).setScale(6, RoundingMode.DOWN).toPlainString();

								sendableLocation =
									"geo:" + latitudeString + "," + longitudeString +
											"#";

								// a friend without a number is skipped
								if (getContactNumber(wholeListEntry.get(ii).name).length() == 0) {
									continue;
								}
								final SmsManager sms =
									SmsManager.getDefault();
								sms.sendTextMessage(
										getContactNumber(wholeListEntry.get(ii).name), null, updateMsg
												+ sendableLocation, null,
										null);

								Toast.makeText(getBaseContext(), "Location Update Sent", Toast.LENGTH_SHORT)
										.show();
							}
							dialog.cancel();
						}
					});

			builder.setNegativeButton("Revoke Location",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							// Same per-friend loop as above, but the text is "From: " + appName +
							// "," + revokeMsg and no position is needed.
							for (int ii = 0; ii < wholeListEntry.size(); ii++) {
								if (getContactNumber(wholeListEntry.get(ii).name).length() == 0) {
									continue;
								}
								final SmsManager sms =
									SmsManager.getDefault();
								sms.sendTextMessage(
										getContactNumber(wholeListEntry.get(ii).name), null, "From: " + appName + "," + revokeMsg, null,
										null);

								Toast.makeText(getBaseContext(), "Location Revoke Command Sent", Toast.LENGTH_SHORT)
										.show();
							}
							dialog.cancel();
						}
					});

			dialog = builder.create();

			break;
		// The StreetView button here reads the int fields latitude and longitude, not the
		// per-entry coordinates.
		case PICTURE_CENTER:
			builder = new AlertDialog.Builder(this);

			builder.setMessage("Picture Center")
					.setCancelable(true);
			builder.setPositiveButton("StreetView",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("google.streetview:cbll=" + latitude +
											"," + longitude + "&cbp=1,270,,1,-5.27&mz=21")));
							Toast.makeText(getBaseContext(), "if streetview exists, it will show up, otherwise black screen",
									Toast.LENGTH_LONG)
									.show();
							dialog.cancel();
						}
					});
			// Send Picture and View Picture only close the dialog.
			builder.setNeutralButton("Send Picture",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});
			builder.setNegativeButton("View Picture",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();

			break;
		default:
			builder.create();
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * Per-row record pairing a friend's name and location values with a reference to the shared
	 * line list.
	 */
	private class ItemLocation {

		double Latitude;
		double Longitude;
		ArrayList<String> ListItems = null;
		String name;
		double Altitude;
		float Speed;
		float Bearing;

		public ItemLocation(final ArrayList<String> ListItems, final double Latitude,
				final double Longitude, final String name, final double Altitude, final float Speed, final float Bearing) {
			this.Latitude = Latitude;
			this.Longitude = Longitude;
			this.ListItems = ListItems;
			this.name = name;
			this.Altitude = Altitude;
			this.Speed = Speed;
			this.Bearing = Bearing;
		}
	}

	private String getContactNumber(final String name) {
		/* Look up the phone number of the contact with the given name; */
		/* the last match wins */
		final ContentResolver cr = getBaseContext().getContentResolver();
		final Cursor cur;

		final Uri uri =
			Uri.withAppendedPath(
					ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
					Uri.encode(name));

		final String[] projection =
			{ ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER };

		cur =
			cr.query(uri, projection, null, null, null);
		// Stays "" when the cursor is null or empty; the SMS loops skip a friend on that value.
		String contactNumber = "";
		if (cur != null) {
			while (cur.moveToNext()) {
				contactNumber =
					cur.getString(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
			}
			cur.close();
			return contactNumber;
		} else {
			return contactNumber;
		}

	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent msg) {

		// Back finishes this activity, which unregisters the receiver, and opens StartPage; false
		// is returned for every key, so none is reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AllowedFriends.this.finish();
			System.gc();
			startActivity(new Intent(this, StartPage.class));
		}
		return false;
	}
}// class
