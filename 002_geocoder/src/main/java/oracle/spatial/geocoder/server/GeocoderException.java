package oracle.spatial.geocoder.server;

import oracle.spatial.elocation.common.LBSException;

/**
 * An error of the geocoder; callers fill description, subComponent and severityLevel.
 */
public class GeocoderException extends LBSException
{
  public GeocoderException()
  {
    componentId = GEOCODER;
  }

  public String getMessage()
  {
    return description;
  }
}
