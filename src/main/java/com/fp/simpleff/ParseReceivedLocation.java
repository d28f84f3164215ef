/*
 * Handles a location that arrived from another phone: onResume reads the location text and sender
 * number from the launching intent, checks whether the sender matches a contact, and if so writes
 * the location into that contact's note through the contacts provider. Both matching paths
 * normalize numbers the same way and also try contacts saved without the leading prefix of this
 * phone's own number. Unknown senders are refused unless a stored setting allows them, in which
 * case the user is offered to add the contact and the location is stored anyway. After a note is
 * written the activity finishes and opens AllowedFriends, and onRestart relaunches the activity
 * with a done flag so the store runs again.
 */
package com.fp.simpleff;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ParseReceivedLocation extends Activity {
	
	String receivedLocation= "";
	String receivedLocationSender="";
	String LOGTAG="CONTACTS";
	/**
	 * Set to true by isOnContactsList when any lookup returns a row, and set to false only when a
	 * lookup query returns a null cursor; onResume reads it right after that call.
	 */
	boolean onContactList=false;
	DataHelper dh;
	/**
	 * Comes from the stored button settings; when true, locations from senders not in contacts are
	 * still stored.
	 */
	boolean globalRequestOn=false;
	/**
	 * Read from the intent's done extra, which onRestart puts in before relaunching; a first
	 * launch has no extra and gets false.
	 */
	boolean done=false;
	boolean procede=false;
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.incomingrequest);
	}

	@Override
	protected void onResume() {
		// The DataHelper is created once per instance, and onDestroy closes its database.
		if(dh==null) dh = new DataHelper(this);
		
		
		
		Intent thisIntent = getIntent();
		
		receivedLocation = thisIntent.getStringExtra("location");
		receivedLocationSender = thisIntent.getStringExtra("number");
		done = thisIntent.getBooleanExtra("done", false);
		
		if(dh.selectAllButtonSettings().size()>=1)
        {
        	// Takes the third stored button setting; Boolean.parseBoolean gives true only for the
        	// text "true", ignoring case, and false for anything else.
        	String firstFindOptionButtonSetting = dh.selectAllButtonSettings().get(2);
        	globalRequestOn=Boolean.parseBoolean(firstFindOptionButtonSetting);
        	
        	
        	
        	
        }
		
		procede = false;
		
		// Must run before the branch below, because that branch depends on the onContactList value
		// this call sets.
		isOnContactsList(receivedLocationSender);
		
		// After a relaunch from onRestart, the location is stored whatever the contact status,
		// before the checks below run.
		if(done==true)
		{
			parseToContacts(receivedLocationSender,receivedLocation);
		}
		
		
		if(onContactList==true)
		{
		// after a restart the location is stored above already
		if(done==false) parseToContacts(receivedLocationSender,receivedLocation);
		}
		else
		{
			Toast.makeText(getBaseContext(), "DENIED! Received a location from an UNKNOWN sender", Toast.LENGTH_LONG).show();
		
			// The dialog does not block, so the location is stored right away without waiting for
			// the user's answer.
			if(globalRequestOn==true)
			{
				notInContacts(receivedLocationSender);
				parseToContacts(receivedLocationSender,receivedLocation);
			}
			else
			{	
				Toast.makeText(getBaseContext(), "Forced location detected: Person not on your contact's list. . DENIED", Toast.LENGTH_LONG).show();
				
				// Nothing is stored on this path; the activity ends and AllowedFriends opens in a
				// new task.
				this.finish();
				Intent request = new Intent(getBaseContext(),AllowedFriends.class);
	            request.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(request);
			}
		}
		
		super.onResume();
	
		
	}
	
	
	
	/**
	 * Finds every contact that matches the sender and passes each contact id to updateNotes. A
	 * scan of all phone rows handles contacts saved without a prefix, then a direct PhoneLookup on
	 * the full normalized sender runs.
	 */
	private void parseToContacts(String recievedNumber, String location)
	{
		ContentResolver contentResolver = getBaseContext().getContentResolver();
		TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) 
        getBaseContext().getSystemService(Context.TELEPHONY_SERVICE); 
        
        String myNumber = mTelephonyMgr.getLine1Number();
		if(myNumber==null) myNumber="";
		// Strips whitespace, dashes and parentheses, then the plus sign, so "+1 (555) 010-2000"
		// becomes "15550102000"; the sender and each stored number are normalized the same way.
		myNumber=myNumber.replaceAll("[\\s\\-()]", "");
		
		myNumber=myNumber.replaceAll(Pattern.quote("+"), "");
		
		
		
		
		recievedNumber=recievedNumber.replaceAll("[\\s\\-()]", "");
		recievedNumber=recievedNumber.replaceAll(Pattern.quote("+"), "");
		
		Uri myContacts = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		Cursor mqCur = managedQuery(myContacts, null, null, null, null);
		
		if (mqCur.moveToFirst()) 
		 do
		{
			String phoneNumber = mqCur.getString(mqCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
			phoneNumber=phoneNumber.replaceAll("[\\s\\-()]", "");
			
			phoneNumber=phoneNumber.replaceAll(Pattern.quote("+"), "");
			
			
			
			
			// Contacts stored without the country/area prefix are matched by stripping that prefix from the sender
			int lengthDifference=myNumber.length()-phoneNumber.length();
			
			// Example: an own number of 15550102000 (11 digits) and a stored 0102000 (7 digits)
			// differ by 4, so the first 4 digits are taken as the prefix and that many leading
			// digits are dropped from the sender before comparing. Differences of 1 or less, or 6
			// or more, skip this path.
			if((lengthDifference>1)&&(lengthDifference<6))
			{
				// substring throws when the sender is shorter than the prefix; the exception is
				// caught and the row is skipped.
				try
				{
					String areaCode=myNumber.substring(0, lengthDifference);
					
					
					
					if(phoneNumber.compareTo(recievedNumber.substring(areaCode.length()))==0)
					{
						// The stored number that matched is looked up through PhoneLookup to get
						// the ids of the contacts that own it.
						Uri phonesUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(phoneNumber));
					    String[] projection = new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};
					    Cursor matchCursor = contentResolver.query(phonesUri, projection, null, null, null);
					   
					    if(matchCursor != null)
					    {	
					    	
					    	while(matchCursor.moveToNext())
					    	{
					    		String contactId = matchCursor.getString(matchCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
					    	
					    		updateNotes(contactId, location);
					    	}
					    	
					    	matchCursor.close();
					    }
					
					}
					
				}
				catch(Exception e)
				{
				}
				
			}
					
			
			
			
			
		}while(mqCur.moveToNext());
		// This exact lookup runs even when the scan above already matched, so one contact can have
		// its note written by both passes.
		Uri phonesUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(recievedNumber));
	    String[] projection = new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};
	    Cursor matchCursor = contentResolver.query(phonesUri, projection, null, null, null);
	   
	    if(matchCursor != null)
	    {

	    	
	    	while(matchCursor.moveToNext())
	    	{
	    		String contactId = matchCursor.getString(matchCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
	    	
	    		updateNotes(contactId, location);
	    	}
	    	
	    	matchCursor.close();
	    }
		
	    return;
	    
	}
	
	
	
	
	
	public void updateNotes(String id, String newLocation) {
		// Writes the location into the contact's note, inserting a note row if none exists.
    ContentResolver cr = getContentResolver();
    ContentValues values = new ContentValues();
    values.clear();
    	 
    	 values.put(ContactsContract.CommonDataKinds.Note.NOTE, "" + newLocation);
    	 String noteWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + 
			                ContactsContract.Data.MIMETYPE + " = ?";

    	  String[] noteWhereParams = new String[]{id, 
    	    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
 
    	  Cursor noteCur = cr.query(ContactsContract.Data.CONTENT_URI, null, noteWhere, noteWhereParams, null);
 
    	 // This writes the new text to all of the contact's note rows; the loop below repeats the
    	 // same write once for each existing note row.
    	 cr.update(ContactsContract.Data.CONTENT_URI,values,noteWhere,noteWhereParams);
    	 if (noteCur != null && noteCur.moveToFirst()) {
            do {
   
          
          cr.update(ContactsContract.Data.CONTENT_URI,
          values,
          noteWhere,
          noteWhereParams);
            } while (noteCur.moveToNext());
    	 }
       		else
       		{
       			
       			// The contact has no note row, so one is inserted under its first raw contact;
       			// lookupRawContact gives -1 when it finds none.
       			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

       			ops.add(ContentProviderOperation.newInsert(
       			 ContactsContract.Data.CONTENT_URI)

       			 .withValue(ContactsContract.Data.RAW_CONTACT_ID, lookupRawContact(cr, id))
       			 .withValue(ContactsContract.Data.MIMETYPE,
       			 ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)

       			 .withValue(ContactsContract.CommonDataKinds.Note.NOTE, "" + newLocation)
       			 .build());

       			 try {
       			 cr.applyBatch(ContactsContract.AUTHORITY, ops);
       			 } catch (Exception e) {
       				 // A failed insert only shows this toast, and the activity still goes on to
       				 // open the list below.
       				 Toast.makeText(getBaseContext(), "Location NOT stored", Toast.LENGTH_LONG).show();
       			 }
       			 
    	 }
      noteCur.close();
    
    Intent request = new Intent(getBaseContext(),AllowedFriends.class);
    request.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // several matching rows open the list once
    if(!isFinishing())
    {
    	// finish() marks the activity as finishing, which makes later calls for other matching
    	// contacts skip this block while still writing their notes.
    	finish();
    	startActivity(request);
    }
       		
       		}
	/**
	 * Returns the _ID of the first raw contact whose CONTACT_ID equals id, or -1 when there is
	 * none; the cursor is closed in finally even if reading fails.
	 */
	private static long lookupRawContact(ContentResolver cr, String id) {
		 long rawContactId = -1;
		 Cursor c = cr.query(
		 ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts._ID},
		 ContactsContract.RawContacts.CONTACT_ID + "=?",
		 new String[] {id}, null);
		 try {
		 if(c.moveToFirst()) {
		 rawContactId = c.getLong(0);
		 }
		 } finally {
		 c.close();
		 }
		 return rawContactId;
		 }

	
	
	

	/**
	 * Uses the same two-pass matching as parseToContacts, but only sets onContactList instead of
	 * writing notes.
	 */
	private void isOnContactsList(String recievedNumber)
	{
		ContentResolver contentResolver = getBaseContext().getContentResolver();
		TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) 
        getBaseContext().getSystemService(Context.TELEPHONY_SERVICE); 
        
        String myNumber = mTelephonyMgr.getLine1Number();
		if(myNumber==null) myNumber="";
		myNumber=myNumber.replaceAll("[\\s\\-()]", "");
		
		myNumber=myNumber.replaceAll(Pattern.quote("+"), "");
		
		
		
		
		recievedNumber=recievedNumber.replaceAll("[\\s\\-()]", "");
		recievedNumber=recievedNumber.replaceAll(Pattern.quote("+"), "");
		
		Uri myContacts = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		Cursor mqCur = managedQuery(myContacts, null, null, null, null);
		
		if (mqCur.moveToFirst()) 
		 do
		{
			String phoneNumber = mqCur.getString(mqCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
			phoneNumber=phoneNumber.replaceAll("[\\s\\-()]", "");
			
			phoneNumber=phoneNumber.replaceAll(Pattern.quote("+"), "");
			
			
			
			
			// Contacts stored without the country/area prefix are matched by stripping that prefix from the sender
			int lengthDifference=myNumber.length()-phoneNumber.length();
			
			if((lengthDifference>1)&&(lengthDifference<6))
			{
				try
				{
					String areaCode=myNumber.substring(0, lengthDifference);
					
					
					
					if(phoneNumber.compareTo(recievedNumber.substring(areaCode.length()))==0)
					{
						Uri phonesUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(phoneNumber));
					    String[] projection = new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};
					    Cursor matchCursor = contentResolver.query(phonesUri, projection, null, null, null);
					   
					    if(matchCursor != null)
					    {	
					    	
					    	while(matchCursor.moveToNext())
					    	{
					    	// Any returned row marks the sender as known; the loop only drains the
					    	// cursor.
					    	onContactList=true;	
					    		
					    	}
					    	
					    	matchCursor.close();
					    }
					    else
					    	onContactList=false;
					
					}
					
				}
				catch(Exception e)
				{
				}
				
			}
					
			
			
			
			
		}while(mqCur.moveToNext());
		
		Uri phonesUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(recievedNumber));
	    String[] projection = new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};
	    Cursor matchCursor = contentResolver.query(phonesUri, projection, null, null, null);
	   
	    // A null cursor from this final lookup sets onContactList to false, even if the scan above
	    // found a match.
	    if(matchCursor != null)
	    {
	    	
	    	while(matchCursor.moveToNext())
	    	{
	    		onContactList=true;
	    		
	    	}
	    	
	    	matchCursor.close();
	    }
	    else
	    	onContactList=false;
		
		
		return;
	}
	
	@Override
	protected void onDestroy() {
		// dh is null when onResume never ran, so the close is guarded.
		if (this.dh!=null)
			this.dh.db.close();
		
		super.onDestroy();
	}
	
	/**
	 * The dialog cannot be cancelled, so only its two buttons dismiss it; "Do nothing" also
	 * finishes the activity.
	 */
	private void notInContacts(final String unknownNumber)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(unknownNumber+" is not in your contacts, Add it?")
		       .setCancelable(false)
		       .setPositiveButton("Add to Contacts", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   
		        	   addToContacts(unknownNumber);
		           }
		       });
		       builder.setNegativeButton("Do nothing", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   
		        	   
		        	   
		        	   finish();
		        	   
		        	   dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void addToContacts(String number)
	{
		// Opens the system show-or-create screen for a tel: URI, with the note prefilled and a new
		// contact forced.
		Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,  Uri.parse("tel:" + 
		number)); 
		intent.putExtra(ContactsContract.Intents.Insert.NOTES," JUST ADDED"); 
		intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true);
		startActivity(intent); 
	}
	
	/**
	 * When the activity comes back to the front, for example after the contact screen, it
	 * relaunches with the saved sender and location and done set to true, so onResume stores the
	 * location on the done path.
	 */
	@Override
	protected void onRestart() {
		
		super.onRestart();
		Intent intent =getIntent();
		
		
		
		intent.putExtra("done", true);
		intent.putExtra("number", receivedLocationSender);
		intent.putExtra("location",receivedLocation);
					
		// The old instance finishes before the new one starts, so only the relaunched activity
		// handles the updated intent.
		this.finish();
		
        this.startActivity(intent);
		
	}
}
