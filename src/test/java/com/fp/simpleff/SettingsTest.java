/*
 * Checks the settings storage and screens under Robolectric: DataHelper's settings, button-toggle
 * and blacklist rows, then SettingsPage's picker buttons and the location-request screen. The
 * screen tests click buttons, answer the contact picker through pick, and read the last SMS or
 * toast.
 */
package com.fp.simpleff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		Phone.setUp();
	}

	@Test
	public void settingsAndTogglesKeepASingleRow() {
		DataHelper dh = new DataHelper(Phone.app);
		assertEquals(0, dh.selectAllSettings().size());
		assertEquals(0, dh.selectAllButtonSettings().size());
		// Each table gets two inserts, yet the asserts below expect only the second, so an insert
		// replaces the single row instead of adding another.
		dh.insertSettingsBind("", "");
		dh.insertSettingsBind("Driving", "false");
		dh.insertButtonSettingsBind("true", "false", "false");
		dh.insertButtonSettingsBind("false", "true", "false");
		assertEquals(Arrays.asList("Driving", "false"), dh.selectAllSettings());
		assertEquals(Arrays.asList("false", "true", "false"), dh.selectAllButtonSettings());
	}

	@Test
	public void blacklistedNumbersAreRemovedByNumber() {
		DataHelper dh = new DataHelper(Phone.app);
		dh.insertBlacklistBind("+15550123");
		dh.insertBlacklistBind("+15550142");
		dh.insertBlacklistBind("+15550177");
		// The argument is the stored number, not a row id; only that entry goes, and the rest keep
		// their insertion order.
		dh.deleteBlacklistById("+15550142");
		List<String> blacklist = dh.selectAllBlacklist();
		assertEquals(Arrays.asList("+15550123", "+15550177"), blacklist);
		// Changing the returned list must not reach the database: a fresh select still gives two
		// entries.
		blacklist.add("a name");
		assertEquals(2, dh.selectAllBlacklist().size());
	}

	/**
	 * Clicks a picker button, takes the intent the screen started for a result, and answers it
	 * with RESULT_OK and the contact's URI, as the system picker would; if the click started
	 * nothing, the lookup gives null and this throws.
	 */
	static void pick(SettingsPage settings, int button, long contact) {
		settings.findViewById(button).performClick();
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().setData(Phone.contactUri(contact)));
	}

	@Test
	public void pickedContactsAreBlacklistedShownByNameRemovedAndSentARevoke() {
		long bob = Phone.addContact("Bob", "+15550123", null);
		SettingsPage settings = Phone.start(SettingsPage.class, null);
		pick(settings, R.id.add_blacklist_button, bob);
		assertEquals(Arrays.asList("+15550123"), new DataHelper(Phone.app).selectAllBlacklist());
		// A newly started screen shows the stored number followed by the name the contacts
		// provider holds for it.
		settings = Phone.start(SettingsPage.class, null);
		assertEquals("PEOPLE ON BLACKLIST :\n+15550123  Bob\n",
				((TextView) settings.findViewById(R.id.blacklist_add)).getText().toString());

		pick(settings, R.id.remove_blacklist_button, bob);
		assertEquals(0, new DataHelper(Phone.app).selectAllBlacklist().size());

		pick(settings, R.id.revoke_button, bob);
		assertEquals("+15550123", Phone.lastSms().getDestinationAddress());
		assertEquals("From: SimpleFF,location revoked", Phone.lastSms().getText());
	}

	@Test
	public void aLocationRequestNeedsANumber() {
		FriendLocationRequest screen = Phone.start(FriendLocationRequest.class, null);
		screen.findViewById(R.id.sendsms_button).performClick();
		// Confirming with no number entered gives a toast and sends no SMS.
		Phone.press(Phone.dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Please enter a phone number", ShadowToast.getTextOfLatestToast());
		assertNull(Phone.lastSms());
	}
}
