/*
 * Stand-in for com.google.firebase.auth.AuthResult of Firebase Authentication (not served by any
 * public Maven registry): the result of a sign-in, see FirebaseAuth.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
