/*
 * Robolectric tests of SDKServer's requests against a local GameServer, with AsyncTasks run
 * inline. Callbacks store their results in the two-slot response array, which is read after the
 * main looper is idled.
 */
package com.rendatix.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rendatix.sg.host.GameServer;
import com.welneza.ageoftitan.Main;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SDKServerTest {
	private GameServer server;
	private File served;
	/**
	 * Slots 0 and 1 take the results of separate callbacks, so one test can check two calls.
	 */
	private final String[] response = new String[2];

	@Before
	public void setUp() throws Exception {
		served = Files.createTempDirectory("served").toFile();
		server = GameServer.start(served);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		server.stop();
		// game.sdkType is a JVM-wide property, so it would outlive this test if not cleared.
		System.clearProperty("game.sdkType");
	}

	private void exchange(String platform, String token) {
		System.setProperty("game.sdkType", platform);
		// Main.onCreate copies the platform into Main.mPlatform before the exchange runs.
		Robolectric.buildActivity(Main.class).setup();
		SDKServer.getInstnce().exchangeTokenAndSession(server.url(), token, (id, session) -> {
			response[0] = id;
			response[1] = session;
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void exchangesAGoogleTokenForASession() {
		exchange("gps", "google-token");
		// 10001 is the first id a fresh server gives to a new token.
		assertEquals("10001", response[0]);
		assertNotNull(response[1]);
	}

	@Test
	public void exchangesAFacebookTokenForASession() {
		// The server's fb path takes the whole raw query, here access_token=fb-token, as the
		// token.
		exchange("fb", "access_token=fb-token");
		assertEquals("10001", response[0]);
		assertNotNull(response[1]);
	}

	@Test
	public void givesNoSessionWhenTheServerRefuses() {
		// An empty token makes the server reply with error_code 1, and the callback then gets a
		// null session.
		exchange("gps", "");
		assertNull(response[1]);
	}

	@Test
	public void readsFacebookPages() throws Exception {
		Files.write(new File(served, "fb.html").toPath(), "connected".getBytes());
		SDKServer.getInstnce().facebookConnectCheck(server.url() + "/fb.html", result -> response[0] = result);
		SDKServer.getInstnce().facebookSession(server.url() + "/fb.html", result -> response[1] = result);
		shadowOf(Looper.getMainLooper()).idle();
		// facebookConnectCheck reports "ok" for a page that loads, while facebookSession passes
		// the page body through.
		assertEquals("ok", response[0]);
		assertEquals("connected", response[1]);
	}

	@Test
	public void givesNullWhenAFacebookPageFails() {
		// Presetting the slots makes the null asserts prove that the callbacks ran with null
		// rather than never ran.
		response[0] = response[1] = "unset";
		SDKServer.getInstnce().facebookConnectCheck(server.url() + "/missing.html", result -> response[0] = result);
		SDKServer.getInstnce().facebookSession(server.url() + "/missing.html", result -> response[1] = result);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(response[0]);
		assertNull(response[1]);
	}

	@Test
	public void verifiesACharge() {
		// The server approves a charge only after paid() has recorded its purchase data and the
		// signature is non-empty. Before that the callback gets null, and after it gets the order
		// id.
		SDKServer.getInstnce().verifyChargeReslut(server.url(), "order-1", "purchase-1", "signed", r -> response[0] = r);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(response[0]);
		server.paid("purchase-1");
		SDKServer.getInstnce().verifyChargeReslut(server.url(), "order-1", "purchase-1", "signed", r -> response[1] = r);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("order-1", response[1]);
	}
}
