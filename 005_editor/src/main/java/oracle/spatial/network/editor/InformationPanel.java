/*
 * Base class for read-only detail panels that stack rows of a blue label beside a value component
 * inside a titled, padded border. The constructor sets the border, colors and a two-column pixel
 * grid. Each add method places its components at fixed positions in the next free row and then
 * advances the shared row counter, so rows appear in the order in which subclasses call these
 * methods. Subclasses call the add methods after super has run, since the grid values are set only
 * in this constructor.
 */
package oracle.spatial.network.editor;

import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public abstract class InformationPanel extends JPanel
{
   protected NetworkEditor rootFrame;
   protected int x_spacing;
   protected int y_spacing;
   protected int label_width;
   protected int text_field_width;
   protected int label_height;
   protected int text_field_height;
   protected int label_start_x;
   protected int text_field_start_x;
   protected int insets_top;
   /**
    * Index of the next free row; every add method computes its y position from it and then
    * increments it by one.
    */
   protected int row_index = 0;

   public InformationPanel(String borderTitle, NetworkEditor rootFrame)
   {
      this.rootFrame = rootFrame;
      setBackground(rootFrame.oracleBeige);
      setForeground(rootFrame.oracleBlue);

      // With no layout manager, each child's size and position come only from the setBounds calls
      // in the add methods.
      setLayout(null);

      TitledBorder border = BorderFactory.createTitledBorder(borderTitle);

      border.setTitleColor(rootFrame.oracleBlue);
      setBorder(BorderFactory.createCompoundBorder(
                   BorderFactory.createCompoundBorder(
                      BorderFactory.createEmptyBorder(6,3,3,3),
                         border
                     ),
                      BorderFactory.createEmptyBorder(7,0,0,0)
                )
      ); 

      // Read after setBorder so the insets include the outer padding, the titled border and the
      // inner padding; reading them earlier would put the first row over the border.
      Insets insets = getInsets();

      x_spacing = 20;
      y_spacing = 8;

      label_width = 100;
      text_field_width = 150;

      label_height = 16;
      text_field_height = label_height;

      // Labels start at insets.left + 20 and values at insets.left + 140, which is the label start
      // plus the 100 pixel label width plus another 20 pixel gap.
      label_start_x = insets.left + x_spacing;
      text_field_start_x = label_start_x + label_width + x_spacing;

      insets_top = insets.top;
   }

   protected void addLabelAndTextField(JLabel label, JTextField textField)
   {
      JLabel localLabel = label;
      JTextField localTextField = textField;

      localLabel.setForeground(rootFrame.oracleBlue);
      add(localLabel);

      // Each row's top is insets_top + row_index * (16 + 8); for example, the third row (row_index
      // 2) starts 48 pixels below insets_top.
      localLabel.setBounds(label_start_x, 
                           insets_top + row_index * label_height + row_index * y_spacing, 
                           label_width, 
                           label_height);

      add(localTextField);

      localTextField.setBounds(text_field_start_x, 
                               insets_top + row_index * text_field_height + row_index * y_spacing, 
                               text_field_width, 
                               text_field_height);

      row_index++;
   }

   protected void addLabelAndButton(JLabel label, JButton button)
   {
      JLabel localLabel = label;
      JButton localButton = button;
      // A throwaway text field supplies the default font and margin, so the button matches the
      // text fields in the other rows.
      JTextField sample = new JTextField();
      

      localLabel.setForeground(rootFrame.oracleBlue);
      add(localLabel);

      localLabel.setBounds(label_start_x, 
                           insets_top + row_index * label_height + row_index * y_spacing, 
                           label_width, 
                           label_height);

      
      localButton.setHorizontalAlignment(SwingConstants.LEFT);
      localButton.setFont(sample.getFont());
      localButton.setMargin(sample.getMargin());

       
      add(localButton);

      localButton.setBounds(text_field_start_x, 
                            insets_top + row_index * text_field_height + row_index * y_spacing, 
                            text_field_width, 
                            text_field_height);

      row_index++;
   }

    protected void addLabelAndComboBox(JLabel label, JComboBox comboBox)
    {
	JLabel localLabel = label;
	JComboBox localComboBox = comboBox;
        JTextField sample = new JTextField();

	localLabel.setForeground(rootFrame.oracleBlue);
	add(localLabel);

	localLabel.setBounds(label_start_x, 
			     insets_top + row_index * label_height + row_index * y_spacing, 
			     label_width, 
			     label_height);
	
        // Selecting index 0 requires at least one item, because JComboBox throws
        // IllegalArgumentException for an out-of-range index, so callers fill the box before
        // adding it.
        localComboBox.setSelectedIndex(0);
        localComboBox.setFont(sample.getFont());

	add(localComboBox);

	localComboBox.setBounds(text_field_start_x, 
                            insets_top + row_index * text_field_height + row_index * y_spacing, 
			    text_field_width, 
			    text_field_height);

	row_index++;
    }



    protected void addSingleLabel(JLabel label)
    {
	JLabel localLabel = label;

	localLabel.setForeground(rootFrame.oracleBlue);
	add(localLabel);

	localLabel.setBounds(label_start_x, 
                             insets_top + row_index * label_height + row_index * y_spacing, 
                             label_width, 
			     label_height);

	row_index++;
    }


    /**
     * Same as addSingleLabel, but the label is 220 pixels wide, so longer text runs into the value
     * column.
     */
    protected void addSingleWideLabel(JLabel label)
    {
	JLabel localLabel = label;

	localLabel.setForeground(rootFrame.oracleBlue);
	add(localLabel);

	localLabel.setBounds(label_start_x, 
                             insets_top + row_index * label_height + row_index * y_spacing, 
                             label_width + 120, 
			     label_height);

	row_index++;
    }

    protected void addSingleWideComboBox(JComboBox comboBox)
    {
	JComboBox localComboBox = comboBox;
        JTextField sample = new JTextField();
	
        localComboBox.setSelectedIndex(0);
        localComboBox.setFont(sample.getFont());

	add(localComboBox);

	// Indented 20 pixels past the label column and 230 pixels wide, so it spans part of both
	// columns in a single row.
	localComboBox.setBounds(label_start_x + 20, 
                            insets_top + row_index * text_field_height + row_index * y_spacing, 
			    text_field_width + 80, 
			    text_field_height);

	row_index++;
    }


}
