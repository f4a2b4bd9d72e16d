/*
 * Each test runs one File menu command, either against a database seeded afresh from the schema
 * and data scripts or against the sample network file. Loading goes through load: it clicks the
 * item asynchronously and answers the connect dialog only while the file menu has no connection
 * yet. It then answers the load dialog and polls until a different network is drawn and no loading
 * thread is running. Saving is checked by reading the network back through the test's own
 * connection. A constraint class defined here is loaded by name and then selected in the
 * shortest-path panel to change the route on the grid.
 */
package oracle.spatial.network.editor;

import static oracle.spatial.network.editor.EditorFixture.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;

import oracle.spatial.network.AnalysisInfo;
import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkConstraint;
import oracle.spatial.network.NetworkManager;
import oracle.spatial.network.Path;

import org.h2.tools.RunScript;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The File menu against 004's schema and seed in the stand-in database (SF_NET: 30 nodes in two
 * partitions; NYC_NET: 16 nodes) and the sample network file.
 */
public class FileMenuTest
{
  NetworkEditor frame;
  Connection conn;

  @Before
  public void seed() throws Exception
  {
    frame = editor();
    // The property is set before the first connection; with DB_CLOSE_DELAY=-1 the named in-memory
    // H2 database outlives any single connection, so later connections still find the seeded
    // tables.
    System.setProperty("stubs.db.url", "jdbc:h2:mem:editor005;MODE=Oracle;DEFAULT_CONNECTION=TRUE;DB_CLOSE_DELAY=-1");
    conn = DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:1521:net", "u", "p");
    // Both scripts are read as UTF-8 resources beside the Network class and run in order, schema
    // before data, before every test.
    for (String script : new String[] {"schema.sql", "data.sql"})
      RunScript.execute(conn, new InputStreamReader(Network.class.getResourceAsStream(script), "UTF-8"));
  }

  @After
  public void closeLeftDialogs() throws Exception
  {
    // Dialogs go first so a leftover modal dialog cannot hold the frame; conn stays null if
    // seeding failed before connecting.
    closeDialogs();
    if (conn != null)
      conn.close();
  }

  /**
   * Loads through the File item: connects first where there is no connection yet, then answers
   * the load dialog; returns the network once it is drawn.
   */
  Network load(javax.swing.JMenuItem item, String title, String... answers) throws Exception
  {
    // The previous network lets the wait below tell a newly loaded network from the old one still
    // on the canvas.
    Network before = frame.canvasPanel.getNetwork();
    click(item);
    // Once the file menu holds a connection the connect prompt is skipped; otherwise its text
    // fields are answered in their order.
    if (frame.fileMenu.getConnection() == null)
      answer("Connect to database", "OK", "127.0.0.1", "1521", "spatial", "thin", "u", "p");
    answer(title, "OK", answers);
    // Polls up to 200 times 50 ms, about ten seconds, until the canvas holds another network and
    // no loading thread is busy; flush then lets queued repaints reach the buffer before pixels
    // are counted.
    for (int i = 0; i < 200 && (frame.canvasPanel.getNetwork() == before || NetworkLoadingThread.currentlyLoadingANetwork()); i++)
      Thread.sleep(50);
    flush();
    assertTrue(NetworkEditorTest.drawnPixels(frame.canvasPanel) > 0);
    return frame.canvasPanel.getNetwork();
  }

  @Test
  public void connectsAndLoadsAWholeNetwork() throws Exception
  {
    Network network = load(frame.fileMenu.loadNetworkMenuItem, "Load network from database", "SF_NET");
    assertEquals("SF_NET", network.getName());
    // The seed gives SF_NET 30 nodes across two partitions.
    assertEquals(30, network.getNoOfNodes());
    // The host given at connect time is reported by the frame.
    assertEquals("127.0.0.1", frame.getHost());
    NetworkPanel panel = (NetworkPanel)frame.getCurrentInformationPanel();
    assertEquals("30", panel.nodeCountTextField.getText());
    assertTrue(panel.nodeTableTextField.getToolTipText().contains("NODE_ID"));
  }

  @Test
  public void loadsFilteredNodesAndAPartition() throws Exception
  {
    Network filtered = load(frame.fileMenu.loadNetworkMenuItem, "Load network from database",
                            "SF_NET", "NODE_NAME LIKE '%Market St'");
    // With the node filter the seed yields 6 nodes and 5 links, and the filter text is echoed on
    // the network panel.
    assertEquals(6, filtered.getNoOfNodes());
    assertEquals(5, filtered.getNoOfLinks());
    assertEquals("NODE_NAME LIKE '%Market St'",
                 ((NetworkPanel)frame.getCurrentInformationPanel()).sqlNodeFilterTextField.getText());

    // Partition 2 holds 15 of SF_NET's 30 nodes.
    Network partition = load(frame.fileMenu.loadPartitionMenuItem, "Load network partition from database",
                             "SF_NET", "2");
    assertTrue(partition.isPartition());
    assertEquals(2, partition.getPartitionID());
    assertEquals(15, partition.getNodesByPartitionID(2).size());
  }

  @Test
  public void loadsTheSampleFile() throws Exception
  {
    // The file chooser is modal, so the item is clicked asynchronously and the chooser is answered
    // through ViewMenuTest.choose.
    click(frame.fileMenu.loadXMLFileMenuItem);
    ViewMenuTest.choose("Load", new File(Network.class.getResource("sample_network.xml").toURI()));
    // Waits for the name rather than for a change, because the canvas may hold no network, or
    // another one, before the file loads.
    for (int i = 0; i < 200 && (frame.canvasPanel.getNetwork() == null
                                || !"HARBOUR_NET".equals(frame.canvasPanel.getNetwork().getName())); i++)
      Thread.sleep(50);
    flush();
    assertEquals(7, frame.canvasPanel.getNetwork().getNoOfNodes());
    assertEquals(8, frame.canvasPanel.getNetwork().getNoOfLinks());
    assertEquals("7", ((NetworkPanel)frame.getCurrentInformationPanel()).nodeCountTextField.getText());
    assertTrue(NetworkEditorTest.drawnPixels(frame.canvasPanel) > 0);
  }

  @Test
  public void savesTheNetworkAndReadsItBack() throws Exception
  {
    Network network = load(frame.fileMenu.loadNetworkMenuItem, "Load network from database", "NYC_NET");
    // Any node will do; the first one in the array is renamed directly in memory, then the network
    // is saved through the menu.
    int id = network.getNodeArray()[0].getID();
    network.getNode(id).setName("Renamed");
    clickAndWait(frame.fileMenu.saveNetworkMenuItem);
    assertEquals("Network NYC_NET saved.", frame.messageLabel.getText());
    assertEquals("Unmodified", frame.modifiedStatusLabel.getText());
    // Reading through the test's own connection shows the rename reached the database, not only
    // the in-memory network.
    assertEquals("Renamed", NetworkManager.readNetwork(conn, "NYC_NET").getNode(id).getName());
  }

  /**
   * A constraint that forbids link 2.
   */
  public static class AvoidLinkTwo implements NetworkConstraint
  {
    public boolean isSatisfied(AnalysisInfo info)
    {
      // A null next link is accepted, so only a step onto link 2 is refused.
      return info.getNextLink() == null || info.getNextLink().getID() != 2;
    }

    public boolean requiresPathLinks()
    {
      // isSatisfied reads only the next link, so no path links are requested.
      return false;
    }
  }

  @Test
  public void loadedConstraintSteersTheShortestPath() throws Exception
  {
    click(frame.fileMenu.loadConstraintsMenuItem);
    // The dialog takes a class name; the editor keeps the loaded constraint in constraintMap under
    // that name, which the combo box below selects.
    answer("Load network constraints", "OK", AvoidLinkTwo.class.getName());
    assertTrue(frame.fileMenu.constraintMap.get(AvoidLinkTwo.class.getName()) instanceof AvoidLinkTwo);

    Network network = grid();
    show(network);
    clickAndWait(frame.analysisMenu.shortestPathMenuItem);
    ShortestPathAnalysisPanel panel = (ShortestPathAnalysisPanel)frame.currentAnalysisPanel;
    onEdt(() -> { panel.startNodeIDTextField.setText("1"); panel.endNodeIDTextField.setText("3");
                  panel.constraintComboBox.setSelectedItem(AvoidLinkTwo.class.getName()); });
    press(panel, "Compute");
    Path path = ((ShortestPathResultPanel)frame.getCurrentInformationPanel()).getPath();
    // Normally 1-2-3 costs 2 over link 2; without link 2 the cheapest routes are 1-2-5-6-3
    // (1+2+1+3) and 1-4-5-6-3 (2+1+1+3), both 7.
    assertEquals(7, path.getCost(), 0);
    assertFalse(path.contains(network.getLink(2)));
  }
}
