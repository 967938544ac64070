/*
 * Fetches the token with the getTokenWithNotification overload that also takes a sync authority
 * and extras. It passes the contacts authority and an empty Bundle, and the base task handles the
 * result and failures.
 */
package com.welneza.ageoftitan;

import android.os.Bundle;
import android.provider.ContactsContract;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.io.IOException;

/**
 * As {@link GetNameInBackground}, and a sync of the account is requested along with the token.
 */
public class GetNameInBackgroundWithSync extends AbstractGetNameTask {
    /**
     * The contacts provider's authority is the one named in the sync request.
     */
    private static final String SYNC_AUTHORITY = ContactsContract.AUTHORITY;

    public GetNameInBackgroundWithSync(LoginAuthActivity activity, String email, String scope) {
        super(activity, email, scope);
    }

    @Override
    protected String fetchToken() throws IOException, GoogleAuthException {
        return GoogleAuthUtil.getTokenWithNotification(mActivity, mEmail, mScope, null,
                SYNC_AUTHORITY, new Bundle());
    }
}
