/*
 * Builds the editor's Analysis menu and sends each of its items to a handler that works on the
 * network loaded in the root frame's canvas panel. Most handlers first check that a network is
 * loaded, then build an analysis input panel and pass it to the root frame's
 * setAndDisplayAnalysisPanel. The minimum cost spanning tree and connected components handlers do
 * not open an input panel: they call NetworkManager directly, time the call, and register the
 * resulting panel as the most recent analysis result. The last item reads that stored result panel
 * back, redraws its result on the canvas according to its type, and shows the panel again.
 * Failures are caught and reported in modal error dialogs, so the menu's listeners never let an
 * exception escape.
 */
package oracle.spatial.network.editor;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import oracle.spatial.network.Link;
import oracle.spatial.network.NetworkManager;

/**
 * Swing menu whose handlers all rely on the rootFrame passed in, reading its canvasPanel, status
 * line, information panel area and stored most recent result. Handlers run from action listeners,
 * so the analyses they start run on whatever thread delivers the menu event.
 */
class AnalysisMenu extends JMenu {
    /**
     * Shared editor frame; every handler reads the current network through rootFrame.canvasPanel
     * and reports through this frame, so it must be set before any item can fire.
     */
    NetworkEditor rootFrame;

    /**
     * Each menu item is kept in a field, but once the constructor has run the handlers only use
     * these fields for the action listeners set up there.
     */
    JMenuItem allPathsMenuItem;
    JMenuItem reachableFromMenuItem;
    JMenuItem reachingToMenuItem;
    JMenuItem shortestPathMenuItem;
    JMenuItem nearestNeighborMenuItem;
    JMenuItem withinCostMenuItem;
    JMenuItem mcstMenuItem;
    JMenuItem tspMenuItem;
    JMenuItem componentMenuItem;
    JMenuItem maxDegMenuItem;
    JMenuItem maxFlowMenuItem;
    JMenuItem nearestReachingNeighborMenuItem;
    JMenuItem withinReachingCostMenuItem;

    /**
     * Item that redisplays whatever result panel the root frame currently stores as the most
     * recent analysis, rather than starting a new analysis.
     */
    JMenuItem mostRecentResultMenuItem;

    /**
     * Adds items in display order, path queries first and whole-network analyses last, with
     * separators between groups; the order of the add calls is the order the user sees.
     */
    public AnalysisMenu(NetworkEditor rootFrame) {
        super("Analysis");
        this.rootFrame=rootFrame;

        // Menu colors come from the root frame's oracleBlue field, so rootFrame must already be
        // initialized when this constructor runs.
        this.setBackground(this.rootFrame.oracleBlue);
        this.setForeground(Color.white);

        // Each item gets an anonymous listener that only forwards to a private handler, so the
        // dialog and panel logic lives in the handler methods below.
        shortestPathMenuItem=new JMenuItem("Shortest path between two nodes...");
        shortestPathMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
               processShortestPathAnalysisRequest();
            }
        });
        // Items are enabled unconditionally, even with no network loaded; the guard against a
        // missing network sits inside each handler instead.
        shortestPathMenuItem.setEnabled(true);
        this.add(shortestPathMenuItem);

        allPathsMenuItem=new JMenuItem("All paths between two nodes...");
        allPathsMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
               processAllPathsAnalysisRequest();
            }
        });
        allPathsMenuItem.setEnabled(true);
        this.add(allPathsMenuItem);

        // Separators split the menu into groups: path queries, reachability, nearest neighbors,
        // cost limits, and whole-network analyses.
        this.addSeparator();

        reachableFromMenuItem=new JMenuItem("Nodes reachable from a given node...");
        reachableFromMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
               processReachableFromAnalysisRequest();
            }
        });
        reachableFromMenuItem.setEnabled(true);
        this.add(reachableFromMenuItem);

        reachingToMenuItem=new JMenuItem("Nodes capable of reaching a given node...");
        reachingToMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
               processReachingToAnalysisRequest();
            }
        });
        reachingToMenuItem.setEnabled(true);
        this.add(reachingToMenuItem);

        this.addSeparator();

        nearestNeighborMenuItem=new JMenuItem("Nearest n Nodes from a given node...");
        nearestNeighborMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
               processNearestNeighborAnalysisRequest();
            }
        });
        nearestNeighborMenuItem.setEnabled(true);
        this.add(nearestNeighborMenuItem);

        nearestReachingNeighborMenuItem=new JMenuItem("Nearest n Reaching Nodes from a given node...");
        nearestReachingNeighborMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
               processNearestReachingNeighborAnalysisRequest();
            }
        });
        nearestReachingNeighborMenuItem.setEnabled(true);
        this.add(nearestReachingNeighborMenuItem);

        this.addSeparator();

        withinCostMenuItem=new JMenuItem("All nodes within cost c from a given node...");
        withinCostMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
               processWithinCostAnalysisRequest();
            }
        });
        withinCostMenuItem.setEnabled(true);
        this.add(withinCostMenuItem);

        withinReachingCostMenuItem=new JMenuItem("All nodes within reaching cost c from a given node...");
        withinReachingCostMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
               processWithinReachingCostAnalysisRequest();
            }
        });
        withinReachingCostMenuItem.setEnabled(true);
        this.add(withinReachingCostMenuItem);

        this.addSeparator();

        // No trailing ellipsis here because this item computes its result at once without asking
        // the user for input, unlike the items that open an input panel.
        mcstMenuItem=new JMenuItem("Minimum Cost Spanning Tree");
        mcstMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
               processMCSTAnalysisRequest();
            }
        });
        mcstMenuItem.setEnabled(true);
        this.add(mcstMenuItem);

        tspMenuItem=new JMenuItem("Travelling Salesman Problem...");
        tspMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
               processTSPAnalysisRequest();
            }
        });
        tspMenuItem.setEnabled(true);
        this.add(tspMenuItem);

        componentMenuItem=new JMenuItem("Connected Components...");
        componentMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
               processComponentAnalysisRequest();
            }
        });
        componentMenuItem.setEnabled(true);
        this.add(componentMenuItem);

        maxDegMenuItem=new JMenuItem("Maximum Degree...");
        maxDegMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
               processMaxDegAnalysisRequest();
            }
        });
        maxDegMenuItem.setEnabled(true);
        this.add(maxDegMenuItem);

        maxFlowMenuItem=new JMenuItem("Max. Flow...");
        maxFlowMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
               processMaxFlowAnalysisRequest();
            }
        });
        maxFlowMenuItem.setEnabled(true);
        this.add(maxFlowMenuItem);

        this.addSeparator();

        // Placed after the last separator, apart from the analyses, because it reruns none of them
        // and only restores a stored result.
        mostRecentResultMenuItem=new JMenuItem("Most recent analysis result");
        mostRecentResultMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
               processMostRecentAnalysisResultRequest();
            }
        });
        mostRecentResultMenuItem.setEnabled(true);
        this.add(mostRecentResultMenuItem);
    }

    /**
     * Handlers that open an input panel share one shape: refuse with an error dialog when no
     * network is loaded, otherwise build the panel and hand it to the root frame to display.
     */
    private void processAllPathsAnalysisRequest() {
        // A null network means nothing is loaded; building the panel without one would have
        // nothing to analyze, so the handler returns after the dialog.
        if(rootFrame.canvasPanel.getNetwork()==null) {
            JOptionPane.showMessageDialog(rootFrame,
                                          "No network loaded!",
                                          "Attempt to conduct analysis",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Catching Throwable keeps any error raised while building or showing the panel, including
        // Errors, out of the event listener and turns it into a dialog.
        try {
            AllPathsAnalysisPanel analysisPanel=new AllPathsAnalysisPanel(rootFrame);
            rootFrame.setAndDisplayAnalysisPanel(analysisPanel);
        }
        catch (Throwable e) {
            // The dialog text is the exception's toString followed by its message on a new line,
            // so the message text appears after the class name and again on the second line.
            JOptionPane.showMessageDialog(rootFrame,
                                          e.toString()+":\n"+e.getMessage(),
                                          "Error attempting to create and display analysis panel!",
                                          JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Same guard-and-open shape as the all paths handler, opening the panel for nodes reachable
     * from a chosen node.
     */
    private void processReachableFromAnalysisRequest() {
        if(rootFrame.canvasPanel.getNetwork()==null) {
            JOptionPane.showMessageDialog(rootFrame,
                                          "No network loaded!",
                                          "Attempt to conduct analysis",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            ReachableFromAnalysisPanel analysisPanel=new ReachableFromAnalysisPanel(rootFrame);
            rootFrame.setAndDisplayAnalysisPanel(analysisPanel);
        }
        catch (Throwable e) {
            JOptionPane.showMessageDialog(rootFrame,
                                          e.toString()+":\n"+e.getMessage(),
                                          "Error attempting to create and display analysis panel!",
                                          JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Same guard-and-open shape, opening the panel for nodes that can reach a chosen node.
     */
    private void processReachingToAnalysisRequest() {
        if(rootFrame.canvasPanel.getNetwork()==null) {
            JOptionPane.showMessageDialog(rootFrame,
                                          "No network loaded!",
                                          "Attempt to conduct analysis",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            ReachingToAnalysisPanel analysisPanel=new ReachingToAnalysisPanel(rootFrame);
            rootFrame.setAndDisplayAnalysisPanel(analysisPanel);
        }
        catch (Throwable e) {
            JOptionPane.showMessageDialog(rootFrame,
                                          e.toString()+":\n"+e.getMessage(),
                                          "Error attempting to create and display analysis panel!",
                                          JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Same guard-and-open shape, opening the shortest path panel; this is the first item in the
     * menu.
     */
    private void processShortestPathAnalysisRequest() {
        if(rootFrame.canvasPanel.getNetwork()==null) {
            JOptionPane.showMessageDialog(rootFrame,
                                          "No network loaded!",
                                          "Attempt to conduct analysis",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            ShortestPathAnalysisPanel analysisPanel=new ShortestPathAnalysisPanel(rootFrame);
            rootFrame.setAndDisplayAnalysisPanel(analysisPanel);
        }
        catch (Throwable e) {
            JOptionPane.showMessageDialog(rootFrame,
                                          e.toString()+":\n"+e.getMessage(),
                                          "Error attempting to create and display analysis panel!",
                                          JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Same guard-and-open shape, opening the panel for the nearest n nodes.
     */
    private void processNearestNeighborAnalysisRequest() {
        if(rootFrame.canvasPanel.getNetwork()==null) {
            JOptionPane.showMessageDialog(rootFrame,
                                          "No network loaded!",
                                          "Attempt to conduct analysis",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            NearestNeighborAnalysisPanel analysisPanel=new NearestNeighborAnalysisPanel(rootFrame);
            rootFrame.setAndDisplayAnalysisPanel(analysisPanel);
        }
        catch (Throwable e) {
            JOptionPane.showMessageDialog(rootFrame,
                                          e.toString()+":\n"+e.getMessage(),
                                          "Error attempting to create and display analysis panel!",
                                          JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Same guard-and-open shape, opening the panel for the nearest n reaching nodes.
     */
    private void processNearestReachingNeighborAnalysisRequest() {
        if(rootFrame.canvasPanel.getNetwork()==null) {
            JOptionPane.showMessageDialog(rootFrame,
                                          "No network loaded!",
                                          "Attempt to conduct analysis",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            NearestReachingNeighborAnalysisPanel analysisPanel=new NearestReachingNeighborAnalysisPanel(rootFrame);
            rootFrame.setAndDisplayAnalysisPanel(analysisPanel);
        }
        catch (Throwable e) {
            JOptionPane.showMessageDialog(rootFrame,
                                          e.toString()+":\n"+e.getMessage(),
                                          "Error attempting to create and display analysis panel!",
                                          JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Same guard-and-open shape, opening the panel for nodes within a cost limit.
     */
    private void processWithinCostAnalysisRequest() {
        if(rootFrame.canvasPanel.getNetwork()==null) {
            JOptionPane.showMessageDialog(rootFrame,
                                          "No network loaded!",
                                          "Attempt to conduct analysis",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            WithinCostAnalysisPanel analysisPanel=new WithinCostAnalysisPanel(rootFrame);
            rootFrame.setAndDisplayAnalysisPanel(analysisPanel);
        }
        catch (Throwable e) {
            JOptionPane.showMessageDialog(rootFrame,
                                          e.toString()+":\n"+e.getMessage(),
                                          "Error attempting to create and display analysis panel!",
                                          JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Same guard-and-open shape, opening the panel for nodes within a reaching cost limit.
     */
    private void processWithinReachingCostAnalysisRequest() {
        if(rootFrame.canvasPanel.getNetwork()==null) {
            JOptionPane.showMessageDialog(rootFrame,
                                          "No network loaded!",
                                          "Attempt to conduct analysis",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            WithinReachingCostAnalysisPanel analysisPanel=new WithinReachingCostAnalysisPanel(rootFrame);
            rootFrame.setAndDisplayAnalysisPanel(analysisPanel);
        }
        catch (Throwable e) {
            JOptionPane.showMessageDialog(rootFrame,
                                          e.toString()+":\n"+e.getMessage(),
                                          "Error attempting to create and display analysis panel!",
                                          JOptionPane.ERROR_MESSAGE);
        }

    }


    /**
     * Computes the minimum cost spanning tree right away, with no input panel, because it needs
     * nothing but the loaded network.
     */
    private void processMCSTAnalysisRequest() {
        if(rootFrame.canvasPanel.getNetwork()==null) {
            JOptionPane.showMessageDialog(rootFrame,
                                          "No network loaded!",
                                          "Attempt to conduct analysis",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            // The status message is set before the computation, which runs synchronously in this
            // handler, so the text stays up while the call is in progress.
            rootFrame.displayImmediateStatusMessage("Computing MCST...");
            // Wall-clock times taken just before and after the NetworkManager call; their
            // difference in milliseconds is passed to the result panel, for example 1500 and 1742
            // give 242.
            long startTime=System.currentTimeMillis();
            Link [] mcstLinks=NetworkManager.mcstLinkArray(rootFrame.canvasPanel.getNetwork());
            long endTime=System.currentTimeMillis();
            // A null array and an empty array are treated the same way, as no spanning tree, so no
            // result panel is created and the stored most recent result is left as it was.
            if(mcstLinks==null || mcstLinks.length==0) {
                JOptionPane.showMessageDialog(rootFrame,
                                              "No Minimum Cost Spanning Tree!",
                                              "MCST analysis",
                                              JOptionPane.INFORMATION_MESSAGE);
                rootFrame.displayNonImmediateStatusMessage("No MCST.");
                // Puts the general network information back in the information area, so the user
                // is not left looking at a stale result panel.
                rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
            }
            else {
                // The result is shown in three steps: display the panel, store it as the most
                // recent result so the last menu item can bring it back, then draw the tree links
                // on the canvas.
                rootFrame.displayNonImmediateStatusMessage("Computing MCST...done.");
                MCSTResultPanel resultPanel=new MCSTResultPanel(mcstLinks, endTime-startTime, rootFrame);
                rootFrame.displayInformationPanel(resultPanel);
                rootFrame.setMostRecentAnalysisResultPanel(resultPanel);
                rootFrame.canvasPanel.displayMCSTResult(mcstLinks);
            }
        }
        catch (Throwable e) {
            JOptionPane.showMessageDialog(rootFrame,
                                          e.toString()+" :\n "+e.getMessage(),
                                          "Minimum Cost Spanning Tree analysis failure",
                                          JOptionPane.ERROR_MESSAGE);
            rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
            rootFrame.displayNonImmediateStatusMessage("MCST analysis failed.");
        }

    }

    /**
     * Same guard-and-open shape, opening the travelling salesman panel.
     */
    private void processTSPAnalysisRequest() {
        if(rootFrame.canvasPanel.getNetwork()==null) {
            JOptionPane.showMessageDialog(rootFrame,
                                          "No network loaded!",
                                          "Attempt to conduct analysis",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            TSPAnalysisPanel analysisPanel=new TSPAnalysisPanel(rootFrame);
            rootFrame.setAndDisplayAnalysisPanel(analysisPanel);
        }
        catch (Throwable e) {
            JOptionPane.showMessageDialog(rootFrame,
                                          e.toString()+":\n"+e.getMessage(),
                                          "Error attempting to create and display analysis panel!",
                                          JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Counts connected components right away, with no input panel, timing the call the same way as
     * the spanning tree handler.
     */
    private void processComponentAnalysisRequest() {
        if(rootFrame.canvasPanel.getNetwork()==null) {
            JOptionPane.showMessageDialog(rootFrame,
                                          "No network loaded!",
                                          "Attempt to conduct analysis",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            rootFrame.displayImmediateStatusMessage("Computing Components...");
            long startTime=System.currentTimeMillis();
            // Only a count comes back, so there is no separate empty-result branch; a count of
            // zero is still passed to the result panel and stored as the most recent result.
            int componentCount=NetworkManager.findConnectedComponents(rootFrame.canvasPanel.getNetwork());
            long endTime=System.currentTimeMillis();
            rootFrame.displayNonImmediateStatusMessage("Computing Components...done.");
            // The elapsed time is the difference of the two millisecond readings around the call;
            // unlike the spanning tree handler, nothing is drawn on the canvas here.
            ComponentResultPanel resultPanel=new ComponentResultPanel(componentCount, endTime-startTime, rootFrame);
            rootFrame.displayInformationPanel(resultPanel);
            rootFrame.setMostRecentAnalysisResultPanel(resultPanel);
        }
        catch (Throwable e) {
            JOptionPane.showMessageDialog(rootFrame,
                                          e.toString()+" :\n "+e.getMessage(),
                                          "Component analysis failure",
                                          JOptionPane.ERROR_MESSAGE);
            rootFrame.displayNetworkInformation(rootFrame.canvasPanel.getNetwork());
            rootFrame.displayNonImmediateStatusMessage("Component analysis failed.");
        }

    }


    /**
     * Same guard-and-open shape, opening the maximum degree panel.
     */
    private void processMaxDegAnalysisRequest() {
        if(rootFrame.canvasPanel.getNetwork()==null) {
            JOptionPane.showMessageDialog(rootFrame,
                                          "No network loaded!",
                                          "Attempt to conduct analysis",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            MaxDegAnalysisPanel analysisPanel=new MaxDegAnalysisPanel(rootFrame);
            rootFrame.setAndDisplayAnalysisPanel(analysisPanel);
        }
        catch (Throwable e) {
            JOptionPane.showMessageDialog(rootFrame,
                                          e.toString()+":\n"+e.getMessage(),
                                          "Error attempting to create and display analysis panel!",
                                          JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Same guard-and-open shape, opening the maximum flow panel.
     */
    private void processMaxFlowAnalysisRequest() {
        if(rootFrame.canvasPanel.getNetwork()==null) {
            JOptionPane.showMessageDialog(rootFrame,
                                          "No network loaded!",
                                          "Attempt to conduct analysis",
                                          JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            MaxFlowAnalysisPanel analysisPanel=new MaxFlowAnalysisPanel(rootFrame);
            rootFrame.setAndDisplayAnalysisPanel(analysisPanel);
        }
        catch (Throwable e) {
            JOptionPane.showMessageDialog(rootFrame,
                                          e.toString()+":\n"+e.getMessage(),
                                          "Error attempting to create and display analysis panel!",
                                          JOptionPane.ERROR_MESSAGE);
        }

    }


    /**
     * Needs no loaded network check because it only uses the panel already stored on the root
     * frame; a null panel means no result is stored and ends with an error dialog.
     */
    private void processMostRecentAnalysisResultRequest() {
        InformationPanel ip=rootFrame.getMostRecentAnalysisResultPanel();
        if(ip==null) {
           JOptionPane.showMessageDialog(rootFrame,
                                         "No analysis results!",
                                         "Attempt to retrieve most recent analysis result",
                                         JOptionPane.ERROR_MESSAGE);
           return;
       }

       // Switches the canvas to browsing mode before redrawing, so the restored result is shown in
       // the same state whichever editing mode was active.
       rootFrame.canvasPanel.setMode(Mode.BROWSING_MODE);

       // The first instanceof test that matches decides the branch, so if one of these result
       // classes ever extends another, the subclass test must come first. The shortest path branch
       // shows the path directly and does not call reset.
       if(ip instanceof ShortestPathResultPanel) {
           ShortestPathResultPanel spanel=(ShortestPathResultPanel)ip;
           rootFrame.canvasPanel.showcasePath(spanel.getPath());
       }
       else if(ip instanceof AllPathsResultPanel) {
           AllPathsResultPanel apanel=(AllPathsResultPanel)ip;
           apanel.reset();
           rootFrame.canvasPanel.displayAllPathsResult(apanel.getPathArray());
       }
       else if(ip instanceof NearestNeighborResultPanel) {
           NearestNeighborResultPanel npanel=(NearestNeighborResultPanel)ip;
           npanel.reset();
           rootFrame.canvasPanel.displayNearestNeighborResult(npanel.getPathArray());
       }
       else if(ip instanceof NearestReachingNeighborResultPanel) {
           NearestReachingNeighborResultPanel nrpanel=(NearestReachingNeighborResultPanel)ip;
           nrpanel.reset();
           rootFrame.canvasPanel.displayNearestReachingNeighborResult(nrpanel.getPathArray());
       }
       else if(ip instanceof WithinReachingCostResultPanel) {
           WithinReachingCostResultPanel wrpanel=(WithinReachingCostResultPanel)ip;
           wrpanel.reset();
           rootFrame.canvasPanel.displayWithinReachingCostResult(wrpanel.getPathArray());
       }
       else if(ip instanceof WithinCostResultPanel) {
           WithinCostResultPanel wpanel=(WithinCostResultPanel)ip;
           wpanel.reset();
           rootFrame.canvasPanel.displayWithinCostResult(wpanel.getPathArray());
       }
       else if(ip instanceof ReachableFromResultPanel) {
           ReachableFromResultPanel rfpanel=(ReachableFromResultPanel)ip;
           rfpanel.reset();
           rootFrame.canvasPanel.displayReachableFromResult(rfpanel.getStartNodeID(), rfpanel.getNodeArray());
       }
       else if(ip instanceof ReachingToResultPanel) {
           ReachingToResultPanel rtpanel=(ReachingToResultPanel)ip;
           rtpanel.reset();
           rootFrame.canvasPanel.displayReachingToResult(rtpanel.getEndNodeID(), rtpanel.getNodeArray());
       }
       else if(ip instanceof MCSTResultPanel) {
           MCSTResultPanel mpanel=(MCSTResultPanel)ip;
           mpanel.reset();
           rootFrame.canvasPanel.displayMCSTResult(mpanel.getLinkArray());
       }
       else if(ip instanceof MaxFlowResultPanel) {
           MaxFlowResultPanel mfpanel=(MaxFlowResultPanel)ip;
           mfpanel.reset();
           rootFrame.canvasPanel.displayMaxFlowResult(mfpanel.getSourceNodeID(), mfpanel.getSinkNodeID(),
                                                      mfpanel.getLinkFlowVec());
        }
       else if(ip instanceof TSPResultPanel) {
           TSPResultPanel tspanel=(TSPResultPanel)ip;
           tspanel.reset();
           rootFrame.canvasPanel.displayTSPResult(tspanel.getTSPPath());
       }
        else if(ip instanceof MaxDegResultPanel) {
           MaxDegResultPanel mdpanel=(MaxDegResultPanel)ip;
           mdpanel.reset();
           rootFrame.canvasPanel.displayMaxDegResult(mdpanel.getNodeArray(), mdpanel.getDegreeType());
       }

        // Runs after every branch, so a stored panel of any other type is still shown in the
        // information area, just with no matching canvas redraw.
        rootFrame.displayInformationPanel(ip);
   }

}
