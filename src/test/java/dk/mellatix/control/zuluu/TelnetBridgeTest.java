package dk.mellatix.control.zuluu;

import static dk.mellatix.control.zuluu.TestSupport.mellatix;
import static dk.mellatix.control.zuluu.TestSupport.startMain;
import static dk.mellatix.control.zuluu.TestSupport.waitFor;
import static dk.mellatix.control.zuluu.TestSupport.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's telnet connections to devices, through the Mellatix bridge object. */
@RunWith(RobolectricTestRunner.class)
public class TelnetBridgeTest {

	/**
	 * A telnet device on 127.0.0.1: opens with two option requests, asks login: and Password:, then
	 * answers each command line with a line and the prompt "> ".
	 */
	static class Device {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final List<String> lines = new CopyOnWriteArrayList<>();
		final ByteArrayOutputStream optionAnswers = new ByteArrayOutputStream();
		volatile OutputStream out;

		Device() throws IOException {
			new Thread(() -> {
				try (Socket socket = server.accept()) {
					InputStream in = socket.getInputStream();
					out = socket.getOutputStream();
					send(new String(new byte[] { (byte) 255, (byte) 253, 1, (byte) 255, (byte) 251, 3 }, "ISO-8859-1") + "login: ");
					String user = line(in);
					send("Password: ");
					String password = line(in);
					if (!user.equals("admin") || !password.equals("secret")) {
						send("Login incorrect\r\n");
						return;
					}
					send("Welcome\r\n> ");
					for (String command = line(in); command != null && !command.equals("quit"); command = line(in)) {
						send("done: " + command + "\r\n> ");
					}
				} catch (IOException e) {
					// the app closed the connection
				}
			}).start();
		}

		int port() {
			return server.getLocalPort();
		}

		synchronized void send(String text) throws IOException {
			out.write(text.getBytes("ISO-8859-1"));
			out.flush();
		}

		/** One line of the app's, with its telnet commands put aside. */
		private String line(InputStream in) throws IOException {
			StringBuilder line = new StringBuilder();
			for (int b = in.read(); b != '\n'; b = in.read()) {
				if (b < 0) {
					return null;
				} else if (b == 255) {
					optionAnswers.write(b);
					optionAnswers.write(in.read());
					optionAnswers.write(in.read());
				} else if (b != '\r') {
					line.append((char) b);
				}
			}
			lines.add(line.toString());
			return line.toString();
		}
	}

	private static String credentials(int port, String password) {
		return "<devices><device ip=\"127.0.0.1\" port=\"" + port + "\" username=\"admin\" password=\"" + password + "\"/></devices>";
	}

	@Test
	public void connectSendEventsCallStateAndClose() throws Exception {
		ActivityMain activity = startMain("robolectric");
		ActivityMain.InnerJS js = mellatix(activity);
		Device device = new Device();
		int port = device.port();
		js.SetDedicatedDeviceXML(credentials(port, "secret"));
		assertEquals("Connected", js.Connect("telnet", "127.0.0.1", port, "> ", "incorrect"));
		assertTrue(js.IsConnected("telnet", "127.0.0.1", port));
		assertEquals(List.of("admin", "secret"), device.lines);
		assertArrayEquals(new byte[] { (byte) 255, (byte) 252, 1, (byte) 255, (byte) 254, 3 }, device.optionAnswers.toByteArray());

		// a sub-negotiation is dropped and a doubled 255 is one data byte
		device.send("ring\u00ff\u00fa\u0018\u0001\u00ff\u00f0 12\u00ff\u00ff\r\n");
		Thread.sleep(700);
		assertFalse(String.valueOf(shadowOf(webView(activity)).getLastLoadedUrl()).startsWith("javascript:DataReceived"));
		assertEquals("OK", js.SetPauseEventTimer("telnet", "127.0.0.1", port, false));
		String event = "javascript:DataReceived('127.0.0.1', '" + port + "', 'ring%2012%EF%BF%BD%0D%0A')";
		assertTrue(waitFor(() -> event.equals(shadowOf(webView(activity)).getLastLoadedUrl())));

		assertEquals("OK", js.SetPrompt("telnet", "127.0.0.1", port, "> "));
		assertEquals("done: status\r\n> ", js.Send("telnet", "127.0.0.1", port, "status"));
		assertEquals("done: light on\r\n> ", js.Send("telnet", "127.0.0.1", port, "light on", "> "));
		assertEquals("OK", js.ClearInputBuffer("telnet", "127.0.0.1", port));

		assertEquals("OK", js.SetCallInProgress("telnet", "127.0.0.1", port, true));
		assertTrue(js.GetCallInProgress("telnet", "127.0.0.1", port));
		assertEquals("OK", js.SetIncomingCall("telnet", "127.0.0.1", port, true));
		assertTrue(js.GetIncomingCall("telnet", "127.0.0.1", port));
		assertEquals("OK", js.SetOutgoingCall("telnet", "127.0.0.1", port, true));
		assertTrue(js.GetOutgoingCall("telnet", "127.0.0.1", port));
		assertEquals("Unknown", js.GetCallNumber("telnet", "127.0.0.1", port));
		assertEquals("OK", js.SetCallNumber("telnet", "127.0.0.1", port, "4711"));
		assertEquals("4711", js.GetCallNumber("telnet", "127.0.0.1", port));
		assertEquals("OK", js.SetPhonebook("telnet", "127.0.0.1", port, "Ann;4711"));
		assertEquals("Ann;4711", js.GetPhonebook("telnet", "127.0.0.1", port));
		assertEquals("OK", js.setCallLog("telnet", "127.0.0.1", port, "4711 in"));
		assertEquals("4711 in", js.GetCallLog("telnet", "127.0.0.1", port));

		assertEquals("Already connected", js.Connect("telnet", "127.0.0.1", port, "> ", "incorrect"));
		assertEquals("Disconnected", js.Close("telnet", "127.0.0.1", port, "quit"));
		assertTrue(waitFor(() -> device.lines.contains("quit")));
		assertFalse(js.IsConnected("telnet", "127.0.0.1", port));
		assertEquals("Not connected", js.Send("telnet", "127.0.0.1", port, "status", "> "));
		assertEquals("Not connected", js.GetCallNumber("telnet", "127.0.0.1", port));
	}

	@Test
	public void wrongPasswordOrNoConnectionTypeIsRefused() throws Exception {
		ActivityMain.InnerJS js = mellatix(startMain("robolectric"));
		Device device = new Device();
		js.SetDedicatedDeviceXML(credentials(device.port(), "guess"));
		assertEquals("Not connected: Wrong username or password.", js.Connect("telnet", "127.0.0.1", device.port(), "> ", "incorrect"));
		assertFalse(js.IsConnected("telnet", "127.0.0.1", device.port()));
		assertEquals("Not connected", js.Close("telnet", "127.0.0.1", device.port(), "quit"));
		assertEquals("Empty connection type", js.Connect("", "127.0.0.1", device.port(), "> ", "incorrect"));
		assertEquals("Not supported", js.Connect("ssh", "127.0.0.1", device.port(), "> ", "incorrect"));
	}
}
