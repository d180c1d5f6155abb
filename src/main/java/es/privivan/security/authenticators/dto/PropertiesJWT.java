/*
 * Holds the JWT settings for one application, each read once through ConfigJwtUtils under a fixed
 * "jwt." key and the given applicationPath. The constructor rejects a null or empty path with
 * JwtException before any lookup takes place. Afterwards values are read through getters; only
 * application, the LDAP validation flag and the LDAP application value can be replaced by setters.
 */
package es.privivan.security.authenticators.dto;

import es.privivan.security.authenticators.exceptions.JwtException;
import es.privivan.security.authenticators.utils.ConfigJwtUtils;

public class PropertiesJWT {
	
	private String cookieSecurityName;
	private String apsctSecurityJwtApiRestURL_Validar;
	private String apsctSecurityJwtApiRestURL_Generar;
	private String apsctSecurityJwtApiRestURL_ValidarAccesoApp;
	private String apsctSecurityJwtApiRestACCEPT;
	private String application;
	/**
	 * Kept as a Boolean; both authenticators unbox it directly in conditions, so a null here would
	 * throw NullPointerException there.
	 */
	private Boolean ldapDnApplicationValidation;
	private String ldapDnApplicationApp;
	/**
	 * Name of the session attribute from which CustomAuthenticator reads an ICredentialBean when
	 * no token cookie is present.
	 */
	private String credentialBean;
	/**
	 * The login and error pages are copied into the LoginConfig on each
	 * CustomAuthenticator.authenticate call.
	 */
	private String loginPage;
	private String errorPage;
	
	public PropertiesJWT(String applicationPath) throws JwtException{
		if(applicationPath == null || applicationPath.isEmpty()){
			throw new JwtException("No se ha indicado applicationPath");
		}
		this.cookieSecurityName = ConfigJwtUtils.getParametro("jwt.cookieSecurityName", applicationPath);
		this.apsctSecurityJwtApiRestURL_Validar = ConfigJwtUtils.getParametro("jwt.apsctSecurityJwtApiRestURL_Validar", applicationPath);
		this.apsctSecurityJwtApiRestURL_Generar = ConfigJwtUtils.getParametro("jwt.apsctSecurityJwtApiRestURL_Generar", applicationPath);
		this.apsctSecurityJwtApiRestURL_ValidarAccesoApp = ConfigJwtUtils.getParametro("jwt.apsctSecurityJwtApiRestURL_ValidarAccesoApp", applicationPath);
		this.apsctSecurityJwtApiRestACCEPT = ConfigJwtUtils.getParametro("jwt.apsctSecurityJwtApiRestACCEPT", applicationPath);
		this.application = ConfigJwtUtils.getParametro("jwt.aplicacion", applicationPath);
		this.ldapDnApplicationValidation = ConfigJwtUtils.getParametroBoolean("jwt.ldapDnAplicationValidation", applicationPath);
		this.ldapDnApplicationApp = ConfigJwtUtils.getParametro("jwt.ldapDnAplicacionApp", applicationPath);
		this.credentialBean = ConfigJwtUtils.getParametro("jwt.credentialBean", applicationPath);
		this.loginPage = ConfigJwtUtils.getParametro("jwt.loginPage", applicationPath);
		this.errorPage = ConfigJwtUtils.getParametro("jwt.errorPage", applicationPath);
	}

	public String getLoginPage() {
		return loginPage;
	}
	public String getErrorPage() {
		return errorPage;
	}

	public String getCookieSecurityName() {
		return cookieSecurityName;
	}
	public String getApsctSecurityJwtApiRestURL_Validar() {
		return apsctSecurityJwtApiRestURL_Validar;
	}
	public String getApsctSecurityJwtApiRestURL_Generar() {
		return apsctSecurityJwtApiRestURL_Generar;
	}
	public String getApsctSecurityJwtApiRestURL_ValidarAccesoApp() {
		return apsctSecurityJwtApiRestURL_ValidarAccesoApp;
	}
	public String getApsctSecurityJwtApiRestACCEPT() {
		return apsctSecurityJwtApiRestACCEPT;
	}

	public String getApplication() {
		return application;
	}
	public void setApplication(String application) {
		this.application = application;
	}
	
	public Boolean getLdapDnApplicationValidation() {
		return ldapDnApplicationValidation;
	}
	public void setLdapDnApplicationValidation(Boolean ldapDnApplicationValidation) {
		this.ldapDnApplicationValidation = ldapDnApplicationValidation;
	}

	public String getLdapDnApplicationApp() {
		return ldapDnApplicationApp;
	}
	public void setLdapDnApplicationApp(String ldapDnApplicationApp) {
		this.ldapDnApplicationApp = ldapDnApplicationApp;
	}
	
	public String getCredentialBean() {
		return credentialBean;
	}	
}
