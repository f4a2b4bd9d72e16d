/*
 * Static helpers for paths. One reports whether a path has nodes and whether every node and link
 * passes the NodeUtilities and LinkUtilities displayability tests. The other two build an MBH2D by
 * uniting node and link MBHs for one path or for an array of paths.
 */
package oracle.spatial.network.editor;

import oracle.spatial.network.Link;
import oracle.spatial.network.Node;
import oracle.spatial.network.Path;

class PathUtilities {
    /**
     * Returns false for a null path, a null or empty node array, or the first node or link that
     * fails its test.
     */
    public static boolean pathIsDisplayable(Path p) {
        if(p == null)
            return false;

        Node[] nodes = p.getNodeArray();
        if(nodes == null || nodes.length == 0)
            return false;

        for(int i=0;i<nodes.length;i++) {
            if(!NodeUtilities.nodeIsDisplayable(nodes[i]))
                return false;
        }

        Link[] links = p.getLinkArray();
        for(int i=0;i<links.length;i++) {
            if(!LinkUtilities.linkIsDisplayable(links[i]))
                return false;
        }
        return true;
    }

    /**
     * Expects a non-empty node array, as pathIsDisplayable checks. The first node's MBH is used as
     * the running result.
     */
    public static MBH2D computePathMBH(Path p) {
        Node[] nodes = p.getNodeArray();
        Link[] links = p.getLinkArray();

        // Start with the MBH of the first node
        MBH2D pathMBH = NodeUtilities.computeNodeMBH(nodes[0]);

        for(int i=1;i<nodes.length;i++)
            pathMBH.union(NodeUtilities.computeNodeMBH(nodes[i]));

        for(int i=0;i<links.length;i++)
            pathMBH.union(LinkUtilities.computeLinkMBH(links[i]));

        return pathMBH;
    }

    /**
     * Returns null for a null or empty array. Otherwise the first path's MBH is the accumulator
     * and is widened in place by each later path's MBH.
     */
    public static MBH2D computePathMBH(Path[] paths) {
        MBH2D mbh = null;

        if(paths == null)
            return null;

        for(int i=0;i<paths.length;i++) {
            MBH2D pathMBH = computePathMBH(paths[i]);
            if(mbh == null)
                mbh = pathMBH;
            else
                mbh.union(pathMBH);
        }

        return mbh;
    }
}
