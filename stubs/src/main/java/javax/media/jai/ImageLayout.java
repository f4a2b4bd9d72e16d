/*
 * Stand-in for Java Advanced Imaging's ImageLayout (JAI is not served by any registry): the tile size and
 * sample model an operation's result should have. Only what the georaster part calls.
 */
package javax.media.jai;

import java.awt.image.SampleModel;

public class ImageLayout {
    SampleModel sampleModel;
    int tileWidth, tileHeight;

    public ImageLayout setSampleModel(SampleModel sampleModel) {
        this.sampleModel = sampleModel;
        return this;
    }

    public ImageLayout setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
        return this;
    }

    public ImageLayout setTileHeight(int tileHeight) {
        this.tileHeight = tileHeight;
        return this;
    }
}
