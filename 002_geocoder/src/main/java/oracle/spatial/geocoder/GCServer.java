package oracle.spatial.geocoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.geocoder.common.XMLHelper4Geocoder;
import oracle.spatial.geocoder.server.GeocoderConfigList;
import oracle.spatial.geocoder.server.GeocoderImpl;
import oracle.spatial.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This class is the logical GeocoderServer, which is a servlet.
 */
public class GCServer extends HttpServlet
{
    private static Logger log = Logger.getLogger("oracle.spatial.geocoder.GCServer");
    /**
     * Null until the starter thread finishes; doPost and restart both test it.
     */
    GeocoderImpl geocoder = null;
    /**
     * Static, so it is shared by every instance of this servlet and rewritten by both init and
     * restart.
     */
    public static String configFile = null;
    String currentReq = null;
    GeocoderConfigList configList = null;
    String rootPath = null;
    ServletConfig config = null;

    /* Initializes the servlet.
     */
    public void init(ServletConfig config) throws ServletException
    {
        this.config = config;
        super.init(this.config);
        rootPath = this.config.getServletContext().getRealPath("/");
        configFile = this.config.getInitParameter("gcs_config");
        // Without a gcs_config init parameter, the config is WEB-INF/config/geocodercfg.xml under
        // the webapp root.
        if (configFile == null)
        {
            configFile = rootPath + "WEB-INF" + File.separator + "config" + File.separator + "geocodercfg.xml";
        }
        //use a separate thread to start Oracle Spatial Geocoder.
        new Thread(new GCStarter()).start();
    }

    /* Finalizes the servlet.
     */
    public void destroy()
    {
        log.error("!!! Oracle Spatial Geocoder stopped. !!!");
    }

    /**
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException
    {
        // GET and POST are handled the same way, so xml_request may come from the query string or
        // from the form body.
        doPost(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException
    {
        // currentReq is used only for logging in reportError and reportException. It is reset so
        // that a restart request does not log the previous XML.
        currentReq = null;
        //a restart needs the gc_admin role and a request URI ending with "gcadmin".
        String restart = request.getParameter("restart");
        response.setContentType("text/html");
        // Any other value of restart, including none, falls through to XML geocoding.
        if ((restart != null) && (restart.equals("true")))
        {
            String requestURI = request.getRequestURI();
            boolean doit = false;
            // Both the gc_admin role and a URI ending in "gcadmin" are required; either one alone
            // gets the privilege message.
            if (request.isUserInRole("gc_admin"))
            {
                if (requestURI.endsWith("gcadmin"))
                    doit = true;
            }
            PrintWriter pw = response.getWriter();
            writeHeader(pw);
            if (doit)
                restart(pw);
            else
                pw.println("<center><h3>Admin privilege is required for this operation!</h3></center>");

            pw.println("</body></html>");
            pw.close();
            return;
        }
        // Replaces the text/html type set above; only the restart path keeps HTML.
        response.setContentType("text/xml");

        String logContent = null;
        String xmlRequest = request.getParameter("xml_request");
        currentReq = xmlRequest;
        log.debug(xmlRequest);
        // Checked before the request is examined, so during startup every request gets the
        // not-ready error, even an empty one.
        if (geocoder == null)
        {
            reportError(response, "Geocoder is not ready!");
            return;
        }
        // A null xml_request and an empty one both end in the error branch below.
        if ((xmlRequest != null) && (xmlRequest.length() > 0))
        {
            XMLDocument doc = null;
            try
            {
                doc = parse(xmlRequest);
            }
            catch (Exception e1)
            {
                // If the raw request does not parse, it is retried once after UTFEncode. Only a
                // failure of the second attempt is reported, and the log shows the encoded text.
                String tmp = XMLHelper4Geocoder.UTFEncode(xmlRequest);
                try
                {
                    doc = parse(tmp);
                }
                catch (Exception e2)
                {
                    log.info("Cannot parse the following xml string:" + tmp);
                    reportException(response, e2);
                    return;   //processing stops here if we cannot parse it.
                }
            }
            ArrayList res = null;
            try
            {
                res = process(doc);
                // reverse turns the result list into the XML text that is both logged and
                // returned.
                logContent = XMLHelper4Geocoder.reverse(res);
            }
            catch (LBSException e)
            {
                log.info(e);
                reportException(response, e);
                return;
            }
            PrintWriter pw = response.getWriter();
            log.debug(logContent);
            pw.println(logContent);
            pw.close();
            return;
        }
        else
        {
            log.info("Geocoder received null/empty string for xml_request.");
            reportError(response, "Geocoder received null/empty string for xml_request.");
            return;
        }
    }

    /**
     * Closes the running geocoder and starts a new one in the background. Writes only the HTML
     * body; doPost has already written the header and closes the page afterwards.
     */
    private void restart(PrintWriter pw)
    {
        if (geocoder != null)
        {
            geocoder.closeConnections();
            // Cleared before the new starter thread begins, so requests that arrive during the
            // reload get the not-ready error instead of reaching the closed instance.
            geocoder = null;
            // The config location is read again so that a restart uses the same init parameter or
            // default path as init.
            rootPath = config.getServletContext().getRealPath("/");
            configFile = config.getInitParameter("gcs_config");
            if (configFile == null)
            {
                configFile = rootPath + "WEB-INF" + File.separator + "config" + File.separator + "geocodercfg.xml";
            }
            System.out.println("Restarting geocoder server...");
            new Thread(new GCStarter()).start();
            pw.println("<center><h3>Geocoder has been restarted!</h3></center><hr>");
            pw.println("<A href=\"admin.jsp\">Go back to admin page</A>");
        }
        else
        {
            pw.print("<center><h3>Geocoder is still being started. It cannot be restarted! Please try again later.</h3></center><hr>");
        }
    }

    /**This method parses a input xml to an internal DOM structure.
     * @param xmlRequest xml string to parse.
     * @return XMLDocument the parsed dom object.
     * @throws LBSException
     */
    public static XMLDocument parse(String xmlRequest) throws LBSException
    {
        XMLDocument doc = null;
        DOMParser parser = new DOMParser();
        StringReader r = new StringReader(xmlRequest);
        parser.setValidationMode(0);
        //external entities are resolved to empty content.
        parser.setEntityResolver(new EntityResolver()
        {
            public InputSource resolveEntity(String publicId, String systemId)
            {
                return new InputSource(new StringReader(""));
            }
        });
        try
        {
            parser.parse(r);
            doc = parser.getDocument();
        }
        catch (Exception e)
        {
            // Code 1, with the full request text in the message. doPost catches this and retries
            // once with the encoded form.
            throw new LBSException(1, "cannot parse your following xml request.\n" + xmlRequest, e);
        }
        finally
        {
            r.close();
        }
        return doc;
    }

    /**This method reports an error to the request.
     * @param errorMessage the error message to report.
     */
    public void reportError(HttpServletResponse response, String errorMessage)
    {
        // Writes a geocoder_error document. Failures while writing are logged, never thrown.
        try
        {
            log.info(currentReq);
            log.info(errorMessage);
            PrintWriter pw = response.getWriter();
            pw.print("<?xml version=\"1.0\" ?> <geocoder_error> " + errorMessage + "</geocoder_error>");
            pw.close();
        }
        catch (Exception e)
        {
            log.error(e);
        }
    }

    /**This method reports an exception to the request.
     * @param e the exception to report.
     */
    public void reportException(HttpServletResponse response, Exception e)
    {
        StringWriter sw = new StringWriter(4096);
        PrintWriter pw1 = new PrintWriter(sw);
        PrintWriter pw = null;
        StringBuffer sb = null;
        try
        {
            pw = response.getWriter();
            e.printStackTrace(pw1);
            sb = removeXMLEntities(new StringBuffer(sw.toString()));
            String errorResponse = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<component_error>" +
                sb.toString() + "</component_error>";
            log.info(currentReq);
            log.info(errorResponse);
            pw.println(errorResponse);
        }
        catch (Exception e1)
        {
            log.error(e1);
        }
        finally
        {
            // Errors while closing are ignored; the first close that fails skips the ones after
            // it.
            try
            {
                pw.close();
                sw.close();
                pw1.close();
            }
            catch (Exception e1)
            {
            }
        }
    }
    
    /**
     * Returns the text after the first "?>", which drops an XML declaration. Example: "<?xml
     * version=\"1.0\" ?> <a/>" gives " <a/>" with the leading space kept. Text without "?>", or
     * text that starts with it, is returned unchanged.
     */
    String stripXMLHeader(String xml)
    {
        //<?xml version=\"1.0\" ?> 
        int idx = xml.indexOf("?>");
        if (idx > 0)
            return xml.substring(idx+2, xml.length());
        else
            return xml;
    }

    /* important to do this one as well, because the stack trace contains
     * "<" and ">".
     * However, this will make it look bad in a web browser. It'd better
     * get print out as is, without converting "<" to "&lt;".
     */
    private static StringBuffer removeXMLEntities(StringBuffer sb)
    {
        // Each of the five XML special characters becomes its entity; all other characters are
        // copied. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        StringBuffer out = new StringBuffer(sb.length());
        for (int i = 0; i < sb.length(); i++)
        {
            char c = sb.charAt(i);
            switch (c)
            {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&apos;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out;
    }

    /**This method processes a DOM document and geocodes its input locations.
     * @param inputDoc the XMLDocument parsed by reading input xml string.
     * @return ArrayList the geocoding results.
     * @throws LBSException, RemoteException
     */
    public ArrayList process(XMLDocument inputDoc) throws LBSException, RemoteException
    {
        try
        {
            // Only input_location elements under /geocode_request/address_list are read. Zero is
            // an error, one goes to geocode, and several go to batchGeocode in document order.
            NodeList addrList = inputDoc.selectNodes("/geocode_request/address_list/input_location");
            if ((addrList == null) || (addrList.getLength() == 0))
            {
                throw new LBSException(1, "Input geocoder address is empty");
            }
            else if (addrList.getLength() == 1)
            {
                GeocoderAddress myAddr = null;
                myAddr = XMLHelper4Geocoder.createGCAddrFromLocationNode((XMLElement) addrList.item(0));
                return geocoder.geocode(myAddr);
            }
            else //check target node list for batch requesting.
            {
                ArrayList addresses = new ArrayList(addrList.getLength());
                GeocoderAddress curAddr = null;
                for (int i = 0; i < addrList.getLength(); i++)
                {
                    curAddr = XMLHelper4Geocoder.createGCAddrFromLocationNode((XMLElement) addrList.item(i));
                    addresses.add(curAddr);
                }
                return geocoder.batchGeocode(addresses);
            }
        }
        catch (XSLException e)
        {
            throw new LBSException(1, e.getMessage());
        }
    }

    private void writeHeader(Writer w)
    {
        // The class object is looked up once and cached in gcServerClass. head.html is resolved
        // relative to this class's package.
        InputStream helpIs =  (gcServerClass==null?gcServerClass=classForName("oracle.spatial.geocoder.GCServer"):gcServerClass).getResourceAsStream("head.html");
        try
        {
            int c = helpIs.read();
            // Copies bytes until read returns -1, and a zero byte also ends the copy. A missing
            // resource gives a null stream; the resulting exception only prints a message, so the
            // page is sent without the header.
            while (c > 0)
            {
                w.write(c);
                c = helpIs.read();
            }
        }
        catch (Exception e)
        {
            System.out.println("Could not open file head.html!");
        }
    }
    
    static Class gcServerClass;
    
    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, so callers need not handle a checked
     * exception.
     */
    static Class classForName(String className){
        Class theClass;
        try {
            theClass = Class.forName(className);
        } catch(ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
        return theClass;
    }


    /**
     * This class implements the state change and restart of this servlet for both initialization and configuration change.
     * The characteristic is that this restarter is threaded so the processing of servlet can still continue, although
     * all xml requests will be answered busy temporarily before the restarting is accomplished.
     */
    class GCStarter implements Runnable
    {

        /**
         * Runs off the servlet thread. geocoder is assigned only after GeocoderImpl is fully
         * built. Until then, and after any failure here, doPost answers "Geocoder is not ready!"
         * and restart declines, because restart needs a non-null geocoder.
         */
        public void run()
        {
            try
            {
                configList = new GeocoderConfigList(new File(configFile), rootPath);
                geocoder = new GeocoderImpl(configList);
                log.info("*** Oracle Spatial Geocoder ready. ***");
                System.out.println("*** Oracle Spatial Geocoder ready. ***");
            }
            catch (Exception e)
            {
                log.error(e);
                log.fatal("!!! Oracle Spatial Geocoder FAILED to start. !!!");
                System.out.println("!!! Oracle Spatial Geocoder FAILED to start. !!!");
            }
        }
    } //end thread
}
