package oracle.spatial.elocation.util;

import oracle.spatial.router.util.UTF;

/**
 * Makes XML text that did not parse as it came plain ASCII, so it parses as UTF-8.
 */
public class UTFEncoder {
  /**
   * Writes each character above 127 of the XML text as a numeric character reference; ASCII and the
   * markup stay as they are. The one escaping function is router.util.UTF.UTFEncode.
   */
  public static String UTFEncodeXMLString(String xml) {
    return UTF.UTFEncode(xml);
  }
}
