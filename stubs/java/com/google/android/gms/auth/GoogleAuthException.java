// Stand-in for Google Play services (sign-in): an error while fetching a token.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
	public GoogleAuthException(String message) {
		super(message);
	}
}
