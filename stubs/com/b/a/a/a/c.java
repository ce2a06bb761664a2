/*
 * Stand-in for the in-app billing client that the app ships with (not rebuilt here). It never reaches a
 * store and answers unpaid: nothing is owned and every purchase ends in the error callback with the
 * billing-unavailable code. Only a test's own call may change that, through approvePurchases and owned.
 */
package com.b.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class c {

	/** The billing callbacks: b() ready, a(String, f) purchased, a(int, Throwable) error, a() history restored. */
	public interface a {
		void b();

		void a(String productId, f details);

		void a(int errorCode, Throwable error);

		void a();
	}

	public static final int BILLING_UNAVAILABLE = 3;

	/** Test switch: when true the store approves purchases. */
	public static boolean approvePurchases = false;
	/** Test store: the product ids that the user owns. */
	public static final Set<String> owned = new HashSet<String>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final a callbacks;
	private boolean released;

	public c(Context context, String licenseKey, a callbacks) {
		this.callbacks = callbacks;
		post(new Runnable() {
			public void run() {
				if (!owned.isEmpty())
					c.this.callbacks.a();
				c.this.callbacks.b();
			}
		});
	}

	private void post(final Runnable r) {
		handler.post(new Runnable() {
			public void run() {
				if (!released)
					r.run();
			}
		});
	}

	public boolean a(String productId) {
		return owned.contains(productId);
	}

	public boolean a(Activity activity, final String productId) {
		post(new Runnable() {
			public void run() {
				if (approvePurchases) {
					owned.add(productId);
					callbacks.a(productId, new f());
				} else {
					callbacks.a(BILLING_UNAVAILABLE, null);
				}
			}
		});
		return true;
	}

	public boolean a(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean e() {
		return true;
	}

	public boolean f() {
		return true;
	}

	public boolean c(String productId) {
		return owned.remove(productId);
	}

	public void c() {
		released = true;
	}
}
