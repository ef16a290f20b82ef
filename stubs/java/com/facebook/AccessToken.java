/*
 * Stand-in for the Facebook SDK's AccessToken (the SDK's sign-in service is not rebuilt here):
 * the token of a signed-in user, holding the user id and the profile that the sign-in screen
 * returned, which the Graph "me" request answers from.
 */
package com.facebook;

import android.os.Bundle;

public final class AccessToken {
    private final String userId;
    final Bundle profile;

    public AccessToken(String userId, Bundle profile) {
        this.userId = userId;
        this.profile = profile;
    }

    public String getUserId() {
        return userId;
    }
}
