package oracle.spatial.network.editor;

import oracle.spatial.network.Link;
import oracle.spatial.network.MDPoint;
import oracle.spatial.network.Node;

/**
 * Internal utility class for <code>NetworkEditor</code>: the node counterparts of LinkUtilities.
 */
class NodeUtilities {

    // A node is displayable when it has a point to draw it at.
    public static boolean nodeIsDisplayable(Node node) {
        return node != null && node.getMDPoint() != null;
    }

    // The degenerate box at the node's point.
    public static MBH2D computeNodeMBH(Node node) {
        MDPoint point = node.getMDPoint();
        double x = point.getOrd(0);
        double y = point.getOrd(1);
        return new MBH2D(x, x, y, y);
    }

    // An incident link whose box can size the view of the node (and its self loops): the first
    // one that is a valid reference link, or null when there is none.
    public static Link findReferenceLinkForNode(Node node) {
        Link[] links = node.getIncidentLinks();
        if (links == null) return null;
        for (int i = 0; i < links.length; i++) {
            if (LinkUtilities.linkIsValidReferenceLink(links[i]))
                return links[i];
        }
        return null;
    }
}
