/*
 * Stand-in for the JAI image codec's ImageCodec (JAI is not served by any registry): makes the encoders for BMP, TIFF, JPEG and PNG, which write through javax.imageio.
 */
package com.sun.media.jai.codec;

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
            if (!ImageIO.write(image, format, out))
                throw new IOException("No " + format + " writer takes this image");
            out.flush();
        };
    }
}
