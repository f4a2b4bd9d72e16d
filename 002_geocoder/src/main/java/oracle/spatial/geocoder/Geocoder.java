package oracle.spatial.geocoder;

import java.util.ArrayList;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.geocoder.common.GeocoderAddress;

/**
 * A geocoder: in this process, over HTTP or in the database.
 */
public interface Geocoder
{
  /** The matches of one address, best first. */
  ArrayList geocode(GeocoderAddress address) throws LBSException;

  /** The two-letter codes of the countries served. */
  ArrayList getCountryList();
}
