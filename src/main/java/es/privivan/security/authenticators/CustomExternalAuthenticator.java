/*
 * Runs the JWT cookie check outside Catalina, for callers holding the cookies and a credential
 * bean themselves. Properties are loaded once in the constructor, so a null or empty
 * applicationPath fails there with JwtException. externalJbossAuthenticate reports its decision in
 * an ExternalJbossAuthenticateResult: true with no cookie when an existing token validates, true
 * with a new cookie when one was built from the credentials, false otherwise. Nothing is written
 * to a response; the caller decides what to do with a returned cookie.
 */
package es.privivan.security.authenticators;

import es.privivan.security.authenticators.dto.ExternalJbossAuthenticateResult;
import es.privivan.security.authenticators.dto.ICredentialBean;
import es.privivan.security.authenticators.dto.PropertiesJWT;
import es.privivan.security.authenticators.exceptions.JwtException;
import es.privivan.security.authenticators.utils.JwtCookieApacheUtils;

import java.io.Serializable;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.jboss.logging.Logger;

public class CustomExternalAuthenticator implements Serializable{
	
	private static final long serialVersionUID = -4002661757839102625L;
	private static final Logger LOGGER = Logger.getLogger(CustomExternalAuthenticator.class);
	
	PropertiesJWT propertiesJWT;
	
	public CustomExternalAuthenticator(String applicationPath) throws JwtException{
		propertiesJWT = new PropertiesJWT(applicationPath);
	}

	public ExternalJbossAuthenticateResult externalJbossAuthenticate(Cookie[] cookies, ICredentialBean credenciales){
		ExternalJbossAuthenticateResult externalJbossAuthenticateResult = new ExternalJbossAuthenticateResult();
		try{
			LOGGER.debug("Valor del parametro [cookieSecurityName] = " + propertiesJWT.getCookieSecurityName());
			LOGGER.debug("Valor del parametro [apsctSecurityJwtApiRestURL_Validar] = " + propertiesJWT.getApsctSecurityJwtApiRestURL_Validar());
			LOGGER.debug("Valor del parametro [apsctSecurityJwtApiRestURL_Generar] = " + propertiesJWT.getApsctSecurityJwtApiRestURL_Generar());
			LOGGER.debug("Valor del parametro [apsctSecurityJwtApiRestACCEPT] = " + propertiesJWT.getApsctSecurityJwtApiRestACCEPT());
			LOGGER.debug("Valor del parametro [credentialBean] = " + propertiesJWT.getCredentialBean());
			String valorCookie = JwtCookieApacheUtils.comprobarCookies(cookies, propertiesJWT.getCookieSecurityName());
			// El valor del token no se escribe en el log
			LOGGER.info("Valor de la cookie [" + propertiesJWT.getCookieSecurityName() + "] = " +  (valorCookie == null ? "null" : "[oculto]"));
			if(valorCookie != null && (!valorCookie.isEmpty())){
				String[] credencialesStrArray = JwtCookieApacheUtils.validarJWT(valorCookie, propertiesJWT);
				LOGGER.info("Es valida la JWT = " +  credencialesStrArray);
				// Short-circuiting keeps index 0 from being read when validation returned null; a
				// null validation flag throws NullPointerException on unboxing and ends in the
				// catch block as false.
				if(credencialesStrArray == null || (propertiesJWT.getLdapDnApplicationValidation()
						&& !JwtCookieApacheUtils.validarAccesoUsuarioApp(credencialesStrArray[0], propertiesJWT))){
					externalJbossAuthenticateResult.setResult(false);
					return externalJbossAuthenticateResult;
				}
				externalJbossAuthenticateResult.setResult(true);
				externalJbossAuthenticateResult.setCookie(null);
				return externalJbossAuthenticateResult;
			}else{
				LOGGER.debug("No se ha encontrado la cookie necesaria para la validacion SSO. Se procedera a crear una ...");
				// User name and password must both be non-null and non-empty; for example, an
				// empty password yields false with no cookie.
				if(credenciales != null && credenciales.getUsername() != null && credenciales.getPassword() != null && (!credenciales.getUsername().isEmpty()) && (!credenciales.getPassword().isEmpty())){
					String jwtAPSCT = JwtCookieApacheUtils.crearJsonWebToken(credenciales.getUsername(), credenciales.getPassword(), propertiesJWT);
					Cookie jwtCookie = JwtCookieApacheUtils.buildCookie(propertiesJWT.getCookieSecurityName(), jwtAPSCT);
					externalJbossAuthenticateResult.setResult(true);
					externalJbossAuthenticateResult.setCookie(jwtCookie);
					return externalJbossAuthenticateResult;
				}else{
					externalJbossAuthenticateResult.setResult(false);
					return externalJbossAuthenticateResult;
				}
			}
		}catch(Exception e){
			// Any exception, including one while building the token or cookie, yields false
			// without a cookie.
			externalJbossAuthenticateResult.setResult(false);
			return externalJbossAuthenticateResult;
		}
	}
	
	/**
	 * Relies on the properties built in the constructor, so no lazy loading is needed here.
	 */
	public void closeSession(Cookie[] cookies, HttpServletResponse response) {
		JwtCookieApacheUtils.closeSession(cookies, response, propertiesJWT.getCookieSecurityName());
	}
	
	/**
	 * The cookie value reaches validarJWT unchecked, so a missing cookie is left to that method.
	 */
	public String[] getAuthenticationValues(Cookie[] cookies) {
		String jwtValue = JwtCookieApacheUtils.comprobarCookies(cookies, propertiesJWT.getCookieSecurityName());
		return JwtCookieApacheUtils.validarJWT(jwtValue, propertiesJWT);
	}	
}
