/*
 * Walks the launch path once and prints what a user would see instead of asserting anything. It
 * resolves the launcher activity and starts MainActivity without the overlay permission. It then
 * follows the redirect into permissionsActivity, grants the permission and resumes it. Finally it
 * opens the MainActivity that permissionsActivity starts. The output ends with any open dialog's
 * title, four labels of the main screen and the state of the filter switch.
 */
package com.example.wb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import co.uk.quickdoc.screenbalance.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

// Starts the app in its host, Robolectric, as a user does: `mvn -B test -Dtest=StartApp`
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Takes the first launcher match; get(0) throws if no launcher activity is declared.
		ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		System.out.println("Launcher opens " + info.activityInfo.name);

		// setup runs create, start and resume, so any redirect MainActivity makes on start is
		// already recorded when the next line reads it.
		Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		System.out.println("Without the overlay permission: " + next.getComponent().getClassName());
		ActivityController<permissionsActivity> ask = Robolectric.buildActivity(permissionsActivity.class, next).setup();
		System.out.println("It asks: " + shadowOf(ask.get()).getNextStartedActivity().getAction());

		ShadowSettings.setCanDrawOverlays(true);
		System.out.println("The user grants it and comes back.");
		// Pausing and resuming runs onResume again with the permission granted, which starts
		// MainActivity; its intent is picked up here.
		next = shadowOf(ask.pause().resume().get()).getNextStartedActivity();
		main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Runs work posted to the main thread, so a dialog shown from a post is open before the
		// check below.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle());
		}
		System.out.println("Main screen of " + main.getClass().getSimpleName() + ":");
		for (int id : new int[] { R.id.textView1, R.id.textView9, R.id.textView2, R.id.textView4 }) {
			System.out.println("  " + ((TextView) main.findViewById(id)).getText());
		}
		Switch filter = (Switch) shadowOf(main).getOptionsMenu().findItem(R.id.action_switch).getActionView();
		System.out.println("  Filter switch: " + (filter.isChecked() ? "on" : "off"));
	}
}
