/*
 * Keeps a binary min-heap of PQElement ordered by getValue in a 1-based array, with an
 * id-to-element map so each id appears at most once. Every element records its own heap index
 * through setIndex, which lets specialInsert lower an existing element's value and sift it up from
 * where it sits.
 */
package oracle.spatial.router.engine;

public class PriorityQueue
{
  private PQElement[] nodes;
  private int size;
  private IntHashMap idToElementMap;

  public PriorityQueue(int initialCapacity)
  {
    if (initialCapacity < 1)
      throw new RoutingEngineException("[REE-0101: riculous initialCapacity for priority queue!!!]");
    size = 0;
    nodes = new PQElement[initialCapacity + 1];  // leave an extra slot at index zero
    idToElementMap = new IntHashMap((int) Math.ceil(initialCapacity / 0.5), 0.5f);
  }

  public void specialInsert(PQElement pqe)
  {
    PQElement e = (PQElement) idToElementMap.get(pqe.getID());
    if (e == null) {
      // Doubles the array length when full, so length 5 holding 4 elements becomes length 10.
      if (size == nodes.length - 1) {  // must reallocate
        PQElement[] tmp = new PQElement[2 * nodes.length];
        System.arraycopy(nodes, 1, tmp, 1, size);
        nodes = tmp;
      }
      idToElementMap.put(pqe.getID(), pqe);
      size++;
      nodes[size] = pqe;
      pqe.setIndex(size);
      promote(size);
    }
    else {
      // Only a smaller value replaces the stored one; its contents are copied into the element
      // already in the heap, so the map entry and the heap slot stay the same object.
      if (pqe.getValue() < e.getValue()) {
        pqe.copyInto(e);  // replace the contents of e with pqe
        promote(e.getIndex()); // move it up in the heap
      }
    }
  }

  public PQElement removeMin()
  {
    if (size == 0)
      throw new RoutingEngineException("[REE-0102: Trying to removeMin() from empty priority queue!!!]");

    PQElement toRemove = nodes[1];
    // The last element moves to the root and sinks; with one element it is moved onto itself and
    // then cleared.
    nodes[1] = nodes[size];
    nodes[1].setIndex(1);
    nodes[size] = null;
    size--;
    heapify(1);
    idToElementMap.remove(toRemove.getID());
    return toRemove;
  }

  public boolean isEmpty()
  {
    return size == 0;
  }

  private void swap(int pos1, int pos2)
  {
    PQElement tmp = nodes[pos1];
    nodes[pos1] = nodes[pos2];
    nodes[pos2] = tmp;
    nodes[pos1].setIndex(pos1);
    nodes[pos2].setIndex(pos2);
  }

  private void promote(int i)
  {
    int j, k;

    j = i;
    k = j / 2;
    // The parent of slot j is j/2; the loop stops at the root, where k becomes 0.
    while (k != 0 && nodes[k].getValue() > nodes[j].getValue()) {
      swap(k, j);
      j = k;
      k = j / 2;
    }
  }

  private void heapify(int i)
  {
    int k, l;

    if (i >= size)
      return;

    k = i << 1;
    l = k | 1;

    if (k > size)
      return;  // no children of vertex i

    if (l > size) { // no right child of vertex i -- it has only the left
      if (nodes[k].getValue() < nodes[i].getValue())
        swap(k, i);
      return;
    }

    float ev, lv, rv;

    lv = nodes[k].getValue();
    rv = nodes[l].getValue();
    ev = nodes[i].getValue();

    if (ev <= lv && ev <= rv)
      return;

    // On equal child values the left child is chosen.
    if (lv <= rv) {
      swap(i, k);
      heapify(k);
    } else {
      swap(i, l);
      heapify(l);
    }
  }
}
