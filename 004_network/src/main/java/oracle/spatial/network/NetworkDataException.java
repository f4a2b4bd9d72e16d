package oracle.spatial.network;

/**
 * Raised for network data that an operation cannot use, such as an unknown or duplicate ID.
 */
public class NetworkDataException extends Exception
{
  public NetworkDataException(String message)
  {
    super(message);
  }
}
