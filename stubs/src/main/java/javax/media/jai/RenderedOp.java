/*
 * Stand-in for Java Advanced Imaging's RenderedOp (JAI is not served by any registry): the result of a
 * JAI.create operation, rendered at once. Only what the georaster part calls.
 */
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.renderable.ParameterBlock;

public class RenderedOp extends PlanarImage {
    private final ParameterBlock parameterBlock;

    RenderedOp(String operationName, ParameterBlock parameterBlock, RenderingHints hints) {
        this.parameterBlock = parameterBlock;
        setLayout(JAI.render(operationName.toLowerCase(), parameterBlock, hints));
    }

    public ParameterBlock getParameterBlock() { return parameterBlock; }

    /** The rendering; the operation ran when it was created. */
    public PlanarImage createInstance() { return this; }
}
