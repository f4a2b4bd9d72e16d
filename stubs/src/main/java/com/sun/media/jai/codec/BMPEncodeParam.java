/*
 * Stand-in for the JAI image codec's BMPEncodeParam (JAI is not served by any registry): BMP encoder settings; the encoder takes the defaults of javax.imageio.
 */
package com.sun.media.jai.codec;

public class BMPEncodeParam implements ImageEncodeParam {
}
