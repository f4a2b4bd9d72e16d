package oracle.spatial.geocoder.common;

import java.io.Serializable;

/**
 * How closely a match must agree with the input address. "STRICT" requires every
 * part to match; "RELAX_<PART>" requires every part but that one (BASE_NAME, STREET_TYPE,
 * SUFFIX_PREFIX, HOUSE_NUMBER, BUILTUP_AREA, POSTAL_CODE, POI_NAME); "DEFAULT", and any name not
 * known, requires no part to match exactly, so fuzzy and partial matches come back with their
 * match codes. Names are case-insensitive.
 */
public class MatchMode implements Serializable
{
  public String matchModeStr = "DEFAULT";
  public boolean parseOnly = false;
  public boolean matchBaseName, matchStreetSuffixPrefix, matchHouseNumber, matchBuiltupArea;
  public boolean matchStreetType, matchPostalCode, matchPoiName;

  private static final String PARTS =
    " BASE_NAME STREET_TYPE SUFFIX_PREFIX HOUSE_NUMBER BUILTUP_AREA POSTAL_CODE POI_NAME ";

  public MatchMode(String name)
  {
    String mode = name == null ? "" : name.trim().toUpperCase();
    String relaxed = mode.startsWith("RELAX_") && PARTS.indexOf(" " + mode.substring(6) + " ") >= 0
      ? mode.substring(6) : null;
    if (!mode.equals("STRICT") && relaxed == null)
      return;
    matchModeStr = mode;
    matchBaseName = !"BASE_NAME".equals(relaxed);
    matchStreetType = !"STREET_TYPE".equals(relaxed);
    matchStreetSuffixPrefix = !"SUFFIX_PREFIX".equals(relaxed);
    matchHouseNumber = !"HOUSE_NUMBER".equals(relaxed);
    matchBuiltupArea = !"BUILTUP_AREA".equals(relaxed);
    matchPostalCode = !"POSTAL_CODE".equals(relaxed);
    matchPoiName = !"POI_NAME".equals(relaxed);
  }

  public String toString()
  {
    return matchModeStr;
  }
}
