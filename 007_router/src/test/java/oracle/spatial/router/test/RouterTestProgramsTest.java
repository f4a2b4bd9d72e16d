package oracle.spatial.router.test;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

public class RouterTestProgramsTest
{
  /** A JVM of its own on this class path, with the given arguments; its stderr goes to its stdout. */
  private static Process java(String... args) throws Exception
  {
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin"
      + File.separator + "java", "-cp", System.getProperty("java.class.path")));
    command.addAll(List.of(args));
    return new ProcessBuilder(command).redirectErrorStream(true).start();
  }

  /** VerifyPriorityQueue ends the JVM with status 1 on a wrong order, so it runs in its own. */
  @Test
  public void priorityQueueGivesBackInOrder() throws Exception
  {
    Process p = java(VerifyPriorityQueue.class.getName(), "1000");
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(out, 0, p.waitFor());
    assertTrue(out, out.contains("Basic insert and remove test passed."));
    assertTrue(out, out.contains("Unattractive-update and remove test passed."));
    assertTrue(out, out.contains("Attractive-update and remove test passed."));
  }

  /** The two timing programs; HashMapPerformanceTester throws when IntHashMap gives back a wrong value. */
  @Test
  public void timingProgramsRun() throws Exception
  {
    String out = DatabaseTestProgramsTest.run(HashMapPerformanceTester.class, "1000", "0.75");
    assertTrue(out, out.contains("Time to remove 1000 elements from oracle.spatial.router.engine.IntHashMap: "));
    out = DatabaseTestProgramsTest.run(ObjectCreationTest.class, "1000");
    assertTrue(out, out.startsWith("Created 1000 objects in "));
  }

  /**
   * Locus2LocusTest reads source and destination from stdin, prints the route, writes its points, shows it in a
   * window and prints its directions; at the end of its input it stops asking, but its window keeps the JVM running,
   * so it runs in a JVM of its own, ended then. It needs a display (xvfb-run).
   */
  @Test
  public void locus2LocusTestPrintsTheRouteAndItsDirections() throws Exception
  {
    Assume.assumeFalse("Locus2LocusTest needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
    File points = File.createTempFile("route", ".txt");
    points.deleteOnExit();
    Process p = java("-Dstubs.db.url=jdbc:h2:mem:locus2locus;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM"
      + " 'classpath:oracle/spatial/router/schema.sql'\\;RUNSCRIPT FROM 'classpath:oracle/spatial/router/data.sql'",
      Locus2LocusTest.class.getName(), points.getPath());
    CompletableFuture.delayedExecutor(60, TimeUnit.SECONDS).execute(p::destroy);
    try (OutputStream in = p.getOutputStream())
    {
      in.write("1\n50\n360\n50\n".getBytes());
    }
    StringBuilder out = new StringBuilder();
    BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
    String line;
    while ((line = reader.readLine()) != null && !line.contains("Invalid value!! Try Again.")
           && !line.contains("Standard input closed"))
      out.append(line).append('\n');
    p.destroy();
    assertTrue(out.toString() + line, line != null && line.contains("Standard input closed"));
    assertTrue(out.toString(), out.toString().contains("Distance: 2.17 miles\n"));
    assertTrue(out.toString(), out.toString().contains("The route is 36 segments long.\n"));
    assertTrue(out.toString(), out.toString().contains("1: start out on 1ST ST (going east)"));
    assertEquals(37, Files.readAllLines(points.toPath()).size());
  }

  @Test
  public void directionsAndTurns() throws Exception
  {
    String[] lines = DatabaseTestProgramsTest.run(VerifyDirectionCalculations.class).trim().split("\\R");
    assertEquals(18, lines.length);
    assertEquals("From Redwood City to San Francisco: northwest", lines[0]);
    assertEquals("From Austin to Boston: northeast", lines[4]);
    assertEquals("Turn direction from Washington through New York to Boston: stay straight", lines[14]);
    assertEquals("Turn direction from Washington through Bethesda to Washington: make u turn", lines[15]);
    assertEquals("Turn direction from Bethesda through Washington to New York: turn left", lines[16]);
  }
}
