/*
 * An entry activity built on the Cocos2d-x activity. onCreate asks the native SDK for the
 * platform, keeps it in the static mPlatform and, for "gps", starts LoginAuthActivity in
 * FOREGROUND mode. saveUserToken is a separate static entry that trades a token for a session and
 * reports the outcome to the native side.
 */
package com.welneza.ageoftitan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.rendatix.sg.IExchangeTokenAndSessionCallback;
import com.rendatix.sg.SDK;
import com.rendatix.sg.SDKServer;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Main extends Cocos2dxActivity {
	// "gps" or "fb", as the game says
	public static String mPlatform = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPlatform = SDK.nativeGetSDKType();
		Log.d("sg", "platform:" + mPlatform);
		// Any platform other than "gps" starts no activity here.
		if (mPlatform.equals("gps")) {
			Intent intent = new Intent(this, LoginAuthActivity.class);
			intent.putExtra(LoginAuthActivity.TYPE_KEY, LoginAuthActivity.Type.FOREGROUND.name());
			startActivity(intent);
		}
	}

	/**
	 * Exchanges the sign-in token for the game's session and tells the game how it went.
	 */
	public static void saveUserToken(final Activity activity, String token) {
		SDKServer.getInstnce().exchangeTokenAndSession(SDK.nativeGetHubSite(), token,
				new IExchangeTokenAndSessionCallback() {
					@Override
					public void onResponse(String userId, String session) {
						if (session != null) {
							SDK.nativeSetLoginSuccess(userId, session);
						} else {
							SDK.nativeSetLoginFail(-1, "token exchange failed");
						}
						// The activity is finished on both outcomes, after the native side has
						// been told.
						activity.finish();
					}
				});
	}
}
