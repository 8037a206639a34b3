package com.cyveren.webapi.json;

/**
 * A refusal answered by the server; the message is the server's text for the user.
 */
public class WebAPIException extends Exception {

	private static final long serialVersionUID = -2411283905731279624L;

	public WebAPIException(String message) {
		// getMessage returns the server's text unchanged; the tests compare it word for word.
		super(message);
	}
}
