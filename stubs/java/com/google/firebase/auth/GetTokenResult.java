/*
 * Stand-in for com.google.firebase.auth.GetTokenResult of Firebase Authentication (not served by
 * any public Maven registry): carries the ID token of a FirebaseUser.
 */
package com.google.firebase.auth;

public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
