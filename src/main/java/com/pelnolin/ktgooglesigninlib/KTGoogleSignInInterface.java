package com.pelnolin.ktgooglesigninlib;

/**
 * Receives a sign-in outcome: account fields on success, or a status code with its text on
 * failure.
 */
public interface KTGoogleSignInInterface {
    void onSignedInSuccess(String userId, String IdToken, String email, String givenName, String familyName, String name, String displayName);

    void OnSignedInError(int errorCode, String callerErrorMsg);
}
