/*
 * Encodes one uniform gray image through BLOBWriter.encodeImage in four formats and reads each
 * BLOB back with ImageIO, checking the width and one cell's level. It then checks that GIF is
 * refused with a coded message, that an indexed image keeps every cell's colour through BMP, and
 * that BMPWriter writes a readable file.
 */
package oracle.spatial.georaster;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import oracle.sql.BLOB;

import org.junit.Test;

/** An image encoded into a BLOB, and into a BMP file. */
public class ImageEncodeTest
{
    @Test
    public void encodesIntoABlobAndABmpFile() throws Exception
    {
        BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_BYTE_GRAY);
        int[] cells = new int[200];
        Arrays.fill(cells, 200);
        image.getRaster().setPixels(0, 0, 20, 10, cells);
        // The last name has a leading space and is in lower case, so the encoder is expected to
        // accept it in that form.
        for (String format : new String[] {"TIFF", "JPEG", "BMP", " png"})
        {
            BLOB blob = BLOBWriter.encodeImage(image, null, new BLOB(new byte[0]), format);
            BufferedImage back = ImageIO.read(new ByteArrayInputStream(blob.getBytes()));
            assertEquals(format, 20, back.getWidth());
            // JPEG is lossy, so its level may be up to 2 away from 200; the other formats must
            // return exactly 200.
            assertEquals(format, 200, back.getRaster().getSample(3, 4, 0), format.equals("JPEG") ? 2 : 0);
        }
        try
        {
            BLOBWriter.encodeImage(image, null, new BLOB(new byte[0]), "GIF");
            // Reached only if encodeImage did not throw.
            throw new AssertionError("GIF is encoded");
        }
        catch (GeoRasterException e)
        {
            assertEquals("-13484;", e.getMessage());
        }

        // A palette of three colours, a byte a cell.
        BufferedImage palette = new BufferedImage(6, 4, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 3,
            new byte[] {0, (byte) 200, 40}, new byte[] {(byte) 255, 10, 90}, new byte[] {7, 70, (byte) 170}));
        // Cell i goes to column i % 6, row i / 6 and palette index i % 3, so i = 7 is column 1,
        // row 1, index 1, and each row cycles through all three entries.
        for (int i = 0; i < 24; i++)
            palette.getRaster().setSample(i % 6, i / 6, 0, i % 3);
        BufferedImage back = ImageIO.read(new ByteArrayInputStream(
            BLOBWriter.encodeImage(palette, null, new BLOB(new byte[0]), "BMP").getBytes()));
        // getRGB resolves each cell through its palette, so the check compares colours, not stored
        // indices.
        for (int i = 0; i < 24; i++)
            assertEquals(palette.getRGB(i % 6, i / 6), back.getRGB(i % 6, i / 6));

        File dir = Files.createTempDirectory("bmp").toFile();
        // The path has no suffix; the file read back below is map.bmp.
        new BMPWriter(image, new File(dir, "map").getPath());
        File bmp = new File(dir, "map.bmp");
        assertEquals(200, ImageIO.read(bmp).getRaster().getSample(3, 4, 0));
        // The file goes first because a directory that still holds it would not be deleted.
        bmp.delete();
        dir.delete();
    }
}
