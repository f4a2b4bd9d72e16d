package oracle.spatial.georaster;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.driver.OracleSQLException;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

/**
 * This class provides various operations for loading, importing, storing, and
 * exporting image data from/to database.
 *
 */
public class GeoRasterAdapter {
    
    /** A flag that indicates whether the code is running on the server side. */
    static boolean serverside = false;
    
    /** A list of keywords used for the import operation and their properties. */
    final static String[][] importKeywords =
        new String[][] {{"blocking", "false", "true"},
                        {"blocksize", "(num,num)", "(num,num,num)"},
                        {"compression", "JPEG-B", "JPEG-F", "DEFLATE", "NONE"},
                        {"quality", "num"},
                        {"spatialextent", "false", "true"}};
    
    /** A list of keywords used for the export operation and their properties. */
    final static String[][] exportKeywords =
        new String[][] {{"pLevel", "num"},
                        {"cropArea", "(num,num,num,num)"},
                        {"layerNumbers", "(num-num,num-num)"}};                       
    
            
    /**
     * A helper method for processing exceptions encountered for 
     * {@link #loadFromBlob(String, BLOB, String, STRUCT[])} and 
     * {@link #loadFromBlob(String, BLOB, String, CLOB, String, STRUCT[])} operations.
     *
     * @param ge An exception 
     *   
     * @return An error string "number;message" to be returned to the calling 
     *   program.
     *   
     *   @see #loadFromBlob(String, BLOB, String, CLOB, String, STRUCT[])
     *   @see #loadFromBlob(String, BLOB, String, STRUCT[])     
     */
    private static String handleImportException(Exception ge) {
        String ret = "";
        if ((ge.getClass().getName()).trim().endsWith(
            "GeoRasterException")) {
            ret = (ge.getMessage() == (null)) ? "" : ge.getMessage();
        } else {
            ret =
                "-13464;" +
                ((ge.getMessage() == (null)) ? "" : ge.getMessage());
        }
        return ret;
    }
    
    /**
     * Loads an image from a blob into a GeoRaster column.
     *
     * @param sourceLob A blob (binary large object) containing image data.
     *
     * @param storageParam A string indicating the storage parameters.
     * 
     * @param destinationObject A GeoRaster object to load the image into.
     *
     * @return "NONE" if the operation was successful, otherwise an error 
     *   string of the form "number;message".
     *   
     * @throws OracleSQLException         
     */     
    public static String loadFromBlob(String table, 
                                      BLOB sourceLob,
                                      String storageParam,
                                      STRUCT[] destinationObject) 
        throws OracleSQLException 
    {
        String result = "NONE";
        Connection connection = null;
        if ((destinationObject[0] == null) || 
                (sourceLob == null)) {
            throw new OracleSQLException(
                    "ORA-13482: GeoRaster object is not initialized for the image");
        }
        try 
        {
            /* Get shared Oracle connection */
            connection =
                    DriverManager.getConnection("jdbc:default:connection:");
            GeoRasterAdapter.serverside = true;
            destinationObject[0] =
                    GeoRasterAdapter.loadFromBlob(table, sourceLob,
                        null, null, storageParam, destinationObject[0],
                        connection);
        } 
        catch (Exception ge) 
        {
            GeoRasterAdapter.serverside = false;
            result = GeoRasterAdapter.handleImportException(ge);
        }
        finally
        {
            try
            {
                GeoRasterAdapter.serverside = false;
            	connection.close();
            }
            catch (Exception ge)
            {
            	result = GeoRasterAdapter.handleImportException(ge);
            }
        }
        
        return result;
    }
    
    
    /**
     * Loads an image from a blob into a GeoRaster column using user-specified 
     * parameters to store the image in the database.
     *
     * @param sourceLob A blob (binary large object) containing image data.
     *
     * @param srsName A string containing the name of a coordinate system used 
     *   for the source data or a null if no coordinate system is specified.     
     * 
     * @param srsObject A CLOB describing the coordinate system of the raster 
     *   for import.
     *   
     * @param storageParam A string indicating other storage parameters.
     * 
     * @param destinationObject A GeoRaster object to load the image into.
     *
     * @return "NONE" if the operation was successful, otherwise an error 
     *   string of the form "number;message".
     *   
     * @throws OracleSQLException
     */
    public static String loadFromBlob(String table, 
                                      BLOB sourceLob,
                                      String srsName,
                                      CLOB srsObject,                                      
                                      String storageParam,
                                      STRUCT[] destinationObject) 
        throws OracleSQLException 
    {
        String result = "NONE";
        Connection connection = null;
        if ((destinationObject[0] == null) || 
                (sourceLob == null)) {
            throw new OracleSQLException(
                    "ORA-13482: GeoRaster object is not initialized for the image");
        }
        try 
        {
            /* Get shared Oracle connection */
            connection =
                    DriverManager.getConnection("jdbc:default:connection:");
            GeoRasterAdapter.serverside = true;
            destinationObject[0] =
                    GeoRasterAdapter.loadFromBlob(table, sourceLob,
                        srsName, srsObject, storageParam, destinationObject[0],
                        connection);
        } 
        catch (Exception ge) 
        {
            GeoRasterAdapter.serverside = false;
            result = GeoRasterAdapter.handleImportException(ge);
        }
        finally
        {
            try
            {
                GeoRasterAdapter.serverside = false;
                connection.close();
            }
            catch (Exception ge)
            {
                result = GeoRasterAdapter.handleImportException(ge);
            }
        }
        
        return result;
    }


    /**
     * Loads an image from a blob into a GeoRaster column.
     *
     * @param sourceLob A blob (binary large object) containing image data.
     *
     * @param srsName A string containing the name of a coordinate system used 
     *   for the source data or a null if no coordinate system is specified.     
     * 
     * @param srsObject A CLOB describing the coordinate system of the raster 
     *   for import.
     *   
     * @param storageParam A string indicating other storage parameters.
     * 
     * @param destinationObject A GeoRaster object to load the image into.
     * 
     * @param connection A database connection.
     * 
     * @return The stored GeoRaster object.
     *   
     */
    private static STRUCT loadFromBlob(String table, 
                                       BLOB sourceLob,
                                       String srsName,
                                       CLOB srsObject,                                       
                                       String storageParam,
                                       STRUCT destinationObject,
                                       Connection connection)
        throws Exception 
    {

        STRUCT result = null;
        /** a flag indicating whether only the metadata is loaded */
        boolean metaonly = false;

        JGeoRasterSRS srs = null;
        
        JGeoRaster gr = null;

        try 
        {
            if ((sourceLob == null) && (srsObject == null)) {
                throw new GeoRasterException(
                    "-13464;No source LOB specified.");
            }
            if (sourceLob == null)
                metaonly = true;


            DecimalFormat df =
                (DecimalFormat) DecimalFormat.getInstance();
            df.applyPattern("0.#################E0");
            df.setMaximumFractionDigits(15);


            if (srsObject != null)
                srs = JGeoRasterSRS.create(srsName, srsObject);

           

            if (destinationObject == null) 
            {
                throw new GeoRasterException(
                    "-13482;");

            }

            if (metaonly) 
            {
                gr = JGeoRaster.load(destinationObject, connection, false);

                if (gr.getMetadataObject() != null)
                {
                    gr.setSRS(srs);
                    gr = parseStorageParam(storageParam, gr);
                    gr.setValsWFOnly(connection);
                    result = gr.store(connection);
                }
                else //georaster is not initialized
                    throw new GeoRasterException("-13463;" +
                            "No georaster object was found at rasterid = " + 
                            gr.getRasterId() + ", RDT = " + 
                            gr.getRasterDataTable() + ".");                    
            } 
            else 
            {
                gr = JGeoRaster.load(destinationObject, connection, true);
                InputStream bis = sourceLob.getBinaryStream();
                SeekableStream sbis =
                    SeekableStream.wrapInputStream(bis, true);
                try
                {
                int magicNumber = sbis.readInt();
                sbis.seek(0L);
                /* the stream starts with the bytes 0xFF 0xD8 */
                String A = Integer.toBinaryString(magicNumber);
                boolean isJpeg = false;
                if (A.startsWith("1111111111011000"))
                    isJpeg = true;


                result = doImport(sbis, gr, storageParam, srs, destinationObject, connection, isJpeg);

                }
                finally
                {
                sbis.close();
                bis.close();
                }

            }

        } 
        catch (OutOfMemoryError moe) 
        {
            throw new GeoRasterException("-13483;");
        } 
        catch (Exception ge) 
        {
            throw ge;
        } 



        finally 
        {
            srs = null;

            gr = null;
        }

        return result;


    }
    
    /**
     * This performs an import operation.
     * 
     * @param sbis A seekable stream with the image data.
     * 
     * @param gr A GeoRaster object.
     * 
     * @param storageParam A string indicating the storage parameters.
     * 
     * @param srs An instance of an SRS object.
     * 
     * @param destinationObject A GeoRaster object to load the image into.
     * 
     * @param connection A database connection.
     * 
     * @param isJpeg Whether the image is converted to three RGB bands 
     *   before it is stored.
     * 
     * @return The stored GeoRaster object, or null if the storage parameters 
     *   were rejected on the client side.
     * 
     * @throws GeoRasterException
     * @throws Exception
     */
    public static STRUCT doImport(
            SeekableStream sbis,
            JGeoRaster gr,
            String storageParam, 
            JGeoRasterSRS srs,
            STRUCT destinationObject,
            Connection connection, 
            boolean isJpeg)
        throws GeoRasterException, Exception
    {        
        RenderedOp pb = null;
        STRUCT result;
        
        ParameterBlock pbb = new ParameterBlock();
        pbb.add(sbis);
        
        /**
         * Detect the file type of the stream.
         */
        pb = JAI.create("stream", pbb);
        gr = parseStorageParam(storageParam, gr);
        
        if (gr == null)
        {
            return null;
        }

        if (pb == null)
            throw new GeoRasterException("-13484;"); //No image data for import.

        if (isJpeg)
        {
            result = 
                gr.store(connection, toRGB(pb), srs);            
            pb = null;
        }

        else
        {

            result = gr.store(connection, pb, srs);

        }
        
        pb = null;
        pbb = null;
        
        return result;
    }
    
    /**
     * Parses an import storage parameter specification, which is a string of 
     * name-value pairs, separated by comma, space or ";". A specification may 
     * look like one of the following:
     *   "blocking=(true | false), blocksize=(integer, integer)"
     *   "compression=(NONE | JPEG-B | JPEG-F | DEFLATE)[, quality=integer]"    
     *   "spatialExtent=(true | false)"   
     * 
     * @param storageParam A string of name-value pairs separated by white-
     *   space, comma or ";".
     * 
     * @param gr A GeoRaster object.
     * 
     * @return A GeoRaster object, or null if the parameters were rejected on 
     *   the client side.
     * 
     * @throws Exception
     */
    public static JGeoRaster parseStorageParam(String storageParam,
            JGeoRaster gr) 
        throws Exception 
    {
        boolean bGoodToBlock = true;
        int iXBlocks = -1;
        int iYBlocks = -1;
        int iBandBlocks = -1;
        InputStream bis = null;
        Properties p = null;
        
        if ((storageParam == null) || (storageParam.trim().compareTo("") == 0))
        {
            /*nothing need to be done*/
        }
        else
        {
            /*"(" and ")" can hide ","*/
            String s = storageParam.trim();

            boolean masterFlag = true;
            for (int i = 0; i < s.length(); i++) 
            {
                char c = s.charAt(i);
                if (c == '(')
                    masterFlag = false;
                if (c == ')')
                    masterFlag = true;

                if (masterFlag && (c == ',' || c == ' ')) 
                {
                    String s1 = s.substring(0, i);
                    s1 = s1 + ";";
                    s = s1 + s.substring(i + 1);
                }
            }


            /**
             * convert every ';' into '\n'
             */
            s = s.replace((char) 59, (char) 10);
            s = s.toLowerCase();


            p = new Properties();

            bis = new ByteArrayInputStream(s.getBytes());
            p.load(bis);
            try 
            {
                boolean validKeyword = true;
                Iterator it1 = p.keySet().iterator();
                while (it1.hasNext()) 
                {
                    String key1 = ((String) it1.next()).trim();
                    validKeyword = false;
                    for (int ik = 0; ik < importKeywords.length; ik++)                    
                    {
                        if (key1.toLowerCase().compareTo(importKeywords[ik][0]) == 0)
                        {
                            validKeyword = true;
                            break;
                        }
                    }
                    
                    if (!validKeyword)
                        break;
                }
                
                if (!validKeyword)
                    throw new GeoRasterException("-13407;");   //Invalid parameter.
                
                
                if (!p.isEmpty()) 
                {
                    String spatialExtent = p.getProperty("spatialextent");
                    
                    if (spatialExtent != null) 
                    {
                        spatialExtent = spatialExtent.trim();
                        if (spatialExtent.toUpperCase().compareTo("TRUE") == 0)
                        {
                            gr.setSpExtFlag(true);                            
                        }
                        else if (spatialExtent.toUpperCase().compareTo("FALSE") == 0)
                        {
                            gr.setSpExtFlag(false);                        
                        }
                        else
                        {
                            throw new GeoRasterException(
                                    "-13407;"); //Invalid parameter.
                        }
                    }                    
                    
                    String compressionFormat = p.getProperty("compression");
                    
                    if (compressionFormat != null) 
                    {
                        compressionFormat = compressionFormat.trim();
                                                
                        validKeyword = false;
                        for (int ik = 1; ik < importKeywords[2].length; ik++)                    
                        {
                            if (compressionFormat.toUpperCase().compareTo(importKeywords[2][ik]) == 0)
                            {
                                validKeyword = true;
                                break;
                            }
                        }
                        
                        if (!validKeyword)
                        {                        
                            throw new GeoRasterException(
                                    "-13484;");  
                        }
                        
                        gr.setCompressionFormat(
                                compressionFormat.toUpperCase());
                                                    
                        
                        String compressionQuality = p.getProperty("quality");
                        
                        /* quality is only used for the JPEG formats */
                        if ((compressionQuality != null) && 
                                ((compressionFormat.toUpperCase().compareTo(
                                        "JPEG-B") == 0) || 
                                        (compressionFormat.toUpperCase().compareTo(
                                                "JPEG-F") == 0)))
                        {
                        	try
                        	{
                        		int quality = Integer.parseInt(compressionQuality.trim());
                                
                                if ((quality < 0) || (quality > 100))
                                {
                                    if (!serverside)
                                    {
                                        System.out.println((
                                        "The compression quality value specified is outside the range between 0 and 100."));
                                        return null;
                                    }
                                    else
                                    {
                                        throw new GeoRasterException(
                                        "-13485; " +
                                        "The compression quality value specified is outside the range between 0 and 100.");
                                    }
                                }
                                gr.setCompressionQuality(quality);
                                							
                        	}
                        	catch (NumberFormatException nfe)
                            {
                            	if (!serverside)                            		
                            	{
                            		System.out.println("The compression quality value specified is invalid.");
                            		return null;
                            	}
                            	else
                            	{
                            		throw new GeoRasterException(
                            		        "-13485; The compression quality value specified is invalid.");	
                            	}
                            }
                            
                        }
                        
                    }
                    
                    String stmp = p.getProperty("blocking");
                    
                    if (stmp != null) 
                    {
                        stmp = stmp.trim();
                        bGoodToBlock = true;
                        
                        
                        validKeyword = false;
                        for (int ik = 1; ik < importKeywords[0].length; ik++)                    
                        {
                                                        
                            if (stmp.toLowerCase().compareTo(importKeywords[0][ik]) == 0)
                            {
                                validKeyword = true;                                
                                break;
                            }
                        }
                        
                        if (!validKeyword)
                        {                        
                            throw new GeoRasterException(
                                    "-13408;");  
                        }
                        
                        if (stmp.toUpperCase().startsWith("T"))
                        {
                            bGoodToBlock = true;
                            validKeyword = true;
                        }
                        
                        else if (stmp.toUpperCase().startsWith("F"))
                        {
                            bGoodToBlock = false;
                            validKeyword = true;
                        }

                    }
                    
                    else /*** blocking not present */
                    {
                        bGoodToBlock = false;
                        validKeyword = false;
                    }
                    
                    if (bGoodToBlock || !validKeyword)
                    {
                        try
                        {                        
                            stmp = p.getProperty("blocksize");

                            if (stmp != null)
                            {
                                stmp = stmp.trim();
                                /**
                                 * a block size implies blocking
                                 */
                                bGoodToBlock = true;
                                
                                validKeyword = true;
                                
                                /**
                                 * 2-dim(y,x): (YBLOCK, XBLOCK )
                                 * 3-dim(y,x,band): (YBLOCK, XBLOCK, BandBLOCK)
                                 */
                                StringTokenizer blocktoken =
                                    new StringTokenizer(stmp, "(,)");
                                if (blocktoken.countTokens() < 2) 
                                {
                                    throw new GeoRasterException(
                                            "-13408;");  
                                }
                                String y = blocktoken.nextToken().trim();
                                String x = blocktoken.nextToken().trim();
                                
                                String bb = null;
                                if (blocktoken.hasMoreTokens())
                                {
                                    bb = blocktoken.nextToken().trim();
                                    if (blocktoken.hasMoreTokens())
                                    {
                                        throw new GeoRasterException(
                                        "-13408;");  
                                    }                                                
                                }

                                                                
                                iXBlocks = Integer.parseInt(x);
                                if (iXBlocks <= 0)                                    
                                {
                                    throw new GeoRasterException(
                                            "-13408;");  
                                }                                                                   
                                
                                iYBlocks = Integer.parseInt(y);                                
                                
                                if (iYBlocks <= 0)   
                                {                                    
                                    throw new GeoRasterException(
                                    "-13408;");  
                                }                                
                                
                                
                                if (bb != null)
                                {
                                    iBandBlocks = Integer.parseInt(bb);
                                    
                                    if (iBandBlocks <= 0)   
                                    {                                        
                                        throw new GeoRasterException(
                                        "-13408;");  
                                    }                               
                                    
                                }
                            }
                            
                            
                        }
                        catch (NumberFormatException nfe)
                        {
                            if (!serverside)
                            {
                                System.out.println("Invalid blocking specification.");                                    
                                return null;
                            }
                            else
                            {
                                throw new GeoRasterException(
                                "-13408;");  
                            }
                        }                    
                        
                    }
                    
                    
                    if (bGoodToBlock)
                    {
                        if (iXBlocks == -1 || iYBlocks == -1)
                        {
                            if (iXBlocks == -1 && iYBlocks == -1)
                            {
                                iXBlocks = JGeoRaster.DEFAULT_BLOCK_SIZE;
                                iYBlocks = JGeoRaster.DEFAULT_BLOCK_SIZE;                            
                            }
                            else
                            {
                                throw new GeoRasterException(
                                "-13408;");  
                            }
                        }
                        else if (!isPowerOfTwo(iXBlocks) || !isPowerOfTwo(iYBlocks))
                        {
                            if (!serverside)
                            {
                                System.out.println(
                                "Invalid blocking specification.\nBlock size must always be a power of 2.");
                                return null;
                            }
                            throw new GeoRasterException(
                            "-13462;");  
                            //only block sizes that are a power of 2 are accepted.
                        }
                    }
                    
                    
                    if (!bGoodToBlock && !validKeyword)
                    /***** neither blocking nor blocksize given: leave the block sizes unset */
                    {    
                        bGoodToBlock = true;
                        iXBlocks = -1;
                        iYBlocks = -1;
                        iBandBlocks = -1;    
                    }
                    
                    gr.setBlockSizeX(iXBlocks);                   
                    gr.setBlockSizeY(iYBlocks);      
                    
                    gr.setBlockSizeB(iBandBlocks);
                    
                    gr.setMustBlock(bGoodToBlock);                    
                    
                    
                }
                
            }
            finally
            {
                if (bis != null)
                {
                    bis.close();
                    bis = null;
                }
                p = null;
            }
        }
       
        return gr;
    }
    
    
    /**
     * This loads an image from a file into a GeoRaster column.
     *
     * @param fileFormat The source file format; not used.
     *
     * @param file The filename of the file with image data to be imported.
     *
     * @param storageParam A string indicating the storage parameters.
     * 
     * @param destinationObject A reference to the GeoRaster object where the 
     *   image is stored.
     *
     * @return "NONE" if the operation was successful, otherwise an error 
     *   string of the form "number;message".
     *   
     * @throws OracleSQLException
     *   
     */
    public static String loadFromFile(String table,
                                      String fileFormat,
                                      String file,
                                      String storageParam,
                                      STRUCT[] destinationObject) 
        throws OracleSQLException
    {
        String result = "NONE";
        Connection connection = null;
        if (destinationObject[0] == null) {
            throw new OracleSQLException(
                    "ORA-13482: GeoRaster object is not initialized for the image");
        }
        try 
        {
            /* Get shared Oracle connection */
            connection =
                    DriverManager.getConnection("jdbc:default:connection:");
            GeoRasterAdapter.serverside = true;
            destinationObject[0] =
                    GeoRasterAdapter.loadFromFile(table, file, null,
                        null, storageParam, destinationObject[0], connection);
        } 
        catch (Exception ge) 
        {
            GeoRasterAdapter.serverside = false;
            result = GeoRasterAdapter.handleImportException(ge);
        }
        finally
        {
            try
            {
                GeoRasterAdapter.serverside = false;
                connection.close();
            }
            catch (Exception ge)
            {
                result = GeoRasterAdapter.handleImportException(ge);
            }
        }       
        
        return result;
    }

    /**
     * This loads an image from a file into an existing GeoRaster column using 
     * the specified parameters. 
     *
     * @param fileFormat The source file format; not used.
     *
     * @param file The filename of the file with image data to be imported.
     *
     * @param srsName A string containing the name of a coordinate system used 
     *   for the source data.
     * 
     * @param worldfileName The world file name; not used.
     * 
     * @param worldfileObject The coordinate system data of the source, 
     *   optionally followed by ",srid".
     * 
     * @param storageParam A string indicating the storage parameters.
     * 
     * @param destinationObject A reference to the GeoRaster object where the 
     *   image is stored.
     *
     * @return "NONE" if the operation was successful, otherwise an error 
     *   string of the form "number;message".
     *   
     * @throws OracleSQLException
     */
    public static String loadFromFile(String table, 
                                      String fileFormat,
                                      String file,
                                      String srsName, /*coordinate system name */
                                      String worldfileName,
                                      String worldfileObject,
                                      String storageParam,
                                      STRUCT[] destinationObject)
        throws OracleSQLException 
    {
        String result = "NONE";
        Connection connection = null;
        if (destinationObject[0] == null) {
            throw new OracleSQLException(
                    "ORA-13482: GeoRaster object is not initialized for the image");
        }
        try 
        {            
            GeoRasterAdapter.serverside = true;
            /* Get shared Oracle connection */
            connection =
                    DriverManager.getConnection("jdbc:default:connection:");
            destinationObject[0] =
                    GeoRasterAdapter.loadFromFile(table, file, srsName,
                        worldfileObject, storageParam, destinationObject[0],
                        connection);
            GeoRasterAdapter.serverside = false;
        } 
        catch (Exception ge) 
        {
            GeoRasterAdapter.serverside = false;
            result = GeoRasterAdapter.handleImportException(ge);
        }
        finally
        {
            try
            {
                GeoRasterAdapter.serverside = false;
                connection.close();
            }
            catch (Exception ge)
            {
                result = GeoRasterAdapter.handleImportException(ge);
            }
        }
        
        return result;
    }    


    /**
     * This loads an image from a file into an existing GeoRaster column using 
     * the specified parameters. 
     *
     * @param table A table reference to a georaster object.
     * 
     * @param file The filename of the file with image data to be imported.
     *   If it is empty, only the metadata is updated from srsObject.
     *
     * @param srsName A string containing the name of a coordinate system used 
     *   for the source data or a null if no coordinate system is specified.
     *   
     * @param srsObject The coordinate system data of the source, optionally 
     *   followed by ",srid".  Ignored if null.
     * 
     * @param storageParam A string indicating the storage parameters.
     * 
     * @param destinationObject A reference to the GeoRaster object where the 
     *   image is stored.
     * 
     * @param connection A database connection.
     * 
     * @return The stored GeoRaster object, or null if an error was reported 
     *   on the client side.
     * 
     * @throws SQLException
     * @throws IOException
     * @throws Exception
     */             
    public static STRUCT loadFromFile(String table, 
                                      String file,
                                      String srsName, /*coordinate system name */
                                      String srsObject, 
                                      String storageParam,
                                      STRUCT destinationObject,
                                      Connection connection)
        throws SQLException, IOException, Exception 
    {
        STRUCT result = null;
       
        JGeoRasterSRS srs = null;        
        
        JGeoRaster gr = null;

        try
        {
            
            DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
            df.applyPattern("0.#################E0");
            df.setMaximumFractionDigits(15);

            
            boolean metaonly = false;

            if (file == null || file.trim().compareTo("") == 0) {
                if (srsObject == null || srsObject.trim().compareTo("") == 0) {
                    throw new GeoRasterException(
                        "-13464;No source file specified.");
                } else {
                    metaonly = true;
                }
            }

            int intSRID = 0;

            if (srsObject != null)
            {
                /* a trailing ",srid" carries the SRID */
                StringTokenizer srsObjectTkn = 
                    new StringTokenizer(srsObject, ",");
                
                if (srsObjectTkn.countTokens() == 2) 
                {
                    String srsPackage = srsObjectTkn.nextToken().trim();
                    intSRID = Integer.parseInt(srsObjectTkn.nextToken().trim());
                    srsObject = srsPackage;                    
                }
                srs = JGeoRasterSRS.create(srsName, srsObject);
            }


            if (destinationObject == null) 
            {
                throw new GeoRasterException(
                    "-13482;");
            }

            if (metaonly) 
            {
                gr = JGeoRaster.load(destinationObject, connection, false);
                gr.setSRID(intSRID);

                if (gr.getMetadataObject() != null)
                {
                    gr.setSRS(srs);
                    gr = parseStorageParam(storageParam, gr);
                    gr.setValsWFOnly(connection);
                    result = gr.store(connection);
                }
                else //georaster is not initialized
                    throw new GeoRasterException("-13463;" +
                            "No georaster object was found at rasterid = " + 
                            gr.getRasterId() + ", RDT = " + 
                            gr.getRasterDataTable() + ".");
            } 
            else 
            {
                gr = JGeoRaster.load(destinationObject, connection, true);
                gr.setSRID(intSRID);
                gr.checkXSchema(connection);

                /* check if file exists */
                File checkFile = new File(file);
                if (!checkFile.canRead()) 
                {   
                    checkFile = null;
                    throw new GeoRasterException(
                        "-13464; File not found or cannot be read.");
                    //No source image data found for import.
                }
                checkFile = null;

                FileSeekableStream fss = 
                    new FileSeekableStream(file);
                try
                {
                int magicNumber = fss.readInt();
                fss.seek(0L);
                boolean isJpeg = false;

                /* the file starts with the bytes 0xFF 0xD8 */
                String A = Integer.toBinaryString(magicNumber);
                if (A.startsWith("1111111111011000"))
                {
                    if (serverside)
                    {
                        throw new GeoRasterException(
                                "-13484;");  
                    }                        
                    else
                    {
                        isJpeg = true;
                    }
                }


                result = 
                    doImport(fss, gr, storageParam, srs, 
                            destinationObject, connection, isJpeg);
                
                
                }
                finally
                {
                fss.close();
                }
                fss = null;

            }

        } 
        catch (OutOfMemoryError moe) 
        {
            if (!serverside)
            {                
                System.out.println("Insufficient memory for the specified GeoRaster data.");
                return null;
            }
            else
            {
            throw new GeoRasterException("-13483;");
            }
        } 
        catch (Exception ge) 
        {
            if (!serverside)
            {
                if ((ge.getClass().getName()).trim().endsWith("GeoRasterException"))
                {
                    String tmp = ge.getMessage();
                    System.out.println("Error occurred. Please refer to oracle error code ORA" + tmp.substring(0,tmp.length()-1));
                    return null;
                }
                else
                {
                    System.out.println(ge.getClass().getName() + ": " + ge.getMessage());
                    return null;    
                }                
            }
            else
                throw ge;
        } 
        catch (Error ge) 
        {
            if (!serverside)
            {
                System.out.println(ge.getClass().getName() + ": " + ge.getMessage());
                return null;   
            }
            else
                throw new GeoRasterException("-13464;" + ge.getMessage());
        }        
        
        finally 
        {
            srs = null;
            gr = null;
        }

        return result;
    }
    
    /**
     * This loads an image from a file into an existing GeoRaster column. 
     *
     * @param file The filename of the file with image data to be imported.
     *
     * @param storageParam A string indicating the storage parameters.
     *   
     * @param destinationObject A reference to the GeoRaster object where the 
     *   image is stored.
     * 
     * @param connection A database connection.
     * 
     * @return The stored GeoRaster object, or null if an error was reported 
     *   on the client side.
     * 
     * @throws SQLException
     * @throws IOException
     * @throws Exception
     */
    public static STRUCT loadFromFile(String table, 
                             String file,
                             String storageParam,
                             STRUCT destinationObject,
                             Connection connection)
        throws SQLException, IOException, Exception 
    {
        
        return loadFromFile(table, file, null, null, 
                storageParam, destinationObject, connection);        
    }
    
    /**
     * A helper method to determine if a value is a power of two.
     * 
     * @param n A value.
     * 
     * @return A boolean value indicating whether the value is a power of two.
     */
    private static boolean isPowerOfTwo(int n)
    {                
        int m = ((int) Math.pow(2, (int) (Math.log(n)/Math.log(2))));
        if (m == n)
            return true;        
        else
            return false;
    }

    /**
     * A helper method to enlarge a band lookup array.
     * 
     * @param a An array.
     * 
     * @return A larger array holding the values of the given array.
     */
    private static int[] growLookup(int[] a)
    {
        int[] b = new int[a.length * 2 + 1];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    
    /**
     * A helper method for processing exceptions encountered for the 
     * exportFromDB operations.
     *
     * @param ge An exception 
     *   
     * @return An error string "number;message" to be returned to the calling 
     *   program.
     *   
     *   @see #exportFromDB(String, String, String, String, STRUCT)
     *   @see #exportFromDB(String, BLOB[], String, STRUCT)     
     */
    private static String handleExportException(Exception ge) 
    {
        String ret = "";
        if ((ge.getClass().getName()).trim().endsWith(
            "GeoRasterException")) {
            ret = (ge.getMessage() == (null)) ? "" : ge.getMessage();
        } else {
            ret =
                "-13463;" +
                ((ge.getMessage() == (null)) ? "" : ge.getMessage());
        }
        return ret;
    }
    
    /**
     * This loads data from a GeoRaster column into a RenderedImage object.
     * 
     * @param exportParam A string representing the parameters for the export.
     * 
     * @param gr A GeoRaster object.
     * 
     * @param connection A database connection.
     * 
     * @return A RenderedImage object.
     * 
     * @throws Exception
     */
    public static RenderedImage getImageWithSubset(String exportParam,
            JGeoRaster gr,
            Connection connection) 
        throws Exception 
    {
        RenderedImage image = null;
        int pyramidLevel = 0;        
        int startX = 0;
        int startY = 0;
        int endX = (int) gr.getGeometricDimension().getWidth();
        int endY = (int) gr.getGeometricDimension().getHeight();
        int[] layerLookup = new int[gr.getNumBands()];
                
        if (exportParam != null && (exportParam.compareTo("") != 0)) 
        {												
            String s = exportParam.trim();
            /*"(" and ")" can hide ","*/
            boolean masterFlag = true;
            for (int i = 0; i < s.length(); i++) 
            {
                char c = s.charAt(i);
                if (c == '(')
                    masterFlag = false;
                
                if (c == ')')
                    masterFlag = true;
                
                if (masterFlag && (c == ',' || c == ' '))
                {
                    String s1 = s.substring(0, i);
                    s1 = s1 + ";";
                    s = s1 + s.substring(i + 1);
                }
            }

            /**
             * convert every ';' into '\n'
             */
            s = s.replace((char) 59, (char) 10);
            s = s.toLowerCase();

            Properties p = new Properties();

            InputStream bis = new ByteArrayInputStream(s.getBytes());
            p.load(bis);
            try 
            {           
                boolean validKeyword = true;
                Iterator it1 = p.keySet().iterator();
                while (it1.hasNext()) 
                {
                    String key1 = ((String) it1.next()).trim();
                    validKeyword = false;
                    for (int ik = 0; ik < exportKeywords.length; ik++)                    
                    {
                        if (key1.toLowerCase().compareTo(
                                exportKeywords[ik][0].toLowerCase()) == 0)
                        {
                            validKeyword = true;                                
                            break;
                        }
                    }
                    
                    if (!validKeyword)
                        break;
                }
                
                if (!validKeyword)
                    throw new GeoRasterException("-13407;");   
                            /*Invalid parameter.*/                

                
                pyramidLevel = 
                    Integer.parseInt(p.getProperty("plevel", 
                           String.valueOf(0)).trim());
                
                if (pyramidLevel < 0) 
                {
                    throw new GeoRasterException("-13414;"); 
                                               /*"invalid pyramid parameters."*/
                }

                String cropArea = p.getProperty("croparea", null);
                
                if (cropArea != null) 
                {
                    cropArea = cropArea.trim();
                    StringTokenizer bb = 
                        new StringTokenizer(cropArea, "(,)");
                    
                    String y = bb.nextToken().trim();
                    
                    try 
                    {
                        startY = Integer.parseInt(y);
                     
                        startX =
                                Integer.parseInt(bb.nextToken().trim());
                        
                        endY =
                                Integer.parseInt(bb.nextToken().trim());
                        
                        endX =
                                Integer.parseInt(bb.nextToken().trim());
                        
                    } 
                    catch (NumberFormatException nfe) 
                    {
                        throw new GeoRasterException(
                                "-13426;"); /*cropArea value is invalid*/                        
                    }
                }

                if (startX >= endX || startY >= endY) 
                {
                    throw new GeoRasterException(
                        "-13426;"); /*cropArea value is invalid*/
                }

                

                String layerNumbers = p.getProperty("layernumbers", "").trim();

                gr.setExptStartPixX(startX);
                gr.setExptStartPixY(startY);
                image = 
                            gr.getRasterImage(connection,
                                                   pyramidLevel,
                                                   startX, 
                                                   startY,
                                                   endX, endY);

                /**
                 * without a band selection the cropped image is returned as is
                 */
                if (layerNumbers.equals(""))
                {
                    return image;
                }

                                               

                StringTokenizer bb =
                    new StringTokenizer(layerNumbers, "(,)");
                
                int ctrLk = 0;
                
                while (bb.hasMoreTokens()) 
                {
                    String layer = (bb.nextToken().trim());
                    
                    StringTokenizer cc =
                        new StringTokenizer(layer, "-");
                    
                    try 
                    {
                        if (cc.countTokens() == 1) 
                        {
                            int bandNumber = Integer.parseInt(layer)-1;

                            if (bandNumber >= gr.getNumBands() || bandNumber < 0) 
                            {
                                throw new GeoRasterException(
                                    "-13410;"); /*Invalid parameter, bandNumber*/
                            }

                            if (ctrLk == layerLookup.length)
                                layerLookup = growLookup(layerLookup);
                            layerLookup[ctrLk] = bandNumber;
                            ctrLk++;
                            
                        } 
                        else if (cc.countTokens() > 2) 
                        {
                            throw new GeoRasterException(
                                "-13410;"); /*Invalid parameter, bandNumber*/
                        } 
                        else 
                        {
                            String start = (cc.nextToken().trim());
                            String stop = (cc.nextToken().trim());
                            int bstart =
                                    Integer.parseInt(start)-1;
                            int bstop =
                                    Integer.parseInt(stop)-1;

                            if (bstart >= gr.getNumBands() || bstop >= gr.getNumBands() || bstart < 0 || bstop < 0) 
                            {
                                throw new GeoRasterException(
                                    "-13410;"); /*Invalid parameter, bandNumber*/
                            }
                            
                            if (bstart > bstop) 
                            {
                                throw new GeoRasterException(
                                    "-13410;"); /*Invalid parameter, bandNumber*/
                            }

                            for (int i = bstart; i <= bstop; i++) 
                            {
                                if (ctrLk == layerLookup.length)
                                    layerLookup = growLookup(layerLookup);
                                layerLookup[ctrLk] = i;
                                ctrLk++;
                                
                            }
                        }
                    } 
                    catch (NumberFormatException nfe) 
                    {
                        throw new GeoRasterException(
                            "-13410;"); /*Invalid parameter, bandNumber*/
                    }
                }
                
                int sizeOfLayerLookUp = ctrLk; 
                                                
                double[][] matrix = new double[sizeOfLayerLookUp][gr.getNumBands()+1];
                                                
                int[] result1 = new int[sizeOfLayerLookUp];
                int backCtr = sizeOfLayerLookUp-1;
                for (int i = 0; i < sizeOfLayerLookUp; i++)
                {
                    int j;
                    for (j = 0; j < gr.getNumBands(); j++)
                    {
                        if (j == layerLookup[i])
                        {
                            result1[i] = i % sizeOfLayerLookUp;
                            /**
                             * destination band i takes source band j
                             */                            
                            matrix[i][j] = 1d; 
                        }
                        else {
                            matrix[i][j] = 0d;
                        }
                    }
                    
                    /** constant term of the band combination */
                    matrix[i][j] = 0d; 
                    
                    if (i >= gr.getNumBands())
                    {
                        result1[i] = backCtr;
                        backCtr--;
                    }
                }
                
                ParameterBlock pbc = new ParameterBlock();
                pbc.addSource(image);
                pbc.add(matrix);
                
                // a pixel holds every output layer, also when there are more layers than bands
                int pixelStride = Math.max(((ComponentSampleModel) image.getSampleModel()).getPixelStride(), sizeOfLayerLookUp);
                image = JAI.create("bandcombine", 
                        pbc,
                        new RenderingHints
                        (JAI.KEY_IMAGE_LAYOUT, 
                                new ImageLayout().setSampleModel(
                                        new ComponentSampleModel(
                                                image.getSampleModel().getDataType(),
                                                      image.getSampleModel().getWidth(),
                                                      image.getSampleModel().getHeight(),
                                                pixelStride,
                                                Math.max(
                                                ((ComponentSampleModel)image.getSampleModel()).getScanlineStride(),
                                                image.getSampleModel().getWidth() * pixelStride),
                                                result1
                                    ))));                
                
   
            } 
            finally
            {
                bis.close();
                bis = null;
                p = null;
                
            }
        }
        else  /*without export parameters the whole image at level 0 is returned*/
        {
            return gr.getRasterImage(connection, 
                    pyramidLevel,
                       startX, 
                       startY,
                       endX, endY);
            
        }
        
        return image;
    }

    /**
     * This exports data from a GeoRaster column to a BLOB. If a world file 
     * export is requested, a string holding the world file data is stored in 
     * "base".  
     * 
     * @param blobDestFormat An image file format for the BLOB.
     * 
     * @param blob A BLOB object.
     * 
     * @param worldFormat The world file format, "WORLDFILE".
     * 
     * @param base A CLOB for the world file data.
     * 
     * @param strExportParam A string representing the parameters for the export.
     * 
     * @param destObject A GeoRaster object for export.
     * 
     * @return "NONE" if the operation was successful, otherwise an error 
     *   string of the form "number;message".
     */
    public static String exportFromDB(String blobDestFormat, 
                                      BLOB[] blob,
                                      String worldFormat, 
                                      CLOB[] base,
                                      String strExportParam, 
                                      STRUCT destObject) 
    {

        DecimalFormat df =
            (DecimalFormat) DecimalFormat.getInstance();
        df.applyPattern("0.#################E0");
        df.setMaximumFractionDigits(15);

        String result = "NONE";
        Connection connection = null;
        try 
        {
            try
            {
                /* Get shared Oracle connection */
                connection =
                        DriverManager.getConnection("jdbc:default:connection:");

                boolean worldFileOnly = false;
                if (blob == null && base == null)
                    throw new GeoRasterException(
                        "-13463;No destination LOB specified.");

                if (blob == null) {
                    worldFileOnly = true;
                }
                
                GeoRasterAdapter.serverside = true;
                
                
                
                JGeoRaster gr = JGeoRaster.load(destObject, connection, false);                        
                RenderedImage image = null;
                
                try 
                {
                    if (!worldFileOnly)
                    {
                        image = 
                            getImageWithSubset(strExportParam, gr, connection);
                    }

                    if (worldFormat != null && base != null) 
                    {                    
                        if (worldFormat.toUpperCase().compareTo("WORLDFILE") != 0)
                        {                        
                            throw new GeoRasterException(
                                    "-13484;");                       
                        }
                        
                        JGeoRasterSRS srs = gr.getMetadataObject().getSRS();
                        
                        if (srs == null) 
                        {                   
                            throw new GeoRasterException(
                                "-13463;No world file data found for export.");
                        }
                        
                        double[] srsInfo =
                                srs.calcSRS(gr.getExptStartPixY(), gr.getExptStartPixX());

                        String s = "";
                        s = s + calcFormat(srsInfo[0],df) + "\n";
                        s = s + calcFormat(srsInfo[1],df) + "\n";
                        s = s + calcFormat(srsInfo[2],df) + "\n";
                        s = s + calcFormat(srsInfo[3],df) + "\n";
                        s = s + calcFormat(srsInfo[4],df) + "\n";
                        s = s + calcFormat(srsInfo[5],df);
                        
                        base[0].putString(1L, s);

                    } 
                    else if (worldFileOnly == true) 
                    {
                        throw new GeoRasterException(
                            "Error exporting world file. World file format or world file name were not specified.");                    
                    }
                    
                    

                    if (!worldFileOnly) 
                    {
                        blob[0] =
                                exportToBlob(image, (OracleConnection) connection, blob[0],
                                             blobDestFormat);

                    }
                } 
                catch (OutOfMemoryError moe) 
                {
                    throw new GeoRasterException(
                        "-13483;");                       
                }
            }
            catch (Error ge)
            {
                throw new GeoRasterException(
                "-13463;" + ge.getMessage());     
            }                        
        } 
        catch (Exception ge) 
        {
            GeoRasterAdapter.serverside = false;
            result = GeoRasterAdapter.handleExportException(ge);
        } 
        finally 
        {
            try
            {
                GeoRasterAdapter.serverside = false;
                connection.close();
            }
            catch (Exception ge)
            {
                 result = GeoRasterAdapter.handleExportException(ge);
            }
            

        }
        
        return result;

    }
    
    /**
     * A helper method to format a double value.
     * 
     * @param d A double value.
     * 
     * @param df A DecimalFormat object.
     * 
     * @return A formatted string for the value.
     */
    public static String calcFormat(double d, DecimalFormat df)
    {
        String retval = "";
        
        if (String.valueOf((Math.abs(d))).length() - 1 > 15)
        {
            if (d < Math.pow(10, 14)) 
            {
                retval = df.format(d).toString();
            } 
            else 
            {
                retval = Double.toString(d);
            }
        } 
        else 
        { 
            retval = Double.toString(d);
        }
        return retval;
        
    }

    /**
     * This exports data from a GeoRaster column to a BLOB.
     *  
     * @param destFormat An image file format for the BLOB.
     * 
     * @param dest A BLOB object.
     * 
     * @param exportParam A string representing the parameters for the export.
     * 
     * @param destObject A GeoRaster object for export.
     * 
     * @return "NONE" if the operation was successful, otherwise an error 
     *   string of the form "number;message".
     *   
     * @throws Exception
     */
    public static String exportFromDB(String destFormat, BLOB[] dest,
                                      String exportParam, STRUCT destObject)
        throws Exception
    {
        return exportFromDB(destFormat, dest, null, null, 
                exportParam, destObject);
    }

    /**
     * This exports data from a GeoRaster column to an image file and, if 
     * requested, a world file on the server side.  
     *  
     * @param fileFormat A string representing an image file format.
     * 
     * @param destType Not used.
     * 
     * @param dest A string representing the file name for image export.
     * 
     * @param worldFormat The world file format, "WORLDFILE".
     * 
     * @param worldFileType Not used.
     * 
     * @param worldFileName The world file name without extension.
     * 
     * @param exportParam A string representing the parameters for the export.
     * 
     * @param destObject A GeoRaster object for export.
     * 
     * @return "NONE" if the operation was successful, otherwise an error 
     *   string of the form "number;message".
     *   
     * @throws Exception
     */
    public static String exportFromDB(
            String fileFormat, 
            String destType,
            String dest, 
            String worldFormat,
            String worldFileType, 
            String worldFileName,
            String exportParam, 
            STRUCT destObject) 
        throws Exception 
    {
        String result = "NONE";
        Connection connection = null;
        try 
        {
            /* Get shared Oracle connection */
            connection =
                    DriverManager.getConnection("jdbc:default:connection:");

            GeoRasterAdapter.serverside = true;
            exportFromDB(
                    fileFormat, 
                    dest,
                    worldFormat, 
                    worldFileName,
                    exportParam, 
                    destObject,
                    connection);
        } 
        catch (Exception ge) 
        {
            GeoRasterAdapter.serverside = false;
            result = GeoRasterAdapter.handleExportException(ge);
        } 
        finally 
        {
            try {
                    GeoRasterAdapter.serverside = false;
                    connection.close();
                } catch (Exception ge) {
                    result =
                            GeoRasterAdapter.handleExportException(ge);
                }
        }
        return result;
    }
    
    /**
     * This exports data from a GeoRaster column to an image file on the 
     * server side.  
     *  
     * @param fileFormat A string representing an image file format.
     * 
     * @param destType Not used.
     * 
     * @param dest A string representing the file name for image export.
     * 
     * @param exportParam A string representing the parameters for the export.
     * 
     * @param destObject A GeoRaster object for export.
     * 
     * @return "NONE" if the operation was successful, otherwise an error 
     *   string of the form "number;message".
     *   
     * @throws Exception
     */
    public static String exportFromDB(
            String fileFormat, 
            String destType,
            String dest, 
            String exportParam, 
            STRUCT destObject) 
        throws Exception 
    {
        String result = "NONE";
        Connection connection = null;
        try 
        {
            /* Get shared Oracle connection */
            connection =
                    DriverManager.getConnection("jdbc:default:connection:");

            GeoRasterAdapter.serverside = true;
            exportFromDB(
                    fileFormat, 
                    dest,
                    null, 
                    null,
                    exportParam, 
                    destObject,
                    connection);
        } 
        catch (Exception ge) 
        {
            GeoRasterAdapter.serverside = false;
            result = GeoRasterAdapter.handleExportException(ge);
        } 
        finally 
        {
            try {
                    GeoRasterAdapter.serverside = false;
                    connection.close();
                } catch (Exception ge) {
                    result =
                            GeoRasterAdapter.handleExportException(ge);
                }
        }
        return result;
    }
    
    /**
     * This exports data from a GeoRaster column to a file. If this export is 
     * part of a world file export, a world file is written next to it.
     * 
     * @param fileFormat A string representing an image file format; it also 
     *   gives the world file extension.
     * 
     * @param dest A string representing the file name for image export.
     * 
     * @param worldFormat A string representing the world file format.
     * 
     * @param worldFileName A string representing the world file name without 
     *   extension.
     * 
     * @param exportParam A string representing the parameters for the export.
     * 
     * @param destObject A GeoRaster object for export.
     * 
     * @param connection A database connection.
     *   
     * @throws Exception
     */
    public static void exportFromDB(String fileFormat, 
                                    String dest,
                                    String worldFormat,
                                    String worldFileName, 
                                    String exportParam, 
                                    STRUCT destObject,
                                    Connection connection) 
        throws SQLException, IOException, GeoRasterException, Exception 
    {
        RenderedImage image = null;
        FileWriter txtFile;
        JGeoRaster gr = null;

        try 
        {         
            try 
            {
                DecimalFormat df =
                    (DecimalFormat) DecimalFormat.getInstance();
                df.applyPattern("0.#################E0");
                df.setMaximumFractionDigits(15);

                boolean worldFileOnly = false;
                if (dest == null ||
                        dest.trim().compareTo("") == 0) {
                    if (worldFileName == null || worldFileName.trim().compareTo("") == 0) {
                        throw new GeoRasterException(
                            "-13463;No destination file specified.");                    
                    } 
                    else 
                    {                   
                        worldFileOnly = true;
                    }
                }
                
                gr = 
                    JGeoRaster.load(destObject, connection, false);                        
                
                if (gr.getMetadataObject() == null)
                    throw new GeoRasterException("-13463;" +
                            "No georaster object was found at rasterid = " + 
                            gr.getRasterId() + ", RDT = " + 
                            gr.getRasterDataTable() + ".");                                            
                
                if (!worldFileOnly) 
                {
                    image = getImageWithSubset(exportParam, gr, connection);
                }

                if (worldFormat != null && worldFileName != null) 
                {
                    if (worldFormat.toUpperCase().compareTo("WORLDFILE") != 0)
                    {                        
                        throw new GeoRasterException(
                                "-13484;"); 
                    }
                    else if (worldFileName.trim().compareTo("") == 0 && worldFileOnly == true)
                    {                        
                        throw new GeoRasterException(
                       "-13463;Error exporting world file. World file format or world file name were not specified.");                        
                    }
                    
                    String fName = "";
                    if (fileFormat != null) 
                    {                           
                        if (fileFormat.trim().compareTo("") != 0) 
                        {
                            /* world file extension: first and last letter of the format plus "w" */
                            fName = fileFormat.toLowerCase();
                            fName = 
                                "." + fName.substring(0, 1) +
                                fName.substring(fName.length() - 1) + "w";
                            
                            JGeoRasterSRS srs = gr.getMetadataObject().getSRS();
                            
                            if (srs == null) 
                            {
                                throw new GeoRasterException(
                                    "-13463;No world file data found for export.");
                            }
                            
                            double[] srsInfo =
                                    srs.calcSRS(gr.getExptStartPixY(), gr.getExptStartPixX());
                            
                            File f =
                                    new File(worldFileName + fName); 
                            
                            txtFile = 
                                new FileWriter(
                                        f);
                            
                            String s1 = calcFormat(srsInfo[0],df);
                            txtFile.write(s1); 
                            
                            txtFile.write(System.getProperty("line.separator"));  //newline character
                            
                            String s2 = calcFormat(srsInfo[1],df);
                            txtFile.write(s2);
                            
                            txtFile.write(System.getProperty("line.separator"));                            
                            
                            String s3 = calcFormat(srsInfo[2],df);
                            txtFile.write(s3);
                            
                            txtFile.write(System.getProperty("line.separator"));                            
                            
                            String s4 = calcFormat(srsInfo[3],df);
                            txtFile.write(s4);
                            
                            txtFile.write(System.getProperty("line.separator"));                             
                            
                            String s5 = calcFormat(srsInfo[4],df);
                            txtFile.write(s5);
                            
                            txtFile.write(System.getProperty("line.separator"));                             
                            
                            String s6 = calcFormat(srsInfo[5],df);
                            txtFile.write(s6);                            

                            txtFile.flush();
                            txtFile.close();

                            txtFile = null;
                        }
                        else
                        {
                            if (worldFileOnly)
                            {                                
                                throw new GeoRasterException(
                                    "-13484;");  
                            }
                        }
                    }
                    else
                    {
                        if (worldFileOnly)
                        {                            
                            throw new GeoRasterException(
                                "-13484;");  
                        }
                    }
                } 
                else if (worldFileOnly == true) 
                {                     
                    throw new GeoRasterException(
                        "-13463;Error exporting world file. World file format or world file name were not specified.");                    
                }
                
                
                if (!worldFileOnly) 
                {
                    exportToFile(fileFormat, image, dest);

                }


            } 
            catch (OutOfMemoryError moe) 
            {
                if (!serverside)
                {
                    System.out.println("Insufficient memory for the specified GeoRaster data.");
                    return;
                }
                else
                {
                    throw new GeoRasterException("-13483;");                     
                }
            } 
            finally 
            {
                gr = null;
                image = null;
            }
        } 
        catch (Exception ge) 
        {                                                      
            if (!serverside)
            {
                if ((ge.getClass().getName()).trim().endsWith("GeoRasterException"))
                {
                    String tmp = ge.getMessage();
                    System.out.println("Error occurred. Please refer to oracle error code ORA" + tmp.substring(0,tmp.length()-1));
                    return;
                }
                else
                {
                    System.out.println(ge.getClass().getName() + ": " + ge.getMessage());
                    return;    
                }                
            }
            else
                throw ge;                       
        }
        catch (Error ge)
        {
            if (!serverside)
            {
                System.out.println(
                    ge.getClass().getName() + ": " + ge.getMessage());
                return;
            }
            else
                throw new GeoRasterException(
                "-13463;" + ge.getMessage());             
        }
        
    }  
    
    /**
     * This exports data from a GeoRaster column to an image file.
     * 
     * @param fileFormat A string representing an image file format.
     * 
     * @param dest A string representing the file name for image export.
     * 
     * @param exportParam A string representing the parameters for the export.
     * 
     * @param destObject A GeoRaster object for export.
     * 
     * @param connection A database connection.
     *   
     * @throws Exception
     */
    public static void exportFromDB(String fileFormat, 
                                    String dest,
                                    String exportParam,
                                    STRUCT destObject,
                                    Connection connection) 
        throws SQLException, IOException, GeoRasterException, Exception 
    {
        exportFromDB(fileFormat, dest, null, null, exportParam, destObject, connection);
    }
    
    /**
     * This exports data from a GeoRaster column to a Java 2D object.
     * 
     * @param image A Java 2D Image object.
     * 
     * @return A Graphics object holding the exported data.
     */
    public static Graphics exportToJava2D(Image image)
    {
        return image.getGraphics();
    }

    /**
     * This exports data from a GeoRaster column to a BLOB holding an image file. 
     *  
     * @param image A GeoRaster image object.
     * 
     * @param conn An Oracle connection object.
     * 
     * @param dest A BLOB for image export.
     * 
     * @param fileFormat An image file format such as TIFF.
     * 
     * @return A BLOB object holding exported data of an image file.
     * 
     * @throws IOException
     * 
     * @throws SQLException
     * 
     * @throws GeoRasterException
     */
    public static BLOB exportToBlob(RenderedImage image, 
                                    OracleConnection conn,
                                    BLOB dest, 
                                    String fileFormat)
        throws IOException, SQLException, GeoRasterException 
    {

        return BLOBWriter.encodeImage(image, conn, dest, fileFormat);
    }

    /**
     * This exports data from a GeoRaster column to an image file. 
     *  
     * @param fileFormat An image file format.
     * 
     * @param image A GeoRaster image object.
     * 
     * @param fileName A file name for image export.
     * 
     * @throws IOException
     *           
     * @throws GeoRasterException
     */
    public static void exportToFile(String fileFormat, RenderedImage image,
                                    String fileName)
        throws IOException, GeoRasterException 
    {
        String fileFmt = fileFormat.toUpperCase();

        if (fileFmt.startsWith("TIFF")) 
        {
            TIFFWriter chtiff =
                    new TIFFWriter(
                            image, fileName);
            chtiff = null;
        }
        
        else if (fileFmt.startsWith("JPEG")) 
        {
            
            JPEGWriter chjpeg =
                    new JPEGWriter(
                            fileName, image, 1.0f);
            chjpeg = null;
        }
        
        else if (fileFmt.startsWith("GIF")) 
        {
            throw new GeoRasterException(
                "-13484;");  
        }

        else if (fileFmt.startsWith("BMP")) 
        {
            BMPWriter chbmp =
                    new BMPWriter(
                            image, fileName);
            chbmp = null;
        }

        else if (fileFmt.startsWith("WBMP")) 
        {
            throw new GeoRasterException(
                "-13484;");  //does not support data format.
        }

        else if (fileFmt.startsWith("PNG")) 
        {
            PNGWriter chpng =
                    new PNGWriter(image, fileName);
            chpng = null;

        }
        
        else 
        {
            throw new GeoRasterException(
                "-13484;");  //unsupported data format.
        }
    }
    
    /**
     * This prints metadata and other information of a 2D image.
     * 
     * @param img A reference to a 2D image.
     */
    public static void printImage(RenderedOp img) 
    {

        System.out.println("  ParameterBlock: " +
                img.getParameterBlock().toString());

        System.out.println("\nImage Metadata are as follows: ");
        
        if (img.getSampleModel().getDataType() == DataBuffer.TYPE_BYTE) 
        {
            System.out.println("  cell data is buffered as type BYTE");
        } 
        else 
        {
            System.out.println(
                "  cell data is NOT buffered into type BYTE");
        }
        System.out.println("  Image row number:  " + img.getHeight());
        System.out.println("  Image col number:  " + img.getWidth());
        System.out.println("  MinX:  " + img.getMinX());
        System.out.println("  MinY:  " + img.getMinY());
        System.out.println("  MaxX:  " + img.getMaxX());
        System.out.println("  MaxY:  " + img.getMaxY());

        int nTNumX = img.getNumXTiles();
        int nTNumY = img.getNumYTiles();

        System.out.println("  X Tile Num:  " + nTNumX);
        System.out.println("  Y Tile Num:  " + nTNumY);
        System.out.println("  Tile width:  " + img.getTileWidth());
        System.out.println("  Tile height:  " + img.getTileHeight());

        SampleModel smod = img.getSampleModel();
        ColorModel colMod = img.getColorModel();
        int nBands = img.getNumBands();

        System.out.println("  Image SampleModel: " + smod.toString());
        System.out.println("          DataType: " + smod.getDataType());
        System.out.println("          Height: " + smod.getHeight());
        System.out.println("          Width: " + smod.getWidth());
        System.out.println("          NumBand: " + smod.getNumBands());
        System.out.println("  ColorModel: " + colMod.toString());
        System.out.println("  number of bands: " + nBands);

        System.out.println("\nTest of a tile:");

        Raster firtstile = img.getTile(0, 0);

        System.out.println("  Raster Info:" + firtstile.toString());
        System.out.println("  Tile SampleModel: " +
                firtstile.getSampleModel().toString());
        System.out.println("          DataType: " +
                firtstile.getSampleModel().getDataType());
        System.out.println("          Height: " +
                firtstile.getSampleModel().getHeight());
        System.out.println("          Width: " +
                firtstile.getSampleModel().getWidth());
        System.out.println("          NumBand: " +
                firtstile.getSampleModel().getNumBands());
        System.out.println("  X translate: " +
                firtstile.getSampleModelTranslateX());
        System.out.println("  Y translate: " +
                firtstile.getSampleModelTranslateY());
        System.out.println("  MinX:  " + firtstile.getMinX());
        System.out.println("  MinY:  " + firtstile.getMinY());
        System.out.println("  Bounding Rect:  " + firtstile.getBounds());
        
        if (nBands >= 3) 
        {
            System.out.println(firtstile.getSample(1, 5, 0));
            System.out.println(firtstile.getSample(1, 5, 1));
            System.out.println(firtstile.getSample(1, 5, 2));
        }
        
        if (nBands == 1) 
        {
            System.out.println(firtstile.getSample(1, 5, 0));
        }
    }
    
    public static RenderedOp toRGB(RenderedImage ri) {
        double[][] RGBMatrix = {{1d, 0d, 0d, 0d}, {0d, 1d, 0d, 0d}, {0d, 0d, 1d, 0d}};

        int[] outbands = new int[3];

        outbands[0] = 0;
        outbands[1] = 1;
        outbands[2] = 2;

        int fakePixelStride = ((ComponentSampleModel) ri.getSampleModel()).getPixelStride();

        int fakeScanlineStride = ((ComponentSampleModel) ri.getSampleModel()).getScanlineStride();

        ComponentSampleModel csmc =
            new ComponentSampleModel(ri.getSampleModel().getDataType(), ri.getSampleModel().getWidth(),
                                     ri.getSampleModel().getHeight(), fakePixelStride, fakeScanlineStride, outbands);

        ImageLayout lm =
            new ImageLayout().setSampleModel(csmc);
        ParameterBlock pbc = new ParameterBlock();
        pbc.addSource(ri);
        pbc.add(RGBMatrix);
        /** keep the first three bands */
        RenderedOp rop = JAI.create("bandcombine", pbc, new RenderingHints(JAI.KEY_IMAGE_LAYOUT, lm));
        return rop;
    }


}
