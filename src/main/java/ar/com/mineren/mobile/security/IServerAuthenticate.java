/*
 * Contract for signing a user in against the server and returning the resulting credentials.
 */
package ar.com.mineren.mobile.security;

public interface IServerAuthenticate {
	public AuthCredentials userSignIn(String user, String pass, String authType) throws Exception;
}
