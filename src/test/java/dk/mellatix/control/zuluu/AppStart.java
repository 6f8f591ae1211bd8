/*
 * Boots the app's launcher activity under Robolectric and reports what the screen ended up
 * showing. The device model, ip and overlay setting come from system properties, memory figures
 * come from this machine, and battery and network state come from sticky broadcasts. All of these
 * must be in place before the activity is built, since it reads them as it starts. After about
 * five seconds of main-looper time the test prints the model, the activity class, the layout, the
 * loaded URL and the overlay lines, then draws the window into a PNG.
 */
package dk.mellatix.control.zuluu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.time.Duration;

import com.sun.management.OperatingSystemMXBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

/**
 * Starts the app in its host here, Robolectric (not a test; the default test run leaves it out):
 * mvn test -Dtest=AppStart [-Dmodel=SIBO-7] [-Dip=192.0.2.10] [-Ddebugoverlay=true]
 * It launches the launcher activity, lets it run a few seconds, prints what the screen shows and
 * writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		TestSupport.serialPorts();
		// Without -Dmodel the model is "robolectric", which MainScreenTest uses as an ordinary
		// device rather than a Mellatix tablet.
		ShadowBuild.setModel(System.getProperty("model", "robolectric"));
		if (System.getProperty("ip") != null) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ip", System.getProperty("ip")).commit();
		}
		// The overlay is on unless -Ddebugoverlay=false is given, so the printout normally lists
		// its lines.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("debugoverlay", Boolean.parseBoolean(System.getProperty("debugoverlay", "true"))).commit();

		// the device's memory, as this machine has it
		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.totalMem = os.getTotalMemorySize();
		memory.availMem = os.getFreeMemorySize();
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

		// what a device announces to each new receiver: its battery and its network
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
		// Sticky broadcasts reach a receiver as soon as it registers, so the activity sees battery
		// level 80 and a connectivity event without waiting for a change.
		context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launcher class is found through the manifest's launch intent rather than named here,
		// so the test follows whatever the manifest declares.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		for (int i = 0; i < 50; i++) {
			// Each round moves the Robolectric main-looper clock by 100 ms and runs what falls
			// due. The real sleep lets background threads run and post their results. Fifty rounds
			// make about five seconds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}

		System.out.println("Build.MODEL: " + android.os.Build.MODEL);
		System.out.println("Activity:    " + activity.getClass().getSimpleName());
		System.out.println("Layout:      " + (activity.findViewById(R.id.ImageViewIntro) != null ? "sibo_intro"
				: activity.findViewById(R.id.ImageViewMainBattery) != null ? "main" : "sibo_main"));
		WebView webView = activity.findViewById(R.id.WebViewBrowser);
		if (webView != null) {
			System.out.println("WebView URL: " + shadowOf(webView).getLastLoadedUrl());
		}
		ViewGroup overlay = activity.findViewById(R.id.llDebugOverlay);
		System.out.println("Overlay:     " + (overlay.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		for (int i = 0; i < overlay.getChildCount(); i++) {
			System.out.println("  " + ((TextView) overlay.getChildAt(i)).getText());
		}

		View decor = activity.getWindow().getDecorView();
		// Drawing into a bitmap relies on the native graphics mode set on the class. The decor
		// view already has the window's laid-out size by now.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot:  " + png.getAbsolutePath());
	}
}
