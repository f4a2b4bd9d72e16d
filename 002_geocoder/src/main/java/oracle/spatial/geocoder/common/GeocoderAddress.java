package oracle.spatial.geocoder.common;

import java.io.Serializable;

/**
 * An address to geocode, or one geocoded match. A match places the address on a road edge:
 * edgeId is the signed edge id (positive in the edge's digitised direction), percent the fraction
 * along that edge and side 'L' or 'R'. errorMessage holds the match vector, matchCode the match
 * code (1 best, 100 no match) and coordinates {longitude, latitude[, srid]}.
 */
public class GeocoderAddress implements Serializable
{
  public long id;
  public String name, street, intersectStreet, secUnit, subArea, builtUpArea, order1, order2, order8;
  public String country, postalCode, postalAddonCode, fullPostalCode, poBox, houseNumber;
  public String baseName, streetType, streetPrefix, streetSuffix, fullStreetPrefix, fullStreetSuffix;
  public String lastline;
  public boolean streetTypeBefore, streetTypeAttached;
  public char side = ' ';
  public double percent;
  public long edgeId;
  public StringBuffer errorMessage;
  public int matchCode;
  public double[] coordinates;
  public MatchMode matchMode;
  public String[] unformattedAddressLines;
  public int rangeFrom, rangeTo;
  public int dca;
  public int nMultiMatch = 1;

  public GeocoderAddress()
  {
  }

  /** A location to reverse geocode. */
  public GeocoderAddress(double longitude, double latitude, int srid)
  {
    coordinates = new double[] {longitude, latitude, srid};
  }

  public long getId() { return id; }
  public void setId(long id) { this.id = id; }
  public String[] getUnformattedAddressLines() { return unformattedAddressLines; }
  public void setUnformattedAddressLines(String[] lines) { unformattedAddressLines = lines; }
  public double[] getCoordinates() { return coordinates; }
  public void setCoordinates(double longitude, double latitude) { coordinates = new double[] {longitude, latitude}; }
  public void setMatchCode(int matchCode) { this.matchCode = matchCode; }
  public void setMatchVector(String vector) { errorMessage = vector == null ? null : new StringBuffer(vector); }
  public MatchMode getMatchMode() { return matchMode; }
  public void setMatchMode(String mode) { matchMode = new MatchMode(mode); }
  public void setNMultiMatch(int n) { nMultiMatch = n; }
  public void setName(String s) { name = s; }
  public void setHouseNumber(String s) { houseNumber = s; }
  public void setStreet(String s) { street = s; }
  public void setIntersectStreet(String s) { intersectStreet = s; }
  public void setBuiltUpArea(String s) { builtUpArea = s; }
  public void setSubArea(String s) { subArea = s; }
  public void setOrder1(String s) { order1 = s; }
  public void setOrder2(String s) { order2 = s; }
  public void setOrder8(String s) { order8 = s; }
  public void setCountry(String s) { country = s; }
  public void setPostalCode(String s) { postalCode = s; }
  public void setPostalAddonCode(String s) { postalAddonCode = s; }
  /** Keeps the first character of the side text; an empty text leaves the side unset. */
  public void setSide(String s) { if (s != null && s.length() > 0) side = s.charAt(0); }
  public String getCountry() { return country; }
  public String getStreet() { return street; }
  public String getBuiltUpArea() { return builtUpArea; }
  public String getSubArea() { return subArea; }
  public String getOrder1() { return order1; }
  public String getPostalCode() { return postalCode; }

  /** True when the address holds address lines to parse rather than separate fields. */
  public boolean isUnformatted()
  {
    return unformattedAddressLines != null;
  }

  /** True when no address part is given: no non-blank line and no non-blank field. */
  public boolean isEmpty()
  {
    if (unformattedAddressLines != null)
      for (int i = 0; i < unformattedAddressLines.length; i++)
        if (!blank(unformattedAddressLines[i]))
          return false;
    String[] parts = {name, street, intersectStreet, secUnit, subArea, builtUpArea, order1, order2, order8,
                      postalCode, postalAddonCode, fullPostalCode, poBox, houseNumber, baseName, lastline};
    for (int i = 0; i < parts.length; i++)
      if (!blank(parts[i]))
        return false;
    return true;
  }

  /** False for a placeholder that carries only the input's id (no coordinates). */
  public boolean isMatched()
  {
    return coordinates != null;
  }

  private static boolean blank(String s)
  {
    return s == null || s.trim().length() == 0;
  }
}
