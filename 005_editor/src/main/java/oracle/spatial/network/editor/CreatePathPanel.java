/*
 * Builds a form for creating a network path from a start node, an end node and an ordered list of
 * links, then checks the input and adds the path to the canvas's network. Links come from typed
 * IDs or from inputLink, and nodes from typed IDs or from inputNode. The ID strings in linksList
 * and the Link objects in linkObjectList are kept in step by index. Each link change copies
 * linkObjectList into the canvas's selectedLinks and rerenders, and the node fields drive
 * analysisStartNodes and analysisEndNodes the same way. Create checks the fields in order,
 * verifies that the links chain from start to end, settles a free path ID with the user, and only
 * then adds the path.
 */
package oracle.spatial.network.editor;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.LinkedList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import oracle.spatial.network.Link;
import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkDataException;
import oracle.spatial.network.NetworkFactory;
import oracle.spatial.network.Node;
import oracle.spatial.network.Path;

class CreatePathPanel extends EditingPanel
{


// instance variables created at construction time

   // instance variables created at construction (or reset) time
   JLabel idLabel;
   /**
    * Prefilled with the network's highest path ID plus one. The user may edit it, and it is
    * checked again for uniqueness at create time.
    */
   JTextField idTextField;

   JLabel nameLabel;
   JTextField nameTextField;

   JLabel typeLabel;
   JTextField typeTextField;

   // Start and end node IDs
   JLabel startNodeIDLabel;
   JTextField startNodeIDTextField;

   JLabel endNodeIDLabel;
   JTextField endNodeIDTextField;

   // The candidate link list
   JLabel candidateLinkIDLabel;
   /**
    * Read by the Add Link button, which parses it and looks the link up in the network before
    * adding it.
    */
   JTextField candidateLinkIDTextField;
   JButton addButton;

   JLabel linksLabel;
   // A list capable of adding and removing elements.
   static class MutableList extends JList
   {
      /**
       * Installs a DefaultListModel so that getContents can cast the model back to add and remove
       * entries.
       */
      MutableList()
      {
         super( new DefaultListModel() );
      }
      /**
       * The cast holds only while the model set in the constructor is still in place; giving the
       * list another model type would make this throw ClassCastException.
       */
      DefaultListModel getContents()
      {   return ( DefaultListModel ) getModel();
      }
   };
   /**
    * Shows link IDs as strings; entry i always matches the Link at index i of linkObjectList, and
    * both are changed together.
    */
   MutableList linksList;
   JScrollPane linksScrollPane;

   // The add and remove buttons
   JButton removeSelectedButton;
   JButton clearAllButton;

   // The link objects for the corresponding link ids is here.
   LinkedList linkObjectList;

   // The create and cancel buttons
   JButton createButton;
   JButton cancelButton;



   /**
    * Places every component with setBounds on a grid of rows counted by lineCount. Labels go in a
    * left column and fields and buttons in a column to its right.
    */
   public CreatePathPanel( NetworkEditor rootFrame )
   {
      super( "Create Path", rootFrame );
      final Insets insets = getInsets();

      // ID and name text boxes
      final int vStrutSize = 20;
      final int vSeparatorSize = 8;
      final int leftLabelWidth = 100;
      final int leftItemWidth = 150;
      final int labelHeight = 16;
      final int itemHeight = labelHeight;
      // Labels start 20 px in from the left inset. Items start at insets.left + 140, which is 20 +
      // 100 (label width) + 20.
      final int leftLabelShiftRight = insets.left + vStrutSize;
      final int leftComponentShiftRight = leftLabelShiftRight + leftLabelWidth + vStrutSize;
      // Each row is 24 px (16 px height plus 8 px separator), so row n sits at insets.top + 24n;
      // for example, the type row (n = 2) sits at insets.top + 48.
      int lineCount;

      Network network = rootFrame.canvasPanel.getNetwork();
     
      linkObjectList = new LinkedList();
     
      
      idLabel = new JLabel( "Path ID:" );
      idLabel.setForeground( rootFrame.oracleBlue  );
      add( idLabel );
      lineCount = 0;
      idLabel.setBounds( leftLabelShiftRight,
                         insets.top + lineCount * labelHeight + lineCount * vSeparatorSize,
                         leftLabelWidth, labelHeight );

      
      // If the highest existing path ID is 41, the field starts at "42".
      idTextField = new JTextField( String.valueOf( network.getMaxPathID() + 1 ) );
      idTextField.setEditable( true );
      add( idTextField );
      idTextField.setBounds( leftComponentShiftRight,
                             insets.top + lineCount * itemHeight + lineCount * vSeparatorSize,
                             leftItemWidth, itemHeight );
      lineCount++;

      
      nameLabel = new JLabel( "Path name:" );
      nameLabel.setForeground( rootFrame.oracleBlue  );
      add( nameLabel );
      nameLabel.setBounds( leftLabelShiftRight,
                           insets.top + lineCount * labelHeight + lineCount * vSeparatorSize,
                           leftLabelWidth, labelHeight );

      
      nameTextField = new JTextField();
      nameTextField.setEditable( true );
      add( nameTextField );
      nameTextField.setBounds( leftComponentShiftRight,
                               insets.top + lineCount * itemHeight + lineCount * vSeparatorSize,
                               leftItemWidth, itemHeight );
      lineCount++;
      
      typeLabel = new JLabel( "Path type:" );
      typeLabel.setForeground( rootFrame.oracleBlue  );
      add( typeLabel );
      typeLabel.setBounds( leftLabelShiftRight,
                           insets.top + lineCount * labelHeight + lineCount * vSeparatorSize,
                           leftLabelWidth, labelHeight );

      
      typeTextField = new JTextField();
      typeTextField.setEditable( true );
      add( typeTextField );
      typeTextField.setBounds( leftComponentShiftRight,
                               insets.top + lineCount * itemHeight + lineCount * vSeparatorSize,
                               leftItemWidth, itemHeight );
      lineCount++;
      
      
      startNodeIDLabel = new JLabel( "Start Node ID: " );
      startNodeIDLabel.setForeground( rootFrame.oracleBlue  );
      add( startNodeIDLabel );
      startNodeIDLabel.setBounds( leftLabelShiftRight,
                                  insets.top + lineCount * labelHeight + lineCount * vSeparatorSize,
                                  leftLabelWidth, labelHeight );

      
      startNodeIDTextField = new JTextField();
      startNodeIDTextField.setEditable( true );
      add( startNodeIDTextField );
      // Leaving the field checks the typed start node and highlights it on the canvas; see
      // processStartNodeIDTextFieldLostFocus.
      startNodeIDTextField.addFocusListener( new FocusAdapter() {
         public void focusLost(FocusEvent evt)
         {   processStartNodeIDTextFieldLostFocus();
         }
      });
      startNodeIDTextField.setBounds( leftComponentShiftRight,
                                      insets.top + lineCount * itemHeight + lineCount * vSeparatorSize,
                                      leftItemWidth, itemHeight );
      lineCount++;

      endNodeIDLabel = new JLabel( "End Node ID: " );
      endNodeIDLabel.setForeground( rootFrame.oracleBlue  );

      add( endNodeIDLabel );
      endNodeIDLabel.setBounds( leftLabelShiftRight,
                                insets.top + lineCount * labelHeight + lineCount * vSeparatorSize,
                                leftLabelWidth, labelHeight );

      
      endNodeIDTextField = new JTextField();
      endNodeIDTextField.setEditable( true );
      add( endNodeIDTextField );
      // The end node field gets the same focus-loss check, which drives analysisEndNodes.
      endNodeIDTextField.addFocusListener( new FocusAdapter() {
         public void focusLost(FocusEvent evt)
         {   processEndNodeIDTextFieldLostFocus();
         }
      });
      endNodeIDTextField.setBounds( leftComponentShiftRight,
                                    insets.top + lineCount * itemHeight + lineCount * vSeparatorSize,
                                    leftItemWidth, itemHeight );
      lineCount++;
//- - - - - - - - - - - - - - - - - - - - -    - - - - - - - - - - - - - - - - - -

      // Link value text box and add link button
      candidateLinkIDLabel = new JLabel( "Enter Link ID: " );
      candidateLinkIDLabel.setForeground( rootFrame.oracleBlue  );

      add( candidateLinkIDLabel );
      // lineCount is raised before placing this label, so row 5 stays empty as a gap and the link
      // entry sits on row 6.
      lineCount++;
      candidateLinkIDLabel.setBounds( leftLabelShiftRight,
                                      insets.top + lineCount * labelHeight + lineCount * vSeparatorSize,
                                      leftLabelWidth, labelHeight );

      candidateLinkIDTextField = new JTextField();
      candidateLinkIDTextField.setEditable( true );
      add( candidateLinkIDTextField );
      candidateLinkIDTextField.setBounds( leftComponentShiftRight,
                                          insets.top + lineCount * itemHeight + lineCount * vSeparatorSize,
                                          leftItemWidth, itemHeight );

      addButton = new JButton( "Add Link" );
      addButton.addActionListener( new ActionListener() {
         public void actionPerformed(ActionEvent event)
         {   processAddLinkButtonClick();
         }
      } );
      add( addButton );
      // The Add Link button goes one row below its text field (row 7) in the item column, not
      // beside it.
      lineCount++;
      addButton.setBounds( leftComponentShiftRight,
                           insets.top + lineCount * itemHeight + lineCount * vSeparatorSize,
                           leftItemWidth, itemHeight );
//- - - - - - - - - - - - - - - - - - - - -    - - - - - - - - - - - - - - - - - -

      // A list of the selected links.
      linksLabel = new JLabel( "Path links: " );
      linksLabel.setForeground( rootFrame.oracleBlue  );
      
      add( linksLabel );
      lineCount++;
      linksLabel.setBounds( leftLabelShiftRight,
                            insets.top + lineCount * labelHeight + lineCount * vSeparatorSize,
                            leftLabelWidth, labelHeight );

      linksList = new MutableList();
      linksList.setSelectionForeground( rootFrame.oracleCream  );
      linksList.setSelectionBackground( rootFrame.oracleBlue  );

      linksScrollPane = new JScrollPane( linksList );
      add( linksScrollPane );
      final int minLinkEntries = 6;
      linksScrollPane.setBounds( leftComponentShiftRight,
                                 insets.top + lineCount * itemHeight + lineCount * vSeparatorSize,
                                 leftItemWidth, minLinkEntries * itemHeight );
      // The list is 6 × 16 = 96 px tall starting at row 8 (insets.top + 192). Adding 3 rows here
      // and 1 more before the next button puts Remove Selected on row 12, at insets.top + 288,
      // where the list ends.
      lineCount = lineCount + minLinkEntries / 2;
//- - - - - - - - - - - - - - - - - - - - -    - - - - - - - - - - - - - - - - - -

      // The buttons
      removeSelectedButton = new JButton( "Remove Selected" );
      removeSelectedButton.addActionListener( new ActionListener() {
         public void actionPerformed(ActionEvent event)
         {   processRemoveSelectedButtonClick();
         }
      } );
      add( removeSelectedButton );
      lineCount++;
      removeSelectedButton.setBounds( leftComponentShiftRight,
                                      insets.top + lineCount * itemHeight + lineCount * vSeparatorSize,
                                      leftItemWidth, itemHeight );

      clearAllButton = new JButton( "Clear All" );
      clearAllButton.addActionListener( new ActionListener() {
         public void actionPerformed(ActionEvent event)
         {   processClearAllButtonClick();
         }
      } );
      add( clearAllButton );
      lineCount++;
      clearAllButton.setBounds( leftComponentShiftRight,
                                insets.top + lineCount * itemHeight + lineCount * vSeparatorSize,
                                leftItemWidth, itemHeight );
//- - - - - - - - - - - - - - - - - - - - -    - - - - - - - - - - - - - - - - - -

      // The buttons
      final int oneButtonWidth = 90;
      final int oneButtonHeight = 25;
      final int twoButtonWidth = oneButtonWidth;
      final int twoButtonHeight = oneButtonHeight;

      createButton = new JButton( "Create" );
      createButton.addActionListener( new ActionListener() {
         public void actionPerformed(ActionEvent event)
         {   processCreateRequest();
         }
      } );
      add( createButton );
      lineCount++;
      // Create sits on row 14, which is the last row used.
      createButton.setBounds( leftComponentShiftRight - 40,   // buttons start left of the item column
                              insets.top + lineCount * itemHeight + lineCount * vSeparatorSize,
                              oneButtonWidth, oneButtonHeight );

      cancelButton = new JButton( "Cancel" );
      cancelButton.addActionListener( new ActionListener() {
         public void actionPerformed(ActionEvent event)
         {   processCancelRequest();
         }
      } );
      add( cancelButton );
      cancelButton.setBounds( leftComponentShiftRight - 40 + oneButtonWidth + 10,   // same row, right of the create button
                              insets.top + lineCount * itemHeight + lineCount * vSeparatorSize,
                              twoButtonWidth, twoButtonHeight );


   }

   /**
    * Parses the typed ID and looks it up. If either step fails, an error dialog is shown and both
    * lists stay unchanged. The ID is not checked against links already listed, so the same link
    * can be added twice.
    */
   private void processAddLinkButtonClick()
   {
      int candidateLinkID;
      try
      {   candidateLinkID = Integer.parseInt( candidateLinkIDTextField.getText().trim() );
      }
      catch (NumberFormatException e)
      {   JOptionPane.showMessageDialog( rootFrame,
                                         "Invalid format for link ID!",
                                         "Invalid format",
                                         JOptionPane.ERROR_MESSAGE );
         return;
      }

      Network network = rootFrame.canvasPanel.getNetwork();
      Link candidateLink = null;
      try
      {   candidateLink = network.getLink( candidateLinkID );
      }
      catch (NetworkDataException e)
      {   JOptionPane.showMessageDialog( rootFrame,
                                         "Link with link ID " + candidateLinkID +
                                         "  does not exist!",
                                         "Unknown Link",
                                         JOptionPane.ERROR_MESSAGE );
         return;
      }

      String candidateLinkIDString = String.valueOf( candidateLinkID );
      linksList.getContents().addElement( candidateLinkIDString ); 
      linkObjectList.add( candidateLink );

      // The highlight set is replaced wholesale so that the canvas always shows exactly the links
      // in linkObjectList.
      rootFrame.canvasPanel.selectedLinks.clear();
      rootFrame.canvasPanel.selectedLinks.addAll(linkObjectList);
      rootFrame.canvasPanel.rerender();
   }

   /**
    * Removes every selected entry from both lists at matching positions, then refreshes the
    * highlight.
    */
   private void processRemoveSelectedButtonClick()
   {
      int[] indices = linksList.getSelectedIndices();
      int count=0;
      // getSelectedIndices returns ascending indices, and each removal shifts later entries left
      // by one, hence the subtraction of count. For selection [1, 3], index 1 is removed and then
      // 3 - 1 = 2, which is the entry that was at 3.
      for(int i=0; i < indices.length; i++)
      { linksList.getContents().remove( indices[i] - count );
        linkObjectList.remove(indices[i] - count);
        count++;
      }

      rootFrame.canvasPanel.selectedLinks.clear();
      rootFrame.canvasPanel.selectedLinks.addAll(linkObjectList);
      rootFrame.canvasPanel.rerender();
   }

   /**
    * Empties both lists and the canvas highlight so they stay equal.
    */
   private void processClearAllButtonClick()
   {
      linksList.getContents().removeAllElements();
      linkObjectList.clear();
      rootFrame.canvasPanel.selectedLinks.clear();
      
      rootFrame.canvasPanel.rerender();
   }

   /**
    * Drops the form without creating anything and switches the side panel back to network
    * information.
    */
   private void processCancelRequest()
   {   rootFrame.clearEditingPanel();
       rootFrame.displayNetworkInformation( rootFrame.canvasPanel.getNetwork() );
   }

   /**
    * Returns the links in the order they were added, converting the untyped list's objects to
    * Link. An empty list gives an empty array, which processCreateRequest rejects.
    */
   private Link[] getPathLinksInProperOrder()
   {
      Object[] tempLinkObject = linkObjectList.toArray();
      Link[] tempLinks = new Link[tempLinkObject.length];
     
      for(int i = 0; i < tempLinks.length; i++)
      { tempLinks[i] = (Link)tempLinkObject[i];
      }
    
      return tempLinks;
   }

   /**
    * Checks are done in a fixed order: path ID format, at least one link, start node, end node,
    * link chain, then ID uniqueness. Each failure shows a dialog and returns with the form left as
    * it is, so the user can correct it.
    */
   private void processCreateRequest()
   {
      // Any error not handled below, including one from createPath or addPath, is reported with
      // its text, and the form is closed back to network information.
      try
      {
      Path newPath = null;

      Link[] pathLinks = getPathLinksInProperOrder();

      Network network = rootFrame.canvasPanel.getNetwork();

      int pathId = -1;
      try
      {   pathId = Integer.parseInt( idTextField.getText().trim() );
      }
      catch (NumberFormatException e)
      {   JOptionPane.showMessageDialog( rootFrame,
                                         "Path ID must be an integer!",
                                         "Invalid format for Path ID",
                                         JOptionPane.ERROR_MESSAGE );
         return;
      }

      String pathName = nameTextField.getText().trim();
      

      String pathType = typeTextField.getText().trim();
    
      // Must run before the consistency check, which reads pathLinks[0] and would fail on an empty
      // array.
      if( pathLinks == null || pathLinks.length ==0 )
      {   JOptionPane.showMessageDialog( rootFrame,
                                         "Path must be contain at least one link!",
                                         "No links selected!",
                                         JOptionPane.ERROR_MESSAGE );
         return;
      }
      
      Node startNode = null;
      int startNodeID = -1;
      try
      {   startNodeID = Integer.parseInt( startNodeIDTextField.getText().trim() );
      }
      catch (NumberFormatException e)
      {   JOptionPane.showMessageDialog( rootFrame,
                                         "Start node ID must be an integer!",
                                         "Invalid format for start node ID",
                                         JOptionPane.ERROR_MESSAGE );

         return;
      }

      // A lookup exception is turned into null, so both kinds of missing node reach the one error
      // dialog below.
      try
      {   startNode = network.getNode( startNodeID );
      }
      catch (NetworkDataException e)
      {   startNode = null;
      }
      if( startNode == null )
      {   JOptionPane.showMessageDialog( rootFrame,
                                         "Start node ID not found in network!",
                                         "Unknown start node ID",
                                         JOptionPane.ERROR_MESSAGE );
         return;
      }
      
      
      Node endNode = null;
      int endNodeID = -1;
      try
      {   endNodeID = Integer.parseInt( endNodeIDTextField.getText().trim() );
      }
      catch (NumberFormatException e)
      {   JOptionPane.showMessageDialog( rootFrame,
                                         "End node ID must be an integer!",
                                         "Invalid format for end node ID",
                                         JOptionPane.ERROR_MESSAGE );

         return;
      }

      try
      {   endNode = network.getNode( endNodeID );
      }
      catch (NetworkDataException e)
      {   endNode = null;
      }
      if( endNode == null )
      {   JOptionPane.showMessageDialog( rootFrame,
                                         "End node ID not found in network!",
                                         "Unknown end node ID",
                                         JOptionPane.ERROR_MESSAGE );
         return;
      }
      
      // Rejects links that do not lead from the start node to the end node.
      if( !pathCreationParametersAreConsistent( startNode, endNode, pathLinks ) )
      {   JOptionPane.showMessageDialog( rootFrame,
                                         "The links and nodes chosen do not form a path!",
                                         "Path elements are not consistent!",
                                         JOptionPane.ERROR_MESSAGE );
         return;
      }                                          
      
      
      // May replace the typed ID with one the user enters; null means the user cancelled, and
      // nothing is created.
      Integer userKeyedID = getUniquePathIDFromUser( pathId, network );
      if( userKeyedID == null )   // user wants to cancel.
         return;
      final int uniqueID = userKeyedID.intValue();

      // Perform the create operation.
      newPath = NetworkFactory.createPath( startNode, endNode, pathLinks );
      newPath.setID( uniqueID );
      newPath.setName( pathName );
      
      newPath.setType( pathType );
      
      network.addPath( newPath );

      rootFrame.displayPathInformation( newPath );
      rootFrame.canvasPanel.identifyPath( newPath );
      rootFrame.displayNonImmediateStatusMessage( "Path added." );
      rootFrame.updateModifiedStatusLabel( network.isModified() );

      rootFrame.setMostRecentAnalysisResultPanel( null );   // a path has been added, so
                                                            // invalidate most recent analysis result.
      }
      catch(Throwable te)
      {
          JOptionPane.showMessageDialog( rootFrame,
                   te.toString()+ " :\n " + te.getMessage(),
                                         "Create Path failure",
                                         JOptionPane.ERROR_MESSAGE );
           
        rootFrame.clearEditingPanel();
        rootFrame.displayNetworkInformation( rootFrame.canvasPanel.getNetwork() );
        rootFrame.displayNonImmediateStatusMessage( "Create Path failed." );
      }
   }

   /**
    * Walks the links from startNode, tracking the current node, and succeeds only if the walk ends
    * at endNode. The caller must pass a non-empty array.
    */
   private boolean pathCreationParametersAreConsistent( Node startNode, Node endNode, Link[] pathLinks )
   {
      if( (startNode == null) || (endNode == null) || (pathLinks == null) )
         return false;
      
      Node tempNode = startNode;
      
      // Direction is read from the first link's own network, not from the editor's network.
      boolean isDirected = pathLinks[0].getNetwork().isDirected();
    
      if(isDirected)
      {
          // Directed case: each link must start at the current node, and the walk moves to its
          // end. For example, start 1 with links 1→2 and 2→5 and end 5: the current node goes 1,
          // 2, 5, so the check passes.
          for( int i=0; i<pathLinks.length; i++ )
          {  Link currentLink = pathLinks[i];
             if( currentLink.getStartNode().getID() != tempNode.getID() )
                return false;
             else
                tempNode =currentLink.getEndNode();
          }
          if( tempNode.getID() != endNode.getID() )
          {
              return false;
          }
      }
      else
      {
          // Undirected case: a link may be crossed either way, so it passes if either end matches
          // the current node.
          for( int i=0; i<pathLinks.length; i++ )
          {
              Link currentLink = pathLinks[i];
              
              if( currentLink.getStartNode().getID() != tempNode.getID() &&
                  currentLink.getEndNode().getID() != tempNode.getID())
              {
                  return false;
              }
              
              // The walk moves to whichever end is not the current node. For example, start 1 with
              // links (2,1) then (2,5): the first link's end is 1, so the walk moves to 2, and the
              // second link's start is 2, so it moves to 5.
              if(tempNode.getID() == currentLink.getEndNode().getID())
              {
                  tempNode = currentLink.getStartNode();
              }
              else
              {
                  tempNode = currentLink.getEndNode();
              }
          }
          if( tempNode.getID() != endNode.getID() )
          {
              return false;
          }
     }

     return true;
  }

   /**
    * A NetworkDataException from getPath is taken to mean the ID is free, and that ID is returned.
    * Otherwise the user is asked for another ID, with the highest path ID plus one as the
    * suggestion. Cancel returns null. A non-integer reply shows an error and loops with the same
    * ID, which is still taken, so the prompt appears again.
    */
   private Integer getUniquePathIDFromUser( int suggestedPathID, Network network )
   {
      // Return null if the user wants to cancel.
      int choseID = suggestedPathID;
      while (true)
      {   Path p = null;
          try
          {   p = network.getPath( choseID );
          }
          catch (NetworkDataException e)
          {   return new Integer( choseID );
          }

          String response;
          response = (String)
                     JOptionPane.showInputDialog( rootFrame,
                          "ID " + choseID + " is already taken by another path.\n"
                          + "A suggested id is shown below\n"
                          + "Please enter the id you want assigned to the path: ",
                          "Choose Path's ID",
                          JOptionPane.PLAIN_MESSAGE,
                          null,
                          null,
                          String.valueOf( network.getMaxPathID() + 1 ) );
          if( response == null )
             return null;
          try
          {   choseID = Integer.parseInt( response );
          }
          catch( NumberFormatException e )
          {  JOptionPane.showMessageDialog( rootFrame,
                                         "Path id must be an integer!",
                                         "Invalid format for path id!",
                                         JOptionPane.ERROR_MESSAGE );
          }
      }
   }

   /**
    * Fills a node field in this order: the focused start field, the focused end field, an empty
    * start field, an empty end field, and otherwise it overwrites the end field. The matching
    * highlight list is reset to just this node; x and y are not used.
    */
   public void inputNode( Node node, double x, double y )
   {
      
      String startNodeIDText = startNodeIDTextField.getText();
      String endNodeIDText = endNodeIDTextField.getText();

      if( startNodeIDTextField.hasFocus() )
      {   startNodeIDTextField.setText( String.valueOf( node.getID() ) );
         
          rootFrame.canvasPanel.analysisStartNodes.clear();
          rootFrame.canvasPanel.analysisStartNodes.add( node );
          
      }
      else if( endNodeIDTextField.hasFocus() )
      {   endNodeIDTextField.setText( String.valueOf( node.getID() ) );
         
          rootFrame.canvasPanel.analysisEndNodes.clear();
          rootFrame.canvasPanel.analysisEndNodes.add( node );
      }
      else
      {
          if( startNodeIDText == null || startNodeIDText.length() == 0 )
          {   startNodeIDTextField.setText( String.valueOf( node.getID() ) ); 
              rootFrame.canvasPanel.analysisStartNodes.clear();
              rootFrame.canvasPanel.analysisStartNodes.add( node );
              
          }
          else
          {  if( endNodeIDText == null || endNodeIDText.length() == 0 )
             {  endNodeIDTextField.setText( String.valueOf( node.getID() ) );
                rootFrame.canvasPanel.analysisEndNodes.clear();
                rootFrame.canvasPanel.analysisEndNodes.add( node );
             }
             else
             {   // Both fields full, so replace the end node
                 
                 endNodeIDTextField.setText( String.valueOf( node.getID() ) );
                 rootFrame.canvasPanel.analysisEndNodes.clear();
                 rootFrame.canvasPanel.analysisEndNodes.add( node );
             }
          }
      }

     rootFrame.canvasPanel.rerender();
   }

   /**
    * Appends the link to both lists, as Add Link does but without the ID lookup. x and y are not
    * used.
    */
   public void inputLink( Link link, double x, double y )
   {
         String linkIDText = String.valueOf( link.getID() );
         linksList.getContents().addElement( linkIDText );
         linkObjectList.add(link);

         rootFrame.canvasPanel.selectedLinks.clear();
         rootFrame.canvasPanel.selectedLinks.addAll(linkObjectList);
         
         rootFrame.canvasPanel.rerender();
   }
   
   public void inputWorldXY( double x, double y )
   {
         // nothing to do
   }


   ////////////////////////////////////////////////////////////////////////////
   //
   // Helper methods
   //

   final void processStartNodeIDTextFieldLostFocus()
   {
      // The start highlight is cleared first, so an unparsable or unknown ID leaves no start node
      // highlighted. Every exit path rerenders.
      Network network = rootFrame.canvasPanel.getNetwork();

      int nodeID  = -1;
      Node node = null;

       rootFrame.canvasPanel.analysisStartNodes.clear();
      
      try
      {   nodeID = Integer.parseInt( startNodeIDTextField.getText().trim() );
      }
      catch (NumberFormatException e)
      {   rootFrame.canvasPanel.rerender();

         return;
      }

      try
      {   node = network.getNode( nodeID );
      }
      catch( NetworkDataException e )
      {   rootFrame.canvasPanel.rerender();
         return;
      }

      rootFrame.canvasPanel.analysisStartNodes.add( node );

      rootFrame.canvasPanel.rerender();
  }

   final void processEndNodeIDTextFieldLostFocus()
   {
      // Mirrors the start node handler for the end field, using analysisEndNodes.
      Network network = rootFrame.canvasPanel.getNetwork();

      int nodeID  = -1;
      Node node = null;
       rootFrame.canvasPanel.analysisEndNodes.clear();
      
      
   
      try
      {   nodeID = Integer.parseInt( endNodeIDTextField.getText().trim() );
      }
      catch (NumberFormatException e)
      {   rootFrame.canvasPanel.rerender();
         return;
      }

      try
      {   node = network.getNode( nodeID );
      }
      catch( NetworkDataException e )
      {   rootFrame.canvasPanel.rerender();
         return;
      }

      rootFrame.canvasPanel.analysisEndNodes.add( node );

      rootFrame.canvasPanel.rerender();
   }

}
