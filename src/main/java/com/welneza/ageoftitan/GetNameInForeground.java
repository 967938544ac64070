/*
 * Fetches the token with plain GoogleAuthUtil.getToken. Any UserRecoverableAuthException it throws
 * leaves fetchToken, so the base task hands it to the activity's handleException.
 */
package com.welneza.ageoftitan;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.IOException;

/**
 * The user is in the app: an error that the user can fix goes to the activity's UI.
 */
public class GetNameInForeground extends AbstractGetNameTask {

    public GetNameInForeground(LoginAuthActivity activity, String email, String scope) {
        super(activity, email, scope);
    }

    @Override
    protected String fetchToken() throws IOException, GoogleAuthException {
        return GoogleAuthUtil.getToken(mActivity, mEmail, mScope);
    }
}
