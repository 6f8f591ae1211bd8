/*
 * Robolectric tests of ActivityMain's blanking, waking and brightness, run on a virtual clock that
 * idle moves forward and waitFor runs while threads read the serial port in real time. Each test
 * sets preferences first, then starts the screen with a model name: "SIBO-7" reads a sensor board
 * through the file dev/ttyS2 under serialport.root, and "313-0005-MELLATIX" uses Android's
 * proximity and light sensors. Results are read from the overlay text views, from the system
 * brightness setting and from SmdtManager's backlight status, which these asserts expect as 1 when
 * lit and 0 when dark.
 */
package dk.mellatix.control.zuluu;

import static dk.mellatix.control.zuluu.TestSupport.idle;
import static dk.mellatix.control.zuluu.TestSupport.mellatix;
import static dk.mellatix.control.zuluu.TestSupport.prefs;
import static dk.mellatix.control.zuluu.TestSupport.startMain;
import static dk.mellatix.control.zuluu.TestSupport.text;
import static dk.mellatix.control.zuluu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.smdt.SmdtManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.serialport.ProximityApplication;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/** Blanking and waking, the light and proximity sensors, and the daily reboot. */
@RunWith(RobolectricTestRunner.class)
public class SleepWakeTest {

	private static int brightness() throws Exception {
		return Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
	}

	private static int backlight() {
		return SmdtManager.create(RuntimeEnvironment.getApplication()).smdtGetLcdLightStatus();
	}

	/** A frame of the sensor board on the 7" port: 0xEC, lux high and low byte, proximity, 0xFB. */
	private static void frame(File ports, int... bytes) throws Exception {
		// Opened in append mode, so earlier frames stay in the file and each new frame lands after
		// them.
		try (FileOutputStream port = new FileOutputStream(new File(ports, "dev/ttyS2"), true)) {
			for (int b : bytes) {
				// write(int) writes only the low eight bits, so 0xEC and 0xFB go out as single
				// bytes.
				port.write(b);
			}
		}
	}

	private static ActivityMain startTablet(String model) throws Exception {
		// debugoverlay fills the overlay text views that the asserts read; dimmingduration "2"
		// makes each fade in these tests take two one-second steps.
		prefs().edit().putString("ip", "127.0.0.1").putBoolean("debugoverlay", true).putString("dimmingduration", "2").commit();
		ActivityMain activity = startMain(model);
		// Later timings count from here: 3 s plus the 57 s idled below makes 60 s.
		idle(3000);
		return activity;
	}

	@Test
	public void idleTimeoutBlanksAndDimsTheScreenAndATouchWakesIt() throws Exception {
		prefs().edit().putString("blanktimeout", "1").commit();
		ActivityMain activity = startTablet("SIBO-7");
		assertEquals(204, brightness());
		// 3 s at start plus 57 s puts the clock at 60 s, when the screen is blank but not yet
		// dimmed.
		idle(57_000);
		assertEquals("AppState: BLANK", text(activity, R.id.tvAppStateOverlay));
		idle(1000);
		// The fade takes two steps, 204 to 192 to 96, and the backlight goes off only after the
		// second.
		assertEquals(192, brightness());
		assertEquals(1, backlight());
		idle(1000);
		assertEquals(96, brightness());
		assertEquals(0, backlight());

		// A touch wakes the screen at once: the backlight comes on and brightness jumps back to
		// 204 with no fade.
		activity.findViewById(R.id.rlTouchController).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals("AppState: AWAKE", text(activity, R.id.tvAppStateOverlay));
		assertEquals(1, backlight());
		assertEquals(204, brightness());
	}

	@Test
	public void pageBlanksAndWakesTheScreen() throws Exception {
		ActivityMain activity = startTablet("SIBO-7");
		assertTrue(mellatix(activity).Blank(2));
		assertEquals("AppState: BLANK", text(activity, R.id.tvAppStateOverlay));
		idle(2000);
		assertEquals(0, backlight());

		// Awake(2) turns the backlight on at once, then brightness rises over two seconds, 96 then
		// 192.
		assertTrue(mellatix(activity).Awake(2));
		assertEquals("AppState: AWAKE", text(activity, R.id.tvAppStateOverlay));
		assertEquals(1, backlight());
		idle(1000);
		assertEquals(96, brightness());
		idle(1000);
		assertEquals(192, brightness());

		// Awake(0) on a screen that is already awake still lifts the brightness to the full 204
		// after a second.
		mellatix(activity).Awake(0);
		idle(1000);
		assertEquals(204, brightness());
	}

	@Test
	public void serialFramesShowLuxAndProximityWakeTheScreenAndDriveTheBrightness() throws Exception {
		// With automatic brightness on, the lux in each frame sets the screen brightness.
		prefs().edit().putBoolean("automaticbrightness", true).commit();
		ActivityMain activity = startTablet("SIBO-7");
		File ports = new File(System.getProperty("serialport.root"));
		// Records every text the lux overlay shows, so the test can check that a bad frame showed
		// no value.
		List<String> luxShown = new ArrayList<>();
		((TextView) activity.findViewById(R.id.tvLuxOverlay)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				luxShown.add(s.toString());
			}
		});
		mellatix(activity).Blank(1);
		idle(1000);
		assertEquals(0, backlight());

		// Lux 0x01F4 is 500 and proximity is 15; this frame wakes the blank screen and sets
		// brightness to 153.
		frame(ports, 0xEC, 0x01, 0xF4, 15, 0xFB);
		assertTrue(waitFor(() -> luxShown.contains("Lux: 500")));
		assertEquals("Proximity: 15", text(activity, R.id.tvProximityOverlay));
		assertEquals("AppState: AWAKE", text(activity, R.id.tvAppStateOverlay));
		assertEquals(1, backlight());
		assertEquals(153, brightness());

		// Four data bytes where three belong, so no lux is shown; the next frame, 0x07D0 = 2000
		// lux, must still be read.
		frame(ports, 0xEC, 0x00, 0x10, 0x05, 0x07, 0xFB);
		frame(ports, 0xEC, 0x07, 0xD0, 0, 0xFB);
		assertTrue(waitFor(() -> luxShown.contains("Lux: 2000")));
		assertEquals(List.of("Lux: 500", "Lux: 2000"), luxShown);
		// The new lux changes the brightness only after five seconds: 153 at 4900 ms, 204 at 5000
		// ms.
		idle(4900);
		assertEquals(153, brightness());
		idle(100);
		assertEquals(204, brightness());
	}

	@Test
	public void readErrorReopensTheSerialPortAfterThirtySeconds() throws Exception {
		ActivityMain activity = startTablet("SIBO-7");
		((ProximityApplication) activity.getApplication()).getSerialPort().close();
		// Real time for the reading thread to hit the closed port before the virtual clock moves.
		Thread.sleep(100);
		idle(29_000);
		File ports = new File(System.getProperty("serialport.root"));
		frame(ports, 0xEC, 0x00, 0x64, 3, 0xFB);
		Thread.sleep(200);
		idle(0);
		// After 29 s the port is still closed, so the frame written above is not read yet.
		assertEquals("", text(activity, R.id.tvLuxOverlay));
		// The 30th second reopens the port; the frame already in the file is then read on another
		// thread.
		idle(1000);
		assertTrue(waitFor(() -> "Lux: 100".equals(text(activity, R.id.tvLuxOverlay))));
	}

	@Test
	public void portThatDoesNotOpenIsTriedAgainAfterThirtySeconds() throws Exception {
		prefs().edit().putString("ip", "127.0.0.1").putBoolean("debugoverlay", true).commit();
		ActivityMain activity = startMain("SIBO-7");
		File ports = new File(System.getProperty("serialport.root"));
		File port = new File(ports, "dev/ttyS2");
		// The port file goes away before the looper first runs, so opening it in the first three
		// seconds fails.
		assertTrue(port.delete());
		idle(3000);
		assertTrue(port.createNewFile());
		idle(30_000);
		frame(ports, 0xEC, 0x00, 0x64, 3, 0xFB);
		assertTrue(waitFor(() -> "Lux: 100".equals(text(activity, R.id.tvLuxOverlay))));
	}

	@Test
	public void fourInchTabletUsesTheAndroidSensorsAndTheRootBacklight() throws Exception {
		// The four-inch model listens to these sensors, so both must be added before the screen
		// starts.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowOf(sensors).addSensor(proximity);
		shadowOf(sensors).addSensor(light);
		prefs().edit().putBoolean("automaticbrightness", true).commit();
		ActivityMain activity = startTablet("313-0005-MELLATIX");

		mellatix(activity).Blank(1);
		idle(1000);
		assertFalse(activity.getDeviceAwake());
		// Proximity 50 leaves the screen blank; 63 wakes it.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 50 }).build(), proximity);
		assertFalse(activity.getDeviceAwake());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 63 }).build(), proximity);
		assertTrue(activity.getDeviceAwake());
		assertEquals("Proximity: 63", text(activity, R.id.tvProximityOverlay));
		assertEquals("AppState: AWAKE", text(activity, R.id.tvAppStateOverlay));

		// 40000 lux gives the top brightness, 255, once the five-second delay has passed.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] { 40000 }).build(), light);
		assertEquals("Lux: 40000", text(activity, R.id.tvLuxOverlay));
		idle(5000);
		assertEquals(255, brightness());
	}

	@Test
	public void bootSchedulesTheDailyAlarmWhoseBroadcastAsksForAReboot() {
		Application app = RuntimeEnvironment.getApplication();
		// Taken before the broadcast, so the alarm's trigger time must lie at least one day after
		// it.
		long now = System.currentTimeMillis();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(0);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		assertTrue(alarm.getTriggerAtMs() >= now + AlarmManager.INTERVAL_DAY);

		alarms.fireAlarm(alarm);
		idle(0);
		// The fired alarm's broadcast shows up as a "reboot requested" log under the SerialPort
		// tag.
		assertTrue(ShadowLog.getLogsForTag("SerialPort").stream().anyMatch(log -> log.msg.equals("reboot requested")));
	}
}
