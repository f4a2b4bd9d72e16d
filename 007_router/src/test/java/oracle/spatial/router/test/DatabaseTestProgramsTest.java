package oracle.spatial.router.test;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import oracle.spatial.router.RouterDatabase;

import org.junit.BeforeClass;
import org.junit.Test;

/** The test programs that read the partition table, on the grid network. */
public class DatabaseTestProgramsTest
{
  @BeforeClass
  public static void load() throws Exception
  {
    RouterDatabase.load("databaseTestProgramsTest");
  }

  private static String run(Class program, String... args) throws Exception
  {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try
    {
      program.getMethod("main", String[].class).invoke(null, (Object) args);
    }
    finally
    {
      System.setOut(old);
    }
    return buf.toString();
  }

  /** Every partition of the grid is one connected piece, followed along edge directions and regardless of them. */
  @Test
  public void connectivityAnalyzersCoverEachPartitionInOneIteration() throws Exception
  {
    String out = run(CursoryConnectivityAnalyzer.class);
    for (int p = 0; p <= 4; p++)
      assertTrue(out, out.contains("It took 1 iterations to cover partition " + p + "\n"));
    assertTrue(out, out.contains("Partition 0 has 76 total number of nodes."));
    out = run(UndirectedConnectivityAnalyzer.class, "2");
    assertTrue(out, out.contains("Partition 2 has 100 total number of nodes."));
    assertTrue(out, out.contains("It took 1 iterations to cover partition 2\n"));
  }
}
