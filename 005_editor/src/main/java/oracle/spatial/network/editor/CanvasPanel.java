package oracle.spatial.network.editor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.Link;
import oracle.spatial.network.MBR;
import oracle.spatial.network.MDPoint;
import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkDataException;
import oracle.spatial.network.NetworkFactory;
import oracle.spatial.network.Node;
import oracle.spatial.network.Path;

@SuppressWarnings({ "unused", "deprecation" })
final class CanvasPanel
	extends JPanel
	implements
		MouseListener,
		MouseMotionListener
{
  // how much fraction of the width/height of the current viewport to pan.
  private static final double PAN_FRACTION = 0.2;

  NetworkEditor  rootFrame;

  // the geographical region being visualized.
  Viewport       viewport                     = null;

  // the image being rendered into a buffered image and displayed on the canvas.
  BufferedImage  bi        ;            
  // Graphics of bi, reused across renders and replaced together with bi.
  private Graphics2D   bufferGraphics       ;

  // Starts true so that the first render creates the buffer.
  boolean        needToRecreateBuffer         = true;
  // Null until the first componentResized; rerender, zoomFit and every new Viewport read it.
  Dimension      currentSize                  = null;

  // app mode
  Mode           mode                      = Mode.BROWSING_MODE;

  // network contents
  Network        network                 = null;
  // Built lazily for the current network, and null again after setNetwork.
  DisplayableFeatureSet displayableFeatures          = null;

  // pick rectangle of a mouse pick operation on the canvas. 
  private static final int    DEVICE_PICK_RECT_WIDTH  = 8;  
  private static final int    DEVICE_PICK_RECT_HEIGHT = 8;

  // used during creation of a drag rectangle.
  private int          mousePressedX;
  private int          mousePressedY;
  private int          mouseReleasedX;
  private int          mouseReleasedY;
  // True between a right-button press and its release; paintComponent draws the zoom rectangle
  // while it is set.
  private boolean      mouseCurrentlyBeingDragged = false;
  private int          mouseDraggedX;
  private int          mouseDraggedY;

  private int          mouseMovedX;
  private int          mouseMovedY;

  // the visualization properties and state of network features.
  Symbology      symbology = new Symbology();
  // The raw sets hold Node, Link and Path instances of the loaded network and are cast on use.
  Set            selectedNodes       = new HashSet ();
  Set            selectedLinks       = new HashSet ();
  Set            selectedPaths       = new HashSet (); 
  Set            analysisStartNodes  = new HashSet ();
  Set            analysisEndNodes    = new HashSet ();
  // features whose parent is in one of these sets are not rendered, so that
  // the children disappear when their parent is collapsed. these Sets record
  // which node, link and path parents are collapsed.
  Set            hiddenNodeParents   = new HashSet ();
  Set            hiddenLinkParents   = new HashSet ();
  Set            hiddenPathParents   = new HashSet ();
  
  // World-coordinate Point2D.Double vertices of the edited link's shape, drawn between the
  // analysis start node and end node.
  List           shapePoints = new ArrayList();
  // World point of the last click on empty space in editing mode, drawn in selected-node style.
  MDPoint        newPoint = null;
  
  // font rendering specs
  private FontRenderContext  fontRenderContext = new FontRenderContext(null,true,true);

  //===========================================================
  public CanvasPanel(NetworkEditor rootFrame)
  {
    this.rootFrame = rootFrame;
    setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
    setBackground(symbology.backgroundColor);
    setOpaque(true);

    addMouseListener(this);
    addMouseMotionListener(this);

    // define what to do when canvas is resized.
    addComponentListener(new ComponentAdapter()
    {
      public void componentResized(ComponentEvent e)
      {
        // remember the new size, and recreate the buffer on the next render.
        CanvasPanel.this.currentSize = CanvasPanel.this.getSize();
        // currentSize is recorded even when empty, but for a zero or negative size no buffer is
        // rebuilt and no render is queued.
        if (currentSize.width  <= 0 || currentSize.height <= 0)
          return;

        CanvasPanel.this.needToRecreateBuffer = true;
        CanvasPanel.this.rerender();
      }  
    });
  }
  //=====================================================
  public boolean isOpaque()
  {
    // always report opaque, so the panel paints its full background.
    return true;
  }
  //=====================================================
  void setSymbology(Symbology symbology)
  {
    this.symbology = symbology;
    rerender();
  }
  //=====================================================
  Symbology getSymbology()
  {
    return symbology;
  }
  //===================================================
  void setNetwork(Network network)
  {
    this.network = network;

    // Both the feature index and the viewport are reset so that nothing from the previous network
    // is reused. zoomFit then builds a viewport for the new one.
    this.displayableFeatures = null;

    this.viewport       = null;

    // when the network is changed, we need to clear the prev analysis result.
    rootFrame.setMostRecentAnalysisResultPanel(null);

    // rerender on next cycle. need to clear the selection state of the contents
    // also
    clearSelectedFeatures();

    // zoomFit reads currentSize, so the panel must have been sized before a network is set.
    zoomFit();

    rerender();
  }
  //=====================================================
  Network getNetwork()
  {
    return network;
  }
  //=====================================================
  void setMode(Mode mode)
  {
    this.mode = mode;
  }
  //=====================================================
  Mode getMode()
  {
    return mode;
  }
  //----------------------------------------------------
  public void paintComponent(Graphics g)
  {
    super.paintComponent(g);

    if (bi != null)
      g.drawImage(bi, 0, 0, this);

    // if the mouse is being dragged, it means the user is trying to create
    // a zoom rectangle; so draw the zoom rectangle.
    if (mouseCurrentlyBeingDragged)
    {
      // drawRect needs a non-negative width and height, so the corners are reordered. Example: a
      // drag from (50, 50) to (20, 30) draws at (20, 30), 30 wide and 20 high.
      int x1, x2, y1, y2;
      if (mousePressedX < mouseDraggedX)
      { x1 = mousePressedX; x2 = mouseDraggedX; }
      else 
      { x1 = mouseDraggedX; x2 = mousePressedX; }
      if (mousePressedY < mouseDraggedY)
      { y1 = mousePressedY; y2 = mouseDraggedY; }
      else 
      { y1 = mouseDraggedY; y2 = mousePressedY; }

      g.setColor(Color.cyan);
      g.drawRect(x1, y1, x2-x1, y2-y1);
    }
    
    // Display analysis with editing mode
    if(mode.equals(Mode.EDITING_MODE))
    {
      // The dashed preview needs all three: at least one shape point, one start node and one end
      // node. processModifySelectedLinkRequest puts the edited link's end nodes into the analysis
      // sets.
      if(shapePoints.isEmpty()==false && analysisStartNodes.isEmpty()==false && analysisEndNodes.isEmpty()==false)
      {
	// This overlay and the new point are drawn on the screen Graphics, not into the buffer. They
	// therefore show on every repaint without a rerender, and vanish once their state is cleared.
	Graphics2D g2d = ((Graphics2D)g);
	BasicStroke aBasicStroke = (BasicStroke)symbology.selectedLinkStroke;
    	// Copies width, cap, join and miter limit from the selected-link stroke and adds a dash
    	// pattern of 10 pixels drawn, 5 skipped, starting at phase 0. The cast requires
    	// selectedLinkStroke to be a BasicStroke.
    	BasicStroke basicStroke = new BasicStroke(
    			aBasicStroke.getLineWidth(), 
    			aBasicStroke.getEndCap(), 
    			aBasicStroke.getLineJoin(),
    			aBasicStroke.getMiterLimit(), 
    			new float[] { 10, 5 }, 
    			0);
    	drawDottedLineString(g2d,symbology.selectedLinkColor, basicStroke);
      }
   }
    // Draw a point when AddPanel is opened
    if(mode.equals(Mode.EDITING_MODE) && newPoint != null)
    {
       drawPoint((Graphics2D)g, newPoint, symbology.selectedNodeColor, symbology.selectedNodeRadius, symbology.selectedNodeShape);
    }
  }
  
  private void drawDottedLineString(Graphics2D g, Color c, Stroke s) 
  {
    // The caller has checked that the set is not empty. With more than one node in a set, which
    // one comes first depends on HashSet iteration order.
    Node startNode = (Node)analysisStartNodes.iterator().next();
    if (!NodeUtilities.nodeIsDisplayable(startNode)) return;
  
    Node endNode = (Node)analysisEndNodes.iterator().next();
    if (!NodeUtilities.nodeIsDisplayable(endNode)) return;
  
    
    // The polyline has shapePoints.size() + 2 vertices: the start node first, every shape point in
    // list order, and the end node last. With 3 shape points n is 5, and indices 1 to 3 hold them.
    List allPoints = shapePoints;
    int n = allPoints.size() + 2;
    int xPixels[] = new int[n], yPixels[] = new int[n];
    xPixels[0] = viewport.worldXToDeviceX(startNode.getMDPoint().getOrd(0));
    yPixels[0] = viewport.worldYToDeviceY(startNode.getMDPoint().getOrd(1));
    xPixels[n-1] = viewport.worldXToDeviceX(endNode.getMDPoint().getOrd(0));
    yPixels[n-1] = viewport.worldYToDeviceY(endNode.getMDPoint().getOrd(1));
  
    Iterator iter = allPoints.iterator();
    for (int i = 1, c2 = n - 2; i <= c2; i++) {
      // Elements of shapePoints must be Point2D.Double in world coordinates; any other type fails
      // this cast.
      Point2D.Double xy = (Point2D.Double)iter.next();
      xPixels[i] = viewport.worldXToDeviceX(xy.getX());
      yPixels[i] = viewport.worldYToDeviceY(xy.getY());
    }
  
    g.setColor(c);
    g.setStroke(s);
    g.drawPolyline(xPixels, yPixels, n);
  
  
  }
  //-----------------------------------------------------
  private void drawPoint(Graphics2D g, MDPoint mdPoint, Color pointColor, int pointRadius, int pointShape)
  {
    if (mdPoint == null)
      return;

    double ordinates[] = new double[2];
    ordinates[0] = mdPoint.getOrd(0);
    ordinates[1] = mdPoint.getOrd(1);

    int x, y;
    x = viewport.worldXToDeviceX(ordinates[0]);
    y = viewport.worldYToDeviceY(ordinates[1]);

    // now render the point in the symbology color.
    g.setColor(pointColor);

    Symbology s = symbology;
    // Same shape rule as drawNode. Example: radius 3 at (50, 40) fills x and y from 47 to 53 and
    // 37 to 43.
    if (pointShape == Symbology.SHAPE_FILLED_SQUARE)
      g.fillRect(x - pointRadius, y - pointRadius, 2*pointRadius, 2*pointRadius);
    else
    {
      // assume circle is the default for all the other cases
      g.fillOval(x - pointRadius, y - pointRadius, 2*pointRadius, 2*pointRadius);
    }
  }
  //----------------------------------------------------
  public void rerender()
  {
    // queue a request for rendering all the contents onto a buffered image.
    SwingUtilities.invokeLater(new Runnable()
    {
      // Runs later on the event dispatch thread; each rerender call queues its own full render.
      // The buffer is drawn first and then painted synchronously. Relies on componentResized
      // having set currentSize.
      public void run()
      {
        renderToBufferedImage();
        paintImmediately(0, 0, currentSize.width, currentSize.height);
      }
    });
  }
  //----------------------------------------------------
  public void renderToBufferedImage()
  {
    // if the size of the canvas has changed, recreate the buffer.
    if (needToRecreateBuffer)
    {
      // The buffer and its Graphics2D are reused across renders until a resize sets
      // needToRecreateBuffer; the cast expects createImage to return a BufferedImage.
      bi  = (BufferedImage)createImage(currentSize.width, currentSize.height);  
  
      bufferGraphics = bi.createGraphics();
      bufferGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

      // remember that the buffer need not be recreated.
      needToRecreateBuffer = false;
    }

    Graphics2D g = bufferGraphics;

    // Every render clears the whole buffer first, so nothing from the previous frame survives.
    // With no network, the canvas is background only.
    g.setColor(symbology.backgroundColor);
    g.setPaintMode();
    g.fillRect(0,0,currentSize.width, currentSize.height);

    // clip enforce;
    g.setClip(0,0,currentSize.width, currentSize.height);

    // start rendering depending on the type of network.

    if (network == null) return;
  
    String networkName = network.getName();
    if (network.isPartition())
      networkName += ":" + network.getPartitionID();
    
    rootFrame.displayImmediateStatusMessage("Rendering " + networkName + " ...");

    // This dialog is raised on every render pass while a logical network is loaded.
    if (network.isLogical())
    {
      JOptionPane.showMessageDialog(rootFrame, 
        "The current version of the Oracle Network Data Model Editor\n" +
        "cannot visualize networks of category LOGICAL",
        "LOGICAL networks not supported", JOptionPane.ERROR_MESSAGE);
    }
    else if (network.isSpatial()) 
    {
      // lazily create and populate displayable features.
      if (displayableFeatures == null)
        displayableFeatures = new DisplayableFeatureSet(network);

      // displayableFeatures is built once per network; setNetwork resets it to null so that the
      // next render rebuilds it for the new network.
      drawSpatialNetwork(g, network.isDirected());
    }
    
    rootFrame.displayNonImmediateStatusMessage("Rendering " + networkName + " ...done.");

  }
  //----------------------------------------------------
  private void drawSpatialNetwork(Graphics2D g, boolean isDirected)
  {
    if (displayableFeatures == null || displayableFeatures.isEmpty())
      return;

    // we need to know what features are in the current viewport.
    // displayableFeatures support that here.
    ArrayList inwardFeatures = displayableFeatures.getFeaturesInViewport(viewport);
    if (inwardFeatures == null) 
        return;

    long currentTime = System.currentTimeMillis();
    // imp. drawlinks should always come before drawNodes
    drawLinks(g, inwardFeatures, isDirected);
    
    currentTime = System.currentTimeMillis();
    currentTime = System.currentTimeMillis();
    // Nodes are drawn over links. Paths, drawn next from selectedPaths regardless of the viewport
    // query, go over both.
    drawNodes(g, inwardFeatures);
    
    currentTime = System.currentTimeMillis();
    drawPaths(g, isDirected);
  }
  //----------------------------------------------------
  private void drawPaths(Graphics2D g, boolean isDirected)
  {
    // paths are always drawn not worrying about whether the path start,
    // intermediate and end node are in the viewport or not.
    Set pathsToDraw = selectedPaths;
    int currentPathNumber = 0;

    // draw the paths.
    for (Iterator it=pathsToDraw.iterator(); it.hasNext();)
    {
      Path path = (Path)it.next(); // refers to the same instance of path in the network 
      if (PathUtilities.pathIsDisplayable(path) == false) 
        continue;
      
      // Only displayable paths use up a color index. The k-th displayable path in set iteration
      // order gets color k, round robin, and the first gets symbology.pathLinkColor.
      Color pathLinkColor = getPathLinkColor(currentPathNumber++, symbology.pathLinkColor);
      drawPath(g, path, isDirected, 
        symbology.pathStartNodeColor, symbology.pathIntermediateNodeColor, symbology.pathEndNodeColor, symbology.pathNodeRadius,
        pathLinkColor, symbology.pathLinkArrowheadColor, symbology.pathLinkStroke, symbology.pathLinkShowArrowhead);
    }
  }
  //----------------------------------------------------
  private void drawNodes(Graphics2D g, ArrayList inwardFeatures)
  { 
    // pass 1 draw nodes that are not in the selected or analysis set.
    int size = inwardFeatures.size();
    // Later passes paint over earlier ones. A node that is also selected or an analysis node ends
    // up in the last matching style, and the new point is drawn on top of all of them.
    for (int i = 0; i < size; i ++)
    {
      Object feature = inwardFeatures.get(i);
      if (feature instanceof Node == false) continue;
      Node node = (Node)feature;
      drawNode(g, node,
        symbology.nodeColor, symbology.nodeRadius, symbology.nodeShape, 
        symbology.nodeShowLabel, symbology.nodeLabelType, symbology.nodeLabelFont);

    }

    // pass 2 draw selected nodes, that may be beyond the viewport.
    for (Iterator it=selectedNodes.iterator(); it.hasNext();)
    {
      // Selected nodes come from the selection set, not from the viewport query, so they are drawn
      // whatever getFeaturesInViewport returned. Non-displayable ones are skipped.
      Node node = (Node)it.next();// refers to the same instance of node in the network
      if (NodeUtilities.nodeIsDisplayable(node) == false) 
        continue;

      drawNode(g, node,
        symbology.selectedNodeColor, symbology.selectedNodeRadius, symbology.selectedNodeShape, 
        symbology.selectedNodeShowLabel, symbology.selectedNodeLabelType, symbology.selectedNodeLabelFont);
    }
    //pass 3 draw analysis start nodes
    for (Iterator it=analysisStartNodes.iterator(); it.hasNext();)
    {
    	Node node = (Node)it.next();
    	if (NodeUtilities.nodeIsDisplayable(node) == false)
  	continue;
      drawNode(g, node,
    	  symbology.pathStartNodeColor, symbology.pathNodeRadius, symbology.nodeShape, false, 0, null);
    }
    //pass 4 draw analysis end nodes
    for (Iterator it=analysisEndNodes.iterator(); it.hasNext();)
    {
    	Node node = (Node)it.next();
    	if (NodeUtilities.nodeIsDisplayable(node) == false)
    		continue;
    	drawNode(g, node,
    			symbology.pathEndNodeColor, symbology.pathNodeRadius, symbology.nodeShape, false, 0, null);
    	
    }
    //pass 4.5 draw the new point, if any
    if(newPoint!=null)
    	drawPoint(g, newPoint, symbology.selectedNodeColor, symbology.selectedNodeRadius,symbology.selectedNodeShape);
  
  }
  //----------------------------------------------------
  private void drawLinks(Graphics2D g, ArrayList inwardFeatures, boolean isDirected)
  {
    // pass 1 draw links that are not in the selected or analysis set.
    int size = inwardFeatures.size();
    for (int i = 0; i < size; i ++)
    {
      Object feature = inwardFeatures.get(i);
      if (feature instanceof Link == false) continue;
      
      Link link = (Link)feature;
      // outDegree is 0 in undirected networks, 1 for a one-way link and 2 for a bidirected link.
      // With 0, drawLink draws no arrowhead even when arrowheads are enabled.
      int outDegree = 0;
      if (isDirected)
        outDegree = link.isBidirected() ? 2 : 1;
      
      drawLink(g, link, outDegree,
          symbology.linkColor, symbology.linkArrowheadColor, symbology.linkStroke, symbology.linkShowArrowhead, 
          symbology.linkShowLabel, symbology.linkLabelType, symbology.linkLabelFont);
    }

    // pass 2 draw selected links, that may be beyond the viewport.
    for (Iterator it=selectedLinks.iterator(); it.hasNext();)
    {
      Link link = (Link)it.next(); // refers to the same instance of link in the network
      if (LinkUtilities.linkIsDisplayable(link) == false) continue;;
      
      int outDegree = 0;
      if (isDirected)
        outDegree = link.isBidirected() ? 2 : 1;
      
      drawLink(g, link, outDegree,
          symbology.selectedLinkColor, symbology.selectedLinkArrowheadColor, symbology.selectedLinkStroke, symbology.selectedLinkShowArrowhead,
          symbology.selectedLinkShowLabel, symbology.selectedLinkLabelType, symbology.selectedLinkLabelFont);

    }
  }                                                 
  //----------------------------------------------------
  private void drawPath(Graphics2D g, Path path, boolean isDirected,
    Color startNodeColor, Color intermediateNodeColor, Color endNodeColor, int nodeRadius,
    Color linkColor, Color linkArrowheadColor, Stroke linkStroke, boolean linkShowArrowhead)
  {
    int outDegree;
    Node [] nodes = path.getNodeArray();
    Link [] links = path.getLinkArray();
    // A path with no nodes draws nothing. Links are drawn first so that the node symbols stay on
    // top.
    if (nodes == null || nodes.length == 0) return;

    // draw links
    for (int i = 0; i < links.length; i ++)
    {
      outDegree = 0;
      if (isDirected)
        outDegree = links[i].isBidirected() ? 2 : 1;
      
      drawLink(g, links[i], outDegree, linkColor, linkArrowheadColor, linkStroke, linkShowArrowhead, false, 0, null);
    }

    // draw end nodes of path
    drawNode(g, nodes[0],
      startNodeColor, nodeRadius, symbology.nodeShape, false, 0, null);
    // In a one-node path the first and last index coincide, so the end color paints over the start
    // color. The intermediate loop covers indices 1 to length-2, so a two-node path has none.
    drawNode(g, nodes[nodes.length-1],
      endNodeColor, nodeRadius, symbology.nodeShape, false, 0, null);

    // intermediate node
    for (int i = 1, c2 = nodes.length-2; i <= c2; i++)
      drawNode(g, nodes[i],
        intermediateNodeColor, nodeRadius, symbology.nodeShape, false, 0, null);
  }
  //----------------------------------------------------
  private void drawNode(Graphics2D g, Node node, 
    Color nodeColor, int initialNodeRadius, int nodeShape, boolean showLabel, int labelType, Font nodeLabelFont)
	{
		double ordinates[] = new double[2];
		ordinates[0] = node.getMDPoint().getOrd(0);
		ordinates[1] = node.getMDPoint().getOrd(1);   
	
		int x, y;
		x = viewport.worldXToDeviceX(ordinates[0]);
		y = viewport.worldYToDeviceY(ordinates[1]);

		if (isHidden(node))
			return;
  	
		// now render the node in the symbology color; inactive nodes darker.
		if (node.getState())
			g.setColor(nodeColor);
		else
			g.setColor(nodeColor.darker());            

    // if the network is hierarchical the node radius should be scaled according
    // to its hierarchy level.
    int nodeRadius = initialNodeRadius;
    if (node.getNetwork().isHierarchical())
    {
      int hierarchyLevel = node.getHierarchyLevel();
      // Example: radius 3 at hierarchy level 2 draws a symbol of radius 6, 12 pixels across.
      nodeRadius *= hierarchyLevel;
    }

    Symbology s = symbology;
    // Shape code 2 is a filled square; every other value is a filled circle. Both are 2*radius
    // across and centered on the node.
    if (nodeShape == Symbology.SHAPE_FILLED_SQUARE)
      g.fillRect(x - nodeRadius, y - nodeRadius, 2*nodeRadius, 2*nodeRadius);
    else
    { // assume circle is the default for all the other cases
      g.fillOval(x - nodeRadius, y - nodeRadius, 2*nodeRadius, 2*nodeRadius);
    }

    // if the node label is to be rendered also.
    if (showLabel)
    {
      // the label is placed to the right of the node.
      int xLabelp = x + nodeRadius + 3;
      // The label starts 3 pixels past the right edge of the node symbol. y is the text baseline,
      // so the text sits above the node's center line.
      int yLabelp = y;

      g.setFont(nodeLabelFont);
      
      String nodeLabelString;

      // label type 4 shows the id, otherwise the name.
      nodeLabelString = (labelType == Symbology.LABEL_ID ? String.valueOf(node.getID()) : String.valueOf(node.getName()));
      
      
      // render what follows only if the background color is to be set for marking/watermarking.
      if (symbology.nodeShowLabelBGColor)
	    {
	    	//measure the string as follows.
	    	GlyphVector labelGlyphs = symbology.nodeLabelFont.createGlyphVector(fontRenderContext, nodeLabelString);
	    	Rectangle2D rect = labelGlyphs.getVisualBounds();
	
	    	// draw filled rectangle at the right position and size for watermark.
	    	int watermarkOffset = 6;
	    	g.setColor(symbology.nodeLabelBGColor);
	    	// The box is the text's visual bounds padded by 3 pixels on each side, with the
	    	// baseline at yLabelp. Example: bounds of 40 by 10 at (100, 50) fill x 97 to 143 and y
	    	// 37 to 53.
	    	g.fillRect(
	    			xLabelp - watermarkOffset/2, yLabelp - (int)rect.getHeight() - watermarkOffset/2, 
	    			(int)rect.getWidth() + watermarkOffset,
	    			(int)rect.getHeight() + watermarkOffset);
	    }
      // draw node string after setting the color.
      g.setColor(nodeColor);
      g.drawString(nodeLabelString , xLabelp, yLabelp); 
    }

	}
  //----------------------------------------------------
  private void drawLink (Graphics2D g, Link link, int outDegree,
    Color linkColor, Color linkArrowheadColor, Stroke linkStroke, boolean linkShowArrowhead,
    boolean showLabel, int labelType, Font linkLabelFont)
  {
    JGeometry geom = link.getGeometry();

    double [] ordinatesArray;
    int [] x_p, y_p;
    double distanceCumulative = 0.0, halfWayArcLengthDistance = 0.0;
    int x1 = 0, y1 = 0, x2 = 0, y2 = 0, x_mid = 0, y_mid = 0;

    // A link under a collapsed parent returns before any stroke or color is set on g.
    if (isHidden(link))
      return;
    
    
    // set line style, color, and width for drawing. inactive links are
    // drawn darker.
    g.setStroke(linkStroke);

    if (link.getState())
      g.setColor(linkColor);
    else
      g.setColor(linkColor.darker());            

    // if the network is hierarchical the link stroke width is scaled by the
    // highest hierarchy level of its end nodes.
    if (link.getNetwork().isHierarchical())
    {
      // The larger hierarchy level of the two end nodes decides the width.
      int hierarchyLevel = link.getStartNode().getHierarchyLevel();
      if(hierarchyLevel < link.getEndNode().getHierarchyLevel())
    	hierarchyLevel = link.getEndNode().getHierarchyLevel();
      // Requires linkStroke to be a BasicStroke. Example: width 2 with a highest end-node level of
      // 3 gives a stroke 6 wide; level 1 or below keeps the given stroke.
      float linkStrokeWidth = ((BasicStroke)linkStroke).getLineWidth();
      if (hierarchyLevel > 1)
        g.setStroke(new BasicStroke(linkStrokeWidth*hierarchyLevel));
    }

    if (geom != null)
    {
  	  // transform and store all the ordinates into device coord in x_p, y_p
      ordinatesArray = geom.getOrdinatesArray();
      int dimensionality = geom.getDimensions();
  
      // create x_p and y_p arrays to hold the positions. those arrays are populated
      // with converted device coord.
      int numPoints = ordinatesArray.length/dimensionality;
      x_p = new int[numPoints];
      y_p = new int[numPoints];
  
      double [] boundedLinkDistances = new double [numPoints];
      distanceCumulative = 0.0;
  
      for (int i = 0; i < numPoints; i ++)
      {
        // Ordinates are interleaved per vertex: x of vertex i is at i*dimensionality and y at the
        // next index, and any further ordinates are skipped. Example: 9 ordinates with 3
        // dimensions give 3 points.
        x_p[i] = viewport.worldXToDeviceX(ordinatesArray[i*dimensionality]);
        y_p[i] = viewport.worldYToDeviceY(ordinatesArray[i*dimensionality+1]);
  
        // distance from the start is accumulated in device coord.
        if (i > 0)
          distanceCumulative 
            += Math.sqrt( 
                Math.pow( x_p[i]-x_p[i-1], 2 ) + 
                Math.pow(y_p[i]-y_p[i-1], 2) );
  
        // boundedLinkDistances[i] is the pixel length along the line from vertex 0 to vertex i. It
        // never decreases, and the last entry equals distanceCumulative.
        boundedLinkDistances[i] = distanceCumulative;
      }

      // The link is drawn from its geometry's own ordinates; x_p and y_p above only place the
      // arrowhead and the label.
      drawGeometry(g, geom, linkColor, linkStroke, 0, 0);
   
      // identify the position at which to set the label

      // pick a point on the second last line segment to position either the
      // arrowhead. or the label if the link has to be labeled.
      int index1 = numPoints - 2;
      // The last segment, from vertex numPoints-2 to numPoints-1, gives the arrowhead position and
      // direction, so the geometry must have at least two points.
      int index2 = numPoints - 1;
      x1 = x_p[index1];
      y1= y_p[index1];
      x2 = x_p[index2];
      y2 = y_p[index2];

      // the w0 parameter. if mid way between points, when linear approx, this
      // will be exactly = 0.5
      double w0 = 0.5;

      // identify a point exactly halfway. 
      // the index of the point immediately after halfway;
      int segIndex = 0;
      double traversalDistance = 0.0;
      // Worked example: vertex distances 0, 10 and 30 give a total of 30 and a halfway distance of
      // 15. Segment 1 spans 10 to 30, so w0 = (15-10)/20 = 0.25 and the anchor lies a quarter of
      // the way along that segment.
      halfWayArcLengthDistance = 0.5*distanceCumulative;
      for (int j = 0, c2 = numPoints - 1; j < c2; j ++)
      {
        if (boundedLinkDistances[j] < halfWayArcLengthDistance
            && boundedLinkDistances[j+1] > halfWayArcLengthDistance)
        {
          segIndex = j;
          double edgeLength = boundedLinkDistances[j+1] - boundedLinkDistances[j];
          traversalDistance = halfWayArcLengthDistance - boundedLinkDistances[j];
          w0 = traversalDistance/edgeLength;
          break;
        }
      }

      // identify the point with parameter w0. this point will be the point
      // at half way on the link, with the text rendered with the start of the
      // text centered on this point.
      double a1 = x_p[segIndex];
      double a2 = x_p[segIndex+1];
      double b1 = y_p[segIndex];
      double b2 = y_p[segIndex+1];
      // Linear interpolation on the chosen segment: w0 of 0 gives its first vertex, 1 its second.
      // The result is truncated to whole pixels.
      x_mid = (int)(a1*(1-w0)+a2*w0);
      y_mid = (int)(b1*(1-w0)+b2*w0);

	  }
    else if (LinkUtilities.linkIsSelfLoop(link))
    {
      // the shape of the selfloop is a polyline, but has a radius from where to
      // draw the arrowhead and label.
      JGeometry linestring = LinkUtilities.createSelfLoopLinestring(link); 
      // A self-loop has no stored geometry, so a polyline is built for it and then handled like
      // the geometry branch: same last-segment arrowhead, same arc-length midpoint.
      int index1, index2;
      // draw the link as bunch of line segments.
      ordinatesArray = linestring.getOrdinatesArray();
      int dimensionality = linestring.getDimensions();
  
      // create x_p and y_p arrays to hold the positions. those arrays are populated
      // with converted device coord.
      int numPoints = ordinatesArray.length/dimensionality;
      x_p = new int[numPoints];
      y_p = new int[numPoints];
  
      double [] boundedLinkDistances = new double [numPoints];
      distanceCumulative = 0.0;
   
      for (int i = 0; i < numPoints; i ++)
      {
        x_p[i] = viewport.worldXToDeviceX(ordinatesArray[i*dimensionality]);
        y_p[i] = viewport.worldYToDeviceY(ordinatesArray[i*dimensionality+1]);
  
        // distance from the start is accumulated in device coord.
        if (i > 0)
          distanceCumulative 
            += Math.sqrt( 
                Math.pow( x_p[i]-x_p[i-1], 2 ) + 
                Math.pow(y_p[i]-y_p[i-1], 2) );
  
        boundedLinkDistances[i] = distanceCumulative;
      }

      g.drawPolyline(x_p, y_p, numPoints);
   
      // identify the position at which to set the label

      // pick a point on the second last line segment to position either the
      // arrowhead. or the label if the link has to be labeled.
      index1 = numPoints - 2;
      index2 = numPoints - 1;
      x1 = x_p[index1];
      y1= y_p[index1];
      x2 = x_p[index2];
      y2 = y_p[index2];

      // the w0 parameter. if mid way between points, when linear approx, this
      // will be exactly = 0.5
      double w0 = 0.5;
   
      // identify a point exactly halfway. 
      // the index of the point immediately after halfway;
      int segIndex = 0;
      double traversalDistance = 0.0;
      halfWayArcLengthDistance = 0.5*distanceCumulative;
      for (int j = 0, c2 = numPoints - 1; j < c2; j ++)
      {
        if (boundedLinkDistances[j] < halfWayArcLengthDistance
            && boundedLinkDistances[j+1] > halfWayArcLengthDistance)
        {
          segIndex = j;
          double edgeLength = boundedLinkDistances[j+1] - boundedLinkDistances[j];
          traversalDistance = halfWayArcLengthDistance - boundedLinkDistances[j];
          w0 = traversalDistance/edgeLength;
          break;
        }
      }

      // identify the point with parameter w0. this point will be the point
      // at half way on the link, with the text rendered with the start of the
      // text centered on this point.
      double a1 = x_p[segIndex];
      double a2 = x_p[segIndex+1];
      double b1 = y_p[segIndex];
      double b2 = y_p[segIndex+1];
      x_mid = (int)(a1*(1-w0)+a2*w0);
      y_mid = (int)(b1*(1-w0)+b2*w0);
    }
    else 
    { // no geometry: draw a straight line segment between the link ends.
   
      Node startNode, endNode;
      double startOrdinates[] = new double[2];
      double endOrdinates[] = new double[2];

      startNode = link.getStartNode();
      startOrdinates[0] = startNode.getMDPoint().getOrd(0);
      startOrdinates[1] = startNode.getMDPoint().getOrd(1);

      endNode = link.getEndNode();
      endOrdinates[0] = endNode.getMDPoint().getOrd(0);
      endOrdinates[1] = endNode.getMDPoint().getOrd(1);

      // line segment end coord in device. int corrdinates.
      x1 = viewport.worldXToDeviceX(startOrdinates[0]);
      y1 = viewport.worldYToDeviceY(startOrdinates[1]);

      x2 = viewport.worldXToDeviceX(endOrdinates[0]);
      y2 = viewport.worldYToDeviceY(endOrdinates[1]);

      // the midpoint has to be in device coord

      x_mid = (x1 + x2) / 2;
      // Integer midpoint of the two device points, where the label starts. Example: ends at (10,
      // 20) and (30, 25) give (20, 22).
      y_mid = (y1 + y2) / 2;

      // length of the segment in device coord

      distanceCumulative = Math.sqrt(Math.pow(x2-x1,2) + Math.pow(y2 - y1,2));
      // The segment length computed above sizes the arrowhead below.
      g.drawLine(x1, y1, x2, y2);
	  }

    // if the output degree is zero, there is no need to indicate direction.
    if (linkShowArrowhead)
    {
      // draw an arrowhead at appopriate intermediate places depending on the
      // degree of the link.                                   
      if (outDegree >= 1)
      {
        g.setColor(linkArrowheadColor);
        // apply a transform such that the +x axis will end up on the line
        // segment.
        double tan_theta = Math.atan2(y2-y1,x2-x1);
  
        // arrow length is a fraction of the link length, bounded above.
        int arrowLength = Math.min((int)(0.2*distanceCumulative), 7);
        // Arrow length is 20 percent of the link's pixel length, capped at 7. Example: a 20-pixel
        // link gives 4; any link of 35 pixels or more gives 7; links under 5 pixels give 0 and
        // show no barbs.
        g.translate(x2,y2);
        g.rotate(tan_theta);
        // After translating to the tip and rotating, the segment lies along +x. The lines to
        // (-L,-L) and (-L,L) are therefore barbs at 45 degrees on either side of it.
        g.drawLine(0,0,-arrowLength,-arrowLength);
        g.drawLine(0,0,-arrowLength,arrowLength);
        // The rotation is undone before the translation, the reverse of the order applied, so g
        // keeps its original transform for the label and later drawing.
        g.rotate(-tan_theta);
        g.translate(-x2,-y2);
      }
      // A bidirected link also gets a tip at its start, with the angle taken from end toward
      // start.
      if (outDegree == 2)
      { // draw an arrowhead at the start of the link
        g.setColor(linkArrowheadColor);
        // apply a transform such that the +x axis will end up on the line
        // segment. 
        double tan_theta = Math.atan2(y1-y2,x1-x2);
  
        int arrowLength = Math.min((int)(0.2*distanceCumulative), 7);
        g.translate(x1,y1);
        g.rotate(tan_theta);
        g.drawLine(0,0,-arrowLength,-arrowLength);
        g.drawLine(0,0,-arrowLength,arrowLength);
        g.rotate(-tan_theta);
        g.translate(-x1,-y1);
  
      }
    }

    // if the link label is to be rendered also.
    if (showLabel)
    {
      // a link may be a multi-link or a co-link; the link name & id may be
      // duplicate in that case. Need to distinguish them.
      // and associate one of them with the main link & append the others to
      // the label in parentheses.
	  
      Vector coLinkVector = new Vector();
      Link [] coLinks = link.getCoLinks();
      if(coLinks != null)
      {
	      for(int i=0; i<coLinks.length; i++)
	      {
	    	  coLinkVector.add(coLinks[i]);
	      }
      }
      Link [] multiLinks = LinkUtilities.getMultiLinks(link);
      if(multiLinks != null)
      {
	      for(int i=0; i<multiLinks.length; i++)
	      {
	    	  coLinkVector.add(multiLinks[i]);
	      }
      }
      
      Link [] links = (Link []) coLinkVector.toArray(new Link[0]);
      
      g.setFont(linkLabelFont);
      if (links != null){
    	  // Among co-links and multi-links, only the link with the smallest ID draws the label.
    	  // Links that share a place on screen are labelled once, not printed over each other.
    	  if(LinkUtilities.linkHasIDSmallerThanAllCoLinks(link)){
    		  
	    	  // label type 4 shows the id, otherwise the name.
	    	  String linkLabelString = (labelType == Symbology.LABEL_ID ? String.valueOf(link.getID()) : String.valueOf(link.getName()));
	    	  
	    	  // get all linkLabelStrings in one Set
	    	  Set linkLabelStrings = new HashSet();  
	    	  linkLabelStrings.add(linkLabelString);
	    	  // The others' labels go into a Set, and the main label is then removed from it, so
	    	  // repeats and copies of the main label drop out. Example: main "A" with others "A",
	    	  // "B", "C" gives "A(B, C)", in Set iteration order.
	    	  for(int i=0; i<links.length; i++)
	    	  {
	    		  linkLabelStrings.add(labelType == Symbology.LABEL_ID ? String.valueOf(links[i].getID()) : String.valueOf(links[i].getName()));
	    	  }
	    	  // remove duplicates
	    	  linkLabelStrings.remove(linkLabelString);
	    	  
	    	  // concatenate linkLabelStrings
	    	  if(linkLabelStrings.size()>=1)
	    	  {
	    		  linkLabelString += "(";
	    		  int k=1;
	    		  for( Iterator iter = linkLabelStrings.iterator(); iter.hasNext(); )
	    		  {
	    			  linkLabelString+=(String)iter.next();
	    			  // A separator follows every entry except the last; k counts the entries
	    			  // written so far, starting at 1.
	    			  if(k!=linkLabelStrings.size())
	    				  linkLabelString+=", ";
	    			  k++;
	    		  }
	    		  
	    		  linkLabelString+=")";
	    	  }
	    	  
	          if (symbology.linkShowLabelBGColor)
	    	    {
	    	    	//measure the string as follows.
	    	    	GlyphVector labelGlyphs = linkLabelFont.createGlyphVector(fontRenderContext, linkLabelString);
	    	    	Rectangle2D rect = labelGlyphs.getVisualBounds();
	    	
	    	    	// draw filled rectangle at the right position and size for watermark.
	    	    	int watermarkOffset = 6;
	    	    	g.setColor(symbology.linkLabelBGColor);
	    	    	// Same box as for node labels: the text bounds padded by 3 pixels on every
	    	    	// side, with the top edge at y_mid minus the text height minus 3.
	    	    	g.fillRect(
	    	    			x_mid - watermarkOffset/2, y_mid - (int)rect.getHeight() - watermarkOffset/2, 
	    	    			(int)rect.getWidth() + watermarkOffset,
	    	    			(int)rect.getHeight() + watermarkOffset);
	    	    }
		      // draw link string after setting the color.
		      g.setColor(linkColor);
		      g.drawString(linkLabelString, x_mid, y_mid);
    	  	}
      }
      else{
    	String linkLabelString = (labelType == Symbology.LABEL_ID ? String.valueOf(link.getID()) : String.valueOf(link.getName()));
          
          if (symbology.linkShowLabelBGColor)
    	    {
    	    	//measure the string as follows.
    	    	GlyphVector labelGlyphs = linkLabelFont.createGlyphVector(fontRenderContext, linkLabelString);
    	    	Rectangle2D rect = labelGlyphs.getVisualBounds();
    	
    	    	// draw filled rectangle at the right position and size for watermark.
    	    	int watermarkOffset = 6;
    	    	g.setColor(symbology.linkLabelBGColor);
    	    	g.fillRect(
    	    			x_mid - watermarkOffset/2, y_mid - (int)rect.getHeight() - watermarkOffset/2, 
    	    			(int)rect.getWidth() + watermarkOffset,
    	    			(int)rect.getHeight() + watermarkOffset);
    	    }
	      // draw link string after setting the color.
	      g.setColor(linkColor);
	      g.drawString(linkLabelString, x_mid, y_mid);
      }
    }
  }

  //----------------------------------------------------
  private void undrawSpatialNetwork(Graphics2D g, boolean isDirected)
  {
    if (displayableFeatures == null || displayableFeatures.isEmpty())
      return;

    // we need to know what features are in the current viewport.
    // displayableFeatures support that here.
    ArrayList inwardFeatures = displayableFeatures.getFeaturesInViewport(viewport);
    if (inwardFeatures == null) 
        return;
  
    long currentTime = System.currentTimeMillis();
    // imp. drawlinks should always come before drawNodes
    drawLinks(g, inwardFeatures, isDirected);
    
    currentTime = System.currentTimeMillis();
    currentTime = System.currentTimeMillis();
    drawNodes(g, inwardFeatures);
    
    currentTime = System.currentTimeMillis();
    drawPaths(g, isDirected);
  }
  //----------------------------------------------------
  private void undrawNode(Graphics2D g, Node node, 
    Color nodeColor, int initialNodeRadius, int nodeShape, boolean showLabel, int labelType, Font nodeLabelFont)
	{
    // first set color to background color in XOR mode.
    g.setXORMode(symbology.backgroundColor);

    // now draw the node with default paint color.
    drawNode(g, node, 
      nodeColor, initialNodeRadius, nodeShape, showLabel, labelType, nodeLabelFont);

    // now remember to leave the drawing object in paint mode.
    g.setPaintMode();
	}     
  //----------------------------------------------------
  private void drawGeometry(Graphics2D g, JGeometry geom, 
    Color color, Stroke stroke,  
    int nodeRadius, int nodeShape)
  {
    if (geom == null) 
      return;

    // set line style, color, and width for drawing.
    g.setColor(color);
    g.setStroke(stroke);

    double ordinates[];
    int numDim;
    double xy[] = new double[2];

    if (geom.isPoint())
    {
      ordinates = geom.getPoint();
      // convert ordinates to MDPoint and draw it.
      drawPoint(g, 
        NetworkFactory.createMDPoint(ordinates[0], ordinates[1]), 
        color, nodeRadius, nodeShape);
    }
    else if (geom.isMultiPoint())
    {
      ordinates = geom.getOrdinatesArray();
      numDim = geom.getDimensions();
      for (int i = 0; i < ordinates.length/numDim; i ++)
      {
        xy[0] = ordinates[i*numDim];
        xy[1] = ordinates[i*numDim+1];

        drawPoint(g, 
          NetworkFactory.createMDPoint(xy[0], xy[1]), 
          color, nodeRadius, nodeShape);
      }
    }
    else if (geom.isCircle())
    {
      // A circle is stored as three points on its boundary. The first six ordinates are read as
      // three x,y pairs and turned into a polyline before drawing.
      int linearizationDegree = 12;
      ordinates = geom.getOrdinatesArray();
      ordinates = JGeometry.linearizeArc(ordinates[0], ordinates[1], ordinates[2],
        ordinates[3],
        ordinates[4],
        ordinates[5],
        linearizationDegree);
      drawLine(g, ordinates, geom.getDimensions());
    }
    else 
    {
      // could be linestring or polygon; draw each element as a line.
      Object [] elements = geom.getOrdinatesOfElements();
      numDim = geom.getDimensions();
      if (elements != null)
      {
        // Each element becomes its own polyline, so separate elements are never joined by a line.
        for (int i = 0; i < elements.length; i ++)
           drawLine(g, (double[])elements[i], numDim);
      }
    }
  }
  //----------------------------------------------------
  private void drawLine(Graphics2D g, double linestringOrdinates[], int numDimensions)
  {
    int numPoints;
    // Same interleaved layout as in drawLink: vertex i has x at i*numDimensions and y right after
    // it.
    numPoints = linestringOrdinates.length/numDimensions;

    // convert two arrays, x_p[], y_p[] into devices coord.
    int [] x_p, y_p;

    x_p = new int[numPoints];
    y_p = new int[numPoints];

    // create x_p and y_p arrays to hold the positions. those arrays are populated
    // with converted device coord.
    double distanceCumulative = 0.0;

    for (int i = 0; i < numPoints; i ++)
    {
      x_p[i] = viewport.worldXToDeviceX(linestringOrdinates[i*numDimensions]);
      y_p[i] = viewport.worldYToDeviceY(linestringOrdinates[i*numDimensions+1]);

      // distance from the start is accumulated in device coord.
      if (i > 0)
        distanceCumulative 
          += Math.sqrt( 
              Math.pow( x_p[i]-x_p[i-1], 2 ) + 
              Math.pow(y_p[i]-y_p[i-1], 2) );
    }
    g.drawPolyline(x_p, y_p, numPoints);
  }
  //----------------------------------------------------
  public void zoomFit()
  { // used during zoom to fit menu operation, and also after network is loaded
    // into the canvas.
    if (network == null)
      return;

    if (network.isLogical())
      return;

    MDPoint LL, UR;

    MBR mvBoundingRect = network.getMBR();
    if (mvBoundingRect == null)
    {
      // Without an MBR, the view defaults to a 100 by 100 world window with left x 0 and top y 0.
      viewport = new Viewport(0, 0, 100, 100, 
        currentSize.width, currentSize.height);
      return;
    }
    else
    {
      LL = mvBoundingRect.getLow();
      UR = mvBoundingRect.getHigh();
    }

    double LLX, LLY, URX, URY;
    LLX = LL.getOrd(0);
    LLY = LL.getOrd(1);
    URX = UR.getOrd(0);
    URY = UR.getOrd(1);

    // Viewport takes the left x and the top y, then width and height, and the top is the MBR's
    // high y. Example: MBR (10, 20) to (50, 80) gives (10, 80, 40, 60).
    viewport = new Viewport(
      LLX, URY, 
      URX - LLX, URY - LLY,
      currentSize.width, currentSize.height);

    zoom(1.1);
  }
  //----------------------------------------------------
  public void zoom(double factor)
  {
    if (viewport != null) viewport.zoom(factor);
  }
  //----------------------------------------------------
  public void panUpLeft()
  {
    if (viewport != null) viewport.panUpLeft(PAN_FRACTION);
  }
  //----------------------------------------------------
  public void panUp()
  {
    if (viewport != null) viewport.panUp(PAN_FRACTION);
  }
  //----------------------------------------------------
  public void panUpRight()
  {
    if (viewport != null) viewport.panUpRight(PAN_FRACTION);
  }
  //----------------------------------------------------
  public void panLeft()
  {
    if (viewport != null) viewport.panLeft(PAN_FRACTION);
  }
  //----------------------------------------------------
  public void panRight()
  {
    if (viewport != null) viewport.panRight(PAN_FRACTION);
  }
  //----------------------------------------------------
  public void panDownLeft()
  {
    if (viewport != null) viewport.panDownLeft(PAN_FRACTION);
  }
  //----------------------------------------------------
  public void panDown()
  {
    if (viewport != null) viewport.panDown(PAN_FRACTION);
  }
  //----------------------------------------------------
  public void panDownRight()
  {
    if (viewport != null) viewport.panDownRight(PAN_FRACTION);
  }
  //----------------------------------------------------
  void clearSelectedFeatures()
  {
    selectedLinks.clear();
    selectedNodes.clear();
    selectedPaths.clear();
    clearAnalysisInputFeatures();
    // Editing state (shape points and the new point) is cleared with the selection. Every
    // identify, showcase and display call therefore also removes the editing overlay.
    shapePoints.clear();
    newPoint = null;
  }
  //----------------------------------------------------
  void clearAnalysisInputFeatures()
  {
    analysisStartNodes.clear();
    analysisEndNodes.clear();    
  }
  //====================================================
  // Search & Navigation
  //====================================================
  //----------------------------------------------------
  void showcaseNode(Node node)
  { 
    if (NodeUtilities.nodeIsDisplayable(node) == false) 
    { // remove the previous selection and report the problem.
      // The old selection is cleared even when the node cannot be shown.
      clearSelectedFeatures();
      JOptionPane.showMessageDialog(rootFrame,
        "Node " + node.getID() + " could not be displayed\n" +
        "because its geometry information is\n" + "invalid or incomplete.", 
        "Cannot display node " + String.valueOf(node.getID()),
        JOptionPane.INFORMATION_MESSAGE);
      rerender();
      return;          
    }
  
    clearSelectedFeatures();
    selectedNodes.add(node);
  
    // identify the x and y, and reference link id, and compute based on it
    Link refLink;
    double x, y;
    MDPoint point = node.getMDPoint();
    x = point.getOrd(0);
    y = point.getOrd(1);
    MBH2D bBox;
  
    // pick a reference link to the node, and get the bounding rectangle of that link.
    refLink = NodeUtilities.findReferenceLinkForNode(node);
    if (refLink != null)
    {
      // The new viewport takes the link box's size and is centered on the node. Example: node (10,
      // 20) with a 4 by 2 box gives left 8 and top 21.
      bBox = LinkUtilities.computeLinkMBH(refLink);
  
      // create a new viewport of the size of the above bounding rect,
      // centered on the node.
      viewport = new Viewport(
        x - bBox.getWidth()/2, y + bBox.getHeight()/2,
        bBox.getWidth(), bBox.getHeight(),
        currentSize.width, currentSize.height);
    }
    else 
    { // no reference link. then center a small fixed-size viewport on the point.
      // Without a reference link, a 0.5 by 0.5 world window is centered on the node, with its
      // top-left at (x-0.25, y+0.25).
      viewport = new Viewport(x - 0.25, y + 0.25, 0.5, 0.5, 
        currentSize.width, currentSize.height);
    }
  
    zoom(1.5);
    rerender();
  }
  //----------------------------------------------------
  void showcaseNodeSet(Set nodes, boolean clearSelection)
  { 
    Iterator it;
    Node node;
    
    // A null or empty set only reports. The selection is cleared only when clearSelection is true,
    // and the viewport is not moved either way.
    if (nodes == null || nodes.size() == 0) { 
      if (clearSelection)    
        clearSelectedFeatures();
      JOptionPane.showMessageDialog(rootFrame,
        "Node Set could not be displayed\n" +
        "because its geometry information is\n" + "invalid or incomplete.", 
        "Cannot display node set",
        JOptionPane.INFORMATION_MESSAGE);
      rerender();
      return;          
    }

    if (clearSelection)    
      clearSelectedFeatures();
    
    // add all the nodes to the selection.
    for (it= nodes.iterator(); it.hasNext();)
    {
      node = (Node)it.next();
      selectedNodes.add(node);
    }
  
    rerender();
  }
  //----------------------------------------------------
  void showcaseNodeSet(Set nodes)
  {
    showcaseNodeSet(nodes, true);
  }
  //----------------------------------------------------
  void showcaseLinkSet(Set links, boolean clearSelection)
  { 
    Iterator it;
    Link link;
    
    if (links == null || links.size() == 0) { 
      if (clearSelection)    
        clearSelectedFeatures();
      JOptionPane.showMessageDialog(rootFrame,
        "Link set could not be displayed\n" +
        "because its geometry information is\n" + "invalid or incomplete.", 
        "Cannot display link set",
        JOptionPane.INFORMATION_MESSAGE);
      rerender();
      return;          
    }

    if (clearSelection)    
      clearSelectedFeatures();
    
    // add all the links to the selection.
    for (it= links.iterator(); it.hasNext();)
    {
      link = (Link)it.next();
      selectedLinks.add(link);
    }
  
    rerender();
  }
  //----------------------------------------------------
  void showcaseLinkSet(Set links)
  {
    showcaseLinkSet(links, true);
  }
  //----------------------------------------------------
  void showcaseLink(Link link)
  {
    if (LinkUtilities.linkIsDisplayable(link) == false) 
    { 
      // remove the previous selection and report the problem.
      clearSelectedFeatures();
      JOptionPane.showMessageDialog(rootFrame,
        "Link " + link.getID() + " could not be displayed\n" +
        "because its geometry information is\n" + "invalid or incomplete.", 
        "Cannot display link " + String.valueOf(link.getID()),
        JOptionPane.INFORMATION_MESSAGE);
      rerender();
      return;          
    }

    MBH2D boundingRectForSelectedLink;
    // The viewport matches the link's box exactly: left minX and top maxY. zoom(1.5) is applied
    // afterwards.
    boundingRectForSelectedLink = LinkUtilities.computeLinkMBH(link);

    clearSelectedFeatures();
    selectedLinks.add(link);

    // zoom into the link.
    viewport = new Viewport(
      boundingRectForSelectedLink.getMinX(), 
      boundingRectForSelectedLink.getMaxY(),
      boundingRectForSelectedLink.getWidth(), 
      boundingRectForSelectedLink.getHeight(),
      currentSize.width, currentSize.height);

    zoom(1.5);

    // re-render when done, 
    rerender();
  }
  //----------------------------------------------------
  void showcasePath(Path path)
  {
    if (PathUtilities.pathIsDisplayable(path) == false) {
      clearSelectedFeatures();
      JOptionPane.showMessageDialog(rootFrame,
        "Path " + path.getID() + " could not be displayed\n" +
        "because its geometry information is\n" + "invalid or incomplete.", 
        "Cannot display path " + String.valueOf(path.getID()),
        JOptionPane.INFORMATION_MESSAGE);
      rerender();
      return;          
    }

    MBH2D boundingRectForSelectedPath;
    boundingRectForSelectedPath = PathUtilities.computePathMBH(path);

    clearSelectedFeatures();
    selectedPaths.add(path);

    // zoom into the path.
    viewport = new Viewport(
      boundingRectForSelectedPath.getMinX(), 
      boundingRectForSelectedPath.getMaxY(),
      boundingRectForSelectedPath.getWidth(), 
      boundingRectForSelectedPath.getHeight(),
      currentSize.width, currentSize.height);

    zoom(1.5);

    // re-render when done, 
    rerender();
  }
  //----------------------------------------------------
  void showcasePathSet(Set paths, boolean clearSelection)
  { 
    Iterator it;
    Path path;
    
    if (paths == null || paths.size() == 0) { 
      if (clearSelection)    
        clearSelectedFeatures();
      JOptionPane.showMessageDialog(rootFrame,
        "Path set could not be displayed\n" +
        "because its geometry information is\n" + "invalid or incomplete.", 
        "Cannot display path set",
        JOptionPane.INFORMATION_MESSAGE);
      rerender();
      return;          
    }

    if (clearSelection)    
      clearSelectedFeatures();
    
    // add all the paths to the selection.
    for (it= paths.iterator(); it.hasNext();)
    {
      path = (Path)it.next();
      selectedPaths.add(path);
    }
  
    rerender();
  }
  //----------------------------------------------------
  void showcasePathSet(Set paths)
  {
    showcasePathSet(paths, true);
  }
  //----------------------------------------------------
  void identifyNode(Node node){
	  identifyNode(node,true);
  }
  //----------------------------------------------------
  void identifyNode(Node node,boolean clear)
  {
	if(node != null){  
		Vector vec = new Vector();
		vec.add(node);
		// In hierarchical networks the node's children and its parent are highlighted along with
		// it.
		if(node.getNetwork().isHierarchical()){
			for (Iterator iter = node.getChildNodes(); iter.hasNext(); ) 
			{
				vec.add((Node)iter.next());
			}
			
			if(node.getParentNode()!=null)
		      	vec.add(node.getParentNode());
		}
	    Node[] nodesToBeHilighted = (Node[])vec.toArray(new Node[0]);
		
		identifyNodes(nodesToBeHilighted,clear);	
	}
  }                      
  //----------------------------------------------------
  void identifyNodes(Node [] nodes)
  {
	  identifyNodes(nodes,true);
  }
  //----------------------------------------------------
  void identifyNodes(Node [] nodes, boolean clear)
  { 
    if (nodes == null) return;

    Node node;
    double totalX = 0.0, totalY = 0.0;
    double x, y;

    // first pass, check all nodes can be displayed in general.
    for (int i = 0; i < nodes.length; i ++)
    {
      // Every node is checked before the selection is touched. One node that cannot be shown
      // clears the selection, reports, and none are added.
      node = nodes[i];
      if (NodeUtilities.nodeIsDisplayable(node) == false) 
      { // remove the previous selection and report the problem.
        clearSelectedFeatures();
        JOptionPane.showMessageDialog(rootFrame,
          "Node " + node.getID() + " could not be displayed\n" +
          "because its geometry information is\n" + "invalid or incomplete.", 
          "Cannot display node " + String.valueOf(node.getID()),
          JOptionPane.INFORMATION_MESSAGE);
        rerender();
        return;          
      }
      // Sums for the average below. Example: nodes at (0, 0) and (4, 2) average to (2, 1), and
      // extend receives that single point, not the nodes' bounds.
      totalX += node.getMDPoint().getOrd(0);
      totalY += node.getMDPoint().getOrd(1);
    }

    // average of all 2d locations of the nodes.
    totalX /= (double)nodes.length;
    totalY /= (double)nodes.length;

    if(clear)    
    	clearSelectedFeatures();
    
    // now add all the nodes to the selected list
    for (int i = 0; i < nodes.length; i ++)
    {
      node = nodes[i];
      selectedNodes.add(node);
    }

    // extend the viewport to the average location of all the nodes.
    if(viewport.extend(totalX, totalY))
      zoom(1.1);

    // re-render when done, 
    rerender();
  }
  //----------------------------------------------------
  void identifyLink(Link link){
	  identifyLink(link,true);
  }
  void identifyLink(Link link,boolean clear)
  {
    // highlight the link together with its child and parent links.
	  if(link != null){
	  	Vector vec = new Vector();
	  	vec.add(link);
		if(link.getNetwork().isHierarchical()){
			for (Iterator iter = link.getChildLinks(); iter.hasNext(); ) 
			{
				vec.add((Link)iter.next());
			}
			if(link.getParentLink() != null)
			    vec.add(link.getParentLink());
		}
	    Link[] linksToBeHilighted= (Link[])vec.toArray(new Link[0]);
	    identifyLinks(linksToBeHilighted,clear);
	  }
  }	
  //----------------------------------------------------
  void identifyLinks(Link [] links)
  { 
	  identifyLinks(links,true);
  }
  //----------------------------------------------------
  void identifyLinks(Link [] links,boolean clear)
  { 
    if (links == null) return;

    Link link;

    // first pass, check all links can be displayed in general.
    for (int i = 0; i < links.length; i ++)
    {
      link = links[i];
      if (LinkUtilities.linkIsDisplayable(link) == false) 
      { 
        // remove the previous selection and report the problem.
        clearSelectedFeatures();
        JOptionPane.showMessageDialog(rootFrame,
          "Link " + link.getID() + " could not be displayed\n" +
          "because its geometry information is\n" + "invalid or incomplete.", 
          "Cannot display link " + String.valueOf(link.getID()),
          JOptionPane.INFORMATION_MESSAGE);
        rerender();
        return;          
      }
    }

    if(clear)
    	clearSelectedFeatures();
    
    // now add all the links to the selected list
    for (int i = 0; i < links.length; i ++)
    {
      link = links[i];
      selectedLinks.add(link);
    }
  
    // minimum bounding rectangle of all the links
    MBH2D minimumBoundingRect ;
    // One box covers all the links together; zoom runs only when extend returns true.
    minimumBoundingRect = LinkUtilities.computeLinkMBH(links);
    if(viewport.extend(minimumBoundingRect))
      zoom(1.1);
    
    // re-render when done
    rerender();
  }
  //----------------------------------------------------
  void identifyPath(Path path){
	  identifyPath(path, true);
  }
  void identifyPath(Path path,boolean clear)
  {
    if (PathUtilities.pathIsDisplayable(path) == false) 
    { 
      // remove the previous selection and report the problem.
      clearSelectedFeatures();
      JOptionPane.showMessageDialog(rootFrame,
        "Path " + path.getID() + " could not be displayed\n" +
        "because its geometry information is\n" + "invalid or incomplete.", 
        "Cannot display path " + String.valueOf(path.getID()),
        JOptionPane.INFORMATION_MESSAGE);
      rerender();
      return;          
    }

    if(clear)
    	clearSelectedFeatures();
    
    selectedPaths.add(path);

    // extend the viewport to the path.
    if(viewport.extend(PathUtilities.computePathMBH(path)))
      zoom(1.1);
      
    // re-render when done, 
    rerender();
  }
  //----------------------------------------------------
  void identifyPaths(Path [] paths)
  { 
	  identifyPaths(paths,true);
  }
  void identifyPaths(Path [] paths, boolean clear)
  { 
    if (paths == null) return;

    Path path;

    // first pass, check all paths can be displayed in general.
    for (int i = 0; i < paths.length; i ++)
    {
      path = paths[i];
      if (PathUtilities.pathIsDisplayable(path) == false) 
      { 
        // remove the previous selection and report the problem.
        clearSelectedFeatures();
        JOptionPane.showMessageDialog(rootFrame,
          "Path " + path.getID() + " could not be displayed\n" +
          "because its geometry information is\n" + "invalid or incomplete.", 
          "Cannot display path " + String.valueOf(path.getID()),
          JOptionPane.INFORMATION_MESSAGE);
        rerender();
        return;          
      }
    }

    if(clear)
    	clearSelectedFeatures();
    
    // now add all the paths to the selected list
    for (int i = 0; i < paths.length; i ++)
    {
      path = paths[i];
      selectedPaths.add(path);
    }
  
    // minimum bounding rectangle of all the paths
    MBH2D minimumBoundingRect = PathUtilities.computePathMBH(paths);
    if(viewport.extend(minimumBoundingRect))
      zoom(1.1);
    
    // re-render when done
    rerender();
  }
  //----------------------------------------------------
  void identifyNetwork()
  {
    clearSelectedFeatures();

    // re-render when done, 
    rerender();
  }
  //----------------------------------------------------
  void displayAllPathsResult(Path [] paths)
  {
    clearSelectedFeatures();
    if (paths == null || paths.length == 0) 
    {
      rerender();
      return;          
    }

    Path path;

    // now add all the paths to the selected list
    boolean zoomNeeded = false;
    
    for (int i = 0; i < paths.length; i ++)
    {
      path = paths[i];
      // Every path is selected, but only displayable ones extend the viewport. A single zoom at
      // the end covers all extensions.
      selectedPaths.add(path);
      
      // only displayable paths extend the viewport.
      if (PathUtilities.pathIsDisplayable(path) && viewport.extend(PathUtilities.computePathMBH(path)))
        zoomNeeded = true;
    }
    if (zoomNeeded)
      zoom(1.1);
      
    // re-render when done, 
    rerender();
  }
  //----------------------------------------------------
  void displayTSPResult(Path result)
  {
    identifyPath(result);
  }
  //----------------------------------------------------
  void displayShortestPathResult(Path result)
  {
    identifyPath(result);
  }
  //----------------------------------------------------
  void displayNearestNeighborResult(Path [] paths)
  {
    clearSelectedFeatures();
    if (paths == null || paths.length == 0) 
    {
      rerender();
      return;          
    }

    Path path;

    // add the startNode of the first path. subseq path, collect all the End
    // Node in the list.
    path = paths[0];
    Node node;
    // All paths are taken to share the first path's start node, which becomes the only analysis
    // start; each path's end node is an analysis end.
    node = path.getStartNode();
    analysisStartNodes.add(node);

    boolean zoomNeeded = false;
    if (NodeUtilities.nodeIsDisplayable(node) && viewport.extend(NodeUtilities.computeNodeMBH(node)))
      zoomNeeded = true;

    for (int i = 0; i < paths.length; i ++)
    {
      path = paths[i];
      node = path.getEndNode();
      analysisEndNodes.add(node);
      // only displayable nodes extend the viewport.
      if (NodeUtilities.nodeIsDisplayable(node) && viewport.extend(NodeUtilities.computeNodeMBH(node)))
        zoomNeeded = true;
    }
    if (zoomNeeded)
      zoom(1.1);
      
    // re-render when done, 
    rerender();
  }
  //----------------------------------------------------
  void displayNearestReachingNeighborResult(Path [] paths)
  {
    clearSelectedFeatures();
    if (paths == null || paths.length == 0) 
    {
      rerender();
      return;          
    }

    Path path;

    // add the endNode of the first path. subseq path, collect all the start
    // node in the list.
    path = paths[0];
    Node node;
    // The reverse of the nearest-neighbor display: the shared node is the first path's end node,
    // and each path's start node is collected as an analysis end.
    node = path.getEndNode();
    analysisStartNodes.add(node);

    boolean zoomNeeded = false;
    if (NodeUtilities.nodeIsDisplayable(node) && viewport.extend(NodeUtilities.computeNodeMBH(node)))
      zoomNeeded = true;

    for (int i = 0; i < paths.length; i ++)
    {
      path = paths[i];
      node = path.getStartNode();
      analysisEndNodes.add(node);
      // only displayable nodes extend the viewport.
      if (NodeUtilities.nodeIsDisplayable(node) && viewport.extend(NodeUtilities.computeNodeMBH(node)))
        zoomNeeded = true;
    }
    if (zoomNeeded)
      zoom(1.1);
      
    // re-render when done, 
    rerender();
  }
  //----------------------------------------------------
  void displayWithinCostResult(Path [] paths)
  {
    displayNearestNeighborResult(paths);
  }                               
  //----------------------------------------------------
  void displayWithinReachingCostResult(Path [] paths)
  {
    displayNearestReachingNeighborResult(paths);
  }
  //----------------------------------------------------
  void displayReachableFromResult(int startNodeID, Node [] endNodes)
  {
    clearSelectedFeatures();
    if (endNodes == null || endNodes.length == 0) 
    {
      rerender();
      return;          
    }

    Node node;

    Network network = getNetwork();  
    Node startNode = null;
    try
    {
      startNode = network.getNode(startNodeID);
    }
    catch (NetworkDataException exc)
    {
      exc.printStackTrace();
    }
    analysisStartNodes.add(startNode);

    boolean zoomNeeded = false;
    if (NodeUtilities.nodeIsDisplayable(startNode) && viewport.extend(NodeUtilities.computeNodeMBH(startNode)))
      zoomNeeded = true;

    for (int i = 0; i < endNodes.length; i ++)
    {
      node = endNodes[i];
      analysisEndNodes.add(node);
      // only displayable nodes extend the viewport.
      if (NodeUtilities.nodeIsDisplayable(node) && viewport.extend(NodeUtilities.computeNodeMBH(node)))
        zoomNeeded = true;
    }
    if (zoomNeeded)
      zoom(1.1);
      
    // re-render when done, 
    rerender();
  }
  //----------------------------------------------------
  void displayReachingToResult(int endNodeID, Node [] startNodes)
  {
    clearSelectedFeatures();
    if (startNodes == null || startNodes.length == 0) 
    {
      rerender();
      return;          
    }

    Node node;

    Node endNode = null;
    try
    {
      endNode = getNetwork().getNode(endNodeID);
    }
    catch (Exception exc)
    {
      exc.printStackTrace();
    }
    analysisEndNodes.add(endNode);

    boolean zoomNeeded = false;
    if (NodeUtilities.nodeIsDisplayable(endNode) && viewport.extend(NodeUtilities.computeNodeMBH(endNode)))
      zoomNeeded = true;

    for (int i = 0; i < startNodes.length; i ++)
    {
      node = startNodes[i];
      analysisStartNodes.add(node);
      if (NodeUtilities.nodeIsDisplayable(node) && viewport.extend(NodeUtilities.computeNodeMBH(node)))
        zoomNeeded = true;
    }
    if (zoomNeeded)
      zoom(1.1);
      
    // re-render when done, 
    rerender();
  }
  //----------------------------------------------------
  void displayMCSTResult(Link [] links)
  { 
    clearSelectedFeatures();
    if (links == null || links.length == 0) 
    {
      rerender();
      return;          
    }

    // show highlighted links.
    Link link;
    for (int i = 0; i < links.length; i ++)
    {
      link = links[i];
      selectedLinks.add(link);
    }

    // The whole network is fitted rather than extending the view to the links.
    zoomFit();

    // re-render when done, 
    rerender();
  }
  //----------------------------------------------------
  void displayMaxFlowResult(int startNodeID, int endNodeID, Vector pathLinks)
  {
    clearSelectedFeatures();
    Node node;
    Node startNode = null;
    try
    {
      startNode = getNetwork().getNode(startNodeID);
    }
    catch (Exception exc)
    {
      exc.printStackTrace();
    }
    analysisStartNodes.add(startNode);

    Node endNode = null;
    try
    {
      endNode = getNetwork().getNode(endNodeID);
    }
    catch (Exception exc)
    {
      exc.printStackTrace();
    }
    analysisEndNodes.add(endNode);

    boolean zoomNeeded = false;
    if (NodeUtilities.nodeIsDisplayable(startNode) && viewport.extend(NodeUtilities.computeNodeMBH(startNode)))
      zoomNeeded = true;
    
    if (pathLinks == null || pathLinks.size() == 0) 
    {
      rerender();
      return;          
    }

    Link link;
    Node startNodeLink, endNodeLink;
    for (int i = 0; i < pathLinks.size(); i ++)
    {
      link = (Link)pathLinks.get(i);
      startNodeLink = link.getStartNode();
      endNodeLink = link.getEndNode();

      if (NodeUtilities.nodeIsDisplayable(startNodeLink) && viewport.extend(NodeUtilities.computeNodeMBH(startNodeLink)))
        zoomNeeded = true;
      if (NodeUtilities.nodeIsDisplayable(endNodeLink) && viewport.extend(NodeUtilities.computeNodeMBH(endNodeLink)))
        zoomNeeded = true;

      selectedLinks.add(link);
    }
    if (zoomNeeded)
      zoom(1.1);
      
    // re-render when done, 
    rerender();
  }
  //----------------------------------------------------
  void displayMaxDegResult(Node [] endPoints, int degree)
  {
    clearSelectedFeatures();
    if (endPoints == null || endPoints.length == 0) 
    {
      rerender();
      return;          
    }

    Node node;

    boolean zoomNeeded = false;
    for (int i = 0; i < endPoints.length; i ++)
    {
      node = endPoints[i];
      analysisEndNodes.add(node);
      // only displayable nodes extend the viewport.
      if (NodeUtilities.nodeIsDisplayable(node) && viewport.extend(NodeUtilities.computeNodeMBH(node)))
        zoomNeeded = true;
    }
    if (zoomNeeded)
      zoom(1.1);
      
    // re-render when done, 
    rerender();
  }
  //----------------------------------------------------
  private Object[] getFeaturesAtScreenLocation(int x, int y)
  {
    // Never returns null; an empty array means nothing was hit.
    if (displayableFeatures == null || displayableFeatures.isEmpty())
      return new Object[0];

    // given the mouse click (x, y) namely a pixel in the "device-coord space"
    // , set of features in the neighbourhood of that pixel has to be found.
    
    // create a rectangle around x, y, for use for pick operation.
    int pickRectX = x - DEVICE_PICK_RECT_WIDTH / 2;
    // The pick box is 8 by 8 pixels centered on the click. A click at (100, 50) covers x 96 to 104
    // and y 46 to 54, converted to world coordinates below.
    int pickRectY = y - DEVICE_PICK_RECT_HEIGHT / 2;

    MBH2D pickRectBox = new MBH2D(
      viewport.deviceXToWorldX(pickRectX),
      viewport.deviceXToWorldX(pickRectX+DEVICE_PICK_RECT_WIDTH),
      viewport.deviceYToWorldY(pickRectY+DEVICE_PICK_RECT_HEIGHT),
      viewport.deviceYToWorldY(pickRectY));

    ArrayList array = displayableFeatures.getFeaturesInWorldCoordPickRect(pickRectBox);

    // In hierarchical networks, features under a collapsed parent are removed, so they can be
    // neither picked nor described in a tooltip.
    if (getNetwork().isHierarchical() == true && array != null)
    { // features hidden by a collapsed parent cannot be picked.
      for (ListIterator it= array.listIterator(); it.hasNext();)
      {
        Object obj = it.next();

        if (obj instanceof Node)
        {
          if (isHidden((Node)obj))
            it.remove();
        }
        else if (obj instanceof Link)
          if (isHidden((Link)obj))
            it.remove();
      }
    }
    
    // here array represents the features within the pickrect.

    if (array.size() == 0)
      return new Object[0];
    else if (array.size() == 1)
      return array.toArray();

    int numNodes = 0, numEdges = 0;
    Node bridgeNode = null;
  
    int initialArraySize = array.size();
    for (int i = 0; i < initialArraySize; i ++)
    {
      Object obj = array.get(i);
  
      if (obj instanceof Node)
      {
        numNodes ++; 
        bridgeNode = (Node)obj;
      }
      else if (obj instanceof Link)
        numEdges ++;
    }
    
    // A single node wins over any links in the box, so clicking a node where links meet picks the
    // node. With two or more nodes, everything is returned.
    if (numNodes == 1)
    {
      // if exactly one node is in the pick set, return only that node.
      Object [] objArray;
      objArray = new Object[1];
      objArray[0] = bridgeNode;
      return objArray;
    }
    else if (array.size() >= 2 && numNodes == 0)
    { 
      // all must be edges. if, all edges are co-edges, return only one.

      boolean allAreCoLinks = true;

      // Every pair (i, j) with j < i is tested, and one pair that are not co-links makes the flag
      // false. The break leaves only the inner loop.
      for (int i = 0; i < array.size(); i ++)
        for (int j = 0; j < i; j ++)
          if (LinkUtilities.twoLinksAreCoLinks(
            (Link)array.get(i), (Link)array.get(j)) == false)
          {
            allAreCoLinks = false;
            break;
          }

      // A stack of co-links counts as one feature, so a click on them yields one link.
      if (allAreCoLinks)
      { // return only the first object of array.
        Object [] objArray;
        objArray = new Object[1];
        objArray[0] = array.get(0);
        return objArray;
      }

      // return all found edges, which are not colinks.
      return array.toArray();
    }
    else
    {
      return array.toArray();
    }
  }
  //----------------------------------------------------
  /**
    @return the nodes nearest to a particular screen location measured in the
      screen coordinate system.
    */
  private Node[] getNearestNodeAtScreenLocation(int x, int y)
  {
    double wx = viewport.deviceXToWorldX(x);
    double wy = viewport.deviceYToWorldY(y);
    return getNetwork().nearestNode(wx, wy);
  }
  //----------------------------------------------------
  /**
    @return the links nearest to a particular screen location measured in the
      screen coordinate system.
    */
  private Link[] getNearestLinkAtScreenLocation(int x, int y)
  {
    double wx = viewport.deviceXToWorldX(x);
    double wy = viewport.deviceYToWorldY(y);
    return getNetwork().nearestLink(wx, wy);
  }
  //----------------------------------------------------
  //  ===================================================
  //    Listener implementations
  //  ===================================================
  //----------------------------------------------------
  public void mouseClicked(MouseEvent e)
  {
    if (network == null) return;

    int mousePointClickType = 0;
    int numClick = e.getClickCount();

    if (mode.equals(Mode.BROWSING_MODE))
    {
      if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0)
      { // left click picks a feature, shows its information and highlights it.
    
        Object [] objects = getFeaturesAtScreenLocation(e.getX(), e.getY());
    
        if (objects.length == 0) 
          return;
    
        if (objects[0] instanceof Node)
        {
          // display node information.
          Node node = (Node)objects[0];
          rootFrame.displayNodeInformation(node);
          
          // hilight the node
          identifyNode(node);
          
          // A double click also opens the modify panel. The first click of the pair has already
          // gone through the information and highlight steps above.
          if(numClick >= 2)
          	processModifySelectedNodeRequest();
        } 
        else if (objects[0] instanceof Link)
        {
          // display link information.
          Link link = (Link)objects[0];
          rootFrame.displayLinkInformation(link);
          
          identifyLink(link);
          
          if(numClick >= 2)
          	processModifySelectedLinkRequest();
        }
      }
    
      // Right click is ignored outside hierarchical networks; inside them it toggles collapse of
      // the first picked feature. A right drag also draws a zoom rectangle through mousePressed
      // and mouseReleased.
      if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0)
      { 
        if (network.isHierarchical() == false)
          return;

        // right click expands or collapses the picked feature.
        Object [] objects = getFeaturesAtScreenLocation(e.getX(), e.getY());
    
        if (objects.length == 0) return;
      
        processExpandCollpaseRequest(objects[0]);
      }
    
    }
    else if (mode.equals(Mode.ANALYSIS_MODE))
    {
      // in analysis mode, clicking on a feature passes it as analysis input.
      if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0)
      {
        Object [] objects = getFeaturesAtScreenLocation(e.getX(), e.getY());
    
        if (objects.length == 0) 
          return;
    
        if (objects[0] instanceof Node)
        {
          Node node = (Node)objects[0];
          rootFrame.currentAnalysisPanel.inputNode(node);
          
        } 
        else if (objects[0] instanceof Link)
        {
          Link link = (Link)objects[0];
          rootFrame.currentAnalysisPanel.inputLink(link); 
        }
      }
    }
    else if (mode.equals(Mode.EDITING_MODE))
    {
      // in editing mode, pass the clicked feature or the clicked empty
      // location to the editing panel.
      if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0)
      {
        Object [] objects = getFeaturesAtScreenLocation(e.getX(), e.getY());
    
        double wx = viewport.deviceXToWorldX(e.getX());
        double wy = viewport.deviceYToWorldY(e.getY());
    
        if (objects.length == 0)
        {
          // A click on empty space passes only world coordinates; a click on a feature passes the
          // feature plus the world point.
          rootFrame.currentEditingPanel.inputWorldXY(wx, wy);
          
          // here a new point could be drawn
          newPoint = NetworkFactory.createMDPoint(wx, wy);
          // newPoint is stored but nothing is rerendered here. It shows on the next repaint, drawn
          // over the buffer by paintComponent.
          return;
        } 
    
        if (objects[0] instanceof Node)
        { 
          Node node = (Node)objects[0];
          rootFrame.currentEditingPanel.inputNode(node, wx, wy);
        } 
        else if (objects[0] instanceof Link)
        { 
          Link link = (Link)objects[0];
          rootFrame.currentEditingPanel.inputLink(link, wx, wy);
        }
      }
    }
  }
  //----------------------------------------------------
  public void clearNewPoint()
  {
	  // Does not repaint; the point disappears on the next repaint.
	  newPoint = null;
  }
  //----------------------------------------------------
  public void mouseEntered(MouseEvent e)
  {
  }
  //----------------------------------------------------
  public void mouseExited(MouseEvent e)
  {
  }
  //----------------------------------------------------
  public void mouseReleased(MouseEvent e)
  {
    if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0)
    {
      // the right button is released; the zoom rectangle is complete.
      mouseReleasedX = e.getX();
      mouseReleasedY = e.getY();
      // Clearing the flag stops paintComponent from drawing the rectangle.
      mouseCurrentlyBeingDragged= false;

      // if there is a significant difference in the press and release location.
      // zoom to that window area.
      int x1, x2, y1, y2;
      // The corners are ordered so that x1 <= x2 and y1 <= y2. A box of 2 pixels or less in either
      // direction only repaints to clear the rectangle.
      if (mousePressedX < mouseReleasedX)
      { x1 = mousePressedX; x2 = mouseReleasedX; }
      else 
      { x1 = mouseReleasedX; x2 = mousePressedX; }
      if (mousePressedY < mouseReleasedY)
      { y1 = mousePressedY; y2 = mouseReleasedY; }
      else 
      { y1 = mouseReleasedY; y2 = mousePressedY; }

      if (viewport == null)
      {
        repaint();
      }        
      // ignore a window less than 2 pixels
      else if (x2 - x1 > 2 && y2 - y1 > 2)
      {
        // takes upper left coord.
        double xmin = viewport.deviceXToWorldX(x1);
        // Device y grows downward, so the top row y1 gives the world ymax and the bottom row y2
        // gives ymin. The new viewport takes the top-left world corner, then width and height.
        double ymax = viewport.deviceYToWorldY(y1);
        double xmax = viewport.deviceXToWorldX(x2);
        double ymin = viewport.deviceYToWorldY(y2);

        double W = xmax-xmin;

        viewport = new Viewport(xmin, ymax, W, ymax-ymin, 
          currentSize.width, currentSize.height);

        rerender();
      }
      else
        repaint();
    }
  }
  //----------------------------------------------------
  public void mousePressed(MouseEvent e)
  {
    if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0)
    { // the right button starts a zoom rectangle.
      
      mousePressedX = e.getX();
      mousePressedY = e.getY();
      // The press point is one corner of the rectangle; mouseDragged supplies the other until
      // release.
      mouseCurrentlyBeingDragged = true;
    }
  }
  //----------------------------------------------------
  public void mouseMoved(MouseEvent e)
  { 
    mouseMovedX = e.getX();
    mouseMovedY = e.getY();

    // Before any viewport exists, only raw pixel positions can be reported.
    if (viewport == null)
    {
      rootFrame.mousePanel.setMouseScreenX(mouseMovedX);
      rootFrame.mousePanel.setMouseScreenY(mouseMovedY);
    }
    else
    {
      rootFrame.mousePanel.setMouseX(
        viewport.deviceXToWorldX(mouseMovedX));
      rootFrame.mousePanel.setMouseY(
        viewport.deviceYToWorldY(mouseMovedY));
    }
  }
  //----------------------------------------------------
  public void mouseDragged(MouseEvent e)
  {
    if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0)
    { // the zoom rectangle is being dragged with the right button.
      
      mouseDraggedX = e.getX();
      mouseDraggedY = e.getY();

      // repaint only redraws the buffer plus the rectangle, so dragging never re-queries features.
      repaint();
    }
  }
  //-----------------------------------------------------
  public String getToolTipText(MouseEvent e)
  {
    if (getNetwork() == null)
      return "There is no network loaded";

    Object [] objects = getFeaturesAtScreenLocation(e.getX(), e.getY());

    Object obj = null;

    if (objects == null || objects.length == 0)
      return null;

    // there is at least one feature. find out what that feature is,
    // and then display about that specific feature.
    if (objects.length == 1)
      obj = objects[0];
    else
    {
      // if exactly one node was picked describe it, otherwise ask the user
      // to zoom into the area.
      int nodeCount = 0, linkCount = 0;
      int lastValidIndex = -1;
      
      for (int i = 0; i < objects.length; i ++)
      {
        if (objects[i] instanceof Node)
        { nodeCount ++; lastValidIndex = i; }
        else if (objects[i] instanceof Link)
          linkCount ++;
      }

      // Same preference as picking: exactly one node is described even if links were hit too.
      // Otherwise the user is told to zoom in with a drag rectangle.
      if (nodeCount == 1)
        obj = objects[lastValidIndex];
      else if (nodeCount != 0 || linkCount != 0)
        return "Drag a zoom rectangle with the right mouse button";
      else
        return null;
    }

    if (obj == null)
      return null;
    
    if (obj instanceof Node)
    {
      Node node = (Node)obj;
      Network nw = node.getNetwork();

      Object baseObj = null;
      Object refenceLayer = null;

      String name = node.getName();
      String type = node.getType();

      StringBuffer labelBuffer = new StringBuffer();

      labelBuffer.append("Node(id=[" + node.getID() + "]");

      if (name != null && name.trim().equals("") == false)
        labelBuffer.append(" name=[" + name + "]");
      if (type != null && type.trim().equals("") == false)
        labelBuffer.append(" type=[" + type + "]");
      
      if (nw != null && nw.isHierarchical())
      {
        labelBuffer.append(" hLevel=[" + node.getHierarchyLevel() + "]");

        if (node.getParentNode() != null)
          labelBuffer.append(" parent ID=[" + node.getParentNode().getID() + "]");

        if (node.getNoOfChildNodes() > 0)
        {
          labelBuffer.append(" no of children=[" + node.getNoOfChildNodes() + "]");
          // The hint follows the current state: a node in hiddenNodeParents has its children
          // hidden, so a right click expands it.
          if (hiddenNodeParents.contains(node))
            labelBuffer.append(" right click to expand...");
          else
            labelBuffer.append(" right click to collapse...");
        }
      }
      labelBuffer.append(")");

      return labelBuffer.toString();
    }
    else if (obj instanceof Link)
    {
      Link link = (Link)obj;
      Network nw = link.getNetwork();

      String name = link.getName();
      String type = link.getType();

      StringBuffer labelBuffer = new StringBuffer();

      labelBuffer.append("Link(id=[" + link.getID() + "]");

      if (name != null && name.trim().equals("") == false)
        labelBuffer.append(" name=[" + name + "]");
      if (type != null && type.trim().equals("") == false)
        labelBuffer.append(" type=[" + type + "]");

      if (nw != null && nw.isHierarchical())
      {
        if (link.getParentLink() != null)
          labelBuffer.append(" parent ID=[" + link.getParentLink().getID() + "]");

        if (link.getNoOfChildLinks() > 0)
        {
          labelBuffer.append(" no of children=[" + link.getNoOfChildLinks() + "]");
          if (hiddenLinkParents.contains(link))
            labelBuffer.append(" right click to expand...");
          else
            labelBuffer.append(" right click to collapse...");
        }
      }

      labelBuffer.append(")");
      return labelBuffer.toString();
    }
    else
    {
      return null;
    }
  }

  public JToolTip createToolTip()
  {
    JToolTip toolTip = super.createToolTip();    
    toolTip.setBackground(rootFrame.oracleBlue);
    toolTip.setForeground(Color.white);
    return toolTip;
  }

  //-----------------------------------------------------------
  // Request to modify existing Node change.
  //-----------------------------------------------------------
  private void processModifySelectedNodeRequest()
  {
  	try {
		InformationPanel currentPanel = rootFrame.getCurrentInformationPanel();
		if (currentPanel == null || currentPanel instanceof NodePanel == false)
		{
		  JOptionPane.showMessageDialog(rootFrame, 
				    "You have not selected a node to modify!",
				    "Node not selected!", JOptionPane.ERROR_MESSAGE);
		}
		else
		{
		  Node node = ((NodePanel)currentPanel).getNode();

		  Network network = rootFrame.canvasPanel.getNetwork();
		  Network nodeNetwork= node.getNetwork();
		  // Only a node of the loaded network can be edited; Network.equals decides this.
		  if ( nodeNetwork == null || nodeNetwork.equals(network) == false ) {
		  	  JOptionPane.showMessageDialog(rootFrame, 
		  			    "You cannot modify a node that is \nnot part of the network!",
		  			    "Selected node is not part of network!", JOptionPane.ERROR_MESSAGE);
			  return;
		  }

		  if ( network.isLogical() ) {
		        String dialogMessage = 
		        	"Modifying a node to a Logical Network is not supported in this current release.";			        	
	            JOptionPane.showMessageDialog(rootFrame, 
	                    dialogMessage,
	                    "Adding Nodes To Logical Networks Not Supported", 
	                    JOptionPane.INFORMATION_MESSAGE);
		      return;
		  }

		  if (network.isLRSGeometry()) {
				String dialogMessage = 
			        	"Modifying a node to an LRS Network is not supported in this current release.";	
	            JOptionPane.showMessageDialog(rootFrame, 
	                    dialogMessage,
	                    "Adding Nodes To LRS Networks Not Supported", 
	                    JOptionPane.INFORMATION_MESSAGE);
			  return;
		  }
		  
		  // The order is: show the panel, then identifyNode (which clears the selection and the
		  // new point), then switch to EDITING_MODE.
		  ModifySDONodePanel panel = new ModifySDONodePanel (rootFrame, node);
		  // set the panel on top
		  rootFrame.setAndDisplayEditingPanel(panel);
		    
		    // set selected node
		  rootFrame.canvasPanel.identifyNode(node);
		    
		    // previous clicks while being in browsing mode should not set off
		    // an editing operation.
		  rootFrame.canvasPanel.setMode(Mode.EDITING_MODE);		    
		}
  	} catch(Throwable t) {
  		// Any Throwable from building or showing the panel is reported in a dialog and on the
  		// status line.
  		JOptionPane.showMessageDialog(rootFrame, 
  				  t.toString() + " :\n " + t.getMessage() ,
  				  "Modify Selected Node operation failure",JOptionPane.ERROR_MESSAGE);
  		  rootFrame.displayNonImmediateStatusMessage("Modify Selected Node operation failed!");
  	}
  }
  
  //-----------------------------------------------------------
  // Request to modify existing Link.
  //-----------------------------------------------------------
  private void processModifySelectedLinkRequest() {
  	
	  InformationPanel currentPanel = rootFrame.getCurrentInformationPanel();
	  
	  if (currentPanel == null || currentPanel instanceof LinkPanel == false)
	  {
	      JOptionPane.showMessageDialog(rootFrame, 
	            "You have not selected a link to modify!",
	            "Node not selected!", JOptionPane.ERROR_MESSAGE);
	  }
	  else {
	  	  Link link = ((LinkPanel)currentPanel).getLink();

	  	  // check that a network is loaded for modification of the link!
	  	  if ( rootFrame.canvasPanel.getNetwork() == null )
	  	  {
	  	      JOptionPane.showMessageDialog(rootFrame, 
	  	            "No network loaded!",
	  	            "Attempt to modify new link", JOptionPane.ERROR_MESSAGE);
	  	      return;
	  	  }
	  	  
	  	  // create and display the modify link panel
	  	  try {
		  	  Network network = rootFrame.canvasPanel.getNetwork();

			  if ( network.isLogical() ) {
			        String dialogMessage = 
			        	"Modifying a link to a Logical Network is not supported in this current release.";			        	
		            JOptionPane.showMessageDialog(rootFrame, 
		                    dialogMessage,
		                    "Modifying Links To Logical Networks Not Supported", 
		                    JOptionPane.INFORMATION_MESSAGE);
			      return;
			  }

			  if (network.isLRSGeometry()) {
					String dialogMessage = 
				        	"Modifying a link to an LRS Network is not supported in this current release.";	
		            JOptionPane.showMessageDialog(rootFrame, 
		                    dialogMessage,
		                    "Modifying Links To LRS Networks Not Supported", 
		                    JOptionPane.INFORMATION_MESSAGE);
				  return;
			  }
			  
			  // identifyLink clears the whole selection, including shapePoints and both analysis
			  // sets. It must therefore run before the link's end nodes are put into those sets
			  // below; in the other order the end nodes would be erased again.
			  rootFrame.canvasPanel.identifyLink(link);

			  ModifySDOLinkPanel panel = new ModifySDOLinkPanel (rootFrame, link);
			  // set the panel on top
			  rootFrame.setAndDisplayEditingPanel(panel); 
			  panel.addLinkCoordinates(link);
			  rootFrame.canvasPanel.setMode(Mode.EDITING_MODE);
			  // mark the link ends as the analysis start and end nodes
			  rootFrame.canvasPanel.analysisStartNodes.clear();
			  // drawDottedLineString reads only the first element of each analysis set.
			  // paintComponent calls it in EDITING_MODE to draw the dashed preview from this start
			  // node, through shapePoints, to the end node.
			  rootFrame.canvasPanel.analysisStartNodes.add(link.getStartNode());
			  rootFrame.canvasPanel.analysisEndNodes.clear();
			  rootFrame.canvasPanel.analysisEndNodes.add(link.getEndNode());

	  	  } catch (Throwable e) {
			      JOptionPane.showMessageDialog(rootFrame, 
			              e.toString() + ":\n" + e.getMessage(),
			              "Error attempting to create and display editing panel!",
			              JOptionPane.ERROR_MESSAGE);
	    }  
	  }
  }
  
  // Returns the other out-links of the start node that end at the same end node, compared by ID;
  // links in the opposite direction are not counted. Null for a null link or a start node without
  // out-links, otherwise a possibly empty array.
  private static Link [] getMultiLinks(Link link)
  {
    if (link == null)
    	return null;

    Node startNode = link.getStartNode();
    Node endNode = link.getEndNode();
    Set multiLinkSet = new HashSet();
    
    Link [] links = startNode.getOutLinks();
    
    if(links == null)
    	return null;
    	
    for(int i=0; i<links.length; i++)
    {    	
    	if(links[i].getID() != link.getID())
    	{
    		if(links[i].getEndNode().getID() == endNode.getID())
    		{
    			multiLinkSet.add(links[i]);
    		}
    	}
    }
    
    return (Link[]) multiLinkSet.toArray(new Link[0]);            
  } 
    
/**
 * Displays the given nodes as analysis start nodes.
 * @param result array of nodes
 */
void displayNodeArray(Node [] result) {
    clearSelectedFeatures();          
    if(result != null && result.length != 0) {
        Node node;
        boolean zoomNeeded = false;
        for (int i=0; i < result.length; i++) {
            node = result[i]; 
            analysisStartNodes.add(node);   
            if (NodeUtilities.nodeIsDisplayable(node) && viewport.extend(NodeUtilities.computeNodeMBH(node)))
                zoomNeeded = true;
        }  
        if (zoomNeeded)
            zoom(1.1);   
    }         
    rerender();	
}

/**
 * Displays the given links as selected links.
 * @param result array of links
 */
void displayLinkArray(Link []result){
    clearSelectedFeatures();          
    if(result != null && result.length != 0) {
        for (int i=0; i < result.length; i++)
            selectedLinks.add(result[i]);         
        zoomFit();
    }     
    rerender();             
}

///////////////////////////////////////////////////////////////////////////////
// Expand Collapse implementation
///////////////////////////////////////////////////////////////////////////////
void clearHiddenParents()
{
  hiddenNodeParents.clear();
  hiddenLinkParents.clear();
  hiddenPathParents.clear();
}
//----------------------------------------------------
  boolean isHidden(Node node)
  {
    // a node is hidden when any of its ancestors is collapsed.
    if (node == null || node.getNetwork() == null) 
      return true;
    

    if (node.getNetwork().isHierarchical() == false)
      return false;

    if (hiddenNodeParents.isEmpty())
      return false;

    // is any of its parents contained in the list
    Node parent;
    // The whole ancestor chain is checked, so collapsing a grandparent hides grandchildren too.
    // The collapsed node itself stays visible.
    for (parent = node.getParentNode(); 
        parent != null; 
        parent = parent.getParentNode())
      if (hiddenNodeParents.contains(parent))
        return true;
    
    return false;
  }
  //----------------------------------------------------
  boolean isHidden(Link link)
  {
    // a link is hidden when any of its ancestors is collapsed, or when
    // either of its end nodes is hidden.
    if (link == null || link.getNetwork() == null) return true;

    if (link.getNetwork().isHierarchical() == false)
      return false;

    // With nothing collapsed, the ancestor walks are skipped.
    if (hiddenNodeParents.isEmpty() && hiddenLinkParents.isEmpty())
      return false;

    // is any of its parents contained in the list
    Link parent;
    for (parent = link.getParentLink(); 
        parent != null; 
        parent = parent.getParentLink())
      if (hiddenLinkParents.contains(parent))
        return true;


    // A link is also hidden when either end node is hidden, so no link is drawn into a collapsed
    // group.
    Node node;
    node = link.getStartNode();
    if (isHidden(node)) 
      return true;

    node = link.getEndNode();
    if (isHidden(node)) 
      return true;

    return false;
  }
  //----------------------------------------------------
  void displayPathArray(Path []result){
    clearSelectedFeatures();          
    if(result != null && result.length != 0) {
        Node node;
        boolean zoomNeeded = false;
        for (int i=0; i < result.length; i++) {
            node = result[i].getStartNode(); 
            analysisStartNodes.add(node);   
            if (NodeUtilities.nodeIsDisplayable(node) && viewport.extend(NodeUtilities.computeNodeMBH(node)))
                zoomNeeded = true;
            
            node = result[i].getEndNode(); 
            analysisEndNodes.add(node);   
            if (NodeUtilities.nodeIsDisplayable(node) && viewport.extend(NodeUtilities.computeNodeMBH(node)))
                zoomNeeded = true;   
        }  
        if (zoomNeeded)
            zoom(1.1);   
    }     
    rerender();              	
}
//----------------------------------------------------
  public static Color getPathLinkColor(int col, Color defaultPathLinkColor)
  { // colors are used round robin; the first is the default path link color.
    Color colors[] = {defaultPathLinkColor, Color.YELLOW, Color.RED, Color.BLUE, Color.GREEN, Color.CYAN, Color.MAGENTA, 
      Color.GRAY, Color.PINK, Color.ORANGE, Color.BLACK};

    // correct the color argument if the arguments are specifying colors 
    // not existing in the array.
    if (col < 0) col = 0;

    // Indexes past the end wrap around the 11 colors: 13 becomes 2 (RED), and 22 becomes 0 (the
    // default color). Negative values all map to the default.
    while (col > colors.length - 1)
      col -= colors.length;

    return colors[col];
  }
  //----------------------------------------------------
  void processExpandCollpaseRequest(Object objects)
  {
    boolean isNode = true;
    boolean expand = true;
    if (objects instanceof Node)
    {
      Node node = (Node)objects;
      // A click toggles: a collapsed feature is expanded, anything else is collapsed. The
      // selection is cleared below because the visible features change.
      if (hiddenNodeParents.contains(node))
      {
        expand = true;
        hiddenNodeParents.remove(node);
      }
      else
      {
        expand = false;
        hiddenNodeParents.add(node);
      }
    }
    else if (objects instanceof Link)
    {
      Link link = (Link)objects;
      isNode = false;
      expand = true;
      if (hiddenLinkParents.contains(link))
      {
        expand = true;
        hiddenLinkParents.remove(link);
      }
      else
      {
        expand = false;
        hiddenLinkParents.add(link);
      }
    }
    
    // the visible features have changed, so remove the current selection.
    clearSelectedFeatures();

    // rerender only queues the render, so the status message below is shown before the canvas
    // changes and is followed by the render's own messages.
    rerender();

    if (isNode)
      if (expand)
        rootFrame.displayImmediateStatusMessage("Expand Node: " + ((Node)objects).getID());
      else
        rootFrame.displayImmediateStatusMessage("Collpase Node: " + ((Node)objects).getID());
    else if (expand)
      rootFrame.displayImmediateStatusMessage("Expand Link: " + ((Link)objects).getID());
    else 
      rootFrame.displayImmediateStatusMessage("Collpase Link: " + ((Link)objects).getID());
  }
  //----------------------------------------------------
  void processExpandAllRequest()
  {
    clearHiddenParents();

    rerender();
  }
  //----------------------------------------------------
  void collapseHierarchyLevel(int level)
  {
    // this is a hierarchical network only operation.
    if (getNetwork() != null && !getNetwork().isHierarchical()) return;
  
    // Level 1 does nothing, here and in expandHierarchicalLevel.
    if (level == 1)
      return;
  
    if (level == -1)
    { 
    	clearSelectedFeatures();
    	clearHiddenParents();
      // complete collapse; use the maximum node hierarchy level of the network.
      int [] nodeHierarchyLevels = getNetwork().getNodeHierarchyLevelArray();
      int maxHierarchyLevel = -1;
      for (int i = 0; i < nodeHierarchyLevels.length; i ++)
        if (maxHierarchyLevel < nodeHierarchyLevels[i])
          maxHierarchyLevel = nodeHierarchyLevels[i];
      // -1 selects the highest level found in getNodeHierarchyLevelArray.
      level = maxHierarchyLevel;
    }
  
    // find node of level `level'
    Node [] nodes = getNetwork().getNodeArray(level);
  
    if (nodes == null) return;
  
    clearSelectedFeatures();
    // A collapse replaces any earlier one: only this level's nodes end up in hiddenNodeParents,
    // which hides their descendants.
    clearHiddenParents();
  
    // now add each of the nodes to the hidden parents
    for (int i = 0; i < nodes.length; i ++)
      hiddenNodeParents.add(nodes[i]);
  
    rerender();
  
    rootFrame.displayImmediateStatusMessage("Collpase Hierarchy Level: " + level);
  }
  //----------------------------------------------------
  void expandHierarchicalLevel(int level)
  {
    // this is a hierarchical network only operation.
    if (getNetwork() != null && !getNetwork().isHierarchical()) return;
  
    // level -1 expands all levels.
    if (hiddenNodeParents.isEmpty())
      return;
    if (level == 1)
      return;
  
    if (level == -1)
    { 
    	clearSelectedFeatures();
    	clearHiddenParents();
    }
    else
    {
        // find node of level `level'
        Node [] nodes = getNetwork().getNodeArray(level);
      
        if (nodes == null) return;

        // Only this level's nodes are removed, so nodes collapsed at other levels stay collapsed.
        clearSelectedFeatures();

        // now remove each of the nodes from the hidden parents
        for (int i = 0; i < nodes.length; i ++)
          hiddenNodeParents.remove(nodes[i]);
    }

    rerender();

    if (level == -1)
      rootFrame.displayImmediateStatusMessage("Expand Hierarchy Level: All");
    else
      rootFrame.displayImmediateStatusMessage("Expand Hierarchy Level: " + level);
  }
}
