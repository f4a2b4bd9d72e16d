package oracle.spatial.network.editor;

import oracle.spatial.geometry.JGeometry;

/**
 * Uses Cohen-Sutherland clipping to test whether a line segment or linestring
 * intersects a given rectangle.
 */
public class CohenSutherlandRectangle {

    /**
     * Outcode bits of a point relative to the rectangle:
     * 0x8 = left of xMin, 0x4 = right of xMax, 0x2 = below yMin, 0x1 = above yMax.
     * A logical OR of the two end point codes equal to 0 means the segment lies
     * completely inside the rectangle; a non-zero logical AND means both end
     * points lie on the same outer side, so the segment misses the rectangle.
     */
    private double xMin;
    private double yMin;
    private double xMax;
    private double yMax;

    /**
     * Bounds are stored as given, without checks or reordering.
     */
    public CohenSutherlandRectangle(double xMin, double yMin, double xMax, double yMax) {
        this.xMin=xMin;
        this.yMin=yMin;
        this.xMax=xMax;
        this.yMax=yMax;
    }

    private int outcode(double x, double y) {
        int code=0;
        if(x<xMin) {
            code|=0x8;
        }
        else if(x>xMax) {
            code|=0x4;
        }
        if(y<yMin) {
            code|=0x2;
        }
        else if(y>yMax) {
            code|=0x1;
        }
        return code;
    }

    /**
     * Returns true when any part of the segment lies inside or on the rectangle. A point exactly
     * on an edge gets no outcode bit. Each pass moves one outside end point onto a rectangle edge
     * and clears that edge's bit, until the segment is accepted or rejected.
     */
    public boolean lineSegmentIntersects(double x0, double y0, double x1, double y1) {
        boolean accept=false;
        int outcode0=outcode(x0, y0);
        int outcode1=outcode(x1, y1);

        while(true) {
            // first check for trivial accept
            if((outcode0|outcode1)==0) {
                accept=true;
                break;
            }
            // then check for trivial reject
            if((outcode0&outcode1)!=0) {
                break;
            }
            // some segment "fragment" needs to be cropped off!
            double x=0.0;
            double y=0.0;
            int outcodeOut=(outcode0!=0) ? outcode0 : outcode1;

            if((outcodeOut&0x1) != 0) {      // line clips top edge
                // No division by zero happens here: if both end points were above yMax the segment
                // would already be rejected, so y1 differs from y0. The same holds for x1 and x0
                // in the right and left cases. For example, (0,0)-(10,10) with yMax 4 gives x=4.
                x=x0+(x1-x0)*(yMax-y0)/(y1-y0);
                y=yMax;
            }
            else if((outcodeOut&0x2)!= 0) { // line clips bottom edge
                x=x0+(x1-x0)*(yMin-y0)/(y1-y0);
                y=yMin;
            }
            else if((outcodeOut&0x4)!=0) {   // line clips right edge
                x=xMax;
                y=y0+(y1-y0)*(xMax-x0)/(x1-x0);
            }
            else {                          // line clips left edge
                x=xMin;
                y=y0+(y1-y0)*(xMin-x0)/(x1-x0);
            }

            // now we move the cropped out outside point
            // to the location within the bounding box;
            // then check to see whether the remaining fragment
            // completely intersects the rectangle
            if(outcodeOut==outcode0) {
                x0=x;
                y0=y;
                outcode0=outcode(x0, y0);  // transform
            }
            else {
                x1=x;
                y1=y;
                outcode1=outcode(x1, y1);  // transform
            }
        } // forever
        return accept;
    }

    public boolean linestringIntersects(JGeometry linestring) {
        double [] ordinatesArray=linestring.getOrdinatesArray();
        int dimensions=linestring.getDimensions();
        // Only the first two ordinates of each point are used. Three 2D points give 6/2-1=2
        // segments. A single point gives no segments, so the method returns false.
        int segmentCount=(ordinatesArray.length/dimensions)-1;

        for(int i=0; i<segmentCount; ++i) {
            if(lineSegmentIntersects(ordinatesArray[dimensions*i], ordinatesArray[dimensions*i+1],
                                     ordinatesArray[dimensions*(i+1)], ordinatesArray[dimensions*(i+1)+1])) {
                return true;
            }
        }
        return false;
    }
}
