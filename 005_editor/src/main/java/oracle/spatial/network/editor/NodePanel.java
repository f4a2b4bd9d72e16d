/*
 * Builds a read-only Swing panel for one network node. The constructor reads the node's attributes
 * once and shows them as non-editable text fields, buttons and drop-down lists through the
 * InformationPanel add helpers. The in-link, out-link, containing-path, child-node and
 * sibling-node lists each start with a prompt item, so selected index i maps to element i-1 of the
 * array captured for that list. Choosing an entry, or pressing the network or parent-node button,
 * asks the editor to display that object and highlight it on its canvas panel. Containing paths
 * are found by scanning every path of the node's network.
 */
package oracle.spatial.network.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import oracle.spatial.network.Link;
import oracle.spatial.network.Network;
import oracle.spatial.network.Node;
import oracle.spatial.network.Path;

/**
 * This class is used to provide the GUI interface to display the attributes of a
 * selected node in the network.
 *
 */
public class NodePanel extends InformationPanel {
    // The node whose information is being displayed
    Node node;
    // Components for the node information
    JLabel idLabel;
    JTextField idTextField;
    JLabel nameLabel;
    JTextField nameTextField;
    JLabel typeLabel;
    JTextField typeTextField;
    JLabel costLabel;
    JTextField costTextField;
    JLabel activeLabel;
    JTextField activeTextField;
    JLabel xyLabel;
    JTextField xyTextField;
    /**
     * These two stay null unless the node's network names a partition column, because only then
     * does the constructor create them.
     */
    JLabel partitionIDLabel;
    JTextField partitionIDTextField;
    JLabel inLinksLabel;
    JComboBox inLinksComboBox;
    JLabel outLinksLabel;
    JComboBox outLinksComboBox;
    JLabel networkNameLabel;
    JButton showNetworkButton;
    JLabel containingPathsLabel;
    JComboBox containingPathsComboBox;
    JLabel hierarchyLevelLabel;
    JTextField hierarchyLevelTextField;
    JLabel parentNodeIDLabel;
    JButton showParentNodeButton;
    JLabel childNodesLabel;
    JComboBox childNodesComboBox;
    JLabel siblingNodesLabel;
    JComboBox siblingNodesComboBox;
    /**
     * These two stay null unless the network has a non-blank node duration column.
     */
    JLabel durationLabel;
    JTextField durationTextField;
    JLabel degreeLabel;
    JTextField degreeTextField;

    /**
     * The node must be non-null, since its getters are called straight away. Optional rows for
     * partition and duration are added only when the network declares those columns.
     */
    public NodePanel(Node node, NetworkEditor editor) {
        super("Node", editor);
        this.node = node;

        idLabel          = new JLabel("Node ID:");
        idTextField      = new JTextField(String.valueOf(node.getID()));
        idTextField.setEditable(false);
        addLabelAndTextField(idLabel, idTextField);

        nameLabel        = new JLabel("Node name:");
        nameTextField    = new JTextField(String.valueOf(node.getName()));
        nameTextField.setEditable(false);
        addLabelAndTextField(nameLabel, nameTextField);

        typeLabel        = new JLabel("Node type:");
        typeTextField    = new JTextField(String.valueOf(node.getType()));
        typeTextField.setEditable(false);
        addLabelAndTextField(typeLabel, typeTextField);

        costLabel        = new JLabel("Node cost:");
        costTextField    = new JTextField(String.valueOf(node.getCost()));
        costTextField.setEditable(false);
        addLabelAndTextField (costLabel, costTextField);

        activeLabel      = new JLabel("Node active?");
        // The boolean state is shown as "Yes" for true and "No" for false.
        activeTextField  = new JTextField(node.getState() ? "Yes" : "No");
        activeTextField.setEditable(false);
        addLabelAndTextField(activeLabel, activeTextField);

        xyLabel = new JLabel("Node x, y:");
        // Shows the first two ordinates of the point joined by " , ", for example "12.5 , 40.0".
        // When the node has no point, each half becomes the text "null".
        xyTextField = new JTextField(
            new StringBuffer()
                  .append(node.getMDPoint() != null ? String.valueOf(node.getMDPoint().getOrd(0)) : "null")
                  .append(" , ")
                  .append(node.getMDPoint() != null ? String.valueOf(node.getMDPoint().getOrd(1)) : "null")
                  .toString());
        xyTextField.setEditable(false);
        addLabelAndTextField(xyLabel, xyTextField);

        // Only add a Partition ID field if this node belongs to a network which supports partitioning
        if (node.getNetwork() != null &&
            node.getNetwork().getNodePartitionColumn() != null) {
            partitionIDLabel = new JLabel("Partition ID:");
            partitionIDTextField = new JTextField(
                String.valueOf(node.getPartitionID()));
            partitionIDTextField.setEditable(false);
            addLabelAndTextField(partitionIDLabel, partitionIDTextField);
        }

        // Only add a duration field if this node belongs to a network which supports duration
        if (node.getNetwork() != null) {
            String nodeDurationColumn = node.getNetwork().getNodeDurationColumn();
            // Unlike the partition check above, a column name that is empty or only whitespace
            // also counts as absent here.
            if (nodeDurationColumn != null && nodeDurationColumn.trim().length() != 0) {
               durationLabel = new JLabel("Node duration:");
               durationTextField = new JTextField(String.valueOf(node.getDuration()));
               durationTextField.setEditable(false);
               addLabelAndTextField(durationLabel, durationTextField);
            }
        }

        // Final copy of the editor so the anonymous listeners below can use it.
        final NetworkEditor rf = editor;

        inLinksLabel        = new JLabel("In Links:");
        inLinksComboBox     = new JComboBox();

        // Held in a final local so the listener can turn a selected index back into a Link object.
        final Link[] inLinks = node.getInLinks();
        // A null or empty array gives a single disabled placeholder item instead of a prompt.
        if (inLinks != null && inLinks.length > 0) {
            inLinksComboBox.addItem("SELECT IN LINK ID");
            for (int i = 0; i < inLinks.length; i++) {
                inLinksComboBox.addItem(String.valueOf(inLinks[i].getID()));
            }
        } else {
            inLinksComboBox.addItem("NO IN LINKS");
            inLinksComboBox.setEnabled(false);
        }

        // The listener is attached only after the items are added. When JComboBox selects the
        // first item of an empty list on its own, that choice therefore does not trigger
        // navigation.
        inLinksComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // JComboBox uses "comboBoxChanged" for a new selection. The check ignores other
                // commands such as "comboBoxEdited".
                if("comboBoxChanged".equals(e.getActionCommand())) {
                    int index = inLinksComboBox.getSelectedIndex();
                    // Index 0 is the prompt, so it is skipped. Choosing the third item (index 2)
                    // displays and highlights inLinks[1].
                    if(index != 0) {
                        Link selectedLink = inLinks[index-1];
                        rf.displayLinkInformation(selectedLink);
                        rf.canvasPanel.identifyLink(selectedLink);
                    }
                }
            }
        });

        addLabelAndComboBox(inLinksLabel, inLinksComboBox);

        outLinksLabel       = new JLabel("Out Links:");
        outLinksComboBox    = new JComboBox();
        // Same pattern as the in links: a prompt at index 0 and IDs after it, or a disabled
        // placeholder when there are no out links.
        final Link[] outLinks = node.getOutLinks();
        if (outLinks != null && outLinks.length > 0) {
            outLinksComboBox.addItem("SELECT OUT LINK ID");
            for (int i = 0; i < outLinks.length; i++) {
                outLinksComboBox.addItem(String.valueOf(outLinks[i].getID()));
            }
        } else {
            outLinksComboBox.addItem("NO OUT LINKS");
            outLinksComboBox.setEnabled(false);
        }

        outLinksComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if("comboBoxChanged".equals(e.getActionCommand())) {
                    int index = outLinksComboBox.getSelectedIndex();
                    if(index != 0) {
                        Link selectedLink = outLinks[index-1];
                        rf.displayLinkInformation(selectedLink);
                        rf.canvasPanel.identifyLink(selectedLink);
                    }
                }
            }
        });

        addLabelAndComboBox(outLinksLabel, outLinksComboBox);

        networkNameLabel = new JLabel("Network Name:");
        final Network network;
        // The network is assigned inside the condition and kept final so the button's listener can
        // reach it. When it is null, the button is disabled, so the listener does not run.
        if((network = node.getNetwork()) != null) {
            showNetworkButton = new JButton(network.getName());
        } else {
            showNetworkButton = new JButton("NOT PART OF A NETWORK");
            showNetworkButton.setEnabled(false);
        }
        // The listener is added even to a disabled button. It calls the editor only when the
        // button is pressed.
        showNetworkButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                rf.displayNetworkInformation(network);
                rf.canvasPanel.identifyNetwork();
            }
        });

        addLabelAndButton(networkNameLabel, showNetworkButton);

        containingPathsLabel = new JLabel("Containing Paths:");
        containingPathsLabel.setToolTipText("Paths in the network that this node is a part of");

        containingPathsComboBox = new JComboBox();
        // Null (no network or no paths) and an empty array (no path contains the node) both lead
        // to the disabled placeholder.
        final Path[] containingPaths = NodePanel.getContainingPaths(node);
        if (containingPaths!= null && containingPaths.length > 0) {
            containingPathsComboBox.addItem("SELECT PATH ID");
            for (int i = 0; i < containingPaths.length; i++) {
                containingPathsComboBox.addItem(String.valueOf(containingPaths[i].getID()));
            }
        } else {
            containingPathsComboBox.addItem("NO CONTAINING PATHS");
            containingPathsComboBox.setEnabled(false);
        }
        containingPathsComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if("comboBoxChanged".equals(e.getActionCommand())) {
                    int index = containingPathsComboBox.getSelectedIndex();
                    if(index != 0) {
                        Path selectedPath = containingPaths[index-1];
                        rf.displayPathInformation(selectedPath);
                        rf.canvasPanel.identifyPath(selectedPath);
                    }
                }
            }
        });
        addLabelAndComboBox(containingPathsLabel, containingPathsComboBox);

        hierarchyLevelLabel     = new JLabel("Hierarchy Level:");
        hierarchyLevelTextField = new JTextField(String.valueOf(node.getHierarchyLevel()));
        hierarchyLevelTextField.setEditable(false);
        addLabelAndTextField(hierarchyLevelLabel, hierarchyLevelTextField);

        final Node parentNode;
        // The button gets a listener only when a parent exists. Otherwise it shows a disabled
        // placeholder.
        parentNode = node.getParentNode();
        parentNodeIDLabel      = new JLabel("Parent Node ID:");
        if (parentNode != null) {
            showParentNodeButton  = new JButton(String.valueOf(parentNode.getID()));
            showParentNodeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    rf.displayNodeInformation(parentNode);
                    rf.canvasPanel.identifyNode(parentNode);
                }
            });
        } else {
            showParentNodeButton  = new JButton("NO PARENT NODE");
            showParentNodeButton.setEnabled(false);
        }
        addLabelAndButton(parentNodeIDLabel, showParentNodeButton);

        childNodesLabel    = new JLabel("Child Nodes:");
        childNodesComboBox = new JComboBox();
        // Uses the same prompt-then-IDs layout as the link lists. Choosing a child shows that
        // node's own panel and highlights it.
        final Node[] childNodes = node.getChildNodeArray();
        if (childNodes != null && childNodes.length > 0) {
            childNodesComboBox.addItem("SELECT CHILD NODE ID");
            for (int i = 0; i < childNodes.length; i++) {
                childNodesComboBox.addItem(String.valueOf(childNodes[i].getID()));
            }
        } else {
            childNodesComboBox.addItem("NO CHILD NODES");
            childNodesComboBox.setEnabled(false);
        }
        childNodesComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if("comboBoxChanged".equals(e.getActionCommand())) {
                    int index = childNodesComboBox.getSelectedIndex();
                    if(index != 0) {
                        Node selectedNode = childNodes[index-1];
                        rf.displayNodeInformation(selectedNode);
                        rf.canvasPanel.identifyNode(selectedNode);
                    }
                }
            }
        });
        addLabelAndComboBox(childNodesLabel, childNodesComboBox);

        siblingNodesLabel    = new JLabel("Sibling Nodes:");
        siblingNodesComboBox = new JComboBox();
        // Same pattern for siblings: entry i maps to siblingNodes[i-1].
        final Node[] siblingNodes = node.getSiblingNodeArray();
        if (siblingNodes != null && siblingNodes.length > 0) {
            siblingNodesComboBox.addItem("SELECT SIBLING NODE ID");
            for (int i = 0; i < siblingNodes.length; i++) {
                siblingNodesComboBox.addItem(String.valueOf(siblingNodes[i].getID()));
            }
        } else {
            siblingNodesComboBox.addItem("NO SIBLING NODES");
            siblingNodesComboBox.setEnabled(false);
        }
        siblingNodesComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if("comboBoxChanged".equals(e.getActionCommand())) {
                    int index = siblingNodesComboBox.getSelectedIndex();
                    if(index != 0) {
                        Node selectedNode = siblingNodes[index-1];
                        rf.displayNodeInformation(selectedNode);
                        rf.canvasPanel.identifyNode(selectedNode);
                    }
                }
            }
        });
        addLabelAndComboBox(siblingNodesLabel, siblingNodesComboBox);

        degreeLabel = new JLabel("Degree Info:");
        int degree = node.getDegree();
        int inDegree = node.getInDegree();
        int outDegree = node.getOutDegree();
        // For a node with degree 3, in degree 1 and out degree 2, the text reads " Deg:3 In:1
        // Out:2".
        degreeTextField = new JTextField(new StringBuffer().append(" Deg:").append(degree).append(" In:").append(inDegree).append(" Out:").append(outDegree).toString());
        degreeTextField.setEditable(false);
        addLabelAndTextField(degreeLabel, degreeTextField);

    }

    public Node getNode() {
       return node;
    }

    /**
     * Returns null when the node has no network or the network has no path array. Otherwise it
     * tests each network path with contains(node) and returns the matches, possibly as an empty
     * array.
     */
    private static Path[] getContainingPaths(Node node) {
        Network network = node.getNetwork();
        if(network == null)
            return null;

        Path[] paths = network.getPathArray();
        if(paths == null)
            return null;

        // The HashSet drops duplicate path objects. The order of the result therefore follows the
        // set's iteration order, not the network's path order.
        Set pathSet = new HashSet();
        for(int i=0;i<paths.length;i++)
             if(paths[i].contains(node))
                 pathSet.add(paths[i]);

        // Passing a zero-length array makes toArray return a Path[] sized to the set.
        return (Path[]) pathSet.toArray(new Path[0]);
    }
}
