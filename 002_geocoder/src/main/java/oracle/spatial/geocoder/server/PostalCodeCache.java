package oracle.spatial.geocoder.server;

import java.util.ArrayList;

/**
 * A country's postal codes in memory, looked up as PostalCode.resolve looks them up in the table.
 */
public class PostalCodeCache
{
  private final CountryProfile countryProfile;
  private final ArrayList postalCodes = new ArrayList();

  PostalCodeCache(CountryProfile countryProfile)
  {
    this.countryProfile = countryProfile;
  }

  void add(PostalCode postalCode)
  {
    postalCode.countryProfile = countryProfile;
    postalCodes.add(postalCode);
  }

  /**
   * The entries of the postal code (with an addon: those that start with the code and end with
   * the addon) in the language asked for, or the primary one; null when there are none.
   */
  public ArrayList getPostalCode(String postalCode, String addonCode, String languageCode)
  {
    String language = languageCode == null ? countryProfile.getPrimaryLangCode() : languageCode;
    boolean addon = addonCode != null && addonCode.trim().length() > 0;
    ArrayList found = new ArrayList();
    for (int i = 0; i < postalCodes.size(); i++)
    {
      PostalCode pc = (PostalCode) postalCodes.get(i);
      boolean codeMatches = addon ? pc.postalCode.startsWith(postalCode) && pc.postalCode.endsWith(addonCode)
                                  : pc.postalCode.equals(postalCode);
      if (codeMatches && language.equals(pc.languageCode))
        found.add(pc);
    }
    return found.size() == 0 ? null : found;
  }
}
