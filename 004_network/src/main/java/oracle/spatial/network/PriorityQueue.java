package oracle.spatial.network;

import java.util.Arrays;
import java.util.Vector;

/**
 * Binary min-heap of Comparable elements. Positions are 1-based: findElementIndex gives 0 for an
 * element that is not queued.
 */
class PriorityQueue
{
  private Comparable[] p_heap = new Comparable[16];
  private int p_size = 0;

  void insert(Comparable element)
  {
    if (++p_size == p_heap.length)
      p_heap = Arrays.copyOf(p_heap, p_heap.length * 2);
    p_heap[p_size] = element;
    siftUp(p_size);
  }

  /**
   * Removes and returns the lowest element, or null when the queue is empty.
   */
  Comparable deleteMin()
  {
    if (p_size == 0)
      return null;
    Comparable min = p_heap[1];
    deleteElementAt(1);
    return min;
  }

  void deleteElementAt(int index)
  {
    if (index < 1 || index > p_size)
      return;
    p_heap[index] = p_heap[p_size];
    p_heap[p_size--] = null;
    if (index <= p_size)
    {
      siftDown(index);
      siftUp(index);
    }
  }

  /**
   * Position of the first queued element equal to the given one, or 0.
   */
  int findElementIndex(Object element)
  {
    for (int i = 1; i <= p_size; i++)
      if (p_heap[i].equals(element))
        return i;
    return 0;
  }

  boolean isEmpty()
  {
    return p_size == 0;
  }

  int size()
  {
    return p_size;
  }

  void clear()
  {
    Arrays.fill(p_heap, null);
    p_size = 0;
  }

  /**
   * The queued elements in ascending order; the queue is left as it is.
   */
  Vector toVector()
  {
    Comparable[] sorted = Arrays.copyOfRange(p_heap, 1, p_size + 1);
    Arrays.sort(sorted);
    return new Vector(Arrays.asList(sorted));
  }

  private void siftUp(int i)
  {
    while (i > 1 && p_heap[i].compareTo(p_heap[i / 2]) < 0)
    {
      swap(i, i / 2);
      i /= 2;
    }
  }

  private void siftDown(int i)
  {
    while (2 * i <= p_size)
    {
      int child = 2 * i;
      if (child < p_size && p_heap[child + 1].compareTo(p_heap[child]) < 0)
        child++;
      if (p_heap[i].compareTo(p_heap[child]) <= 0)
        return;
      swap(i, child);
      i = child;
    }
  }

  private void swap(int i, int j)
  {
    Comparable t = p_heap[i];
    p_heap[i] = p_heap[j];
    p_heap[j] = t;
  }
}
