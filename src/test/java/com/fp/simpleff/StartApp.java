/*
 * Boots the app the way a launcher would and prints what the first screen shows. It looks up the
 * launcher activity through the package manager and builds it through the full Robolectric
 * lifecycle. It then lists each grid tile's image resource name and, for each shown AlertDialog,
 * either its picture's resource name or its text.
 */
package com.fp.simpleff;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Robolectric is the app's host here. Like a phone, it has a contacts provider (the
 * stand-in from stubs/), an own number and a last known location (Phone.setUp); it resolves the
 * launcher activity that AndroidManifest.xml names, starts it and prints what the screen shows. It
 * asserts nothing, and the default test run leaves it out: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Phone.setUp();
		Application app = Phone.app;
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs the work queued on the main looper, so views or dialogs posted during startup exist
		// before they are printed.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Started " + launcher.getSimpleName() + ": " + screen.getTitle());
		GridView grid = screen.findViewById(R.id.myStartPageGrid);
		for (int i = 0; i < grid.getChildCount(); i++) {
			ImageView tile = grid.getChildAt(i).findViewById(R.id.grid_Item_Image);
			System.out.println("  tile " + (i + 1) + ": " + drawableName(tile));
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			View layout = shadowOf((AlertDialog) dialog).getView();
			ImageView image = layout.findViewById(R.id.initialDialogImage);
			TextView text = layout.findViewById(R.id.text);
			// A dialog with a drawable in initialDialogImage is reported as a picture; otherwise
			// its text view is printed.
			System.out.println("  dialog: " + (image.getDrawable() != null ? "picture " + drawableName(image)
					: text.getText()));
		}
	}

	private static String drawableName(ImageView image) {
		// Names the resource the drawable was loaded from; a drawable not created from a resource
		// id has no entry name, and the lookup throws.
		return image.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
	}
}
