package oracle.spatial.geocoder.common;

import java.util.Hashtable;

/**
 * Country names and codes the geocoder knows: each country's upper-case name with its two- and
 * three-letter codes. Look-ups take any of the three, in any case.
 */
public class CountryNameTable
{
  private static final String[][] COUNTRIES = {
    {"UNITED STATES", "US", "USA"}, {"CANADA", "CA", "CAN"}, {"MEXICO", "MX", "MEX"},
    {"UNITED KINGDOM", "GB", "GBR"}, {"IRELAND", "IE", "IRL"}, {"FRANCE", "FR", "FRA"},
    {"GERMANY", "DE", "DEU"}, {"SPAIN", "ES", "ESP"}, {"ITALY", "IT", "ITA"},
    {"NETHERLANDS", "NL", "NLD"}, {"BRAZIL", "BR", "BRA"}, {"AUSTRALIA", "AU", "AUS"},
    {"JAPAN", "JP", "JPN"}, {"GHANA", "GH", "GHA"}};

  private static final Hashtable byKey = new Hashtable();

  static
  {
    for (int i = 0; i < COUNTRIES.length; i++)
      for (int j = 0; j < 3; j++)
        byKey.put(COUNTRIES[i][j], COUNTRIES[i]);
  }

  private static String[] find(String country)
  {
    return country == null ? null : (String[]) byKey.get(country.trim().toUpperCase());
  }

  /** The two-letter code, or null for an unknown country. */
  public static String getCountryCode2(String country)
  {
    String[] c = find(country);
    return c == null ? null : c[1];
  }

  /** The upper-case name, or null for an unknown country. */
  public static String getCountryName(String country)
  {
    String[] c = find(country);
    return c == null ? null : c[0];
  }
}
