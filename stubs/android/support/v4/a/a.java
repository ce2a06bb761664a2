/*
 * Replacement for the app's local broadcast helper (an obfuscated copy of the support library's
 * LocalBroadcastManager): it hands each call on to android.support.v4.content.LocalBroadcastManager.
 */
package android.support.v4.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class a {

	private final LocalBroadcastManager manager;

	private a(LocalBroadcastManager manager) {
		this.manager = manager;
	}

	public static a a(Context context) {
		return new a(LocalBroadcastManager.getInstance(context));
	}

	public void a(BroadcastReceiver receiver, IntentFilter filter) {
		manager.registerReceiver(receiver, filter);
	}

	public void a(BroadcastReceiver receiver) {
		manager.unregisterReceiver(receiver);
	}

	public boolean a(Intent intent) {
		return manager.sendBroadcast(intent);
	}
}
