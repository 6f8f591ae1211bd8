package android.app.smdt;

import android.content.Context;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Stand-in for the tablet maker's device manager (backlight, status bar, screen rotation and
 * Ethernet state of the Mellatix/Sibo tablets). There is no such device here: it keeps the
 * backlight, status bar and rotation as plain state, and reads the Ethernet state, address and
 * MAC from this machine's network interfaces.
 */
public class SmdtManager {
	private static final String TAG = "SmdtManager";
	private static final SmdtManager device = new SmdtManager();

	private int lcdLight = 1;
	private boolean statusBar = true;
	private String rotation = "0";

	/** The one device manager; the state belongs to the device, not to a caller. */
	public static SmdtManager create(Context context) {
		return device;
	}

	public void smdtSetStatusBar(Context context, boolean show) {
		Log.i(TAG, "status bar " + (show ? "shown" : "hidden"));
		statusBar = show;
	}

	/** 1 when the backlight is on, 0 when it is off. */
	public int smdtGetLcdLightStatus() {
		return lcdLight;
	}

	public void smdtSetLcdBackLight(int on) {
		Log.i(TAG, "backlight " + on);
		lcdLight = on;
	}

	public void setRotation(String rotation) {
		Log.i(TAG, "rotation " + rotation);
		this.rotation = rotation;
	}

	public boolean smdtGetEthernetState() {
		return ethernet() != null;
	}

	public String smdtGetEthIPAddress() {
		NetworkInterface nif = ethernet();
		return nif == null ? "" : ipv4(nif).getHostAddress();
	}

	public String smdtGetEthMacAddress() {
		try {
			NetworkInterface nif = ethernet();
			byte[] mac = nif == null ? null : nif.getHardwareAddress();
			if (mac == null) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : mac) {
				sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (SocketException e) {
			return "";
		}
	}

	/** The first interface that is up, not loopback, and has an IPv4 address. */
	private static NetworkInterface ethernet() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (nif.isUp() && !nif.isLoopback() && ipv4(nif) != null) {
					return nif;
				}
			}
		} catch (SocketException e) {
			Log.w(TAG, "no interfaces", e);
		}
		return null;
	}

	private static InetAddress ipv4(NetworkInterface nif) {
		for (InetAddress address : Collections.list(nif.getInetAddresses())) {
			if (address.getAddress().length == 4) {
				return address;
			}
		}
		return null;
	}
}
