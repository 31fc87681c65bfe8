// Stand-in for the Facebook SDK 4.x (not the real SDK): the error reported to FacebookCallback.onError.
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
