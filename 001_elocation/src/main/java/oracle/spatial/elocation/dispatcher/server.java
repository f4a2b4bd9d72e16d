package oracle.spatial.elocation.dispatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.util.Logger;
import oracle.spatial.geocoder.common.XMLHelper4Geocoder;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This servlet class processes user requests given as XML strings, and acts
 * as a dispatcher to populate the requests to the eLocation providers that
 * can run geocoding and/or routing tasks.
 * General usage: instantiate this servlet and provide configuration
 * (configuration file is specified by lbs_config param in web.xml).
 * A user application submits a request to the URL of this servlet
 * through GET or POST.
 */
public class server extends HttpServlet {
  private static Logger log = Logger.getLogger("oracle.lbs.dispatcher.server");
  public static String configFile = null;
  public static Dispatcher dispatcher = null;
  String currentReq = null;
  String rootPath = null;
  ServletConfig config = null;

  /**
   * Loads the dispatcher configuration file in a separate thread.
   * It can be provided via LBS_CONFIG system property, or
   * set by web.xml.
   */
  public void init(ServletConfig config)
    throws ServletException
  {
    this.config = config;
    super.init(this.config);
    rootPath = this.config.getServletContext().getRealPath("/");
    // the paths below are joined to rootPath without a separator; some containers give none
    if (!rootPath.endsWith(File.separator)) rootPath += File.separator;

    // Get dispatcherConfig file - 1 - web.xml
    String cfgParam = this.config.getInitParameter("lbs_config");

    if (cfgParam == null) {
      if (configFile == null) configFile = System.getProperty("LBS_CONFIG");
      if (configFile == null) { // not set by LBS_CONFIG system property
        configFile = rootPath + "WEB-INF" + File.separator
          + "config" + File.separator + "dispatchercfg.xml";
      } // else 2 - LBS_CONFIG system property
    } else { // not null
      configFile = cfgParam;
    }

    Thread t = new Thread(new _dispatcherStarter());
    t.start();
  }


  public void destroy() {
    if (dispatcher != null) {
      dispatcher.destroy();
    }
    log.error("!!! Oracle LBS Server stopped. !!!");
  }


  /**
   * Delegates to doPost(...) to process.
   */
  public void doGet(HttpServletRequest request
      , HttpServletResponse response)
    throws ServletException, IOException
  {
    doPost(request, response);
  }


  /**
   * Processes the HTTP POST for this dispatcher.
   */
  public void doPost(HttpServletRequest request
      , HttpServletResponse response)
    throws ServletException, IOException
  {
    if (dispatcher == null || dispatcher.isInValidStatus() == false) {
      reportError(response, "Dispatcher is not ready. Please try again later.");
      return;
    }

    currentReq = null;

    String ip = request.getRemoteAddr(); // client machine
    if (IPMonitor.allow(ip) == false) {
      reportError(response, "You are not authorized to access this page.");
      return;
    }

    XMLDocument reqDOM = null;

    String req = request.getParameter("xml_request");
    currentReq = req;
    log.debug(req);

    if (req == null || req.length() <= 0) {
      log.info("Dispatcher received null/empty string for xml_request.");
      reportError(response, "Dispatcher received null/empty string for xml_request.");
      return;
    }

    try {
      reqDOM = server.parse(req);
    } catch (Exception e) {
      // try encode UTF-8 request
      req = XMLHelper4Geocoder.UTFEncode(req);
      try {
        reqDOM = server.parse(req);
      } catch (Exception pe) {
        log.info("Cannot parse the following xml string:" + req);
        reportException(response, pe);
        return;
      }
    }

    String adminResponse = null;
    boolean isAdminRequest = false;
    try {
      if (reqDOM.selectSingleNode("/admin_request") != null) {
        adminResponse = processAdminRequest(request, response, reqDOM, req);
        isAdminRequest = true;
      }
    } catch (Exception e) {
      e.printStackTrace(System.err);
      reportException(response, e);
      return;
    }

    if (isAdminRequest == false) {
      try {
        dispatcher.process(response, req, reqDOM);
      } catch (LBSException e) {
        reportException(response, e);
        return;
      }
    } else { // process admin request
      PrintWriter out = response.getWriter();
      out.println(adminResponse);
      out.close();
    }

  }


  /**
   * Parses a string to generate an XMLDocument object, which can have
   * the following format:
   * <request1>
   * key vale pair
   * </request1>
   * or,
   * <request_group>
   * key vale pair 1
   * key vale pair 2
   * </request_group>
   */
  public static XMLDocument parse(String request) throws LBSException {
    XMLDocument doc = null;

    DOMParser parser = new DOMParser();
    StringReader sr = new StringReader(request);
    parser.setValidationMode(0);
    // external entities in the request are never resolved
    parser.setEntityResolver(new EntityResolver() {
      public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
      }
    });

    try {
      parser.parse(sr);
      doc = parser.getDocument();
    } catch (Exception e) {
      e.printStackTrace();
      throw new LBSException(LBSException.DISPATCHER
        , "cannot parse your following xml request.\n" + request, e);
    } finally {
      sr.close();
    }

    return doc;
  }


  public void reportError(HttpServletResponse response, String err) {
    try {
      log.info(currentReq);
      log.info(err);

      PrintWriter out = response.getWriter();
      out.print("<?xml version=\"1.0\" ?> <dispatcher_error> "
        + err + "</dispatcher_error>");
      out.close();
    } catch (Exception e2) {
      e2.printStackTrace(System.err);
    }
  }


  /**
   * Writes an error message to the web browser right after
   * generating an LBSException.
   */
  public void reportException(HttpServletResponse response, Exception e) {
    StringWriter sw = new StringWriter(4096);
    PrintWriter pw = new PrintWriter(sw);
    PrintWriter o = null;
    try {
      o = response.getWriter();
      e.printStackTrace(pw);

      String err = "";
      StringBuffer sbuf = null;

      sbuf = new StringBuffer(sw.toString());
      sbuf = removeXMLEntities(sbuf);
      err = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<generic_error>" + sbuf.toString() + "</generic_error>";

      log.info(currentReq);
      log.info(err);

      o.println(err); // header included

    } catch (Exception ioe) {
      ioe.printStackTrace(System.err);
    } finally {
      try {
        o.close();
        sw.close();
        pw.close();
      } catch (Exception tt) { }
    }
  }


  /**
   * Invoked to process a dispatcher configuration request that has the following
   * XML format:
   * <admin_request request_type="xxx"/>
   * where xxx can be get_status, get_config, restart.
   * If success, an xml string is return. Otherwise, exception is thrown.
   */
  public String processAdminRequest(HttpServletRequest request,
                                    HttpServletResponse response,
                                    XMLDocument reqDOM,
                                    String req)
    throws IOException, LBSException, RemoteException, XSLException
  {
    int errcode = 10;

    XMLElement reqElmt = null;
    reqElmt = (XMLElement) reqDOM.selectSingleNode("/admin_request");
    String request_type = reqElmt.getAttribute("request_type");

    String header = "<?xml version=\"1.0\" ?>\n<admin_response>\n";
    String response_str = null;

    boolean isValidAdminUser
      = request.isUserInRole("lbs_admin")
      && request.getRequestURI().endsWith("lbsadmin");

    if (request_type.equalsIgnoreCase("get_status")) {
      response.setContentType("text/xml");
      response_str = header + dispatcher.getComponentsStatus()
                     + "</admin_response>";

    } else if (isValidAdminUser == false) {
      response.setContentType("text/plain");
      response_str = "You are not authorized to access this page!";

    } else {
      // Start the isValidAdminUser requests
      if (request_type.equalsIgnoreCase("get_config")) {
        response.setContentType("text/xml");
        response_str = header
          + stripXMLHeader(dispatcher.getConfig())
          + "</admin_response>";

      } else if (request_type.equalsIgnoreCase("restart")) {
        response.setContentType("text/html");
        response_str = getHTMLHeader() + restart() + "</body></html>";

      }
    }

    return response_str;
  }


  private String restart() {
    dispatcher = null;

    rootPath = config.getServletContext().getRealPath("/");
    if (!rootPath.endsWith(File.separator)) rootPath += File.separator;
    // Get dispatcherConfig file - 1 - web.xml
    String cfgParam = config.getInitParameter("lbs_config");

    if (cfgParam == null) {
      if (configFile == null) configFile = System.getProperty("LBS_CONFIG");
      if (configFile == null) { // not set by LBS_CONFIG system property
        configFile = rootPath + "WEB-INF" + File.separator
          + "config" + File.separator + "dispatchercfg.xml";
      } // else 2 - LBS_CONFIG system property
    } else { // not null
      configFile = cfgParam;
    }

    Thread t = new Thread(new _dispatcherStarter());
    t.start();

    return "<H3>eLocation Dispatcher is restarted!</H3><hr>"
           + "<a href=\"admin.jsp\">Use this link to go back to admin page</a>";
  }


  private String getHTMLHeader() {

    InputStream is = server.class.getResourceAsStream("header.html");

    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    StringBuffer sb = new StringBuffer(2000);
    String aline = null;
    try {
      aline = br.readLine();
      while (aline != null) {
        sb.append(aline);
        aline = br.readLine();
      }
    } catch (Exception e) {
      System.out.println("Could not open file head.html!");
    }
    return sb.toString();
  }


  String stripXMLHeader(String xml) {
    int index = xml.indexOf("?>");
    if (index > 0) {
	    return xml.substring(index + 2, xml.length());
    }
    return xml;
  }


private static StringBuffer removeXMLEntities(StringBuffer sb) {
  StringBuffer out = new StringBuffer(sb.length() + 64);
  for (int i = 0; i < sb.length(); i ++) {
    char c = sb.charAt(i);
    switch (c) {
      case '&':  out.append("&amp;");  break;
      case '<':  out.append("&lt;");   break;
      case '>':  out.append("&gt;");   break;
      case '"':  out.append("&quot;"); break;
      case '\'': out.append("&apos;"); break;
      default:   out.append(c);
    }
  }

  return out;
}


  public void handleSpecialRequest(HttpServletRequest request
      , HttpServletResponse response)
    throws IOException
  {
    PrintWriter out = null;

    String force_update = request.getParameter("reload");
    if (force_update != null) {
      if (force_update.equals("immediately")) {
        try {
          if (dispatcher != null) {
            dispatcher.reload();
          } else {
            Thread t = new Thread(new _dispatcherStarter());
            t.start();
          }

          out = response.getWriter();
          out.println("<?xml version=\"1.0\" ?> <reload>"
            + " issued/completed. </reload>");
          out.close();

        } catch (Exception e) {
          reportException(response, e);
        }
      }

      return;
    }

    String aux_req = request.getParameter("getstatus");
    if (aux_req != null) {
      String sbuf = dispatcher.getComponentsStatus();
      out = response.getWriter();
      out.println(sbuf);
      out.close();
      return;
    }

    aux_req = request.getParameter("update");

    if (aux_req != null) {
      try {
        dispatcher.updateFromConfigFile();
        out = response.getWriter();
        out.println("<?xml version=\"1.0\" ?> <update>"
          + " completed. </update>");
        out.close();
      } catch (LBSException e) {
        reportException(response, e);
      }

      return;
    }

    // if reach here, report the invalid request
    reportError(response, "request MUST be in the form of xml_request=[...]");
  }


  static Class class$(String class_name) {
    try {
      return Class.forName(class_name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  class _dispatcherStarter implements Runnable {
    public void run() {
      try {
        log.info("*** Starting LBS dispatcher. ***");
        dispatcher = new Dispatcher(configFile, rootPath);
        log.info("*** Oracle LBS dispatcher ready. ***");
      } catch (LBSException e) {
        log.fatal("!!! Oracle LBS dispatcher FAILED to start. !!!");
        e.printStackTrace(System.err);
      }
    }
  } // _dispatcherStarter


} // server
