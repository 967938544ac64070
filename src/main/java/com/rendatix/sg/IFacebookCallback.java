/*
 * Single-method callback that receives one result string as its response.
 */
package com.rendatix.sg;

public interface IFacebookCallback {
	public void onResponse(String result);
}
