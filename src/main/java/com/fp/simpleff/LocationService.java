/*
 * Service that, while it runs, switches the ringer to vibrate if the stored busy-mode setting is
 * on. When destroyed it puts back the ringer mode it found at creation.
 */
package com.fp.simpleff;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.widget.Toast;

public class LocationService extends Service {
	AudioManager audioManager;
	byte initialAudio;
	DataHelper dh;
	Boolean busyMode = false;
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Saved before any change so onDestroy can restore it; ringer mode constants fit in a
		// byte.
		initialAudio = (byte) audioManager.getRingerMode();
		dh = new DataHelper(this);
		if (dh.selectAllButtonSettings().size() > 0) {
			// Index 1 of the settings list holds busy mode as text; anything but "true" leaves it
			// off.
			String firstBusyModeButtonSetting = dh.selectAllButtonSettings().get(
					1);
			busyMode = Boolean.parseBoolean(firstBusyModeButtonSetting);
		}
		if (busyMode) {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		}
	}

	@Override
	public void onDestroy() {
		Toast.makeText(this, "Service Destroyed", Toast.LENGTH_SHORT).show();
		// restore the ringer mode the service started with
		audioManager.setRingerMode(initialAudio);
		if (dh != null) {
			dh.db.close();
		}
		super.onDestroy();
	}



}
