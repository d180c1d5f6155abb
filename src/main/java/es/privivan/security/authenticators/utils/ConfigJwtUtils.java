package es.privivan.security.authenticators.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.jboss.logging.Logger;

/**
 * Obtiene los parametros contenidos en jwt.properties
 * 
 */
public class ConfigJwtUtils {

	private static Logger logger = Logger.getLogger(ConfigJwtUtils.class);
	/**
	 * Loaded once and cached in static fields for the life of the class. The applicationPath of
	 * the first successful load picks the file, and later calls reuse it whatever path they pass.
	 */
	private static Properties configuration = null;
	private static String entorno;

	private static String getEntorno() {
		return entorno;
	}

	private static synchronized Properties getConfiguration(String applicationPath) {
		try {
			if (ConfigJwtUtils.configuration == null) {
				String propertiesDir = System
						.getProperty("applications.properties.dir");
				File file = new File(propertiesDir + "/" + applicationPath
						+ "/jwt.properties");
				// Cached only once the file has loaded, so a failed load is tried again.
				Properties cargada = new Properties();
				try (FileInputStream entrada = new FileInputStream(file)) {
					cargada.load(entrada);
				}
				// "entorno" is set only here, so it stays null until the first load succeeds.
				ConfigJwtUtils.entorno = cargada
						.getProperty("entorno");
				ConfigJwtUtils.configuration = cargada;
			}
			return ConfigJwtUtils.configuration;
		} catch (IOException e) {
			logger.error(
					"Error al acceder a la configuracion de la aplicacion."
							+ e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Obtiene el parametro indicado.
	 * 
	 * @param nombre
	 *            Nombre del parametro.
	 * @return Valor del parametro indicado.
	 */
	public static String getParametro(String nombre, String applicationPath) {
		// The receiver is evaluated first, so the file and "entorno" are loaded before
		// getEntorno() is read. The prefixed key wins over the plain one: with entorno=pre and
		// nombre=url, "pre.url" is tried first, then "url". Values are trimmed.
		String tmp = ConfigJwtUtils.getConfiguration(applicationPath).getProperty(
				ConfigJwtUtils.getEntorno() + "." + nombre,
				ConfigJwtUtils.getConfiguration(applicationPath).getProperty(nombre));
		return (tmp != null ? tmp.trim() : null);
	}

	/**
	 * Obtiene el parametro indicado.
	 * 
	 * @param nombre
	 *            Nombre del parametro.
	 * @return Valor del parametro indicado.
	 */
	public static Integer getParametroInteger(String nombre, String applicationPath) {
		String tmp = ConfigJwtUtils.getConfiguration(applicationPath).getProperty(
				ConfigJwtUtils.getEntorno() + "." + nombre,
				ConfigJwtUtils.getConfiguration(applicationPath).getProperty(nombre));
		// A value that is not an integer throws NumberFormatException to the caller.
		return (tmp != null ? Integer.valueOf(tmp.trim()) : null);
	}

	/**
	 * Obtiene el parametro indicado.
	 * 
	 * @param nombre
	 *            Nombre del parametro.
	 * @return Valor del parametro indicado.
	 */
	public static Boolean getParametroBoolean(String nombre, String applicationPath) {
		String tmp = ConfigJwtUtils.getConfiguration(applicationPath).getProperty(
				ConfigJwtUtils.getEntorno() + "." + nombre,
				ConfigJwtUtils.getConfiguration(applicationPath).getProperty(nombre));
		// Unlike the other getters, a missing key gives false rather than null. Any value other
		// than "true", in any case, is also false.
		return (tmp != null ? Boolean.valueOf(tmp.trim()) : false);
	}

}
