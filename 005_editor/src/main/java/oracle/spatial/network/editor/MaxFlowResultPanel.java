/*
 * Shows the outcome of one max-flow run as read-only fields for compute time, source, sink and
 * flow value, plus a drop-down of the link ids in the flow result. The drop-down has a prompt
 * entry at index 0, so entry i maps to element i-1 of the link Vector. Choosing an entry shows
 * that link's information and identifies it on the canvas. The getters return the stored ids and
 * Vector.
 */
package oracle.spatial.network.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

class MaxFlowResultPanel extends InformationPanel
{
   JLabel      startNodeIDLabel;
   JLabel      endNodeIDLabel;
   JLabel      computationTimeLabel;
   JTextField  computationTimeTextField;
   JComboBox   linksComboBox;
   JLabel      linksLabel;

   JTextField  startNodeIDTextField;
   JTextField  endNodeIDTextField;
   JLabel      maxFlowLabel;
   JTextField  maxFlowTextField;
   /**
    * These values are kept so the getters can return the source, sink and link flows of this
    * result after it is displayed.
    */
   int         startNodeID;
   int         endNodeID;
   double      maxFlow = 0.0;
   Vector      linkFlowVec = null;
   int         linkSizeLimit = 1000;

   public MaxFlowResultPanel( int startNodeID, int endNodeID, double maxFlow, Vector linkFlowVec, long computeTime,
                                  NetworkEditor rootFrame )
   {
      super( "Max. Flow Result", rootFrame );
      this.startNodeID = startNodeID;
      this.endNodeID = endNodeID;
      this.maxFlow = maxFlow;
      this.linkFlowVec = linkFlowVec;

      computationTimeLabel = new JLabel( "Compute time: " );
      computationTimeTextField = new JTextField( String.valueOf( computeTime )+" ms" );
      computationTimeTextField.setEditable( false );
      this.addLabelAndTextField( computationTimeLabel, computationTimeTextField );

      startNodeIDLabel = new JLabel( "Source ID: " );
      startNodeIDTextField = new JTextField( String.valueOf( startNodeID ) );
      startNodeIDTextField.setEditable( false );
      this.addLabelAndTextField( startNodeIDLabel, startNodeIDTextField );

      endNodeIDLabel = new JLabel( "Sink ID: " );
      endNodeIDTextField = new JTextField( String.valueOf( endNodeID ) );
      endNodeIDTextField.setEditable( false );
      this.addLabelAndTextField( endNodeIDLabel, endNodeIDTextField );

      maxFlowLabel = new JLabel( "Max. flow: " );
      maxFlowTextField = new JTextField( String.valueOf( maxFlow ) );
      maxFlowTextField.setEditable( false );
      this.addLabelAndTextField( maxFlowLabel, maxFlowTextField );

      final NetworkEditor networkEditor = rootFrame;
      // A final copy is needed so the anonymous listener below can read the Vector.
      final Vector linkFlows = linkFlowVec;

      //Add items to the links drop down menu
      linksLabel = new JLabel( "Max. Flow Links: ");
      linksComboBox = new JComboBox( );

      // A null Vector gives a disabled drop-down with a single NO LINKS entry, so no link index
      // can be chosen.
      if(linkFlowVec != null)
      {
         // The prompt item takes index 0, which shifts every link entry up by one. The items are
         // added before the listener is registered, so the first selection made by addItem does
         // not trigger it.
         linksComboBox.addItem("SELECT LINK ID");
         for(int i=0; i<linkFlows.size(); i++)
         {
            oracle.spatial.network.Link link = (oracle.spatial.network.Link)linkFlows.get(i);
            linksComboBox.addItem(String.valueOf(link.getID()));
         }
      }
      else
      {
         linksComboBox.addItem("NO LINKS");
         linksComboBox.setEnabled(false); 
      }

      linksComboBox.addActionListener(new ActionListener( ) 
      {
         public void actionPerformed( ActionEvent evt ) 
         {
              String cmd = evt.getActionCommand( );
               // Only selection changes are handled, and index 0, the prompt, is skipped. For
               // example, index 3 shows the link at Vector position 2.
               if ("comboBoxChanged".equals(cmd))
               {
               int i = linksComboBox.getSelectedIndex();
                  if(i != 0)
                  {
                     oracle.spatial.network.Link link = (oracle.spatial.network.Link)linkFlows.get(i-1);
                     networkEditor.displayLinkInformation(link);
                     networkEditor.canvasPanel.identifyLink(link);
                  }
               }
         }
      } );
      //Add the drop down menu to the panel.
      this.addSingleWideLabel(linksLabel);
      this.addSingleWideComboBox(linksComboBox);
   }

   public void reset( )
   {
   }

   public Vector getLinkFlowVec( )
   {
      // Returns the stored reference to the Vector passed to the constructor, which the getMaxFlow
      // call filled.
      return linkFlowVec;
   }

   public int getSourceNodeID( )
   {
      return startNodeID;
   }

   public int getSinkNodeID( )
   {
      return endNodeID;
   }
}
