package ar.com.mineren.mobile.security;

/**
 * Holds the authenticator used to sign users in against the server.
 */
public class SecurityUtil {

	public static final IServerAuthenticate sServerAuthenticate = new CDServerAuthenticate();

	private SecurityUtil() {
	}
}
