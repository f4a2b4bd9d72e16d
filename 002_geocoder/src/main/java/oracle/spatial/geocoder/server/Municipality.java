package oracle.spatial.geocoder.server;

/** A municipality (county, district), with the name of the region that holds it. */
public class Municipality extends AdminArea
{
  public Municipality(CountryProfile countryProfile, String municipality, String region)
  {
    super(countryProfile, municipality, region);
  }

  public boolean isMunicipality() { return true; }
}
