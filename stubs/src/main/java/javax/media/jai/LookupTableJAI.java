/*
 * Stand-in for Java Advanced Imaging's LookupTableJAI (JAI is not served by any registry): a byte table
 * per band, indexed from 0. Only what the georaster part calls.
 */
package javax.media.jai;

public class LookupTableJAI {
    private final byte[][] data;

    public LookupTableJAI(byte[][] data) {
        this.data = data;
    }

    public byte[][] getByteData() { return data; }
}
