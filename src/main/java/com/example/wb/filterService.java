/*
 * Runs as a foreground service that owns two overlay windows: a full-screen view that ignores
 * touches and draws three colour layers from the fields, and a centred safety view with a
 * countdown label. MainActivity binds through LocalBinder and pushes values with setFilterValues
 * or setBrightness. The service answers by local broadcast, with the text in a "message" extra.
 * onCreate must run before any setter, because it creates the views, the channels and the first
 * notification. It also publishes the instance in running, so the accessibility service can hide
 * and show the overlay.
 */
package com.example.wb;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import co.uk.quickdoc.screenbalance.R;

// Draws the colour filter as a translucent overlay over the whole screen
public class filterService extends Service {

	// The running filter, for the auto-sleep service, which must never start one
	static filterService running;

	/**
	 * Brightness values above 204 start the safety countdown; 204 itself does not.
	 */
	static final int brightnessWarnLevel = 204;
	/**
	 * This is the level the countdown falls back to; it is below the warning level, so it never
	 * re-arms the countdown.
	 */
	static final int safeBrightness = 151;
	static final int safetySeconds = 15;
	static final int notificationId = 1;

	public class LocalBinder extends Binder {
		filterService getService() {
			return filterService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private final Handler handler = new Handler(Looper.getMainLooper());
	WindowManager windowManager;
	View overlayView, safetyView;
	TextView timerLabel;
	/**
	 * contrast starts at 240, which gives the grey layer an alpha of 255 - 240 - 15 = 0, so a new
	 * filter draws no grey until values are pushed.
	 */
	int strength, red, green, blue, contrast = 240, brightness;
	int secondsLeft;
	boolean hideNotification, hideTray;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the overlay goes up, so the auto-sleep service can reach this instance from
		// the start.
		running = this;
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// onDraw reads the fields directly, so each setter only needs invalidate to repaint.
		overlayView = new View(this) {
			@Override
			protected void onDraw(Canvas canvas) {
				// The same layers as MainActivity's preview
				canvas.drawColor(Color.argb(strength, red, green, blue));
				// Lower contrast gives more grey: contrast 120 gives an alpha of 255 - 120 - 15 =
				// 120.
				canvas.drawColor(Color.argb(255 - contrast - 15, 50, 50, 50));
				// Black goes on top with alpha equal to brightness, so a higher value darkens the
				// screen more.
				canvas.drawColor(Color.argb(brightness, 0, 0, 0));
			}
		};
		// Inflated once with no parent; the view is added to the window manager only when a
		// countdown starts.
		safetyView = LayoutInflater.from(this).inflate(R.layout.safety, null);
		timerLabel = (TextView) safetyView.findViewById(R.id.textTimer);
		// Channels exist only from API 26; the two differ in importance, so updateNotification can
		// pick the quieter one when hideNotification is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("filter", "Filter", NotificationManager.IMPORTANCE_LOW));
			manager.createNotificationChannel(new NotificationChannel("filter_tray", "Filter (tray only)", NotificationManager.IMPORTANCE_MIN));
		}
		// The overlay goes up and the service enters the foreground as soon as it is created,
		// before any client binds.
		showOverlay();
		updateNotification();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		running = null;
		// Drops a pending tick so it cannot touch views after they are removed.
		handler.removeCallbacks(countdown);
		hideOverlay();
		removeView(safetyView);
		super.onDestroy();
	}

	private WindowManager.LayoutParams overlayParams(int width, int height, int gravity) {
		// TYPE_SYSTEM_OVERLAY is used only before API 26, where TYPE_APPLICATION_OVERLAY does not
		// exist.
		int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		// NOT_TOUCHABLE and NOT_FOCUSABLE pass every touch and key through to the apps beneath;
		// the two layout flags let the window reach past the usual screen insets.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, type,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				PixelFormat.TRANSLUCENT);
		params.gravity = gravity;
		return params;
	}

	private void removeView(View view) {
		// WindowManager throws when asked to remove a view that is not attached, so this guard
		// makes a second hide, or a destroy after a hide, a no-op.
		if (view.getParent() != null) {
			windowManager.removeView(view);
		}
	}

	private void send(String message) {
		// Every message uses the same action, so a receiver must register for "custom-event-name"
		// and read the "message" extra to tell the messages apart.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("custom-event-name").putExtra("message", message));
	}

	/**
	 * Unlike setBrightness, this skips the warning check, so values pushed here never start a
	 * countdown.
	 */
	public void setFilterValues(int strength, int red, int green, int blue, int contrast, int brightness) {
		this.strength = strength;
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.contrast = contrast;
		this.brightness = brightness;
		overlayView.invalidate();
	}

	public void setBrightness(int level) {
		brightness = level;
		overlayView.invalidate();
		if (level > brightnessWarnLevel) {
			// Every push above the level restarts the countdown at 15, so dragging the bar keeps
			// extending it.
			secondsLeft = safetySeconds;
			// Adding a view that is already attached would throw, hence the parent check.
			if (safetyView.getParent() == null) {
				windowManager.addView(safetyView, overlayParams(WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			}
			send("show-safety-buttons");
			// Removing before posting keeps a single chain of ticks; without it, each push would
			// start another chain and the label would count down faster.
			handler.removeCallbacks(countdown);
			handler.post(countdown);
		}
	}

	// Safety countdown: at its end the brightness goes back to the safe level
	private final Runnable countdown = new Runnable() {
		public void run() {
			// The first tick runs at once and shows 15, then one tick follows per second down to
			// 1; the run at 15 seconds finds 0 and resets.
			if (secondsLeft > 0) {
				timerLabel.setText("Brightness resets in " + secondsLeft + "s");
				secondsLeft--;
				handler.postDelayed(this, 1000);
			} else {
				// Sets the field directly instead of calling setBrightness; the broadcast lets the
				// activity move its bar to match.
				brightness = safeBrightness;
				overlayView.invalidate();
				send("reset-brightness-to-safe");
				resetFilter();
			}
		}
	};

	// Stops the safety countdown and takes its view away
	public void resetFilter() {
		// Changes no brightness, so calling this alone keeps the current level; the countdown's
		// end sets the safe level before it calls here.
		handler.removeCallbacks(countdown);
		removeView(safetyView);
		send("hide-safety-buttons");
	}

	public void hideOverlay() {
		// Only detaches the view; the values stay in the fields, so a later showOverlay draws the
		// same filter.
		removeView(overlayView);
	}

	public void showOverlay() {
		// The parent check makes repeated shows, from auto-sleep or from notification actions,
		// harmless.
		if (overlayView.getParent() == null) {
			windowManager.addView(overlayView, overlayParams(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.START));
		}
	}

	public void setNotificationFlags(boolean hideNotification, boolean hideTray) {
		this.hideNotification = hideNotification;
		this.hideTray = hideTray;
		updateNotification();
	}

	private PendingIntent openApp(int calledFrom) {
		Intent intent = new Intent(this, MainActivity.class).putExtra("called_from", calledFrom)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// calledFrom doubles as the request code, so 5, 4 and 8 get separate PendingIntents; with
		// a single code, FLAG_UPDATE_CURRENT would make all three share the last extras.
		return PendingIntent.getActivity(this, calledFrom, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	// Shown normally; in the tray only, at the lowest priority; or not at all
	private void updateNotification() {
		// When both flags are set, no notification is shown at all, so the service leaves the
		// foreground and removes the current notification.
		if (hideNotification && hideTray) {
			stopForeground(true);
			return;
		}
		// Before API 26 there are no channels, and the priority alone makes the notification
		// quiet.
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(this, hideNotification ? "filter_tray" : "filter")
				: new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle("Screen Balance")
				.setContentText("Filter is running").setOngoing(true)
				.setPriority(hideNotification ? Notification.PRIORITY_MIN : Notification.PRIORITY_LOW)
				.setContentIntent(openApp(5)).addAction(0, "Hide", openApp(4)).addAction(0, "Profiles", openApp(8));
		// Runs again on every flag change; reusing the same id replaces the shown notification
		// instead of adding another.
		startForeground(notificationId, builder.build());
	}
}
