/*
 * Builds and runs the main window of a network data model editor. It has a menu bar, logo, mouse
 * tool panel and wizard area down the left, a canvas framed by eight arrow buttons above a row of
 * three zoom buttons on the right, and a three-part status bar at the bottom, all placed with
 * absolute bounds on null layouts. main parses the command line into static connection fields and
 * a size ratio, installs a Metal theme, then builds the frame, whose constructor derives every
 * pixel size from that ratio. Button handlers forward to CanvasPanel and then rerender it, while
 * the load-signal methods queue their label and panel updates on the event thread. The wizard area
 * shows one panel at a time, and a resize listener shifts or stretches each component by how much
 * the frame size changed since the previous resize.
 */
package oracle.spatial.network.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;

import oracle.spatial.network.Link;
import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkDataException;
import oracle.spatial.network.NetworkFactory;
import oracle.spatial.network.Node;
import oracle.spatial.network.Path;

/**
 * The constructor is private and in this code is reached only from main, which passes the parsed
 * ratio.
 */
public class NetworkEditor extends JFrame
{

	// DEFINITIONS FOR NETWORK EDITOR (MAIN-FRAMES)	
	private int MAIN_FRAME_WIDTH = (int)(1024.0*ratio);
	
	private int MAIN_FRAME_HEIGHT = (int)(768.0*ratio);

	private int MENU_BAR_HEIGHT = (int)(30.0*ratio);
		
	private int LOGO_WIDTH = 338;

	private int LOGO_HEIGHT = 90;

	private int STATUS_BAR_HEIGHT = 30;
	
	private int LOST_SPACE_AT_BOTTOM = (int)(30.0*ratio);

	/**
	 * Scales 640 by the share of width left after the logo column: at ratio 1.0 that is
	 * 640*686/686 = 640.
	 */
	private int VIEW_PANEL_HEIGHT = 640 *(MAIN_FRAME_WIDTH - LOGO_WIDTH)/686;

	private int ZOOM_BUTTON_WIDTH = (int)(210.0*ratio);
	
	private int ZOOM_BUTTON_HEIGHT = (int)(29.0*ratio);

	private int TOOL_BAR_WIDTH = LOGO_WIDTH;
	
	private int TOOL_BAR_HEIGHT = (int)(95.0*ratio);

	private int VIEW_PANEL_CORNER_BUTTON_SIZE = (int)(60.0*ratio);
	
	private int VIEW_PANEL_HORIZONTAL_BUTTON_WIDTH = (int)(536.0*ratio);

	private int VIEW_PANEL_HORIZONTAL_BUTTON_HEIGHT = VIEW_PANEL_CORNER_BUTTON_SIZE;

	private int VIEW_PANEL_VERTICAL_BUTTON_HEIGHT = (int)(490.0*ratio);

	private int VIEW_PANEL_VERTICAL_BUTTON_WIDTH = VIEW_PANEL_CORNER_BUTTON_SIZE;

	private int VIEW_PANEL_SPACING = (int)(15.0*ratio);

	private int ARROW_TRIANGLE_BASE = (int)(10.0*ratio);
	
	private int ARROW_TRIANGLE_HEIGHT = (int)(16.0*ratio);
	
	/* lastSize */
	Dimension previousSize = null;

	Color oracleBeige = OracleColors.BEIGE;
	Color oracleBlue = OracleColors.BLUE;
	Color oracleCream = OracleColors.CREAM;
	Color wizardPanelColor = oracleCream.darker();
	
	/* Menu Componets */
	JMenuBar menuBar;
	FileMenu fileMenu;
	EditMenu editMenu;
	ViewMenu viewMenu;
	AnalysisMenu analysisMenu;
	JMenu helpMenu;
	JMenuItem aboutMenuItem;
	JMenuItem connectionMenuItem;

	/* Logo */
    ImageIcon logo;
    JPanel logoPanel;
    JLabel logoLabel;
	
	/* Status Bar */
	JPanel statusBar;
	JLabel networkNameLabel;
	JLabel messageLabel;
	JLabel modifiedStatusLabel;

	/* LONG Dummy panel at the bottom */
	JPanel dummyPanel;

	/* View panel and its components */
	JPanel viewPanel;
	
	JButton panUpLeftButton;
	JButton panUpRightButton;
	JButton panDownLeftButton;
	JButton panDownRightButton;
	JButton panUpButton;
	JButton panDownButton;
	JButton panLeftButton;
	JButton panRightButton;

	CanvasPanel canvasPanel;

	/* Zoom Panel */
	JPanel zoomPanel;
	
	JButton zoomInButton;
	JButton zoomOutButton;
	JButton zoomFitButton;
	
	/* Mouse Panel */
	MousePanel mousePanel;

	/* Wizard Panel */
	JPanel wizardPanel;
	
	/**
	 * After each display or set call, only the field for the panel just shown is set and the other
	 * two are null; the clear methods null only their own field.
	 */
	InformationPanel currentInformationPanel = null;

	AnalysisPanel currentAnalysisPanel = null;

	EditingPanel currentEditingPanel = null;

	/**
	 * Kept apart from the three current-panel fields, so swapping the wizard panel does not clear
	 * it; only setMostRecentAnalysisResultPanel changes it.
	 */
	InformationPanel mostRecentAnalysisResultPanel = null;

	/* connection information */
	private static String host = null;
	private static String port = null;
	private static String sid = null;
	private static String driver = null;
	private static String user = null;
	private static String password = null;

	/**
	 * Allowed range for -ratio, inclusive at both ends. main keeps the previous ratio, 1.0 by
	 * default, for any value outside it.
	 */
	private static final double minRatio = 0.85;
	private static final double maxRatio = 1.2;
	/**
	 * Window scale factor. main may change it before the frame is built, and the constructor
	 * stores its argument back here.
	 */
	private static double ratio = 1.0;

	private NetworkEditor(String str, double r)
	{
		super(str);
		ratio = r;
		// define sizes again
		LOGO_WIDTH = 338;
		// Only the part to the right of the fixed 338-pixel logo column is scaled. At r = 1.2 the
		// width is (int)(686*1.2) + 338 = 823 + 338 = 1161 and the height is (int)(768*1.2) = 921;
		// at r = 0.85 they are 583 + 338 = 921 and 652.
		MAIN_FRAME_WIDTH = (int)((1024-LOGO_WIDTH)*r) + LOGO_WIDTH;
		MAIN_FRAME_HEIGHT = (int)(768.0*r);

		MENU_BAR_HEIGHT = (int)(30.0*r);
		
		LOGO_HEIGHT = 90;

		// The status bar and the bottom strip keep fixed pixel heights whatever r is.
		STATUS_BAR_HEIGHT = 25;
		LOST_SPACE_AT_BOTTOM = 30;

		// Unlike the field initializer, the view panel height here scales with r directly: 640 at
		// 1.0 and 768 at 1.2.
		VIEW_PANEL_HEIGHT = (int)(640.0*r);

		ZOOM_BUTTON_WIDTH = (int)(210.0*r);
		ZOOM_BUTTON_HEIGHT = (int)(29.0*r);
		
		TOOL_BAR_WIDTH = LOGO_WIDTH;
		TOOL_BAR_HEIGHT = (int)(95.0*r);

		VIEW_PANEL_CORNER_BUTTON_SIZE = (int)(60.0*r);
		VIEW_PANEL_HORIZONTAL_BUTTON_WIDTH = (int)(536.0*r);
		VIEW_PANEL_HORIZONTAL_BUTTON_HEIGHT = VIEW_PANEL_CORNER_BUTTON_SIZE;

		VIEW_PANEL_VERTICAL_BUTTON_HEIGHT = (int)(490.0*r);
		VIEW_PANEL_VERTICAL_BUTTON_WIDTH = VIEW_PANEL_CORNER_BUTTON_SIZE;

		VIEW_PANEL_SPACING = (int)(15.0*r);

		ARROW_TRIANGLE_BASE = (int)(10.0*r);
		ARROW_TRIANGLE_HEIGHT = (int)(16.0*r);
		
		// Closing only asks (processWindowClosingEvent); the frame stays unless the answer is Yes.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// Closing and resizing are routed to the process methods further down. The resize handler
		// depends on previousSize being null until its first event.
		this.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				processWindowClosingEvent(e);
			}
		});
		this.addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{
				processWindowResizedEvent(e);
			}
		});

		Container cp = getContentPane();
		// Insets are read once, before any child is added, and every bound below is offset by
		// them. The resize handler works from current bounds instead of reading them again.
		Insets cpInsets = cp.getInsets();

		// With a null layout, every child of the content pane, and of the status, view, zoom and
		// wizard panels, is placed by explicit setBounds calls and is moved afterwards by
		// processWindowResizedEvent.
		cp.setLayout(null);

		menuBar = new JMenuBar();
		fileMenu = new FileMenu(this);
		editMenu = new EditMenu(this);
		viewMenu = new ViewMenu(this);
		analysisMenu = new AnalysisMenu(this);
		helpMenu = new JMenu("Help");
		
		// The menu bar is added as an ordinary child at the top of the content pane rather than
		// through setJMenuBar, so it needs its own bounds and is stretched explicitly on resize.
		cp.add(menuBar);

		menuBar.setBounds(cpInsets.left,
				cpInsets.top,
				MAIN_FRAME_WIDTH - cpInsets.left - cpInsets.right,
				MENU_BAR_HEIGHT);

		menuBar.setBackground(oracleBlue);
		menuBar.setForeground(Color.white);
		
		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		menuBar.add(viewMenu);
		menuBar.add(analysisMenu);
		menuBar.add(helpMenu);

		helpMenu.setBackground(oracleBlue);
		helpMenu.setForeground(Color.white);
		
		connectionMenuItem = new JMenuItem("Command Line Options...");
		// Shows the same usage text that main prints for help or unrecognised flags.
		connectionMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JOptionPane.showMessageDialog(NetworkEditor.this,
						NetworkEditor.usage(),
						"Oracle Spatial Network Data Model Editor",
						JOptionPane.INFORMATION_MESSAGE);
			}
		});
		helpMenu.add(connectionMenuItem);
		
		aboutMenuItem = new JMenuItem("About Oracle Spatial Network Data Model Editor...");
		aboutMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JOptionPane.showMessageDialog(NetworkEditor.this,
						"Oracle Spatial Network Data Model Editor\n"
						+ "Version 10g \n" 
						+ "Developed by NDM Project, Oracle Spatial\n"
						+ "Copyright \251 2003-2004 Oracle.\n"
						+ "All rights reserved.",
						"Oracle Spatial Network Data Model Editor",
						JOptionPane.INFORMATION_MESSAGE);
			}
		});
		helpMenu.add(aboutMenuItem);

		/* Logo */
		logo = new ImageIcon(ClassLoader.getSystemResource("oracle/spatial/network/editor/images/ondm.gif"),
				"Oracle Network Data Model Logo");	
		logoPanel = new JPanel();
		logoPanel.setBackground(Color.white);

		cp.add(logoPanel);

		// The logo sits directly under the menu bar in the left column, at a fixed pixel size
		// whatever the ratio.
		logoPanel.setBounds(cpInsets.left,
				cpInsets.top + MENU_BAR_HEIGHT,
				LOGO_WIDTH,
				LOGO_HEIGHT);

		logoLabel = new JLabel(logo);
		logoLabel.setBackground(Color.white);
		logoPanel.add(logoLabel);

		/* Status Bar */
		statusBar = new JPanel();
		statusBar.setBackground(OracleColors.BLUE);
		statusBar.setForeground(Color.white);


		// The three labels are placed left to right. With zero insets at r = 1.0, the name label
		// spans x 0 to 338, the message label spans 338 to 758 (twice the zoom button width) and
		// the modified label spans 814 to 1024, flush with the right edge.
		statusBar.setLayout(null);

		// initialize with UNTITLED: This label will ultimately display the current network or partition
		networkNameLabel = new JLabel("UNTITLED",SwingConstants.CENTER);
		networkNameLabel.setBackground(OracleColors.BLUE);
		networkNameLabel.setForeground(Color.white);
		int nameLabelWidth =  LOGO_WIDTH;
		networkNameLabel.setBounds(0,
								   0, 
								   nameLabelWidth, 
								   STATUS_BAR_HEIGHT);
		statusBar.add(networkNameLabel);
	
		// initialize with "no network loaded" : This label displays the status messages
		messageLabel = new JLabel("No network loaded.",SwingConstants.CENTER);
		messageLabel.setBackground(OracleColors.BLUE);
		messageLabel.setForeground(Color.white);
		messageLabel.setBounds(nameLabelWidth,
				0,
				2*ZOOM_BUTTON_WIDTH,
				STATUS_BAR_HEIGHT);
		statusBar.add(messageLabel);

		// initialize with unmodified : This label will display whether or not the network has been modifed
		modifiedStatusLabel = new JLabel("Unmodified",SwingConstants.CENTER);
		modifiedStatusLabel.setBackground(OracleColors.BLUE);
		modifiedStatusLabel.setForeground(Color.white);
		modifiedStatusLabel.setBounds(MAIN_FRAME_WIDTH - cpInsets.right - ZOOM_BUTTON_WIDTH,
				0,
				ZOOM_BUTTON_WIDTH,
				STATUS_BAR_HEIGHT);
		statusBar.add(modifiedStatusLabel);
	

		cp.add(statusBar);


		// The status bar sits just above the bottom strip: at r = 1.0 with zero insets, y = 768 -
		// 25 - 30 = 713.
		int statusBarY = MAIN_FRAME_HEIGHT - cpInsets.bottom - STATUS_BAR_HEIGHT - LOST_SPACE_AT_BOTTOM;
		statusBar.setBounds(cpInsets.left,
				statusBarY,
				MAIN_FRAME_WIDTH - cpInsets.left - cpInsets.right,
				STATUS_BAR_HEIGHT);

		dummyPanel = new JPanel();
		dummyPanel.setBackground(oracleBlue);

		cp.add(dummyPanel);

		// The blue strip fills the LOST_SPACE_AT_BOTTOM pixels below the status bar, starting at y
		// = 738 for r = 1.0.
		dummyPanel.setBounds(cpInsets.left,
				MAIN_FRAME_HEIGHT - cpInsets.bottom - LOST_SPACE_AT_BOTTOM,
				MAIN_FRAME_WIDTH - cpInsets.left - cpInsets.right,
				LOST_SPACE_AT_BOTTOM);


		viewPanel = new JPanel();
		viewPanel.setBackground(oracleCream);


		int viewPanelX = cpInsets.left + LOGO_WIDTH;
		int viewPanelY = cpInsets.top + MENU_BAR_HEIGHT;
		// The view panel takes all the width to the right of the logo column: 1024 - 338 = 686 at
		// r = 1.0 with zero insets.
		int viewPanelWidth = MAIN_FRAME_WIDTH - cpInsets.right - viewPanelX;

		cp.add(viewPanel);

		viewPanel.setBounds(viewPanelX,viewPanelY,viewPanelWidth,VIEW_PANEL_HEIGHT);
		viewPanel.setLayout(null);


		// start Zoom Panel: between the view panel and the status bar
		int zoomPanelX = viewPanel.getX();
		int zoomPanelY = viewPanel.getY() + viewPanel.getHeight();
		int zoomPanelWidth = viewPanel.getWidth();
		// The zoom panel fills the gap between the bottom of the view panel and the top of the
		// status bar: at r = 1.0 it is 713 - (30 + 640) = 43 pixels high.
		int zoomPanelHeight =  statusBar.getY() - zoomPanelY;

		zoomPanel = new JPanel();
		zoomPanel.setLayout(null);
		zoomPanel.setBorder(BorderFactory.createEtchedBorder());
		zoomPanel.setBackground(oracleBeige);
		cp.add(zoomPanel);

		zoomPanel.setBounds(zoomPanelX,
				zoomPanelY,
				zoomPanelWidth,
				zoomPanelHeight);

		// Centres the buttons vertically and splits the leftover width into four equal gaps around
		// the three buttons. At r = 1.0, y = (43 - 29)/2 = 7 and the gap is (686 - 630)/4 = 14,
		// which puts the buttons at x = 14, 238 and 462.
		int zoomPanelInternalY = (zoomPanelHeight - ZOOM_BUTTON_HEIGHT)/2;
		int zoomPanelInternalXSeparator = (zoomPanelWidth - 3*ZOOM_BUTTON_WIDTH)/4;

		zoomInButton = new JButton("Zoom In");
		zoomInButton.setToolTipText("Zoom In");
		zoomInButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				zoomInButton_actionPerformed(e);
			}
		});
		
		zoomInButton.setBounds((1)*zoomPanelInternalXSeparator,
				zoomPanelInternalY,
				ZOOM_BUTTON_WIDTH,
				ZOOM_BUTTON_HEIGHT);
		zoomPanel.add(zoomInButton);

		zoomOutButton = new JButton("Zoom Out");
		zoomOutButton.setToolTipText("Zoom Out");
		zoomOutButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				zoomOutButton_actionPerformed(e);
			}
		});
		
		zoomOutButton.setBounds((2	)*zoomPanelInternalXSeparator+(1)*ZOOM_BUTTON_WIDTH,
				zoomPanelInternalY,
				ZOOM_BUTTON_WIDTH,
				ZOOM_BUTTON_HEIGHT);
		zoomPanel.add(zoomOutButton);

		zoomFitButton = new JButton("Fit to Window");
		zoomFitButton.setToolTipText("Fit the entire network to the window");
		zoomFitButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				zoomFitButton_actionPerformed(e);
			}
		});
		
		
		zoomFitButton.setBounds((3	)*zoomPanelInternalXSeparator+(2)*ZOOM_BUTTON_WIDTH,
				zoomPanelInternalY,
				ZOOM_BUTTON_WIDTH,
				ZOOM_BUTTON_HEIGHT);
		zoomPanel.add(zoomFitButton);

		// end Zoom Panel

		/* Mouse Panel */
		mousePanel = new MousePanel(this);
		cp.add(mousePanel);
		// The tool panel sits under the logo and is as wide as the logo column.
		mousePanel.setBounds(cpInsets.left,
				cpInsets.top + MENU_BAR_HEIGHT + LOGO_HEIGHT,
				TOOL_BAR_WIDTH,
				TOOL_BAR_HEIGHT);

		/* the pan buttons */
		
		panUpLeftButton = new JButton();
		// create wedge icon
		panUpLeftButton.setIcon(createPanButtonIcon(panUpLeftButton,3.0*Math.PI/4.0));
		
		// The wedge icon just set uses angle 3π/4. Graphics2D.rotate turns clockwise on screen,
		// and the triangle's apex points down at angle 0, so 0 points down, π/2 left, π up and
		// 3π/2 right, while the odd quarter steps give the four diagonals.
		panUpLeftButton.setBackground(oracleBlue);
		panUpLeftButton.setFocusPainted(false);
		panUpLeftButton.setBorderPainted(false);
		panUpLeftButton.setToolTipText("Pan Up and Left");
		panUpLeftButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				panUpLeftButton_actionPerformed(e);
			}
		});

		// This is the first button of a three-by-three ring. At r = 1.0 the corners are 60 square,
		// the top and bottom bars are 536 wide and the side bars are 490 high, all offset by the
		// 15-pixel spacing. The ring therefore spans x 15 to 671 and y 15 to 625 inside the 686 by
		// 640 view panel.
		panUpLeftButton.setBounds(VIEW_PANEL_SPACING,
				VIEW_PANEL_SPACING,
				VIEW_PANEL_CORNER_BUTTON_SIZE,
				VIEW_PANEL_CORNER_BUTTON_SIZE);
		viewPanel.add(panUpLeftButton);

		panUpButton = new JButton();
		// create wedge icon
		panUpButton.setIcon(createPanButtonIcon(panUpButton,Math.PI));
		
		panUpButton.setBackground(oracleBlue);
		panUpButton.setFocusPainted(false);
		panUpButton.setBorderPainted(false);
		panUpButton.setToolTipText("Pan Up");
		panUpButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				panUpButton_actionPerformed(e);
			}
		});
		
		panUpButton.setBounds(VIEW_PANEL_SPACING + VIEW_PANEL_CORNER_BUTTON_SIZE,
				VIEW_PANEL_SPACING,
				VIEW_PANEL_HORIZONTAL_BUTTON_WIDTH,
				VIEW_PANEL_HORIZONTAL_BUTTON_HEIGHT);
		viewPanel.add(panUpButton);

		panUpRightButton = new JButton();
		// create wedge icon
		panUpRightButton.setIcon(createPanButtonIcon(panUpRightButton,5.0*Math.PI/4.0));
		
		panUpRightButton.setBackground(oracleBlue);
		panUpRightButton.setFocusPainted(false);
		panUpRightButton.setBorderPainted(false);
		panUpRightButton.setToolTipText("Pan Up and Right");
		panUpRightButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				panUpRightButton_actionPerformed(e);
			}
		});

		panUpRightButton.setBounds(VIEW_PANEL_SPACING + VIEW_PANEL_CORNER_BUTTON_SIZE + VIEW_PANEL_HORIZONTAL_BUTTON_WIDTH,
				VIEW_PANEL_SPACING,
				VIEW_PANEL_CORNER_BUTTON_SIZE,
				VIEW_PANEL_CORNER_BUTTON_SIZE);
		viewPanel.add(panUpRightButton);

		panLeftButton = new JButton();
		// create wedge icon
		panLeftButton.setIcon(createPanButtonIcon(panLeftButton,Math.PI/2.0));
		
		panLeftButton.setBackground(oracleBlue);
		panLeftButton.setFocusPainted(false);
		panLeftButton.setBorderPainted(false);
		panLeftButton.setToolTipText("Pan Left");
		panLeftButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				panLeftButton_actionPerformed(e);
			}
		});

		panLeftButton.setBounds(VIEW_PANEL_SPACING,
				VIEW_PANEL_SPACING + VIEW_PANEL_CORNER_BUTTON_SIZE,
				VIEW_PANEL_VERTICAL_BUTTON_WIDTH,
				VIEW_PANEL_VERTICAL_BUTTON_HEIGHT);
		viewPanel.add(panLeftButton);

		panRightButton = new JButton();
		// create wedge icon
		panRightButton.setIcon(createPanButtonIcon(panRightButton,3.0*Math.PI/2.0));
		
		panRightButton.setBackground(oracleBlue);
		panRightButton.setFocusPainted(false);
		panRightButton.setBorderPainted(false);
		panRightButton.setToolTipText("Pan Right");
		panRightButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				panRightButton_actionPerformed(e);
			}
		});

		panRightButton.setBounds(VIEW_PANEL_SPACING + VIEW_PANEL_CORNER_BUTTON_SIZE + VIEW_PANEL_HORIZONTAL_BUTTON_WIDTH,
				VIEW_PANEL_SPACING + VIEW_PANEL_CORNER_BUTTON_SIZE,
				VIEW_PANEL_VERTICAL_BUTTON_WIDTH,
				VIEW_PANEL_VERTICAL_BUTTON_HEIGHT);
		viewPanel.add(panRightButton);

		panDownLeftButton = new JButton();
		// create wedge icon
		panDownLeftButton.setIcon(createPanButtonIcon(panDownLeftButton,Math.PI/4.0));
		
		panDownLeftButton.setBackground(oracleBlue);
		panDownLeftButton.setFocusPainted(false);
		panDownLeftButton.setBorderPainted(false);
		panDownLeftButton.setToolTipText("Pan Down and Left");
		panDownLeftButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				panDownLeftButton_actionPerformed(e);
			}
		});

		panDownLeftButton.setBounds(VIEW_PANEL_SPACING,
				VIEW_PANEL_SPACING + VIEW_PANEL_CORNER_BUTTON_SIZE + VIEW_PANEL_VERTICAL_BUTTON_HEIGHT,
				VIEW_PANEL_CORNER_BUTTON_SIZE,
				VIEW_PANEL_CORNER_BUTTON_SIZE);
		viewPanel.add(panDownLeftButton);

		panDownButton = new JButton();
		// create wedge icon
		panDownButton.setIcon(createPanButtonIcon(panDownButton, 0.0));
		
		panDownButton.setBackground(oracleBlue);
		panDownButton.setFocusPainted(false);
		panDownButton.setBorderPainted(false);
		panDownButton.setToolTipText("Pan Down");
		panDownButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				panDownButton_actionPerformed(e);
			}
		});

		panDownButton.setBounds(VIEW_PANEL_SPACING + VIEW_PANEL_CORNER_BUTTON_SIZE,
				VIEW_PANEL_SPACING + VIEW_PANEL_CORNER_BUTTON_SIZE + VIEW_PANEL_VERTICAL_BUTTON_HEIGHT,
				VIEW_PANEL_HORIZONTAL_BUTTON_WIDTH,
				VIEW_PANEL_HORIZONTAL_BUTTON_HEIGHT);
		viewPanel.add(panDownButton);

		panDownRightButton = new JButton();
		// create wedge icon
		panDownRightButton.setIcon(createPanButtonIcon(panDownRightButton, 7.0*Math.PI/4.0));
		
		panDownRightButton.setBackground(oracleBlue);
		panDownRightButton.setFocusPainted(false);
		panDownRightButton.setBorderPainted(false);
		panDownRightButton.setToolTipText("Pan Down and Right");
		panDownRightButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				panDownRightButton_actionPerformed(e);
			}
		});

		panDownRightButton.setBounds(VIEW_PANEL_SPACING + VIEW_PANEL_CORNER_BUTTON_SIZE + VIEW_PANEL_HORIZONTAL_BUTTON_WIDTH,
				VIEW_PANEL_SPACING + VIEW_PANEL_CORNER_BUTTON_SIZE + VIEW_PANEL_VERTICAL_BUTTON_HEIGHT,
				VIEW_PANEL_CORNER_BUTTON_SIZE,
				VIEW_PANEL_CORNER_BUTTON_SIZE);
		viewPanel.add(panDownRightButton);
		

		/* The Canvas */
		canvasPanel = new CanvasPanel(this);
		// The canvas sits one pixel inside the hole framed by the pan buttons: at r = 1.0 it
		// starts at (76, 76) and measures 535 by 489.
		canvasPanel.setBounds(VIEW_PANEL_SPACING + VIEW_PANEL_CORNER_BUTTON_SIZE + 1,
				VIEW_PANEL_SPACING + VIEW_PANEL_CORNER_BUTTON_SIZE + 1,
				VIEW_PANEL_HORIZONTAL_BUTTON_WIDTH - 1,
				VIEW_PANEL_VERTICAL_BUTTON_HEIGHT - 1);
		canvasPanel.setToolTipText("Viewing Window");

		viewPanel.add(canvasPanel);

		int wizardPanelX = cpInsets.left;
		// The wizard area runs from below the tool panel down to the status bar. At r = 1.0, y =
		// 30 + 90 + 95 = 215, the height is 713 - 215 = 498 and the width is 338.
		int wizardPanelY = cpInsets.top + MENU_BAR_HEIGHT + LOGO_HEIGHT + TOOL_BAR_HEIGHT;
		int wizardPanelWidth = viewPanelX - wizardPanelX;
		int wizardPanelHeight = statusBarY - wizardPanelY;

		wizardPanel = new JPanel();
		wizardPanel.setLayout(null);

		wizardPanel.setBounds(wizardPanelX, wizardPanelY, wizardPanelWidth, wizardPanelHeight);

		cp.add(wizardPanel);
		// Starts with a NetworkPanel for no network and the same -1 that
		// displayNetworkInformation(Network) passes. currentInformationPanel is not set for this
		// first panel.
		NetworkPanel np = new NetworkPanel(null,this, -1);
		wizardPanel.add(np);
		np.setBounds(0,0,wizardPanel.getWidth(),wizardPanel.getHeight());

		// The frame size matches the bounds computed above, and processWindowResizedEvent later
		// refuses any size below it.
		setSize(MAIN_FRAME_WIDTH,MAIN_FRAME_HEIGHT);
	}
	/**
	 * Fills an isosceles triangle centred on the current origin with its apex on +y; at r = 1.0
	 * the vertices are (-5, -8), (5, -8) and (0, 8). Callers translate and rotate g first, and the
	 * antialiasing hint stays set on g afterwards.
	 */
	void drawTriangle(Graphics2D g)
	{
		//	Make the triangle by drawing from three different points
		int x[] = new int[3];
		int y[] = new int[3];

		//	One point to the side
		x[0] = -(ARROW_TRIANGLE_BASE/2);
		y[0] = -(ARROW_TRIANGLE_HEIGHT/2);

		//	Another point to the side
		x[1] = ARROW_TRIANGLE_BASE/2;
		y[1] = -(ARROW_TRIANGLE_HEIGHT/2);

		//	Point in the middle and in front
		x[2] = 0;
		y[2] = ARROW_TRIANGLE_HEIGHT/2;

		//	Turn on Antialiasing so the arrow looks nice and smooth
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		//	Fill the polygon
		g.fillPolygon(x,y,3);
	}

	/**
	 * The icon reads the button's current size each time it is asked, so it keeps filling the
	 * button when the resize handler changes the button's bounds. paintIcon outlines the whole
	 * icon in cream, moves the origin to its centre and rotates by theta. The apex (0, h/2) then
	 * lands at (-h/2·sinθ, h/2·cosθ), so 3π/4 points up and left and 7π/4 points down and right.
	 */
	Icon createPanButtonIcon(JButton panButton, double theta)
	{
		final JButton jbutton = panButton;
		final double radians = theta;
		return new Icon()
		{
			public int getIconHeight()
			{
				return jbutton.getHeight();
			}
			public int getIconWidth()
			{
				return jbutton.getWidth();
			}
			public void paintIcon(Component c, Graphics g, int x, int y)
			{
				Graphics2D g2 = (Graphics2D)g;

				g2.setColor(oracleCream);
				//	Draw the border to the bounds
				g2.drawRect(x, y, getIconWidth(), getIconHeight());

				//	Move the graphics to where the center of our icon is
				g2.translate(x+getIconWidth()/2, y+getIconHeight()/2);

				//	Rotate the graphics by the angle given for this icon
				g2.rotate(radians);

				//	Paint our arrow
				drawTriangle(g2);
			}
		};
	}
	/**
	 * Each zoom and pan handler first changes the CanvasPanel view and then calls rerender, which
	 * is what makes the change visible.
	 */
	void zoomInButton_actionPerformed(ActionEvent e)
	{
		canvasPanel.zoom(0.5);
		canvasPanel.rerender();
	}
	void zoomOutButton_actionPerformed(ActionEvent e)
	{
		canvasPanel.zoom(2.0);
		canvasPanel.rerender();
	}
	void zoomFitButton_actionPerformed(ActionEvent e)
	{
		canvasPanel.zoomFit();
		canvasPanel.rerender();
	}
	void panUpLeftButton_actionPerformed(ActionEvent e)
	{
		canvasPanel.panUpLeft();
		canvasPanel.rerender();
	}
	void panUpButton_actionPerformed(ActionEvent e)
	{
		canvasPanel.panUp();
		canvasPanel.rerender();
	}
	void panUpRightButton_actionPerformed(ActionEvent e)
	{
		canvasPanel.panUpRight();
		canvasPanel.rerender();
	}
	void panLeftButton_actionPerformed(ActionEvent e)
	{
		canvasPanel.panLeft();
		canvasPanel.rerender();
	}
	void panRightButton_actionPerformed(ActionEvent e)
	{
		canvasPanel.panRight();
		canvasPanel.rerender();
	}
	void panDownLeftButton_actionPerformed(ActionEvent e)
	{
		canvasPanel.panDownLeft();
		canvasPanel.rerender();
	}
	void panDownButton_actionPerformed(ActionEvent e)
	{
		canvasPanel.panDown();
		canvasPanel.rerender();
	}
	void panDownRightButton_actionPerformed(ActionEvent e)
	{
		canvasPanel.panDownRight();
		canvasPanel.rerender();
	}
	/**
	 * The load-signal methods wrap their UI work in SwingUtilities.invokeLater, so they can be
	 * called from another thread and the labels and panels still change only on the event dispatch
	 * thread. A null name produces the generic message.
	 */
	void signalLoadNetworkIsBeginning(final String networkName)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (networkName != null)
				{
					displayNonImmediateStatusMessage("Loading network " +
							networkName.toUpperCase() +
							"...");
				}
				else
				{
					displayNonImmediateStatusMessage("Loading network ...");
				}
			}
		});
	}
	/**
	 * The name label gets the plain network name, while the status message appends ':' and the
	 * partition ID for a partition, for example "Network ROADS:3 loaded.". The wizard panel is
	 * replaced, which switches the canvas to browsing mode before setNetwork hands it the network.
	 */
	void signalLoadNetworkIsFinished(final Network n)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				String networkName = n.getName();
				displayNonImmediateNetworkName(n.getName());
				if (n.isPartition())
				{
					networkName += (":"+n.getPartitionID());
				}
				displayNonImmediateStatusMessage("Network " +
						networkName +
						" loaded.");
				updateModifiedStatusLabel(n.isModified());
				
				displayNetworkInformation(n);

				canvasPanel.setNetwork(n);
			}
		});
	}
	/**
	 * Passes null for all three SQL filters.
	 */
	void signalLoadNetworkIsFinished(final Network network, final long computationTime)
	{
		signalLoadNetworkIsFinished(network, computationTime, null, null, null);
	}
	/**
	 * Runs the same sequence as the one-argument form, but the NetworkPanel also receives the load
	 * time and the three SQL filters.
	 */
	void signalLoadNetworkIsFinished(final Network n, final long computationTime, final String sqlNodeFilter, final String sqlLinkFilter, final String sqlPathFilter)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				String networkName = n.getName();
				displayNonImmediateNetworkName(n.getName());
				if (n.isPartition())
				{
					networkName += (":"+n.getPartitionID());
				}
				displayNonImmediateStatusMessage("Network " +
						networkName +
						" loaded.");
				updateModifiedStatusLabel(n.isModified());
				
				// the network panel also shows the SQL filters used to create the partition
				displayNetworkInformation(n, computationTime, sqlNodeFilter, sqlLinkFilter, sqlPathFilter);
				canvasPanel.setNetwork(n);
				
				if(n.isPartition())
				{
					Iterator externalNodesIterator = n.getExternalNodes();
					while(externalNodesIterator.hasNext())
					{
						Node node = (Node) externalNodesIterator.next();
					}
					Iterator externalLinksIterator = n.getExternalLinks();
					while(externalLinksIterator.hasNext())
					{
						Link link = (Link) externalLinksIterator.next();
					}
				}
			}
		});
	}
	/**
	 * Leaves the canvas network unchanged and resets the name label to the network still shown, or
	 * to UNTITLED when the canvas has none.
	 */
	void signalLoadNetworkHasFailed(final String failedNetworkName)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				displayNonImmediateNetworkName(canvasPanel.getNetwork() == null? "UNTITLED":canvasPanel.getNetwork().getName());
				
				if (failedNetworkName != null)
				{
					displayNonImmediateStatusMessage("Network "
							+ failedNetworkName
							+ " could not be loaded.");
				}
				else
				{
					displayNonImmediateStatusMessage("Network could not be loaded.");
				}
			}
		});
	}
	/**
	 * repaint only queues a paint request, so the new text appears once the event thread is free.
	 */
	void displayNonImmediateStatusMessage(String statusMessage)
	{
		messageLabel.setText(statusMessage);
		messageLabel.repaint();
	}
	/**
	 * paintImmediately paints the label synchronously, so the message shows even while the caller
	 * keeps the event thread busy. It is meant to be called on the event thread.
	 */
	void displayImmediateStatusMessage(String statusMessage)
	{
		messageLabel.setText(statusMessage);
		messageLabel.paintImmediately(new Rectangle(messageLabel.getSize()));
	}
	void displayNonImmediateNetworkName(String networkName)
	{
		networkNameLabel.setText(networkName);
		networkNameLabel.repaint();
	}
	/**
	 * The label text follows the flag passed in; nothing here reads the network itself.
	 */
	void updateModifiedStatusLabel(boolean isModified)
	{
		if(isModified)
		{
			modifiedStatusLabel.setText("Modified");	
		}
		else
		{
			modifiedStatusLabel.setText("Unmodified");
		}
		modifiedStatusLabel.repaint();
	}
	/**
	 * Each display*Information method wraps its item in its own InformationPanel subclass and
	 * hands that to displayInformationPanel.
	 */
	void displayNodeInformation(Node node)
	{
		InformationPanel informationPanel = new NodePanel(node, this);
		displayInformationPanel(informationPanel);
	}
	void displayLinkInformation(Link link)
	{
		InformationPanel informationPanel = new LinkPanel(link, this);
		displayInformationPanel(informationPanel);
	}
	void displayPathInformation(Path path)
	{
		InformationPanel informationPanel = new PathPanel(path, this);
		displayInformationPanel(informationPanel);
	}
	void displayNetworkInformation(Network network)
	{
		InformationPanel informationPanel = new NetworkPanel(network, this, -1);
		displayInformationPanel(informationPanel);
	}
	void displayNetworkInformation(Network network, long computationTime)
	{
		InformationPanel informationPanel = new NetworkPanel(network, this, computationTime);
		displayInformationPanel(informationPanel);
	}
	void displayNetworkInformation(Network network, long computationTime, String sqlNodeFilter, String sqlLinkFilter, String sqlPathFilter)
	{
		InformationPanel informationPanel = new NetworkPanel(network, this, computationTime, sqlNodeFilter, sqlLinkFilter, sqlPathFilter);
		displayInformationPanel(informationPanel);
	}
	/**
	 * Replaces whatever the wizard area holds with the given panel, sized to fill it, and records
	 * it as the current information panel. It clears the analysis and editing slots and puts the
	 * canvas in browsing mode, but leaves canvas selections as they are.
	 */
	void displayInformationPanel(InformationPanel informationPanel)
	{
		wizardPanel.removeAll();
		wizardPanel.add(informationPanel);
		currentInformationPanel = informationPanel;
		currentAnalysisPanel = null;
		currentEditingPanel = null;
		canvasPanel.setMode(Mode.BROWSING_MODE);
		informationPanel.setBounds(0,0,wizardPanel.getWidth(),
				wizardPanel.getHeight());
		wizardPanel.repaint();
	}
	InformationPanel getCurrentInformationPanel()
	{
		return currentInformationPanel;
	}
	/**
	 * Performs the same swap as displayInformationPanel, but also clears the selected and
	 * analysis-input features and rerenders, so the analysis starts from an empty selection on the
	 * canvas.
	 */
	void setAndDisplayAnalysisPanel(AnalysisPanel analysisPanel)
	{
		wizardPanel.removeAll();
		wizardPanel.add(analysisPanel);
		currentAnalysisPanel = analysisPanel;
		currentInformationPanel = null;
		currentEditingPanel = null;
		canvasPanel.setMode(Mode.ANALYSIS_MODE);
		analysisPanel.setBounds(0,0,wizardPanel.getWidth(),
				wizardPanel.getHeight());
		wizardPanel.repaint();
		canvasPanel.clearSelectedFeatures();
		canvasPanel.clearAnalysisInputFeatures();
		canvasPanel.rerender(); // in order to deselect and deanalyze
	}
	/**
	 * Empties only the analysis slot and returns the canvas to browsing mode. The analysis panel
	 * stays in the wizard area until another display or set call replaces it.
	 */
	void clearAnalysisPanel()
	{
		currentAnalysisPanel = null;
		canvasPanel.setMode(Mode.BROWSING_MODE);
		canvasPanel.clearSelectedFeatures();
		canvasPanel.clearAnalysisInputFeatures();
		canvasPanel.rerender(); // in order to deselect and deanalyze
	}
	/**
	 * Mirrors setAndDisplayAnalysisPanel, with the editing slot and editing mode.
	 */
	void setAndDisplayEditingPanel(EditingPanel editingPanel)
	{
		wizardPanel.removeAll();
		wizardPanel.add(editingPanel);
		currentEditingPanel   = editingPanel;
		currentInformationPanel = null;
		currentAnalysisPanel = null;
		canvasPanel.setMode(Mode.EDITING_MODE);
		editingPanel.setBounds(0,0,wizardPanel.getWidth(),
				wizardPanel.getHeight());
		wizardPanel.repaint();
		canvasPanel.clearSelectedFeatures();
		canvasPanel.clearAnalysisInputFeatures();
		canvasPanel.rerender(); // in order to deselect and deanalyze
	}
	/**
	 * As with clearAnalysisPanel, the editing panel remains visible until another panel replaces
	 * it.
	 */
	void clearEditingPanel()
	{
		currentEditingPanel = null;
		canvasPanel.setMode(Mode.BROWSING_MODE);
		canvasPanel.clearSelectedFeatures();
		canvasPanel.clearAnalysisInputFeatures();
		canvasPanel.rerender(); // in order to deselect and deanalyze
	}
	/**
	 * Set and read only through this pair, independent of which panel the wizard area currently
	 * shows.
	 */
	InformationPanel getMostRecentAnalysisResultPanel()
	{
		return mostRecentAnalysisResultPanel;
	}
	void setMostRecentAnalysisResultPanel(InformationPanel mostRecentResult)
	{
		mostRecentAnalysisResultPanel = mostRecentResult;
	}
	/**
	 * Builds an in-memory demo network named DEMONETWORK without any database: 33 nodes and 28
	 * links whose IDs share one unbroken sequence from 1 to 61. Each link is added only after both
	 * of its end nodes, and every link gets the same 1.0 value and a null last argument. The nodes
	 * form six groups laid out left to right from x = -10 to x = 24, all with y between -3 and 3.
	 * Any NetworkDataException from the factory or the add calls propagates to the caller.
	 */
	private static Network initVishalNetwork() throws NetworkDataException
	{
		Network currentNetwork = NetworkFactory.createSDONetwork("DEMONETWORK",
				1,
				true,
				0,
				2);

		Node vNode1 = NetworkFactory.createSDONode(1,
				"V Node 1",
				-10.0,
				3.0);
		Node vNode2 = NetworkFactory.createSDONode(2,
				"V Node 2",
				-9.0,
				0.0);
		Link vLink1 = NetworkFactory.createSDOLink(3,
				"V Link 1",
				vNode1,
				vNode2,
				1.0,
				null);
		
		currentNetwork.addNode(vNode1);
		currentNetwork.addNode(vNode2);
		currentNetwork.addLink(vLink1);
		
		final Node vNode3 = NetworkFactory.createSDONode(4,
				"V Node 3",
				-8.0,
				-3.0);
		currentNetwork.addNode(vNode3);
		Link vLink2 = NetworkFactory.createSDOLink(5,
				"V Link 2",
				vNode2,
				vNode3,
				1.0,
				null);
		currentNetwork.addLink(vLink2);
		
		final Node vNode4 = NetworkFactory.createSDONode(6,
				"V Node 4",
				-7.0,
				0.0);
		currentNetwork.addNode(vNode4);
		Link vLink3 = NetworkFactory.createSDOLink(7,
				"V Link 3",
				vNode3,
				vNode4,
				1.0,
				null);
		currentNetwork.addLink(vLink3);
		
		final Node vNode5 = NetworkFactory.createSDONode(8,
				"V Node 5",
				-6.0,
				3.0);
		currentNetwork.addNode(vNode5);
		Link vLink4 = NetworkFactory.createSDOLink(9,
				"V Link 4",
				vNode4,
				vNode5,
				1.0,
				null);
		currentNetwork.addLink(vLink4);
		
		final Node iNode1 = NetworkFactory.createSDONode(10,
				"I Node 1",
				-4.0,
				3.0);
		currentNetwork.addNode(iNode1);
		final Node iNode2 = NetworkFactory.createSDONode(11,
				"I Node 2",
				-2.0,
				3.0);
		currentNetwork.addNode(iNode2);
		Link iLink1 = NetworkFactory.createSDOLink(12,
				"I Link 1",
				iNode1,
				iNode2,
				1.0,
				null);
		currentNetwork.addLink(iLink1);
		
		final Node iNode3 = NetworkFactory.createSDONode(13,
				"I Node 3",
				0.0,
				3.0);
		currentNetwork.addNode(iNode3);
		Link iLink2 = NetworkFactory.createSDOLink(14,
				"I Link 2",
				iNode2,
				iNode3,
				1.0,
				null);
		currentNetwork.addLink(iLink2);
		
		final Node iNode4 = NetworkFactory.createSDONode(15,
				"I Node 4",
				-2.0,
				-3.0);
		currentNetwork.addNode(iNode4);
		Link iLink3 = NetworkFactory.createSDOLink(16,
				"I Link 3",
				iNode2,
				iNode4,
				1.0,
				null);
		currentNetwork.addLink(iLink3);
		
		final Node iNode5 = NetworkFactory.createSDONode(17,
				"I Node 5",
				0.0,
				-3.0);
		currentNetwork.addNode(iNode5);
		Link iLink4 = NetworkFactory.createSDOLink(18,
				"I Link 4",
				iNode5,
				iNode4,
				1.0,
				null);
		currentNetwork.addLink(iLink4);
		
		final Node iNode6 = NetworkFactory.createSDONode(19,
				"I Node 6",
				-4.0,
				-3.0);
		currentNetwork.addNode(iNode6);
		Link iLink5 = NetworkFactory.createSDOLink(20,
				"I Link 5",
				iNode4,
				iNode6,
				1.0,
				null);
		currentNetwork.addLink(iLink5);
		
		final Node sNode1 = NetworkFactory.createSDONode(21,
				"S Node 1",
				6.0,
				3.0);
		currentNetwork.addNode(sNode1);
		final Node sNode2 = NetworkFactory.createSDONode(22,
				"S Node 2",
				4.0,
				3.0);
		currentNetwork.addNode(sNode2);
		Link sLink1 = NetworkFactory.createSDOLink(23,
				"S Link 1",
				sNode1,
				sNode2,
				1.0,
				null);
		currentNetwork.addLink(sLink1);
		
		final Node sNode3 = NetworkFactory.createSDONode(24,
				"S Node 3",
				2.0,
				1.5);
		currentNetwork.addNode(sNode3);
		Link sLink2 = NetworkFactory.createSDOLink(25,
				"S Link 2",
				sNode2,
				sNode3,
				1.0,
				null);
		currentNetwork.addLink(sLink2);
		
		final Node sNode4 = NetworkFactory.createSDONode(26,
				"S Node 4",
				2.0,
				0.5);
		currentNetwork.addNode(sNode4);
		Link sLink3 = NetworkFactory.createSDOLink(27,
				"S Link 3",
				sNode3,
				sNode4,
				1.0,
				null);
		currentNetwork.addLink(sLink3);
		
		final Node sNode5 = NetworkFactory.createSDONode(28,
				"S Node 5",
				6.0,
				-0.5);
		currentNetwork.addNode(sNode5);
		Link sLink4 = NetworkFactory.createSDOLink(29,
				"S Link 4",
				sNode4,
				sNode5,
				1.0,
				null);
		currentNetwork.addLink(sLink4);
		
		final Node sNode6 = NetworkFactory.createSDONode(30,
				"S Node 6",
				6.0,
				-1.5);
		currentNetwork.addNode(sNode6);
		Link sLink5 = NetworkFactory.createSDOLink(31,
				"S Link 5",
				sNode5,
				sNode6,
				1.0,
				null);
		currentNetwork.addLink(sLink5);
		
		final Node sNode7 = NetworkFactory.createSDONode(32,
				"S Node 7",
				4.0,
				-3.0);
		currentNetwork.addNode(sNode7);
		Link sLink6 = NetworkFactory.createSDOLink(33,
				"S Link 6",
				sNode6,
				sNode7,
				1.0,
				null);
		currentNetwork.addLink(sLink6);
		
		final Node sNode8 = NetworkFactory.createSDONode(34,
				"S Node 8",
				2.0,
				-3.0);
		currentNetwork.addNode(sNode8);
		Link sLink7 = NetworkFactory.createSDOLink(35,
				"S Link 7",
				sNode7,
				sNode8,
				1.0,
				null);
		currentNetwork.addLink(sLink7);
		
		final Node hNode1 = NetworkFactory.createSDONode(36,
				"H Node 1",
				8.0,
				3.0);
		currentNetwork.addNode(hNode1);
		final Node hNode2 = NetworkFactory.createSDONode(37,
				"H Node 2",
				8.0,
				0.0);
		currentNetwork.addNode(hNode2);
		Link hLink1 = NetworkFactory.createSDOLink(38,
				"H Link 1",
				hNode1,
				hNode2,
				1.0,
				null);
		currentNetwork.addLink(hLink1);
		
		final Node hNode3 = NetworkFactory.createSDONode(39,
				"H Node 3",
				8.0,
				-3.0);
		currentNetwork.addNode(hNode3);
		Link hLink2 = NetworkFactory.createSDOLink(40,
				"H Link 2",
				hNode2,
				hNode3,
				1.0,
				null);
		currentNetwork.addLink(hLink2);
		
		final Node hNode4 = NetworkFactory.createSDONode(41,
				"H Node 4",
				12.0,
				0.0);
		currentNetwork.addNode(hNode4);
		Link hLink3 = NetworkFactory.createSDOLink(42,
				"H Link 3",
				hNode2,
				hNode4,
				1.0,
				null);
		currentNetwork.addLink(hLink3);
		
		final Node hNode5 = NetworkFactory.createSDONode(43,
				"H Node 5",
				12.0,
				3.0);
		currentNetwork.addNode(hNode5);
		Link hLink4 = NetworkFactory.createSDOLink(44,
				"H Link 4",
				hNode4,
				hNode5,
				1.0,
				null);
		currentNetwork.addLink(hLink4);
		
		final Node hNode6 = NetworkFactory.createSDONode(45,
				"H Node 6",
				12.0,
				-3.0);
		currentNetwork.addNode(hNode6);
		Link hLink5 = NetworkFactory.createSDOLink(46,
				"H Link 5",
				hNode6,
				hNode4,
				1.0,
				null);
		currentNetwork.addLink(hLink5);
		
		final Node aNode1 = NetworkFactory.createSDONode(47,
				"A Node 1",
				14.0,
				-3.0);
		currentNetwork.addNode(aNode1);
		final Node aNode2 = NetworkFactory.createSDONode(48,
				"A Node 2",
				15.0,
				0.0);
		currentNetwork.addNode(aNode2);
		Link aLink1 = NetworkFactory.createSDOLink(49,
				"A Link 1",
				aNode1,
				aNode2,
				1.0,
				null);
		currentNetwork.addLink(aLink1);
		
		final Node aNode3 = NetworkFactory.createSDONode(50,
				"A Node 3",
				16.0,
				3.0);
		currentNetwork.addNode(aNode3);
		Link aLink2 = NetworkFactory.createSDOLink(51,
				"A Link 2",
				aNode2,
				aNode3,
				1.0,
				null);
		currentNetwork.addLink(aLink2);
		
		final Node aNode4 = NetworkFactory.createSDONode(52,
				"A Node 4",
				17.0,
				0.0);
		currentNetwork.addNode(aNode4);
		Link aLink3 = NetworkFactory.createSDOLink(53,
				"A Link 3",
				aNode2,
				aNode4,
				1.0,
				null);
		currentNetwork.addLink(aLink3);
		
		Link aLink4 = NetworkFactory.createSDOLink(54,
				"A Link 4",
				aNode3,
				aNode4,
				1.0,
				null);
		currentNetwork.addLink(aLink4);
		
		final Node aNode5 = NetworkFactory.createSDONode(55,
				"A Node 5",
				18.0,
				-3.0);
		currentNetwork.addNode(aNode5);
		Link aLink5 = NetworkFactory.createSDOLink(56,
				"A Link 5",
				aNode4,
				aNode5,
				1.0,
				null);
		currentNetwork.addLink(aLink5);
		
		final Node lNode1 = NetworkFactory.createSDONode(57,
				"L Node 1",
				20.0,
				3.0);
		currentNetwork.addNode(lNode1);
		final Node lNode2 = NetworkFactory.createSDONode(58,
				"L Node 2",
				20.0,
				-3.0);
		currentNetwork.addNode(lNode2);
		Link lLink1 = NetworkFactory.createSDOLink(59,
				"L Link 1",
				lNode1,
				lNode2,
				1.0,
				null);
		currentNetwork.addLink(lLink1);
		
		final Node lNode3 = NetworkFactory.createSDONode(60,
				"L Node 3",
				24.0,
				-3.0);
		currentNetwork.addNode(lNode3);
		Link lLink2 = NetworkFactory.createSDOLink(61,
				"L Link 2",
				lNode2,
				lNode3,
				1.0,
				null);
		currentNetwork.addLink(lLink2);
		
		return currentNetwork;
	}

	/**
	 * Clamps the frame to at least its initial size and moves components by the change since the
	 * previous event. Parts anchored to the right edge move by xdiff, parts anchored to the bottom
	 * move by ydiff, and parts that span the window grow. The logo and tool panels keep their
	 * bounds, and the wizard area grows only in height.
	 */
	final void processWindowResizedEvent(ComponentEvent e)
	{
		/* Check limits */
		int nwidth =  Math.max(getWidth(), MAIN_FRAME_WIDTH);
		int nheight = Math.max(getHeight(), MAIN_FRAME_HEIGHT);
		Dimension newSize = new Dimension(nwidth, nheight);

		// The first event only records the raw size as the baseline and moves nothing.
		if(previousSize == null)
		{
			previousSize = getSize();
		}
		else
		{
			// The deltas can be negative when the window shrinks back toward its minimum, which
			// moves and shrinks components back again.
			int xdiff = newSize.width - previousSize.width;
			int ydiff = newSize.height - previousSize.height;
			// Putting the clamped size back on the frame keeps it from staying below
			// MAIN_FRAME_WIDTH by MAIN_FRAME_HEIGHT.
			setSize(newSize);

			/* Change sizes of the components explicitly */
			menuBar.setBounds(menuBar.getX(),
					menuBar.getY(),
					menuBar.getWidth() + xdiff,
					menuBar.getHeight());

			zoomPanel.setBounds(zoomPanel.getX(),
					zoomPanel.getY() + ydiff,
					zoomPanel.getWidth() + xdiff,
					zoomPanel.getHeight());

			// Each of the four gaps around the zoom buttons grows by xdiff/4, so the k-th button
			// moves by k quarters: for xdiff = 100 the buttons shift by 25, 50 and 75. Integer
			// division can lose a pixel on each event.
			zoomFitButton.setBounds(zoomFitButton.getX() + (xdiff)*3/4,
					zoomFitButton.getY(),
					zoomFitButton.getWidth(),
					zoomFitButton.getHeight());

			zoomOutButton.setBounds(zoomOutButton.getX() + (xdiff)*2/4,
					zoomOutButton.getY(),
					zoomOutButton.getWidth(),
					zoomInButton.getHeight());

			zoomInButton.setBounds(zoomInButton.getX() + (xdiff)*1/4,
					zoomInButton.getY(),
					zoomInButton.getWidth(),
					zoomInButton.getHeight());

			statusBar.setBounds(statusBar.getX(),
					statusBar.getY() + ydiff,
					statusBar.getWidth() + xdiff,
					statusBar.getHeight());

			dummyPanel.setBounds(dummyPanel.getX(),
					dummyPanel.getY() + ydiff,
					dummyPanel.getWidth() + xdiff,
					dummyPanel.getHeight());

			// The view panel stretches both ways, and because its layout is null, the pan ring and
			// the canvas inside it are adjusted one by one below.
			viewPanel.setBounds(viewPanel.getX(), viewPanel.getY(),
					viewPanel.getWidth() + xdiff, viewPanel.getHeight() + ydiff);

			panUpButton.setBounds(panUpButton.getX(),
					panUpButton.getY(),
					panUpButton.getWidth() + xdiff,
					panUpButton.getHeight());

			panUpRightButton.setBounds(panUpRightButton.getX() + xdiff,
					panUpRightButton.getY(),
					panUpRightButton.getWidth(),
					panUpRightButton.getHeight());

			panLeftButton.setBounds(panLeftButton.getX(),
					panLeftButton.getY(),
					panLeftButton.getWidth(),
					panLeftButton.getHeight() + ydiff);

			panRightButton.setBounds(panRightButton.getX() + xdiff,
					panRightButton.getY(),
					panRightButton.getWidth(),
					panRightButton.getHeight() + ydiff);

			panDownLeftButton.setBounds(panDownLeftButton.getX(),
					panDownLeftButton.getY() + ydiff,
					panDownLeftButton.getHeight(),
					panDownLeftButton.getWidth());

			panDownButton.setBounds(panDownButton.getX(),
					panDownButton.getY() + ydiff,
					panDownButton.getWidth() + xdiff,
					panDownButton.getHeight());

			panDownRightButton.setBounds(panDownRightButton.getX() + xdiff,
					panDownRightButton.getY() + ydiff,
					panDownRightButton.getHeight(),
					panDownRightButton.getWidth());

			// The canvas grows by the full deltas, just as the top and bottom bars grow by xdiff
			// and the side bars by ydiff, so it stays framed by the pan buttons.
			canvasPanel.setBounds(canvasPanel.getX(),
					canvasPanel.getY(),
					canvasPanel.getWidth() + xdiff,
					canvasPanel.getHeight() + ydiff);
			// The message label absorbs all the extra status bar width, while the modified label
			// moves right by the same amount.
			messageLabel.setBounds(messageLabel.getX(),
					messageLabel.getY(),
					messageLabel.getWidth() + xdiff,
					messageLabel.getHeight());

			modifiedStatusLabel.setBounds(modifiedStatusLabel.getX() + xdiff,
					modifiedStatusLabel.getY(),
					modifiedStatusLabel.getWidth(),
					modifiedStatusLabel.getHeight());

			// Every wizard child is refitted to the whole area, matching how the display and set
			// methods size their panels.
			wizardPanel.setBounds(wizardPanel.getX(),
					wizardPanel.getY(),
					wizardPanel.getWidth(),
					wizardPanel.getHeight() + ydiff);
			Component[] components = wizardPanel.getComponents();
			for (int i = 0; i < components.length; i++)
			{
				components[i].setBounds(0,0,wizardPanel.getWidth(),wizardPanel.getHeight());
			}

			// The clamped size becomes the baseline for the next event's deltas.
			previousSize = newSize;
		}
	} // end function processWindowResizedEvent
	/**
	 * Yes ends the JVM with status 0, while No or dismissing the dialog leaves the frame open.
	 * Each choice is logged to standard error.
	 */
	void processWindowClosingEvent(WindowEvent e)
	{
		int choice = JOptionPane.showConfirmDialog(this,
				"Are you sure you want to exit the \n" +
				"Oracle Network Data Model Editor?",
				"Exit Confirmation",
				JOptionPane.YES_NO_OPTION);
		if (choice == JOptionPane.YES_OPTION)
		{
			System.err.println("JOptionPane.YES_OPTION");
			System.exit(0);
		}
		else if (choice == JOptionPane.NO_OPTION)
		{
			System.err.println("JOptionPane.NO_OPTION");
		}
		else if (choice == JOptionPane.CLOSED_OPTION)
		{
			System.err.println("JOptionPane.CLOSED_OPTION");
		}
	}

	/**
	 * Flags are matched case-insensitively, and each flag except -h takes the next argument as its
	 * value. A trailing flag with no value, or a -ratio that is not a number, throws inside the
	 * try. The catch then prints the usage and ignores the remaining arguments, but the editor
	 * still starts with whatever was parsed so far.
	 */
	public static void main(String[] args)
	{
		// process command line arguments
		try
		{
		if (args.length > 0)
		{
			for(int i = 0; i < args.length; i++)
			{
				if(args[i].equalsIgnoreCase("-host"))
				{
					i++;
					host = args[i];
				}
				else if(args[i].equalsIgnoreCase("-port"))
				{
					i++;
					port = args[i];
				}
				else if(args[i].equalsIgnoreCase("-sid"))
				{
					i++;
					sid = args[i];
				}
				else if(args[i].equalsIgnoreCase("-driver"))
				{
					i++;
					driver = args[i];
				}
				else if(args[i].equalsIgnoreCase("-user"))
				{
					i++;
					user = args[i];
				}
				else if(args[i].equalsIgnoreCase("-password"))
				{
					i++;
					password = args[i];
				}
				else if(args[i].equalsIgnoreCase("-ratio"))
				{
					i++;
					double r = Double.parseDouble(args[i]);
					// The range check is inclusive: 0.85 and 1.2 are accepted, while 1.25 keeps
					// the previous value.
					if(r >= minRatio && r <= maxRatio)
					{
						ratio = r;
					}
					else
					{
						System.out.println("Window size ratio:" + r + " needs to be between ("
								+ minRatio + " and " + maxRatio
								+" )"
								+ " of (1024,768)]. 1.0 used...");
					}
				}
				else if(args[i].equalsIgnoreCase("-h"))
				{
					// -h and any unrecognised argument only print the usage; parsing continues and
					// the editor still opens.
					System.out.println(usage());
				}
				else
				{
					System.out.println(usage());
				}
			}

		}
		}
		catch(Exception e)
		{
			System.out.println(usage());
		}


		// The theme is installed before the editor is constructed, so every component is created
		// while it is current.
		MetalTheme theme = new VishalRaoMetalTheme();
		MetalLookAndFeel.setCurrentTheme(theme);

		// The constructor receives the parsed ratio and writes it back into the static field.
		NetworkEditor editor = new NetworkEditor("Oracle Spatial Network Data Model Editor",ratio);

		editor.setResizable(true); // set the main frame resizable


		editor.setVisible(true);
	}
	private static String usage()
	{
		// The range in the usage text is built from minRatio and maxRatio, so it always matches
		// the check in main.
		return "Usage: java NetworkEditrot \n"
		+ "-host hostName \n"
		+ "-port portNumber\n"
		+ "-sid SID \n"
		+ "-driver jdbcDriver[thin:oci]\n"
		+ "-user userName\n"
		+ "-password password\n"
		+ "-ratio windowSizeRatio between [" + minRatio + " and " + maxRatio +"] of (1024,768)\n";
	}

	// Accessor methods for connection related information
	public String getHost()
	{
		// These getters read static fields, so every instance returns the same values, and any
		// flag that was not given returns null.
		return host;
	}
	public String getPort()
	{
		return port;
	}	
	public String getSID()
	{
		return sid;
	}	
	public String getDriver()
	{
		return driver;
	}	
	public String getUser()
	{
		return user;
	}
	public String getPassword()
	{
		return password;
	}

	// Setter methods for connection related information
	public void setConnectionInfo(String host, String port, String sid, String driver, String user, String password)
	{
		// The parameters shadow the static fields, hence the class-qualified names. All six values
		// are replaced together, nulls included.
		NetworkEditor.host = host;
		NetworkEditor.port = port;
		NetworkEditor.sid = sid;
		NetworkEditor.driver = driver;
		NetworkEditor.user = user;
		NetworkEditor.password = password;

	}

}
