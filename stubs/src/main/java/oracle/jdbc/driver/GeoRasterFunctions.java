// Stand-in for what the original database does for the SQL of 003_georaster (SqlTranslator's 003 block,
// stubs/README.md): the SDO_GEOR functions getRasterSubset and generateSpatialExtent, the attribute paths of
// SDO_GEORASTER values, the block insert that returns its SDO_RASTER, and object constructors for data scripts.
// H2 runs the functions as Java functions (CREATE ALIAS in 003's schema.sql) on the serialized STRUCTs of
// JAVA_OBJECT columns.
package oracle.jdbc.driver;

import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.zip.InflaterInputStream;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.jpeg.JPEGHuffmanTable;
import javax.imageio.plugins.jpeg.JPEGImageReadParam;
import javax.imageio.plugins.jpeg.JPEGQTable;
import javax.xml.parsers.DocumentBuilderFactory;
import oracle.spatial.georaster.compress.Compressor;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CHAR;
import oracle.sql.CharacterSet;
import oracle.sql.Datum;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.xdb.XMLType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class GeoRasterFunctions {
    private GeoRasterFunctions() {}

    // ---- Constructors for data scripts ----

    /** MDSYS.SDO_GEORASTER(rasterType, spatialExtent, rasterDataTable, rasterId, metadata), the metadata as text. */
    public static STRUCT georaster(Integer rasterType, STRUCT spatialExtent, String rasterDataTable, long rasterId,
                                   String metadata) throws SQLException {
        return new STRUCT(new StructDescriptor("MDSYS.SDO_GEORASTER", null), null, new Object[] {rasterType,
            spatialExtent, new CHAR(rasterDataTable, CharacterSet.make(CharacterSet.DEFAULT_CHARSET)), rasterId,
            metadata == null ? null : XMLType.createXML(null, metadata)});
    }

    /** SDO_GEOR.INIT(rasterDataTable, rasterId): an empty raster object, for an import to fill. */
    public static STRUCT init(String rasterDataTable, long rasterId) throws SQLException {
        return georaster(null, null, rasterDataTable, rasterId, null);
    }

    /** An SDO_GEOMETRY rectangle (2003, element info 1, 1003, 3) from (minX, minY) to (maxX, maxY), no SRID. */
    public static STRUCT rectangle(double minX, double minY, double maxX, double maxY) throws SQLException {
        return rectangle(0, new double[] {minX, minY, maxX, maxY});
    }

    private static STRUCT rectangle(int srid, double[] ordinates) throws SQLException {
        return new STRUCT(new StructDescriptor("MDSYS.SDO_GEOMETRY", null), null, new Object[] {2003,
            srid == 0 ? null : srid, null, new ARRAY(new ArrayDescriptor("MDSYS.SDO_ELEM_INFO_ARRAY", null), null,
            new int[] {1, 1003, 3}), new ARRAY(new ArrayDescriptor("MDSYS.SDO_ORDINATE_ARRAY", null), null, ordinates)});
    }

    // ---- Attribute paths: georaster.rasterid, .rasterdatatable, .metadata.getClobVal() ----

    public static Long rasterId(STRUCT georaster) throws SQLException {
        Datum id = georaster == null ? null : georaster.getOracleAttributes()[3];
        return id == null ? null : id.longValue();
    }

    public static String rasterDataTable(STRUCT georaster) throws SQLException {
        Datum rdt = georaster == null ? null : georaster.getOracleAttributes()[2];
        return rdt == null ? null : rdt.stringValue();
    }

    public static String metadata(STRUCT georaster) throws SQLException {
        Datum meta = georaster == null ? null : georaster.getOracleAttributes()[4];
        return meta == null ? null : meta.stringValue();
    }

    // ---- SDO_GEOR ----

    /**
     * SDO_GEOR.getRasterSubset: the cells of the inclusive window (rows row0..row1, columns col0..col1, in cell
     * space, that is with the upper-left coordinate) at the pyramid level, of the listed 0-based bands (all for
     * null), in the raster's interleaving and cell depth, uncompressed; a window past the right or lower edge is
     * cut there. Cells follow each other without padding, also from one row to the next in sub-byte depths. The raster is the object of
     * {@code table.column} with that raster id and raster data table. {@code params} is not needed: the result is
     * always uncompressed.
     */
    public static byte[] getRasterSubset(Connection conn, String table, String column, long rasterId,
                                         String rasterDataTable, int level, int row0, int col0, int row1, int col1,
                                         String bands, String params) throws SQLException {
        STRUCT georaster = null;
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT " + column + " FROM " + table)) {
            while (georaster == null && rs.next()) {
                STRUCT s = (STRUCT) rs.getObject(1);
                if (s != null && rasterId(s) == rasterId && rasterDataTable.equalsIgnoreCase(rasterDataTable(s)))
                    georaster = s;
            }
        }
        if (georaster == null)
            throw new SQLException("ORA-13464: no GeoRaster object of raster id " + rasterId + " in " + table);
        Layout m = new Layout(metadata(georaster));
        int rows = (int) (m.rows / Math.pow(2, level)), cols = (int) (m.cols / Math.pow(2, level));
        row1 = Math.min(row1, m.ultRow + rows - 1);
        col1 = Math.min(col1, m.ultCol + cols - 1);
        int[] list = bands == null ? null : Arrays.stream(bands.split(",")).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
        if (list == null) {
            list = new int[m.bands];
            Arrays.setAll(list, i -> i);
        }
        String rdt = rasterDataTable(georaster);
        if (!rdt.contains(".") && table.contains("."))
            rdt = table.substring(0, table.lastIndexOf('.') + 1) + rdt;
        Map<List<Integer>, byte[]> blocks = new HashMap<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT BANDBLOCKNUMBER, ROWBLOCKNUMBER, COLUMNBLOCKNUMBER, "
                + "RASTERBLOCK FROM " + rdt + " WHERE RASTERID = ? AND PYRAMIDLEVEL = ?")) {
            ps.setLong(1, rasterId);
            ps.setInt(2, level);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    blocks.put(List.of(rs.getInt(1), rs.getInt(2), rs.getInt(3)), m.decode(rs.getBytes(4)));
            }
        } catch (IOException e) {
            throw new SQLException("ORA-13464: a raster block cannot be decoded: " + e.getMessage(), e);
        }
        int h = row1 - row0 + 1, w = col1 - col0 + 1;
        byte[] out = new byte[(int) (((long) w * h * list.length * m.depth + 7) / 8)];
        for (int k = 0; k < list.length; k++) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int b = list[k], r = row0 + y - m.ultRow, c = col0 + x - m.ultCol;
                    if (b < 0 || b >= m.bands || r < 0 || r >= rows || c < 0 || c >= cols)
                        throw new SQLException("ORA-13415: the window or band list is outside the raster");
                    byte[] block = blocks.get(List.of(b / m.bandBlock, r / m.rowBlock, c / m.colBlock));
                    long value = block == null ? 0 : getBits(block, m.index(b % m.bandBlock, r % m.rowBlock,
                        c % m.colBlock, m.bandBlock, m.rowBlock, m.colBlock) * m.depth, m.depth);
                    putBits(out, m.index(k, y, x, list.length, h, w) * m.depth, m.depth, value);
                }
            }
        }
        return out;
    }

    /**
     * SDO_GEOR.generateSpatialExtent: the rectangle in model coordinates that the raster's cells cover, from the
     * affine model of its metadata (row = p0 + p1 x + p2 y, column = r0 + r1 x + r2 y), with its SRID.
     */
    public static STRUCT generateSpatialExtent(STRUCT georaster) throws SQLException {
        Layout m = new Layout(metadata(georaster));
        double det = m.p[1] * m.r[2] - m.p[2] * m.r[1];
        if (det == 0)
            throw new SQLException("ORA-13459: the GeoRaster object has no affine model");
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int row : new int[] {m.ultRow, m.ultRow + m.rows})
            for (int col : new int[] {m.ultCol, m.ultCol + m.cols}) {
                double dr = row - m.p[0], dc = col - m.r[0];
                double x = (dr * m.r[2] - dc * m.p[2]) / det, y = (dc * m.p[1] - dr * m.r[1]) / det;
                box = new double[] {Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y)};
            }
        return rectangle(m.srid, box);
    }

    /** Reads {@code bits} bits (1 to 64) from bit {@code at}, most significant first. */
    private static long getBits(byte[] data, long at, int bits) {
        long value = 0;
        for (long i = at; i < at + bits; i++)
            value = value << 1 | (i / 8 < data.length ? data[(int) (i / 8)] >> (7 - i % 8) & 1 : 0);
        return value;
    }

    private static void putBits(byte[] data, long at, int bits, long value) {
        for (int i = bits - 1; i >= 0; i--, at++)
            if ((value >> i & 1) != 0)
                data[(int) (at / 8)] |= 1 << (7 - at % 8);
    }

    /** What the metadata says about the raster's size, blocks, cells, compression and model. */
    private static final class Layout {
        int rows, cols, bands = 1, ultRow, ultCol, depth, interleaving, rowBlock, colBlock, bandBlock, srid, quality;
        String compression;
        double[] p, r;

        Layout(String xml) throws SQLException {
            try {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
                NodeList sizes = root.getElementsByTagName("dimensionSize");
                for (int i = 0; i < sizes.getLength(); i++) {
                    Element e = (Element) sizes.item(i);
                    int size = Integer.parseInt(e.getTextContent().trim());
                    switch (e.getAttribute("type")) {
                    case "ROW": rows = size; break;
                    case "COLUMN": cols = size; break;
                    default: bands = size;
                    }
                }
                Element ult = (Element) root.getElementsByTagName("ULTCoordinate").item(0);
                ultRow = Integer.parseInt(text(ult, "row", "0"));
                ultCol = Integer.parseInt(text(ult, "column", "0"));
                String cellDepth = text(root, "cellDepth", "8BIT_U");
                depth = Integer.parseInt(cellDepth.substring(0, cellDepth.indexOf("BIT")));
                interleaving = "BSQ BIL BIP".indexOf(text(root, "interleaving", "BSQ").toUpperCase()) / 4 + 1;
                rowBlock = Integer.parseInt(text(root, "rowBlockSize", String.valueOf(rows)));
                colBlock = Integer.parseInt(text(root, "columnBlockSize", String.valueOf(cols)));
                bandBlock = Integer.parseInt(text(root, "bandBlockSize", String.valueOf(bands)));
                Element compressionInfo = (Element) root.getElementsByTagName("compression").item(0);
                compression = compressionInfo == null ? "NONE" : text(compressionInfo, "type", "NONE");
                quality = compressionInfo == null ? 75 : Integer.parseInt(text(compressionInfo, "quality", "75"));
                srid = Integer.parseInt(text(root, "SRID", "0"));
                p = coefficients(root, "pPolynomial");
                r = coefficients(root, "rPolynomial");
            } catch (Exception e) {
                throw new SQLException("ORA-13454: the GeoRaster metadata cannot be read: " + e, e);
            }
        }

        private static String text(Element parent, String tag, String otherwise) {
            NodeList found = parent.getElementsByTagName(tag);
            return found.getLength() == 0 ? otherwise : found.item(0).getTextContent().trim();
        }

        private static double[] coefficients(Element root, String polynomial) {
            NodeList found = root.getElementsByTagName(polynomial);
            if (found.getLength() == 0)
                return new double[3];
            return Arrays.stream(text((Element) found.item(0), "polynomialCoefficients", "0 0 0").split("\\s+"))
                .mapToDouble(Double::parseDouble).toArray();
        }

        /** The position of a cell in a block of nb bands, nr rows and nc columns, in this interleaving. */
        long index(int b, int r, int c, int nb, int nr, int nc) {
            switch (interleaving) {
            case 1: return ((long) b * nr + r) * nc + c;
            case 2: return ((long) r * nb + b) * nc + c;
            default: return ((long) r * nc + c) * nb + b;
            }
        }

        /** A stored block, uncompressed. */
        byte[] decode(byte[] data) throws IOException {
            String type = compression.toUpperCase();
            if (type.equals("DEFLATE"))
                return new InflaterInputStream(new ByteArrayInputStream(data)).readAllBytes();
            if (!type.startsWith("JPEG"))
                return data;
            ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
            reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data)));
            JPEGImageReadParam param = new JPEGImageReadParam();
            if (type.equals("JPEG-B")) {
                // A JPEG-B block has no tables of its own: those it was encoded with (Compressor.compressData).
                int tables = Math.min(bandBlock, 4);
                JPEGQTable[] q = new JPEGQTable[tables];
                Arrays.fill(q, JPEGQTable.K2Chrominance.getScaledInstance(
                    (float) Compressor.jpegQualityScaling(quality / 100.0), true));
                JPEGHuffmanTable[] dc = new JPEGHuffmanTable[tables], ac = new JPEGHuffmanTable[tables];
                Arrays.fill(dc, JPEGHuffmanTable.StdDCChrominance);
                Arrays.fill(ac, JPEGHuffmanTable.StdACChrominance);
                param.setDecodeTables(q, dc, ac);
            }
            Raster image = reader.read(0, param).getRaster();
            byte[] raw = new byte[rowBlock * colBlock * bandBlock];
            for (int b = 0; b < bandBlock; b++)
                for (int y = 0; y < rowBlock; y++)
                    for (int x = 0; x < colBlock; x++)
                        raw[(int) index(b, y, x, bandBlock, rowBlock, colBlock)] = (byte) image.getSample(x, y, b);
            return raw;
        }
    }

    // ---- Answers (SqlTranslator's 003 block) ----

    /**
     * {@code begin INSERT INTO <rdt> VALUES (?, ?, ?, ?, ?, ?, EMPTY_BLOB()) RETURNING MDSYS.SDO_RASTER(...) INTO ?;
     * end;}: inserts the block row with an empty BLOB and gives bind 7 its SDO_RASTER, whose BLOB writes back to the
     * row.
     */
    static ResultSet insertBlock(MatchResult statement, Connection conn, Object[] binds) throws SQLException {
        String table = statement.group(1);
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO " + table + " VALUES (?, ?, ?, ?, ?, ?, X'')")) {
            for (int i = 1; i <= 6; i++)
                ps.setObject(i, binds[i]);
            ps.executeUpdate();
        }
        Object[] attributes = Arrays.copyOfRange(binds, 1, 8);
        try (PreparedStatement ps = conn.prepareStatement("SELECT RASTERBLOCK FROM " + table + " WHERE RASTERID = ? AND "
                + "PYRAMIDLEVEL = ? AND BANDBLOCKNUMBER = ? AND ROWBLOCKNUMBER = ? AND COLUMNBLOCKNUMBER = ?")) {
            for (int i = 1; i <= 5; i++)
                ps.setObject(i, binds[i]);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                attributes[6] = rs.getBlob(1);
            }
        }
        binds[7] = new STRUCT(new StructDescriptor("MDSYS.SDO_RASTER", conn), conn, attributes);
        return null;
    }
}
