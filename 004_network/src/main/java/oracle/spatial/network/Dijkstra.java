/*
 * Computes shortest paths over a Network with Dijkstra's algorithm, either outward along each
 * node's next links or backward along its previous links toward a target node. Each search fills
 * four tables keyed by node (parent node, link used to reach it, accumulated cost, accumulated
 * duration) and returns them in one Hashtable under the keys NODE, LINK, COST and DURATION. The
 * path-returning methods run a search and rebuild Path objects by walking those parent tables back
 * to the start node. They then order the paths through the package's PriorityQueue and number them
 * after the network's highest path ID. Optional NetworkConstraint objects can reject each link
 * before it is relaxed.
 */
package oracle.spatial.network;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * This class implements Dijkstra's algorithm for finding shortest paths.
 * 
 */
class Dijkstra {
    /**
     * Infinite
     */
    private final static double INFINITY = Double.POSITIVE_INFINITY;

    /**
     * Find one or more shortest paths from a given node using Dijkstra's
     * algorithm
     * 
     * @param network
     *            The network
     * @param startNodeID
     *            Node IF of the startnode
     * @param constraint
     *            A constraint object
     * @return Array of paths that are shortest paths
     * @exception NetworkDataException
     *                If one of the constraints fail
     */
    protected static Path[] shortestPaths(Network network, int startNodeID,
                                          NetworkConstraint constraint)
            throws NetworkDataException {
        // Wraps a single constraint in a one-element array so the array overload can treat both
        // forms alike; a null constraint yields a null array, which the search reads as having no
        // constraints at all.
        NetworkConstraint[] cs = null;

        if (constraint != null) {
            cs = new NetworkConstraint[1];
            cs[0] = constraint;
        }

        return Dijkstra.shortestPaths(network, startNodeID, cs);
    }

    protected static Path[] shortestPaths(Network network, int startNodeID,
                                          NetworkConstraint[] constraints)
            throws NetworkDataException {
        // Runs the outward search through the three-argument overload, which passes
        // Integer.MAX_VALUE as pathsLimit, so no path-count cap applies and every node reachable
        // under the constraints can get a parent entry.
        Hashtable parentTable = findParentTable(network, startNodeID,
                                                constraints);

        if (parentTable == null) {
            return null;
        }

        // The node parent table holds entries only for nodes that were relaxed at least once. A
        // missing or inactive start node yields an empty result table, so this lookup gives null
        // and the method returns null rather than an empty array.
        Hashtable pNodeTable = (Hashtable) parentTable.get("NODE");

        if (pNodeTable == null) {
            return null;
        }

        Node startNode = network.getNode(startNodeID);

        //Get a sorted set of all the paths.
        PriorityQueue queue = new PriorityQueue();
        Enumeration keys = null;

        // Each key is a reached node. tracePath rebuilds its path by following parents back to the
        // start node and yields null for the start node itself or for a broken chain, which is why
        // the null check follows.
        keys = pNodeTable.keys();

        while (keys.hasMoreElements()) {
            Node aNode = (Node) keys.nextElement();
            Path newPath = Dijkstra.tracePath(parentTable, startNode, aNode);

            if (newPath != null) {
                queue.insert(newPath);
            }
        }

        // An empty queue means no node other than the start was reached, and that is reported as
        // null.
        if (queue.size() == 0) {
            return null;
        }

        // toVector hands back the queued paths in the queue's order, which the comment above
        // describes as sorted by the Path ordering.
        Vector pathVec = queue.toVector();
        queue = null;
        keys = null;
        Path[] paths = (Path[]) null;

        if (pathVec.size() > 0) {
            paths = (Path[]) pathVec.toArray(new Path[0]);
            pathVec = null;

            // New paths are numbered after the network's highest path ID. With getMaxPathID() at
            // 10 and three paths, they get 11, 12 and 13. A failure in setID is printed and the
            // loop goes on, so that path keeps whatever ID it already had.
            int max = network.getMaxPathID();

            for (int i = 0; i < paths.length; i++) {
                try {
                    paths[i].setID(max + 1 + i);
                } catch (Exception conf) {
                    conf.printStackTrace();
                }
            }
        }

        startNode = null;
        return paths;
    }

    /**
     * Find the set of shortest paths that reach a given node, using Dijkstra's
     * algorithm on the incoming links
     * 
     * @param network
     *            The network
     * @param startNodeID
     *            Node IF of the startnode
     * @param constraints
     *            An array of constraint objects
     * @return Array of paths ending at the given node
     * @exception NetworkDataException
     *                If one of the constraints fail
     */
    protected static Path[] shortestReachingPaths(Network network,
                                                  int startNodeID,
                                                  NetworkConstraint[] constraints)
            throws NetworkDataException {
        // Searches backward along previous links, so the tables describe paths that end at
        // startNodeID, and each parent entry points one step closer to that target node.
        Hashtable parentTable = findReachingParentTable(network, startNodeID,
                                                        constraints,
                                                        Integer.MAX_VALUE);

        if (parentTable == null) {
            return null;
        }

        // As in shortestPaths, a missing or inactive target node leaves the result table empty, so
        // this lookup returns null and so does the method.
        Hashtable pNodeTable = (Hashtable) parentTable.get("NODE");

        if (pNodeTable == null) {
            return null;
        }

        Node startNode = network.getNode(startNodeID);

        //Get a sorted set of all the paths.
        PriorityQueue queue = new PriorityQueue();
        Enumeration keys = null;

        keys = pNodeTable.keys();

        while (keys.hasMoreElements()) {
            Node aNode = (Node) keys.nextElement();
            // traceReachingPath walks from the reached node toward the target and appends links,
            // so each resulting path starts at aNode and ends at the node identified by
            // startNodeID.
            Path newPath = Dijkstra.traceReachingPath(parentTable, startNode,
                                                      aNode);

            if (newPath != null) {
                queue.insert(newPath);
            }
        }

        if (queue.size() == 0) {
            return null;
        }

        Vector pathVec = queue.toVector();
        queue = null;
        keys = null;
        Path[] paths = (Path[]) null;

        if (pathVec.size() > 0) {
            paths = (Path[]) pathVec.toArray(new Path[0]);
            pathVec = null;

            // Numbered as in shortestPaths: consecutive IDs starting one above getMaxPathID(),
            // with a failing setID printed and skipped.
            int max = network.getMaxPathID();

            for (int i = 0; i < paths.length; i++) {
                try {
                    paths[i].setID(max + 1 + i);
                } catch (Exception conf) {
                    conf.printStackTrace();
                }
            }
        }

        startNode = null;
        return paths;
    }

    /**
     * Find the set of shortest paths from a given node using Dijkstra's
     * algorithm
     * 
     * @param network
     *            The network
     * @param startNodeID
     *            Node IF of the startnode
     * @param constraint
     *            A constraint
     * @return An hashtable with four components, the NodeParent table, the
     *         LinkParent table, the path Cost table and the path Duration table
     * @exception NetworkDataException
     *                If one of the pathconstraints fail
     */
    static Hashtable findParentTable(Network network, int startNodeID,
                                     NetworkConstraint constraint)
            throws NetworkDataException {
        // A null constraint becomes a null array, which the array overloads treat as no
        // constraints.
        NetworkConstraint[] cs = null;

        if (constraint != null) {
            cs = new NetworkConstraint[1];
            cs[0] = constraint;
        }

        return findParentTable(network, startNodeID, cs);
    }

    static Hashtable findParentTable(Network network, int startNodeID,
                                     int endNodeID,
                                     NetworkConstraint constraint)
            throws NetworkDataException {
        // Same wrapping as above, but routes to the search that can stop early once the best cost
        // to endNodeID is settled.
        NetworkConstraint[] cs = null;

        if (constraint != null) {
            cs = new NetworkConstraint[1];
            cs[0] = constraint;
        }

        return findParentTable(network, startNodeID, endNodeID, cs);
    }

    static Hashtable findParentTable(Network network, int startNodeID,
                                     NetworkConstraint[] constraints)
            throws NetworkDataException {
        // Integer.MAX_VALUE disables the path-count cap in the delegated overload, so the search
        // runs until its queue is empty.
        return findParentTable(network, startNodeID, constraints,
                               java.lang.Integer.MAX_VALUE);
    }

    static Hashtable findParentTable(Network network, int startNodeID,
                                     int endNodeID,
                                     NetworkConstraint[] constraints)
            throws NetworkDataException {
        // All five tables are sized to the node count. The outer table stays empty, without its
        // four entries, whenever either end node is missing or inactive.
        Hashtable parentTable = new Hashtable(network.getNoOfNodes());
        Hashtable nodeParentTable = new Hashtable(network.getNoOfNodes());
        Hashtable linkParentTable = new Hashtable(network.getNoOfNodes());
        Hashtable pathCostTable = new Hashtable(network.getNoOfNodes());
        Hashtable pathDurationTable = new Hashtable(network.getNoOfNodes());
        Iterator nodes = null;
        PriorityQueue queue = new PriorityQueue();

        /*
         * For each node, cost is infinity except for the start node that is
         * defined as 0.
         */
        Node startNode = network.getNode(startNodeID);

        // An unknown or inactive start gives an empty table, which the callers take as meaning
        // that no path exists.
        if ((startNode == null) || (startNode.getState() == false)) {
            return parentTable;
        }

        // The end node is validated as well, because the loop below uses the best known cost to
        // this node to stop the search early.
        Node endNode = network.getNode(endNodeID);

        if ((endNode == null) || (endNode.getState() == false)) {
            return parentTable;
        }

        boolean hasNodeCost = network.hasNodeCost();
        nodes = network.getNodes();

        // Seeds every node's cost. Infinity marks nodes not yet reached, so the first finite path
        // found to such a node always counts as an improvement.
        while (nodes.hasNext()) {
            Node node = (Node) nodes.next();

            if (startNode == node) {
                setPathCost(node, pathCostTable, 0);
            } else {
                setPathCost(node, pathCostTable, Dijkstra.INFINITY);
            }
        }

        // The start node's 0 is then replaced by its own node cost, so every path cost includes
        // the start node's cost. Its duration is seeded the same way, while other nodes get a
        // duration only when they are relaxed.
        setPathCost(startNode, pathCostTable, startNode.getCost());
        setPathDuration(startNode, pathDurationTable, startNode.getDuration());
        // The queue holds CostNode entries. A node is inserted again each time its cost improves,
        // and older entries for the same node are not removed, so one node may be dequeued more
        // than once.
        queue.insert(new CostNode(startNode, startNode.getCost()));

        Node vNode = null;
        Node wNode = null;
        Link link = null;
        Vector input = null;
        double linkCost = 0.0D;
        double pathDuration = 0.0D;
        int pathLength = 0;
        AnalysisInfoImpl info = null;
        Iterator it = null;
        double tempPathCost = 0;
        boolean isRemoved = false;
        // t_cost is the cheapest cost seen so far for a link into endNode. It stays at
        // Double.MAX_VALUE until some link reaches that node, so until then nothing is cut off.
        double t_cost = java.lang.Double.MAX_VALUE;
        boolean directed = network.isDirected();
        CostNode complexNode = null;

        // Takes the cheapest queued entry, then relaxes each active link of that node, repeating
        // until the queue is empty or the early stop below fires.
        while (queue.isEmpty() == false) {
            //get a node from the set
            complexNode = (CostNode) queue.deleteMin();
            vNode = complexNode.getNode(); //minimum node

            //stop once the cheapest queued node costs more than the best path to the end node
            if (getPathCost(vNode, pathCostTable) > t_cost) {
                // The cost tested is the node's current table value, not the CostNode's stored
                // value. Entries leave the queue cheapest first, so with non-negative costs, once
                // the dequeued node is already dearer than the best known cost to endNode, no
                // later node can improve that path and the search ends. Example: with t_cost 7 and
                // a node at cost 8 dequeued, the loop breaks.
                break;
            }

            it = null;

            // The cast requires every expanded node to be a NodeImpl. A null link vector means
            // there is nothing to expand from this node, so the loop moves to the next queue
            // entry.
            Vector outLinks = ((NodeImpl) vNode).getNextLinkVector();

            if (outLinks == null) { //no more outgoing nodes
                continue;
            }

            it = outLinks.iterator();

            while (it.hasNext()) { //for all outgoing links
                link = (Link) it.next();

                // A link in the vector may have vNode at either end, so the neighbour is whichever
                // end is not vNode; the same code then serves links listed under both of their
                // nodes.
                if (vNode == link.getStartNode()) { //outgoing link
                    wNode = link.getEndNode();
                } else { //incoming link
                    wNode = link.getStartNode();
                }

                // Inactive links and inactive neighbours are never relaxed, so every path found
                // avoids them.
                if ((link.getState() == false) ||
                            (wNode.getState() == false)) {
                    continue;
                }

                //apply all constraints
                if (constraints != null) {
                    // The link used to reach vNode is passed to the constraints as the previous
                    // link. It is null at the start node, because the start has no parent entry.
                    Node nextAllowedNode = null;
                    boolean isSatisfied = true;
                    nextAllowedNode =
                            (Node) nodeParentTable.get(vNode);

                    Link nextAllowedLink = null;

                    if (constraints != null) {
                        if (nextAllowedNode == null) {
                            nextAllowedLink = null;
                        } else {
                            nextAllowedLink =
                                    (Link) linkParentTable.get(vNode);
                        }
                    }

                    // Entries of constraints are used here without a null check, so each must be
                    // non-null. The single-constraint wrapper only builds an array when the
                    // constraint exists.
                    for (int i = 0; i < constraints.length; i++) {
                        NetworkConstraint tempConstraint = constraints[i];
                        // The candidate values describe the path extended by this link. Cost adds
                        // the link's and the next node's cost to vNode's cost, depth adds one
                        // parent step, and duration accumulates the same way. Example: vNode cost
                        // 4, link cost 2 and wNode cost 1 give 7.
                        tempPathCost =
                                getPathCost(vNode, pathCostTable) +
                                link.getCost() +
                                wNode.getCost();
                        pathLength =
                                getDepth(vNode, startNode, nodeParentTable) + 1;
                        pathDuration =
                                getPathDuration(vNode, pathDurationTable) +
                                link.getDuration() +
                                wNode.getDuration();

                        info =
                                new AnalysisInfoImpl(startNode, vNode,
                                                     wNode, nextAllowedLink,
                                                     link,
                                                     pathLength,
                                                     tempPathCost, null, null);
                        info.setCurrentDuration(pathDuration);

                        // Path vectors are built only for constraints that ask for them, since
                        // each build walks the whole parent chain. At the start node
                        // getPathNodeVec returns null, so both vectors are null there.
                        if (tempConstraint.requiresPathLinks() == true) {
                            Vector pathLinks = null;
                            Vector pathNodes = null;
                            pathLinks =
                                    Dijkstra.getPathLinkVec(nodeParentTable,
                                                            vNode, startNode);
                            pathNodes =
                                    Dijkstra.getPathNodeVec(nodeParentTable,
                                                            vNode, startNode);
                            info.setPathLinkVec(pathLinks);
                            info.setPathNodeVec(pathNodes);
                        }

                        // The first unsatisfied constraint rejects the link, and the remaining
                        // constraints are not consulted.
                        isSatisfied = tempConstraint.isSatisfied(info);

                        if (isSatisfied == false) {
                            isRemoved = true;
                            break;
                        }
                    }

                    // isRemoved is reset before skipping the link, so the next link starts out
                    // unrejected.
                    if (isRemoved == true) {
                        isRemoved = false;

                        continue; //ignore this link
                    }
                }

                double pathCost = 0;
                pathDuration = 0;

                // Cost and duration are computed again outside the constraint block because that
                // block runs only when constraints exist.
                pathCost =
                        getPathCost(vNode, pathCostTable) + link.getCost() +
                        wNode.getCost();

                pathDuration =
                        getPathDuration(vNode, pathDurationTable) +
                        link.getDuration() + wNode.getDuration();

                //process the link
                if (wNode == endNode) {
                    // t_cost tracks the cheapest cost seen for any accepted link into endNode,
                    // whether or not it also improves the table entry.
                    if (pathCost < t_cost)
                        t_cost = pathCost;
                }

                // Relaxation: only a strictly cheaper cost updates the tables, so on ties the
                // first parent found is kept. The node is queued again at its new cost, and its
                // parent node and parent link are replaced together, so the NODE and LINK tables
                // always describe the same step.
                if (getPathCost(wNode, pathCostTable) > pathCost) {
                    //update cost table
                    setPathCost(wNode, pathCostTable, pathCost);
                    setPathDuration(wNode, pathDurationTable, pathDuration);

                    //update the queue
                    queue.insert(new CostNode(wNode, pathCost));
                    //update the nodeParentTable
                    nodeParentTable.put(wNode, vNode);
                    //update the linkParentTable
                    linkParentTable.put(wNode, link);
                }
            } //while (it.hasNext()) //outgoing links
        } //while( queue.isEmpty() == false)

        // The four tables are returned under fixed keys that tracePath, traceReachingPath and the
        // neighbour methods read back by name.
        parentTable.put("NODE", nodeParentTable);
        parentTable.put("LINK", linkParentTable);
        parentTable.put("COST", pathCostTable);
        parentTable.put("DURATION", pathDurationTable);

        return parentTable;
    }

    static Hashtable findParentTable(Network network, int startNodeID,
                                     NetworkConstraint[] constraints,
                                     int pathsLimit)
            throws NetworkDataException {
        // Runs the same search without a target node. It explores every reachable node unless
        // pathsLimit is finite, in which case a cost ceiling is derived from the costs recorded so
        // far.
        Hashtable parentTable = new Hashtable(network.getNoOfNodes());
        Hashtable nodeParentTable = new Hashtable(network.getNoOfNodes());
        Hashtable linkParentTable = new Hashtable(network.getNoOfNodes());
        Hashtable pathCostTable = new Hashtable(network.getNoOfNodes());
        Hashtable pathDurationTable = new Hashtable(network.getNoOfNodes());
        Iterator nodes = null;

        PriorityQueue queue = new PriorityQueue();

        /*
         * For each node, cost is infinity except for the start node that is
         * defined as 0.
         */
        Node startNode = network.getNode(startNodeID);

        // An unknown or inactive start node yields the empty outer table, so callers see no NODE
        // entry.
        if ((startNode == null) || (startNode.getState() == false)) {
            return parentTable;
        }

        boolean hasNodeCost = network.hasNodeCost();
        nodes = network.getNodes();

        while (nodes.hasNext()) {
            Node node = (Node) nodes.next();

            if (startNode == node) {
                setPathCost(node, pathCostTable, 0);
            } else {
                setPathCost(node, pathCostTable, Dijkstra.INFINITY);
            }
        }

        setPathCost(startNode, pathCostTable, startNode.getCost());
        setPathDuration(startNode, pathDurationTable, startNode.getDuration());
        queue.insert(new CostNode(startNode, startNode.getCost()));

        Node vNode = null;
        Node wNode = null;
        Link link = null;
        Vector input = null;
        double linkCost = 0.0D;
        double pathDuration = 0.0D;
        int pathLength = 0;
        AnalysisInfoImpl info = null;
        Iterator it = null;
        double tempPathCost = 0;
        boolean isRemoved = false;

        double t_cost = java.lang.Double.MAX_VALUE;
        boolean directed = network.isDirected();
        CostNode complexNode = null;
        // pathCostSet collects each improved path cost as a Double, so equal costs from different
        // nodes collapse into one entry. unlimited turns false once the ceiling has been set, so
        // the maximum is computed only once.
        Set pathCostSet = new HashSet();
        boolean unlimited = true;

        while (queue.isEmpty() == false) {
            //get a node from the set
            complexNode = (CostNode) queue.deleteMin();
            vNode = complexNode.getNode(); //minimum node

            it = null;

            Vector outLinks = ((NodeImpl) vNode).getNextLinkVector();

            if (outLinks == null) { //no more outgoing nodes
                continue;
            }

            // With a finite pathsLimit, once more than pathsLimit distinct costs have been
            // recorded, the largest of them becomes the cost ceiling. Example: pathsLimit 2 and
            // recorded costs {3.0, 4.0, 5.0} give size 3, which meets pathsLimit + 1, so t_cost
            // becomes 5.0. The check runs only for dequeued nodes that have a link vector, because
            // the null-vector test comes first.
            if ((pathsLimit != java.lang.Integer.MAX_VALUE) &&
                        (unlimited == true) &&
                        (pathCostSet.size() >= (pathsLimit + 1))) {
                //the paths limit was reached. We now determine the maximum
                unlimited = false;

                //of the cost set and use that as the t_cost
                Iterator costiter = pathCostSet.iterator();

                double max = java.lang.Double.MIN_VALUE;

                while (costiter.hasNext()) {
                    double value = ((Double) costiter.next()).doubleValue();

                    if (value > max) {
                        max = value;
                    }
                }

                t_cost = max;
            }

            // Nodes dearer than the ceiling are not expanded, but the loop keeps draining the
            // queue instead of breaking, so each remaining entry is still dequeued.
            if (getPathCost(vNode, pathCostTable) > t_cost) {
                continue;
            }

            it = outLinks.iterator();

            while (it.hasNext()) { //for all outgoing links
                link = (Link) it.next();

                if (vNode == link.getStartNode()) { //outgoing link
                    wNode = link.getEndNode();
                } else { //incoming link
                    wNode = link.getStartNode();
                }

                if ((link.getState() == false) ||
                            (wNode.getState() == false)) {
                    continue;
                }

                //apply all constraints
                if (constraints != null) {
                    Node nextAllowedNode = null;
                    boolean isSatisfied = true;
                    nextAllowedNode =
                            (Node) nodeParentTable.get(vNode);

                    Link nextAllowedLink = null;

                    if (constraints != null) {
                        // The previous link is read even when vNode has no parent, which gives
                        // null at the start node in any case.
                        nextAllowedLink =
                                (Link) linkParentTable.get(vNode);
                    }

                    for (int i = 0; i < constraints.length; i++) {
                        NetworkConstraint tempConstraint = constraints[i];

                        // Null entries are skipped here. nearestNeighbors relies on this, because
                        // it wraps a possibly null constraint in a one-element array.
                        if (tempConstraint == null) {
                            continue;
                        }

                        tempPathCost =
                                getPathCost(vNode, pathCostTable) +
                                link.getCost() +
                                wNode.getCost();
                        pathLength =
                                getDepth(vNode, startNode, nodeParentTable) + 1;
                        pathDuration =
                                getPathDuration(vNode, pathDurationTable) +
                                link.getDuration() +
                                wNode.getDuration();

                        info =
                                new AnalysisInfoImpl(startNode, vNode,
                                                     wNode, nextAllowedLink,
                                                     link,
                                                     pathLength,
                                                     tempPathCost, null, null);
                        info.setCurrentDuration(pathDuration);

                        if (tempConstraint.requiresPathLinks() == true) {
                            Vector pathLinks = null;
                            Vector pathNodes = null;
                            pathLinks =
                                    Dijkstra.getPathLinkVec(nodeParentTable,
                                                            vNode, startNode);
                            pathNodes =
                                    Dijkstra.getPathNodeVec(nodeParentTable,
                                                            vNode, startNode);
                            info.setPathLinkVec(pathLinks);
                            info.setPathNodeVec(pathNodes);
                        }

                        isSatisfied = tempConstraint.isSatisfied(info);

                        if (isSatisfied == false) {
                            isRemoved = true;

                            break;
                        }
                    }

                    if (isRemoved == true) {
                        isRemoved = false;

                        continue; //ignore this link
                    }
                }

                double pathCost = 0;
                pathDuration = 0;

                pathCost =
                        getPathCost(vNode, pathCostTable) + link.getCost() +
                        wNode.getCost();
                pathDuration =
                        getPathDuration(vNode, pathDurationTable) +
                        link.getDuration() + wNode.getDuration();

                //process the link
                if (getPathCost(wNode, pathCostTable) > pathCost) {
                    //update cost table
                    setPathCost(wNode, pathCostTable, pathCost);
                    setPathDuration(wNode, pathDurationTable, pathDuration);

                    //update the queue
                    queue.insert(new CostNode(wNode, pathCost));

                    // Costs are recorded only when a cap is in force, and each improvement counts
                    // separately, so a node whose cost drops twice can add two values to the set.
                    if (pathsLimit != java.lang.Integer.MAX_VALUE) {
                        pathCostSet.add(new Double(pathCost));
                    }

                    //update the nodeParentTable
                    nodeParentTable.put(wNode, vNode);
                    //update the linkParentTable
                    linkParentTable.put(wNode, link);
                }
            } //while (it.hasNext()) //outgoing links
        } //while( queue.isEmpty() == false)

        parentTable.put("NODE", nodeParentTable);
        parentTable.put("LINK", linkParentTable);
        parentTable.put("COST", pathCostTable);
        parentTable.put("DURATION", pathDurationTable);

        return parentTable;
    }

    static Hashtable findParentTable(Network network, int startNodeID,
                                     int[] endNodeIds,
                                     NetworkConstraint constraint)
            throws NetworkDataException {
        NetworkConstraint[] cs = null;

        if (constraint != null) {
            cs = new NetworkConstraint[1];
            cs[0] = constraint;
        }

        return findParentTable(network, startNodeID, endNodeIds, cs);
    }

    static Hashtable findParentTable(Network network, int startNodeID,
                                     int[] endNodeIds,
                                     NetworkConstraint[] constraints)
            throws NetworkDataException {
        Hashtable parentTable = new Hashtable(network.getNoOfNodes());
        Hashtable nodeParentTable = new Hashtable(network.getNoOfNodes());
        Hashtable linkParentTable = new Hashtable(network.getNoOfNodes());
        Hashtable pathCostTable = new Hashtable(network.getNoOfNodes());
        Hashtable pathDurationTable = new Hashtable(network.getNoOfNodes());
        Iterator nodes = null;

        PriorityQueue queue = new PriorityQueue();
        // The number of requested end nodes becomes the cap. Without end IDs the search is
        // unbounded, like the Integer.MAX_VALUE case.
        int pathsLimit = java.lang.Integer.MAX_VALUE;

        if (endNodeIds != null) {
            pathsLimit = endNodeIds.length;
        }

        // The IDs are kept in a set of Integer, so the relaxation step can test whether a node is
        // a requested end node without scanning the array.
        Set endIdsSet = new HashSet();

        for (int i = 0; endNodeIds != null && i < endNodeIds.length; i++) { //create hashSet
            endIdsSet.add(new Integer(endNodeIds[i]));
        }

        /*
         * For each node, cost is infinity except for the start node that is
         * defined as 0.
         */
        Node startNode = network.getNode(startNodeID);

        if ((startNode == null) || (startNode.getState() == false)) {
            return parentTable;
        }

        boolean hasNodeCost = network.hasNodeCost();
        nodes = network.getNodes();

        while (nodes.hasNext()) {
            Node node = (Node) nodes.next();

            if (startNode == node) {
                setPathCost(node, pathCostTable, 0);
            } else {
                setPathCost(node, pathCostTable, Dijkstra.INFINITY);
            }
        }

        setPathCost(startNode, pathCostTable, startNode.getCost());
        setPathDuration(startNode, pathDurationTable, startNode.getDuration());
        queue.insert(new CostNode(startNode, startNode.getCost()));

        Node vNode = null;
        Node wNode = null;
        Link link = null;
        Vector input = null;
        double linkCost = 0.0D;
        double pathDuration = 0.0D;
        int pathLength = 0;
        AnalysisInfoImpl info = null;
        Iterator it = null;
        double tempPathCost = 0;
        boolean isRemoved = false;

        double t_cost = java.lang.Double.MAX_VALUE;
        boolean directed = network.isDirected();

        CostNode complexNode = null;
        // pathCostMap keeps the latest improved cost for each requested end node ID, so its size
        // counts how many distinct requested end nodes have been reached.
        HashMap pathCostMap = new HashMap();
        boolean unlimited = true;

        while (queue.isEmpty() == false) {
            //get a node from the set
            complexNode = (CostNode) queue.deleteMin();
            vNode = complexNode.getNode(); //minimum node

            it = null;

            Vector outLinks = ((NodeImpl) vNode).getNextLinkVector();

            if (outLinks == null) { //no more outgoing nodes
                continue;
            }

            // When the map holds pathsLimit entries, every requested end node has been reached.
            // The dearest of their costs then becomes the ceiling, so nodes costlier than the
            // farthest target are not expanded. Example: targets reached at 6.0 and 9.0 give
            // t_cost 9.0. With a duplicate ID in endNodeIds, the set is smaller than the array, so
            // the map never reaches pathsLimit and no ceiling is applied.
            if ((endNodeIds != null) && (unlimited == true) &&
                        (pathCostMap.size() == pathsLimit)) {
                unlimited = false;

                //all end nodes were reached. We now determine the maximum
                //of the cost set and use that as the t_cost
                Iterator costiter = pathCostMap.values().iterator();

                double max = java.lang.Double.MIN_VALUE;

                while (costiter.hasNext()) {
                    double value = ((Double) costiter.next()).doubleValue();

                    if (value > max) {
                        max = value;
                    }
                }

                t_cost = max;
            }

            if (getPathCost(vNode, pathCostTable) > t_cost) {
                continue;
            }

            it = outLinks.iterator();

            while (it.hasNext()) { //for all outgoing links
                link = (Link) it.next();

                if (vNode == link.getStartNode()) { //outgoing link
                    wNode = link.getEndNode();
                } else { //incoming link
                    wNode = link.getStartNode();
                }

                if ((link.getState() == false) ||
                            (wNode.getState() == false)) {
                    continue;
                }

                // A link leading straight back to vNode's own parent is skipped, so the search
                // does not reconsider the tree step it just came along.
                if (nodeParentTable.get(vNode) == wNode) {
                    continue;
                }

                //apply all constraints
                if (constraints != null) {
                    Node nextAllowedNode = null;
                    boolean isSatisfied = true;
                    nextAllowedNode =
                            (Node) nodeParentTable.get(vNode);

                    Link nextAllowedLink = null;

                    if (constraints != null) {
                        nextAllowedLink =
                                (Link) linkParentTable.get(vNode);
                    }

                    for (int i = 0; i < constraints.length; i++) {
                        NetworkConstraint tempConstraint = constraints[i];

                        if (tempConstraint == null) {
                            continue;
                        }

                        double pathCost =
                                getPathCost(vNode, pathCostTable) +
                                link.getCost() + wNode.getCost();
                        pathLength =
                                getDepth(vNode, startNode, nodeParentTable) + 1;
                        pathDuration =
                                getPathDuration(vNode, pathDurationTable) +
                                link.getDuration() + wNode.getDuration();
                        info =
                                new AnalysisInfoImpl(startNode, vNode,
                                                     wNode, nextAllowedLink,
                                                     link,
                                                     pathLength, pathCost,
                                                     null, null);
                        info.setCurrentDuration(pathDuration);

                        if (tempConstraint.requiresPathLinks() == true) {
                            Vector pathLinks = null;
                            Vector pathNodes = null;
                            pathLinks =
                                    Dijkstra.getPathLinkVec(nodeParentTable,
                                                            vNode, startNode);
                            pathNodes =
                                    Dijkstra.getPathNodeVec(nodeParentTable,
                                                            vNode, startNode);
                            info.setPathLinkVec(pathLinks);
                            info.setPathNodeVec(pathNodes);
                        }

                        isSatisfied = tempConstraint.isSatisfied(info);

                        if (isSatisfied == false) {
                            isRemoved = true;

                            break;
                        }
                    }

                    if (isRemoved == true) {
                        isRemoved = false;

                        continue; //ignore this link
                    }
                }

                double pathCost = 0;
                pathDuration = 0;

                pathCost =
                        getPathCost(vNode, pathCostTable) + link.getCost() +
                        wNode.getCost();
                pathDuration =
                        getPathDuration(vNode, pathDurationTable) +
                        link.getDuration() + wNode.getDuration();

                //process the link
                if (getPathCost(wNode, pathCostTable) > pathCost) {
                    //update cost table
                    setPathCost(wNode, pathCostTable, pathCost);
                    setPathDuration(wNode, pathDurationTable, pathDuration);

                    //update the queue
                    queue.insert(new CostNode(wNode, pathCost));

                    // Only requested end nodes are recorded, keyed by ID. A newer, cheaper cost
                    // for the same node overwrites the older one, so the map size does not grow.
                    if (endNodeIds != null) {
                        int val = wNode.getID();

                        if (endIdsSet.contains(new Integer(val))) {
                            pathCostMap.put(new Integer(val),
                                            new Double(pathCost));
                        }
                    }

                    //update the nodeParentTable
                    nodeParentTable.put(wNode, vNode);
                    //update the linkParentTable
                    linkParentTable.put(wNode, link);
                }
            } //while (it.hasNext()) //outgoing links
        } //while( queue.isEmpty() == false)

        parentTable.put("NODE", nodeParentTable);
        parentTable.put("LINK", linkParentTable);
        parentTable.put("COST", pathCostTable);
        parentTable.put("DURATION", pathDurationTable);

        return parentTable;
    }

    /**
     * This method is used in the shortestReachingPaths to find a path traveling
     * in the links in the reverse direction.
     * 
     * @param network
     *            The network
     * @param id
     *            ID of the node the paths reach
     * @param constraints
     *            An array of constraint objects
     * @param pathsLimit
     *            The maximum number of paths, or Integer.MAX_VALUE for no limit
     * @return An hashtable with the NodeParent, LinkParent, path Cost and path
     *         Duration tables
     * @exception NetworkDataException
     */
    static Hashtable findReachingParentTable(Network network, int id,
                                             NetworkConstraint[] constraints,
                                             int pathsLimit)
            throws NetworkDataException {
        // Backward counterpart of the capped outward search. It expands each node's previous
        // links, so costs accumulate from the reached node toward the node with the given ID, and
        // parent entries point toward that target.
        Hashtable parentTable = new Hashtable(network.getNoOfNodes());
        Hashtable nodeParentTable = new Hashtable(network.getNoOfNodes());
        Hashtable linkParentTable = new Hashtable(network.getNoOfNodes());
        Hashtable pathCostTable = new Hashtable(network.getNoOfNodes());
        Hashtable pathDurationTable = new Hashtable(network.getNoOfNodes());
        Iterator nodes = null;

        PriorityQueue queue = new PriorityQueue();

        /*
         * For each node, cost is infinity except for the start node that is
         * defined as 0.
         */
        Node startNode = network.getNode(id);

        if ((startNode == null) || (startNode.getState() == false)) {
            return parentTable;
        }

        boolean hasNodeCost = network.hasNodeCost();
        nodes = network.getNodes();

        while (nodes.hasNext()) {
            Node node = (Node) nodes.next();

            if (startNode == node) {
                setPathCost(node, pathCostTable, 0);
            } else {
                setPathCost(node, pathCostTable, Dijkstra.INFINITY);
            }
        }

        setPathCost(startNode, pathCostTable, startNode.getCost());
        setPathDuration(startNode, pathDurationTable, startNode.getDuration());
        queue.insert(new CostNode(startNode, startNode.getCost()));

        Node vNode = null;
        Node wNode = null;
        Link link = null;
        Vector input = null;
        double linkCost = 0.0D;
        double pathDuration = 0.0D;
        int pathLength = 0;
        AnalysisInfoImpl info = null;
        Iterator it = null;
        double tempPathCost = 0;
        boolean isRemoved = false;
        double t_cost = java.lang.Double.MAX_VALUE;
        boolean directed = network.isDirected();
        CostNode complexNode = null;
        Set pathCostSet = new HashSet();
        boolean unlimited = true;

        while (queue.isEmpty() == false) {
            //get a node from the set
            complexNode = (CostNode) queue.deleteMin();
            vNode = complexNode.getNode(); //minimum node

            it = null;
            // getPrevLinkVector is read through the NodeImpl cast. A null vector means no links
            // lead into this node, so there is nothing further to reach backward.
            Vector inLinks = ((NodeImpl) vNode).getPrevLinkVector();

            if (inLinks == null) { //no more incoming links
                continue;
            }

            // The same pathsLimit ceiling as in the outward search. nearestReachingNeighbors
            // passes its neighbour count here, and shortestReachingPaths passes Integer.MAX_VALUE
            // to turn it off.
            if ((pathsLimit != java.lang.Integer.MAX_VALUE) &&
                        (unlimited == true) &&
                        (pathCostSet.size() >= (pathsLimit + 1))) {
                //the paths limit was reached. We now determine the maximum
                unlimited = false;

                //of the cost set and use that as the t_cost
                Iterator costiter = pathCostSet.iterator();

                double max = java.lang.Double.MIN_VALUE;

                while (costiter.hasNext()) {
                    double value = ((Double) costiter.next()).doubleValue();

                    if (value > max) {
                        max = value;
                    }
                }

                t_cost = max;
            }

            if (getPathCost(vNode, pathCostTable) > t_cost) {
                continue;
            }

            it = inLinks.iterator();

            while (it.hasNext()) { //for all incoming links
                link = (Link) it.next();

                // As in the outward searches, the neighbour is whichever end of the link is not
                // vNode.
                if (vNode == link.getStartNode()) { //outgoing link
                    wNode = link.getEndNode();
                } else { //incoming link
                    wNode = link.getStartNode();
                }

                if ((link.getState() == false) ||
                            (wNode.getState() == false)) {
                    continue;
                }

                //apply all constraints
                if (constraints != null) {
                    Node nextAllowedNode = null;
                    boolean isSatisfied = true;
                    nextAllowedNode =
                            (Node) nodeParentTable.get(vNode);

                    Link nextAllowedLink = null;

                    if (constraints != null) {
                        if (nextAllowedNode == null) {
                            nextAllowedLink = null;
                        } else {
                            nextAllowedLink =
                                    (Link) linkParentTable.get(vNode);
                        }
                    }

                    for (int i = 0; i < constraints.length; i++) {
                        NetworkConstraint tempConstraint = constraints[i];

                        if (tempConstraint == null) {
                            continue;
                        }

                        // The information given to constraints names the target as its start node,
                        // and cost, depth and duration are all counted outward from that target
                        // along the reversed links.
                        double pathCost =
                                getPathCost(vNode, pathCostTable) +
                                link.getCost() + wNode.getCost();
                        pathLength =
                                getDepth(vNode, startNode, nodeParentTable) + 1;
                        pathDuration =
                                getPathDuration(vNode, pathDurationTable) +
                                link.getDuration() + wNode.getDuration();
                        info =
                                new AnalysisInfoImpl(startNode, vNode,
                                                     wNode, nextAllowedLink,
                                                     link,
                                                     pathLength, pathCost,
                                                     null, null);
                        info.setCurrentDuration(pathDuration);

                        if (tempConstraint.requiresPathLinks() == true) {
                            Vector pathLinks = null;
                            Vector pathNodes = null;
                            pathLinks =
                                    Dijkstra.getPathLinkVec(nodeParentTable,
                                                            vNode, startNode);
                            pathNodes =
                                    Dijkstra.getPathNodeVec(nodeParentTable,
                                                            vNode, startNode);
                            info.setPathLinkVec(pathLinks);
                            info.setPathNodeVec(pathNodes);
                        }

                        isSatisfied = tempConstraint.isSatisfied(info);

                        if (isSatisfied == false) {
                            isRemoved = true;

                            break;
                        }
                    }

                    if (isRemoved == true) {
                        isRemoved = false;

                        continue; //ignore this link
                    }
                }

                double pathCost = 0;
                pathDuration = 0;

                pathCost =
                        getPathCost(vNode, pathCostTable) + link.getCost() +
                        wNode.getCost();
                pathDuration =
                        getPathDuration(vNode, pathDurationTable) +
                        link.getDuration() + wNode.getDuration();

                // The same strict-improvement relaxation as the outward searches, with parent node
                // and parent link updated together.
                if (getPathCost(wNode, pathCostTable) > pathCost) {
                    //update cost table
                    setPathCost(wNode, pathCostTable, pathCost);
                    setPathDuration(wNode, pathDurationTable, pathDuration);
                    //update the queue
                    queue.insert(new CostNode(wNode, pathCost));

                    // Each improvement is recorded only under a finite cap, as in the outward
                    // capped search.
                    if (pathsLimit != java.lang.Integer.MAX_VALUE) {
                        pathCostSet.add(new Double(pathCost));
                    }

                    //update the nodeParentTable
                    nodeParentTable.put(wNode, vNode);
                    //update the linkParentTable
                    linkParentTable.put(wNode, link);
                }
            } //while (it.hasNext()) //incoming links
        } //while( queue.isEmpty() == false)

        parentTable.put("NODE", nodeParentTable);
        parentTable.put("LINK", linkParentTable);
        parentTable.put("COST", pathCostTable);
        parentTable.put("DURATION", pathDurationTable);

        return parentTable;
    }

    private static void printNodeTable(Node startNode, Hashtable nodeTable) {
        // Debug dump to standard output of every node's ID next to its parent's ID. Every value
        // must be a non-null Node because getID is called on it.
        Set k = nodeTable.keySet();
        System.out.println("StartNode:" + startNode.getID());

        for (Iterator i = k.iterator(); i.hasNext(); ) {
            Node node = (Node) i.next();
            Node p_node = (Node) nodeTable.get(node);
            System.out.println("Node: " + node.getID() + "-> P Node: " +
                               p_node.getID());
        }

        System.out.println("\n");
    }

    private static void printLinkTable(Node startNode, Hashtable linkTable) {
        // Debug dump of every node's ID next to the ID of the link that reached it. Values must be
        // non-null.
        Set k = linkTable.keySet();
        System.out.println("StartNode:" + startNode.getID());

        for (Iterator i = k.iterator(); i.hasNext(); ) {
            Node node = (Node) i.next();
            Link p_link = (Link) linkTable.get(node);
            System.out.println("Node: " + node.getID() + "-> P Link: " +
                               p_link.getID());
        }

        System.out.println("\n");
    }

    private static void printCostTable(Node startNode, Hashtable costTable) {
        // Debug dump of every node's ID and its accumulated cost. Unreached nodes print Infinity.
        Set k = costTable.keySet();
        System.out.println("StartNode:" + startNode.getID());

        for (Iterator i = k.iterator(); i.hasNext(); ) {
            Node node = (Node) i.next();
            Double cost = (Double) costTable.get(node);
            System.out.println("Node: " + node.getID() + "-> Cost: " +
                               cost.doubleValue());
        }

        System.out.println("\n");
    }

    /**
     * Given the nodeParentTable hash table, compute the depth of the nodes
     * until the start node
     * 
     * @param nodeParentTable
     *            A hastable mapping nodes to its parent node
     * @return the number of steps from the node back to the start node, 0 for
     *         the start node itself.
     */
    private static int getDepth(Node node, Node startNode,
                                Hashtable nodeParentTable) {
        // Counts parent steps from node back to startNode. Example: with parents C to B and B to
        // A, and startNode A, depth is 2 for C and 0 for A. In the searches every queued node is
        // either the start or has a parent chain to it. A chain that does not reach startNode ends
        // at a null parent, and Hashtable.get(null) throws NullPointerException.
        int depth = 0;

        if ((node == null) || (startNode == null) ||
                    (nodeParentTable == null)) {
            return depth;
        }

        Node parent = node;

        while (parent != startNode) {
            parent = (Node) nodeParentTable.get(parent);
            depth++;
        }

        return depth;
    }

    private static double getPathCost(Node node, Hashtable nodePathCostTable) {
        // A node without an entry counts as cost 0. The searches seed every node returned by
        // network.getNodes(), so only other nodes fall back to this 0.
        Double cost = (Double) nodePathCostTable.get(node);

        if (cost != null) {
            return cost.doubleValue();
        }

        return 0;
    }

    private static void setPathDuration(Node node, Hashtable pathDurationTable,
                                        double duration) {
        // A null table skips the update without error, and setPathCost below behaves the same way.
        if (pathDurationTable != null) {
            Double value = new Double(duration);
            pathDurationTable.put(node, value);
        }
    }

    private static void setPathCost(Node node, Hashtable nodePathCostTable,
                                    double cost) {
        if (nodePathCostTable != null) {
            Double value = new Double(cost);
            nodePathCostTable.put(node, value);
        }
    }

    private static double getPathDuration(Node node,
                                          Hashtable nodePathDurationTable) {
        // Only the start node and relaxed nodes have durations, and every expanded node is one of
        // these, so the search loops always find an entry for vNode.
        Double d = (Double) nodePathDurationTable.get(node);

        if (d != null) {
            return d.doubleValue();
        } else {
            return 0;
        }
    }

    /**
     * Build the list of links along the path between the startNode and endNode
     * using the parent node table passed as argument. Between two consecutive
     * nodes the cheapest active link is chosen.
     * 
     * @param nodeParentTable
     *            Contains the shortest path, each Node linked to its parent
     * @param endNode
     *            is the last node in the shortest path to the startNode
     * @param startNode
     * @return The links of the path, or null if the path has fewer than two
     *         nodes.
     */
    private static Vector getPathLinkVec(Hashtable nodeParentTable,
                                         Node endNode, Node startNode) {
        Vector pathNodeVec = null;
        // The node list comes from following the parent chain. A list with fewer than two nodes
        // has no links, so null is returned.
        pathNodeVec = getPathNodeVec(nodeParentTable, endNode, startNode);

        if ((pathNodeVec == null) || (pathNodeVec.size() <= 1)) {
            return null;
        }

        //from the list of nodes, get the links
        Vector linkVec = new Vector();
        boolean directed = true;

        if (endNode.getNetwork().isDirected() == false) {
            directed = false;
        }

        // For each consecutive node pair, findLinks lists the joining links and the cheapest
        // active one is chosen by cost, without consulting the LINK table. Example: active links
        // costing 5 and 3 between the same pair give the 3-cost link. If every candidate is
        // inactive, a null element is added. If findLinks returns null, nothing is added for that
        // pair.
        for (int i = 0; i < pathNodeVec.size() - 1; i++) {
            Link[] pathLinks = null;
            pathLinks =
                    ((Node) pathNodeVec.elementAt(i)).findLinks((Node) pathNodeVec.elementAt(i +
                                                                                             1));

            if (pathLinks != null) {
                double minCost = java.lang.Double.MAX_VALUE;
                double currentCost = java.lang.Double.MAX_VALUE;
                Link selectedLink = null;

                for (int j = 0; j < pathLinks.length; j++) {
                    Link currentLink = pathLinks[j];

                    if (currentLink.getState() == false) {
                        continue;
                    }

                    currentCost = currentLink.getCost();

                    if (currentCost < minCost) {
                        selectedLink = currentLink;
                        minCost = currentCost;
                    }
                }

                linkVec.add(selectedLink);
            }
        }

        return linkVec;
    }

    /**
     * Build the list of nodes along the path between the startNode and
     * endNode using the parent node table passed as argument
     * 
     * @param nodeParentTable
     *            Contains the shortest path, each Node linked to its parent
     * @param endNode
     *            is the last node in the shortest path to the startNode
     * @param startNode
     * @return The nodes of the path, or null if endNode has no parent entry.
     */
    private static Vector getPathNodeVec(Hashtable nodeParentTable,
                                         Node endNode, Node startNode) {
        Vector nodeVec = null;

        // Returns null when endNode has no parent entry. With non-negative costs this includes the
        // start node itself, which is never relaxed.
        if ((nodeParentTable == null) || (endNode == null) ||
                    (nodeParentTable.containsKey(endNode) == false)) {
            return nodeVec;
        }

        //This holds the entire path
        nodeVec = new Vector();

        // Walking back from endNode, each node is inserted at index 0, so the finished vector runs
        // from startNode to endNode. The start node is added last because the loop stops on
        // reaching it.
        Node currentNode = endNode;

        //add the destination node, upto the start node
        while (currentNode != startNode) {
            nodeVec.insertElementAt(currentNode, 0);
            currentNode = (Node) nodeParentTable.get(currentNode);
        }

        //add the start node
        nodeVec.insertElementAt(startNode, 0);

        return nodeVec;
    }

    /**
     * Find the shortest paths from a given node to all reachable nodes
     * 
     * @param network
     *            The network
     * @param startNodeID
     *            ID of start node
     * @exception NetworkDataException
     *                If the validation of the end points fail
     */
    protected static Path[] shortestPaths(Network network, int startNodeID)
            throws NetworkDataException {
        // The cast selects the single-constraint overload, whose null constraint becomes a null
        // array and so means no constraints.
        return Dijkstra.shortestPaths(network, startNodeID, (NetworkConstraint) null);
    }

    protected static Path[] withinDistance(Network network, int startNodeID,
                                           double maxDistance,
                                           NetworkConstraint constraint)
            throws NetworkDataException {
        NetworkConstraint[] cs = null;

        // The distance limit is enforced as a SystemConstraint placed after any caller constraint.
        // The caller's constraint is therefore evaluated first for each link, and the first
        // failure stops the checks.
        if (constraint == null) {
            cs = new NetworkConstraint[1];
            SystemConstraint sc = new SystemConstraint(network);
            sc.setMaxDistance(maxDistance);
            cs[0] = sc;
        } else {
            cs = new NetworkConstraint[2];
            cs[0] = constraint;

            SystemConstraint sc = new SystemConstraint(network);
            sc.setMaxDistance(maxDistance);
            cs[1] = sc;
        }

        return Dijkstra.shortestPaths(network, startNodeID, cs);
    }

    protected static Path[] withinDistance(Network network, int startNodeID,
                                           double maxDistance)
            throws NetworkDataException {
        return Dijkstra.withinDistance(network, startNodeID, maxDistance, null);
    }

    protected static Path[] shortestPaths(Node startNode)
            throws NetworkDataException {
        Network network = null;

        if ((startNode == null) || (startNode.getNetwork() == null)) {
            return null;
        }

        network = startNode.getNetwork();

        return Dijkstra.shortestPaths(network, startNode.getID());
    }

    protected static Path[] shortestPaths(Node startNode,
                                          NetworkConstraint constraint)
            throws NetworkDataException {
        Network network = null;

        if ((startNode == null) || (startNode.getNetwork() == null)) {
            return null;
        }

        network = startNode.getNetwork();

        return Dijkstra.shortestPaths(network, startNode.getID(), constraint);
    }

    protected static Path[] withinCost(Node startNode, double cost)
            throws NetworkDataException {
        Network network = null;

        if (startNode == null) {
            return null;
        }

        network = startNode.getNetwork();

        return Dijkstra.withinCost(network, startNode.getID(), cost);
    }

    protected static Path[] withinCost(Network network, int startNodeID,
                                       double maxCost,
                                       NetworkConstraint constraint)
            throws NetworkDataException {
        NetworkConstraint[] constraints = null;

        // The cost cap becomes a SystemConstraint placed after any caller constraint, as in
        // withinDistance.
        if (constraint == null) {
            constraints = new NetworkConstraint[1];
            SystemConstraint sc = new SystemConstraint(network);
            sc.setMaxCost(maxCost);
            constraints[0] = sc;
        } else {
            constraints = new NetworkConstraint[2];
            constraints[0] = constraint;

            SystemConstraint sc = new SystemConstraint(network);
            sc.setMaxCost(maxCost);
            constraints[1] = sc;
        }

        Path[] paths =
                Dijkstra.shortestPaths(network, startNodeID, constraints);

        // A null or empty result from the search is reported as null.
        if ((paths == null) || (paths.length == 0)) {
            return null;
        }

        Vector result = new Vector();

        // Paths are also filtered by their final cost, keeping those at or below maxCost. Example:
        // with maxCost 10, paths costing 8 and 10 are kept and one costing 12 is dropped.
        for (int i = 0; i < paths.length; i++) {
            if (paths[i].getCost() <= maxCost) {
                result.addElement(paths[i]);
            }
        }

        paths = null;
        Path[] resultPaths = null;

        if (result.size() > 0) {
            resultPaths = (Path[]) result.toArray(new Path[0]);
            result = null;

            // The surviving paths are renumbered from one above getMaxPathID(), so their IDs are
            // consecutive with no gaps left by dropped paths, overwriting the IDs set by
            // shortestPaths.
            int max = network.getMaxPathID();

            for (int i = 0; i < resultPaths.length; i++) {
                try {
                    resultPaths[i].setID((max + i) + 1);
                } catch (Exception conf) {
                    conf.printStackTrace();
                }
            }
        }

        return resultPaths;
    }

    protected static Path[] withinCost(Network network, int startNodeID,
                                       double maxCost)
            throws NetworkDataException {
        return Dijkstra.withinCost(network, startNodeID, maxCost, null);
    }

    protected static Path[] withinReachingCost(Network network,
                                               int startNodeID,
                                               double maxCost,
                                               NetworkConstraint constraint)
            throws NetworkDataException {
        NetworkConstraint[] constraints = null;

        // Same cost cap as withinCost, but applied to the backward search.
        if (constraint == null) {
            constraints = new NetworkConstraint[1];
            SystemConstraint sc = new SystemConstraint(network);
            sc.setMaxCost(maxCost);
            constraints[0] = sc;
        } else {
            constraints = new NetworkConstraint[2];
            constraints[0] = constraint;

            SystemConstraint sc = new SystemConstraint(network);
            sc.setMaxCost(maxCost);
            constraints[1] = sc;
        }

        // These paths run from each reached node into startNodeID, and the cost filter and
        // renumbering below follow withinCost.
        Path[] paths =
                Dijkstra.shortestReachingPaths(network, startNodeID,
                                               constraints);

        if ((paths == null) || (paths.length == 0)) {
            return null;
        }

        Vector result = new Vector();

        for (int i = 0; i < paths.length; i++) {
            if (paths[i].getCost() <= maxCost) {
                result.addElement(paths[i]);
            }
        }

        paths = null;

        Path[] resultPaths = null;

        if (result.size() > 0) {
            resultPaths = (Path[]) result.toArray(new Path[0]);
            result = null;

            int max = network.getMaxPathID();

            for (int i = 0; i < resultPaths.length; i++) {
                try {
                    resultPaths[i].setID((max + i) + 1);
                } catch (Exception conf) {
                    conf.printStackTrace();
                }
            }
        }

        return resultPaths;
    }

    protected static Path[] withinReachingCost(Network network,
                                               int startNodeID, double maxCost)
            throws NetworkDataException {
        return Dijkstra.withinReachingCost(network, startNodeID, maxCost, null);
    }

    protected static Path[] nearestNeighbors(Node startNode, int nNeigh)
            throws NetworkDataException {
        Network network = null;

        if (startNode == null) {
            return null;
        }

        network = startNode.getNetwork();

        return Dijkstra.nearestNeighbors(network, startNode.getID(), nNeigh);
    }

    protected static Path[] nearestNeighbors(Network network, int startNodeID,
                                             int nNeigh,
                                             NetworkConstraint constraint)
            throws NetworkDataException {
        return Dijkstra.nearestNeighbors(network, startNodeID, nNeigh,
                                         constraint, (GoalNode) null);
    }

    protected static Path[] nearestNeighbors(Network network, int startNodeID,
                                             int nNeigh,
                                             NetworkConstraint constraint,
                                             GoalNode goalNode)
            throws NetworkDataException {
        // The constraint is wrapped even when null; the capped search skips null entries, so a
        // null constraint means no check is made.
        NetworkConstraint[] cs = new NetworkConstraint[1];
        cs[0] = constraint;

        return Dijkstra.nearestNeighbors(network, startNodeID, nNeigh, cs,
                                         goalNode);
    }

    protected static Path[] nearestNeighbors(Network network, int startNodeID,
                                             int nNeigh,
                                             NetworkConstraint[] constraints,
                                             GoalNode goalNode)
            throws NetworkDataException {
        Hashtable parentTable = null;

        // nNeigh is passed as pathsLimit, so nodes costlier than the ceiling derived from the
        // first nNeigh + 1 distinct recorded costs are not expanded.
        parentTable =
                Dijkstra.findParentTable(network, startNodeID, constraints,
                                         nNeigh);

        if (parentTable == null) {
            return null;
        }

        Hashtable pNodeTable = (Hashtable) parentTable.get("NODE");

        if (pNodeTable == null) {
            return null;
        }

        // COST holds a value for every network node, including unreached ones at infinity, but
        // only nodes with a parent entry are queued below.
        Hashtable pathCostTable = (Hashtable) parentTable.get("COST");

        Node startNode = network.getNode(startNodeID);
        //Get a sorted set of all the paths.
        PriorityQueue queue = new PriorityQueue();
        PriorityQueue nearestNeighQueue = new PriorityQueue();
        int count = 0;
        Node currentNode = null;

        Enumeration keys = null;

        // Reached nodes are queued by their final cost so they can be taken cheapest first. The
        // direct cast requires each of them to have a COST entry, which the seeding step gives
        // every network node.
        for (Iterator it = pNodeTable.keySet().iterator(); it.hasNext(); ) {
            currentNode = (Node) it.next();
            double currentNodePathCost =
                    ((Double) pathCostTable.get(currentNode)).doubleValue();
            queue.insert(new CostNode(currentNode, currentNodePathCost));
        }

        // Reached nodes are taken in cost order until nNeigh accepted neighbours are collected or
        // the queue runs out. Skipped nodes do not count toward nNeigh, so a goal filter can cause
        // more nodes to be inspected.
        while (count < nNeigh) {
            if (queue.size() <= 0) {
                break;
            }

            Node node = ((CostNode) queue.deleteMin()).getNode();

            // The start node is never reported as its own neighbour, and tracePath would give null
            // for it anyway.
            if (node == startNode) { //ignore start node
                continue;
            }

            //If goalNode is specified, only nodes accepted by it
            //count as neighbors
            if (goalNode != null) {
                // With a goal filter, only nodes accepted by isGoal are counted.
                if (goalNode.isGoal(node) == false) {
                    continue;
                }
            }

            // The path to each accepted node is queued, so the result comes back in the queue's
            // Path order rather than the order in which the nodes were taken.
            nearestNeighQueue.insert(Dijkstra.tracePath(parentTable,
                                                        startNode, node));
            count++;
        }

        if (nearestNeighQueue.size() == 0) {
            return null;
        }

        Vector pathVec = nearestNeighQueue.toVector();
        nearestNeighQueue = null;
        keys = null;

        Path[] paths = (Path[]) null;

        if (pathVec.size() > 0) {
            paths = (Path[]) pathVec.toArray(new Path[0]);
            pathVec = null;

            // Numbered from one above getMaxPathID() in array order, as in shortestPaths.
            int max = network.getMaxPathID();

            for (int i = 0; i < paths.length; i++) {
                try {
                    paths[i].setID(max + 1 + i);
                } catch (Exception conf) {
                    conf.printStackTrace();
                }
            }
        }

        return paths;
    }

    /**
     * Find the closest node(s) from a given node
     * 
     * @param network
     *            The network
     * @param startNodeID
     *            Node IF of the startnode
     * @param nNeigh
     *            The maximum number of neighbors
     * @return An array of paths to the neighbors
     */
    protected static Path[] nearestNeighbors(Network network, int startNodeID,
                                             int nNeigh)
            throws NetworkDataException {
        return Dijkstra.nearestNeighbors(network, startNodeID, nNeigh,
                                         (NetworkConstraint) null);
    }

    /**
     * Find the closest node from a given node
     * 
     * @param network
     *            The network
     * @param startNodeID
     *            Node IF of the startnode
     * @return the path to the closest node, or null if there is none
     */
    protected static Path nearestNeighbor(Network network, int startNodeID)
            throws NetworkDataException {
        // Asks for a single neighbour and returns the first path, or null when none was found.
        Path[] paths = Dijkstra.nearestNeighbors(network, startNodeID, 1);

        if (paths == null) {
            return null;
        }

        return paths[0];
    }

    /**
     * Find the closest node from a given node
     */
    protected static Path nearestNeighbor(Node startNode)
            throws NetworkDataException {
        if (startNode == null) {
            return null;
        }

        return Dijkstra.nearestNeighbor(startNode.getNetwork(),
                                        startNode.getID());
    }

    protected static Path[] nearestReachingNeighbors(Network network,
                                                     int startNodeID,
                                                     int nNeigh)
            throws NetworkDataException {
        // The null resolves to the GoalNode overload, which passes a null constraint on, so
        // neither a constraint nor a goal filter applies.
        return Dijkstra.nearestReachingNeighbors(network, startNodeID, nNeigh,
                                                 null);
    }

    protected static Path[] nearestReachingNeighbors(Network network,
                                                     int startNodeID,
                                                     int nNeigh,
                                                     NetworkConstraint constraint,
                                                     GoalNode goalNode)
            throws NetworkDataException {
        // Unlike nearestNeighbors, a null constraint gives a null array here, which the backward
        // search reads as no constraints.
        NetworkConstraint[] cs = null;

        if (constraint != null) {
            cs = new NetworkConstraint[1];
            cs[0] = constraint;
        }

        Hashtable parentTable =
                Dijkstra.findReachingParentTable(network, startNodeID, cs,
                                                 nNeigh);

        if (parentTable == null) {
            return null;
        }

        Hashtable pNodeTable = (Hashtable) parentTable.get("NODE");
        Hashtable pathCostTable = (Hashtable) parentTable.get("COST");

        if (pNodeTable == null) {
            return null;
        }

        Node startNode = network.getNode(startNodeID);

        //Get a sorted set of all the paths.
        PriorityQueue queue = new PriorityQueue();
        PriorityQueue nearestNeighQueue = new PriorityQueue();
        int count = 0;
        Node currentNode = null;
        Enumeration keys = null;

        for (Iterator it = pNodeTable.keySet().iterator(); it.hasNext(); ) {
            currentNode = (Node) it.next();

            // getPathCost is used here, so a node missing from the COST table would be queued at
            // cost 0.
            double currentNodePathCost =
                    Dijkstra.getPathCost(currentNode, pathCostTable);
            queue.insert(new CostNode(currentNode, currentNodePathCost));
        }

        // Same selection as nearestNeighbors: cheapest reached nodes first, skipping the target
        // itself and nodes rejected by the goal filter.
        while (count < nNeigh && queue.size() > 0) {
            Node node = ((CostNode) queue.deleteMin()).getNode();

            if (node == startNode) { //ignore start node
                continue;
            }

            //If goalNode is specified, only nodes accepted by it
            //count as neighbors
            if (goalNode != null) {
                if (goalNode.isGoal(node) == false) {
                    continue;
                }
            }

            // Each path runs from the neighbour into startNodeID, following the reversed parent
            // entries.
            nearestNeighQueue.insert(Dijkstra.traceReachingPath(parentTable,
                                                                startNode,
                                                                node));
            count++;
        }

        if (nearestNeighQueue.size() == 0) {
            return null;
        }

        Vector pathVec = nearestNeighQueue.toVector();
        nearestNeighQueue = null;
        keys = null;

        Path[] paths = (Path[]) null;

        if (pathVec.size() > 0) {
            paths = (Path[]) pathVec.toArray(new Path[0]);
            pathVec = null;

            // Numbered consecutively from one above getMaxPathID(), with a failing setID printed
            // and skipped.
            int max = network.getMaxPathID();

            for (int i = 0; i < paths.length; i++) {
                try {
                    paths[i].setID(max + 1 + i);
                } catch (Exception conf) {
                    conf.printStackTrace();
                }
            }
        }

        startNode = null;

        return paths;
    }

    protected static Path[] nearestReachingNeighbors(Network network,
                                                     int startNodeID,
                                                     int nNeigh,
                                                     GoalNode goalNode)
            throws NetworkDataException {
        return Dijkstra.nearestReachingNeighbors(network, startNodeID, nNeigh,
                                                 null, goalNode);
    }

    /**
     * Find one of the shortest paths from two given nodes using Dijkstras
     * algorithm
     * 
     * @param startNode
     *            Start node
     * @param endNode
     *            End node
     * @return A path between the nodes
     * @exception NetworkDataException
     *                If the validation of the end points fail
     */
    protected static Path shortestPath(Node startNode, Node endNode)
            throws NetworkDataException {
        Network network = null;

        // Both nodes and their networks must exist. The start node's network is then used to look
        // up both IDs.
        if ((startNode == null) || (endNode == null) ||
                    (startNode.getNetwork() == null) ||
                    (endNode.getNetwork() == null)) {
            return null;
        }

        network = startNode.getNetwork();

        return Dijkstra.shortestPath(network, startNode.getID(),
                                     endNode.getID());
    }

    protected static Path shortestPath(Node startNode, Node endNode,
                                       NetworkConstraint constraint)
            throws NetworkDataException {
        Network network = null;

        if ((startNode == null) || (endNode == null) ||
                    (startNode.getNetwork() == null) ||
                    (endNode.getNetwork() == null)) {
            return null;
        }

        network = startNode.getNetwork();

        return Dijkstra.shortestPath(network, startNode.getID(),
                                     endNode.getID(), constraint);
    }

    /**
     * Find one of the shortest paths from two given nodes using Dijkstras
     * algorithm
     * 
     * @param network
     *            The network
     * @param startNodeID
     *            Start node ID
     * @param endNodeID
     *            End node ID
     * @param constraint
     *            Path constraint
     * @return A path between the nodes
     * @exception NetworkDataException
     *                If the validation of the end points fail
     */
    protected static Path shortestPath(Network network, int startNodeID,
                                       int endNodeID,
                                       NetworkConstraint constraint)
            throws NetworkDataException {
        // Uses the single-target search, which stops once no queued node can beat the best known
        // cost to endNodeID.
        Hashtable parentTable =
                Dijkstra.findParentTable(network, startNodeID, endNodeID,
                                         constraint);

        if (parentTable == null) {
            return null;
        }

        Path resultPath = null;

        // tracePath returns null when the end node was not reached, when start and end are the
        // same node, or when the search returned an empty table because an ID was unknown or
        // inactive.
        resultPath =
                Dijkstra.tracePath(parentTable,
                                   network.getNode(startNodeID),
                                   network.getNode(endNodeID));

        if (resultPath != null) {
            try {
                // The single path receives the next ID after getMaxPathID(); a failing setID is
                // printed and the path is still returned.
                resultPath.setID(network.getMaxPathID() + 1);
            } catch (Exception conf) {
                conf.printStackTrace();
            }
        }

        return resultPath;
    }

    protected static Path shortestPath(Network network, int startNodeID,
                                       int endNodeID)
            throws NetworkDataException {
        return Dijkstra.shortestPath(network, startNodeID, endNodeID,
                                     (NetworkConstraint) null);
    }

    /**
     * Find the path to each node specified
     * 
     * @param startNode
     *            The start node
     * @param nodes
     *            An array of nodes
     * @param c
     *            A constraint
     * @return An array of Paths
     */
    protected static Path[] shortestPaths(Node startNode, Node[] nodes,
                                          NetworkConstraint c)
            throws NetworkDataException {
        if (startNode == null) {
            return null;
        }

        // Without a node list this falls back to paths to every reachable node.
        if (nodes == null) {
            return Dijkstra.shortestPaths(startNode, c);
        }

        Network network = startNode.getNetwork();

        // One full outward search serves all requested nodes, and each node is then traced
        // separately from the same tables.
        Hashtable parentTable = Dijkstra.findParentTable(network,
                                                         startNode.getID(), c);

        if (parentTable == null) {
            return null;
        }

        PriorityQueue queue = new PriorityQueue();
        Vector resultPathsVec = new Vector();

        // Unreached nodes and the start node itself give null and are left out. A node listed
        // twice yields two paths.
        for (int i = 0; i < nodes.length; i++) {
            Path newPath = Dijkstra.tracePath(parentTable, startNode, nodes[i]);

            if (newPath != null) {
                queue.insert(newPath);
            }
        }

        Comparable wrapper = null;

        // Draining with deleteMin until it returns null puts the paths in the queue's order,
        // smallest first.
        while ((wrapper = queue.deleteMin()) != null) {
            resultPathsVec.addElement(wrapper);
        }

        Path[] resultPaths = (Path[]) null;

        if (resultPathsVec.size() > 0) {
            resultPaths = (Path[]) resultPathsVec.toArray(new Path[0]);

            int max = network.getMaxPathID();

            // IDs continue on from getMaxPathID(): max is incremented only after a successful
            // setID. When setID throws, max stays the same, so the next path gets the ID that
            // failed.
            for (int i = 0; i < resultPaths.length; i++) {
                try {
                    resultPaths[i].setID(max + 1);
                    max++;
                } catch (Exception conf) {
                    conf.printStackTrace();
                }
            }
        }

        c = null;
        network = null;
        wrapper = null;

        return resultPaths;
    }

    private static Path tracePath(Hashtable parentTable, Node startNode,
                                  Node endNode) {
        return Dijkstra.tracePath(parentTable, startNode, endNode, null);
    }

    private static Path tracePath(Hashtable parentTable, Node startNode,
                                  Node endNode, SystemConstraint pathConstraint) {
        // Reads the NODE and LINK tables produced by a search. Both are null in the empty table
        // returned when the start node is unknown or inactive.
        Hashtable nodeParentTable =
                (Hashtable) parentTable.get("NODE");
        Hashtable linkParentTable =
                (Hashtable) parentTable.get("LINK");

        // The Path is created from startNode to endNode before any check, and links are later
        // inserted at its front.
        Path resultPath = NetworkFactory.createPath(startNode, endNode);
        Node currentNode = endNode;

        //sanity checks
        if (startNode == null || endNode == null) {
            return null;
        }

        //no search was run, so there is no parent table
        if (nodeParentTable == null) {
            return null;
        }

        // A path from a node to itself is reported as null, which is why callers can pass every
        // reached node, including the start, without filtering.
        if (startNode == endNode) { //paths to self are null
            return null;
        }

        Network network = startNode.getNetwork();

        Vector mustAvoidNodes = new Vector();
        Vector mustAvoidLinks = null;

        if (pathConstraint != null) {
            if ((pathConstraint != null) &&
                        (pathConstraint.getMustAvoidLinks() != null) &&
                        (pathConstraint.getMustAvoidLinks().size() != 0)) {
                mustAvoidLinks = pathConstraint.getMustAvoidLinks();
            } else {
                mustAvoidLinks = new Vector();
            }
        } else {
            mustAvoidLinks = new Vector();
        }

        // Walks from endNode toward startNode, inserting each parent link at the front, so the
        // finished path runs from start to end. Example: parents C to B and B to A, with links BC
        // and AB, give insertLink(BC) then insertLink(AB), leaving AB, BC. A node without a parent
        // means endNode was not reached, and null is returned.
        while (currentNode != startNode) {
            Node parentNode = (Node) nodeParentTable.get(currentNode);

            if (parentNode == null) {
                //a problem occured
                return null;
            }

            // A node recorded as its own parent would keep the walk from ever advancing, so it
            // ends the trace with null.
            if (currentNode == parentNode) { //no parent. a problem
                return null;
            }

            Link parentLink = (Link) linkParentTable.get(currentNode);

            ((PathImpl) resultPath).insertLink(parentLink);

            currentNode = parentNode;
        }

        return resultPath;
    }

    private static Path traceReachingPath(Hashtable parentTable,
                                          Node startNode, Node endNode) {
        return Dijkstra.traceReachingPath(parentTable, startNode, endNode, null);
    }

    private static Path traceReachingPath(Hashtable parentTable,
                                          Node startNode, Node endNode,
                                          SystemConstraint pathConstraint) {
        Hashtable nodeParentTable =
                (Hashtable) parentTable.get("NODE");
        Hashtable linkParentTable =
                (Hashtable) parentTable.get("LINK");

        // The path is created from endNode, the reached node, to startNode, the search target, and
        // links are appended at its end.
        Path resultPath = NetworkFactory.createPath(endNode, startNode);
        Node currentNode = endNode;

        //sanity checks
        if (startNode == null || endNode == null) {
            return null;
        }

        if (startNode == endNode) { //paths to self are null
            return null;
        }

        Network network = startNode.getNetwork();

        Vector mustAvoidNodes = new Vector();
        Vector mustAvoidLinks = null;

        if (pathConstraint != null) {
            if ((pathConstraint != null) &&
                        (pathConstraint.getMustAvoidLinks() != null) &&
                        (pathConstraint.getMustAvoidLinks().size() != 0)) {
                mustAvoidLinks = pathConstraint.getMustAvoidLinks();
            } else {
                mustAvoidLinks = new Vector();
            }
        } else {
            mustAvoidLinks = new Vector();
        }

        // Parent entries point toward startNode, so appending each parent link while walking from
        // endNode builds the path in travel order. Example: parents C to B and B to A give
        // appendLink(CB) then appendLink(BA). The NODE table is used without a null check, so
        // callers must pass a table that has one.
        while (currentNode != startNode) {
            Node parentNode = (Node) nodeParentTable.get(currentNode);

            if (parentNode == null) {
                //a problem occured
                return null;
            }

            if (currentNode == parentNode) { //no parent. a problem
                return null;
            }

            Link parentLink = (Link) linkParentTable.get(currentNode);

            ((PathImpl) resultPath).appendLink(parentLink);

            currentNode = parentNode;
        }

        return resultPath;
    }

    protected static Path farthestShortestPath(Node node, Node[] endNodes)
            throws NetworkDataException {
        Path[] paths = null;

        // With end nodes given, paths are built only to them; otherwise paths go to every
        // reachable node.
        if (endNodes != null) {
            paths = Dijkstra.shortestPaths(node, endNodes, null);
        } else {
            paths = Dijkstra.shortestPaths(node);
        }

        if (paths == null) {
            return null;
        }

        // Prints each path's end node ID and cost to standard output before choosing.
        System.out.println("\n\nFarthest Shortest Path: N[" + node.getID() +
                           "]:");

        for (int i = 0; i < paths.length; i++) {
            System.out.print("[" + paths[i].getEndNode().getID() + "]: " +
                             paths[i].getCost() + "  ");
        }

        // Returns the last element of the array, which under the queue's smallest-first ordering
        // is the greatest path.
        return paths[paths.length - 1];
    }

    protected static Path farthestShortestPath(Node node, Vector hyperArcNodes)
            throws NetworkDataException {
        // A null vector means all reachable nodes are candidates.
        if (hyperArcNodes == null) {
            return farthestShortestPath(node);
        }

        Node[] endNodes = (Node[]) hyperArcNodes.toArray(new Node[0]);

        return farthestShortestPath(node, endNodes);
    }

    protected static Path farthestShortestPath(Node node)
            throws NetworkDataException {
        // The cast selects the array overload, which then runs the unrestricted shortestPaths from
        // this node.
        return farthestShortestPath(node, (Node[]) null);
    }
}
