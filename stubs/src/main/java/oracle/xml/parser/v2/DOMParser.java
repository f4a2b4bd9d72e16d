// Stand-in for oracle.xml.parser.v2.DOMParser (the XML parser of the original maker can't be had): Xerces' DOM
// parser set to build this package's XMLDocument, so parsed nodes are XMLElement, XMLText and XMLComment.
// See stubs/README.md.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DOMParser
{
  private final org.apache.xerces.parsers.DOMParser parser = new org.apache.xerces.parsers.DOMParser();
  private boolean preserveWhitespace = true;

  public DOMParser()
  {
    try
    {
      parser.setProperty("http://apache.org/xml/properties/dom/document-class-name", XMLDocument.class.getName());
      parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
      parser.setFeature("http://apache.org/xml/features/create-cdata-nodes", false);
    }
    catch (SAXException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** 0: no validation; any other mode validates against the document's DTD. */
  public void setValidationMode(int mode)
  {
    try
    {
      parser.setFeature("http://xml.org/sax/features/validation", mode != 0);
    }
    catch (SAXException e)
    {
      throw new IllegalStateException(e);
    }
  }

  public void setEntityResolver(EntityResolver resolver)
  {
    parser.setEntityResolver(resolver);
  }

  /** With false, whitespace-only text nodes are left out of the document. */
  public void setPreserveWhitespace(boolean preserve)
  {
    preserveWhitespace = preserve;
  }

  public void parse(Reader in) throws SAXException, IOException
  {
    parse(new InputSource(in));
  }

  public void parse(InputStream in) throws SAXException, IOException
  {
    parse(new InputSource(in));
  }

  public void parse(InputSource in) throws SAXException, IOException
  {
    parser.parse(in);
    if (!preserveWhitespace)
      dropWhitespace(parser.getDocument());
  }

  public XMLDocument getDocument()
  {
    return (XMLDocument) parser.getDocument();
  }

  private static void dropWhitespace(Node n)
  {
    for (Node c = n.getFirstChild(), next; c != null; c = next)
    {
      next = c.getNextSibling();
      if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().isEmpty())
        n.removeChild(c);
      else
        dropWhitespace(c);
    }
  }
}
