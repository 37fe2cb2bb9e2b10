/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth of Firebase Authentication (not served by any
 * public Maven registry). Signing in with a custom token always succeeds and keeps that token as
 * the signed-in user's ID token (see FirebaseUser); no Firebase project is contacted.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static FirebaseAuth instance;

    private final List<AuthStateListener> authStateListeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        currentUser = new FirebaseUser(token);
        for (AuthStateListener listener : new ArrayList<>(authStateListeners)) {
            listener.onAuthStateChanged(this);
        }
        return Tasks.forResult((AuthResult) new AuthResult() {
        });
    }

    public void addAuthStateListener(AuthStateListener listener) {
        authStateListeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        authStateListeners.remove(listener);
    }
}
