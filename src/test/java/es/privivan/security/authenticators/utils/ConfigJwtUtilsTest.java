package es.privivan.security.authenticators.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigJwtUtilsTest {

	@BeforeClass
	public static void configurar() {
		System.setProperty("applications.properties.dir", "src/test/resources/config");
	}

	@Test
	public void laClaveDelEntornoGanaALaGeneralYLosValoresSeRecortan() {
		assertEquals("http://pre", ConfigJwtUtils.getParametro("jwt.url", "prueba"));
		assertEquals("con espacios", ConfigJwtUtils.getParametro("jwt.sinEntorno", "prueba"));
	}

	@Test
	public void unBooleanoSinDefinirEsFalse() {
		assertTrue(ConfigJwtUtils.getParametroBoolean("jwt.validacion", "prueba"));
		assertFalse(ConfigJwtUtils.getParametroBoolean("jwt.noDefinido", "prueba"));
	}
}
