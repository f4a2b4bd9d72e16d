/*
 * Routes each incoming XML request to one of four agent pools (mapper, router, geocoder, yp),
 * chosen by the document's root element, and writes string results back as text/xml. The
 * constructor calls loadConfiguration, which makes fresh pools and fills them from the XML config
 * through updateFromConfigFile. It also applies logging, IP monitor and dispatcher settings, then
 * starts each pool's daemon and a low-priority janitor thread before setting validStatus. process
 * rejects work while validStatus is false, so requests are served only between a finished load and
 * destroy. The pools and several settings are static, so every Dispatcher in the JVM shares them,
 * and the static getMapper, getRouter and getGeocoder read whichever pools the latest load
 * created.
 */
package oracle.spatial.elocation.dispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Dispatcher {

    private static Logger log =
      Logger.getLogger("oracle.lbs.dispatcher.dispatcher");
    String  configFile;
    /**
     * Static and reassigned by each loadConfiguration, so all instances and static getters see the
     * latest pool.
     */
    static  AgentPool mPool;
    static  AgentPool rPool;
    static  AgentPool gPool;
    static  AgentPool yPool;  
   
    /**
     * Set true at the end of loadConfiguration and false by destroy; process throws while it is
     * false.
     */
    boolean validStatus = false;
    JanitorThread janitor=null;

    // default is 60 seconds
    public static int pollInterval=60; 
    
    // in days; mapLife<=0 means images are never deleted
    public static int mapLife=1; 
    /**
     * Echoed by getDispatcherStatus, which prints "null" when no admin_email has been configured.
     */
    private static String adminEmail=null;
    private static String smtpHost=null;
    /**
     * Created only when DispatcherConfig has admin_email; otherwise it keeps its previous value,
     * initially null.
     */
    public static JavaMailer mailer=null;
    
    /**
     * Joined directly to "WEB-INF" for the default log path, so it must end with a file separator.
     */
    String rootPath=null;

    public Dispatcher(String configFile, String rootPath) throws LBSException {
        this.configFile = configFile;
        this.rootPath = rootPath;
        // A parse failure throws from here, before any daemon or the janitor starts and before
        // validStatus becomes true.
        loadConfiguration();
    }

    /**
     * Set 'dispatcher is in service' flag.
     **/
    public void setValidStatus(boolean valid) {
        validStatus = valid;
    }

    /**
     * Inspect all registered agents.
     **/
    public void inspectAllAgents() {
        mPool.inspectAllAgents();
        rPool.inspectAllAgents();
        gPool.inspectAllAgents();
        yPool.inspectAllAgents();
    }
    
    /**
     * Return 'dispatcher is in service' flag.
     **/
    public boolean isInValidStatus() {
        return validStatus;
    }
    
    /**
     * The main entry point for processing request.
     **/
    public void process(HttpServletResponse response, String request, XMLDocument doc)
        throws LBSException, IOException
    {
        // Checked first so requests during loading or after destroy fail without touching any
        // pool.
        if ( ! validStatus ) {
            throw new LBSException(LBSException.DISPATCHER, "dispatcher is in initialization or shutdown phase.");
        }

        try {
                // The root element picks the pool: map, non_map and info requests go to a mapper,
                // while route, batch_route, geocode and yp requests return a string. For example,
                // a document rooted at <geocode_request> reaches processGeocodeRequest.
                if ( doc.selectSingleNode("/map_request") != null
                     || doc.selectSingleNode("/non_map_request") != null
                     || doc.selectSingleNode("/info_request") != null ) {
                processMapRequest(response, request, doc);
            }
            else if ( doc.selectSingleNode("/route_request") != null  ||
                      doc.selectSingleNode("/batch_route_request") != null ) {
                // These handlers return the whole reply as a string, which processXMLResponse
                // writes before closing the writer.
                processXMLResponse(response, processRouteRequest(request, doc));
            }
            else if ( doc.selectSingleNode("/geocode_request") != null ) {
                processXMLResponse(response, processGeocodeRequest(request, doc));
            }
            else if ( doc.selectSingleNode("/yp_request") != null ) {
                processXMLResponse(response, processYPRequest(request, doc));
            }
            else {
                throw new LBSException(LBSException.DISPATCHER, "unknown xml request type.");
            }
        }
        catch(XSLException e) {
            // XPath failures are wrapped so callers only see LBSException or IOException.
            throw new LBSException(LBSException.DISPATCHER, "cannot traverse xml request document", e);
        }
    }

    /**
     * Destroy agent pools and janitor thread.
     **/
    public void destroy() {
        // mark not valid, not to accept more request.
        validStatus = false;
        
        // Stop janitor first.
        if ( janitor != null ) {
            // markDead then interrupt, so a sleeping janitor wakes and can see it should stop;
            // join then blocks until the thread has ended.
            janitor.markDead();
            janitor.interrupt();
            try {
                janitor.join();
            }
            catch(InterruptedException e) {
                e.printStackTrace(System.err);
            }
            finally {
                // Cleared even when join is interrupted, so a second destroy skips this block.
                janitor = null;
            }
        }

        // Release pool.
        // Note stopping janitor is not enough, also have to disconnect
        // agents from AgentPool so they can get reclaimed. 
        mPool.destroy();
        rPool.destroy();
        gPool.destroy();
        yPool.destroy();

        // Only a hint to the JVM to reclaim the released agents sooner; the JVM may ignore it.
        System.gc();
    }
    
    /**
     * Initialize this object.
     **/
    public void loadConfiguration() throws LBSException {

        log.info("Loading configuration file...");
        
        // declare the agent pool
        mPool = new AgentPool();
        rPool = new AgentPool();
        gPool = new AgentPool();
        yPool = new AgentPool();
        
        // Runs before spawnDaemon so each daemon starts with its agents already added.
        updateFromConfigFile();
        
        mPool.spawnDaemon();
        gPool.spawnDaemon();
        rPool.spawnDaemon();
        yPool.spawnDaemon();
          
        // Start Janitor thread
        janitor = new JanitorThread(configFile);
        janitor.setDaemon(true);
        janitor.setPriority(Thread.MIN_PRIORITY);
        janitor.start();
        log.info("Janitor thread started.");
        
        // Set last so process accepts requests only once pools and janitor are running.
        validStatus = true;
    }
    
    /**
     * Returns the whole configuration file as text, or null if it cannot be read. Every chunk read,
     * full or short, is appended in the loop until end of file. For example, a 2500-char
     * file gives 1024 + 1024 + 452. An empty file returns "".
     */
    public String getConfig() {    
        FileReader f = null;
        try {
            f = new FileReader(configFile);
            char c[] = new char[1024];
            int n = 0;
            StringBuffer b = new StringBuffer(10240);
            while ((n = f.read(c)) > 0) {
                b.append(c, 0, n);
            }
            return b.toString();
        } catch (IOException e) {
            e.printStackTrace(System.err);
        } finally {
            try {
                // Closing in finally releases the reader even when a read throws.
                if (f != null) f.close();
            } catch (Exception ignore){}
        }
        // Reached only after an IOException while opening or reading.
        return null;
    }
    
    /**
     * Overwrites the configuration file with c. A write error is reported as an LBSException, and
     * reload is then not run.
     */
    public void setConfig(String c) throws LBSException {
        FileWriter f = null;
        try {
            f = new FileWriter(configFile);
            f.write(c);
            f.close();
        } catch (IOException e) {
            e.printStackTrace(System.err);
            throw new LBSException(LBSException.DISPATCHER, "unable to write configuration file", e);
        } finally {
            try {
                if (f != null) f.close();
            } catch (Exception ignore){}
        }
        reload();
    }
    
    void reload() {}

    /**
     * Initialize from configuration file. 
     **/
    public void updateFromConfigFile() 
        throws LBSException
    {
    	// Reset first so a config without map_life falls back to 1 day; pollInterval, adminEmail
    	// and mailer are not reset.
    	mapLife=1;

        Properties prop=null;
        XMLElement root=null;
        Document doc=null;
        
        DOMParser parser = new DOMParser(); 
        FileReader fr=null;
        try {
	        // Any failure to open or parse the file throws before logging, agents or dispatcher
	        // settings are touched.
	        parser.parse(fr=new FileReader(configFile));
	        doc = parser.getDocument();
	        parser=null;
        } catch (Exception e)  {
        	throw new LBSException(LBSException.DISPATCHER,
        	"unable to parse configuarion file", e);
        }	
        finally { try {fr.close();} catch (Exception e) {} }

        // Only the first <logging> element is read; its attributes are gathered into a Properties
        // object and handed to Logger.readGlobalConfig once the outputs are set up.
        NodeList nl = doc.getElementsByTagName("logging");
        if (nl!=null && nl.getLength()>0) {
        	prop=new Properties();
        	root=(XMLElement)nl.item(0);
        	if (root.getAttribute("log_level")!=null) {
        		prop.put("log_level", root.getAttribute("log_level"));
        		 log.info("setting logging level to "+root.getAttribute("log_level"));
        	}
        	if (root.getAttribute("log_thread_name")!=null)
        		prop.put("log_thread_name", root.getAttribute("log_thread_name"));
        	if (root.getAttribute("log_time")!=null)
        		prop.put("log_time", root.getAttribute("log_time"));
        	// <log_output> elements are searched across the whole document, not only inside
        	// <logging>.
        	nl=doc.getElementsByTagName("log_output");	
        	if (nl!=null && nl.getLength()>0) {
        		for (int i=0; i<nl.getLength(); i++) {
        			PrintStream ps=null;
        			XMLElement xe=(XMLElement)nl.item(i);
        			String tmpName=xe.getAttribute("name");
        			// Names are matched case-insensitively; any other name is opened as a file
        			// path with FileOutputStream, which overwrites an existing file.
        			if (tmpName.equalsIgnoreCase("System.out")) ps=System.out;
        			else if (tmpName.equalsIgnoreCase("System.err")) ps=System.err;
        			else {
        				try {
        					ps=new PrintStream(new FileOutputStream(tmpName));
        				} catch (Exception e) {
        					ps=null;
        					log.error("could not create log output stream for "+tmpName);
        				}
        			}
        			if (ps!=null) {
        				// Index 0 replaces the global output stream and each later index is added,
        				// so System.out followed by a file name sends log lines to both.
        				if (i==0)
        					Logger.setGlobalOutputStream(ps);
        				else
        					Logger.addGlobalOutputStream(ps);
        			}
        		}
        	} else {
    			//no <log_output> tags in config
    			//create dispatcher.log in <webroot>/WEB-INF/log
    			String fileName="dispatcher.log"; 
    			String filePath="WEB-INF"+File.separator+"log";
    			// With rootPath "/app/" and a "/" separator this gives
    			// "/app/WEB-INF/log/dispatcher.log".
    			fileName=rootPath+filePath+File.separator+fileName;
    			PrintStream ps=null;
    			try {ps=new PrintStream(new FileOutputStream(fileName));}
    			catch (Exception e) {
    				ps=null;
					log.error("could not create log output stream for "+fileName);
    			}
    			if (ps!=null) Logger.setGlobalOutputStream(ps);
        	}
        	Logger.readGlobalConfig(prop);
        }
        
        try {
        	// Any failure while loading IP monitor settings disables the monitor instead of
        	// aborting the update.
        	IPMonitor.loadFromConfig((XMLDocument)doc);
        	log.finest(IPMonitor.print());
        }
        catch (Exception e) {IPMonitor.enabled=false;}
        
        String saveImagesAtPath=null, saveImagesAtUrl=null, filePrefix=null;
        int life=0;
        // Only the first save_images_at element is read; path and url gain a trailing separator
        // when missing (e.g. "/maps" becomes "/maps/" on Unix), file_prefix defaults to "omsmap"
        // and an unparsable life becomes 0.
        nl=doc.getElementsByTagName("save_images_at");
        if (nl!=null && nl.getLength()>0) {
        	NamedNodeMap map = nl.item(0).getAttributes();
        	Node n;
        	if ((n =  map.getNamedItem("path"))!=null) {
        		saveImagesAtPath=n.getNodeValue();
        		if (!saveImagesAtPath.endsWith(File.separator))
        			saveImagesAtPath=saveImagesAtPath+File.separator;
        	}
        	if ((n = map.getNamedItem("url"))!=null) {
        		saveImagesAtUrl=n.getNodeValue();
        		if (!saveImagesAtUrl.endsWith(File.separator))
        			saveImagesAtUrl=saveImagesAtUrl+File.separator;
        	}
        	if ((n = map.getNamedItem("file_prefix"))!=null)
        		filePrefix=n.getNodeValue();
        	else filePrefix="omsmap";
        	if ((n = map.getNamedItem("life"))!=null) {
        		try { life = Integer.parseInt(n.getNodeValue()); }
        		catch (Exception e){life=0;}
        	}
        	 	
        }
        
        log.info("Initializing mapper cluster...");
        // mapper_cluster, geocoder_cluster and router_cluster must exist: item(0) is null
        // otherwise and the chained call fails, unlike yp_cluster, which is checked first.
        nl = ((XMLElement)doc.getElementsByTagName("mapper_cluster").item(0)).getChildrenByTagName("mapper");
    MapperAgent a = null;
    for(int i=0;i<nl.getLength();i++) {
      XMLElement xe = (XMLElement)nl.item(i);
      a = null;
      try {
                    String url = xe.getAttribute("url").trim();
                    // Blank URLs are ignored and a URL already in the pool is skipped, so each
                    // endpoint gets at most one agent per pool.
                    if ((url!=null) && (url.length()>0) && !mPool.agentExists(url)){  
                        a = new MapperAgent(url);
                        mPool.addAgent(a); 
                     }
                }
                catch(Exception e){
                    // If the constructor threw, a is still null here; if addAgent threw, the agent
                    // just built is removed again.
                    mPool.removeAgent(a);
                }         
        }
        
    log.info("Initializing geocoder cluster...");
        nl = ((XMLElement)doc.getElementsByTagName("geocoder_cluster").item(0)).getChildrenByTagName("geocoder");
    GeocoderAgent ga = null;
    for(int i=0;i<nl.getLength();i++) {
      XMLElement xe = (XMLElement)nl.item(i);
      ga = null;
            String url = xe.getAttribute("url").trim();
            if ((url!=null) && (url.length()>0) && !gPool.agentExists(url)) {
                try{
                    ga = new GeocoderAgent(url);
                    gPool.addAgent(ga); 
                }
                catch(Exception ex) {
                    gPool.removeAgent(ga);
                }
            }
        }
        
    log.info("Initializing router cluster...");
        nl = ((XMLElement)doc.getElementsByTagName("router_cluster").item(0)).getChildrenByTagName("router");
    RouterAgent ra = null;
    for(int i=0;i<nl.getLength();i++) {
      XMLElement xe = (XMLElement)nl.item(i);
      ra = null;
            String url = xe.getAttribute("url").trim();
            try {
                if ((url!=null) && (url.length()>0) && !rPool.agentExists(url)) {
                    ra = new RouterAgent(url);
                    rPool.addAgent(ra); 
                }
            } 
            catch(Exception ex) {
                // Router failures are also printed to stderr before removal.
                ex.printStackTrace(System.err);
                rPool.removeAgent(ra);
            }        
        }

        // POI client configuration
        // Customers may ignore it.
    
    log.info("Initializing yp cluster...");
        NodeList tmpNl=doc.getElementsByTagName("yp_cluster");
        // yp_cluster is optional; without it yPool just stays empty.
        if (tmpNl!=null && tmpNl.getLength()>0) {
            nl = ((XMLElement)doc.getElementsByTagName("yp_cluster").item(0)).getChildrenByTagName("yp");
            YPAgent ya = null;
            for(int i=0;i<nl.getLength();i++) {
                XMLElement xe = (XMLElement)nl.item(i);
        
                ya = null;
                String url = xe.getAttribute("url").trim();
                if ((url!=null) && (url.length()>0) && !yPool.agentExists(url)) {
                    try {
                        ya = new YPAgent(url);
                        yPool.addAgent(ya);
                    }
                    catch(Exception ex) {                
                        log.error(ex);
                        yPool.removeAgent(ya);
                    }
                }
            }   
        }

    // Logs the pool sizes after duplicates and failed agents have been filtered out.
    log.info("##mapper:"+mPool.size()+", #geocoder:"+gPool.size()+", #router:"+rPool.size()+
         ", #yp:"+yPool.size());        

        // DispatcherConfig is optional; item(0) on an empty list is null, which skips this block.
        XMLElement xe=(XMLElement)doc.getElementsByTagName("DispatcherConfig").item(0);
        
        if (xe!=null) {
        	// A single try covers every attribute, so for example poll_interval="abc" stops
        	// map_life and admin_email from being read, while values assigned before the failure
        	// stay.
        	try {
	        	NamedNodeMap nnm = xe.getAttributes();
	        	Node n;
	        	if ((n=nnm.getNamedItem("poll_interval"))!=null) {
	        		pollInterval = Integer.parseInt(n.getNodeValue());
	        		log.info("Dispatcher polls components every "+pollInterval+ " seconds.");
	        	}
	        	if ((n=nnm.getNamedItem("map_life"))!=null) {
	        		mapLife=Integer.parseInt(n.getNodeValue());
	        		if (mapLife>0)
	        			log.info("Generated map images will be deleted after "+mapLife+" days.");
	        		else
	        			log.info("Generated map images will not be deleted.");
	        	}
	        	if ((n=nnm.getNamedItem("admin_email"))!=null) {
	        		adminEmail=n.getNodeValue();
	        		// smtp_host is required whenever admin_email is present; without it the call
	        		// below throws into the catch, leaving adminEmail set but mailer unchanged.
	        		smtpHost = nnm.getNamedItem("smtp_host").getNodeValue();
	        		mailer=new JavaMailer("noreply@mailer.example", adminEmail, smtpHost);
	        		log.info("Dispatcher will send emergency email to "+adminEmail+
	        		 " through "+smtpHost);
	        	}
        	}
        	catch (Exception e) {log.info("invalid <DispatcherConfig> attributes");}
        }
        	
    }
    
    /**
     * Appends the dispatcher element, then each agent's status in mapper, router, geocoder and yp
     * order; each cast relies on the pool holding only the agent type that updateFromConfigFile
     * adds to it.
     */
    public String getComponentsStatus() {
    	StringBuffer b = new StringBuffer(4096);
    	b.append(getDispatcherStatus());
        for (int i=0; i<mPool.size(); i++) {
        	b.append(((MapperAgent)mPool.getAgent(i)).getServerStatus());
        }
        for (int i=0; i<rPool.size(); i++) {
        	b.append(((RouterAgent)rPool.getAgent(i)).getServerStatus());
        }
        for (int i=0; i<gPool.size(); i++) {
        	b.append(((GeocoderAgent)gPool.getAgent(i)).getServerStatus());
        }
        for (int i=0; i<yPool.size(); i++) {
        	b.append(((YPAgent)yPool.getAgent(i)).getServerStatus());
        }
        return b.toString();
    }
    
    /**
     * Builds one self-closing element; with defaults and no email it contains poll_interval="60s",
     * map_life="1days" and admin_mail="null".
     */
    public String getDispatcherStatus() {
    	StringBuffer b = new StringBuffer(512);
    	b.append("<status name=\"dispatcher\" ");
    	b.append(" poll_interval=\""+pollInterval+"s\"" +
    		" map_life=\"" + mapLife+"days\"" +
    		" admin_mail=\""+adminEmail+"\"" +
    		" smtp_host=\""+smtpHost+"\"");
    	b.append(" /> \n");
		return b.toString();
    }
    
    /**
     * process map request, called by dispatcher only 
     **/
    public void processMapRequest(HttpServletResponse response, String request, XMLDocument doc) 
            throws LBSException, IOException
    {
        // Taken before the type check so both branches use the same agent.
        MapperAgent mapper=getMapper();

        try {

            // handle non-map and info requests as plain XML
            if (doc.selectSingleNode("/non_map_request")!=null 
                || doc.selectSingleNode("/info_request")!=null) {
        
                processXMLResponse(response, mapper.process(request));
            } 
            else {
                mapper.process(response, doc, request);
            }

        }
        catch(XSLException E) {
            throw new LBSException("error processing map request in Dispatcher", E);
        }
    }

    /**
     * Get a mapper agent from the pool.
     **/
    public static MapperAgent getMapper() throws LBSException {
        return (MapperAgent)mPool.getAgent();
    }

    /**
     * Get a router agent from the pool.
     **/
    public static RouterAgent getRouter() throws LBSException {
        return (RouterAgent)rPool.getAgent();
    }

    public YPAgent getYP() throws LBSException {
        return (YPAgent)yPool.getAgent();
    }

    public static GeocoderAgent getGeocoder() throws LBSException {
        return (GeocoderAgent)gPool.getAgent();
    }

    /**
     * process geocode request, called by dispatcher only
     **/
    public String processGeocodeRequest(String request, XMLDocument doc) throws LBSException {
        GeocoderAgent ga = getGeocoder();
        // A null from the pool becomes an LBSException with a clear message.
        if ( ga == null ) {
            throw new LBSException(LBSException.DISPATCHER, "cannot find geocoder");
        }
        return ga.process(request);
    }

    /**
     * process route request, called by dispatcher only
     **/
    public String processRouteRequest(String request, XMLDocument doc) throws LBSException {

        RouterAgent ra = getRouter();
        return ra.process(doc, request);
    }
    
    /**
     * process yp request, called by dispatcher only
     **/
    public String processYPRequest(String request, XMLDocument doc) throws LBSException {
        YPAgent yp = (YPAgent)yPool.getAgent();
        return yp.process(doc);
    }

    /**
     * Closing the writer ends the response body, so nothing more can be written after this call.
     */
    public void processXMLResponse(HttpServletResponse response, String xml) throws IOException {
        response.setContentType("text/xml");
        PrintWriter out = response.getWriter();
        out.println(xml);
        out.close();
    }
    
}
