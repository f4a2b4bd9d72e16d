/*
 * Stand-in for the JAI image codec's PNGEncodeParam (JAI is not served by any registry): PNG encoder settings by color kind; the encoder takes the defaults of javax.imageio.
 */
package com.sun.media.jai.codec;

import java.awt.color.ColorSpace;
import java.awt.image.RenderedImage;

public abstract class PNGEncodeParam implements ImageEncodeParam {
    /** The kind that fits the image's color space: RGB, gray, else palette. */
    public static PNGEncodeParam getDefaultEncodeParam(RenderedImage image) {
        int type = image.getColorModel().getColorSpace().getType();
        return type == ColorSpace.TYPE_RGB ? new RGB() : type == ColorSpace.TYPE_GRAY ? new Gray() : new Palette();
    }

    public static class RGB extends PNGEncodeParam {
    }

    public static class Gray extends PNGEncodeParam {
    }

    public static class Palette extends PNGEncodeParam {
    }
}
