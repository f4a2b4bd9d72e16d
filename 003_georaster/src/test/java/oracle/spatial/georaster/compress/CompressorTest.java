/*
 * Checks Compressor on a synthetic three-band block, first in the in-memory byte[] form and then
 * in the BLOB form as a compress-then-decompress round trip for each type. The in-memory part
 * covers DEFLATE, JPEG-B, JPEG-F and an unhandled type. gradient supplies the pixels, and isJpeg
 * and maxDifference judge what comes back.
 */
package oracle.spatial.georaster.compress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.zip.Inflater;

import oracle.sql.BLOB;

import org.junit.Test;

/** One block compressed in memory, and BLOB to BLOB both ways. */
public class CompressorTest
{
    /** A smooth 64 x 32 block of 3 bands, pixel-interleaved. */
    static byte[] gradient()
    {
        byte[] b = new byte[64 * 32 * 3];
        // Each byte is column * 2 + row + band * 40, with three bytes per pixel and 192 per row.
        // For example, i = 196 is pixel 65, which is column 1 of row 1, band 1, so the byte is 2 +
        // 1 + 40 = 43. The largest value, 126 + 31 + 80 = 237, still fits an unsigned byte.
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) (i / 3 % 64 * 2 + i / 192 + i % 3 * 40);
        return b;
    }

    static boolean isJpeg(byte[] b)
    {
        // The first two bytes must be the JPEG start-of-image marker FF D8. They are masked so
        // that signed bytes compare as 0..255.
        return (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8;
    }

    static int maxDifference(byte[] a, byte[] b)
    {
        assertEquals(a.length, b.length);
        int max = 0;
        // Bytes are compared as unsigned values, so 0x00 against 0xFF counts as 255 and not 1.
        for (int i = 0; i < a.length; i++)
            max = Math.max(max, Math.abs((a[i] & 0xff) - (b[i] & 0xff)));
        return max;
    }

    @Test
    public void compressesOneBlockInMemory() throws Exception
    {
        byte[] raw = gradient();
        byte[] deflated = Compressor.compressData("DEFLATE", raw, 8, 64, 32, 3, 2, 75, 4096);
        // 0x78 is the usual first byte of a zlib stream, which is the form the Inflater below
        // reads.
        assertEquals(0x78, deflated[0] & 0xff);
        Inflater inflater = new Inflater();
        inflater.setInput(deflated);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // Inflates chunk by chunk until the stream ends. The joined output must equal the input
        // exactly, because DEFLATE is lossless.
        while (!inflater.finished())
            out.write(chunk, 0, inflater.inflate(chunk));
        assertArrayEquals(raw, out.toByteArray());

        // Every interleave from 1 to 3 must give JPEG output for both JPEG variants.
        for (int interleave = 1; interleave <= 3; interleave++)
        {
            assertTrue(isJpeg(Compressor.compressData("JPEG-B", raw, 8, 64, 32, 3, interleave, 75, 4096)));
            assertTrue(isJpeg(Compressor.compressData("JPEG-F", raw, 8, 64, 32, 3, interleave, 75, 4096)));
        }
        // A one-band block of zeros must also give JPEG-F output.
        assertTrue(isJpeg(Compressor.compressData("JPEG-F", new byte[64 * 32], 8, 64, 32, 1, 2, 75, 4096)));
        // JPEG-F takes its quality through GRImageWriteParam.
        assertTrue(Compressor.compressData("JPEG-F", raw, 8, 64, 32, 3, 2, 5, 4096).length
                   < Compressor.compressData("JPEG-F", raw, 8, 64, 32, 3, 2, 95, 4096).length);
        // A type the compressor does not handle gives null instead of bytes.
        assertNull(Compressor.compressData("LZW", raw, 8, 64, 32, 3, 2, 75, 4096));
    }

    @Test
    public void compressesAndDecompressesBlobs() throws Exception
    {
        byte[] raw = gradient();
        for (String type : new String[] {"DEFLATE", "JPEG", "JPEG-F"})
        {
            BLOB[] packed = {new BLOB(new byte[0])};
            assertEquals("NONE", Compressor.compressData(type, new BLOB(raw), packed, 8, 64, 32, 3, 2, 90));
            BLOB[] unpacked = {new BLOB(new byte[0])};
            assertEquals("NONE", Compressor.decompressData(type, packed[0], unpacked, 8, 3, 2, 90));
            // DEFLATE must round-trip exactly, while the JPEG types may differ by up to 12 per
            // byte at quality 90.
            int tolerance = type.equals("DEFLATE") ? 0 : 12;
            assertTrue(type, maxDifference(raw, unpacked[0].getBytes()) <= tolerance);
        }
        BLOB[] untouched = {new BLOB(new byte[0])};
        // With LZW the target BLOB stays empty, even though the call still returns "NONE".
        assertEquals("NONE", Compressor.compressData("LZW", new BLOB(raw), untouched, 8, 64, 32, 3, 2, 90));
        assertEquals(0, untouched[0].length());
    }
}
