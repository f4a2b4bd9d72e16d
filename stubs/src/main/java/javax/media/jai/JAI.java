/*
 * Stand-in for Java Advanced Imaging's operation registry JAI (JAI is not served by any registry): the
 * operations the georaster part creates (stream, bandcombine, format, histogram, matchcdf, piecewise,
 * lookup, threshold, rescale, extrema), computed at once over java.awt.image and javax.imageio.
 * Operation names are case-free. Integral results are rounded and clamped to the sample range.
 */
package javax.media.jai;

import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import javax.imageio.ImageIO;

public final class JAI {
    /** The hint whose ImageLayout gives an operation's sample model and tile size. */
    public static final RenderingHints.Key KEY_IMAGE_LAYOUT = new RenderingHints.Key(1) {
        public boolean isCompatibleValue(Object value) { return value instanceof ImageLayout; }
    };

    private JAI() {}

    public static RenderedOp create(String opName, ParameterBlock args) {
        return create(opName, args, null);
    }

    public static RenderedOp create(String opName, ParameterBlock args, RenderingHints hints) {
        return new RenderedOp(opName, args, hints);
    }

    public static RenderedOp create(String opName, RenderedImage source, Object param) {
        return create(opName, new ParameterBlock().addSource(source).add(param), null);
    }

    private interface Pixel { void map(double[] in, double[] out); }

    static PlanarImage render(String op, ParameterBlock pb, RenderingHints hints) {
        if (op.equals("stream"))
            return decode((InputStream) pb.getObjectParameter(0));
        ImageLayout layout = hints == null ? null : (ImageLayout) hints.get(KEY_IMAGE_LAYOUT);
        SampleModel layoutModel = layout == null ? null : layout.sampleModel;
        RenderedImage src = pb.getRenderedSource(0);
        SampleModel srcModel = src.getSampleModel();
        int bands = srcModel.getNumBands(), tw = src.getTileWidth(), th = src.getTileHeight();
        switch (op) {
        case "format": {
            int type = pb.getIntParameter(0);
            boolean retile = layout != null && layout.tileWidth > 0 && layout.tileHeight > 0;
            if (retile) {
                tw = layout.tileWidth;
                th = layout.tileHeight;
            }
            SampleModel sm = layoutModel != null ? layoutModel
                : type == srcModel.getDataType() ? srcModel : interleaved(type, tw, th, bands);
            return map(src, sized(sm, tw, th), retile, (in, out) -> System.arraycopy(in, 0, out, 0, bands));
        }
        case "bandcombine": {
            double[][] m = (double[][]) pb.getObjectParameter(0);
            for (double[] row : m)
                if (row.length != bands + 1)
                    throw new IllegalArgumentException("bandcombine: each matrix row needs " + (bands + 1) + " entries");
            SampleModel sm = layoutModel != null ? layoutModel : interleaved(srcModel.getDataType(), tw, th, m.length);
            return map(src, sized(sm, tw, th), false, (in, out) -> {
                for (int i = 0; i < m.length; i++) {
                    out[i] = m[i][bands];
                    for (int j = 0; j < bands; j++)
                        out[i] += m[i][j] * in[j];
                }
            });
        }
        // Unlike JAI, whose lookup result takes the table's data type, this stub reads only the
        // table's byte data and always makes a byte image.
        case "lookup": {
            LookupTableJAI lut = (LookupTableJAI) pb.getObjectParameter(0);
            byte[][] table = lut.getByteData();
            int outBands = bands == 1 ? table.length : bands;
            return map(src, interleaved(DataBuffer.TYPE_BYTE, tw, th, outBands), false, (in, out) -> {
                for (int b = 0; b < outBands; b++) {
                    byte[] t = table[table.length == 1 ? 0 : b];
                    out[b] = t[(int) Math.max(0, Math.min(t.length - 1, in[bands == 1 ? 0 : b] - lut.getOffset()))] & 0xff;
                }
            });
        }
        case "threshold": {
            double[] low = (double[]) pb.getObjectParameter(0), high = (double[]) pb.getObjectParameter(1),
                     value = (double[]) pb.getObjectParameter(2);
            return map(src, srcModel, false, (in, out) -> {
                for (int b = 0; b < bands; b++)
                    out[b] = in[b] >= at(low, b) && in[b] <= at(high, b) ? at(value, b) : in[b];
            });
        }
        case "rescale": {
            double[] scale = (double[]) pb.getObjectParameter(0), offset = (double[]) pb.getObjectParameter(1);
            return map(src, srcModel, false, (in, out) -> {
                for (int b = 0; b < bands; b++)
                    out[b] = in[b] * at(scale, b) + at(offset, b);
            });
        }
        case "piecewise": {
            float[][][] bp = (float[][][]) pb.getObjectParameter(0);
            return map(src, srcModel, false, (in, out) -> {
                for (int b = 0; b < bands; b++)
                    out[b] = piecewise(bp[bp.length == 1 ? 0 : b], in[b]);
            });
        }
        // This stub needs the source's "histogram" property to be the int[][] that its own
        // histogram operation sets, whereas JAI expects its Histogram object there. Input levels
        // are also clamped to 0–255 here.
        case "matchcdf": {
            int[][] hist = (int[][]) src.getProperty("histogram");
            float[][] cdf = (float[][]) pb.getObjectParameter(0);
            int[][] level = new int[bands][];
            for (int b = 0; b < bands; b++)
                level[b] = matchCdf(hist[b], cdf[b]);
            return map(src, srcModel, false, (in, out) -> {
                for (int b = 0; b < bands; b++)
                    out[b] = level[b][(int) Math.max(0, Math.min(255, in[b]))];
            });
        }
        // Unlike JAI, which stores a Histogram object in the "histogram" property and takes its
        // bin count, range, ROI and sampling periods from the parameter block, this stub ignores
        // every parameter. It counts only the samples from 0 up to 256 into int[bands][256].
        case "histogram": {
            int[][] bins = new int[bands][256];
            for (int b = 0; b < bands; b++)
                for (double v : samples(src, b))
                    if (v >= 0 && v < 256) bins[b][(int) v]++;
            return copy(src, "histogram", bins);
        }
        // Unlike JAI, whose extrema operation takes an ROI, sampling periods and can save
        // locations, this stub ignores the parameter block and scans every sample. A band with no
        // samples gives 0 as both its minimum and its maximum.
        case "extrema": {
            double[][] extrema = new double[2][bands];
            for (int b = 0; b < bands; b++) {
                double[] s = samples(src, b);
                extrema[0][b] = Arrays.stream(s).min().orElse(0);
                extrema[1][b] = Arrays.stream(s).max().orElse(0);
            }
            return copy(src, "extrema", extrema);
        }
        default:
            throw new IllegalArgumentException("JAI stand-in: no operation \"" + op + "\"");
        }
    }

    /** Decodes the first image of the stream, in file band order R,G,B[,A] pixel-interleaved from offset 0. */
    private static PlanarImage decode(InputStream in) {
        BufferedImage image;
        try {
            image = ImageIO.read(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("stream: " + e.getMessage(), e);
        }
        if (image == null)
            throw new IllegalArgumentException("stream: no image reader takes this data");
        WritableRaster raster = image.getRaster();
        ColorModel cm = image.getColorModel();
        SampleModel sm = raster.getSampleModel();
        int n = sm.getNumBands();
        if (!(cm instanceof IndexColorModel) && !inOrder(sm)) {
            int type = sm instanceof ComponentSampleModel ? sm.getDataType()
                : sm.getSampleSize(0) <= 8 ? DataBuffer.TYPE_BYTE : DataBuffer.TYPE_USHORT;
            WritableRaster ordered = Raster.createWritableRaster(
                interleaved(type, raster.getWidth(), raster.getHeight(), n), new Point(0, 0));
            ordered.setRect(raster);
            raster = ordered;
            cm = new ComponentColorModel(cm.getColorSpace(), cm.hasAlpha(), cm.isAlphaPremultiplied(), cm.getTransparency(), type);
        }
        TiledImage out = new TiledImage(0, 0, raster.getWidth(), raster.getHeight(), 0, 0, raster.getSampleModel(), cm);
        out.setData(raster);
        return out;
    }

    private static boolean inOrder(SampleModel sm) {
        if (!(sm instanceof ComponentSampleModel)) return false;
        ComponentSampleModel c = (ComponentSampleModel) sm;
        int[] offsets = c.getBandOffsets();
        for (int i = 0; i < offsets.length; i++)
            if (offsets[i] != i || c.getBankIndices()[i] != 0) return false;
        return c.getPixelStride() == offsets.length;
    }

    /**
     * Applies the pixel function over the whole source. The result keeps the source's bounds and tile grid,
     * or a grid at (0,0) when retiled; the source's color model stays where it fits the new sample model.
     */
    private static TiledImage map(RenderedImage src, SampleModel sm, boolean retile, Pixel fn) {
        ColorModel cm = src.getColorModel();
        if (cm == null || !cm.isCompatibleSampleModel(sm))
            cm = colorModel(sm);
        TiledImage out = new TiledImage(src.getMinX(), src.getMinY(), src.getWidth(), src.getHeight(),
            retile ? 0 : src.getTileGridXOffset(), retile ? 0 : src.getTileGridYOffset(), sm, cm);
        Raster in = src.getData();
        WritableRaster dst = Raster.createWritableRaster(sm.createCompatibleSampleModel(in.getWidth(), in.getHeight()),
                                                         new Point(in.getMinX(), in.getMinY()));
        double[] a = new double[in.getNumBands()], b = new double[sm.getNumBands()];
        for (int y = in.getMinY(); y < in.getMinY() + in.getHeight(); y++) {
            for (int x = in.getMinX(); x < in.getMinX() + in.getWidth(); x++) {
                fn.map(in.getPixel(x, y, a), b);
                for (int i = 0; i < b.length; i++)
                    b[i] = clamp(b[i], sm.getDataType(), sm.getSampleSize(i));
                dst.setPixel(x, y, b);
            }
        }
        out.setData(dst);
        return out;
    }

    private static double clamp(double v, int type, int bits) {
        switch (type) {
        case DataBuffer.TYPE_BYTE:
        case DataBuffer.TYPE_USHORT:
            return Math.max(0, Math.min((1 << bits) - 1, Math.round(v)));
        case DataBuffer.TYPE_SHORT:
            return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
        case DataBuffer.TYPE_INT:
            return Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(v)));
        default:
            return v;
        }
    }

    /** The source's pixels unchanged, with one property set. */
    private static TiledImage copy(RenderedImage src, String property, Object value) {
        TiledImage out = new TiledImage(src.getMinX(), src.getMinY(), src.getWidth(), src.getHeight(),
            src.getTileGridXOffset(), src.getTileGridYOffset(), src.getSampleModel(), src.getColorModel());
        out.setData(src.getData());
        out.putProperty(property, value);
        return out;
    }

    private static double[] samples(RenderedImage src, int band) {
        Raster data = src.getData();
        return data.getSamples(data.getMinX(), data.getMinY(), data.getWidth(), data.getHeight(), band, (double[]) null);
    }

    private static double at(double[] values, int band) {
        return values[values.length == 1 ? 0 : band];
    }

    /** Linear between the breakpoints (x in bp[0], y in bp[1]); the end values beyond them. */
    private static double piecewise(float[][] bp, double v) {
        float[] x = bp[0], y = bp[1];
        if (v <= x[0]) return y[0];
        for (int i = 1; i < x.length; i++)
            if (v <= x[i])
                return y[i - 1] + (v - x[i - 1]) * (y[i] - y[i - 1]) / (x[i] - x[i - 1]);
        return y[y.length - 1];
    }

    /** For each level, the first level whose wanted CDF reaches the source's CDF there. */
    private static int[] matchCdf(int[] bins, float[] cdf) {
        int[] level = new int[bins.length];
        long total = Arrays.stream(bins).asLongStream().sum(), sum = 0;
        for (int j = 0; j < bins.length; j++) {
            sum += bins[j];
            float have = total == 0 ? 0f : (float) sum / total;
            int i = 0;
            while (i < cdf.length - 1 && cdf[i] < have) i++;
            level[j] = i;
        }
        return level;
    }

    private static SampleModel interleaved(int type, int w, int h, int bands) {
        int[] offsets = new int[bands];
        for (int i = 0; i < bands; i++) offsets[i] = i;
        return new PixelInterleavedSampleModel(type, w, h, bands, w * bands, offsets);
    }

    private static SampleModel sized(SampleModel sm, int w, int h) {
        return sm.getWidth() == w && sm.getHeight() == h ? sm : sm.createCompatibleSampleModel(w, h);
    }

    /** Gray, RGB or RGBA for 1, 3 or 4 component bands; none otherwise. */
    private static ColorModel colorModel(SampleModel sm) {
        int n = sm.getNumBands();
        if (!(sm instanceof ComponentSampleModel) || (n != 1 && n != 3 && n != 4)) return null;
        return new ComponentColorModel(ColorSpace.getInstance(n == 1 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB),
            n == 4, false, n == 4 ? Transparency.TRANSLUCENT : Transparency.OPAQUE, sm.getDataType());
    }
}
