package oracle.spatial.router.engine;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
* This class provides a hash table with integer keys like Hashtable
* from the java.util package, but without instantiating an Integer
* object for each key.
*
* @see java.util.Hashtable
*/

public class IntHashMap {

  /**
   * Bucket chain node; new entries are pushed onto the head of the chain.
   */
  private static class Entry {
    int key;
    Object value;
    Entry next;
    Entry(int key_, Object value_, Entry next_) {
      key = key_;
      value = value_;
      next = next_;
    }
  }

  /**
  * The hash table data.
  */
  private Entry table[];

  /**
  * The total number of entries in the hash table.
  */
  private int count;

  /**
  * Rehashes the hash table when count reaches this threshold.
  */
  private int threshold;

  /**
  * The load factor for the hashtable.
  */
  private float loadFactor;

  /**
  * Constructs a new, empty hash table with the specified initial
  * capacity and the specified load factor.
  * @param      initialCapacity   the initial number of buckets.
  * @param      loadFactor        a number between 0.0 and 1.0,
  *                               indicating what fraction of
  *                               the buckets in the table should
  *                               be used before re-hashing.
  * @exception  IllegalArgumentException if the initial capacity is less
  *             than or equal to zero, or the load factor ≤ 0.0 or NaN.
  */
  public IntHashMap(int initialCapacity, float loadFactor) {
    if (initialCapacity < 1)
      throw new IllegalArgumentException("Illegal Initial Capacity: "+
      initialCapacity);
    if (loadFactor <= 0 || Float.isNaN(loadFactor))
      throw new IllegalArgumentException("Illegal Load factor: "+
      loadFactor);
    this.loadFactor = loadFactor;
    count = 0;
    table = new Entry[initialCapacity];
    // Truncates: capacity 11 with load 0.75 gives 8, and capacity 1 with load 0.5 gives 0, so the
    // first put rehashes.
    threshold = (int)(initialCapacity * loadFactor);
  }

  /**
  * Returns the number of values in this hashtable.
  * @return  the number of values in this hashtable.
  */
  public final int size() {
    return count;
  }

  /**
  * Tests if this hashtable maps no keys to values.
  * @return  <code>true</code> if this hashtable maps no keys to values;
  *          <code>false</code> otherwise.
  */
  public final boolean isEmpty() {
    return count==0;
  }


  public final void put(int key, Object value) {
    // Makes sure the key is not already in the hashtable.
    Entry tab[] = table;
    // Masking the sign bit keeps the index non-negative for negative keys, such as negated edge
    // ids.
    int index = ( key & 0x7FFFFFFF ) % tab.length;

    // An existing key has its value replaced and count stays the same.
    for (Entry e = tab[ index ]; e != null; e = e.next) {
      if (key==e.key) {
        e.value = value;
        return;
      }
    }


    // Checked before inserting, so the table grows once count already equals the threshold.
    if (count >= threshold) {
      // Rehash the table if the threshold is exceeded
      rehash();
      tab = table;
      // The index is recomputed because the table length, and so the modulus, changed.
      index = ( key & 0x7FFFFFFF ) % tab.length;
    }

    // Creates the new entry.
    tab[ index ] = new Entry(key, value, tab[ index ]);
    count++;
  }

  /**
  * Returns <code>true</code> if and only if this table
  * contains this key.
  * @param key   a key in this hashtable.
  */
  public final boolean containsKey(int key) {
    Entry tab[] = table;
    int index = ( key & 0x7FFFFFFF ) % tab.length;

    for (Entry e = tab[ index ]; e != null; e = e.next) {
      if (key==e.key) {
        return true;
      }
    }
    return false;
  }

  /**
  * Returns the Object to which this table maps
  * the specified key.  Returns <code>null</code> if the key
  * is not mapped to any value in this table.
  * @param    key   a key in the hashtable.
  */
  public final Object get(int key) {
    // A stored null value returns null just like a missing key; containsKey tells them apart.
    Entry tab[] = table;
    int index = ( key & 0x7FFFFFFF ) % tab.length;

    for (Entry e = tab[ index ]; e != null; e = e.next) {
      if (key==e.key) {
        return e.value;
      }
    }
    return null;
  }

  /**
  * Removes the key (and its corresponding value) from this
  * hashtable.
  * This method does nothing if the key is not present in the
  * hashtable.
  * @param   key   the key to be removed.
  * @return  the removed value, or <code>null</code> if the key was absent.
  */
  public final Object remove(int key) {
    Entry tab[] = table;
    int index = ( key & 0x7FFFFFFF ) % tab.length;
    Entry e;
    Entry prev;

    for (e = tab[ index ], prev = null; e != null; prev = e, e = e.next) {
      if (key==e.key) {
        if (prev != null) {
          prev.next = e.next;
        } else {
          tab[ index ] = e.next;
        }
        // The table never shrinks; the threshold stays where the last rehash set it.
        count--;
        return e.value;
      }
    }
    return null;
  }

  /**
  * Returns an iterator over the values in this hashtable.
  * The iterator does not support remove().
  * @return  an iterator over the values in this hashtable.
  */
  public final Iterator valuesIterator() {
    // Walks buckets from the last to the first over the array held at creation, so order is not
    // insertion order.
    return new Iterator() {
      Entry table[] = IntHashMap.this.table;
      int index = table.length;
      Entry entry = null;
      public boolean hasNext() {
        Entry e = entry;
        int i = index;
        Entry t[] = table;
        // Advances to the next non-empty bucket and caches it, so repeated hasNext calls skip
        // nothing.
        while (e == null && i > 0) {
          e = t[--i];
        }
        entry = e;
        index = i;
        return e != null;
      }
      public Object next() {
        Entry e = entry;
        int i = index;
        Entry t[] = table;
        while (e == null && i > 0) {
          e = t[--i];
        }
        entry = e;
        index = i;
        if (e != null) {
          Entry et = entry;
          entry = et.next;
          return et.value;
        }
        throw new NoSuchElementException();
      }
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  /**
  * Increases the capacity of and internally reorganizes this
  * hashtable, in order to accommodate and access its entries more
  * efficiently.  This method is called automatically when the
  * number of keys in the hashtable reaches this hashtable's capacity
  * times its load factor.
  */
  private final void rehash() {
    int oldCapacity = table.length;
    Entry oldTable[] = table;

    // Doubling plus one keeps the size odd: 11 grows to 23, then 47.
    int newCapacity = oldCapacity * 2 + 1;
    Entry newTable[] = new Entry[ newCapacity ];

    threshold = (int)(newCapacity * loadFactor);
    table = newTable;

    // Moving entries reverses their order within each new chain; lookups do not depend on that
    // order.
    for (int i = oldCapacity ; i-- > 0 ;) {
      for (Entry old = oldTable[ i ] ; old != null ; ) {
        Entry e = old;
        old = old.next;
        int index = ( e.key & 0x7FFFFFFF ) % newCapacity;
        e.next = newTable[ index ];
        newTable[ index ] = e;
      }
    }
  }

  /**
  * Not supported; always throws UnsupportedOperationException.
  */
  public final Set keySet () {
    throw new UnsupportedOperationException("keySet() not implemented");
  }
}
