/*
 * Keeps a bounded, reference-counted set of partitions loaded from the subnetwork blob column of a
 * database table, and evicts the least recently accessed unreferenced one when full. A caller gets
 * a partition from obtainPartitionReference and must hand it back to releasePartitionReference.
 * While its count is above zero an entry cannot be evicted, and a caller needing room waits until
 * a release brings some count to zero. Loading, eviction and counting all run under the cache's
 * own lock. One byte buffer, sized at construction to the largest blob in the table, is reused for
 * every load.
 */
package oracle.spatial.router.engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.jdbc.pool.OracleConnectionCacheImpl;
import oracle.sql.BLOB;

/**
 * This class implements a cache of Partition.
 * There is a limit to the number of Partitions that the cache holds.
 * The cache employs LRU as the eviction policy, but allows a user
 * have a Partition from the cache so long as the user does not release
 * the reference.<br>
 */
public class PartitionCache
{
  private OracleConnectionCacheImpl conn_cache;
  /**
   * Upper bound on cached partitions; currentCacheSize tracks the count and must match the number
   * of entries in partitionMap.
   */
  private int cacheSizeLimit;
  private int currentCacheSize;
  private Map partitionMap;
  /**
   * Shared scratch space for blob bytes, reused because its only loader runs under the cache lock,
   * one load at a time.
   */
  private byte[] blobBuffer;
  private String partition_table_name = "partition";

  /**
   * Per-partition bookkeeping: lastAccessTime orders eviction and referenceCount counts callers
   * that have not yet released the partition.
   */
  private static class Entry
  {
    Partition partition;
    long lastAccessTime;
    int referenceCount;
  }


  PartitionCache(OracleConnectionCacheImpl conn_cache, int cacheSizeLimit, String partition_table_name)
  {
    // A limit below one is rejected, since obtainPartitionReference could then never make room for
    // a partition.
    if (cacheSizeLimit < 1)
      throw new RoutingEngineException("[REE-0113: Ridiculously low cacheSizeLimit provided to PartitionCache constructor: " +
                              cacheSizeLimit + "]");

    this.cacheSizeLimit = cacheSizeLimit;
    this.currentCacheSize = 0;
    this.conn_cache = conn_cache;
    this.partition_table_name = partition_table_name;
    // Queries the table now, so construction fails with REE-0116 if the query raises an
    // SQLException.
    allocateBlobBuffer();
    // Twice the limit at load factor 0.5, so a limit of 10 gives capacity 20.
    partitionMap = new HashMap((int) Math.ceil(cacheSizeLimit / 0.5), 0.5f);
  }

  private void allocateBlobBuffer()
  {
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;

    try {
      conn = conn_cache.getConnection();
      stmt = conn.createStatement();
      rs =
        stmt.executeQuery("SELECT MAX(dbms_lob.getlength(subnetwork)) FROM " + partition_table_name);
      if (!rs.next())
        throw new RoutingEngineException("[REE-0115: Partition table appears to be empty.]");
      // The buffer length equals the largest blob length in the table, and every later load relies
      // on its blob fitting in it.
      blobBuffer = new byte[rs.getInt(1)];
    }
    catch (SQLException sqle) {
      throw new RoutingEngineException("[REE-0116: SQLException caught while trying to find out maximum partition blob size: ["
                              + sqle.getMessage() + "]]");
    }
    finally {
      // Each close is guarded separately, so a null resource left by an earlier failure, or a
      // failing close, does not skip the remaining closes.
      try {
        rs.close();
      }
      catch (Exception e) {}
      try {
        stmt.close();
      }
      catch (Exception e) {}
      try {
        conn.close();
      }
      catch (Exception e) {}
    }
  }


  synchronized void releasePartitionReference(Partition partition)
  {
    if (partition == null)
      return;

    Entry entry = (Entry) partitionMap.get(new Integer(partition.getID()));

    if (entry == null)
      throw new RoutingEngineException("[REE-0117: Trying to releasePartitionReference(), but not in cache; id: " +
                              partition.getID() + "]");

    // A count already at zero means more releases than obtains for this partition; this is
    // reported rather than allowed to go negative.
    if (entry.referenceCount <= 0)
      throw new RoutingEngineException("[REE-0118: Trying to releasePartitionReference(), but referenceCount is invalid: "
                              +
                              entry.referenceCount + " for partition id " +
                              partition.getID() +
                              "]");

    // Releasing counts as an access, so among unreferenced entries a just-released one is evicted
    // last.
    entry.lastAccessTime = System.currentTimeMillis();
    entry.referenceCount--;

    // Wakes threads waiting in obtainPartitionReference, since an entry with count zero can now be
    // evicted.
    if (entry.referenceCount == 0)
      this.notifyAll();
  }

  synchronized Partition obtainPartitionReference(int partitionID)
  {
    Entry entry = null;
    Integer id = new Integer(partitionID);

    // Loops only while the partition is absent and the cache is full. Each pass evicts one
    // unreferenced entry, or waits for a release and then re-checks, because another thread may
    // have loaded the same partition meanwhile. With limit 2, partition 5 unreferenced and 7 held,
    // a request for 9 evicts 5 and leaves the loop.
    while ((entry = (Entry) partitionMap.get(id)) == null && currentCacheSize == cacheSizeLimit) {
      if (!evictLeastRecentlyUsedWithReferenceCountOfZero()) {
        try {
          this.wait();
        }
        catch (InterruptedException e) {
          throw new RoutingEngineException("[REE-0119: InterruptedException caught while "
                                  + "wait()ing in PartitionCache.obtainPartitionReference(): ["
                                  +
                                  e.getMessage() + "]]");
        }
      }
    }

    // A hit only raises the count and the access time; no database work is done.
    if (entry != null) { // Entry was in the cache.
      entry.referenceCount++;
      entry.lastAccessTime = System.currentTimeMillis();
      return entry.partition;
    }
    else {
      if (currentCacheSize >= cacheSizeLimit)
        throw new RoutingEngineException("[REE-0120: Severe Error in PartitionCache: currentCacheSize >= cacheSizeLimit]");
      entry = new Entry();
      entry.referenceCount = 1;
      long startTime = System.currentTimeMillis();
      System.err.print("\tLoading partition " + partitionID + " from database: ");
      // The load runs while holding the lock, so other callers block until it finishes; a failure
      // throws before the entry is added or the size is counted.
      entry.partition = loadPartitionFromDatabase(partitionID);
      long endTime = System.currentTimeMillis();
      System.err.println((endTime - startTime) + " ms");
      entry.lastAccessTime = System.currentTimeMillis();
      partitionMap.put(id, entry);
      currentCacheSize++;
      return entry.partition;
    }
  }

  private Partition loadPartitionFromDatabase(int partition_id)
  {
    DataInputStream in = null;
    Connection conn = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try {
      conn = conn_cache.getConnection();
      pstmt =
        conn.prepareStatement("SELECT subnetwork FROM " + partition_table_name + " WHERE partition_id = ?");
      pstmt.setInt(1, partition_id);
      rs = pstmt.executeQuery();

      if (!rs.next())
        throw new RoutingEngineException("[REE-0121: Could not find blob corresponding to partition "
                                + partition_id + "]");

      BLOB b = (BLOB) rs.getBlob(1);

      int len = (int) b.length();

      // Blob positions start at 1; the bytes go to the front of the shared buffer, which must be
      // at least len long.
      b.getBytes(1, len, blobBuffer);

      in = new DataInputStream(new ByteArrayInputStream(blobBuffer, 0, len));

      // The stream is bounded to len, so bytes left in the buffer from a longer earlier blob are
      // never read.
      return Partition.readPartition(in);
    }
    catch (java.sql.SQLException sqle) {
      // SQL and IO errors are both wrapped in RoutingEngineException along with the partition id.
      throw new RoutingEngineException("[REE-0122: SQLException caught while trying to read Partition " +
                              partition_id + " from the database: ["
                              + sqle.getMessage() + "]]");
    }
    catch (java.io.IOException ioe) {
      throw new RoutingEngineException("[REE-0123: IOException caught while trying to read Partition " +
                              partition_id + " from the database: ["
                              + ioe.getMessage() + "]]");
    }
    finally {
      try {
        in.close();
      }
      catch (Exception e) {}
      try {
        rs.close();
      }
      catch (Exception e) {}
      try {
        pstmt.close();
      }
      catch (Exception e) {}
      try {
        conn.close();
      }
      catch (Exception e) {}
    }
  }

  /**
   * Scans every entry and picks the unreferenced one with the oldest access time; on equal times
   * the first one seen is kept. Returns false when every entry is referenced, which tells
   * obtainPartitionReference to wait.
   */
  synchronized boolean evictLeastRecentlyUsedWithReferenceCountOfZero()
  {
    long leastAccessTime = Long.MAX_VALUE;
    Entry entryToEvict = null;

    Iterator itr = partitionMap.values().iterator();

    while (itr.hasNext()) {
      Entry entry = (Entry) itr.next();

      if (entry.referenceCount == 0 && entry.lastAccessTime < leastAccessTime) {
        leastAccessTime = entry.lastAccessTime;
        entryToEvict = entry;
      }
    }

    if (entryToEvict == null) {
      return false;
    }

    Partition toEvict = entryToEvict.partition;
    // Removing the entry and lowering the count together keep currentCacheSize equal to the map
    // size.
    partitionMap.remove(new Integer(entryToEvict.partition.getID()));
    currentCacheSize--;
    // Clears the evicted partition's node-to-edge links once it is out of the map.
    toEvict.prepareForGarbageCollection();
    return true;
  }
}
