/*
 * Shows a one-line message and sends the user to the overlay-permission screen for this package.
 * On each resume it checks again, and once the permission is granted it starts MainActivity and
 * finishes itself, so Back does not return here.
 */
package com.example.wb;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

// Asks for the overlay permission in the system's settings and opens MainActivity once it is granted
public class permissionsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView message = new TextView(this);
		message.setPadding(32, 32, 32, 32);
		message.setText("Screen Balance needs permission to draw over other apps.");
		setContentView(message);
		// The request is made only in onCreate; coming back without granting leaves the message on
		// screen, and nothing asks again until the activity is created anew.
		if (!granted()) {
			startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + getPackageName())), 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (granted()) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
	}

	private boolean granted() {
		// Before API 23 the permission comes with installation, so the check passes at once.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
	}
}
