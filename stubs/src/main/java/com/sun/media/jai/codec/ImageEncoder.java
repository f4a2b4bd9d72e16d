/*
 * Stand-in for the JAI image codec's ImageEncoder (JAI is not served by any registry): writes an image to the stream it was made for.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

public interface ImageEncoder {
    void encode(RenderedImage image) throws IOException;
}
