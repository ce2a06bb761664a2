/*
 * Opens MainActivity in a new task with called_from set to 3, but only for the boot-completed
 * action and only when the "Autostart" flag in the "Storage" preferences is true.
 */
package com.example.wb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Starts the app after the device boots when "Run on boot" is on
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
				&& context.getSharedPreferences("Storage", Context.MODE_PRIVATE).getBoolean("Autostart", false)) {
			Intent start = new Intent(context, MainActivity.class);
			start.putExtra("called_from", 3);
			// A receiver's context has no task of its own, so starting an activity from it needs
			// this flag.
			start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(start);
		}
	}
}
