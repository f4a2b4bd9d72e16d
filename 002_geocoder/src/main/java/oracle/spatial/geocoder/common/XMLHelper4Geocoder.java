package oracle.spatial.geocoder.common;

import java.util.ArrayList;

import oracle.spatial.router.util.UTF;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;

import org.w3c.dom.NodeList;

/**
 * Converts between the XML of geocode requests and GeocoderAddress objects.
 */
public class XMLHelper4Geocoder
{
  /**
   * The address forms of an input_address, in the order they are looked for, each with the
   * attributes it carries and the GeocoderAddress fields they fill. The us_ forms are US addresses.
   */
  private static final String[][] FORMS = {
    {"us_form1", "name=name street=street intersecting_street=intersectStreet lastline=lastline"},
    {"us_form2", "name=name street=street intersecting_street=intersectStreet city=builtUpArea state=order1"
                 + " zip_code=postalCode"},
    {"gdf_form", "name=name street=street intersecting_street=intersectStreet builtup_area=builtUpArea"
                 + " sub_area=subArea order8_area=order8 order2_area=order2 order1_area=order1"
                 + " postal_code=postalCode postal_addon_code=postalAddonCode country=country"},
    {"us_unformatted", ""},
    {"unformatted", "country=country intersecting_street=intersectStreet"},
    {"gen_form", "name=name street=street intersecting_street=intersectStreet sub_area=subArea city=builtUpArea"
                 + " region=order1 postal_code=postalCode postal_addon_code=postalAddonCode country=country"}};

  /**
   * Builds an address from an input_location element: its id (a long; absent or malformed gives 0)
   * and multimatch_number; with x and y attributes a location to reverse geocode (srid and country
   * beside them), else the input_address child with its match_mode, multimatch_number and the
   * first address form found (FORMS). Empty attributes leave their fields null.
   */
  public static GeocoderAddress createGCAddrFromLocationNode(XMLNode locationNode)
  {
    GeocoderAddress addr = new GeocoderAddress();
    XMLElement location = (XMLElement) locationNode;
    try
    {
      addr.id = Long.parseLong(location.getAttribute("id").trim());
    }
    catch (NumberFormatException nfe)
    {
      addr.id = 0;
    }
    setMultiMatch(addr, location);
    addr.country = attribute(location, "country");
    if (attribute(location, "x") != null)
    {
      String srid = attribute(location, "srid");
      addr.coordinates = new double[srid == null ? 2 : 3];
      addr.coordinates[0] = Double.parseDouble(location.getAttribute("x"));
      addr.coordinates[1] = Double.parseDouble(location.getAttribute("y"));
      if (srid != null)
        addr.coordinates[2] = Integer.parseInt(srid);
      return addr;
    }
    NodeList inputs = location.getChildrenByTagName("input_address");
    if (inputs.getLength() == 0)
      return addr;
    XMLElement input = (XMLElement) inputs.item(0);
    addr.matchMode = new MatchMode(input.getAttribute("match_mode"));
    setMultiMatch(addr, input);
    for (int i = 0; i < FORMS.length; i++)
    {
      NodeList forms = input.getChildrenByTagName(FORMS[i][0]);
      if (forms.getLength() == 0)
        continue;
      XMLElement form = (XMLElement) forms.item(0);
      if (FORMS[i][0].startsWith("us_"))
        addr.country = "UNITED STATES";
      String[] pairs = FORMS[i][1].split(" ");
      for (int j = 0; j < pairs.length && pairs[j].length() > 0; j++)
      {
        String[] pair = pairs[j].split("=");
        try
        {
          GeocoderAddress.class.getField(pair[1]).set(addr, attribute(form, pair[0]));
        }
        catch (ReflectiveOperationException e)
        {
          throw new IllegalStateException(e);
        }
      }
      NodeList lines = form.getChildrenByTagName("address_line");
      if (FORMS[i][0].endsWith("unformatted"))
      {
        addr.unformattedAddressLines = new String[lines.getLength()];
        for (int j = 0; j < lines.getLength(); j++)
          addr.unformattedAddressLines[j] = ((XMLElement) lines.item(j)).getAttribute("value");
      }
      break;
    }
    return addr;
  }

  private static void setMultiMatch(GeocoderAddress addr, XMLElement element)
  {
    try
    {
      addr.nMultiMatch = Integer.parseInt(element.getAttribute("multimatch_number").trim());
    }
    catch (NumberFormatException nfe)
    {
    }
  }

  private static String attribute(XMLElement element, String name)
  {
    String value = element.getAttribute(name);
    return value == null || value.length() == 0 ? null : value;
  }

  /**
   * Writes the geocode_response for a list of results: a flat list of GeocoderAddress (the matches
   * of one input) gives one geocode element, a list of such lists one per input. Each address with
   * coordinates becomes a match with its output_address; one without (the placeholder of an input
   * that found nothing) only marks its input's id.
   */
  public static String reverse(ArrayList results)
  {
    StringBuffer xml = new StringBuffer("<geocode_response>");
    if (results.size() > 0 && results.get(0) instanceof ArrayList)
      for (int i = 0; i < results.size(); i++)
        writeGeocode(xml, (ArrayList) results.get(i));
    else
      writeGeocode(xml, results);
    return xml.append("</geocode_response>").toString();
  }

  private static void writeGeocode(StringBuffer xml, ArrayList matches)
  {
    long id = 0;
    for (int i = 0; i < matches.size(); i++)
      if (matches.get(i) != null)
        id = ((GeocoderAddress) matches.get(i)).id;
    xml.append("<geocode id=\"").append(id).append("\">");
    int n = 0;
    for (int i = 0; i < matches.size(); i++)
    {
      GeocoderAddress a = (GeocoderAddress) matches.get(i);
      if (a == null || a.coordinates == null)
        continue;
      xml.append("<match sequence=\"").append(n++).append("\" longitude=\"").append(a.coordinates[0])
         .append("\" latitude=\"").append(a.coordinates[1]).append("\" match_code=\"").append(a.matchCode)
         .append("\" error_message=\"").append(escape(a.errorMessage)).append("\" match_mode=\"")
         .append(escape(a.matchMode)).append("\"><output_address id=\"").append(a.id)
         .append("\" name=\"").append(escape(a.name)).append("\" house_number=\"").append(escape(a.houseNumber))
         .append("\" street=\"").append(escape(a.street)).append("\" builtup_area=\"").append(escape(a.builtUpArea))
         .append("\" order1_area=\"").append(escape(a.order1)).append("\" sub_area=\"").append(escape(a.subArea))
         .append("\" country=\"").append(escape(a.country)).append("\" postal_code=\"").append(escape(a.postalCode))
         .append("\" side=\"").append(a.side == ' ' ? "" : String.valueOf(a.side)).append("\" edge_id=\"")
         .append(a.edgeId).append("\" percent=\"").append(a.percent).append("\"/></match>");
    }
    xml.append("</geocode>");
  }

  private static String escape(Object value)
  {
    if (value == null)
      return "";
    return UTFEncode(value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                     .replace("\"", "&quot;"));
  }

  /** Writes each character above 127 as a numeric character reference (one function: UTF.UTFEncode). */
  public static String UTFEncode(String text)
  {
    return UTF.UTFEncode(text);
  }
}
