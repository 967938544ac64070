/*
 * Robolectric tests of Device, AssetsChecker and DownloadApkTask, called as the game calls them.
 * setUp builds Main, starts a local GameServer that serves a temp folder, drops the sign-in intent
 * Main queues, and makes AsyncTasks run inline. Native callbacks are read from NativeGame.told,
 * and each test idles the main looper before it asserts, so posted work has run.
 */
package com.rendatix.sg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.rendatix.sg.host.GameServer;
import com.rendatix.sg.host.NativeGame;
import com.welneza.ageoftitan.Main;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	private Main main;
	private GameServer server;
	private File served;

	@Before
	public void setUp() throws Exception {
		// told is static, so without this an earlier test's leftover calls would be read by
		// awaitTold.
		NativeGame.told.clear();
		// getResourceSaveDir needs mounted storage to give a path; fallsBackWithoutDeviceValues
		// sets MEDIA_REMOVED and expects an empty string instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main = Robolectric.buildActivity(Main.class).setup().get();
		served = Files.createTempDirectory("served").toFile();
		// start also sets game.hubSite to this server's URL, so SDK.nativeGetHubSite points here.
		server = GameServer.start(served);
		// Pops the LoginAuthActivity intent that Main.onCreate starts on the default "gps"
		// platform. Later getNextStartedActivity calls then see only intents the test itself
		// causes.
		shadowOf(main).getNextStartedActivity();
		// AsyncTask bodies then run synchronously on the calling thread, so their results are
		// posted by the time the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// Each test starts its own server, and this releases its port.
		server.stop();
	}

	// the game calls these private statics through JNI, which ignores access
	private static void callPrivate(Class<?> type, String name, Object... args) throws Exception {
		// Every declared method with this name is invoked as a static with the same args. The name
		// must therefore not be overloaded with other parameter types, or invoke throws
		// IllegalArgumentException.
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				method.invoke(null, args);
			}
		}
		// Runs whatever the call posted to the main looper before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void checksAssetsAgainstTheirHashes() throws Exception {
		File dir = new File(Device.getResourceSaveDir());
		dir.mkdirs();
		Files.write(new File(dir, "same.txt").toPath(), "abc".getBytes());
		Files.write(new File(dir, "changed.txt").toPath(), "abd".getBytes());
		// The SHA-1 of the three bytes "abc", so same.txt matches it and changed.txt, holding
		// "abd", does not.
		String sha1OfAbc = "a9993e364706816aba3e25717850c26c9cd0d89d";
		callPrivate(AssetsChecker.class, "appendFile", "ui", "/same.txt", 3, sha1OfAbc, false);
		callPrivate(AssetsChecker.class, "appendFile", "ui", "/changed.txt", 3, sha1OfAbc, true);
		callPrivate(AssetsChecker.class, "appendFile", "ui", "/missing.txt", 3, sha1OfAbc, false);
		AssetsChecker.doCheck();
		// Reports come in append order. Each gives module, name, the gzip flag given to
		// appendFile, whether the file differs from its hash, size, position and total. A missing
		// file counts as changed, so it reports true in the fourth place.
		assertEquals("nativeReportResult(ui, /same.txt, false, false, 3, 1, 3)", NativeGame.awaitTold());
		assertEquals("nativeReportResult(ui, /changed.txt, true, true, 3, 2, 3)", NativeGame.awaitTold());
		assertEquals("nativeReportResult(ui, /missing.txt, false, true, 3, 3, 3)", NativeGame.awaitTold());
	}

	@Test
	public void givesDeviceFacts() {
		shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setMacAddress("0a:1b:2c:3d:4e:5f");
		shadowOf((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("356938035643809", Device.getIMEI());
		assertEquals("com.welneza.ageoftitan", Device.getPackageName());
		assertEquals("1.0", Device.getVersion());
		assertTrue(Device.isWifi());
		assertEquals(Build.MODEL, Device.getDeviceName());
		assertTrue(Device.getResourceSaveDir().endsWith("com.rendatix.ShengGeRes_EN"));
		assertEquals("0a:1b:2c:3d:4e:5f", Device.getMAC());
	}

	@Test
	public void fallsBackWithoutDeviceValues() {
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With no device id set, getIMEI gives fifteen zeros, and with no active network isWifi is
		// false.
		assertEquals("000000000000000", Device.getIMEI());
		assertFalse(Device.isWifi());
		assertEquals("", Device.getResourceSaveDir());
	}

	@Test
	public void keepsTheScreenOn() {
		Device.keepScreenOn();
		// Idling first lets any window change that keepScreenOn posted to the main looper take
		// effect before the flag is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void promptsAnOptionalUpgradeThatOpensTheUrl() {
		// The notes are appended after "detected." exactly as given, leading space included: "New
		// version 2.0 detected." plus " Faster.". An optional upgrade keeps its negative button.
		Device.doUpgrade(false, "http://127.0.0.1/new.apk", "2.0", " Faster.");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("New version 2.0 detected. Faster.", shadowOf(dialog).getMessage().toString());
		assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		// The positive button hands the URL to an ACTION_VIEW intent.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/new.apk", view.getDataString());
	}

	@Test
	public void promptsARequiredUpgradeWithoutCancel() {
		// Empty notes give " Update now!" after "detected." instead, and a required upgrade hides
		// the negative button.
		Device.doUpgrade(true, "http://127.0.0.1/new.apk", "2.0", "");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("New version 2.0 detected. Update now!", shadowOf(dialog).getMessage().toString());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
	}

	/**
	 * Writes 20000 bytes under the name DownloadApkTask expects for vsn. The first and last bytes
	 * differ from the rest, so a truncated, shifted or doubled copy fails the array comparison.
	 */
	private byte[] serveApk(String vsn) throws Exception {
		byte[] apk = new byte[20000];
		Arrays.fill(apk, (byte) 7);
		apk[0] = 1;
		apk[19999] = 9;
		Files.write(new File(served, DownloadApkTask.getSpecApkFileName(vsn)).toPath(), apk);
		return apk;
	}

	@Test
	public void downloadsTheApkAndStartsTheInstaller() throws Exception {
		byte[] apk = serveApk("2.0");
		// The last segment of the URL matches getSpecApkFileName("2.0"), which
		// refusesAnApkOfAnotherName shows is required.
		callPrivate(Device.class, "showDownloadDialog",
				server.url() + "/com.welneza.ageoftitan_gps_v2.0.apk", "2.0", main);
		File saved = new File(DownloadApkTask.getApkSavePath(), "com.welneza.ageoftitan_gps_v2.0.apk");
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + saved, install.getDataString());
	}

	@Test
	public void resumesAPartialDownload() throws Exception {
		byte[] apk = serveApk("2.0");
		File saved = new File(DownloadApkTask.getApkSavePath(), "com.welneza.ageoftitan_gps_v2.0.apk");
		saved.getParentFile().mkdirs();
		// A 5000-byte prefix on disk makes the task request only the rest. The server answers the
		// Range with 206 and bytes 5000 to 19999, and appending them must give the whole file.
		Files.write(saved.toPath(), Arrays.copyOf(apk, 5000));
		callPrivate(Device.class, "showDownloadDialog",
				server.url() + "/com.welneza.ageoftitan_gps_v2.0.apk", "2.0", main);
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

		// a server that ignores the range sends the whole file again, which replaces the part
		Files.write(saved.toPath(), Arrays.copyOf(apk, 5000));
		// With ranges off, the server ignores Range and sends all 20000 bytes with 200. The file
		// must still hold exactly one copy, not 5000 plus 20000 bytes.
		server.ranges = false;
		callPrivate(Device.class, "showDownloadDialog",
				server.url() + "/com.welneza.ageoftitan_gps_v2.0.apk", "2.0", main);
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void refusesAnApkOfAnotherName() throws Exception {
		serveApk("2.0");
		// other.apk is not the expected name for version 2.0, so the progress dialog shows
		// ERROR_BAD_APK_NAME and no installer is started.
		callPrivate(Device.class, "showDownloadDialog", server.url() + "/other.apk", "2.0", main);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("ERROR_BAD_APK_NAME", shadowOf(progress).getMessage().toString());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void clearsDownloads() throws Exception {
		File dir = new File(DownloadApkTask.getApkSavePath());
		dir.mkdirs();
		File current = new File(dir, DownloadApkTask.getCurrentVsnApkFileName());
		File other = new File(dir, "com.welneza.ageoftitan_gps_v2.0.apk");
		current.createNewFile();
		other.createNewFile();
		// onStartup deletes only the APK named for the installed version and keeps the 2.0 one;
		// doClearCache then empties the folder.
		Device.onStartup();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(current.exists());
		assertTrue(other.exists());
		Device.doClearCache();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, dir.listFiles().length);
	}
}
