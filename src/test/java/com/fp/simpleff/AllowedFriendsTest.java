/*
 * Drives AllowedFriends on the phone that Phone sets up. The contacts' notes decide who is listed
 * and at what distance from the phone's position. A tap opens a dialog whose positive button
 * starts navigation and whose neutral button opens an info dialog; that dialog texts the friend an
 * update or a revoke. Each test adds its contacts before starting the screen, since the list is
 * read when it starts.
 */
package com.fp.simpleff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AllowedFriendsTest {

	@Before
	public void setUp() {
		Phone.setUp();
	}

	@Test
	public void onlyNotesHoldingAWellFormedGeoTagAreListed() {
		// Only the first two of these five are listed. One has its tag inside other text, while
		// the rest lack the closing #, have a latitude beyond 90 or give whole degrees.
		Phone.addContact("Alice", "+15550142", "met at the station geo:51.507351,-0.127758# on Friday");
		Phone.addContact("Bob", "+15550123", "geo:-1.2921,36.8219#");
		Phone.addContact("Carol", "+15550177", "geo:51.507351,-0.127758");
		Phone.addContact("Dave", "+15550166", "geo:1051.5,-0.1#");
		Phone.addContact("Erin", "+15550155", "geo:51,-0#");
		AllowedFriends list = Phone.start(AllowedFriends.class, null);
		assertEquals(2, list.getListAdapter().getCount());
		// Distances are in miles with three decimals, measured from Phone's fixed position
		// 51.5007292,-0.1246254.
		assertEquals("Alice: 0.477 miles", list.getListAdapter().getItem(0));
		assertEquals("Bob: 4227.382 miles", list.getListAdapter().getItem(1));
	}

	@Test
	public void aTappedFriendCanBeNavigatedToAndSentAnUpdateOrARevoke() {
		Phone.addContact("Alice", "+15550142", "geo:51.507351,-0.127758#");
		Phone.addContact("Bob", null, "geo:48.858370,2.294481#");
		AllowedFriends list = Phone.start(AllowedFriends.class, null);
		shadowOf(list.getListView()).performItemClick(0);
		Phone.press(Phone.dialog(), AlertDialog.BUTTON_POSITIVE);
		Intent navigate = shadowOf(list).getNextStartedActivity();
		// The query carries the friend's coordinates after a trip through float: 51.507351 comes
		// back as 51.50735092163086.
		assertEquals("google.navigation:q=51.50735092163086,-0.1277579963207245", navigate.getDataString());

		shadowOf(list.getListView()).performItemClick(0);
		Phone.press(Phone.dialog(), AlertDialog.BUTTON_NEUTRAL);
		AlertDialog infoCenter = Phone.dialog();
		Phone.press(infoCenter, AlertDialog.BUTTON_NEUTRAL);
		assertEquals("+15550142", Phone.lastSms().getDestinationAddress());
		// The update carries the phone's own position rounded to six decimals, not the friend's.
		assertEquals("Location update:geo:51.500729,-0.124625#", Phone.lastSms().getText());
		Phone.press(infoCenter, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("+15550142", Phone.lastSms().getDestinationAddress());
		assertEquals("From: SimpleFF,location revoked", Phone.lastSms().getText());

		// each fix rebuilds the list; Bob has no number to send to
		Phone.moveTo(48.85837, 2.294481);
		// The reset makes the count below cover only the toasts shown by the next press.
		ShadowToast.reset();
		Phone.press(infoCenter, AlertDialog.BUTTON_NEUTRAL);
		assertEquals("Location update:geo:48.858370,2.294481#", Phone.lastSms().getText());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void withoutAnOwnPositionTheDistanceIsUnknownAndNoUpdateIsSent() {
		Phone.addContact("Alice", "+15550142", "geo:51.507351,-0.127758#");
		// With GPS reporting no position and no network position set, the own position is unknown.
		shadowOf((LocationManager) Phone.app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		AllowedFriends list = Phone.start(AllowedFriends.class, null);
		assertEquals("Alice: ? miles", list.getListAdapter().getItem(0));
		shadowOf(list.getListView()).performItemClick(0);
		Phone.press(Phone.dialog(), AlertDialog.BUTTON_NEUTRAL);
		Phone.press(Phone.dialog(), AlertDialog.BUTTON_NEUTRAL);
		// The two neutral presses open the info dialog and ask for an update, yet no SMS is sent.
		assertNull(Phone.lastSms());
	}

	@Test
	public void moreThan127FriendsAreListedAndSentTheUpdate() {
		// This adds 128 friends, one more than a byte's largest value. The last, at index 127,
		// gets the number +1555 followed by 1127.
		for (int i = 0; i < 128; i++) {
			Phone.addContact("Friend " + (1000 + i), "+1555" + (1000 + i), "geo:51.507351,-0.127758#");
		}
		AllowedFriends list = Phone.start(AllowedFriends.class, null);
		assertEquals(128, list.getListAdapter().getCount());
		shadowOf(list.getListView()).performItemClick(127);
		Phone.press(Phone.dialog(), AlertDialog.BUTTON_NEUTRAL);
		Phone.press(Phone.dialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("+15551127", Phone.lastSms().getDestinationAddress());
	}

	@Test
	public void theMenuOpensTheMapAndBackTheStartPage() {
		AllowedFriends list = Phone.start(AllowedFriends.class, null);
		// Menu item 0 opens the map; Phone.next fails unless that is the next activity started.
		shadowOf(list).clickMenuItem(0);
		Phone.next(list, FriendFinderMap.class);
		list = Phone.start(AllowedFriends.class, null);
		list.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		Phone.next(list, StartPage.class);
	}
}
