/*
 * Stand-in for the JAI image codec's ImageCodec (JAI is not served by any registry): makes the encoders for BMP, TIFF, JPEG and PNG, which write through javax.imageio.
 */
package com.sun.media.jai.codec;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

public abstract class ImageCodec {
    /** An encoder for BMP, TIFF, JPEG or PNG, or null for another name. Its encode throws when javax.imageio cannot write the image. */
    public static ImageEncoder createImageEncoder(String name, OutputStream out, ImageEncodeParam param) {
        String format = name.toUpperCase();
        if (!format.equals("BMP") && !format.equals("TIFF") && !format.equals("JPEG") && !format.equals("PNG"))
            return null;
        return image -> {
            if (format.equals("BMP") && image.getColorModel() instanceof IndexColorModel
                    && image.getColorModel().getPixelSize() == 8 && ((IndexColorModel) image.getColorModel()).getMapSize() <= 16)
                image = withFullPalette(image);
            if (!ImageIO.write(image, format, out))
                throw new IOException("No " + format + " writer takes this image");
            out.flush();
        };
    }

    /**
     * The image with its palette filled up to 256 entries: javax.imageio writes a byte-per-cell image of 16 colours or
     * fewer as a BMP of 4 or 1 bits per cell whose cells are wrong.
     */
    private static RenderedImage withFullPalette(RenderedImage image) {
        IndexColorModel palette = (IndexColorModel) image.getColorModel();
        int[] colours = new int[256];
        palette.getRGBs(colours);
        Raster cells = image.getData();
        WritableRaster copy = cells.createCompatibleWritableRaster();
        copy.setRect(-cells.getMinX(), -cells.getMinY(), cells);
        return new BufferedImage(new IndexColorModel(8, 256, colours, 0, palette.hasAlpha(), palette.getTransparentPixel(),
            DataBuffer.TYPE_BYTE), copy, false, null);
    }
}
