/*
 * Stand-in for Java Advanced Imaging's TiledImage (JAI is not served by any registry): a writable tiled
 * image that keeps the sample model it is given. Only what the georaster part calls.
 */
package javax.media.jai;

import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;

public class TiledImage extends PlanarImage {
    /** The sample model's width and height are the tile size; the color model may be null. */
    public TiledImage(int minX, int minY, int width, int height, int tileGridXOffset, int tileGridYOffset,
                      SampleModel tileSampleModel, ColorModel colorModel) {
        setLayout(minX, minY, width, height, tileGridXOffset, tileGridYOffset, tileSampleModel, colorModel);
    }

    public void setData(Raster raster) {
        setTiles(raster);
    }
}
