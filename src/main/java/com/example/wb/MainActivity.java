/*
 * Main screen of a screen color filter: it turns slider positions and preset tables into red,
 * green, blue, strength, contrast and brightness levels, draws a preview, and hands the levels to
 * a bound filterService that draws the real overlay. Settings persist in the "Storage"
 * preferences, and profiles in "Profiles" as parallel comma-joined strings. An int "called_from"
 * extra, read in onCreate and onNewIntent, drives start, hide and show flows. Purchase state
 * limits RGB mode, contrast, autorun, hiding, notification options and profiles. onCreate must
 * find the views before loadSettings, and onResume must create the preview bitmap before
 * applyFilter draws into it.
 */
package com.example.wb;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.quickdoc.screenbalance.R;

import com.b.a.a.a.c;
import com.b.a.a.a.f;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * All UI state lives in plain fields shared by slider listeners, dialog callbacks, the broadcast
 * receiver and the service connection. Every one of them runs on the main thread, so no locking is
 * used.
 */
@SuppressLint("CutPasteId") public class MainActivity extends Activity {
	
	// Declare these so they are accessible by all void's....
	Boolean filterOn;
	/**
	 * True gives a white background in applyThemeBackground, false gives rgb(30, 30, 30); it is
	 * saved under "Theme".
	 */
	boolean lightTheme;
	
	Switch filterSwitch;
	Bitmap previewBitmap;
	Canvas previewCanvas;
	Paint maskPaint,shadowPaint,gradientPaint;
	ImageView previewImage;
	TextView presetLabel,strengthLabel,timerLabel,contrastLabel,redLabel,greenLabel,blueLabel,brightnessLabel;
	MenuItem autorunItem,hideItem,notifyItem,purchaseItem,consumeItem;
	LayoutInflater layoutInflater;
	WindowManager.LayoutParams overlayParams;
	SeekBar balanceBar, strengthBar,contrastBar,redBar,blueBar,greenBar,brightnessBar;
	Button resetButton,keepButton;
	/**
	 * Inflated in initOverlayView with no parent. Here it only supplies timerLabel, and onDestroy
	 * removes it from windowManager if it is shown.
	 */
	View safetyView;
	Intent serviceIntent;
	WindowManager windowManager;
	AlertDialog supportDialog;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected. The helpers that use it
	 * check serviceBound first.
	 */
	filterService filterControl;
	
	/**
	 * Read from a boolean resource and forced to true whenever trialMode is on; it picks the test
	 * product id and shows the test toasts.
	 */
	boolean testMode;
	String productId = "";
	boolean purchased = false;
	String licenseKey = "";
	/**
	 * A brightness progress above this value when the slider is released with the filter on
	 * reveals the reset and keep buttons.
	 */
	int brightnessWarnLevel = 204;
	/**
	 * Brightness progress used by the reset button and the "reset-brightness-to-safe" message. The
	 * label formula gives (255 - 151) / 255 * 100 = 40.78, shown as "Brightness (40%)".
	 */
	int safeBrightness = 151;
	Date expiryDate = null;
	int redLevel = 0;
	int greenLevel = 0;
	int blueLevel = 0;
	/**
	 * Alpha of the tint layer. applyColorModeControls clamps it to the strength slider maximum for
	 * the current mode.
	 */
	int strengthLevel = 0;
	int brightnessLevel = 0;
	int contrastLevel = 0;
	/**
	 * The preview canvas is square, a third of getDisplaySize on each side; onResume uses this
	 * size for every new bitmap.
	 */
	int canvasWidth = 0;
	int canvasHeight = 0;
	boolean autorunEnabled = false;
	boolean notificationEnabled = false;
	boolean trayNotification = false;
	private boolean hideAfterStart;
	
	/**
	 * One of "White_balance", "Tint" or "RGB". Only "RGB" reads the three color sliders; the other
	 * two look up the preset tables.
	 */
	String colorMode = "White_balance";
	
	long lastUpdateTime = 0;
	long updateIntervalMs = 300;
	
	/**
	 * redPresets, greenPresets and bluePresets are parallel tables of 18 entries indexed by the
	 * balance slider position 0..17, matching presetNames. For example index 3, "Daylight: Magenta
	 * fix (weak)", gives red 130, green 0, blue 255, and index 0, "Twilight", gives 0, 0, 190.
	 */
	final int[] redPresets = {0,0,34,130,190,255,255,255,255, 255,255,255,255,255, 255,255,255,255};

	final int[] greenPresets = {0,0,0,0,0,0,34,130,190, 255,255,255,255,255, 190,130,34,0};

	final int[] bluePresets = {190,255,255,255,255,255,255,255,255, 255,190,130,34,0, 0,0,0,0};

	/**
	 * Labels for the 18 preset indexes. The array length must stay equal to the preset tables and
	 * to balanceBar max + 1.
	 */
	final String[] presetNames = {"Twilight", "Shade", "Daylight", "Daylight: Magenta fix (weak)", "Daylight: Magenta fix (medium)", "Daylight: Magenta fix (strong)", //
			"Fluorescent: Magenta fix (strong)","Fluorescent: Magenta fix (medium)",  "Fluorescent: Magenta fix (weak)", "Fluorescent", "Fluorescent (warm)", "Fluorescent (warmer)", //
			"Tungsten", "Incandescent", "Sunrise", "Candlelight", "Sunset", "Midnight"};

	/**
	 * loadSettings reads this with a default of true. saveSettings always writes false, so the
	 * welcome dialog appears only until the first save.
	 */
	Boolean firstRun = true;
	/**
	 * Set when onCreate gets called_from 7. onServiceConnected clears it and hides the app,
	 * because hiding needs the bound service to hide the overlay.
	 */
	public boolean startPending = false;
	
	// Connect to and bind service variables
	boolean serviceBound;
	/**
	 * On connect it stores the binder's service and at once pushes the current levels and
	 * notification flags. A service started before the sliders were read still matches the UI.
	 */
	ServiceConnection serviceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// Save flag to indicate service is bound
			serviceBound = true;
			filterService.LocalBinder binder = (filterService.LocalBinder) iBinder;
			filterControl = binder.getService();
			pushFilterValues();
			updateServiceNotification();
			
			// If hiding was requested before the service was bound, hide the app now
			if (startPending)
			{
				startPending = false; 
				hideApp();
			}
		}
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Save flag to indicate service is no longer bound
			serviceBound = false;
			filterControl = null;
		}
	};
			
	// Method to check if the accessibility service is enabled on the user's device
	public static boolean isAccessibilityServiceEnabled(Context context, String accessibilityService)
	{
		AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
	    List<AccessibilityServiceInfo> enabledServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);

		for (AccessibilityServiceInfo enabledService : enabledServices)
		{
			String enabledServiceId = enabledService.getId();
			if (accessibilityService.equals(enabledServiceId))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The same key is passed to SecretCodec for both encrypting and decrypting the stored purchase
	 * marker. Encrypted values stay readable only while both sides use the same key.
	 */
	private String getSecretKey()
	{
		return "wild-banana-seed";
	}
	
	// Store the encrypted purchase state
	private void saveLicenseState(boolean state)
	{
		SharedPreferences appKeysCompressed = getApplicationContext().getSharedPreferences("Storage", Context.MODE_PRIVATE);
    		try {
    			if(state)
    			{
    				String encryptedPassword = SecretCodec.encrypt(getSecretKey(), "the-item-has-been-bought");
				appKeysCompressed.edit().putString("x256", encryptedPassword).commit();
    			}
    			else
    			{
    				String encryptedPassword2 = SecretCodec.encrypt(getSecretKey(), "the-item-has-not-been-bought");
				appKeysCompressed.edit().putString("x256", encryptedPassword2).commit();
    			}        				
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
	}
	
	// Retrieve user's settings
	private void loadSettings(boolean pick) 
	{
		SharedPreferences appKeys = getApplicationContext().getSharedPreferences("Storage", Context.MODE_PRIVATE);

		// Autorun is only restored for a confirmed purchase outside the restricted load; otherwise
		// the field keeps its current value.
		if (purchased & !pick)
		{
			autorunEnabled = appKeys.getBoolean("Autostart", false);
		}
		
		firstRun = appKeys.getBoolean("FirstRun", true);
		filterOn = appKeys.getBoolean("Shown", false);
		lightTheme = appKeys.getBoolean("Theme", true);
		colorMode = appKeys.getString("ColorMode", "White_balance");
		
		// Reset color mode to white mode if the item has not been purchased.
		if(!purchased && colorMode.equals("RGB"))
			colorMode = "White_balance";
		
		if(purchased) 
			notificationEnabled = appKeys.getBoolean("Notification", false);
		
		if(purchased)
			trayNotification = appKeys.getBoolean("NotificationTray", false);
		
		// Missing color keys default to preset 3, the same default index used for "Balance" below.
		redLevel = appKeys.getInt("Red", redPresets[3]);
		greenLevel = appKeys.getInt("Green", greenPresets[3]);
		blueLevel = appKeys.getInt("Blue", bluePresets[3]);
		
		// Menu items and the switch exist only after onCreateOptionsMenu, which usually runs after
		// onCreate, hence the null checks.
		if (filterSwitch != null)
			filterSwitch.setChecked(filterOn); 
		
		if (autorunItem != null)
			autorunItem.setChecked(autorunEnabled);
		
		if (notifyItem != null)
			notifyItem.setChecked(notificationEnabled); 
		
		balanceBar.setMax(17); // 18 items
		balanceBar.setProgress(appKeys.getInt("Balance",3));
		presetLabel.setText(presetNames[balanceBar.getProgress()]);
		
		strengthLevel = appKeys.getInt("Strength",15);
		
		if(brightnessBar != null)
			brightnessBar.setProgress(appKeys.getInt("Brightness",0));
		// The label inverts the slider: progress 0 shows 100% and 255 shows 0%. For example 51
		// gives (204 / 255) * 100 = 80%.
		brightnessLabel.setText("Brightness ("+String.valueOf((int)(((255-(float)brightnessBar.getProgress())/255)*100))+"%)");
		
		if(!pick & purchased)
			contrastBar.setProgress(appKeys.getInt("Contrast",contrastBar.getMax()));
		else
			contrastBar.setProgress(contrastBar.getMax());
		// Integer arithmetic: progress 126 gives 12600 / 252 = 50, plus 5, shown as "Contrast
		// (55%)".
		contrastLabel.setText("Contrast (" +String.valueOf((contrastBar.getProgress()*100/252)+5)+"%)");
		
		applyThemeBackground();
		applyColorModeControls();
	}
	
	/**
	 * The service is both started and bound, so it keeps running after the activity unbinds.
	 * serviceBound becomes true only in the connection callback, so the notification update here
	 * acts only when a binding already exists; onServiceConnected repeats it.
	 */
	private void startFilterService() {
		// Start the filter service
		startService(serviceIntent);
		// Ask Android to create a connection between the Activity and Service
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		
		updateServiceNotification();
	}

	/**
	 * Acts only while bound. serviceBound is cleared here because onServiceDisconnected is not
	 * called for a voluntary unbind.
	 */
	private void stopFilterService() {
		if (serviceBound) {
			// Remove the connection between the Activity and the Service
			unbindService(serviceConnection);
			// Stop the filter service
			stopService(serviceIntent);
			serviceBound = false;
		}
	}

	/**
	 * Sends the two notification options to the service. With no binding the call is skipped, and
	 * the values reach the service on the next connect.
	 */
	private void updateServiceNotification() {
		if (serviceBound) {
			filterControl.setNotificationFlags(notificationEnabled, trayNotification);
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK starts the purchase screen in a new task.
	 */
	private void openPurchase() {
		Intent i = new Intent(MainActivity.this, purchaseActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	// Tell the service the app is being hidden, then move the app out of sight
	private void hideApp() {
		backgrounding = true;
		if (serviceBound) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					MainActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							filterControl.hideOverlay();
						}
					});
				}
			}).start();
		}
		getIntent().removeExtra("called_from");
		if (hideAfterStart) {
			Intent a = new Intent(MainActivity.this, MainActivity.class);
			a.putExtra("called_from", 6);
			a.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(a);
		} else {
			moveTaskToBack(true);
		}
		backgrounding = false;
	}

	/**
	 * On M and later, without overlay permission the service is not started. The next applyFilter
	 * with the filter on tries again.
	 */
	private void startServiceIfPermitted() {
		if (canDrawOverlays()) {
			startFilterService();
		}
	}

	private void disconnectService() {
		stopFilterService();
	}

	/**
	 * Values reach the service only while bound; an unbound service receives them in
	 * onServiceConnected instead.
	 */
	private void pushFilterValues() {
		if (serviceBound) {
			filterControl.setFilterValues(strengthLevel, redLevel, greenLevel, blueLevel, contrastLevel, brightnessLevel);
		}
	}
	
	// Apply filter modes
	private void applyFilter() 
	{
		// RGB mode takes raw slider values. The other modes index all three preset tables with the
		// balance position, e.g. position 0 gives (0, 0, 190).
		if (colorMode.equals("RGB"))
		{
			redLevel = redBar.getProgress();
			greenLevel=greenBar.getProgress();
			blueLevel = blueBar.getProgress();
		}
		else
		{
			redLevel = redPresets[balanceBar.getProgress()];
			greenLevel=greenPresets[balanceBar.getProgress()];
			blueLevel = bluePresets[balanceBar.getProgress()];
		}
		
		if (brightnessBar != null)
		{
			brightnessLevel=brightnessBar.getProgress();
		}
		
		contrastLevel=contrastBar.getProgress();

		// Unboxing filterOn; it is non-null from onCreate onward.
		if (filterOn) 
		{
			if (!serviceBound)
				startServiceIfPermitted();

			// previewBitmap is recycled and nulled in onStop and rebuilt in onResume, so drawing
			// is skipped while the activity is stopped.
			if (previewBitmap != null && !previewBitmap.isRecycled()) {
				previewCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				drawGradientPreview();
				previewImage.setImageBitmap(previewBitmap);
			}
			pushFilterValues();
			} 
		else 
		{
			// Turning the filter off unbinds and stops the service. Nothing happens if it is not
			// bound.
			disconnectService();
			
			if (previewBitmap != null && !previewBitmap.isRecycled()) 
			{
				previewCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				drawGradientPreview();
				// Three translucent layers are stacked over the left half only, leaving the right
				// half unfiltered for comparison. First comes the tint, with strength as alpha:
				// strength 15 on preset 3 draws argb(15, 130, 0, 255).
				maskPaint.setARGB(strengthLevel, redLevel, greenLevel, blueLevel);
				previewCanvas.drawRect(0, 0, previewCanvas.getWidth()/2, previewCanvas.getHeight(), maskPaint);
				// Grey layer whose alpha falls as contrast rises: contrast 200 gives alpha 255 -
				// 200 - 15 = 40.
				maskPaint.setARGB(255 - contrastLevel - 15, 50, 50, 50);
				previewCanvas.drawRect(0, 0, previewCanvas.getWidth()/2, previewCanvas.getHeight(), maskPaint);
				// Black layer whose alpha is the brightness progress itself, so higher progress
				// gives a darker preview.
				maskPaint.setARGB(brightnessLevel, 0, 0, 0);
				previewCanvas.drawRect(0, 0, previewCanvas.getWidth()/2, previewCanvas.getHeight(), maskPaint);
				previewImage.setImageBitmap(previewBitmap);
			}
		}
	}

	// Save user's settings
	private void saveSettings() {
		SharedPreferences appKeys = getApplicationContext().getSharedPreferences("Storage", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = appKeys.edit();
		editor.putBoolean("Autostart", autorunEnabled); 
		editor.putBoolean("FirstRun", false);
		editor.putBoolean("serviceMessageShown", true);
		editor.putInt("Balance", balanceBar.getProgress());
		editor.putInt("Strength", strengthBar.getProgress());
		editor.putInt("Brightness", brightnessBar.getProgress());
		editor.putInt("Contrast", contrastBar.getProgress());
		editor.putBoolean("Shown", filterOn);
		editor.putBoolean("Theme", lightTheme);
		editor.putString("ColorMode", colorMode);
		editor.putBoolean("Notification", notificationEnabled);
		editor.putBoolean("NotificationTray", trayNotification);
		
		editor.putInt("Red", redBar.getProgress());
		editor.putInt("Green", greenBar.getProgress());
		editor.putInt("Blue", blueBar.getProgress());
		editor.commit();
	}
	
	/**
	 * Only the root layout's background changes; the other views keep their colors.
	 */
	private void applyThemeBackground()
	{
		RelativeLayout relativeLayout = ((RelativeLayout) findViewById(R.id.RelativeLayout1));
		if (lightTheme)
			relativeLayout.setBackgroundColor(Color.WHITE);
		else
			relativeLayout.setBackgroundColor(Color.rgb(30, 30, 30));
	}
	
	// Apply color mode to the interface
	private void applyColorModeControls()
	{
		if(colorMode.equals("White_balance")) 
		{
			strengthBar.setMax(20);
		}
		else if(colorMode.equals("Tint"))
		{
			strengthBar.setMax(55);
		}
		else if(colorMode.equals("RGB")) 
		{
			strengthBar.setMax(150);
		}

		if(colorMode.equals("RGB")) 
		{
			// Programmatic setProgress passes fromUser false to the listeners, so these calls do
			// not trigger applyFilter themselves.
			redBar.setProgress(redLevel);
			greenBar.setProgress(greenLevel);
			blueBar.setProgress(blueLevel);
			redLabel.setText("Red ("+String.valueOf(redLevel)+")");
			greenLabel.setText("Green ("+String.valueOf(greenLevel)+")");
			blueLabel.setText("Blue ("+String.valueOf(blueLevel)+")");
			
			redBar.setVisibility(View.VISIBLE);
			greenBar.setVisibility(View.VISIBLE);
			blueBar.setVisibility(View.VISIBLE);
			redLabel.setVisibility(View.VISIBLE);
			greenLabel.setVisibility(View.VISIBLE);
			blueLabel.setVisibility(View.VISIBLE);
			
			balanceBar.setVisibility(View.GONE);
			presetLabel.setVisibility(View.GONE);	
		}
		else
		{
			redBar.setVisibility(View.GONE);
			greenBar.setVisibility(View.GONE);
			blueBar.setVisibility(View.GONE);
			redLabel.setVisibility(View.GONE);
			greenLabel.setVisibility(View.GONE);
			blueLabel.setVisibility(View.GONE);
			
			balanceBar.setVisibility(View.VISIBLE);
			presetLabel.setVisibility(View.VISIBLE);	
		}
		
		if(strengthLevel > strengthBar.getMax())
			strengthLevel = strengthBar.getMax();
		strengthBar.setProgress(strengthLevel);
		// The percentage is progress over max: 10 of 20 shows "Strength (50%)".
		strengthLabel.setText("Strength ("+String.valueOf((int)((((float)strengthBar.getProgress()/strengthBar.getMax())*100))) +"%)");
		applyFilter();
	}

	// Get actual screen size (longest side, scaled by 1.2)
	private int getDisplaySize()
	{
		Display display = this.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		int width = outMetrics.widthPixels;
		int height = outMetrics.heightPixels;

		  try {
		    width = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
		    height = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
		  } catch (Exception e) {
		  }

		  try { 
		      Point realSize = new Point();
		      Display.class.getMethod("getRealSize", Point.class)
		   .invoke(display, realSize);
		      width = realSize.x;
		      height = realSize.y;
		  } catch (Exception e) { }  
		    
		  return (int) ((width > height ? width : height) * 1.2);
	}
	
	// Init overlay layout
		private void initOverlayView() 
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
			{
				overlayParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
			}
			else 
			{
				overlayParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
			}

			layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			safetyView = layoutInflater.inflate(R.layout.safety, null);
		}
	
	// Draw preview
	private void drawGradientPreview() 
	{
		int right=canvasWidth-30, bottom=canvasHeight-30;
		
		previewCanvas.drawRect(30, 30, right, bottom, shadowPaint);
		
		Shader shader = new LinearGradient(0, 0, right, 0, Color.BLACK, Color.WHITE, Shader.TileMode.CLAMP);
		gradientPaint.setShader(shader);
		previewCanvas.drawRect(30, 30, right, bottom - ((bottom - 30) / 2), gradientPaint);
		
		shader = new LinearGradient(0, 0, right, 0, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
		gradientPaint.setShader(shader);
		previewCanvas.drawRect(30, 30 + ((bottom - 30) / 2), right, bottom, gradientPaint);
	}

	// True while the app is being hidden
	boolean backgrounding;
	
	/**
	 * Before M the overlay permission is granted at install, so true is returned without asking.
	 */
	private boolean canDrawOverlays() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.canDrawOverlays(this);
		} else {
			return true;
		}
	}

	private void showToast(String myMessage) 
	{
		Toast.makeText(this, myMessage, Toast.LENGTH_LONG).show();
	}
	
/**
 * Handles local broadcasts with action "custom-event-name", registered in onStart and unregistered
 * in onDestroy. The "message" extra is compared case-insensitively against each command in turn.
 * The brightness reset only moves the slider and label; the level fields change on the next
 * applyFilter. "config-change" has no action.
 */
private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		if (message.equalsIgnoreCase("show-safety-buttons")) {
			if (resetButton != null) 
			{
				resetButton.setVisibility(View.VISIBLE);
			}
			if (keepButton != null) 
			{
				keepButton.setVisibility(View.VISIBLE);
			}
		}
        if (message.equalsIgnoreCase("hide-safety-buttons")) {
			if (resetButton != null) {
				resetButton.setVisibility(View.GONE);
			}
			if (keepButton != null) {
				keepButton.setVisibility(View.GONE);
			}
		}
		if (message.equalsIgnoreCase("reset-brightness-to-safe")) {
			if (brightnessBar != null) {
				brightnessBar.setProgress(safeBrightness);
			}
			if (brightnessLabel != null) {
				brightnessLabel.setText("Brightness (" +
						String.valueOf((int) (((255 - (float) safeBrightness) / 255) * 100)) + "%)");
			}
		}
		if (message.equalsIgnoreCase("close-the-app")) {
			finish();
		}
		if (message.equalsIgnoreCase("config-change")) {

		}
	}
};

	void setMenuChecked(MenuItem item, Boolean set) {
		item.setChecked(set);
	}

	/**
	 * Profiles are stored as ten parallel strings, each a comma-joined list that starts with a
	 * comma because the first save appends to "". The stored strings are read when the dialog is
	 * built, and slider values are read when OK is pressed. The builder uses the application
	 * context, so the window is given an overlay type before show(), which needs the overlay
	 * permission.
	 */
	void saveProfile() 
	{
		SharedPreferences profiles = getApplicationContext().getSharedPreferences("Profiles", Context.MODE_PRIVATE);
		
		final String existingNames = profiles.getString("Name", "");
		final String themeStore = profiles.getString("ThemeLight", "");
		final String colorModeStore = profiles.getString("ColorMode", "");
		final String wbStore = profiles.getString("WB", "");
		final String rStore = profiles.getString("R", "");
		final String gStore = profiles.getString("G", "");
		final String bStore = profiles.getString("B", "");
		final String strStore = profiles.getString("Strength", "");
		final String conStore = profiles.getString("Contrast", "");
		final String brightnessStore = profiles.getString("Brightness", "");

		final AlertDialog.Builder profileStoreBuilder = new AlertDialog.Builder(getApplicationContext(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		profileStoreBuilder.setTitle("Save profile");
		profileStoreBuilder.setMessage("Enter a name for the profile.");
		profileStoreBuilder.setCancelable(false);

	    final EditText input = new EditText(this);
	    profileStoreBuilder.setView(input);

		profileStoreBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		{
		      @Override
		      public void onClick(DialogInterface dialog, int whichButton) 
		      {
		        final String profileName = input.getText().toString().trim();
		        if(profileName.equals("") | profileName.equals(" "))
		        {
					showToast("Not saved: Please enter a name.");
		        }
		        else if(existingNames.contains(","+profileName+",") || existingNames.endsWith(","+profileName)) 							
		        {
		        	showToast("Not saved: Name already exists.");
		        }
		        else if(!profileName.matches("^[a-zA-Z0-9 ]+$"))
		        {
		        	// Only letters, digits and spaces are allowed, so a name can never contain the
		        	// comma separator.
		        	showToast("Not saved: Only letters & numbers allowed.");
		        }
		        else
		        {
			      	SharedPreferences.Editor profileEditor;
			      	profileEditor = profiles.edit();
			      	// Appending to all ten strings in one commit keeps the index of a profile the
			      	// same across every key.
			      	profileEditor.putString("Name", existingNames+","+profileName);
			     	profileEditor.putString("ThemeLight", themeStore+","+String.valueOf(lightTheme));
			     	profileEditor.putString("ColorMode", colorModeStore+","+colorMode);
		     		profileEditor.putString("WB", wbStore+","+String.valueOf(balanceBar.getProgress()));	
		     		profileEditor.putString("R", rStore+","+String.valueOf(redBar.getProgress()));
		     		profileEditor.putString("G", gStore+","+String.valueOf(greenBar.getProgress()));
		     		profileEditor.putString("B", bStore+","+String.valueOf(blueBar.getProgress()));
			     	profileEditor.putString("Strength", strStore+","+String.valueOf(strengthBar.getProgress()));
			     	profileEditor.putString("Contrast", conStore+","+String.valueOf(contrastBar.getProgress()));	
			     	profileEditor.putString("Brightness", brightnessStore+","+String.valueOf(brightnessBar.getProgress()));	
			     	profileEditor.commit();
			     	showToast("Profile saved.");
		        }
		      }
		    });

		    profileStoreBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int whichButton) 
		      {
		        // Cancelled.
		      }
		    });
			AlertDialog picker = profileStoreBuilder.create();
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				picker.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
			} else {
				picker.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
			picker.show();
	}
	
	/**
	 * With manage true, tapping a name offers load or delete and there is a "Save current" button.
	 * With manage false, tapping loads at once. Each stored string is split on commas, and element
	 * 0 is the empty piece before the leading comma. When no names exist, manage opens saveProfile
	 * and the plain list shows a toast.
	 */
	void showProfileManager(Boolean manage) 
	{
		SharedPreferences profiles = getApplicationContext().getSharedPreferences("Profiles", Context.MODE_PRIVATE);
		
		final String[] existingNames = profiles.getString("Name", "").split(",");
		final String[] themeStore = profiles.getString("ThemeLight", "").split(",");
		final String[] colorModeStore = profiles.getString("ColorMode", "").split(",");
		final String[] wbStore = profiles.getString("WB", "").split(",");
		final String[] rStore = profiles.getString("R", "").split(",");
		final String[] gStore = profiles.getString("G", "").split(",");
		final String[] bStore = profiles.getString("B", "").split(",");
		final String[] strStore = profiles.getString("Strength", "").split(",");
		final String[] conStore = profiles.getString("Contrast", "").split(",");
		final String[] brightnessStore = profiles.getString("Brightness", "").split(",");
		
		final AlertDialog.Builder profileListBuilder;
		
		if(profiles.getString("Name", "").equals("")) //If no profiles are present
		{
			if(manage == true) //For profile manager user only
				saveProfile();
			else
				Toast.makeText(getBaseContext(),"No saved profiles.", Toast.LENGTH_SHORT).show();
		}
		else
		{		
			profileListBuilder = new AlertDialog.Builder(getApplicationContext(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			profileListBuilder.setIcon(R.drawable.ic_launcher);
	       	if(manage == true)
	       		profileListBuilder.setTitle("Profile manager");
	       	else
		   		profileListBuilder.setTitle("Profiles");
	        final ArrayAdapter<String> nameAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
	        
			// Starts at 1 to skip the empty first element, so adapter position which matches
			// stored index which + 1.
			for (int a = 1; a < existingNames.length; a++)
			{
				nameAdapter.add(existingNames[a]);
			}
        
			profileListBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			if(manage == true)
			{
				profileListBuilder.setPositiveButton("Save current", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						saveProfile();
						dialog.dismiss();
					}
				});
			}
			
			if(manage == true)
			{
				profileListBuilder.setAdapter(nameAdapter, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, final int which) 
					{
						final String profileName = nameAdapter.getItem(which);
						// Shifted by one for the empty element 0: the first listed profile is
						// entry 1 in every split array.
						final int entry = which+1;

			   			final AlertDialog.Builder profileActionBuilder = new AlertDialog.Builder(getApplicationContext(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			   			profileActionBuilder.setTitle(profileName);
			   			profileActionBuilder.setIcon(R.drawable.ic_launcher);
			   			profileActionBuilder.setMessage("What would you like to do with this profile?");

			   			profileActionBuilder.setNegativeButton("Cancel",	new DialogInterface.OnClickListener() {
			   				public void onClick(DialogInterface dialog,	int which) {
			   					dialog.dismiss();
			   				}
			   			});

			   			profileActionBuilder.setPositiveButton("Load", new DialogInterface.OnClickListener() {
			   				public void onClick(DialogInterface dialog, int which)
			   				{
							     	// Theme and mode go first, because applyColorModeControls
							     	// resets slider ranges and visibility before the saved
							     	// positions are set. saveSettings then stores those positions,
							     	// and loadSettings(false) reads them back into the level
							     	// fields and labels before the final applyFilter.
							     	lightTheme = Boolean.valueOf(themeStore[entry]);
							     	applyThemeBackground();
							    	colorMode = colorModeStore[entry];
							    	applyColorModeControls();
							     	balanceBar.setProgress(Integer.valueOf(wbStore[entry]));	
							     	redBar.setProgress(Integer.valueOf(rStore[entry]));	
							     	greenBar.setProgress(Integer.valueOf(gStore[entry]));	
							    	blueBar.setProgress(Integer.valueOf(bStore[entry]));
							     	strengthBar.setProgress(Integer.valueOf(strStore[entry]));	
							     	contrastBar.setProgress(Integer.valueOf(conStore[entry]));
							      	brightnessBar.setProgress(Integer.valueOf(brightnessStore[entry]));
							      	saveSettings();
							     	loadSettings(false);
							     	applyFilter();	
			   						dialog.dismiss();
			   					}
			   				});

			   				profileActionBuilder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
			   				public void onClick(DialogInterface dialog, int whichButton) 
			   				{
				      			SharedPreferences.Editor profileEditor;
				      			profileEditor = profiles.edit();
						     	// The same index is removed from every parallel array, keeping
						     	// them aligned. Joining keeps the leading empty element, so ",A,B"
						     	// minus entry 1 becomes ",B", and removing the last profile leaves
						     	// "", which counts as no profiles.
						     	profileEditor.putString("Name", TextUtils.join(",", removeEntry(existingNames,entry)));	
						     	profileEditor.putString("ThemeLight", TextUtils.join(",", removeEntry(themeStore,entry)));
						     	profileEditor.putString("ColorMode", TextUtils.join(",", removeEntry(colorModeStore,entry)));
						     	profileEditor.putString("WB", TextUtils.join(",", removeEntry(wbStore,entry)));			     		
				     			profileEditor.putString("R", TextUtils.join(",", removeEntry(rStore,entry)));
				     			profileEditor.putString("G", TextUtils.join(",", removeEntry(gStore,entry)));
				     			profileEditor.putString("B", TextUtils.join(",", removeEntry(bStore,entry)));
						     	profileEditor.putString("Strength", TextUtils.join(",", removeEntry(strStore,entry)));	
						     	profileEditor.putString("Contrast", TextUtils.join(",", removeEntry(conStore,entry)));		
						     	profileEditor.putString("Brightness", TextUtils.join(",", removeEntry(brightnessStore,entry)));	
						    	profileEditor.commit();
						     	showToast("Profile deleated.");
					     		dialog.dismiss();
			   				}
			   				});

							AlertDialog picker = profileActionBuilder.create();
							if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								picker.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
							} else {
								picker.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
							}
							picker.show();
			        }
		        });
			}
			else
			{
				profileListBuilder.setAdapter(nameAdapter, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						final int entry = which+1;

					 	lightTheme = Boolean.valueOf(themeStore[entry]);
					 	applyThemeBackground();
						colorMode = colorModeStore[entry];
						applyColorModeControls();
				     	balanceBar.setProgress(Integer.valueOf(wbStore[entry]));	
				     	redBar.setProgress(Integer.valueOf(rStore[entry]));	
				     	greenBar.setProgress(Integer.valueOf(gStore[entry]));	
				    	blueBar.setProgress(Integer.valueOf(bStore[entry]));
				     	strengthBar.setProgress(Integer.valueOf(strStore[entry]));	
				     	contrastBar.setProgress(Integer.valueOf(conStore[entry]));
				      	brightnessBar.setProgress(Integer.valueOf(brightnessStore[entry]));
				    	saveSettings();
				     	loadSettings(false);
				     	applyFilter();
						dialog.dismiss();
					}
				});
			}

			AlertDialog picker = profileListBuilder.create();
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				picker.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
			} else {
				picker.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
			picker.show();
		}
	}
	
	/**
	 * Tries the store app's market scheme first. When no activity handles it, it falls back to the
	 * web details page.
	 */
	void openPlayStore(String applicationPackageName) 
	{
		try {
		        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + applicationPackageName)));
		} catch (ActivityNotFoundException anfe) {
		        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + applicationPackageName)));
		}
	}	
	
	/**
	 * Kept in supportDialog so onDestroy can dismiss it. Back cannot cancel it, but a touch
	 * outside can.
	 */
	void showSupportDialog(boolean dimiss) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setTitle("Support developer?");
		builder.setMessage("If you find Screen Balance useful, please consider going Pro: \n\n"
				+ "\u2b50 Adjust screen contrast\n"
				+ "\u2b50 RGB Mode (fine color control)\n"
				+ "\u2b50 Hide from Android tasklist\n"
				+ "\u2b50 Hide from notification bar\n"
				+ "\u2b50 Supports auto-run on boot\n"
				+ "\u2b50 Save and load profiles\n\n" 				
				+ "Thank you.");
		builder.setCancelable(true);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton("Get Pro access now!",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				openPurchase();
			}
		});
		builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		supportDialog = builder.create();
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			supportDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		} else {
			supportDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		supportDialog.setCancelable(false);
		supportDialog.setCanceledOnTouchOutside(true);
		supportDialog.show();
	}
	
	/**
	 * Copies every element except index entry into an array one shorter. entry must lie in
	 * 0..orig.length - 1, or the copy runs past the new array.
	 */
	private String[] removeEntry(String[] orig, int entry)
	{

	String[] newArray = new String[orig.length-1];
	    for(int n=0, on=0; on < orig.length; on++)
	        if( on != entry) 
	            newArray[n++] = orig[on];

	return newArray;
	}
	
	/**
	 * The stored marker is checked first; when "x256" is missing, the default is the encrypted
	 * "not bought" marker, which fails the match. A decryption exception is printed and checking
	 * falls through to the second test. That test returns true when the package named in
	 * getPackageInfo is installed, and false on NameNotFoundException.
	 */
	boolean checkPurchased()
	{
		PackageManager pm = this.getPackageManager();
		SharedPreferences appKeysCompressed = getApplicationContext().getSharedPreferences("Storage", Context.MODE_PRIVATE);
	    	String decryptedPassword;
	    	try {
	    		String encryptedPassword = appKeysCompressed.getString("x256", SecretCodec.encrypt(getSecretKey(), "the-item-has-not-been-bought"));
	            decryptedPassword = SecretCodec.decrypt(getSecretKey(), encryptedPassword);
	            if (decryptedPassword.equals("the-item-has-been-bought")) {
					return true;}
	    	} catch (Exception e) {e.printStackTrace();}
	    	
		try {
			pm.getPackageInfo("co.uk.quickdoc.screenbalance_p", PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Shown only when overlay permission is held, because the dialog uses an overlay window type.
	 * "Enable Service" opens accessibility settings and finishes the activity. The saveSettings
	 * call at the end writes FirstRun false, so the dialog does not appear on later starts.
	 */
	void showWelcomeDialog()
	{
	       if (canDrawOverlays() == true)
	        {
       		AlertDialog.Builder dialog = new AlertDialog.Builder(getApplicationContext());
       		dialog.setTitle("Welcome");
    		dialog.setMessage("I really hope you find Screen Balance useful.\n\n"
    				+ "To request features and to report bugs, you can e-mail me directly.\n\n"
    				+ "Please enable Service to auto-sleep when incompatible apps are running.\n\n"
    				+ "If you like this Screen Balance, please support me by going Pro.\n\n"
    				+ "Thank you.");
    		
    		dialog.setCancelable(false);
    		dialog.setIcon(R.drawable.ic_launcher);
    		dialog.setPositiveButton("Enable Service",  new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
          	  Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
    				startActivityForResult(intent, 0);
    				Toast.makeText(getBaseContext(), "Tap Screen Balance Service", Toast.LENGTH_LONG).show();
            dialog.cancel();
            finish();
            }});

    		dialog.setNegativeButton("Continue", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
            }});
    		
    		AlertDialog picker1 = dialog.create();
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				picker1.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
			} else {
				picker1.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
			picker1.setCanceledOnTouchOutside(false);
    		picker1.show();
    		
    		saveSettings();
	        }
	}
	
    /**
     * billingClient gets the first chance at the result; the default handling runs only when its
     * a(...) returns false.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) 
    {
    	if(!billingClient.a(requestCode, responseCode, data)) 
    	{
    		super.onActivityResult(requestCode, responseCode, data);
    	}
    }
    
    private c billingClient;
	@Override
	public void onBackPressed() 
	{
	    moveTaskToBack(true);
	}
	
/** Called when the activity is first created. */
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	// The accessibility-driven service is started on every launch, whether or not the user has
	// enabled it.
	startService(new Intent(MainActivity.this, WindowChangeDetectingService.class));
	
	serviceIntent = new Intent(MainActivity.this, filterService.class);
	
	Intent intent = getIntent();
    	// The launch code defaults to 1 for a normal open, and 5 is treated the same as 1. Code 4
    	// finishes this instance and relaunches with 7, excluded from recents. Code 7 sets
    	// startPending so the app hides once bound. Every code other than 1 moves the task back at
    	// once. Code 2 sets hideAfterStart, and code 3 is handled after settings load.
    	int intentData = intent.getIntExtra("called_from", 1);
    	
    	if (intentData == 5) {
		intentData = 1;
	}
	if (intentData == 4) {
		Intent a = new Intent(MainActivity.this, MainActivity.class);
		a.putExtra("called_from", 7);
		a.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		startActivity(a);
	}
	if (intentData == 7) {
		startPending = true;
	}
	if (intentData != 1) {
		intent.removeExtra("called_from");
		moveTaskToBack(true);
	}
	if (intentData == 2) {
        	hideAfterStart = true;
	}
	
	// Test builds carry an expiry date resource in dd/MM/yyyy form. Once the current time is after
	// it, the expired dialog appears, and closing it finishes the activity.
	trialMode = getResources().getBoolean(R.bool.others_test_mode);
	if (trialMode == true) 
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		try {
			expiryDate = dateFormat.parse(getResources().getString(R.string.others_test_mode_expires));
		} catch (ParseException e) {
		}

		// Get current date time
		Date date = Calendar.getInstance().getTime();
		if (date.after(expiryDate)) 
		{
			showTrialExpired();
		}
	}
	
	testMode = (getResources().getBoolean(R.bool.test_mode));
	if (trialMode == true) {
		testMode = true;
	}
	
	// The layout must be set before updateServiceButton and the findViewById calls below look up
	// views.
	setContentView(R.layout.main_interface);
	
	updateServiceButton();
	
	windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
	// Set before loadSettings or any listener unboxes it.
	filterOn = false;
	purchased = checkPurchased();
	
	initOverlayView();
	balanceBar = (SeekBar) findViewById(R.id.seekBar1);
	strengthBar = (SeekBar) findViewById(R.id.seekBar2);
	brightnessBar = (SeekBar) findViewById(R.id.seekBar3);
	contrastBar = (SeekBar) findViewById(R.id.seekBar4);
	redBar = (SeekBar) findViewById(R.id.seekBar5);
	greenBar = (SeekBar) findViewById(R.id.seekBar6);
	blueBar = (SeekBar) findViewById(R.id.seekBar7);

	previewImage = (ImageView) findViewById(R.id.imageView1);
	presetLabel = (TextView) findViewById(R.id.textView1);
	strengthLabel = (TextView) findViewById(R.id.textView9);
	brightnessLabel = (TextView) findViewById(R.id.textView2);
	contrastLabel = (TextView) findViewById(R.id.textView4);
	redLabel = (TextView) findViewById(R.id.textView3);
	greenLabel = (TextView) findViewById(R.id.textView5);
	blueLabel = (TextView) findViewById(R.id.textView6);
	
    resetButton = (Button) findViewById(R.id.bReset);
    keepButton = (Button) findViewById(R.id.bKeep);
    timerLabel = (TextView) safetyView.findViewById(R.id.textTimer);
    
    resetButton.setVisibility(View.GONE);
    keepButton.setVisibility(View.GONE);
	
	maskPaint = new Paint();
	shadowPaint= new Paint();
	gradientPaint= new Paint();
	maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	maskPaint.setStrokeWidth(1.0f);
	maskPaint.setColor(Color.argb(100, 0, 0, 0));
	shadowPaint.setShadowLayer(5f, 0.0f, 0.0f, Color.BLACK);
	gradientPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	
	// Offset by 3, so a slider at 0 picks preset 3, the same default loadSettings uses.
	// loadSettings later overwrites these levels.
	redLevel = redPresets[balanceBar.getProgress()+3];
	greenLevel=greenPresets[balanceBar.getProgress()+3];
	blueLevel = bluePresets[balanceBar.getProgress()+3];
	strengthLevel = strengthBar.getProgress();
	brightnessLevel = brightnessBar.getProgress();
	canvasWidth = getDisplaySize()/3;
	canvasHeight = canvasWidth;

	// Test mode uses a static test product id with a null license key; otherwise both come from
	// string resources.
	if (testMode) 
	{
		productId = "android.test.purchased";
		licenseKey = null;
	} 
	else 
	{
		productId = getResources().getString(R.string.product_id);
		licenseKey = getResources().getString(R.string.license_key);
	}
	
	// Loads the restricted settings first. They are upgraded once a purchase is confirmed, either
	// by the billing callback or by the else branch below.
	loadSettings(true);
	
	if(consumeItem != null)
		consumeItem.setVisible(testMode && purchased);
	
	// Check if user has paid
	if (!purchased) 
	{
		// Created only when the stored marker did not prove a purchase. In callback b(), a true
		// result from billingClient.a(productId) sets purchased, reloads unrestricted settings and
		// saves the "bought" marker. A false result reloads restricted settings and saves the "not
		// bought" marker. Both paths then call billingClient.c() and refresh the consume item.
		billingClient = new c(this, licenseKey, new c.a()
		{
			@Override
			public void b() 
			{
				// Checks if the product has been purchased
				boolean isIABItemBought = billingClient.a(productId);

				if (isIABItemBought) 
				{
					purchased = true;
					loadSettings(false);
					if (testMode) 
					{
						showToast("Test mode Loaded 1.");
					}
					saveLicenseState(true);
				} 
				else 
				{
					loadSettings(true);
					if (testMode) 
					{
						showToast("Test mode Mode 2.");
					}
					saveLicenseState(false);
				}
				billingClient.c();
				if(consumeItem != null)
					consumeItem.setVisible(testMode && purchased);
			}

			@Override
			public void a(String productId, f details) {
			}

			@Override
			public void a() {
			}

			// On the error callback it calls billingClient.c() and shows a toast; purchased keeps
			// its earlier value.
			@Override
			public void a(int errorCode, Throwable error) 
			{
				billingClient.c();
				Toast.makeText(getApplicationContext(), "Billing error!", Toast.LENGTH_LONG).show();
			}
		});
	} 
	else 
	{
		// Already purchased: full settings load and the purchase menu item is hidden if the menu
		// exists.
		loadSettings(false);
		if(purchaseItem != null)
			purchaseItem.setVisible(false);
		if (testMode) 
		{
			showToast("Test mode Loaded 3.");
		}
	}
	
	if (firstRun) 
	{
		showWelcomeDialog();
	}									
	
	// Autostart launch: purchase is rechecked and full settings loaded. If the saved filter state
	// is on, hideAfterStart is set, so later hides relaunch the activity excluded from recents.
	if (intentData == 3) //If App should run at start up
	{
		purchased = checkPurchased();
		loadSettings(false);
		if(purchaseItem != null)
			purchaseItem.setVisible(false);
		if (testMode) 
		{
			showToast("Test mode Loaded in auto-start.");
		}
	    if(consumeItem != null)
	   		consumeItem.setVisible(testMode);
	    
	    if (filterOn) 
	    	{
	    	hideAfterStart = true;
	    	Toast.makeText(getApplicationContext(), "Screen Balance started.", Toast.LENGTH_LONG).show();
	    	}
	}
	
	// Enable Service onClick
	Button accessibilityButton = (Button) findViewById(R.id.bService);

	// Explains the accessibility service and offers to open accessibility settings. Choosing that
	// also finishes this activity.
	accessibilityButton.setOnClickListener(new View.OnClickListener() 
	{
		
		public void onClick(View v) 
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(getApplicationContext(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            dialog.setTitle("Screen Balance Service");
            dialog.setMessage("Buttons in some Apps do not respond when Screen Balance is running.\n\n"
            		+ "This is an Android security feature and cannot be avoided.\n\n"
            		+ "Service puts Screen Balance to auto-sleep when these Apps are running.");
            dialog.setCancelable(false);
            dialog.setIcon(R.drawable.ic_launcher);
            dialog.setPositiveButton("Enable Service",  new DialogInterface.OnClickListener() 
            {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
					startActivityForResult(intent, 0);
					Toast.makeText(getBaseContext(), "Tap Screen Balance Service", Toast.LENGTH_LONG).show();
					dialog.cancel();
		            finish();
				}
            	
            });
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                }});
            
            AlertDialog picker3 = dialog.create();
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				picker3.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
			} else {
				picker3.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
            picker3.setCanceledOnTouchOutside(false);
			picker3.show();
		}
	});
	
	// Moves brightness back to safeBrightness and calls the service's resetFilter. It then
	// recomputes and saves, so the overlay, preview and stored value agree.
	resetButton.setOnClickListener(new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
				brightnessBar.setProgress(safeBrightness);
		    	brightnessLabel.setText("Brightness ("+String.valueOf((int)(((255-(float)brightnessBar.getProgress())/255)*100))+"%)");
		    	filterControl.resetFilter();
		    	applyFilter();
		    	saveSettings();
		}
	});
	
	// Only calls resetFilter on the service; the chosen brightness stays in place.
	keepButton.setOnClickListener(new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			filterControl.resetFilter();
			
		}
	});
	
	// Individual color change onClick sliders
	redBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	{
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
			redLevel =redBar.getProgress();
			saveSettings();
		}

		public void onStartTrackingTouch(SeekBar seekBar) 
		{
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			if(fromUser)
			{
				redLabel.setText("Red ("+String.valueOf(redBar.getProgress())+")");
				applyFilter();
			}
		}
	});

	greenBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	{
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
			greenLevel=greenBar.getProgress();
			saveSettings();
		}

		public void onStartTrackingTouch(SeekBar seekBar) 
		{
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			if(fromUser)
			{
				greenLabel.setText("Green ("+String.valueOf(greenBar.getProgress())+")");
				applyFilter();
			}
		}
	});

	blueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	{
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
			blueLevel = blueBar.getProgress();
			saveSettings();
		}

		public void onStartTrackingTouch(SeekBar seekBar) 
		{
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			if(fromUser)
			{
				blueLabel.setText("Blue ("+String.valueOf(blueBar.getProgress())+")");
				applyFilter();
			}
		}
	});

	// On release with the filter on, a value above brightnessWarnLevel (204) shows the reset and
	// keep buttons. The value is also sent straight to the service's setBrightness.
	brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	{
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
			if (filterOn) {
				if (brightnessBar.getProgress() > brightnessWarnLevel) {
					resetButton.setVisibility(View.VISIBLE);
					keepButton.setVisibility(View.VISIBLE);
				}
				filterControl.setBrightness(brightnessBar.getProgress());
			}
			saveSettings();
		}

		public void onStartTrackingTouch(SeekBar seekBar) 
		{
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			if(fromUser)
			{
				brightnessLabel.setText("Brightness ("+ String.valueOf((int)(((255-(float)brightnessBar.getProgress())/255)*100))+"%)");
				applyFilter();
			}
		}
	});
	
	// Anyone can drag the slider and see the effect. On release an unpaid user's value snaps back
	// to the maximum and the support dialog opens; only a purchase lets the value be saved.
	contrastBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	{
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
			if(purchased)
			{
				saveSettings();
			}
			else
			{
				if(contrastBar.getProgress() != contrastBar.getMax())
				{
					contrastBar.setProgress(contrastBar.getMax());
					contrastLabel.setText("Contrast (" +String.valueOf((contrastBar.getProgress()*100/252)+5)+"%)");
					showSupportDialog(true);
				}
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) 
		{
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			if(fromUser)
			{
				contrastLabel.setText("Contrast (" +String.valueOf((contrastBar.getProgress()*100/252)+5)+"%)");
				applyFilter();
				
			}
		}
	});
	
	// Preset change sliders
	balanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	{
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
			saveSettings();
		}

		public void onStartTrackingTouch(SeekBar seekBar) 
		{
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			if(fromUser)
			{
				applyFilter();
				presetLabel.setText(presetNames[balanceBar.getProgress()]);
			}
		}
	});

	// strengthLevel is updated from progress during the drag, so applyFilter and the later
	// clamping in applyColorModeControls see the current value.
	strengthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	{
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
			saveSettings();
		}

		public void onStartTrackingTouch(SeekBar seekBar) 
		{
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			if(fromUser)
			{
				strengthLevel = progress;
				strengthLabel.setText("Strength ("+String.valueOf((int)((((float)strengthBar.getProgress()/strengthBar.getMax())*100))) +"%)");
				applyFilter();
			}
		}
	});
	
}

// Check current status of settings when entering menu...
@Override
public boolean onCreateOptionsMenu(Menu menu) 
{
    getMenuInflater().inflate(R.menu.main, menu);
    
    purchaseItem = menu.findItem(R.id.mPurchase); 
    autorunItem = menu.findItem(R.id.mAutorun);
    hideItem = menu.findItem(R.id.mHide);
    notifyItem = menu.findItem(R.id.mNotify);
    consumeItem = menu.findItem(R.id.mConsume);
    
		autorunItem.setChecked(autorunEnabled);
		notifyItem.setChecked(notificationEnabled);
		purchaseItem.setVisible(!purchased);
	    consumeItem.setVisible(testMode && purchased);
    
	
	filterSwitch = (Switch) menu.findItem(R.id.action_switch).getActionView();
	filterSwitch.setChecked(filterOn);
	filterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
		{
			filterOn = filterSwitch.isChecked();
			
			if ((filterOn) && (previewBitmap != null && !previewBitmap.isRecycled())) {
				previewCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				drawGradientPreview();
				previewImage.setImageBitmap(previewBitmap);
			}
            saveSettings();
			applyFilter();
		}
	});
	filterSwitch.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View arg0) 
		{
		}
	});
	return super.onCreateOptionsMenu(menu);
}

@Override
public void onDestroy() 
{
super.onDestroy();	

// Ensure there is no cross reference left
if (safetyView != null) 
{
	if (safetyView.isShown()) 
	{
		windowManager.removeView(safetyView);
	}
}

if (supportDialog != null)
{
supportDialog.dismiss();
}

if (previewBitmap != null) 
{
previewBitmap.recycle();
previewBitmap = null;
previewCanvas = null;
previewImage.setImageBitmap(null);
}
if (billingClient != null) 
{
billingClient.c();
}

LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);

if (!checkPurchased()) {
	disconnectService();
	stopFilterService();
}
else if (serviceBound) 
{
	// Remove the connection between the Activity and the Service
	unbindService(serviceConnection);
}
serviceConnection = null;
}

/**
 * setIntent makes getIntent() return this latest intent, which hideApp relies on when removing the
 * extra. Code 4 hides the app, and 5 and 1 show the overlay again and clear hideAfterStart. Code 6
 * is the relaunch made by hideApp and only moves back. Code 8 moves back and opens the profile
 * list in load-only mode.
 */
@Override
public void onNewIntent(Intent intent) {
    this.setIntent(intent);
    
    int intentData2 = intent.getIntExtra("called_from", 1);
	if (intentData2 == 4) {
	hideApp();
}

if (intentData2 == 5) {
	hideAfterStart = false;
	if (serviceBound) 
	{
		new Thread(new Runnable() {
         		@Override
         		public void run() {
             		MainActivity.this.runOnUiThread(new Runnable() {
                 		@Override
                 		public void run() {
                         		filterControl.showOverlay();
                		}
				});
			}
		}).start();
	}
	intent.removeExtra("called_from");
}

if (intentData2 == 6) {
	moveTaskToBack(true);
}
if (intentData2 == 8) {
	moveTaskToBack(true);
	showProfileManager(false);
	intent.removeExtra("called_from");
}

if (intentData2 == 1) {
	intent.removeExtra("called_from");
	hideAfterStart = false;
	if (serviceBound) {
		new Thread(new Runnable() {
         		@Override
         		public void run() {
             		MainActivity.this.runOnUiThread(new Runnable() {
                 		@Override
                 		public void run() {
                         		filterControl.showOverlay();
                		}
				});
			}
		}).start();
      	}
	}
}

@Override
// Menu option selected
public boolean onOptionsItemSelected(android.view.MenuItem item) {
    switch (item.getItemId()) 
    {
	case R.id.mAbout: 
		{
		AlertDialog.Builder builder = new AlertDialog.Builder(
		getApplicationContext(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setTitle("Help");
		builder.setIcon(R.drawable.ic_launcher);
		builder.setMessage("\u00a9 exampleapps.example\n\n"
				+ "If you have any issues with Screen Balance, please e-mail me first before leaving any negative feedbacks.\n\n" 
				+ "support@exampleapps.example");
		builder.setCancelable(true);
		builder.setPositiveButton("Rate",new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						openPlayStore(getPackageName());
					}
		});
					
		builder.setNegativeButton("Close",new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
			}
		});
				
		builder.setNeutralButton("E-mail",new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
					emailIntent.setData(Uri.parse("mailto:support@exampleapps.example"));
					emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Message about Screen Balance");
					// The mail app starts only when some activity can resolve the SENDTO intent,
					// so devices with no mail app just close the dialog.
					if (emailIntent.resolveActivity(getPackageManager()) != null)
					{
					startActivity(emailIntent);
					}
					dialog.cancel();
		    		}
				});

				// Display the message
				AlertDialog dialog1 = builder.create();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					dialog1.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
				} else {
					dialog1.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				}
				dialog1.show();
		}		
		break;
		
		
		case R.id.mTheme: 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle("Theme");
			builder.setIcon(R.drawable.ic_launcher);
			//the above sets icon to left of message box
			builder.setMessage("Which theme would you like?");
			builder.setCancelable(true);
			builder.setPositiveButton("Light",new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					lightTheme = true;
					applyThemeBackground();
					saveSettings();
				}
			});

			builder.setNegativeButton("Dark",new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					lightTheme = false;
					applyThemeBackground();
					saveSettings();
				}
			});

			// Display the message
			AlertDialog dialog1 = builder.create();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				dialog1.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
			} else {
				dialog1.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
			dialog1.show();
		}		
		break;
				
	case R.id.mColor: 
		{
		AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		builder.setTitle("Color mode");
		builder.setIcon(R.drawable.ic_launcher);
		//the above sets icon to left of message box
		builder.setMessage("RGB: Create your own color filter for advanced screen adjustment.\n\n"
		+ "White balance: Adjust the screens white balance.\n\n"
		+ "Tint: Apply pre-defined color tint to the screen.");
		builder.setCancelable(true);
		
		builder.setNeutralButton("White balance",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				colorMode = "White_balance";
				applyColorModeControls();
				saveSettings();
			}
		});
		
		builder.setPositiveButton("Tint",new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				colorMode = "Tint";
				applyColorModeControls();
				saveSettings();
			}
		});

		builder.setNegativeButton("RGB",new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				if(purchased)
				{
					colorMode = "RGB";
					applyColorModeControls();
					saveSettings();
				}
				else
				{
					showSupportDialog(true);
				}
			}
		});

		// Display the message
		AlertDialog dialog1 = builder.create();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
		{
			dialog1.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		} 
		else 
		{
			dialog1.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		dialog1.show();
		// getButton returns the button only after show() has created the dialog views, so this
		// line must follow show().
		dialog1.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
	}		
	break;
				
	case R.id.mPurchase: {
		openPurchase();

				
		break;
	}
				
	case R.id.mConsume: {
		Intent i = new Intent(MainActivity.this, purchaseActivity.class);
    	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	// The purchase screen opens with the "intentToConsume" extra set to 1, the same screen the
    	// purchase item opens without it.
    	i.putExtra("intentToConsume", 1);
		startActivity(i);
				
		break;
	}

	case R.id.mShare: {
		String PLAY_STORE_LINK_PREFIX = "https://play.google.com/store/apps/details?id=";
		String activityPackage = getPackageName();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT,"Check out Screen Balance!");
		String storeLink = PLAY_STORE_LINK_PREFIX + activityPackage + "\n\n"; 
		intent.putExtra(Intent.EXTRA_TEXT,"Check out this cool App I found!\n\n "+ storeLink+"Screen Balance is the only Android App which allows you complete control over your screens White Balance.");
		startActivity(Intent.createChooser(intent, "Share using..."));
		break; 
	}
			
	case R.id.mHide: {
		if (purchased) 
		{
			// Finishes this instance and relaunches with code 2, clearing the task and excluded
			// from recents. onCreate then moves the task back and sets hideAfterStart.
			Intent a = new Intent(MainActivity.this, MainActivity.class);
			a.putExtra("called_from", 2);
			a.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
			| Intent.FLAG_ACTIVITY_NEW_TASK
			| Intent.FLAG_ACTIVITY_CLEAR_TOP
			| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
			| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			finish();
			startActivity(a);
			} 
		else 
		{
			showSupportDialog(true);
		}
		break;
	}
		
	case R.id.mAutorun: {
		if (purchased) {
				// The checked state is flipped by hand because menu checkboxes do not toggle
				// themselves. The note dialog appears only when autorun is being turned on.
				item.setChecked(!item.isChecked());
				autorunEnabled = item.isChecked();
				saveSettings();
				if (autorunEnabled) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getApplicationContext(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
					builder.setTitle("Run on boot");
					builder.setIcon(R.drawable.ic_launcher);
					builder.setMessage("Please note that on some device, auto-start may be disabled in system settings.\n\n"
							+ "An example is the Huawei Mate Pro 20.  You must allow app auto-start in Settings > Battery > App Launch.\n\n"
							+ "This may differ on your particular model/brand/system version.");

					builder.setPositiveButton("Close",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
					// Display the message
					AlertDialog dialog1 = builder.create();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						dialog1.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
					} else {
						dialog1.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					}
					dialog1.show();
				}
				} else {
					showSupportDialog(true);
				}
				break;
				}
			
			case R.id.mLoadProfile: {
				if (purchased) {
					showProfileManager(true);
				} else {
					showSupportDialog(true);
				}
				break;
			}
				
	case R.id.mNotify: {
				if (purchased) 
				{
					// When turning notifications off, only the flag is saved and sent;
					// trayNotification keeps its last value. When turning them on, versions from
					// Jelly Bean up to before O offer a choice between keeping and hiding the tray
					// icon. O and later only show a warning whose OK sets the tray flag.
					notificationEnabled = !notificationEnabled;
				
					setMenuChecked(item, notificationEnabled);
				
					if (notificationEnabled) 
					{
					if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) 
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getApplicationContext(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
						builder.setTitle("Remove from tray as well?");
						builder.setIcon(R.drawable.ic_launcher);
						builder.setMessage("Hiding App from notification can make Android temporarily close and auto-restart Screen balance\n\n"
								+ "This is unavoidable and is to do with system resource management.  It is more likely if you hide icon from pull-down tray as well.\n\n"
								+ "If you have issues, it is best to leave icon in the tray at minimum.");
						builder.setCancelable(false);

						builder.setPositiveButton("Keep",new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
							{
								trayNotification = false;
								saveSettings();
								updateServiceNotification();
							}
						});

					builder.setNegativeButton("Hide",new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							trayNotification = true;
							saveSettings();
							updateServiceNotification();
						}
					});
					// Display the message
					AlertDialog dialog1 = builder.create();
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
						dialog1.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					} else {
						dialog1.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
					}
					dialog1.show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getApplicationContext(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
					builder.setTitle("Warning");
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setMessage("Hiding App from notification can make Android temporarily close and auto-restart Screen balance\n\n"
							+ "This is unavoidable and is to do with system resource management.\n\n"
							+ "If you have issues, it is best to leave icon in notification.");
					builder.setCancelable(false);
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									trayNotification = true;
									saveSettings();
									updateServiceNotification();
								}
							});

					// Display the message
					AlertDialog dialog1 = builder.create();
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
						dialog1.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					} else {
						dialog1.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
					}
					dialog1.show();
					}
				} else {
							saveSettings();
							updateServiceNotification();
						}
					} else {
						showSupportDialog(true);
					}
					break;
				}
							
				}
				return super.onOptionsItemSelected(item);
			}
	
@Override
public void onPause() 
{
super.onPause();

overridePendingTransition(0, 0);

if (billingClient != null) 
{
billingClient.c();
}

}


@Override
public void onResume() 
{
super.onResume();
previewBitmap = Bitmap.createBitmap(canvasWidth,canvasHeight,Bitmap.Config.ARGB_8888);
previewCanvas = new Canvas(previewBitmap);	
	
checkOverlayPermission();

applyFilter();
}

@Override
protected void onStart() {
    super.onStart();
    LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("custom-event-name"));
}

@Override
protected void onStop() {
    super.onStop();

	if (previewBitmap != null) 
	{
		previewBitmap.recycle();
		previewBitmap = null;
		previewCanvas = null;
		previewImage.setImageBitmap(null);
	}
    
    backgrounding = false;
    if (billingClient != null) {
			billingClient.c();
		}
}

/**
 * Without overlay permission this activity is replaced by permissionsActivity, because the service
 * and every overlay-typed dialog need that permission.
 */
private void checkOverlayPermission() {
	if (!canDrawOverlays()) {
		Intent a = new Intent(MainActivity.this, permissionsActivity.class);
		startActivity(a);
		finish();
	}
}
/**
 * The button is hidden once the service id, in "package/fully.qualified.Class" form, appears among
 * the enabled accessibility services. Only onCreate calls this.
 */
private void updateServiceButton() {
	boolean serviceEnabled = isAccessibilityServiceEnabled(MainActivity.this, "co.uk.quickdoc.screenbalance/com.example.wb.WindowChangeDetectingService");
	Button accessibilityButton = (Button) findViewById(R.id.bService);
	accessibilityButton.setVisibility(serviceEnabled ? View.GONE : View.VISIBLE);
    }

boolean trialMode;

/**
 * Uses the activity context rather than the application context, so no overlay window type is set.
 * Its only button finishes the activity.
 */
private void showTrialExpired() 
{
	AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
	builder.setTitle("Test version expired");
	builder.setIcon(R.drawable.ic_launcher);
	builder.setMessage("Test version of Screen Balance has expired.\n\nScreen Balance will now close.");
	builder.setCancelable(false);
	builder.setPositiveButton("Close",new DialogInterface.OnClickListener() 
	{
	public void onClick(DialogInterface dialog, int id) 
		{
			finish();
		}
	});

	// Display the message
	AlertDialog dialog1 = builder.create();
	dialog1.show();
}

	
}
