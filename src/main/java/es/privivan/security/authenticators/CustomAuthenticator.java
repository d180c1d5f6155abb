/*
 * Catalina form authenticator that tries single sign-on through a JWT cookie before falling back
 * to the inherited form login. authenticate loads a PropertiesJWT from applicationPath on first
 * use and points the LoginConfig at the configured pages. It then either logs the request in with
 * the strings returned by validarJWT for the cookie, or, when no cookie value exists, builds a
 * token from a session credential bean and adds it to the response as a cookie. closeSession and
 * getAuthenticationValues reuse the same cached properties.
 */
package es.privivan.security.authenticators;

import es.privivan.security.authenticators.dto.ICredentialBean;
import es.privivan.security.authenticators.dto.PropertiesJWT;
import es.privivan.security.authenticators.exceptions.JwtException;
import es.privivan.security.authenticators.utils.JwtCookieJavaxUtils;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.authenticator.FormAuthenticator;
import org.apache.catalina.connector.Request;
import org.apache.catalina.deploy.LoginConfig;
import org.jboss.logging.Logger;

public class CustomAuthenticator extends FormAuthenticator implements Serializable{
	
	private static final long serialVersionUID = 2051331551760445702L;
	
	private static final Logger LOGGER = Logger.getLogger(CustomAuthenticator.class);
	
	private String applicationPath = null;
	private PropertiesJWT propertiesJWT = null;
	
	public CustomAuthenticator(){
		super();
		LOGGER.info("Instanciando Custom Authenticator");
	}

	public String getApplicationPath() {
		return applicationPath;
	}
	public void setApplicationPath(String applicationPath) {
		this.applicationPath = applicationPath;
	}
	/**
	 * Builds the properties only on first use and keeps them afterwards, so applicationPath must
	 * be set before then; while it is null or empty the PropertiesJWT constructor throws
	 * JwtException, and a later change to applicationPath is ignored.
	 */
	private void initPropertiesJWT() throws JwtException{
		if(propertiesJWT == null){
			propertiesJWT = new PropertiesJWT(this.applicationPath);
		}
	}
	
    // --------------------------------------------------------- Public Methods

    /**
     * Authenticate the user making this request, based on the specified
     * login configuration.  Return <code>true</code> if any specified
     * constraint has been satisfied, or <code>false</code> if we have
     * created a response challenge already.
     *
     * @param request Request we are processing
     * @param response Response we are creating
     * @param config    Login configuration describing how authentication
     *              should be performed
     * @exception IOException if an input/output error occurs
     */
	@Override
    public boolean authenticate(Request request, HttpServletResponse response, LoginConfig config) throws IOException {
		try{
			initPropertiesJWT();
			LOGGER.debug("Valor del parametro [cookieSecurityName] = " + propertiesJWT.getCookieSecurityName());
			LOGGER.debug("Valor del parametro [apsctSecurityJwtApiRestURL_Validar] = " + propertiesJWT.getApsctSecurityJwtApiRestURL_Validar());
			LOGGER.debug("Valor del parametro [apsctSecurityJwtApiRestURL_Generar] = " + propertiesJWT.getApsctSecurityJwtApiRestURL_Generar());
			LOGGER.debug("Valor del parametro [apsctSecurityJwtApiRestACCEPT] = " + propertiesJWT.getApsctSecurityJwtApiRestACCEPT());
			LOGGER.debug("Valor del parametro [application] = " + propertiesJWT.getApplication());
			LOGGER.debug("Valor del parametro [credentialBean] = " + propertiesJWT.getCredentialBean());
			
			// A null config is replaced by a fresh LoginConfig; either way the login and error
			// pages it held are overwritten from the properties on every call.
			if(config == null){
				config = new LoginConfig();
			}
			config.setLoginPage(propertiesJWT.getLoginPage());
			config.setErrorPage(propertiesJWT.getErrorPage());
			String valorCookie = JwtCookieJavaxUtils.comprobarCookies(request.getCookies(), propertiesJWT.getCookieSecurityName());
			// El valor del token no se escribe en el log
			LOGGER.info("Comprobando informacion para la validacion SSO. El valor de la cookie '" + propertiesJWT.getCookieSecurityName() + "' es: " + (valorCookie == null ? "null" : "[oculto]"));
			if(propertiesJWT.getApplication() != null){
				LOGGER.info("Se esta intentando acceder desde la aplicacion '" + propertiesJWT.getApplication() + "'");
			}
			if(valorCookie != null && (!valorCookie.isEmpty())){
				String[] credencialesStrArray = JwtCookieJavaxUtils.validarJWT(valorCookie, propertiesJWT);
				// A null array means the token did not validate, so nothing is logged in and
				// control goes on to the form authenticator; index 0 serves as user name and index
				// 1 as password.
				if(credencialesStrArray != null){
					LOGGER.info("Es valida la JWT para el usuario '" +  credencialesStrArray[0] + "'");
					// The Boolean flag is unboxed here, so a null value throws
					// NullPointerException and ends in the catch block; a denied user gets false
					// without reaching super.authenticate.
					if(propertiesJWT.getLdapDnApplicationValidation()){
						if(!JwtCookieJavaxUtils.validarAccesoUsuarioApp(credencialesStrArray[0], propertiesJWT)){
							LOGGER.info("El usuario '" +  credencialesStrArray[0] + "' no tiene permisos para acceder a la aplicacion");
							return false;
						}
					}
					// A failed container login is swallowed, leaving the request unauthenticated
					// for super.authenticate.
					try{
						request.login(credencialesStrArray[0], credencialesStrArray[1]);
					}catch(ServletException ignored){}
				}
			}else{
				LOGGER.debug("No se ha encontrado la cookie necesaria para la validacion SSO. Se procedera a crear una ...");
				// getSession() creates a session if none exists; an attribute that does not
				// implement ICredentialBean makes the cast throw ClassCastException, handled by
				// the catch block.
				ICredentialBean credenciales = (ICredentialBean)request.getSession().getAttribute(propertiesJWT.getCredentialBean());
				if(credenciales != null && credenciales.getUsername() != null && credenciales.getPassword() != null && (!credenciales.getUsername().isEmpty()) && (!credenciales.getPassword().isEmpty())){
					if(propertiesJWT.getLdapDnApplicationValidation()){
						if(!JwtCookieJavaxUtils.validarAccesoUsuarioApp(credenciales.getUsername(), propertiesJWT)){
							return false;
						}
					}
					// The new token goes only into a response cookie; this request itself is not
					// logged in here and still reaches the form authenticator.
					String  jwtAPSCT = JwtCookieJavaxUtils.crearJsonWebToken(credenciales.getUsername(), credenciales.getPassword(), propertiesJWT);
					Cookie jwtCookie = JwtCookieJavaxUtils.buildCookie(propertiesJWT.getCookieSecurityName(), jwtAPSCT);
					response.addCookie(jwtCookie);
				}
			}
		} catch (Exception e) {
			//Se borra la sesión activa si lo hubiera
			if(request != null && propertiesJWT != null){
				// Every exception in the flow lands here, including JwtException from loading the
				// properties; once properties exist, the request cookies are passed to
				// closeSession with the configured cookie name.
				JwtCookieJavaxUtils.closeSession(request.getCookies(), response, propertiesJWT.getCookieSecurityName());
			}
		}
        return super.authenticate(request, response, config);
    }
	
	public void closeSession(Cookie[] cookies, HttpServletResponse response) throws JwtException{
		try{
			initPropertiesJWT();
			JwtCookieJavaxUtils.closeSession(cookies, response, propertiesJWT.getCookieSecurityName());
		}catch(JwtException e){
			throw new JwtException(e);
		}
	}
	
	/**
	 * The cookie value reaches validarJWT without a null check, so a missing cookie is handled
	 * there.
	 */
	public String[] getAuthenticationValues(Cookie[] cookies) throws JwtException{
		try{
			initPropertiesJWT();
			String jwtValue = JwtCookieJavaxUtils.comprobarCookies(cookies, propertiesJWT.getCookieSecurityName());
			return JwtCookieJavaxUtils.validarJWT(jwtValue, propertiesJWT);
		}catch(JwtException e){
			throw new JwtException(e);
		}
	}
}
