<%@ page import="es.privivan.security.authenticators.CustomAuthenticator" %>
<%
	CustomAuthenticator authenticator = new CustomAuthenticator();
	authenticator.setApplicationPath("example");
	String[] valores = authenticator.getAuthenticationValues(request.getCookies());
%>
<html>
<body>
	<h1>Zona privada</h1>
	<p>Usuario: <%= request.getRemoteUser() %></p>
	<p>Usuario de la cookie SSO: <%= valores != null ? valores[0] : "(aun no hay cookie SSO)" %></p>
	<a href="<%= request.getContextPath() %>/logout.jsp">Salir</a>
</body>
</html>
