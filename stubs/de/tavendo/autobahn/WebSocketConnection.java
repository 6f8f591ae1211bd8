/*
 * Wraps Java-WebSocket's client in Autobahn-style calls: connect rejects addresses that are not ws
 * or wss, open, text and close events reach the handler through the main looper, and errors are
 * only logged.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Stand-in for the Autobahn Android WebSocket library's connection, handing on to Java-WebSocket.
 * The handler's calls are delivered on the main thread.
 */
public class WebSocketConnection {
	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private WebSocketClient client;

	public void connect(String wsUri, final WebSocketHandler handler) throws WebSocketException {
		URI uri;
		try {
			uri = new URI(wsUri);
		} catch (URISyntaxException e) {
			throw new WebSocketException("invalid address: " + wsUri);
		}
		if (!"ws".equalsIgnoreCase(uri.getScheme()) && !"wss".equalsIgnoreCase(uri.getScheme())) {
			throw new WebSocketException("not a WebSocket address: " + wsUri);
		}
		client = new WebSocketClient(uri) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				mainThread.post(new Runnable() {
					public void run() {
						handler.onOpen();
					}
				});
			}

			@Override
			public void onMessage(final String message) {
				mainThread.post(new Runnable() {
					public void run() {
						handler.onTextMessage(message);
					}
				});
			}

			@Override
			public void onClose(final int code, final String reason, boolean remote) {
				mainThread.post(new Runnable() {
					public void run() {
						handler.onClose(code, reason);
					}
				});
			}

			@Override
			public void onError(Exception ex) {
				android.util.Log.w("WebSocketConnection", ex);
			}
		};
		client.connect();
	}

	public boolean isConnected() {
		return client != null && client.isOpen();
	}

	public void sendTextMessage(String payload) {
		if (isConnected()) {
			client.send(payload);
		}
	}

	public void disconnect() {
		if (client != null) {
			client.close();
		}
	}
}
