/*
 * Shows a modal dialog for editing how the network editor draws nodes, links, path elements and
 * the background. The constructor copies each setting from a given Symbology into small bordered
 * panels for color, label, shape, radius, stroke width and checkbox choices. It groups those
 * panels into seven tabs and places everything with absolute coordinates. Nothing is written back
 * while the user edits. The OK button calls updateSymbology, which reads each panel into a new
 * Symbology and hands it to the editor's canvas panel; Cancel just closes the dialog.
 */
package oracle.spatial.network.editor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;

/**
 * Holds one field per editing panel so that updateSymbology can read the user's choices after the
 * setup methods have built the tabs. Each panel field is assigned exactly once, by the setup
 * method for its tab.
 */
class SymbologyDialog
    extends JDialog
{
  /**
   * Owning editor frame. It is the dialog's parent and, on OK, supplies the canvas panel that
   * receives the new symbology.
   */
  NetworkEditor         rootFrame;

  JTabbedPane           tabbedPane;

  /**
   * Tab for ordinary nodes, filled by setupNodePanel. Its children use absolute positions because
   * the panel's layout is null.
   */
  JPanel                nodePanel;

  ColorPanel            nodeColorPanel;

  LabelPanel            nodeLabelPanel;

  ShapePanel            nodeShapePanel;

  RadiusPanel           nodeRadiusPanel;

  ColorPanel            nodeLabelBGColorPanel;

  /**
   * Tab with the same five controls as the node tab, but bound to the selected-node fields of
   * Symbology.
   */
  JPanel                selectedNodePanel;

  ColorPanel            selectedNodeColorPanel;

  LabelPanel            selectedNodeLabelPanel;

  ShapePanel            selectedNodeShapePanel;

  RadiusPanel           selectedNodeRadiusPanel;

  ColorPanel            selectedNodeLabelBGColorPanel;

  /**
   * Link tab: colors, arrowhead toggle, stroke thickness and label settings for ordinary links.
   */
  JPanel                linkPanel;

  ColorPanel            linkColorPanel;

  ColorPanel            linkArrowheadColorPanel;

  StrokePanel           linkStrokePanel;

  CheckBoxPanel         linkShowArrowheadPanel;

  LabelPanel            linkLabelPanel;

  ColorPanel            linkLabelBGColorPanel;

  JPanel                selectedLinkPanel;

  ColorPanel            selectedLinkColorPanel;

  ColorPanel            selectedLinkArrowheadColorPanel;

  StrokePanel           selectedLinkStrokePanel;

  CheckBoxPanel         selectedLinkShowArrowheadPanel;

  LabelPanel            selectedLinkLabelPanel;

  ColorPanel            selectedLinkLabelBGColorPanel;

  // path layer
  JPanel                pathNodePanel;

  /**
   * Path nodes get separate start, intermediate and end colors but share one radius.
   */
  ColorPanel            pathStartNodeColorPanel;

  ColorPanel            pathIntermediateNodeColorPanel;

  ColorPanel            pathEndNodeColorPanel;

  RadiusPanel           pathNodeRadiusPanel;

  JPanel                pathLinkPanel;

  /**
   * Path links have no label settings, unlike the ordinary and selected link tabs.
   */
  CheckBoxPanel         pathLinkShowArrowheadPanel;

  ColorPanel            pathLinkArrowheadColorPanel;

  ColorPanel            pathLinkColorPanel;

  StrokePanel           pathLinkStrokePanel;

  // background
  JPanel                backgroundPanel;

  ColorPanel            backgroundColorPanel;

  // buttons
  JButton               okButton;

  JButton               cancelButton;

  /**
   * Builds every tab from initSymbology before the dialog is shown, so each panel starts with the
   * current setting. Each setup call must run before its addTab because the setup call creates the
   * panel being added. The order of the calls fixes the tab order on screen. initSymbology is only
   * read here, never changed.
   */
  public SymbologyDialog(NetworkEditor rootFrame, Symbology initSymbology)
  {
    // Modal: while the dialog is visible it blocks input to the editor frame.
    super(rootFrame, "Symbology", true);
    this.rootFrame = rootFrame;

    Container dialogContentPane = getContentPane();
    // Null layout: each child is placed by setBounds. The dialog size set at the end must leave
    // room for the tab pane (515 by 510 at y 0) and for the buttons at y 520 to 555.
    dialogContentPane.setLayout(null);

    JTabbedPane tabbedPane = new JTabbedPane();
    dialogContentPane.add(tabbedPane);
    tabbedPane.setBounds(5, 0, 515, 510);

    setupNodePanel(initSymbology);
    tabbedPane.addTab("Node", nodePanel);

    setupSelectedNodePanel(initSymbology);
    tabbedPane.addTab("Selected Node", selectedNodePanel);

    setupLinkPanel(initSymbology);
    tabbedPane.addTab("Link", linkPanel);

    setupSelectedLinkPanel(initSymbology);
    tabbedPane.addTab("Selected Link", selectedLinkPanel);

    // path layer
    setupPathNodePanel(initSymbology);
    tabbedPane.addTab("Path Node", pathNodePanel);

    setupPathLinkPanel(initSymbology);
    tabbedPane.addTab("Path Link", pathLinkPanel);

    // background
    setupBackgroundPanel(initSymbology);
    tabbedPane.addTab("Background", backgroundPanel);

    okButton = new JButton("OK");
    // Reads the panels and pushes the new symbology to the canvas before closing. If
    // updateSymbology throws, hide and dispose are not reached and the dialog stays open.
    okButton.addActionListener( new ActionListener()
                                {
                                  public void actionPerformed(ActionEvent actionEvent)
                                  {
                                    updateSymbology();
                                    hide();
                                    dispose();
                                  }
                                } );

    dialogContentPane.add(okButton);
    // Buttons sit below the tab pane, toward the right: OK spans x 330 to 400 and Cancel spans 410
    // to 500.
    okButton.setBounds(330, 520, 70, 35);

    cancelButton = new JButton("Cancel");
    // Closes without reading any panel, so all edits made in the dialog are discarded.
    cancelButton.addActionListener( new ActionListener()
                                    {
                                      public void actionPerformed(ActionEvent actionEvent)
                                      {
                                        hide();
                                        dispose();
                                      }
                                    } );

    dialogContentPane.add(cancelButton);
    cancelButton.setBounds(410, 520, 90, 35);

    // Content coordinates above reach x 520 and y 555. The window size includes the frame
    // decorations, so it has to stay larger than both.
    setSize(530, 600);
  }

  /**
   * Lays out the node tab: color at top left, shape to its right, radius below the color, and the
   * label and label-background panels in a row at y 310. Neighbours are placed from getWidth and
   * getHeight of panels already built. This works only because each panel sets its own size in its
   * constructor.
   */
  private void setupNodePanel(Symbology symbology)
  {
    nodePanel = new JPanel();
    nodePanel.setLayout(null);

    // Each panel receives its starting value straight from the symbology field with the same role.
    nodeColorPanel = new ColorPanel("Color", symbology.nodeColor);
    nodePanel.add(nodeColorPanel);
    nodeColorPanel.setLocation(5, 5);

    nodeLabelPanel = new LabelPanel(symbology.nodeShowLabel,
                                    symbology.nodeLabelType,
                                    symbology.nodeShowLabelBGColor);
    nodePanel.add(nodeLabelPanel);
    nodeLabelPanel.setLocation(5, 310);

    nodeShapePanel = new ShapePanel(symbology.nodeShape);
    nodePanel.add(nodeShapePanel);
    // Example: if the color panel is W pixels wide, the shape panel starts at x = 5 + W + 50,
    // leaving a 50-pixel gap.
    nodeShapePanel.setLocation(5+nodeColorPanel.getWidth()+50, 5);

    nodeRadiusPanel = new RadiusPanel(symbology.nodeRadius);
    nodePanel.add(nodeRadiusPanel);
    // Radius sits under the color panel, 50 pixels below its bottom edge.
    nodeRadiusPanel.setLocation(5, 5+nodeColorPanel.getHeight()+50);

    nodeLabelBGColorPanel = new ColorPanel("Label BG Color", symbology.nodeLabelBGColor);
    nodePanel.add(nodeLabelBGColorPanel);
    nodeLabelBGColorPanel.setLocation(5+nodeLabelPanel.getWidth()+50, 310);
  }

  /**
   * Same layout as setupNodePanel, but it reads and fills the selected-node fields instead.
   */
  private void setupSelectedNodePanel(Symbology symbology)
  {
    selectedNodePanel = new JPanel();
    selectedNodePanel.setLayout(null);

    selectedNodeColorPanel = new ColorPanel("Color", symbology.selectedNodeColor);
    selectedNodePanel.add(selectedNodeColorPanel);
    selectedNodeColorPanel.setLocation(5, 5);

    selectedNodeLabelPanel = new LabelPanel(symbology.selectedNodeShowLabel,
                                            symbology.selectedNodeLabelType,
                                            symbology.selectedNodeShowLabelBGColor);
    selectedNodePanel.add(selectedNodeLabelPanel);
    selectedNodeLabelPanel.setLocation(5, 310);

    selectedNodeShapePanel = new ShapePanel(symbology.selectedNodeShape);
    selectedNodePanel.add(selectedNodeShapePanel);
    selectedNodeShapePanel.setLocation(5+selectedNodeColorPanel.getWidth()+50, 5);

    selectedNodeRadiusPanel = new RadiusPanel(symbology.selectedNodeRadius);
    selectedNodePanel.add(selectedNodeRadiusPanel);
    selectedNodeRadiusPanel.setLocation(5, 5+selectedNodeColorPanel.getHeight()+50);

    selectedNodeLabelBGColorPanel = new ColorPanel("Label BG Color", symbology.selectedNodeLabelBGColor);
    selectedNodePanel.add(selectedNodeLabelBGColorPanel);
    selectedNodeLabelBGColorPanel.setLocation(5+selectedNodeLabelPanel.getWidth()+50, 310);
  }

  /**
   * Places link color and arrowhead color side by side. Thickness goes under the link color and
   * the arrowhead checkbox under the arrowhead color, with the label controls in the row at y 310.
   */
  private void setupLinkPanel(Symbology symbology)
  {
    linkPanel = new JPanel();
    linkPanel.setLayout(null);

    linkColorPanel = new ColorPanel("Link Color", symbology.linkColor);
    linkPanel.add(linkColorPanel);
    linkColorPanel.setLocation(5, 5);

    linkArrowheadColorPanel = new ColorPanel("Arrowhead Color", symbology.linkArrowheadColor);
    linkPanel.add(linkArrowheadColorPanel);
    linkArrowheadColorPanel.setLocation(5+linkColorPanel.getWidth()+50, 5);

    linkShowArrowheadPanel = new CheckBoxPanel("Show Arrowheads?", symbology.linkShowArrowhead);
    linkPanel.add(linkShowArrowheadPanel);
    linkShowArrowheadPanel.setLocation(5+linkColorPanel.getWidth()+50, 5+linkColorPanel.getHeight()+50);

    // The stored stroke must be a BasicStroke or this cast throws ClassCastException. Only its
    // line width is offered for editing.
    float symbologyLineWidth = ((BasicStroke)symbology.linkStroke).getLineWidth();
    linkStrokePanel = new StrokePanel("Link Thickness", symbologyLineWidth);
    linkPanel.add(linkStrokePanel);
    linkStrokePanel.setLocation(5, 5+linkColorPanel.getHeight()+50);

    linkLabelPanel = new LabelPanel(symbology.linkShowLabel,
                                    symbology.linkLabelType,
                                    symbology.linkShowLabelBGColor);
    linkPanel.add(linkLabelPanel);
    linkLabelPanel.setLocation(5, 310);

    linkLabelBGColorPanel = new ColorPanel("Label BG Color", symbology.linkLabelBGColor);
    linkPanel.add(linkLabelBGColorPanel);
    linkLabelBGColorPanel.setLocation(5+linkLabelPanel.getWidth()+50, 310);
  }

  /**
   * Mirrors setupLinkPanel for the selected-link fields, with the same BasicStroke requirement on
   * selectedLinkStroke.
   */
  private void setupSelectedLinkPanel(Symbology symbology)
  {
    selectedLinkPanel = new JPanel();
    selectedLinkPanel.setLayout(null);

    selectedLinkColorPanel = new ColorPanel("Selected Link Color", symbology.selectedLinkColor);
    selectedLinkPanel.add(selectedLinkColorPanel);
    selectedLinkColorPanel.setLocation(5, 5);

    selectedLinkArrowheadColorPanel = new ColorPanel("Arrowhead Color", symbology.selectedLinkArrowheadColor);
    selectedLinkPanel.add(selectedLinkArrowheadColorPanel);
    selectedLinkArrowheadColorPanel.setLocation(5+selectedLinkColorPanel.getWidth()+50, 5);

    selectedLinkShowArrowheadPanel = new CheckBoxPanel("Show Arrowheads?", symbology.selectedLinkShowArrowhead);
    selectedLinkPanel.add(selectedLinkShowArrowheadPanel);
    selectedLinkShowArrowheadPanel.setLocation(5+selectedLinkColorPanel.getWidth()+50, 5+selectedLinkColorPanel.getHeight()+50);

    float symbologyLineWidth = ((BasicStroke)symbology.selectedLinkStroke).getLineWidth();
    selectedLinkStrokePanel = new StrokePanel("Selected Link Thickness", symbologyLineWidth);
    selectedLinkPanel.add(selectedLinkStrokePanel);
    selectedLinkStrokePanel.setLocation(5, 5+selectedLinkColorPanel.getHeight()+50);

    selectedLinkLabelPanel = new LabelPanel(symbology.selectedLinkShowLabel,
                                            symbology.selectedLinkLabelType,
                                            symbology.selectedLinkShowLabelBGColor);
    selectedLinkPanel.add(selectedLinkLabelPanel);
    selectedLinkLabelPanel.setLocation(5, 310);

    selectedLinkLabelBGColorPanel = new ColorPanel("Label BG Color", symbology.selectedLinkLabelBGColor);
    selectedLinkPanel.add(selectedLinkLabelBGColorPanel);
    selectedLinkLabelBGColorPanel.setLocation(5+selectedLinkLabelPanel.getWidth()+50, 310);
  }

  /**
   * Stacks the three path-node color panels in one column. Each one is placed 30 pixels below the
   * previous panel's bottom, found from that panel's getY and getHeight. The shared radius control
   * goes to the right of the first color panel.
   */
  private void setupPathNodePanel(Symbology symbology)
  {
    pathNodePanel = new JPanel();
    pathNodePanel.setLayout(null);

    pathStartNodeColorPanel = new ColorPanel("Start Node Color", symbology.pathStartNodeColor);
    pathNodePanel.add(pathStartNodeColorPanel);
    pathStartNodeColorPanel.setLocation(5, 5);

    pathIntermediateNodeColorPanel = new ColorPanel("Intermediate Node Color", symbology.pathIntermediateNodeColor);
    pathNodePanel.add(pathIntermediateNodeColorPanel);
    pathIntermediateNodeColorPanel.setLocation(5, pathStartNodeColorPanel.getY()+pathStartNodeColorPanel.getHeight()+30);

    pathEndNodeColorPanel = new ColorPanel("End Node Color", symbology.pathEndNodeColor);
    pathNodePanel.add(pathEndNodeColorPanel);
    pathEndNodeColorPanel.setLocation(5, pathIntermediateNodeColorPanel.getY()+pathIntermediateNodeColorPanel.getHeight()+30);

    pathNodeRadiusPanel = new RadiusPanel(symbology.pathNodeRadius);
    pathNodePanel.add(pathNodeRadiusPanel);
    // The radius column starts 50 pixels to the right of the start-color panel's right edge.
    pathNodeRadiusPanel.setLocation(pathStartNodeColorPanel.getX()+pathStartNodeColorPanel.getWidth()+50, 5);
  }

  /**
   * Same arrangement as the top of the link tab, without any label controls. pathLinkStroke must
   * be a BasicStroke for the cast to succeed.
   */
  private void setupPathLinkPanel(Symbology symbology)
  {
    pathLinkPanel = new JPanel();
    pathLinkPanel.setLayout(null);

    pathLinkColorPanel = new ColorPanel("Link Color", symbology.pathLinkColor);
    pathLinkPanel.add(pathLinkColorPanel);
    pathLinkColorPanel.setLocation(5, 5);

    pathLinkArrowheadColorPanel = new ColorPanel("Arrowhead Color", symbology.pathLinkArrowheadColor);
    pathLinkPanel.add(pathLinkArrowheadColorPanel);
    pathLinkArrowheadColorPanel.setLocation(5+pathLinkColorPanel.getWidth()+50, 5);

    pathLinkShowArrowheadPanel = new CheckBoxPanel("Show Arrowheads?", symbology.pathLinkShowArrowhead);
    pathLinkPanel.add(pathLinkShowArrowheadPanel);
    pathLinkShowArrowheadPanel.setLocation(5+pathLinkColorPanel.getWidth()+50, 5+pathLinkColorPanel.getHeight()+50);

    float symbologyLineWidth = ((BasicStroke)symbology.pathLinkStroke).getLineWidth();
    pathLinkStrokePanel = new StrokePanel("Path Link Thickness", symbologyLineWidth);
    pathLinkPanel.add(pathLinkStrokePanel);
    pathLinkStrokePanel.setLocation(5, 5+pathLinkColorPanel.getHeight()+50);
  }

  /**
   * The background tab has a single color choice.
   */
  private void setupBackgroundPanel(Symbology symbology)
  {
    backgroundPanel = new JPanel();
    backgroundPanel.setLayout(null);

    backgroundColorPanel = new ColorPanel("Color", symbology.backgroundColor);
    backgroundPanel.add(backgroundColorPanel);
    backgroundColorPanel.setLocation(5, 5);
  }

  /**
   * Titled box showing a color swatch and a button that opens a color chooser. The chosen color is
   * kept in selectedColor and read back through getSelectedColor.
   */
  static class ColorPanel extends JPanel
  {
    /**
     * Current choice. It starts as the initial color and changes only when the chooser returns a
     * color.
     */
    private Color  selectedColor;

    private JPanel previewPanel;

    private JButton chooserButton;

    public ColorPanel(final String title, Color initColor)
    {
      selectedColor = initColor;

      setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(3, 3, 3, 3),
                BorderFactory.createTitledBorder(title)));
      setLayout(null);

      previewPanel = new JPanel();
      previewPanel.setBackground(this.selectedColor);
      add(previewPanel);
      // Insets are read after setBorder, so they include both the 3-pixel empty border and the
      // titled border. All child bounds below are offset by them to clear the title.
      Insets colorPanelInsets = this.getInsets();
      previewPanel.setBounds(colorPanelInsets.left+60,
                             colorPanelInsets.top,
                             90,
                             65);

      chooserButton = new JButton("Choose color...");
      chooserButton.addActionListener( new ActionListener()
                                       {
                                         public void actionPerformed(ActionEvent e)
                                         {
                                           // showDialog blocks until the chooser closes and
                                           // returns null when it is cancelled, so cancelling
                                           // keeps the previous color.
                                           Color newColor = JColorChooser.showDialog(ColorPanel.this, title, selectedColor);
                                           if (newColor != null)
                                           {
                                             selectedColor = newColor;
                                             previewPanel.setBackground(selectedColor);
                                             // Repaints so the new background shows at once.
                                             previewPanel.repaint();
                                           }
                                         }
                                       } );

      add(chooserButton);
      chooserButton.setBounds(colorPanelInsets.left+25,
                              colorPanelInsets.top+50+25,
                              160,
                              20);

      // Sizing the panel here, from the same insets, lets callers position neighbours with
      // getWidth and getHeight right after construction.
      setSize(colorPanelInsets.left+210+colorPanelInsets.right,
              colorPanelInsets.top+100+colorPanelInsets.bottom);
    }

    Color getSelectedColor()
    {
      return selectedColor;
    }
  }

  /**
   * Edits three label settings: whether a label is drawn, whether it shows the ID or the name, and
   * whether it gets a background. The type and background controls are enabled only while Show is
   * selected.
   */
  static class LabelPanel extends JPanel
  {
    ButtonGroup  labelShownOrNotGroup;

    JRadioButton show;

    JRadioButton dontShow;

    ButtonGroup  labelTypeGroup;

    JRadioButton id;

    JRadioButton name;

    JCheckBox  showLabelBG;

    /**
     * Builds both radio groups with defaults, then overrides them from the arguments. Each
     * ButtonGroup keeps only one button of its pair selected at a time.
     */
    public LabelPanel(boolean showLabel, int labelType, boolean showLabelBGColor)
    {
      setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(3, 3, 3, 3),
                BorderFactory.createTitledBorder("Label")));
      setLayout(null);

      Insets labelPanelInsets = getInsets();

      // whether a label is shown
      labelShownOrNotGroup = new ButtonGroup();

      show = new JRadioButton("Show");
      show.setSelected(false);
      labelShownOrNotGroup.add(show);
      add(show);
      show.setBounds(labelPanelInsets.left+5,
                     labelPanelInsets.top,
                     100,
                     20);

      dontShow = new JRadioButton("Don't Show");
      dontShow.setSelected(true);
      labelShownOrNotGroup.add(dontShow);
      add(dontShow);
      dontShow.setBounds(labelPanelInsets.left+5,
                         labelPanelInsets.top+20+5,
                         100,
                         20);

      // which type of label
      labelTypeGroup = new ButtonGroup();

      id = new JRadioButton("ID");
      id.setSelected(true);
      labelTypeGroup.add(id);
      add(id);
      id.setBounds(labelPanelInsets.left+100+40,
                   labelPanelInsets.top,
                   80,
                   20);

      name = new JRadioButton("Name");
      name.setSelected(false);
      labelTypeGroup.add(name);
      add(name);
      name.setBounds(labelPanelInsets.left+100+40,
                     labelPanelInsets.top+20+5,
                     80,
                     20);

      // Starts cleared and is corrected from showLabelBGColor further down.
      showLabelBG = new JCheckBox("Label BG");
      showLabelBG.setSelected(false);
      add(showLabelBG);
      showLabelBG.setBounds(labelPanelInsets.left+100+40,
                            labelPanelInsets.top+50+5,
                            80,
                            20);

      // set the initial states of the choices in this panel
      if (showLabel == true)
      {
        show.setSelected(true);
        dontShow.setSelected(false);
        id.setEnabled(true);
        name.setEnabled(true);
        showLabelBG.setEnabled(true);
      }
      else
      {
        // Disabling the dependent controls only greys them out. Their selections remain and are
        // still read by getLabelType and isLabelBGColorShown.
        show.setSelected(false);
        dontShow.setSelected(true);
        id.setEnabled(false);
        name.setEnabled(false);
        showLabelBG.setEnabled(false);
      }

      // label type 8 is the name label, anything else is shown as ID
      if (labelType == Symbology.LABEL_NAME)
      {
        id.setSelected(false);
        name.setSelected(true);
      }
      else
      {
        id.setSelected(true);
        name.setSelected(false);
      }

      // Only sets the checkbox state. Whether it can be clicked was already decided above from
      // showLabel.
      if (showLabelBGColor != false)
        this.showLabelBG.setSelected(true);
      else
        this.showLabelBG.setSelected(false);

      // set the actions when the shown/don't shown radio buttons are clicked
      show.addActionListener(new ActionListener()
                             {
                               public void actionPerformed(ActionEvent actionEvent)
                               {
                                 // Show re-enables the type and background choices. These
                                 // listeners fire on user clicks, not on the setSelected calls
                                 // above, which is why the initial enabled state had to be set
                                 // explicitly.
                                 id.setEnabled(true);
                                 name.setEnabled(true);
                                 showLabelBG.setEnabled(true);
                               }
                             });

      dontShow.addActionListener(new ActionListener()
                                 {
                                   public void actionPerformed(ActionEvent actionEvent)
                                   {
                                     id.setEnabled(false);
                                     name.setEnabled(false);
                                     showLabelBG.setEnabled(false);
                                   }
                                 });

      // The width covers the type column, which begins at left inset plus 140 and is 80 wide. The
      // height is a fixed 120 and does not use the insets.
      setSize(labelPanelInsets.left+100+40+80+labelPanelInsets.right, 120);
    }

    /**
     * Returns true only when Show is the selected button of its pair.
     */
    boolean isLabelShown()
    {
      return show.isSelected();
    }

    // 4 = ID label, 8 = name label
    int getLabelType()
    {
      // Reports ID whenever the ID button is selected, even while the buttons are disabled because
      // labels are hidden.
      if (id.isSelected())
        return Symbology.LABEL_ID;
      else
        return Symbology.LABEL_NAME;
    }

    boolean isLabelBGColorShown()
    {
      return showLabelBG.isSelected();
    }
  }

  /**
   * Offers a choice between filled circle and filled square, mapped to and from the Symbology
   * shape constants.
   */
  static class ShapePanel extends JPanel
  {
    ButtonGroup  shapeGroup;

    JRadioButton filledSquare;

    JRadioButton filledCircle;

    public ShapePanel(int selectedShapeType)
    {
      setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(3, 3, 3, 3),
                BorderFactory.createTitledBorder("Shape")));
      setLayout(null);

      Insets shapePanelInsets = this.getInsets();

      shapeGroup = new ButtonGroup();

      // Circle is added first so it appears above square.
      filledCircle = new JRadioButton("Filled Circle");
      shapeGroup.add(filledCircle);
      add(filledCircle);
      filledCircle.setBounds(shapePanelInsets.left+5,
                             shapePanelInsets.top,
                             100,
                             20);

      filledSquare = new JRadioButton("Filled Square");
      shapeGroup.add(filledSquare);
      add(filledSquare);
      filledSquare.setBounds(shapePanelInsets.left+5,
                             shapePanelInsets.top+20+5,
                             100,
                             20);

      // set the initial states of the choices in this panel (2 = square)
      if (selectedShapeType == Symbology.SHAPE_FILLED_SQUARE)
      {
        filledCircle.setSelected(false);
        filledSquare.setSelected(true);
      }
      else
      {
        // Any shape value other than the square constant, including unknown values, starts as
        // circle.
        filledCircle.setSelected(true);
        filledSquare.setSelected(false);
      }

      // Height is fixed at 80. The width allows the 100-pixel buttons plus 20 pixels of margin
      // inside the insets.
      setSize(shapePanelInsets.left+100+20+shapePanelInsets.right, 80);
    }

    // 2 = square, 1 = circle
    public int getShapeType()
    {
      // One button of the group is always selected, so anything other than square is reported as
      // circle.
      if (filledSquare.isSelected())
        return Symbology.SHAPE_FILLED_SQUARE;
      else
        return Symbology.SHAPE_FILLED_CIRCLE;
    }
  }

  /**
   * Lets the user pick a line width from fourteen fixed values in half-pixel steps and returns it
   * as a float.
   */
  static class StrokePanel extends JPanel
  {
    JComboBox strokeWidthComboBox;

    public StrokePanel(String title, float symbologyLineWidth)
    {
      setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(3, 3, 3, 3),
                BorderFactory.createTitledBorder(title)));
      setLayout(null);

      Insets strokePanelInsets = this.getInsets();

      strokeWidthComboBox = new JComboBox();
      // Adds the strings 0.5, 1.0, 1.5 up to 7.0: i runs from 1 to 14 and each entry is i/2
      // formatted by String.valueOf(float).
      for (float i = 1; i <= 14; i++)
        strokeWidthComboBox.addItem(String.valueOf(i/2f));
      add(strokeWidthComboBox);
      strokeWidthComboBox.setBounds(strokePanelInsets.left+35,
                                    strokePanelInsets.top,
                                    50,
                                    20);

      // Finds the entry whose text equals the incoming width formatted the same way. Example:
      // width 2.0f gives 2.0, matched at index 3. A width not on the list, such as 2.25f or 10.0f,
      // matches nothing, so index 0 (0.5) is selected instead.
      int wantedSelectedItemIndex = 0;
      String wantedSelectedItem = String.valueOf(symbologyLineWidth);
      int tempCount = strokeWidthComboBox.getItemCount();
      for (int i = 0; i < tempCount; i++)
      {
        if (((String)strokeWidthComboBox.getItemAt(i)).equals(wantedSelectedItem))
        {
          wantedSelectedItemIndex = i;
          break;
        }
      }
      strokeWidthComboBox.setSelectedIndex(wantedSelectedItemIndex);

      setSize(strokePanelInsets.left+120+20+strokePanelInsets.right,
              strokePanelInsets.top+30+strokePanelInsets.bottom);
    }

    /**
     * Parses the selected string back to a float. The box is not editable, so the item is one of
     * the listed numbers.
     */
    float getStrokeWidth()
    {
      return Float.parseFloat((String)strokeWidthComboBox.getSelectedItem());
    }
  }

  /**
   * Picks an integer node radius from 1 to 8. Each list index is the radius minus one.
   */
  static class RadiusPanel extends JPanel
  {
    JComboBox radiusComboBox;

    public RadiusPanel(int symbologyNodeRadius)
    {
      setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(3, 3, 3, 3),
                BorderFactory.createTitledBorder("Radius")));
      setLayout(null);

      Insets radiusPanelInsets = this.getInsets();

      radiusComboBox = new JComboBox();
      for (int i = 1; i <= 8; i++)
        radiusComboBox.addItem(String.valueOf(i));
      add(radiusComboBox);
      radiusComboBox.setBounds(radiusPanelInsets.left+5,
                               radiusPanelInsets.top,
                               40,
                               20);
      // Maps radius r to index r-1, so radius 3 selects index 2. Radius 0 gives index -1, which
      // leaves nothing selected, so getRadius then returns 0. A radius below 0 or above 8 makes
      // setSelectedIndex throw IllegalArgumentException.
      radiusComboBox.setSelectedIndex(symbologyNodeRadius-1);

      setSize(radiusPanelInsets.left+40+20+radiusPanelInsets.right,
              radiusPanelInsets.top+30+radiusPanelInsets.bottom);
    }

    int getRadius()
    {
      // Index 0 maps back to radius 1, so the result is 1 to 8 once an item is selected.
      return (radiusComboBox.getSelectedIndex()+1);
    }
  }

  /**
   * Wraps a single checkbox in a titled border. It is used for the three arrowhead toggles.
   */
  static class CheckBoxPanel extends JPanel
  {
    JCheckBox checkBox;

    public CheckBoxPanel(String title, boolean isSelected)
    {
      setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(3, 3, 3, 3),
                BorderFactory.createTitledBorder(title)));
      setLayout(null);

      Insets checkAndBoxPanelInsets = this.getInsets();

      // The checkbox has no text of its own; the titled border carries the label.
      checkBox = new JCheckBox();
      add(checkBox);
      checkBox.setBounds(checkAndBoxPanelInsets.left+50,
                               checkAndBoxPanelInsets.top,
                               20,
                               20);
      checkBox.setSelected(isSelected);

      setSize(checkAndBoxPanelInsets.left+100+20+checkAndBoxPanelInsets.right,
              checkAndBoxPanelInsets.top+30+checkAndBoxPanelInsets.bottom);
    }

    /**
     * Reports the checkbox state, not anything about the panel itself.
     */
    boolean isSelected()
    {
      return checkBox.isSelected();
    }
  }

  /**
   * Copies each panel's current value into a freshly constructed Symbology and installs it on the
   * canvas in one call, so the canvas never sees a half-filled object. Any Symbology field not
   * assigned here keeps whatever its no-argument constructor gives it.
   */
  private void updateSymbology()
  {
    Symbology symbologyForUpdate = new Symbology();

    symbologyForUpdate.nodeColor = nodeColorPanel.getSelectedColor();
    symbologyForUpdate.nodeShowLabel = nodeLabelPanel.isLabelShown();
    symbologyForUpdate.nodeShowLabelBGColor = nodeLabelPanel.isLabelBGColorShown();
    symbologyForUpdate.nodeLabelType = nodeLabelPanel.getLabelType();
    symbologyForUpdate.nodeShape = nodeShapePanel.getShapeType();
    symbologyForUpdate.nodeRadius = nodeRadiusPanel.getRadius();
    symbologyForUpdate.nodeLabelBGColor = nodeLabelBGColorPanel.getSelectedColor();

    symbologyForUpdate.selectedNodeColor = selectedNodeColorPanel.getSelectedColor();
    symbologyForUpdate.selectedNodeShowLabel = selectedNodeLabelPanel.isLabelShown();
    symbologyForUpdate.selectedNodeShowLabelBGColor = selectedNodeLabelPanel.isLabelBGColorShown();
    symbologyForUpdate.selectedNodeLabelType = selectedNodeLabelPanel.getLabelType();
    symbologyForUpdate.selectedNodeShape = selectedNodeShapePanel.getShapeType();
    symbologyForUpdate.selectedNodeRadius = selectedNodeRadiusPanel.getRadius();
    symbologyForUpdate.selectedNodeLabelBGColor = selectedNodeLabelBGColorPanel.getSelectedColor();

    symbologyForUpdate.linkColor = linkColorPanel.getSelectedColor();
    symbologyForUpdate.linkArrowheadColor = linkArrowheadColorPanel.getSelectedColor();
    // Strokes are rebuilt from the width alone, so cap, join and dash fall back to the
    // single-argument BasicStroke defaults.
    symbologyForUpdate.linkStroke = new BasicStroke(linkStrokePanel.getStrokeWidth());
    symbologyForUpdate.linkShowArrowhead = linkShowArrowheadPanel.isSelected();
    symbologyForUpdate.linkShowLabel = linkLabelPanel.isLabelShown();
    symbologyForUpdate.linkShowLabelBGColor = linkLabelPanel.isLabelBGColorShown();
    symbologyForUpdate.linkLabelType = linkLabelPanel.getLabelType();
    symbologyForUpdate.linkLabelBGColor = linkLabelBGColorPanel.getSelectedColor();

    symbologyForUpdate.selectedLinkColor = selectedLinkColorPanel.getSelectedColor();
    symbologyForUpdate.selectedLinkArrowheadColor = selectedLinkArrowheadColorPanel.getSelectedColor();
    symbologyForUpdate.selectedLinkStroke = new BasicStroke(selectedLinkStrokePanel.getStrokeWidth());
    symbologyForUpdate.selectedLinkShowArrowhead = selectedLinkShowArrowheadPanel.isSelected();
    symbologyForUpdate.selectedLinkShowLabel = selectedLinkLabelPanel.isLabelShown();
    symbologyForUpdate.selectedLinkShowLabelBGColor = selectedLinkLabelPanel.isLabelBGColorShown();
    symbologyForUpdate.selectedLinkLabelType = selectedLinkLabelPanel.getLabelType();
    symbologyForUpdate.selectedLinkLabelBGColor = selectedLinkLabelBGColorPanel.getSelectedColor();

    symbologyForUpdate.pathStartNodeColor = pathStartNodeColorPanel.getSelectedColor();
    symbologyForUpdate.pathIntermediateNodeColor = pathIntermediateNodeColorPanel.getSelectedColor();
    symbologyForUpdate.pathEndNodeColor = pathEndNodeColorPanel.getSelectedColor();
    symbologyForUpdate.pathNodeRadius = pathNodeRadiusPanel.getRadius();

    symbologyForUpdate.pathLinkShowArrowhead = pathLinkShowArrowheadPanel.isSelected();
    symbologyForUpdate.pathLinkArrowheadColor = pathLinkArrowheadColorPanel.getSelectedColor();
    symbologyForUpdate.pathLinkColor = pathLinkColorPanel.getSelectedColor();
    symbologyForUpdate.pathLinkStroke = new BasicStroke(pathLinkStrokePanel.getStrokeWidth());

    symbologyForUpdate.backgroundColor = backgroundColorPanel.getSelectedColor();

    // Single hand-off point: rootFrame's canvasPanel must exist by the time OK is pressed.
    rootFrame.canvasPanel.setSymbology(symbologyForUpdate);
  }

}
