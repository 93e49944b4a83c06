/*
 * Performs Google sign-in for the game and reports the outcome to JsbBridge. init stores the
 * activity and must run before login, which builds options asking for an ID token and email and
 * starts the sign-in screen under RC_SIGN_IN. The activity passes every result to
 * onActivityResult, which acts only on that code.
 */
package com.quanebex.test.game;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleLoginManager {

    private static final int RC_SIGN_IN = 10001;
    private static Activity activity;
    public static void init(Activity act) {
        activity = act;

    }

    public static void login() {
        String web_client_id = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(web_client_id)
                .requestEmail()
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(activity, gso);
        Intent intent = client.getSignInIntent();
        activity.startActivityForResult(intent, RC_SIGN_IN);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in fails; any exception here takes the
                // failure path.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                String token = account.getIdToken();
                JsbBridge.GoogleLoginCall(token,true,""); 
            } catch (Exception e) {
                // On failure the token is empty and the third argument carries the request code as
                // text, such as "10001".
                JsbBridge.GoogleLoginCall("",false,requestCode+"");
                e.printStackTrace();
                
                Log.d("GoogleLogin", "requestCode = " + requestCode);
                Log.d("GoogleLogin", "resultCode = " + resultCode);
                Log.d("GoogleLogin", "data = " + data);
            }
        }
    }
}
