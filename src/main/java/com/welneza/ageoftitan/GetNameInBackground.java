/*
 * Fetches the token with GoogleAuthUtil.getTokenWithNotification, passing null for the extras
 * Bundle. The base task handles the token and every exception.
 */
package com.welneza.ageoftitan;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.IOException;

/**
 * The user may be away: an error that the user can fix is posted as a notification.
 */
public class GetNameInBackground extends AbstractGetNameTask {

    public GetNameInBackground(LoginAuthActivity activity, String email, String scope) {
        super(activity, email, scope);
    }

    @Override
    protected String fetchToken() throws IOException, GoogleAuthException {
        return GoogleAuthUtil.getTokenWithNotification(mActivity, mEmail, mScope, null);
    }
}
