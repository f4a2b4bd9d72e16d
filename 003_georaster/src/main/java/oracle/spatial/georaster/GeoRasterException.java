package oracle.spatial.georaster;

/**
 * This exception is thrown when a GeoRaster operation fails.
 * 
 */

public class GeoRasterException extends Exception
{
    /**
     * Oracle error code associated with this exception.
     * 
     */
    int oracleErrorCode;

    /**
     * Default constructor.
     * 
     */
    public GeoRasterException()
    {
        // oracleErrorCode is not set by either constructor and stays 0.
        super();
    }

    /**
     * Creates a GeoRasterException using a custom message.
     * 
     * @param errMsg
     *            The exception message.
     */
    public GeoRasterException(final String errMsg)
    {
        // BLOBWriter passes an error-code string as the message.
        super(errMsg);  
    }
    
}
