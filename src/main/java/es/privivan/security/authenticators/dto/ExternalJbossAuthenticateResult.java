/*
 * Carries the outcome of an external authentication: whether it succeeded and, when set, the
 * cookie to send back to the client.
 */
package es.privivan.security.authenticators.dto;

import javax.servlet.http.Cookie;

public class ExternalJbossAuthenticateResult {

	private boolean result;
	private Cookie cookie;

	public boolean isResult() {
		return result;
	}
	public void setResult(boolean result) {
		this.result = result;
	}

	public Cookie getCookie() {
		return cookie;
	}
	public void setCookie(Cookie cookie) {
		this.cookie = cookie;
	}
}
