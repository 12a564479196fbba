package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x error of an operation the user cancelled.
 */
public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException(String pMessage) {
		super(pMessage);
	}
}
