/*
 * Started service that checks the last SMS captured in SmsReceiver's static fields, reacts to it,
 * and then stops itself. It sends the busy-mode auto-reply when SettingsPage.busyModeEnabled and
 * SmsReceiver.msgReceived are both set. It posts a notification for a location request (body
 * starting with the app's request prefix), a received location (body starting with "geo:") or a
 * location update (body starting with the update text). Each notification opens an activity with
 * the sender and body as extras. All input comes from static fields of SmsReceiver and
 * SettingsPage, read as they stand when the service starts.
 */
package com.fp.simpleff;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.SmsManager;

public class SmsHandler extends Service {

	SmsManager sms;
	public static String busyMsg= "";
	String requestMessage ="", appName = "", updateMessage = "";
	/**
	 * Length of the "From: <app name>,<request text>" prefix; the text after that many characters
	 * is passed to IncomingRequest as reqNumber.
	 */
	byte lenght;

	public void onStart (Intent intent, int startId) {
		super.onStart(intent, startId);
		requestMessage = getResources().getString(R.string.location_request);
		appName = getResources().getString(R.string.app_name);
		sms = SmsManager.getDefault(); // activating a send sms manager
		busyMsg = SmsReceiver.busyMsg;
		updateMessage = getString(R.string.update_msg);
		lenght = (byte) (("From: "+appName + "," + requestMessage).length());

		// This next statement is for busy mode. If busy mode is enabled, it will send automatic
		// reply when a message is received. 
		if (SettingsPage.busyModeEnabled && SmsReceiver.msgReceived) {
			if (SmsReceiver.msgReceived && SettingsPage.busyModeEnabled) {
				// sending busy mode responses
				sms.sendTextMessage(SmsReceiver.from, null, busyMsg, null, null);
				// Clearing msgReceived stops the same message from being answered again on a later
				// start, and lastFrom records who was just answered.
				SmsReceiver.msgReceived = false;
				SmsReceiver.lastFrom = SmsReceiver.from;
			}
			SmsReceiver.msgReceived = false;
		}
		// checking whether the message is a location request.
		if ( SmsReceiver.body.length() >= lenght) {
			// if receives the following code, generate a notification by calling
			// createRequestNotification() method.
			if (SmsReceiver.body.substring(0, lenght).compareTo("From: " + appName + "," + requestMessage) == 0) {
				createRequestNotification();
				SmsReceiver.msgReceived = false;				
			}
		}

		if (SmsReceiver.body.length() > 4) {
			if (SmsReceiver.body.substring(0, 4).compareTo("geo:") == 0) {
				SmsReceiver.msgReceived = false;
				createReceivedNotification();
			}
		}
		
		// The body must be at least four characters longer than the update text before the prefix
		// is compared.
		if (SmsReceiver.body.length() >= updateMessage.length()+4) {
			if (SmsReceiver.body.substring(0, updateMessage.length()).compareTo(updateMessage) == 0) {
				SmsReceiver.msgReceived = false;
				createUpdateNotification();
			}
		}
		// The service handles exactly one message per start and exits; SmsReceiver must start it
		// again for the next one.
		stopSelf();
	}

	public void createRequestNotification() {
		String ns = Context.NOTIFICATION_SERVICE;
		// Request notifications use id 0 and the received and update ones use id 1, so a new
		// request replaces only an older request, while a location update replaces a pending
		// received-location notice and vice versa.
		int notificationId = 0;
		NotificationManager notificationmanager = (NotificationManager) getSystemService(ns);
		Notification notificationI = new Notification(R.drawable.sfficon, "Friend Finder - Notification", System.currentTimeMillis());
		notificationI.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent intent = new Intent(SmsHandler.this, IncomingRequest.class);

		intent.putExtra("number", SmsReceiver.from);
		intent.putExtra("reqNumber", SmsReceiver.body.substring(lenght));
		// With FLAG_UPDATE_CURRENT and request code 0, an existing pending intent keeps its
		// identity but gets the latest sender and request extras.
		PendingIntent pendingI = PendingIntent.getActivity(SmsHandler.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		String text = "You have a new friend location request";
		String title = "Location Request";

		notificationI.setLatestEventInfo(SmsHandler.this, title, text, pendingI);
		notificationI.number +=1;
		notificationmanager.notify(notificationId, notificationI);
	}


	public void createReceivedNotification() {
		String ns = Context.NOTIFICATION_SERVICE;
		int notificationId = 1;
		NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
		Notification notificationI = new Notification(R.drawable.sfficon, "Friend Finder Location Received", System.currentTimeMillis());
		notificationI.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent intentI = new Intent(getBaseContext(), ParseReceivedLocation.class);
		intentI.putExtra("number", SmsReceiver.from);
		intentI.putExtra("location", SmsReceiver.body);
		intentI.putExtra("done", false);

		// Request code 1 is shared with createUpdateNotification for the same target activity, so
		// whichever runs last supplies the extras both notifications open with.
		PendingIntent pendingI = PendingIntent.getActivity(SmsHandler.this, notificationId, intentI, PendingIntent.FLAG_UPDATE_CURRENT);

		String text = "Somebody sent you a new location"; 
		String title = "Location Received";

		notificationI.setLatestEventInfo(SmsHandler.this, title, text, pendingI);
		notificationI.number +=1;
		notificationManager.notify(notificationId, notificationI);
	}
	
	public void createUpdateNotification() {
		String ns = Context.NOTIFICATION_SERVICE;
		int notificationId = 1;
		NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
		Notification notificationI = new Notification(R.drawable.sfficon, "Friend Finder Location Update Received", System.currentTimeMillis());
		notificationI.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent intentI = new Intent(getBaseContext(), ParseReceivedLocation.class);
		intentI.putExtra("number", SmsReceiver.from);
		intentI.putExtra("location", SmsReceiver.body);
		intentI.putExtra("done", false);

		PendingIntent pendingI = PendingIntent.getActivity(SmsHandler.this, notificationId, intentI, PendingIntent.FLAG_UPDATE_CURRENT);

		String text = "Somebody sent you an updated location"; 
		String title = "Location Update Received";

		notificationI.setLatestEventInfo(SmsHandler.this, title, text, pendingI);
		notificationI.number +=1;
		notificationManager.notify(notificationId, notificationI);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}
