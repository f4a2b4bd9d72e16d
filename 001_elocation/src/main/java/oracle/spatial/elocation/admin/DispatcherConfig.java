/*
 * Keeps an XML configuration of mapper, geocoder and router clusters in memory and tracks whether
 * each listed service answers. The constructor parses the file into a DOM and then calls
 * getStatus, which probes the dispatcher and every listed URL through ConnectThread and stores
 * "Ready" or "Not responding" per URL in statusTable, so construction blocks on network calls.
 * addComponent, replaceComponent and deleteComponent edit only the DOM and the table; their
 * changes reach disk only when writeConfig() serializes the document.
 */
package oracle.spatial.elocation.admin;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.elocation.common.LBSException;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DispatcherConfig
{
   /**
    * Component type codes shared with ConnectThread; the add, replace and delete methods treat any
    * code other than MAPPER or GEOCODER as router.
    */
   public static final int MAPPER = 0;
   public static final int GEOCODER = 1;
   public static final int ROUTER =   2;
   public static final int DISPATCHER = 3;

   private String configFile = null;
   private XMLDocument doc = null;
   private int timeout = 5000;

   private String dispatcherUrl = null;
   /**
    * Maps a component URL to its last status string; filled by getStatus and by addComponent and
    * replaceComponent.
    */
   private Hashtable statusTable = new Hashtable(20);
   private String dispatcherStatus=null;

   /**
    * Throws LBSException if the file cannot be parsed. The status probe that follows can take up
    * to two minutes for the dispatcher plus up to six seconds per listed URL.
    */
   public DispatcherConfig(String dispatcherUrl, String configFile)
      throws Exception
   {
      this.dispatcherUrl = dispatcherUrl;
      this.configFile = configFile;
      doc = parseConfigFile();
      getStatus();
   }

   public String getDispatcherStatus()
   {
      return dispatcherStatus;
   }

   public String getComponentStatus(String url)
   {
      // URLs that were neither probed nor added since the last getStatus give "Unknown".
      String status = (String)statusTable.get(url);
      if (status == null)
        return "Unknown";
      return status;
   }

   private String getConfigString()
   {
      FileReader r = null;
      try {
         r = new FileReader(configFile);
         StringBuffer buff = new StringBuffer(10240);
         int len=0;
         char cx[] = new char[1024];

         // Full buffers are appended while each read fills all 1024 chars, and the final partial
         // read is appended after the loop; a 2500-char file is read as 1024, 1024 and 452.
         // Returns null on an IO error.
         while ((len = r.read(cx)) == 1024) {
             buff.append(cx);
         }

         if (len > 0)
            buff.append(cx, 0, len);


         return buff.toString();

      } catch (IOException ioe) {
         ioe.printStackTrace(System.err);
      } finally {
         try {
            if (r != null)
               r.close();
         } catch (Exception x) {
         }
      }
      return null;
   }

   /**
    * Overwrites the file with the given text without reparsing, so doc keeps its earlier content
    * until parseConfigFile is called again.
    */
   public void writeConfig(String str)
   {
      FileWriter w = null;
      try {
        w = new FileWriter(configFile);
        w.write(str);
      } catch (IOException x) {
         x.printStackTrace(System.err);
      } finally {
         try {
            if (w != null)
              w.close();
         } catch (Exception x) {
         }
      }
   }
   public void writeConfig()
   {
      FileWriter w = null;
      try {
        w = new FileWriter(configFile);
        // Serializes the current DOM, including edits made by the add, replace and delete methods.
        doc.print(new PrintWriter(w));
      } catch (IOException x) {
         x.printStackTrace(System.err);
      } finally {
         try {
            if (w != null)
              w.close();
         } catch (Exception x) {
         }
      }
   }
   public XMLDocument parseConfigFile()
     throws LBSException
   {
      DOMParser p = new DOMParser();
      FileReader fr = null;
      try {
          p.parse(fr = new FileReader(configFile));
          return p.getDocument();
      } catch (Exception ex) {
         // Wraps any read or parse failure with the DISPATCHER code so callers handle one
         // exception type.
         throw new LBSException(LBSException.DISPATCHER, "Unable to parse configuarion file" , ex);
      } finally {
         try {
          if (fr != null)
            fr.close();
         } catch (Exception x) {
         }
      }
   }

   public String getLogLevel()
   {
       if (doc == null)
          return null;
       // get the log level
       NodeList logging_nl = doc.getElementsByTagName("logging");
       XMLElement logging_elem = null;
       // Only the first logging element is consulted; null is returned when there is none.
       if (logging_nl != null && logging_nl.getLength() > 0) {
           logging_elem = (XMLElement)logging_nl.item(0);
           if (logging_elem.getAttribute("log_level") != null) {
              return logging_elem.getAttribute("log_level");
           }
       }
       return null;
   }

   public ArrayList getMapperList()
   {
       // Only direct mapper children of the first mapper_cluster element are read.
       Object nl = doc.getElementsByTagName("mapper_cluster").item(0);
       NodeList mappers = ((XMLElement)nl).getChildrenByTagName("mapper");
       XMLElement mapper;
       ArrayList list = new ArrayList(10);

        for (int i=0;i<mappers.getLength(); i++) {
           mapper = (XMLElement)mappers.item(i);
           try {
              String m = mapper.getAttribute("url").trim();
              if (m != null && m.length() > 0) {
                // URLs are trimmed, empty ones skipped and duplicates kept once, in document
                // order; an element whose lookup throws is skipped.
                if (list.indexOf(m) < 0)
                   list.add(m);
              }
           } catch (Exception x) {
           }
       }

       return list;
   }

   public ArrayList getGeocoderList()
   {
       Object nl = doc.getElementsByTagName("geocoder_cluster").item(0);
       NodeList geocoders = ((XMLElement)nl).getChildrenByTagName("geocoder");

       XMLElement geocoder;
       ArrayList list = new ArrayList(10);


        for (int i=0;i<geocoders.getLength(); i++) {
           geocoder = (XMLElement)geocoders.item(i);
           // Unlike getMapperList there is no catch here, so a failure while reading an element
           // propagates to the caller.
           String url = geocoder.getAttribute("url").trim();
           if (url != null && url.length() > 0) {
              if (list.indexOf(url) < 0)
                  list.add(url);
           }
       }

       return list;
   }

   public ArrayList getRouterList()
   {
      Object nl = doc.getElementsByTagName("router_cluster").item(0);
      NodeList routers = ((XMLElement)nl).getChildrenByTagName("router");

      XMLElement router;
      ArrayList list = new ArrayList(10);
      for (int i=0;i<routers.getLength(); i++) {
           router = (XMLElement)routers.item(i);
           // The read and trim sit outside the try, so only failures while adding to the list are
           // caught and printed.
           String url = router.getAttribute("url").trim();
           try {
              if (url != null && url.length() > 0) {
                 if (list.indexOf(url) < 0)
                    list.add(url);
              }
           } catch (Exception x) {
              x.printStackTrace(System.err);
           }
      }

      return list;
   }

   public int getPollInterval()
     throws LBSException
   {
      XMLElement configElement = (XMLElement)doc.getElementsByTagName("DispatcherConfig").item(0);
      // Default when the DispatcherConfig element or its poll_interval attribute is absent. For
      // example, poll_interval="30" yields 30, and a non-numeric value becomes an LBSException.
      int poll_interval = 60;

      if (configElement != null) {
         try {
            Node np = configElement.getAttributes().getNamedItem("poll_interval");
            if (np != null) {
              poll_interval = Integer.parseInt(np.getNodeValue());
            }
         } catch (Exception ex) {
            throw new LBSException(LBSException.DISPATCHER, "Unable to parse DispatcherConfig node",ex );
         }
       }
      return poll_interval;
   }

   public String getAdminEmail()
   {
      XMLElement configElement = (XMLElement)doc.getElementsByTagName("DispatcherConfig").item(0);
      String email = null;
       if (configElement != null) {
         try {
            // An absent attribute or any lookup error gives null.
            Node np = configElement.getAttributes().getNamedItem("admin_email");
            if (np != null) {
              email = np.getNodeValue();
            }
         } catch (Exception ex) {
         }
       }
      return email;
   }

   public String getSmtpHost()
   {
      XMLElement configElement = (XMLElement)doc.getElementsByTagName("DispatcherConfig").item(0);
      String smtpHost = null;
       if (configElement != null) {
         try {
            NamedNodeMap nmap = configElement.getAttributes();
            // smtp_host is read only when an admin_email attribute exists. If admin_email is
            // present but smtp_host is not, the resulting exception is swallowed and null is
            // returned.
            if (nmap.getNamedItem("admin_email") != null) {
              smtpHost = nmap.getNamedItem("smtp_host").getNodeValue();
            }
         } catch (Exception ex) {
         }
       }
      return smtpHost;
   }

   public String getConfigFileName()
   {
      return configFile;
   }

   /**
    * Removes every direct child of the first matching cluster whose trimmed url equals the
    * argument; the status table keeps its entry.
    */
   public void deleteComponent(int compType, String url)
   {
       Object nl = null;
       String tag = null;

       if (compType == DispatcherConfig.MAPPER)
          tag = "mapper";
       else if (compType == DispatcherConfig.GEOCODER)
          tag = "geocoder";
       else
          tag = "router";

       nl = doc.getElementsByTagName(tag + "_cluster").item(0);
       NodeList elements = ((XMLElement)nl).getChildrenByTagName(tag);
       XMLElement element;

       for (int i=0;i<elements.getLength(); i++) {
           element = (XMLElement)elements.item(i);
           try {
               String m = element.getAttribute("url").trim();
               if (m != null && m.length() > 0) {
                  if (m.equals(url)) {
                      ((XMLElement)nl).removeChild(element);
                  }
               }
           } catch (Exception x) {
           }
        }
   }

   /**
    * Rewrites the url of every matching element, then records the status under newUrl even when
    * nothing matched; the entry for oldUrl stays in the table.
    */
   public void replaceComponent(int compType, String oldUrl, String newUrl, String status) {
       Object nl = null;
       String tag = null;

       if (compType == DispatcherConfig.MAPPER)
          tag = "mapper";
       else if (compType == DispatcherConfig.GEOCODER)
          tag = "geocoder";
       else
          tag = "router";

       nl = doc.getElementsByTagName(tag + "_cluster").item(0);
       NodeList elements = ((XMLElement)nl).getChildrenByTagName(tag);
       XMLElement element;

       for (int i=0;i<elements.getLength(); i++) {
           element = (XMLElement)elements.item(i);
           try {
               String m = element.getAttribute("url").trim();
               if (m != null && m.length() > 0) {
                  if (m.equals(oldUrl)) {
                     element.setAttribute("url", newUrl);
                  }
               }
           } catch (Exception x) {
           }
        }
        statusTable.put(newUrl, status);
   }

   public void addComponent(int compType, String url, String status)
   {
      Object nl = null;
      String tag = null;

      if (compType == DispatcherConfig.MAPPER)
          tag = "mapper";
       else if (compType == DispatcherConfig.GEOCODER)
          tag = "geocoder";
       else
          tag = "router";
      nl = doc.getElementsByTagName(tag + "_cluster").item(0);
      NodeList elements = ((XMLElement)nl).getChildrenByTagName(tag);
      XMLElement element;

      // Returning early leaves both the DOM and the status table unchanged for a URL that is
      // already listed.
      for (int i=0;i<elements.getLength(); i++) {
           element = (XMLElement)elements.item(i);
           try {
               String m = element.getAttribute("url").trim();
               if (m != null && m.length() > 0) {
                  if (m.equals(url)) {
                      return;
                  }
               }
           } catch (Exception x) {
           }
      }
      // The new element is appended at the end of the first cluster of that type.
      element = (XMLElement)doc.createElement(tag);
      element.setAttribute("url", url);
      ((XMLElement)nl).appendChild(element);
      statusTable.put(url, status);
   }

   /**
    * Waits at most 6 seconds. A probe still running at that point, or whose join is interrupted,
    * reports not alive, because success is set true only after a valid reply.
    */
   public boolean componentIsAlive(int compType, String url)
   {
      ConnectThread ct = new ConnectThread(compType, url);
      int t = 0;

      ct.start();

      try {
        ct.join(6000);
      } catch (Exception x) {
        return false;
      }

      return ct.isSuccessful();
   }

   public void getStatus()
   {
      ConnectThread ct = new ConnectThread(DISPATCHER, this.dispatcherUrl);
      ct.start();
      try {
        // Waits up to two minutes for the dispatcher; the reply is then read from the thread's
        // response field.
        ct.join(120000);
      } catch (Exception x) {
         dispatcherStatus = "Not responding";
      }

      String response = ct.response;

      // No reply gives "Not responding", a reply mentioning "not ready" gives "Being started", and
      // any other reply gives "Ready".
      if (response == null)
         dispatcherStatus = "Not responding";
      else if (response.indexOf("not ready")>=0)
         dispatcherStatus = "Being started";
      else
         dispatcherStatus = "Ready";

      // Cleared before reprobing, so URLs no longer in the configuration lose their status and
      // show "Unknown".
      statusTable.clear();

      ArrayList mappers = getMapperList();

      // Components are probed one after another, so three mappers, two geocoders and one router
      // can take up to 36 seconds after the dispatcher check.
      for (int i=0;i<mappers.size(); i++) {
          String mapper = (String)mappers.get(i);
          String status;
          if (componentIsAlive(MAPPER, mapper))
            status = "Ready";
          else
            status = "Not responding";
           statusTable.put(mapper, status);
      }

      ArrayList geocoders = getGeocoderList();

      for (int i=0;i<geocoders.size(); i++) {
          String gc = (String)geocoders.get(i);
          String status;
          if (componentIsAlive(GEOCODER, gc))
            status = "Ready";
          else
            status = "Not responding";
          statusTable.put(gc, status);
      }

      ArrayList routers = getRouterList();
      for (int i=0;i<routers.size(); i++) {
          String router = (String)routers.get(i);
          String status;
          if (componentIsAlive(ROUTER, router))
            status = "Ready";
          else
            status = "Not responding";
          statusTable.put(router, status);
      }
   }
}
