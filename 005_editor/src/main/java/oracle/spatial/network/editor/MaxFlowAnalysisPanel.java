/*
 * Builds a Swing form where the user picks the source and sink node ids for a max-flow run, either
 * by typing them or by clicking nodes on the canvas, and then starts or abandons the run. A typed
 * id is checked only when its field loses focus: it is parsed and looked up in the network shown
 * on the canvas, and the canvas start or end highlight list is refilled with that node or left
 * empty. Node clicks arrive through inputNode, which sends the node to one field based on focus
 * and emptiness. Compute parses both fields again and calls getMaxFlow, which fills a Vector of
 * link flows. The ids, flow, links and timing then go to a MaxFlowResultPanel and to the canvas,
 * and any failure shows an error dialog and restores the network information view.
 */
package oracle.spatial.network.editor;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import oracle.spatial.network.NetworkManager;

/**
 * Apart from the canvas highlight lists, the text of the two id fields is the only record of the
 * chosen nodes, and both the focus handlers and the compute request read it.
 */
class MaxFlowAnalysisPanel extends AnalysisPanel
{
   JLabel      startNodeIDLabel;
   JTextField  startNodeIDTextField;
   JLabel      endNodeIDLabel;
   JTextField  endNodeIDTextField;
   JButton     computeButton;
   JButton     cancelButton;

   public MaxFlowAnalysisPanel( NetworkEditor rootFrame )
   {
      super( "Max. Flow", rootFrame );
      Insets insets = this.getInsets( );

      int gapX = 20;
      int gapY = 10;
      int width1 = 100;
      int width2 = 150;
      int height = 20;
      // Rows are placed by paneNumber: row n starts at insets.top + n*(20+10), so row 0 sits at
      // insets.top and row 1 at insets.top+30. Labels start at insets.left+20, and fields start
      // 120 pixels to their right.
      int newX1 = insets.left + gapX;
      int paneNumber = 0;
      int newX2 = newX1 + width1 + gapX;
      int newY2 = 20; 

      startNodeIDLabel = new JLabel( "Source node id: " );
      startNodeIDLabel.setForeground( rootFrame.oracleBlue );
      this.add( startNodeIDLabel );
      startNodeIDLabel.setBounds( newX1, insets.top+paneNumber*newY2+paneNumber*gapY, width1, height );

      startNodeIDTextField = new JTextField( );
      startNodeIDTextField.setEditable( true );
      this.add( startNodeIDTextField );
      // Checking the typed id on focus loss keeps the canvas highlight in step with the field
      // without a separate apply step.
      startNodeIDTextField.addFocusListener( new FocusAdapter() {
         public void focusLost( FocusEvent evt ) {
            processStartNodeIDTextFieldLostFocus( );
         }
      } );
      startNodeIDTextField.setBounds( newX2, insets.top+paneNumber*height+paneNumber*gapY, width2, height );

      // Moves to the second row, so the sink label and field sit 30 pixels below the source ones.
      paneNumber++;

      endNodeIDLabel = new JLabel( "Sink node id: " );
      endNodeIDLabel.setForeground( rootFrame.oracleBlue );
      this.add( endNodeIDLabel );
      endNodeIDLabel.setBounds( newX1, insets.top+paneNumber*newY2+paneNumber*gapY, width1, height );

      endNodeIDTextField = new JTextField( );
      endNodeIDTextField.setEditable( true );
      this.add( endNodeIDTextField );
      endNodeIDTextField.addFocusListener( new FocusAdapter() {
         public void focusLost( FocusEvent evt ) {
            processEndNodeIDTextFieldLostFocus( );
         }
      } );
      endNodeIDTextField.setBounds( newX2, insets.top+paneNumber*height+paneNumber*gapY, width2, height );


      // the buttons sit on row 7, leaving space below the input fields
      paneNumber = 7;
      int buttonWidth = 95;
      int buttonHeight = 25;
      int buttonWidth2 = buttonWidth;
      int buttonHeight2 = buttonHeight;

      computeButton = new JButton( "Compute" );
      computeButton.addActionListener( new ActionListener() {
         public void actionPerformed( ActionEvent evt ) {
            processMaxFlowComputationRequest( );
         }
      } );
      this.add( computeButton );
      // Both buttons share row 7, at y = insets.top + 7*30 = insets.top+210. Compute starts 40
      // pixels left of the field column, and Cancel sits one button width plus 10 pixels to its
      // right.
      computeButton.setBounds( newX2-40, insets.top+paneNumber*height+paneNumber*gapY, 
                                   buttonWidth, buttonHeight );

      cancelButton = new JButton( "Cancel" );
      cancelButton.addActionListener( new ActionListener() {
         public void actionPerformed( ActionEvent evt ) {
            processCancelRequest( );
         }
      } );
      this.add( cancelButton );
      cancelButton.setBounds( newX2-40+buttonWidth+10, insets.top+paneNumber*height+paneNumber*gapY, 
                                  buttonWidth2, buttonHeight2 );
   }

   /**
    * Drops this form and shows the network information again, leaving the highlight lists set by
    * the id fields as they are.
    */
   public void processCancelRequest( )
   {
      rootFrame.clearAnalysisPanel( );
      rootFrame.displayNetworkInformation( rootFrame.canvasPanel.getNetwork( ) );
   }

   /**
    * A bad id is rethrown as an Exception with its own message, so parse errors and errors from
    * the computation both end in the same catch block below.
    */
   public void processMaxFlowComputationRequest( )
   {
      try
      {
         // get the network
         NetworkManager              networkManager  = null;
         oracle.spatial.network.Network network      = rootFrame.canvasPanel.getNetwork( );

         int startNodeID;
         // Trimming lets an id typed with spaces, such as " 42 ", parse, while an empty field
         // throws NumberFormatException and is reported as an invalid format.
         try{ startNodeID = Integer.parseInt( startNodeIDTextField.getText( ).trim( ) ); }
         catch( NumberFormatException e ) 
         { throw new Exception( "Invalid format for start node id!" ); }

         int endNodeID;
         try{ endNodeID = Integer.parseInt( endNodeIDTextField.getText( ).trim( ) ); }
         catch( NumberFormatException e ) 
         { throw new Exception( "Invalid format for end node id!" ); }

         rootFrame.displayImmediateStatusMessage( "Computing max. flow..." );

         long                        startTime, endTime;
         // getMaxFlow fills this Vector, and the result panel casts each of its elements to a
         // Link.
         Vector                      linkFlows = new Vector( );
         double                      maxFlow;

         // trigger max. flow computation
         startTime = System.currentTimeMillis( );
         maxFlow = networkManager.getMaxFlow( network, startNodeID, endNodeID, linkFlows );
         endTime = System.currentTimeMillis( );

         rootFrame.displayNonImmediateStatusMessage( "Max. flow analysis...done." );
         // The analysis form is cleared before the result panel is shown, and that panel is also
         // stored as the most recent result.
         rootFrame.clearAnalysisPanel( );
         MaxFlowResultPanel infoPanel = new MaxFlowResultPanel( startNodeID, endNodeID,
                                                                    maxFlow, linkFlows, 
                                                                    endTime-startTime, rootFrame );
         rootFrame.displayInformationPanel( infoPanel );
         rootFrame.setMostRecentAnalysisResultPanel( infoPanel );
         rootFrame.canvasPanel.displayMaxFlowResult( startNodeID, endNodeID, linkFlows );
      }
      catch( Throwable e )
      {
         // Because Throwable is caught, any error, including runtime errors from the computation
         // or the display, ends in this dialog and a restored network view rather than a
         // half-updated screen.
         JOptionPane.showMessageDialog( rootFrame, e.toString( )+" :\n "+e.getMessage( ), "Max. flow analysis failure", JOptionPane.ERROR_MESSAGE );
         rootFrame.clearAnalysisPanel( );
         rootFrame.displayNetworkInformation( rootFrame.canvasPanel.getNetwork( ) );
         rootFrame.displayNonImmediateStatusMessage( "Max. flow analysis failed." );
      }
   }

   /**
    * Chooses the field a clicked node fills: the focused field first, then an empty source field,
    * then the sink field. So once both ids are set, a further click replaces the sink. Each branch
    * also replaces the matching canvas highlight list with just this node before the canvas is
    * redrawn.
    */
   public void inputNode( oracle.spatial.network.Node node )
   {
      String startNodeIDStr = startNodeIDTextField.getText( );
      String endNodeIDStr = endNodeIDTextField.getText( );

      if( this.startNodeIDTextField.hasFocus( ) )
      {
         this.startNodeIDTextField.setText( String.valueOf( node.getID( ) ) );
         rootFrame.canvasPanel.analysisStartNodes.clear( );
         rootFrame.canvasPanel.analysisStartNodes.add( node );
      }
      else if( this.endNodeIDTextField.hasFocus( ) )
      {
         this.endNodeIDTextField.setText( String.valueOf( node.getID( ) ) );
         rootFrame.canvasPanel.analysisEndNodes.clear( );
         rootFrame.canvasPanel.analysisEndNodes.add( node );
      }
      else if( startNodeIDStr == null || startNodeIDStr.length( ) == 0 )
      {
         this.startNodeIDTextField.setText( String.valueOf( node.getID( ) ) );
         rootFrame.canvasPanel.analysisStartNodes.clear( );
         rootFrame.canvasPanel.analysisStartNodes.add( node );
      }
      else if( endNodeIDStr == null || endNodeIDStr.length( ) == 0 )
      {
         this.endNodeIDTextField.setText( String.valueOf( node.getID( ) ) );
         rootFrame.canvasPanel.analysisEndNodes.clear( );
         rootFrame.canvasPanel.analysisEndNodes.add( node );
      }
      else
      {
         this.endNodeIDTextField.setText( String.valueOf( node.getID( ) ) );
         rootFrame.canvasPanel.analysisEndNodes.clear( );
         rootFrame.canvasPanel.analysisEndNodes.add( node );
      }
      rootFrame.canvasPanel.rerender();
   }

   /**
    * Link clicks leave this form unchanged.
    */
   public void inputLink( oracle.spatial.network.Link link )
   {
   }

   /**
    * The source highlight is cleared first, so an id that does not parse, or that the network
    * cannot find, leaves no node highlighted. Only a node that is found is added back, and every
    * path redraws the canvas.
    */
   final void processStartNodeIDTextFieldLostFocus( )
   {
      int startNodeID;
      oracle.spatial.network.Node node;
      oracle.spatial.network.Network network = rootFrame.canvasPanel.getNetwork( );

      rootFrame.canvasPanel.analysisStartNodes.clear( );
      try{ startNodeID = Integer.parseInt( startNodeIDTextField.getText( ).trim( ) ); }
      catch( NumberFormatException e ) 
      { 
         rootFrame.canvasPanel.rerender();
         return; 
      }
      try{ node = network.getNode( startNodeID ); }
      catch( oracle.spatial.network.NetworkDataException e )
      {
         rootFrame.canvasPanel.rerender();
         return; 
      }
      rootFrame.canvasPanel.analysisStartNodes.add( node );
      rootFrame.canvasPanel.rerender( );
   }

   /**
    * Mirrors the source handler, working on the sink field and the end highlight list.
    */
   final void processEndNodeIDTextFieldLostFocus( )
   {
      int endNodeID;
      oracle.spatial.network.Node node;
      oracle.spatial.network.Network network = rootFrame.canvasPanel.getNetwork( );

      rootFrame.canvasPanel.analysisEndNodes.clear( );
      try{ endNodeID = Integer.parseInt( endNodeIDTextField.getText( ).trim( ) ); }
      catch( NumberFormatException e ) 
      { 
         rootFrame.canvasPanel.rerender();
         return; 
      }
      try{ node = network.getNode( endNodeID ); }
      catch( oracle.spatial.network.NetworkDataException e )
      {
         rootFrame.canvasPanel.rerender();
         return; 
      }
      rootFrame.canvasPanel.analysisEndNodes.add( node );
      rootFrame.canvasPanel.rerender( );
   }
}
