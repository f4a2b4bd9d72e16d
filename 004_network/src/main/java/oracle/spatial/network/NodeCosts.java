package oracle.spatial.network;

/*
 * Util class to be used to sort the partitions according to the 
 * cost of inlink into the external node.
 *
 */

class NodeCosts implements Comparable
{
  int partitionID;
  double ndCost;

  public NodeCosts(int partitionID, double externalCost)
  {
    this.partitionID = partitionID;
    this.ndCost = externalCost;
  }

  /**
   * Sorts ascending by ndCost, so the partition with the cheapest in-link cost comes first. Equal
   * costs, and any NaN, compare 0, so partition ID never breaks a tie.
   */
  public int compareTo(Object obj)
  {
    NodeCosts node = (NodeCosts)obj;
    double oCost = node.ndCost;
    if (ndCost < oCost)
      return -1;
    else if (ndCost > oCost)
      return 1;
    return 0;
  }

  public String toString()
  {
    return ("Partition ID = " + partitionID + " node cost = " + ndCost);
  }

  int getPartitionID()
  {
    return partitionID;
  }

  double getNdCost()
  {
    return ndCost;
  }

}
