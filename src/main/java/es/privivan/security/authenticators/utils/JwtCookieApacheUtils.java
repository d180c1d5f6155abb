/*
 * Handles a JWT session cookie and calls a remote security REST service through Apache HttpClient
 * to check, issue and authorize tokens. buildCookie creates the session cookie, comprobarCookies
 * reads it back from a request's cookies, and closeSession expires it. validarJWT forwards a
 * cookie value to the validation URL and returns the user and encrypted password,
 * crearJsonWebToken posts credentials to get a token, and validarAccesoUsuarioApp asks whether a
 * user may use the configured application. Each remote call goes through makeGetRequest or
 * makePostRequest with its own cookie store, and catches any exception, logs it and returns null,
 * an empty string or FALSE instead of throwing.
 */
package es.privivan.security.authenticators.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import es.privivan.security.authenticators.dto.PropertiesJWT;
import es.privivan.security.authenticators.exceptions.JwtException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.jboss.logging.Logger;

public class JwtCookieApacheUtils {

	private static final Logger LOGGER = Logger.getLogger(JwtCookieApacheUtils.class);

	public static void closeSession(Cookie[] cookies,
			HttpServletResponse response, String pCookieName) {
		// Only expires the cookie in the browser; no remote call is made.
		deleteCookie(cookies, response, pCookieName);
	}

	private static void deleteCookie(Cookie[] cookies,
			HttpServletResponse response, String pCookieName) {
		// A request without cookies gives a null array, so nothing is sent; once the array is
		// non-null, pCookieName must not be null.
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (pCookieName.equalsIgnoreCase(cookie.getName())) {
					cookie.setValue("");
					// Path "/" matches the one set by buildCookie, so the browser treats this as
					// the same cookie, and Max-Age 0 makes it discard it at once.
					cookie.setPath("/");
					cookie.setMaxAge(0);
					// Every case-insensitive name match is expired, not just the first.
					response.addCookie(cookie);
				}
			}
		}
	}

	public static Cookie buildCookie(String cookieSecurityName, String jwtValue) {
        Cookie jwtCookie = new Cookie(cookieSecurityName, jwtValue);
        jwtCookie.setPath("/");//Necesario para poderse leer desde otras aplicaciones
        jwtCookie.setMaxAge(-1);//Cookie de sesion, sin caducidad fija
        // HttpOnly keeps page scripts from reading the token.
        jwtCookie.setHttpOnly(true);
        return jwtCookie;
	}

	public static String[] validarJWT(String cookieValue, PropertiesJWT propertiesJWT) {
		try {
			//invoke API
			String url = propertiesJWT.getApsctSecurityJwtApiRestURL_Validar();
			BasicCookieStore cookieStore = new BasicCookieStore();
			BasicClientCookie cookie = new BasicClientCookie(propertiesJWT.getCookieSecurityName(), cookieValue);
			URL urlObj = new URL(url);
			// The cookie store only attaches cookies whose domain matches the request host, so the
			// domain is taken from the validation URL itself.
			cookie.setDomain(urlObj.getHost());
			cookieStore.addCookie(cookie);
			HttpResponse response = makeGetRequest(url, null, cookieStore);
			// The JwtException is caught by this method's own catch, so a non-200 status reaches
			// the caller as null.
			if (response.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK) {
				throw new JwtException("Failed : HTTP error code : " + response.getStatusLine().getStatusCode());
			}

			ObjectMapper mapper = new ObjectMapper();
			JsonNode resultMapper = mapper.readTree(response.getEntity().getContent());
			String[] result = new String[2];
			// result[0] is the user and result[1] the encrypted password; a missing field makes
			// get return null, and the resulting exception also yields null.
			result[0] = resultMapper.get("usuario").asText();
			result[1] = resultMapper.get("passwordCifrado").asText();

	        return result;
        } catch (Exception e) {
            LOGGER.error(e);
        }
		return null;
	}

	public static String crearJsonWebToken(String username, String password, PropertiesJWT propertiesJWT) {
		// An empty string is the failure value, so callers can test isEmpty.
		String result = "";
		try {
			// Send data
			List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
			urlParameters.add(new BasicNameValuePair("username", username));
			urlParameters.add(new BasicNameValuePair("password", password));
			String url = propertiesJWT.getApsctSecurityJwtApiRestURL_Generar();
			BasicCookieStore cookieStore = new BasicCookieStore();
			// The store starts empty, so no cookies go with the credentials.
			HttpResponse response = makePostRequest(url, urlParameters, cookieStore);

			if (response.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK) {
				String msg = "Ha fallado la creacion del Json Web Token. HTTP error code = "+response.getStatusLine().getStatusCode();
				LOGGER.error(msg);
				throw new JwtException(msg);
			}

			// Get the response
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer resultBuffer = new StringBuffer();
			String line = "";
			// Lines are joined without separators, so line breaks in the body are dropped.
			while ((line = rd.readLine()) != null) {
				resultBuffer.append(line);
			}
			result = resultBuffer.toString();

		} catch (Exception e) {
			LOGGER.error(e);
		}
		// Logs only whether a token was obtained, never its value.
		LOGGER.info("JWT obtenido = "+!result.isEmpty());
		return result;
	}


	public static Boolean validarAccesoUsuarioApp(String username, PropertiesJWT propertiesJWT) {

        try {
    		//invoke API
			String url = propertiesJWT.getApsctSecurityJwtApiRestURL_ValidarAccesoApp();
			BasicCookieStore cookieStore = new BasicCookieStore();
			HashMap<String, String> listParams = new HashMap<String, String>();
			// Values are encoded here because buildQuery appends them as given.
			listParams.put("usuario", username != null ? URLEncoder.encode(username, "UTF-8") : username);
			listParams.put("app", URLEncoder.encode(propertiesJWT.getLdapDnApplicationApp(), "UTF-8"));
			HttpResponse response = makeGetRequest(url, listParams, cookieStore);
			if (response.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK) {
				String msg = "Ha fallado la creacion del Json Web Token. HTTP error code = "+response.getStatusLine().getStatusCode();
				LOGGER.error(msg);
				throw new JwtException(msg);
			}

			ObjectMapper mapper = new ObjectMapper();
			JsonNode resultMapper = mapper.readTree(response.getEntity().getContent());
			// Boolean.valueOf gives TRUE only for "true" in any case; any other text gives FALSE,
			// and a missing field ends in the catch and FALSE.
			return Boolean.valueOf(resultMapper.get("resultado").asText());
		} catch (Exception e) {
			LOGGER.error(e);
		}

		return Boolean.FALSE;
	}

    public static String comprobarCookies(Cookie[] cookies, String pCookieName) {
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Returns the first case-insensitive match, or null when the array is null or
                // nothing matches.
                if (pCookieName.equalsIgnoreCase(cookie.getName())) {
                	return cookie.getValue();
                }
            }
        }   
        return null;
    }

    private static HttpResponse makeGetRequest(String url, HashMap<String, String> params, BasicCookieStore cookieStore) throws IOException {
        // A new client per call means no connections or cookies are shared between requests.
        DefaultHttpClient client = new DefaultHttpClient();
        client.setCookieStore(cookieStore);
        HttpGet get = new HttpGet(buildQuery(url, params));
        return client.execute(get);
    }

    private static HttpResponse makePostRequest(String url, List<NameValuePair> urlParameters, BasicCookieStore cookieStore) throws IOException {
        DefaultHttpClient client = new DefaultHttpClient();
        client.setCookieStore(cookieStore);
        HttpPost post = new HttpPost(url);
        // Add parameters
        post.setEntity(new UrlEncodedFormEntity(urlParameters));
        // Execute HTTP Post Request
        return client.execute(post);
    }

    /**
     * Añade los parametros a la url como query string.
     */
    private static String buildQuery(String url, HashMap<String, String> params) {
    	String result = url;
    	// Null or empty params leave the URL unchanged; otherwise the URL must not already carry a
    	// query string.
    	if (params != null && !params.isEmpty()) {
	    	StringBuilder queryBuilder = new StringBuilder();
	    	queryBuilder.append(url);
	    	String separator = "?";
	    	// HashMap order is not fixed, so {usuario=u1, app=a1} may give url?usuario=u1&app=a1
	    	// or url?app=a1&usuario=u1.
	    	for(String key: params.keySet()) {
	    		queryBuilder.append(separator);
	    		queryBuilder.append(key);
	    		queryBuilder.append("=");
	    		queryBuilder.append(params.get(key));
	    		separator = "&";
	    	}
	    	result = queryBuilder.toString();
    	}
    	return result;
    }    

}
