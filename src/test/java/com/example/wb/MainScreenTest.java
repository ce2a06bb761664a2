/*
 * Drives the main screen's pro-only features, theme, profiles, hide and help menus through
 * AppRunner. startPro is the setup for paid paths: it adds PRO to c.owned before the activity
 * starts, offers the service and switches the filter on, so changes reach a live filterService.
 * saveProfile copes with both routes to the name dialog.
 */
package com.example.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.b.a.a.a.c;

import org.junit.Test;

import co.uk.quickdoc.screenbalance.R;

public class MainScreenTest extends AppRunner {

	void startPro() {
		c.owned.add(PRO);
		offerService();
		startMain(1);
		filterSwitch().setChecked(true);
		idle();
	}

	int progress(int barId) {
		return ((SeekBar) main.findViewById(barId)).getProgress();
	}

	int background() {
		// The cast assumes the root background is a ColorDrawable; any other drawable would make
		// it throw.
		return ((ColorDrawable) main.findViewById(R.id.RelativeLayout1).getBackground()).getColor();
	}

	void saveProfile(String name) {
		menu(R.id.mLoadProfile);
		// With no profiles saved, the menu goes straight to the name dialog; once one exists, a
		// manager dialog comes first, and its positive button is Save current.
		if (dialogTitle().equals("Profile manager"))
			press(DialogInterface.BUTTON_POSITIVE); // Save current
		((EditText) shadowOf(dialog()).getView()).setText(name);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void unpaidProFeaturesShowSupportDialog() {
		startMain(1);
		// Unpaid, contrast is locked: the bar snaps back to 240, the label reads 100%, and a
		// support dialog appears instead.
		drag(R.id.seekBar4, 100);
		assertEquals(240, progress(R.id.seekBar4));
		assertEquals("Contrast (100%)", label(R.id.textView4));
		assertEquals("Support developer?", dialogTitle());
		// Each pro menu item must show the same dialog; dismissing first takes the previous dialog
		// off the screen.
		for (int id : new int[] { R.id.mHide, R.id.mAutorun, R.id.mLoadProfile, R.id.mNotify }) {
			dialog().dismiss();
			menu(id);
			assertEquals("Support developer?", dialogTitle());
		}
		menu(R.id.mColor);
		// RGB, the negative button, is pro-only, while Tint is not, as AppTest shows.
		press(DialogInterface.BUTTON_NEGATIVE); // RGB
		assertEquals("Support developer?", dialogTitle());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(purchaseActivity.class.getName(), nextActivity(main).getComponent().getClassName());
		// The refused Autostart item left the preference false.
		assertFalse(app.getSharedPreferences("Storage", 0).getBoolean("Autostart", false));
	}

	@Test
	public void contrastAndRgbModeWhenPaid() {
		startPro();
		drag(R.id.seekBar4, 120);
		// Paid, the value 120 is kept and passed straight to the service.
		assertEquals("Contrast (52%)", label(R.id.textView4));
		assertEquals(120, service.contrast);

		menu(R.id.mColor);
		press(DialogInterface.BUTTON_NEGATIVE); // RGB
		// RGB mode swaps the preset bar for the colour bars and raises the strength maximum to
		// 150.
		assertEquals(View.VISIBLE, main.findViewById(R.id.seekBar5).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.seekBar1).getVisibility());
		assertEquals(150, ((SeekBar) main.findViewById(R.id.seekBar2)).getMax());
		// The green bar's label shows the raw value, not a percentage.
		drag(R.id.seekBar6, 77);
		assertEquals("Green (77)", label(R.id.textView5));
		assertEquals(77, service.green);
	}

	@Test
	public void themeMenuSwitchesBackground() {
		startMain(1);
		menu(R.id.mTheme);
		press(DialogInterface.BUTTON_NEGATIVE); // Dark
		// Dark gives rgb(30, 30, 30), and a fresh start keeps it, so the choice is stored.
		assertEquals(Color.rgb(30, 30, 30), background());
		startMain(1);
		assertEquals(Color.rgb(30, 30, 30), background());
		menu(R.id.mTheme);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Color.WHITE, background());
	}

	@Test
	public void profilesSaveLoadAndDelete() throws Exception {
		startPro();
		// Preset 12 and the dark theme are saved together, and loading must restore both after
		// they have been changed.
		drag(R.id.seekBar1, 12);
		menu(R.id.mTheme);
		press(DialogInterface.BUTTON_NEGATIVE);
		saveProfile("Night 1");
		assertEquals("Profile saved.", toast());

		drag(R.id.seekBar1, 2);
		menu(R.id.mTheme);
		press(DialogInterface.BUTTON_POSITIVE);
		menu(R.id.mLoadProfile);
		shadowOf(dialog()).clickOnItem(0);
		assertEquals("Night 1", dialogTitle());
		press(DialogInterface.BUTTON_POSITIVE); // Load
		assertEquals(12, progress(R.id.seekBar1));
		assertEquals("Tungsten", label(R.id.textView1));
		assertEquals(Color.rgb(30, 30, 30), background());

		drag(R.id.seekBar1, 5);
		// Delivered to the running activity, so the list opens in place and item 0 puts the saved
		// 12 back over 5.
		deliver(new Intent(app, MainActivity.class).putExtra("called_from", 8)); // the notification's picker
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(12, progress(R.id.seekBar1));

		menu(R.id.mLoadProfile);
		shadowOf(dialog()).clickOnItem(0);
		press(DialogInterface.BUTTON_NEUTRAL); // Delete
		// Deleting the only profile leaves an empty name list stored, not a missing key, which
		// would read "?".
		assertEquals("", app.getSharedPreferences("Profiles", 0).getString("Name", "?"));
	}

	@Test
	public void profileNamesThatAreRefused() {
		startPro();
		saveProfile("Day");
		// Blank, duplicate and punctuated names are refused, each with its own toast.
		String[][] refused = { { "  ", "Not saved: Please enter a name." }, { "Day", "Not saved: Name already exists." },
				{ "Day!", "Not saved: Only letters & numbers allowed." } };
		for (String[] name : refused) {
			saveProfile(name[0]);
			assertEquals(name[1], toast());
		}
		// Names are kept in one string, each after a comma, so a single profile reads ",Day".
		assertEquals(",Day", app.getSharedPreferences("Profiles", 0).getString("Name", ""));
	}

	@Test
	public void hideRestartsAppOutOfRecentsAndBackKeepsFilter() {
		startPro();
		// Hide finishes this activity and starts a new one with called_from 2 that is kept out of
		// recents.
		menu(R.id.mHide);
		Intent restart = nextActivity(main);
		assertTrue(main.isFinishing());
		assertEquals(2, restart.getIntExtra("called_from", 0));
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0);

		startPro();
		// Back neither finishes the activity nor stops the filter service.
		main.onBackPressed();
		idle();
		assertFalse(main.isFinishing());
		assertTrue(main.serviceBound);
		assertTrue(shadowOf(app).getNextStoppedService() == null);
	}

	@Test
	public void helpRatesAndMailsAndShareOpensChooser() {
		Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@exampleapps.example"));
		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new android.content.pm.ActivityInfo();
		mailApp.activityInfo.packageName = "mail";
		mailApp.activityInfo.name = "mail.Compose";
		// The mail intent gets a handler first, so the E-mail button has an app to resolve to.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
		startMain(1);
		menu(R.id.mAbout);
		assertEquals("Help", dialogTitle());
		press(DialogInterface.BUTTON_POSITIVE); // Rate
		// Rate opens the store page for the app's package.
		assertEquals("market://details?id=co.uk.quickdoc.screenbalance", nextActivity(main).getDataString());
		menu(R.id.mAbout);
		press(DialogInterface.BUTTON_NEUTRAL); // E-mail
		assertEquals(Intent.ACTION_SENDTO, nextActivity(main).getAction());

		menu(R.id.mShare);
		Intent chooser = nextActivity(main);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real share intent in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Check out this cool App"));
	}
}
