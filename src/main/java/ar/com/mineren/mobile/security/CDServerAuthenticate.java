/*
 * Signs a user in by delegating to the SecurityService singleton and turns failures into
 * AuthenticationException. Network errors and unexpected exceptions are wrapped with a Spanish
 * user-facing message, keeping the original as the cause. An AuthenticationException from the
 * service is logged as an invalid user or password and rethrown unchanged.
 */
package ar.com.mineren.mobile.security;

import android.util.Log;

import ar.com.mineren.mobile.services.SecurityService;

import java.io.IOException;

import org.apache.http.auth.AuthenticationException;

public class CDServerAuthenticate implements IServerAuthenticate {

    private static final String LOG_TAG = "CDServerAuthenticate";

    /* (non-Javadoc)
     * @see ar.com.mineren.mobile.security.IServerAuthenticate#userSignIn(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public AuthCredentials userSignIn(String username, String password, String authType) throws Exception {
        AuthCredentials authCredentials;

        Log.d(LOG_TAG, "Authenticate against server.");
        // The authType argument is not used; only username and password reach the service.
        try {
            authCredentials = SecurityService.getInstance().AuthenticateUser(username, password);
        } catch (IOException e) {
            Log.i(LOG_TAG, "There is a problem with the network connection");
            throw new AuthenticationException("Por favor verifique su conexi\u00f3n a internet", e);
        } catch (AuthenticationException e){
            Log.i(LOG_TAG, "User/password not valid.");
            throw e;
        } catch (Exception e) {
            Log.d(LOG_TAG, "There was an unidentified problem (Exception).");
            throw new AuthenticationException("Se ha producido un error inesperado", e);
        }

        Log.d(LOG_TAG, "User authenticated.");

        return authCredentials;
    }

}
