package oracle.spatial.geocoder.server;

/** A settlement (city, town), with the names of the municipality and region that hold it. */
public class Settlement extends AdminArea
{
  String municipalityName;

  public Settlement(CountryProfile countryProfile, String settlement, String municipality, String region)
  {
    super(countryProfile, settlement, region);
    municipalityName = municipality;
  }

  public boolean isSettlement() { return true; }
}
