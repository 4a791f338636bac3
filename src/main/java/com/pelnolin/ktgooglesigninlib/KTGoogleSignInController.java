/*
 * Starts the sign-in activity with the extras it reads and relays that activity's results to a
 * listener. signIn stores the listener in a static field, then passes this controller as the
 * "callback" extra. Because the field is static, whichever instance the activity calls forwards to
 * the listener from the latest signIn. signOut sends no callback and reports nothing back.
 */
package com.pelnolin.ktgooglesigninlib;

import android.app.Activity;
import android.content.Intent;

import com.safedk.android.utils.Logger;

import java.io.Serializable;

public final class KTGoogleSignInController implements Serializable, KTGoogleSignInInterface {
    /**
     * Shared by all instances and overwritten on every signIn, so only the most recent listener
     * receives results.
     */
    private static KTGoogleSignInInterface callback;

    public void signIn(final Activity activityContext, final String webClientId, final KTGoogleSignInInterface listener) {
        KTGoogleSignInController.callback = listener;
        Intent googleSignInIntent = new Intent(activityContext, KTGoogleSignInActivity.class);
        googleSignInIntent.putExtra("webToken", webClientId);
        googleSignInIntent.putExtra("isLogin", true);
        googleSignInIntent.putExtra("callback", this);
        safedk_Activity_startActivity(activityContext, googleSignInIntent);
    }

    public void signOut(final Activity activityContext, final String webClientId) {
        Intent googleSignOutIntent = new Intent(activityContext, KTGoogleSignInActivity.class);
        googleSignOutIntent.putExtra("webToken", webClientId);
        googleSignOutIntent.putExtra("isLogin", false);
        safedk_Activity_startActivity(activityContext, googleSignOutIntent);
    }

    @Override
    public void onSignedInSuccess(String userId, String IdToken, String email, String givenName, String familyName, String name, String displayName) {
        // Throws NullPointerException if no signIn has set a listener before a result arrives.
        callback.onSignedInSuccess(userId, IdToken, email, givenName, familyName, name, displayName);
    }

    @Override
    public void OnSignedInError(final int errorCode, final String callerErrorMsg) {
        callback.OnSignedInError(errorCode, callerErrorMsg);
    }

    // Logs the call and skips a null intent before starting the activity.
    public static void safedk_Activity_startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
