/*
 * Base class for the Robolectric tests. It resets shared state before each test and plays the
 * system's part by handing out the real filterService and delivering intents. It drives
 * MainActivity through its menu, bars, dialogs and toasts. Most helpers call idle afterwards, so
 * work the app posts to the main looper has run before a test asserts. The main and service fields
 * always hold the latest instances, and each start or offer replaces them.
 */
package com.example.wb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.b.a.a.a.c;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import co.uk.quickdoc.screenbalance.R;

// Plays the user's and the system's part for the tests
@RunWith(RobolectricTestRunner.class)
public abstract class AppRunner {

	static final String PRO = "screenbalance_pro";
	Application app;
	ActivityController<MainActivity> mainController;
	MainActivity main;
	filterService service;

	@Before
	public void grantOverlay() {
		app = RuntimeEnvironment.getApplication();
		// The static fields of c outlive a single test, so every test starts from the same values
		// here.
		c.approvePurchases = false;
		c.owned.clear();
		// Granted by default; a test that needs the request flow turns it off first.
		ShadowSettings.setCanDrawOverlays(true);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	<T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	MainActivity startMain(int calledFrom) {
		// Builds a fresh controller on each call and overwrites main, so a second call gives a new
		// activity that reads what the first one saved.
		mainController = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("called_from", calledFrom)).setup();
		idle();
		return main = mainController.get();
	}

	// The system hands an intent to the running MainActivity (singleTop)
	void deliver(Intent intent) throws InterruptedException {
		mainController.newIntent(intent);
		// Fifty rounds of 10 ms give a background thread about half a second to post its result
		// before the test goes on.
		for (int i = 0; i < 50; i++) { // the app hands some work to a thread that posts back
			Thread.sleep(10);
			idle();
		}
	}

	@After
	public void stopService() {
		// Destroying the service clears filterService.running, so the next test's auto-sleep
		// checks do not see a leftover filter.
		if (service != null)
			service.onDestroy();
	}

	// The system binds the real service when the app asks for it
	filterService offerService() {
		// Creating the service runs onCreate, so the overlay is already added and a foreground
		// notification posted before the app binds.
		service = Robolectric.buildService(filterService.class).create().get();
		// From here on, any bind to filterService connects to this instance through its
		// LocalBinder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, filterService.class),
				service.onBind(null));
		return service;
	}

	MenuItem item(int id) {
		return shadowOf(main).getOptionsMenu().findItem(id);
	}

	void menu(int id) {
		// Calls the handler directly, so the item's visible state is not consulted.
		main.onOptionsItemSelected(item(id));
		idle();
	}

	Switch filterSwitch() {
		return (Switch) item(R.id.action_switch).getActionView();
	}

	void drag(int barId, int value) {
		SeekBar bar = (SeekBar) main.findViewById(barId);
		bar.setProgress(value);
		// setProgress reports fromUser as false, so the listener is called by hand with true and
		// then with the touch release, where the app may act on the final value.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onProgressChanged(bar, value, true);
		listener.onStopTrackingTouch(bar);
		idle();
	}

	String label(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Returns only the latest dialog; once another dialog opens, the earlier one can no longer be
	 * reached here.
	 */
	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String dialogTitle() {
		return shadowOf(dialog()).getTitle().toString();
	}

	static void press(int button) {
		// The click runs the button's listener; idle then lets posted work, such as a follow-up
		// dialog, appear.
		dialog().getButton(button).performClick();
		idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	Intent nextActivity(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}
}
