package dk.mellatix.control.zuluu;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

/** Shared steps of the tests: settings, start of the main screen, the looper and the serial ports. */
final class TestSupport {

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The serial ports of the sensor board, as files under a folder of the run's own. */
	static File serialPorts() throws IOException {
		// a new folder each time, so that the reading threads of earlier screens see none of its data
		File root = Files.createTempDirectory("serialport").toFile();
		new File(root, "dev").mkdirs();
		for (String port : new String[] { "dev/ttyS1", "dev/ttyS2" }) {
			Files.write(new File(root, port).toPath(), new byte[0]);
		}
		System.setProperty("serialport.root", root.getPath());
		return root;
	}

	static ActivityController<ActivityMain> mainController(String model) throws IOException {
		serialPorts();
		ShadowBuild.setModel(model);
		return Robolectric.buildActivity(ActivityMain.class).setup();
	}

	static ActivityMain startMain(String model) throws IOException {
		return mainController(model).get();
	}

	static WebView webView(ActivityMain activity) {
		return activity.findViewById(R.id.WebViewBrowser);
	}

	static ActivityMain.InnerJS mellatix(ActivityMain activity) {
		return (ActivityMain.InnerJS) shadowOf(webView(activity)).getJavascriptInterface("Mellatix");
	}

	static String text(ActivityMain activity, int textViewId) {
		return ((TextView) activity.findViewById(textViewId)).getText().toString();
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds, for up to ten seconds of real time. */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}
}
