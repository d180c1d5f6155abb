<%@ include file="/WEB-INF/credenciales.jspf" %>
<%@ page import="es.privivan.security.authenticators.CustomExternalAuthenticator, es.privivan.security.authenticators.dto.ExternalJbossAuthenticateResult" %>
<%-- An app without the valve: the same SSO as a library call --%>
<%
	CustomExternalAuthenticator authenticator = new CustomExternalAuthenticator("example");
	if (request.getParameter("logout") != null) {
		authenticator.closeSession(request.getCookies(), response);
		out.println("<p>Sesion cerrada.</p>");
		return;
	}
	Credenciales credenciales = null;
	if (request.getParameter("username") != null && request.getParameter("password") != null) {
		credenciales = new Credenciales(request.getParameter("username"), request.getParameter("password"));
	}
	ExternalJbossAuthenticateResult resultado = authenticator.externalJbossAuthenticate(request.getCookies(), credenciales);
	if (resultado.getCookie() != null) {
		response.addCookie(resultado.getCookie());
	}
	String[] valores = authenticator.getAuthenticationValues(request.getCookies());
%>
<html>
<body>
	<p>Resultado: <%= resultado.isResult() %></p>
	<p>Usuario de la cookie SSO: <%= valores != null ? valores[0] : "(sin cookie SSO valida)" %></p>
</body>
</html>
