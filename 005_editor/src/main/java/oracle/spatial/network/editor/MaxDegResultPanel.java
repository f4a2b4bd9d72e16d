/*
 * Shows the result of a node-degree search as a read-only panel: compute time, degree type, lower
 * and upper bounds, and a drop-down of the matching nodes with each node's degree of that type.
 * The type code (-1 for in, 1 for out, any other value for total) drives both the type label and
 * the degree printed for each entry. Choosing an entry passes the matching node to the editor,
 * which shows its details and identifies it on the canvas. reset returns the drop-down to its
 * prompt.
 */
package oracle.spatial.network.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import oracle.spatial.network.Node;

class MaxDegResultPanel extends InformationPanel {
    
    Node[] nodeArray;
    
    /**
     * Returned by getDegreeType: -1 means in-degree, 1 means out-degree and any other value means
     * total degree.
     */
    int degreeType;
    
    JLabel computationTimeLabel;
    JTextField computationTimeTextField;
    
    JLabel degreeTypeLabel;
    JTextField degreeTypeTextField;
    
    JLabel minDegreeLabel;
    JTextField minDegreeTextField;
    
    JLabel maxDegreeLabel;
    JTextField maxDegreeTextField;
    
    JLabel maxDegreeNodesLabel;
    
    JComboBox maxDegreeNodesComboBox;
    
    public MaxDegResultPanel(Node[] nodeArray, 
                             int degreeType,
                             int minDegree,
                             int maxDegree,
                             long computationTime,
                             NetworkEditor editor) {
        super("Node Degree Result", editor);
        // These locals are captured by the drop-down listener below.
        NetworkEditor editorRef = editor;
        Node[] nodes = nodeArray;
        
        this.nodeArray = nodeArray;
        this.degreeType = degreeType;
        
        computationTimeLabel = new JLabel("Compute time: ");
        computationTimeTextField = 
          new JTextField((new StringBuffer().append(String.valueOf(computationTime))).append(" ms").toString());
        computationTimeTextField.setEditable(false);
        addLabelAndTextField(computationTimeLabel, computationTimeTextField);

        degreeTypeLabel = new JLabel("Degree Type:");
        if (degreeType == -1)
            degreeTypeTextField = new JTextField("In Degree");
        else if (degreeType == 1)
            degreeTypeTextField = new JTextField("Out Degree");
        else
            degreeTypeTextField = new JTextField("Degree");
        degreeTypeTextField.setEditable(false);
        addLabelAndTextField(degreeTypeLabel, degreeTypeTextField);

        minDegreeLabel = new JLabel("Min. Node degree: ");
        // -1 is the value the analysis form uses for a blank minimum.
        if (minDegree == -1)
            minDegreeTextField = new JTextField("Unbounded");
        else
            minDegreeTextField = new JTextField(String.valueOf(minDegree));
        
        minDegreeTextField.setEditable(false);
        addLabelAndTextField(minDegreeLabel, minDegreeTextField);
        
        maxDegreeLabel = new JLabel("Max. Node degree: ");
        // Integer.MAX_VALUE is the value the analysis form uses for a blank maximum.
        if (maxDegree == Integer.MAX_VALUE)
            maxDegreeTextField = new JTextField("Unbounded");
        else
            maxDegreeTextField = new JTextField(String.valueOf(maxDegree));
        
        maxDegreeTextField.setEditable(false);
        addLabelAndTextField(maxDegreeLabel, maxDegreeTextField);
        
        maxDegreeNodesLabel = new JLabel("Max. Degree Nodes: ");
        maxDegreeNodesComboBox = new JComboBox();
        
        // Entry 0 is the prompt, so entry k names nodes[k - 1]. Each label reads "id : prefix
        // degree"; node 7 with total degree 4 gives "7 : Deg -> 4".
        if (nodeArray != null) {
            maxDegreeNodesComboBox.addItem("SELECT NODE ID");
            String degString = "";

            if (degreeType == -1)
                degString = "In-Deg -> ";
            else if (degreeType == 1)
                degString = "Out-Deg -> ";
            else
                degString = "Deg -> ";
            
            for (int i = 0; i < nodes.length; i++)
                maxDegreeNodesComboBox.addItem((new StringBuffer().append(String.valueOf(nodes[i].getID()))).
                    append(" : ").append(degString).append(nodeDegree(nodes[i], degreeType)).toString());
        }
        else {
            maxDegreeNodesComboBox.addItem("NO NODES");
            maxDegreeNodesComboBox.setEnabled(false);
        }
        
        maxDegreeNodesComboBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // Only react to the comboBoxChanged event
                    // and ignore comboBoxEditCommitted
                    if ("comboBoxChanged".equals(evt.getActionCommand())) {
                        int selectedIndex = maxDegreeNodesComboBox.getSelectedIndex();
                        // Index 0 is the prompt and selects nothing; picking entry 2 shows and
                        // highlights nodes[1].
                        if (selectedIndex != 0) {
                            Node node = nodes[selectedIndex - 1];
                            editorRef.displayNodeInformation(node);
                            editorRef.canvasPanel.identifyNode(node);
                        }
                    }
                }
            });
        
        addSingleWideLabel(maxDegreeNodesLabel);
        addSingleWideComboBox(maxDegreeNodesComboBox);
    }
    
    /**
     * Reads the degree from the node when the list is built, so the labels are fixed strings that
     * do not track later edits to the network.
     */
    private int nodeDegree(Node node, int degType) {
        if (degType == -1) return node.getInDegree();
        if (degType == 1)  return node.getOutDegree();
        else               return node.getDegree();
    }

    public void reset() {
        // Returns to the prompt entry, which the listener's index-0 check ignores.
        maxDegreeNodesComboBox.setSelectedIndex(0);
    }
    
    public Node[] getNodeArray() {
        return nodeArray;
    }
    
    public int getDegreeType() {
        return degreeType;
    }

}
