/*
 * Single-method callback receiving one result string; same shape as IFacebookCallback but a
 * separate type.
 */
package com.rendatix.sg;

public interface IVerifyChargeCallback {
	public void onResponse(String result);
}
