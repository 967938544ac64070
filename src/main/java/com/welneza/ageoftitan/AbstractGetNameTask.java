/*
 * Subclasses plug one GoogleAuthUtil call into fetchToken, and doInBackground runs it on the
 * AsyncTask worker thread. It then sorts the outcome into three activity calls: authAccount for a
 * token, handleException for an error the user can fix, and show for any other auth or I/O
 * failure. The constructor sets the activity, email and scope once, and fetchToken implementations
 * read the last two.
 */
package com.welneza.ageoftitan;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

/**
 * Fetches the token of the account mEmail for mScope in the background and hands it to
 * {@link LoginAuthActivity#authAccount}. Subclasses say how the token is fetched.
 */
public abstract class AbstractGetNameTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "AbstractGetNameTask";

    protected LoginAuthActivity mActivity;
    protected String mScope;
    protected String mEmail;

    AbstractGetNameTask(LoginAuthActivity activity, String email, String scope) {
        this.mActivity = activity;
        this.mScope = scope;
        this.mEmail = email;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // authAccount is called here on the worker thread, not on the UI thread.
            mActivity.authAccount(fetchToken());
        } catch (UserRecoverableAuthException e) {
            // the user can fix it: the activity shows what Play services offers
            mActivity.handleException(e);
        } catch (GoogleAuthException e) {
            // UserRecoverableAuthException is a subclass of GoogleAuthException and is caught
            // first, so only errors the user cannot fix reach this branch.
            Log.e(TAG, "unrecoverable error " + e.getMessage(), e);
            mActivity.show("Unrecoverable error " + e.getMessage());
        } catch (IOException e) {
            mActivity.show("Following Error occured, please try again. " + e.getMessage());
        }
        return null;
    }

    /**
     * Gets an auth token for the account and scope, or throws.
     */
    protected abstract String fetchToken() throws IOException, GoogleAuthException;
}
