/*
 * Keeps two read-only rows, each a label beside a text field, that report where the pointer is.
 * The setters come in two pairs: the int pair labels the rows as screen pixels and the double pair
 * labels them as world X and Y. Each setter rewrites its row's label as well as its value, so the
 * pair a caller used last decides what the labels say. The axes are set independently, so mixing
 * the pairs would show one screen row and one world row.
 */
package oracle.spatial.network.editor;

import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Shows the pointer's position on the canvas: world coordinates once the canvas has a viewport,
 * screen pixels before that.
 */
class MousePanel extends JPanel
{
  /**
   * The frame that supplies the panel's colours.
   */
  NetworkEditor rootFrame;

  JLabel xLabel;
  JTextField xTextField;
  JLabel yLabel;
  JTextField yTextField;

  public MousePanel(NetworkEditor rootFrame)
  {
    this.rootFrame = rootFrame;
    setBackground(rootFrame.oracleBeige);
    setForeground(rootFrame.oracleBlue);
    // With a null layout each component keeps exactly the bounds given below, so any new row needs
    // its own setBounds.
    setLayout(null);
    TitledBorder border = BorderFactory.createTitledBorder("Pointer Position");
    border.setTitleColor(rootFrame.oracleBlue);
    setBorder(BorderFactory.createCompoundBorder(
              BorderFactory.createCompoundBorder(
              BorderFactory.createEmptyBorder(6, 3, 3, 3),
              border),
              BorderFactory.createEmptyBorder(7, 0, 0, 0)));

    // Rows as in InformationPanel: label column at insets.left + 20, field column 120 further.
    Insets insets = getInsets();
    xLabel = new JLabel("Screen X: ");
    xTextField = new JTextField();
    yLabel = new JLabel("Screen Y: ");
    yTextField = new JTextField();
    JLabel[] labels = {xLabel, yLabel};
    JTextField[] fields = {xTextField, yTextField};
    for (int row = 0; row < 2; row++)
    {
      labels[row].setForeground(rootFrame.oracleBlue);
      add(labels[row]);
      // Row r sits at insets.top + r * 24: row 0 at the top and row 1 24 pixels below it.
      labels[row].setBounds(insets.left + 20, insets.top + row * 24, 100, 16);
      fields[row].setEditable(false);
      add(fields[row]);
      fields[row].setBounds(insets.left + 140, insets.top + row * 24, 150, 16);
    }
  }

  public void setMouseScreenX(int x)
  {
    // The label is reset because the world setters change it to "X: ".
    xLabel.setText("Screen X: ");
    xTextField.setText(String.valueOf(x));
  }

  public void setMouseScreenY(int y)
  {
    yLabel.setText("Screen Y: ");
    yTextField.setText(String.valueOf(y));
  }

  public void setMouseX(double x)
  {
    // The label switches to world units along with the value.
    xLabel.setText("X: ");
    xTextField.setText(String.valueOf(x));
  }

  public void setMouseY(double y)
  {
    yLabel.setText("Y: ");
    yTextField.setText(String.valueOf(y));
  }
}
