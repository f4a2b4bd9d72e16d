package oracle.spatial.network.editor;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkConstraint;
import oracle.spatial.network.NetworkManager;

/**
 * The File menu of the Network Editor application: connects to the database, loads a network
 * (whole, filtered or one partition) from it or from an XML file, saves the loaded network, and
 * loads the constraint classes the shortest path analysis offers.
 */
public class FileMenu extends JMenu
{
  NetworkEditor rootFrame;

  JMenuItem connectMenuItem,
            loadNetworkMenuItem,
            loadPartitionMenuItem,
            loadXMLFileMenuItem,
            saveNetworkMenuItem,
            loadConstraintsMenuItem;

  /**
   * Constraint class name -> NetworkConstraint instance; empty until constraints are loaded.
   */
  HashMap constraintMap = new HashMap();

  /**
   * The database connection; null until Connect succeeds.
   */
  private Connection connection = null;

  public FileMenu(NetworkEditor rootFrame)
  {
    super("File");
    this.rootFrame = rootFrame;

    // set color scheme
    setBackground(rootFrame.oracleBlue);
    setForeground(Color.white);

    connectMenuItem = addItem("Connect to database...", new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        processConnectRequest();
      }
    });
    addSeparator();
    loadNetworkMenuItem = addItem("Load network from database...", new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        processLoadNetworkRequest();
      }
    });
    loadPartitionMenuItem = addItem("Load network partition from database...", new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        processLoadPartitionRequest();
      }
    });
    loadXMLFileMenuItem = addItem("Load network from XML file...", new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        processLoadXMLFileRequest();
      }
    });
    addSeparator();
    saveNetworkMenuItem = addItem("Save network to database", new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        processSaveNetworkRequest();
      }
    });
    addSeparator();
    loadConstraintsMenuItem = addItem("Load network constraints...", new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        processLoadConstraintsRequest();
      }
    });
  }

  private JMenuItem addItem(String text, ActionListener listener)
  {
    JMenuItem item = new JMenuItem(text);
    item.addActionListener(listener);
    add(item);
    return item;
  }

  /**
   * The database connection, or null when not connected.
   */
  public Connection getConnection()
  {
    return connection;
  }

  /**
   * The column names of a table of the network, comma separated: table 1 is the node table, 2 the
   * link, 3 the path, 4 the path-link and 5 the LRS table. Null where the network or the table is
   * not found.
   */
  public static String getNetworkColumnNames(Connection conn, String networkName, int table)
  {
    String[] tableColumns = {"NODE_TABLE_NAME", "LINK_TABLE_NAME", "PATH_TABLE_NAME",
                             "PATH_LINK_TABLE_NAME", "LRS_TABLE_NAME"};
    if (table < 1 || table > tableColumns.length)
      return null;
    try
    {
      String tableName = null;
      PreparedStatement stmt = conn.prepareStatement(
        "SELECT " + tableColumns[table - 1] + " FROM NETWORK_METADATA WHERE NETWORK = ?");
      try
      {
        stmt.setString(1, networkName.toUpperCase());
        ResultSet rs = stmt.executeQuery();
        if (rs.next())
          tableName = rs.getString(1);
      }
      finally
      {
        stmt.close();
      }
      if (tableName == null)
        return null;
      StringBuffer names = new StringBuffer();
      DatabaseMetaData metaData = conn.getMetaData();
      ResultSet columns = metaData.getColumns(null, null, tableName.toUpperCase(), null);
      while (columns.next())
        names.append(names.length() == 0 ? "" : ", ").append(columns.getString("COLUMN_NAME"));
      columns.close();
      return names.toString();
    }
    catch (SQLException e)
    {
      return null;
    }
  }

  /**
   * Shows the fields in a dialog; true where OK was pressed.
   */
  private boolean showFieldsDialog(String title, String[] labels, JComponent[] fields)
  {
    JPanel panel = new JPanel(new GridLayout(labels.length, 2, 5, 5));
    for (int i = 0; i < labels.length; i++)
    {
      panel.add(new JLabel(labels[i]));
      panel.add(fields[i]);
    }
    return JOptionPane.showConfirmDialog(rootFrame, panel, title, JOptionPane.OK_CANCEL_OPTION,
                                         JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
  }

  /**
   * Asks for the connection settings, pre-filled from the command line or the last connection,
   * and connects. True where a connection is made.
   */
  boolean processConnectRequest()
  {
    JTextField hostField = new JTextField(rootFrame.getHost());
    JTextField portField = new JTextField(rootFrame.getPort());
    JTextField sidField = new JTextField(rootFrame.getSID());
    JTextField driverField = new JTextField(rootFrame.getDriver() == null ? "thin" : rootFrame.getDriver());
    JTextField userField = new JTextField(rootFrame.getUser());
    JPasswordField passwordField = new JPasswordField(rootFrame.getPassword());
    if (!showFieldsDialog("Connect to database",
                          new String[] {"Host:", "Port:", "SID:", "Driver (thin or oci):", "User:", "Password:"},
                          new JComponent[] {hostField, portField, sidField, driverField, userField, passwordField}))
    {
      rootFrame.displayNonImmediateStatusMessage("Connect operation cancelled.");
      return false;
    }
    rootFrame.setConnectionInfo(hostField.getText().trim(), portField.getText().trim(),
                                sidField.getText().trim(), driverField.getText().trim(),
                                userField.getText().trim(), new String(passwordField.getPassword()));
    try
    {
      connect();
      rootFrame.displayNonImmediateStatusMessage("Connected to " + rootFrame.getHost() + ":"
                                                 + rootFrame.getPort() + ":" + rootFrame.getSID() + ".");
      return true;
    }
    catch (Throwable e)
    {
      JOptionPane.showMessageDialog(rootFrame, e.toString() + " :\n " + e.getMessage(),
                                    "Unable to connect to database", JOptionPane.ERROR_MESSAGE);
      rootFrame.displayNonImmediateStatusMessage("Connect operation failed.");
      return false;
    }
  }

  /**
   * Connects with the editor's connection settings: driver "oci" takes the OCI URL, any other
   * the thin one.
   */
  void connect() throws SQLException
  {
    String url = ("oci".equalsIgnoreCase(rootFrame.getDriver()) ? "jdbc:oracle:oci8:@" : "jdbc:oracle:thin:@")
                 + rootFrame.getHost() + ":" + rootFrame.getPort() + ":" + rootFrame.getSID();
    Connection newConnection = DriverManager.getConnection(url, rootFrame.getUser(), rootFrame.getPassword());
    if (connection != null)
      connection.close();
    connection = newConnection;
  }

  /**
   * The connection, asking to connect first where there is none; null where that fails.
   */
  private Connection connectionOrConnect()
  {
    if (connection == null && !processConnectRequest())
      return null;
    return connection;
  }

  /**
   * Loads a network from the database, with optional SQL filters on its nodes, links and paths.
   */
  void processLoadNetworkRequest()
  {
    Connection conn = connectionOrConnect();
    if (conn == null)
      return;
    JTextField nameField = new JTextField();
    JTextField nodeFilterField = new JTextField();
    JTextField linkFilterField = new JTextField();
    JTextField pathFilterField = new JTextField();
    JCheckBox withinCheckBox = new JCheckBox("", true);
    if (!showFieldsDialog("Load network from database",
                          new String[] {"Network name:", "Node filter (SQL):", "Link filter (SQL):",
                                        "Path filter (SQL):", "Links within node set:"},
                          new JComponent[] {nameField, nodeFilterField, linkFilterField, pathFilterField,
                                            withinCheckBox}))
      return;
    String name = nameField.getText().trim();
    if (name.length() == 0)
      return;
    NetworkLoadingThread.createAndStartNetworkLoadingThread(rootFrame,
      new DatabaseNetworkLoadingMethod(conn, name, nodeFilterField.getText().trim(),
                                       linkFilterField.getText().trim(), pathFilterField.getText().trim(),
                                       withinCheckBox.isSelected()));
  }

  /**
   * Loads one partition of a network from the database, by its nodes or by its links.
   */
  void processLoadPartitionRequest()
  {
    Connection conn = connectionOrConnect();
    if (conn == null)
      return;
    JTextField nameField = new JTextField();
    JTextField partitionField = new JTextField();
    JRadioButton byNodeButton = new JRadioButton("node partition", true);
    JRadioButton byLinkButton = new JRadioButton("link partition");
    ButtonGroup group = new ButtonGroup();
    group.add(byNodeButton);
    group.add(byLinkButton);
    if (!showFieldsDialog("Load network partition from database",
                          new String[] {"Network name:", "Partition id:", "Load by", ""},
                          new JComponent[] {nameField, partitionField, byNodeButton, byLinkButton}))
      return;
    String name = nameField.getText().trim();
    if (name.length() == 0)
      return;
    try
    {
      NetworkLoadingThread.createAndStartNetworkLoadingThread(rootFrame,
        new DatabaseNetworkLoadingMethod(conn, name, partitionField.getText().trim(),
                                         byNodeButton.isSelected()));
    }
    catch (NumberFormatException e)
    {
      JOptionPane.showMessageDialog(rootFrame, "Partition id must be an integer!",
                                    "Invalid format for partition id", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Loads a network from an XML file the user picks.
   */
  void processLoadXMLFileRequest()
  {
    JFileChooser fileChooser = new JFileChooser(new File("."));
    if (fileChooser.showDialog(rootFrame, "Load") != JFileChooser.APPROVE_OPTION)
      return;
    NetworkLoadingThread.createAndStartNetworkLoadingThread(rootFrame,
      new FileNetworkLoadingMethod(fileChooser.getSelectedFile(), rootFrame));
  }

  /**
   * Writes the loaded network to the database.
   */
  void processSaveNetworkRequest()
  {
    Network network = rootFrame.canvasPanel.getNetwork();
    if (network == null)
    {
      JOptionPane.showMessageDialog(rootFrame, "No network loaded!", "Attempt to save network",
                                    JOptionPane.ERROR_MESSAGE);
      return;
    }
    Connection conn = connectionOrConnect();
    if (conn == null)
      return;
    try
    {
      rootFrame.displayImmediateStatusMessage("Saving network " + network.getName() + "...");
      NetworkManager.writeNetwork(conn, network);
      rootFrame.displayNonImmediateStatusMessage("Network " + network.getName() + " saved.");
      rootFrame.updateModifiedStatusLabel(network.isModified());
    }
    catch (Throwable e)
    {
      JOptionPane.showMessageDialog(rootFrame, e.toString() + " :\n " + e.getMessage(),
                                    "Save network failure", JOptionPane.ERROR_MESSAGE);
      rootFrame.displayNonImmediateStatusMessage("Save network operation failed!");
    }
  }

  /**
   * Asks for constraint class names (separated by commas or spaces) and keeps one instance of
   * each under its name. A class that cannot be made a NetworkConstraint is reported and
   * skipped.
   */
  void processLoadConstraintsRequest()
  {
    String names = JOptionPane.showInputDialog(rootFrame,
      "Please enter the class names of the network constraints: ",
      "Load network constraints", JOptionPane.PLAIN_MESSAGE);
    if (names == null)
      return;
    StringTokenizer tokenizer = new StringTokenizer(names, ", \t\n");
    while (tokenizer.hasMoreTokens())
    {
      String name = tokenizer.nextToken();
      try
      {
        constraintMap.put(name, (NetworkConstraint)Class.forName(name).getDeclaredConstructor().newInstance());
      }
      catch (Throwable e)
      {
        JOptionPane.showMessageDialog(rootFrame, e.toString() + " :\n " + e.getMessage(),
                                      "Unable to load constraint " + name, JOptionPane.ERROR_MESSAGE);
      }
    }
    rootFrame.displayNonImmediateStatusMessage(constraintMap.size() + " constraint(s) loaded.");
  }
}
