package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x error.
 */
public class FacebookException extends RuntimeException {
	public FacebookException(String pMessage) {
		super(pMessage);
	}
}
