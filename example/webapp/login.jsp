<%@ include file="/WEB-INF/credenciales.jspf" %>
<%
	String error = request.getParameter("error") != null ? "Acceso denegado" : null;
	if ("POST".equals(request.getMethod())) {
		try {
			request.login(request.getParameter("username"), request.getParameter("password"));
			session.setAttribute("credenciales", new Credenciales(request.getParameter("username"), request.getParameter("password")));
			response.sendRedirect(request.getContextPath() + "/private/");
			return;
		} catch (ServletException e) {
			error = "Usuario o contrasena incorrectos";
		}
	}
%>
<html>
<body>
	<h1>Login</h1>
	<% if (error != null) { %><p>Error: <%= error %></p><% } %>
	<form method="post" action="<%= request.getContextPath() %>/login.jsp">
		<input name="username"> <input name="password" type="password"> <button>Entrar</button>
	</form>
</body>
</html>
