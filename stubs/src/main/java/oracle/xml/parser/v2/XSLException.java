// Stand-in for oracle.xml.parser.v2.XSLException (the XML parser of the original maker can't be had):
// the checked exception of the path selects (XMLNode.selectSingleNode, selectNodes). See stubs/README.md.
package oracle.xml.parser.v2;

public class XSLException extends Exception
{
  public XSLException(String message)
  {
    super(message);
  }
}
