/*
 * Supplies the user name and password from which a JWT is created.
 */
package es.privivan.security.authenticators.dto;

public interface ICredentialBean {
	
	public String getUsername();
	public String getPassword();
}
