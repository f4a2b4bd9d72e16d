// Stand-in for the database vendor's oracle.xdb.XMLType (not available here): an XML document value kept as its
// text (stubs/README.md).
package oracle.xdb;

import java.sql.Connection;
import java.sql.SQLException;
import oracle.sql.OPAQUE;

public class XMLType extends OPAQUE {
    private static final long serialVersionUID = 1L;
    private final String xml;

    private XMLType(String xml) { this.xml = xml; }

    public static XMLType createXML(Connection conn, String xml) { return new XMLType(xml); }

    public static XMLType createXML(OPAQUE opaque) throws SQLException {
        if (opaque == null || opaque instanceof XMLType)
            return (XMLType) opaque;
        throw new SQLException("Not an XMLType: " + opaque.getClass().getName());
    }

    public String getStringVal() { return xml; }

    @Override public String stringValue() { return xml; }

    @Override public String toString() { return xml; }
}
