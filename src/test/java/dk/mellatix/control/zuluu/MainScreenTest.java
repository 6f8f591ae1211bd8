/*
 * Starts ActivityMain under Robolectric with different device models and preferences. It checks
 * the chosen layout, the page URL, the battery and Wi-Fi icons, the debug overlay and the keys
 * that lead to the settings. Preferences are written before each start because the activity reads
 * them while starting. Broadcasts sent afterwards are followed by idle, so their handling has run
 * before the views are read.
 */
package dk.mellatix.control.zuluu;

import static dk.mellatix.control.zuluu.TestSupport.idle;
import static dk.mellatix.control.zuluu.TestSupport.mainController;
import static dk.mellatix.control.zuluu.TestSupport.prefs;
import static dk.mellatix.control.zuluu.TestSupport.startMain;
import static dk.mellatix.control.zuluu.TestSupport.text;
import static dk.mellatix.control.zuluu.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Start on each kind of device, and the ways into the settings. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private static int drawableOf(ActivityMain activity, int imageViewId) {
		// Robolectric records the resource id a drawable was made from, so an icon can be compared
		// directly with an R.drawable id.
		return shadowOf(((ImageView) activity.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void ordinaryDeviceLoadsThePageAndItsIconsFollowBatteryAndWifi() throws Exception {
		prefs().edit().putString("ip", "127.0.0.1:8080").putString("url_id", "3").commit();
		ActivityMain activity = startMain("robolectric");

		// Besides loading the page URL, the WebView was given inline HTML containing the
		// WaitForWiFi text.
		assertTrue(shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data.contains(activity.getString(R.string.WaitForWiFi)));
		assertEquals("http://127.0.0.1:8080/load.html?id=3", shadowOf(webView(activity)).getLastLoadedUrl());

		// Level 60 while charging maps to bat050c; level 5 with no status given maps to bat000.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 60)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		idle(0);
		assertEquals(R.drawable.bat050c, drawableOf(activity, R.id.ImageViewMainBattery));
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 5));
		idle(0);
		assertEquals(R.drawable.bat000, drawableOf(activity, R.id.ImageViewMainBattery));

		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// With Wi-Fi turned off, the state-change broadcast switches the Wi-Fi icon to
		// wifiairplain.
		wifi.setWifiEnabled(false);
		activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		idle(0);
		assertEquals(R.drawable.wifiairplain, drawableOf(activity, R.id.ImageViewMainWifi));
	}

	@Test
	public void mellatixTabletWithoutAddressShowsTheIntroOfItsSize() throws Exception {
		// With no ip stored, both Mellatix models get an intro image and no WebView, and the
		// picture is chosen by panel size.
		ActivityMain sevenInch = startMain("SIBO-7");
		assertNull(webView(sevenInch));
		assertEquals(R.drawable.intro_7_inch_panel, drawableOf(sevenInch, R.id.ImageViewIntro));

		ActivityMain tenInch = startMain("313-0003-MELLATIX");
		assertEquals(R.drawable.sibo_intro_10_inch_panel, drawableOf(tenInch, R.id.ImageViewIntro));
	}

	@Test
	public void mellatixTabletWithAddressLoadsThePageAndShowsTheDebugOverlay() throws Exception {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 2048 MB total with 512 MB available should show as 1536 MB in use on the overlay.
		memory.totalMem = 2048L * 1024 * 1024;
		memory.availMem = 512L * 1024 * 1024;
		shadowOf((ActivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		// No url_id is stored, so the URL ends in id=1.
		prefs().edit().putString("ip", "127.0.0.1").putBoolean("debugoverlay", true).commit();
		ActivityController<ActivityMain> controller = mainController("SIBO-7");
		ActivityMain activity = controller.get();

		assertNull(activity.findViewById(R.id.ImageViewMainBattery));
		assertEquals("http://127.0.0.1/load.html?id=1", shadowOf(webView(activity)).getLastLoadedUrl());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llDebugOverlay).getVisibility());
		// Three seconds of looper time let the overlay fill in its lines before they are read.
		idle(3000);
		assertEquals("AppState: AWAKE", text(activity, R.id.tvAppStateOverlay));
		assertEquals("Brightness: 80", text(activity, R.id.tvBrightnessOverlay));
		assertTrue(text(activity, R.id.tvUpTimeMillis).matches("Device Uptime: \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("Memory Used by System: 1536.0 MB / 2048 MB", text(activity, R.id.tvMemUsed));
		assertTrue(text(activity, R.id.tvSerialReconnection).startsWith("Last Serial Port Reconnect time: "));

		// a closed screen updates its overlay no more
		controller.pause().stop().destroy();
		// After destroy the uptime text must stay unchanged through two more seconds, so nothing
		// is left updating the closed screen.
		String uptime = text(activity, R.id.tvUpTimeMillis);
		idle(2000);
		assertEquals(uptime, text(activity, R.id.tvUpTimeMillis));
	}

	@Test
	public void keysOpenTheSettingsOrTheLockWhenProtected() throws Exception {
		ActivityMain activity = startMain("robolectric");
		// On an unprotected device, releasing volume-up starts the settings and finishes the main
		// screen.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(ActivitySetupMenu.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		// Once settingsprotected is set, pressing X leads to the password lock instead of the
		// settings.
		prefs().edit().putBoolean("settingsprotected", true).commit();
		ActivityMain locked = startMain("robolectric");
		locked.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
		assertEquals(ActivitySetupMenuLock.class.getName(), shadowOf(locked).getNextStartedActivity().getComponent().getClassName());
	}
}
