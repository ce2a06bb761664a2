/*
 * Reacts only to window-state changes while a filter is running. It removes the overlay when a
 * listed installer or permission package comes to the front, and it puts the overlay back at the
 * next other app. It reads the filter through filterService.running and never starts one.
 */
package com.example.wb;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import java.util.Arrays;
import java.util.List;

// Auto-sleep: hides the running filter while an app that refuses touches under overlays is in front
public class WindowChangeDetectingService extends AccessibilityService {

	static final List<String> touchGuardedPackages = Arrays.asList("com.android.packageinstaller",
			"com.google.android.packageinstaller", "com.android.permissioncontroller",
			"com.google.android.permissioncontroller");

	/**
	 * Remembers that this service hid the overlay, so showOverlay runs only on the way out of a
	 * guarded app, not on every window change.
	 */
	boolean sleeping;

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		filterService filter = filterService.running;
		if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || filter == null
				|| event.getPackageName() == null) {
			return;
		}
		if (touchGuardedPackages.contains(event.getPackageName().toString())) {
			filter.hideOverlay();
			sleeping = true;
		} else if (sleeping) {
			filter.showOverlay();
			sleeping = false;
		}
	}

	@Override
	public void onInterrupt() {
	}
}
