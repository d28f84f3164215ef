/*
 * Each test feeds IncomingRequest or ParseReceivedLocation an intent with the sender in "number".
 * A request also carries the requested number in "reqNumber", and a location carries the tag in
 * "location". Results are read from the dialog shown, the toast, the SMS sent, the activity
 * started next and the contact's note in the provider that Phone installs.
 */
package com.fp.simpleff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * IncomingRequest and ParseReceivedLocation find the sender in the contacts, also when the contact
 * is stored without the area code of the user's own number, and refuse an unknown sender unless
 * global find is on.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactMatchTest {

	@Before
	public void setUp() {
		Phone.setUp();
	}

	static Intent request(String from) {
		return new Intent().putExtra("number", from).putExtra("reqNumber", "+15550100");
	}

	static Intent location(String from) {
		return new Intent().putExtra("number", from).putExtra("location", "geo:51.507351,-0.127758#");
	}

	@Test
	public void aContactStoredWithoutTheAreaCodeIsFound() {
		// the own number is 15550100: "15" is the area code that 550123 lacks
		Phone.addContact("Bob", "550123", null);
		// This stored number lacks both the plus and the area code, yet a sender of +15550142 must
		// still match it.
		long alice = Phone.addContact("Alice", "550142", null);
		Phone.start(IncomingRequest.class, request("+15550123"));
		assertEquals("Bob wants to know your location", shadowOf(Phone.dialog()).getMessage());

		// A matched sender has the received tag written into its note, and the screen then opens
		// AllowedFriends.
		Phone.next(Phone.start(ParseReceivedLocation.class, location("+15550142")), AllowedFriends.class);
		assertEquals("geo:51.507351,-0.127758#", Phone.note(alice));
	}

	@Test
	public void anUnknownSenderIsRefusedUnlessGlobalFindIsOn() {
		Phone.start(IncomingRequest.class, request("+15550188"));
		// An unknown sender gets only a refusal toast and no dialog, and the location screen
		// likewise shows nothing.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("Request from UNKNOWN sender DENIED!", ShadowToast.getTextOfLatestToast());
		Phone.start(ParseReceivedLocation.class, location("+15550188"));
		assertNull(ShadowDialog.getLatestDialog());

		// Writing the stored row with findOption "true" turns global find on for the screens
		// started afterwards.
		new DataHelper(Phone.app).insertButtonSettingsBind("false", "false", "true");
		Phone.start(IncomingRequest.class, request("+15550188"));
		// With global find on, the dialog shows UNKNOWN and the reqNumber extra in place of a
		// contact name.
		assertEquals("UNKNOWN  +15550100 wants to know your location", shadowOf(Phone.dialog()).getMessage());
		Phone.press(Phone.dialog(), AlertDialog.BUTTON_NEGATIVE);
		// Declining sends nothing.
		assertNull(Phone.lastSms());
	}

	@Test
	public void withGlobalFindAnUnknownSendersLocationIsKeptOnceTheNumberIsAdded() {
		new DataHelper(Phone.app).insertButtonSettingsBind("false", "false", "true");
		ActivityController<ParseReceivedLocation> screen = Robolectric
				.buildActivity(ParseReceivedLocation.class, location("+15550188")).setup();
		assertEquals("+15550188 is not in your contacts, Add it?", shadowOf(Phone.dialog()).getMessage());
		Phone.press(Phone.dialog(), AlertDialog.BUTTON_POSITIVE);
		Intent add = shadowOf(screen.get()).getNextStartedActivity();
		// Accepting hands the number to the contacts app through SHOW_OR_CREATE_CONTACT, with the
		// location in the notes extra.
		assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, add.getAction());

		// the contacts app adds the number, then the user comes back
		long added = Phone.addContact("+15550188", add.getData().getSchemeSpecificPart(),
				add.getStringExtra(ContactsContract.Intents.Insert.NOTES));
		screen.pause().stop().restart();
		// On restart the screen starts itself again. The new instance finds the contact, saves the
		// note and opens AllowedFriends without asking anything more.
		ParseReceivedLocation again = Phone.next(screen.get(), ParseReceivedLocation.class);
		Phone.next(again, AllowedFriends.class);
		assertNull(shadowOf(again).getNextStartedActivity());
		assertEquals("geo:51.507351,-0.127758#", Phone.note(added));
	}

	@Test
	public void withoutTheOwnNumberContactsAreStillFoundByTheirWholeNumber() throws Exception {
		// With no own number there is no area code to add, so only contacts stored with the full
		// number can match.
		shadowOf((TelephonyManager) Phone.app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(null);
		Phone.addContact("Bob", "+15550123", null);
		long alice = Phone.addContact("Alice", "+15550142", null);
		Phone.start(IncomingRequest.class, request("+15550123"));
		assertEquals("Bob wants to know your location", shadowOf(Phone.dialog()).getMessage());

		Phone.next(Phone.start(ParseReceivedLocation.class, location("+15550142")), AllowedFriends.class);
		assertEquals("geo:51.507351,-0.127758#", Phone.note(alice));
		Phone.receiveSms("+15550142", "From: SimpleFF,location revoked");
		// A revoke from the contact sets its note to a single space.
		assertEquals(" ", Phone.note(alice));
	}
}
