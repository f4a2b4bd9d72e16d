package oracle.spatial.geocoder.server;

/**
 * An administrative area (a row of the country's area table): a settlement, a municipality or a
 * region. levelNAreaId is the id of the area of level N that holds it.
 */
public abstract class AdminArea
{
  CountryProfile countryProfile = null;
  int adminLevel, areaId, dca, regionId;
  int level1AreaId, level2AreaId, level3AreaId, level4AreaId, level5AreaId, level6AreaId, level7AreaId;
  String areaName, realName, countryCode2, languageCode, regionName, postalCode;
  double centerLatitude = 1000, centerLongitude = 1000;
  long roadSegmentId = -1;

  AdminArea(CountryProfile countryProfile, String name, String regionName)
  {
    this.countryProfile = countryProfile;
    this.areaName = this.realName = name;
    this.regionName = regionName;
  }

  public boolean isSettlement() { return false; }
  public boolean isMunicipality() { return false; }
  public boolean isRegion() { return false; }

  public int getAreaId() { return areaId; }
  public int getDca() { return dca; }
  public String getCountryCode2() { return countryCode2; }

  /** The id of the level-n area (1 to 7) that holds this one, 0 when unknown. */
  public int getParentAreaId(int level)
  {
    int[] ids = {level1AreaId, level2AreaId, level3AreaId, level4AreaId, level5AreaId, level6AreaId, level7AreaId};
    return level >= 1 && level <= 7 ? ids[level - 1] : 0;
  }

  void setParentAreaId(int level, int id)
  {
    switch (level)
    {
      case 1: level1AreaId = id; break;
      case 2: level2AreaId = id; break;
      case 3: level3AreaId = id; break;
      case 4: level4AreaId = id; break;
      case 5: level5AreaId = id; break;
      case 6: level6AreaId = id; break;
      case 7: level7AreaId = id; break;
      default: break;
    }
  }
}
