/*
 * Builds a region area whose region name is its own name.
 */
package oracle.spatial.geocoder.server;

/** A region (state, province). */
public class Region extends AdminArea
{
  public Region(CountryProfile countryProfile, String region)
  {
    super(countryProfile, region, region);
  }

  public boolean isRegion() { return true; }
}
