/*
 * Handles the JWT session cookie and calls the remote security REST service through RESTEasy's
 * ClientRequest. comprobarCookies, buildCookie and closeSession read, create and expire the cookie
 * at the servlet layer, while validarJWT, validarAccesoUsuarioApp and crearJsonWebToken each make
 * one remote call and turn any failure into null, FALSE or an empty string. crearJsonWebToken
 * takes the token from the response's Set-Cookie header, not from the body.
 */
package es.privivan.security.authenticators.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import es.privivan.security.authenticators.dto.PropertiesJWT;
import es.privivan.security.authenticators.exceptions.JwtException;

import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.jboss.logging.Logger;
import org.jboss.resteasy.client.ClientRequest;
import org.jboss.resteasy.client.ClientResponse;

public class JwtCookieJavaxUtils {

	private static final Logger LOGGER = Logger.getLogger(JwtCookieJavaxUtils.class);

    /**
     * Returns the first case-insensitive match, or null when the array is null or nothing matches.
     */
    public static String comprobarCookies(Cookie[] cookies, String pCookieName) {
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (pCookieName.equalsIgnoreCase(cookie.getName())) {
                	return cookie.getValue();
                }
            }
        }   
        return null;
    }

	public static String[] validarJWT(String cookieValue, PropertiesJWT propertiesJWT) {
		try {
			//invoke API
			ClientRequest requestREST = new ClientRequest(propertiesJWT.getApsctSecurityJwtApiRestURL_Validar());
			// The token goes as a cookie under the configured name, with the Accept type also
			// taken from configuration.
			requestREST.cookie(propertiesJWT.getCookieSecurityName(), cookieValue);
			requestREST.accept(propertiesJWT.getApsctSecurityJwtApiRestACCEPT());
			ClientResponse<String> responseREST = requestREST.get(String.class);
			// A non-200 status returns null here without logging.
			if (responseREST.getStatus () != HttpServletResponse.SC_OK) {
				return null;
			}
	
			ObjectMapper mapper = new ObjectMapper();
			JsonNode resultMapper = mapper.readTree(responseREST.getEntity());
			String[] result = new String[2];
			// A missing field makes get return null; the exception that follows is caught and null
			// is returned.
			result[0] = resultMapper.get("usuario").asText();
			result[1] = resultMapper.get("passwordCifrado").asText();

	        return result;
        } catch (Exception e) {
            LOGGER.error(e);
        }
		return null;
	}

	public static Boolean validarAccesoUsuarioApp(String username, PropertiesJWT propertiesJWT) {

        try {
    		//invoke API
			ClientRequest request = new ClientRequest(propertiesJWT.getApsctSecurityJwtApiRestURL_ValidarAccesoApp());
			request.accept("application/json");
	        request.queryParameter("usuario", username);
	        // queryParameter encodes each value itself, so both go as given.
	        request.queryParameter("app", propertiesJWT.getLdapDnApplicationApp());
			ClientResponse<String> response = request.get(String.class,String.class);

			if (response.getStatus() != HttpServletResponse.SC_OK) {
				String msg = "Ha fallado la creacion del Json Web Token. HTTP error code = "+response.getStatus();
				LOGGER.error(msg);
				// This exception is caught below, so the caller receives FALSE.
				throw new JwtException(msg);
			}

			ObjectMapper mapper = new ObjectMapper();
			JsonNode resultMapper = mapper.readTree(response.getEntity());
			// Only "true" in any case gives TRUE; other text gives FALSE.
			return Boolean.valueOf(resultMapper.get("resultado").asText());
		} catch (Exception e) {
			LOGGER.error(e);
		}
		return Boolean.FALSE;
	}

	public static String crearJsonWebToken(String username, String password, PropertiesJWT propertiesJWT) {
		// Stays empty unless a matching Set-Cookie header is found, so callers can test isEmpty.
		String result = "";
		try {
    		//invoke API
			ClientRequest request = new ClientRequest(propertiesJWT.getApsctSecurityJwtApiRestURL_Generar());
			request.accept("text/plain");
	        request.formParameter("username", username);
	        request.formParameter("password", password);
			ClientResponse<String> response = request.post(String.class);

			if (response.getStatus() != HttpServletResponse.SC_OK) {
				String msg = "Ha fallado la creacion del Json Web Token. HTTP error code = "+response.getStatus();
				LOGGER.error(msg);
				throw new JwtException(msg);
			}

	        /* Get the Token out of the cookie. */
	        List<String> cookies = response.getHeaders().get("Set-Cookie");
	        if (cookies != null) {
		        for (String cookie : cookies) {
		        	if (cookie != null) {
		        		// Matches the fixed name jwtAPSCT; for "jwtAPSCT=abc; Path=/" the split
		        		// keeps "jwtAPSCT=abc" and the replace leaves "abc". If several headers
		        		// match, the last one wins.
		        		if (cookie.startsWith("jwtAPSCT=")) {
		        			String[] valores = cookie.split(";");
			        		result = valores[0].replace("jwtAPSCT=", "");
		        		}
		        	}
		        }
	        }
		} catch (Exception e) {
			LOGGER.error(e);
		}

		// Logs only whether a token was obtained, never its value.
		LOGGER.info("JWT obtenido = "+!result.isEmpty());
		return result;
	}

	public static Cookie buildCookie(String cookieSecurityName, String jwtValue) {
        Cookie jwtCookie = new Cookie(cookieSecurityName, jwtValue);
        jwtCookie.setPath("/");//Necesario para poderse leer desde otras aplicaciones
        jwtCookie.setMaxAge(-1);//Cookie de sesion, sin caducidad fija
        // HttpOnly keeps page scripts from reading the token.
        jwtCookie.setHttpOnly(true);
        return jwtCookie;
	}

	public static void closeSession(Cookie[] cookies, HttpServletResponse response, String pCookieName) {
		deleteCookie(cookies, response, pCookieName);
	}

	private static void deleteCookie(Cookie[] cookies,
			HttpServletResponse response, String pCookieName) {
		// Path "/" matches buildCookie's path so the browser replaces that cookie, and Max-Age 0
		// deletes it; every case-insensitive match is expired.
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (pCookieName.equalsIgnoreCase(cookie.getName())) {
					cookie.setValue("");
					cookie.setPath("/");
					cookie.setMaxAge(0);
					response.addCookie(cookie);
				}
			}
		}
	}

}
