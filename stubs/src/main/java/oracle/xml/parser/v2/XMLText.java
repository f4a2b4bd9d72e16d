// Stand-in for oracle.xml.parser.v2.XMLText (the XML parser of the original maker can't be had): a Xerces text
// node that is an XMLNode. See stubs/README.md.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.TextImpl;

public class XMLText extends TextImpl implements XMLNode
{
  /** A text node of no document yet: it joins the document it is appended into. */
  public XMLText(String data)
  {
    this(new XMLDocument(), data);
  }

  XMLText(XMLDocument owner, String data)
  {
    super(owner, data);
  }
}
