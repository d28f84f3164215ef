/*
 * Launcher screen showing a four-image grid that opens the request, map, allowed-friends and
 * settings screens, finishing itself after each choice. On creation it copies three stored button
 * settings (textured map, busy mode, global find) into SettingsPage's static flags, and on a fresh
 * install it seeds the settings table and shows setup dialogs for third-party SMS apps. Each
 * resume reloads the blacklist and settings, then starts LocationService when busy mode is on and
 * it is not running, or stops it when busy mode is off. The DataHelper opened in onCreate is
 * closed in onDestroy.
 */
package com.fp.simpleff;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class StartPage extends Activity 
{ 
	Intent locService;
	String specialText;
	DataHelper dh;
	Boolean busyMode = false;
	/**
	 * Null when the blacklist table is empty, never an empty list.
	 */
	public static List<String> myBlacklist;
	GridView myGrid;
	/**
	 * Holds the position of the grid cell built most recently by getView, not the position of a
	 * click.
	 */
	public static byte Position;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.startpagegrid);
	    
	    locService = new Intent(getBaseContext(),LocationService.class);
	    
		dh = new DataHelper(StartPage.this);
		// The button settings are read by index: 0 textured map, 1 busy mode, 2 global find, so at
		// least three entries are needed once any exist.
		if(dh.selectAllButtonSettings().size() > 0)
		{
			String firstMapTextureButtonSetting = dh.selectAllButtonSettings().get(0);
			String firstBusyModeButtonSetting = dh.selectAllButtonSettings().get(1);
			String firstFindOptionButtonSetting = dh.selectAllButtonSettings().get(2);
			//set them based on the db
		    SettingsPage.texturedModeEnabled = Boolean.parseBoolean(firstMapTextureButtonSetting);
		    SettingsPage.busyModeEnabled = Boolean.parseBoolean(firstBusyModeButtonSetting);
		    SettingsPage.globalFindModeEnabled = Boolean.parseBoolean(firstFindOptionButtonSetting);
		}
			
		// An empty settings table marks a first run; after it is seeded, an empty value at index 1
		// shows the setup dialogs, and a second insert with "false" follows.
		if(dh.selectAllSettings().size() == 0)
		{
			dh.insertSettingsBind("", "");
			String firstDbSetting = dh.selectAllSettings().get(1);
			if(firstDbSetting.compareTo("")==0)
			{
				this.goSMSDialog();
				dh.insertSettingsBind("", "false");
			}
		}		
		
		myGrid = (GridView)findViewById(R.id.myStartPageGrid);
		myGrid.setAdapter(new ImageAdapter(this)); 
		
		Toast.makeText(getBaseContext(), "if you are indoors, Disable GPS. " +
				"if you are outdoors, Enable GPS for best results", Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * Matches by the fully qualified class name among all running services.
	 */
	private boolean isMyServiceRunning() 
	{
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
	    {
	        if ("com.fp.simpleff.LocationService".equals(service.service.getClassName())) 
	        {
	            return true;
	        }
	    }
	    return false;
	}
	
	@Override
	protected void onResume()
	{		
		super.onResume();
		// Reloaded on every resume so that blacklist edits made on other screens take effect.
		if(dh.selectAllBlacklist().size() > 0) myBlacklist = dh.selectAllBlacklist();
		else myBlacklist = null;
		if(dh.selectAllButtonSettings().size() > 0)
		{
			String firstMapTextureButtonSetting = dh.selectAllButtonSettings().get(0);
			String firstBusyModeButtonSetting = dh.selectAllButtonSettings().get(1);
			String firstFindOptionButtonSetting = dh.selectAllButtonSettings().get(2);
			//set them based on the db
		    SettingsPage.texturedModeEnabled = Boolean.parseBoolean(firstMapTextureButtonSetting);
		    SettingsPage.busyModeEnabled = Boolean.parseBoolean(firstBusyModeButtonSetting);
		    SettingsPage.globalFindModeEnabled = Boolean.parseBoolean(firstFindOptionButtonSetting);
		    
		    // busyMode keeps its default of false when no button settings exist, so the service is
		    // then stopped if it is running.
		    busyMode = Boolean.parseBoolean(firstBusyModeButtonSetting);
		}
		
		if(isMyServiceRunning() == false && busyMode == true) 
		{
			startService(locService);
			Toast.makeText(getBaseContext(), "There is no service running, starting service..", 
			Toast.LENGTH_SHORT).show();
		}
		else if(busyMode == false) 
		{
			if(isMyServiceRunning() == true)
			{
				stopService(locService);
			}
		}
	}
	
	/**
	 * The picture dialogs are shown from last to first and the text dialog after them, so the text
	 * appears on top and the pictures come up in order, first to last, as each is dismissed.
	 */
	public void goSMSDialog()
	{
		goSMSPicDialog6();
		goSMSPicDialog5();
		goSMSPicDialog4();
		goSMSPicDialog3();
		goSMSPicDialog2();
		goSMSPicDialog1();
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.firstdialog,(ViewGroup) findViewById(R.id.layout_root));
		
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText("If you are using a third party SMS app like GoSMS, please disable the feature that kills the msg:" +
				"\n go into Go SMS Pro -> " +
				"\n settings ->  " +
				"\n receive settings -> " +
				"\nand UNCHECK disable other message notification" +
				"\n\n ..OR.. \n\nyou could uninstall" +
				"GoSMS, then re-install it and keep the 'disable other message notification' CHECKED" +
				"\n \nIf you are not using a third party SMS app, then dont worry about it, just press the back button :)");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(StartPage.this);
		builder.setView(layout);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	@Override
	protected void onDestroy() 
	{		
		if(dh!=null) dh.db.close();  
		super.onDestroy();
	}
	
	/**
	 * Each picture dialog inflates the same firstdialog layout as the text dialog and only sets
	 * its image.
	 */
	public void goSMSPicDialog1()
    {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.firstdialog,(ViewGroup) findViewById(R.id.layout_root));
		ImageView iv = (ImageView) layout.findViewById(R.id.initialDialogImage);
		iv.setImageResource(R.drawable.first);
		
        AlertDialog.Builder builder = new AlertDialog.Builder(StartPage.this);
        builder.setView(layout);
        AlertDialog alertDialog = builder.create();
		alertDialog.show();
    }
	
	public void goSMSPicDialog2()
    {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.firstdialog,(ViewGroup) findViewById(R.id.layout_root));
		ImageView iv = (ImageView) layout.findViewById(R.id.initialDialogImage);
		iv.setImageResource(R.drawable.second);
		
        AlertDialog.Builder builder = new AlertDialog.Builder(StartPage.this);
        builder.setView(layout);
        AlertDialog alertDialog = builder.create();
		alertDialog.show();
    }
	
	public void goSMSPicDialog3()
    {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.firstdialog,(ViewGroup) findViewById(R.id.layout_root));
		ImageView iv = (ImageView) layout.findViewById(R.id.initialDialogImage);
		iv.setImageResource(R.drawable.third);
		
        AlertDialog.Builder builder = new AlertDialog.Builder(StartPage.this);
        builder.setView(layout);
        AlertDialog alertDialog = builder.create();
		alertDialog.show();
    }
	
	public void goSMSPicDialog4()
    {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.firstdialog,(ViewGroup) findViewById(R.id.layout_root));
		ImageView iv = (ImageView) layout.findViewById(R.id.initialDialogImage);
		iv.setImageResource(R.drawable.fourth);
		
        AlertDialog.Builder builder = new AlertDialog.Builder(StartPage.this);
        builder.setView(layout);
        AlertDialog alertDialog = builder.create();
		alertDialog.show();
    }
	
	public void goSMSPicDialog5()
    {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.firstdialog,(ViewGroup) findViewById(R.id.layout_root));
		ImageView iv = (ImageView) layout.findViewById(R.id.initialDialogImage);
		iv.setImageResource(R.drawable.fifth);
		
        AlertDialog.Builder builder = new AlertDialog.Builder(StartPage.this);
        builder.setView(layout);
        AlertDialog alertDialog = builder.create();
		alertDialog.show();
    }
	
	public void goSMSPicDialog6()
    {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.firstdialog,(ViewGroup) findViewById(R.id.layout_root));
		ImageView iv = (ImageView) layout.findViewById(R.id.initialDialogImage);
		iv.setImageResource(R.drawable.last);
		
        AlertDialog.Builder builder = new AlertDialog.Builder(StartPage.this);
        builder.setView(layout);
        AlertDialog alertDialog = builder.create();
		alertDialog.show();
    }
	
	/**
	 * The activity finishes instead of being restored, so StartPage is rebuilt from onCreate the
	 * next time it is opened.
	 */
	@Override
	protected void onSaveInstanceState(Bundle icicle) 
	{
		StartPage.this.finish();
		System.gc();
		super.onSaveInstanceState(icicle);
	}
	
	@Override
	public boolean onKeyDown(int key, KeyEvent event) 
	{
		// Back or home finishes the activity; returning false leaves the key to the default
		// handling as well.
		if (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_HOME) 
		{
			StartPage.this.finish();
			System.gc();
		}
		return false;
	}
	
	/**
	 * Supplies exactly four grid cells; getItem and getItemId return fixed values because only the
	 * position decides what a cell shows and opens.
	 */
	public class ImageAdapter extends BaseAdapter 
	{
		Context myContext;		
		public ImageAdapter(Context context) 
		{
			myContext = context;
		}

		@Override
		public int getCount() 
		{ 
			return 4;  
		}

		@Override
		public Object getItem(int position) {return null;}

		@Override
		public long getItemId(int position) {return 0;}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			StartPage.Position = (byte)position;
			View v = convertView;
			// A recycled cell keeps its inflated layout but is given the image, text and click
			// target of the new position.
			if (v == null) 
			{
				LayoutInflater li = getLayoutInflater();
				v = li.inflate(R.layout.grid_item, null);
			}
			// a recycled cell gets the image and the target of this position
				ImageView iv = (ImageView)v.findViewById(R.id.grid_Item_Image);

				// specialText is empty for every position, so the cells show images only.
				switch (position) 
				{
					case 0:	specialText = ""; 
					iv.setImageResource(R.drawable.request); 
					break;
					case 1:	specialText = ""; 
					iv.setImageResource(R.drawable.map); 
					break;
					case 2:	specialText = ""; 
					iv.setImageResource(R.drawable.allowed); 
					break;
					case 3:	specialText = ""; 
					iv.setImageResource(R.drawable.settings); 
					break;
				}
				TextView tv = (TextView)v.findViewById(R.id.grid_Item_Text);
				tv.setText(specialText);
				// The listener keeps the final position of this call, so a recycled cell opens its
				// current target; each target starts its screen and finishes StartPage.
				iv.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View arg0) 
					{
						
						switch (position) 
						{
							case 0:	
								StartPage.this.startActivity(new Intent(StartPage.this, FriendLocationRequest.class)); 
								StartPage.this.finish();
								break;
							case 1:	
								StartPage.this.startActivity(new Intent(StartPage.this, FriendFinderMap.class)); 
								StartPage.this.finish();
								break;
							case 2:	
								StartPage.this.startActivity(new Intent(StartPage.this, AllowedFriends.class)); 
								StartPage.this.finish();
								break;
							case 3:
								StartPage.this.startActivity(new Intent(StartPage.this, SettingsPage.class));
								StartPage.this.finish();
								break;
						}
					}
				});
			return v;
		}		
	}	
}
