package oracle.spatial.router.test;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

public class RouterTestProgramsTest
{
  /** VerifyPriorityQueue ends the JVM with status 1 on a wrong order, so it runs in its own. */
  @Test
  public void priorityQueueGivesBackInOrder() throws Exception
  {
    Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-cp", System.getProperty("java.class.path"), VerifyPriorityQueue.class.getName(), "1000")
        .redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(out, 0, p.waitFor());
    assertTrue(out, out.contains("Basic insert and remove test passed."));
    assertTrue(out, out.contains("Unattractive-update and remove test passed."));
    assertTrue(out, out.contains("Attractive-update and remove test passed."));
  }

  @Test
  public void directionsAndTurns() throws Exception
  {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      VerifyDirectionCalculations.main(new String[0]);
    }
    finally {
      System.setOut(old);
    }
    String[] lines = buf.toString().trim().split("\\R");
    assertEquals(18, lines.length);
    assertEquals("From Redwood City to San Francisco: northwest", lines[0]);
    assertEquals("From Austin to Boston: northeast", lines[4]);
    assertEquals("Turn direction from Washington through New York to Boston: stay straight", lines[14]);
    assertEquals("Turn direction from Washington through Bethesda to Washington: make u turn", lines[15]);
    assertEquals("Turn direction from Bethesda through Washington to New York: turn left", lines[16]);
  }
}
