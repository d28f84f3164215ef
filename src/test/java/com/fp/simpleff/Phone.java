/*
 * Sets up the phone for a test and acts it out. setUp installs a contacts provider, an own number
 * and a GPS position and resets the app's static state, so it must run first in each test.
 * Contacts are written as data rows and read back by note. An SMS is encoded into a PDU, broadcast
 * to the app and handed to its handler service, and moveTo sends new fixes. start, next, press and
 * tapNotification run activities and dialogs, then idle the main looper so that posted work has
 * happened before the test checks.
 */
package com.fp.simpleff;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.GsmAlphabet;
import com.android.providers.contacts.ContactsProvider;

import java.io.ByteArrayOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The host's part that a phone plays for the tests: its contacts, own number and last known
 * position, delivering an SMS and tapping a notification.
 */
class Phone {

	static final String OWN_NUMBER = "+15550100";
	/**
	 * This is the GPS last known position, which the app rounds to 51.500729,-0.124625 in the
	 * messages it sends.
	 */
	static final double LATITUDE = 51.5007292;
	static final double LONGITUDE = -0.1246254;

	static Application app;

	static void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Registers the contacts provider under the contacts authority, so the app's queries and
		// the helpers below share one store.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(OWN_NUMBER);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(LATITUDE);
		here.setLongitude(LONGITUDE);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// the app's static state lives as long as its process
		SettingsPage.busyModeEnabled = false;
		SettingsPage.texturedModeEnabled = false;
		SettingsPage.globalFindModeEnabled = false;
		SmsReceiver.lastFrom = "";
		SmsReceiver.body = "";
		// Clearing the last sent SMS makes lastSms() return null until the app sends one.
		shadowOf(android.telephony.SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	/** Adds a contact with a name and, unless null, a phone number and a note; returns its id. */
	static long addContact(String name, String number, String note) {
		ContentResolver cr = app.getContentResolver();
		// The id returned is the raw contact's; the tests also pass it to contactUri and note.
		long id = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		addData(id, StructuredName.CONTENT_ITEM_TYPE, name);
		if (number != null) {
			addData(id, android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number);
		}
		if (note != null) {
			addData(id, Note.CONTENT_ITEM_TYPE, note);
		}
		return id;
	}

	private static void addData(long rawContactId, String mimetype, String value) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
		values.put(ContactsContract.Data.MIMETYPE, mimetype);
		// DATA1 is the column that holds the display name, the phone number and the note text for
		// these three kinds.
		values.put(ContactsContract.Data.DATA1, value);
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}

	static Uri contactUri(long id) {
		return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
	}

	static String note(long contactId) {
		Cursor c = app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
				"contact_id = ? AND mimetype = ?", new String[] { "" + contactId, Note.CONTENT_ITEM_TYPE }, null);
		// This is null when the contact has no note row.
		String note = c.moveToFirst() ? c.getString(c.getColumnIndex(Note.NOTE)) : null;
		c.close();
		return note;
	}

	/** Delivers an SMS as the phone does: an ordered broadcast, then the services it started. */
	static void receiveSms(String from, String body) throws Exception {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu(from, body) });
		// The broadcast is ordered, as the phone sends SMS_RECEIVED, and idling the looper
		// delivers it before the started services are drained.
		app.sendOrderedBroadcast(sms, null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		// Drains every service the broadcast started but runs only SmsHandler, creating it and
		// calling onStartCommand once with start id 1.
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			if (service.getComponent().getClassName().equals(SmsHandler.class.getName())) {
				Robolectric.buildService(SmsHandler.class, service).create().startCommand(0, 1);
			}
		}
	}

	// a GSM SMS-DELIVER PDU in the default 7-bit alphabet
	private static byte[] pdu(String from, String body) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// from may hold only digits after an optional leading plus.
		String digits = from.replace("+", "");
		out.write(0); // no service centre address
		out.write(0x04); // SMS-DELIVER
		// The address length counts digits, not octets.
		out.write(digits.length());
		// 0x91 marks an international number and 0x81 one of unknown type.
		out.write(from.startsWith("+") ? 0x91 : 0x81);
		for (int i = 0; i < digits.length(); i += 2) {
			// Digits go two per octet, low nibble first, so 15550123 gives 0x51 0x55 0x10 0x32; an
			// odd count puts 0xF in the last high nibble.
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			out.write(high << 4 | (digits.charAt(i) - '0'));
		}
		out.write(0); // protocol identifier
		out.write(0); // 7-bit default alphabet
		out.write(new byte[] { 0x62, 0x21, 0x51, 0, 0, 0, 0 }); // 2026-12-15 00:00:00
		// The packed body begins with its septet count, which serves as the user data length.
		out.write(GsmAlphabet.stringToGsm7BitPacked(body));
		return out.toByteArray();
	}

	/** A new fix from each provider: the phone's last known position moves there. */
	static void moveTo(double latitude, double longitude) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getAllProviders()) {
			Location here = new Location(provider);
			here.setLatitude(latitude);
			here.setLongitude(longitude);
			// simulateLocation sets the provider's last known position and tells its listeners,
			// and the idle afterwards lets their handlers run.
			shadowOf(lm).simulateLocation(here);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ShadowSmsManager.TextSmsParams lastSms() {
		return shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses a button of the dialog, as the user does. */
	static void press(AlertDialog dialog, int button) {
		// Posted work, such as a dialog's dismissal or an activity start, runs during the idle,
		// before the test looks.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intent of the notification with this id. */
	static Intent notificationIntent(int id) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the intent saved in the notification's PendingIntent; an id with no notification
		// throws.
		return shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent();
	}

	/** Taps the notification with this id and starts the activity that it opens. */
	static <T extends Activity> T tapNotification(int id, Class<T> activity) {
		return start(activity, notificationIntent(id));
	}

	static <T extends Activity> T start(Class<T> activity, Intent intent) {
		// setup() takes the activity through create, start and resume and makes it visible.
		T started = Robolectric.buildActivity(activity, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return started;
	}

	/** The next activity that the app started, started as the phone would. */
	static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails unless an activity was started and is of the expected class, then starts it with
		// that same intent.
		org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
		return start(expected, intent);
	}
}
