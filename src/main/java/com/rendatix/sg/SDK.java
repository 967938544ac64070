/*
 * Declares native methods through which Java reports SDK events to the native side: init, login,
 * auth, logout, binding results, friend lists, product lists and recharge. Others read values such
 * as SDK type, username, app and server IDs and hub site. None has a Java body.
 */
package com.rendatix.sg;

public class SDK {
	public static native void nativeAlert(final String msg);

	/**
	 * Its result is built into the expected APK file name, so it must match the name the update
	 * URL uses.
	 */
	public static native String nativeGetSDKType();

	public static native void nativeSetFacebookName(String name);

	public static native String nativeGetUsername();

	public static native int nativeGetAppId();
	
	public static native int nativeGetServerId();
	
	public static native String nativeGetHubSite();

	public static native void nativeSetLoginSuccess(String userId,
			String userToken);

	public static native void nativeOnupdateProductsList(String jsonString);
	
	public static native void nativeRecharge();

	public static native void nativeSetLoginFail(int code, String msg);

	public static native void nativeSetLogout();

	public static native void nativeBindFbCallback(final int result,
			final String userId);

	public static native void nativeFbCallbackFriends(final String userIds);

	public static native void nativeSetInitSuccess();

	public static native void nativeSetInitFail(String msg);

	public static native void nativeSetAuthSuccess();

	public static native void nativeSetAuthFail(int code, String msg);
}
