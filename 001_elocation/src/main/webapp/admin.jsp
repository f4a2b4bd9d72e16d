<%@ page contentType="text/html; charset=UTF-8" import="java.util.ArrayList, oracle.spatial.elocation.admin.DispatcherConfig" %>
<%-- The dispatcher's admin console (role lbs_admin): component status, the configuration's settings,
     components added or deleted (written to the configuration file, which the running dispatcher
     reloads within two minutes), restart and the configuration through lbsadmin. --%>
<%!
  static String esc(Object o) {
    return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
%>
<%
  String base = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
              + request.getContextPath();
  DispatcherConfig cfg = new DispatcherConfig(base + "/xmlservlet",
                                              oracle.spatial.elocation.dispatcher.server.configFile);
  String action = request.getParameter("action");
  String url = request.getParameter("url");
  if (action != null && url != null && url.trim().length() > 0) {
    int type = Integer.parseInt(request.getParameter("type"));
    if (action.equals("add"))
      cfg.addComponent(type, url.trim(), "Unknown");
    else if (action.equals("delete"))
      cfg.deleteComponent(type, url.trim());
    cfg.writeConfig();
    cfg.getStatus();
  }
  String[] names = { "Mapper", "Geocoder", "Router" };
  ArrayList[] lists = { cfg.getMapperList(), cfg.getGeocoderList(), cfg.getRouterList() };
%>
<html>
<head><title>Dispatcher administration</title></head>
<body>
<h2>Dispatcher: <%= esc(cfg.getDispatcherStatus()) %></h2>
<p>Configuration file <%= esc(cfg.getConfigFileName()) %>: poll interval <%= cfg.getPollInterval() %> s,
log level <%= esc(cfg.getLogLevel()) %>, alerts to <%= esc(cfg.getAdminEmail()) %> through <%= esc(cfg.getSmtpHost()) %>.</p>
<table border="1">
<tr><th>Component</th><th>URL</th><th>Status</th><th></th></tr>
<% for (int t = 0; t < 3; t++) for (int i = 0; i < lists[t].size(); i++) { String u = (String) lists[t].get(i); %>
<tr><td><%= names[t] %></td><td><%= esc(u) %></td><td><%= esc(cfg.getComponentStatus(u)) %></td>
<td><form method="post" action="admin.jsp"><input type="hidden" name="action" value="delete">
<input type="hidden" name="type" value="<%= t %>"><input type="hidden" name="url" value="<%= esc(u) %>">
<input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>
<form method="post" action="admin.jsp">
<input type="hidden" name="action" value="add">
<select name="type"><option value="0">Mapper</option><option value="1">Geocoder</option><option value="2">Router</option></select>
<input name="url" size="50"> <input type="submit" value="Add">
</form>
<form method="post" action="lbsadmin">
<input type="hidden" name="xml_request" value="&lt;admin_request request_type=&quot;get_config&quot;/&gt;">
<input type="submit" value="Show configuration">
</form>
<form method="post" action="lbsadmin">
<input type="hidden" name="xml_request" value="&lt;admin_request request_type=&quot;restart&quot;/&gt;">
<input type="submit" value="Restart dispatcher">
</form>
</body>
</html>
