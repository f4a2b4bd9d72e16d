/*
 * Stand-in for the JAI image codec's ImageEncodeParam (JAI is not served by any registry): the marker type of encoder settings.
 */
package com.sun.media.jai.codec;

public interface ImageEncodeParam {
}
