/*
 * Finds a path between two points lying on network edges (loci) and reports its length, time,
 * search statistics and edge segments. computeRoute handles a source and destination on one edge,
 * with the destination not behind the source, by arithmetic alone. Otherwise it turns the source
 * locus into a start search node and the destination locus into a target node ID, then runs
 * hierarchicalSearch. That search runs Dijkstra outward from each end to find highway nodes, draws
 * a rectangle around each end area, then runs an A* search that expands ordinary roads only inside
 * those rectangles. Results live in fields that the getters and getEdgeSegments read after
 * computeRoute, and clearRoute resets them.
 */
package oracle.spatial.router.engine;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds one pair of loci plus the results of the last computeRoute. Queues and expanded-node maps
 * are local to each search call, while the result fields below are overwritten by every
 * computeRoute, so one instance holds one result at a time.
 */
public class Route {

	/**
	 * Set only in the constructor; getPercent is used as the fraction of the edge length measured
	 * from the edge's start node.
	 */
	private Locus sourceLocus;
	private Locus destinationLocus;
	/**
	 * Final search node of the last hierarchical search, whose predecessor chain runs back to the
	 * source node. It is null before any route and in the direct same-edge case, and
	 * getTotalDistance, getTotalTime and getEdgeSegments choose their branch on that.
	 */
	private AStarNode destinationNode = null;
	/**
	 * Length from the source locus forward to the end node of its edge, (1 - percent) * length;
	 * NaN until computed.
	 */
	private float distanceFromSourceLocusToSourceNode = Float.NaN;
        /**
         * Length from the start node of the destination edge to the destination locus, percent *
         * length.
         */
        private float distanceFromDestNodeToDestLocus = Float.NaN;
	/**
	 * These two times are the matching distances divided by the edge speedLimit.
	 */
	private float timeFromSourceLocusToSourceNode = Float.NaN;
        private float timeFromDestNodeToDestLocus = Float.NaN;
        /**
         * Counters start at -1 for not computed: source and destination count nodes expanded by
         * the two end searches, highway counts highway nodes expanded in the A* phase, total
         * counts all nodes expanded in that phase.
         */
        private int sourceNumNodesExpanded = -1;
        private int highwayNumNodesExpanded = -1;
        private int destinationNumNodesExpanded = -1;
        private int totalNumNodesExpanded = -1;
        /**
         * Used only in the direct case, where the whole route is the stretch of a single edge
         * between the two loci.
         */
        private float distanceFromSourceLocusToDestinationLocus = Float.NaN;
        private float timeFromSourceLocusToDestinationLocus = Float.NaN;
        /**
         * Coordinates of the first and last highway nodes on the found path in travel order,
         * filled by hierarchicalSearch.
         */
        private float[] highwayStartNodeCoordinates = null;
        private float[] highwayEndNodeCoordinates = null;
        /**
         * Rectangles around the two end areas, built by computeAreaMBR and read by mbrAwareExpand
         * to decide where ordinary roads may be expanded.
         */
        private MBR sourceAreaMBR = null;
        private MBR destinationAreaMBR = null;

	/**
	 * How many separate highway nodes each end search collects before stopping; also the length of
	 * their result arrays.
	 */
	private static final int NUM_HWY_NODES_TO_CONSIDER = 4;
	/**
	 * Maximum number of edges followed by forwardDFS and reverseDFS when marking highway nodes
	 * near one already collected.
	 */
	private static final int DEPTH_FOR_REACHABILITY_DFS = 10;

	/**
	 * Search-tree node used by every search here and handed to PriorityQueue through the PQElement
	 * methods below. In forward searches the cost fields hold cost from the source; in the reverse
	 * search they hold cost to the destination and predecessor points toward it.
	 */
	private static class AStarNode implements PQElement {

		/**
		 * Identity of the node; equals and hashCode use only this, so two search nodes for one
		 * graph node compare equal whatever their costs.
		 */
		int nodeID;
                /**
                 * Partition holding the node, needed to look the node up again when it is
                 * expanded.
                 */
                int partitionID;
                /**
                 * Copied from the graph node; drives the highway checks in the end searches and
                 * the partition choice in mbrAwareExpand.
                 */
                boolean isHighwayNode;
                float x;
                float y;
		/**
		 * Sum of CostFunction costs along the predecessor chain; distance and time below are
		 * summed separately, so the reported length and time do not depend on the cost function.
		 */
		float costFromSourceNode;
		/**
		 * A* estimate from HeuristicFunction; set to 0 in the Dijkstra searches, so there getValue
		 * equals the cost.
		 */
		float heuristicEstimateToDestinationNode;
		/**
		 * Cumulative edge length along the chain; getEdgeSegments takes differences of it to get
		 * each edge's length.
		 */
		float distanceFromSourceNode;
		float timeFromSourceNode;
		/**
		 * Previous node on the path; null only at a search root, and walked by hierarchicalSearch,
		 * computeAreaMBR and getEdgeSegments.
		 */
		AStarNode predecessor;
		/**
		 * Edge used to reach this node from predecessor; on the source root it holds the source
		 * locus edge.
		 */
		int edgeIDFromPredecessor;
                short edgeLevelFromPredecessor;
		/**
		 * Queue position, read and written only through getIndex and setIndex.
		 */
		private int pqIndex;

		public String toString() {
			return new StringBuffer()
				.append("nodeID: ").append(nodeID).append("\n")
                                .append("partitionID: ").append(partitionID).append("\n")
                                .append("x: ").append(x).append("\n")
                                .append("y: ").append(y).append("\n")
				.append("isHighwayNode: ").append(isHighwayNode).append("\n")
				.append("costFromSourceNode: ").append(costFromSourceNode).append("\n")
				.append("heuristicEstimateToDestinationNode: ").append(heuristicEstimateToDestinationNode).append("\n")
				.append("distanceFromSourceNode: ").append(distanceFromSourceNode).append("\n")
				.append("timeFromSourceNode: ").append(timeFromSourceNode).append("\n")
				.append("edgeIDFromPredecessor: ").append(edgeIDFromPredecessor).append("\n")
                                .append("edgeLevelFromPredecessor: ").append(edgeLevelFromPredecessor)
				.toString();
		}
		
		/**
		 * Equality by nodeID only, matching hashCode; anything that is not an AStarNode, including
		 * null, is never equal.
		 */
		public boolean equals(Object obj) {
			if(!(obj instanceof AStarNode)) {
				return false;
			}
			return ((AStarNode)obj).nodeID == this.nodeID;
		}
		
		public int hashCode() {
			return nodeID;
		}

// implementing PQElement Interface

		public float getValue() {
			// A* key f = g + h; for example cost 12.5 plus estimate 7.5 gives 20.0.
			return costFromSourceNode + heuristicEstimateToDestinationNode;
		}
		
		public int getID() {
			return nodeID;
		}

		public int getIndex() {
			return pqIndex;
		}
		
		public void setIndex(int index) {
			pqIndex = index;
		}
		
		/**
		 * Copies cost, estimate, distance, time and path fields into elem, leaving its nodeID,
		 * partitionID, coordinates, isHighwayNode and queue index unchanged; elem must be an
		 * AStarNode or the cast throws ClassCastException.
		 */
		public void copyInto(PQElement elem) {
			AStarNode that = (AStarNode) elem;
			that.costFromSourceNode = this.costFromSourceNode;
			that.heuristicEstimateToDestinationNode = this.heuristicEstimateToDestinationNode;
			that.distanceFromSourceNode = this.distanceFromSourceNode;
			that.timeFromSourceNode = this.timeFromSourceNode;
			that.predecessor = this.predecessor;
			that.edgeIDFromPredecessor = this.edgeIDFromPredecessor;
                        that.edgeLevelFromPredecessor = this.edgeLevelFromPredecessor;
		}		

	}

	/**
	 * Only stores the loci; nothing is computed until computeRoute.
	 */
	public Route(Locus sourceLocus, Locus destinationLocus) {
		
		this.sourceLocus = sourceLocus;
		this.destinationLocus = destinationLocus;

	}
	
	public Locus getSourceLocus() {
		return sourceLocus;
	}
	
	public Locus getDestinationLocus() {
		return destinationLocus;
	}

	/**
	 * Fills the result fields; RouteNotFoundException or RoutingEngineException from the searches
	 * propagates to the caller, and fields set by earlier steps keep their values.
	 */
	public void computeRoute(Network network, CostFunction costFunction, HeuristicFunction heuristicFunction) {
		
                // Direct case: same edge with the destination not behind the source. Percents 0.25
                // and 0.75 on a 200-long edge with speedLimit 20 give distance 0.5 * 200 = 100 and
                // time 5. With 0.75 and 0.25 the destination is behind, so the else branch routes
                // off the edge and back.
                if(sourceLocus.getEdgeID() == destinationLocus.getEdgeID() &&
                   sourceLocus.getPercent() <= destinationLocus.getPercent()) {
                    destinationNode = null;
                    // Equal percents give zero distance and time with no partition lookup.
                    if(sourceLocus.getPercent() == destinationLocus.getPercent())
                        distanceFromSourceLocusToDestinationLocus = timeFromSourceLocusToDestinationLocus = 0.0f;
                    else{
		        float percentDifference = (destinationLocus.getPercent() - sourceLocus.getPercent());
		        Partition partition = null;
		        try {
			    partition = network.obtainPartitionReference(sourceLocus.getPartitionID());
                            Edge edge = partition.getEdge(sourceLocus.getEdgeID());
                            distanceFromSourceLocusToDestinationLocus = percentDifference * edge.length;
                            timeFromSourceLocusToDestinationLocus = distanceFromSourceLocusToDestinationLocus / edge.speedLimit;
                            
                        } finally {
		            // Runs whether or not the edge lookup throws.
		            network.releasePartitionReference(partition);
			    partition = null;
		        }
                    }
                }
                else {
                    // Java evaluates arguments left to right, so computeDestinationSegment fills
                    // destCoordinates before destCoordinates[0] and [1] are read; reordering the
                    // arguments would pass the array's initial zeros.
                    float[] destCoordinates = new float[2];
                    destinationNode = hierarchicalSearch(network, costFunction, heuristicFunction, computeSourceSegment(network),
                                                         computeDestinationSegment(network, destCoordinates),
                                                         destCoordinates[0], destCoordinates[1]);
                }
	}

	/**
	 * Builds the root search node at the end node of the source locus edge, since travel leaves
	 * the locus forward, and records the partial distance and time to that node; percent 0.25 on a
	 * 200-long edge leaves 150. For an OutgoingBoundaryEdge the end node sits in another
	 * partition, which is fetched and released separately.
	 */
	private AStarNode computeSourceSegment(Network network) {
		
		Partition partition = null;
		try {

			float percentRemaining = 1.0f - sourceLocus.getPercent();
			partition = network.obtainPartitionReference(sourceLocus.getPartitionID());
			
			Edge locusEdge = partition.getEdge(sourceLocus.getEdgeID());

                        distanceFromSourceLocusToSourceNode = percentRemaining * locusEdge.length;
                        timeFromSourceLocusToSourceNode = distanceFromSourceLocusToSourceNode / locusEdge.speedLimit;

                        // Costs start at zero here, so every search value is measured from this
                        // node and the locus part is added only in the totals.
                        AStarNode sourceNode = new AStarNode();
                        sourceNode.costFromSourceNode = 0.0f;
                        sourceNode.heuristicEstimateToDestinationNode = 0.0f;
                        sourceNode.timeFromSourceNode = 0.0f;
                        sourceNode.distanceFromSourceNode = 0.0f;
                        sourceNode.predecessor = null;
                        // This node has no predecessor, so the getEdgeSegments loop stops before
                        // reading this ID; the source segment is built from sourceLocus instead.
                        sourceNode.edgeIDFromPredecessor = sourceLocus.getEdgeID();
                        sourceNode.edgeLevelFromPredecessor = locusEdge.level;
                
                        if(locusEdge instanceof OutgoingBoundaryEdge) {
                                OutgoingBoundaryEdge obe = (OutgoingBoundaryEdge)locusEdge;
                                Partition endPartition = null;
                                sourceNode.partitionID = obe.endNodePartitionID;
                                sourceNode.nodeID = obe.endNodeID;
                                try{
                                        endPartition = network.obtainPartitionReference(obe.endNodePartitionID);
                                        Node node = endPartition.getNode(obe.endNodeID);
                                        sourceNode.x = node.x;
                                        sourceNode.y = node.y;
                                        sourceNode.isHighwayNode = node.isHighwayNode;
                                }
                                finally {
                                        network.releasePartitionReference(endPartition);
                                        endPartition = null;
                                }
                        }
                        else if(locusEdge instanceof NonBoundaryEdge) {
                                NonBoundaryEdge nbe = (NonBoundaryEdge)locusEdge;
                                sourceNode.partitionID = nbe.endNodeRef.partitionID;
                                sourceNode.nodeID = nbe.endNodeID;
                                sourceNode.x = nbe.endNodeRef.x;
                                sourceNode.y = nbe.endNodeRef.y;
                                sourceNode.isHighwayNode = nbe.endNodeRef.isHighwayNode;
                        }
                        else {
                                // Only the two edge kinds above carry end-node data this code
                                // reads; any other kind stops the computation.
                                throw new RoutingEngineException("[REE-0128: locusEdge is neither a BoundaryEdge nor a NonBoundaryEdge]");
                        }
                    
                        return sourceNode;

		} finally {
			// Runs on return and on any throw, including the one above.
			network.releasePartitionReference(partition);
			partition = null;
		}
              
	}
        
        /**
         * Returns the ID of the start node of the destination edge, from which the locus is
         * reached, writes that node's x and y into destCoordinates[0] and [1], and records the
         * partial distance and time from it. Percent 0.4 on a 50-long edge gives 20.
         * destCoordinates needs at least two slots.
         */
        private int computeDestinationSegment(Network network, float[] destCoordinates) {
		
		Partition partition = null;
		try {
                        float percentComplete = destinationLocus.getPercent();
			partition = network.obtainPartitionReference(destinationLocus.getPartitionID());
			
			Edge locusEdge = partition.getEdge(destinationLocus.getEdgeID());
			distanceFromDestNodeToDestLocus = percentComplete * locusEdge.length;
			timeFromDestNodeToDestLocus = distanceFromDestNodeToDestLocus / locusEdge.speedLimit;
			
                        // The start node is looked up in the destination partition;
                        // createDestinationAStarNode later looks the same ID up in that partition.
                        Node startNodeRef = partition.getNode(locusEdge.startNodeID);
			destCoordinates[0] = startNodeRef.x;
			destCoordinates[1] = startNodeRef.y;
                        
                        return startNodeRef.id;
		} 
                finally {
			network.releasePartitionReference(partition);
			partition = null;
		}
		
	}

	/**
	 * Plain A* from sourceNode to destNodeID over every edge, with destX and destY feeding the
	 * heuristic. The target test is made when a node leaves the queue, not when it is inserted.
	 */
	private AStarNode AStarSearch(Network network, CostFunction costFunction, HeuristicFunction heuristicFunction,
                                      AStarNode sourceNode, int destNodeID, float destX, float destY) {
                
                IntHashMap numNodesExpandedMap = new IntHashMap(5461,0.75f);
		PriorityQueue pq = new PriorityQueue(4096);

		// specialInsert is the only insert used, for the root and for every neighbour.
		pq.specialInsert(sourceNode);
		
		while(!pq.isEmpty()) {
			
			AStarNode currentNode = (AStarNode)pq.removeMin();
			
			// The count excludes the target itself, which is recorded only after this test.
			if(currentNode.nodeID == destNodeID) {
                                totalNumNodesExpanded = numNodesExpandedMap.size();
				return currentNode;
			}

			// The map acts as the closed set: expand skips neighbours whose IDs are keys here.
			numNodesExpandedMap.put(currentNode.nodeID, currentNode);
			expand(currentNode, numNodesExpandedMap, pq, network, costFunction, heuristicFunction, destX, destY);
		}
		
		// Queue emptied without reaching destNodeID; the exception carries the number of nodes
		// expanded.
		throw new RouteNotFoundException("AStarSearch could not find a route!", numNodesExpandedMap.size());

	}

	/**
	 * Pushes a new search node for each out-edge of currentNode whose end node has not been
	 * expanded, extending distance, time and cost by that edge. Parent distance 300 and an edge 50
	 * long at speedLimit 25 give distance 350 and time parent + 2. Coordinates come from
	 * endNodeRef inside a partition, and from a separately fetched partition for an
	 * OutgoingBoundaryEdge.
	 */
	private void expand(AStarNode currentNode, IntHashMap numNodesExpandedMap, PriorityQueue pq,
                            Network network, CostFunction costFunction, HeuristicFunction heuristicFunction, float destX, float destY) {
		
		Partition partition = null;
		try {
			partition = network.obtainPartitionReference(currentNode.partitionID);
			Node node = partition.getNode(currentNode.nodeID);

			for(int i=0; i<node.outEdgeRefArray.length; i++) {
				
				Edge outEdge = node.outEdgeRefArray[i];
				// Only expanded nodes are skipped; a node still waiting in the queue gets another
				// candidate, which goes to specialInsert like any other.
				if(numNodesExpandedMap.containsKey(outEdge.endNodeID)) {
					continue; // so we don't have cycles
				}
				
				AStarNode aStarOutNode = new AStarNode();
				
				aStarOutNode.nodeID = outEdge.endNodeID;
                                aStarOutNode.predecessor = currentNode;
                                aStarOutNode.edgeIDFromPredecessor = outEdge.id;
                                aStarOutNode.edgeLevelFromPredecessor = outEdge.level;
                    
                                aStarOutNode.distanceFromSourceNode = currentNode.distanceFromSourceNode + outEdge.length;
                                aStarOutNode.timeFromSourceNode = currentNode.timeFromSourceNode + outEdge.length/outEdge.speedLimit;

                                aStarOutNode.costFromSourceNode = currentNode.costFromSourceNode +
                                                                         costFunction.getCost(outEdge);
                    
				if(outEdge instanceof NonBoundaryEdge) {
                                        NonBoundaryEdge nbe = (NonBoundaryEdge)outEdge;
                                        Node endNodeRef = nbe.endNodeRef;
                                        aStarOutNode.partitionID = endNodeRef.partitionID;
                                        aStarOutNode.heuristicEstimateToDestinationNode = heuristicFunction.estimateCost(endNodeRef.x,
                                                                                                                         endNodeRef.y,
                                                                                                                         destX, destY);
                                        aStarOutNode.x = endNodeRef.x;
                                        aStarOutNode.y = endNodeRef.y;
                                        aStarOutNode.isHighwayNode = endNodeRef.isHighwayNode;
				}
                                else if(outEdge instanceof OutgoingBoundaryEdge) {
                                        OutgoingBoundaryEdge obe = (OutgoingBoundaryEdge)outEdge;
                                        Partition endPartition = null;
                                        aStarOutNode.partitionID = obe.endNodePartitionID;
                                        try{
                                                endPartition = network.obtainPartitionReference(aStarOutNode.partitionID);
                                                Node n = endPartition.getNode(aStarOutNode.nodeID);
                                                aStarOutNode.heuristicEstimateToDestinationNode = heuristicFunction.estimateCost(n.x, n.y, destX, destY);
                                                aStarOutNode.x = n.x;
                                                aStarOutNode.y = n.y;
                                                aStarOutNode.isHighwayNode = n.isHighwayNode;
                                        }
                                        finally {
                                                network.releasePartitionReference(endPartition);
                                                endPartition = null;
                                        }
                                } else {
                                                throw new RoutingEngineException("[REE-0131: outEdge is neither a NonBoundaryEdge nor a BoundaryEdge!]");
                                }
		
				pq.specialInsert(aStarOutNode);

			}
		} 
                finally {
			// Releases the partition of currentNode after all neighbours are built, or on a throw.
			network.releasePartitionReference(partition);
			partition = null;
		}
 
	}
        
        
        /**
         * Same loop as AStarSearch, except that expansion goes through mbrAwareExpand with the two
         * area rectangles, so outside both rectangles only highway nodes are expanded.
         */
        private AStarNode mbrAwareAStarSearch(Network network, CostFunction costFunction, HeuristicFunction heuristicFunction,
                                      AStarNode sourceNode, int destNodeID, float destX, float destY,
                                      MBR sourceAreaMBR, MBR destinationAreaMBR) {
                
		IntHashMap numNodesExpandedMap = new IntHashMap(5461,0.75f);
		PriorityQueue pq = new PriorityQueue(4096);

		pq.specialInsert(sourceNode);
		
		while(!pq.isEmpty()) {
			
			AStarNode currentNode = (AStarNode)pq.removeMin();
			
			// Goal test before recording the node, so totalNumNodesExpanded counts nodes of this
			// phase only, without the target.
			if(currentNode.nodeID == destNodeID) {
                                totalNumNodesExpanded = numNodesExpandedMap.size();
				return currentNode;
			}
                        numNodesExpandedMap.put(currentNode.nodeID, currentNode);
			mbrAwareExpand(currentNode, numNodesExpandedMap, pq, network, costFunction, heuristicFunction, destX, destY,
                                       sourceAreaMBR, destinationAreaMBR);
			
		}
		
		throw new RouteNotFoundException("mbrAwareAStarSearch could not find a route!", numNodesExpandedMap.size());

	}

	/**
	 * Chooses which partition's view of currentNode to expand, then expands as expand does. Inside
	 * the destination rectangle the node's own partition opens all local roads; inside the source
	 * rectangle highway nodes use the highway partition and others their own; outside both only
	 * highway nodes are expanded, through the highway partition. The destination test comes first,
	 * so a point in both rectangles always gets its own partition.
	 */
	private void mbrAwareExpand(AStarNode currentNode, IntHashMap numNodesExpandedMap, PriorityQueue pq,
                            Network network, CostFunction costFunction, HeuristicFunction heuristicFunction, float destX, float destY,
                            MBR sourceAreaMBR, MBR destinationAreaMBR) {
		
		Partition partition = null;
                // Read in the finally block to decide whether a release is due.
                int currentPartitionType = 0; //< 0: regular partition, 1: highway partition
                try{
                        if(destinationAreaMBR.containsPoint(currentNode.x, currentNode.y)) {
                                partition = network.obtainPartitionReference(currentNode.partitionID);
                                currentPartitionType = 0;
                        }
                        else if(sourceAreaMBR.containsPoint(currentNode.x, currentNode.y)) {
                                if(currentNode.isHighwayNode) {
                                        partition = network.obtainHighwayPartitionReference();
                                        currentPartitionType = 1;
                                }
                                else {
                                        partition = network.obtainPartitionReference(currentNode.partitionID);
                                        currentPartitionType = 0;
                                }
                        }
                        else if(currentNode.isHighwayNode) {
                                partition = network.obtainHighwayPartitionReference();
                                currentPartitionType = 1;
                        }
                        else {
                                // Ordinary node outside both rectangles: not expanded, so the A*
                                // phase does not spread along local roads far from either end; the
                                // finally block still runs with partition null and type 0.
                                return;
                        }
			Node node = partition.getNode(currentNode.nodeID);

                        // Counts each expanded highway node, including those inside the
                        // destination rectangle; hierarchicalSearch sets the counter to 0 before
                        // this phase.
                        if(currentNode.isHighwayNode)
                                highwayNumNodesExpanded++;
			for(int i=0; i<node.outEdgeRefArray.length; i++) {
				
				Edge outEdge = node.outEdgeRefArray[i];

				if(numNodesExpandedMap.containsKey(outEdge.endNodeID)) {
					continue; // so we don't have cycles
				}
                                
				AStarNode aStarOutNode = new AStarNode();
				
				aStarOutNode.nodeID = outEdge.endNodeID;
                                aStarOutNode.predecessor = currentNode;
                                aStarOutNode.edgeIDFromPredecessor = outEdge.id;
                                aStarOutNode.edgeLevelFromPredecessor = outEdge.level;
                                aStarOutNode.distanceFromSourceNode = currentNode.distanceFromSourceNode + outEdge.length;
                                aStarOutNode.timeFromSourceNode = currentNode.timeFromSourceNode + outEdge.length/outEdge.speedLimit;
				aStarOutNode.costFromSourceNode = currentNode.costFromSourceNode +
                                                                         costFunction.getCost(outEdge);
                    
				if(outEdge instanceof NonBoundaryEdge) {
                                        NonBoundaryEdge nbe = (NonBoundaryEdge)outEdge;
                                        Node endNodeRef = nbe.endNodeRef;
                                        aStarOutNode.partitionID = endNodeRef.partitionID;
                                        aStarOutNode.heuristicEstimateToDestinationNode = heuristicFunction.estimateCost(endNodeRef.x,
                                                                                                                         endNodeRef.y,
                                                                                                                         destX, destY);
                                        aStarOutNode.x = endNodeRef.x;
                                        aStarOutNode.y = endNodeRef.y;
                                        aStarOutNode.isHighwayNode = endNodeRef.isHighwayNode;
				}
                                else if(outEdge instanceof OutgoingBoundaryEdge) {
                                        OutgoingBoundaryEdge obe = (OutgoingBoundaryEdge)outEdge;
                                        Partition endPartition = null;
                                        aStarOutNode.partitionID = obe.endNodePartitionID;
                                        try{
                                                endPartition = network.obtainPartitionReference(aStarOutNode.partitionID);
                                                Node n = endPartition.getNode(aStarOutNode.nodeID);
                                                aStarOutNode.heuristicEstimateToDestinationNode = heuristicFunction.estimateCost(n.x, n.y, destX, destY);
                                                aStarOutNode.x = n.x;
                                                aStarOutNode.y = n.y;
                                                aStarOutNode.isHighwayNode = n.isHighwayNode;
                                        }
                                        finally {
                                                network.releasePartitionReference(endPartition);
                                                endPartition = null;
                                        }
                                } else {
                                                throw new RoutingEngineException("[REE-0131: outEdge is neither a NonBoundaryEdge nor a BoundaryEdge!]");
                                }
		
				pq.specialInsert(aStarOutNode);

			}
		} 
                finally {
			if(currentPartitionType == 0)// the highway partition is not released
                               network.releasePartitionReference(partition);
			partition = null;
		}
 
	}

        
        /**
         * Runs three phases: a forward search from the source and a reverse search from the
         * destination, each gathering NUM_HWY_NODES_TO_CONSIDER highway nodes; rectangles around
         * those two results; then mbrAwareAStarSearch. If either end search cannot gather enough
         * highway nodes it throws RouteNotFoundException and no A* runs. Afterwards the path is
         * walked back to record where it joins and leaves the highway.
         */
        private AStarNode hierarchicalSearch(Network network, CostFunction costFunction, HeuristicFunction heuristicFunction,
                                      AStarNode sourceNode, int destNodeID, float destX, float destY) {

                AStarNode[] sourceNodes = sourceToHighwaySearch(network, costFunction, sourceNode, destX, destY);
                AStarNode[] destinationNodes = destinationToHighwaySearch(network, costFunction, destNodeID, sourceNode.x, sourceNode.y);

                // create source and destination MBRs
            
                sourceAreaMBR = computeAreaMBR(sourceNodes);
                destinationAreaMBR = computeAreaMBR(destinationNodes);

                // forward A* search...

                highwayNumNodesExpanded = 0;
                // highwayNumNodesExpanded was set to 0 just above, so mbrAwareExpand counts from
                // zero rather than from the -1 sentinel.
                AStarNode result = mbrAwareAStarSearch(network, costFunction, heuristicFunction, sourceNode, destNodeID, destX, destY,
                                          sourceAreaMBR, destinationAreaMBR);
                
                // The walk goes from destination to source: the first highway node met sets the
                // end coordinates once, and each later one overwrites the start, so the last value
                // written is the highway node nearest the source. With no highway node on the path
                // the end stays null and the start array keeps its initial 0.0f values.
                AStarNode backtrack = result;
                highwayEndNodeCoordinates = null;
                highwayStartNodeCoordinates = new float[2];
                while(backtrack != null) {
                    if(backtrack.isHighwayNode) {
                        if(highwayEndNodeCoordinates == null) {
                            highwayEndNodeCoordinates = new float[2];
                            highwayEndNodeCoordinates[0] = backtrack.x;
                            highwayEndNodeCoordinates[1] = backtrack.y;
                        }
                        highwayStartNodeCoordinates[0] = backtrack.x;
                        highwayStartNodeCoordinates[1] = backtrack.y;
                    }
                    backtrack = backtrack.predecessor;
                }
                
                return result;
	}
        
        /* Computes the zoomed MBR of the paths leading to the given nodes */
        
        private MBR computeAreaMBR(AStarNode[] arrNodes) {
            // Infinite starting bounds let the first visited node set all four. Nodes at (0,0),
            // (10,0) and (10,5) give x 0..10 and y 0..5 before zooming.
            float minX = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY,
                  minY = Float.POSITIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
            AStarNode backtrack;
            // Every node on each path back to the search root is included, so the box covers the
            // end point, the found highway nodes and the roads between them. An empty array would
            // leave the infinite bounds in place.
            for(int i=0; i<arrNodes.length; i++) {
                backtrack = arrNodes[i];
                while(backtrack != null) {
                    if(backtrack.x < minX) minX = backtrack.x;
                    if(backtrack.x > maxX) maxX = backtrack.x;
                    if(backtrack.y < minY) minY = backtrack.y;
                    if(backtrack.y > maxY) maxY = backtrack.y;
                    
                    backtrack = backtrack.predecessor;
                }
            }
            MBR mbr =  new MBR(minX, maxX, minY, maxY);
            // Enlarged through MBR.zoom with the factor 1.65 before use.
            mbr.zoom(1.65f);
            return mbr;
        }
        
        /**
         * Depth-limited recursion over out-edges in the highway partition, adding each visited
         * node ID. With depth 10 it follows paths of up to 10 edges; it keeps no visited check, so
         * a node reachable along several paths is visited once per path and the set absorbs the
         * repeats.
         */
        private void forwardDFS(Node startNode, Set reachableNodesSet, int depth) {
            reachableNodesSet.add(new Integer(startNode.getID()));
            if(depth < 1) {
                return;
            }
            else {
                for(Iterator i = startNode.createOutEdgeRefIterator(); i.hasNext();) {
                    // The cast requires every out-edge met here to be a NonBoundaryEdge; any other
                    // kind throws ClassCastException.
                    NonBoundaryEdge outEdge = (NonBoundaryEdge)i.next();
                    forwardDFS(outEdge.getEndNodeRef(), reachableNodesSet, depth-1);
                }
                return;
            }
        }
        
        /**
         * Collects IDs reachable within DEPTH_FOR_REACHABILITY_DFS highway edges of nodeID, nodeID
         * itself included.
         */
        private Set idsOfNodesForwardReachableFromANode(int nodeID, Network network) {
            Set s = new HashSet(40);
            int depth = DEPTH_FOR_REACHABILITY_DFS;
            // The highway partition is used here with no release call, the same handling as the
            // highway branch of mbrAwareExpand.
            Partition partition = network.obtainHighwayPartitionReference();
            Node startNode = partition.getNode(nodeID);
            
            forwardDFS(startNode, s, depth);
            
            return s;
        }
        
        /**
         * Mirror of forwardDFS over in-edges, collecting nodes that can reach startNode within
         * depth edges.
         */
        private void reverseDFS(Node startNode, Set reverseReachableNodesSet, int depth) {
            reverseReachableNodesSet.add(new Integer(startNode.getID()));
            if(depth < 1) {
                return;
            }
            else {
                for(Iterator i = startNode.createInEdgeRefIterator(); i.hasNext();) {
                    NonBoundaryEdge inEdge = (NonBoundaryEdge)i.next();
                    reverseDFS(inEdge.getStartNodeRef(), reverseReachableNodesSet, depth-1);
                }
                return;
            }
        }
        
        /**
         * Reverse counterpart of idsOfNodesForwardReachableFromANode, also on the highway
         * partition with no release call.
         */
        private Set idsOfNodesReverseReachableFromANode(int nodeID, Network network) {
            Set s = new HashSet(40);
            int depth = DEPTH_FOR_REACHABILITY_DFS;
            Partition partition = network.obtainHighwayPartitionReference();
            Node startNode = partition.getNode(nodeID);
            
            reverseDFS(startNode, s, depth);
            
            return s;
        }

       

	/**
	 * Dijkstra from the source, with every estimate zero, that collects highway nodes as they
	 * leave the queue, cheapest first. A highway node counts only if it is not within
	 * DEPTH_FOR_REACHABILITY_DFS highway edges of one collected earlier, so the chosen entry
	 * points are spread apart. It returns once NUM_HWY_NODES_TO_CONSIDER are collected and throws
	 * RouteNotFoundException if the queue empties first, even when some were found.
	 */
	private AStarNode[] sourceToHighwaySearch(Network network, CostFunction costFunction, AStarNode sourceNode, float destX, float destY) {
		
		IntHashMap numNodesExpandedMap = new IntHashMap(5461,0.75f);
		PriorityQueue psq = new PriorityQueue(4096);

		AStarNode[] arrHighwayNodes = new AStarNode[NUM_HWY_NODES_TO_CONSIDER];
                // Integer IDs of highway nodes already covered by collected ones.
                Set reachableNodesSet = new HashSet(128);
                int counter = 0;

		psq.specialInsert(sourceNode);
		
		while(!psq.isEmpty()) {
			
			AStarNode currentNode = (AStarNode)psq.removeMin();

                        // Check if node is a highway node
                        if(currentNode.isHighwayNode && !reachableNodesSet.contains(new Integer(currentNode.getID()))) {
                        
                            // Stored before the counter test, so the last node is returned without
                            // its reachable set being added.
                            arrHighwayNodes[counter++] = currentNode;
                        
                            if(counter == NUM_HWY_NODES_TO_CONSIDER){
                                    // Number of nodes expanded before the last highway node left
                                    // the queue.
                                    sourceNumNodesExpanded = numNodesExpandedMap.size();
                                    return arrHighwayNodes;
                            }
                        
                            // The set includes the node's own ID, so it cannot be collected twice.
                            reachableNodesSet.addAll(idsOfNodesForwardReachableFromANode(currentNode.getID(), network));
                        }
                        
			// Collected highway nodes are still expanded, so the search keeps going beyond them.
			numNodesExpandedMap.put(currentNode.nodeID, currentNode);
			forwardDijkstraExpand(currentNode, numNodesExpandedMap, psq, network, costFunction);
			
		}
		
		throw new RouteNotFoundException("Route not found between source node and highway network!", numNodesExpandedMap.size());
	}

        
	/**
	 * Same expansion as expand but with every estimate set to 0, so the queue order is plain cost
	 * order.
	 */
	private void forwardDijkstraExpand(AStarNode currentNode, IntHashMap numNodesExpandedMap, PriorityQueue psq,
                            Network network, CostFunction costFunction) {
		
		Partition partition = null;
		try {
			partition = network.obtainPartitionReference(currentNode.partitionID);
			Node node = partition.getNode(currentNode.nodeID);

                       	for(int i=0; i<node.outEdgeRefArray.length; i++) {
				
				Edge outEdge = node.outEdgeRefArray[i];
				if(numNodesExpandedMap.containsKey(outEdge.endNodeID)) {
					continue; // so we don't have cycles
				}
				AStarNode aStarOutNode = new AStarNode();
				
				aStarOutNode.nodeID = outEdge.endNodeID;
                                aStarOutNode.predecessor = currentNode;
                                aStarOutNode.edgeIDFromPredecessor = outEdge.id;
                                aStarOutNode.edgeLevelFromPredecessor = outEdge.level;
                                aStarOutNode.distanceFromSourceNode = currentNode.distanceFromSourceNode + outEdge.length;
                                aStarOutNode.timeFromSourceNode = currentNode.timeFromSourceNode + outEdge.length/outEdge.speedLimit;
                                aStarOutNode.costFromSourceNode = currentNode.costFromSourceNode +
                                                                         costFunction.getCost(outEdge);
                    
				if(outEdge instanceof NonBoundaryEdge) {
                                        NonBoundaryEdge nbe = (NonBoundaryEdge)outEdge;
                                        Node endNodeRef= nbe.endNodeRef;
                                        aStarOutNode.partitionID = endNodeRef.partitionID;
                                        aStarOutNode.heuristicEstimateToDestinationNode = 0.0f;
                                        aStarOutNode.x = endNodeRef.x;
                                        aStarOutNode.y = endNodeRef.y;
                                        aStarOutNode.isHighwayNode = endNodeRef.isHighwayNode;
				}
                                else if(outEdge instanceof OutgoingBoundaryEdge) {
                                        OutgoingBoundaryEdge obe = (OutgoingBoundaryEdge)outEdge;
                                        Partition endPartition = null;
                                        aStarOutNode.partitionID = obe.endNodePartitionID;
                                        try{
                                                endPartition = network.obtainPartitionReference(aStarOutNode.partitionID);
                                                Node n = endPartition.getNode(aStarOutNode.nodeID);
                                                aStarOutNode.heuristicEstimateToDestinationNode = 0.0f;
                                                aStarOutNode.x = n.x;
                                                aStarOutNode.y = n.y;
                                                aStarOutNode.isHighwayNode = n.isHighwayNode;
                                        }
                                        finally {
                                                network.releasePartitionReference(endPartition);
                                                endPartition = null;
                                        }
                                } else {
                                                throw new RoutingEngineException("[REE-0129: outEdge is neither a NonBoundaryEdge nor a OutgoingBoundaryEdge!]");
                                }
		
				psq.specialInsert(aStarOutNode);

			}
                }
		finally {
			network.releasePartitionReference(partition);
			partition = null;
		}
	}
        
        /**
         * Root for the reverse search: the destination edge's start node with zero costs and no
         * predecessor, looked up in the destination locus's partition, the same partition
         * computeDestinationSegment took its ID from.
         */
        private AStarNode createDestinationAStarNode(Network network, int destinationNodeID) {
		
		Partition partition = null;
		try {
                        AStarNode destinationNode = new AStarNode();
			partition = network.obtainPartitionReference(destinationLocus.getPartitionID());
			Node node = partition.getNode(destinationNodeID);
			
                        destinationNode.nodeID = destinationNodeID;
                        destinationNode.partitionID = node.partitionID;
                        destinationNode.x = node.x;
                        destinationNode.y = node.y;
		        destinationNode.isHighwayNode = node.isHighwayNode;
                        
                        destinationNode.distanceFromSourceNode = 0.0f;
                        destinationNode.timeFromSourceNode = 0.0f;
                        destinationNode.costFromSourceNode = 0.0f;
                        destinationNode.heuristicEstimateToDestinationNode = 0.0f;
                        // edgeIDFromPredecessor and edgeLevelFromPredecessor keep their default
                        // zeros on this root.
                        destinationNode.predecessor = null;
			
			return destinationNode;
                        
		} 
                finally {
			network.releasePartitionReference(partition);
			partition = null;
		}
		
	}
        

	/**
	 * Mirror of sourceToHighwaySearch on reversed edges: Dijkstra outward from the destination
	 * node over in-edges, so costs are costs to the destination and each predecessor points one
	 * step toward it. It picks spread-apart highway nodes the same way, using reverse
	 * reachability, and throws RouteNotFoundException if fewer than NUM_HWY_NODES_TO_CONSIDER are
	 * found.
	 */
	private AStarNode[] destinationToHighwaySearch(Network network, CostFunction costFunction, int destinationNodeID, float sourceX, float sourceY) {
		
                // backward Dijkstra...
		IntHashMap numNodesExpandedMap = new IntHashMap(5461,0.75f);
		PriorityQueue psq = new PriorityQueue(4096);

		AStarNode arrHighwayNodes[] = new AStarNode[NUM_HWY_NODES_TO_CONSIDER];
                Set reverseReachableNodesSet = new HashSet(128);
                
		int counter = 0;

	        AStarNode destinationNode = createDestinationAStarNode(network, destinationNodeID);
        
		psq.specialInsert(destinationNode);
		
		while(!psq.isEmpty()) {
			
			AStarNode currentNode = (AStarNode)psq.removeMin();

                        // Check if node is a highway node
                        if(currentNode.isHighwayNode && !reverseReachableNodesSet.contains(new Integer(currentNode.getID()))) {
                        
                            arrHighwayNodes[counter++] = currentNode;
                        
                            if(counter == NUM_HWY_NODES_TO_CONSIDER){
                                    destinationNumNodesExpanded = numNodesExpandedMap.size();
                                    return arrHighwayNodes;
                            }
                        
                            // Reverse-reachable IDs, so a later pick is skipped if it leads into
                            // this highway node within the depth limit.
                            reverseReachableNodesSet.addAll(idsOfNodesReverseReachableFromANode(currentNode.getID(), network));
                        }
                        
			numNodesExpandedMap.put(currentNode.nodeID, currentNode);
			reverseDijkstraExpand(currentNode, numNodesExpandedMap, psq, network, costFunction);
			
		}
		
		throw new RouteNotFoundException("Route not found between destination node and highway network!", numNodesExpandedMap.size());
	}
        
	
        
	/**
	 * Expands over in-edges: each new node is the edge's start node, with cost, distance and time
	 * grown by that edge as in forwardDijkstraExpand. An edge from another partition is an
	 * IncomingBoundaryEdge, whose start partition is fetched and released to read coordinates.
	 */
	private void reverseDijkstraExpand(AStarNode currentNode, IntHashMap numNodesExpandedMap, PriorityQueue psq,
                            Network network, CostFunction costFunction) {
		
		Partition partition = null;
		try {
			partition = network.obtainPartitionReference(currentNode.partitionID);
			Node node = partition.getNode(currentNode.nodeID);

                       	for(int i=0; i<node.inEdgeRefArray.length; i++) {
				
				Edge inEdge = node.inEdgeRefArray[i];
				// Start nodes already expanded are skipped, matching the closed-set rule of the
				// forward expanders.
				if(numNodesExpandedMap.containsKey(inEdge.startNodeID)) {
					continue; // so we don't have cycles
				}
				
				AStarNode aStarInNode = new AStarNode();
				
				aStarInNode.nodeID = inEdge.startNodeID;
                                aStarInNode.predecessor = currentNode;
                                aStarInNode.edgeIDFromPredecessor = inEdge.id;
                                aStarInNode.edgeLevelFromPredecessor = inEdge.level;
                                aStarInNode.distanceFromSourceNode = currentNode.distanceFromSourceNode + inEdge.length;
				aStarInNode.timeFromSourceNode = currentNode.timeFromSourceNode + inEdge.length/inEdge.speedLimit;
                                aStarInNode.costFromSourceNode = currentNode.costFromSourceNode +
                                                                         costFunction.getCost(inEdge);
                    
				if(inEdge instanceof NonBoundaryEdge) {
                                        NonBoundaryEdge nbe = (NonBoundaryEdge)inEdge;
                                        Node startNodeRef= nbe.startNodeRef;
                                        aStarInNode.partitionID = startNodeRef.partitionID;
                                        aStarInNode.heuristicEstimateToDestinationNode = 0.0f;
                                        aStarInNode.x = startNodeRef.x;
                                        aStarInNode.y = startNodeRef.y;
                                        aStarInNode.isHighwayNode = startNodeRef.isHighwayNode;
				}
                                else if(inEdge instanceof IncomingBoundaryEdge) {
                                        IncomingBoundaryEdge ibe = (IncomingBoundaryEdge)inEdge;
                                        Partition startPartition = null;
                                        aStarInNode.partitionID = ibe.startNodePartitionID;
                                        try{
                                                startPartition = network.obtainPartitionReference(aStarInNode.partitionID);
                                                Node n = startPartition.getNode(aStarInNode.nodeID);
                                                aStarInNode.heuristicEstimateToDestinationNode = 0.0f;
                                                aStarInNode.x = n.x;
                                                aStarInNode.y = n.y;
                                                aStarInNode.isHighwayNode = n.isHighwayNode;
                                        }
                                        finally {
                                                network.releasePartitionReference(startPartition);
                                                startPartition = null;
                                        }
                                } else {
                                                throw new RoutingEngineException("[REE-130: inEdge is neither a NonBoundaryEdge nor a IncomingBoundaryEdge!]");
                                }
		
				psq.specialInsert(aStarInNode);

			}
                }
		finally {
			network.releasePartitionReference(partition);
			partition = null;
		}
	}

	/**
	 * Resets every result field to its sentinel; the loci stay, so computeRoute can run again on
	 * the same instance.
	 */
	public void clearRoute() {
		destinationNode = null;
		distanceFromSourceLocusToSourceNode = Float.NaN;
                distanceFromDestNodeToDestLocus = Float.NaN;
		timeFromSourceLocusToSourceNode = Float.NaN;
                timeFromDestNodeToDestLocus = Float.NaN;
                sourceNumNodesExpanded = -1;
                highwayNumNodesExpanded = -1;
                destinationNumNodesExpanded = -1;
                totalNumNodesExpanded = -1;
                highwayStartNodeCoordinates = null;
                highwayEndNodeCoordinates = null;
                sourceAreaMBR = null;
                destinationAreaMBR = null;
                distanceFromSourceLocusToDestinationLocus = Float.NaN;
                timeFromSourceLocusToDestinationLocus = Float.NaN;
	}

	/**
	 * Adds the partial source edge, the searched path and the partial destination edge, or returns
	 * the direct same-edge value. With 150, 1000 and 20 the total is 1170. NaN before computeRoute
	 * and after clearRoute.
	 */
	public float getTotalDistance() {
            if(destinationNode == null)
		return distanceFromSourceLocusToDestinationLocus;
            else
                return distanceFromSourceLocusToSourceNode + destinationNode.distanceFromSourceNode + distanceFromDestNodeToDestLocus;
        }
        
        /**
         * Same structure as getTotalDistance with times, each being length divided by speedLimit.
         */
        public float getTotalTime() {
            if(destinationNode == null)
		return timeFromSourceLocusToDestinationLocus;
            else
                return timeFromSourceLocusToSourceNode + destinationNode.timeFromSourceNode + timeFromDestNodeToDestLocus;
        }
        
        /**
         * -1 until the forward end search has collected all its highway nodes.
         */
        public int getSourceNumNodesExpanded() {
            return sourceNumNodesExpanded;
        }
        
        /**
         * -1 until hierarchicalSearch sets it to 0 before its A* phase.
         */
        public int getHighwayNumNodesExpanded() {
            return highwayNumNodesExpanded;
        }
        
        public int getDestinationNumNodesExpanded() {
            return destinationNumNodesExpanded;
        }
        
        /**
         * Nodes expanded in the A* phase only, not in the two end searches.
         */
        public int getTotalNumNodesExpanded() {
            return totalNumNodesExpanded;
        }

        /**
         * Returns the field array itself; may be null, as set out in hierarchicalSearch.
         */
        public float[] getHighwayStartNodeCoordinates() {
            return highwayStartNodeCoordinates;
        }
        
        public float[] getHighwayEndNodeCoordinates() {
            return highwayEndNodeCoordinates;
        }
        
        public MBR getSourceAreaMBR() {
            return sourceAreaMBR;
        }
        
        public MBR getDestinationAreaMBR() {
            return destinationAreaMBR;
        }
        
	/**
	 * Builds the route as edge segments with length, time, end coordinates and level. In the
	 * direct case it returns one segment for the locus edge. Otherwise it returns one segment per
	 * edge of the searched path, plus a partial source segment at index 0 and a partial
	 * destination segment at the end, so the array has path edges + 2 entries.
	 */
	public EdgeSegment[] getEdgeSegments(Network network) {
		
                if(destinationNode == null){
                    
                        // Direct case: coordinates are those of the edge's start and end nodes,
                        // with the distance and time of the stretch between the loci.
                        short sourceEdgeLevel = -1;
                        float startX = Float.NaN, startY = Float.NaN, endX = Float.NaN, endY = Float.NaN;
                    
                        Partition partition = null;
                        try {
                                partition = network.obtainPartitionReference(sourceLocus.getPartitionID());
                                Edge sourceEdgeRef = partition.getEdge(sourceLocus.getEdgeID());
                                sourceEdgeLevel = sourceEdgeRef.level;
                                if(sourceEdgeRef instanceof NonBoundaryEdge) {
                                        NonBoundaryEdge nbe = (NonBoundaryEdge)sourceEdgeRef;
                                        startX = nbe.startNodeRef.x;
                                        startY = nbe.startNodeRef.y;
                                        endX = nbe.endNodeRef.x;
                                        endY = nbe.endNodeRef.y;
                                }
                                else if(sourceEdgeRef instanceof OutgoingBoundaryEdge) {
                                        OutgoingBoundaryEdge obe = (OutgoingBoundaryEdge)sourceEdgeRef;
                                        // Start node comes from the source partition, end node
                                        // from the partition named by the boundary edge.
                                        Node startPoint = partition.getNode(obe.startNodeID);
                                        Node endPoint = null;
                                        Partition endNodePartition = null;
                                        startX = startPoint.x;
                                        startY = startPoint.y;
                                        try{
                                                endNodePartition = network.obtainPartitionReference(obe.endNodePartitionID);
                                                endPoint = endNodePartition.getNode(obe.endNodeID);
                                                endX = endPoint.x;
                                                endY = endPoint.y;
                                        }
                                        finally{
                                                network.releasePartitionReference(endNodePartition);
                                                endNodePartition = null;
                                        }
                                }
                                else
                                        throw new RoutingEngineException("[REE-0128: locusEdge is neither a BoundaryEdge nor a NonBoundaryEdge!!!]");
                        }
                        finally{
                                network.releasePartitionReference(partition);
                                partition = null;
                        }
                        
                        EdgeSegment[] returnArray1 = new EdgeSegment[1];
                        returnArray1[0] = new EdgeSegment(sourceLocus.getEdgeID(), 
                                                         distanceFromSourceLocusToDestinationLocus,
                                                         timeFromSourceLocusToDestinationLocus,
                                                         startX, startY, endX, endY, sourceEdgeLevel);
                        return returnArray1;
                }
                
		int counter = 0;
		AStarNode aStarNode = null;
		EdgeSegment[] returnArray = null;
                short sourceEdgeLevel = -1, destinationEdgeLevel = -1;
                float startX = Float.NaN, startY = Float.NaN, endX = Float.NaN, endY = Float.NaN;

		aStarNode = this.destinationNode;
                Partition partition = null;
                Edge sourceEdgeRef;
                Node sourceStartNodeRef;
                
                try{
                    partition = network.obtainPartitionReference(sourceLocus.getPartitionID());
                    sourceEdgeRef = partition.getEdge(sourceLocus.getEdgeID());
                    sourceEdgeLevel = sourceEdgeRef.level;
                    // The first segment starts at the start node of the source edge.
                    sourceStartNodeRef = partition.getNode(sourceEdgeRef.startNodeID);
                    startX = sourceStartNodeRef.x;
                    startY = sourceStartNodeRef.y;
                }
                finally{
                    network.releasePartitionReference(partition);
                    sourceEdgeRef = null;
                    sourceStartNodeRef = null;
                } 
                
                
                Partition destPartition = null;
                Edge destinationEdgeRef;
                try{
                    destPartition = network.obtainPartitionReference(destinationLocus.getPartitionID());
                    destinationEdgeRef = destPartition.getEdge(destinationLocus.getEdgeID());
                    destinationEdgeLevel = destinationEdgeRef.level;
                    // The last segment ends at the end node of the destination edge; only
                    // NonBoundaryEdge and OutgoingBoundaryEdge are handled.
                    if(destinationEdgeRef instanceof NonBoundaryEdge) {
                            NonBoundaryEdge nbe = (NonBoundaryEdge)destinationEdgeRef;
                            endX = nbe.endNodeRef.x;
                            endY = nbe.endNodeRef.y;
                    }
                    else if(destinationEdgeRef instanceof OutgoingBoundaryEdge) {
                            OutgoingBoundaryEdge obe = (OutgoingBoundaryEdge)destinationEdgeRef;
                            Node endPoint = null;
                            Partition endNodePartition = null;
                            try{
                                endNodePartition = network.obtainPartitionReference(obe.endNodePartitionID);
                                endPoint = endNodePartition.getNode(obe.endNodeID);
                                endX = endPoint.x;
                                endY = endPoint.y;
                            }
                            finally{
                                network.releasePartitionReference(endNodePartition);
                                endNodePartition = null;
                            }
                    }
                    else
                            throw new RoutingEngineException("[REE-0128: locusEdge is neither a BoundaryEdge nor a NonBoundaryEdge!!!]");
                }
                finally{
                    network.releasePartitionReference(destPartition);
                    destPartition = null;
                    destinationEdgeRef = null;
                }
                
		// Counts predecessor links, which equals the number of path edges; source -> A -> dest
		// gives 2.
		while((aStarNode=aStarNode.predecessor) != null) {
			
			counter++;
			
		}
                
		// For that example the array has 4 slots: 0 source part, 1 source -> A, 2 A -> dest, 3
		// destination part.
		returnArray = new EdgeSegment[counter+2];
                
                // Zero links means the search started at the destination node, so the two partial
                // segments meet at its coordinates.
                if(counter == 0) {
                        returnArray[0] = new EdgeSegment(sourceLocus.getEdgeID(), 
                                                         distanceFromSourceLocusToSourceNode,
                                                         timeFromSourceLocusToSourceNode,
                                                         startX, startY, destinationNode.x, destinationNode.y, 
                                                         sourceEdgeLevel);
                        returnArray[1] = new EdgeSegment(destinationLocus.getEdgeID(), 
                                                         distanceFromDestNodeToDestLocus,
                                                         timeFromDestNodeToDestLocus,
                                                         destinationNode.x, destinationNode.y, endX, endY, 
                                                         destinationEdgeLevel);
                        return returnArray;
                }
                
		aStarNode = this.destinationNode;
		// Fills from index length-2 down to 1 while walking back from the destination, which
		// leaves path edges in travel order.
		int i = returnArray.length-2;
		while(aStarNode.predecessor != null) { // the first and last segments are initialized separately
			
			// Each edge's length and time are differences of the cumulative values at the node and
			// its predecessor.
			returnArray[i] = new EdgeSegment(aStarNode.edgeIDFromPredecessor,
                                                        aStarNode.distanceFromSourceNode - aStarNode.predecessor.distanceFromSourceNode,
                                                        aStarNode.timeFromSourceNode - aStarNode.predecessor.timeFromSourceNode,
							aStarNode.predecessor.x, aStarNode.predecessor.y, aStarNode.x, aStarNode.y,
                                                        aStarNode.edgeLevelFromPredecessor);
			i--;
			aStarNode = aStarNode.predecessor;

		}
                
                
                // returnArray[1] starts at the source node, so the source segment ends there.
                returnArray[0] = new EdgeSegment(sourceLocus.getEdgeID(), 
                                                 distanceFromSourceLocusToSourceNode,
                                                 timeFromSourceLocusToSourceNode,
                                                 startX, startY, returnArray[1].getStartX(), returnArray[1].getStartY(), 
                                                 sourceEdgeLevel);
                
                // returnArray[length-2] ends at the destination node, where the destination
                // segment begins.
                returnArray[returnArray.length-1] = new EdgeSegment(destinationLocus.getEdgeID(),
                                                                    distanceFromDestNodeToDestLocus,
                                                                    timeFromDestNodeToDestLocus,
                                                                    returnArray[returnArray.length-2].getEndX(), 
                                                                    returnArray[returnArray.length-2].getEndY(), 
                                                                    endX, endY, destinationEdgeLevel);
		
		return returnArray;
	}

}
