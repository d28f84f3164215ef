/*
 * Receives incoming SMS broadcasts and picks out messages in this app's request, location, revoke
 * and update formats, checks their senders against the stored blacklist, and hides them from other
 * receivers by aborting the ordered broadcast. The busy-mode reply text is loaded from the SFF.db
 * settings first. While matching, the sender and text are left in static fields, and flags are set
 * that decide, at the end, whether the SmsHandler service is started. A revoke message writes a
 * single space into the note of each contact whose number matches the sender, through
 * parseToContacts and updateNotes.
 */
package com.fp.simpleff;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SmsReceiver extends BroadcastReceiver 
{	
	/**
	 * Reset to false at the start of every broadcast and set true only by the busy-mode block near
	 * the end; being static, its value outlives this receiver instance.
	 */
	public static boolean msgReceived = false;  
	/**
	 * Reply text for busy mode; it falls back to the built-in default when the stored setting is
	 * empty or equals the busy_msg resource.
	 */
	public static String busyMsg = "";
	/**
	 * With several PDUs in one broadcast, from and body end up holding the last part processed.
	 */
	public static String from = "";	
	/**
	 * Compared with from so that a sender who matches it is not marked as a new busy-mode message;
	 * this class only reads it.
	 */
	public static String lastFrom = "";
	public static String body = "";
	Context ctx;
	DataHelper dh;
	String dbBusyMsg = "";
	String resourceBusyMessage = "";
	String requestMessage = "";
	String revokeMessage = "";
	String appName = "";
	String updateMessage = "";
	boolean isRequestMessage = false;
	boolean isLocationInfoMessage = false;
	boolean isUpdateMessage = false;
	/**
	 * Stays null when the blacklist table is empty, so every blacklist loop below is skipped.
	 */
	List<String> theBlacklist = null;
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{	
		// Kept so that parseToContacts and updateNotes can reach the content resolver.
		ctx = context;
		Bundle bundle = intent.getExtras();
		// Resource strings used as the prefixes that identify this app's own message formats.
		resourceBusyMessage = context.getString(R.string.busy_msg);
		requestMessage = context.getString(R.string.location_request);
		revokeMessage = context.getString(R.string.revoke_msg);
		updateMessage = context.getString(R.string.update_msg);
		appName = context.getString(R.string.app_name);
		//reset msgReceived bool
		SmsReceiver.msgReceived = false;
		//check for database
		File database = context.getDatabasePath("SFF.db");
		// DataHelper is only opened when the database file already exists; otherwise the blacklist
		// stays null and busyMsg keeps whatever static value it already had.
		if(!database.exists()) 
		{
			Log.i("Database", "Not Found");
		}
		else
		{
			Log.i("Database", "Found");  
			dh = new DataHelper(context);
			if(dh.selectAllBlacklist().size() > 0)theBlacklist = dh.selectAllBlacklist();
			// The loop leaves dbBusyMsg at the last settings entry, and that value is only used in
			// the null check below.
			if(dh.selectAllSettings().size() > 0) for(int i = 0; i < dh.selectAllSettings().size(); i++)dbBusyMsg = dh.selectAllSettings().get(i);
			//check database for busy msg
			if(dbBusyMsg != null && dh.selectAllSettings().size() > 0)
			{
				// The first settings entry holds the user's busy text, and an empty entry selects
				// the default.
				if(dh.selectAllSettings().get(0).compareTo("") == 0) SmsReceiver.busyMsg = "Im busy right now, I'l text you back later";
				else SmsReceiver.busyMsg = dh.selectAllSettings().get(0);
				
				// A stored text equal to the busy_msg resource is also replaced by the default.
				if(busyMsg.compareTo(resourceBusyMessage) == 0) SmsReceiver.busyMsg = "Im busy right now, I'l text you back later";
			}
			else SmsReceiver.busyMsg = "Im busy right now, I'l text you back later";
		}
		
		// Without extras there are no PDUs, so nothing is matched and no message flag is set.
		if(bundle != null)
		{				
			int appNameLenght = appName.length();
			//get the message
			Object[] pdus = (Object[]) bundle.get("pdus");
			final SmsMessage[] msgs = new SmsMessage[pdus.length];
			
			for(int i = 0; i<msgs.length; i++)
			{
				msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
				from = msgs[i].getOriginatingAddress(); 
				body = msgs[i].getMessageBody();
				
				// Length of "From: " (6) + appName + "," (1) + requestMessage; for example, a
				// 5-character app name and a 10-character request text give 22.
				int lenght = appName.length() + 6 + 1 + requestMessage.length();
				//check if the intent is from us
				if(
						(body.length() >= appName.length() && body.substring(0, appName.length()).compareTo(appName) == 0)  
						||
						(body.length() >= (appNameLenght + 4) && body.substring(0, (appNameLenght + 4)).compareTo(appName + "geo:") == 0)  
						||
						(body.length() >= (appName.length() + 7 + revokeMessage.length()) && body.compareTo("From: " + appName + "," + revokeMessage) == 0) 
						||
						(body.length() >= updateMessage.length() && body.substring(0, updateMessage.length()).compareTo(updateMessage) == 0) 
						||
						(body.length() >= lenght && body.substring(0, lenght).compareTo("From: " + appName + "," + requestMessage) == 0)
				  )
				{
					
					//**************** CHECK IF IS A REQUEST AND ABORT BROADCAST***************************************
					if(body.length() >= lenght && body.substring(0, lenght).compareTo("From: " + appName + "," + requestMessage) == 0)
					{
						isRequestMessage = true;
						if(theBlacklist != null)
						{
							//**************** IF BLACKLIST HAS STUFF, CHECK IT AGAINST INCOMMING NUMBER AND DENY IF THEY MATCH ****
							for(int blackListCount = 0; blackListCount < theBlacklist.size(); blackListCount++)
							{
								// Spaces, hyphens and parentheses are removed from both numbers
								// before they are compared.
								String formatedBlackList = theBlacklist.get(blackListCount).replaceAll("[\\s\\-()]", "");
								//*********** GET THE NUMBER CODE LENGHT ***********************
								int remainder = from.replaceAll("[\\s\\-()]", "").length() - formatedBlackList.length();
								//********** IF NO NUMBER CODE, NOTHING TO ADD ON, IF NO CODES - THE CODE IS THE NUMBER **********
								if(remainder > 0)
								{
									String numberCode = from.replaceAll("[\\s\\-()]", "").substring(0, remainder);
									formatedBlackList = numberCode + formatedBlackList;								
								}
								if(from.replaceAll("[\\s\\-()]", "").compareTo(formatedBlackList) == 0)
								{			
									// The "DENIED!" prefix also stops the location and update
									// checks below from matching this body.
									body = "DENIED! (blacklist) " + body;
									isRequestMessage = false;
									abortBroadcast();
									Toast.makeText(context, "Location request from blacklisted number DENIED!", Toast.LENGTH_LONG).show();
								}
							}
						}
						// A request is hidden from other SMS apps whether or not its sender is
						// blacklisted.
						abortBroadcast();
					}			
					//*****************************************************************
					//**************** CHECK IF ITS A RESPONSE AND ABORT BROADCAST ****************************************
					if(body.length() >= (appName.length() + 4) && body.substring(0, (appNameLenght + 4)).compareTo(appName + "geo:") == 0)
					{					
						// Strips the app name so the body starts at "geo:".
						body = body.substring(appNameLenght);
						isLocationInfoMessage = true;
						if(theBlacklist != null)
						{
							//**************** IF BLACKLIST HAS STUFF, CHECK IT AGAINST INCOMMING NUMBER AND DENY IF THEY MATCH ****
							for(int blackListCount = 0; blackListCount < theBlacklist.size(); blackListCount++)
							{
								String formatedBlackList = theBlacklist.get(blackListCount).replaceAll("[\\s\\-()]", "");
								//*********** GET THE NUMBER CODE LENGHT ***********************
								int remainder = from.replaceAll("[\\s\\-()]", "").length() - formatedBlackList.length();
								//********** IF NO NUMBER CODE, NOTHING TO ADD ON, IF NO CODES - THE CODE IS THE NUMBER **********
								if(remainder > 0)
								{
									String numberCode = from.replaceAll("[\\s\\-()]", "").substring(0, remainder);
									formatedBlackList = numberCode + formatedBlackList;								
								}
								if(from.replaceAll("[\\s\\-()]", "").compareTo(formatedBlackList) == 0)
								{
									body = "DENIED! (blacklist) " + body;
									isLocationInfoMessage = false;
									abortBroadcast();
									Toast.makeText(context, "Location from blacklisted number DENIED!", Toast.LENGTH_LONG).show();
								}	
							}
						}
						abortBroadcast();
					}
					//*******************************************************************************
					//**************** CHECK IF ITS A REVOKATION AND ABORT BROADCAST ****************************************
					if((body.length() == (revokeMessage.length() + 7 + appName.length())) && 
							body.compareTo("From: " + appName + "," + revokeMessage) == 0) 
					{
						abortBroadcast();
						// A single space replaces the note of every contact that matches the
						// sender.
						parseToContacts(from, " ");
						Toast.makeText(context, "location revoked", Toast.LENGTH_LONG).show();
					}
					//**************** CHECK IF ITS AN UPDATE AND ABORT BROADCAST ****************************************
					if(body.length() >= (updateMessage.length() + 4) && body.substring(0, updateMessage.length()).compareTo(updateMessage) == 0)
					{
						abortBroadcast();
						isUpdateMessage = true;
						if(theBlacklist != null) 
						{
							for(int blackListCount = 0; blackListCount < theBlacklist.size(); blackListCount++)
							{
								String formatedBlackList = theBlacklist.get(blackListCount).replaceAll("[\\s\\-()]", "");
								//*********** GET THE NUMBER CODE LENGHT ***********************
								int remainder = from.replaceAll("[\\s\\-()]", "").length() - formatedBlackList.length();
								//********** IF NO NUMBER CODE, NOTHING TO ADD ON, IF NO CODES - THE CODE IS THE NUMBER **********
								if(remainder > 0)
								{
									String numberCode = from.replaceAll("[\\s\\-()]", "").substring(0, remainder);
									formatedBlackList = numberCode + formatedBlackList;								
								}
								
								if(from.replaceAll("[\\s\\-()]", "").compareTo(formatedBlackList) == 0)
								{
									isUpdateMessage = false;
									body = "DENIED! (blacklist) " + body;
									abortBroadcast();
									Toast.makeText(context, "Location update from blacklisted number DENIED!", Toast.LENGTH_LONG).show();
								}
							}
						}	
					}
				}
			}				
		}
		else SmsReceiver.msgReceived = false;		
		
		// msgReceived was reset at the top, so this block runs only when busy mode is on.
		if((SettingsPage.busyModeEnabled == true) || msgReceived == true) 
		{
			SmsReceiver.msgReceived = true;
			// The flag is cleared for a repeat sender, an empty sender, any of this app's own
			// formats, or a body equal to the busy reply, so that an auto-reply is not answered
			// again.
			if(
					from.compareTo(SmsReceiver.lastFrom) == 0 
					|| 
					from.compareTo("") == 0
					||
					SettingsPage.busyModeEnabled == false
					|| 
					isRequestMessage == true
					|| 
					isLocationInfoMessage == true
					||
					isUpdateMessage == true
					||
					body.compareTo(busyMsg) == 0
			)SmsReceiver.msgReceived = false;
		}
		
		// SmsHandler is started without extras, after the static fields and flags are set; in busy
		// mode it is started for every SMS.
		if(msgReceived == true || isRequestMessage == true || isLocationInfoMessage == true || isUpdateMessage == true || SettingsPage.busyModeEnabled == true)
		{
			Intent smsHandler = new Intent(context, SmsHandler.class);
	        context.startService(smsHandler);
		}
		
		// Closed here because dh is only created when the database file exists.
		if(dh != null) dh.db.close();
	}
	
	/**
	 * Finds the contacts whose phone numbers match recievedNumber and passes each contact id to
	 * updateNotes with the location text. Spaces, hyphens, parentheses and '+' are removed from
	 * the device's own number, the sender and each stored number. A stored number that is 2 to 5
	 * characters shorter than the device's own number is compared with the sender minus that many
	 * leading characters; for example, own "445551234567" (12) and stored "5551234567" (10) give
	 * 2, and sender "445551234567" minus "44" matches.
	 */
	private void parseToContacts(String recievedNumber, String location)
	{	
		ContentResolver contentResolver = ctx.getContentResolver();
		//pull the own number straight from telephony to get around the number formatting
		TelephonyManager tManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);		
		String myNumber = tManager.getLine1Number();
		// With no line number available the own number is empty, the length difference is
		// negative, and only the full-number lookup further down can match.
		if(myNumber == null) myNumber = "";
		myNumber = myNumber.replaceAll("[\\s\\-()]", "");
		myNumber = myNumber.replaceAll(Pattern.quote("+"), "");
		String from = recievedNumber.replaceAll("[\\s\\-()]", "");
		from = from.replaceAll(Pattern.quote("+"), "");				
		Uri myContacts = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		Cursor mqCur = contentResolver.query(myContacts, null, null, null, null);
		
		if (mqCur.moveToFirst()) 
		{
			do 
			{
				String phoneNumber = mqCur.getString(mqCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
				phoneNumber = phoneNumber.replaceAll("[\\s\\-()]", "");
				phoneNumber = phoneNumber.replaceAll(Pattern.quote("+"), "");
				int lengthDifference = myNumber.length() - phoneNumber.length();
						
				if(lengthDifference > 1 && lengthDifference < 6)
				{
					try
					{
						String areaCode = myNumber.substring(0, lengthDifference);
										
						if(phoneNumber.compareTo(from.substring(areaCode.length()) ) == 0 )
						{
							Uri uri2 = Uri.withAppendedPath( ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
							            Uri.encode(phoneNumber));
							    String[] projection2 = new String[] {
							    	ContactsContract.PhoneLookup.DISPLAY_NAME,
							    	ContactsContract.PhoneLookup._ID};
							    
							    Cursor cursor2 = 
							    		contentResolver.query(uri2, projection2, null, null, null);
							     
							    if (cursor2 != null) 
							    {
							      while(cursor2.moveToNext()) 
							      {						    
							        String contactId = cursor2.getString(cursor2.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
							        updateNotes(contactId, location);
							      }
							      cursor2.close();
							    }
						}		
					}
					catch(Exception e){}
				}	
			}while (mqCur.moveToNext());
		}		
		mqCur.close();
		
		// A second lookup with the whole normalized sender number catches contacts stored in the
		// same form; a contact found both ways is updated twice with the same text.
		Uri uri = Uri.withAppendedPath( ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
	            Uri.encode(from));
	    String[] projection = new String[] {
	      ContactsContract.PhoneLookup.DISPLAY_NAME,
	      ContactsContract.PhoneLookup._ID};
	    
	    Cursor cursor = 
	    		contentResolver.query(uri, projection, null, null, null);
	     
	    if (cursor != null) 
	    {
	      while(cursor.moveToNext()) 
	      {						    
	        String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
	        updateNotes(contactId, location);
	      }
	      cursor.close();
	    }
	}
	
	/**
	 * Writes newLocation into the note rows of the given contact id: the update runs once, and
	 * again for each existing note row. When the contact has no note row, a new one is inserted on
	 * its first raw contact through a batch operation.
	 */
	public void updateNotes(String id, String newLocation)
	{
		ContentResolver cr = ctx.getContentResolver();
		final ContentValues values = new ContentValues();
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		values.clear();
		values.put(ContactsContract.CommonDataKinds.Note.NOTE, "" + newLocation);
		String noteWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		String[] noteWhereParams = new String[]{id, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
		Cursor noteCur = cr.query(ContactsContract.Data.CONTENT_URI, null, noteWhere, noteWhereParams, null);
		cr.update(ContactsContract.Data.CONTENT_URI, values, noteWhere, noteWhereParams);	
		if (noteCur != null && noteCur.moveToFirst())
		{					
	    	do 
	    	{
	    		  cr.update(ContactsContract.Data.CONTENT_URI, values, noteWhere, noteWhereParams);
	    	} while (noteCur.moveToNext());
	    }
	    else
	    {
	    	// lookupRawContact returns -1 when the contact has no raw contact; failures of the
	    	// batch are ignored.
	    	ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)                               
                .withValue(ContactsContract.Data.RAW_CONTACT_ID, lookupRawContact(cr, id))            
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Note.NOTE, "" + newLocation)
                .build());
	    	try 
			{
				cr.applyBatch(ContactsContract.AUTHORITY, ops);
			} 
			catch (Exception e) {}
	    }
		noteCur.close();
	}
		
	/**
	 * Returns the _ID of the first raw contact belonging to the contact id, or -1 when there is
	 * none; the cursor is closed on every path.
	 */
	private static long lookupRawContact(ContentResolver cr, String id) 
	{
		long rawContactId = -1;
		Cursor c = cr.query(ContactsContract.RawContacts.CONTENT_URI,
								new String[]{ContactsContract.RawContacts._ID},
								ContactsContract.RawContacts.CONTACT_ID + "=?",
								new String[]{id}, null);
		try
		{
			if (c.moveToFirst())
			{
				rawContactId = c.getLong(0);
			}
		}
		finally
		{
			c.close();
		} 
		return rawContactId;
	}
}
