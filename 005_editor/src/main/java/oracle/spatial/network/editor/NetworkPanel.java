/*
 * Builds a read-only information form for one loaded network. Each property becomes a label and a
 * non-editable text field, and the pair goes to addLabelAndTextField from InformationPanel, so
 * rows appear in the order the constructor adds them. Name, category, geometry type, link
 * direction, table names and counts are always added. Partition, duration, loading-time and
 * SQL-filter rows appear only when their value is present. When the editor's file menu holds a
 * database connection, each table row gets a tooltip of column names from
 * FileMenu.getNetworkColumnNames.
 */
package oracle.spatial.network.editor;

import java.sql.Connection;

import javax.swing.JLabel;
import javax.swing.JTextField;

import oracle.spatial.network.Network;

/**
 * A UI component which displays information about the <CODE>Network</CODE> object.
 */
public class NetworkPanel extends InformationPanel
{
    /**
     * Each label and text-field pair backs one row of the form; the pair for an optional row stays
     * null when that row is not shown, and every pair stays null when the network is null.
     */
    JLabel nameLabel;
    JTextField nameTextField;
    JLabel categoryLabel;
    JTextField categoryTextField;
    JLabel geometryTypeLabel;
    JTextField geometryTypeTextField;
    JLabel linkTypeLabel;
    JTextField linkTypeTextField;
    JLabel nodeTableLabel;
    JTextField nodeTableTextField;
    JLabel linkTableLabel;
    JTextField linkTableTextField;
    JLabel pathTableLabel;
    JTextField pathTableTextField;
    JLabel pathLinkTableLabel;
    JTextField pathLinkTableTextField;
    JLabel lrsTableLabel;
    JTextField lrsTableTextField;
    JLabel nodeCountLabel;
    JTextField nodeCountTextField;
    JLabel linkCountLabel;
    JTextField linkCountTextField;
    JLabel pathCountLabel;
    JTextField pathCountTextField;
    JLabel hierarchyLevelCountLabel;
    JTextField hierarchyLevelCountTextField;
    JLabel processingTimeLabel;
    JTextField processingTimeTextField;

    /**
     * The partition column and partition count pairs are shared by the node-partition and
     * link-partition branches of the constructor, whose conditions exclude each other, so they are
     * assigned at most once.
     */
    JLabel partitionCountLabel;
    JTextField partitionCountTextField;
    JLabel partitionIDLabel;
    JTextField partitionIDTextField;
    JLabel partitionColumnLabel;
    JTextField partitionColumnTextField;
    JLabel nodeDurationLabel;
    JTextField nodeDurationTextField;
    JLabel linkDurationLabel;
    JTextField linkDurationTextField;

    /**
     * The three SQL filter pairs are created only when the matching constructor argument is
     * non-null.
     */
    JLabel sqlNodeFilterLabel;
    JTextField sqlNodeFilterTextField;

    JLabel sqlLinkFilterLabel;
    JTextField sqlLinkFilterTextField;

    JLabel sqlPathFilterLabel;
    JTextField sqlPathFilterTextField;


    /**
     * Passes null for all three filters, so none of the SQL filter rows is added.
     */
    public NetworkPanel (Network network, NetworkEditor editor, long loadingTime)
    {
      this ( network, editor, loadingTime, null, null, null );
    }

    /**
     * loadingTime is shown in milliseconds and only when positive; each SQL filter string is shown
     * verbatim when non-null.
     */
    public NetworkPanel (Network network, NetworkEditor editor, 
                         long loadingTime, String sqlNodef, String sqlLinkf, String sqlPathf)
    {
        super("Network", editor);

        // With a null network the panel holds only what the superclass constructor built.
        if (network == null)
            return;


        // Network name 
        nameLabel = new JLabel("Network name: ");
	// A partition is labelled with its parent name plus its ID, e.g. name "ROADS" with partition
	// ID 3 shows "ROADS:3".
	String nn = network.getName();
	if(network.isPartition())
	    nn = nn + ":" + network.getPartitionID();
        nameTextField = 
            new JTextField(nn);
        nameTextField.setEditable(false);
        addLabelAndTextField(nameLabel, nameTextField);

        // Category (logical or spatial) and geometry type (SDO, LRS or TOPO)
        String ca=null;
        String gt=null;

        // Logical is tested first, and a logical network always shows "N/A" for geometry type; a
        // network that is neither logical nor spatial shows "UNKNOWN" for both values.
        if (network.isLogical())
        {
            ca = "LOGICAL";
            gt = "N/A";
        }
        else if (network.isSpatial())
        {
            ca = "SPATIAL";
            // The first matching geometry test wins, in the order SDO, LRS, TOPO; a spatial
            // network matching none shows "UNKNOWN".
            if (network.isSDOGeometry())
                gt = "SDO_GEOMETRY";
            else if (network.isLRSGeometry())
                gt = "LRS_GEOMETRY";
            else if (network.isTopoGeometry())
                gt = "TOPO_GEOMETRY";
            else
                gt = "UNKNOWN";
        }
        else
        {
            ca = "UNKNOWN";
            gt = "UNKNOWN";
        }

        categoryLabel = new JLabel("Category: ");
        categoryTextField = 
            new JTextField(ca);
        categoryTextField.setEditable(false);
        addLabelAndTextField(categoryLabel, categoryTextField);

        
        geometryTypeLabel = new JLabel("Geometry type: ");
        geometryTypeTextField = 
            new JTextField(gt);
        geometryTypeTextField.setEditable(false);
        addLabelAndTextField(geometryTypeLabel, geometryTypeTextField);
    
        String linkType=null;


        // Undirected is tested before directed, and a network reporting neither shows "UNKNOWN".
        if (network.isUndirected())
        {
            linkType = "UNDIRECTED";
        }
        else if (network.isDirected())
        {
            linkType = "DIRECTED";
        }
        else 
        {
            linkType = "UNKNOWN";
        }
        linkTypeLabel = new JLabel("Link Direction: ");
        linkTypeTextField = 
            new JTextField(linkType);
        linkTypeTextField.setEditable(false);
        addLabelAndTextField(linkTypeLabel, linkTypeTextField);

        // ntoolTip is reused by all five table rows; with a connection it is overwritten before
        // each use, and without one it stays null, so no table row gets a tooltip.
        String ntoolTip = null;
	// The connection is read once and shared by all five tooltip lookups below.
	Connection connl = editor.fileMenu.getConnection();

        nodeTableLabel = new JLabel("Node table: ");
        nodeTableTextField = 
            new JTextField(network.getNodeTableName());
        nodeTableTextField.setEditable(false);
        addLabelAndTextField(nodeTableLabel, nodeTableTextField);

	if(connl != null)
	    ntoolTip = FileMenu.getNetworkColumnNames (connl, network.getName(),1);
	// A null or blank result sets no tooltip; otherwise it is bracketed and padded, e.g. "ID,
	// COST" becomes " [ID, COST] ".
	if(ntoolTip != null && ntoolTip.trim().length() > 0)
	    nodeTableTextField.setToolTipText(" [" + ntoolTip + "] "); 

        linkTableLabel = new JLabel("Link table: ");
        linkTableTextField = 
            new JTextField(network.getLinkTableName());
        linkTableTextField.setEditable(false);
        addLabelAndTextField(linkTableLabel, linkTableTextField);

	if(connl != null)
	    ntoolTip = FileMenu.getNetworkColumnNames (connl, network.getName(),2);
	if(ntoolTip != null && ntoolTip.trim().length() > 0)
	    linkTableTextField.setToolTipText(" [" + ntoolTip + "] "); 

        pathTableLabel = new JLabel("Path table: ");
        // A network without a path table shows "N/A" instead of passing null to the field.
        pathTableTextField = 
            new JTextField(network.getPathTableName() == null? 
                           "N/A": 
                           network.getPathTableName());
        pathTableTextField.setEditable(false);
        addLabelAndTextField(pathTableLabel, pathTableTextField);

	if(connl != null)
	    ntoolTip = FileMenu.getNetworkColumnNames (connl, network.getName(),3);
	if(ntoolTip != null && ntoolTip.trim().length() > 0)
	    pathTableTextField.setToolTipText(" [" + ntoolTip + "] "); 


        pathLinkTableLabel = new JLabel("Path link table: ");
        // The path link table row uses the same null-to-"N/A" rule as the path table row.
        pathLinkTableTextField = 
            new JTextField(network.getPathLinkTableName() == null? 
                           "N/A": 
                           network.getPathLinkTableName());
        pathLinkTableTextField.setEditable(false);
        addLabelAndTextField(pathLinkTableLabel, pathLinkTableTextField);

	if(connl != null)
	    ntoolTip = FileMenu.getNetworkColumnNames (connl, network.getName(),4);
	if(ntoolTip != null && ntoolTip.trim().length() > 0)
	    pathLinkTableTextField.setToolTipText(" [" + ntoolTip + "] "); 

        lrsTableLabel = new JLabel("LRS table: ");
        lrsTableTextField = 
            new JTextField((network.isLRSGeometry()?
                            network.getLRSTableName():
                            "N/A" ));
        lrsTableTextField.setEditable(false);
        addLabelAndTextField(lrsTableLabel, lrsTableTextField);
	// The LRS column lookup still runs when the field shows "N/A", so a tooltip can appear on that
	// placeholder.
	if(connl != null)
	    ntoolTip = FileMenu.getNetworkColumnNames (connl, network.getName(),5);
	if(ntoolTip != null && ntoolTip.trim().length() > 0)
	    lrsTableTextField.setToolTipText(" [" + ntoolTip + "] "); 


        // Counts are displayed as plain decimal text via String.valueOf.
        nodeCountLabel = new JLabel("# of nodes: ");
        nodeCountTextField = 
            new JTextField(String.valueOf(network.getNoOfNodes()));
        nodeCountTextField.setEditable(false);
        addLabelAndTextField(nodeCountLabel, nodeCountTextField);


        linkCountLabel = new JLabel("# of links: ");
        linkCountTextField = 
            new JTextField(String.valueOf(network.getNoOfLinks()));
        linkCountTextField.setEditable(false);
        addLabelAndTextField(linkCountLabel, linkCountTextField);

        pathCountLabel = new JLabel("# of paths: ");
        pathCountTextField = 
            new JTextField(String.valueOf(network.getNoOfPaths()));
        pathCountTextField.setEditable(false);
        addLabelAndTextField(pathCountLabel, pathCountTextField);


        hierarchyLevelCountLabel = new JLabel("# of levels: ");
        hierarchyLevelCountTextField = 
            new JTextField(String.valueOf(network.getNoOfHierarchyLevels()));
        hierarchyLevelCountTextField.setEditable(false);
        addLabelAndTextField(hierarchyLevelCountLabel, 
                             hierarchyLevelCountTextField);


        // A node partition column takes precedence; the node and link branches show the same
        // partition count, so only the column label differs between them.
        if(network.getNodePartitionColumn() != null )
	{
                partitionColumnLabel = 
                  new JLabel("Node partition col.: ");
                partitionColumnTextField = 
                                new JTextField(String.valueOf(network.getNodePartitionColumn()));
                partitionColumnTextField.setEditable(false);
                addLabelAndTextField(partitionColumnLabel, 
                             partitionColumnTextField);

		partitionCountLabel = new JLabel("# of partitions: ");
		int np = network.getNoOfPartitions();
		partitionCountTextField = new JTextField(String.valueOf(np));
		partitionCountTextField.setEditable(false);
		addLabelAndTextField(partitionCountLabel, 
			partitionCountTextField);
	}

        // This runs only when no node partition column exists, so at most one partition-column row
        // and one partition-count row are ever added.
        if(network.getNodePartitionColumn() == null &&
			network.getLinkPartitionColumn() != null )
	{
                partitionColumnLabel = 
                  new JLabel("Link partition col.: ");
                partitionColumnTextField = 
                                new JTextField(String.valueOf(network.getLinkPartitionColumn()));
                partitionColumnTextField.setEditable(false);
                addLabelAndTextField(partitionColumnLabel, 
                             partitionColumnTextField);

		partitionCountLabel = new JLabel("# of partitions: ");
		int np = network.getNoOfPartitions();
		partitionCountTextField = new JTextField(String.valueOf(np));
		partitionCountTextField.setEditable(false);
		addLabelAndTextField(partitionCountLabel, 
			partitionCountTextField);
	}

	// Only a partition gets this row; its ID also appears as the suffix of the name row.
	if(network.isPartition())
	{
		partitionIDLabel = 
                  new JLabel("partition ID: ");
		partitionIDTextField = 
                                new JTextField(String.valueOf(network.getPartitionID()));
                partitionIDTextField.setEditable(false);
                addLabelAndTextField(partitionIDLabel, 
                             partitionIDTextField);
	}

	// Each duration row is added independently, so a network can show both, either or neither.
	if (network.getNodeDurationColumn() != null) 
	{
		nodeDurationLabel = new JLabel("node duration: ");
		nodeDurationTextField = new JTextField(String.valueOf(network.getNodeDurationColumn())); 
		nodeDurationTextField.setEditable(false);
		addLabelAndTextField(nodeDurationLabel, nodeDurationTextField); 
	}
	
	if (network.getLinkDurationColumn() != null) 
	{
		linkDurationLabel = new JLabel("link duration: ");
		linkDurationTextField = new JTextField(String.valueOf(network.getLinkDurationColumn())); 
		linkDurationTextField.setEditable(false);
		addLabelAndTextField(linkDurationLabel, linkDurationTextField); 
	}

        // A zero or negative loading time hides the row; for example, 1250 is shown as "1250 ms".
        if (loadingTime > 0)
        { 
            processingTimeLabel = new JLabel("Loading time: ");
            processingTimeTextField = 
                new JTextField(String.valueOf(loadingTime) + " ms");
            processingTimeTextField.setEditable(false);
            addLabelAndTextField(processingTimeLabel, processingTimeTextField);
        }


        // A non-null filter is always shown, so an empty string still adds a row with an empty
        // field.
        if(sqlNodef != null)
        {
            sqlNodeFilterLabel = new JLabel("SQL Node Filter: ");
            sqlNodeFilterTextField = new JTextField(sqlNodef);
            sqlNodeFilterTextField.setEditable(false);
            addLabelAndTextField(sqlNodeFilterLabel, sqlNodeFilterTextField);
        }
        
        // The link filter row follows the node filter row, keeping the fixed node, link, path
        // order.
        if(sqlLinkf != null)
        {
            sqlLinkFilterLabel = new JLabel("SQL Link Filter: ");
            sqlLinkFilterTextField = new JTextField(sqlLinkf);
            sqlLinkFilterTextField.setEditable(false);
            addLabelAndTextField(sqlLinkFilterLabel, sqlLinkFilterTextField);
        }
        
        // The path filter row is the last row added, so it ends the form when present.
        if(sqlPathf != null)
        {
            sqlPathFilterLabel = new JLabel("SQL Path Filter: ");
            sqlPathFilterTextField = new JTextField(sqlPathf);
            sqlPathFilterTextField.setEditable(false);
            addLabelAndTextField(sqlPathFilterLabel, sqlPathFilterTextField);
        }
    }

}
