/*
 * Checked exception for JWT failures, built either from a message or by wrapping an underlying
 * cause.
 */
package es.privivan.security.authenticators.exceptions;

public class JwtException extends Exception {

	private static final long serialVersionUID = 1L;

	public JwtException(String message) {
		super(message);
	}

	public JwtException(Throwable cause) {
		super(cause);
	}
}
