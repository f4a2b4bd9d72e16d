package oracle.spatial.geocoder.parser;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.server.GeocoderException;

/**
 * Splits an address into its parts, in place.
 */
public interface AddressParser
{
  void parse(GeocoderAddress address) throws GeocoderException;
}
