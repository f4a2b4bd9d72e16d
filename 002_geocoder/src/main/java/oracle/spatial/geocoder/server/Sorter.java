package oracle.spatial.geocoder.server;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Hands out the Road or POI candidates of a list by descending match score; equal scores keep
 * their list order.
 */
public class Sorter
{
  private final ArrayList sorted;
  private int next = 0;

  public Sorter(ArrayList candidates)
  {
    sorted = candidates == null ? new ArrayList() : new ArrayList(candidates);
    sorted.sort(Comparator.comparingInt(Sorter::score).reversed());
  }

  private static int score(Object candidate)
  {
    return candidate instanceof Road ? ((Road) candidate).matchScore : ((POI) candidate).matchScore;
  }

  public boolean hasNext()
  {
    return next < sorted.size();
  }

  public Object getNext()
  {
    return sorted.get(next++);
  }
}
