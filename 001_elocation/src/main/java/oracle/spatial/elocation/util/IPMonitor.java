package oracle.spatial.elocation.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads from XML configuration document allowed/excluded IP(s).
 * allow(ip) returns whether or not the given IP is allowed.
 * Note that "*" is a wildcard indicating allowing everyone.
 */
public class IPMonitor {
  private static Logger log = Logger.getLogger("oracle.lbs.util.IPMonitor");

  public static boolean enabled = false;
  public static Hashtable ipAllow = new Hashtable();
  public static Hashtable ipExclude = new Hashtable();
  static Integer dummy = new Integer(0);


  /**
   * Returns whether or not the given ip is allowed.
   */
  public static boolean allow(String ip) {
    if (enabled == false) return true;
    if (foundIP(ipExclude, ip) == true) {
      return false;
    } else {
      if (foundIP(ipAllow, ip) == true) {
        return true;
      } else {
        return false;
      }
    }
  }


  /**
   * Clears all IPs.
   */
  public static void clearAll() {
    enabled = false;
    ipAllow.clear();
    ipExclude.clear();
  }


  /**
   * Checks whether or not the given IP address is in the allow or excluded lists.
   * Note that the given IP may or may ends with wildcard
   * @param ips, the allowed or excluded list of IP(s)
   * @param ip, the IP whose status (allowed or excluded?) is checked
   */
  private static boolean foundIP(Hashtable ips, String ip) {
    if (ip == null || ip.length() == 0) return false;
    if (ips.isEmpty()) return false; // empty, doesn't find!
    if (ips.get("*") != null) return true; // everyone IP

    if (ips.get(ip) != null) return true; // exactly the same!

    try {
      int i = ip.lastIndexOf(".");
      while (i > 0) {
        if (ips.get(ip.substring(0, ip.lastIndexOf(".")) + ".*") != null) return true;
        ip = ip.substring(0, i); //chop, the last
        i = ip.lastIndexOf(".");
      }

    } catch (Exception e) {  log.finest(e); }

    return false;
  }


  /**
   * Puts the given IP address in the hashtable.
   */
  private static void putIP(String ip, Hashtable all) {
    all.put(ip, dummy);
  }


  /**
   * Puts the given list of IP address in the allow or excluded lists.
   * @param ipstrs, a list of IPs (separated with comma or white space)
   * @param all, the allowed or excluded list of IP(s)
   */
  private static void putIPs(String ipstrs, Hashtable all) {
    StringTokenizer tkn = new StringTokenizer(ipstrs, ", \t\n\r\f");
    String ip = null;
    while (tkn.hasMoreTokens()) {
      ip = tkn.nextToken();
      if (validateIP(ip) == true) {
        all.put(ip, dummy);
      }
    }
  }


  /**
   * Puts the given range of IPs. The second IP must have the same format as the
   * first IP and must be of higher values than the first IP, e.g. 1.2.3.4 - 1.2.3.5
   */
  private static void putIPRange(String ip_range, Hashtable all) {
    StringTokenizer tkn = new StringTokenizer(ip_range, " -\t\n\r\f");
    String ip1 = null, ip2 = null;
    int k = 0;

    while (tkn.hasMoreTokens()) {
      if (k == 0)
        ip1 = tkn.nextToken();
      else if (k == 1)
        ip2 = tkn.nextToken();
      k ++;
    }

    System.out.println("ip1=" + ip1 + ", ip2=" + ip2);
    if (validateIP(ip1) == false || validateIP(ip2) == false) {
      log.error("invalid form of IP(s) when adding IP range.");
      return;
    }

    //OK, both IPs seems to be valid. for forward
    int ip1i = -1, ip2i = -1;

    try {
      ip1i = Integer.parseInt(ip1.substring(ip1.lastIndexOf(".") + 1, ip1.length()));
      ip2i = Integer.parseInt(ip2.substring(ip2.lastIndexOf(".") + 1, ip2.length()));
    } catch (Exception e) {
      log.error("could not get last digits in ip addr.");
      return;
    }

    if (ip1i > ip2i) {
      log.error("start ip is greater than end ip.");
      return;
    }


    String ip_base
      = ip1.substring(0, ip1.lastIndexOf(".") + 1);

    if (ip_base.equals(ip2.substring(0, ip2.lastIndexOf(".") + 1)) == false) {
      log.error("start and end ip must differ only in the last part.");
      return;
    }

    for (int p = ip1i; p <= ip2i; p ++) {
      all.put(ip_base + p, dummy);
    }
  }


  /**
   * Load both ip_allow and ip_exclude lists from
   * the dispatcher configuration file.
   */
  public static void loadFromConfig(XMLDocument configXmlDoc) throws XSLException {
    enabled = false;
    clearAll();

    String TAG_IP_MONITOR = "ip_monitor";
    NodeList ip_monitor_list = configXmlDoc.getElementsByTagName(TAG_IP_MONITOR);
    if (ip_monitor_list == null || ip_monitor_list.getLength() == 0) return;

    XMLElement ipm_elmt = (XMLElement) ip_monitor_list.item(0);
    if (ipm_elmt == null) return;

    NodeList ips = null;
    ips = ipm_elmt.getChildNodes();

    Node ip = null;
    String tag_name = null, value = null;

    for (int i=0; i < ips.getLength(); i ++) {
      ip = ips.item(i);
      if (ip.getNodeType() != Node.ELEMENT_NODE || ip.getFirstChild() == null) continue;
      tag_name = ip.getNodeName().toLowerCase();
      value = ip.getFirstChild().getNodeValue();
      System.out.println("value=" + value);

      if (tag_name.equals("ips")) {
        putIPs(value, ipAllow);
      } else if (tag_name.equals("ip_range")) {
        putIPRange(value, ipAllow);
      } else if (tag_name.equals("ips_exclude")) {
        putIPs(value, ipExclude);
      } else if (tag_name.equals("ip_range_exclude")) {
        putIPRange(value, ipExclude);
      }
    }

    if (ipAllow.isEmpty() == false || ipExclude.isEmpty() == false) {
      enabled = true;
    }
  }


  static int maxLength = "255.255.255.255".length();
  static int minLength = 1;

  /*   * max = 255.255.255.255   */
  private static boolean validateIP(String ip) {
    if (ip == null || ip.length() < minLength || ip.length() > maxLength) return false;

    int i = ip.lastIndexOf("*");
    if (i > 0 && i != ip.length() - 1) return false; //only permit * at the end

    char c = Character.MIN_VALUE;
    for (int p=0; p < ip.length(); p ++) {
      c = ip.charAt(p);
      if (Character.isDigit(c) == false && c != '.' && c != '*') {
        return false;
      }
    }

    return true;
  }


  /**
   * Prints all IPs in the lists.
   */
  public static String print() {
    StringBuffer allows = new StringBuffer(1024);
    allows.append("\nAllowed IPs:\n");

    Enumeration e = ipAllow.keys();
    while (e.hasMoreElements()) {
      allows.append("+ " + e.nextElement() + "\n");
    }

    allows.append("Excluded IPs:\n");
    e = ipExclude.keys();
    while (e.hasMoreElements()) {
      allows.append("- " + e.nextElement() + "\n");
    }

    return allows.toString();
  }


}
