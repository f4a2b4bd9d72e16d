/*
 * Decides whether a client IP address may be served, using a set of allowed and a set of excluded
 * address patterns held in shared static tables. loadFromConfig reads the ip_monitor element of a
 * dispatcher config document, clears the earlier state, validates each listed address or range and
 * fills the tables; allow then consults those tables for each address. Patterns are exact
 * addresses, a lone "*", or prefixes ending in ".*", and a range expands into one entry per
 * address. Monitoring switches on only when at least one entry was loaded.
 */
package oracle.spatial.elocation.dispatcher;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.spatial.util.Logger;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * class that maintains the IP address security 
 * can specify a set of allowed IPs and/or
 * specify a set of exclude IPs
 */
public class IPMonitor {
  private static Logger log = 
    Logger.getLogger("oracle.lbs.dispatcher.IPMonitor");
  
  /**
   * While false, allow admits every address; loadFromConfig sets it true once either table holds
   * an entry.
   */
  public static boolean    enabled   = false;
  /**
   * Both tables act as sets: only the keys matter, and each key maps to the shared dummy value.
   */
  public static Hashtable  ipAllow   = new Hashtable();
  public static Hashtable  ipExclude = new Hashtable();
  static Integer dummy = new Integer(0);
  
  /**
   * Exclusion wins over allowance, and an address found in neither table is refused, so a config
   * that lists only excluded addresses also denies everyone else.
   */
  public static boolean allow(String ip) {    
    if(!enabled)
      return true;
    if(foundIP(ipExclude, ip))
      return false;
    if(foundIP(ipAllow, ip))
      return true;
    return false;
  }
  
  public static void clearAll() {
    enabled = false;
    ipAllow.clear();
    ipExclude.clear();
  }
  
  /**
   * - search through the Hashtable containing the ips;
   * - the ip is matched exactly, then against wildcard
   *   prefixes, dropping one part at a time from the right
   *   return true if found in IP, false otherwise
   */
  private static boolean foundIP(Hashtable ips, String ip) {
    if(ip==null || ip.length()==0)
      return false;
    if(ips.isEmpty())
      return false;
    // A "*" key makes the whole table match any non-empty address.
    if(ips.get("*")!=null) 
      // wildcard matches all
      return true;   
    if(ips.get(ip)!=null)
      return true;
    
    try {
      int pos = ip.lastIndexOf(".");
      while(pos>0) {
        if(ips.get(ip.substring(0, ip.lastIndexOf(".")) + ".*")!=null)
          return true;
        ip = ip.substring(0, pos);
        pos = ip.lastIndexOf(".");
      }
    } catch (Exception e) {
          log.finest(e);
    } 
    return false;
  }

  private static void putIP(String ip, Hashtable ips) {
    ips.put(ip, dummy);
  }
  
  private static void putIPs(String ipString, Hashtable ips) {
    StringTokenizer t = 
      new StringTokenizer(ipString, ", \t\n\r\f");
    String str = null;
    while(t.hasMoreTokens()) {
      str = t.nextToken();
      if(validateIP(str))
        ips.put(str, dummy);
    }
  }
  
  /**
   * place a range of IPs in.
   */
  private static void  putIPRange(String ipString, Hashtable ips) {
    // Dashes and whitespace both separate tokens; only the first two tokens are kept, and a
    // missing second token leaves ip2 null so validation fails.
    StringTokenizer t = 
              new StringTokenizer(ipString, " -\t\n\r\f");
    int i = 0;
    String ip1 = null;
    String ip2 = null;
    while(t.hasMoreTokens()) {
      if(i==0)
        ip1 = t.nextToken();
      else if(i==1)
        ip2 = t.nextToken();        
      i++;
    }
    System.out.println("ip1=" + ip1 + ", ip2=" + ip2);
    if(validateIP(ip1) && validateIP(ip2)) {
      // read until last .
      // get tail... see which one is bigger...
      int t1;
      int t2;
      // A wildcard end such as 10.1.* has no numeric last part, so parsing fails and the range is
      // rejected.
      try {
        t1 = Integer.parseInt(
                 ip1.substring(ip1.lastIndexOf(".")+1,ip1.length()));
        t2 = Integer.parseInt(
                 ip2.substring(ip2.lastIndexOf(".")+1,ip2.length()));
      } catch (Exception e) {
        log.error("could not get last digits in ip addr.");
        return;
      }
      if(t1>t2) {
        log.error("start ip is greater than end ip.");
        return;
      }
      String prefix = 
        ip1.substring(0, ip1.lastIndexOf(".") +1 );
      if(!prefix.equals(ip2.substring(0, ip2.lastIndexOf(".") +1 ))) {
        log.error("start and end ip must differ only in the last part.");
        return;
      }
      for(int tail=t1; tail<=t2; tail++) {
        ips.put(prefix + tail, dummy);
      }
      return;
    }
    else {
      log.error("invalid form of IP(s) when adding IP range.");
      return;
    }
  }
  
  /**
   * load contents of config file
   */
  static void loadFromConfig(XMLDocument doc) 
    throws XSLException {
    // Earlier tables are dropped first, so a reload replaces the old settings rather than merging
    // with them.
    enabled = false;
    clearAll();
    
    XMLElement ipel = (XMLElement)
      doc.selectSingleNode("/DispatcherConfig/ip_monitor");
    
    // <ip_monitor> is missing, monitoring stays disabled
    if(ipel==null)
      return;
    
    XMLDocument d = null;
    NodeList n = ipel.getChildNodes();
    for(int i=0; i<n.getLength(); i++) {
      Node n1 = n.item(i);
      // Only element children with content count; the text taken is the first child node's value,
      // and element names are compared in lower case.
      if(n1.getNodeType()!=Node.ELEMENT_NODE || n1.getFirstChild()==null)
        continue;
      String type = n1.getNodeName().toLowerCase();
      String value = n1.getFirstChild().getNodeValue();
      System.out.println("value=" + value);
      if(type.equals("ips")) {
        putIPs(value, ipAllow);
      }
      else if(type.equals("ip_range")) {
        putIPRange(value, ipAllow);
      }
      else if(type.equals("ips_exclude")) {
        putIPs(value, ipExclude);
      }
      else if(type.equals("ip_range_exclude")) {
        putIPRange(value, ipExclude);
      }
    }

    if(!ipAllow.isEmpty() || !ipExclude.isEmpty())
       enabled = true;
  }
  
  static int maxLength = 15;
  static int minLength = 1;
  /**
   * validate an IP address string   
   * 
   */
  private static boolean validateIP(String ip) {
    if(ip==null)
      return false;

    // Fifteen is the length of a full dotted address such as 255.255.255.255.
    if(ip.length()<minLength || ip.length()>maxLength)
      return false;

    int i = ip.lastIndexOf("*");
    // A "*" after the first character is accepted only as the final character, as in 10.1.*.
    if(i>0) {
      // must the be last character
      if(i!=(ip.length()-1)) 
        return false;
    }
    
    // check to see if this has proper digits, periods and *'s
    for(i=0; i<ip.length(); i++) {
      char c = ip.charAt(i);
      if(!Character.isDigit(c) 
           && c!='.' && c!='*')
        return false;
    }    
    return true;
  }
  
  /**
   * Keys appear in the Hashtable's enumeration order, which need not match the order in the
   * config.
   */
  public static String print() {
    StringBuffer sb = new StringBuffer(1024);
    sb.append("\nAllowed IPs:\n");
    Enumeration e = ipAllow.keys();
    while(e.hasMoreElements()) {
      sb.append("+ " + e.nextElement() + "\n");
    }
    sb.append("Excluded IPs:\n");
    e = ipExclude.keys();
    while(e.hasMoreElements()) {
      sb.append("- " + e.nextElement() + "\n");
    }
    return sb.toString();
  }
}
