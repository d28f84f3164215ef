/*
 * Walks through each job of the app as a user would on the phone that Phone sets up. The jobs are
 * StartPage's grid tiles, a location request to a picked contact, the sorting of received SMS into
 * notifications, answering a request, storing a received location, the friends list, the map, the
 * settings and busy mode. launch() starts StartPage from the package's launch intent. tile()
 * clicks one grid cell's image and starts the activity that click asked for, so each test reaches
 * its screen by the same path. Results are read from dialogs, sent SMS, notification intents,
 * contact notes and views.
 */
package com.fp.simpleff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ToggleButton;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * One test for each job of the app, started as a user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	@Before
	public void setUp() {
		Phone.setUp();
	}

	static StartPage launch() {
		// This is the launch intent the package manager gives for the app, the same one the home
		// screen sends.
		Intent launch = Phone.app.getPackageManager().getLaunchIntentForPackage(Phone.app.getPackageName());
		return Phone.start(StartPage.class, launch);
	}

	static Activity tile(int position, Class<? extends Activity> screen) {
		StartPage start = launch();
		GridView grid = start.findViewById(R.id.myStartPageGrid);
		// Clicking the image inside the cell is what starts the screen; Phone.next checks its
		// class and starts it.
		grid.getChildAt(position).findViewById(R.id.grid_Item_Image).performClick();
		return Phone.next(start, screen);
	}

	@Test
	public void startPageShowsTheFirstRunDialogsOnceAndOpensEachTile() {
		StartPage start = launch();
		// A first launch shows seven dialogs. After the reset, a second launch shows none, so the
		// first run is remembered across launches.
		assertEquals(7, ShadowDialog.getShownDialogs().size());
		GridView grid = start.findViewById(R.id.myStartPageGrid);
		Class<?>[] screens = { FriendLocationRequest.class, FriendFinderMap.class, AllowedFriends.class,
				SettingsPage.class };
		// Tiles 0 to 3 open the request, map, friends list and settings screens, in that order.
		for (int i = 0; i < screens.length; i++) {
			grid.getChildAt(i).findViewById(R.id.grid_Item_Image).performClick();
			assertEquals(screens[i].getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		}
		// the grid hands a cell back for another position
		grid.getAdapter().getView(1, grid.getChildAt(0), grid).findViewById(R.id.grid_Item_Image).performClick();
		// A cell made for position 0 and reused for position 1 must open the map, so the click
		// follows the position, not the view.
		assertEquals(FriendFinderMap.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		ShadowDialog.reset();
		launch();
		assertEquals(0, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aLocationRequestGoesToThePickedContact() {
		long bob = Phone.addContact("Bob", "+15550123", null);
		FriendLocationRequest screen = (FriendLocationRequest) tile(0, FriendLocationRequest.class);
		screen.findViewById(R.id.selectcontact).performClick();
		// This answers the contact picker with the contact's URI, which the screen turns into that
		// contact's number.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Phone.contactUri(bob)));
		assertEquals("+15550123", ((EditText) screen.findViewById(R.id.txtPhoneNumber)).getText().toString());

		screen.findViewById(R.id.sendsms_button).performClick();
		// Sending first asks for confirmation, and only the positive button sends.
		assertEquals("ARE YOU SURE?", shadowOf(Phone.dialog()).getMessage());
		Phone.press(Phone.dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("+15550123", Phone.lastSms().getDestinationAddress());
		// The request names the destination number after "to:", and the screen then opens
		// StartPage.
		assertEquals("From: SimpleFF,location request to:+15550123", Phone.lastSms().getText());
		Phone.next(screen, StartPage.class);
	}

	@Test
	public void eachOfTheAppsMessagesIsSortedToItsJob() throws Exception {
		long alice = Phone.addContact("Alice", "+15550142", "geo:48.858370,2.294481#");
		Phone.receiveSms("+15550123", "From: SimpleFF,location request to:+15550100");
		// A request raises notification 0, which opens IncomingRequest. The sender is in "number"
		// and the number after "to:" is in "reqNumber".
		Intent request = Phone.notificationIntent(0);
		assertEquals(IncomingRequest.class.getName(), request.getComponent().getClassName());
		assertEquals("+15550123", request.getStringExtra("number"));
		assertEquals("+15550100", request.getStringExtra("reqNumber"));

		Phone.receiveSms("+15550142", "SimpleFFgeo:51.507351,-0.127758#");
		// A location raises notification 1, whose "location" extra has the SimpleFF prefix
		// removed.
		Intent location = Phone.notificationIntent(1);
		assertEquals(ParseReceivedLocation.class.getName(), location.getComponent().getClassName());
		assertEquals("geo:51.507351,-0.127758#", location.getStringExtra("location"));

		Phone.receiveSms("+15550142", "Location update:geo:51.507000,-0.127000#");
		// An update reuses id 1, but its "location" extra keeps the whole text, prefix included.
		assertEquals("Location update:geo:51.507000,-0.127000#", Phone.notificationIntent(1).getStringExtra("location"));

		Phone.receiveSms("+15550142", "From: SimpleFF,location revoked");
		// A revoke needs no tap: the sender's note becomes a single space at once.
		assertEquals(" ", Phone.note(alice));
	}

	@Test
	public void aRequestFromAContactIsAnsweredWithTheLocation() throws Exception {
		Phone.addContact("Bob", "+15550123", null);
		Phone.receiveSms("+15550123", "From: SimpleFF,location request to:+15550100");
		Phone.tapNotification(0, IncomingRequest.class);
		assertEquals("Bob wants to know your location", shadowOf(Phone.dialog()).getMessage());
		Phone.press(Phone.dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("+15550123", Phone.lastSms().getDestinationAddress());
		// The reply is the SimpleFF prefix followed by the phone's GPS position rounded to six
		// decimals.
		assertEquals("SimpleFFgeo:51.500729,-0.124625#", Phone.lastSms().getText());

		Phone.moveTo(48.85837, 2.294481);
		Phone.tapNotification(0, IncomingRequest.class);
		Phone.press(Phone.dialog(), AlertDialog.BUTTON_POSITIVE);
		// A later request is answered with the newer fix.
		assertEquals("SimpleFFgeo:48.858370,2.294481#", Phone.lastSms().getText());

		// no provider has a position yet
		LocationManager lm = (LocationManager) Phone.app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : lm.getAllProviders()) {
			shadowOf(lm).setLastKnownLocation(provider, null);
		}
		ShadowDialog.reset();
		// With no position from any provider the screen finishes without a dialog, so nothing can
		// be sent.
		assertTrue(Phone.tapNotification(0, IncomingRequest.class).isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aLocationFromAContactLandsInItsNote() throws Exception {
		long alice = Phone.addContact("Alice", "+15550142", null);
		Phone.receiveSms("+15550142", "SimpleFFgeo:51.507351,-0.127758#");
		ParseReceivedLocation screen = Phone.tapNotification(1, ParseReceivedLocation.class);
		// Opening the notification alone stores the tag in the sender's note.
		assertEquals("geo:51.507351,-0.127758#", Phone.note(alice));
		Phone.next(screen, AllowedFriends.class);
	}

	@Test
	public void theFriendsListShowsTheDistanceAndDeleteClearsTheNote() {
		long alice = Phone.addContact("Alice", "+15550142", "geo:51.507351,-0.127758#");
		Phone.addContact("Bob", "+15550123", "geo:48.858370,2.294481#");
		Phone.addContact("Carol", "+15550177", "no position");
		StartPage start = launch();
		((GridView) start.findViewById(R.id.myStartPageGrid)).getChildAt(2).findViewById(R.id.grid_Item_Image)
				.performClick();
		ActivityController<AllowedFriends> list = Robolectric
				.buildActivity(AllowedFriends.class, shadowOf(start).getNextStartedActivity()).setup();
		// The contact whose note has no tag is left out, so two of the three are listed.
		assertEquals(2, list.get().getListAdapter().getCount());
		assertEquals("Alice: 0.477 miles", list.get().getListAdapter().getItem(0));

		shadowOf(list.get().getListView()).performItemClick(0);
		Phone.press(Phone.dialog(), AlertDialog.BUTTON_NEGATIVE);
		// The negative button clears the note to a single space and restarts the list, now one
		// entry shorter.
		assertEquals(" ", Phone.note(alice));
		AllowedFriends fresh = Phone.next(list.get(), AllowedFriends.class);
		assertEquals(1, fresh.getListAdapter().getCount());
		// the old screen goes only after the new one is up; the new one still follows the fixes
		list.pause().stop().destroy();
		Phone.moveTo(48.85837, 2.294481);
		// After moving onto the remaining friend's position, the distance reads zero miles.
		assertEquals("Bob: 0.000 miles", fresh.getListAdapter().getItem(0));
	}

	@Test
	public void theMapMarksFriendsAndUserAndFollowsItsMenu() {
		Phone.addContact("Alice", "+15550142", "geo:51.507351,-0.127758#");
		Phone.addContact("Bob", "+15550123", "geo:48.858370,2.294481#");
		SettingsPage settings = (SettingsPage) tile(3, SettingsPage.class);
		// The texture toggle sets the static flag that the map reads when it is built.
		settings.findViewById(R.id.mapTexButton).performClick();
		FriendFinderMap map = (FriendFinderMap) tile(1, FriendFinderMap.class);

		assertTrue(map.myMapView.isSatellite());
		ItemizedOverlay<?> friends = (ItemizedOverlay<?>) map.myMapView.getOverlays().get(0);
		assertEquals(2, friends.size());
		// Friends' points land slightly off the written values, such as 51507350 for 51.507351,
		// while the user's own point is exact.
		assertMarker(friends.getItem(0), "Alice", 51507350, -127758);
		assertMarker(friends.getItem(1), "Bob", 48858368, 2294481);
		ItemizedOverlay<?> me = (ItemizedOverlay<?>) map.myMapView.getOverlays().get(1);
		assertMarker(me.getItem(0), "Me", 51500729, -124625);
		assertEquals(51500729, map.myMapView.getMapCenter().getLatitudeE6());

		int zoom = map.myMapView.getZoomLevel();
		shadowOf(map).clickMenuItem(0);
		// Menu items 0 and 1 move the zoom level one step in and out; items 2 and 3 open the
		// friends list and StartPage.
		assertEquals(zoom + 1, map.myMapView.getZoomLevel());
		shadowOf(map).clickMenuItem(1);
		assertEquals(zoom, map.myMapView.getZoomLevel());
		shadowOf(map).clickMenuItem(2);
		Phone.next(map, AllowedFriends.class);
		shadowOf(map).clickMenuItem(3);
		Phone.next(map, StartPage.class);
	}

	static void assertMarker(OverlayItem item, String name, int latitudeE6, int longitudeE6) {
		// The name is the marker's title, and the points are compared within 10 microdegrees.
		assertEquals(name, item.getTitle());
		// friends' positions pass through a float
		assertEquals(latitudeE6, item.getPoint().getLatitudeE6(), 10);
		assertEquals(longitudeE6, item.getPoint().getLongitudeE6(), 10);
	}

	@Test
	public void settingsAreKeptAndBackStartsBusyMode() {
		SettingsPage settings = (SettingsPage) tile(3, SettingsPage.class);
		settings.findViewById(R.id.busyModeButton).performClick();
		settings.findViewById(R.id.findOptionButton).performClick();
		((EditText) settings.findViewById(R.id.editBusyMsg)).setText("Driving, call you later");
		settings.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// A key other than Back leaves the screen open.
		assertFalse(settings.isFinishing());
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back with busy mode on starts LocationService, and the values set here carry over to a
		// fresh SettingsPage.
		assertEquals(LocationService.class.getName(),
				shadowOf(settings).getNextStartedService().getComponent().getClassName());

		SettingsPage again = (SettingsPage) tile(3, SettingsPage.class);
		// The map texture toggle was never pressed in this test, so it stays off.
		assertFalse(((ToggleButton) again.findViewById(R.id.mapTexButton)).isChecked());
		assertTrue(((ToggleButton) again.findViewById(R.id.busyModeButton)).isChecked());
		assertTrue(((ToggleButton) again.findViewById(R.id.findOptionButton)).isChecked());
		assertEquals("Driving, call you later", ((EditText) again.findViewById(R.id.editBusyMsg)).getText().toString());
	}

	@Test
	public void busyModeSetsTheRingerToVibrateAndStoppingRestoresIt() {
		AudioManager audio = (AudioManager) Phone.app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// Busy mode is stored as on, so launching reads it and starts LocationService.
		new DataHelper(Phone.app).insertButtonSettingsBind("false", "true", "false");
		StartPage start = launch();
		Intent started = shadowOf(start).getNextStartedService();
		assertEquals(LocationService.class.getName(), started.getComponent().getClassName());

		ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started).create();
		// Creating the service sets the ringer to vibrate, and destroying it brings back normal.
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		service.destroy();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}
}
