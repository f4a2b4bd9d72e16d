/*
 * Drives the editor's View menu through the EditorFixture helpers. Each test opens an editor,
 * shows a network, clicks a menu item and answers the dialog it opens, then checks the information
 * panel, the canvas selection or the canvas symbology. After each test, closeLeftDialogs closes
 * whatever dialogs are still open so they do not carry into the next test.
 */
package oracle.spatial.network.editor;

import static oracle.spatial.network.editor.EditorFixture.*;
import static org.junit.Assert.*;

import java.io.File;

import javax.swing.JFileChooser;

import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkFactory;
import oracle.spatial.network.Node;

import org.junit.After;
import org.junit.Test;

/**
 * The View menu: view a node, link, path or partition; expand and collapse a hierarchy level;
 * labels; the symbology, changed, saved and loaded.
 */
public class ViewMenuTest
{
  @After
  public void closeLeftDialogs() throws Exception
  {
    closeDialogs();
  }

  @Test
  public void viewsNodeLinkPathAndPartition() throws Exception
  {
    NetworkEditor frame = editor();
    Network network = grid();
    // Nodes 5 and 6 are put in partition 2 so that viewing partition 2 at the end has known nodes
    // to select.
    network.getNode(5).setPartitionID(2);
    network.getNode(6).setPartitionID(2);
    show(network);
    ViewMenu view = frame.viewMenu;

    click(view.viewNodeMenuItem);
    answer("View Node", "OK", "4");
    assertSame(network.getNode(4), ((NodePanel)frame.getCurrentInformationPanel()).getNode());
    assertTrue(frame.canvasPanel.selectedNodes.contains(network.getNode(4)));

    click(view.viewLinkMenuItem);
    answer("View Link", "OK", "7");
    assertSame(network.getLink(7), ((LinkPanel)frame.getCurrentInformationPanel()).getLink());

    click(view.viewPathMenuItem);
    answer("View Path", "OK", "1");
    assertSame(network.getPath(1), ((PathPanel)frame.getCurrentInformationPanel()).getPath());
    assertTrue(frame.canvasPanel.selectedPaths.contains(network.getPath(1)));

    click(view.viewNodeMenuItem);
    // The grid is expected to hold no node 99, so the editor shows an error dialog, and it must be
    // pressed away before the next menu item.
    answer("View Node", "OK", "99");
    press(dialog("Attempt to View Node"), "OK");

    click(view.viewPartitionMenuItem);
    answer("View Partition", "OK", "2");
    assertEquals(network.getNodesByPartitionID(2), frame.canvasPanel.selectedNodes);
  }

  @Test
  public void collapsesAndExpandsAHierarchyLevel() throws Exception
  {
    NetworkEditor frame = editor();
    Network network = NetworkFactory.createSDONetwork("LEVELS", 2, true, 0, 2);
    Node parent = NetworkFactory.createSDONode(10, "P", 5, 5);
    network.addNode(parent);
    // Parent sits at hierarchy level 2 and the loop hangs children 1 and 2 under it, so collapsing
    // level 2 has a parent to hide.
    parent.setHierarchyLevel(2);
    for (int i = 1; i <= 2; i++)
    {
      Node child = NetworkFactory.createSDONode(i, null, i * 10, 0);
      network.addNode(child);
      child.setParentNode(parent);
    }
    show(network);

    click(frame.viewMenu.collapseHierarchyMenuItem);
    answer("Collapse Hierarchy", "OK", "2");
    assertTrue(frame.canvasPanel.hiddenNodeParents.contains(parent));
    click(frame.viewMenu.expandHierarchyMenuItem);
    // Answering -1 must leave no hidden parent at all, as the assertion checks.
    answer("Expand Hierarchy", "OK", "-1");
    assertTrue(frame.canvasPanel.hiddenNodeParents.isEmpty());
  }

  @Test
  public void labelsToggleAndSymbologyIsSavedAndLoaded() throws Exception
  {
    NetworkEditor frame = editor();
    show(grid());
    ViewMenu view = frame.viewMenu;
    // The node label flag is read first, so the test checks only that the click flips it, whatever
    // its starting value.
    boolean labels = frame.canvasPanel.symbology.nodeShowLabel;
    clickAndWait(view.showNodeLabelMenuItem);
    assertEquals(!labels, frame.canvasPanel.symbology.nodeShowLabel);
    clickAndWait(view.showLinkLabelMenuItem);
    assertTrue(frame.canvasPanel.symbology.linkShowLabel);
    // Link labels are now on, and the item's text names the opposite action.
    assertEquals("Link Label Off", view.showLinkLabelMenuItem.getText());

    click(view.modifySymbologyMenuItem);
    SymbologyDialog symbologyDialog = (SymbologyDialog)dialog("Symbology");
    // The test expects selecting index 6 of the radius combo box to give a node radius of 7.
    onEdt(() -> symbologyDialog.nodeRadiusPanel.radiusComboBox.setSelectedIndex(6));
    press(symbologyDialog, "OK");
    assertEquals(7, frame.canvasPanel.getSymbology().nodeRadius);

    File file = File.createTempFile("symbology", ".ser");
    file.deleteOnExit();
    click(view.saveSymbologyMenuItem);
    choose("Save", file);
    // The symbology is replaced with a fresh one, so the two checks after loading pass only if the
    // file brought back radius 7 and link labels.
    onEdt(() -> frame.canvasPanel.setSymbology(new Symbology()));
    click(view.loadSymbologyMenuItem);
    choose("Load", file);
    assertEquals(7, frame.canvasPanel.getSymbology().nodeRadius);
    assertTrue(frame.canvasPanel.getSymbology().linkShowLabel);
  }

  /**
   * Picks the file in the showing file chooser of the title.
   */
  static void choose(String title, File file) throws Exception
  {
    JFileChooser chooser = find(dialog(title), JFileChooser.class).get(0);
    // Selecting and approving go through onEdt because Swing components are meant to be touched on
    // the event dispatch thread.
    onEdt(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); });
  }
}
