/*
 * Builds a read-only Swing panel for one path. The constructor shows its ID, name, type, cost,
 * active, closed and simple flags and link count in non-editable fields, adds a duration row when
 * the network has a duration column, and lists the path's link IDs and node IDs in drop-downs. A
 * button names the path's network. Selecting a list entry or pressing the button asks the editor
 * to display that object and highlight it on the canvas panel, with index 0 of each list reserved
 * for a prompt.
 */
package oracle.spatial.network.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import oracle.spatial.network.Link;
import oracle.spatial.network.Network;
import oracle.spatial.network.Node;
import oracle.spatial.network.Path;

/**
 * This class is used to provide the GUI interface to display the attributes of
 * the given path.
 *
 */
public class PathPanel extends InformationPanel {
    // The path whose information is being displayed
    Path path;
    // Components for the path information
    JLabel idLabel, nameLabel, typeLabel, costLabel, activeLabel, closedLabel, simpleLabel, numLinksLabel, linksLabel, nodesLabel, networkNameLabel, durationLabel;
    /**
     * The duration label and field stay null unless a node or link duration column is found.
     */
    JTextField idTextField, nameTextField, typeTextField, costTextField, activeTextField, closedTextField, simpleTextField, numLinksTextField, durationTextField;
    JComboBox linksComboBox, nodesComboBox;
    JButton showNetworkButton;

    /**
     * The path must be non-null, since its getters are called straight away.
     */
    public PathPanel(Path p, NetworkEditor editor) {
        super("Path", editor);
        path = p;
        idLabel         = new JLabel("Path ID: ");
        idTextField     = new JTextField(String.valueOf(p.getID()));
        idTextField.setEditable(false);
        addLabelAndTextField(idLabel, idTextField);

        nameLabel       = new JLabel("Path name: ");
        nameTextField   = new JTextField(String.valueOf(p.getName()));
        nameTextField.setEditable(false);
        addLabelAndTextField(nameLabel, nameTextField);

        typeLabel       = new JLabel("Path type: ");
        typeTextField   = new JTextField(String.valueOf(p.getType()));
        typeTextField.setEditable(false);
        addLabelAndTextField(typeLabel, typeTextField);

        costLabel       = new JLabel("Path cost: ");
        costTextField   = new JTextField(String.valueOf(p.getCost()));
        costTextField.setEditable(false);
        addLabelAndTextField(costLabel, costTextField);

        activeLabel     = new JLabel("Path active? ");
        activeTextField = new JTextField(p.isActive() ? "Yes" : "No");
        activeTextField.setEditable(false);
        addLabelAndTextField(activeLabel, activeTextField);

        closedLabel     = new JLabel("Path closed? ");
        closedTextField = new JTextField(p.isClosed() ? "Yes" : "No");
        closedTextField.setEditable(false);
        addLabelAndTextField(closedLabel, closedTextField);

        simpleLabel     = new JLabel("Path simple? ");
        simpleTextField = new JTextField(p.isSimple() ? "Yes" : "No");
        simpleTextField.setEditable(false);
        addLabelAndTextField(simpleLabel, simpleTextField);

        numLinksLabel     = new JLabel("# of links: ");
        numLinksTextField = new JTextField(String.valueOf(p.getNoOfLinks()));
        numLinksTextField.setEditable(false);
        addLabelAndTextField(numLinksLabel, numLinksTextField);

        // Fetched early and kept final so the links listener can map a selected index back to a
        // Link.
        final Link[] links = p.getLinkArray();

        final Node startNode = p.getStartNode();
        // The decision rests on the start node's network. The node duration column is tried first
        // and the link duration column is the fallback. If the node column is null but the link
        // column is set, the row still appears.
        if (startNode != null && startNode.getNetwork() != null) {
            String nodeDurationColumn = startNode.getNetwork().getNodeDurationColumn();
            if (nodeDurationColumn == null)
               nodeDurationColumn = startNode.getNetwork().getLinkDurationColumn();
            if (nodeDurationColumn != null) {
               durationLabel = new JLabel("Path duration:");
               durationTextField = new JTextField(String.valueOf(p.getDuration()));
               durationTextField.setEditable(false);
               addLabelAndTextField(durationLabel, durationTextField);
            }
        }
        // Final copy of the editor for the anonymous listeners.
        final NetworkEditor rf = editor;

        linksLabel        = new JLabel("Links: ");
        linksComboBox     = new JComboBox();
        // Any non-null array, even an empty one, gets the prompt item followed by one ID per link.
        // Only a null array gives the disabled placeholder.
        if (links != null) {
            linksComboBox.addItem("SELECT LINK ID");
            for (int i = 0; i < links.length; i++) {
                linksComboBox.addItem(String.valueOf(links[i].getID()));
            }
        } else {
            linksComboBox.addItem("NO LINKS");
            linksComboBox.setEnabled(false);
        }

        linksComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if("comboBoxChanged".equals(e.getActionCommand())) {
                    int index = linksComboBox.getSelectedIndex();
                    // Index 0 is the prompt. Choosing index 3 displays and highlights links[2].
                    if(index != 0) {
                        Link selectedLink = links[index-1];
                        rf.displayLinkInformation(selectedLink);
                        rf.canvasPanel.identifyLink(selectedLink);
                    }
                }
            }
        });

        addLabelAndComboBox(linksLabel, linksComboBox);

        nodesLabel        = new JLabel("Nodes: ");
        nodesComboBox = new JComboBox();
        // Same layout as the links list: a prompt, then node IDs in array order.
        final Node[] nodes = p.getNodeArray();
        if (nodes != null) {
            nodesComboBox.addItem("SELECT NODE ID");
            for (int i = 0; i < nodes.length; i++) {
                nodesComboBox.addItem(String.valueOf(nodes[i].getID()));
            }
        } else {
            nodesComboBox.addItem("NO NODES");
            nodesComboBox.setEnabled(false);
        }

        nodesComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if("comboBoxChanged".equals(e.getActionCommand())) {
                    int index = nodesComboBox.getSelectedIndex();
                    if(index != 0) {
                        Node selectedNode = nodes[index-1];
                        rf.displayNodeInformation(selectedNode);
                        rf.canvasPanel.identifyNode(selectedNode);
                    }
                }
            }
        });

        addLabelAndComboBox(nodesLabel, nodesComboBox);

        networkNameLabel = new JLabel("Network name: ");
        final Network network;
        // Kept final for the listener. A null network leaves the button disabled, so pressing it
        // cannot pass null to the editor.
        if((network = p.getNetwork()) != null) {
            showNetworkButton = new JButton(network.getName());
        } else {
            showNetworkButton = new JButton("NOT PART OF A NETWORK");
            showNetworkButton.setEnabled(false);
        }
        showNetworkButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                rf.displayNetworkInformation(network);
                rf.canvasPanel.identifyNetwork();
            }
        });

        addLabelAndButton(networkNameLabel, showNetworkButton);
    }

    public Path getPath() {
       return path;
    }
}
