package oracle.spatial.network.editor;

import java.util.ArrayList;
import java.util.HashSet;

import oracle.spatial.network.Link;
import oracle.spatial.network.Network;
import oracle.spatial.network.Node;
import oracle.spatial.util.RTree;

/**
 * An R-tree based index holding the network features (nodes and links).
 */
class DisplayableFeatureSet {
    /**
     * The R-tree index.
     */
    private RTree rtree = null;

    private int feature_count_at_last_packtree = 0;
    private int num_adds_since_last_packtree = 0;
    private int num_deletes_since_last_packtree = 0;

    /**
     * Creates a new instance of DisplayableFeatureSet using all displayable nodes and links in the given network.
     * @param network The network whose nodes and links will be indexed.
     */
    public DisplayableFeatureSet(Network network) {
        // Node and link bounding boxes need geometry, so only spatial networks can be indexed.
        if(!network.isSpatial())
            throw new IllegalArgumentException("Network must be spatial!");

        Node[] nodes = network.getNodeArray();
        Link[] links = network.getLinkArray();
        int capacity = (nodes == null ? 0 : nodes.length) +
                       (links == null ? 0 : links.length);
        // The two lists stay parallel: entry i of mbhs is the bounding box of entry i of
        // featureObjects. Features that are not displayable are left out of both lists.
        ArrayList mbhs = new ArrayList(capacity);
        ArrayList featureObjects = new ArrayList(capacity);
        rtree = new RTree(2, 8, 1);

        if (nodes != null) {
            for (int i=0; i<nodes.length; i++) {
                Node node = nodes[i];
                if (NodeUtilities.nodeIsDisplayable(node)) {
                    MBH2D mbh = NodeUtilities.computeNodeMBH(node);
                    mbhs.add(mbh.getArrayForm());
                    featureObjects.add(node);
                }
            }
        }
        if (links != null) {
            for (int i=0; i<links.length; i++) {
                Link link = links[i];
                if (LinkUtilities.linkIsDisplayable(link)) {
                    MBH2D mbh = LinkUtilities.computeLinkMBH(link);
                    mbhs.add(mbh.getArrayForm());
                    featureObjects.add(link);
                }
            }
        }
        System.currentTimeMillis();
		try {
			// The tree is bulk-loaded in one call. Any failure is rethrown unchecked, keeping only
			// the message.
			rtree.packTree((double[][][])mbhs.toArray(new double[0][][]),
					featureObjects.toArray());
			feature_count_at_last_packtree = rtree.getEntryCount();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
        System.currentTimeMillis();
    }

    /**
     * Gets the index's size.
     * @return The index's size.
     */
    public int size() {
        return rtree.getEntryCount();
    }

    /**
     * Determines if the index is empty.
     * @return True if the index is empty, false otherwise.
     */
    public boolean isEmpty() {
        // A null tree counts as empty, and so does a tree with no entries.
        return (rtree == null || size() == 0);
    }

    /**
     * Gets the features which intersect or are inside the given viewport.
     * @param viewport The screen area which will be searched.
     * @return An ArrayList containing node and link features inside the given viewport.
     */
    public ArrayList getFeaturesInViewport(Viewport viewport) {
        return getMatchesFromRTree(viewport.toMBH2D());
    }


    /**
     * Gets all the features which could be selected when the user clicks on the specified pick rect, in world coordinates.
     * @param pickRect The area in world coordinates. Normally will be a very small rectangle.
     * @return An ArrayList containing the features which could have been selected when the user clicks on the specified pick rect.
     */
    public ArrayList getFeaturesInWorldCoordPickRect(MBH2D pickRect) {
        ArrayList features = getMatchesFromRTree(pickRect);
        if (features == null)
            return null;

        // HashSet eliminates double matches
        HashSet eliminate_double_matches = new HashSet(features);

        // Bounding-box matches for links are coarse, so links are checked again against the pick
        // rectangle. Nodes pass through unchanged.
        features = removeSpuriousLinkMatches(new ArrayList(eliminate_double_matches), pickRect);
        return features;
    }

    /**
     * Deletes the specified node and its incident links.
     * @param node The node to delete.
     */
    public void deleteNode(Node node) {
        if (NodeUtilities.nodeIsDisplayable(node)) {
            MBH2D mbh = NodeUtilities.computeNodeMBH(node);
            rtree.removeEntry(mbh.getArrayForm(), node);
			num_deletes_since_last_packtree++;
			if(timeToRepackRTree()) repackRTree();
        }

        // Incident links are removed even when the node itself was not displayable and so was not
        // indexed.
        // Null for a node without links.
        Link[] emanatingLinks = node.getIncidentLinks();
        for (int i=0; emanatingLinks != null && i<emanatingLinks.length; i++) {
            Link link = emanatingLinks[i];
            deleteLink(link);
        }
    }

    /**
     * Deletes the given link.
     * @param link The link to delete.
     */
	public void deleteLink(Link link) {
		if (LinkUtilities.linkIsDisplayable(link)) {
			MBH2D mbh = LinkUtilities.computeLinkMBH(link);
			rtree.removeEntry(mbh.getArrayForm(), link);
			num_deletes_since_last_packtree++;
			if(timeToRepackRTree()) repackRTree();
		}
	}


    /**
     * Adds the given node to the index.
     * @param node The node to add.
     */
	public void addNode(Node node) {
		if (NodeUtilities.nodeIsDisplayable(node)) {
			MBH2D mbh = NodeUtilities.computeNodeMBH(node);
			rtree.addEntry(mbh.getArrayForm(), node);
			num_adds_since_last_packtree++;
			if(timeToRepackRTree()) repackRTree();
		}
	}
    public void addLink(Link link) {
		if (LinkUtilities.linkIsDisplayable(link)) {
			MBH2D mbh = LinkUtilities.computeLinkMBH(link);
			rtree.addEntry(mbh.getArrayForm(), link);
			num_adds_since_last_packtree++;
			if(timeToRepackRTree()) repackRTree();
		}
	}

	private boolean timeToRepackRTree() {
		// With a zero baseline, the check passes once net additions exceed 150. Otherwise it
		// passes when total changes exceed 30% of the baseline; for example, 301 changes against
		// 1000 features.
		if(feature_count_at_last_packtree == 0) {
			return (num_adds_since_last_packtree - num_deletes_since_last_packtree > 150);
		} else {
			double perc_change = (num_adds_since_last_packtree+num_deletes_since_last_packtree)/
					(double)feature_count_at_last_packtree;
			return (perc_change > .3d);
		}
	}

	private void repackRTree() {
		// All counters reset, including the baseline, so later checks use the net-additions rule.
		feature_count_at_last_packtree = 0;
		num_adds_since_last_packtree = 0;
		num_deletes_since_last_packtree = 0;
	}

    /**
     * Gets the features that are inside the given MBH, or intersect the given MBH.
     * @param searchWindow The MBH used while searching the tree.
     * @return An ArrayList containing the matching objects. The ArrayList will be empty if no matches are found, or null, if the tree is empty.
     */
    private ArrayList getMatchesFromRTree(MBH2D searchWindow) {
        ArrayList matches = null;

        if (rtree != null && rtree.getEntryCount() != 0) {
            double lookupArea = searchWindow.getArea();
            double networkArea =
                new MBH2D(rtree.getMBH()).getArea();
            double lookupAreaRatio;
            // The ratio is clamped to 1 and set to 0 for a zero-area network. Example: a window of
            // 25 over a network area of 100 with 400 entries gives ceil(0.25 * 400 * 1.05) = 105
            // slots.
            if (lookupArea > networkArea)
                lookupAreaRatio = 1.0;
            else if (networkArea == 0.0)
                lookupAreaRatio = 0.0;
            else
                lookupAreaRatio = lookupArea/networkArea;

            int bufferLength =
                (int)Math.ceil(lookupAreaRatio * rtree.getEntryCount() * 1.05);  // 5% extra buffer space

            // Define return list with at least 10 elements
            matches = new ArrayList(Math.max(bufferLength, 10));
            System.currentTimeMillis();
			rtree.search(searchWindow.getArrayForm(), matches);
            System.currentTimeMillis();
        }

        return matches;
    }

    /**
     * Removes spurious link matches for the given collection of matches and the given user provided pick rect (in user coordinates).
     * The removed link matches are those links that do not intersect the pick rect.
     * @param results ArrayList contains matches
     * @param pickRect The user provided pick rectangle in user coordinates.
     */
    private ArrayList removeSpuriousLinkMatches
        (ArrayList results, MBH2D pickRect) {

        // A null here comes from an empty or missing tree and is passed on to the caller
        // unchanged.
        if (results == null)
            return null;

        ArrayList cleanResults = new ArrayList(results.size());

        Object next;
        Link nextL;

        for (int i=0, sz=results.size(); i<sz; i++) {
            next = results.get(i);
            if (next instanceof Link) {
                nextL = (Link)next;
                if (LinkUtilities.linkIntersectsOrIsContainedWithinMBH(nextL,pickRect)) {
                    cleanResults.add(nextL);
				}
            } else {
				cleanResults.add(next);
			}
        }

		return cleanResults;
    }
}
