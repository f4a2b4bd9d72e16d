package oracle.spatial.georaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

import javax.media.jai.TiledImage;

import org.junit.Test;

/** The point operations, each on a small image with a worked-out result. */
public class GeoRasterProcessUtilTest
{
    /** A 2x2 image of one band, cells row by row. */
    static BufferedImage gray(int... cells)
    {
        BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_GRAY);
        image.getRaster().setPixels(0, 0, 2, 2, cells);
        return image;
    }

    static int[] cells(RenderedImage image)
    {
        Raster r = image.getData();
        return r.getPixels(r.getMinX(), r.getMinY(), r.getWidth(), r.getHeight(), (int[]) null);
    }

    @Test
    public void equalizeMatchesTheUniformCdf()
    {
        // Source CDF: 0.5 up to level 99, 0.75 up to 199, then 1; (j+1)/256 first reaches them at 127, 191, 255.
        assertArrayEquals(new int[] {127, 127, 191, 255},
                          cells(new GeoRasterProcessUtil(gray(0, 0, 100, 200)).equalize()));
    }

    @Test
    public void normalizeMatchesTheGaussianCdf()
    {
        // Half the cells at 0: the Gaussian around 128 reaches one half at its mean. The rest map to 255.
        assertArrayEquals(new int[] {128, 128, 255, 255},
                          cells(new GeoRasterProcessUtil(gray(0, 0, 200, 200)).normalize()));
    }

    @Test
    public void piecewiseLinearStretchFollowsTheBreakpoints()
    {
        assertArrayEquals(new int[] {64, 120, 0, 255},
                          cells(new GeoRasterProcessUtil(gray(16, 48, 0, 255)).piecewiseLinearStretch()));
    }

    @Test
    public void amplitudeRescalingStretchesTheExtrema()
    {
        // 0..200 onto 0..256: scale 1.28, clamped to a byte.
        assertArrayEquals(new int[] {0, 64, 128, 255},
                          cells(new GeoRasterProcessUtil(gray(0, 50, 100, 200)).amplitudeRescaling()));
        assertArrayEquals(new int[] {0, 0, 128, 255},
                          cells(new GeoRasterProcessUtil(gray(0, 50, 100, 200)).amplitudeRescaling(50, 150)));
    }

    @Test
    public void changeThresholdReplacesTheWindow()
    {
        assertArrayEquals(new int[] {0, 99, 99, 200},
                          cells(new GeoRasterProcessUtil(gray(0, 50, 150, 200)).changeThreshold(50, 150, 99)));
    }

    @Test
    public void changeBrightnessShiftsLevelsOrThePalette()
    {
        BufferedImage rgb = new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR);
        rgb.getRaster().setPixel(0, 0, new int[] {10, 20, 230});
        assertArrayEquals(new int[] {50, 60, 255}, cells(new GeoRasterProcessUtil(rgb).changeBrightness(40)));

        IndexColorModel palette = new IndexColorModel(8, 2, new byte[] {10, (byte) 230}, new byte[2], new byte[2]);
        BufferedImage indexed = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_INDEXED, palette);
        IndexColorModel shifted = (IndexColorModel) new GeoRasterProcessUtil(indexed).changeBrightness(40).getColorModel();
        assertEquals(50, shifted.getRed(0));
        assertEquals(255, shifted.getRed(1));
        assertEquals(40, shifted.getGreen(0));
    }

    @Test
    public void changeContrastMapsTheWindowOntoBytes()
    {
        // Range 128: window 64..192, v -> 2v - 128; below the window 0, above 255.
        assertArrayEquals(new int[] {0, 72, 192, 212},
                          cells(new GeoRasterProcessUtil(gray(40, 100, 160, 170)).changeContrast(128)));

        // Float cells take the rescale path, then the byte format clamps.
        SampleModel model = new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, 2, 2, 1, 2, new int[] {0});
        WritableRaster floats = Raster.createWritableRaster(model, null);
        floats.setPixels(0, 0, 2, 2, new double[] {10, 100, 160, 170});
        TiledImage image = new TiledImage(0, 0, 2, 2, 0, 0, model, null);
        image.setData(floats);
        RenderedImage out = new GeoRasterProcessUtil(image).changeContrast(128);
        assertTrue(out != null);
        assertArrayEquals(new int[] {0, 72, 192, 212}, cells(out));

        // 16-bit cells: unsigned levels below the window are black, signed ones are looked up by value.
        assertArrayEquals(new int[] {0, 72, 192, 212},
                          cells(new GeoRasterProcessUtil(gray16(DataBuffer.TYPE_USHORT, 10, 100, 160, 170)).changeContrast(128)));
        // Range 512: v -> v / 2 + 64.
        assertArrayEquals(new int[] {54, 64, 114, 214},
                          cells(new GeoRasterProcessUtil(gray16(DataBuffer.TYPE_SHORT, -20, 0, 100, 300)).changeContrast(512)));
    }

    /** A 2x2 image of one 16-bit band. */
    static TiledImage gray16(int type, int... cells)
    {
        SampleModel model = new PixelInterleavedSampleModel(type, 2, 2, 1, 2, new int[] {0});
        WritableRaster raster = Raster.createWritableRaster(model, null);
        raster.setPixels(0, 0, 2, 2, cells);
        TiledImage image = new TiledImage(0, 0, 2, 2, 0, 0, model, null);
        image.setData(raster);
        return image;
    }
}
