// Stand-in for the game's native side (libgame): Robolectric shadows, named in robolectric.properties,
// for the native methods that the Java layer calls. The sdk type and hub site are the settings
// game.sdkType (default "gps") and game.hubSite; what the game is told is printed and kept in told.
package com.rendatix.sg.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rendatix.sg.AssetsChecker;
import com.rendatix.sg.SDK;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class NativeGame {
	public static final BlockingQueue<String> told = new LinkedBlockingQueue<String>();

	static void tell(String call) {
		System.out.println("game told: " + call);
		told.add(call);
	}

	/** Runs the main looper until the game is told something; null after ten seconds. */
	public static String awaitTold() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String call = told.poll(100, TimeUnit.MILLISECONDS);
			if (call != null) {
				return call;
			}
		}
		return null;
	}

	@Implements(SDK.class)
	public static class ShadowSDK {
		@Implementation
		public static String nativeGetSDKType() {
			return System.getProperty("game.sdkType", "gps");
		}

		@Implementation
		public static String nativeGetHubSite() {
			return System.getProperty("game.hubSite");
		}

		@Implementation
		public static void nativeSetLoginSuccess(String userId, String userToken) {
			tell("nativeSetLoginSuccess(" + userId + ", " + userToken + ")");
		}

		@Implementation
		public static void nativeSetLoginFail(int code, String msg) {
			tell("nativeSetLoginFail(" + code + ", " + msg + ")");
		}
	}

	@Implements(AssetsChecker.class)
	public static class ShadowAssetsChecker extends ShadowPausedAsyncTask<Void, Object, Integer> {
		@Implementation
		public static void nativeReportResult(String modName, String fileName, boolean isGZip, boolean isChange,
				int fileSize, int current, int total) {
			tell("nativeReportResult(" + modName + ", " + fileName + ", " + isGZip + ", " + isChange + ", "
					+ fileSize + ", " + current + ", " + total + ")");
		}
	}
}
