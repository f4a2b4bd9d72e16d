package oracle.spatial.georaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import javax.imageio.ImageIO;

import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

import org.h2.tools.RunScript;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs on the stand-in database: 003's schema and made-up raster, through the stand-in driver. */
public class GeoRasterDatabaseTest
{
    static Connection conn;

    @BeforeClass
    public static void loadSchemaAndData() throws Exception
    {
        System.setProperty("stubs.db.url", "jdbc:h2:mem:georaster;MODE=Oracle;DEFAULT_CONNECTION=TRUE;DB_CLOSE_DELAY=-1");
        conn = DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:1521:orcl");
        for (String script : new String[] {"schema.sql", "data.sql"})
            RunScript.execute(conn, new InputStreamReader(
                GeoRasterDatabaseTest.class.getResourceAsStream(script), StandardCharsets.UTF_8));
    }

    static STRUCT raster(int id) throws Exception
    {
        try (PreparedStatement ps = conn.prepareStatement("SELECT GEORASTER FROM GEORASTER_TABLE WHERE ID = ?"))
        {
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return (STRUCT) rs.getObject(1);
        }
    }

    /** The made-up raster: band b of the cell at row r, column c. */
    static int cell(int r, int c, int b)
    {
        return (16 * r + c + 85 * b) % 256;
    }

    static void assertCells(Raster image, int row0, int col0)
    {
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                for (int b = 0; b < 3; b++)
                    assertEquals(cell(row0 + y, col0 + x, b), image.getSample(image.getMinX() + x, image.getMinY() + y, b));
    }

    @Test
    public void loadsARasterAndItsMetadata() throws Exception
    {
        JGeoRaster gr = JGeoRaster.load(raster(1), conn, false);
        assertEquals(3, gr.getNumBands());
        assertEquals(16, (int) gr.getGeometricDimension().getWidth());
        assertEquals(8, gr.getRowBlockSize(0));

        JGeoRaster bare = JGeoRaster.loadWithoutMetadata(raster(1));
        bare.checkXSchema(conn);
        assertTrue(bare.loadMetadata(conn, "GEORASTER_TABLE", "GEORASTER"));
        assertEquals(2, bare.getTotalColumnBlocks());
    }

    @Test
    public void readsRawBlocksMergedOnTheClient() throws Exception
    {
        JGeoRaster gr = JGeoRaster.load(raster(1), conn, false);
        byte[] all = gr.getRasterData(conn, 0);
        assertEquals(16 * 16 * 3, all.length);
        for (int i = 0; i < all.length; i++)
            assertEquals(cell(i / 48, i / 3 % 16, i % 3), all[i] & 0xff);
    }

    @Test
    public void readsASubsetAndAnImage() throws Exception
    {
        JGeoRaster gr = JGeoRaster.load(raster(1), conn, false);
        RenderedImage window = gr.getRasterImage(conn, 0, 5, 3, 12, 9);
        assertEquals(8, window.getWidth());
        assertEquals(7, window.getHeight());
        assertCells(window.getData(), 3, 5);
        assertCells(gr.getRasterImage(conn, 0).getData(), 0, 0);
    }
}
