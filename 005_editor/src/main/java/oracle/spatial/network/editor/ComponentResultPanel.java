/*
 * Shows the result of a connected-component computation as two read-only fields: the compute time
 * in milliseconds and the number of components found.
 */
package oracle.spatial.network.editor;

import javax.swing.JLabel;
import javax.swing.JTextField;

class ComponentResultPanel extends InformationPanel {


// instance variables created at construction time
   // no scroll pane

   // instance variables created at construction (or reset) time

   int noOfComponents =0;
   
   JLabel computationTimeLabel;
   JTextField computationTimeTextField;

   JLabel numberOfComponentsLabel;
   JTextField numberOfComponentsTextField;
   
   /**
    * Both values are fixed here, and the fields are made read-only. For example, a computationTime
    * of 250 is shown as "250 ms".
    */
   public ComponentResultPanel( int noOfComponents,long computationTime,  NetworkEditor rootFrame)
   {
      super( "Connected Component Result", rootFrame );
      this.noOfComponents = noOfComponents;
      
      computationTimeLabel =  new JLabel( "Compute time: " );
      computationTimeTextField = new JTextField( String.valueOf( computationTime ) + " ms" );
      computationTimeTextField.setEditable( false );
      addLabelAndTextField(computationTimeLabel,computationTimeTextField );
       
      numberOfComponentsLabel =  new JLabel( "# of components: " );
      numberOfComponentsTextField = new JTextField( String.valueOf( noOfComponents ) );
      numberOfComponentsTextField.setEditable( false );
      addLabelAndTextField(numberOfComponentsLabel,numberOfComponentsTextField );
    
  }
  
   /**
    * Has nothing to clear, because the panel holds only the values given at construction.
    */
   public void reset()
   {
      // No data to reset.
   }


}
