package oracle.spatial.network.editor;

import java.util.HashSet;
import java.util.Set;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.Link;
import oracle.spatial.network.MDPoint;
import oracle.spatial.network.Node;

/**
 * Internal utility class for <code>NetworkEditor</code>
 * <br>internal only
 */

class LinkUtilities {

    // Given a link, we will determine if the link is displayable
    // In some case, the link is not displayable, such as it has NULL geometry
    // or one or both of the nodes it connects to have NULL MDPOINT
    public static boolean linkIsDisplayable(Link link) {
        // A null link is never displayable; every other method here dereferences the link without
        // checking.
        if (link == null) return false;
        // A stored geometry is enough on its own; node points are needed only when the shape must
        // be built from the end nodes.
        return
            (link.getGeometry() != null ||
             (link.getStartNode() != null &&
              link.getStartNode().getMDPoint() != null &&
              link.getEndNode() != null &&
              link.getEndNode().getMDPoint() != null));
    }

    // For a link, compute the bounding box
    public static MBH2D computeLinkMBH(Link link) {
        JGeometry linestring = link.getGeometry();
        // linestring may be null
        if (linestring != null) return mbhOfLinestring(linestring);

        // Reached only without geometry. linkIsSelfLoop reads both end nodes, so they must be
        // non-null here.
        if (linkIsSelfLoop(link))
            return mbhOfLinestring(createSelfLoopLinestring(link));

        // If not a self loop, nodes should be non-NULL for displayable link
        MDPoint startNodeMDPoint = link.getStartNode().getMDPoint();
        MDPoint endNodeMDPoint = link.getEndNode().getMDPoint();

        // Only ordinates 0 and 1 feed the box; any further dimensions are ignored.
        double startX = startNodeMDPoint.getOrd(0);
        double startY = startNodeMDPoint.getOrd(1);
        double endX = endNodeMDPoint.getOrd(0);
        double endY = endNodeMDPoint.getOrd(1);

        return new MBH2D(Math.min(startX, endX),
                         Math.max(startX, endX),
                         Math.min(startY, endY),
                         Math.max(startY, endY));
    }

    // for an array of links, compute the bounding box of all
    // the links of the array
    public static MBH2D computeLinkMBH(Link[] linkArray) {
        MBH2D result = null;
        MBH2D nextLinkMBH = null;
        // An empty array also yields null, because the loop never sets result. Elements must be
        // non-null.
        if (linkArray == null) return null;

        for (int i = 0; i < linkArray.length; i++) {
            nextLinkMBH = computeLinkMBH(linkArray[i]);
            // The first link's box becomes the accumulator the rest are unioned into.
            if (result == null)
                result = nextLinkMBH;
            else
                result.union(nextLinkMBH);
        }
        return result;
    }

    private static MBH2D mbhOfLinestring(JGeometry linestring) {
        double[] linestringOrdinatesArray =
            linestring.getOrdinatesArray();

        int dimensionCount = linestring.getDimensions();
        // Ordinates are interleaved per point; e.g. 3 dimensions and 9 ordinates give 3 points, X
        // at 0, 3, 6 and Y at 1, 4, 7.
        int pointCount = linestringOrdinatesArray.length / dimensionCount;

        double minX, maxX, minY, maxY;
        // Starting at the infinities lets the first point set all four bounds; with no ordinates
        // the box stays inverted (min +inf, max -inf).
        minX = minY = Double.POSITIVE_INFINITY;
        maxX = maxY = Double.NEGATIVE_INFINITY;

        double nextPointX, nextPointY;
        for (int i = 0; i < pointCount; i++) {
            nextPointX = linestringOrdinatesArray[dimensionCount * i];
            nextPointY = linestringOrdinatesArray[dimensionCount * i + 1];

            minX = Math.min(minX, nextPointX);
            minY = Math.min(minY, nextPointY);
            maxX = Math.max(maxX, nextPointX);
            maxY = Math.max(maxY, nextPointY);
        }
        return new MBH2D(minX, maxX, minY, maxY);
    }

    // This determines whether the link intersects the part or all of
    // the rectangle defined by mbh
    public static boolean linkIntersectsOrIsContainedWithinMBH(Link link,
                                                               MBH2D mbh) {

        // The rectangle takes (minX, minY, maxX, maxY), unlike the MBH2D order (minX, maxX, minY,
        // maxY).
        CohenSutherlandRectangle csr = new CohenSutherlandRectangle
            (mbh.getMinX(), mbh.getMinY(), mbh.getMaxX(), mbh.getMaxY());

        JGeometry linestring = link.getGeometry();
        // linestring may be null
        if (linestring != null) return csr.linestringIntersects(linestring);

        if (linkIsSelfLoop(link)) {
            linestring = createSelfLoopLinestring(link);
            return csr.linestringIntersects(linestring);
        }

        // If not a self loop, nodes should be non-NULL for displayable link
        MDPoint startNodeMDPoint =  link.getStartNode().getMDPoint();
        MDPoint endNodeMDPoint = link.getEndNode().getMDPoint();

        double startX = startNodeMDPoint.getOrd(0);
        double startY = startNodeMDPoint.getOrd(1);
        double endX = endNodeMDPoint.getOrd(0);
        double endY = endNodeMDPoint.getOrd(1);

        return csr.lineSegmentIntersects(startX, startY, endX, endY);
    }

    // For a self loop
    // The loop is drawn as a circle that touches its start node
    // at the 6 o'clock position; its size is derived from the
    // bounding box of the node's reference link
    public static JGeometry createSelfLoopLinestring(Link link) {

        int intArray[] = new int[3];
        Link referenceLink = NodeUtilities.findReferenceLinkForNode(link.getStartNode());
        double startNodeX = link.getStartNode().getMDPoint().getOrd(0);
        double startNodeY = link.getStartNode().getMDPoint().getOrd(1);

        // if there are no other non-self loop links for the node,
        // then referenceLink is null
        double selfLoopWidth;
        if (referenceLink == null)
            selfLoopWidth = 2.0; // default loop size
        else {
            MBH2D referenceLinkMBH = computeLinkMBH(referenceLink);
            // The circumference, PI times the width, equals a quarter of (height + width); e.g. a
            // 10 by 10 reference box gives width 20/(4*PI) ≈ 1.59 and radius ≈ 0.80.
            selfLoopWidth =
                (referenceLinkMBH.getHeight() + referenceLinkMBH.getWidth()) / (4 * Math.PI);
        }

        int numOfLines = 16;
        double radius = selfLoopWidth / 2.0;
        double centerX = startNodeX;
        // Raising the center by one radius puts the bottom of the circle, at angle 3*PI/2, exactly
        // on the node.
        double centerY = startNodeY + radius;
        double startAngle = 4.71238898038469; // 3*PI/2, the 6 o'clock position

        int dimensionCount = link.getStartNode().getNoOfDims();
        // 17 points for 16 segments; the last angle is the first plus 2*PI, closing the ring at
        // the node. Ordinates past the second stay 0.0.
        double[] linkCoor = new double[dimensionCount * (numOfLines + 1)];
        for (int i = 0; i <= numOfLines; i++) {
            double angle = startAngle + i * (2 * Math.PI) / numOfLines;
            linkCoor[dimensionCount * i] = centerX + radius * Math.cos(angle);
            linkCoor[dimensionCount * i + 1] = centerY + radius * Math.sin(angle);
        }
        return JGeometry.createLinearLineString(linkCoor,
                                                dimensionCount,
                                                link.getStartNode().getSrid());
    }

    // Check whether the link is a self loop or not
    public static boolean linkIsSelfLoop(Link link) {
        // Compares node IDs, not object identity; both nodes must be non-null.
        return (link.getStartNode().getID() == link.getEndNode().getID());
    }

    public static boolean linkIsValidReferenceLink(Link link) {
        // A self loop without geometry takes its size from a reference link, so it cannot serve as
        // one.
        return linkIsDisplayable(link) &&
            (link.getGeometry() != null ||
             (!linkIsSelfLoop(link)));
    }

    // True if no co-link or multi-link of the link has a smaller ID.
    public static boolean linkHasIDSmallerThanAllCoLinks (Link link) {
        Link[] coLinks = link.getCoLinks();
        Link[] multiLinks = getMultiLinks(link);

        // Empty arrays also return true through the loops. The comparison is strict, so an equal
        // ID does not disqualify.
        if (coLinks == null && multiLinks == null) return true;

        if (coLinks != null) {
            for (int i=0; i < coLinks.length; i++) {
                if (link.getID() > coLinks[i].getID())
                    return false;
            }
        }
        if (multiLinks != null) {
            for (int i = 0; i < multiLinks.length; i++) {
                if (link.getID() > multiLinks[i].getID())
                    return false;
            }
        }
        return true;
    }

    public static boolean twoLinksAreCoLinks(Link link1, Link link2){
        Link[] coLinks = link1.getCoLinks();
        // Only link1's co-link list is searched, so swapping the arguments can change the result.
        if (coLinks == null) return false;

        for (int i = 0; i < coLinks.length; i++)
            if (link2.getID() == coLinks[i].getID())
                return true;

        return false;
    }
    // Find multi-links of the link
    // by using its tail and head node.
    public static Link[] getMultiLinks(Link link) {
        if (link == null) return null;

        Node startNode = link.getStartNode();
        Node endNode = link.getEndNode();

        Set multiLinkSet = new HashSet();
        Link[] outLinks = startNode.getOutLinks();
        // Null only when the start node has no out-link array; no matches give an empty array
        // instead.
        if (outLinks == null) return null;

        for (int i = 0; i < outLinks.length; i++) {
            // Exclude this link itself from the multi-link set
            if (outLinks[i].getID() != link.getID() &&
                outLinks[i].getEndNode().getID() == endNode.getID())
            {
                multiLinkSet.add(outLinks[i]);
            }
        }
        // HashSet iteration order is unspecified, so the array order can differ between calls.
        return (Link[]) multiLinkSet.toArray(new Link[0]);
    }
}
