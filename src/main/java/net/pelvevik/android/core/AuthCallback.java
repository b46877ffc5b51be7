package net.pelvevik.android.core;

import android.util.Log;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;

/**
 * Signs ServerApi in with its user name and password, and hands it the id token of the session.
 */
final class AuthCallback implements AuthenticationHandler {

    private final ServerApi api;

    AuthCallback(ServerApi api) {
        this.api = api;
    }

    @Override
    public void onSuccess(CognitoUserSession userSession, CognitoDevice newDevice) {
        // Stores the JWT of the id token before marking the session ready.
        api.idToken = userSession.getIdToken().getJWTToken();
        api.sessionReady = true;
    }

    @Override
    public void getAuthenticationDetails(AuthenticationContinuation continuation, String userId) {
        // Answers the SDK with the password kept in ServerApi; no validation data is sent.
        continuation.setAuthenticationDetails(new AuthenticationDetails(userId, api.password, null));
        continuation.continueTask();
    }

    /**
     * The SDK has no one to ask for a code, so the sign-in ends here
     */
    @Override
    public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
        Log.e(AuthCallback.class.getSimpleName(), "sign-in asks for a multi-factor code");
    }

    /**
     * The SDK answers no challenges, so the sign-in ends here
     */
    @Override
    public void authenticationChallenge(ChallengeContinuation continuation) {
        Log.e(AuthCallback.class.getSimpleName(),
                "sign-in asks for a challenge: " + continuation.getChallengeName());
    }

    @Override
    public void onFailure(Exception exception) {
        // Only the flag is cleared; idToken keeps the last token.
        api.sessionReady = false;
        Log.e(AuthCallback.class.getSimpleName(), "sign-in failed", exception);
    }
}
