/*
 * Computes road routes over a Network that works through a pooled database connection cache. The
 * constructor validates its settings and builds the cache, distance function, cost and heuristic
 * functions and an array descriptor once. route and batchRoute then only choose among these shared
 * objects by each request's route and road preference. route maps start and end to loci with
 * computeLoci, computes a Route, and turns it into a RouteResponse with a connection borrowed for
 * that step alone. batchRoute maps the start and every end location marked NO_ERROR in one call,
 * routes each, converts units, then optionally trims by cutoff distance and sorts by distance.
 */
package oracle.spatial.router.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import oracle.jdbc.pool.OracleConnectionCacheImpl;
import oracle.spatial.util.Logger;
import oracle.spatial.router.engine.CostFunction;
import oracle.spatial.router.engine.DistanceFunction;
import oracle.spatial.router.engine.EuclideanDistanceFunction;
import oracle.spatial.router.engine.FastestRouteCostFunction;
import oracle.spatial.router.engine.FastestRouteHeuristicFunction;
import oracle.spatial.router.engine.GeodeticDistanceFunction;
import oracle.spatial.router.engine.HeuristicFunction;
import oracle.spatial.router.engine.Locus;
import oracle.spatial.router.engine.Network;
import oracle.spatial.router.engine.Route;
import oracle.spatial.router.engine.RouteResponseGenerator;
import oracle.spatial.router.engine.ShortestRouteCostFunction;
import oracle.spatial.router.engine.ShortestRouteHeuristicFunction;
import oracle.sql.ArrayDescriptor;

public class RouteServerImplementation implements RouteServer
{

  private static Logger log;
  /**
   * Overwritten at the end of the constructor with the validated 'R' or 'L', and passed to
   * computeLoci for every request.
   */
  private char drivingSide = 'R';
  private DistanceFunction    distanceFunction = null;

  /**
   * The highway variants use 1.0 for the first argument; the local variants built in the
   * constructor differ only by taking that argument from highway_cost_multiplier.
   */
  private CostFunction        shortestRouteCostFunctionHighway = new ShortestRouteCostFunction(1.0f,1.0f);
  private CostFunction        shortestRouteCostFunctionLocal = null;
  private CostFunction        fastestRouteCostFunctionHighway = new FastestRouteCostFunction(1.0f,1.0f);
  private CostFunction        fastestRouteCostFunctionLocal = null;

  private HeuristicFunction   shortestRouteHeuristicFunction = null;
  private HeuristicFunction   fastestRouteHeuristicFunction = null;

  /**
   * Shared by the Network and by route(), which borrows a connection per request.
   */
  private OracleConnectionCacheImpl    conn_cache = null;

  /**
   * Built once in the constructor and handed to every response generation.
   */
  private ArrayDescriptor plsqlIntegerArrayType = null;

  private Network  network;

  static
  {
    // The logger is class-wide, so every instance writes to the same named logger.
    log = Logger.getLogger("oracle.spatial.router.server.RouteServerImplementation");
  }

  public RouteServerImplementation
  (
   String url,
   String user,
   String passwd,
   int conn_min_limit,
   int conn_max_limit,
   short max_speed_limit,
   int partition_cache_size_limit,
   float highway_cost_multiplier,
   char driving_side,
   String distance_function_type,
   String partition_table_name
   ) throws Exception
  {
    // Each argument is checked before the cache is created; any exception from this block is
    // printed, logged as fatal and rethrown unchanged.
    try
    {
      if (max_speed_limit <= 0)
        throw new IllegalArgumentException("max_speed_limit=" + max_speed_limit + ", but should be a positive integer.");
      
      if (partition_cache_size_limit <= 0)
        throw new IllegalArgumentException("partition_cache_size_limit=" + partition_cache_size_limit + 
                                           ", but should be a positive integer.");

      // Zero is allowed, so the local cost functions may be built with a multiplier of 0.
      if (highway_cost_multiplier < 0)
        throw new IllegalArgumentException("highway_cost_multiplier=" + highway_cost_multiplier + 
                                           ", but should be a nonnegative number");

      if (driving_side != 'R' && driving_side != 'L')
        throw new IllegalArgumentException("driving_side=" + driving_side + ", but should be either 'R' or 'L'.");

      // Compared case-insensitively; a null type fails here with a NullPointerException, which the
      // catch below also logs and rethrows.
      if (!(distance_function_type.equalsIgnoreCase("geodetic")) && 
          !(distance_function_type.equalsIgnoreCase("euclidean")))
        throw new IllegalArgumentException("distance_function_type=" + distance_function_type + 
                                           ", but should be either 'geodetic' or 'euclidean'");

      if (partition_table_name.indexOf(' ') != -1)
        throw new IllegalArgumentException("partition_table_name is not allowed to contain spaces!");

      conn_cache = new OracleConnectionCacheImpl();
      conn_cache.setURL(url);
      conn_cache.setNetworkProtocol("tcp");
      conn_cache.setUser(user);
      conn_cache.setPassword(passwd);
      conn_cache.setCacheScheme(1);
      conn_cache.setMinLimit(conn_min_limit);
      conn_cache.setMaxLimit(conn_max_limit);

      // The check above leaves only these two values, so anything that is not "euclidean" here is
      // "geodetic".
      if (distance_function_type.equalsIgnoreCase("euclidean"))
        distanceFunction  = new EuclideanDistanceFunction();
      else
        distanceFunction  = new GeodeticDistanceFunction();

      // Receives the configured cache, so the cache settings must be applied first.
      network = new Network(conn_cache,
                            partition_cache_size_limit,
                            partition_table_name);

      // descriptor for the SDO_LIST_TYPE collection passed to the response generator
      Connection conn = conn_cache.getConnection();
      // The finally returns the connection to the cache even if the descriptor lookup fails.
      try
      {
        plsqlIntegerArrayType = ArrayDescriptor.createDescriptor("SDO_LIST_TYPE", conn);
      }
      finally
      {
        conn.close();
      }
      
      shortestRouteCostFunctionLocal = new ShortestRouteCostFunction(highway_cost_multiplier,1.0f);
      fastestRouteCostFunctionLocal = new FastestRouteCostFunction(highway_cost_multiplier,1.0f);

      shortestRouteHeuristicFunction = new ShortestRouteHeuristicFunction(distanceFunction);
      // max_speed_limit, already checked to be positive, feeds only the fastest-route heuristic;
      // both heuristics share the chosen distance function.
      fastestRouteHeuristicFunction = new FastestRouteHeuristicFunction(max_speed_limit,distanceFunction);
      drivingSide = driving_side;
    }
    catch (Exception e)
    {
      System.err.println("Exception caught in RouteServerImplementation constructor");
      log.fatal(e);
      throw e;
    }
  }

  public RouteResponse   route(RouteRequest requestobj) throws RouteServerException
  {
    CostFunction    costFunction;
    HeuristicFunction heuristicFunction;
    RouteResponse routeResponse;
    Locus hsrcLocus;
    Locus hdstLocus;

    // Example: routePreference "FASTEST" with roadPreference null selects
    // fastestRouteCostFunctionHighway and the fastest heuristic, while a null routePreference
    // falls to the shortest pair.
    if (requestobj.routePreference != null && requestobj.routePreference.equalsIgnoreCase("fastest"))
    {
      if (requestobj.roadPreference != null && requestobj.roadPreference.equalsIgnoreCase("local"))
        costFunction = fastestRouteCostFunctionLocal;
      else
        costFunction = fastestRouteCostFunctionHighway;
      heuristicFunction = fastestRouteHeuristicFunction;
    }
    else
    {
      if (requestobj.roadPreference != null && requestobj.roadPreference.equalsIgnoreCase("local"))
        costFunction = shortestRouteCostFunctionLocal;
      else
        costFunction = shortestRouteCostFunctionHighway;
      heuristicFunction = shortestRouteHeuristicFunction;
    }

    // The start goes at index 0 and the end at index 1, which is how loci[0] and loci[1] are read
    // below.
    ArrayList locations = new ArrayList();
    locations.add(requestobj.startLocation);
    locations.add(requestobj.endLocation);

    Locus loci[];
    loci = network.computeLoci(
                                  locations,
                                  drivingSide);
    
    // A null array or a null start or end locus is rejected here.
    if(loci == null || loci[0] == null || loci[1] == null){
      throw new RouteServerException("[RSE-0301: loci could not be calculated]");
    }

    hsrcLocus =  loci[0];
    hdstLocus =  loci[1];

    // The route is computed before a connection is taken, so the pooled connection is held only
    // while the response is generated.
    Route mapRoute = new Route(hsrcLocus, hdstLocus);
    mapRoute.computeRoute(network,
                          costFunction,
                          heuristicFunction);

    RouteResponseGenerator routeResponseGenerator = 
      new RouteResponseGenerator(hsrcLocus, 
                                 hdstLocus, 
                                 mapRoute.getEdgeSegments(network),
                                 mapRoute.getTotalDistance(),
                                 mapRoute.getTotalTime());

    // A failure to obtain a connection is reported as RSE-0305, and the SQLException itself is
    // dropped.
    Connection conn = null;
    try
    {
      conn = conn_cache.getConnection();
    }
    catch(java.sql.SQLException se)
    {
      throw new RouteServerException("[RSE-0305: could not obtain Connection from ConnectionCache]");
    }

    try
    {
      routeResponse = routeResponseGenerator.generateRouteResponse(requestobj, conn, plsqlIntegerArrayType);
    }
    finally
    {
      // If close fails, RSE-0306 is thrown from the finally block and replaces any exception
      // raised by generateRouteResponse.
      try
      {
        conn.close();
      }
      catch(java.sql.SQLException se)
      {
        throw new RouteServerException("[RSE-0306: could not close Connection obtained rom ConnectionCache]");
      }
    }

    return(routeResponse);
  }


  public BatchRouteResponse batchRoute   (BatchRouteRequest requestobj) throws RouteServerException
  {
    BatchRouteResponse routeResponse = new BatchRouteResponse();

    CostFunction    costFunction;
    HeuristicFunction heuristicFunction;
    Locus           loci[];

    // The batch response carries the request's id and unit strings, so results can be read in the
    // converted units.
    routeResponse.id = requestobj.id;
    routeResponse.distanceUnit = requestobj.distanceUnit;
    routeResponse.timeUnit= requestobj.timeUnit;

    if (requestobj.routePreference != null && requestobj.routePreference.equalsIgnoreCase("fastest"))
    {
      if (requestobj.roadPreference != null && requestobj.roadPreference.equalsIgnoreCase("local"))
        costFunction = fastestRouteCostFunctionLocal;
      else
        costFunction = fastestRouteCostFunctionHighway;
      heuristicFunction = fastestRouteHeuristicFunction;
    }
    else
    {
      if (requestobj.roadPreference != null && requestobj.roadPreference.equalsIgnoreCase("local"))
        costFunction = shortestRouteCostFunctionLocal;
      else
        costFunction = shortestRouteCostFunctionHighway;
      heuristicFunction = shortestRouteHeuristicFunction;
    }

    ArrayList locations = new ArrayList();
    locations.add(requestobj.startLocation);
    // Only end locations whose code is NO_ERROR are mapped, so loci has one entry for the start
    // plus one per such location; with codes {0, 1, 0} the list is start, end 0, end 2.
    for (int i = 0; i < requestobj.endLocations.length; i++)
    {
      if (requestobj.errorCodeArray[i] == NO_ERROR)
        locations.add(requestobj.endLocations[i]);
    }

    long time_getLoci_start = System.currentTimeMillis();
    loci = network.computeLoci(
                               locations,
                               drivingSide);
    long time_getLoci_end = System.currentTimeMillis();
    
    log.debug("Time to computeLoci(): "+(time_getLoci_end-time_getLoci_start)+
      "ms for "+locations.size()+
      " locations. ");
    
    // The divisor is at least 1 because the start location is always added.
    log.debug("AVG Time to computeLoci() per location: "+ 
      (double)(time_getLoci_end-time_getLoci_start)/locations.size());
    
    if(loci == null){
      throw new RouteServerException("[RSE-0301: loci could not be calculated]");
    }
    // A length mismatch would misalign loci with end locations, so it fails the whole batch
    // instead.
    if (loci.length != locations.size())
      throw new RouteServerException("[RSE-0302: number of loci returned does not equal number of locations submitted to getLoci]");
    
    if (loci[0] == null)
      throw new RouteServerException("[RSE-0303: Source locus is null!!!]");

    // Sized to all end locations, so ones that failed earlier still get a result entry.
    routeResponse.resultArray = 
      new BatchRouteResponse.RouteResult[requestobj.endLocations.length];

    Locus hsrcLocus =  loci[0];
    Locus hdstLocus = null;
    // lociPtr walks loci from index 1 and advances only for NO_ERROR entries; in the {0, 1, 0}
    // example end 0 takes loci[1], end 1 takes none and end 2 takes loci[2].
    int lociPtr = 1;
    long timeElapsedTotal = 0;
    for (int i = 0; i < routeResponse.resultArray.length; i++)
    {
      routeResponse.resultArray[i] = new BatchRouteResponse.RouteResult();
      routeResponse.resultArray[i].id = requestobj.endLocations[i].getId();
      routeResponse.resultArray[i].errorCode = requestobj.errorCodeArray[i];
      // Errors from the request are kept and marked with -1 time and distance.
      if (requestobj.errorCodeArray[i] != NO_ERROR)
      {
        routeResponse.resultArray[i].time = -1;
        routeResponse.resultArray[i].distance = -1;
      }
      else
      {
        hdstLocus = loci[lociPtr];
        lociPtr++;

        // A destination without a locus gets CANNOT_COMPUTE_ROUTE and -1 values instead of failing
        // the batch.
        if(hdstLocus != null){

          Route mapRoute = new Route(hsrcLocus, hdstLocus);
          long timeStart = System.currentTimeMillis();
          mapRoute.computeRoute(network,
                                costFunction,
                                heuristicFunction);
          long timeEnd = System.currentTimeMillis();
          timeElapsedTotal+=(timeEnd-timeStart);
          
          routeResponse.resultArray[i].time = mapRoute.getTotalTime();
          routeResponse.resultArray[i].distance = mapRoute.getTotalDistance();

          // Conversion uses the request's units, so distanceUnit and timeUnit must be non-null
          // here. With "mile" a distance of 16093 becomes 10, with "km" it becomes 16.093, and any
          // other unit leaves it unchanged.
          if (requestobj.distanceUnit.equalsIgnoreCase("mile"))
            routeResponse.resultArray[i].distance /= 1609.3;
          else if (requestobj.distanceUnit.equalsIgnoreCase("km"))
            routeResponse.resultArray[i].distance /= 1000;

          // A time of 5400 becomes 90 with "minute" or 1.5 with "hour"; other units leave it
          // unchanged.
          if (requestobj.timeUnit.equalsIgnoreCase("minute"))
            routeResponse.resultArray[i].time /= 60;
          else if (requestobj.timeUnit.equalsIgnoreCase("hour"))
            routeResponse.resultArray[i].time /= 3600;
        }
        else
        {
          routeResponse.resultArray[i].errorCode = CANNOT_COMPUTE_ROUTE;
          routeResponse.resultArray[i].distance = -1;
          routeResponse.resultArray[i].time = -1;
        }
      }
    }
    
    log.debug("Time taken in sum of all computeRoute() calls: "+timeElapsedTotal);
    
    // Every locus after the start should have been consumed once, so lociPtr ends equal to
    // loci.length.
    if (lociPtr != loci.length)
      throw new RouteServerException("[RSE-0304: Number of loci used does not equal number of loci.]");

    // Trimming runs before sorting and removes every failed result, so with a cutoff the sort sees
    // only successes; the cutoff is compared in the converted unit.
    if (!Double.isNaN(requestobj.cutoffDistance))
      trimByCutoffDistance(routeResponse, requestobj.cutoffDistance);

    if (requestobj.sortByDistance)
      sortByDistance(routeResponse);

    return(routeResponse);
  }

  /* trim routeResponse.resultArray so that only successful routes within cutoffDistance are returned */
  private void trimByCutoffDistance(BatchRouteResponse routeResponse, double cutoffDistance)
  {
    // A result is kept only with NO_ERROR and a distance at or below the cutoff, and the list
    // keeps the original order.
    List trimmedRouteArray = new LinkedList();
    for (int i = 0; i < routeResponse.resultArray.length; i++)
    {
      if (routeResponse.resultArray[i].errorCode == NO_ERROR && 
          routeResponse.resultArray[i].distance <= cutoffDistance)
        trimmedRouteArray.add(routeResponse.resultArray[i]);
    }
    // The resulting array may be empty when no route qualifies.
    routeResponse.resultArray = 
      (BatchRouteResponse.RouteResult[]) 
      trimmedRouteArray.toArray(new BatchRouteResponse.RouteResult[0]);
  }

  private void sortByDistance(BatchRouteResponse routeResponse)
  {
    // Arrays.sort on objects is stable, so equal distances and failed results keep their relative
    // order.
    Arrays.sort
      (routeResponse.resultArray,
       new Comparator()
       {
         public int compare(Object o1, Object o2)
         {
           BatchRouteResponse.RouteResult route1 = (BatchRouteResponse.RouteResult)(o1);
           BatchRouteResponse.RouteResult route2 = (BatchRouteResponse.RouteResult)(o2);
           // Failed results compare equal to each other and after every successful one; for
           // distances {5, failed, 2} the order becomes 2, 5, failed.
           if (route1.errorCode != NO_ERROR && route2.errorCode != NO_ERROR)
             return(0);
           if (route1.errorCode != NO_ERROR)
             return(1);
           if (route2.errorCode != NO_ERROR)
             return(-1);
           if (route1.distance == route2.distance)
             return(0);
           if (route1.distance < route2.distance)
             return(-1);
           if (route1.distance > route2.distance)
             return(1);
           // Reached only when a distance is NaN, since then none of the comparisons above holds.
           throw new RuntimeException("Internal sorting error!");
         }
       }
       );
  }


}
