/*
 * Checks the externally callable authenticator through external.jsp, whose app runs without the
 * valve. Each request either posts credentials or sends a jwtAPSCT cookie, and the test reads the
 * page's Resultado line and the Set-Cookie headers. token gets a cookie value by posting
 * credentials first. The last test calls externalJbossAuthenticate directly with DN validation
 * turned off, so only the token check can decide its result.
 */
package es.privivan.security.authenticators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.servlet.http.Cookie;

import org.junit.Test;

/** CustomExternalAuthenticator's jobs, through example/webapp/external.jsp, an app without the valve. */
public class CustomExternalAuthenticatorTest extends EjemploEnTomcat {

	static String token(String usuario, String password) throws Exception {
		// Posting credentials is what makes external.jsp issue the cookie, and the assertion fails
		// the test when none comes back.
		String token = cookie(http("/external.jsp", null, "username=" + usuario + "&password=" + password), "jwtAPSCT");
		assertNotNull(token);
		return token;
	}

	@Test
	public void conCredencialesEmiteLaCookieSso() throws Exception {
		String respuesta = http("/external.jsp", null, "username=ana&password=secreto");
		assertTrue(respuesta, respuesta.contains("Resultado: true"));
		assertTrue(respuesta, respuesta.matches("(?s).*Set-Cookie: jwtAPSCT=[\\w-]+; Path=/; HttpOnly\\n.*"));
	}

	@Test
	public void conLaCookieAutenticaYLeeElUsuario() throws Exception {
		String respuesta = http("/external.jsp", "jwtAPSCT=" + token("ana", "secreto"), null);
		assertTrue(respuesta, respuesta.contains("Resultado: true") && respuesta.contains("Usuario de la cookie SSO: ana"));
		// A request that already carries a valid cookie must not be given a new one.
		assertNull(cookie(respuesta, "jwtAPSCT"));
	}

	@Test
	public void laCookieDeUnUsuarioSinAccesoDaFalse() throws Exception {
		String token = token("luis", "clave");
		// luis does get a token, so his credentials are accepted, yet his cookie gives false,
		// which keeps the credentials check apart from the application access check.
		assertTrue(http("/external.jsp", "jwtAPSCT=" + token, null).contains("Resultado: false"));
	}

	@Test
	public void sinCookieYConPasswordVacioDaFalse() throws Exception {
		String respuesta = http("/external.jsp", null, "username=ana&password=");
		assertTrue(respuesta, respuesta.contains("Resultado: false"));
		assertNull(cookie(respuesta, "jwtAPSCT"));
	}

	@Test
	public void closeSessionCaducaLaCookie() throws Exception {
		String respuesta = http("/external.jsp?logout", "jwtAPSCT=" + token("ana", "secreto"), null);
		assertTrue(respuesta, respuesta.contains("Set-Cookie: jwtAPSCT=\"\"; Expires=Thu, 01-Jan-1970 00:00:10 GMT; Path=/\n"));
	}

	@Test
	public void unaCookieRechazadaDaFalseSinComprobarAcceso() throws Exception {
		CustomExternalAuthenticator authenticator = new CustomExternalAuthenticator("example");
		// With DN validation off, a false result can come only from the rejected token;
		// propertiesJWT is reachable here because the test shares the authenticator's package.
		authenticator.propertiesJWT.setLdapDnApplicationValidation(false);
		assertFalse(authenticator.externalJbossAuthenticate(new Cookie[] { new Cookie("jwtAPSCT", "desconocido") }, null).isResult());
	}
}
