// Stand-in for oracle.xml.parser.v2.XMLNode (the XML parser of the original maker can't be had): the node type
// that XMLDocument, XMLElement, XMLText and XMLComment share over Xerces' own node classes, hence an interface.
// Path selects and printing as the project's callers use them. See stubs/README.md.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public interface XMLNode extends Node
{
  /** First node of selectNodes(path), or null. */
  default Node selectSingleNode(String path) throws XSLException
  {
    NodeList nodes = selectNodes(path);
    return nodes.getLength() == 0 ? null : nodes.item(0);
  }

  /**
   * Element paths: "/a/b/c" from the document, "b/c" from this node; each step names child elements.
   * Results come in document order.
   */
  default NodeList selectNodes(String path) throws XSLException
  {
    List<Node> current = new ArrayList<>();
    String rest = path;
    if (path.startsWith("/"))
    {
      current.add(getNodeType() == DOCUMENT_NODE ? this : getOwnerDocument());
      rest = path.substring(1);
    }
    else
      current.add(this);
    for (String step : rest.split("/", -1))
    {
      if (!step.matches("[\\w.:-]+"))
        throw new XSLException("unsupported path: " + path);
      List<Node> next = new ArrayList<>();
      for (Node parent : current)
        next.addAll(XMLNodeList.childElements(parent, step).nodes);
      current = next;
    }
    return new XMLNodeList(current);
  }

  /** Writes this node as XML, without a declaration. */
  default void print(PrintWriter out) throws IOException
  {
    write(this, out);
    out.flush();
  }

  /** Writes this node as UTF-8 XML, without a declaration. */
  default void print(OutputStream out) throws IOException
  {
    Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    write(this, w);
    w.flush();
  }

  /** Nodes built apart (new XMLElement, new XMLText) join another document when appended to it. */
  static Node adopt(Node parent, Node child)
  {
    Document doc = parent.getNodeType() == DOCUMENT_NODE ? (Document) parent : parent.getOwnerDocument();
    if (child.getOwnerDocument() != doc && child.getNodeType() != DOCUMENT_FRAGMENT_NODE)
      doc.adoptNode(child);
    return child;
  }

  static void write(Node n, Writer w) throws IOException
  {
    switch (n.getNodeType())
    {
      case ELEMENT_NODE:
        w.write("<" + n.getNodeName());
        NamedNodeMap attrs = n.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
          w.write(" " + attrs.item(i).getNodeName() + "=\"" + escape(attrs.item(i).getNodeValue(), true) + "\"");
        if (n.getFirstChild() == null)
        {
          w.write("/>");
          return;
        }
        w.write(">");
        writeChildren(n, w);
        w.write("</" + n.getNodeName() + ">");
        return;
      case TEXT_NODE:
        w.write(escape(n.getNodeValue(), false));
        return;
      case CDATA_SECTION_NODE:
        w.write("<![CDATA[" + n.getNodeValue() + "]]>");
        return;
      case COMMENT_NODE:
        w.write("<!--" + n.getNodeValue() + "-->");
        return;
      case PROCESSING_INSTRUCTION_NODE:
        w.write("<?" + n.getNodeName() + " " + n.getNodeValue() + "?>");
        return;
      case DOCUMENT_NODE:
      case DOCUMENT_FRAGMENT_NODE:
      case ENTITY_REFERENCE_NODE:
        writeChildren(n, w);
        return;
      default: // document type: not written
    }
  }

  private static void writeChildren(Node n, Writer w) throws IOException
  {
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
      write(c, w);
  }

  private static String escape(String s, boolean attribute)
  {
    StringBuilder b = new StringBuilder(s.length());
    for (char c : s.toCharArray())
    {
      switch (c)
      {
        case '&': b.append("&amp;"); break;
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '"': b.append(attribute ? "&quot;" : "\""); break;
        default: b.append(c);
      }
    }
    return b.toString();
  }
}
