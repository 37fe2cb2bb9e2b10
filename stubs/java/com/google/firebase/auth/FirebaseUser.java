/*
 * Stand-in for com.google.firebase.auth.FirebaseUser of Firebase Authentication (not served by any
 * public Maven registry). The user signed in with the back-end's token; its ID token is that same
 * token, whose claims (uid, idTipoEmpresa, idTipoUsuario) the back-end sets.
 */
package com.google.firebase.auth;

import com.auth0.android.jwt.JWT;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String token;

    FirebaseUser(String token) {
        this.token = token;
    }

    public String getUid() {
        return new JWT(token).getClaim("uid").asString();
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(token));
    }
}
