/*
 * Reads a six-line world file from a Reader, a CLOB and a file path into JGeoRasterSRS, checking
 * that calcSRS returns the six coefficients in world-file order and shifts the origin for a
 * window. It also checks that an unknown header format is refused with a coded message and that
 * unequal cell sizes stay apart.
 */
package oracle.spatial.georaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;

import oracle.sql.CLOB;

import org.junit.Test;

/** A world file to the affine model and back. */
public class JGeoRasterSRSTest
{
    static final String WORLD_FILE = "2\n0\n0\n-2\n100\n200\n";

    @Test
    public void worldFileToModelAndBack() throws Exception
    {
        double[] six = {2, 0, 0, -2, 100, 200};
        // With the window at row 0, column 0, the coefficients come back unchanged.
        assertArrayEquals(six, JGeoRasterSRS.create(new StringReader(WORLD_FILE)).calcSRS(0, 0), 1e-9);
        assertArrayEquals(six, JGeoRasterSRS.create("WORLDFILE", new CLOB(WORLD_FILE)).calcSRS(0, 0), 1e-9);
        File file = File.createTempFile("world", ".tfw");
        file.deleteOnExit();
        try (FileWriter w = new FileWriter(file))
        {
            w.write(WORLD_FILE);
        }
        // A window starting at column 10 starts 20 units further east.
        assertEquals(120.0, JGeoRasterSRS.create("WORLDFILE", file.getPath()).calcSRS(0, 10)[4], 1e-9);
        try
        {
            JGeoRasterSRS.create("GEOTIFF", file.getPath());
        }
        catch (GeoRasterException e)
        {
            assertEquals("-13464;the geo-header format is not supported", e.getMessage());
            return;
        }
        // Reached only if the GEOTIFF format was accepted.
        throw new AssertionError("an unknown format is accepted");
    }

    @Test
    public void nonSquareCellsKeepTheirResolutions() throws Exception
    {
        // Cells 2 wide (x) and 3 high (y).
        JGeoRasterSRS srs = JGeoRasterSRS.create(new StringReader("2\n0\n0\n-3\n100\n200\n"));
        assertEquals(2.0, srs.xResolution, 1e-9);
        // The file gives -3, but yResolution is 3, so the sign is dropped.
        assertEquals(3.0, srs.yResolution, 1e-9);
    }
}
