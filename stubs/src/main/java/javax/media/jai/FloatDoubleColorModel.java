/*
 * Stand-in for Java Advanced Imaging's FloatDoubleColorModel (JAI is not served by any registry): the
 * JDK's ComponentColorModel, which takes float and double samples.
 */
package javax.media.jai;

import java.awt.color.ColorSpace;
import java.awt.image.ComponentColorModel;

public class FloatDoubleColorModel extends ComponentColorModel {
    public FloatDoubleColorModel(ColorSpace colorSpace, boolean hasAlpha, boolean isAlphaPremultiplied,
                                 int transparency, int transferType) {
        super(colorSpace, hasAlpha, isAlphaPremultiplied, transparency, transferType);
    }
}
