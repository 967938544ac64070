/*
 * Robolectric tests of sign-in from launch to the native report, with Google tokens seeded in the
 * shadow AccountManager and exchanged with a local GameServer. account installs an account,
 * startGame runs Main and then the activity Main started, and awaitTold waits for what the game is
 * told.
 */
package com.welneza.ageoftitan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rendatix.sg.host.GameServer;
import com.rendatix.sg.host.NativeGame;

import java.nio.file.Files;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
	private GameServer server;
	private AccountManager accounts;

	@Before
	public void setUp() throws Exception {
		// told is static, so calls from an earlier test would otherwise be read first.
		NativeGame.told.clear();
		server = GameServer.start(Files.createTempDirectory("served").toFile());
		accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Account account(String name, String token) {
		Account account = new Account(name, "com.google");
		shadowOf(accounts).addAccount(account);
		// A null token leaves the account without one; retriesOnceTheUserGrantsAccess relies on
		// this to force the grant request.
		accounts.setAuthToken(account, SCOPE, token);
		return account;
	}

	private static Main launchMain() {
		return Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
	}

	private LoginAuthActivity startGame() {
		// The activity is built from the exact intent Main started, so the FOREGROUND type extra
		// reaches it.
		return Robolectric.buildActivity(LoginAuthActivity.class, shadowOf(launchMain()).getNextStartedActivity()).setup().get();
	}

	private static String message(Activity login) {
		return ((TextView) login.findViewById(R.id.message)).getText().toString();
	}

	@Test
	public void startsAsTheEnginesActivityAndSetsSignInGoing() {
		Main main = launchMain();
		// Main registers itself as the engine's context on creation, and with game.sdkType unset
		// the platform is "gps".
		assertSame(main, Cocos2dxActivity.getContext());
		assertEquals("gps", Main.mPlatform);
		Intent signIn = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginAuthActivity.class.getName(), signIn.getComponent().getClassName());
		assertEquals("FOREGROUND", signIn.getStringExtra(LoginAuthActivity.TYPE_KEY));
	}

	@Test
	public void signsInWithTheOnlyGoogleAccount() throws Exception {
		account("player@gmail.com", "token-1");
		LoginAuthActivity login = startGame();
		// With one account no picker is shown. The exchange succeeds with id 10001, the first a
		// fresh server gives, and the activity finishes.
		assertTrue(NativeGame.awaitTold().startsWith("nativeSetLoginSuccess(10001, "));
		assertTrue(login.isFinishing());
	}

	@Test
	public void asksToPickOneOfSeveralAccounts() throws Exception {
		account("one@gmail.com", "token-1");
		account("two@gmail.com", "token-2");
		LoginAuthActivity login = startGame();
		assertEquals("You must pick an account", message(login));
		// The select button is the view that follows the message in the same parent.
		Button select = (Button) ((ViewGroup) login.findViewById(R.id.message).getParent()).getChildAt(1);

		select.performClick();
		IntentForResult picker = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(1000, picker.requestCode);
		shadowOf(login).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		assertEquals("You must pick an account", ShadowToast.getTextOfLatestToast());

		select.performClick();
		picker = shadowOf(login).getNextStartedActivityForResult();
		shadowOf(login).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "two@gmail.com"));
		assertTrue(NativeGame.awaitTold().startsWith("nativeSetLoginSuccess(10001, "));
	}

	@Test
	public void waitsForANetwork() {
		account("player@gmail.com", "token-1");
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the activity shows this message and stops there.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		LoginAuthActivity login = startGame();
		assertEquals("No network connection available...", message(login));
	}

	@Test
	public void retriesOnceTheUserGrantsAccess() throws Exception {
		Account account = account("player@gmail.com", null);
		LoginAuthActivity login = startGame();
		IntentForResult grant = shadowOf(login).getNextStartedActivityForResult();
		// With no stored token the activity starts an intent under request code 1002. Once a token
		// exists, an OK result from that intent leads to a successful sign-in.
		assertEquals(1002, grant.requestCode);
		accounts.setAuthToken(account, SCOPE, "token-1");
		shadowOf(login).receiveResult(grant.intent, Activity.RESULT_OK, new Intent());
		assertTrue(NativeGame.awaitTold().startsWith("nativeSetLoginSuccess(10001, "));
	}
}
