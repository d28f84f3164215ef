/*
 * Feeds incoming SMS through Phone.receiveSms and checks how the app reacts by counting posted
 * notifications and reading the last sent SMS. One test covers blacklist matching in normal and
 * busy mode, and the other covers the busy-mode auto reply.
 */
package com.fp.simpleff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

	@Before
	public void setUp() {
		Phone.setUp();
	}

	/**
	 * Counts the notifications currently posted, read through Robolectric's shadow of the
	 * NotificationManager.
	 */
	static int notifications() {
		return shadowOf((NotificationManager) Phone.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.size();
	}

	@Test
	public void aBlacklistedNumberIsMatchedWithAndWithoutItsCountryPrefix() throws Exception {
		DataHelper dh = new DataHelper(Phone.app);
		// This number is stored without a country code and with a dash, yet +15550199 must still
		// match it. None of the three app message kinds from a blacklisted sender may post
		// anything.
		dh.insertBlacklistBind("555-0199");
		dh.insertBlacklistBind("+15550177");
		Phone.receiveSms("+15550199", "From: SimpleFF,location request to:+15550100");
		Phone.receiveSms("+15550177", "SimpleFFgeo:51.507351,-0.127758#");
		Phone.receiveSms("+15550199", "Location update:geo:51.507000,-0.127000#");
		assertEquals(0, notifications());
		// busyModeEnabled is a static field set directly; the same three messages must stay silent
		// in busy mode too.
		SettingsPage.busyModeEnabled = true;
		Phone.receiveSms("+15550199", "From: SimpleFF,location request to:+15550100");
		Phone.receiveSms("+15550177", "SimpleFFgeo:51.507351,-0.127758#");
		Phone.receiveSms("+15550199", "Location update:geo:51.507000,-0.127000#");
		assertEquals(0, notifications());

		// A number not on the blacklist gets the request notification, which shows that the zeros
		// above come from blacklisting.
		Phone.receiveSms("+15550123", "From: SimpleFF,location request to:+15550100");
		assertEquals(1, notifications());
	}

	@Test
	public void busyModeRepliesOnceToOtherMessagesAndNotToTheAppsOwn() throws Exception {
		DataHelper dh = new DataHelper(Phone.app);
		dh.insertSettingsBind(Phone.app.getString(R.string.busy_msg), "false");
		SettingsPage.busyModeEnabled = true;
		Phone.receiveSms("+15550123", "Are you coming?");
		assertEquals("+15550123", Phone.lastSms().getDestinationAddress());
		assertEquals("Im busy right now, I'l text you back later", Phone.lastSms().getText());

		// Clearing the last sent message lets the null check below prove that neither following
		// message got a reply: not the second one from the same sender, and not the app's own
		// request.
		shadowOf(android.telephony.SmsManager.getDefault()).clearLastSentTextMessageParams();
		Phone.receiveSms("+15550123", "Hello?");
		Phone.receiveSms("+15550142", "From: SimpleFF,location request to:+15550100");
		assertNull(Phone.lastSms());
		assertTrue(Phone.notificationIntent(0).getComponent().getClassName().endsWith("IncomingRequest"));
	}
}
