// Stand-in for oracle.xml.parser.v2.XMLComment (the XML parser of the original maker can't be had): a Xerces
// comment that is an XMLNode. See stubs/README.md.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.CommentImpl;

public class XMLComment extends CommentImpl implements XMLNode
{
  XMLComment(XMLDocument owner, String data)
  {
    super(owner, data);
  }
}
