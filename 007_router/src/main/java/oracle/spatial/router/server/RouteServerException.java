package oracle.spatial.router.server;

/**
 * Thrown by the route server on a bad request or a failed server step. The message carries the
 * error code, as in "[RSE-0101: ...]".
 */
public class RouteServerException extends Exception
{
  public RouteServerException(String str)
  {
    super(str);
  }
}
