package oracle.spatial.router.test;

/**
 * This class times the performance of object creation on a computer 
 * by creating n objects and printing the time it takes to create them
 * all on stdout.  
 */
public class ObjectCreationTest 
{
    public static void main(String[] args) {
        // Each new Integer replaces the previous one in obj, so at most one stays reachable.
        Object obj = null;
        
        
        if (args.length != 1) {
            System.err.println("Usage: java ObjectCreationTest <num_objects>");
            System.exit(1);
        }
        
        int numObjs = Integer.parseInt(args[0]);
        
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < numObjs; ++i) {
            obj = new Integer(i);               
        }
        long t1 = System.currentTimeMillis();
        System.out.println("Created " + numObjs + " objects in " + (t1-t0) + " ms");
        // 50 ms for 1,000,000 objects gives 0.00005 ms each. numObjs of 0 yields NaN or Infinity.
        System.out.println("Average time to create an object: " + (t1-t0)/(double)numObjs + "ms");
    }
}
