/*
 * Stand-in for the Facebook SDK's LoginManager (the sign-in service is not rebuilt here). The
 * login starts a sign-in screen for a result. The screen answers RESULT_OK with the user's
 * profile as extras ("id" and fields such as "email"), RESULT_OK with EXTRA_ERROR when the sign-in
 * failed, or RESULT_CANCELED. Through CallbackManager.onActivityResult that result gives the
 * registered callback success with an access token for the returned user id, cancel, or an error.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_SIGN_IN = "com.facebook.login.SIGN_IN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ERROR = "error";
    public static final int REQUEST_CODE = 64206;

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_SIGN_IN)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                Bundle profile = data == null ? null : data.getExtras();
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (profile == null || profile.getString(EXTRA_ERROR) != null || profile.getString("id") == null) {
                    String error = profile == null ? null : profile.getString(EXTRA_ERROR);
                    callback.onError(new FacebookException(error != null ? error : "Sign-in returned no user"));
                } else {
                    callback.onSuccess(new LoginResult(new AccessToken(profile.getString("id"), profile)));
                }
            }
        });
    }
}
