package dk.mellatix.control.zuluu;

import static dk.mellatix.control.zuluu.TestSupport.idle;
import static dk.mellatix.control.zuluu.TestSupport.prefs;
import static dk.mellatix.control.zuluu.TestSupport.startMain;
import static dk.mellatix.control.zuluu.TestSupport.waitFor;
import static dk.mellatix.control.zuluu.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.smdt.SmdtManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The settings screen, its controller address check and the settings lock. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@BeforeClass
	public static void pointLookUpsAtThisMachine() {
		System.setProperty("jcifs.resolveOrder", "BCAST");
		System.setProperty("jcifs.netbios.baddr", "127.0.0.1");
		System.setProperty("jcifs.netbios.retryTimeout", "500");
		System.setProperty("llmnr.address", "127.0.0.1");
	}

	/** Answers the first query that reaches the socket with the reply that answer makes of it, if any. */
	private static Thread responder(DatagramSocket socket, java.util.function.Function<DatagramPacket, byte[]> answer) {
		Thread thread = new Thread(() -> {
			try {
				DatagramPacket query = new DatagramPacket(new byte[512], 512);
				socket.receive(query);
				byte[] reply = answer.apply(query);
				if (reply != null) {
					socket.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		thread.start();
		return thread;
	}

	private static ActivitySetupMenu settings(String model) {
		ShadowBuild.setModel(model);
		return Robolectric.buildActivity(ActivitySetupMenu.class).setup().get();
	}

	private static void click(ActivitySetupMenu activity, String key) {
		ReflectionHelpers.callInstanceMethod(activity.findPreference(key), "performClick",
				ClassParameter.from(PreferenceScreen.class, activity.getPreferenceScreen()));
	}

	/** A choice in a list, as the list hands it to its change listener. */
	private static void pick(ActivitySetupMenu activity, String key, String value) {
		Preference preference = activity.findPreference(key);
		preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	private static String startedActivity(android.app.Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void showsWifiInfoOnOrdinaryDevicesAndEthernetInfoOnMellatixTablets() {
		ActivitySetupMenu tablet = settings("SIBO-7");
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, tablet.findPreference("ethernet").getIntent().getAction());
		String info = tablet.findPreference("ethernetInfo").getSummary().toString();
		assertTrue(info, info.matches("(?s)Status: (dis)?connected\r\nIP address: .*\r\nMAC address: .*"));

		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
		ActivitySetupMenu ordinary = settings("robolectric");
		assertEquals(Settings.ACTION_WIFI_SETTINGS, ordinary.findPreference("wifi").getIntent().getAction());
		String wifi = ordinary.findPreference("wifiinfo").getSummary().toString();
		assertTrue(wifi, wifi.startsWith("SSID: "));
	}

	@Test
	public void reachableAddressIsStoredAsHostAndPort() throws Exception {
		ActivitySetupMenu activity = settings("robolectric");
		((EditTextPreference) activity.findPreference("ip")).setText("127.0.0.1:8080");
		assertTrue(waitFor(() -> activity.getString(R.string.connection_successful).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("127.0.0.1:8080", prefs().getString("ip", null));
	}

	@Test
	public void nameFoundByNetbiosStoresTheHostItResolvesTo() throws Exception {
		try (DatagramSocket nameService = new DatagramSocket(new InetSocketAddress("127.0.0.1", 137))) {
			responder(nameService, query -> {
				// NetBIOS name query response: the query's id and name, one record of 6 bytes: flags, IPv4
				byte[] q = query.getData();
				StringBuilder name = new StringBuilder();
				for (int i = 13; i < 45; i += 2) {
					name.append((char) ((q[i] - 'A') << 4 | (q[i + 1] - 'A')));
				}
				if (!name.toString().trim().equals("KIOSKCTRL")) {
					return null;
				}
				byte[] reply = { q[0], q[1], (byte) 0x85, 0, 0, 0, 0, 1, 0, 0, 0, 0 };
				reply = Arrays.copyOf(reply, 12 + 34 + 16);
				System.arraycopy(q, 12, reply, 12, 34);
				byte[] record = { 0, 0x20, 0, 1, 0, 0, 0, 30, 0, 6, 0, 0, 127, 0, 0, 3 };
				System.arraycopy(record, 0, reply, 46, 16);
				return reply;
			});
			ActivitySetupMenu activity = settings("robolectric");
			((EditTextPreference) activity.findPreference("ip")).setText("http://kioskctrl");
			assertTrue(waitFor(() -> "127.0.0.3".equals(prefs().getString("ip", null))));
		}
	}

	@Test
	public void nameUnknownToNetbiosIsAskedByLlmnr() throws Exception {
		try (DatagramSocket llmnr = new DatagramSocket(new InetSocketAddress("127.0.0.1", 5355))) {
			responder(llmnr, query -> {
				// the query, then an answer record whose last four bytes are the address
				if (!new String(query.getData(), 12, 11).equals("\u0009llmnrhost\u0000")) {
					return null;
				}
				byte[] reply = Arrays.copyOf(query.getData(), query.getLength() + 16);
				byte[] record = { (byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 30, 0, 4, 127, 0, 0, 3 };
				System.arraycopy(record, 0, reply, query.getLength(), 16);
				return reply;
			});
			ActivitySetupMenu activity = settings("robolectric");
			((EditTextPreference) activity.findPreference("ip")).setText("llmnrhost");
			assertTrue(waitFor(() -> "127.0.0.3".equals(prefs().getString("ip", null))));
		}
	}

	@Test
	public void unknownNameShowsTheUnknownHostDialogAndHttpsAsksForTheName() throws Exception {
		ActivitySetupMenu activity = settings("robolectric");
		((EditTextPreference) activity.findPreference("ip")).setText("http://nosuchhost");
		String message = activity.getString(R.string.host_name_not_found);
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

		for (String typed : new String[] { "https://kioskctrl", "http:://kioskctrl" }) {
			ShadowToast.reset();
			((EditTextPreference) activity.findPreference("ip")).setText(typed);
			assertEquals("Kindly enter host name without http://", ShadowToast.getTextOfLatestToast());
		}

		// an address that is no host name at all
		for (String typed : new String[] { "", "kiosk ctrl", "kiosk_ctrl:8080" }) {
			ShadowAlertDialog.reset();
			((EditTextPreference) activity.findPreference("ip")).setText(typed);
			assertTrue(typed, waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		}
	}

	@Test
	public void brightnessListWritesTheSystemBrightnessUnlessAutomatic() throws Exception {
		ActivitySetupMenu activity = settings("SIBO-7");
		((ListPreference) activity.findPreference("brightness")).setValue("60");
		assertEquals(153, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

		((CheckBoxPreference) activity.findPreference("automaticbrightness")).setChecked(true);
		assertFalse(activity.findPreference("brightness").isEnabled());
	}

	@Test
	public void orientationIsConfirmedAndRotatedOrStoredAndRestartedOnTheFourInch() {
		ActivitySetupMenu activity = settings("SIBO-7");
		pick(activity, "orientation", "180");
		assertEquals("90", prefs().getString("orientation", null));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("180", prefs().getString("orientation", null));
		assertEquals("180", ReflectionHelpers.getField(SmdtManager.create(activity), "rotation"));

		ActivitySetupMenu fourInch = settings("313-0005-MELLATIX");
		pick(fourInch, "orientation", "270");
		assertEquals("270", prefs().getString("orientation", null));
		assertEquals(ActivitySetupMenu.class.getName(), startedActivity(fourInch));
	}

	@Test
	public void clearCacheSetsTheFlagThatTheNextPageLoadClears() throws Exception {
		ActivitySetupMenu activity = settings("robolectric");
		click(activity, "clearcache");
		assertTrue(prefs().getBoolean("clearcache", false));
		assertEquals(activity.getString(R.string.BrowserCacheDeleted), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		ActivityMain main = startMain("robolectric");
		assertFalse(prefs().getBoolean("clearcache", true));
		assertTrue(shadowOf(webView(main)).wasClearCacheCalled());
	}

	@Test
	public void exitBackAndXReturnToTheMainScreen() {
		ActivitySetupMenu activity = settings("robolectric");
		click(activity, "exit");
		assertTrue(activity.isFinishing());
		assertEquals(ActivityMain.class.getName(), startedActivity(activity));

		ActivitySetupMenu other = settings("robolectric");
		other.onBackPressed();
		assertEquals(ActivityMain.class.getName(), startedActivity(other));
		other.onKeyDown(KeyEvent.KEYCODE_X, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
		assertEquals(ActivityMain.class.getName(), startedActivity(other));
	}

	@Test
	public void lockOpensTheSettingsOnTheRightPasswordOnly() {
		prefs().edit().putString("settingspassword", "4711").commit();
		for (String typed : new String[] { "4711", "1234" }) {
			ActivitySetupMenuLock lock = Robolectric.buildActivity(ActivitySetupMenuLock.class).setup().get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText(typed);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle(0);
			assertTrue(lock.isFinishing());
			assertEquals(typed.equals("4711") ? ActivitySetupMenu.class.getName() : ActivityMain.class.getName(), startedActivity(lock));
		}
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
	}
}
