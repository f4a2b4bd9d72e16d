/*
 * Builds the Edit menu of the network editor frame and routes each item's action to a handler that
 * checks the current network and selection before acting. Every handler reads shared state through
 * the stored frame: the network held by its canvas panel, and the information panel currently
 * shown, whose concrete type (node, link or path panel) decides what is selected. Create and
 * modify actions hand off to an editing panel installed on the frame. Add-selected-path and the
 * delete actions change the network directly, then refresh the information view, canvas, status
 * message, modified label and analysis result panel. Unsaved changes are confirmed before the
 * network is replaced or cleared.
 */
package oracle.spatial.network.editor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import oracle.spatial.network.Link;
import oracle.spatial.network.Network;
import oracle.spatial.network.Node;
import oracle.spatial.network.Path;

/**
 * The Edit menu of the Network Editor application. Provides services to perform
 * high level edits such as add new node, delete link, etc.
 */
public class EditMenu extends JMenu
{
  /**
   * Owning frame. Every handler reaches the canvas panel, the current information panel, the
   * status bar and the editing-panel slot through it, so it has to be set before any item can
   * fire; the constructor does this.
   */
  NetworkEditor   rootFrame;

  /**
   * Items are kept as fields, though their listeners are wired once in the constructor. All of
   * them start enabled, so each handler does its own checks at click time rather than relying on
   * disabled items.
   */
  JMenuItem       createNewNetworkMenuItem,
                  addNewNodeMenuItem,
                  addNewLinkMenuItem,
                  addNewPathMenuItem,
                  addSelectedPathMenuItem,
                  deleteSelectedNodeMenuItem,
                  deleteSelectedLinkMenuItem,
                  deleteSelectedPathMenuItem,
                  modifySelectedNodeMenuItem,
                  modifySelectedLinkMenuItem,
                  clearNetworkMenuItem;
                  
  /**
    * Constructs Edit menu and its menu items.
    */                

  public EditMenu ( NetworkEditor rootFrame )
  {
    // The label passed to the superclass is the text shown on the menu bar.
    super ( "Edit" );

    // Stored first because the colour calls below read the frame's palette fields, which must
    // already be set on the frame passed in.
    this.rootFrame = rootFrame;

    // set color scheme
    setBackground ( rootFrame.oracleBlue );
    setForeground ( Color.white );

    // add create network menu item
    createNewNetworkMenuItem = new JMenuItem ( "Create new network..." );
    // Each item gets an anonymous listener that only forwards to a private handler, so all the
    // logic for an item lives in its process method below.
    createNewNetworkMenuItem.addActionListener ( new ActionListener()
    {
      public void actionPerformed ( ActionEvent event )
      {
        processCreateNewNetworkRequest();
      }
    });
    add ( createNewNetworkMenuItem );
    // JMenuItem is enabled by default. The explicit call keeps the enabled state visible next to
    // each item, and every item below follows the same pattern.
    createNewNetworkMenuItem.setEnabled(true);
    
    // Separators split the menu into groups: creating a network, adding elements, deleting
    // selected elements, modifying selected elements, and clearing.
    addSeparator();
    
    // add addNewNode menu item
    addNewNodeMenuItem = new JMenuItem ( "Add new node to network..." );
    addNewNodeMenuItem.addActionListener ( new ActionListener()
    {
      public void actionPerformed ( ActionEvent event )
      {
        processAddNewNodeRequest();
      }
    });
    add ( addNewNodeMenuItem );
    addNewNodeMenuItem.setEnabled(true);
    
    // add addNewLink menu item
    addNewLinkMenuItem = new JMenuItem ( "Add new link to network..." );
    addNewLinkMenuItem.addActionListener ( new ActionListener()
    {
      public void actionPerformed ( ActionEvent event )
      {
        processAddNewLinkRequest();
      }
    });
    add ( addNewLinkMenuItem );
    addNewLinkMenuItem.setEnabled(true);
    
    // add addNewPath menu item
    addNewPathMenuItem = new JMenuItem ( "Add new path to network..." );
    addNewPathMenuItem.addActionListener ( new ActionListener()
    {
      public void actionPerformed ( ActionEvent event )
      {
        processAddNewPathRequest();
      }
    });
    add ( addNewPathMenuItem );
    addNewPathMenuItem.setEnabled(true);
    
    // add addSelectedPath menu item
    addSelectedPathMenuItem = new JMenuItem ( "Add selected path to network..." );
    // Unlike the add-new items, which open an editing panel, this item inserts the path already
    // shown in the information panel into the loaded network.
    addSelectedPathMenuItem.addActionListener ( new ActionListener()
    {
      public void actionPerformed ( ActionEvent event )
      {
        processAddSelectedPathRequest();
      }
    });
    add ( addSelectedPathMenuItem );
    addSelectedPathMenuItem.setEnabled(true);
    
    addSeparator();
    
    // add deleteNode menu item
    deleteSelectedNodeMenuItem = new JMenuItem ( 
                                   "Delete selected node from network" );
    // The delete items act on whatever node, link or path the current information panel shows, so
    // there is no separate step to pick the target.
    deleteSelectedNodeMenuItem.addActionListener ( new ActionListener()
    {
      public void actionPerformed ( ActionEvent event )
      {
        processDeleteSelectedNodeRequest();
      }
    });
    add ( deleteSelectedNodeMenuItem );
    deleteSelectedNodeMenuItem.setEnabled(true);
    
    // add deleteLink menu item
    deleteSelectedLinkMenuItem = new JMenuItem ( 
                                   "Delete selected link from network" );
    deleteSelectedLinkMenuItem.addActionListener ( new ActionListener()
    {
      public void actionPerformed ( ActionEvent event )
      {
        processDeleteSelectedLinkRequest();
      }
    });
    add ( deleteSelectedLinkMenuItem );
    deleteSelectedLinkMenuItem.setEnabled(true);
    
    // add deletePath menu item
    deleteSelectedPathMenuItem = new JMenuItem ( 
                                   "Delete selected path from network" );
    deleteSelectedPathMenuItem.addActionListener ( new ActionListener()
    {
      public void actionPerformed ( ActionEvent event )
      {
        processDeleteSelectedPathRequest();
      }
    });
    add ( deleteSelectedPathMenuItem );
    deleteSelectedPathMenuItem.setEnabled(true);

    addSeparator();
    
    // add modifyNode menu item
    modifySelectedNodeMenuItem = new JMenuItem ( 
                                   "Modify selected node from network" );
    // The modify items also take their target from the information panel, then open a modification
    // panel for it.
    modifySelectedNodeMenuItem.addActionListener ( new ActionListener()
    {
      public void actionPerformed ( ActionEvent event )
      {
        processModifySelectedNodeRequest();
      }
    });
    add ( modifySelectedNodeMenuItem );
    modifySelectedNodeMenuItem.setEnabled(true);
    
    // add modifyLink menu item
    modifySelectedLinkMenuItem = new JMenuItem ( 
                                   "Modify selected link from network" );
    modifySelectedLinkMenuItem.addActionListener ( new ActionListener()
    {
      public void actionPerformed ( ActionEvent event )
      {
        processModifySelectedLinkRequest();
      }
    });
    add ( modifySelectedLinkMenuItem );
    modifySelectedLinkMenuItem.setEnabled(true);

    addSeparator();
    
    // add clearNetwork menu item
    clearNetworkMenuItem = new JMenuItem ( "Clear network" );
    // Clearing removes the loaded network from the canvas, after the same unsaved-changes prompt
    // used when creating a network.
    clearNetworkMenuItem.addActionListener ( new ActionListener()
    {
      public void actionPerformed ( ActionEvent event )
      {
        processClearNetworkRequest();
      }
    });
    add ( clearNetworkMenuItem );
    clearNetworkMenuItem.setEnabled(true);
  }
  
  // ************************************************************************
  //                         PRIVATE METHODS
  // ************************************************************************
  private void processCreateNewNetworkRequest()
  {
    // A null network means nothing is loaded, so the unsaved-changes prompt is skipped and the
    // user goes straight to the network type choice.
    Network network = rootFrame.canvasPanel.getNetwork();
    
    //check for loss of changes
    if (network != null)
    {
      if ( network.isModified() )
      {
        String title = "Possible Loss of Changes";
        String msg = "Network " + network.getName() + 
          " has changes that have not been saved to the database.\n";
        msg += "Are you sure you want to create a new network and lose ";
        msg += "any changes?";
        String[] options = { "Yes - it's ok to lose changes.", 
          "No - let me go back to save changes." };
        String defaultOption = 
          "No - let me go back to save changes.";

        // With a custom options array, showOptionDialog shows those strings as buttons. It returns
        // the index of the chosen string, or CLOSED_OPTION (-1) if the dialog is dismissed.
        int n = 
          JOptionPane.showOptionDialog(rootFrame, msg, title, 
              JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
              null, options, defaultOption );
 
        // Only index 0, the first option that accepts the loss, continues. Choosing the second
        // option (1) or closing the dialog (-1) cancels and reports it in the status bar.
        if (n != 0)
        {
          rootFrame.displayNonImmediateStatusMessage(  
                  "Create new network operation cancelled.");
          return;
        }
      }
    }
    
    // prompt for type of network (SDO / LRS)
    String oracleSDONetwork = "SDO Network - Spatial network with SDO_GEOMETRY";
    String oracleLRSNetwork = "LRS Network - Spatial network with LRS Geometries";
    String question = "Select the type of network you want to create:";
    String title = "Select network type";
    // Order matters here. The returned index is compared with YES_OPTION (0) and NO_OPTION (1), so
    // index 0 must stay the SDO choice and index 1 the LRS choice.
    String[] choices = new String[]{ oracleSDONetwork, oracleLRSNetwork };

    int n = 
      JOptionPane.showOptionDialog(rootFrame, question, title, 
          JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
          null, choices, oracleSDONetwork );

    // Example: picking the first button returns 0, which equals YES_OPTION, so the SDO creation
    // panel is installed. The current network is not changed until that panel acts.
    if ( n == JOptionPane.YES_OPTION )
    {
      // selected SDO Network - create CreateSDONetworkPanel
      CreateSDONetworkPanel createNetworkPanel = new CreateSDONetworkPanel(rootFrame);
      rootFrame.setAndDisplayEditingPanel(createNetworkPanel);
    }
    else if ( n == JOptionPane.NO_OPTION )
    {
      // selected LRS Network - not supported
      JOptionPane.showMessageDialog(rootFrame, 
          "Creation of LRS Networks is not supported in this current release.", 
          "Creation of LRS Networks Not Supported", 
          JOptionPane.INFORMATION_MESSAGE);
    }
    else // dialog closed without a choice
    {
      // Reached when the dialog is closed without a choice, where the return value is
      // CLOSED_OPTION (-1).
      rootFrame.displayNonImmediateStatusMessage(  
          "Create new network operation cancelled.");
    }
  }
  
  private void processClearNetworkRequest()
  {
    // If no network is loaded, the prompt is skipped and the reset below runs anyway.
    Network network = rootFrame.canvasPanel.getNetwork();
    
    //check for loss of changes
    if (network != null)
    {
      if ( network.isModified() )
      {
        String title = "Possible Loss of Changes";
        String msg = "Network " + network.getName() + 
          " has changes that have not been saved to the database.\n";
        msg += "Are you sure you want to clear the  network and lose ";
        msg += "any changes?";
        String[] options = { "Yes", 
          "No" };
        String defaultOption = 
          "No";

        int n = 
          JOptionPane.showOptionDialog(rootFrame, msg, title, 
              JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
              null, options, defaultOption );
 
        // Same rule as for creating a network: only the first button, Yes at index 0, proceeds.
        // No, or closing the dialog, cancels.
        if (n != 0)
        {
          rootFrame.displayNonImmediateStatusMessage(  
                  "Clear network operation cancelled.");
          return;
        }
      }
    }
    // The reset clears the canvas network, the editing panel, the last analysis result and the
    // network information display, so none of these views keeps showing the discarded network.
    rootFrame.canvasPanel.setNetwork(null);
    rootFrame.clearEditingPanel();
    rootFrame.setMostRecentAnalysisResultPanel(null);
    rootFrame.displayNetworkInformation(null);   
  }
  
  /**
   * Opens the SDO node creation panel, but refuses when no network is loaded or when the network
   * is logical or uses LRS geometry. The node itself is added by that panel, not here.
   */
  private void processAddNewNodeRequest()
  {
    if (rootFrame.canvasPanel.getNetwork() == null)
    {
      JOptionPane.showMessageDialog(rootFrame, 
          "No network loaded!", 
          "Attempt to add new node", 
          JOptionPane.ERROR_MESSAGE);
      return;
    }
    // Any Throwable from the type checks or from building and installing the panel is reported in
    // an error dialog instead of propagating out of the listener.
    try
    {
      Network network = rootFrame.canvasPanel.getNetwork();
      // Logical is tested before LRS, so a network that is both gets the logical message.
      if ( network.isLogical() )
      {
        JOptionPane.showMessageDialog(rootFrame, 
            "Adding a node to a Logical Network is not supported in this current release.", 
            "Adding Nodes To Logical Networks Not Supported", 
            JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      if ( network.isLRSGeometry() )
      {
        JOptionPane.showMessageDialog(rootFrame, 
            "Adding a node to an LRS Network is not supported in this current release.", 
            "Adding Nodes To LRS Networks Not Supported", 
            JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      CreateSDONodePanel createNodePanel = new CreateSDONodePanel(rootFrame);
      rootFrame.setAndDisplayEditingPanel(createNodePanel);       
    }
    catch ( Throwable e)
    {
      JOptionPane.showMessageDialog(rootFrame,
          e.toString() + ":\n" + e.getMessage(), 
          "Error attempting to create and display editing panel!", 
          JOptionPane.ERROR_MESSAGE);
    }
  }
  
  /**
   * Mirrors the node request: the same null, logical and LRS checks, after which the SDO link
   * creation panel takes over.
   */
  private void processAddNewLinkRequest()
  {
    if (rootFrame.canvasPanel.getNetwork() == null)
    {
      JOptionPane.showMessageDialog(rootFrame, 
          "No network loaded!", 
          "Attempt to add new link", 
          JOptionPane.ERROR_MESSAGE);
      return;
    }
    try
    {
      Network network = rootFrame.canvasPanel.getNetwork();
      if ( network.isLogical() )
      {
        JOptionPane.showMessageDialog(rootFrame, 
            "Adding a link to a Logical Network is not supported in this current release.", 
            "Adding Links To Logical Networks Not Supported", 
            JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      if ( network.isLRSGeometry() )
      {
        JOptionPane.showMessageDialog(rootFrame, 
            "Adding a link to an LRS Network is not supported in this current release.", 
            "Adding Links To LRS Networks Not Supported", 
            JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      CreateSDOLinkPanel createLinkPanel = new CreateSDOLinkPanel(rootFrame);
      rootFrame.setAndDisplayEditingPanel(createLinkPanel);
    }
    catch ( Throwable e)
    {
      JOptionPane.showMessageDialog(rootFrame,
          e.toString() + ":\n" + e.getMessage(), 
          "Error attempting to create and display editing panel!", 
          JOptionPane.ERROR_MESSAGE);
    }
  }
  
  /**
   * Only the logical check applies here, so an LRS network reaches the path creation panel.
   */
  private void processAddNewPathRequest()
  {
    if (rootFrame.canvasPanel.getNetwork() == null)
    {
      JOptionPane.showMessageDialog(rootFrame, 
          "No network loaded!", 
          "Attempt to add new path", 
          JOptionPane.ERROR_MESSAGE);
      return;
    }
    try
    {
      if ( rootFrame.canvasPanel.getNetwork().isLogical() )
      {
        JOptionPane.showMessageDialog(rootFrame, 
            "Adding a path to a Logical Network is not supported in this current release.", 
            "Adding Paths To Logical Networks Not Supported", 
            JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      
      CreatePathPanel createPathPanel = new CreatePathPanel(rootFrame);
      rootFrame.setAndDisplayEditingPanel(createPathPanel);       
    }
    catch ( Throwable e)
    {
      JOptionPane.showMessageDialog(rootFrame,
          e.toString() + ":\n" + e.getMessage(), 
          "Error attempting to create and display editing panel!", 
          JOptionPane.ERROR_MESSAGE);
    }
  }
  
  /**
   * Adds the path shown in the information panel to the loaded network, first asking for an ID the
   * network does not already use. Every dialog runs before the network is touched, so cancelling
   * at any prompt leaves the network unchanged.
   */
  private void processAddSelectedPathRequest()
  {
    try
    {
      InformationPanel panel = rootFrame.getCurrentInformationPanel();
      // The selection is whatever the current information panel displays. Any other panel type, or
      // no panel, falls through to the not-selected error below.
      if (panel != null && panel instanceof PathPanel)
      {
        Path path = ((PathPanel)panel).getPath();
        
        // Make sure path not already in network
        Network network = rootFrame.canvasPanel.getNetwork();
        // A path with no network is accepted. A path already belonging to the loaded network is
        // refused, while a path from a different network may be added.
        Network pathNetwork = path.getNetwork();
        if ( pathNetwork != null )
        {
          if ( network.equals(pathNetwork) )
          {
            JOptionPane.showMessageDialog(rootFrame, 
                "You cannot add a path that is \nalready part of the network!", 
                "Selected path is already part of network!", 
                JOptionPane.ERROR_MESSAGE);
            return;
          }
        }
        
        // suggest an id that is not already taken
        int nId = path.getID();
        // The suggestion keeps the path's own ID when it is free; otherwise it is one above the
        // largest path ID. Example: ID 7 is taken and the largest path ID is 12, so 13 is offered.
        if ( network.containsPath (nId) )
        {
          nId = network.getMaxPathID() + 1;
        }
        
        Object initialValue = null;
        int nNewId;
        // The outer loop restarts from the first prompt, with the original suggestion, whenever
        // the typed text is not an integer. It ends only through the break once an unused ID is
        // parsed, or through a return on cancel.
        while(true)
        {
          String iniVal = String.valueOf(nId);

          String pathIdStr = (String)
          JOptionPane.showInputDialog(rootFrame,    
              "Please enter the id you want assigned to the path: ",
              "Choose Path's ID", 
              JOptionPane.PLAIN_MESSAGE, 
              null, null, iniVal);
          // showInputDialog returns null when the user cancels or closes the dialog, which ends
          // the whole operation without changes.
          if (pathIdStr == null)
          {
            rootFrame.displayNonImmediateStatusMessage(  
              "Add Selected Path operation cancelled!");
              return;
          }
          try
          {
            // parseInt rejects blank text, decimals and values outside the int range, such as
            // 3000000000. All of these land in the catch below.
            nNewId = Integer.parseInt(pathIdStr);
          }
          catch(NumberFormatException nfe) 
          {
            // Tell user it must be an int and start over
            JOptionPane.showMessageDialog(rootFrame, 
                "Path id must be an integer!", 
                "Invalid format for path id!", 
                JOptionPane.ERROR_MESSAGE);
            continue;
          }
          // Loops until the parsed ID is free. Example: the user enters 5, 5 is taken and the
          // largest ID is 12, so the prompt reappears offering 13. If the new text is not an
          // integer, nNewId keeps the taken value, so the condition holds again and the user is
          // asked once more.
          while ( network.containsPath (nNewId) )
          {
            // Tell user it must be unique and suggest the next free id
            Path dupIdPath = network.getPath(nNewId);
            String msg = "ID " + nNewId + " is already taken by another path.\n";
            msg += "A suggested id is shown below\n";
            msg += "Please enter the id you want assigned to the path: ";
            pathIdStr = 
              (String)JOptionPane.showInputDialog(rootFrame,    
                msg,
                "Choose Path's ID", 
                JOptionPane.PLAIN_MESSAGE, 
                null, null, 
                String.valueOf(network.getMaxPathID()+1));
            if ( pathIdStr == null )
            {
              rootFrame.displayNonImmediateStatusMessage(  
                "Add Selected Path operation cancelled!");
                return;
            }
            try
            {
              nNewId = Integer.parseInt(pathIdStr);
            }
            catch(NumberFormatException nfe) 
            {
              // Tell user it must be an int and ask again
              JOptionPane.showMessageDialog(rootFrame, 
              "Path id must be an integer!", 
              "Invalid format for path id!", 
              JOptionPane.ERROR_MESSAGE);
            }
          }
          // nNewId is a valid, unused id
          break;
        }
        // The ID is set before addPath, so the network receives the path under the checked, unused
        // ID.
        path.setID(nNewId);
        
        network.addPath ( path );
        // After the add, the information panel shows the path, the status bar and modified label
        // are updated, and the last analysis result panel is set to null.
        rootFrame.displayPathInformation(path);
        rootFrame.displayNonImmediateStatusMessage(  
        "Path added to network.");
        rootFrame.updateModifiedStatusLabel(network.isModified());
        rootFrame.setMostRecentAnalysisResultPanel(null);
        return;
      }
      // Otherwise, didn't have path to add
      JOptionPane.showMessageDialog(rootFrame, 
          "You have not selected a path to add!", 
          "Path not selected!", 
          JOptionPane.ERROR_MESSAGE);
      return;
    }
    catch ( Throwable e)
    {
      // Reports any failure, including one thrown by setID or addPath, in a dialog and in the
      // status bar. Because setID runs first, a failure inside addPath comes after the path's ID
      // has already been changed.
      JOptionPane.showMessageDialog(rootFrame,
          e.toString() + " :\n " + e.getMessage(), 
          "Add Selected Path failure", 
          JOptionPane.ERROR_MESSAGE);
      rootFrame.displayNonImmediateStatusMessage(  
        "Add Selected Path operation failed!");
    }
  }
  
  /**
   * Deletes the node shown in the information panel after confirming it belongs to the loaded
   * network. There is no confirmation dialog, so the removal happens on the first click.
   */
  private void processDeleteSelectedNodeRequest()
  {
    try
    {
      InformationPanel panel = rootFrame.getCurrentInformationPanel();
      if (panel != null && panel instanceof NodePanel)
      {
        Node node = ((NodePanel)panel).getNode();

        // Make sure node is in right network
        Network network = rootFrame.canvasPanel.getNetwork();
        Network nodeNetwork = node.getNetwork();
        // Refuses a node that has no network or belongs to another one, so deletion only touches
        // the network on the canvas. The comparison uses equals, not identity.
        if ( nodeNetwork == null || !nodeNetwork.equals(network) )
        {
          JOptionPane.showMessageDialog(rootFrame, 
              "You cannot delete a node that is \nnot part of the network!", 
              "Selected node is not part of network!", 
              JOptionPane.ERROR_MESSAGE);
          return;
        }
        
        // The selection is cleared, and the node is removed from the display's feature set when
        // one exists, before the network itself drops the node. The rerender below then draws the
        // updated state.
        rootFrame.canvasPanel.clearSelectedFeatures();
        if (rootFrame.canvasPanel.displayableFeatures != null)
        {
          rootFrame.canvasPanel.displayableFeatures.deleteNode(node);
        }
        network.deleteNode(node);
        // The information view is replaced by the whole network's, moving it off the deleted
        // node's panel.
        rootFrame.displayNetworkInformation(network);
        rootFrame.canvasPanel.rerender();
        rootFrame.displayNonImmediateStatusMessage(  
                    "Node deleted.");
        rootFrame.updateModifiedStatusLabel(network.isModified());
        rootFrame.setMostRecentAnalysisResultPanel(null);
        return;
      }
      // Otherwise, didn't have node to delete
      JOptionPane.showMessageDialog(rootFrame, 
          "You have not selected a node to delete!", 
          "Node not selected!", 
          JOptionPane.ERROR_MESSAGE);
      return;
    }
    catch ( Throwable e)
    {
      JOptionPane.showMessageDialog(rootFrame,
          e.toString() + " :\n " + e.getMessage(), 
          "Delete Selected Node operation failure", 
          JOptionPane.ERROR_MESSAGE);
      rootFrame.displayNonImmediateStatusMessage(  
                    "Delete Selected Node operation failed!");
    }
  }
  
  /**
   * Same sequence as node deletion: membership check, selection cleared, display feature set and
   * network updated, then views refreshed, applied to the link shown in the information panel.
   */
  private void processDeleteSelectedLinkRequest()
  {
    try
    {
      InformationPanel panel = rootFrame.getCurrentInformationPanel();
      if (panel != null && panel instanceof LinkPanel)
      {
        Link link = ((LinkPanel)panel).getLink();

        // Make sure link is in right network
        Network network = rootFrame.canvasPanel.getNetwork();
        Network linkNetwork = link.getNetwork();
        if ( linkNetwork == null || !linkNetwork.equals(network) )
        {
          JOptionPane.showMessageDialog(rootFrame, 
              "You cannot delete a link that is \nnot part of the network!", 
              "Selected link is not part of network!", 
              JOptionPane.ERROR_MESSAGE);
          return;
        }
        rootFrame.canvasPanel.clearSelectedFeatures();
        if (rootFrame.canvasPanel.displayableFeatures != null)
        {
          rootFrame.canvasPanel.displayableFeatures.deleteLink(link);
        }
        network.deleteLink(link);
        rootFrame.displayNetworkInformation(network);
        rootFrame.canvasPanel.rerender();
        rootFrame.displayNonImmediateStatusMessage(  
                    "Link deleted.");
        rootFrame.updateModifiedStatusLabel(network.isModified());
        rootFrame.setMostRecentAnalysisResultPanel(null);
        return;
      }
      // Otherwise, didn't have link to delete
      JOptionPane.showMessageDialog(rootFrame, 
          "You have not selected a link to delete!", 
          "Link not selected!", 
          JOptionPane.ERROR_MESSAGE);
      return;
    }
    catch ( Throwable e)
    {
      JOptionPane.showMessageDialog(rootFrame,
          e.toString() + " :\n " + e.getMessage(), 
          "Delete Selected Link operation failure", 
          JOptionPane.ERROR_MESSAGE);
      rootFrame.displayNonImmediateStatusMessage(  
                    "Delete Selected Link operation failed!");
    }
  }
  
  /**
   * Same membership check and refresh as the other deletes, but only the network is told to delete
   * the path; the display feature set is not updated here.
   */
  private void processDeleteSelectedPathRequest()
  {
    try
    {
      InformationPanel panel = rootFrame.getCurrentInformationPanel();
      if (panel != null && panel instanceof PathPanel)
      {
        Path path = ((PathPanel)panel).getPath();

        // Make sure path is in right network
        Network network = rootFrame.canvasPanel.getNetwork();
        Network pathNetwork = path.getNetwork();
        if ( pathNetwork == null || !pathNetwork.equals(network) )
        {
          JOptionPane.showMessageDialog(rootFrame, 
              "You cannot delete a path that is \nnot part of the network!", 
              "Selected path is not part of network!", 
              JOptionPane.ERROR_MESSAGE);
          return;
        }
        rootFrame.canvasPanel.clearSelectedFeatures();
        network.deletePath(path);
        rootFrame.displayNetworkInformation(network);
        rootFrame.canvasPanel.rerender();
        rootFrame.displayNonImmediateStatusMessage(  
                    "Path deleted.");
        rootFrame.updateModifiedStatusLabel(network.isModified());
        rootFrame.setMostRecentAnalysisResultPanel(null);
        return;
      }
      // Otherwise, didn't have path to delete
      JOptionPane.showMessageDialog(rootFrame, 
          "You have not selected a path to delete!", 
          "Path not selected!", 
          JOptionPane.ERROR_MESSAGE);
      return;
    }
    catch ( Throwable e)
    {
      JOptionPane.showMessageDialog(rootFrame,
          e.toString() + " :\n " + e.getMessage(), 
          "Delete Selected Path operation failure", 
          JOptionPane.ERROR_MESSAGE);
      rootFrame.displayNonImmediateStatusMessage(  
                    "Delete Selected Path operation failed!");
    }
  }
  
  /**
   * Opens the node modification panel for the selected node after checking that it belongs to the
   * loaded network and that the network is neither logical nor LRS. Membership is checked first,
   * so a node from elsewhere gets the membership error even on a logical network.
   */
  private void processModifySelectedNodeRequest()
  {
    try
    {
      InformationPanel panel = rootFrame.getCurrentInformationPanel();
      if (panel != null && panel instanceof NodePanel)
      {
        Node node = ((NodePanel)panel).getNode();

        // Make sure node is in right network
        Network network = rootFrame.canvasPanel.getNetwork();
        Network nodeNetwork = node.getNetwork();
        if ( nodeNetwork == null || !nodeNetwork.equals(network) )
        {
          JOptionPane.showMessageDialog(rootFrame, 
              "You cannot modify a node that is \nnot part of the network!", 
              "Selected node is not part of network!", 
              JOptionPane.ERROR_MESSAGE);
          return;
        }
        
        if ( network.isLogical() )
        {
          JOptionPane.showMessageDialog(rootFrame, 
              "Modifying a node to a Logical Network is not supported in this current release.", 
              "Adding Nodes To Logical Networks Not Supported", 
              JOptionPane.INFORMATION_MESSAGE);
          return;
        }
        
        if ( network.isLRSGeometry() )
        {
          JOptionPane.showMessageDialog(rootFrame, 
              "Modifying a node to an LRS Network is not supported in this current release.", 
              "Adding Nodes To LRS Networks Not Supported", 
              JOptionPane.INFORMATION_MESSAGE);
          return;
        }

        // The panel is installed before the canvas identifies the node and switches to
        // EDITING_MODE.
        ModifySDONodePanel modifyNodePanel = new ModifySDONodePanel(rootFrame, node);
        rootFrame.setAndDisplayEditingPanel(modifyNodePanel);
        rootFrame.canvasPanel.identifyNode(node);
        rootFrame.canvasPanel.setMode(Mode.EDITING_MODE);
        return;
      }
      // Otherwise, didn't have node to modify
      JOptionPane.showMessageDialog(rootFrame, 
          "You have not selected a node to modify!", 
          "Node not selected!", 
          JOptionPane.ERROR_MESSAGE);
      return;
    }
    catch ( Throwable e)
    {
      JOptionPane.showMessageDialog(rootFrame,
          e.toString() + " :\n " + e.getMessage(), 
          "Modify Selected Node operation failure", 
          JOptionPane.ERROR_MESSAGE);
      rootFrame.displayNonImmediateStatusMessage(  
                    "Modify Selected Node operation failed!");
    }
  }
  
  /**
   * Takes the link from the information panel, requires a loaded network that is neither logical
   * nor LRS, then opens the link modification panel. Only the type checks and the panel setup run
   * inside the try.
   */
  private void processModifySelectedLinkRequest()
  {
    InformationPanel panel = rootFrame.getCurrentInformationPanel();
    if (panel != null && panel instanceof LinkPanel)
    {
      Link link = ((LinkPanel)panel).getLink();

      if (rootFrame.canvasPanel.getNetwork() == null)
      {
        JOptionPane.showMessageDialog(rootFrame, 
            "No network loaded!", 
            "Attempt to modify new link", 
            JOptionPane.ERROR_MESSAGE);
        return;
      }
      try
      {
        Network network = rootFrame.canvasPanel.getNetwork();
        if ( network.isLogical() )
        {
          JOptionPane.showMessageDialog(rootFrame, 
              "Modifying a link to a Logical Network is not supported in this current release.", 
              "Modifying Links To Logical Networks Not Supported", 
              JOptionPane.INFORMATION_MESSAGE);
          return;
        }
        
        if ( network.isLRSGeometry() )
        {
          JOptionPane.showMessageDialog(rootFrame, 
              "Modifying a link to an LRS Network is not supported in this current release.", 
              "Modifying Links To LRS Networks Not Supported", 
              JOptionPane.INFORMATION_MESSAGE);
          return;
        }
        ModifySDOLinkPanel modifyLinkPanel = new ModifySDOLinkPanel(rootFrame, link);
        rootFrame.setAndDisplayEditingPanel(modifyLinkPanel);
        rootFrame.canvasPanel.identifyLink(link);
        // identifyLink clears the shape points, so the link's own are put back afterwards.
        modifyLinkPanel.addLinkCoordinates(link);
        rootFrame.canvasPanel.setMode(Mode.EDITING_MODE);
        // The analysis start and end node lists are each reset to hold just this link's start node
        // and end node, replacing any earlier picks.
        rootFrame.canvasPanel.analysisStartNodes.clear();        
        rootFrame.canvasPanel.analysisStartNodes.add(link.getStartNode());
        rootFrame.canvasPanel.analysisEndNodes.clear();        
        rootFrame.canvasPanel.analysisEndNodes.add(link.getEndNode());  
      }
      catch ( Throwable e)
      {
        JOptionPane.showMessageDialog(rootFrame,
            e.toString() + ":\n" + e.getMessage(), 
            "Error attempting to create and display editing panel!", 
            JOptionPane.ERROR_MESSAGE);
      }
      // Returning here skips the not-selected message below, whether the setup succeeded or
      // failed.
      return;
    }
    // Otherwise, didn't have link to modify
    JOptionPane.showMessageDialog(rootFrame, 
        "You have not selected a link to modify!", 
        "Node not selected!", 
        JOptionPane.ERROR_MESSAGE);
  }
  
  private void processSelectiveBatchDeleteRequest()
  {
    
  }
  
  private void processMBRBatchDeleteRequest()
  {
    
  }
}
