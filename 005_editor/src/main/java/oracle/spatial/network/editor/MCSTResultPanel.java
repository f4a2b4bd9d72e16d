/*
 * Shows the result of a minimum cost spanning tree run as a read-only panel: elapsed time, link
 * count, summed link cost and a drop-down of link IDs. Choosing an ID passes the matching link to
 * the editor, which shows its details and identifies it on the canvas. reset puts the drop-down
 * back on its prompt entry.
 */
package oracle.spatial.network.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import oracle.spatial.network.Link;

class MCSTResultPanel extends InformationPanel {
    
    /**
     * Kept as given, possibly null, and returned by getLinkArray; the drop-down entries follow its
     * order.
     */
    Link[] linkArray;
    
    JLabel computationTimeLabel;
    JTextField computationTimeTextField;
    
    JLabel numberOfLinksLabel;
    JTextField numberOfLinksTextField;
    
    JLabel mcstLinksLabel;
    
    JComboBox mcstLinksComboBox;
    
    int linkSizeLimit = 1000;
    
    public MCSTResultPanel(Link[] linkArray,
                           long computationTime,
                           NetworkEditor editor) {
        super("MCST Result", editor);
        // These locals are captured by the drop-down listener below, so the handler uses the same
        // array and editor this constructor received.
        NetworkEditor editorRef = editor;
        Link[] links = linkArray;
        this.linkArray = linkArray;
        
        computationTimeLabel = new JLabel("Compute time: ");
        computationTimeTextField = new JTextField(  
                   (new StringBuffer().append(String.valueOf(computationTime))).append(" ms").toString());
        computationTimeTextField.setEditable(false);
        addLabelAndTextField(computationTimeLabel, computationTimeTextField);
        
        numberOfLinksLabel = new JLabel("# of links: ");
        // A null array counts as zero links.
        numberOfLinksTextField = new JTextField(String.valueOf(linkArray == null ? 0 : linkArray.length));
        numberOfLinksTextField.setEditable(false);
        addLabelAndTextField(numberOfLinksLabel, numberOfLinksTextField);

        JLabel linksTotalCostLabel;
        linksTotalCostLabel = new JLabel("total cost: ");
        double linksTotalCost = 0.0;
        // The null check in the loop condition gives a null array a total of 0.0; for example,
        // costs 1.5 and 2.0 sum to 3.5.
        for (int i = 0; linkArray != null && i < linkArray.length; i++) linksTotalCost += linkArray[i].getCost();
        JTextField linksTotalCostTextField = new JTextField(String.valueOf(linksTotalCost));
        linksTotalCostTextField.setEditable(false);
        addLabelAndTextField(linksTotalCostLabel, linksTotalCostTextField);
        
        mcstLinksLabel = new JLabel("Minimum Cost Spanning Tree Links: ");
        mcstLinksComboBox = new JComboBox();
        
        // Entry 0 is always a prompt, so entry k (k >= 1) names links[k - 1]. With no array, the
        // single placeholder is disabled and no link can be chosen.
        if (linkArray != null) {
            mcstLinksComboBox.addItem("SELECT LINK ID");
        
            for (int i = 0; i < links.length; i++)
                mcstLinksComboBox.addItem(String.valueOf(links[i].getID()));
        }
        else {
            mcstLinksComboBox.addItem("NO LINKS");
            mcstLinksComboBox.setEnabled(false);
        }
        
        mcstLinksComboBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // Only react to the comboBoxChanged event
                    // and ignore comboBoxEditCommitted
                    if ("comboBoxChanged".equals(evt.getActionCommand())) {
                        int selectedIndex = mcstLinksComboBox.getSelectedIndex();
                        // Index 0 is the prompt and maps to no link; picking entry 3 shows and
                        // highlights links[2].
                        if (selectedIndex != 0) {
                            Link link = links[selectedIndex - 1];
                            editorRef.displayLinkInformation(link);
                            editorRef.canvasPanel.identifyLink(link);
                        }
                    }
                }
            });
        
        addSingleWideLabel(mcstLinksLabel);
        addSingleWideComboBox(mcstLinksComboBox);
    }
    
    public void reset() {
        // Selecting the prompt again leaves no link chosen, and the listener's index-0 check
        // ignores it.
        mcstLinksComboBox.setSelectedIndex(0);
    }
    
    public Link[] getLinkArray() {
        return linkArray;
    }
}
