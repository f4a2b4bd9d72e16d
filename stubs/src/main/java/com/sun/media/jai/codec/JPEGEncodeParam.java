/*
 * Stand-in for the JAI image codec's JPEGEncodeParam (JAI is not served by any registry): JPEG encoder settings; the encoder takes the defaults of javax.imageio.
 */
package com.sun.media.jai.codec;

public class JPEGEncodeParam implements ImageEncodeParam {
}
