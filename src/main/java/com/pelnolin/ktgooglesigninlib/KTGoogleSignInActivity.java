/*
 * Runs a Google sign-in or sign-out flow with no UI of its own, chosen by the boolean "isLogin"
 * extra, and finishes itself once that flow ends. For sign-in it builds options that request
 * email, profile, id and an ID token for the "webToken" client id. It then launches the Google
 * sign-in screen and turns the returned task into a call on the controller read from the
 * "callback" extra. For sign-out it signs out only when a last signed-in account exists.
 */
package com.pelnolin.ktgooglesigninlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.safedk.android.utils.Logger;

public final class KTGoogleSignInActivity extends Activity {
    /**
     * Request code checked in onActivityResult to tell the sign-in result apart from any other
     * result.
     */
    private final int RC_SIGN_IN = 1212;
    /**
     * Set only on the login path, yet handleSignInResult calls it unconditionally, so a sign-in
     * result must follow a login launch.
     */
    private KTGoogleSignInController callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String webClientId = getIntent().getStringExtra("webToken");
        final boolean isLogin = getIntent().getBooleanExtra("isLogin", false);
        final GoogleSignInOptions gsInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(webClientId)
                .requestProfile()
                .requestId()
                .build();
        final GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, gsInOptions);
        if (isLogin) {
            callback = (KTGoogleSignInController) getIntent().getSerializableExtra("callback");
            final Intent signInIntent = googleSignInClient.getSignInIntent();
            safedk_KTGoogleSignInActivity_startActivityForResult(this, signInIntent, RC_SIGN_IN);
        } else {
            if (isSignedIn()) {
                // Finishes once sign-out completes, whether or not the task succeeded.
                googleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(final Task<Void> task) {
                        finish();
                    }
                });
            } else {
                // With no signed-in account there is nothing to sign out, so the activity closes
                // at once.
                finish();
            }
        }

    }

    private boolean isSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(this) != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            final Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else {
            // Any other request code just closes the activity without notifying the controller.
            finish();
        }
    }

    private void handleSignInResult(final Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, sending control
            // to the error branch instead.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            callback.onSignedInSuccess(
                    account.getId(),
                    account.getIdToken(),
                    account.getEmail(),
                    account.getGivenName(),
                    account.getFamilyName(),
                    account.getDisplayName(),
                    account.getDisplayName()
            );
            finish();
        } catch (ApiException e) {
            // Reports the numeric status code together with its readable name from
            // CommonStatusCodes; the activity closes on both branches.
            callback.OnSignedInError(e.getStatusCode(), CommonStatusCodes.getStatusCodeString(e.getStatusCode()));
            finish();
        }
    }

    // Logs the call and skips a null intent before starting the activity.
    public static void safedk_KTGoogleSignInActivity_startActivityForResult(KTGoogleSignInActivity activity,
            Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/pelnolin/ktgooglesigninlib/KTGoogleSignInActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
