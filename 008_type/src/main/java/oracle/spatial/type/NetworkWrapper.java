/*
 * Exposes in-memory network graphs to SQL callers through static functions. A network is created
 * in memory or read from the database under a trimmed, uppercased name and kept in maps, while
 * mapwins records whether it was read for update. Each map operation checks the map name and its
 * id arguments, looks the Network up, delegates to Network, Node, Link, Path, NetworkFactory or
 * NetworkManager, and converts the result to NUMBER, SdoNumberArray, SdoGeometry or a TRUE/FALSE
 * string. A map must be created or read before other calls name it, and writeMap refuses while
 * another map holds the update window. The map methods synchronize on the class and share the
 * connection oconn.
 */
package oracle.spatial.type;

import java.awt.geom.Point2D;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.network.Link;
import oracle.spatial.network.Network;
import oracle.spatial.network.NetworkConstraint;
import oracle.spatial.network.NetworkDataException;
import oracle.spatial.network.NetworkFactory;
import oracle.spatial.network.NetworkManager;
import oracle.spatial.network.Node;
import oracle.spatial.network.Path;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

/**
 * The NetworkWrapper class provides a wrapper interface
 * to JAVA classes such as Network, Node, Link and Path.
 * The primary role of this class is to provide
 * an interface to call methods in the JAVA classes
 * so that these methods can be invoked within
 * SQL statements.
 */
public class NetworkWrapper {
    /**
     * Registry of loaded networks keyed by the normalized map name, so " roads " is stored as
     * ROADS. The create and read methods put entries and dropMap removes them. checkMapParam
     * treats a key as present only when its value is non-null, so each lookup made after
     * checkMapParam gets a Network to cast.
     */
    private static HashMap maps = new HashMap();   /// MapName to Network
    /**
     * Holds the same keys as maps, because each put and remove is done on both. A null value marks
     * a map that is read-only or built in memory; WHOLE_NET marks a map read for update.
     * checkSingleUpdatable and checkWinOverlap scan these values, and setMapToReadOnly sets a
     * value back to null after a failed write.
     */
    private static HashMap mapwins = new HashMap();  /// MapName to Point[2] (window)
    /**
     * Connection shared by the database steps: reading and writing networks, the schema and
     * constraint calls, and converting SdoGeometry to and from STRUCT. The static initializer sets
     * it and getConnection replaces it.
     */
    private static OracleConnection oconn = null;
    private static long DEFAULT_HEAP_SIZE = 512000000L;

    /**
     * Update window covering the whole coordinate plane, with corners at minus and plus
     * Double.MAX_VALUE. readMap stores this exact array for maps read for update. Because its
     * corner (-MAX, -MAX) lies within any other WHOLE_NET window under the inclusive test in
     * checkWinOverlap, a second map read for update is rejected while one already holds it.
     */
    private static final Point2D[] WHOLE_NET = new Point2D[] {
                                               /// minX, minY
                                               new Point2D.Double(-Double.MAX_VALUE, -Double.MAX_VALUE),  
                                               /// maxX, maxY
                                               new Point2D.Double(Double.MAX_VALUE, Double.MAX_VALUE)};  


    /// error message
    private static final String MSG_INVALID_SDO_ORDINATES = "invalid SDO_ORDINATE_ARRAY value";
    /**
     * Message texts for the IllegalArgumentException raised by the check helpers; the texts ending
     * in ": " have a map key or parameter name appended where they are thrown.
     */
    private static final String MSG_INVALID_MAP_NAME = "invalid map name";
    private static final String MSG_UPDATABLE_MAP_EXIST = "an updatable map already exists: ";
    private static final String MSG_INVALID_WIN_VALUES = "invalid window specification";

    private static final String MSG_MAP_NOT_EXIST = "the specified map does not exist";
    private static final String MSG_MAP_EXIST = "a map by the same name already exists";

    private static final String MSG_INVALID_NETWORK_NAME = "invalid network name";
    private static final String MSG_INVALID_NETWORKID = "invalid network id value";
    private static final String MSG_INVALID_NODEID = "invalid node id value";
    private static final String MSG_INVALID_COMP_NO = "invalid component number value";
    private static final String MSG_INVALID_LINKID = "invalid link id value";
    private static final String MSG_INVALID_PATHID = "invalid path id value";
    private static final String MSG_INVALID_COST = "invalid cost value";
    private static final String MSG_INVALID_NO_OF_SOLUTIONS = "invalid number of solutions value";
    private static final String MSG_INVALID_COST_LIMIT = "invalid cost limit value";
    private static final String MSG_INVALID_DEPTH_LIMIT = "invalid depth limit value";
    private static final String MSG_INVALID_TOLERANCE = "invalid tolerance value";
    private static final String MSG_INVALID_LEVEL = "invalid hirarchical level";
    private static final String MSG_INVALID_NO_OF_NEIGHBORS = "invalid value for number of neighbors";
    /**
     * checkNullValue appends the parameter name, so a null x argument reports "null value found
     * for parameter: x".
     */
    private static final String MSG_PARAM_HAS_NULL_VALUE = "null value found for parameter: ";
    private static final String MSG_INVALID_PATH_IDS = "path ids is null or empty";
    private static final String MSG_INVALID_ACTIVE_VALUE="an active string value is invalid";
    private static final String MSG_INVALID_BOOL_VALUE = "a boolean string value is null or empty";

    private static final String MSG_INVALID_NODE_GEOM = "node geometry is not well formed";
    private static final String MSG_INVALID_GEOM = "geometry is not well formed";
    private static final String MSG_INVALID_LINK_COORDS = "link coordinates are not well formed";
    private static final String MSG_INVALID_NODE_COORD = "node coordinate is not well formed";

    private static final String MSG_INVALID_NODE_GTYPE = "gtype value of a node geometry is not valid";
    private static final String MSG_MIX_SRID = "mixed SRID";
    
    private static final String MSG_INVALID_LINK_GEOM = "link geometry is not well formed";
    private static final String MSG_INVALID_LINK_GTYPE = "gtype value of an link geometry is not valid";

    private static final String MSG_INVALID_LINKS_COORDS = "link array is null or empty or a link elment is null or empty"; 


    /**
     * checkWinOverlap appends the key of the map whose window was hit, for example "cannot load
     * for update: window overlapped with map ROADS".
     */
    private static final String MSG_WIN_OVERLAP_WITH = "cannot load for update: window overlapped with map ";
    private static final String MSG_RB_SAVEPOINT = "NetworkWrapper: transaction is rolled back to savepoint at the beginning of the call";
    private static final String MSG_MAP_CLEARED = "NetworkWrapper: map is cleared and reset to default values";
    /**
     * Appended directly after the database message by checkORA14552Exception, which is why the
     * text begins with a semicolon.
     */
    private static final String MSG_FUN_CANT_PERF_DDL_DML_IN_QRY = "; use a call statement or a PL/SQL program to execute the function";
    private static final String MSG_NO_UPDATABLE_MAP_EXIST = "no updatable map has been created";


    /**
     * Every member is static, so the private constructor keeps code outside the class from
     * creating instances.
     */
    private NetworkWrapper(){}



    /*
     * static initializer - get a standard database connection
     */
    static {
        // Runs once when the class loads. The driver class is loaded first, then defaultConnection
        // supplies the connection of the database session the code runs in, and auto-commit is
        // turned off so network changes stay uncommitted until the caller commits or rolls back.
        try {
            Class.forName("oracle.jdbc.driver.OracleDriver");

            /* get the default connection */
            oconn = (OracleConnection) (new OracleDriver()).defaultConnection();
            oconn.setAutoCommit(false);
        } catch (NoClassDefFoundError e) {
            System.err.println(e.toString());
        } catch (Exception e) {
           
        }
    }


 /*
  * Check the network name parameter.
  * 
  * If the map name is null or its length is zero, an IllegalArgumentException will be thrown.
  * Otherwise, returns the map key (network name in uppercase). 
  */
  private static String checkNewMapParam(String mapName) throws IllegalArgumentException {
       // Normalizes the name by trimming and uppercasing, so " roads " and "ROADS" name the same
       // map, and rejects a name that is already registered. The create and read methods call it
       // with the output of checkNetworkParam; repeating trim and uppercase on that text leaves it
       // unchanged.
       if (mapName == null || mapName.trim().length() == 0) 
          throw new IllegalArgumentException(MSG_INVALID_MAP_NAME);

       String mapKey = mapName.trim().toUpperCase();
       if (maps.get(mapKey) != null) {
           throw new IllegalArgumentException(MSG_MAP_EXIST);
       }
       return mapKey;
  }


 /*
  * Check the map name parameter.
  * 
  * If the map name is null or its length is zero, an IllegalArgumentException will be thrown.
  * Otherwise, returns the map key (network name in uppercase). 
  */
  private static String checkMapParam(String mapName) throws IllegalArgumentException {
       // Same normalization as checkNewMapParam, but the map must exist. Most operations call it
       // before their id checks, so an unknown name fails with "the specified map does not exist"
       // even when an id is also null.
       if (mapName == null || mapName.trim().length() == 0) 
          throw new IllegalArgumentException(MSG_INVALID_MAP_NAME);

       String mapKey = mapName.trim().toUpperCase();
       if (maps.get(mapKey) == null) {
           throw new IllegalArgumentException(MSG_MAP_NOT_EXIST);
       }
       return mapKey;
  }


 /*
  * Check the network name parameter.
  * 
  * If the network name is null or its length is zero, an IllegalArgumentException will be thrown.
  * Otherwise, returns the network name in uppercase. 
  */
  private static String checkNetworkParam(String networkName) throws IllegalArgumentException {
       // Only normalizes and rejects blank names, without consulting the registry. Creation and
       // reading use it before checkNewMapParam, and the schema and constraint methods use it
       // alone because they act on database tables rather than on a loaded map.
       if (networkName == null || networkName.trim().length() == 0) 
          throw new IllegalArgumentException(MSG_INVALID_NETWORK_NAME);

       return networkName.trim().toUpperCase();
  }

 /*
  * check level parameter
  */
  private static void checkLevelParam(NUMBER level) throws IllegalArgumentException {
       // Only null and negative levels are rejected; a level of 0 passes and reaches readMap and
       // the level setters unchanged.
       if (level == null || level.sign() < 0) {
          throw new IllegalArgumentException(MSG_INVALID_LEVEL); 
       } 
       return;
  }

 /*
  * check tolerance parameter
  */
  private static void checkToleranceParam(NUMBER tolerance) throws IllegalArgumentException {
       // Same sign rule as the level check: a tolerance of 0 is accepted, -0.5 is not.
       if (tolerance == null || tolerance.sign() < 0) {
          throw new IllegalArgumentException(MSG_INVALID_TOLERANCE); 
       } 
       return;
  }

 /*
  * check component number parameter
  */
  private static void checkComponentNoParam(NUMBER componentNo) throws IllegalArgumentException {
       // Component numbers follow the same rule: null or negative fails, 0 and above pass.
       if (componentNo == null || componentNo.sign() < 0) {
          throw new IllegalArgumentException(MSG_INVALID_COMP_NO); 
       } 
       return;
  }

 /*
  * check cost parameter
  */
  private static void checkCostParam(NUMBER cost) throws IllegalArgumentException {
       if (cost == null) { /// cost can be negative
          throw new IllegalArgumentException(MSG_INVALID_COST); 
       } 
       return;
  }

 /*
  * check boolean string parameter
  */
  private static boolean checkBoolStringParam(String the_bool) throws IllegalArgumentException {
       // Reads boolean text by its first character only: "TRUE", "true" and "t" give true, while
       // "FALSE", "yes" and "1" give false. The text is not trimmed, so " TRUE" with a leading
       // space gives false; only null or empty text throws.
       if (the_bool == null || the_bool.length() == 0) {
          throw new IllegalArgumentException(MSG_INVALID_BOOL_VALUE);
       } 

       boolean bv = false;
       if (the_bool.charAt(0) == 'T' || the_bool.charAt(0) == 't') {
           bv = true;
       }
       return bv;
  }

 /*
  * check link id parameter
  */
  private static void checkLinkIdParam(NUMBER linkId) throws IllegalArgumentException {
       // The link, network, node and path id checks only reject null; zero and negative ids go on
       // to the Network lookups as they are.
       if (linkId == null) {
          throw new IllegalArgumentException(MSG_INVALID_LINKID);
       } 
       return;
  }

 /*
  * check network id parameter
  */
  private static void checkNetworkIdParam(NUMBER netId) throws IllegalArgumentException {
       if (netId == null) {
          throw new IllegalArgumentException(MSG_INVALID_NETWORKID);
       }
       return;
  }

 /*
  * check node id parameter
  */
  private static void checkNodeIdParam(NUMBER nodeId) throws IllegalArgumentException {
       if (nodeId == null) {
          throw new IllegalArgumentException(MSG_INVALID_NODEID);
       }
       return;
  }

 /*
  * check path id parameter
  */
  private static void checkPathIdParam(NUMBER pathId) throws IllegalArgumentException {
       if (pathId == null) {
          throw new IllegalArgumentException(MSG_INVALID_PATHID);
       }
       return;
  }

 /*
  * check the specified parameter for the null value.
  */
  private static void checkNullValue(Object obj, String param) {
    // Used for arguments that have no range rule, such as coordinates, measures, geometry ids and
    // external ids.
    if (obj == null)
       throw new IllegalArgumentException(MSG_PARAM_HAS_NULL_VALUE + param);
  }

 /*
  * check a window parameter
  */
  private static void checkWinParams(NUMBER minX, NUMBER minY, NUMBER maxX, NUMBER maxY) throws IllegalArgumentException {
      // The short-circuit || tests all four values for null before any doubleValue call. Equal
      // bounds pass, so minX = maxX = 5 is an accepted degenerate window, while minX = 6 with maxX
      // = 5 fails.
      if (minX == null || minY == null || maxX == null || maxY == null 
             || minX.doubleValue() > maxX.doubleValue() || minY.doubleValue() > maxY.doubleValue())
        throw new IllegalArgumentException(MSG_INVALID_WIN_VALUES);
  }



 /*
  * check whether this mapName is an updatable map.
  * 
  * If an map is updatable, the corresponding window is not null
  * in the mapwins hash map.
  */
  private static String checkSingleUpdatable(String mapName) throws IllegalArgumentException {
       // Confirms the map exists, then scans mapwins for an entry with a non-null window. The
       // first such entry decides: if it is this map the key is returned, otherwise the call fails
       // naming the other map. When no map holds a window the key is returned as well, so a
       // read-only or in-memory map can be written while no map is read for update.
       String mapKey = checkMapParam(mapName);
       String key = null;
       Point2D[] win = null;
       for (Iterator it=mapwins.entrySet().iterator(); it.hasNext();) {
           Map.Entry e = (Map.Entry) it.next();
           key = (String) e.getKey();
           win = (Point2D[]) e.getValue();

           // Read-only and in-memory maps carry a null window and never block the write.
           if (win == null) continue;

           /// we found an updatable map
           /// it has to be the same one
           if (key.equals(mapKey)) {
              return mapKey;
           } 
           // Example: with ROADS read for update, writeMap("rail") fails with "an updatable map
           // already exists: ROADS".
           throw new IllegalArgumentException(MSG_UPDATABLE_MAP_EXIST + key);
       }
      
       /// we didn't find any updatable map       
       return mapKey;
  }

 /*
  * set the updatable map to read only
  */
  private static void setMapToReadOnly(String mapName) throws IllegalArgumentException 
  {
       // Keys are compared exactly, without trimming or uppercasing, so the caller must pass an
       // already normalized key; writeMap passes the one returned by checkSingleUpdatable. The map
       // stays registered in maps and only its window becomes null; an unknown key changes
       // nothing. Setting the value through Map.Entry.setValue during iteration does not change
       // the HashMap's structure, so the iterator remains usable.
       if (mapName == null || mapName.trim().length() == 0) 
          throw new IllegalArgumentException(MSG_INVALID_MAP_NAME);

       Point2D[] win = null;
       String key = null;
       for (Iterator it=mapwins.entrySet().iterator(); it.hasNext();) {
           Map.Entry e = (Map.Entry) it.next();
           key = (String) e.getKey();
           win = (Point2D[]) e.getValue();
           
           if (key.equals(mapName)) {
                e.setValue(null);
                break;
           }
       }
  }

 /*
  * check whether the exception is a ORA-14552 or ORA-14551 exception.
  */
  private static void checkORA14552Exception(Exception e) throws SQLException {
       // Returns quietly unless the message contains ORA-14552 or ORA-14551, the database errors
       // raised when a function called from a query tries to commit or run DDL or DML. For those
       // it throws a new SQLException whose text is the original message followed by the hint to
       // run the function from a call statement or PL/SQL; the original exception is not attached
       // as cause.
       String errMsg = e.getMessage();
       if (errMsg.indexOf("ORA-14552") == -1 
              && errMsg.indexOf("ORA-14551") == -1
          )
          return;
       
       /* for an ORA-14552 or ORA-14551 exception
       /* append the 'instructions' message to the 
       /* message in the generated exception
       */ 
       throw new SQLException(e.getMessage() + MSG_FUN_CANT_PERF_DDL_DML_IN_QRY);
  }

 /*
  * placeholder for setting a savepoint at the beginning of the call stack;
  * currently does nothing.
  */
  private static void setSavepoint() throws SQLException {
  }

 /*
  * check whether there is an overlap between the specified window and a loaded window.
  */
  private static void checkWinOverlap(String mapName, Point2D[] win) throws IllegalArgumentException 
  {
      // Compares the proposed window with every other map's non-null window and fails on the first
      // hit, naming that map. A hit is counted when one of the four corners of the proposed window
      // lies inside a loaded window, bounds included; a loaded window (0,0)-(10,10) and a proposed
      // (5,5)-(20,20) collide because the corner (5,5) is inside.
      if (mapName == null || mapName.trim().length() == 0) 
          throw new IllegalArgumentException(MSG_INVALID_MAP_NAME);

      Point2D[] cwin = null;
      String key = null;

      Iterator it = mapwins.entrySet().iterator();
      // win[0] holds the minimum corner and win[1] the maximum, the same layout as WHOLE_NET.
      double minx = win[0].getX();
      double miny = win[0].getY();
      double maxx = win[1].getX();
      double maxy = win[1].getY();
      double cminx = 0.0;
      double cminy = 0.0;
      double cmaxx = 0.0;
      double cmaxy = 0.0;

      while (it.hasNext()) {
           Map.Entry e = (Map.Entry) it.next();
           key = (String) e.getKey();
           cwin = (Point2D[]) e.getValue();
           
           if (cwin == null) continue;
           // An entry under the same name is not compared with itself; when readMap calls this,
           // checkNewMapParam has already ensured the name is not registered.
           if (key.equals(mapName)) continue;
           
           /// if an overlap than report error
           cminx = cwin[0].getX();
           cminy = cwin[0].getY();
           cmaxx = cwin[1].getX();
           cmaxy = cwin[1].getY();
          
           if ((minx <= cmaxx && minx >= cminx && miny <= cmaxy  && miny >= cminy)
                || (minx <= cmaxx && minx >= cminx && maxy <= cmaxy && maxy >= cminy) 
                || (maxx <= cmaxx && maxx >= cminx && maxy <= cmaxy && maxy >= cminy) 
                || (maxx <= cmaxx && maxx >= cminx && miny <= cmaxy && miny >= cminy)) 
             throw new IllegalArgumentException(MSG_WIN_OVERLAP_WITH + key);
       }
  }



 /*
  * these methods are the interface for the spatial node network packages
  */

  public static synchronized NUMBER getMaxNodeId(String mapName) throws IllegalArgumentException {
        // Returns the Network's getMaxNodeID value as a SQL NUMBER; the link and path variants
        // below work the same way. checkMapParam guarantees that the get finds a Network, so the
        // cast always has an object to work on.
        String mapKey = checkMapParam(mapName);
        int id = ((Network) maps.get(mapKey)).getMaxNodeID();
        return new NUMBER(id); 
  }


  public static synchronized NUMBER getMaxLinkId(String mapName) throws IllegalArgumentException {
        String mapKey = checkMapParam(mapName);
        int id = ((Network) maps.get(mapKey)).getMaxLinkID();
        return new NUMBER(id); 
  }


  public static synchronized NUMBER getMaxPathId(String mapName) throws IllegalArgumentException {
        String mapKey = checkMapParam(mapName);
        int id = ((Network) maps.get(mapKey)).getMaxPathID();
        return new NUMBER(id); 
  }


  /**
   * Builds an in-memory logical network and registers it. The name is normalized and must be free;
   * directed and memPartVal are read by first letter, so directed "TRUE" passes true, while the id
   * limits, saveMaxValues, ignoreCoordinates and tableOwner go to the factory as raw strings.
   * netId is narrowed with intValue.
   */
  public static synchronized void createLogicalNetwork(String netName, NUMBER netId, String directed, String maxNodeId, 
                                                       String maxLinkId, String maxPathId, String saveMaxValues, 
                                                       String ignoreCoordinates, String tableOwner, String memPartVal) 
                                throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        String mapKey = checkNetworkParam(netName); 
        mapKey = checkNewMapParam(mapKey); 

        boolean dbt = checkBoolStringParam(directed);
        boolean smv = checkBoolStringParam(memPartVal);

        Network net = 
            NetworkFactory.createLogicalNetwork(mapKey, netId.intValue(), dbt, maxNodeId, 
                                                maxLinkId, maxPathId, saveMaxValues, ignoreCoordinates, 
                                                tableOwner, smv);
        // Both registries are updated together so their key sets match. The null window keeps the
        // map out of checkWinOverlap, and writeMap accepts it only while no other map is read for
        // update.
        maps.put(mapKey, net);
        mapwins.put(mapKey, null); /// indicates that this map is not loaded
  }


  /*
   * Creates a LRS node network.
   */
  public static synchronized void createLRSNetwork(String netName, NUMBER netId, String directed, NUMBER startm,
                                                   NUMBER endm, String maxNodeId, String maxLinkId, String maxPathId, String saveMaxValues, 
                                                   String ignoreCoordinates, String tableOwner, String memPartVal,
                                                   String nwLrsTable, String nLrsTable, String saveInMem) 
                                throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        // Same steps as createLogicalNetwork for an LRS network. Here saveInMem is the argument
        // read as a boolean while memPartVal travels on as a string, and startm and endm are
        // narrowed to ints with intValue before they reach the factory.
        String mapKey = checkNetworkParam(netName); 
        mapKey = checkNewMapParam(mapKey); 

        boolean dbt = checkBoolStringParam(directed);
        boolean smv = checkBoolStringParam(saveInMem);

        Network net = 
            NetworkFactory.createLRSNetwork(mapKey, netId.intValue(), dbt, startm.intValue(), endm.intValue(), maxNodeId, 
                                                maxLinkId, maxPathId, saveMaxValues, ignoreCoordinates, 
                                                tableOwner, memPartVal, nwLrsTable, nLrsTable, smv);
        maps.put(mapKey, net);
        mapwins.put(mapKey, null); /// indicates that this map is not loaded

  }

  /*
   * Creates a SDO node network.
   */
  public static synchronized void createSDONetwork(String netName, NUMBER netId, String directed, NUMBER px, NUMBER py, 
                                                   String maxNodeId, String maxLinkId, String maxPathId, String saveMaxValues, 
                                                   String ignoreCoordinates, String tableOwner, String memPartVal,
                                                   String sdoTable, String saveInMem, String initMeasures) 
                                 throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        // Same steps for an SDO network: initMeasures is the argument read as a boolean, saveInMem
        // and memPartVal pass as strings, and px and py go to the factory as ints.
        String mapKey = checkNetworkParam(netName); 
        mapKey = checkNewMapParam(mapKey); 

        boolean dbt = checkBoolStringParam(directed);
        boolean smv = checkBoolStringParam(initMeasures);

        Network net = 
            NetworkFactory.createSDONetwork(mapKey, netId.intValue(), dbt, px.intValue(), py.intValue(), maxNodeId, 
                                            maxLinkId, maxPathId, saveMaxValues, ignoreCoordinates, 
                                            tableOwner, memPartVal, sdoTable, saveInMem, smv);

        maps.put(mapKey, net);
        mapwins.put(mapKey, null); /// indicates that this map is not loaded
  }


 /*
  * read a spatial node network
  */
  public static synchronized void readMap(String mapName, String updatable) throws IllegalArgumentException, NetworkDataException, SQLException 
  {
         // Loads a stored network through oconn and registers it. The name is normalized and the
         // updatable flag read first, then a duplicate name is rejected, and only a read for
         // update tests the whole-plane window against other maps, so a second update read fails
         // before any database work is done.
         String mapKey = checkNetworkParam(mapName);
         boolean updt = checkBoolStringParam(updatable);

         mapKey = checkNewMapParam(mapKey);  

         if (updt) checkWinOverlap(mapKey, WHOLE_NET);
         // readNetwork runs before either registry is touched, so a failed read leaves no entry
         // behind and the same name can be tried again.
         Network net = NetworkManager.readNetwork(oconn, mapKey, updt);

         /* enable temporary caching for the loaded map
         */
         net.setTemporaryCachingEnabled(true);
         maps.put(mapKey, net);
         mapwins.put(mapKey, (updt ? WHOLE_NET : null)); /// indicates whether this map is updatable or not
  }


 /*
  * read a spatial network
  */
  public static synchronized void readMap(String mapName, NUMBER level, String updatable) throws IllegalArgumentException, NetworkDataException, SQLException 
  {
         // Level-aware variant of readMap. The duplicate-name check runs before the level check,
         // so a taken name is reported even when the level is invalid too. Unlike the other
         // overload it does not enable temporary caching on the loaded Network, and the level
         // reaches readNetwork as an int.
         String mapKey = checkNetworkParam(mapName);
         boolean updt = checkBoolStringParam(updatable);

         mapKey = checkNewMapParam(mapKey);  
         checkLevelParam(level);

         if (updt) checkWinOverlap(mapKey, WHOLE_NET);
         Network net = NetworkManager.readNetwork(oconn, mapKey, level.intValue(), updt);
         maps.put(mapKey, net);
         mapwins.put(mapKey, (updt ? WHOLE_NET : null)); /// indicates whether this map is updatable or not
  }


 /*
  * write a spatial network
  */
  public static synchronized void writeMap(String mapName) throws IllegalArgumentException, NetworkDataException, SQLException 
  {
         // Writes an in-memory network back through oconn. The caller's auto-commit mode is saved
         // first and restored in finally, and auto-commit is forced off during the write so the
         // changes stay in the caller's transaction. checkSingleUpdatable runs inside the try, so
         // its IllegalArgumentException passes through finally without reaching the SQLException
         // handler.
         Network net = null;
         String mapKey = null;

         boolean autocom = oconn.getAutoCommit();
         try {
             mapKey = checkSingleUpdatable(mapName);

             net = (Network) maps.get(mapKey);
             oconn.setAutoCommit(false);
             setSavepoint();
             NetworkManager.writeNetwork(oconn, net);

         } catch (SQLException e) {
            
             /* an ORA-14552 or ORA-14551 error is rethrown with a usage hint;
             /* any other error sets the map to read only
             */
             checkORA14552Exception(e);
             // Reached only for errors other than ORA-14552 and ORA-14551, which
             // checkORA14552Exception has already rethrown with their window left as it was. Here
             // the window is cleared, so a map read for update gives up its window and no longer
             // blocks writes or update reads of other maps.
             setMapToReadOnly(mapKey);

             // The original exception is rethrown unchanged once the map's window is cleared.
             throw e;

         } finally {
             try {
                  // Restores the saved auto-commit mode; a failure here is ignored so it cannot
                  // replace an exception already leaving the method.
                  oconn.setAutoCommit(autocom);
             } catch (SQLException e) {        
     
             }
         }
  }


 /*
  * list all existing maps
  */
  public static synchronized String listMaps() 
  {
       // Joins the registered keys with ", " in HashMap iteration order, which is unspecified. i
       // counts the names appended so the separator goes only between them, so ROADS and RAIL give
       // "ROADS, RAIL" or "RAIL, ROADS". With no maps the result is null, reaching SQL as NULL
       // rather than an empty string.
       StringBuffer buf = new StringBuffer(100);
       Map.Entry e = null;
       int i = 0;
       for (Iterator it=maps.entrySet().iterator(); it.hasNext();) {
           e = (Map.Entry) it.next();
           if (e == null) continue;

           buf.append(i != 0 ? ", " : "");
           buf.append((String) e.getKey());
           i++;
       }

       /// return null if this buffer is empty
       String maplist = buf.toString();
       return (maplist.length() == 0 ? null : maplist);

  }


 /*
  * remove the specified map
  */
  public static synchronized void dropMap(String mapName) throws IllegalArgumentException 
  {
         // Removes a map once checkMapParam confirms it exists. The Network's temporary cache and
         // contents are cleared through its own methods before the key leaves both maps and
         // mapwins, after which the name can be created or read again.
         String mapKey = null;
         Network net = null;

         mapKey = checkMapParam(mapName);

         net = (Network) maps.get(mapKey);
         if (net != null) {
             net.clearTemporaryCache();
             net.clear();
         }

         maps.remove(mapKey);
         mapwins.remove(mapKey); 
  }



  /********************************************************************************
   *
   *
   * various kind of network wrapper
   *
   *
   ********************************************************************************/

  /*
   * Returns a text message that indicates whether a network schema is valid or not.
   */
  public static synchronized String validateNetworkSchema(String networkName) 
                                      throws IllegalArgumentException 
  {
       // Acts on the database tables of the named network through oconn, so no loaded map is
       // needed and the name only passes checkNetworkParam. The returned text is whatever
       // NetworkManager builds.
       String netKey = checkNetworkParam(networkName);
       return NetworkManager.validateNetworkSchema(oconn, netKey);
  }

  /*
   * Add referential constraints.
   */
  public static synchronized void createRefConstraints(String networkName)
                                      throws IllegalArgumentException, SQLException  { 
       // Like the enable and disable methods below, this works directly on the database for the
       // normalized network name and leaves the in-memory registry untouched.
       String netKey = checkNetworkParam(networkName);
       NetworkManager.createRefConstraints(oconn, netKey);
  }

  /*
   * Enable referential constraints.
   */
  public static synchronized void enableRefConstraints(String networkName)
                                      throws IllegalArgumentException, SQLException  {
       String netKey = checkNetworkParam(networkName);
       NetworkManager.enableRefConstraints(oconn, netKey);
  }

  /*
   * Disable referential constraints.
   */
  public static synchronized void disableRefConstraints(String networkName)
                                      throws IllegalArgumentException, SQLException  {
       String netKey = checkNetworkParam(networkName);
       NetworkManager.disableRefConstraints(oconn, netKey);
  }



 /*********************************************
  *
  *
  *  Node operators
  *
  *
  *********************************************
  */

 /*
  * add a new node
  */
  public static synchronized void addNode(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        // Common shape of the node mutators: the map is checked first, then the id, and only then
        // is a Node built by NetworkFactory and added, so a bad map name is reported ahead of a
        // bad id. The NUMBER id is narrowed with intValue.
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        net = (Network) maps.get(mapKey);
        checkNodeIdParam(nodeId); 
        net.addNode(NetworkFactory.createNode(nodeId.intValue()));
  }

 /*
  * add a new node
  */
  public static synchronized void addNode(String mapName, NUMBER nodeId, String name)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        // The name is passed on as given and may be null; only the id is checked.
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        net = (Network) maps.get(mapKey);
        checkNodeIdParam(nodeId); 
        net.addNode(NetworkFactory.createNode(nodeId.intValue(), name));
  }

 /*
  * add a new node
  */
  public static synchronized void addNode(String mapName, NUMBER nodeId, String name, NUMBER external_network_id, NUMBER external_node_id) 
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        // Both external ids must be non-null before intValue converts them; the name is again
        // passed unchecked.
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        net = (Network) maps.get(mapKey);
        checkNodeIdParam(nodeId); 
        checkNullValue(external_network_id, "external_network_id"); 
        checkNullValue(external_node_id, "external_node_id");
        net.addNode(NetworkFactory.createNode(nodeId.intValue(), name, external_network_id.intValue(), external_node_id.intValue()));
  }


 /*
  * add a new node
  */
  public static synchronized void addNode(String mapName, NUMBER nodeId, NUMBER x, NUMBER y, NUMBER external_network_id, NUMBER external_node_id) 
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        // Coordinate overload with external references: x and y go through doubleValue and the ids
        // through intValue, each after its own null check.
        Node node = null;
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        net = (Network) maps.get(mapKey);
        checkNodeIdParam(nodeId); 
        checkNullValue(x, "x"); 
        checkNullValue(y, "y");
        checkNullValue(external_network_id, "external_network_id"); 
        checkNullValue(external_node_id, "external_node_id");
        node = NetworkFactory.createNode(nodeId.intValue(), x.doubleValue(), y.doubleValue(), external_network_id.intValue(), external_node_id.intValue());
        net.addNode(node);
  }


 /*
  * add a new node
  */

  public static synchronized void addSdoNode(String mapName, NUMBER nodeId, String name, NUMBER x, NUMBER y, NUMBER external_network_id, NUMBER external_node_id) 
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        // Reuses the coordinate factory method, which takes no name, and sets the name on the new
        // Node before it is added, so the Network receives the node already named.
        Node node = null;
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        net = (Network) maps.get(mapKey);
        checkNodeIdParam(nodeId); 
        checkNullValue(x, "x"); 
        checkNullValue(y, "y");
        checkNullValue(external_network_id, "external_network_id");
        checkNullValue(external_node_id, "external_node_id");

        node = NetworkFactory.createNode(nodeId.intValue(), x.doubleValue(), y.doubleValue(), external_network_id.intValue(), external_node_id.intValue());
        node.setName(name);

        net.addNode(node);
  }


 /*
  * add a new node
  */
  public static synchronized void addNode(String mapName, NUMBER nodeId, NUMBER x, NUMBER y) 
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        // Plain coordinate node without name or external ids; x and y must be non-null.
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        net = (Network) maps.get(mapKey);
        checkNodeIdParam(nodeId); 
        checkNullValue(x, "x"); 
        checkNullValue(y, "y");
        net.addNode(NetworkFactory.createNode(nodeId.intValue(), x.doubleValue(), y.doubleValue()));
  }

 /*
  * add a new node
  */
  public static synchronized void addSdoNode(String mapName, NUMBER nodeId, String name, NUMBER x, NUMBER y) 
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        // Named coordinate node without external ids; setName runs before addNode, the same order
        // as the other addSdoNode.
        Network net = null;
        Node node = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        net = (Network) maps.get(mapKey);
        checkNodeIdParam(nodeId);
        checkNullValue(x, "x"); 
        checkNullValue(y, "y");
        node = NetworkFactory.createNode(nodeId.intValue(), x.doubleValue(), y.doubleValue());
        node.setName(name);

        net.addNode(node);
  }


 /*
  * add a new node
  */
  public static synchronized void addLRSNode(String mapName, NUMBER nodeId, String name, NUMBER geomId, NUMBER measure, SdoGeometry lrsNode, 
                                                             NUMBER external_network_id, NUMBER external_node_id) 
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        // Adds an LRS node. geomId, measure and both external ids are required, but the geometry
        // is optional: when given it is turned into a STRUCT with toDatum(oconn) and loaded as a
        // JGeometry, otherwise null reaches the factory. The conversion needs oconn to be set.
        Network net = null;
        String mapKey = null;
        JGeometry geom = null;
        mapKey = checkMapParam(mapName);

        net = (Network) maps.get(mapKey);
        checkNodeIdParam(nodeId); 
        checkNullValue(geomId, "geom_id"); 
        checkNullValue(measure, "measure"); 
        checkNullValue(external_network_id, "external_network_id"); 
        checkNullValue(external_node_id, "external_node_id");
        if (lrsNode != null) {
            geom = JGeometry.load((STRUCT) lrsNode.toDatum(oconn));
        }
        net.addNode(NetworkFactory.createLRSNode(nodeId.intValue(), name, geomId.intValue(), measure.doubleValue(), geom, external_network_id.intValue(), external_node_id.intValue()));
  }


 /*
  * add a new node
  */
  public static synchronized void addLRSNode(String mapName, NUMBER nodeId, String name, NUMBER geomId, NUMBER measure, SdoGeometry lrsNode) 
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        // Same as the LRS overload above, without the external ids.
        Network net = null;
        String mapKey = null;
        JGeometry geom = null;
        mapKey = checkMapParam(mapName);

        net = (Network) maps.get(mapKey);
        checkNodeIdParam(nodeId); 
        checkNullValue(geomId, "geom_id"); 
        checkNullValue(measure, "measure");
        if (lrsNode != null) {
            geom =  JGeometry.load((STRUCT) lrsNode.toDatum(oconn));
        }
        net.addNode(NetworkFactory.createLRSNode(nodeId.intValue(), name, geomId.intValue(), measure.doubleValue(), geom));
  }


 /*
  * delete a node
  */
  public static synchronized void deleteNode(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        // Only the map and a non-null id are checked here; the removal itself is done by
        // Network.deleteNode.
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        net = (Network) maps.get(mapKey);
        checkNodeIdParam(nodeId);
        net.deleteNode(nodeId.intValue());
  }


 /*************************************************************
  *
  *
  *  Link Operators
  *
  *
  *************************************************************
  */

 /*
  * add a new logical link
  */
  public static synchronized void addLink(String mapName, NUMBER linkId, String name, NUMBER startNid, NUMBER endNid, NUMBER cost) 
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
       // Logical link: both end nodes are fetched from the same Network by id and the new link
       // refers to the Node objects getNode returns. cost only has to be non-null, so negative
       // costs pass. The six-argument signature tells it apart from the SDO overload with seven
       // arguments and the LRS overload with ten.
       Network net = null;
       Link link = null;
       Node startNode = null;
       Node endNode = null;
       String mapKey = null;
       mapKey = checkMapParam(mapName);

       net = (Network) maps.get(mapKey);
       checkLinkIdParam(linkId);
       checkNodeIdParam(startNid); 
       checkNodeIdParam(endNid);
       checkCostParam(cost); 
       
       startNode = net.getNode(startNid.intValue()); 
       endNode = net.getNode(endNid.intValue()); 
       link = NetworkFactory.createLogicalLink(linkId.intValue(), name, startNode, endNode, cost.doubleValue());
       net.addLink(link);
  }


 /*
  * add a new LRS link
  */
  public static synchronized void addLink(String mapName, NUMBER linkId, String name, NUMBER startNid, NUMBER endNid, NUMBER cost, 
                                          NUMBER geomId, NUMBER startMeasure, NUMBER endMeasure, SdoGeometry lrsLink) 
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
       // LRS link: cost, geomId and both measures must be non-null; the geometry is optional and
       // is converted through toDatum(oconn) and JGeometry.load only when supplied.
       Network net = null;
       Link link = null;
       Node startNode = null;
       JGeometry geom = null;
       Node endNode = null;
       String mapKey = null;
       mapKey = checkMapParam(mapName);

       net = (Network) maps.get(mapKey);
       checkLinkIdParam(linkId);
       checkNodeIdParam(startNid); 
       checkNodeIdParam(endNid);
       checkNullValue(cost, "cost");
       checkNullValue(geomId, "geom_id");
       checkNullValue(startMeasure, "start_measure");
       checkNullValue(endMeasure, "end_measure");

       startNode = net.getNode(startNid.intValue()); 
       endNode = net.getNode(endNid.intValue()); 
     
       if (lrsLink != null) {
           geom =  JGeometry.load((STRUCT) lrsLink.toDatum(oconn));
       }
       link = NetworkFactory.createLRSLink(linkId.intValue(), name, startNode, endNode, cost.doubleValue(), geomId.intValue(), startMeasure.doubleValue(), endMeasure.doubleValue(), geom);
       net.addLink(link);
  }

 /*
  * add a new SDO link
  */
  public static synchronized void addLink(String mapName, NUMBER linkId, String name, NUMBER startNid, NUMBER endNid, SdoGeometry sdoLink, NUMBER cost) 
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
       // SDO link: the geometry comes before the cost in the argument list, and a null geometry
       // reaches createSDOLink as null.
       Network net = null;
       Link link = null;
       Node startNode = null;
       JGeometry geom = null;
       Node endNode = null;
       String mapKey = null;
       mapKey = checkMapParam(mapName);

       net = (Network) maps.get(mapKey);
       checkLinkIdParam(linkId);
       checkNodeIdParam(startNid); 
       checkNodeIdParam(endNid);
       checkNullValue(cost, "cost");

       startNode = net.getNode(startNid.intValue()); 
       endNode = net.getNode(endNid.intValue()); 
     
       if (sdoLink != null) {
           geom =  JGeometry.load((STRUCT) sdoLink.toDatum(oconn));
       }

       link = NetworkFactory.createSDOLink(linkId.intValue(), name, startNode, endNode, cost.doubleValue(), geom);
       net.addLink(link);
  }


 /*
  * delete a link
  */
  public static synchronized void deleteLink(String mapName, NUMBER linkId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        // Only the map and a non-null link id are checked; the removal is done by
        // Network.deleteLink.
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        net = (Network) maps.get(mapKey);
        checkLinkIdParam(linkId);
        net.deleteLink(linkId.intValue());
  }



 /*************************************************************
  *
  *
  *  Path Operators
  *
  *
  *************************************************************
  */

  /*
   * add an existing path to the map, which can be retrieved using a get-path method.
   */
  public static synchronized void addPath(String mapName, NUMBER pathId) 
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
       // Looks up the path the Network already holds under this id and passes that Path to
       // addPath. The id only has to be non-null.
       Network net = null;
       String mapKey = null;
       mapKey = checkMapParam(mapName);

       net = (Network) maps.get(mapKey);
       checkLinkIdParam(pathId);
       net.addPath(net.getPath(pathId.intValue()));
  }

  /*
   * add an array of existing path to the map
   */
  public static synchronized void addPath(String mapName, SdoNumberArray pathIds)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
       // Batch form: a null or empty array is rejected, each element is resolved with getPath in
       // array order, and the resulting Path array goes to a single addPaths call, so ids [3, 7]
       // give getPath(3) then getPath(7).
       Path[] paths = null;
       Network net = null;
       String mapKey = null;
       mapKey = checkMapParam(mapName);

       net = (Network) maps.get(mapKey);
       if (pathIds == null || pathIds.length() == 0) {
          throw new IllegalArgumentException(MSG_INVALID_PATH_IDS);
       }
       
       paths = new Path[pathIds.length()];
       for (int i = 0, len = paths.length; i < len; i++) {
           paths[i] = net.getPath(pathIds.getElement(i).intValue());
       }
       net.addPaths(paths);
  }


 /*
  * delete a path
  */
  public static synchronized void deletePath(String mapName, NUMBER pathId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        net = (Network) maps.get(mapKey);
        checkPathIdParam(pathId); 
        net.deletePath(pathId.intValue());
  }


 /***********************************************
  *
  *
  * Node interface
  *
  *
  ***********************************************
  */


  public static synchronized NUMBER getNodeCost(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        // Node getters check the map, then the id, then read the Node from the Network and wrap
        // the value for SQL; the double cost becomes a NUMBER directly.
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        net = (Network) maps.get(mapKey);
        return new NUMBER(net.getNode(nodeId.intValue()).getCost()); 
  }


  public static synchronized NUMBER getNodeHierarchyLevel(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        net = (Network) maps.get(mapKey);
        return new NUMBER(net.getNode(nodeId.intValue()).getHierarchyLevel()); 
  }


  /**
   * Returns the node state as the text "TRUE" or "FALSE", which starts with the letters
   * checkBoolStringParam looks at, so the result can be fed back into setNodeState unchanged.
   */
  public static synchronized String getNodeState(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        net = (Network) maps.get(mapKey);
        return (net.getNode(nodeId.intValue()).getState() ? "TRUE" : "FALSE"); 
  }


  public static synchronized String getNodeType(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        net = (Network) maps.get(mapKey);
        return net.getNode(nodeId.intValue()).getType(); 
  }


  public static synchronized String getNodeName(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        net = (Network) maps.get(mapKey);
        return net.getNode(nodeId.intValue()).getName(); 
  }


  public static synchronized NUMBER getNodePartitionId(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        Node node = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        net = (Network) maps.get(mapKey);
        node = net.getNode(nodeId.intValue());
        return new NUMBER(node.getPartitionID()); 
  }


  public static synchronized NUMBER getNodeComponentNo(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        Node node = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        net = (Network) maps.get(mapKey);
        node = net.getNode(nodeId.intValue());
        return new NUMBER(node.getComponentNo()); 
  }


  /**
   * Converts the node's in-link array into an SdoNumberArray of link ids in the same order; a null
   * or empty array becomes null rather than an empty collection. The out-link, incident-link,
   * child, adjacent and sibling variants below follow the same pattern.
   */
  public static synchronized SdoNumberArray getNodeInLinkIds(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Link[] links = null;
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        net = (Network) maps.get(mapKey);
        links = net.getNode(nodeId.intValue()).getInLinks();
        if (links == null || links.length == 0) return null; /// links is null or empty

        NUMBER[] linkIds = new NUMBER[links.length];
        for (int i = 0; i < links.length; i++) {
             linkIds[i] = new NUMBER(links[i].getID());
        }
        return new SdoNumberArray(linkIds); 
  }

  
  public static synchronized SdoNumberArray getNodeOutLinkIds(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Link[] links = null;
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        net = (Network) maps.get(mapKey);
        links = net.getNode(nodeId.intValue()).getOutLinks();
        if (links == null || links.length == 0) return null; /// links is null or empty

        NUMBER[] linkIds = new NUMBER[links.length];
        for (int i = 0; i < links.length; i++) {
             linkIds[i] = new NUMBER(links[i].getID());
        }
        return new SdoNumberArray(linkIds); 
  }


  public static synchronized SdoNumberArray getNodeIncidentLinkIds(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Link[] links = null;
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        net = (Network) maps.get(mapKey);
        links = net.getNode(nodeId.intValue()).getIncidentLinks();
        if (links == null || links.length == 0) return null; /// links is null or empty

        NUMBER[] linkIds = new NUMBER[links.length];
        for (int i = 0; i < links.length; i++) {
             linkIds[i] = new NUMBER(links[i].getID());
        }
        return new SdoNumberArray(linkIds); 
  }

  public static synchronized SdoNumberArray getNodeChildNodeIds(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Node[] nodes = null;
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        net = (Network) maps.get(mapKey);
        nodes = net.getNode(nodeId.intValue()).getChildNodeArray();
        if (nodes == null || nodes.length == 0) return null; /// nodes is null or empty

        NUMBER[] nodeIds = new NUMBER[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
             nodeIds[i] = new NUMBER(nodes[i].getID());
        }
        return new SdoNumberArray(nodeIds); 
  }


  public static synchronized SdoNumberArray getNodeAdjacentNodeIds(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Node[] nodes = null;
        Node node = null;
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        net = (Network) maps.get(mapKey);
        node = net.getNode(nodeId.intValue());
        nodes = node.getAdjacentNodeArray();
        if (nodes == null || nodes.length == 0) return null; /// nodes is null or empty

        NUMBER[] nodeIds = new NUMBER[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
             nodeIds[i] = new NUMBER(nodes[i].getID());
        }
        return new SdoNumberArray(nodeIds); 
  }


  public static synchronized SdoNumberArray getNodeSiblingNodeIds(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Node[] nodes = null;
        Node node = null;
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        net = (Network) maps.get(mapKey);
        node = net.getNode(nodeId.intValue());
        nodes = node.getSiblingNodeArray();
        if (nodes == null || nodes.length == 0) return null; /// nodes is null or empty

        NUMBER[] nodeIds = new NUMBER[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
             nodeIds[i] = new NUMBER(nodes[i].getID());
        }
        return new SdoNumberArray(nodeIds); 
  }

  /**
   * Converts the node's JGeometry into a database STRUCT through oconn with JGeometry.store, then
   * wraps it with SdoGeometry.create; a node without geometry yields null.
   */
  public static synchronized SdoGeometry getNodeGeometry(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        net = (Network) maps.get(mapKey);
        JGeometry geom = net.getNode(nodeId.intValue()).getGeometry();
     
        if (geom == null) return null;

        STRUCT objStruct = JGeometry.store(geom, oconn);
        return new SdoGeometry(oconn).create (objStruct, 1);
  }


  public static synchronized NUMBER getNodeGeomId(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        Node node = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        net = (Network) maps.get(mapKey);
        node = net.getNode(nodeId.intValue());
        return new NUMBER(node.getGeomID()); 
  }

  public static synchronized NUMBER getNodeExternalNodeId(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        Node node = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        net = (Network) maps.get(mapKey);
        node = net.getNode(nodeId.intValue());
        return new NUMBER(node.getExternalNodeID()); 
  }

  public static synchronized NUMBER getNodeExternalNetworkId(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        Node node = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        net = (Network) maps.get(mapKey);
        node = net.getNode(nodeId.intValue());
        return new NUMBER(node.getExternalNetworkID()); 
  }


  public static synchronized String getNodeExternalNetworkName(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        Node node = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        net = (Network) maps.get(mapKey);
        node = net.getNode(nodeId.intValue());
        return node.getExternalNetworkName(); 
  }

  /**
   * A node without a parent gives null here instead of reaching getID on a missing Node.
   */
  public static synchronized NUMBER getNodeParentNodeId(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Node node = null;
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        net = (Network) maps.get(mapKey);
        node = net.getNode(nodeId.intValue()).getParentNode();
        return (node == null ? null : new NUMBER(node.getID())); 
  }

  public static synchronized NUMBER getNodeMeasure(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Node node = null;
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        net = (Network) maps.get(mapKey);
        node = net.getNode(nodeId.intValue());
        return new NUMBER(node.getMeasure()); 
  }


  /**
   * Setters check the map, the id and then the value before touching the Network, so nothing
   * changes when an argument is rejected. A negative cost such as -2.5 is stored, as
   * checkCostParam only rejects null.
   */
  public static synchronized void setNodeCost(String mapName, NUMBER nodeId, NUMBER cost)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        checkCostParam(cost);
        net = (Network) maps.get(mapKey);
        net.getNode(nodeId.intValue()).setCost(cost.doubleValue()); 
  }


  /**
   * The level must be zero or positive and reaches setHierarchyLevel as an int.
   */
  public static synchronized void setNodeHierarchyLevel(String mapName, NUMBER nodeId, NUMBER level)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        checkLevelParam(level);
        net = (Network) maps.get(mapKey);
        net.getNode(nodeId.intValue()).setHierarchyLevel(level.intValue()); 
  }


  /**
   * The type and name setters pass any text through, null included.
   */
  public static synchronized void setNodeType(String mapName, NUMBER nodeId, String type)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        net = (Network) maps.get(mapKey);
        net.getNode(nodeId.intValue()).setType(type); 
  }

  public static synchronized void setNodeName(String mapName, NUMBER nodeId, String name)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        net = (Network) maps.get(mapKey);
        net.getNode(nodeId.intValue()).setName(name);
  }


  /**
   * The active text is read by first letter, so "TRUE" passes true to setState and text not
   * starting with T or t, such as "YES", passes false.
   */
  public static synchronized void setNodeState(String mapName, NUMBER nodeId, String active)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        boolean isActive = checkBoolStringParam(active);
        net = (Network) maps.get(mapKey);
        net.getNode(nodeId.intValue()).setState(isActive); 
  }

  public static synchronized void setNodeComponentNo(String mapName, NUMBER nodeId, NUMBER componentNo)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        checkComponentNoParam(componentNo);
        net = (Network) maps.get(mapKey);
        net.getNode(nodeId.intValue()).setComponentNo(componentNo.intValue()); 
  }

  /**
   * Both the node and its new parent are looked up in the same Network before setParentNode joins
   * them. parentId must be non-null, so this method cannot remove a parent.
   */
  public static synchronized void setNodeParentNode(String mapName, NUMBER nodeId, NUMBER parentId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Node node = null;
        Node pnode = null;
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);
        checkNodeIdParam(parentId);
        net = (Network) maps.get(mapKey);
        node = net.getNode(nodeId.intValue());
        pnode = net.getNode(parentId.intValue());
        node.setParentNode(pnode);
  }

  /**
   * Uses checkNullValue for both ids, so a null node id reports "null value found for parameter:
   * node_id" rather than the node id message.
   */
  public static synchronized void setNodeExternalNetworkId(String mapName, NUMBER nodeId, NUMBER extNwId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNullValue(nodeId, "node_id"); 
        checkNullValue(extNwId, "external_network_id"); 
        net = (Network) maps.get(mapKey);
        net.getNode(nodeId.intValue()).setExternalNetworkID(extNwId.intValue());
  }

  /**
   * A null extNodeId fails at checkNodeIdParam with "invalid node id value" before the
   * parameter-named check runs.
   */
  public static synchronized void setNodeExternalNodeId(String mapName, NUMBER nodeId, NUMBER extNodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId); 
        checkNodeIdParam(extNodeId); 
        checkNullValue(extNodeId, "external_node_id"); 
        net = (Network) maps.get(mapKey);
        net.getNode(nodeId.intValue()).setExternalNodeID(extNodeId.intValue());
  }

  public static synchronized void setNodeExteranlNetworkId(String mapName, NUMBER nodeId, NUMBER extNwId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNetworkIdParam(nodeId); 
        checkNullValue(extNwId, "external_network_id"); 
        net = (Network) maps.get(mapKey);
        net.getNode(nodeId.intValue()).setExternalNetworkID(extNwId.intValue());
  }

  /**
   * A null geometry is handed to setGeometry as null; otherwise the object is converted via
   * toDatum(oconn) and JGeometry.load first.
   */
  public static synchronized void setNodeGeometry(String mapName, NUMBER nodeId, SdoGeometry geom)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Node node = null;
        JGeometry jgeom = null;
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId);

        net = (Network) maps.get(mapKey);
        node = net.getNode(nodeId.intValue());
        if (geom != null) 
            jgeom = JGeometry.load((STRUCT) geom.toDatum(oconn));
        node.setGeometry(jgeom);
  }


  public static synchronized void setNodeGeomId(String mapName, NUMBER nodeId, NUMBER geomId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId); 
        checkNullValue(geomId, "geom_id");

        net = (Network) maps.get(mapKey);
        net.getNode(nodeId.intValue()).setGeomID(geomId.intValue()); 
  }

  public static synchronized void setNodeMeasure(String mapName, NUMBER nodeId, NUMBER measure)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId); 
        checkNullValue(measure, "measure"); 
        net = (Network) maps.get(mapKey);
        net.getNode(nodeId.intValue()).setMeasure(measure.doubleValue()); 
  }

  public static synchronized void nodeMakeTemporary(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId); 
        net = (Network) maps.get(mapKey);
        net.getNode(nodeId.intValue()).makeTemporary();
  }


  public static synchronized String nodeIsTemporary(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId); 
        net = (Network) maps.get(mapKey);
        return (net.getNode(nodeId.intValue()).isTemporary() ? "TRUE" : "FALSE");
  }


  public static synchronized String nodeIsActive(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId); 
        net = (Network) maps.get(mapKey);
        return (net.getNode(nodeId.intValue()).isActive() ? "TRUE" : "FALSE");
  }


  public static synchronized String nodeIsLogical(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId); 
        net = (Network) maps.get(mapKey);
        return (net.getNode(nodeId.intValue()).isLogical() ? "TRUE" : "FALSE");
  }


  /**
   * Looks up both nodes in the same Network and asks the from-node whether it has a link to the
   * to-node, returning the answer as TRUE or FALSE text.
   */
  public static synchronized String linkExists(String mapName, NUMBER fromNodeId, NUMBER toNodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(fromNodeId);
        checkNodeIdParam(toNodeId);

        net = (Network) maps.get(mapKey);
        return (net.getNode(fromNodeId.intValue()).linkExists(net.getNode(toNodeId.intValue())) ? "TRUE" : "FALSE"); 
  }


  public static synchronized String nodeIsMarked(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId); 
        net = (Network) maps.get(mapKey);
        return (net.getNode(nodeId.intValue()).isMarked() ? "TRUE" : "FALSE");
  }

  public static synchronized String nodeIsExternalNode(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId); 
        net = (Network) maps.get(mapKey);
        return (net.getNode(nodeId.intValue()).isExternalNode() ? "TRUE" : "FALSE");
  }

  /**
   * In-degree, out-degree and degree come from the Node as ints and are returned as NUMBER values.
   */
  public static synchronized NUMBER getNodeInDegree(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Node node = null;
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId); 
        net = (Network) maps.get(mapKey);
        node = net.getNode(nodeId.intValue());
        return new NUMBER(node.getInDegree());
  }


  public static synchronized NUMBER getNodeOutDegree(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Node node = null;
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId); 
        net = (Network) maps.get(mapKey);
        node = net.getNode(nodeId.intValue());
        return new NUMBER(node.getOutDegree());
  }


  public static synchronized NUMBER getNodeDegree(String mapName, NUMBER nodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Node node = null;
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkNodeIdParam(nodeId); 
        net = (Network) maps.get(mapKey);
        node = net.getNode(nodeId.intValue());
        return new NUMBER(node.getDegree());
  }



 /*************************************
  *
  *
  *  Link interface
  *
  *
  *************************************
  */

  public static synchronized NUMBER getLinkCost(String mapName, NUMBER linkId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        // Link getters mirror the node getters: map check, non-null link id, lookup through
        // getLink, then the double cost is wrapped in a NUMBER.
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId);
        net = (Network) maps.get(mapKey);
        double cost = net.getLink(linkId.intValue()).getCost(); 
        return new NUMBER(cost);
  }


  public static synchronized NUMBER getLinkLevel(String mapName, NUMBER linkId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId);
        net = (Network) maps.get(mapKey);
        int level = net.getLink(linkId.intValue()).getLinkLevel(); 
        return new NUMBER(level);
  }

  public static synchronized String getLinkState(String mapName, NUMBER linkId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId);
        net = (Network) maps.get(mapKey);
        return (net.getLink(linkId.intValue()).getState() ? "TRUE" : "FALSE"); 
  }

  public static synchronized String getLinkType(String mapName, NUMBER linkId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId);
        net = (Network) maps.get(mapKey);
        return net.getLink(linkId.intValue()).getType(); 
  }

  public static synchronized String getLinkName(String mapName, NUMBER linkId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId);
        net = (Network) maps.get(mapKey);
        return net.getLink(linkId.intValue()).getName(); 
  }

  /**
   * Reads the link's start Node and returns that node's id; getLinkEndNodeId below does the same
   * with the end Node.
   */
  public static synchronized NUMBER getLinkStartNodeId(String mapName, NUMBER linkId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Link link = null;
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId);
        net = (Network) maps.get(mapKey);
        link = net.getLink(linkId.intValue());
        return new NUMBER(link.getStartNode().getID()); 
  }

  public static synchronized NUMBER getLinkEndNodeId(String mapName, NUMBER linkId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Link link = null;
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId);
        net = (Network) maps.get(mapKey);
        link = net.getLink(linkId.intValue());
        return new NUMBER(link.getEndNode().getID()); 
  }

  /**
   * getParentLink is called once for the null test and again for the id; a link without a parent
   * gives null.
   */
  public static synchronized NUMBER getLinkParentLinkId(String mapName, NUMBER linkId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Link link = null;
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId);
        net = (Network) maps.get(mapKey);
        link = net.getLink(linkId.intValue());
        return (link.getParentLink() == null ? null : new NUMBER(link.getParentLink().getID())); 
  }

  /**
   * Child link ids use the same conversion as the node link lists, keeping array order and giving
   * null for a null or empty array; the co-link and sibling variants below do likewise.
   */
  public static synchronized SdoNumberArray getLinkChildLinkIds(String mapName, NUMBER linkId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Link[] links = null;
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId);
        net = (Network) maps.get(mapKey);
        links = net.getLink(linkId.intValue()).getChildLinkArray();
        if (links == null || links.length == 0) return null; /// links is null or empty

        NUMBER[] linkIds = new NUMBER[links.length];
        for (int i = 0; i < links.length; i++) {
             linkIds[i] = new NUMBER(links[i].getID());
        }
        return new SdoNumberArray(linkIds); 
  }

  public static synchronized SdoNumberArray getLinkCoLinkIds(String mapName, NUMBER linkId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Link[] links = null;
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId);
        net = (Network) maps.get(mapKey);
        links = net.getLink(linkId.intValue()).getCoLinks();
        if (links == null || links.length == 0) return null; /// links is null or empty

        NUMBER[] linkIds = new NUMBER[links.length];
        for (int i = 0; i < links.length; i++) {
             linkIds[i] = new NUMBER(links[i].getID());
        }
        return new SdoNumberArray(linkIds); 
  }

  public static synchronized SdoNumberArray getLinkSiblingLinkIds(String mapName, NUMBER linkId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Link[] links = null;
        Link link = null;
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId);
        net = (Network) maps.get(mapKey);
        link = net.getLink(linkId.intValue());
        links = link.getSiblingLinkArray();
        if (links == null || links.length == 0) return null; /// links is null or empty

        NUMBER[] linkIds = new NUMBER[links.length];
        for (int i = 0; i < links.length; i++) {
             linkIds[i] = new NUMBER(links[i].getID());
        }
        return new SdoNumberArray(linkIds); 
  }

  /**
   * Same conversion as getNodeGeometry, except the SdoGeometry wrapper is built with its
   * no-argument constructor before create is called.
   */
  public static synchronized SdoGeometry getLinkGeometry(String mapName, NUMBER linkId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId);
        net = (Network) maps.get(mapKey);
        JGeometry geom = net.getLink(linkId.intValue()).getGeometry(); 
     
        if (geom == null) return null;

        STRUCT objStruct = JGeometry.store(geom, oconn);
        return new SdoGeometry().create (objStruct, 1);
  }


  public static synchronized NUMBER getLinkGeomId(String mapName, NUMBER linkId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        Link link = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId);
        net = (Network) maps.get(mapKey);
        link = net.getLink(linkId.intValue());
        return new NUMBER(link.getGeomID()); 
  }


  public static synchronized NUMBER getLinkEndMeasure(String mapName, NUMBER linkId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        Link link = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId);
        net = (Network) maps.get(mapKey);
        link = net.getLink(linkId.intValue());
        return new NUMBER(link.getEndMeasure());
  }

  public static synchronized NUMBER getLinkStartMeasure(String mapName, NUMBER linkId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        Link link = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId);
        net = (Network) maps.get(mapKey);
        link = net.getLink(linkId.intValue());
        return new NUMBER(link.getStartMeasure());
  }



  /**
   * Negative link costs are accepted, as for nodes, because only null is rejected.
   */
  public static synchronized void setLinkCost(String mapName, NUMBER linkId, NUMBER cost)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId);
        checkCostParam(cost);
        net = (Network) maps.get(mapKey);
        net.getLink(linkId.intValue()).setCost(cost.doubleValue()); 
  }

  public static synchronized void setLinkLevel(String mapName, NUMBER linkId, NUMBER level)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId);
        checkLevelParam(level);
        net = (Network) maps.get(mapKey);
        net.getLink(linkId.intValue()).setLinkLevel(level.intValue()); 
  }


  public static synchronized void setLinkType(String mapName, NUMBER linkId, String type)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId);
        net = (Network) maps.get(mapKey);
        net.getLink(linkId.intValue()).setType(type); 
  }

  public static synchronized void setLinkName(String mapName, NUMBER linkId, String name)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId);
        net = (Network) maps.get(mapKey);
        net.getLink(linkId.intValue()).setName(name);
  }


  /**
   * Reads the active text by first letter, the same as setNodeState.
   */
  public static synchronized void setLinkState(String mapName, NUMBER linkId, String active)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId);
        boolean isActive = checkBoolStringParam(active);
        net = (Network) maps.get(mapKey);
        net.getLink(linkId.intValue()).setState(isActive); 
  }

  /**
   * The new start node is fetched from the same Network by id and handed to setStartNode;
   * setLinkEndNode below does the same for the end node.
   */
  public static synchronized void setLinkStartNode(String mapName, NUMBER linkId, NUMBER startNodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Link link = null;
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId);
        checkNodeIdParam(startNodeId);
        net = (Network) maps.get(mapKey);
        link = net.getLink(linkId.intValue());
        link.setStartNode(net.getNode(startNodeId.intValue()));
  }

  public static synchronized void setLinkEndNode(String mapName, NUMBER linkId, NUMBER endNodeId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Link link = null;
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId);
        checkNodeIdParam(endNodeId);
        net = (Network) maps.get(mapKey);
        link = net.getLink(linkId.intValue());
        link.setEndNode(net.getNode(endNodeId.intValue()));
  }

  /**
   * Unlike setNodeParentNode, a null parentId is allowed here and passes null to setParentLink;
   * any other value is looked up as a link in the same Network.
   */
  public static synchronized void setLinkParentLink(String mapName, NUMBER linkId, NUMBER parentId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Link link = null;
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId);
        net = (Network) maps.get(mapKey);
        link = net.getLink(linkId.intValue());
        if (parentId == null) {
            link.setParentLink(null);
        }
        else {
            link.setParentLink(net.getLink(parentId.intValue()));
        }
  }

  /**
   * Optional geometry, converted as in setNodeGeometry; null is passed on unchanged.
   */
  public static synchronized void setLinkGeometry(String mapName, NUMBER linkId, SdoGeometry geom)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Link link = null;
        JGeometry jgeom = null;
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);
        checkLinkIdParam(linkId);
        net = (Network) maps.get(mapKey);
        link = net.getLink(linkId.intValue());
        if (geom != null) 
            jgeom = JGeometry.load((STRUCT) geom.toDatum(oconn));
        link.setGeometry(jgeom);
  }


  public static synchronized void setLinkGeomId(String mapName, NUMBER linkId, NUMBER geomId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId); 
        checkNullValue(geomId, "geom_id");
        net = (Network) maps.get(mapKey);
        net.getLink(linkId.intValue()).setGeomID(geomId.intValue()); 
  }

  /**
   * Both measures must be non-null and are applied together in one setMeasure call.
   */
  public static synchronized void setLinkMeasure(String mapName, NUMBER linkId, NUMBER startMeasure, NUMBER endMeasure)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId); 
        checkNullValue(startMeasure, "start_measure");
        checkNullValue(endMeasure, "end_measure");
        net = (Network) maps.get(mapKey);
        net.getLink(linkId.intValue()).setMeasure(startMeasure.doubleValue(), endMeasure.doubleValue()); 
  }


  /**
   * The link flag queries return TRUE or FALSE text, like the node queries.
   */
  public static synchronized String linkIsTemporary(String mapName, NUMBER linkId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId); 
        net = (Network) maps.get(mapKey);
        return (net.getLink(linkId.intValue()).isTemporary() ? "TRUE" : "FALSE");
  }

  public static synchronized String linkIsActive(String mapName, NUMBER linkId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId); 
        net = (Network) maps.get(mapKey);
        return (net.getLink(linkId.intValue()).isActive() ? "TRUE" : "FALSE");
  }


  public static synchronized String linkIsLogical(String mapName, NUMBER linkId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId); 
        net = (Network) maps.get(mapKey);
        return (net.getLink(linkId.intValue()).isLogical() ? "TRUE" : "FALSE");
  }


  public static synchronized void linkMakeTemporary(String mapName, NUMBER linkId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId); 
        net = (Network) maps.get(mapKey);
        net.getLink(linkId.intValue()).makeTemporary();
  }


  public static synchronized String linkIsExternalLink(String mapName, NUMBER linkId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
        Network net = null;
        String mapKey = null;
        mapKey = checkMapParam(mapName);

        checkLinkIdParam(linkId); 
        net = (Network) maps.get(mapKey);
        return (net.getLink(linkId.intValue()).isExternalLink() ? "TRUE" : "FALSE");
  }



 /*
  * Path functions
  */

  public static synchronized NUMBER getPathCost(String mapName, NUMBER pathId) 
                                    throws IllegalArgumentException, NetworkDataException, SQLException 
  {
      // Path getters check the map and a non-null path id, then read from getPath; the double cost
      // is wrapped in a NUMBER.
      Network net = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkPathIdParam(pathId); 
      net = (Network) maps.get(mapKey);
      return new NUMBER(net.getPath(pathId.intValue()).getCost());
  }


  public static synchronized NUMBER getPathNoOfLinks(String mapName, NUMBER pathId) 
                                    throws IllegalArgumentException, NetworkDataException, SQLException 
  {
      Network net = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkPathIdParam(pathId); 
      net = (Network) maps.get(mapKey);
      return new NUMBER(net.getPath(pathId.intValue()).getNoOfLinks());
  }


  public static synchronized String getPathType(String mapName, NUMBER pathId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
      Network net = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkPathIdParam(pathId);
      net = (Network) maps.get(mapKey);
      return net.getPath(pathId.intValue()).getType(); 
  }


  public static synchronized String getPathName(String mapName, NUMBER pathId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
      Network net = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkPathIdParam(pathId);
      net = (Network) maps.get(mapKey);
      return net.getPath(pathId.intValue()).getName(); 
  }


  /**
   * Returns the id of the path's start Node; getPathEndNodeId below does the same for the end
   * Node.
   */
  public static synchronized NUMBER getPathStartNodeId(String mapName, NUMBER pathId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
      Network net = null;
      Path path = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkPathIdParam(pathId); 
      net = (Network) maps.get(mapKey);
      path = net.getPath(pathId.intValue());
      return new NUMBER(path.getStartNode().getID());
  }


  public static synchronized NUMBER getPathEndNodeId(String mapName, NUMBER pathId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
      Network net = null;
      Path path = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkPathIdParam(pathId); 
      net = (Network) maps.get(mapKey);
      path = net.getPath(pathId.intValue());
      return new NUMBER(path.getEndNode().getID());
  }


  /**
   * Converted like getLinkGeometry; a path without geometry yields null.
   */
  public static synchronized SdoGeometry getPathGeometry(String mapName, NUMBER pathId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
      Network net = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkPathIdParam(pathId); 
      net = (Network) maps.get(mapKey);
      JGeometry geom = net.getPath(pathId.intValue()).getGeometry();
     
      if (geom == null) return null;

      STRUCT objStruct = JGeometry.store(geom, oconn);
      return new SdoGeometry().create (objStruct, 1);
  }


  /**
   * Declared to throw Exception, unlike the other path getters, but converts the same way: node
   * ids in path order, or null for a null or empty array.
   */
  public static synchronized SdoNumberArray getPathNodeIds(String mapName, NUMBER pathId)
                                           throws IllegalArgumentException, Exception 
  {
      Network net = null;
      Node[] nodes = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkPathIdParam(pathId);
      net = (Network) maps.get(mapKey);
      nodes = net.getPath(pathId.intValue()).getNodeArray();
      if (nodes == null || nodes.length == 0) return null; /// nodes is null or empty
     
      NUMBER[] nodeIds = new NUMBER[nodes.length];
      for (int i = 0; i < nodes.length; i++) {
           nodeIds[i] = new NUMBER(nodes[i].getID());
      }
      return new SdoNumberArray(nodeIds); 
  }


  /**
   * Link ids of the path in array order, or null when the path has none.
   */
  public static synchronized SdoNumberArray getPathLinkIds(String mapName, NUMBER pathId)
                                           throws IllegalArgumentException, Exception 
  {
      Network net = null;
      Link[] links = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkPathIdParam(pathId);
      net = (Network) maps.get(mapKey);
      links = net.getPath(pathId.intValue()).getLinkArray();
     
      if (links == null || links.length == 0) return null; /// links is null or empty

      NUMBER[] linkIds = new NUMBER[links.length];
      for (int i = 0; i < links.length; i++) {
           linkIds[i] = new NUMBER(links[i].getID());
      }
      return new SdoNumberArray(linkIds); 
  }


  public static synchronized void setPathType(String mapName, NUMBER pathId, String type)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
      Network net = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkPathIdParam(pathId); 
      net = (Network) maps.get(mapKey);
      net.getPath(pathId.intValue()).setType(type); 
  }

  public static synchronized void setPathName(String mapName, NUMBER pathId, String name)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
      Network net = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkPathIdParam(pathId);
      net = (Network) maps.get(mapKey);
      net.getPath(pathId.intValue()).setName(name); 
  }


  /**
   * The Path found under oldPathId receives newPathId through setID; both ids must be non-null.
   */
  public static synchronized void setPathPathId(String mapName, NUMBER oldPathId, NUMBER newPathId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
      Network net = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkPathIdParam(oldPathId);
      checkPathIdParam(newPathId);

      net = (Network) maps.get(mapKey);
      net.getPath(oldPathId.intValue()).setID(newPathId.intValue()); 
  }

  /**
   * Optional geometry handled like the link and node geometry setters.
   */
  public static synchronized void setPathGeometry(String mapName, NUMBER pathId, SdoGeometry geom)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
      Path path = null;
      JGeometry jgeom = null;
      Network net = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);
      checkPathIdParam(pathId); 
      net = (Network) maps.get(mapKey);
      path = net.getPath(pathId.intValue());
      if (geom != null) 
          jgeom = JGeometry.load((STRUCT) geom.toDatum(oconn));
      path.setGeometry(jgeom);
  }


  /**
   * The closed, simple, temporary, logical and active tests all return TRUE or FALSE text.
   */
  public static synchronized String pathIsClosed(String mapName, NUMBER pathId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
      Network net = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkPathIdParam(pathId); 
      net = (Network) maps.get(mapKey);
      return (net.getPath(pathId.intValue()).isClosed() ? "TRUE" : "FALSE");
  }


  public static synchronized String pathIsConnected(String mapName, NUMBER pathId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
      Network net = null;
      Path path = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkPathIdParam(pathId); 
      net = (Network) maps.get(mapKey);
      path = net.getPath(pathId.intValue());
      return (path.isConnected(path) ? "TRUE" : "FALSE");
  }

  public static synchronized String pathIsSimple(String mapName, NUMBER pathId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
      Network net = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkPathIdParam(pathId); 
      net = (Network) maps.get(mapKey);
      return (net.getPath(pathId.intValue()).isSimple() ? "TRUE" : "FALSE");
  }

  public static synchronized String pathIsTemporary(String mapName, NUMBER pathId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
      Network net = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkPathIdParam(pathId); 
      net = (Network) maps.get(mapKey);
      return (net.getPath(pathId.intValue()).isTemporary() ? "TRUE" : "FALSE");
  }

  public static synchronized String pathIsLogical(String mapName, NUMBER pathId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
      Network net = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkPathIdParam(pathId); 
      net = (Network) maps.get(mapKey);
      return (net.getPath(pathId.intValue()).isLogical() ? "TRUE" : "FALSE");
  }


  public static synchronized String pathIsActive(String mapName, NUMBER pathId)
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
      Network net = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkPathIdParam(pathId); 
      net = (Network) maps.get(mapKey);
      return (net.getPath(pathId.intValue()).isActive() ? "TRUE" : "FALSE");
  }


  /**
   * The tolerance must be zero or positive and is passed as a double to the Path's
   * computeGeometry.
   */
  public static synchronized void computeGeometry(String mapName, NUMBER pathId, NUMBER tolerance)
                                                                  throws IllegalArgumentException, NetworkDataException, SQLException 
  {
      Network net = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkPathIdParam(pathId); 
      checkToleranceParam(tolerance);
      net = (Network) maps.get(mapKey);
      net.getPath(pathId.intValue()).computeGeometry(tolerance.doubleValue());
  }




 /********************************************************
  *
  *
  * Network Operation Wrapper
  *
  *
  ********************************************************
  */
    
    
  public static synchronized String isReachable(String mapName, NUMBER fromNodeId, NUMBER toNodeId, String className) 
                                           throws IllegalArgumentException, NetworkDataException, SQLException, 
                                                  ClassNotFoundException, IllegalAccessException, InstantiationException 
  {
      // The network algorithms take an optional NetworkConstraint class name. A null name selects
      // the unconstrained NetworkManager call; otherwise the class is loaded with Class.forName,
      // instantiated through its accessible no-argument constructor and cast, so a missing class,
      // a class without such a constructor or one not implementing NetworkConstraint fails before
      // the search starts.
      Network net = null;
      Class o = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);
        
      checkNodeIdParam(fromNodeId);
      checkNodeIdParam(toNodeId);
      net = (Network) maps.get(mapKey);
       
      if (null == className) {
          return (NetworkManager.isReachable(net, fromNodeId.intValue(), toNodeId.intValue()) ? "TRUE" : "FALSE");
      }

      o = Class.forName(className);
      return (NetworkManager.isReachable(net, fromNodeId.intValue(), toNodeId.intValue(), (NetworkConstraint) o.newInstance()) ? "TRUE" : "FALSE");
  }


  /**
   * Only the map name is needed; the int from NetworkManager.findConnectedComponents is returned
   * as a NUMBER.
   */
  public static synchronized NUMBER findConnectedComponents(String mapName) 
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
      Network net = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      net = (Network) maps.get(mapKey);
      return new NUMBER(NetworkManager.findConnectedComponents(net));
  }

  /**
   * Same optional-constraint pattern as isReachable; the nodes found become an SdoNumberArray of
   * ids, or null when none come back.
   */
  public static synchronized SdoNumberArray findReachableNodes(String mapName, NUMBER fromNodeId, String className) 
                                           throws IllegalArgumentException, NetworkDataException, SQLException, 
                                                  ClassNotFoundException, IllegalAccessException, InstantiationException 
  {
      Network net = null;
      Node[] nodes = null;
      Class o = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkNodeIdParam(fromNodeId);
      net = (Network) maps.get(mapKey);
       
      if (null == className) {
          nodes = NetworkManager.findReachableNodes(net, fromNodeId.intValue());
      } else {
          o = Class.forName(className);
          nodes = NetworkManager.findReachableNodes(net, fromNodeId.intValue(), (NetworkConstraint) o.newInstance());
      }
      
      if (nodes == null || nodes.length == 0) return null; /// empty array

      NUMBER[] nodeIds = new NUMBER[nodes.length];
      for (int i = 0; i < nodes.length; i++) {
           nodeIds[i] = new NUMBER(nodes[i].getID());
      }
      return new SdoNumberArray(nodeIds); 
  }


  /**
   * Counterpart of findReachableNodes with the search anchored at the target node instead of the
   * source.
   */
  public static synchronized SdoNumberArray findReachingNodes(String mapName, NUMBER toNodeId, String className) 
                                           throws IllegalArgumentException, NetworkDataException, SQLException, 
                                                  ClassNotFoundException, IllegalAccessException, InstantiationException 
  {
      Network net = null;
      Node[] nodes = null;
      Class o = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkNodeIdParam(toNodeId);
      
      net = (Network) maps.get(mapKey);
      if (null == className) {
          nodes = NetworkManager.findReachingNodes(net, toNodeId.intValue());
      } else {
          o = Class.forName(className);
          nodes = NetworkManager.findReachingNodes(net, toNodeId.intValue(), (NetworkConstraint) o.newInstance());
      }
      
      if (nodes == null || nodes.length == 0) return null;

      NUMBER[] nodeIds = new NUMBER[nodes.length];
      for (int i = 0; i < nodes.length; i++) {
           nodeIds[i] = new NUMBER(nodes[i].getID());
      }
      return new SdoNumberArray(nodeIds); 
  }


  /**
   * Only the Path's id is returned, or null when no path comes back.
   */
  public static synchronized NUMBER shortestPath(String mapName, NUMBER fromNodeId, NUMBER toNodeId, String className) 
                                           throws IllegalArgumentException, NetworkDataException, SQLException, 
                                                  ClassNotFoundException, IllegalAccessException, InstantiationException 
  {
      Network net = null;
      Path path = null;
      Class o = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkNodeIdParam(fromNodeId);
      checkNodeIdParam(toNodeId);

      net = (Network) maps.get(mapKey);
       
       
      if (null == className) {
          path = NetworkManager.shortestPath(net, fromNodeId.intValue(), toNodeId.intValue());
      } else {
          o = Class.forName(className);
          path = NetworkManager.shortestPath(net, fromNodeId.intValue(), toNodeId.intValue(), (NetworkConstraint) o.newInstance());
      }
      return (path == null ? null : new NUMBER(path.getID()));
  }


  /**
   * Same steps as shortestPath, delegating to shortestPathDijkstra.
   */
  public static synchronized NUMBER shortestPathDijkstra(String mapName, NUMBER fromNodeId, NUMBER toNodeId, String className) 
                                           throws IllegalArgumentException, NetworkDataException, SQLException, 
                                                  ClassNotFoundException, IllegalAccessException, InstantiationException 
  {
      Network net = null;
      Path path = null;
      Class o = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkNodeIdParam(fromNodeId);
      checkNodeIdParam(toNodeId);

      net = (Network) maps.get(mapKey);
       
       
      if (null == className) {
          path = NetworkManager.shortestPathDijkstra(net, fromNodeId.intValue(), toNodeId.intValue());
      } else {
          o = Class.forName(className);
          path = NetworkManager.shortestPathDijkstra(net, fromNodeId.intValue(), toNodeId.intValue(), (NetworkConstraint) o.newInstance());
      }
      return (path == null ? null : new NUMBER(path.getID()));
  }


  /**
   * The two flags are read first, then the map is checked, then each element is null-checked and
   * narrowed to an int in array order. With no class name a null constraint is passed to the same
   * tspPath call instead of selecting another overload.
   */
  public static synchronized NUMBER tspPath(String mapName, SdoNumberArray nodes, String includeStartNode, String includeStopNode, String className) 
                                           throws IllegalArgumentException, Exception, ClassNotFoundException, IllegalAccessException, InstantiationException 
  {
      Network net = null;
      int[] waynodes;
      Path path = null;
      boolean isn;
      boolean osn;
      String mapKey = null;

      waynodes = new int[nodes.length()];
      
      isn = checkBoolStringParam(includeStartNode);
      osn = checkBoolStringParam(includeStopNode);

      mapKey = checkMapParam(mapName);

      /// check all input nodes
      for (int i = 0; i < nodes.length(); i++) {
           checkNodeIdParam(nodes.getElement(i)); 
           waynodes[i] = nodes.getElement(i).intValue();
      }

      net = (Network) maps.get(mapKey);
      if (null == className) {
          path = NetworkManager.tspPath(net, waynodes, isn, osn, null);
      } else {
          path = NetworkManager.tspPath(net, waynodes, isn, osn,
                                              (NetworkConstraint) Class.forName(className).newInstance());
      }
      return (path == null ? null : new NUMBER(path.getID()));
  }


  /**
   * No constraint option here; each returned Path contributes its id, in array order.
   */
  public static synchronized SdoNumberArray shortestPaths(String mapName, NUMBER fromNodeId) 
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
      Network net = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkNodeIdParam(fromNodeId);
      
      net = (Network) maps.get(mapKey);
      Path[] paths = NetworkManager.shortestPaths(net, fromNodeId.intValue());
      
      if (paths == null || paths.length == 0) return null;

      NUMBER[] pathIds = new NUMBER[paths.length];
      for (int i = 0; i < paths.length; i++) {
           pathIds[i] = new NUMBER(paths[i].getID());
      }
      return new SdoNumberArray(pathIds); 
  }


  /**
   * noOfSolutions is required in both branches, but depthLimit and costLimit are checked and used
   * only when no constraint class is given; with a constraint they are ignored and the constraint
   * object is passed in their place.
   */
  public static synchronized SdoNumberArray allPaths(String mapName, NUMBER fromNodeId, NUMBER toNodeId, NUMBER depthLimit, NUMBER costLimit, NUMBER noOfSolutions, String className) 
                                           throws IllegalArgumentException, NetworkDataException, SQLException, InstantiationException, ClassNotFoundException, IllegalAccessException 
  {
      Network net = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkNodeIdParam(fromNodeId);
      checkNodeIdParam(toNodeId);
      checkNullValue(noOfSolutions, "no_of_solutions"); 

      net = (Network) maps.get(mapKey);
       
      
      Path[] paths = null;
      if (null == className) {
          checkNullValue(depthLimit, "depth_limit"); 
          checkNullValue(costLimit, "cost_limit");

          paths = NetworkManager.allPaths(net, fromNodeId.intValue(), toNodeId.intValue(), 
                                          depthLimit.intValue(), costLimit.doubleValue(), noOfSolutions.intValue());
      } else {
          paths = NetworkManager.allPaths(net, fromNodeId.intValue(), toNodeId.intValue(), 
                                            (NetworkConstraint) Class.forName(className).newInstance(), 
                                             noOfSolutions.intValue());
      }

      if (paths == null || paths.length == 0) return null;
      
      NUMBER[] pathIds = new NUMBER[paths.length];
      for (int i = 0; i < paths.length; i++) {
           pathIds[i] = new NUMBER(paths[i].getID());
      }
      return new SdoNumberArray(pathIds); 
  }


  /**
   * costLimit is required in both branches and passed as a double.
   */
  public static synchronized SdoNumberArray withinCost(String mapName, NUMBER fromNodeId, NUMBER costLimit, String className) 
                                           throws IllegalArgumentException, NetworkDataException, SQLException, ClassNotFoundException, IllegalAccessException, InstantiationException 
  {
      Network net = null;
      Path[] paths = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkNodeIdParam(fromNodeId);
      checkNullValue(costLimit, "cost_limit"); 
      
      net = (Network) maps.get(mapKey);
       
      if (null == className) {
          paths = NetworkManager.withinCost(net, fromNodeId.intValue(), costLimit.doubleValue());
      } else {
          paths = NetworkManager.withinCost(net, fromNodeId.intValue(), costLimit.doubleValue(),
                                          (NetworkConstraint) Class.forName(className).newInstance());
      }
      
      if (paths == null || paths.length == 0) return null;

      NUMBER[] pathIds = new NUMBER[paths.length];
      for (int i = 0; i < paths.length; i++) {
           pathIds[i] = new NUMBER(paths[i].getID());
      }
      return new SdoNumberArray(pathIds); 
  }


  /**
   * noOfNeighbors is required and narrowed to an int; the result holds the id of each returned
   * path, in array order.
   */
  public static synchronized SdoNumberArray nearestNeighbors(String mapName, NUMBER fromNodeId, NUMBER noOfNeighbors, String className) 
                                           throws IllegalArgumentException, NetworkDataException, SQLException, ClassNotFoundException, IllegalAccessException, InstantiationException 
  {
      Network net = null;
      Path[] paths = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      checkNodeIdParam(fromNodeId);
      checkNullValue(noOfNeighbors, "no_of_neighbors"); 

      net = (Network) maps.get(mapKey);
       
      if (null == className) {
          paths = NetworkManager.nearestNeighbors(net, fromNodeId.intValue(), noOfNeighbors.intValue());
      } else {
          paths = NetworkManager.nearestNeighbors(net, fromNodeId.intValue(), noOfNeighbors.intValue(),
                                          (NetworkConstraint) Class.forName(className).newInstance());
      }
      
      if (paths == null || paths.length == 0) return null;

      NUMBER[] pathIds = new NUMBER[paths.length];
      for (int i = 0; i < paths.length; i++) {
           pathIds[i] = new NUMBER(paths[i].getID());
      }
      return new SdoNumberArray(pathIds); 
  }

  /**
   * Converts the links returned by mcstLinkArray into their ids in array order, or null when there
   * are none.
   */
  public static synchronized SdoNumberArray mcstLinkArray(String mapName) 
                                           throws IllegalArgumentException, NetworkDataException, SQLException 
  {
      Network net = null;
      String mapKey = null;
      mapKey = checkMapParam(mapName);

      net = (Network) maps.get(mapKey);
      Link[] mcstLinks = NetworkManager.mcstLinkArray(net);
      if (mcstLinks == null || mcstLinks.length == 0) return null;

      NUMBER[] linkIds = new NUMBER[mcstLinks.length];
      for (int i = 0; i < mcstLinks.length; i++) {
           linkIds[i] = new NUMBER(mcstLinks[i].getID());
      }
      return new SdoNumberArray(linkIds); 
  }




 /***********************
  *
  * Miscellaneous methods
  *
  ***********************
  */
  public static OracleConnection getConnection(String url, String user, String password) throws SQLException, ClassNotFoundException {
      // Replaces the shared oconn with a connection to the given URL and credentials, with
      // auto-commit off like the default one, and every later map call uses it. The method is not
      // synchronized. A failure inside getConnection is logged to standard error and rethrown
      // before oconn is reassigned, so the previous connection stays in place.
      try {
          Class.forName("oracle.jdbc.driver.OracleDriver");
          oconn = (OracleConnection) DriverManager.getConnection(url, user, password);
          oconn.setAutoCommit(false);
      } catch (SQLException e) {
          System.err.println("createConnection: " + e.toString());
          throw e;
      }
      return oconn;
  }
  
  
  /**
   * Returns the registry object itself, not a copy, so changes made through it skip the name
   * checks and the matching mapwins entries.
   */
  public static HashMap getMaps() {
      return maps;
  }
  
  /**
   * Prints the network's node ids, its links with their start and end node ids, such as "Link id 4
   * (1 --> 2)", and its path ids to standard output; a null path array ends the output after the
   * Paths heading.
   */
  private static void printNetwork(Network net) {
      System.out.println("Network " + net.getName() + ":");
      System.out.println("\tNodes: ");
      Node[] all_nodes = net.getNodeArray();
      for (int i = 0; i < all_nodes.length; i++) {
           System.out.println("\t\tNode id " + all_nodes[i].getID());
      }
  	
      System.out.println("\tLinks: ");
      Link[] all_links = net.getLinkArray();
      for (int i = 0; i < all_links.length; i++) {
           System.out.println("\t\tLink id " + all_links[i].getID() + "   (" +
                               all_links[i].getStartNode().getID() + " --> " + all_links[i].getEndNode().getID() +
                               ")");
      }
  
      System.out.println("\tPaths: ");	
      Path[] all_paths = net.getPathArray();
      if (null == all_paths)
  	    	return;
      
      for (int i = 0; i < all_paths.length; i++) {
           System.out.println("\t\tPath id " + all_paths[i].getID());
      }
  }


}
