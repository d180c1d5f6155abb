/*
 * Exercises the authenticator valve end to end against the deployed example webapp. Each test logs
 * in through login.jsp or presents a jwtAPSCT cookie, requests /private/, and checks the status,
 * body text and Set-Cookie headers that http returns. login and sesionYToken are the building
 * blocks, and sesionYToken needs a working JWT service because the private page issues the token
 * only after the session has authenticated. The last test replaces the service process with a
 * server that answers 503, and it must start a new process in finally because the process in stub
 * is shared by every test of the class.
 */
package es.privivan.security.authenticators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The valve's jobs, through the example webapp as Tomcat deploys it. */
public class CustomAuthenticatorTest extends EjemploEnTomcat {

	/** Logs in at login.jsp and returns the JSESSIONID cookie. */
	static String login(String usuario, String password) throws Exception {
		String respuesta = http("/login.jsp", null, "username=" + usuario + "&password=" + password);
		// A successful form login answers 302, and redirects are not followed, so any other status
		// fails here with the whole response as the message.
		assertTrue(respuesta, respuesta.startsWith("302"));
		return "JSESSIONID=" + cookie(respuesta, "JSESSIONID");
	}

	/** ana's session and the SSO token that the private page issues to it. */
	static String[] sesionYToken() throws Exception {
		String sesion = login("ana", "secreto");
		// The first authenticated request to /private/ is what sets jwtAPSCT, so null here means
		// the valve issued no token.
		String token = cookie(http("/private/", sesion, null), "jwtAPSCT");
		assertNotNull(token);
		return new String[] { sesion, token };
	}

	@Test
	public void trasElLoginEmiteLaCookieSso() throws Exception {
		String respuesta = http("/private/", login("ana", "secreto"), null);
		assertTrue(respuesta, respuesta.contains("Usuario: ana"));
		// The request carried only JSESSIONID, so the page reports no SSO cookie even though this
		// same response sets one.
		assertTrue(respuesta, respuesta.contains("(aun no hay cookie SSO)"));
		assertTrue(respuesta, respuesta.matches("(?s).*Set-Cookie: jwtAPSCT=[\\w-]+; Path=/; HttpOnly\\n.*"));
	}

	@Test
	public void laCookieSsoBastaParaEntrarSinSesion() throws Exception {
		// Only the token is sent, with no JSESSIONID, so a 200 for ana shows that the cookie alone
		// authenticates.
		String respuesta = http("/private/", "jwtAPSCT=" + sesionYToken()[1], null);
		assertTrue(respuesta, respuesta.startsWith("200") && respuesta.contains("Usuario: ana"));
	}

	@Test
	public void getAuthenticationValuesLeeElUsuarioDeLaCookie() throws Exception {
		String[] sesion = sesionYToken();
		String respuesta = http("/private/", sesion[0] + "; jwtAPSCT=" + sesion[1], null);
		assertTrue(respuesta, respuesta.contains("Usuario de la cookie SSO: ana"));
	}

	@Test
	public void unUsuarioSinAccesoALaAplicacionNoEntra() throws Exception {
		// luis passes the form login but must not reach the private page, and no token may be
		// issued to him.
		String respuesta = http("/private/", login("luis", "clave"), null);
		assertFalse(respuesta, respuesta.contains("Zona privada"));
		assertNull(cookie(respuesta, "jwtAPSCT"));
	}

	@Test
	public void sinCookieNiSesionMuestraElLogin() throws Exception {
		assertTrue(http("/private/", null, null).contains("<h1>Login</h1>"));
	}

	@Test
	public void elLogoutCaducaLaCookieYCierraLaSesion() throws Exception {
		String[] sesion = sesionYToken();
		String respuesta = http("/logout.jsp", sesion[0] + "; jwtAPSCT=" + sesion[1], null);
		// Tomcat 7 writes max age 0 of a version 0 cookie as an Expires in the past
		assertTrue(respuesta, respuesta.contains("Set-Cookie: jwtAPSCT=\"\"; Expires=Thu, 01-Jan-1970 00:00:10 GMT; Path=/\n"));
		// The old JSESSIONID alone must now lead to the login page, which shows that the session
		// was closed as well as the cookie expired.
		assertTrue(http("/private/", sesion[0], null).contains("<h1>Login</h1>"));
	}

	@Test
	public void unaCookieQueElServicioNoConoceNoIniciaSesion() throws Exception {
		// A token value the service does not know must not authenticate, so the page falls back to
		// login.
		String respuesta = http("/private/", "jwtAPSCT=desconocido", null);
		assertTrue(respuesta, respuesta.contains("<h1>Login</h1>"));
	}

	@Test
	public void siElServicioFallaNoHayLoginNiCookie() throws Exception {
		String[] sesion = sesionYToken();
		// Port 8090 must be free before another server can bind it, so the process is destroyed
		// and then awaited.
		stub.destroy();
		stub.waitFor();
		HttpServer caido = HttpServer.create(new InetSocketAddress("localhost", 8090), 0);
		caido.createContext("/", ex -> {
			ex.sendResponseHeaders(503, -1);
			ex.close();
		});
		caido.start();
		try {
			String respuesta = http("/private/", sesion[0], null);
			assertFalse(respuesta, respuesta.contains("Zona privada"));
			assertNull(cookie(respuesta, "jwtAPSCT"));
			// A token that was valid before the outage is also rejected while the service answers
			// 503.
			assertTrue(http("/private/", "jwtAPSCT=" + sesion[1], null).contains("<h1>Login</h1>"));
		} finally {
			caido.stop(0);
			// Starts a fresh service process for the remaining tests and for parar, which destroys
			// whatever stub holds.
			stub = arrancarStub();
		}
	}
}
