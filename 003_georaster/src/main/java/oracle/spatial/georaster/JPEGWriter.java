package oracle.spatial.georaster;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

/**
 * Generates a JPEG image file at a given quality, with the JPEG writer of javax.imageio.
 */
public class JPEGWriter
{
  /**
   * Constructor for JPEGWriter
   *
   * @param outputFile Output file name, without the ".jpg" extension.
   * @param image RenderedImage to be encoded.
   * @param quality Compression quality, from 0 to 1.
   *
   * @throws IOException
   */
  public JPEGWriter (String outputFile, RenderedImage image, float quality) throws IOException
  {
    ImageWriter writer = ImageIO.getImageWritersByFormatName ("jpeg").next ();
    JPEGImageWriteParam param = new JPEGImageWriteParam (null);
    param.setCompressionMode (ImageWriteParam.MODE_EXPLICIT);
    param.setCompressionQuality (quality);
    File file = new File (outputFile + ".jpg");
    file.delete ();
    ImageOutputStream outStream = ImageIO.createImageOutputStream (file);
    try
    {
      writer.setOutput (outStream);
      writer.write (null, new IIOImage (image, null, null), param);
    }
    finally
    {
      outStream.close ();
      writer.dispose ();
    }
  }
}
