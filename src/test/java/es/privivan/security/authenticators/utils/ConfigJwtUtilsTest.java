/*
 * Tests ConfigJwtUtils against src/test/resources/config: a failed first load,
 * environment-specific keys winning over general ones, trimmed values, and the boolean default.
 */
package es.privivan.security.authenticators.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The configuration is cached for the JVM, so the failed first load must run first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConfigJwtUtilsTest {

	@BeforeClass
	public static void configurar() {
		System.setProperty("applications.properties.dir", "src/test/resources/config");
	}

	@Test
	public void alFallarLaPrimeraCargaNoSeGuardaUnaConfiguracionVacia() {
		try {
			// Loading the noExiste environment fails, and the next assertion loads prueba to show
			// that the failure left nothing cached.
			ConfigJwtUtils.getParametro("jwt.url", "noExiste");
		} catch (NullPointerException sinFichero) {
			// getConfiguration gives null while the file can't be read
		}
		assertEquals("http://pre", ConfigJwtUtils.getParametro("jwt.url", "prueba"));
	}

	@Test
	public void laClaveDelEntornoGanaALaGeneralYLosValoresSeRecortan() {
		assertEquals("http://pre", ConfigJwtUtils.getParametro("jwt.url", "prueba"));
		// jwt.sinEntorno exists only as a general key, so its trimmed value is returned for
		// prueba.
		assertEquals("con espacios", ConfigJwtUtils.getParametro("jwt.sinEntorno", "prueba"));
	}

	@Test
	public void unBooleanoSinDefinirEsFalse() {
		assertTrue(ConfigJwtUtils.getParametroBoolean("jwt.validacion", "prueba"));
		// An undefined key gives false rather than an exception.
		assertFalse(ConfigJwtUtils.getParametroBoolean("jwt.noDefinido", "prueba"));
	}
}
