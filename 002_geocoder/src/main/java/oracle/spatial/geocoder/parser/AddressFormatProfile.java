package oracle.spatial.geocoder.parser;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLElement;

import org.xml.sax.SAXException;

/**
 * A country's address format as the database keeps it: the address_format XML (see AddressFormat)
 * in GC_PARSER_PROFILES, one row per country (COUNTRY_CODE_2) and format name (FORMAT_NAME; the
 * country's default format has none).
 */
public class AddressFormatProfile extends AddressFormat
{
  /**
   * Loads the profile of a country (name or code) under the given format name, or the country's
   * default one when there is none by that name (as when a user name is given).
   */
  public AddressFormatProfile(String country, Connection conn, String formatName)
    throws ProfileValidatorException, SQLException, SAXException, IOException
  {
    super(load(country, conn, formatName));
  }

  private static XMLElement load(String country, Connection conn, String formatName)
    throws ProfileValidatorException, SQLException, SAXException, IOException
  {
    String code = CountryNameTable.getCountryCode2(country);
    PreparedStatement stmt = conn.prepareStatement(
      "select FORMAT_NAME, FORMAT_STRING from GC_PARSER_PROFILES where COUNTRY_CODE_2 = ? "
      + "and (FORMAT_NAME = ? or FORMAT_NAME is null)");
    String xml = null;
    try
    {
      stmt.setString(1, code == null ? country : code);
      stmt.setString(2, formatName == null ? "" : formatName.toUpperCase());
      ResultSet rs = stmt.executeQuery();
      while (rs.next())
        if (xml == null || rs.getString(1) != null)
          xml = rs.getString(2);
      rs.close();
    }
    finally
    {
      stmt.close();
    }
    if (xml == null)
      throw new ProfileValidatorException("No address format profile for " + country);
    DOMParser parser = new DOMParser();
    parser.setValidationMode(0);
    parser.setPreserveWhitespace(false);
    parser.parse(new StringReader(xml));
    return (XMLElement) parser.getDocument().getDocumentElement();
  }
}
