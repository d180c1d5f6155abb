<%@ page import="es.privivan.security.authenticators.CustomAuthenticator" %>
<%
	CustomAuthenticator authenticator = new CustomAuthenticator();
	authenticator.setApplicationPath("example");
	authenticator.closeSession(request.getCookies(), response);
	session.invalidate();
%>
<html>
<body>
	<p>Sesion cerrada.</p>
	<a href="<%= request.getContextPath() %>/private/">Volver</a>
</body>
</html>
