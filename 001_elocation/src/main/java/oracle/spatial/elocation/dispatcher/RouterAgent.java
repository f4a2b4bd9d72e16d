/*
 * Forwards route requests to a router service and, when a single route request embeds overview,
 * start or end map requests, answers those too by calling a mapper. process(XMLDocument,String)
 * finds the map requests, forces route geometry on, sends the request through process(String), and
 * parses the returned line string into a JGeometry. Each map request is then centered and sized
 * from that geometry, given the route as a highlighted line string, and run on its own MapThread.
 * The threads share the mapUrls and ex arrays by slot index. The caller joins each thread,
 * rethrows any recorded failure, and refineRouteResponse splices the URLs in, removing the
 * geometry again if it was not originally asked for.
 */
package oracle.spatial.elocation.dispatcher;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.util.Logger;
import oracle.spatial.elocation.util.UTFEncoder;
import oracle.spatial.geometry.JGeometry;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;

public class RouterAgent extends Agent {
	private static Logger log = Logger.getLogger("oracle.lbs.dispatcher.RouterAgent");

	/**
	 * Only the root tag is checked, so a batch response that reports a routing error still counts
	 * as a live router.
	 */
	public boolean testResponseIsValid(String response) {
		if (response == null)
			return false;

		return (response.indexOf("batch_route_response") >= 0);
	}

	/**
	 * Probe used for health checks: a batch route between two address-only locations, whose route
	 * result is never inspected.
	 */
	public String generateTestRequest() {
		return "<?xml version=\"1.0\" standalone=\"yes\"?>"
				+ "<batch_route_request id=\"8\">"
				+ "  <start_location>"
				+ "     <input_location id=\"1\">"
				+ "       <input_address>"
				+ "         <us_form1 lastline=\"boston, maa\" />"
				+ "       </input_address>"
				+ "     </input_location>"
				+ "  </start_location>"
				+ "  <end_location>"
				+ "     <input_location id=\"2\">"
				+ "       <input_address>"
				+ "         <us_form1 lastline=\"boston, mma\" />"
				+ "       </input_address>"
				+ "     </input_location>"
				+ "  </end_location>"
				+ "</batch_route_request>";
	}

	public String getAgentType() {
		return "Router";
	}

	/**
	 * Unlike YPAgent, an unreachable router is marked dead instead of failing construction, so the
	 * agent still gets created.
	 */
	public RouterAgent(String url) throws LBSException {
		this.url = url;
		if (!isAlive()) {
			log.warn("Cannot connect to router at " + url);
			markDead();
		}
	}

	/**
	 * A FileNotFoundException from the first send triggers exactly one retry; any other failure,
	 * or a failure on the retry, is wrapped in LBSException.
	 */
	public String process(String requestString) throws LBSException {
		try {
			return sendRequest(url, requestString);
		} catch (java.io.FileNotFoundException fileNotFoundEx){
			try {
				return sendRequest(url, requestString);
			} catch (Exception ex){
				throw new LBSException("error handleing route request in RouterAgent", ex);
			}
		} catch (Exception e) {
			throw new LBSException("error handleing route request in RouterAgent", e);
		}
	}

	public String process(XMLDocument doc, String requestString)
			throws LBSException {
		// if the request does not have any map requests, or not a
		// route_request, just send the request
		if (requestString.indexOf("map_request") < 0)
			return process(requestString);
		try {
			// Batch requests are forwarded unchanged; map handling applies only to a single
			// route_request root.
			if (doc.selectSingleNode("/batch_route_request") != null) {
				return process(requestString);
			}
		} catch (XSLException ex) {
			throw new LBSException(
					"error parsing routing request in RouterAgent.process(XMLDocument,String)",
					ex);
		}
		boolean returnGeometry = routeGeometryRequested(doc);
		XMLElement overviewElem = getOverviewMapRequest(doc);
		XMLElement startElem = getStartMapRequest(doc);
		XMLElement endElem = getEndMapRequest(doc);
		// Maps need the route geometry to be placed and drawn, so it is forced on; returnGeometry
		// keeps the caller's choice so refineRouteResponse can strip it again.
		if (!returnGeometry
				&& (overviewElem != null || startElem != null || endElem != null)) {
			// this request does not ask for geometry, but map requests
			requestString = insertGeometryRequest(requestString);
		}

		String routeResult = process(requestString);
		if (overviewElem == null && startElem == null && endElem == null) {
			// no map requests, return the result now
			return routeResult;
		}

		// Errors are detected by substring before any parsing, so a failed route never reaches the
		// mapper.
		if ((routeResult.indexOf("router_error") > -1)
				|| (routeResult.indexOf("RoutingEngineException") > -1)
				|| (routeResult.indexOf("RouteServerException") > -1))
			// if the route has an error, simply return it
			return routeResult;

		XMLDocument routeResultDoc = null;
		try {
			routeResultDoc = server.parse(routeResult);
		} catch (Exception ex) {
			// retry after UTF-encoding the response
			routeResult = UTFEncoder.UTFEncodeXMLString(routeResult);
			try {
				routeResultDoc = server.parse(routeResult);
			} catch (Exception e) {
				log.info("Cannot parse the following route response:"
						+ routeResult);
				throw new LBSException(
						"Cannot parse the following route response:"
								+ routeResult, e);
			}
		}
		JGeometry routeGeometry = getRouteGeometry(routeResultDoc);
		if (routeGeometry == null) {
			// no route geometry, the map requests cannot be executed
			return routeResult;
		}
		MapThread overviewMapThread = null;
		MapThread startMapThread = null;
		MapThread endMapThread = null;
		// Slots 0, 1 and 2 hold the failure for the overview, start and end maps; each MapThread
		// writes slot idx-1.
		Exception[] ex = new Exception[3];
		for (int i = 0; i < ex.length; i++)
			ex[i] = null;
		// Same slot order as ex; a slot left null means no attribute for that map is added to the
		// response.
		String mapUrls[] = new String[3];
		if (overviewElem != null) {
			// The refine call appends a center element to overviewElem before it is serialized, so
			// it must run before toXMLString.
			refineOverviewMapRequest(routeGeometry, overviewElem, doc);
			MapperAgent mapper = Dispatcher.getMapper();
			String mapRequestString = insertLineString(
					toXMLString(overviewElem), routeGeometry);
			overviewMapThread = new MapThread(mapper, mapRequestString,
					mapUrls, ex, 1);
			overviewMapThread.start();
		}
		if (startElem != null) {
			refineStartMapRequest(routeGeometry, startElem, doc);
			MapperAgent mapper = Dispatcher.getMapper();
			String mapRequestString = insertLineString(toXMLString(startElem),
					routeGeometry);
			startMapThread = new MapThread(mapper, mapRequestString, mapUrls,
					ex, 2);
			startMapThread.start();
		}
		if (endElem != null) {
			refineEndMapRequest(routeGeometry, endElem, doc);
			MapperAgent mapper = Dispatcher.getMapper();
			String mapRequestString = insertLineString(toXMLString(endElem),
					routeGeometry);
			endMapThread = new MapThread(mapper, mapRequestString, mapUrls, ex,
					3);
			endMapThread.start();
		}
		// Threads are joined in overview, start, end order, and each finally checks its slot right
		// after its join. A failed overview map is therefore thrown before the other threads are
		// joined.
		if (overviewMapThread != null) {
			try {
				overviewMapThread.join();
			} catch (InterruptedException ie) {
			} finally {
				if (ex[0] != null)
					throw ex[0] instanceof LBSException ? (LBSException) ex[0]
							: new LBSException("error processing map request in RouterAgent", ex[0]);
			}
		}
		if (startMapThread != null) {
			try {
				startMapThread.join();
			} catch (InterruptedException ie) {
			} finally {
				if (ex[1] != null)
					throw ex[1] instanceof LBSException ? (LBSException) ex[1]
							: new LBSException("error processing map request in RouterAgent", ex[1]);
			}
		}
		if (endMapThread != null) {
			try {
				endMapThread.join();
			} catch (InterruptedException ie) {
			} finally {
				if (ex[2] != null)
					throw ex[2] instanceof LBSException ? (LBSException) ex[2]
							: new LBSException("error processing map request in RouterAgent", ex[2]);
			}
		}
		return refineRouteResponse(routeResult, routeGeometry,
				returnGeometry, mapUrls);
	}

	private String refineRouteResponse(String routeResult,
			JGeometry routeGeometry, boolean returnGeometry, String[] mapUrls) {
		// Map URLs are inserted as attributes just before the first "step_count" occurrence. For
		// example, <route id="1" step_count="5"> becomes <route id="1"  overview_map="u"
		// step_count="5">.
		int routeStepStart = routeResult.indexOf("step_count");
		String part1 = routeResult.substring(0, routeStepStart);
		String part2 = routeResult.substring(routeStepStart);
		if (mapUrls[0] != null){
			part1 = part1 + " overview_map=\"" + mapUrls[0] + 
				"\" ";
		}
		if (mapUrls[1] != null){
			part1 = part1 + " start_map=\"" + mapUrls[1] + 
				"\" ";
		}
		if (mapUrls[2] != null){
			part1 = part1 + " end_map=\"" + mapUrls[2] + 
				"\" ";
		}		
		String newRouteResult = part1 + part2;
		if (returnGeometry)
			return newRouteResult;
		// geomStart finds the opening tag name and geomEnd the closing one. The -1 drops the '<'
		// before the opening name, and +15 skips the 14-character name plus '>', so the whole
		// route_geometry element is cut out.
		int geomStart = newRouteResult.indexOf("route_geometry");
		int geomEnd = newRouteResult.lastIndexOf("route_geometry");
		// -1 and +15: to be consistant with the tag string
		return newRouteResult.substring(0, geomStart - 1)
				+ newRouteResult.substring(geomEnd + 15);
	}

	private String insertGeometryRequest(String requestString) {
		// The offset 13 is the length of "route_request"; the attribute follows it with a leading space.
		// <route_request id="1"> becomes <route_request return_route_geometry="true" id="1">.
		int routeRequestStart = requestString.indexOf("route_request");
		// 13: to be consistant with the tag string
		String part1 = requestString.substring(0, routeRequestStart + 13);
		String part2 = requestString.substring(routeRequestStart + 13);
		return part1
				+ " return_route_geometry=\"true\"" + part2;
	}

	private String insertLineString(String requestString, JGeometry routeGeo) {
		// The capacity is a hint of about 15 characters per ordinate plus 180 for the fixed tags;
		// StringBuffer grows if it is exceeded.
		StringBuffer sb = new StringBuffer(requestString.length()
				+ routeGeo.getNumPoints() * 2 * 15 + 180);

		// We have to strip out '</map_request>' and append the
		// highlighting part to the map_request
		int endTagStart = requestString.lastIndexOf("</map_request>");
		sb.append(requestString.substring(0, endTagStart));

		sb
				.append("<geoFeature render_style=\"l.transparent\"><geometricProperty><linestring><coordinates>");
		// the result will be a line string with coordinate
		// pairs separated by spaces
		int num = routeGeo.getNumPoints();
		double[] points = routeGeo.getOrdinatesArray();
		// Ordinates are read as x,y pairs, matching the dimension 2 used in getRouteGeometry;
		// ordinates [1,2,3,4] append "1.0,2.0 3.0,4.0 ".
		for (int i = 0; i < 2 * num; i += 2) {
			sb.append(points[i] + "," + points[i + 1] + " ");
		}
		sb
				.append("</coordinates></linestring></geometricProperty></geoFeature></map_request>");
		return new String(sb);
	}

	/**
	 * Any failure, including a missing route_request root that makes routeElem null, surfaces as
	 * LBSException. The attribute comparison ignores case, and an absent attribute gives false.
	 */
	private boolean routeGeometryRequested(XMLDocument doc) throws LBSException {
		try {
			XMLElement routeElem = (XMLElement) doc
					.selectSingleNode("/route_request");
			String returnGeometry = routeElem
					.getAttribute("return_route_geometry");
			if (returnGeometry == null
					|| !returnGeometry.equalsIgnoreCase("true"))
				return false;
			else
				return true;
		} catch (Exception ex) {
			throw new LBSException(
					"error parsing route request in RouterAgent.routeGeometryRequested",
					ex);
		}
	}

	// Parses a list of numbers separated by any of the given characters
	private static final double[] parseCoordinates(String coordinates,
			String seperatorChars) {
		// The buffer starts at 8 and doubles when full. The loop ends only when the tokenizer
		// throws NoSuchElementException, and the result is then trimmed to count. "1,2 3,4" with
		// ", " separators gives [1.0,2.0,3.0,4.0]. Empty input gives a zero-length array. A
		// non-numeric token throws NumberFormatException to the caller.
		int count = 0;
		double[] buf = new double[8];
		double[] result;
		StringTokenizer iter = new StringTokenizer(coordinates, seperatorChars);
		try {
			for (;;) {
				double d = Double.parseDouble(iter.nextToken());
				if (count >= buf.length) {
					result = new double[buf.length * 2];
					System.arraycopy(buf, 0, result, 0, buf.length);
					buf = result;
				}
				buf[count++] = d;
			}
		} catch (NoSuchElementException ex) {
			result = new double[count];
			System.arraycopy(buf, 0, result, 0, count);
			return result;
		}
	}

	private JGeometry getRouteGeometry(XMLDocument doc) throws LBSException {
		try {
			// Coordinates are split on commas and whitespace into flat x,y ordinates, and the line
			// is built with dimension 2 and SRID 0. A coordinates element with no text child fails
			// and is wrapped as LBSException.
			Node coordinates = doc
					.selectSingleNode("/route_response/route/route_geometry/LineString/coordinates");
			if (coordinates != null) {
				return JGeometry
						.createLinearLineString(parseCoordinates(
								(coordinates.getFirstChild()).getNodeValue(),
								", \n\t\r\f"), 2, 0);
			} else {
				return null;
			}
		} catch (Exception ex) {
			throw new LBSException("error retrieving route geomtry ", ex);
		}
	}

	/**
	 * Returns null when the route request has no such map request; getStartMapRequest and
	 * getEndMapRequest follow the same pattern for their paths.
	 */
	public static XMLElement getOverviewMapRequest(XMLDocument doc)
			throws LBSException {
		try {
			return (XMLElement) doc
					.selectSingleNode("/route_request/overview_map/map_request");
		} catch (Exception ex) {
			throw new LBSException("error parsing overview_map in route_request",
					ex);
		}
	}

	public static XMLElement getStartMapRequest(XMLDocument doc)
			throws LBSException {
		try {
			return (XMLElement) doc
					.selectSingleNode("/route_request/start_map/map_request");
		} catch (Exception ex) {
			throw new LBSException("error parsing start_map in route_request",
					ex);
		}
	}

	public static XMLElement getEndMapRequest(XMLDocument doc)
			throws LBSException {
		try {
			return (XMLElement) doc
					.selectSingleNode("/route_request/end_map/map_request");
		} catch (Exception ex) {
			throw new LBSException("error parsing end_map in route_request", ex);
		}
	}

	/**
	 * Builds center/geoFeature/geometricProperty/Point/coordinates holding "x,y", with size on
	 * center, and appends it to the map request inside doc.
	 */
	static void setCenterAndSize(XMLElement maprequest, XMLDocument doc,
			double centerX, double centerY, double size) {
		XMLElement coordinates = (XMLElement) doc.createElement("coordinates");
		coordinates.addText("" + centerX + "," + centerY);

		XMLElement point = (XMLElement) doc.createElement("Point");
		point.appendChild(coordinates);

		XMLElement geometricProperty = (XMLElement) doc
				.createElement("geometricProperty");
		geometricProperty.appendChild(point);

		XMLElement geofeature = (XMLElement) doc.createElement("geoFeature");
		geofeature.appendChild(geometricProperty);

		XMLElement center = (XMLElement) doc.createElement("center");
		center.appendChild(geofeature);
		center.setAttribute("size", "" + size);

		maprequest.appendChild(center);
	}

	/**
	 * Fixed size in coordinate units for start and end maps, and the lower bound for the overview
	 * map size.
	 */
	private static final double START_END_MAP_SIZE = 0.01;

	/**
	 * The center is the middle of the MBR, and size is the larger of width and height plus 10
	 * percent. MBR (0,0)-(2,1) gives center (1,0.5) and size 2.2. A route with zero extent falls
	 * back to 0.01.
	 */
	static void refineOverviewMapRequest(JGeometry routeGeo,
			XMLElement overviewElem, XMLDocument doc) {
		double[] mbr = routeGeo.getMBR();
		double minX = mbr[0];
		double minY = mbr[1];
		double maxX = mbr[2];
		double maxY = mbr[3];
		double centerX = (minX + maxX) / 2;
		double centerY = (minY + maxY) / 2;
		double sizeX = Math.abs(maxX - minX) * 1.1;
		double sizeY = Math.abs(maxY - minY) * 1.1;
		double size = Math.max(sizeX, sizeY);
		if (size < START_END_MAP_SIZE)
			size = START_END_MAP_SIZE;
		setCenterAndSize(overviewElem, doc, centerX, centerY, size);
	}

	static void refineStartMapRequest(JGeometry routeGeo,
			XMLElement startElem, XMLDocument doc) {
		// The start map is centered on the route's first vertex; refineEndMapRequest uses the last
		// vertex.
		double[] startPoint = routeGeo.getFirstPoint();
		setCenterAndSize(startElem, doc, startPoint[0], startPoint[1],
				START_END_MAP_SIZE);
	}

	/**
	 * An IOException is ignored and whatever was written so far is returned.
	 */
	static String toXMLString(XMLElement maprequest) {
		StringWriter writer = new StringWriter(200);
		try {
			maprequest.print(new PrintWriter(writer));
		} catch (IOException ioe) {
		}
		return writer.toString();
	}

	static void refineEndMapRequest(JGeometry routeGeo, XMLElement endElem,
			XMLDocument doc) {
		double[] endPoint = routeGeo.getLastPoint();
		setCenterAndSize(endElem, doc, endPoint[0], endPoint[1],
				START_END_MAP_SIZE);
	}

	/**
	 * Makes one mapper call per thread and reports only through the shared arrays. On success it
	 * writes the URL to mapURL[idx-1]; otherwise it stores the exception in ex[idx-1]. idx is
	 * 1-based.
	 */
	static class MapThread extends Thread {
		int idx = 1;
		String[] mapURL;
		MapperAgent mapper;
		String req;
		Exception[] ex;

		public MapThread(MapperAgent mapper, String req, String[] mapURL,
				Exception[] ex, int idx) {
			this.req = req;
			this.mapURL = mapURL;
			this.mapper = mapper;
			this.ex = ex;
			this.idx = idx;
		}

		public void run() {
			try {
				String result = mapper.process(req);
				if (result != null) {
					// The URL is the text between the 17-character marker 'map_content url="' and
					// the next '" />'.
					int d = result.indexOf("map_content url=\"");
					if (d >= 0) {
						mapURL[idx - 1] = result.substring(d + 17, result.indexOf(
								"\" />", d));
						return;
					}
				}
				// A null result or a response without map_content becomes an exception, which the
				// catch below records in the shared slot.
				throw new LBSException(
						"error processing map request in MapThread:" + result);
			} catch (Exception e) {
				ex[idx - 1] = e;
				log.warn("error processing map request in MapThread: " + e);
			}
		}
	}
}
