/*
 * Stand-in for Java Advanced Imaging's LookupTableJAI (JAI is not served by any registry): a byte table
 * per band, its first entry for the sample value offset. Only what the georaster part calls.
 */
package javax.media.jai;

public class LookupTableJAI {
    private final byte[][] data;
    private final int offset;

    public LookupTableJAI(byte[][] data) {
        this(data, 0);
    }

    public LookupTableJAI(byte[][] data, int offset) {
        this.data = data;
        this.offset = offset;
    }

    public byte[][] getByteData() { return data; }

    public int getOffset() { return offset; }
}
