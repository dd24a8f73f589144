/*
 * Builds the result Intent that Facebook's login activity would return, so that a test can feed it
 * back through receiveResult.
 */
package com.facebook.login;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;

import java.util.Collections;

/**
 * Plays Facebook's login activity: the answer it hands back for the request it was started with.
 */
public class FacebookLoginAnswer {
    public static Intent loggedIn(Intent loginIntent, String token) {
        Bundle extras = loginIntent.getBundleExtra(LoginFragment.REQUEST_KEY);
        LoginClient.Request request = extras.getParcelable(LoginFragment.EXTRA_REQUEST);
        // The token carries the caller's string, the application id and the permissions taken from
        // the original request, and no declined permissions; createTokenResult ties it to that
        // same request.
        AccessToken accessToken = new AccessToken(token, request.getApplicationId(), "1000",
                request.getPermissions(), Collections.<String>emptySet(), AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                null, null, null);
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, accessToken));
    }
}
