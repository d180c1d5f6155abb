/*
 * Shared fixture for the end-to-end tests. Before a subclass's tests it starts the JWT service as
 * a separate JVM on port 8090, points the configuration directory at example/properties, and
 * deploys example/webapp in embedded Tomcat on a free port with a file-backed user realm. Tests
 * drive the app through http, which returns the status, every Set-Cookie header and the body as
 * one string, and they read cookie values back from that string with cookie. The service process
 * and Tomcat live in static fields and are torn down after each test class.
 */
package es.privivan.security.authenticators;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.realm.MemoryRealm;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * The example webapp deployed in embedded Tomcat 7, as example/run.sh deploys it, with the
 * stubs/ JWT service on localhost:8090 that example/properties points at.
 */
public abstract class EjemploEnTomcat {

	static Process stub;
	static Tomcat tomcat;
	static String base;

	@BeforeClass
	public static void arrancar() throws Exception {
		stub = arrancarStub();
		// Set before Tomcat starts, so the property is already in place when the webapp is
		// deployed.
		System.setProperty("applications.properties.dir", "example/properties");
		tomcat = new Tomcat();
		tomcat.setBaseDir("target/tomcat-test");
		// Port 0 lets the OS pick a free port, and the actual port is read back from the connector
		// once Tomcat has started.
		tomcat.setPort(0);
		MemoryRealm realm = new MemoryRealm();
		realm.setPathname(new File("example/tomcat-users.xml").getAbsolutePath());
		tomcat.getEngine().setRealm(realm);
		tomcat.addWebapp("/example", new File("example/webapp").getAbsolutePath());
		tomcat.start();
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/example";
	}

	@AfterClass
	public static void parar() throws Exception {
		stub.destroy();
		tomcat.stop();
	}

	static Process arrancarStub() throws IOException {
		// Runs the service source file with the same java launcher as the tests, and merges stderr
		// into stdout so that the readiness line and any startup error arrive on one stream.
		Process proceso = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/JwtServiceStub.java", "8090", "stubs/users.properties").redirectErrorStream(true).start();
		// Blocks until the first output line, which the service prints after its server has
		// started, so this also waits for it to be ready.
		String linea = new BufferedReader(new InputStreamReader(proceso.getInputStream())).readLine();
		if (linea == null || !linea.startsWith("JwtServiceStub escuchando")) {
			proceso.destroy();
			throw new IllegalStateException("No arranca JwtServiceStub: " + linea);
		}
		// Kills the process even when the JVM exits without parar running.
		Runtime.getRuntime().addShutdownHook(new Thread(proceso::destroy));
		return proceso;
	}

	/** Status, Set-Cookie headers and body of one request, redirects not followed. */
	static String http(String ruta, String cookies, String formulario) throws IOException {
		HttpURLConnection conexion = (HttpURLConnection) new URL(base + ruta).openConnection();
		// Redirects are not followed so that login tests can see the 302 and the cookies it sets.
		conexion.setInstanceFollowRedirects(false);
		if (cookies != null) {
			conexion.setRequestProperty("Cookie", cookies);
		}
		if (formulario != null) {
			conexion.setDoOutput(true);
			// Writing a body makes HttpURLConnection send the request as a POST.
			conexion.getOutputStream().write(formulario.getBytes("UTF-8"));
		}
		StringBuilder respuesta = new StringBuilder().append(conexion.getResponseCode()).append('\n');
		List<String> setCookies = conexion.getHeaderFields().get("Set-Cookie");
		for (String setCookie : setCookies != null ? setCookies : Collections.<String>emptyList()) {
			respuesta.append("Set-Cookie: ").append(setCookie).append('\n');
		}
		// For status 400 and above getInputStream throws, so the body comes from the error stream
		// instead, which can be null when there is no body.
		InputStream cuerpo = conexion.getResponseCode() < 400 ? conexion.getInputStream() : conexion.getErrorStream();
		Scanner lector = new Scanner(cuerpo != null ? cuerpo : new java.io.ByteArrayInputStream(new byte[0]), "UTF-8");
		// The \A delimiter makes next() return the whole stream as one token, and an empty body
		// yields no token and so an empty string.
		return respuesta.append(lector.useDelimiter("\\A").hasNext() ? lector.next() : "").toString();
	}

	/** The value that a Set-Cookie header of the answer gives to a cookie, or null. */
	static String cookie(String respuesta, String nombre) {
		// Takes the first matching header and its value up to the first ; or line end, so an
		// expired cookie written as jwtAPSCT="" gives the two quote characters.
		Matcher m = Pattern.compile("Set-Cookie: " + nombre + "=([^;\\n]*)").matcher(respuesta);
		return m.find() ? m.group(1) : null;
	}
}
