package oracle.spatial.type;

import java.io.Serializable;

import oracle.sql.NUMBER;

/**
 * An SDO_NUMBER_ARRAY value (ids of nodes, links or paths) as NetworkWrapper's procedures take and
 * return it. Serializable, so the database passes it to and from the procedures as a Java object.
 */
public class SdoNumberArray implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final NUMBER[] elements;

  public SdoNumberArray(NUMBER[] elements)
  {
    this.elements = elements.clone();
  }

  public int length()
  {
    return elements.length;
  }

  /** The element at the 0-based index i. */
  public NUMBER getElement(int i)
  {
    return elements[i];
  }
}
