/*
 * Runs whole user paths on MainActivity through AppRunner: the permission redirect, switching the
 * filter on and off, the preset and strength bars, buying, restoring and refunding pro, and the
 * codec's refusal of bad input. Tests that need filterService call offerService before startMain,
 * so the app's bind finds that instance.
 */
package com.example.wb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.b.a.a.a.c;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import co.uk.quickdoc.screenbalance.R;

public class AppTest extends AppRunner {

	@Test
	public void launcherAsksForOverlayPermissionThenOpensMainWithWelcome() {
		// Overridden here because AppRunner grants the permission by default.
		ShadowSettings.setCanDrawOverlays(false);
		main = start(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		Intent next = nextActivity(main);
		assertEquals(permissionsActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<permissionsActivity> ask = Robolectric.buildActivity(permissionsActivity.class, next).setup();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextActivity(ask.get()).getAction());

		ShadowSettings.setCanDrawOverlays(true);
		// Resuming with the permission granted makes permissionsActivity start MainActivity, and
		// that intent opens the screen that shows the first-run dialog.
		main = start(MainActivity.class, nextActivity(ask.pause().resume().get()));
		assertEquals("Welcome", dialogTitle());
		press(DialogInterface.BUTTON_POSITIVE);
		// The welcome dialog's positive button leads to the accessibility settings.
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity(main).getAction());
	}

	@Test
	public void switchStartsFilterServiceAndStateIsRestored() {
		offerService();
		startMain(1);
		filterSwitch().setChecked(true);
		idle();
		// Looks for an explicit start of the service among everything started, not only the bind.
		assertTrue(shadowOf(app).getAllStartedServices().stream()
				.anyMatch(i -> i.getComponent().getClassName().equals(filterService.class.getName())));
		assertTrue(main.serviceBound);
		assertTrue(service.overlayView.getParent() != null);
		// Switching on pushes the activity's current values, so the overlay draws what the bars
		// show.
		assertEquals(main.blueLevel, service.blue);
		assertEquals(main.strengthLevel, service.strength);

		// A second activity finds the switch still on, so the state is not taken from the first
		// instance's fields.
		startMain(1);
		assertTrue(filterSwitch().isChecked());
		filterSwitch().setChecked(false);
		idle();
		assertFalse(main.serviceBound);
		assertEquals(filterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void presetBarSetsColourAndStrengthLabelFollowsMode() {
		offerService();
		startMain(1);
		filterSwitch().setChecked(true);
		// As the app maps it, preset 17 gives red 255, blue 0 and the label "Midnight".
		drag(R.id.seekBar1, 17);
		assertEquals("Midnight", label(R.id.textView1));
		assertEquals(255, service.red);
		assertEquals(0, service.blue);

		drag(R.id.seekBar2, 10);
		// Strength is shown as progress over the mode's maximum: 10 of 55 reads 18% after the
		// switch to Tint, and 50% before it fits a maximum of 20.
		assertEquals("Strength (50%)", label(R.id.textView9));
		assertEquals(10, service.strength);
		menu(R.id.mColor);
		press(DialogInterface.BUTTON_POSITIVE); // Tint
		assertEquals(55, ((android.widget.SeekBar) main.findViewById(R.id.seekBar2)).getMax());
		assertEquals("Strength (18%)", label(R.id.textView9));
	}

	@Test
	public void unpaidPurchaseIsRefusedByTheStore() {
		startMain(1);
		menu(R.id.mPurchase);
		start(purchaseActivity.class, nextActivity(main));
		// With approvePurchases left false, the purchase screen shows the c.BILLING_UNAVAILABLE
		// code in a toast and nothing counts as bought.
		assertEquals("Unable to purchase - Error code: " + c.BILLING_UNAVAILABLE, toast());
		assertFalse(main.checkPurchased());
	}

	@Test
	public void approvedPurchaseIsSavedAndReadBackAtStart() {
		c.approvePurchases = true;
		startMain(1);
		assertTrue(item(R.id.mPurchase).isVisible());
		menu(R.id.mPurchase);
		start(purchaseActivity.class, nextActivity(main));
		assertTrue(toast().startsWith("Thank you"));
		// x256 is the key the bought state is saved under; the next start must restore pro from it
		// alone.
		assertTrue(app.getSharedPreferences("Storage", 0).contains("x256"));

		c.owned.clear(); // the saved state alone keeps pro
		startMain(1);
		assertTrue(main.purchased);
		assertFalse(item(R.id.mPurchase).isVisible());
	}

	@Test
	public void ownedPurchaseIsRestoredAtStart() {
		c.owned.add(PRO);
		startMain(1);
		assertTrue(main.purchased);
		assertTrue(main.checkPurchased());
	}

	/**
	 * The second refund has nothing left to consume, so the failure toast appears.
	 */
	@Test
	public void refundConsumesPurchaseOrSaysItCouldNot() {
		c.owned.add(PRO);
		startMain(1);
		menu(R.id.mConsume);
		start(purchaseActivity.class, nextActivity(main));
		assertEquals("Refunded", toast());
		assertFalse(main.checkPurchased());

		menu(R.id.mConsume);
		start(purchaseActivity.class, nextActivity(main));
		assertEquals("Could NOT refunded (?cause)", toast());
	}

	@Test
	public void codecRefusesWrongSeedAndDamagedData() throws Exception {
		// The second encrypt must differ from the first because of its new IV.
		String sealed = SecretCodec.encrypt("seed", "the-item-has-been-bought");
		assertEquals("the-item-has-been-bought", SecretCodec.decrypt("seed", sealed));
		assertNotEquals(sealed, SecretCodec.encrypt("seed", "the-item-has-been-bought"));
		// Two inputs must fail: a different seed, and a copy whose first Base64 character is set
		// to "A"; only AEADBadTagException counts, so any other exception fails the test.
		for (String[] attempt : new String[][] { { "other", sealed }, { "seed", "A" + sealed.substring(1) } }) {
			try {
				SecretCodec.decrypt(attempt[0], attempt[1]);
				throw new AssertionError("decrypted " + attempt[0]);
			} catch (javax.crypto.AEADBadTagException expected) {
			}
		}
	}
}
