// The start, and the host's part of it: runs the game in the Robolectric host with the stand-ins.
// It starts the stand-in server, puts one Google account with a token on the device, launches Main
// as the launcher intent would, runs the sign-in that Main starts to its end, and prints what the
// screen shows and what the game was told. Run: mvn -B -q test -Dtest=StartGame
package com.rendatix.sg.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.widget.TextView;

import com.welneza.ageoftitan.LoginAuthActivity;
import com.welneza.ageoftitan.Main;
import com.welneza.ageoftitan.R;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() throws Exception {
		GameServer server = GameServer.start(Files.createTempDirectory("downloads").toFile());
		Account account = new Account("player@gmail.com", "com.google");
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(accounts).addAccount(account);
		accounts.setAuthToken(account,
				"oauth2:https://www.googleapis.com/auth/userinfo.profile", "token-of-player");

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
		Intent signIn = shadowOf(main).getNextStartedActivity();
		System.out.println("Main started: " + signIn);
		LoginAuthActivity login = Robolectric.buildActivity(LoginAuthActivity.class, signIn).setup().get();
		System.out.println("screen shows: " + ((TextView) login.findViewById(R.id.message)).getText());
		String told = NativeGame.awaitTold();
		System.out.println("sign-in finished: " + login.isFinishing() + "; the game was told: " + told);
		server.stop();
	}
}
