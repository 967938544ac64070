// Stand-in for Google Play services (sign-in): fetches an account's token through the framework's
// AccountManager. The recovery intent is the framework's account chooser for that account and scope.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		AccountManager manager = AccountManager.get(context);
		for (Account account : manager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			if (!account.name.equals(accountName)) {
				continue;
			}
			String token;
			try {
				token = manager.blockingGetAuthToken(account, scope, false);
			} catch (OperationCanceledException | AuthenticatorException e) {
				throw new GoogleAuthException(e.getMessage());
			}
			if (token == null) {
				throw new UserRecoverableAuthException("NeedPermission", AccountManager.newChooseAccountIntent(
						account, null, new String[]{GOOGLE_ACCOUNT_TYPE}, false, null, scope, null, null));
			}
			return token;
		}
		throw new GoogleAuthException("BadUsername");
	}

	public static String getTokenWithNotification(Context context, String accountName, String scope, Bundle extras)
			throws IOException, GoogleAuthException {
		return getTokenWithNotification(context, accountName, scope, extras, null, null);
	}

	/**
	 * A user-recoverable error is posted as a notification that opens the fix, and thrown as a plain
	 * GoogleAuthException. With a sync authority, that sync is requested with syncBundle when the
	 * token comes.
	 */
	public static String getTokenWithNotification(Context context, String accountName, String scope, Bundle extras,
			String authority, Bundle syncBundle) throws IOException, GoogleAuthException {
		// extras is never read in this stub, while Play services uses it with the notification it
		// posts.
		String token;
		try {
			token = getToken(context, accountName, scope);
		} catch (UserRecoverableAuthException e) {
			PendingIntent fix = PendingIntent.getActivity(context, 0, e.getIntent(), PendingIntent.FLAG_IMMUTABLE);
			Notification notification = new Notification.Builder(context)
					.setSmallIcon(android.R.drawable.stat_notify_error)
					.setContentTitle(accountName)
					.setContentText(e.getMessage())
					.setContentIntent(fix)
					.setAutoCancel(true)
					.build();
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
					.notify(accountName.hashCode(), notification);
			// Play services throws UserRecoverableNotifiedException here, so a catch on that
			// subclass never fires with this stub.
			throw new GoogleAuthException("UserRecoverableNotified");
		}
		if (authority != null) {
			ContentResolver.requestSync(new Account(accountName, GOOGLE_ACCOUNT_TYPE), authority, syncBundle);
		}
		return token;
	}
}
