package oracle.spatial.network;

/**
 * Stopwatch the TSP steps restart; it holds the time of the last reset.
 */
class NDMTimer
{
  private long p_start = System.currentTimeMillis();

  void reset()
  {
    p_start = System.currentTimeMillis();
  }
}
