package de.tavendo.autobahn;

/**
 * Stand-in for the Autobahn Android WebSocket library's handler: WebSocketConnection calls these
 * on the main thread.
 */
public class WebSocketHandler {
	public void onOpen() {
	}

	public void onTextMessage(String payload) {
	}

	public void onClose(int code, String reason) {
	}
}
