/*
 * Runs a one-product purchase screen and stores its outcome. onCreate reads test or live product
 * settings from resources and builds ip with a listener whose callbacks decide the next step: buy,
 * consume, report an error or restore. On success or consume, savePurchaseState writes an
 * encrypted flag to shared preferences, then MainActivity starts in a fresh task. onActivityResult
 * passes results to ip first, and onDestroy calls ip.c().
 */
package com.example.wb;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import co.uk.quickdoc.screenbalance.R;

import com.b.a.a.a.c;
import com.b.a.a.a.f;

public class purchaseActivity extends Activity {

	/**
	 * ip is assigned only in onCreate, and every callback, onActivityResult and startPurchase read
	 * it.
	 */
	c ip;
	Boolean testMode;
	Boolean purchased = false;
	String productId = "";
	String licenseKey = "";

	private String getSeed() {
		return "wild-banana-seed";
	}

	// Stores the encrypted purchase state in shared preferences
	private void savePurchaseState(boolean purchased) {
		// Mode 0 is MODE_PRIVATE, so only this app can read the "Storage" file.
		SharedPreferences pref = getApplicationContext()
				.getSharedPreferences("Storage", 0);

		// encrypt runs before the put, so if it throws, the old "x256" value stays in place.
		try {
			if (purchased) {
				String encryptedData1 = SecretCodec.encrypt(getSeed(),
						"the-item-has-been-bought");
				pref.edit().putString("x256", encryptedData1).commit();
			} else {
				String encryptedData1 = SecretCodec.encrypt(getSeed(),
						"the-item-has-not-been-bought");
				pref.edit().putString("x256", encryptedData1).commit();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void startPurchase() {
		ip.a(this, productId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result goes to super only when ip.a returns false.
		if (!ip.a(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.purchase_view);
		setFinishOnTouchOutside(true);

		// The default 0 means a normal purchase, and any nonzero value takes the consume branch in
		// b(). Removing the extra makes later reads of this Intent see 0.
		final int consumeExtra = getIntent().getIntExtra("intentToConsume", 0);
		getIntent().removeExtra("intentToConsume");

		testMode = getResources().getBoolean(R.bool.test_mode);
		if (testMode) {
			// Test mode uses Google Play's static test product with no license key.
			productId = "android.test.purchased";
			licenseKey = null;
		} else {
			productId = getResources().getString(R.string.product_id);
			licenseKey = getResources().getString(R.string.license_key);
		}

		ip = new c(this, licenseKey, new c.a() {

			@Override
			public void b() {
				ip.e();
				ip.f();
				boolean isPurchased = ip.a(productId);

				Intent i;
				// With isPurchased true and consumeExtra 0, the user is thanked and sent to
				// MainActivity. With false and 0, a purchase starts. With a nonzero extra, the
				// consume branch runs whatever isPurchased is.
				if (isPurchased && consumeExtra == 0) {
					Toast.makeText(getBaseContext(),
							"Thank you for purchasing Screen Balance.",
							Toast.LENGTH_LONG).show();
					i = new Intent(getBaseContext(), MainActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						savePurchaseState(true);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				} else if (consumeExtra == 0) {
					startPurchase();
					// Returning skips finish(), so the activity stays open to get the purchase
					// result.
					return;
				} else {
					Boolean consumedStatus = ip.c(productId);
					if (consumedStatus) {
						Toast.makeText(getBaseContext(), "Refunded",
								Toast.LENGTH_SHORT).show();
						i = new Intent(getBaseContext(), MainActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_CLEAR_TASK
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						savePurchaseState(false);
					}

					else {
						Toast.makeText(getBaseContext(),
								"Could NOT refunded (?cause)",
								Toast.LENGTH_SHORT).show();
						finish();
						// This return also avoids startActivity with i never assigned.
						return;
					}

				}
				// With CLEAR_TASK and NEW_TASK, MainActivity replaces the whole task, not just
				// this screen.
				finish();
				startActivity(i);

			}

			@Override
			public void a(String purchasedProductId, f details) {
				// Checks the configured productId, not purchasedProductId. If the check is false,
				// the screen stays open with no message.
				boolean isPurchased = ip.a(productId);
				if (isPurchased) {
					Toast.makeText(getBaseContext(),
							"Thank you for purchasing Screen Balance.",
							Toast.LENGTH_LONG).show();
					Intent i = new Intent(getBaseContext(), MainActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					savePurchaseState(true);
					finish();
					startActivity(i);
				}

			}

			@Override
			public void a(int errorCode, Throwable error) {
				Toast.makeText(getBaseContext(),
						"Unable to purchase - Error code: "
								+ Integer.toString(errorCode), Toast.LENGTH_SHORT)
						.show();
				// Any error closes the screen and leaves the stored purchase state as it was.
				finish();
				
			}

			@Override
			public void a() {
				boolean isPurchased = ip.a(productId);
				if (isPurchased) {
					Toast.makeText(getBaseContext(), "Previous purchase restored." ,Toast.LENGTH_LONG).show();
					
					Intent i = new Intent(getBaseContext(), MainActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_NEW_TASK);

					savePurchaseState(true);
					finish();
					startActivity(i);
					
				}
			}

		});

	}

	@Override
	public void onDestroy() {
		// The null check covers destruction before onCreate assigned ip.
		if (ip != null)
			ip.c();
		super.onDestroy();
	}

}
