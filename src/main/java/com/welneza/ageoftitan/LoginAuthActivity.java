package com.welneza.ageoftitan;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.regex.Pattern;

/**
 * Picks a Google account and retrieves the user's name with a task
 * chosen by the requested {@link Type}.
 */
public class LoginAuthActivity extends Activity {

    private static final String TAG = "LoginAuthActivity";

    public static String TYPE_KEY = "type_key";

    public static final String EXTRA_ACCOUNTNAME = "extra_accountname";

    // The following are the request codes passed to onActivityResult() when
    // running an intent started for a result. When the activity comes back,
    // the code tells you which intent just finished
    static final int
            REQUEST_CODE_PICK_ACCOUNT = 1000,
            REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001,
            REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;

    private static final String SCOPE =
            "oauth2:https://www.googleapis.com/auth/userinfo.profile";

    private static int first_run = 0;

    private TextView mOut;

    private Type requestType;

    /**
     * The constant names travel as strings under TYPE_KEY, so renaming one breaks callers that
     * send the old name.
     */
    public enum Type {
        FOREGROUND,
        BACKGROUND,
        BACKGROUND_WITH_SYNC
    }

    private String mEmail;

    /**
     * Picks the task class for requestType. The switch throws NullPointerException if onCreate has
     * not set requestType yet.
     */
    private AbstractGetNameTask getTask(
            LoginAuthActivity activity, String email, String scope) {
        AbstractGetNameTask task = null;
        switch (requestType) {
            case FOREGROUND:
                task = new GetNameInForeground(activity, email, scope);
                break;
            case BACKGROUND:
                task = new GetNameInBackground(activity, email, scope);
                break;
            case BACKGROUND_WITH_SYNC:
                task = new GetNameInBackgroundWithSync(activity, email, scope);
                break;
            default:
                task = new GetNameInBackground(activity, email, scope);
                break;
        }
        return task;
    }

    /**
     * Initiate the helper to get user name.
     */
    private void getUsername() {
        Log.d(TAG, "call getUsername ...");
        // With no address yet, the account picker runs and its result re-enters here through
        // onActivityResult.
        if (mEmail == null || mEmail == "") {
            // ask user for the user account to authorize it
            Log.d(TAG, "getUsername email == null");
            pickUserAccount();
        }
        else {
            // get the token now
            Log.d(TAG, "getUsername email = " + mEmail);
            show(mEmail + ". please wait ...");
            // Offline, only a message is shown and the task is not started. The user must trigger
            // the fetch again.
            if (isDeviceOnline()) {
                getTask(this, mEmail, SCOPE).execute();
            } else {
                Toast.makeText(this, "No network connection available", Toast.LENGTH_SHORT).show();
                show("No network connection available...");
            }
        }
    }

    /**
     * Counts accounts whose name looks like an email and whose type ends with com.google. mEmail
     * keeps the last match, so it only identifies the user when the count is 1. With no match,
     * mEmail is left unchanged.
     */
    private int getUsernameByApi() {
        int count = 0;
        Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
        Account[] accounts = AccountManager.get(this).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches() && account.type.endsWith("com.google")) {
                count++;
                mEmail = account.name;
                Log.d(TAG, "email:" + account.name + "type:" + account.type);
            }
        }
        return count;
    }

    /**
     * This method is a hook for background threads and async tasks that need to
     * provide the user a response UI when an exception occurs.
     */
    public void handleException(final Exception e) {
        // Because this call comes from the AsyncTask, we must ensure that the following
        // code instead executes on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only these two exception types get UI. Any other exception is dropped here
                // without showing anything.
                if (e instanceof GooglePlayServicesAvailabilityException) {
                    // The Google Play services APK is old, disabled, or not present.
                    // Show a dialog created by Google Play services that allows
                    // the user to update the APK
                    int statusCode = ((GooglePlayServicesAvailabilityException) e)
                            .getConnectionStatusCode();

                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode,
                            LoginAuthActivity.this,
                            REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
                    dialog.show();
                } else if (e instanceof UserRecoverableAuthException) {
                    // Unable to authenticate, such as when the user has not yet granted
                    // the app access to the account, but the user can fix this.
                    // Forward the user to an activity in Google Play services.
                    Intent intent = ((UserRecoverableAuthException) e).getIntent();
                    startActivityForResult(intent,
                            REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult ...  " + requestCode);

        if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
            // Receiving a result from the AccountPicker
            if (resultCode == RESULT_OK) {
                // On RESULT_OK, data is assumed to be non-null.
                mEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                // With the account name acquired, go get the auth token
                getUsername();
            } else if (resultCode == RESULT_CANCELED) {
                // The account picker dialog closed without selecting an account.
                // Notify users that they must pick an account to proceed.
                Toast.makeText(this, "You must pick an account", Toast.LENGTH_SHORT).show();
            }
        } else if ((requestCode == REQUEST_CODE_RECOVER_FROM_AUTH_ERROR ||
                requestCode == REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR)
                && resultCode == RESULT_OK) {
            // Receiving a result that follows a GoogleAuthException, try auth again
            handleAuthorizeResult(resultCode, data);
            // Handled recovery results return early, so super is only called for the other cases.
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_auth);
        // update UI
        mOut = findViewById(R.id.message);

        Log.d(TAG, TAG + " onCreate ...");
        // The extras must contain TYPE_KEY holding an exact Type constant name. Missing extras
        // throw NullPointerException, and an unknown name throws IllegalArgumentException.
        String type_key = getIntent().getExtras().getString(TYPE_KEY);
        requestType = Type.valueOf(type_key);
        first_run = 0;

        // start to check user account
        if (mEmail != null && mEmail != "") {
            getUsername();
        } else {
            show("You must pick an account");
            // With exactly one matching Google account, the picker is skipped. With zero or
            // several, nothing starts until selectAccounts is clicked.
            if (getUsernameByApi() == 1) {
                getUsername();
            }
            else {
                mEmail = "";
            }
        }
    }

    private void handleAuthorizeResult(int resultCode, Intent data) {
        // A null data Intent gives no retry, only a message.
        if (data == null) {
            show("Unknown error, click the button try again");
        } else if (resultCode == RESULT_OK) {
            Log.i(TAG, "Retrying");
            // The retry reuses mEmail from the earlier pick.
            getTask(this, mEmail, SCOPE).execute();
        } else {
            if (resultCode == RESULT_CANCELED) {
                show("User rejected authorization.");
            } else {
                show("Unknown error, click the button again");
            }

        }
    }

    private boolean isDeviceOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when there is no active network, so null counts as offline.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Starts an activity in Google Play Services so the user can pick an account
     */
    private void pickUserAccount() {
        Log.d(TAG, "call pickUserAccount ...");
        String[] accountTypes = new String[]{"com.google"};
        // Restricts the picker to Google accounts. The false argument lets it skip the prompt when
        // only one such account exists.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                accountTypes, false, null, null, null, null);
        startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
    }

    private void saveUsername(String username) {
        Log.d(TAG, "call saveUsername ...");
        try {
            // The name is stored under "gps_user" in the private "userInfo" file.
            // Failures are only toasted and logged.
            SharedPreferences settings = getSharedPreferences("userInfo", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.putString("gps_user", username);

            editor.commit();
        } catch (Exception e) {
            Toast.makeText(this, "save user name error : " + e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(TAG, "save user name error : " + e.getMessage());
        }
    }

    public void authAccount(String token) {
        // return to Main for save token
        Main.saveUserToken(this, token);
    }

    /**
     * Clicking clears mEmail, which forces the picker even when an account was already chosen.
     */
    public void selectAccounts(View view) {
        mEmail = "";
        getUsername();
    }

    /**
     * update action to UI
     */
    public void show(final String message) {
        // UI is the only one with access to the views
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mOut.setText(message);
            }
        });
    }
}
