/*
 * Runs JGeoRaster and GeoRasterAdapter against an in-memory H2 database that loadSchemaAndData
 * fills once with schema.sql and data.sql from the classpath. Raster 1 is a 16 x 16 raster of
 * three bands whose values cell predicts, so each read is checked cell by cell. Raster 2 is the
 * target that the store, import and JPEG tests overwrite and then save. Rasters 31 to 34 exist
 * only as RDT rows or metadata that the tests themselves create. Every test shares one static
 * connection and the same tables, so each write to raster 2 replaces the one before it.
 */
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
import java.util.Arrays;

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
    /**
     * One connection serves every test for the whole run.
     */
    static Connection conn;

    @BeforeClass
    public static void loadSchemaAndData() throws Exception
    {
        // The URL property is set before the first getConnection, which then opens the named
        // in-memory database. DB_CLOSE_DELAY=-1 keeps it alive between statements.
        System.setProperty("stubs.db.url", "jdbc:h2:mem:georaster;MODE=Oracle;DEFAULT_CONNECTION=TRUE;DB_CLOSE_DELAY=-1");
        conn = DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:1521:orcl");
        // Both scripts are read as UTF-8 resources that sit next to this class, schema first so
        // the data has its tables.
        for (String script : new String[] {"schema.sql", "data.sql"})
            RunScript.execute(conn, new InputStreamReader(
                GeoRasterDatabaseTest.class.getResourceAsStream(script), StandardCharsets.UTF_8));
    }

    /**
     * Reads the GEORASTER column of one row as a STRUCT, which JGeoRaster.load and the SQL calls
     * take as input.
     */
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
        // The modulo keeps each value a byte. For example, cell(3, 5, 2) = (48 + 5 + 170) % 256 =
        // 223.
        return (16 * r + c + 85 * b) % 256;
    }

    /**
     * Positions are offset by getMinX and getMinY, because a window's raster need not start at 0.
     * row0 and col0 shift the expected cells to where the window begins.
     */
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
        // The raster is 16 cells wide with row blocks of 8.
        assertEquals(16, (int) gr.getGeometricDimension().getWidth());
        assertEquals(8, gr.getRowBlockSize(0));

        // Loading without metadata and then reading it from the table and column must give the
        // same blocking: 16 columns in blocks of 8 make 2 column blocks.
        JGeoRaster bare = JGeoRaster.loadWithoutMetadata(raster(1));
        bare.checkXSchema(conn);
        assertTrue(bare.loadMetadata(conn, "GEORASTER_TABLE", "GEORASTER"));
        assertEquals(2, bare.getTotalColumnBlocks());
    }

    @Test
    public void readsRawBlocksMergedOnTheClient() throws Exception
    {
        JGeoRaster gr = JGeoRaster.load(raster(1), conn, false);
        // The data comes back interleaved by pixel. Byte i is row i / 48 (16 columns times 3
        // bands), column i / 3 % 16 and band i % 3. For example, i = 100 is row 2, column 1, band
        // 1.
        byte[] all = gr.getRasterData(conn, 0);
        assertEquals(16 * 16 * 3, all.length);
        for (int i = 0; i < all.length; i++)
            assertEquals(cell(i / 48, i / 3 % 16, i % 3), all[i] & 0xff);
    }

    @Test
    public void readsASubsetAndAnImage() throws Exception
    {
        JGeoRaster gr = JGeoRaster.load(raster(1), conn, false);
        // The window is 8 wide (5 to 12) and 7 high (3 to 9), so both pairs of bounds include
        // their end. Its first cell is row 3, column 5.
        RenderedImage window = gr.getRasterImage(conn, 0, 5, 3, 12, 9);
        assertEquals(8, window.getWidth());
        assertEquals(7, window.getHeight());
        assertCells(window.getData(), 3, 5);
        assertCells(gr.getRasterImage(conn, 0).getData(), 0, 0);
    }

    /** Metadata of a 4 x 4 raster of 2 bands in 2 x 2 blocks. */
    static String meta(String objectInfo, String cellDepth, String interleaving, int bandBlockSize)
    {
        // totalBandBlocks is 2 / bandBlockSize: a band block size of 1 gives 2 band blocks, and a
        // size of 2 gives 1.
        return "<georasterMetadata xmlns=\"http://xmlns.oracle.com/spatial/georaster\"><objectInfo><rasterType>21001"
            + "</rasterType>" + objectInfo + "</objectInfo><rasterInfo><cellRepresentation>UNDEFINED</cellRepresentation>"
            + "<cellDepth>" + cellDepth + "</cellDepth><totalDimensions>3</totalDimensions><dimensionSize type=\"ROW\"><size>4"
            + "</size></dimensionSize><dimensionSize type=\"COLUMN\"><size>4</size></dimensionSize><dimensionSize type=\"BAND\">"
            + "<size>2</size></dimensionSize><ULTCoordinate><row>0</row><column>0</column><band>0</band></ULTCoordinate><blocking>"
            + "<type>REGULAR</type><totalRowBlocks>2</totalRowBlocks><totalColumnBlocks>2</totalColumnBlocks><totalBandBlocks>"
            + 2 / bandBlockSize + "</totalBandBlocks><rowBlockSize>2</rowBlockSize><columnBlockSize>2</columnBlockSize>"
            + "<bandBlockSize>" + bandBlockSize + "</bandBlockSize></blocking><interleaving>" + interleaving + "</interleaving>"
            + "<pyramid><type>NONE</type></pyramid><compression><type>NONE</type></compression></rasterInfo></georasterMetadata>";
    }

    /**
     * Stores raster id (meta's layout, cell (r, c) of band b holding 300 r + 70 c + 5 b + 1) block by block, laid out as
     * the database engine reads blocks, and reads it back merged on the client: 4 x 4 x 2 cells in BIP.
     */
    static byte[] mergedBlocks(int id, String cellDepth, String interleaving, int bandBlockSize) throws Exception
    {
        String xml = meta("<isBlank>false</isBlank>", cellDepth, interleaving, bandBlockSize);
        // Depths starting with 16 take 2 bytes per cell, and every other depth passed here takes
        // 1.
        int bytes = cellDepth.startsWith("16") ? 2 : 1;
        PreparedStatement ps = conn.prepareStatement("INSERT INTO RDT VALUES (?, 0, ?, ?, ?, GEOR_RECTANGLE(0, 0, 1, 1), ?)");
        for (int bb = 0; bb < 2 / bandBlockSize; bb++)
            for (int rb = 0; rb < 2; rb++)
                for (int cb = 0; cb < 2; cb++)
                {
                    byte[] block = new byte[2 * 2 * bandBlockSize * bytes];
                    for (int b = 0; b < bandBlockSize; b++)
                        for (int r = 0; r < 2; r++)
                            for (int c = 0; c < 2; c++)
                            {
                                // The offset within a block follows the interleaving. BSQ runs
                                // band, row, column; BIL runs row, band, column; BIP runs row,
                                // column, band. Each is scaled by the bytes per cell. For example,
                                // BIL with band block size 2 at r = 1, b = 0, c = 1 gives (2 + 0)
                                // * 2 + 1 = 5, which is byte 10 at 2 bytes per cell.
                                int at = (interleaving.equals("BSQ") ? (b * 2 + r) * 2 + c
                                          : interleaving.equals("BIL") ? (r * bandBlockSize + b) * 2 + c
                                          : (r * 2 + c) * bandBlockSize + b) * bytes;
                                // The value uses the global row 2rb + r, column 2cb + c and band
                                // bb * bandBlockSize + b. Its largest value is 300 * 3 + 70 * 3 +
                                // 5 + 1 = 1116, which fits in 16 bits. A 1-byte cell keeps only
                                // the low byte.
                                int value = 300 * (2 * rb + r) + 70 * (2 * cb + c) + 5 * (bb * bandBlockSize + b) + 1;
                                for (int k = 0; k < bytes; k++)
                                    block[at + k] = (byte) (value >> 8 * (bytes - 1 - k));
                            }
                    ps.setInt(1, id);
                    ps.setInt(2, bb);
                    ps.setInt(3, rb);
                    ps.setInt(4, cb);
                    ps.setBytes(5, block);
                    ps.executeUpdate();
                }
        ps.close();
        // The object is built straight from the type, table RDT, id and metadata, with no
        // GEORASTER row. checkXSchema has to run before any data is read.
        JGeoRaster gr = new JGeoRaster(21001, null, "RDT", id, xml);
        gr.checkXSchema(conn);
        return gr.getRasterData(conn, 0);
    }

    @Test
    public void mergesBlocksOfEveryInterleavingAndBandBlocking() throws Exception
    {
        // Each case gives cell depth, interleaving and band block size. The ids 31 to 33 keep the
        // blocks of the cases apart in RDT.
        String[][] cases = {{"16BIT_U", "BIL", "2"}, {"16BIT_U", "BSQ", "2"}, {"8BIT_U", "BIP", "1"}};
        for (int i = 0; i < cases.length; i++)
        {
            byte[] all = mergedBlocks(31 + i, cases[i][0], cases[i][1], Integer.parseInt(cases[i][2]));
            int bytes = cases[i][0].startsWith("16") ? 2 : 1;
            for (int r = 0; r < 4; r++)
                for (int c = 0; c < 4; c++)
                    for (int b = 0; b < 2; b++)
                        for (int k = 0; k < bytes; k++)
                            assertEquals(cases[i][1] + " " + r + "," + c + "," + b,
                                         (byte) ((300 * r + 70 * c + 5 * b + 1) >> 8 * (bytes - 1 - k)),
                                         all[((r * 4 + c) * 2 + b) * bytes + k]);
        }
    }

    @Test(timeout = 10000)
    public void fillsABlankSignedIntegerRaster() throws Exception
    {
        // Raster 34 has no blocks at all. It is blank with cell value -2 in 32-bit signed cells,
        // and the timeout fails the test if the fill takes longer than ten seconds.
        JGeoRaster gr = new JGeoRaster(21001, null, "RDT", 34,
                                       meta("<isBlank>true</isBlank><blankCellValue>-2</blankCellValue>", "32BIT_S", "BIP", 2));
        // 4 x 4 cells times 2 bands times 4 bytes give the 128 bytes checked here. Each cell holds
        // -2 as 32-bit two's complement, stored high byte first: -1, -1, -1, -2.
        byte[] all = gr.getRasterData(conn, 0, 0, 0, 1, 1);
        assertEquals(4 * 4 * 2 * 4, all.length);
        assertArrayEquals(new byte[] {-1, -1, -1, -2}, Arrays.copyOfRange(all, all.length - 4, all.length));
    }

    @Test
    public void makesABandedImage() throws Exception
    {
        // Each band is four samples read row by row in a 2 x 2 image: sample i sits at column i %
        // 2 and row i / 2.
        byte[][] bands = {{1, 2, 3, 4}, {5, 6, 7, 8}, {9, 10, 11, 12}};
        Raster image = JGeoRaster.createBandedRGBImage(2, 2, 8, bands, false).getRaster();
        for (int b = 0; b < 3; b++)
            for (int i = 0; i < 4; i++)
                assertEquals(bands[b][i], image.getSample(i % 2, i / 2, b));
    }

    /** A PNG of the made-up raster's cells, 16 x 16, RGB. */
    static byte[] png() throws Exception
    {
        // Each pixel carries cell(y, x, b), so a stored copy of this image must pass assertCells
        // from the origin.
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_3BYTE_BGR);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++)
                for (int b = 0; b < 3; b++)
                    image.getRaster().setSample(x, y, b, cell(y, x, b));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Counts the block rows in RDT for one raster id, which shows how the blocking parameters
     * split the raster.
     */
    static int blocks(int rasterId) throws Exception
    {
        try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM RDT WHERE RASTERID = ?"))
        {
            ps.setInt(1, rasterId);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * raster(id) reads the table, so a STRUCT returned by store or an import has to be saved first
     * before the next load by id can see it.
     */
    static void save(int id, STRUCT georaster) throws Exception
    {
        try (PreparedStatement ps = conn.prepareStatement("UPDATE GEORASTER_TABLE SET GEORASTER = ? WHERE ID = ?"))
        {
            ps.setObject(1, georaster);
            ps.setInt(2, id);
            ps.executeUpdate();
        }
    }

    @Test
    public void storesAnImage() throws Exception
    {
        // Blocks of 8 x 8 on a 16 x 16 raster give 2 x 2 = 4 blocks, which is what blocks(2) must
        // count after the save.
        JGeoRaster gr = JGeoRaster.load(raster(2), conn, true);
        gr.setBlockSizeX(8);
        gr.setBlockSizeY(8);
        gr.setCompressionFormat("DEFLATE");
        STRUCT stored = gr.store(conn, JGeoRasterMetaTest.decode(ImageIO.read(new ByteArrayInputStream(png()))), null);
        save(2, stored);
        assertEquals(4, blocks(2));
        JGeoRaster back = JGeoRaster.load(raster(2), conn, false);
        assertTrue(back.getMetadataString(), back.getMetadataString().contains("<compression><type>DEFLATE</type>"));
        assertCells(back.getRasterImage(conn, 0).getData(), 0, 0);
    }

    @Test
    public void importsFromAFileAndABlob() throws Exception
    {
        File dir = Files.createTempDirectory("import").toFile();
        File image = new File(dir, "in.png"), world = new File(dir, "in.pgw");
        Files.write(image.toPath(), png());
        Files.write(world.toPath(), JGeoRasterSRSTest.WORLD_FILE.getBytes());
        // The world-file argument is the file's path followed by the SRID 82279, separated by a
        // comma.
        STRUCT stored = GeoRasterAdapter.loadFromFile("GEORASTER_TABLE", image.getPath(), "WORLDFILE", world.getPath() + ",82279",
                                                      "blocksize=(8,8) compression=DEFLATE spatialExtent=true", raster(2), conn);
        save(2, stored);
        assertEquals(4, blocks(2));
        JGeoRaster gr = JGeoRaster.load(stored, conn, false);
        // 120 = 100 + 2 * 10, since 32 units over 16 cells make 2 units per cell.
        assertEquals(120.0, gr.getMetadataObject().getX(10, 6), 1e-9);
        // The cells cover x 100..132, y 168..200 in SRID 82279.
        assertArrayEquals(new double[] {100, 168, 132, 200}, gr.getSpatialExtent().getMBR(), 1e-9);
        assertEquals(82279, gr.getSpatialExtent().getSRID());
        assertCells(gr.getRasterImage(conn, 0).getData(), 0, 0);

        // A JPEG file goes through toRGB.
        ImageIO.write(ImageIO.read(image), "jpeg", image);
        save(2, GeoRasterAdapter.loadFromFile("GEORASTER_TABLE", image.getPath(), null, null, null, raster(2), conn));
        Raster jpeg = JGeoRaster.load(raster(2), conn, false).getRasterImage(conn, 0).getData();
        // JPEG is lossy, so the sample only has to come within 24 of the value stored.
        assertEquals(cell(9, 9, 2), jpeg.getSample(9, 9, 2), 24);

        // The function returns "NONE" on success and an error code otherwise. Argument 5 goes in
        // as raster 2 and comes back as the stored raster.
        CallableStatement call = conn.prepareCall("{? = call GEOR_IMPORT_FROM_BLOB(?, ?, ?, ?)}");
        call.registerOutParameter(1, Types.VARCHAR);
        call.setString(2, "GEORASTER_TABLE");
        call.setObject(3, new BLOB(png()));
        // Blocks of 16 x 8 on 16 x 16 cells give 2 blocks.
        call.setString(4, "blocking=true blocksize=(16,8)");
        call.setObject(5, raster(2));
        call.registerOutParameter(5, Types.STRUCT, "MDSYS.SDO_GEORASTER");
        call.execute();
        assertEquals("NONE", call.getString(1));
        assertEquals(2, blocks(2));
        save(2, (STRUCT) call.getObject(5));
        assertCells(JGeoRaster.load(raster(2), conn, false).getRasterImage(conn, 0).getData(), 0, 0);

        call.setString(4, "blocksize=(16,8) compression=LZW");
        call.execute();
        // The call is the same except for compression=LZW. It returns the same code that
        // refusesBadStorageParameters expects for that option, instead of throwing.
        assertEquals("-13484;", call.getString(1));
        image.delete();
        world.delete();
        dir.delete();
    }

    @Test
    public void readsAJpegBRasterBack() throws Exception
    {
        // The gradient peaks at 75 + 60 + 120 = 255 and so stays within a byte. Being smooth, it
        // survives JPEG-B at quality 95 to within 3 per sample.
        BufferedImage smooth = new BufferedImage(16, 16, BufferedImage.TYPE_3BYTE_BGR);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++)
                for (int b = 0; b < 3; b++)
                    smooth.getRaster().setSample(x, y, b, 5 * x + 4 * y + 60 * b);
        File file = File.createTempFile("rgb", ".png");
        ImageIO.write(smooth, "png", file);
        STRUCT stored = GeoRasterAdapter.loadFromFile("GEORASTER_TABLE", file.getPath(), null, null,
                                                      "blocksize=(16,16) compression=JPEG-B quality=95", raster(2), conn);
        save(2, stored);
        Raster back = JGeoRaster.load(stored, conn, false).getRasterImage(conn, 0).getData();
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++)
                for (int b = 0; b < 3; b++)
                    assertEquals(smooth.getRaster().getSample(x, y, b), back.getSample(x, y, b), 3);
        file.delete();
    }

    @Test
    public void readsAOneBitWindowOffAByteBoundary() throws Exception
    {
        // 21 one-bit cells per row fill two bytes and 5 bits, so rows do not end on a byte
        // boundary.
        BufferedImage bits = new BufferedImage(21, 6, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 21; x++)
                bits.getRaster().setSample(x, y, 0, (x * 7 + y * 3) % 5 < 2 ? 1 : 0);
        File file = File.createTempFile("bits", ".png");
        ImageIO.write(bits, "png", file);
        // One block, whose rows are not whole bytes; the window's widened rows pass the right edge.
        STRUCT stored = GeoRasterAdapter.loadFromFile("GEORASTER_TABLE", file.getPath(), null, null, null, raster(2), conn);
        save(2, stored);
        // The window spans columns 3 to 19 (17 wide) and rows 1 to 4. Its first bit lies 3 bits
        // into each row.
        RenderedImage window = JGeoRaster.load(stored, conn, false).getRasterImage(conn, 0, 3, 1, 19, 4);
        assertEquals(17, window.getWidth());
        Raster cells = window.getData();
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 17; x++)
                assertEquals(bits.getRaster().getSample(3 + x, 1 + y, 0), cells.getSample(cells.getMinX() + x, cells.getMinY() + y, 0));
        file.delete();
    }

    @Test
    public void exportsToABlobAndAFileWithTheirWorldFiles() throws Exception
    {
        // The image BLOB and the world-file CLOB are both IN OUT arguments, so the exported bytes
        // and text are read back from arguments 3 and 5.
        CallableStatement call = conn.prepareCall("{? = call GEOR_EXPORT_TO_BLOB_WF(?, ?, ?, ?, ?, ?)}");
        call.registerOutParameter(1, Types.VARCHAR);
        call.setString(2, "PNG");
        call.setObject(3, new BLOB(new byte[0]));
        call.registerOutParameter(3, Types.BLOB);
        call.setString(4, "WORLDFILE");
        call.setObject(5, new CLOB(""));
        call.registerOutParameter(5, Types.CLOB);
        call.setString(6, "cropArea=(2,4,9,11)");
        call.setObject(7, raster(1));
        call.execute();
        assertEquals("NONE", call.getString(1));
        BufferedImage png = ImageIO.read(call.getBlob(3).getBinaryStream());
        // cropArea=(2,4,9,11) gives an image 8 wide whose first cell is row 2, column 4. The first
        // pair is therefore row bounds and the second pair column bounds.
        assertEquals(8, png.getWidth());
        assertCells(png.getRaster(), 2, 4);
        // The window starts 4 columns east and 2 rows south of the raster: 108, 196.
        assertEquals("2.0\n0.0\n0.0\n-2.0\n108.0\n196.0", ((CLOB) call.getClob(5)).getSubString(1, 100));

        File dir = Files.createTempDirectory("export").toFile();
        String base = new File(dir, "out").getPath();
        // layerNumbers=(2) exports one band holding cell band index 1, so layer numbers count from
        // 1. The full crop starts at the raster's origin, hence 100 and 200 in the world file.
        GeoRasterAdapter.exportFromDB("TIFF", base, "WORLDFILE", base, "cropArea=(0,0,15,15) layerNumbers=(2)", raster(1), conn);
        Raster band = ImageIO.read(new File(base + ".tif")).getRaster();
        assertEquals(1, band.getNumBands());
        assertEquals(cell(5, 7, 1), band.getSample(7, 5, 0));
        assertArrayEquals(new String[] {"2.0", "0.0", "0.0", "-2.0", "100.0", "200.0"},
                          Files.readAllLines(new File(base + ".tfw").toPath()).toArray());
        for (File f : dir.listFiles())
            f.delete();
        dir.delete();

        // More layers than bands: all three, then the first again.
        Raster layers = GeoRasterAdapter.getImageWithSubset("layerNumbers=(1-3,1)", JGeoRaster.load(raster(1), conn, false), conn).getData();
        assertEquals(4, layers.getNumBands());
        for (int b = 0; b < 4; b++)
            assertEquals(cell(5, 7, b % 3), layers.getSample(7, 5, b));
    }

    @Test
    public void compressesARasterTableThroughSql() throws Exception
    {
        try (Statement st = conn.createStatement())
        {
            // The copy holds raster 1's blocks, so compressing into it leaves the original rows in
            // RDT to compare against.
            st.execute("CREATE TABLE RDT_PACKED AS SELECT * FROM RDT WHERE RASTERID = 1");
            ResultSet rs = st.executeQuery("SELECT GEOR_COMPRESS('DEFLATE', 'RDT', 1, 'RDT_PACKED', 1, 0, 8, 8, 8, 3, 2, 75, 16, 16)");
            rs.next();
            assertEquals("NONE", rs.getString(1));
            rs = st.executeQuery("SELECT RASTERBLOCK FROM RDT_PACKED");
            while (rs.next())
                assertEquals(0x78, rs.getBytes(1)[0] & 0xff);
            // Decompresses in place, with the same table as both source and target.
            rs = st.executeQuery("SELECT GEOR_DECOMPRESS('DEFLATE', 'RDT_PACKED', 1, 'RDT_PACKED', 1, 0, 8, 3, 2, 75)");
            rs.next();
            assertEquals("NONE", rs.getString(1));
            rs = st.executeQuery("SELECT a.RASTERBLOCK, b.RASTERBLOCK FROM RDT a JOIN RDT_PACKED b ON a.ROWBLOCKNUMBER = "
                                 + "b.ROWBLOCKNUMBER AND a.COLUMNBLOCKNUMBER = b.COLUMNBLOCKNUMBER WHERE a.RASTERID = 1");
            for (int i = 0; i < 4; i++)
            {
                assertTrue(rs.next());
                // A BLOB is overwritten from its start and keeps what lies beyond the bytes written.
                assertArrayEquals(rs.getBytes(1), Arrays.copyOf(rs.getBytes(2), 8 * 8 * 3));
            }
            // Level 1 has no blocks: nothing to do.
            for (String q : new String[] {"GEOR_COMPRESS('JPEG', 'RDT', 1, 'RDT_PACKED', 1, 1, 8, 8, 8, 3, 2, 75, 16, 16)",
                                          "GEOR_COMPRESS('DEFLATE', 'RDT', 1, 'RDT_PACKED', 1, 1, 8, 8, 8, 3, 2, 75, 16, 16)",
                                          "GEOR_DECOMPRESS('JPEG', 'RDT_PACKED', 1, 'RDT_PACKED', 1, 1, 8, 3, 2, 75)",
                                          "GEOR_DECOMPRESS('DEFLATE', 'RDT_PACKED', 1, 'RDT_PACKED', 1, 1, 8, 3, 2, 75)"})
            {
                rs = st.executeQuery("SELECT " + q);
                rs.next();
                assertEquals(q, "NONE", rs.getString(1));
            }
            // A table name holding a semicolon is refused with an error code instead of being run.
            rs = st.executeQuery("SELECT GEOR_COMPRESS('DEFLATE', 'RDT;', 1, 'RDT_PACKED', 1, 0, 8, 8, 8, 3, 2, 75, 16, 16)");
            rs.next();
            assertTrue(rs.getString(1), rs.getString(1).startsWith("-134"));
        }
    }

    @Test
    public void refusesBadStorageParameters() throws Exception
    {
        // Each case pairs a storage string with the exact message its GeoRasterException must
        // carry.
        String[][] cases = {{"blocksize=(8,8) colour=red", "-13407;"}, {"blocksize=(8,8,1,1)", "-13408;"},
                            {"compression=LZW", "-13484;"}};
        for (String[] c : cases)
        {
            try
            {
                GeoRasterAdapter.parseStorageParam(c[0], JGeoRaster.load(raster(1), conn, false));
                throw new AssertionError(c[0] + " is taken");
            }
            catch (GeoRasterException e)
            {
                assertEquals(c[0], c[1], e.getMessage());
            }
        }
        // The client prints what it refuses and gives null; block sizes are powers of 2.
        assertEquals(null, GeoRasterAdapter.parseStorageParam("blocksize=(8,12)", JGeoRaster.load(raster(1), conn, false)));
    }
}
