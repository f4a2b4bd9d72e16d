/*
 * Stand-in for the JAI image codec's PNGEncodeParam (JAI is not served by any registry): PNG encoder settings by color kind; the encoder takes the defaults of javax.imageio.
 */
package com.sun.media.jai.codec;

public abstract class PNGEncodeParam implements ImageEncodeParam {
    public static class RGB extends PNGEncodeParam {
    }

    public static class Gray extends PNGEncodeParam {
    }

    public static class Palette extends PNGEncodeParam {
    }
}
