/*
 * Bridges Facebook login to the game through shared static state. init stores the activity,
 * creates a CallbackManager and registers on the LoginManager singleton a callback that reports
 * every outcome to JsbBridge.FaceBookLoginCall as token, success flag and message. login then
 * starts the login from that activity, and the result comes back through onActivityResult, which
 * hands it to the CallbackManager so the callback fires.
 */
package com.quanebex.test.game;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * init must run before login, since login uses the stored activity.
 */
public class FacebookLoginManager {

    private static Activity activity;
    private static CallbackManager callbackManager;

    public static void init(Activity act) {
        activity = act;
        // onActivityResult also depends on init having run, since callbackManager is assigned only
        // here.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // Success sends the access token's string with an empty message.
                JsbBridge.FaceBookLoginCall(result.getAccessToken().getToken(), true, "");
            }

            @Override
            public void onCancel() {
                JsbBridge.FaceBookLoginCall("", false, "cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                JsbBridge.FaceBookLoginCall("", false, error.getMessage());
            }
        });
    }

    public static void login() {
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
    }

    /**
     * AppActivity forwards every activity result here; the CallbackManager takes only the login's.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
