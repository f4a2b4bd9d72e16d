package oracle.spatial.router.test;

import java.util.HashMap;

import oracle.spatial.router.engine.IntHashMap;

/**
 * This class times the performance of various operations on objects
 * of the class "java.util.HashMap" and compares each to the 
 * performance of an operation with the same name on objects of 
 * our class "oracle.spatial.router.engine.IntHashMap," which is 
 * a class for representing a hash table with int keys
 * performing operations that are semantically equivalent to those
 * of java.util.HashMap.
 * 
 * The benefits of using oracle.spatial.router.engine.IntHashMap is
 * that it does not require wrapping instances of "java.lang.Integer"
 * around the "int" key values as is necessary when using java.util.HashMap.
 * The object creation is expensive, and by not requiring it, performance 
 * improvements can be obtained.
 */
public class HashMapPerformanceTester 
{

    public static void main(String[] args) 
    {
        if (args.length != 2) {
            System.err.println("Usage: java HashMapPerformanceTester <num_entries> <load_factor>");
            System.exit(1);
        }
        
        int numEntries = Integer.parseInt(args[0]);
        float loadFactor = Float.parseFloat(args[1]);
        final String hashMapClassName = "java.util.HashMap";
        final String intHashMapClassName = "oracle.spatial.router.engine.IntHashMap";
        // Capacity ceil(numEntries/loadFactor) keeps numEntries below the resize threshold. For
        // example, 1000 entries at 0.75 gives 1334. Both maps get the same sizing.
        HashMap map = new HashMap((int)Math.ceil(numEntries/loadFactor), loadFactor);
        IntHashMap imap = new IntHashMap((int)Math.ceil(numEntries/loadFactor), loadFactor);
        
        // put the objects
        System.out.println("TESTING put() performance: ");
        System.out.println("----------------------------------------");
        long t0 = System.currentTimeMillis();
        // The HashMap loop includes boxing each key into an Integer. Both loops build the same
        // value strings.
        for (int i = 0; i < numEntries; ++i) {
            map.put(new Integer(i), Integer.toString(i));
        }
        long t1 = System.currentTimeMillis()-t0;
        System.out.println("Time to put " + numEntries + " elements into " + hashMapClassName + ": " + t1 + " ms");
        t0 = System.currentTimeMillis();
        for (int i = 0; i < numEntries; ++i) {
            imap.put(i, Integer.toString(i));
        }
        long t2 = System.currentTimeMillis()-t0;
        System.out.println("Time to put " + numEntries + " elements into " + intHashMapClassName + ": " + t2 + " ms");
        // (t1-t2)*100/t1: 200 ms against 150 ms gives 25%. When t1 is 0 the result is NaN or an
        // infinity.
        System.out.println("Improvement by using " + intHashMapClassName + ": " + (t1-t2)*100.0/t1 + "%");
        System.out.println();
        
        // get the objects
        System.out.println("TESTING get() performance: ");
        System.out.println("----------------------------------------");
        t0 = System.currentTimeMillis();
        for (int i = 0; i < numEntries; ++i) {
            // A missing entry makes get return null, which throws NullPointerException here rather
            // than the RuntimeException.
            if (!map.get(new Integer(i)).equals(Integer.toString(i))) {
                throw new RuntimeException("Error in " + map);
            }
        }
        t1 = System.currentTimeMillis()-t0;
        System.out.println("Time to get " + numEntries + " elements from " + hashMapClassName + ": " + t1 + " ms");
        t0 = System.currentTimeMillis();
        for (int i = 0; i < numEntries; ++i) {
            if (!imap.get(i).equals(Integer.toString(i))) {
                throw new RuntimeException("Error in " + imap);
            }
        }
        t2 = System.currentTimeMillis()-t0;
        System.out.println("Time to get " + numEntries + " elements from " + intHashMapClassName + ": " + t2 + " ms");
        System.out.println("Improvement by using " + intHashMapClassName + ": " + (t1-t2)*100.0/t1 + "%");
        System.out.println();
        
        // containsKey
        System.out.println("TESTING containsKey() performance: ");
        System.out.println("----------------------------------------");
        t0 = System.currentTimeMillis();
        for (int i = 0; i < numEntries; ++i) {
            if (!map.containsKey(new Integer(i))) {
                throw new RuntimeException("Error in " + map);
            }
        }
        t1 = System.currentTimeMillis()-t0;
        System.out.println("Time to execute containsKey " + numEntries + " times on " + hashMapClassName + ": " + t1 + " ms");
        t0 = System.currentTimeMillis();
        for (int i = 0; i < numEntries; ++i) {
            if (!imap.containsKey(i)) {
                throw new RuntimeException("Error in " + imap);
            }
        }
        t2 = System.currentTimeMillis()-t0;
        System.out.println("Time to execute containsKey " + numEntries + " times on " + intHashMapClassName + ": " + t2 + " ms");
        System.out.println("Improvement by using " + intHashMapClassName + ": " + (t1-t2)*100.0/t1 + "%");
        System.out.println();
        
        // remove the objects
        System.out.println("TESTING remove() performance: ");
        System.out.println("----------------------------------------");
        t0 = System.currentTimeMillis();
        // Removal runs last because it empties both maps, and the get and containsKey tests need
        // the entries present.
        for (int i = 0; i < numEntries; ++i) {
            if (!map.remove(new Integer(i)).equals(Integer.toString(i))) {
                throw new RuntimeException("Error in " + map);
            }
        }
        t1 = System.currentTimeMillis()-t0;
        System.out.println("Time to remove " + numEntries + " elements from " + hashMapClassName + ": " + t1 + " ms");
        t0 = System.currentTimeMillis();
        for (int i = 0; i < numEntries; ++i) {
            if (!imap.remove(i).equals(Integer.toString(i))) {
                throw new RuntimeException("Error in " + imap);
            }
        }
        t2 = System.currentTimeMillis()-t0;
        System.out.println("Time to remove " + numEntries + " elements from " + intHashMapClassName + ": " + t2 + " ms");
        System.out.println("Improvement by using " + intHashMapClassName + ": " + (t1-t2)*100.0/t1 + "%");
        System.out.println();
    }
}
