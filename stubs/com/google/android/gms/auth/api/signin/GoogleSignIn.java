// Stand-in for Google Sign-In, a sign-in service that is not rebuilt here. The sign-in screen is
// started for a result; whoever answers it hands the account's id token back in the result Intent
// under EXTRA_ID_TOKEN, or no token when the user cancels.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    public static final String EXTRA_ID_TOKEN = "idToken";

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String token = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        if (token == null) {
            return Task.forException(new ApiException("sign-in cancelled or failed"));
        }
        return Task.forResult(new GoogleSignInAccount(token));
    }
}
