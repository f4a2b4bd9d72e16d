/*
 * Shows one link's attributes as read-only rows and lets the user jump to related nodes, links,
 * paths and the network. The constructor fills the inherited row grid from top to bottom, so rows
 * appear in the order they are added here. Partition and duration rows appear only when the link's
 * network defines the matching column. Each navigation control asks the editor frame to display
 * the target's details and then asks its canvas to identify the target. Lists of related links and
 * paths put a prompt at index 0, so a selected index i maps to array element i - 1.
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
import oracle.spatial.network.Path;

/** Panel for displaying link information. */
public class LinkPanel extends InformationPanel
{
   /** the displayed link */
   Link link;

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

   JLabel directionLabel;
   JTextField directionTextField;

   JLabel startNodeIDLabel;
   JButton showStartNodeButton;

   JLabel endNodeIDLabel;
   JButton showEndNodeButton;

   JLabel partitionIDLabel;
   JTextField partitionIDTextField;

   JLabel coLinksLabel;
   JComboBox coLinksComboBox;

   JLabel multiLinksLabel;
   JComboBox multiLinksComboBox;

   JLabel networkNameLabel;
   JButton showNetworkButton;

   JLabel containingPathsLabel;
   JComboBox containingPathsComboBox;

   JLabel parentLinkIDLabel;
   JButton showParentLinkButton;

   JLabel childLinksLabel;
   JComboBox childLinksComboBox;

   JLabel siblingLinksLabel;
   JComboBox siblingLinksComboBox;

   JLabel flowLabel;
   JTextField flowTextField;

   JLabel durationLabel;
   JTextField durationTextField;


    /** constructor */
    public LinkPanel(Link link, NetworkEditor rootFrame)
    {
	// The superclass constructor sets the border and the grid positions that every add call below
	// depends on.
	super("Link", rootFrame);

	this.link = link;

	// ID
	idLabel = new JLabel("Link ID: ");
	idTextField = new JTextField(String.valueOf(link.getID()));
	idTextField.setEditable(false);

	addLabelAndTextField(idLabel, idTextField);

	// Name
	nameLabel = new JLabel("Link name: ");
	// String.valueOf turns a null name into the text "null" instead of failing.
	nameTextField = new JTextField(String.valueOf(link.getName()));
	nameTextField.setEditable(false);

	addLabelAndTextField(nameLabel, nameTextField);

	// Link Type
	typeLabel = new JLabel("Link type: ");
	typeTextField = new JTextField(String.valueOf(link.getType()));
	typeTextField.setEditable(false);

	addLabelAndTextField(typeLabel, typeTextField);

	// Link Cost
	costLabel = new JLabel("Link cost: ");
	costTextField = new JTextField(String.valueOf(link.getCost()));
	costTextField.setEditable(false);

	addLabelAndTextField(costLabel, costTextField);

	// Is the Link active?
	activeLabel = new JLabel("Link active? ");
	// A true state is shown as Yes and false as No.
	activeTextField = new JTextField(link.getState() ? "Yes" : "No");
	activeTextField.setEditable(false);

	addLabelAndTextField(activeLabel, activeTextField);

	// Is Link bidirected?
	directionLabel = new JLabel("Link direction: ");
	directionTextField = new JTextField(link.isBidirected() ? "Bi-Directed" : "Uni-Directed");
	directionTextField.setEditable(false);

	addLabelAndTextField(directionLabel, directionTextField);

	// Start node ID
        NetworkEditor frame = rootFrame;
        // Captured by the anonymous listeners below; frame is never reassigned, which also lets
        // them capture it.
        final Link currentLink = link;

	startNodeIDLabel = new JLabel("Start Node ID: ");
        // The button text is the start node's ID. Clicking it shows that node's details and
        // identifies the node on the canvas.
        showStartNodeButton = new JButton(String.valueOf(link.getStartNode().getID()));

        showStartNodeButton.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                 frame.displayNodeInformation(currentLink.getStartNode());
                 frame.canvasPanel.identifyNode(currentLink.getStartNode());
              }
        });

	addLabelAndButton(startNodeIDLabel, showStartNodeButton);

	// End node ID
	endNodeIDLabel = new JLabel("End Node ID: ");
        showEndNodeButton = new JButton(String.valueOf(link.getEndNode().getID()));

        showEndNodeButton.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                 frame.displayNodeInformation(currentLink.getEndNode());
                 frame.canvasPanel.identifyNode(currentLink.getEndNode());
              }
        });

	addLabelAndButton(endNodeIDLabel, showEndNodeButton);

        // what partition does this link belong to (if any)? 
        if (link.getNetwork() != null && link.getNetwork().getLinkPartitionColumn() != null)
        {
	   partitionIDLabel = new JLabel("Partition ID:");
	   partitionIDTextField = new JTextField(String.valueOf(link.getPartitionID()));
	   partitionIDTextField.setEditable(false);

	   addLabelAndTextField(partitionIDLabel, partitionIDTextField);
        }

        // if network is temporal add duration info
        if (link.getNetwork() != null)
        {
	   String linkDurationColumn = link.getNetwork().getLinkDurationColumn();
           // A null or blank duration column name means the network carries no durations, so the
           // duration row is left out.
           if (linkDurationColumn != null && !linkDurationColumn.trim().isEmpty())
           {
	       durationLabel = new JLabel("Link duration:");
	       durationTextField = new JTextField(String.valueOf(link.getDuration()));
	       durationTextField.setEditable(false);

	       addLabelAndTextField(durationLabel, durationTextField);
           }
        }

	// CoLinks combo box
	coLinksLabel = new JLabel("Co-Links: ");
	coLinksLabel.setToolTipText("Links in the network whose start node is this link's end node and whose end node is this link's start node");

	coLinksComboBox = new JComboBox();

	final Link[] coLinks = link.getCoLinks();

	// Null and empty arrays are handled alike: a single disabled placeholder item, so the listener
	// can never reach the array.
	if (coLinks == null || coLinks.length <= 0)
	{
	    coLinksComboBox.addItem("NO CO-LINKS");
	    coLinksComboBox.setEnabled(false);
	}
	else
	{
	    // The prompt takes index 0, which shifts each co-link to combo index i + 1.
	    coLinksComboBox.addItem("SELECT CO-LINK ID");
	    for (int i = 0; i < coLinks.length; i++)
	    {
		coLinksComboBox.addItem(String.valueOf(coLinks[i].getID()));
	    }
	}

	coLinksComboBox.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
                    // Only selection changes are handled, and index 0 (the prompt) is skipped. For
                    // example, choosing combo index 3 displays coLinks[2].
                    if ("comboBoxChanged".equals(e.getActionCommand())) {
                           int indexSelected = coLinksComboBox.getSelectedIndex();
                           if(indexSelected != 0) 
                           {
                              Link link = coLinks[indexSelected - 1];
                              frame.displayLinkInformation(link);
                              frame.canvasPanel.identifyLink(link);
                           }
                    }
                }
	});

	// The listener is already attached here. If setSelectedIndex(0) in addLabelAndComboBox fires
	// it, nothing happens, because index 0 is skipped.
	addLabelAndComboBox(coLinksLabel, coLinksComboBox);
	
	// Multi-Links combo box
	multiLinksLabel = new JLabel("Multi-Links: ");
	multiLinksLabel.setToolTipText("Other links in the network that have the same start node and end node as this link");

	multiLinksComboBox = new JComboBox();
	// Multi-links come from LinkUtilities and not from the link itself; the same prompt-at-index-0
	// mapping follows.
	final Link[] multiLinks = LinkUtilities.getMultiLinks(link); 

	if (multiLinks == null || multiLinks.length <= 0)
	{
	    multiLinksComboBox.addItem("NO MULTI-LINKS");
	    multiLinksComboBox.setEnabled(false);
	}
	else
	{
	    multiLinksComboBox.addItem("SELECT MULTI-LINK ID");
	    for (int i = 0; i < multiLinks.length; i++)
	    {
		multiLinksComboBox.addItem(String.valueOf(multiLinks[i].getID()));
	    }
	}

	multiLinksComboBox.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
                    if ("comboBoxChanged".equals(e.getActionCommand())) {
                           int indexSelected = multiLinksComboBox.getSelectedIndex();
                           if(indexSelected != 0) 
                           {
                              Link link = multiLinks[indexSelected - 1];
                              frame.displayLinkInformation(link);
                              frame.canvasPanel.identifyLink(link);
                           }
                    }
                }
	});

	addLabelAndComboBox(multiLinksLabel, multiLinksComboBox);

	// Network name
	networkNameLabel = new JLabel("Network name: ");

        final Network network;

        // Assigned once so the listener can capture it. With no network, the button is disabled,
        // so clicks never reach a listener that would pass a null network.
        if ((network = link.getNetwork()) != null)
        {
            showNetworkButton = new JButton(network.getName());
        }
        else
        {
            showNetworkButton = new JButton("NOT PART OF A NETWORK");
	    showNetworkButton.setEnabled(false);
        }

        showNetworkButton.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                 frame.displayNetworkInformation(network);
                 frame.canvasPanel.identifyNetwork();
              }
        });

	addLabelAndButton(networkNameLabel, showNetworkButton);

	// Containing Paths combo box
	containingPathsLabel = new JLabel("Containing Paths:");
	containingPathsLabel.setToolTipText("Paths in the network that this link is a part of");

	containingPathsComboBox = new JComboBox();
	// Null when the link has no network or the network has no paths, and empty when no path
	// contains the link; both cases show the disabled placeholder.
	final Path[] containingPaths = getContainingPaths(link);

	if (containingPaths == null || containingPaths.length <= 0)
	{
	    containingPathsComboBox.addItem("NO CONTAINING PATHS");
	    containingPathsComboBox.setEnabled(false);
	}
	else
	{
	    containingPathsComboBox.addItem("SELECT PATH ID");
	    for (int i = 0; i < containingPaths.length; i++)
	    {
		containingPathsComboBox.addItem(String.valueOf(containingPaths[i].getID()));
	    }
	}

	containingPathsComboBox.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
                    if ("comboBoxChanged".equals(e.getActionCommand())) {
                           int indexSelected = containingPathsComboBox.getSelectedIndex();
                           if(indexSelected != 0) 
                           {
                              Path path = containingPaths[indexSelected - 1]; // skip the leading SELECT PATH ID entry
                              frame.displayPathInformation(path);
                              frame.canvasPanel.identifyPath(path);
                           }
                    }
                }
	});

	addLabelAndComboBox(containingPathsLabel, containingPathsComboBox);

	// Parent Link ID
	final Link parentLink = link.getParentLink();
	parentLinkIDLabel = new JLabel("Parent Link ID:");

        // A listener is attached only when a parent exists; otherwise the button is a disabled
        // placeholder.
        if (parentLink != null)
        {
	   showParentLinkButton = new JButton(String.valueOf(parentLink.getID()));

	   showParentLinkButton.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  frame.displayLinkInformation(parentLink);
                  frame.canvasPanel.identifyLink(parentLink);
               }
           });
        }
        else
        {
	    showParentLinkButton = new JButton("NO PARENT LINK");
	    showParentLinkButton.setEnabled(false);
        }

	addLabelAndButton(parentLinkIDLabel, showParentLinkButton);

	// Child Links combo box
	childLinksLabel = new JLabel("Child Links:");

	childLinksComboBox = new JComboBox();
	// Child and sibling links use the same scheme as the co-links: a disabled placeholder when
	// there are none, otherwise a prompt at index 0 and the selected index minus one into the
	// captured array.
	final Link[] childLinks = link.getChildLinkArray();

	if (childLinks == null || childLinks.length <= 0)
	{
	    childLinksComboBox.addItem("NO CHILD LINKS");
	    childLinksComboBox.setEnabled(false);
	}
	else
	{
	    childLinksComboBox.addItem("SELECT CHILD LINK ID");
	    for (int i = 0; i < childLinks.length; i++)
	    {
		childLinksComboBox.addItem(String.valueOf(childLinks[i].getID()));
	    }
	}

	childLinksComboBox.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
                    if ("comboBoxChanged".equals(e.getActionCommand())) {
                           int indexSelected = childLinksComboBox.getSelectedIndex();
                           if(indexSelected != 0) 
                           {
                              Link link = childLinks[indexSelected - 1]; 
                              frame.displayLinkInformation(link);
                              frame.canvasPanel.identifyLink(link);
                           }
                    }
                }
	});

	addLabelAndComboBox(childLinksLabel, childLinksComboBox);

	// Sibling Links combo box
	siblingLinksLabel = new JLabel("Sibling Links:");

	siblingLinksComboBox = new JComboBox();
	final Link[] siblingLinks = link.getSiblingLinkArray();

	if (siblingLinks == null || siblingLinks.length <= 0)
	{
	    siblingLinksComboBox.addItem("NO SIBLING LINK");
	    siblingLinksComboBox.setEnabled(false);
	}
	else
	{
	    siblingLinksComboBox.addItem("SELECT SIBLING LINK ID");
	    for (int i = 0; i < siblingLinks.length; i++)
	    {
		siblingLinksComboBox.addItem(String.valueOf(siblingLinks[i].getID()));
	    }
	}

	siblingLinksComboBox.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
                    if ("comboBoxChanged".equals(e.getActionCommand())) {
                           int indexSelected = siblingLinksComboBox.getSelectedIndex();
                           if(indexSelected != 0) {
                              Link link = siblingLinks[indexSelected - 1]; 
                              frame.displayLinkInformation(link);
                              frame.canvasPanel.identifyLink(link);
                           }
                    }
                }
	});

	addLabelAndComboBox(siblingLinksLabel, siblingLinksComboBox);

	// Link flow
	flowLabel = new JLabel("Link flow: ");
	// Flow is added last, so it is always the bottom row, below the optional rows.
	flowTextField = new JTextField(String.valueOf(link.getFlow()));
	flowTextField.setEditable(false);

	addLabelAndTextField(flowLabel, flowTextField);
    } 

    /** Get the link on display */
    public Link getLink()
    {
       return link;
    }

    /** find the containing paths of a link */
    private static Path[] getContainingPaths(Link link)
    {
        // Checks each path of the link's network with contains(link) and collects the paths that
        // match. It returns null when there is no network or no path array.
        Network network = link.getNetwork();

	if (network == null)
	    return null;

	Path[] pathArray = network.getPathArray();

	if (pathArray == null)
	    return null;

	// The set drops duplicate Path objects. Its iteration order, and therefore the combo box
	// order, need not follow the network's path array, but the combo box and the returned array
	// share that same order.
	Set containingPaths = new HashSet();

	for (int i = 0; i < pathArray.length; i++)
	{
	    if (pathArray[i].contains(link))
		containingPaths.add(pathArray[i]);
	}

	// The raw Set's toArray with a typed empty array produces a Path[] sized to the number of
	// matching paths.
	return (Path[])containingPaths.toArray(new Path[0]);
    }
}
