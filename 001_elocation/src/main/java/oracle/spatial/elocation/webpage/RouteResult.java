/*
 * Carries the outcome of one route request to the web page: either just an error message, or the
 * map URLs, total distance, travel time and per-segment descriptions and distances. The time
 * arrives as a decimal string and is kept as whole minutes. getTimeString formats those minutes as
 * either minutes alone or hours and minutes.
 */
package oracle.spatial.elocation.webpage;

public class RouteResult 
{

    String overviewMapURL, startMapURL, endMapURL;
    String distance;
    String[] routeSegments, routeDistances;
    int time;      //in minutes
    int numberOfSegments;
    String  errorMessage = null;

    /**
     * Error shape: only the message is set. The URLs, distance and arrays stay null, and time and
     * numberOfSegments stay 0.
     */
    public RouteResult( String errMessage) 
    {
      errorMessage  = errMessage;
    }


    public RouteResult(String overviewMapURL, String startMapURL, String endMapURL,  String distance, 
                       String timeString, int numberOfSegments, String[] routeSegments, String[] routeDistances) 
    {
      this.overviewMapURL = overviewMapURL;
      this.startMapURL = startMapURL;
      this.endMapURL = endMapURL;
      this.distance = distance;
      try {
        // Keeps only the digits before the first ".", so "42.7" gives 42 minutes. A null string, a
        // string with no ".", or a non-numeric prefix throws, and time is left at 0.
        this.time = Integer.parseInt(timeString.substring(0, timeString.indexOf(".")));
      }
      catch(Exception e) {
        this.time = 0;
      }
      this.routeSegments = routeSegments;
      this.routeDistances = routeDistances;
      this.numberOfSegments = numberOfSegments;
    }


    public String  getErrorMessage() 
    {
      return errorMessage;
    }

     
    public String  getOverviewMapURL() 
    {
      return overviewMapURL;
    }


    public String getStartMapURL() 
    {
      return startMapURL;
    }


    public String getEndMapURL() 
    {
      return endMapURL;
    }


    public String getDistance() 
    {
      return distance;
    }


    public int getTime() 
    {
      return time;
    }

    public String getTimeString() 
    {
      // For example, 45 gives "45 minutes", 75 gives "1 hour 15 minutes" and 125 gives "2 hours 5
      // minutes".
      if(time < 60) {
        return time + " minutes";
      } 
      else if (time < 120) {
        return (time/60 + " hour " + time%60 + " minutes");
      }
      else {
        return (time/60 + " hours " + time%60 + " minutes");
      }
    }


    public int getNumberOfSegments() 
    {
      return numberOfSegments;
    }


    public String[] getRouteSegments() 
    {
      return routeSegments;
    }


    public String[] getRouteDistances() 
    {
      return routeDistances;
    }

}
