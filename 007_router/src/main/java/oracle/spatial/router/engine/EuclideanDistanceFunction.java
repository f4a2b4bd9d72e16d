/*
 * Straight-line distance between two points by the Pythagorean formula, in the coordinates' own
 * unit; for example, (0,0) to (3,4) gives 5.
 */
package oracle.spatial.router.engine;

/**
* Computes Euclidean distances.
*/
public class EuclideanDistanceFunction implements oracle.spatial.router.engine.DistanceFunction {
    /** Creates a new instance of EuclideanDistanceFunction */
    public EuclideanDistanceFunction() {
    }
    
    public double distance(double x1, double y1, 
            double x2, double y2) {
        double deltaX = (x2 - x1);
        double deltaY = (y2 - y1);
        return java.lang.Math.sqrt(deltaX*deltaX + deltaY*deltaY);
    } 
}
