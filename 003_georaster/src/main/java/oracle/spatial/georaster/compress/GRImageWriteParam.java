package oracle.spatial.georaster.compress;

import javax.imageio.plugins.jpeg.JPEGImageWriteParam;

/**
 * The JPEG write parameters of the JPEG-F compression: an explicit compression quality given to the
 * JPEG writer of javax.imageio.
 */
public class GRImageWriteParam extends JPEGImageWriteParam
{
  public GRImageWriteParam()
  {
    super(null);
  }
}
