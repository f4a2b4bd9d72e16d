/*
 * Checks PriorityQueue ordering and its handling of repeated insertions of the same ID. Element
 * supplies the key, ID and index slot the queue works with. main runs three rounds over n
 * elements, using IDs 1..n with values n..1, so removeMin must return IDs n down to 1. The second
 * round reinserts every ID with the worse value n*10, and the third inserts that worse value first
 * and the better one second. After each round the queue must be empty, and any mismatch prints a
 * message and exits with status 1.
 */
package oracle.spatial.router.test;

import oracle.spatial.router.engine.PQElement;
import oracle.spatial.router.engine.PriorityQueue;

/**
 * Test driver class for <code>PriorityQueue</code>.
 *
 */
public class VerifyPriorityQueue
{
    /**
     * Queue entry whose float value is the ordering key; index is the slot the queue records
     * through setIndex.
     */
    public static class Element implements PQElement
    {
        private int id;
        private float value;
        private int index;

        public Element(int id, float value)
        {
            this.id = id;
            this.value = value;
        }

        public float getValue()
        {
            return value;
        }

        public int getID()
        {
            return id;
        }

        public int getIndex()
        {
            return index;
        }

        public void setIndex(int index)
        {
            this.index = index;
        }

        /**
         * Copies only value and id into e, leaving e's own index unchanged.
         */
        public void copyInto(PQElement e)
        {
            Element pe = (Element) e;
            pe.value = this.value;
            pe.id = this.id;
        }

        public String toString()
        {
            return "(id = " + this.id + ", value = " + this.value + ")";
        }
    }

    public static void main(String[] args)
    {
        if (args.length != 1)
        {
            System.err.println
                ("Usage: java VerifyPriorityQueue <numelements>");
            System.exit(1);
        }

        int n = Integer.parseInt(args[0]);

        // The constructor receives n/2, half the number of elements inserted per round.
        PriorityQueue pq = new PriorityQueue(n/2);

        for (int i = 1; i <= n; i++)
        {
            // Value n-i+1 makes IDs and values run opposite ways: for n=4, IDs 1..4 get values
            // 4,3,2,1, so removal must yield 4,3,2,1. With n=0 no element is inserted and every
            // round passes trivially.
            pq.specialInsert(new Element(i, n-i+1));
        }

        for (int i = n; i >= 1; i--)
        {
            if (pq.removeMin().getID() != i)
            {
                System.err.println
                    ("Priority Queue implementation incorrect!");
                System.exit(1);
            }
        }

        if (!pq.isEmpty())
        {
            System.err.println
                ("Priority Queue should be empty but it is not!");
            System.exit(1);
        }

        System.err.println("Basic insert and remove test passed.");

        // insert into queue again with decreasing values by increasing id

        for (int i = 1; i <= n; i++)
            pq.specialInsert(new Element(i, n-i+1));
        
        // next, start re-inserting elements with an unattractive value

        for (int i = 1; i <= n; i++)
            pq.specialInsert(new Element(i, n*10));

        // now remove elements and ensure they are correct
        
        for (int i = n; i >= 1; i--)
        {
            // Leftover n*10 entries would come out after these n removals, because every value up
            // to n is below n*10; the emptiness check below is what would catch them.
            if (pq.removeMin().getID() != i)
            {
                System.err.println
                    ("Priority Queue implementation incorrect!");
                System.exit(1);
            }
        }

        if (!pq.isEmpty())
        {
            System.err.println
                ("Priority Queue should be empty but it is not!");
            System.exit(1);
        }

        System.out.println("Unattractive-update and remove test passed.");

        // insert into queue again with higher values by increasing id

        for (int i = 1; i <= n; i++)
            pq.specialInsert(new Element(i, n*10));

        // now start re-inserting elements with an attractive value

        for (int i = 1; i <= n; i++)
            pq.specialInsert(new Element(i, n-i+1));

        // now remove elements and ensure they are correct
        
        for (int i = n; i >= 1; i--)
        {
            // The order n..1 can only appear if the later, smaller values applied to IDs already
            // queued. The emptiness check then requires that none of the earlier n*10 entries
            // remain.
            if (pq.removeMin().getID() != i)
            {
                System.err.println
                    ("Priority Queue implementation incorrect!");
                System.exit(1);
            }
        }

        if (!pq.isEmpty())
        {
            System.err.println
                ("Priority Queue should be empty but it is not!");
            System.exit(1);
        }


        System.out.println("Attractive-update and remove test passed.");
    }
}
