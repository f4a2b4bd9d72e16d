/*
 * Defines a network source for the loader thread, which reads its name, calls loadNetwork and asks
 * for SQL filters numbered 1 to 3.
 */
package oracle.spatial.network.editor;

import oracle.spatial.network.Network;

interface NetworkLoadingMethod
{
  public Network loadNetwork() throws Exception;
  public String getNetworkName();

  public boolean isPartition();
  public int getPartitionID();
  public void setPartitionID(int partitionID);
  public String getSQLFilter(int filterNumber);
  public boolean linksWithinNodeSet();

}
