/*
 * Stand-in for the JAI image codec's TIFFEncodeParam (JAI is not served by any registry): TIFF encoder settings; the encoder takes the defaults of javax.imageio.
 */
package com.sun.media.jai.codec;

public class TIFFEncodeParam implements ImageEncodeParam {
}
