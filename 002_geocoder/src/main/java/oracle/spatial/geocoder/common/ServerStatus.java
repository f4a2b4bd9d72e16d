package oracle.spatial.geocoder.common;

import java.io.Serializable;

/**
 * A geocode server's state: memory in KB, average response time in ms, uptime in s, requests served.
 */
public class ServerStatus implements Serializable
{
  public int totalMemory, freeMemory, averageResponseTime, uptime, totalRequests;
}
