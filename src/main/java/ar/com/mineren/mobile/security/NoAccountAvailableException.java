/*
 * Checked exception that adds no state of its own; each constructor passes its message and cause
 * unchanged to Exception.
 */
package ar.com.mineren.mobile.security;

public class NoAccountAvailableException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoAccountAvailableException(){
		
	}
    
    public NoAccountAvailableException(final Throwable throwable) {
        super(throwable);
    }

	public NoAccountAvailableException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NoAccountAvailableException(final String detailMessage) {
        super(detailMessage);
    }

}
