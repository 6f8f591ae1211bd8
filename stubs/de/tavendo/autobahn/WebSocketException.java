package de.tavendo.autobahn;

/**
 * Stand-in for the Autobahn Android WebSocket library's exception: the address could not be
 * connected to.
 */
public class WebSocketException extends Exception {
	public WebSocketException(String message) {
		super(message);
	}
}
