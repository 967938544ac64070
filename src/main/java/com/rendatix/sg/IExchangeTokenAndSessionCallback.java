/*
 * Callback that delivers a token and a session string together in one response.
 */
package com.rendatix.sg;

public interface IExchangeTokenAndSessionCallback {
	public void onResponse(String token, String session);
}
