package oracle.spatial.router.engine;

/**
 * Thrown by the routing engine on bad input, bad data or a failed search. The message carries the
 * error code, as in "[REE-0101: ...]".<br>
 */
public class RoutingEngineException extends RuntimeException
{
  public RoutingEngineException(String str)
  {
    super(str);
  }
}
