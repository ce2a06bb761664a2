/*
 * Checks filterService as a user meets it: the safety countdown for high brightness with its Keep
 * and Reset buttons, start on boot, the notification's modes and actions, and auto-sleep under
 * guarded packages. filterOn is the shared setup: it offers the real service and switches it on
 * from a fresh MainActivity, so service and main both point at live objects. Time moves with the
 * main looper's idleFor instead of real waiting.
 */
package com.example.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.b.a.a.a.c;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import co.uk.quickdoc.screenbalance.R;

public class FilterServiceTest extends AppRunner {

	void filterOn() {
		offerService();
		startMain(1);
		filterSwitch().setChecked(true);
		idle();
	}

	int buttons() {
		// VISIBLE is 0, so the OR equals VISIBLE only when both buttons are visible, and it equals
		// GONE when both are gone.
		return main.findViewById(R.id.bReset).getVisibility() | main.findViewById(R.id.bKeep).getVisibility();
	}

	@Test
	public void brightBarStartsSafetyCountdownThatResetsToSafeLevel() {
		filterOn();
		// 230 is above 204, so this starts the countdown, and the label already shows its first
		// tick of 15.
		drag(R.id.seekBar3, 230);
		assertEquals(View.VISIBLE, buttons());
		assertEquals(230, service.brightness);
		assertNotNull(service.safetyView.getParent());
		assertEquals("Brightness resets in 15s", service.timerLabel.getText().toString());

		// 16 seconds covers the ticks and the final run that sets 151; the activity's label
		// follows through the broadcast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertEquals(151, service.brightness);
		assertEquals("Brightness (40%)", label(R.id.textView2));
		assertEquals(View.GONE, buttons());
		assertNull(service.safetyView.getParent());
	}

	@Test
	public void keepStopsCountdownAndResetGoesSafeNow() {
		filterOn();
		drag(R.id.seekBar3, 230);
		// Keep must stop the countdown, so the level is still 230 after 20 simulated seconds.
		main.findViewById(R.id.bKeep).performClick();
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(230, service.brightness);
		assertEquals(View.GONE, buttons());
		assertNull(service.safetyView.getParent());

		drag(R.id.seekBar3, 240);
		// Reset goes to the safe level at once instead of waiting for the countdown.
		main.findViewById(R.id.bReset).performClick();
		idle();
		assertEquals(151, service.brightness);
		assertEquals(View.GONE, buttons());
	}

	@Test
	public void bootStartsAppWhenAutostartIsOnAndFilterComesBack() {
		// Autostart is off by default, so the first boot broadcast starts nothing.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());

		c.owned.add(PRO);
		filterOn();
		// The menu item writes Autostart into the Storage preferences, which is what BootReceiver
		// reads.
		menu(R.id.mAutorun);
		assertTrue(app.getSharedPreferences("Storage", 0).getBoolean("Autostart", false));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent boot = shadowOf(app).getNextStartedActivity();
		assertEquals(3, boot.getIntExtra("called_from", 0));
		// A new service replaces the old one as after a reboot, so the checks below show that the
		// boot-started activity brings the filter back by itself.
		service.onDestroy();
		offerService();
		main = start(MainActivity.class, boot);
		assertTrue(main.serviceBound);
		assertNotNull(service.overlayView.getParent());
	}

	@Test
	public void notificationShowsInTrayOnlyOrNotAtAll() throws Exception {
		c.owned.add(PRO);
		filterOn();
		Notification shown = shadowOf(service).getLastForegroundNotification();
		// Each PendingIntent keeps its own called_from value, 5, 4 or 8, because filterService
		// uses that value as the request code.
		assertEquals(5, shadowOf(shown.contentIntent).getSavedIntent().getIntExtra("called_from", 0));
		assertEquals(4, shadowOf(shown.actions[0].actionIntent).getSavedIntent().getIntExtra("called_from", 0));
		assertEquals(8, shadowOf(shown.actions[1].actionIntent).getSavedIntent().getIntExtra("called_from", 0));

		// Tray-only mode uses the quieter channel and the minimum priority.
		service.setNotificationFlags(true, false);
		Notification tray = shadowOf(service).getLastForegroundNotification();
		assertEquals("filter_tray", tray.getChannelId());
		assertEquals(Notification.PRIORITY_MIN, tray.priority);

		menu(R.id.mNotify);
		press(DialogInterface.BUTTON_POSITIVE);
		// The dialog's positive choice hides the notification fully, so the service leaves the
		// foreground.
		assertTrue(shadowOf(service).isForegroundStopped());

		service.onDestroy(); // the choice reaches the next filter too
		offerService();
		startMain(1);
		// The fresh service posted a notification in onCreate, so this shows that the saved choice
		// was applied again after binding.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void notificationActionsHideAndShowFilterAndOpenPicker() throws Exception {
		filterOn();
		Notification shown = shadowOf(service).getLastForegroundNotification();
		// Delivering the saved intents plays the user's taps: Hide removes the overlay, the body
		// brings it back, and Profiles opens the picker, which with no profiles only shows a
		// toast.
		deliver(shadowOf(shown.actions[0].actionIntent).getSavedIntent());
		assertNull(service.overlayView.getParent());
		deliver(shadowOf(shown.contentIntent).getSavedIntent());
		assertNotNull(service.overlayView.getParent());
		deliver(shadowOf(shown.actions[1].actionIntent).getSavedIntent());
		assertEquals("No saved profiles.", toast());
	}

	@Test
	public void autoSleepHidesFilterUnderInstallerAndWakesForOtherApps() {
		// The watcher runs before any filter exists, so its first event finds running null and
		// must not start anything.
		WindowChangeDetectingService watcher = Robolectric.buildService(WindowChangeDetectingService.class).create().get();
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		event.setPackageName("com.google.android.packageinstaller");
		watcher.onAccessibilityEvent(event);
		assertNull(shadowOf(app).getNextStartedService());

		filterOn();
		assertEquals(View.VISIBLE, main.findViewById(R.id.bService).getVisibility());
		// The button leads through a dialog to the accessibility settings; the test then feeds the
		// watcher directly, as the system would once the service is enabled.
		main.findViewById(R.id.bService).performClick();
		press(DialogInterface.BUTTON_POSITIVE); // Enable Service
		assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity(main).getAction());
		watcher.onAccessibilityEvent(event);
		assertNull(service.overlayView.getParent());
		// Any package outside the list wakes the filter, because the watcher remembered that it
		// was sleeping.
		event.setPackageName("com.example.other");
		watcher.onAccessibilityEvent(event);
		assertNotNull(service.overlayView.getParent());
	}
}
