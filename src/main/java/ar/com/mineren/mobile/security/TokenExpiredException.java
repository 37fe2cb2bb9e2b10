package ar.com.mineren.mobile.security;

/**
 * Used to abort the service when an expired token is reported in the responses.
 *
 */
public class TokenExpiredException extends Exception {

	private static final long serialVersionUID = 1L;

}
