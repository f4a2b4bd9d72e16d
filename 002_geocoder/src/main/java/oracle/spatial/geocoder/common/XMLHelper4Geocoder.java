package oracle.spatial.geocoder.common;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;

/**
 * Converts between the XML of geocode requests and GeocoderAddress objects.
 */
public class XMLHelper4Geocoder
{
  /**
   * Builds an address from an input_location element. The id attribute is read as a long; an
   * absent or malformed id leaves it 0.
   */
  public static GeocoderAddress createGCAddrFromLocationNode(XMLNode locationNode)
  {
    GeocoderAddress addr = new GeocoderAddress();
    String id = ((XMLElement) locationNode).getAttribute("id").trim();
    try
    {
      addr.id = Long.parseLong(id);
    }
    catch (NumberFormatException nfe)
    {
      addr.id = 0;
    }
    return addr;
  }
}
