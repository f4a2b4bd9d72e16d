package oracle.spatial.router.engine;

import static org.junit.Assert.*;

import org.junit.Test;

public class IntHashMapTest
{
  /** What HashMapPerformanceTester exercises: put, get, containsKey and remove, past a rehash. */
  @Test
  public void keepsAndFindsWhatIsPut()
  {
    IntHashMap map = new IntHashMap(1, 0.5f);
    for (int i = -500; i <= 500; i++)
      map.put(i, Integer.toString(i));
    map.put(7, "seven");
    assertEquals(1001, map.size());
    assertEquals("seven", map.get(7));
    assertEquals("-500", map.get(-500));
    assertTrue(map.containsKey(500));
    assertNull(map.get(501));
    assertEquals("-3", map.remove(-3));
    assertFalse(map.containsKey(-3));
    assertNull(map.remove(-3));
    assertEquals(1000, map.size());
  }
}
