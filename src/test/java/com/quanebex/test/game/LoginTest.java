/*
 * Checks that JsbBridge.GoogleLogin and JsbBridge.FacebookLogin each start a sign-in screen for a
 * result and turn the answer into exactly one externalLoginCall event. That event is a JSON object
 * of token, platform, isSucceed and msg. Each case goes through answer, which runs the call, takes
 * the activity it started and checks its request code. It then hands a result back through
 * Robolectric and reads the events the game was sent.
 */
package com.quanebex.test.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends GameTestSupport {

    /** Answers the sign-in screen the game's call started, and returns what the game was sent. */
    private String answer(Runnable login, int requestCode, int resultCode, Intent data) throws Exception {
        // Clearing the log first keeps events from earlier loops of the same test out of the
        // count.
        ShadowLog.clear();
        login.run();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // receiveResult delivers the result through the activity's onActivityResult, as Android
        // would when the screen finishes.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        List<String> sent = new ArrayList<>();
        for (JSONObject event : events("externalLoginCall")) sent.add(event.toString());
        assertEquals("one answer, one event", 1, sent.size());
        return sent.get(0);
    }

    @Test
    public void googleLoginSendsTheToken() throws Exception {
        // Two tokens show that the event carries the token given, not a fixed value.
        for (String token : new String[] {"g-1", "eyJhbGciOi.second"}) {
            assertEquals("{\"token\":\"" + token + "\",\"platform\":\"Google\",\"isSucceed\":true,\"msg\":\"\"}",
                    answer(JsbBridge::GoogleLogin, 10001, Activity.RESULT_OK,
                            new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, token)));
        }
    }

    @Test
    public void googleLoginFailures() throws Exception {
        // A cancel and an OK answer without a token fail alike, with the request code 10001 as the
        // message.
        String failed = "{\"token\":\"\",\"platform\":\"Google\",\"isSucceed\":false,\"msg\":\"10001\"}";
        assertEquals(failed, answer(JsbBridge::GoogleLogin, 10001, Activity.RESULT_CANCELED, null));
        assertEquals(failed, answer(JsbBridge::GoogleLogin, 10001, Activity.RESULT_OK, new Intent()));
    }

    @Test
    public void facebookLoginSendsTheToken() throws Exception {
        for (String token : new String[] {"fb-1", "EAAB-second"}) {
            assertEquals("{\"token\":\"" + token + "\",\"platform\":\"FaceBook\",\"isSucceed\":true,\"msg\":\"\"}",
                    answer(JsbBridge::FacebookLogin, LoginManager.REQUEST_CODE, Activity.RESULT_OK,
                            new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, token)));
        }
    }

    @Test
    public void facebookLoginFailures() throws Exception {
        // A cancel yields "cancelled", the message FacebookLoginManager's onCancel sends.
        assertEquals("{\"token\":\"\",\"platform\":\"FaceBook\",\"isSucceed\":false,\"msg\":\"cancelled\"}",
                answer(JsbBridge::FacebookLogin, LoginManager.REQUEST_CODE, Activity.RESULT_CANCELED, null));
        // An OK answer with no access token fails with its own message rather than sending an
        // empty token as a success.
        assertEquals("{\"token\":\"\",\"platform\":\"FaceBook\",\"isSucceed\":false,"
                        + "\"msg\":\"no access token in the login result\"}",
                answer(JsbBridge::FacebookLogin, LoginManager.REQUEST_CODE, Activity.RESULT_OK, new Intent()));
    }
}
