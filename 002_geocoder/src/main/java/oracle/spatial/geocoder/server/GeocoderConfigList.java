package oracle.spatial.geocoder.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import oracle.spatial.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The geocoders a configuration file (geocodercfg.xml) sets up:
 * <pre>
 * &lt;geocoder_config&gt;
 *   &lt;geocoder country="US" [type="THIN_CLIENT"]&gt;
 *     &lt;database mode="thin" host="127.0.0.1" port="1521" sid="orcl" user="scott" password="tiger"/&gt;
 *     &lt;data_source name="..."/&gt;
 *     &lt;parameters cache_admin="false" cache_postcode="false" fuzzy_string_distance="75" .../&gt;
 *   &lt;/geocoder&gt; ...
 * &lt;/geocoder_config&gt;
 * </pre>
 * One GeocoderConfig per geocoder element; one whose configuration is unusable is skipped. The
 * address parsers are those of the databases the in-process (not THIN_CLIENT) geocoders use.
 */
public class GeocoderConfigList
{
  private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.GeocoderConfigList");

  public ArrayList geocoderConfigList = new ArrayList();
  public ArrayList addressParserConfigList = new ArrayList();
  public String configFile = null;
  public XMLDocument configXML = null;

  /** Reads the file; a relative path is taken from rootPath (the web application's root). */
  public GeocoderConfigList(File file, String rootPath) throws IOException, SAXException, XSLException
  {
    if (!file.isAbsolute() && rootPath != null)
      file = new File(rootPath, file.getPath());
    configFile = file.getPath();
    DOMParser parser = new DOMParser();
    parser.setValidationMode(0);
    parser.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
    try (InputStream in = new FileInputStream(file))
    {
      parser.parse(in);
    }
    load(parser.getDocument());
  }

  public GeocoderConfigList(XMLDocument doc) throws IOException, XSLException
  {
    load(doc);
  }

  private void load(XMLDocument doc) throws IOException, XSLException
  {
    configXML = doc;
    NodeList geocoders = doc.selectNodes("/geocoder_config/geocoder");
    for (int i = 0; i < geocoders.getLength(); i++)
    {
      XMLElement element = (XMLElement) geocoders.item(i);
      try
      {
        GeocoderConfig config = new GeocoderConfig(element);
        config.country = element.getAttribute("country");
        geocoderConfigList.add(config);
        if (!config.isThinClient())
          addressParserConfigList.add(config);
      }
      catch (GeocoderException e)
      {
        log.error(e);
      }
    }
  }
}
