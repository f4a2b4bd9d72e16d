package oracle.spatial.router.engine;

/**
* Computes geodetic distances, assuming an Earth radius of 6371.2 km.
*/
public class GeodeticDistanceFunction implements oracle.spatial.router.engine.DistanceFunction {
  private static final double DEGREE_TO_RADIANS = Math.PI / 180.0;
  private static final double RADIUS = 6371200.0;
  /** Creates a new instances of GeodeticDistanceFunction */
  public GeodeticDistanceFunction() {
  }
  
  /**
   * X is longitude and Y latitude in degrees; the spherical law of cosines gives meters, one
   * degree along the equator being about 111,198 m.
   */
  public double distance(double startX, double startY, double endX, double endY) {
    double startYRad = startY * DEGREE_TO_RADIANS;
    double endYRad = endY * DEGREE_TO_RADIANS;
    double cosTheta = (Math.sin(startYRad) * Math.sin(endYRad) + 
                       Math.cos(startYRad) * Math.cos(endYRad) * 
                       Math.cos(endX * DEGREE_TO_RADIANS - startX * DEGREE_TO_RADIANS));
    // Pin-domain because floating-point arithmetic error margins may
    // generate values just over 1.0 or under -1.0, in which case
    // Math.acos() returns NaN.
    if (cosTheta > 1.0) {
      cosTheta = 1.0;
    } else if (cosTheta < -1.0) {
      cosTheta = -1.0;
    }
    
    // acos of the clamped value lies between 0 and pi, so results range from 0 to about 20,016 km.
    return Math.acos(cosTheta) * RADIUS; 
  } 
}
