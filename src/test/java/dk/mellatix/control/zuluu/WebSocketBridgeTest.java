package dk.mellatix.control.zuluu;

import static dk.mellatix.control.zuluu.TestSupport.idle;
import static dk.mellatix.control.zuluu.TestSupport.mellatix;
import static dk.mellatix.control.zuluu.TestSupport.startMain;
import static dk.mellatix.control.zuluu.TestSupport.waitFor;
import static dk.mellatix.control.zuluu.TestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's WebSocket, through the Mellatix bridge object, against an echo server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketBridgeTest {

	@Test
	public void pageGetsOpenEchoedMessageAndCloseAndABadAddressIsIgnored() throws Exception {
		CountDownLatch started = new CountDownLatch(1);
		// Port 0 lets the system pick a free port, which echo.getPort() reads later. The latch
		// holds the test until onStart runs, so the connect cannot race the bind.
		WebSocketServer echo = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
			}

			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			}

			public void onMessage(WebSocket conn, String message) {
				conn.send(message);
			}

			public void onError(WebSocket conn, Exception ex) {
			}

			public void onStart() {
				started.countDown();
			}
		};
		echo.start();
		assertTrue(started.await(10, TimeUnit.SECONDS));
		try {
			ActivityMain activity = startMain("robolectric");
			ActivityMain.InnerJS js = mellatix(activity);
			js.WebSocketConnect("ws://127.0.0.1:" + echo.getPort());
			assertTrue(waitFor(() -> "javascript:WebSocketOnOpen()".equals(shadowOf(webView(activity)).getLastLoadedUrl())));
			js.WebSocketSend("it's on");
			// The apostrophe comes back escaped as \' inside the quoted argument, so the expected
			// URL has a backslash before it.
			assertTrue(waitFor(() -> "javascript:WebSocketOnMessage('it\\'s on')".equals(shadowOf(webView(activity)).getLastLoadedUrl())));
			js.WebSocketDisconnect();
			// Only the prefix is matched because the reason text after the code may vary. 1000 is
			// the normal closure code of RFC 6455.
			assertTrue(waitFor(() -> shadowOf(webView(activity)).getLastLoadedUrl().startsWith("javascript:WebSocketOnClose('1000', ")));

			// Resetting to about:blank gives a known last URL, so a callback from either bad
			// address would show as a change.
			webView(activity).loadUrl("about:blank");
			js.WebSocketConnect("not a websocket address");
			js.WebSocketConnect("127.0.0.1:80");
			// The pause lets any background connection attempt report back before the URL is
			// checked.
			Thread.sleep(200);
			idle(0);
			assertEquals("about:blank", shadowOf(webView(activity)).getLastLoadedUrl());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			echo.stop();
		}
	}
}
