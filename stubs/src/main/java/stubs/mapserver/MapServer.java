// Stand-in for the map server that 001_elocation's dispatcher forwards map requests to (MapperAgent,
// RouterAgent's map threads): that server is not part of the project. It answers the dispatcher's
// probe, and a map_request with a plain image of the requested size (no map data is drawn) or with a
// map_response giving that image's URL and the box it computes from the request's center and size
// (stubs/README.md).
package stubs.mapserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * POST or GET with xml_request=&lt;non_map_request&gt;&lt;list_data_sources/&gt;&lt;/non_map_request&gt;
 * lists the data source (init-param data_source, default "elocation"). xml_request=&lt;map_request
 * width height format bgcolor&gt;&lt;center size="s"&gt;...&lt;coordinates&gt;x,y&lt;/coordinates&gt;...
 * : the box is s high around (x, y), as wide as the image's proportions make it (zoom="z" instead of
 * size gives s = 360 / 2^z; no center: 0,0 and 180). *_URL and FLASH_XML formats get a map_response
 * whose map_content URL is this servlet's /image/WxH/xmin,ymin,xmax,ymax.ext, which a GET returns;
 * other formats get the image itself (PNG, JPEG, GIF, BMP, SVG, SVGZ).
 */
public class MapServer extends HttpServlet
{
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    String path = request.getPathInfo();
    if (request.getParameter("xml_request") == null && path != null && path.startsWith("/image/"))
    {
      // /image/500x200/-71.1,42.3,-71.0,42.4.png
      String[] parts = path.substring(7).split("/");
      String[] size = parts[0].split("x");
      int dot = parts[1].lastIndexOf('.');
      sendImage(response, Integer.parseInt(size[0]), Integer.parseInt(size[1]), new Color(0xa6caf0),
                parts[1].substring(0, dot), parts[1].substring(dot + 1));
      return;
    }
    doPost(request, response);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    String xml = request.getParameter("xml_request");
    Element root;
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setExpandEntityReferences(false);
      root = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }
    catch (Exception e)
    {
      sendXML(response, "<map_error>cannot parse xml_request: " + escape(String.valueOf(e.getMessage())) + "</map_error>");
      return;
    }
    if (root.getTagName().equals("non_map_request") && root.getElementsByTagName("list_data_sources").getLength() > 0)
    {
      String name = getInitParameter("data_source");
      sendXML(response, "<non_map_response><map_data_source_list succeed=\"true\"><map_data_source name=\""
              + escape(name == null ? "elocation" : name) + "\"/></map_data_source_list></non_map_response>");
      return;
    }
    if (!root.getTagName().equals("map_request"))
    {
      sendXML(response, "<map_error>unsupported request: " + escape(root.getTagName()) + "</map_error>");
      return;
    }

    int width = intAttribute(root, "width", 500);
    int height = intAttribute(root, "height", 375);
    String format = root.getAttribute("format").length() > 0 ? root.getAttribute("format") : "GIF_URL";
    double cx = 0, cy = 0, size = 180;
    Element center = firstChild(root, "center");
    if (center != null)
    {
      if (center.getAttribute("size").length() > 0)
        size = Double.parseDouble(center.getAttribute("size"));
      else if (center.getAttribute("zoom").length() > 0)
        size = 360 / Math.pow(2, Integer.parseInt(center.getAttribute("zoom")));
      Element coordinates = firstDescendant(center, "coordinates");
      if (coordinates != null)
      {
        String[] xy = coordinates.getTextContent().trim().split("[,\\s]+");
        cx = Double.parseDouble(xy[0]);
        cy = Double.parseDouble(xy[1]);
      }
    }
    double halfHeight = size / 2, halfWidth = halfHeight * width / height;
    String box = (cx - halfWidth) + "," + (cy - halfHeight) + "," + (cx + halfWidth) + "," + (cy + halfHeight);
    String type = format.replaceFirst("_(URL|STREAM|IMAGE)$", "").toLowerCase(Locale.ROOT);
    String ext = type.startsWith("png") ? "png" : type.startsWith("jp") ? "jpg" : type.startsWith("svgz") ? "svgz"
               : type.startsWith("svg") ? "svg" : type.equals("bmp") ? "bmp" : "gif";

    if (format.endsWith("_URL") || format.equals("FLASH_XML"))
    {
      String base = request.getRequestURL().toString();
      if (request.getPathInfo() != null)
        base = base.substring(0, base.length() - request.getPathInfo().length());
      // the dispatcher reads the URL up to the exact text "\" />" that follows it
      sendXML(response, "<map_response><map_image><map_content url=\"" + base + "/image/" + width + "x" + height
              + "/" + box + "." + ext + "\" /><box><coordinates>" + box + "</coordinates></box></map_image></map_response>");
      return;
    }
    Color bg = new Color(0xa6caf0);
    if (root.getAttribute("bgcolor").startsWith("#"))
      bg = new Color(Integer.parseInt(root.getAttribute("bgcolor").substring(1), 16));
    sendImage(response, width, height, bg, box, ext);
  }

  /**
   * A plain image: the background, a frame and the box as text.
   */
  static void sendImage(HttpServletResponse response, int width, int height, Color bg, String box, String ext)
    throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    String contentType;
    if (ext.startsWith("svg"))
    {
      String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + width + "\" height=\"" + height + "\">"
        + "<rect width=\"100%\" height=\"100%\" fill=\"#" + Integer.toHexString(bg.getRGB() & 0xffffff) + "\" stroke=\"gray\"/>"
        + "<text x=\"4\" y=\"14\" font-size=\"10\">" + box + "</text></svg>";
      OutputStream out = ext.equals("svgz") ? new GZIPOutputStream(bytes) : bytes;
      out.write(svg.getBytes("UTF-8"));
      out.close();
      contentType = "image/svg+xml";
    }
    else
    {
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = image.createGraphics();
      g.setColor(bg);
      g.fillRect(0, 0, width, height);
      g.setColor(Color.GRAY);
      g.drawRect(0, 0, width - 1, height - 1);
      g.drawString(box, 4, 14);
      g.dispose();
      String imageFormat = ext.equals("jpg") ? "jpeg" : ext;
      ImageIO.write(image, imageFormat, bytes);
      contentType = "image/" + imageFormat;
    }
    response.setContentType(contentType);
    response.setContentLength(bytes.size());
    OutputStream out = response.getOutputStream();
    bytes.writeTo(out);
    out.close();
  }

  static void sendXML(HttpServletResponse response, String xml) throws IOException
  {
    response.setContentType("text/xml");
    response.getWriter().print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
    response.getWriter().close();
  }

  static int intAttribute(Element e, String name, int missing)
  {
    String v = e.getAttribute(name);
    return v.length() == 0 ? missing : Integer.parseInt(v.trim());
  }

  static Element firstChild(Element e, String name)
  {
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && n.getNodeName().equalsIgnoreCase(name))
        return (Element) n;
    return null;
  }

  static Element firstDescendant(Element e, String name)
  {
    NodeList all = e.getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++)
      if (all.item(i).getNodeName().equalsIgnoreCase(name))
        return (Element) all.item(i);
    return null;
  }

  static String escape(String s)
  {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
