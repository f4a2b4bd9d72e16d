/*
 * Each test drives one Edit menu command on the shared editor and then inspects the network object
 * directly, proving that the panels write through to the model. Items that open a modal dialog are
 * clicked asynchronously, and the dialog is found and answered by its title. Items that only swap
 * in an editing panel are clicked and waited for, then filled on the event thread and submitted by
 * button text. Several steps rely on the editor's selection: a created or displayed feature
 * becomes the one that later Modify and Delete items act on.
 */
package oracle.spatial.network.editor;

import static oracle.spatial.network.editor.EditorFixture.*;
import static org.junit.Assert.*;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.Link;
import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkManager;
import oracle.spatial.network.Path;

import org.junit.After;
import org.junit.Test;

/**
 * The Edit menu: create a network; add, modify and delete nodes, links and paths; clear.
 */
public class EditMenuTest
{
  /**
   * Disposes dialogs an assertion left showing, since every test here reuses the same frame.
   */
  @After
  public void closeLeftDialogs() throws Exception
  {
    closeDialogs();
  }

  @Test
  public void createsAnEmptyNetworkAfterTheLossWarning() throws Exception
  {
    NetworkEditor frame = editor();
    show(grid());
    // Clicked asynchronously because the loss warning is modal, and waiting on the event thread
    // would hang until it is answered.
    click(frame.editMenu.createNewNetworkMenuItem);
    press(dialog("Possible Loss of Changes"), "Yes - it's ok to lose changes.");
    // Choosing the SDO type installs the creation panel, which is read below as the current
    // editing panel.
    press(dialog("Select network type"), "SDO Network - Spatial network with SDO_GEOMETRY");
    CreateSDONetworkPanel panel = (CreateSDONetworkPanel)frame.currentEditingPanel;
    onEdt(() -> panel.nameTextField.setText("FRESH"));
    press(panel, "Create");
    Network network = frame.canvasPanel.getNetwork();
    assertEquals("FRESH", network.getName());
    // A network made through this panel is expected to be an SDO geometry network, directed and
    // empty.
    assertTrue(network.isSDOGeometry() && network.isDirected());
    assertEquals(0, network.getNoOfNodes());
    assertEquals("FRESH", frame.networkNameLabel.getText());
  }

  @Test
  public void addsModifiesAndDeletesAnIsolatedNode() throws Exception
  {
    NetworkEditor frame = editor();
    Network network = grid();
    show(network);
    clickAndWait(frame.editMenu.addNewNodeMenuItem);
    CreateSDONodePanel create = (CreateSDONodePanel)frame.currentEditingPanel;
    // The grid holds nodes 1 to 7, so the panel proposes 8 as the next free ID.
    assertEquals("8", create.idTextField.getText());
    onEdt(() -> { create.xTextField.setText("5"); create.yTextField.setText("5"); });
    press(create, "Create");
    assertEquals(5, network.getNode(8).getOrd(0), 0);

    // Modify acts on the selected node, which here must be node 8, just created.
    clickAndWait(frame.editMenu.modifySelectedNodeMenuItem);
    ModifySDONodePanel modify = (ModifySDONodePanel)frame.currentEditingPanel;
    onEdt(() -> { modify.xTextField.setText("6"); modify.nameTextField.setText("MOVED"); });
    press(modify, "Modify");
    assertEquals(6, network.getNode(8).getOrd(0), 0);
    assertEquals("MOVED", network.getNode(8).getName());

    clickAndWait(frame.editMenu.deleteSelectedNodeMenuItem);
    // Deleting node 8 brings the count back to the grid's 7, and the status line marks the network
    // as changed.
    assertEquals(7, network.getNoOfNodes());
    assertEquals("Modified", frame.modifiedStatusLabel.getText());
  }

  @Test
  public void movedNodeKeepsItsLinksDimensions() throws Exception
  {
    NetworkEditor frame = editor();
    Network network = grid();
    Link link = network.getLink(1);
    // Link 1 runs from node 1 at (0, 0) to node 2 at (10, 0); giving it a three-dimensional line
    // with z values 5 and 7 checks that moving a node rewrites only x and y.
    link.setGeometry(JGeometry.createLinearLineString(new double[] {0, 0, 5, 10, 0, 7}, 3, 0));
    show(network);
    // Displaying node 2's information makes it the node the Modify item edits.
    onEdt(() -> frame.displayNodeInformation(network.getNode(2)));
    clickAndWait(frame.editMenu.modifySelectedNodeMenuItem);
    ModifySDONodePanel modify = (ModifySDONodePanel)frame.currentEditingPanel;
    onEdt(() -> modify.xTextField.setText("12"));
    press(modify, "Modify");
    assertEquals(3, link.getGeometry().getDimensions());
    // Only the end vertex's x changes, from 10 to 12; both z values and the start vertex stay as
    // they were.
    assertArrayEquals(new double[] {0, 0, 5, 12, 0, 7}, link.getGeometry().getOrdinatesArray(), 0);
  }

  @Test
  public void addsALinkAndModifiesAnotherKeepingItsShape() throws Exception
  {
    NetworkEditor frame = editor();
    Network network = grid();
    show(network);
    clickAndWait(frame.editMenu.addNewLinkMenuItem);
    CreateSDOLinkPanel create = (CreateSDOLinkPanel)frame.currentEditingPanel;
    onEdt(() -> { create.startNodeIDTextField.setText("1"); create.endNodeIDTextField.setText("6");
                  create.costTextField.setText("4"); });
    press(create, "Create");
    // The grid has links 1 to 8, so the new link is expected under ID 9.
    Link added = network.getLink(9);
    assertSame(network.getNode(6), added.getEndNode());

    Link shaped = network.getLink(7);
    onEdt(() -> frame.displayLinkInformation(shaped));
    clickAndWait(frame.editMenu.modifySelectedLinkMenuItem);
    ModifySDOLinkPanel modify = (ModifySDOLinkPanel)frame.currentEditingPanel;
    onEdt(() -> modify.costTextField.setText("5"));
    press(modify, "Modify");
    assertEquals(5, shaped.getCost(), 0);
    // Link 7 keeps its interior vertex (15, 12) when only its cost is edited.
    assertArrayEquals(new double[] {10, 10, 15, 12, 20, 10}, shaped.getGeometry().getOrdinatesArray(), 0);

    onEdt(() -> frame.displayLinkInformation(added));
    clickAndWait(frame.editMenu.deleteSelectedLinkMenuItem);
    // Deleting link 9 brings the count back to the grid's 8.
    assertEquals(8, network.getNoOfLinks());
  }

  @Test
  public void addsPathsAndDeletesOne() throws Exception
  {
    NetworkEditor frame = editor();
    Network network = grid();
    show(network);
    clickAndWait(frame.editMenu.addNewPathMenuItem);
    CreatePathPanel create = (CreatePathPanel)frame.currentEditingPanel;
    onEdt(() -> { create.startNodeIDTextField.setText("1"); create.endNodeIDTextField.setText("6"); });
    // Links 3, 6 and 7 chain 1-4-5-6, costing 2 + 1 + 1 = 4.
    for (String link : new String[] {"3", "6", "7"})
    {
      onEdt(() -> create.candidateLinkIDTextField.setText(link));
      press(create, "Add Link");
    }
    press(create, "Create");
    // Path 1 already exists in the grid, so the new path is read back as ID 2.
    assertEquals(4, network.getPath(2).getCost(), 0);

    Path found = NetworkManager.shortestPathDijkstra(network, 2, 6);
    onEdt(() -> frame.displayPathInformation(found));
    click(frame.editMenu.addSelectedPathMenuItem);
    // ID 2 was just taken by the created path, so the prompt is expected to show again, and the
    // second answer, 5, is accepted.
    answer("Choose Path's ID", "OK", "2");
    answer("Choose Path's ID", "OK", "5");
    // The path computed outside the editor must now belong to the shown network.
    assertSame(network, network.getPath(5).getNetwork());

    // The path just added is the selected one, so Delete removes ID 5.
    clickAndWait(frame.editMenu.deleteSelectedPathMenuItem);
    assertFalse(network.containsPath(5));
  }

  @Test
  public void clearsTheNetwork() throws Exception
  {
    NetworkEditor frame = editor();
    show(grid());
    // Clicked asynchronously again because the warning is modal; answering Yes leaves the canvas
    // with no network.
    click(frame.editMenu.clearNetworkMenuItem);
    press(dialog("Possible Loss of Changes"), "Yes");
    assertNull(frame.canvasPanel.getNetwork());
  }
}
