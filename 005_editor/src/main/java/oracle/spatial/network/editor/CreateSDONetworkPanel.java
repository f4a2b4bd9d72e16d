/*
 * Shows a form for a new SDO network's name, hierarchy levels, directed flag, SRID and dimensions,
 * with Create and Cancel buttons. Create checks the name and parses the three numbers. It then
 * asks NetworkFactory.createSDONetwork for the network and hands it to the frame as a finished
 * load, closing this panel. A validation or creation error leaves the panel open with its entries.
 * Cancel closes the panel and shows the current network's information again, and canvas clicks do
 * nothing while the panel is open.
 */
package oracle.spatial.network.editor;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import oracle.spatial.network.Link;
import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkFactory;
import oracle.spatial.network.Node;

/**
 * Implements the functionality for the Create SDO Network panel: a new, empty network of SDO
 * geometry that replaces the loaded one.
 */
class CreateSDONetworkPanel extends EditingPanel {
    JTextField nameTextField;
    JTextField levelsTextField;
    JCheckBox directedCheckBox;
    JTextField sridTextField;
    JTextField dimensionsTextField;
    JButton createButton;
    JButton cancelButton;

    /**
     * Constructor for creating the "Create SDO Network" panel.
     * @param rootFrame The Network Editor's root frame.
     */
    public CreateSDONetworkPanel(NetworkEditor rootFrame) {
        super("Create SDO Network", rootFrame);

        nameTextField = new JTextField();
        // Defaults are one hierarchy level, directed, SRID 0 and two dimensions.
        levelsTextField = new JTextField("1");
        directedCheckBox = new JCheckBox();
        // Given the panel's own background so the check box blends into the form.
        directedCheckBox.setBackground(getBackground());
        directedCheckBox.setSelected(true);
        sridTextField = new JTextField("0");
        dimensionsTextField = new JTextField("2");
        String[] labels = {"Network name:", "Hierarchy levels:", "Directed?", "SRID:", "Dimensions:"};
        JComponent[] fields = {nameTextField, levelsTextField, directedCheckBox, sridTextField,
                               dimensionsTextField};

        // Rows as in CreateSDONodePanel: each 16 + 8 = 24 pixels below the one before.
        Insets insets = getInsets();
        int fieldX = insets.left + 20;
        for (int line = 0; line < fields.length; line++) {
            JLabel label = new JLabel(labels[line]);
            label.setForeground(rootFrame.oracleBlue);
            add(label);
            label.setBounds(fieldX, insets.top + line * 24, 100, 16);
            add(fields[line]);
            // Only the check box is narrowed to 20 pixels; each text field is 150 wide.
            fields[line].setBounds(fieldX + 120, insets.top + line * 24,
                                   fields[line] == directedCheckBox ? 20 : 150, 16);
        }

        // One empty row is left after the fields. With five fields the buttons sit at insets.top +
        // 144, while the last row spans insets.top + 96 to 112.
        int buttonY = insets.top + (fields.length + 1) * 24;
        createButton = new JButton("Create");
        createButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    processCreateRequest();
                }
            });
        add(createButton);
        // Create spans fieldX + 80 to + 170, and Cancel starts 10 pixels later at + 180.
        createButton.setBounds(fieldX + 80, buttonY, 90, 25);

        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    processCancelRequest();
                }
            });
        add(cancelButton);
        cancelButton.setBounds(fieldX + 180, buttonY, 90, 25);
    }

    /**
     * Cancels the creation and shows the loaded network's information again.
     */
    public void processCancelRequest() {
        rootFrame.clearEditingPanel();
        rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
        rootFrame.displayNonImmediateStatusMessage("Create new network operation cancelled.");
    }

    /**
     * Creates the network from the fields and shows it as the loaded network.
     */
    public void processCreateRequest() {
        String name = nameTextField.getText().trim();
        // The name is trimmed first, so spaces alone count as empty.
        if (name.length() == 0) {
            JOptionPane.showMessageDialog(rootFrame, "Network name must not be empty!",
                                          "Invalid network name", JOptionPane.ERROR_MESSAGE);
            return;
        }
        int levels, srid, dimensions;
        // All three values are parsed before anything is created. One bad value, such as "1.5" for
        // levels, aborts the whole request with a single message and leaves every field as typed.
        try {
            levels = Integer.parseInt(levelsTextField.getText().trim());
            srid = Integer.parseInt(sridTextField.getText().trim());
            dimensions = Integer.parseInt(dimensionsTextField.getText().trim());
        } catch (NumberFormatException nfe) {
            JOptionPane.showMessageDialog(rootFrame,
                                          "Hierarchy levels, SRID and dimensions must be integers!",
                                          "Invalid format", JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            // The values go to the factory as parsed, with no range check here; anything the
            // factory rejects lands in the catch below.
            Network network = NetworkFactory.createSDONetwork(name, levels,
                                                              directedCheckBox.isSelected(),
                                                              srid, dimensions);
            // Reached only after the factory returns, so a failed creation keeps the form open for
            // another try.
            rootFrame.clearEditingPanel();
            rootFrame.signalLoadNetworkIsFinished(network);
        }
        catch (Throwable e) {
            // Throwable also catches errors, not just exceptions, so every failure here ends in
            // this dialog rather than escaping the button handler.
            JOptionPane.showMessageDialog(rootFrame, e.toString() + " :\n " + e.getMessage(),
                                          "Create SDO Network failure", JOptionPane.ERROR_MESSAGE);
            rootFrame.displayNonImmediateStatusMessage("Create SDO Network failed.");
        }
    }

    /**
     * Canvas input does not shape a new network: nothing to do.
     */
    public void inputNode(Node aNode, double world_x, double world_y) {
    }

    /**
     * Like inputNode, link picks and bare canvas positions are ignored while the form is open.
     */
    public void inputLink(Link aLink, double world_x, double world_y) {
    }

    public void inputWorldXY(double world_x, double world_y) {
    }
}
