/*
 * Encodes a rendered image as TIFF, JPEG, BMP or PNG with the JAI codec and copies the encoded
 * bytes into a caller-supplied BLOB through its binary output stream. The constructor runs the
 * static encodeImage and keeps the returned BLOB in result. The whole encoded image is held in
 * memory first, then written to the BLOB in chunks sized by the BLOB's buffer size.
 */
package oracle.spatial.georaster;

import com.sun.media.jai.codec.BMPEncodeParam;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.JPEGEncodeParam;
import com.sun.media.jai.codec.PNGEncodeParam;
import com.sun.media.jai.codec.TIFFEncodeParam;

import java.awt.color.ColorSpace;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleConnection;
import oracle.sql.BLOB;

/**
 * Creates the BLOB from a RenderedImage
 * 
 * One of the available encoders is used to create the BLOB object.  The BLOB is
 * made ready to be written back to the database.
 *
 */

public class BLOBWriter
{
  /**
   * The image encoder parameters.
   * 
   */

  ImageEncodeParam encodeParam;

  /**
   * The resulting BLOB object.
   * 
   */

  BLOB result;
  
    /**
     * Generate the BLOB in the specified format.
     * 
     * @param image
     *            A RenderedImage.
     * @param conn
     *            A connection to a given db.
     * @param basicBLOB
     *            The temporary BLOB
     * @param format
     *            The image format
     * @throws IOException
     * @throws SQLException
     * @throws GeoRasterException
     */
    public BLOBWriter (RenderedImage image, final OracleConnection conn, BLOB basicBLOB,
            String format) throws IOException, SQLException,
            GeoRasterException
    {

        // result refers to the same BLOB object passed in as basicBLOB, now holding the encoded
        // image.
        result = encodeImage(image, conn, basicBLOB, format); 
    }
 
    
    public static BLOB encodeImage(RenderedImage image, final OracleConnection conn, BLOB basicBLOB, String format) 
            throws SQLException, IOException, GeoRasterException
    {
        String ENCODER = null;
        
        ImageEncodeParam encodeParam = null;
        
        // Case and surrounding spaces are ignored, so " png " selects PNG and also becomes the
        // codec name passed to createImageEncoder.
        ENCODER = format.toUpperCase().trim();
        
        if (ENCODER.compareTo("TIFF") == 0) //$NON-NLS-1$
        {
            encodeParam = new TIFFEncodeParam();
        }
        else if (ENCODER.compareTo("JPEG") == 0)//$NON-NLS-1$
        {
            encodeParam = new JPEGEncodeParam();
        }
        else if (ENCODER.compareTo("BMP") == 0)//$NON-NLS-1$
        {
            encodeParam = new BMPEncodeParam();
        }
        else if (ENCODER.compareTo("PNG") == 0)//$NON-NLS-1$
        {
            
            // PNG parameters follow the image's color space: RGB and gray get matching parameters,
            // and any other type, such as CMYK, falls to palette parameters.
            switch (image.getColorModel().getColorSpace().getType())
            {
                case ColorSpace.TYPE_RGB:
                    encodeParam = new PNGEncodeParam.RGB();
                    break;
                case ColorSpace.TYPE_GRAY:
                    encodeParam = new PNGEncodeParam.Gray();
                    break;
                default:
                    encodeParam = new PNGEncodeParam.Palette();
            }
        }
        else
        {
            // An unsupported format such as "GIF" fails here, before anything is encoded or
            // written to the BLOB.
            throw new GeoRasterException("-13484;");
        }
        
        //Creates a byte array for blob preparation
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        
        final ImageEncoder encoder = ImageCodec.createImageEncoder(ENCODER,
                                                                   outStream, 
                                                                   encodeParam);
        
        try 
        {
            encoder.encode(image);
        } 
        catch (final IOException e) 
        {
            throw e;
        }
        
        // The complete encoded image, whose length drives the chunked copy below.
        byte[] imgBuffer = outStream.toByteArray();
        
        OutputStream blobOutStream = basicBLOB.getBinaryOutputStream();
        
        // Each write to the BLOB stream uses a block of this size.
        int bufferSize = basicBLOB.getBufferSize();
        
        byte[] writBuffer = new byte[bufferSize];
        
        int writerIndex = 0;
        int startIndex = 0;
        int readBlockSize = bufferSize;
        
        /* Write to blob */
        
        while (writerIndex <= imgBuffer.length - readBlockSize)
        {
            // Copies full blocks while at least one block remains; with a buffer of 8000 and 20000
            // encoded bytes, blocks start at 0 and 8000, leaving writerIndex at 16000.
            System.arraycopy (imgBuffer,
                              writerIndex,
                              writBuffer,
                              startIndex,
                              readBlockSize);
            
            blobOutStream.write(writBuffer);
            writerIndex += readBlockSize;
        }
        
        // Writes the remaining bytes, 4000 in the example above; nothing remains when the length
        // is an exact multiple of the buffer size.
        if (writerIndex < imgBuffer.length)
        {
            startIndex = 0;
            System.arraycopy (imgBuffer,
                              writerIndex,
                              writBuffer,
                              startIndex,
                              imgBuffer.length - writerIndex);
            
            // Only the tail length is written, because writBuffer still holds bytes from the
            // previous full block beyond it.
            blobOutStream.write(writBuffer, 0, imgBuffer.length-writerIndex);
        }
        
        // The BLOB stream is closed before returning, so the write is complete when the caller
        // gets the BLOB back.
        blobOutStream.close();
        
        outStream.close();
        
        return basicBLOB;
    }
}
