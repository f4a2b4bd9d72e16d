/*
 * Builds the editor's View menu, in which each item's listener calls a private handler that
 * prompts through JOptionPane, checks the input against the network held by rootFrame.canvasPanel,
 * and passes the result to the frame's information display or to the canvas's showcase, expand or
 * collapse calls. The two label items flip flags on the canvas's shared Symbology object,
 * re-render, and then rewrite their own text. Symbology can also be edited in a dialog, or written
 * to and read from a file with Java object serialization. A modal SQL dialog builds query text
 * from combo boxes of table and column names. The handlers read rootFrame.canvasPanel at click
 * time, so they act on whatever network and symbology are current then.
 */
package oracle.spatial.network.editor;

import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import oracle.spatial.network.Link;
import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkDataException;
import oracle.spatial.network.Node;
import oracle.spatial.network.Path;

/**
 * Sub-menu displaying more view concerning menu items.
 */
public class ViewMenu extends JMenu
{
  /**
   * Owning editor frame. It is the parent of every dialog and the route to the canvas, network and
   * symbology; the constructor reads its oracleBlue field, so it must not be null.
   */
  NetworkEditor rootFrame;
  JMenuItem  viewNodeMenuItem;
  JMenuItem  viewLinkMenuItem;
  JMenuItem  viewPathMenuItem;
  JMenuItem  viewPartitionMenuItem;
  JMenuItem  viewSQLMenuItem;
  JMenuItem  expandHierarchyMenuItem;
  JMenuItem  collapseHierarchyMenuItem;

  /**
   * The text of this item and the next names the action a click will perform: "Off" while labels
   * are shown, "On" while hidden.
   */
  JMenuItem  showNodeLabelMenuItem;
  JMenuItem  showLinkLabelMenuItem;
  JMenuItem  modifySymbologyMenuItem;
  JMenuItem  saveSymbologyMenuItem;
  JMenuItem  loadSymbologyMenuItem;
  

  /**
   * Constructor
   */
  public ViewMenu(NetworkEditor rootFrame)
  {
    super("View");
    
    // setup initial state of menu item
    Symbology symbology = null;
    // Reads the current symbology only to choose the starting text of the two label items; with no
    // canvas or no symbology both flags stay false and the items offer "On".
    if (rootFrame != null && rootFrame.canvasPanel != null)
      symbology = rootFrame.canvasPanel.symbology; 
    boolean showNodeLabel = false, showLinkLabel = false;
    if (symbology != null)
    {
      showNodeLabel = symbology.nodeShowLabel;
      showLinkLabel = symbology.linkShowLabel;
    }

    this.rootFrame = rootFrame;
    setBackground(this.rootFrame.oracleBlue);
    setForeground(Color.white);

    // Every item follows the same pattern: an anonymous listener that forwards to one private
    // handler, so all work runs on the Swing event thread.
    viewNodeMenuItem = new JMenuItem("View Node...");
    viewNodeMenuItem.addActionListener(new ActionListener()
      { public void actionPerformed( ActionEvent e )
        { processViewNodeRequest(); }
      });
    add(viewNodeMenuItem);

    viewLinkMenuItem = new JMenuItem("View Link...");
    viewLinkMenuItem.addActionListener(new ActionListener()
      { public void actionPerformed( ActionEvent e )
        { processViewLinkRequest(); }
      });
    add(viewLinkMenuItem);

    viewPathMenuItem = new JMenuItem("View Path...");
    viewPathMenuItem.addActionListener(new ActionListener()
      { public void actionPerformed( ActionEvent e )
        { processViewPathRequest(); }
      });
    add(viewPathMenuItem);

    viewPartitionMenuItem = new JMenuItem("View Partition...");
    viewPartitionMenuItem.addActionListener(new ActionListener()
      { public void actionPerformed( ActionEvent e )
        { processViewPartitionRequest(); }
      });
    add(viewPartitionMenuItem);

    expandHierarchyMenuItem = new JMenuItem("Expand HierarchyLevel...");
    expandHierarchyMenuItem.addActionListener(new ActionListener()
      { public void actionPerformed( ActionEvent e )
        { processExpandHierarchyRequest(); }
      });
    add(expandHierarchyMenuItem);
    
    collapseHierarchyMenuItem = new JMenuItem("Collapse HierarchyLevel...");
    collapseHierarchyMenuItem.addActionListener(new ActionListener()
      { public void actionPerformed( ActionEvent e )
        { processCollapseHierarchyRequest(); }
      });
    add(collapseHierarchyMenuItem);
    addSeparator();

    // Picks the text from the flag read above: labels currently shown means the item offers to
    // turn them off.
    if (showNodeLabel)
      showNodeLabelMenuItem = new JMenuItem("Node Label Off ...");
    else
      showNodeLabelMenuItem = new JMenuItem("Node Label On ...");
    showNodeLabelMenuItem.addActionListener(new ActionListener()
      { public void actionPerformed( ActionEvent e )
        { processShowNodeLabelRequest(); }
      });
    add(showNodeLabelMenuItem);
    
    if (showLinkLabel)
      showLinkLabelMenuItem = new JMenuItem("Link Label Off ...");
    else
      showLinkLabelMenuItem = new JMenuItem("Link Label On ...");
    showLinkLabelMenuItem.addActionListener(new ActionListener()
      { public void actionPerformed( ActionEvent e )
        { processShowLinkLabelRequest(); }
      });
    add(showLinkLabelMenuItem);

    addSeparator();

    modifySymbologyMenuItem = new JMenuItem("Modify symbology...");
    modifySymbologyMenuItem.addActionListener(new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      { 
        showSymbologyDialog();
      }
    });
    add(modifySymbologyMenuItem);

    saveSymbologyMenuItem = new JMenuItem("Save symbology...");
    saveSymbologyMenuItem.addActionListener(new ActionListener()
    { 
      public void actionPerformed( ActionEvent e )
      { 
        processSaveSymbologyRequest();
      }
    });
    add(saveSymbologyMenuItem);

    loadSymbologyMenuItem = new JMenuItem("Load symbology...");
    loadSymbologyMenuItem.addActionListener(new ActionListener()
    { 
      public void actionPerformed( ActionEvent e )
      { 
        processLoadSymbologyRequest();
      }
    });
    add(loadSymbologyMenuItem);
  }

  
  /**
   * This method process the View Node menu item.
   */
  private void processViewNodeRequest()
  {
    // The network is checked before prompting, so no input dialog appears when nothing is loaded.
    Network network = rootFrame.canvasPanel.getNetwork();
    if (network == null)
    {
      JOptionPane.showMessageDialog(rootFrame,
        "No network loaded!",
        "Attempt to View Node",
        JOptionPane.ERROR_MESSAGE);
      
      return;
    }

    String answerString = JOptionPane.showInputDialog(rootFrame,
      "Please enter the id of the node: ",
      "View Node",
      JOptionPane.PLAIN_MESSAGE);
    
    // showInputDialog returns null when the user cancels or closes the prompt; that ends the
    // request quietly with no error.
    if (answerString == null)
    {
      return;
    }

    int queryNodeID;
    Exception exception = null;
    try
    {
      // parseInt does not trim, so input such as " 12", an empty string, or a value outside the
      // int range throws and is reported as a format error.
      queryNodeID = Integer.parseInt(answerString);
    }
    catch (NumberFormatException e)
    {
      JOptionPane.showMessageDialog(rootFrame,
        "Invalid format for node id!",
        "Attempt to View Node",
        JOptionPane.ERROR_MESSAGE);

      return;
    }

    Node node;
    try
    {
      // Any NetworkDataException from the lookup is reported as the node being absent from the
      // network.
      node = network.getNode(queryNodeID);
    }
    catch (NetworkDataException e)
    {
      JOptionPane.showMessageDialog(rootFrame,
        "Node " + queryNodeID + " not found in network!",
        "Attempt to View Node",
        JOptionPane.ERROR_MESSAGE);

      return;
    }


    // The same Node object goes first to the frame's information display and then to the canvas
    // highlight.
    rootFrame.displayNodeInformation(node);

    rootFrame.canvasPanel.showcaseNode(node);
  }
  

  /**
   * This method process the View Link menu item.
   */
  private void processViewLinkRequest()
  {
    // Same sequence as the node handler: network check, prompt, cancel check, integer parse,
    // lookup, then display and highlight.
    Network network = rootFrame.canvasPanel.getNetwork();
    if (network == null)
    {
      JOptionPane.showMessageDialog(rootFrame,
        "No network loaded!",
        "Attempt to View Link",
        JOptionPane.ERROR_MESSAGE);
      
      return;
    }

    String answerString = JOptionPane.showInputDialog(rootFrame,
      "Please enter the id of the link: ",
      "View Link",
      JOptionPane.PLAIN_MESSAGE);
    
    if (answerString == null)
    {
      return;
    }

    int queryLinkID;
    Exception exception = null;
    try
    {
      queryLinkID = Integer.parseInt(answerString);
    }
    catch (NumberFormatException e)
    {
      JOptionPane.showMessageDialog(rootFrame,
        "Invalid format for link id!",
        "Attempt to View Link",
        JOptionPane.ERROR_MESSAGE);

      return;
    }

    Link link;
    try
    {
      // Any NetworkDataException from the link lookup is reported as an unknown link id.
      link = network.getLink(queryLinkID);
    }
    catch (NetworkDataException e)
    {
      JOptionPane.showMessageDialog(rootFrame,
        "Link " + queryLinkID + " not found in network!",
        "Attempt to View Link",
        JOptionPane.ERROR_MESSAGE);

      return;
    }

    rootFrame.displayLinkInformation(link);

    rootFrame.canvasPanel.showcaseLink(link);
  }


  /**
   * This method process the View Path menu item.
   */
  private void processViewPathRequest()
  {
    // Same sequence as the node and link handlers, applied to paths.
    Network network = rootFrame.canvasPanel.getNetwork();
    if (network == null)
    {
      JOptionPane.showMessageDialog(rootFrame,
        "No network loaded!",
        "Attempt to View Path",
        JOptionPane.ERROR_MESSAGE);

      return;
    }

    String answerString = JOptionPane.showInputDialog(rootFrame,
      "Please enter the id of the path: ",
      "View Path",
      JOptionPane.PLAIN_MESSAGE);

    if (answerString == null)
    {
      return;
    }

    int queryPathID;
    Exception exception = null;
    try
    {
      queryPathID = Integer.parseInt(answerString);
    }
    catch (NumberFormatException e)
    {
      JOptionPane.showMessageDialog(rootFrame,
        "Invalid format for path id!",
        "Attempt to View Path",
        JOptionPane.ERROR_MESSAGE);

      return;
    }

    Path path;
    try
    {
      path = network.getPath(queryPathID);
    }
    catch (NetworkDataException e)
    {
      JOptionPane.showMessageDialog(rootFrame,
        "Path " + queryPathID + " not found in network!",
        "Attempt to View Path",
        JOptionPane.ERROR_MESSAGE);

      return;
    }

    // The path goes to the information display before the canvas highlights it.
    rootFrame.displayPathInformation(path);

    rootFrame.canvasPanel.showcasePath(path);
  }


  /**
   * This method process the View Partition menu item.
   */
  private void processViewPartitionRequest()
  {
    Network network = rootFrame.canvasPanel.getNetwork();
    if (network == null)
    {
      JOptionPane.showMessageDialog(rootFrame,
        "No network loaded!",
        "Attempt to View Path",
        JOptionPane.ERROR_MESSAGE);
      
      return;	
    }

    String answerString = JOptionPane.showInputDialog(rootFrame,
      "Please enter the id of the partition: ",
      "View Partition",
      JOptionPane.PLAIN_MESSAGE);
    
    if (answerString == null)
    {
      return;
    }

    int queryPartitionID;
    try
    {
      queryPartitionID = Integer.parseInt(answerString);
    }
    catch (NumberFormatException e)
    {
      JOptionPane.showMessageDialog(rootFrame,
        "Invalid format for partition id!",
        "Attempt to View Partition",
        JOptionPane.ERROR_MESSAGE);

      return;
    }
    
    // A null set and an empty set are both reported as not found, so a partition id with no nodes
    // looks the same as one that does not exist.
    Set queryPartitionNodeSet = network.getNodesByPartitionID(queryPartitionID);
    if (queryPartitionNodeSet == null ||queryPartitionNodeSet.size() == 0)
    {
      JOptionPane.showMessageDialog(rootFrame,
        "Partition " + queryPartitionID + " not found in network!",
        "Attempt to View Partition",
        JOptionPane.ERROR_MESSAGE);

      return;	
    }
    // Unlike the other view handlers, no information panel is updated; only the whole node set is
    // passed to the canvas.
    rootFrame.canvasPanel.showcaseNodeSet(queryPartitionNodeSet);
  }
  
  /** This method process the Expand HeriarchyLevel menu item.
   */
  private void processExpandHierarchyRequest()
  {
    Network network = rootFrame.canvasPanel.getNetwork();
    if (network == null)
    {
      JOptionPane.showMessageDialog(rootFrame,
      "No network loaded!",
      "Attempt to Expand Hierarchy",
      JOptionPane.ERROR_MESSAGE);
      
      return;	
    }
    
    // Expansion is refused for flat networks before the level array is read.
    if (!network.isHierarchical())
    {
      JOptionPane.showMessageDialog(rootFrame,
      "Non-Hierarchical Network!",
      "Attempt to Expand Hierarchy",
      JOptionPane.ERROR_MESSAGE);
      
      return;	
    }
    
    int nodeHierarchyLevelArray[] = network.getNodeHierarchyLevelArray();
    
    // A null array or a single-level array leaves nothing to expand, so the user is told instead
    // of prompted.
    if (nodeHierarchyLevelArray == null || nodeHierarchyLevelArray.length == 1)
    {
      JOptionPane.showMessageDialog(rootFrame,
      "Hierarchical Network with one level!",
      "Attempt to Expand Hierarchy",
      JOptionPane.ERROR_MESSAGE);
      
      return;
    }
    
    // The prompt ends with the level list built by getLevelsString; the parsed value, including
    // -1, is passed to the canvas without being checked against that list.
    String answerString = JOptionPane.showInputDialog(rootFrame,
      "Please enter the hierarchy level: (-1 for all levels), "+getLevelsString(),
      "Expand Hierarchy",
      JOptionPane.PLAIN_MESSAGE);
    
    if (answerString == null)
    {
      return;
    }
    
    int queryExpandLevel;
    
    try
    {
      queryExpandLevel = Integer.parseInt(answerString);
    }
    catch (NumberFormatException e)
    {
      JOptionPane.showMessageDialog(rootFrame,
      "Invalid format for hierarchy leve!",
      "Attempt to Expand Hierarchy",
      JOptionPane.ERROR_MESSAGE);
      
      return;
    }
    rootFrame.canvasPanel.expandHierarchicalLevel(queryExpandLevel);
  }
  
  /** This method process the Collapse HierarchyLevel menu item.
   */
  private void processCollapseHierarchyRequest()
  {
    Network network = rootFrame.canvasPanel.getNetwork();
    if (network == null)
    {
      JOptionPane.showMessageDialog(rootFrame,
      "No network loaded!",
      "Attempt to Collpase Hierarchy",
      JOptionPane.ERROR_MESSAGE);
      
      return;	
    }
    
    // Same gate as expansion: a network must be loaded, hierarchical and have more than one level.
    if (!network.isHierarchical())
    {
      JOptionPane.showMessageDialog(rootFrame,
      "Non-Hierarchical Network!",
      "Attempt to Collpase Hierarchy",
      JOptionPane.ERROR_MESSAGE);
      
      return;	
    }
    
    int nodeHierarchyLevelArray[] = network.getNodeHierarchyLevelArray();
    
    if (nodeHierarchyLevelArray == null || nodeHierarchyLevelArray.length == 1)
    {
      JOptionPane.showMessageDialog(rootFrame,
      "Hierarchical Network with one level!",
      "Attempt to Collpase Hierarchy",
      JOptionPane.ERROR_MESSAGE);
      
      return;
    }
    
    // Here -1 is presented as the top level; the entered number goes to the canvas unchanged.
    String answerString = JOptionPane.showInputDialog(rootFrame,
      "Please enter the hierarchy level: "+" (-1 for top level), "+getLevelsString(),
      "Collapse Hierarchy",
      JOptionPane.PLAIN_MESSAGE);
    
    if (answerString == null)
    {
      return;
    }
    
    int queryCollapseLevel;
    
    try
    {
      queryCollapseLevel = Integer.parseInt(answerString);
    }
    catch (NumberFormatException e)
    {
      JOptionPane.showMessageDialog(rootFrame,
      "Invalid format for hierarchy leve!",
      "Attempt to Collpase Hierarchy",
      JOptionPane.ERROR_MESSAGE);
      
      return;
    }
    rootFrame.canvasPanel.collapseHierarchyLevel(queryCollapseLevel);    
  }
  
  /**
   * Builds the level hint appended to the expand and collapse prompts. It walks the level array
   * from last to first and skips entries equal to 1; for example {1, 2, 3} yields "\n(3 2 )". With
   * no network or a single level it returns "", so the prompt gets no hint.
   */
  private String getLevelsString()
  {
    Network network = rootFrame.canvasPanel.getNetwork();
    if (network == null)
    {
      return "";
    }
    int nodeHierarchyLevelArray[] = network.getNodeHierarchyLevelArray();
    
    if (nodeHierarchyLevelArray == null || nodeHierarchyLevelArray.length == 1)
    {
      return "";
    }
    String rtnStr="\n(";
    for (int i=nodeHierarchyLevelArray.length-1;i>=0 ; i--)
    {
      // Entries equal to 1 are left out of the list.
      if (nodeHierarchyLevelArray[i]!=1)
      {
        rtnStr+=nodeHierarchyLevelArray[i]+" ";
      }
    }
    rtnStr+=")";
    return rtnStr;
  }

  /**
   * This method process the Execute SQL Query menu item.
   */
  private void processViewSQLRequest()
  {
    // Declared final, like the widgets below, so the anonymous listeners can capture it.
    final Network network = rootFrame.canvasPanel.getNetwork();
    if (network == null)
    {
      JOptionPane.showMessageDialog(rootFrame,
        "No network loaded!",
        "Attempt to Query",
        JOptionPane.ERROR_MESSAGE);
      
      return;	
    }

    // Modal, so show() at the end blocks until the dialog is disposed.
    final JDialog dialog = new JDialog(rootFrame, "SQL Query", true);
    Container container = dialog.getContentPane();
    // c and r are the width and height shared by every combo box and button.
    int c = 140;
    int r = 20;
    Insets insets = container.getInsets();

    // With no layout manager every component is placed through setBounds, and later positions are
    // computed from the text area's bounds.
    container.setLayout(null);

    final JTextArea sqlQueryArea = new JTextArea("", 10, 40);
    // Bounds are set explicitly, so getWidth() and getHeight() below return 500 and 300 even
    // before the dialog is shown.
    sqlQueryArea.setBounds(10, 10, 500, 300);
    container.add(sqlQueryArea);
    
    // query header combo box
    final JComboBox sqlComboBox = new JComboBox();
    container.add(sqlComboBox);
    // The combo column starts at x = 30 + 500 = 530 and each box is 140 by 20.
    sqlComboBox.setBounds(30 + sqlQueryArea.getWidth(), 50, c, r);
    sqlComboBox.addItem(" Query Header ");
    // The order of entries matters: getSQLQueryInfo maps index 1 to nodes, 2 to links and 3 to
    // paths, and index 3 exists only when the network has a path table.
    String[] queries = null;
    if (network.getPathTableName() != null)
      queries = new String[3];
    else
      queries = new String[2];
    queries[0] = " Query Nodes... ";
    queries[1] = " Query Links... ";
    if (network.getPathTableName() != null)
      queries[2] = " Query Paths...";
    for(int i = 0; i < queries.length; i++)
    {
      sqlComboBox.addItem(queries[i]);
    }

    // Index 0 is a header placeholder that never inserts anything.
    sqlComboBox.setSelectedIndex(0);

    sqlComboBox.addActionListener(new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      { 
        int selected_index = sqlComboBox.getSelectedIndex();
        // Resetting the selection to 0 below fires this listener again; the index check makes that
        // second call do nothing instead of appending twice.
        if (selected_index != 0)
        {
          // The template ends in " WHERE " so the user can continue typing the condition directly.
          String line = getSQLQueryInfo(network, selected_index);            
          sqlQueryArea.append(line);
          sqlQueryArea.grabFocus();

          sqlComboBox.setSelectedIndex(0);
        }
      }
    });
    
    // node attribute combo box
    final JComboBox nodeComboBox = new JComboBox();
    container.add(nodeComboBox);
    nodeComboBox.setBounds(30 + sqlQueryArea.getWidth(), 100 + r, c, r);
    nodeComboBox.addItem("NODE INFO");
    // The first entry is the node table name, followed by column names, each padded with spaces so
    // it can be appended straight into query text.
    String nodeString[] = getNodeTableInfo(network);
    for(int i = 0; i < nodeString.length; i++)
      nodeComboBox.addItem(nodeString[i]);
        
    nodeComboBox.setSelectedIndex(0);
    
    nodeComboBox.addActionListener(new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      { 
        if (nodeComboBox.getSelectedIndex() != 0)
        {                        
          // append adds the text at the end of the area, not at the caret position.
          sqlQueryArea.append((String) nodeComboBox.getSelectedItem());
          sqlQueryArea.grabFocus();

          nodeComboBox.setSelectedIndex(0);
        }
      }
    });
            
    // link attribute combo box
    final JComboBox linkComboBox = new JComboBox();
    container.add(linkComboBox);
    // Placed 50 pixels below the node box, at y = 170.
    linkComboBox.setBounds(30 + sqlQueryArea.getWidth(), 150 + r, c, r);
    linkComboBox.addItem("LINK INFO");
    String linkString[] = getLinkTableInfo(network);
    for(int i = 0; i < linkString.length; i++)
      linkComboBox.addItem(linkString[i]);
    
    linkComboBox.setSelectedIndex(0);
    
    linkComboBox.addActionListener(new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      { 
        if (linkComboBox.getSelectedIndex() != 0)
        {                        
          sqlQueryArea.append((String) linkComboBox.getSelectedItem());
          sqlQueryArea.grabFocus();

          linkComboBox.setSelectedIndex(0);
        }
      }
    });

    // path attribute combo box
    if (network.getPathTableName() != null)
    {
      final JComboBox pathComboBox = new JComboBox();
      container.add(pathComboBox);
      pathComboBox.setBounds(30 + sqlQueryArea.getWidth(), 200 + r, c, r);
      pathComboBox.addItem("PATH INFO");
      String pathString[] = getPathTableInfo(network);    
      for(int i = 0; i < pathString.length; i++)
        pathComboBox.addItem(pathString[i]);
      
      pathComboBox.setSelectedIndex(0);
      
      pathComboBox.addActionListener(new ActionListener()
      {
        public void actionPerformed( ActionEvent e )
        { 
          if (pathComboBox.getSelectedIndex() != 0)
          {                   
            sqlQueryArea.append((String)pathComboBox.getSelectedItem());
            sqlQueryArea.grabFocus();

            pathComboBox.setSelectedIndex(0);
          }
        }
      });
    }
    
    // Execute Query button
    JButton execute_query_button = new JButton("Execute Query");
    execute_query_button.addActionListener(new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      { 
        String query = sqlQueryArea.getText();
        // The text is trimmed before it is handed on, so leading and trailing whitespace never
        // reaches processQueryRequest.
        processQueryRequest(query.trim());
      }
    });

    container.add(execute_query_button);
    // The three buttons sit in one row at y = 310, at x = 10, 170 and 330 (10 + 140 + 20 and 10 +
    // 280 + 40).
    execute_query_button.setBounds(10, 10 + sqlQueryArea.getHeight(), c, r);

    // Clear query button
    JButton clear_query_button = new JButton("Clear");
    clear_query_button.addActionListener(new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      { 
        sqlQueryArea.setText("");
      }
    });
    container.add(clear_query_button);
    
    clear_query_button.setBounds(10 + c + 20, 10 + sqlQueryArea.getHeight(), c, r);

    // Cancel button
    JButton cancel_button = new JButton("Cancel");
    cancel_button.addActionListener(new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      { 
        // The status message is posted before disposal; closing the dialog from its window frame
        // skips this listener and posts no message.
        processCancelRequest();
        dialog.dispose();
      }
    });
    container.add(cancel_button);
    
    cancel_button.setBounds(10 + c * 2 + 40, 10 + sqlQueryArea.getHeight(), c, r);

    // Width is 75 + 500 + 140 + 75 = 790; height is 380 plus the content pane insets read before
    // the dialog was shown.
    dialog.setSize(75 + sqlQueryArea.getWidth() + c + 75, 30 + 
      insets.top + insets.bottom + sqlQueryArea.getHeight() + r + 30); 
    // Centres the dialog over the frame by offsetting the frame's midpoint by half the dialog's
    // size.
    dialog.setLocation(rootFrame.getLocation().x + rootFrame.getWidth() / 2
      - dialog.getWidth() / 2, rootFrame.getLocation().y
      + rootFrame.getHeight() / 2 - dialog.getHeight() / 2);
    dialog.show();
  }

  /**
   * Returns the node table name followed by its column names. The geometry column is added only
   * for SDO geometry networks and the cost column only when the network has node cost.
   */
  private String[] getNodeTableInfo(Network network)
  {
    String node_table_name = network.getNodeTableName();
    Vector v = new Vector();

    v.add(" " + node_table_name + " ");
    v.add("  NODE_ID ");
    v.add("  NODE_NAME ");
    v.add("  NODE_TYPE ");
    v.add("  ACTIVE ");
    v.add("  PARTITION_ID ");
    if (network.isSDOGeometry())
      v.add("  " + network.getNodeGeomColumn() + " ");    
    if (network.hasNodeCost())
      v.add("  " + network.getNodeCostColumn() + " ");
       
    // toArray with a zero-length String array returns a String[] sized exactly to the vector.
    return (String[])v.toArray(new String[0]);
  }
  
  /**
   * Maps a query-header index to a SELECT template; 1 gives nodes, 2 links, 3 paths, and any other
   * index returns null. For a link table named T, index 2 gives "SELECT LINK_ID FROM T WHERE ".
   */
  private String getSQLQueryInfo(Network network, int link_select)
  {
    String s = null;

    switch (link_select)
    {                
      case 1:
        s = "SELECT NODE_ID FROM " + network.getNodeTableName() + " WHERE ";
        break;
      case 2:
        s = "SELECT LINK_ID FROM " + network.getLinkTableName() + " WHERE ";
        break;
      case 3:
        s = "SELECT PATH_ID FROM " + network.getPathTableName() + " WHERE ";
    }

    return s;
  }
  
  /**
   * Same layout as the node list, except that the link cost column is always included.
   */
  private String[] getLinkTableInfo(Network network)
  {
    String link_table_name = network.getLinkTableName();
    Vector v = new Vector();

    v.add(" " + link_table_name + " ");
    v.add(" LINK_ID ");
    v.add(" LINK_NAME ");
    v.add(" LINK_TYPE ");
    v.add(" START_NODE_ID ");
    v.add(" END_NODE_ID ");
    v.add(" ACTIVE ");
    if (network.isSDOGeometry())
      v.add(" " + network.getLinkGeomColumn() + " ");
    v.add(" " + network.getLinkCostColumn() + " ");
    return (String[])v.toArray(new String[0]);  
  }
  
  /**
   * Path table name followed by fixed columns, with the geometry column always included.
   */
  private String[] getPathTableInfo(Network network)
  {
    String path_table_name = network.getPathTableName();
    Vector v = new Vector();

    v.add(" " + path_table_name + " ");
    v.add(" PATH_ID ");
    v.add(" PATH_NAME ");
    v.add(" PATH_TYPE ");
    v.add(" START_NODE_ID ");
    v.add(" END_NODE_ID ");
    v.add(" COST ");
    v.add(" " + network.getPathGeomColumn() + " ");
    return (String[])v.toArray(new String[0]);
  }
  
  /**
   * Writes the query text to standard output.
   */
  private void processQueryRequest(String text)
  {
    System.out.println(text);
  }        

  private void processCancelRequest()
  {
    // Reports the cancellation through the frame's status line.
    rootFrame.displayNonImmediateStatusMessage("SQL Query operation cancelled.");
  }  

  /** This method process the Show Node Label menu item.
   */
  private void processShowNodeLabelRequest()
  {
    Network network = rootFrame.canvasPanel.getNetwork();

    // UNDONE: check whether node label available

    // determine current symbology
    Symbology symbology = rootFrame.canvasPanel.symbology;

    // toggle the node label flag
    if (!symbology.nodeShowLabel)
    {
      symbology.nodeShowLabel = true;
    }
    else
    {
      symbology.nodeShowLabel = false;
    }

    // Re-render after changing the flag so the canvas draws with it; the item text is then set to
    // offer the opposite action.
    rootFrame.canvasPanel.rerender();

    // change content of the menu item
    showNodeLabelMenuItem.setText("Node Label " + (symbology.nodeShowLabel ? "Off" : "On"));
  }


  /** This method process the Show Link Label menu item.
   */
  private void processShowLinkLabelRequest()
  {
    // Mirrors the node label toggle for link labels.
    Network network = rootFrame.canvasPanel.getNetwork();

    // UNDONE: check whether link label available

    // determine current symbology
    Symbology symbology = rootFrame.canvasPanel.symbology;

    // toggle the link label flag
    if (!symbology.linkShowLabel)
    {
      symbology.linkShowLabel = true;
    }
    else
    {
      symbology.linkShowLabel = false;
    }

    rootFrame.canvasPanel.rerender();

    // change content of the menu item
    showLinkLabelMenuItem.setText("Link Label " + (symbology.linkShowLabel ? "Off" : "On"));
  }


  /**
   * This method process the Modiy Symbology menu item.
   */
  private void showSymbologyDialog()
  {
    // The dialog receives the canvas's current symbology object.
    SymbologyDialog dialog = new SymbologyDialog(
      rootFrame,
      rootFrame.canvasPanel.getSymbology()
      );

    // Centres the dialog over the frame using the dialog's size at this point.
    dialog.setLocation(
      rootFrame.getLocation().x + rootFrame.getWidth()/2
        - dialog.getWidth()/2,
      rootFrame.getLocation().y + rootFrame.getHeight()/2
        - dialog.getHeight()/2);
    dialog.setResizable(false);
    dialog.show();
  }


  /**
   * This method process the Save Symbology menu item.
   */
  private void processSaveSymbologyRequest()
  {
    // Any Throwable, whether an I/O error or a serialization failure, ends up in one error dialog
    // that shows its message; cancelling the chooser does nothing.
    try
    {
      JFileChooser fileChooser = new JFileChooser();
      if (fileChooser.showDialog(rootFrame, "Save") == JFileChooser.APPROVE_OPTION)
      {
        File file = fileChooser.getSelectedFile();
        // Creates the chosen file or truncates it if it already exists.
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try
        {
          ObjectOutputStream objectOutputStream = 
            new ObjectOutputStream(
              fileOutputStream);
          // Serializes the whole symbology object graph, so Symbology and everything it references
          // must be Serializable.
          objectOutputStream.writeObject(rootFrame.canvasPanel.getSymbology());
          objectOutputStream.flush();
          objectOutputStream.close();
        }
        finally
        {
          // Closes the file even when creating or writing the object stream fails; on success it
          // runs after the object stream's close and has no further effect.
          fileOutputStream.close();
        }
      }
    }
    catch (Throwable e)
    {
      JOptionPane.showMessageDialog(rootFrame,
        "Problem encountered while trying to save the current symbology: \n"
          + e.getMessage(),
        "Unable to save current symbology",
        JOptionPane.ERROR_MESSAGE);
    }
  }
  

  /**
   * This method process the Load Symbology menu item.
   */
  private void processLoadSymbologyRequest()
  {
    try
    {
      JFileChooser fileChooser = new JFileChooser();
      if (fileChooser.showDialog(rootFrame, "Load") == JFileChooser.APPROVE_OPTION)
      {
        File file = fileChooser.getSelectedFile();
        // The file must already exist; otherwise the constructor throws and the error dialog
        // reports it.
        FileInputStream fileInputStream = new FileInputStream(file);
        Symbology symbology;
        try
        {
          ObjectInputStream objectInputStream = 
            new ObjectInputStream(
              fileInputStream);
          // The cast throws ClassCastException if the file holds another type; that is caught
          // below and the canvas keeps its current symbology.
          symbology = (Symbology)objectInputStream.readObject();
          objectInputStream.close();
        }
        finally
        {
          fileInputStream.close();
        }

        // The new symbology is installed only after the read succeeded and the stream was closed.
        rootFrame.canvasPanel.setSymbology(symbology);
      }
    }
    catch (Throwable e)
    {
      JOptionPane.showMessageDialog(rootFrame,
        "Problem encountered while trying to load symbology: \n"
          + e.getMessage(),
        "Unable to load symbology",
        JOptionPane.ERROR_MESSAGE);
    }
  }


  /**
   * This method parses an atring representing a list of ids.  It presumed that
   * the ids are separated by spaces, commas, tabs, carage returns, or newlines.
   * It allows ranges to be represented using the - character.
   */
  private int[] parseIDs(String line)
  {
    // Parses a list of integer ids separated by spaces, commas, tabs, carriage returns or
    // newlines, expanding ranges. For example "10, 12-14" gives [10, 12, 13, 14], and duplicates
    // are kept. Blank input gives an empty array, and any bad token shows an error dialog and
    // returns null.
    Vector idVector = new Vector();

    // parse the string tokens using StringTokenizer
    StringTokenizer idTokenizer = new StringTokenizer(line, " ,\t\r\n");
    if (idTokenizer == null)
    {
      return null;  // may want to replace return value with empty array
    }

    while (idTokenizer.hasMoreTokens())
    {
      try
      {
        String idStr = idTokenizer.nextToken();

        // check whether the string represents a range
        int index = idStr.indexOf("-");
        // The first '-' splits a range, so "-5" becomes an empty start string that parseInt
        // rejects; negative ids cannot be written.
        if (index != -1)
        {
          String startIDStr = idStr.substring(0, index);
          String stopIDStr  = idStr.substring(index + 1, idStr.length());

          if (startIDStr == null || stopIDStr == null)
          {
            JOptionPane.showMessageDialog(rootFrame,
              "Invalid format for  id!",
              "Attempt to View Node",
              JOptionPane.ERROR_MESSAGE);

            return null;
          }

          // parse the starting and ending values as integers
          int startValue = Integer.parseInt(startIDStr);
          int stopValue  = Integer.parseInt(stopIDStr);

          // A reversed range such as "5-3" is rejected rather than swapped.
          if (startValue > stopValue)
          {
            JOptionPane.showMessageDialog(rootFrame,
              "Invalid format for  id!",
              "Attempt to View Node",
              JOptionPane.ERROR_MESSAGE);
            
            return null;
          }

          // Both ends are inclusive: "3-5" adds 3, 4 and 5.
          for (int id = startValue; id <= stopValue; ++id)
          {
            idVector.add(new Integer(id));
          }
        }
        else
        {
          idVector.add(new Integer(Integer.parseInt(idStr)));
        }
      }
      catch (NumberFormatException e)
      {
        // One malformed token rejects the whole line, and ids parsed before it are discarded.
        JOptionPane.showMessageDialog(rootFrame,
          "Invalid format for  id!",
          "Attempt to View Node",
          JOptionPane.ERROR_MESSAGE);
        
        return null;
      }
    }
    
    // copy vector to an integer array
    int idArray[] = new int[idVector.size()];
    for (int i = 0; i < idVector.size(); ++i)
    {
      idArray[i] = ((Integer)idVector.elementAt(i)).intValue();
    }

    return idArray;
  }  
}
