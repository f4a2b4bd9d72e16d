<%@ page contentType="text/html; charset=UTF-8" import="oracle.spatial.elocation.webpage.*" %>
<%-- Driving directions over DirectionPage: each address is verified (geocoded, with a map around it),
     then the route is asked for, all through this application's dispatcher. --%>
<%!
  static String esc(Object o) {
    return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
%>
<%
  String service = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
                 + request.getContextPath() + "/xmlservlet";
  DirectionPage dp = new DirectionPage(request, service, "elocation", "us_base");
  dp.setImageFormat("PNG_URL");
  int type = dp.getRequestType();
  if (type == DirectionPage.VERIFY_ADDRESS1 || type == DirectionPage.VERIFY_ADDRESS2 || type == DirectionPage.GET_MAP)
    dp.verifyAddress();
  else if (type == DirectionPage.GET_DIRECTION)
    dp.getDirection();
  RouteResult route = dp.getRouteResult();
%>
<html>
<head><title>Driving directions</title></head>
<body>
<h2>Driving directions</h2>
<form method="post" action="directions.jsp">
<% for (int i = 0; i < 2; i++) { int n = i + 1; %>
<h3><%= i == 0 ? "From" : "To" %></h3>
Name <input name="ad<%= n %>_name" value="<%= esc(dp.getPlaceName(i)) %>">
Street <input name="ad<%= n %>_street" value="<%= esc(dp.getStreet(i)) %>">
City, state and zip <input name="ad<%= n %>_lastline" value="<%= esc(dp.getLastLine(i)) %>">
<input type="hidden" name="map<%= n %>_name" value="<%= esc(dp.getMapPlaceName(i)) %>">
<input type="hidden" name="map<%= n %>_street" value="<%= esc(dp.getMapStreet(i)) %>">
<input type="hidden" name="map<%= n %>_lastline" value="<%= esc(dp.getMapLastLine(i)) %>">
<input type="hidden" name="imgURL<%= n %>" value="<%= esc(dp.getMapURL(i)) %>">
<input type="hidden" name="centerX<%= n %>" value="<%= dp.getCenterX(i) %>">
<input type="hidden" name="centerY<%= n %>" value="<%= dp.getCenterY(i) %>">
<button name="operation" value="VERIFY<%= n %>">Verify</button>
<% if (dp.getMapURL(i) != null && dp.getMapURL(i).startsWith("http")) { %><br><img src="<%= esc(dp.getMapURL(i)) %>"><% } %>
<% } %>
<p>Route <select name="route_pref"><option>FASTEST</option><option>SHORTEST</option></select>
Roads <select name="road_pref"><option>HIGHWAY</option><option>LOCAL</option></select>
<button name="operation" value="GET_DIRECTIONS">Get directions</button></p>
</form>
<% if (route != null && route.getErrorMessage() != null) { %>
<p><%= esc(route.getErrorMessage()) %></p>
<% } else if (route != null) { %>
<p>Distance <%= esc(route.getDistance()) %> miles, time <%= esc(route.getTimeString()) %></p>
<img src="<%= esc(route.getOverviewMapURL()) %>"><br>
<img src="<%= esc(route.getStartMapURL()) %>"> <img src="<%= esc(route.getEndMapURL()) %>">
<ol>
<% for (int k = 0; k < route.getNumberOfSegments(); k++) { %>
<li><%= esc(route.getRouteSegments()[k]) %> (<%= esc(route.getRouteDistances()[k]) %> miles)</li>
<% } %>
</ol>
<% } %>
</body>
</html>
