/*
 * Drives the sign-in flow under Robolectric from start to finish. The controller starts
 * KTGoogleSignInActivity through an Intent, the test builds that activity from the Intent, and
 * then plays the Google sign-in screen's reply into it. The listener writes each callback as one
 * pipe-joined line in calls, so a test can compare the exact order and content of callbacks.
 * Sign-out is checked by caching an account and seeing it gone after a second sign-out.
 */
package com.pelnolin.ktgooglesigninlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KTGoogleSignInTest {
    private static final String WEB_CLIENT_ID = "web-client-id.apps.example";
    /**
     * JUnit makes a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private final List<String> calls = new ArrayList<>();
    private final KTGoogleSignInInterface listener = new KTGoogleSignInInterface() {
        @Override
        public void onSignedInSuccess(String userId, String IdToken, String email, String givenName, String familyName, String name, String displayName) {
            calls.add(String.join("|", "success", userId, IdToken, email, givenName, familyName, name, displayName));
        }

        @Override
        public void OnSignedInError(int errorCode, String callerErrorMsg) {
            calls.add("error|" + errorCode + "|" + callerErrorMsg);
        }
    };

    /** Runs the controller from a caller's activity and builds the activity from the Intent it started. */
    private KTGoogleSignInActivity start(boolean signIn) {
        // Each run gets a new caller, so the next started activity on its shadow can only be the
        // one this controller launched.
        Activity caller = Robolectric.setupActivity(Activity.class);
        KTGoogleSignInController controller = new KTGoogleSignInController();
        if (signIn) {
            controller.signIn(caller, WEB_CLIENT_ID, listener);
        } else {
            controller.signOut(caller, WEB_CLIENT_ID);
        }
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(KTGoogleSignInActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(WEB_CLIENT_ID, intent.getStringExtra("webToken"));
        // The default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(signIn, intent.getBooleanExtra("isLogin", !signIn));
        // On sign-in, the controller object itself travels as the callback; on sign-out, no
        // callback extra is set.
        assertSame(signIn ? controller : null, intent.getSerializableExtra("callback"));
        // setup() runs create, start and resume. Idling the main looper then runs any work posted
        // during those steps before the caller checks the activity.
        KTGoogleSignInActivity activity = Robolectric.buildActivity(KTGoogleSignInActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static GoogleSignInAccount account() {
        // The account carries the values that the first test expects back in its success line: id
        // 108, the token, the email, Ann, Lee and Ann Lee.
        return GoogleSignInAccount.zaa("108", "id-token", "ann@example.com", "Ann Lee", "Ann", "Lee", null, 0L, "108", new HashSet<>());
    }

    /** Answers the Google sign-in screen that the activity started, as that screen does. */
    private static void answer(KTGoogleSignInActivity activity, GoogleSignInAccount account, Status status) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // The activity must use request code 1212; the other-request test relies on 99 not
        // matching it.
        assertEquals(1212, request.requestCode);
        Intent data = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", status);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void signInReportsTheAccountOrTheFailureAndFinishes() {
        KTGoogleSignInActivity activity = start(true);
        // A sign-in activity stays open while it waits for the result, whereas a sign-out activity
        // has already finished when start returns.
        assertFalse(activity.isFinishing());
        answer(activity, account(), Status.RESULT_SUCCESS);
        assertTrue(activity.isFinishing());

        activity = start(true);
        // A missing account with a failing status has to produce the error callback: NETWORK_ERROR
        // is code 7, and its name becomes the message.
        answer(activity, null, new Status(CommonStatusCodes.NETWORK_ERROR));
        assertTrue(activity.isFinishing());

        assertEquals(List.of("success|108|id-token|ann@example.com|Ann|Lee|Ann Lee|Ann Lee", "error|7|NETWORK_ERROR"), calls);
    }

    @Test
    public void resultForAnotherRequestFinishesWithoutCallback() {
        KTGoogleSignInActivity activity = start(true);
        // A request code other than 1212 still closes the activity but reaches neither listener
        // method.
        activity.onActivityResult(99, Activity.RESULT_OK, new Intent());
        assertTrue(activity.isFinishing());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void signOutClearsTheCachedAccountAndFinishes() {
        KTGoogleSignInActivity activity = start(false);
        assertTrue(activity.isFinishing());

        // Caches the account as Google's sign-in screen does: in its store and in the copy it keeps in memory.
        zbn.zbc(activity).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account());
        assertNotNull(GoogleSignIn.getLastSignedInAccount(activity));
        // The activity is new, but the account cached by the previous step is shared through the
        // application, so this sign-out has to remove it.
        activity = start(false);
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        assertTrue(activity.isFinishing());
    }
}
