// Stand-in for oracle.xml.parser.v2.XMLPrintDriver (the XML parser of the original maker can't be had): prints a
// document to a stream as XMLNode.print does. See stubs/README.md.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;

public class XMLPrintDriver
{
  private final OutputStream out;

  public XMLPrintDriver(OutputStream out)
  {
    this.out = out;
  }

  public void printDocument(XMLDocument doc) throws IOException
  {
    doc.print(out);
  }
}
