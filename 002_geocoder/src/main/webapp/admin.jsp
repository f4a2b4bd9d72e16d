<%@ page contentType="text/html; charset=UTF-8" %>
<%-- The geocoder's admin page (role gc_admin): GCServer's restart links back here. --%>
<html>
<head><title>Geocoder administration</title></head>
<body>
<h2>Geocoder administration</h2>
<p>A restart closes the geocoder's database connections and starts it again from its configuration file
(WEB-INF/config/geocodercfg.xml); until it is ready, requests are answered "Geocoder is not ready!".</p>
<form method="post" action="gcadmin"><input type="hidden" name="restart" value="true"><input type="submit" value="Restart"></form>
</body>
</html>
