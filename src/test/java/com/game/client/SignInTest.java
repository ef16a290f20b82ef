/*
 * Checks that Facebook and Google sign-in results reach the game library. Each test starts a login
 * on GameActivity and answers the sign-in screen it opened through answer. It then compares the
 * game library's last logged call, which holds the status, an id or failure code, and the email.
 */
package com.game.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** Facebook and Google sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final GameActivity activity = Game.launch();

    /** The sign-in screen that the login started answers; returns the game library's last call. */
    private String answer(int expectedRequestCode, int resultCode, Intent data) {
        // Takes the screen that the login started for a result; 64206 is the Facebook request code
        // and 1000 the Google one.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(expectedRequestCode, screen.requestCode);
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        // Runs the work the result posted to the main looper, so the game library call is logged
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = Game.calls();
        return calls.get(calls.size() - 1);
    }

    private String facebook(int resultCode, Intent data) {
        activity.facebookLogin();
        return answer(64206, resultCode, data);
    }

    @Test
    public void facebookLoginSendsTheUserIdAndEmail() {
        Intent profile = new Intent().putExtra("id", "1001").putExtra("email", "ann@example.com");
        assertEquals("onFacebookLogin status=true id=1001 email=ann@example.com", facebook(Activity.RESULT_OK, profile));
    }

    @Test
    public void facebookLoginFailures() {
        // A profile without an email counts as a failure even though the result is OK.
        assertEquals("onFacebookLogin status=false id=FACEBOOK_LOGIN_EMAIL_FAILURE email=",
                facebook(Activity.RESULT_OK, new Intent().putExtra("id", "1001")));
        assertEquals("onFacebookLogin status=false id=FACEBOOK_LOGIN_CANCELED email=",
                facebook(Activity.RESULT_CANCELED, null));
        // An error extra becomes a FacebookException, whose text follows the failure code.
        assertEquals("onFacebookLogin status=false id=FACEBOOK_LOGIN_ERROR#com.facebook.FacebookException: "
                + "network down email=", facebook(Activity.RESULT_OK, new Intent().putExtra("error", "network down")));
    }

    @Test
    public void googleLoginSendsTheAccountOrAFailure() {
        GoogleSignInAccount account = GoogleSignInAccount.zaa("2002", null, "bob@example.com", "Bob",
                null, null, null, Long.MAX_VALUE, "bob", java.util.Collections.emptySet());
        activity.googleLogin();
        assertEquals("onGoogleLogin status=true id=2002 email=bob@example.com",
                answer(1000, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account)));
        // A second login with a cancelled result reports a single generic failure code with an
        // empty email.
        activity.googleLogin();
        assertEquals("onGoogleLogin status=false id=GOOGLE_LOGIN_FAILURE email=",
                answer(1000, Activity.RESULT_CANCELED, null));
    }
}
