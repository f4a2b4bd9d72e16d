/*
 * Stand-in for Java Advanced Imaging's ComponentSampleModelJAI (JAI is not served by any registry): the
 * JDK's ComponentSampleModel, which holds every data type including float and double.
 */
package javax.media.jai;

import java.awt.image.ComponentSampleModel;

public class ComponentSampleModelJAI extends ComponentSampleModel {
    public ComponentSampleModelJAI(int dataType, int w, int h, int pixelStride, int scanlineStride, int[] bandOffsets) {
        super(dataType, w, h, pixelStride, scanlineStride, bandOffsets);
    }
}
