package oracle.spatial.georaster;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.media.jai.ComponentSampleModelJAI;
import javax.media.jai.DataBufferDouble;
import javax.media.jai.DataBufferFloat;
import javax.media.jai.FloatDoubleColorModel;
import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.media.jai.TiledImage;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.Logger;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.CharacterSet;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.OPAQUE;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.xdb.XMLType;

/** 
 * JGeoRaster represents the SDO_GEORASTER Java class in the Oracle Database. It is used for accessing the GeoRaster BLOB content and metadata.
 * There are getXXX() methods to access the attributes of objects of this class and additional methods to access, create and distribute
 * raster data objects and access raster images.
 * <p>
 * An example follows on how to retrieve a JGeoRaster object:
 * </p>
 * <code> <pre>
 *PreparedStatement prStmt = null;
 *ResultSet rs = null;
 *String geoRasterSelect = "select geom, georaster from geoRasterTable where georaster.rasterid = ?";
 *prStmt = conn.prepareStatement(geoRasterSelect);
 *int rasterId = 1;
 *prStmt.setInt(1, rasterId);
 *rs = prStmt.executeQuery();
 *if (rs.next()) {
 *    STRUCT georasterStruct = (STRUCT) rs.getObject("georaster");
 *    JGeoRaster sio = JGeoRaster.load(georasterStruct);
 *}
 * </pre> </code>
 */
public class JGeoRaster {
    protected static final int CTYPE_POINT     = 1;
    protected static final int CTYPE_GRIDTH    = 2;
    protected static final int CTYPE_PIXEL     = 3;
    protected static final int CTYPE_VOXELTH   = 4;
    protected static final int CTYPE_VOXEL     = 5;
    private static final int FORMAT_INVALID                 = 0;
    /** Band sequential format */
    public  static final int FORMAT_BSQ                     = 1;
    /** Band interleaved by line format */
    public  static final int FORMAT_BIL                     = 2;
    /** Band interleaved by pixel format */
    public  static final int FORMAT_BIP                     = 3;

    /**
     * The most recent window requested through getRasterImage. A running subset fetch stops when
     * these fields no longer match its own arguments.
     */
    public int m_startPixX = 0;
    public int m_startPixY = 0;
    public int m_endPixX = 0;
    public int m_endPixY = 0;
    public int m_pyramidLevel = 0;

    /** 
     * The default block size (DEFAULT_BLOCK_SIZE = 256).
     */
    public static final int DEFAULT_BLOCK_SIZE          = 256;
    private static final Logger log = Logger.getLogger("oracle.rasterviewer.JGeoRaster");

    /**
     * -1 means no block size was set; getGeometricDimension never reports less than a set block
     * size.
     */
    private int blockSizeX = -1;
    private int blockSizeY = -1;
    private int blockSizeB = -1;
    /**
     * When false, store writes the whole image as a single block.
     */
    private boolean mustBlock = true;
    /**
     * Viewer mode reduces output to the default red, green and blue bands, or a single gray band.
     */
    private boolean viewer = false;
    /**
     * Set once cells narrower than 8 bits are read; sample models are then built as packed.
     */
    private boolean isMPP = false;
    /**
     * Default bands are 1-based and -1 when unset; they are taken from the metadata and can be
     * replaced by the setters.
     */
    private int defaultRed = -1;
    private int defaultGreen = -1;
    private int defaultBlue = -1;
    /**
     * An empty string means no compression was chosen for store.
     */
    private String compressType = "";
    private int compQuality = 75;
    int exptStartPixX = 0;
    int exptStartPixY = 0;
    /**
     * 0 means unset; setSRS and genSpatialExtent act only on a nonzero or positive value.
     */
    private int srid = 0;

    private int rasterType;
    private JGeometry spatialExtent = null;
    private String rasterDataTable;
    private String rdt_name;
    /**
     * "" until checkXSchema sets the registered owner; all block SQL is qualified with it.
     */
    private String rdt_owner = "";
    private int rasterId;
    private String metadata;

    /**
     * Cached table and column that hold this raster, filled on first lookup.
     */
    String    gTableName = null;
    String    gColName = null;

    private Connection conn;
    private JGeoRasterMeta metaObj = null;
    private SampleModel sampleModel = null;
    private ColorModel colorModel = null;
    private ColorSpace cs = null;
    /**
     * Shared by both getRasterData forms; each closes it and sets it to null when done.
     */
    private PreparedStatement rasterDataQuery = null;
    private PreparedStatement rasterDataInsert = null;
    private CallableStatement  insertReturn = null;
    private PreparedStatement  insertAEmptyRasterBlock = null;
    private PreparedStatement  queryARasterBlockUpdate = null;
    private PreparedStatement genSpExtPS = null;
    private boolean spextFlag = false;

    private int storageFormat = FORMAT_INVALID;
    private boolean wfonly = false;
    static StructDescriptor georDesc = null;

    private Hashtable mBlocks = new Hashtable();
    
    /** 
     * Constructor to create a GeoRaster object
     *
     * @param rasterType   the SDO_GEORASTER rasterType property value
     * @param spatialExtent the SDO_GEORASTER spatialExtent property value
     * @param rasterDataTable the SDO_GEORASTER rasterDataTable property value
     * @param rasterID     the SDO_GEORASTER rasterID property value
     * @param metadata     the SDO_GEORASTER metadata value
     * @exception GeoRasterException - raised when the metadata property value is not
     * understood
     * @see JGeoRasterMeta
     */
    public JGeoRaster (int rasterType,
                       JGeometry spatialExtent,
                       String rasterDataTable,
                       int rasterID,
                       String metadata) throws GeoRasterException {
        // metaObj is built only when metadata is given; methods that read it need load or
        // loadMetadata first.
        this.rasterType = rasterType; 
        this.spatialExtent = spatialExtent;
        this.rasterDataTable = rasterDataTable;
        this.rasterId = rasterID;
        this.metadata = metadata;
        if (metadata != null) {
           metaObj = new JGeoRasterMeta(metadata); 
           defaultRed = metaObj.objectInfo_defaultRed;
           defaultGreen = metaObj.objectInfo_defaultGreen;
           defaultBlue = metaObj.objectInfo_defaultBlue;
        }
    }
    
    /**
     * Gets the Properties object that contains the overall properties of the
     * GeoRaster object.
     *
     * @return the Properties object
     */
    public Properties getProperties()
    {
        return metaObj.getProperties();
    }

    /**
     * Gets the SDO_GEORASTER rasterType property
     *
     * @return the raster type
     */
    public int getRasterType() { 
        return rasterType; 
    }
    
    /**
     * Gets the SDO_GEORASTER spatial extent property
     *
     * @return the spatial extent
     */
    public JGeometry getSpatialExtent() { 
        return spatialExtent; 
    }
    
    /**
     * Gets the SDO_GEORASTER raster BLOB data table property
     *
     * @return the raster data table name as &lt;schema&gt;.&lt;tableName&gt;
     */
    public String getRasterDataTable() { 
        return rasterDataTable; 
    }

    /**
     * Gets the SDO_GEORASTER raster ID property
     *
     * @return the raster ID
     */
    public int getRasterId() { 
        return rasterId; 
    }

    /**
     * Gets the SDO_GEORASTER metadata property in string format
     *
     * @return the metadata in string format
     */
    public String getMetadataString() { 
        return metadata; 
    }
    
    /**
     * Gets the SDO_GEORASTER metadata property value in the
     * {@link JGeoRasterMeta} format.
     * <p>
     * Note that the raw metadata property value can be obtained as a string
     * with the getMetadataString() method.
     * </p>
     *
     * @return  the metadata in {@link JGeoRasterMeta} format.
     */
    public JGeoRasterMeta getMetadataObject() { 
        return metaObj; 
    }

    /**
     * Checks if the raster is multi-band (true) or not (false).
     *
     * @return the multi-band flag
     */
    public boolean isMultiBand() {
        // The thousands digit of the raster type. 21001 gives 1, so multi-band; 20001 gives 0, so
        // single band.
        return ((rasterType / 1000) % 10 > 0);
    }
    
    /**
     * Checks if the raster is a gray-scaled image
     *
     * @return the indication that the raster is gray-scaled
     */
    public boolean isGrayScale() {
       if (metaObj.grays != null)
           return true;
       else return false;
    }

    /**
     * Sets the method to be used in the compression of a raster. "NONE", "GZIP"
     *  (lossless GeoTIFF format), "ZLIB" (ZLIB format), "JPEG", "JPEG2000"
     *
     * @param compType         one of "NONE", "GZIP" (lossless GeoTIFF format), "ZLIB" (ZLIB format), "JPEG", "JPEG2000"
     */
    public void setCompressionFormat (String compType) {
        compressType = compType;
    }

    /**
     * Returns a String to represent the compression method used for the raster.
     * @return one of "NONE", "GZIP" (lossless GeoTIFF format), "ZLIB" (ZLIB format), "JPEG", "JPEG2000".
     */
    public String getCompressionFormat () {
        return compressType;
    }
    
    /**
     * Sets the quality for JPEG and JPEG2000.
     *
     * @param percent the quality in percent
     */
    public void setCompressionQuality (int percent) {
        compQuality = percent;
    }

    /**
     * Returns the quality in percent for JPEG and JPEG2000.
     *
     * @return the quality of compression method for the raster
     */
    public int getCompressionQuality () {
        return compQuality;
    }

    /**
     * Returns the x value of the starting pixel (top left hand corner pixel).
     *
     * @return the top left hand corner pixel x value
     */
    public int getExptStartPixX () {
        return exptStartPixX;
    }
    
    /**
     * Returns the y value of the starting pixel (top left hand corner pixel).
     *
     * @return the top left hand corner pixel y value
     */
    public int getExptStartPixY () {
        return exptStartPixY;
    }
    
    /**
     * Sets the X value of the starting pixel (top left hand corner pixel).
     *
     * @param exptStartPixX
     */
    public void setExptStartPixX (int exptStartPixX) {
        this.exptStartPixX = exptStartPixX;
    }

    /**
     * Sets the Y value of the starting pixel (top left hand corner pixel).
     *
     * @param exptStartPixY
     */
    public void setExptStartPixY (int exptStartPixY) {
        this.exptStartPixY = exptStartPixY;
    }

    /**
     * Sets the SRID value for the SDO_GEORASTER object.
     *
     * @param srid
     */
    public void setSRID (int srid) {
        this.srid = srid;
    }

    /**
     * Checks if the raster is a true color raster
     *
     * @return the indication that the raster is a true color one
     */
    public boolean isTrueColor() {
        // A blank raster, or one with three different default bands, counts as true colour; a
        // colour map or gray table makes it indexed.
        if (metaObj.isBlank()) {
           return true;
        }
        if ((defaultBlue != defaultGreen) && (defaultBlue != defaultRed) && (defaultGreen != defaultRed)) {
           return true;
        } else if (metaObj.layerInfo_colorMap != null) {
           return false;
        } else if (isGrayScale()) {
           return false;
        } else {
           return true;
        }
    }
    
    /**
     * Returns the celltype value of the raster from the SDO_GEORASTER rasterType property.
     *
     * @return cell type
     */
    public int getCellType() { 
        // The last two digits of the raster type; 21001 gives 1.
        return (rasterType % 100); 

    }
    
    /**
     * Returns the storage format value of the raster (BSQ, BIL, BIP).
     *
     * @return the storage format constant BSQ, BIL, or BIP.
     * @see  #FORMAT_BSQ
     * @see  #FORMAT_BIL
     * @see  #FORMAT_BIP
     */
    public int getStorageFormat() { 
        // 1, 2 or 3, the same values as FORMAT_BSQ, FORMAT_BIL and FORMAT_BIP.
        return metaObj.rasterInfo_interleaving; 
    }
    
    /**
     * Returns the total number of row blocks (numOfRows/rowBlockSize)
     *
     * @return the total number of row blocks
     */
    public int getTotalRowBlocks() { 
        return metaObj.rasterInfo_blocking_totalRowBlocks; 
    }
    
    /**
     * Returns the total number of column blocks (numOfColumns/columnBlockSize)
     *
     * @return the total number of column blocks
     */
    public int getTotalColumnBlocks() { 
        return metaObj.rasterInfo_blocking_totalColumnBlocks; 
    }
    
    /**
     * Returns the total number of band blocks
     * (for band-interleaved rasters = 1, for
     * the rest = numOfBands/bandBlockSize)
     *
     * @return the total number of band blocks
     */
    public int getTotalBandBlocks() { 
        return metaObj.rasterInfo_blocking_totalBandBlocks; 
    }

    /**
     * Gets the maximum pyramid level
     *
     * @return the value of the maximum pyramid level
     */
    public int getMaxPyramidLevel() { 
        return metaObj.rasterInfo_pyramid_maxLevel; 
    }
    
    /**
     * Checks if the raster is blank
     *
     * @return a true or false indication that the raster is blank
     */
    public boolean isBlank() { 
        return metaObj.objectInfo_isBlank; 
    }
    
    /**
     * Returns the number of bands of a raster from the
     * SDO_GEORASTER metadata property.
     *
     * @return the number of bands of the raster
     */
    public int getNumBands() { 
        return metaObj.rasterInfo_dimensionSize_band; 
    }
    
    /**
     * Returns the total number of dimensions of a raster from the
     * SDO_GEORASTER metadata property.
     *
     * @return the number of dimensions of the raster
     */
    public int getTotalDimensions() { 
        return metaObj.rasterInfo_totalDimensions; 
    }

    /**
     * Returns a list of 2 numbers (in the order col,row) that specifies the number of
     * columns and rows of the raster data at the original resolution.
     *
     * @return the geometric dimenstion of the raster
     */
    public Dimension getGeometricDimension() {
        // A block size set with setBlockSizeX or setBlockSizeY larger than the raster widens the
        // reported size. null is returned only when both values are negative.
        int colSize = Math.max(metaObj.rasterInfo_dimensionSize_column, blockSizeX);
        int rowSize = Math.max(metaObj.rasterInfo_dimensionSize_row, blockSizeY);
        if ((colSize < 0) || (rowSize < 0))
            return null;
        else 
            return new Dimension(colSize, rowSize);
    }
    
    /**
     * Returns the pixel block size along the Y-axis for the given pyramid level
     *
     * @return the pixel block size value along the Y-axis
     */
    public int getRowBlockSize(int pyramidLevel) {
        // Level n divides the size by 2^n. For 1000x1000 cells, blocks of 256 and level 3, resRow
        // = 125, which is at most 128, so 125 is returned.
        int rowBlkSize = metaObj.rasterInfo_blocking_rowBlockSize;
        int colBlkSize = metaObj.rasterInfo_blocking_columnBlockSize;
        int factor = (int)Math.pow(2, pyramidLevel);
        int resRow = (int)getGeometricDimension().getHeight()/factor;
        int resCol = (int)getGeometricDimension().getWidth()/factor;
        // When the whole raster fits in one block, this returns the reduced height.
        // getRowBlockSizeA returns the block size instead; for 200x200 cells, blocks of 256 and
        // level 1, that is 100 against 256.
        if ((rowBlkSize >= getGeometricDimension().getHeight()) && (colBlkSize >= getGeometricDimension().getWidth())) {
           return resRow;
        } else if ((resRow <= (rowBlkSize/2)) && (resCol <= (colBlkSize/2))) {
           return resRow;
        } else {
           return rowBlkSize;
        }
    }
    
    /**
     * Returns the pixel block size along the Y-axis for the given pyramid level
     *
     * @return the pixel block size value along the Y-axis
     */
    public int getRowBlockSizeA(int pyramidLevel) {
        int rowBlkSize = metaObj.rasterInfo_blocking_rowBlockSize;
        int colBlkSize = metaObj.rasterInfo_blocking_columnBlockSize;
        int factor = (int)Math.pow(2, pyramidLevel);
        int resRow = (int)getGeometricDimension().getHeight()/factor;
        int resCol = (int)getGeometricDimension().getWidth()/factor;
        if ((rowBlkSize >= getGeometricDimension().getHeight()) && (colBlkSize >= getGeometricDimension().getWidth())) {
           return rowBlkSize;
        } else if ((resRow <= (rowBlkSize/2)) && (resCol <= (colBlkSize/2))) {
           return resRow;
        } else {
           return rowBlkSize;
        }
    }

    /**
     * Returns the column bloxk size along the X-axis for the given pyramid level
     *
     * @return the column block size along the X-axis
     */
    public int getColumnBlockSize(int pyramidLevel) {
        // Same rules as getRowBlockSize, applied to columns.
        int colBlkSize = metaObj.rasterInfo_blocking_columnBlockSize;
        int rowBlkSize = metaObj.rasterInfo_blocking_rowBlockSize;
        int factor = (int)Math.pow(2, pyramidLevel);
        int resCol = (int)getGeometricDimension().getWidth()/factor;
        int resRow = (int)getGeometricDimension().getHeight()/factor;
        if ((colBlkSize >= getGeometricDimension().getWidth()) && (rowBlkSize >= getGeometricDimension().getHeight())) {
           return resCol;
        } else if ((resCol <= (colBlkSize/2)) && (resRow <= (rowBlkSize/2))) {
           return resCol;
        } else {
           return colBlkSize;
        }
    }

    /**
     * Returns the column bloxk size along the X-axis for the given pyramid level
     *
     * @return the column block size along the X-axis
     */
    public int getColumnBlockSizeA(int pyramidLevel) {
        // Same rules as getRowBlockSizeA, applied to columns.
        int colBlkSize = metaObj.rasterInfo_blocking_columnBlockSize;
        int rowBlkSize = metaObj.rasterInfo_blocking_rowBlockSize;
        int factor = (int)Math.pow(2, pyramidLevel);
        int resCol = (int)getGeometricDimension().getWidth()/factor;
        int resRow = (int)getGeometricDimension().getHeight()/factor;
        if ((colBlkSize >= getGeometricDimension().getWidth()) && (rowBlkSize >= getGeometricDimension().getHeight())) {
           return colBlkSize;
        } else if ((resCol <= (colBlkSize/2)) && (resRow <= (rowBlkSize/2))) {
           return resCol;
        } else {
           return colBlkSize;
        }
    }

    /**
     * Returns the number of bits for each cell in the raster.
     *
     * @return the depth of the pixel (number of bits)
     */
    public int getCellDepth() { 
        return metaObj.rasterInfo_cellDepth; 
    }
    
    /**
     * Prepared only when no statement is held, and closed and cleared by getRasterData, so each
     * call prepares it again.
     */
    private void initRasterDataQuery (Connection conn) throws SQLException {
        StringBuffer rdq = new StringBuffer();
        rdq.append("SELECT * FROM ").append(rdt_owner).append(".").append(rdt_name).append(" a ");
        rdq.append("WHERE a.RASTERID = ? AND ");
        rdq.append("a.PYRAMIDLEVEL = ?");
        if (rasterDataQuery == null) {
            rasterDataQuery = conn.prepareStatement (rdq.toString());
        }
    }
    
    /**
     * FOR UPDATE locks the selected block row until commit. Binds are raster ID, pyramid level,
     * band block, row block and column block.
     */
    private void initQueryARasterBlockUpdate (Connection conn) throws SQLException {
        StringBuffer rdq = new StringBuffer();
        rdq.append("SELECT * FROM ").append(rdt_owner).append(".").append(rdt_name).append(" a ");
        rdq.append("WHERE a.RASTERID = ? AND ");
        rdq.append("a.PYRAMIDLEVEL = ? AND ");
        rdq.append("a.BANDBLOCKNUMBER = ? AND ");
        rdq.append("a.ROWBLOCKNUMBER = ? AND ");
        rdq.append("a.COLUMNBLOCKNUMBER = ?");
        rdq.append(" FOR UPDATE");
        if (queryARasterBlockUpdate == null)
            queryARasterBlockUpdate = conn.prepareStatement (rdq.toString());
    }

    /**
     * Always prepares a new statement. Bind 3 is the row block and bind 4 the column block.
     */
    private void initRasterDataWindowQuery (Connection conn) throws SQLException {
        StringBuffer rdq = new StringBuffer();
        rdq.append("SELECT * FROM ").append(rdt_owner).append(".").append(rdt_name).append(" a ");
        rdq.append("WHERE a.RASTERID = ? AND ");
        rdq.append("a.PYRAMIDLEVEL = ? AND ");
        rdq.append("a.ROWBLOCKNUMBER = ? AND ");
        rdq.append("a.COLUMNBLOCKNUMBER = ?");
        rasterDataQuery = conn.prepareStatement (rdq.toString());
    }
    
    /**
     * Binds 1-6 fill the SDO_RASTER attributes in table order; the BLOB starts empty.
     */
    private void initInsertAEmptyRasterBlock(Connection conn) throws SQLException {
        StringBuffer rdq = new StringBuffer();
        rdq.append("INSERT INTO ");
        rdq.append(rdt_owner).append(".").append(rdt_name);
        rdq.append("  VALUES ");
          rdq.append("(MDSYS.SDO_RASTER(?, ?, ?, ?, ?, ?, EMPTY_BLOB()))");
        if (insertAEmptyRasterBlock == null)
            insertAEmptyRasterBlock = conn.prepareStatement (rdq.toString());
    }
    
    private void initInsertReturn(Connection conn) throws SQLException {
        StringBuffer rdq1 = new StringBuffer();
        rdq1.append(rdt_owner).append(".").append(rdt_name).append("T");
        StringBuffer rdq = new StringBuffer();
        // Inserts a block row with an empty BLOB and returns it as an SDO_RASTER through bind 7,
        // so the data can be written in afterwards.
        rdq.append("begin\n");
          rdq.append(" INSERT INTO ");
          rdq.append(rdt_owner).append(".").append(rdt_name);
	  rdq.append(" \nVALUES (?, ?, ?, ?, ?, ?, EMPTY_BLOB())\n");
          rdq.append(" RETURNING MDSYS.SDO_RASTER(rasterid, pyramidlevel, bandblocknumber, rowblocknumber, columnblocknumber, blockmbr, rasterblock) INTO ?; \n");
          rdq.append("end;");
        if (insertReturn == null)
            insertReturn = conn.prepareCall(rdq.toString());
    }

    /**
     * For pyramidLevel, getRasterData returns an array of bytes containing the
     * content of the requested pyramid layer.
     * <p>
     * The <i>conn</i> is an open database connection and must be connected to the database
     * that contains the GeoRaster object.
     * </p><p>
     * A pyramid layer or level is an integer that identified the raster
     * content's pyramid layer, with level 0 being the most detailed level.
     * </p>
     *
     * @param conn 	an open connection to the database
     * @param pyramidLevel
     * @return the raster data in the block. The size and meaning of the output depend
     * on the pyramidLevel and rasterInfo parameters in the associated JGeoRasterMeta
     * GeoRaster object.
     * @exception SQLException - raised by Oracle database access
     * @exception GeoRasterException - raised by other GeoRaster specific errors
     * 
     * @see #getRasterData(Connection con, int pyramidLevel, int startingCol, int startingRow,
     *              int endingCol, int endingRow)
     */
    public byte[] getRasterData (Connection conn, int pyramidLevel)
        throws SQLException, GeoRasterException, IOException, Exception
    {
        initRasterDataQuery(conn);
        rasterDataQuery.setInt(1, rasterId);
        rasterDataQuery.setInt(2, pyramidLevel);
        ResultSet rs = rasterDataQuery.executeQuery ();
        ArrayList al = new ArrayList();
        JRaster strObj;
        try {
            // A NullPointerException from JRaster.load ends the read, and blocks read so far are
            // kept.
            while (rs.next()) {
                try {
                    strObj = JRaster.load(rs);
                }
                catch (NullPointerException npe) {
                    break;
                }
                al.add(strObj);
            }
        }
        finally {
            // Closes the result set and the shared statement even when reading fails; close errors
            // are only logged.
            try {
                if (rs != null) {
                  rs.close();
                }
                rasterDataQuery.close();
                rasterDataQuery = null;
            }
            catch (Exception ignoreErrors) {
                log.warn(ignoreErrors);
            }
        }
        return mergeBlocks(al, pyramidLevel);
    }
    
    /**
     * Returns the content of a band of the requested pyramid layer.
     *
     * @param conn 	an open connection to the database
     * @param pyramidLevel
     * @param band
     * @return always null
     * 
     * @see #getRasterData(Connection con, int pyramidLevel)
     */
    public byte[] getBandData (Connection conn, int pyramidLevel, int band) throws SQLException {
        return null;
    }

    /**
     * For pyramidLevel, startingCol, startingRow, endingCol, and endingRow, getRasterData returns an array of bytes containing the
     * content of the requested pyramid layer.
     * <p>
     * The <i>conn</i> is an open database connection and must be connected to the database
     * that contains the GeoRaster object.
     * </p><p>
     * A pyramid layer is an integer that identified the raster
     * content's pyramid layer, with level 0 being the most detailed level.
     * </p><p>
     * The <i>startingCol</i>, <i>startingRow</i>, <i>endingCol</i>, <i>endingRow</i> parameters specify a window of blocks within the pyramidLevel of the raster data.
     * </p>
     *
     * @param conn 	an open connection to the database
     * @param pyramidLevel
     * @param startingCol
     * @param startingRow
     * @param endingCol
     * @param endingRow
     * @return the raster data in the block. The size and meaning of the output depend
     * on the pyramidLevel and rasterInfo parameters in the associated JGeoRasterMeta
     * GeoRaster object.
     * @exception SQLException - raised by Oracle database access
     * @exception GeoRasterException - raised by other GeoRaster specific errors
     * 
     * @see #getRasterData(Connection con, int pyramidLevel)
     */
    public byte[] getRasterData (Connection conn, 
                                 int pyramidLevel,
                                 int startingCol, int startingRow,
                                 int endingCol, int endingRow)
        throws SQLException, GeoRasterException, IOException, Exception
    {
        // A blank raster is not read from the database: the window is filled with the blank cell
        // value.
        if (metaObj.isBlank()) {
           ByteArrayOutputStream bao = new ByteArrayOutputStream(getCellDepth()/8);
           DataOutputStream dout = new DataOutputStream (bao);
           double val = metaObj.getBlankCellValue();
           switch (getCellDepth()) {
               case 8:
                    dout.writeByte((int)val); break;
               case 16:
                    dout.writeShort((int)val); break;
               case 32:
                    if (metaObj.rasterInfo_cellDepth_text.compareTo("32BIT_U") == 0) {
                        dout.writeInt((int)val); 
                    } else if (metaObj.rasterInfo_cellDepth_text.compareTo("32BIT_REAL") == 0) {
                        dout.writeFloat((float)val);
                    } else {
                        dout.writeInt((int)val);
                    }
                    break;
               case 64:
                    dout.writeDouble(val); break;
               default:
                   throw new GeoRasterException("-13467; unsupported cell depth " );
            }
            byte[] b1 = bao.toByteArray();
            int ba2Ln = 0;
            int ba1Ln = 0;
            int totalWid = (endingCol-startingCol)+1;
            int totalHgp = (endingRow-startingRow)+1;
            // Window size in bytes. For 2x1 blocks of 256x256, 3 bands and 8 bits: 2*256*256*3 =
            // 393216. The size is a multiple of the cell size, so the copy ends exactly at the
            // end.
            byte[] b = new byte[totalWid*getColumnBlockSize(pyramidLevel)*totalHgp*getRowBlockSize(pyramidLevel)*getNumBands()*getCellDepth()/8];
            // fill the whole window with the blank cell value
            for (ba2Ln=0; ba2Ln < b.length; ) {
                for (ba1Ln=0; ba1Ln < b1.length; ba1Ln++) {
                    b[ba2Ln] = b1[ba1Ln];
                    ba2Ln++;
                }
            }
            dout.close();
            bao.close();
            return b;
        }
        this.conn = conn;
        initRasterDataWindowQuery(conn);
        rasterDataQuery.setInt(1, rasterId);
        rasterDataQuery.setInt(2, pyramidLevel);
        JRaster strObj;
        ArrayList al = new ArrayList();
        ResultSet rs = null;
        try {
            // One query per block, with columns in the outer loop.
            for (int c=startingCol; c <= endingCol; c++) {
                for (int r=startingRow; r <= endingRow; r++) {
                    rasterDataQuery.setInt(4, c);
                    rasterDataQuery.setInt(3, r);
                    rs=rasterDataQuery.executeQuery ();
                    while (rs.next()) {
                        try {
                            strObj = JRaster.load(rs);
                        }
                        catch (NullPointerException npe) {
                            break;
                        }
                        al.add(strObj);
                    }
                }
            }
        }
        finally {
            try {
                if (rs != null) {
                  rs.close();
                }
                rasterDataQuery.close();
                rasterDataQuery = null;
            }
            catch (Exception ignoreErrors) {
                log.warn(ignoreErrors);
            }
        }
        // Index errors in the merge are reported as invalid or wrongly set blank GeoRaster data.
        try {
            return mergeBlocks(al, startingCol, startingRow, endingCol, endingRow, pyramidLevel);
        }
        catch (IndexOutOfBoundsException e) {
            throw new GeoRasterException("-13463;" + "Invalid GeoRaster data or blank GeoRaster object specified incorrectly.");
        }
    }

    /**
     * The getRasterSubset method returns the bytes of a subset of a pyramid layer of
     * the raster image.  The subset is given by the pyramid level and the pixel range
     * (startPixX, startPixY) to (endPixX, endPixY), both ends included.  Note that pixel numbers start at zero, so (x,y) =
     * (0,0) is the top left pixel.
     * <p>
     * Compressed rasters are retrieved uncompressed.
     * </p>
     *
     * @param conn an open connection to the database
     * @param pyramidLevel The pyramid level of the raster image.
     * @param startPixX The left most x pixel value of the range of pixels to return.
     * @param startPixY The top most y pixel value of the range of pixels to return.
     * @param endPixX The right most x pixel value of the range of pixels to return.
     * @param endPixY The bottom most y pixel value of the range of pixels to return.
     *
     * @return the raster data as a byte array
     * @exception SQLException - raised by Oracle database access
     * @exception GeoRasterException - raised by other GeoRaster specific errors
     *
     */
    public byte[] getRasterSubset (Connection conn, int pyramidLevel, int startPixX, int startPixY, int endPixX, int endPixY)
        throws SQLException, IOException, Exception
    {
        byte[] b;
        try {
           // A null compression type or "NONE" (any case) reads the stored data directly.
           if ((metaObj.rasterInfo_compression_type != null) && (metaObj.rasterInfo_compression_type.toUpperCase().compareTo("NONE") != 0)) {
              b = getRasterSubset_Comp(conn, pyramidLevel, startPixX, startPixY, endPixX, endPixY);
           } else {
              b = getRasterSubset_NoComp(conn, pyramidLevel, startPixX, startPixY, endPixX, endPixY);
           }
           return b;
        } catch (Exception e) {
           throw e;
        }
    }

    /**
     * Returns the bytes of a subset of a pyramid layer of a compressed raster,
     * retrieved with compression=NONE.  The pixel range (startPixX, startPixY) to
     * (endPixX, endPixY) includes both ends.  Returns null when the requested
     * subset changes while the data is being read.
     *
     * @param conn an open connection to the database
     * @param pyramidLevel The pyramid level of the raster image.
     * @param startPixX The left most x pixel value of the range of pixels to return.
     * @param startPixY The top most y pixel value of the range of pixels to return.
     * @param endPixX The right most x pixel value of the range of pixels to return.
     * @param endPixY The bottom most y pixel value of the range of pixels to return.
     *
     * @return the raster data as a byte array
     * @exception SQLException - raised by Oracle database access
     * @exception GeoRasterException - raised by other GeoRaster specific errors
     *
     */
    public byte[] getRasterSubset_Comp (Connection conn, int pyramidLevel, int startPixX, int startPixY, int endPixX, int endPixY)
        throws SQLException, IOException, Exception
    {
        String tableName = null;
        String colName = null;
        byte[] b;
        InputStream in = null;
        CallableStatement getRasterSubsetStatement = null;
        BLOB srcBlob = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        int numBands = getNumBands();

        try {
           // getRasterSubset works on the SDO_GEORASTER object itself, so the table and column
           // holding this raster are looked up first in all_sdo_geor_sysdata. A raster missing
           // from that view cannot be read this way.
           ps = conn.prepareStatement("select table_name, column_name from all_sdo_geor_sysdata where raster_id = ? and rdt_table_name = ?");
           ps.setInt(1, rasterId);
           ps.setString(2, rdt_name);
           rs = ps.executeQuery();
           if (rs.next()) {
              tableName = rs.getString(1);
              colName = rs.getString(2);
           }

           if ((tableName == null) || (colName == null)) {
               throw new GeoRasterException("-13463;"+
                                        "GeoRaster object with rasterId = " +rasterId+ ", rdt = " +rdt_name+
                                        " not found in system data view. " +
                                        "\nPlease create DML trigger for its table and column." +
                                        " Do: \nsdo_geor_utl.createDMLTrigger('tableName','columnName')");
           }
           ps.close();
           rs.close();
           // The default bands are 1-based, while band numbers in the band list sent to the
           // database are built 0-based here. A defaultRed of 3 is sent as '2'.
           int defRed = defaultRed - 1;
           int defGreen = defaultGreen - 1;
           int defBlue = defaultBlue - 1;
           String bandStrings = "";

           // In viewer mode, numBands is set to the bands the database returns: all bands for a
           // single-band raster, one band when the three defaults are equal, otherwise the red,
           // green and blue bands in that order. The buffer size below depends on it.
           if (viewer) {
               if (getNumBands() == 1) {
                  bandStrings = "null,";
                  numBands = 1;
               }
               else if ((defaultRed == defaultGreen) && (defaultRed == defaultBlue)) {
                  bandStrings = "'"+defRed+"',";
                  numBands = 1;
               }
               else {
                  bandStrings = "'"+defRed+","+defGreen+","+defBlue+"',";
                  numBands = Math.min(3, getNumBands());
	       }
               StringBuffer sb = new StringBuffer();
               // The window array is given row first: startPixY, startPixX, endPixY, endPixX.
               // 'compression=NONE' makes the returned BLOB uncompressed, so its size follows the
               // formula used below.
               sb.append("declare\ngr sdo_georaster;\nlb blob;\nbegin\ndbms_lob.createtemporary(lb,true);\nselect ")
                 .append(colName).append(" into gr from ").append(rdt_owner).append(".").append(tableName).append(" a ")
                 .append("where a.").append(colName).append(".rasterid = ").append(rasterId).append(" and ")
                 .append("UPPER(a.").append(colName).append(".rasterdatatable) = ").append("'").append(rasterDataTable.trim()).append("';\n")
                 .append("sdo_geor.getRasterSubset(gr,").append(pyramidLevel).append(", sdo_number_array(")
                 .append(startPixY).append(",").append(startPixX).append(",").append(endPixY).append(",").append(endPixX)
                 .append("),").append(bandStrings)
                 .append("lb ,'compression=NONE');\n")
                 .append("?:=lb;\n")
                 .append("end;\n");
               // A 2-band raster is sized as 3 bands, the layout the viewer colour and sample
               // models use.
               if (numBands == 2)
                  numBands = 3; 
               getRasterSubsetStatement = conn.prepareCall(sb.toString());
           }
	   else {
               StringBuffer sb = new StringBuffer();
               sb.append("declare\ngr sdo_georaster;\nlb blob;\nbegin\ndbms_lob.createtemporary(lb,true);\nselect ")
                 .append(colName).append(" into gr from ").append(rdt_owner).append(".").append(tableName).append(" a ")
                 .append("where a.").append(colName).append(".rasterid = ").append(rasterId).append(" and ")
                 .append("UPPER(a.").append(colName).append(".rasterdatatable) = ").append("'").append(rasterDataTable.trim()).append("';\n")
                 .append("sdo_geor.getRasterSubset(gr,").append(pyramidLevel).append(", sdo_number_array(").append(startPixY).append(",")
                 .append(startPixX).append(",").append(endPixY).append(",").append(endPixX).append("),")
                 .append("null,").append("lb, ").append("'compression=NONE');\n")
                 .append("?:=lb;\n")
                 .append("end;");
               getRasterSubsetStatement = conn.prepareCall(sb.toString());
	   }

           // Refuses requests whose estimated size exceeds 65,000,000 bytes before any data is
           // read. The estimate uses the spans without +1. For example, 5000x5000 pixels with 3
           // bands at 8 bits gives 4999*4999*3, about 74,970,000, and is refused.
           if ((((long)endPixX - (long)startPixX) * ((long)endPixY - (long)startPixY) * (long)numBands * getCellDepth() / 8) >  65000000) {
               throw new GeoRasterException("-13483;");
           }
           // Parameter 1 is the ?:=lb bind that carries the result BLOB out of the block.
           getRasterSubsetStatement.registerOutParameter(1, Types.BLOB);
           getRasterSubsetStatement.execute();
           srcBlob = (BLOB) getRasterSubsetStatement.getBlob(1);
           int cellDepth = getCellDepth();
           in = srcBlob.getBinaryStream();
           // Size of the returned subset, with both ends included: columns * rows * bands *
           // cellDepth / 8. For X 0..99, Y 0..49, 3 bands at 8 bits this is 100*50*3 = 15000
           // bytes.
           b = new byte[(int)((long)(endPixX - startPixX + 1) * (endPixY - startPixY + 1) * (long)numBands * (long)getCellDepth() / (long)8)];
           // Reads in chunks of up to 1000 bytes until b is full or the stream ends. Before each
           // chunk it checks that m_pyramidLevel and the m_ pixel fields still describe this
           // request; if a newer request has replaced them, it stops and returns null.
           for (int off = 0, n = 0; off < b.length && n >= 0; off += Math.max(n, 0)) {
               // stop when another subset has been requested in the meantime
               if ((pyramidLevel != m_pyramidLevel) || (startPixX != m_startPixX) || (startPixY != m_startPixY) || (endPixX != m_endPixX) || (endPixY != m_endPixY)) {
                  in.close();
                  // The BLOB was created with dbms_lob.createtemporary in the block above and must
                  // be freed here on every path.
                  srcBlob.freeTemporary();
                  getRasterSubsetStatement.close();
                  b = null;
                  return b;
               }
               n = in.read(b, off, Math.min(1000, b.length - off));
           }
           in.close();
           srcBlob.freeTemporary();
           getRasterSubsetStatement.close();
           return b;
       } catch (Exception e) {
           // Releases the lookup query, the stream, the statement and the temporary BLOB before
           // passing the exception on.
           if (rs != null)
               rs.close();
           if (ps != null)
               ps.close();
           if (in != null)
               in.close();
           if (getRasterSubsetStatement != null)
               getRasterSubsetStatement.close();
           if (srcBlob != null)
               srcBlob.freeTemporary();
           throw e;
       }
    }

    /**
     * Returns the bytes of a subset of a pyramid layer of an uncompressed raster.
     * The pixel range (startPixX, startPixY) to (endPixX, endPixY) includes both ends.
     * Returns null when the requested subset changes while the data is being read.
     *
     * @param conn an open connection to the database
     * @param pyramidLevel The pyramid level of the raster image.
     * @param startPixX The left most x pixel value of the range of pixels to return.
     * @param startPixY The top most y pixel value of the range of pixels to return.
     * @param endPixX The right most x pixel value of the range of pixels to return.
     * @param endPixY The bottom most y pixel value of the range of pixels to return.
     *
     * @return the raster data as a byte array
     * @exception SQLException - raised by Oracle database access
     * @exception GeoRasterException - raised by other GeoRaster specific errors
     *
     */
    public byte[] getRasterSubset_NoComp (Connection conn, int pyramidLevel, int startPixX, int startPixY, int endPixX, int endPixY)
        throws SQLException, IOException, Exception
    {
        String tableName = null;
        String colName = null;
        byte[] b;
        InputStream in = null;
        CallableStatement getRasterSubsetStatement = null;
        BLOB srcBlob = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        int numBands = getNumBands();

        try {
           ps = conn.prepareStatement("select table_name, column_name from all_sdo_geor_sysdata where raster_id = ? and rdt_table_name = ?");
           ps.setInt(1, rasterId);
           ps.setString(2, rdt_name);
           rs = ps.executeQuery();
           if (rs.next()) {
              tableName = rs.getString(1);
              colName = rs.getString(2);
           }

           if ((tableName == null) || (colName == null)) {
               throw new GeoRasterException("-13463;"+
                                        "GeoRaster object with rasterId = " +rasterId+ ", rdt = " +rdt_name+
                                        " not found in system data view. " +
                                        "\nPlease create DML trigger for its table and column." +
                                        " Do: \nsdo_geor_utl.createDMLTrigger('tableName','columnName')");
           }
           ps.close();
           rs.close();
           int defRed = defaultRed - 1;
           int defGreen = defaultGreen - 1;
           int defBlue = defaultBlue - 1;
           String bandStrings = "";

           if (viewer) {
               if (getNumBands() == 1) {
                  bandStrings = "null,";
                  numBands = 1;
               }
               else if ((defaultRed == defaultGreen) && (defaultRed == defaultBlue)) {
                  bandStrings = "'"+defRed+"',";
                  numBands = 1;
               }
               else {
                  bandStrings = "'"+defRed+","+defGreen+","+defBlue+"',";
                  numBands = Math.min(3, getNumBands());
	       }
               // Same block as in getRasterSubset_Comp but without the compression option, since
               // the stored data is already uncompressed.
               StringBuffer sb = new StringBuffer();
               sb.append("declare\ngr sdo_georaster;\nlb blob;\nbegin\ndbms_lob.createtemporary(lb,true);\nselect ")
                 .append(colName).append(" into gr from ").append(rdt_owner).append(".").append(tableName).append(" a ")
                 .append("where a.").append(colName).append(".rasterid = ").append(rasterId).append(" and ")
                 .append("UPPER(a.").append(colName).append(".rasterdatatable) = ").append("'").append(rasterDataTable.trim()).append("';\n")
                 .append("sdo_geor.getRasterSubset(gr,").append(pyramidLevel).append(", sdo_number_array(")
                 .append(startPixY).append(",").append(startPixX).append(",").append(endPixY).append(",").append(endPixX)
                 .append("),").append(bandStrings)
                 .append("lb );\n")
                 .append("?:=lb;\n")
                 .append("end;\n");
               if (numBands == 2)
                  numBands = 3; 
               getRasterSubsetStatement = conn.prepareCall(sb.toString());
           }
	   else {
               StringBuffer sb = new StringBuffer();
               sb.append("declare\ngr sdo_georaster;\nlb blob;\nbegin\ndbms_lob.createtemporary(lb,true);\nselect ")
                 .append(colName).append(" into gr from ").append(rdt_owner).append(".").append(tableName).append(" a ")
                 .append("where a.").append(colName).append(".rasterid = ").append(rasterId).append(" and ")
                 .append("UPPER(a.").append(colName).append(".rasterdatatable) = ").append("'").append(rasterDataTable.trim()).append("';\n")
                 .append("sdo_geor.getRasterSubset(gr,").append(pyramidLevel).append(", sdo_number_array(").append(startPixY).append(",")
                 .append(startPixX).append(",").append(endPixY).append(",").append(endPixX).append("),")
                 .append("null,").append("lb );\n")
                 .append("?:=lb;\n")
                 .append("end;");
               getRasterSubsetStatement = conn.prepareCall(sb.toString());
	   }

           getRasterSubsetStatement.registerOutParameter(1, Types.BLOB);
           getRasterSubsetStatement.execute();
           srcBlob = (BLOB) getRasterSubsetStatement.getBlob(1);
           int cellDepth = getCellDepth();
           in = srcBlob.getBinaryStream();
           // Same size rule as in getRasterSubset_Comp: columns * rows * bands * cellDepth / 8,
           // both ends included.
           b = new byte[(int)((long)(endPixX - startPixX + 1) * (endPixY - startPixY + 1) * (long)numBands * (long)getCellDepth() / (long)8)];
           for (int off = 0, n = 0; off < b.length && n >= 0; off += Math.max(n, 0)) {
               // stop when another subset has been requested in the meantime
               if ((pyramidLevel != m_pyramidLevel) || (startPixX != m_startPixX) || (startPixY != m_startPixY) || (endPixX != m_endPixX) || (endPixY != m_endPixY)) {
                  in.close();
                  srcBlob.freeTemporary();
                  getRasterSubsetStatement.close();
                  b = null;
                  return b;
               }
               n = in.read(b, off, Math.min(1000, b.length - off));
           }
           in.close();
           srcBlob.freeTemporary();
           getRasterSubsetStatement.close();
           return b;
        } catch (Exception e) {
           if (rs != null)
               rs.close();
           if (ps != null)
               ps.close();
           if (in != null)
               in.close();
           if (getRasterSubsetStatement != null)
               getRasterSubsetStatement.close();
           if (srcBlob != null)
               srcBlob.freeTemporary();
           throw e;
        }
    }

    /**
     * Reads and returns the properties object associated with a GeoRaster image. 
     * <P>
     * The following example returns the properties object associated with the raster 
     * <p>
     * <code><pre>
     *  
     *  PreparedStatement prStmt = null;
     *  ResultSet rs = null;
     *  .
     *  .
     *  .
     *  prStmt = conn.prepareStatement("select a.* from rdt_table a where rasterid = ?");
     *  prStmt.setInt(1, rasterid);
     *  rs = prStmt.executeQuery();
     *  while (rs.next()) {
     *    STRUCT st = rs.getObject("MD_IMAGE");  // The SDO_GEORASTER column is "MD_IMAGE"
     *  }
     *  rs.close();
     *  JGeoRaster gr = JGeoRaster.loadWithoutMetadata(st);
     *  gr.getRasterProperties();
     * 
     * </pre></code>

     *
     * @return Properties object
     */
    public Properties getRasterProperties() { 
        return metaObj.getProperties();
    }

    public byte[] getBandData (Connection conn, 
                               int pyramidLevel, int band, 
                               int startingCol, int startingRow,
                               int endingCol, int endingRow) {
        return null;
    }

    /**
     * getColorModel returns the rasters default colorModel, or null when
     * the raster has two or more than three bands and is not used by the viewer.
     * An OutOfMemoryError is passed on if not enough memory is
     * available.  Note that this error must be handled by the calling
     * program.
     * 
     * @return ColorModel
     */
    public ColorModel getColorModel () throws GeoRasterException
    {
        ColorModel cm = null;
        // Only rasters with 1 or 3 bands get a colour model, unless the viewer reduces the bands.
        // Otherwise null is returned and callers build a TiledImage.
        if (!(getNumBands() > 3 || getNumBands() == 2) || viewer) {
          int dataType;
          boolean isFloat = false;
          boolean trueColor = isTrueColor();
          switch (getCellDepth()) {
             case 8:
                dataType = DataBuffer.TYPE_BYTE;
                break;
             case 16:
               if (metaObj.rasterInfo_cellDepth_text.compareTo("16BIT_U") == 0) {
                  dataType = DataBuffer.TYPE_USHORT;
               } else {
                  dataType = DataBuffer.TYPE_SHORT;
               }
               break;
             case 32:
               if (metaObj.rasterInfo_cellDepth_text.compareTo("32BIT_U") == 0) {
                  dataType = DataBuffer.TYPE_INT;
               } else if (metaObj.rasterInfo_cellDepth_text.compareTo("32BIT_REAL") == 0) {
                  isFloat = true;
                  dataType = DataBuffer.TYPE_FLOAT;
               } else {
                  dataType = DataBuffer.TYPE_INT;
               }
               break;
             case 64:
               dataType = DataBuffer.TYPE_DOUBLE;
               isFloat = true;
               break;
             default:
               if (getCellDepth() < 8) {
                  dataType = DataBuffer.TYPE_BYTE;
               } else {
                  throw new GeoRasterException("-13467; The celldepth \"" +
                                          metaObj.rasterInfo_cellDepth_text +
                                          "\" is not supported for this operation.");
               }
          }
          // Signed 8- and 32-bit cells are refused after the type is chosen, so no model is built
          // for them.
          if ((metaObj.rasterInfo_cellDepth_text.compareTo("8BIT_S") == 0) || (metaObj.rasterInfo_cellDepth_text.compareTo("32BIT_S") == 0)) {
             throw new GeoRasterException("-13467; The celldepth \"" +
                                          metaObj.rasterInfo_cellDepth_text +
                                          "\" is not supported for this operation.");
          }
          // Indexed models are cached without further checks, so a new colour map needs a new
          // object or a cleared cache.
          if (!trueColor) {
              if (colorModel != null) {
                  return colorModel;
              }
              if (isGrayScale()) {
                 try {
                    byte[] grays = metaObj.grays;
                    byte[] rgba = new byte[grays.length];
                    for (int i = 0; i < grays.length; i++) {
                      // Every alpha entry is grays.length - 1 cut to a byte. With 256 grays that
                      // is 255, fully opaque.
                      rgba[i] = (byte)(grays.length-1);
                    }
                    cm = new IndexColorModel(getPixelBitStride(), grays.length, grays, grays, grays, rgba);
                 } catch (OutOfMemoryError oome) {
                   throw oome;
                 }
              } else {
                  if (colorModel != null) {
                     return colorModel;
                  }
                  Vector colors = metaObj.layerInfo_colorMap;
                  // A viewer raster without a colour map can only be shown when it is 1 bit deep,
                  // with a black and white map; any other depth is an error.
                  if ((colors == null) && (viewer)) {
                      if (getCellDepth() != 1)
                          throw new GeoRasterException("-13463;"+ "Color map not found.");
                      // black and white map for 1-bit rasters
                      byte[] r = new byte[] { 0x00, (byte)0xff};
                      byte[] g = new byte[] { 0x00, (byte)0xff};
                      byte[] b = new byte[] { 0x00, (byte)0xff};
                      byte[] a = new byte[] { (byte)0xff, (byte)0xff};
                      colors = new Vector();
                      colors.addElement(r);  colors.addElement(g);  colors.addElement(b);  colors.addElement(a);
                  }
                  // The map size is 2^bits, for example 256 entries at 8 bits. The colour map
                  // vector holds red, green, blue and alpha arrays, in that order.
                  cm = new IndexColorModel(getPixelBitStride(),
                              (int)Math.pow(2, getPixelBitStride()),
                              (byte[])colors.elementAt(0),
                              (byte[])colors.elementAt(1),
                              (byte[])colors.elementAt(2),
                              (byte[])colors.elementAt(3));
              }
          } else {
              int numComponents = getNumBands();
              // In viewer mode, three equal default bands are shown as one gray component.
              if ((defaultRed == defaultGreen) && (defaultBlue == defaultGreen)&& viewer) {
                  numComponents = 1;
              }
              // Two bands, or more than three, are shown as three RGB components.
              if (numComponents > 3 || numComponents == 2) {
                  numComponents = 3;
              }
              // A cached true colour model is reused only when its component count still fits.
              if (colorModel != null && colorModel.getNumComponents() == numComponents) {
                  return colorModel;
              }
              int[] num_bits = new int[numComponents];
              // Bit counts are set only for integer types; the float and double models take none.
              if (!isFloat) {
                  for (int i = 0; i < numComponents; i++) {
                      num_bits[i] = getCellDepth();
                  }
              }
              int cSpace = ColorSpace.CS_sRGB;
              if (numComponents == 1) {
                  cSpace = ColorSpace.CS_GRAY; 
              }
              if (numComponents > 3) {
	          if (!isFloat) {
                      cm = new ComponentColorModel(
                          ColorSpace.getInstance(cSpace), num_bits, true, false,
                          ComponentColorModel.OPAQUE, dataType);
                  } else {
                      String version =
                          System.getProperty("java.specification.version");
                      // FloatDoubleColorModel needs Java 1.4 or later. Versions not starting with
                      // "1." (such as "11") pass; "1.3" compares below "1.4" and is refused.
                      if (!version.trim().startsWith("1.") || version.trim().compareTo("1.4") >= 0) {
                          cm = new FloatDoubleColorModel(
                              ColorSpace.getInstance(cSpace), true, false,
                              ComponentColorModel.OPAQUE, dataType);
                      } else {
                          throw new GeoRasterException("-13464;" + "GeoRaster object has float or double data type.\n" +
                                                       "It can be retrieved only with Java version 1.4.1 or higher.\n" +
                                                       "Java version found: " + version);
                      }
                  }
              } else {
	          if (!isFloat) {
                      cm = new ComponentColorModel(
                          ColorSpace.getInstance(cSpace), num_bits, false, false,
                          ComponentColorModel.OPAQUE, dataType);
                  } else {
                      String version =
                          System.getProperty("java.specification.version");
                      if (!version.trim().startsWith("1.") || version.trim().compareTo("1.4") >= 0) {
                          cm = new FloatDoubleColorModel(
                              ColorSpace.getInstance(cSpace), false, false,
                              ComponentColorModel.OPAQUE, dataType);
                      } else {
                          throw new GeoRasterException("-13464;" + "GeoRaster object has float or double data type.\n" +
                                                       "It can be retrieved only with Java version 1.4.1 or higher.\n" +
                                                       "Java version found: " + version);
                      }
                  }
              }
          }
          colorModel = cm;
          return cm;
        } else {
          return null;
        }
    }

    /**
     * getSampleMode returns the rasters default SampleModel.
     * 
     * @return java.awt.SampleModel
     */
    public SampleModel getSampleModel () throws GeoRasterException
    {
        // Default sample model at original resolution, the full column and row count.
        return getSampleModel(metaObj.rasterInfo_dimensionSize_column, metaObj.rasterInfo_dimensionSize_row);
    }

    /**
     * getSampleMode returns the rasters default SampleModel.
     * 
     * @return java.awt.SampleModel
     */
    public SampleModel getSampleModel (int width, int height) throws GeoRasterException
    {
        int dataType;
        switch (getCellDepth()) {
           case 8:
                dataType = DataBuffer.TYPE_BYTE;
                break;
           case 16:
                if (metaObj.rasterInfo_cellDepth_text.compareTo("16BIT_U") == 0) {
                      dataType = DataBuffer.TYPE_USHORT;
                   } else {
                      dataType = DataBuffer.TYPE_SHORT;
                   }
                break;
           case 32:
                if (metaObj.rasterInfo_cellDepth_text.compareTo("32BIT_U") == 0) {
                      dataType = DataBuffer.TYPE_INT;
                   } else {
                      dataType = DataBuffer.TYPE_FLOAT;
                   }
                break;
           case 64:
                dataType = DataBuffer.TYPE_DOUBLE;
                break;
           default:
                if (getCellDepth() < 8) {
                      dataType = DataBuffer.TYPE_BYTE;
                   } else {
                      throw new GeoRasterException("-13467; The celldepth \"" +
                                                    metaObj.rasterInfo_cellDepth_text + "\" is not supported for this operation.");
                   }
        }
        if ((metaObj.rasterInfo_cellDepth_text.compareTo("8BIT_S") == 0) || (metaObj.rasterInfo_cellDepth_text.compareTo("32BIT_S") == 0)) {
            throw new GeoRasterException("-13467; The celldepth \"" +
                                          metaObj.rasterInfo_cellDepth_text + "\" is not supported for this operation.");
        }

        SampleModel sm = null;
        int type = metaObj.rasterInfo_interleaving;
        int numBands = getNumBands();
        // In viewer mode, 2 or more than 3 bands become 3 bands, or 1 when the three defaults are
        // equal.
        if (((numBands > 3) || (numBands == 2)) && viewer) {
            if ((defaultRed == defaultGreen) && (defaultBlue == defaultGreen)) 
                numBands = 1;
            else 
                numBands = 3;
        }
        if ((defaultRed == defaultGreen) && (defaultBlue == defaultGreen) && viewer)
           numBands = 1;
        int[] bandOffsets;
        // True colour needs one offset per band; an indexed raster has a single band.
        if (isTrueColor()) {
           bandOffsets = new int[numBands];
        } else {
           bandOffsets = new int[1];
        }
        boolean redFound = false;
        boolean greenFound = false;
        boolean blueFound = false;
        int i = 0;
        int rb = 0;
        int gb = 0;
        int bb = 0;
        // Ranks the three default bands: the lowest-numbered one gets offset 0, the next 1, the
        // highest 2. For red=3, green=2, blue=1 this gives bb=0, gb=1, rb=2. With equal values the
        // order is red, green, blue.
        if ((defaultRed <= defaultGreen) && (defaultRed <= defaultBlue)) {
           rb = 0;
           if (defaultGreen <= defaultBlue) {
              gb = 1;
              bb = 2;
           } else if (defaultGreen > defaultBlue) {
              bb = 1;
              gb = 2;
           }
        }
        else if ((defaultGreen <= defaultRed) && (defaultGreen <= defaultBlue)) {
           gb = 0;
           if (defaultRed <= defaultBlue) {
              rb = 1;
              bb = 2;
           } else if (defaultRed > defaultBlue) {
              bb = 1;
              rb = 2;
           }
        }
        else if ((defaultBlue <= defaultRed) && (defaultBlue <= defaultGreen)) {
           bb = 0;
           if (defaultRed <= defaultGreen) {
              rb = 1;
              gb = 2;
           } else if (defaultRed > defaultGreen) {
              gb = 1;
              rb = 2;
           }
        }
        // Outside viewer mode, band b reads offset b. In viewer mode the offsets are filled in
        // band order, each default band is taken once, and the loop stops as soon as bandOffsets
        // is full.
        for (int b=0; (i < bandOffsets.length) && (b < getNumBands()); b++) {
            if (!viewer) {
               bandOffsets[b] = b;
            } else {
               if ((b == defaultRed -1) && !redFound) {
                  bandOffsets[i] = rb;
                  redFound = true;
                  i++;
                  if (i >= bandOffsets.length)
                      break;
               }
               if ((b == defaultGreen -1) && !greenFound) {
                  bandOffsets[i] = gb;
                  greenFound = true;
                  i++;
                  if (i >= bandOffsets.length)
                      break;
               }
               if ((b == defaultBlue-1) && !blueFound) {
                  bandOffsets[i] = bb;
                  blueFound = true; 
                  i++;
                  if (i >= bandOffsets.length)
                      break;
               }
           }
        }
        // The cached sample model is reused only for the same width and height. For non-packed
        // models, the band offsets must also match, since they change with the default bands.
        if (sampleModel != null && sampleModel.getWidth() == width
                && sampleModel.getHeight() == height) {
           if (isMPP) {
		return sampleModel;
           } else {
                int[] bands = ((ComponentSampleModel) sampleModel)
                        .getBandOffsets();
                boolean equal = true;
                if (bands.length != bandOffsets.length) {
		    equal = false;
                }
                for (int k = 0; equal && k < bands.length; k++) {
                    if (bands[k] != bandOffsets[k]) {
                        equal = false;
                        break;
                    }
                }
                if (equal)
                    return sampleModel;
            }
        }

	switch (type) {
           case FORMAT_BSQ:
		{
		  // A single band of sub-byte cells uses a packed model. The scanline stride counts data
		  // elements, so rows must already fill whole bytes; getRasterImage widens them. For
		  // example, 104 one-bit pixels give 13 bytes.
		  if (numBands == 1 && !metaObj.isBlank() && isMPP) {
		      int bitsPerPixel = getPixelBitStride();
		      int bitsPerBand = bitsPerPixel * width;
                      int scanlineStrid;
		      if (bitsPerPixel <= 8) {
		          scanlineStrid = bitsPerBand / 8;
		      } else if (bitsPerPixel <= 16) {
                          // Packed cells wider than 8 bits are accepted only for unsigned cell
                          // depths (text ending in "_U").
                          if (!metaObj.rasterInfo_cellDepth_text.endsWith("_U")) {
                              throw new GeoRasterException("-13467; The celldepth \"" +
                                          metaObj.rasterInfo_cellDepth_text + "\" is not supported for this operation.");
                          }
		          scanlineStrid = bitsPerBand / 16;
		      } else {
                          if (bitsPerPixel > 32) {
                              throw new GeoRasterException("-13467; The celldepth \"" +
                                          metaObj.rasterInfo_cellDepth_text + "\" is not supported for this operation.");
                          }
                          if (!metaObj.rasterInfo_cellDepth_text.endsWith("_U")) {
                              throw new GeoRasterException("-13467; The celldepth \"" +
                                          metaObj.rasterInfo_cellDepth_text + "\" is not supported for this operation.");
                          }
		          scanlineStrid = bitsPerBand / 32;
                      }
                      sm = new MultiPixelPackedSampleModel(dataType, width, height, bitsPerPixel, scanlineStrid, 0);
                      break;
		  }
		  int pixelStride = 1;
                  int scanlineStride = width;
                  if (isMPP) {
		     pixelStride = pixelStride * getCellDepth() / 8;
                     scanlineStride = scanlineStride * getCellDepth() / 8;
                  }
                  for (int k = 0; k < bandOffsets.length; k++) {
                      // BSQ stores whole band planes one after another, so band k starts at k *
                      // scanlineStride * height. For 100x50 cells, band 2 starts at 10000.
                      bandOffsets[k] = bandOffsets[k] * scanlineStride * height;
                  }
                  sm = new ComponentSampleModelJAI(dataType, width,
                                              height, pixelStride,
                                              scanlineStride, bandOffsets);
		  break;
                }
           case FORMAT_BIL:
	        {
		  if (numBands == 1 && isMPP) {
		      int bitsPerPixel = getPixelBitStride();
		      int bitsPerBand = bitsPerPixel * width;
                      int scanlineStrid;
		      if (bitsPerPixel <= 8) {
		          scanlineStrid = bitsPerBand / 8;
		      } else if (bitsPerPixel <= 16) {
                          if (!metaObj.rasterInfo_cellDepth_text.endsWith("_U")) {
                              throw new GeoRasterException("-13467; The celldepth \"" +
                                          metaObj.rasterInfo_cellDepth_text + "\" is not supported for this operation.");
                          }
		          scanlineStrid = bitsPerBand / 16;
		      } else {
                          if (bitsPerPixel > 32) {
                              throw new GeoRasterException("-13467; The celldepth \"" +
                                          metaObj.rasterInfo_cellDepth_text + "\" is not supported for this operation.");
                          }
                          if (!metaObj.rasterInfo_cellDepth_text.endsWith("_U")) {
                              throw new GeoRasterException("-13467; The celldepth \"" +
                                          metaObj.rasterInfo_cellDepth_text + "\" is not supported for this operation.");
                          }
		          scanlineStrid = bitsPerBand / 32;
                      }
                      sm = new MultiPixelPackedSampleModel(dataType, width, height, bitsPerPixel, scanlineStrid, 0);
                      break;
		  }
	          int pixelStride = 1;
                  // BIL rows hold one line per band, so a row is numBands * width long.
                  int scanlineStride = numBands * width;
                  if (isMPP) {
		     pixelStride = pixelStride * getCellDepth() / 8;
                     scanlineStride = scanlineStride * getCellDepth() / 8;
                  }
                  for (int k = 0; k < bandOffsets.length; k++) {
                      // Each band's line starts width elements after the previous one. For 3 bands
                      // and width 100: scanline 300, offsets 0, 100, 200.
                      bandOffsets[k] = bandOffsets[k] * scanlineStride / numBands;
                  }
                  sm = new ComponentSampleModelJAI(dataType, width,
                                              height, pixelStride,
                                              scanlineStride, bandOffsets);
	          break;
	        }
	   case FORMAT_BIP:
               {
		   if (numBands == 1 && isMPP) {
		       int bitsPerPixel = getPixelBitStride();
		       int bitsPerBand = bitsPerPixel * width;
                       int scanlineStrid;
		       if (bitsPerPixel <= 8) {
		           scanlineStrid = bitsPerBand / 8;
		       } else if (bitsPerPixel <= 16) {
                           if (!metaObj.rasterInfo_cellDepth_text.endsWith("_U")) {
                               throw new GeoRasterException("-13467; The celldepth \"" +
                                          metaObj.rasterInfo_cellDepth_text + "\" is not supported for this operation.");
                           }
		           scanlineStrid = bitsPerBand / 16;
		       } else {
                           if (bitsPerPixel > 32) {
                               throw new GeoRasterException("-13467; The celldepth \"" +
                                          metaObj.rasterInfo_cellDepth_text + "\" is not supported for this operation.");
                           }
                           if (!metaObj.rasterInfo_cellDepth_text.endsWith("_U")) {
                               throw new GeoRasterException("-13467; The celldepth \"" +
                                          metaObj.rasterInfo_cellDepth_text + "\" is not supported for this operation.");
                           }
		           scanlineStrid = bitsPerBand / 32;
                       }
                       sm = new MultiPixelPackedSampleModel(dataType, width, height, bitsPerPixel, scanlineStrid, 0);
                       break;
		   }
		   // BIP keeps all bands of a pixel together, so the pixel stride is numBands and the
		   // offsets are band positions.
		   int pixelStride = numBands;
                   int scanlineStride = numBands * width;
                   if (isMPP) {
                     pixelStride = pixelStride * getCellDepth() / 8;
                     scanlineStride = scanlineStride * getCellDepth() / 8;
                     sm = new ComponentSampleModelJAI(dataType, width,
                                              height, pixelStride,
                                              scanlineStride, bandOffsets);
		   } else {
                     sm = new PixelInterleavedSampleModel(dataType, width,
                                              height, pixelStride,
                                              scanlineStride, bandOffsets);
		   }

                   break;
	       }
           default:
	      {
        	// An unrecognised interleaving is read as pixel-interleaved.
        	int pixelStride = numBands;
                int scanlineStride = numBands * width;
                sm = new PixelInterleavedSampleModel(dataType, width,
                                              height, pixelStride,
                                              scanlineStride, bandOffsets);
              }
        }
        // The cache is replaced on every build, so only the last size is kept.
        sampleModel = sm;
        return sm;
    }


    /**
     * Calculates the number of bits of each pixel.
     *
     * @return int
     */

    private int getPixelBitStride()
    {
        int depth = 1;
        if (isGrayScale()) {
           // For a gray table, the bits are log2 of its length; 256 grays give 8 bits.
           depth = (int) (Math.log(metaObj.grays.length) / Math.log(2));
       } else {
           if (!isTrueColor()) {
               if (metaObj.layerInfo_colorMap == null)
                   depth = getCellDepth();
               else
                   depth = (int) Math.max(Math.log(((byte[])metaObj.layerInfo_colorMap.elementAt(0)).length)
                                      / Math.log(2), metaObj.rasterInfo_cellDepth);
           } else {
              depth = metaObj.rasterInfo_cellDepth;
           }
        }
        return depth;
    }

    /**
     * Creates a buffer to hold the raster data.
     *
     * @return DataBuffer
     */
    public DataBuffer buildDataBuffer (byte[] b, int wid, int hpt) throws GeoRasterException, IOException {
        DataBuffer db = null;
        int cellDepth = getCellDepth();
        int numBands = getNumBands();
        // In viewer mode at most 3 bands are kept, matching the merged data.
        if (numBands > 3 && viewer)
           numBands = 3;
        if (cellDepth <= 8) {
           // Up to 8 bits the bytes are used directly. The size is cells * bands * bits / 8, so
           // 104x10 one-bit cells in one band give 130 bytes.
           db = new DataBufferByte(b, (int)((long)wid*(long)hpt*(long)numBands*(long)cellDepth)/8);
        } else {
           // Wider cells are converted to typed arrays first; the buffer size counts elements, not
           // bytes.
           Object data = convertToCellDepthBIP(cellDepth, b, metaObj.rasterInfo_cellDepth_text);
           String cellDepthText = metaObj.rasterInfo_cellDepth_text;

           if (cellDepthText.compareTo("16BIT_U") == 0) {
              db = new DataBufferUShort((short[]) data, wid * hpt * numBands);
           } else if (cellDepthText.compareTo("16BIT_S") == 0) {
              db = new DataBufferShort((short[]) data, wid * hpt * numBands);
           } else if (cellDepthText.compareTo("32BIT_U") == 0) {
              db = new DataBufferInt((int[]) data, wid * hpt * numBands);
           } else if (cellDepthText.compareTo("32BIT_REAL") == 0) {
              db = new DataBufferFloat((float[]) data, wid * hpt * numBands);
           } else if (cellDepthText.compareTo("64BIT_REAL") == 0) {
              db = new DataBufferDouble((double[]) data, wid * hpt * numBands);
           } else {
               throw new GeoRasterException("-13467; The celldepth \"" +
                                            metaObj.rasterInfo_cellDepth_text + "\" is not supported for this operation.");
           }
	}
        return db;
    }

    private Object convertToCellDepthBIP(int cellDepth, byte[] data, String cellDepthText) throws GeoRasterException, IOException {

        // DataInputStream reads big-endian. The element count is data.length divided by the cell
        // size, so 10 bytes at 16 bits give 5 shorts.
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        int cellBytes = cellDepth / 8;

        // Signed 8- and 32-bit cells are refused before any data is converted.
        if ((metaObj.rasterInfo_cellDepth_text.compareTo("8BIT_S") == 0) || (metaObj.rasterInfo_cellDepth_text.compareTo("32BIT_S") == 0)) {
           throw new GeoRasterException("-13467; The celldepth \"" +
                                        metaObj.rasterInfo_cellDepth_text + "\" is not supported for this operation.");
        }
        switch (cellDepth) {
            case 8:
               return data;
            case 16:
               short[] dest16 = new short[data.length / 2];
               for (int i = 0; i < dest16.length; i++) {
                   dest16[i] = dis.readShort();
               }
               bais.close();
               dis.close();
               return dest16;
            case 32:
               // 32-bit cells that are not 32BIT_REAL are read as int.
               if (!cellDepthText.startsWith("32BIT_REAL")) {
                  int[] dest32 = new int[data.length / 4];
                 for (int i = 0; i < dest32.length; i++) {
                       dest32[i] = dis.readInt();
                    }
                 bais.close();
                 dis.close();
                 return dest32;
               } else {
                 float[] dest32 = new float[data.length / 4];
                 for (int i = 0; i < dest32.length; i++) {
                       dest32[i] = dis.readFloat();
                    }
                 bais.close();
                 dis.close();
                 return dest32;
              }
            case 64:
              double[] dest64 = new double[data.length / 8];
              for (int i = 0; i < dest64.length; i++) {
                   dest64[i] = dis.readDouble();
                }
              bais.close();
              dis.close();
              return dest64;
            default: {
                bais.close();
                dis.close();
                throw new GeoRasterException("-13467; The celldepth \"" +
                                             metaObj.rasterInfo_cellDepth_text + "\" is not supported for this operation.");
              }
        }
    }

    /**
     * Returns a fully constructed RenderedImage of a whole pyramid layer.
     *
     * @param conn 	an open connection to the database
     * @param pyramidLevel 	the pyramid layer number to retrieve
     *
     * @return RenderedImage
     * @exception SQLException - raised by Oracle database access
     * @exception GeoRasterException - raised by other GeoRaster specific errors
     */
    public RenderedImage getRasterImage (Connection conn, 
                                         int pyramidLevel
                                        )
        throws SQLException, GeoRasterException, IOException, Exception
    {
        // Width and height are passed as end pixels; the called method clamps them to the last
        // pixel of the level.
        return getRasterImage(conn, pyramidLevel, 0, 0, 
                              (int)getGeometricDimension().getWidth(), (int)getGeometricDimension().getHeight());
    }

    /**
     * b needs one array per band: 4 with alpha (RGBA), 3 without. Each band is kept in its own
     * bank.
     */
    public static BufferedImage createBandedRGBImage(int width, int height, int bandSize, byte b[][], boolean hasAlpha) {
        int numBands;
        int numColorBands;
        if (hasAlpha) {
           numBands = 4;
           numColorBands = 3;
        }
        else {
           numBands = 3;
           numColorBands = 1;
        }
        int[] numBits = new int[numBands];
        int[] bankOffs = new int[numBands];
        int[] bandOffs = new int[numBands];

        for (int i=0; i < numBands; i++) {
            numBits[i] = bandSize;
            bankOffs[i] = 0;
            bandOffs[i] = i;
        }
        ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), numBits,
                                                    hasAlpha, false, ComponentColorModel.OPAQUE,
                                                    DataBuffer.TYPE_BYTE);
        SampleModel sm = new BandedSampleModel(DataBuffer.TYPE_BYTE, width, height, width, bandOffs, bankOffs);
        DataBuffer db = new DataBufferByte(b, width*height);
        WritableRaster newR = Raster.createWritableRaster(sm, db, new Point(0,0));
        BufferedImage bi = new BufferedImage(cm, newR, false, null);

        return bi;
    }

    public void setBlockSizeX(int blockSizeX) {
        this.blockSizeX = blockSizeX;
    }

    public void setBlockSizeY(int blockSizeY) {
        this.blockSizeY = blockSizeY;
    }

    public void setBlockSizeB(int blockSizeB) {
        this.blockSizeB = blockSizeB;
    }

    public void setMustBlock(boolean mustBlock) {
        this.mustBlock = mustBlock;
    }

    public void setDefaultRed(int defRed) {
        defaultRed = defRed;
    }

    public void setDefaultGreen(int defGreen) {
         defaultGreen = defGreen;
    }

    public void setDefaultBlue(int defBlue) {
        defaultBlue = defBlue;
    }

    public int getDefaultRed() {
        return defaultRed;
    }

    public int getDefaultGreen () {
         return defaultGreen;
    }

    public int getDefaultBlue () {
        return defaultBlue;
    }

    public void setViewerUse(boolean viewMode) {
        viewer = viewMode;
    }

    public boolean getViewerUse() {
        return viewer;
    }

    public int getInterleaving() {
        return metaObj.rasterInfo_interleaving;
    }

    public long getBandBlockSize() {
        return metaObj.rasterInfo_blocking_bandBlockSize;
    }


    public RenderedImage getRasterImage_mergeblocks (Connection conn,  int pyramidLevel, int startingX, int startingY, int endingX, int endingY)
        throws IOException, GeoRasterException, SQLException, Exception
    {
        byte[] geoData = null;

        // The end pixel is clamped to (size - 1) / 2^level, and the start to 0.
        int factor = (int)Math.pow(2, pyramidLevel);
        if (endingX > ((int)getGeometricDimension().getWidth()-1)/factor)
           endingX = ((int)getGeometricDimension().getWidth()-1)/factor;
        if (endingY > ((int)getGeometricDimension().getHeight()-1)/factor)
           endingY = ((int)getGeometricDimension().getHeight()-1)/factor;
        if (startingX < 0) {
           startingX = 0;
        }
        if (startingY < 0) {
           startingY = 0;
        }
        // Java division rounds toward zero, so pixel 0 gives block 0, not -1.
        int startingCol = (startingX -1)/getColumnBlockSizeA(pyramidLevel);
        int startingRow = (startingY -1)/getRowBlockSizeA(pyramidLevel);
        int endingCol = (endingX -1)/getColumnBlockSizeA(pyramidLevel);
        int endingRow = (endingY -1)/getRowBlockSizeA(pyramidLevel);

        if (startingCol < 0) {
           startingCol = 0;
        }
        if (startingRow < 0) {
           startingRow = 0;
        }

        if (endingCol > getTotalColumnBlocks()-1) {
           endingCol = getTotalColumnBlocks()-1;
        }
        if (endingRow > getTotalRowBlocks()-1) {
           endingRow = getTotalRowBlocks()-1;
        }
        
        // The last block holds the remainder. For width 1000 and blocks of 256 that is 1000 % 256
        // = 232; a remainder of 0 means a full block.
        int lastBlockWidth = getColumnBlockSizeA(pyramidLevel);
        int lastBlockHeight = getRowBlockSizeA(pyramidLevel);
        if (endingCol == getTotalColumnBlocks()-1) {
           lastBlockWidth = (int)getGeometricDimension().getWidth() % getColumnBlockSize(pyramidLevel);
           if (lastBlockWidth == 0) {
              lastBlockWidth = getColumnBlockSize(pyramidLevel);
           }
        }
        if (endingRow == getTotalRowBlocks()-1) {
           lastBlockHeight = (int)getGeometricDimension().getHeight() % getRowBlockSize(pyramidLevel);
           if (lastBlockHeight == 0) {
              lastBlockHeight = getRowBlockSize(pyramidLevel);
           }
        }

        // Full blocks plus the last block. For block columns 0..3: 3*256 + 232 = 1000.
        int blockWidth = (endingCol - startingCol)*getColumnBlockSize(pyramidLevel) + lastBlockWidth;
        int blockHeight = (endingRow - startingRow)*getRowBlockSize(pyramidLevel) + lastBlockHeight;

        geoData = getRasterData(conn, pyramidLevel, startingCol, startingRow, endingCol, endingRow);
        if (geoData == null) {
           throw new GeoRasterException("-13463;"+ "check specified parameters");
        }
        int width = endingX - startingX;
        int height = endingY - startingY;
        SampleModel sm = getSampleModel(blockWidth, blockHeight);
        if (sm == null) {
           throw new GeoRasterException("-13463;"+ "error reconstructing sample model");
        }
        DataBuffer db = buildDataBuffer(geoData, blockWidth, blockHeight);
        if (db == null) {
           throw new GeoRasterException("-13463;"+ "error constructing data buffer");
        }
        WritableRaster wr = null;
        ColorModel icm = getColorModel();
        if ((getNumBands() < 4) && (icm == null))
          throw new GeoRasterException("-13463;"+ "error reconstructing color model");
        wr = Raster.createWritableRaster(sm, db, new Point(0, 0));

        // The sub-image starts at the window's offset inside its first block.
        if (icm != null)
           return new BufferedImage(icm, wr, false, null).getSubimage(startingX-startingCol*getColumnBlockSize(pyramidLevel), startingY-startingRow*getRowBlockSize(pyramidLevel), endingX - startingX, endingY - startingY);

        SampleModel smm = getSampleModel(width, height);
        WritableRaster ww = Raster.createWritableRaster(smm, db, new Point(0, 0));
        TiledImage ti = new TiledImage(ww.getMinX(), ww.getMinY(), ww.getWidth(), ww.getHeight(), ww.getMinX(), ww.getMinY(), smm, null);
        ti.setData(wr);
        return ti;
    }

    /**
     * Repacks sub-byte rows that are packed back to back without byte alignment, so that each
     * output row starts on a byte boundary, padding padLeft bits per row. A padLeft of 0 or 8
     * means the rows are already aligned, and the array is returned as is.
     */
    protected byte[] padData1 (byte[] inArray, int padLeft, int startingCol, int endingCol, int startingRow, int endingRow) {
       if (padLeft == 0 || padLeft == 8)
          return inArray;

       int rowsLength = endingRow-startingRow+1;
       int bytesPerRow = inArray.length;
       int cellDepth = getCellDepth();
       // Output size is (input bits + padLeft bits per row) / 8. For 1-bit cells, 12 columns and 3
       // rows, the 36 input bits arrive as 5 bytes; (40 + 3*4) / 8 = 6 bytes, or 2 bytes per row.
       byte[] b = new byte[(int)((inArray.length*8 + rowsLength*padLeft)/8L)];
       int bitsPerRowReq = cellDepth * (endingCol - startingCol + 1);

       int bitsRead = 0;
       int newBits = 8;     // right shift applied to the following byte
       int oldBits = 0;     // left shift applied to the current byte
       int bRow = 0;
       int carryBits = 8;   // right shift to use from the next output byte on
       int keepBits = 0;    // left shift to use from the next output byte on

       // bitsRead counts the bits of the current row already taken. newBits and oldBits are the
       // shifts that merge the current byte with the following one.
       for (int i=0; i < bytesPerRow && bRow < b.length; i++) {
          byte bi = inArray[i];
          byte bi1 = (byte)0x00;
          if ((i+1) < bytesPerRow) {
             bi1 = inArray[i+1];
          }
          int bits = bitsRead + newBits;
          // The row ends inside this byte. The shifts for the next row are recalculated from the
          // bits left over.
          if (bits >= bitsPerRowReq) {
             // the row ends in this byte, so the shifts change for the next row
             carryBits = bits - bitsPerRowReq;
             keepBits = 8 - carryBits;
             // The same input byte is processed again, because it also holds the first bits of the
             // next row.
             i--;
             bitsRead = 0;
          } else {
             bitsRead = bits + oldBits;
             if (bitsRead > bitsPerRowReq) {
                carryBits = newBits + bitsRead - bitsPerRowReq;
                keepBits = 8 - carryBits;
                bitsRead = 0;
             }
             if (bitsRead == bitsPerRowReq) {
                bitsRead = 0;
             }
          }
          // Takes the high part from the current byte and the low part from the next byte. Past
          // the last byte, the next byte is taken as zero.
          b[bRow] = (byte)((((bi & 0xff) << oldBits & 0xff) | ((bi1 & 0xff) >> newBits & 0xff))&0xff);
          bRow++;
          newBits = carryBits;
          oldBits = keepBits;
       }
       return b;
    }

    private byte[] padData (byte[] inArray, int padLeft, int startingCol, int endingCol, int startingRow, int endingRow) {
       int rowsLength = endingRow-startingRow+1;
       byte[] b = new byte[inArray.length+rowsLength*(padLeft)];

       int bytesPerRowReq = getCellDepth() * (endingCol - startingCol + 1)/8;

       int bColIdx = 0;
       int ctr = 0;
       byte[] ii = inArray;
       for (int i=0; i < rowsLength; i++) {
          int r;
          for (r = 0; r < bytesPerRowReq; r++) {
              b[ctr++] = ii[r];
              bColIdx++;
          }
          if (bColIdx >= inArray.length) {
             break;
          }
          b[ctr++] = ii[r];
          byte[] ii1 = new byte[inArray.length-bColIdx+1];
          int ii1Ctr = 0;
          for (int k=r; k < ii.length; k++) {
              byte bi = ii[k];
              byte bi1 = (byte)0x00;
              if ((k+1) < ii.length) {
                  bi1 = ii[k+1];
              }
             byte b1 = (byte)((((bi & 0xff) << (8-padLeft) & 0xff) | ((bi1 & 0xff) >> padLeft & 0xff))&0xff);
             ii1[ii1Ctr] = b1;
             ii1Ctr++;
          }
          ii = ii1;
          ii1 = null;
       }
       return b;
    }

    /**
     * Returns a fully constructed JAI RenderedImage for a pyramid layer of a GeoRaster object.
     * <p>
     * The client must provide an open database connection (<i>conn</i>
     * parameter) that is connected to the database that contains the 
     * GeoRaster object.
     * </p><p>
     * The <i>pyramidLevel</i> is an integer that identifies the raster
     * content's pyramid layer, with level 0 being the most detailed level.
     * </p><p>
     * The start and end pixels give the first and the last pixel to return; both are included.
     * End values beyond the pyramid layer are reduced to its last pixel, and negative start
     * values are set to 0.  For each pyramid level, the GeoRaster pixels are numbered from (0,0)
     * to the width and height of that pyramid level minus one.
     * </p><p>
     * Returns null when another subset has been requested while the data was read.
     * </p>
     *
     * @param conn 	an open connection to the database
     * @param pyramidLevel	the pyramid layer number to retrieve
     * @param inputStartPixXX	the x value of the starting pixel (top left-most pixel)
     * @param inputStartPixYY	the Y value of the starting pixel (top left-most pixel)
     * @param inputEndPixXX	the X value of the ending pixel (bottom right-most pixel)
     * @param inputEndPixYY	the Y value of the ending pixel (bottom right-most pixel)
     *
     * @return RenderedImage
     * @exception SQLException - raised by Oracle database access
     * @exception GeoRasterException - raised by other GeoRaster specific errors
     */
    public RenderedImage getRasterImage (Connection conn, 
                                         int pyramidLevel,
                                         int inputStartPixXX, int inputStartPixYY, 
                                         int inputEndPixXX, int inputEndPixYY) throws IOException, GeoRasterException, SQLException, Exception
    {
        // Clamps the window to the pyramid layer, then moves it to the raster's cell coordinates.
        // For sub-byte cells it widens each row to whole bytes, fetches the subset and wraps it in
        // an image.
        byte[] geoData = null;

        // The last pixel of a level is width / 2^level - 1. For a width of 1000 at level 2 that is
        // 250 - 1 = 249. Larger end values are reduced to it.
        if (inputEndPixXX > (int)(getGeometricDimension().getWidth()/(Math.pow(2, pyramidLevel)))-1) {
           inputEndPixXX = (int)(getGeometricDimension().getWidth()/(Math.pow(2, pyramidLevel)))-1;
        }
        if (inputEndPixYY > (int)(getGeometricDimension().getHeight()/(Math.pow(2, pyramidLevel)))-1) {
           inputEndPixYY = (int)(getGeometricDimension().getHeight()/(Math.pow(2, pyramidLevel)))-1;
        }
        if (inputStartPixXX < 0) {
           inputStartPixXX = 0;
        }
        if (inputStartPixYY < 0) {
           inputStartPixYY = 0;
        }

        // Pixel positions in this API start at 0; the metadata gives the offset of the raster's
        // upper-left cell (getULTCol/getULTRow), which is added here.
        int startPixXX = inputStartPixXX+metaObj.getULTCol();
        int endPixXX = inputEndPixXX+metaObj.getULTCol();
        int startPixYY = inputStartPixYY+metaObj.getULTRow();
        int endPixYY = inputEndPixYY+metaObj.getULTRow();

        boolean subPad = false;
        int lefts = 0;

        int startingCol = startPixXX;
        int endingCol = endPixXX;
        int startingRow = startPixYY;
        int endingRow = endPixYY;
        int widUsed = endingCol-startingCol+1;
        // widen rows of sub-byte cells to whole bytes
        if (getCellDepth() < 8) {
           // Widens the row to a whole number of bytes. For 1-bit cells and 10 columns, rights =
           // 10, lefts = 6 and widUsed = 16.
           int rights = widUsed*getCellDepth();
           lefts = 8-(rights%8);
           widUsed = (rights+lefts)/getCellDepth();
           // When the widened row would pass the right edge of the layer, the width is recomputed
           // from the columns left to the edge. subPad is set so padData1 byte-aligns each row
           // after the fetch.
           if (startingCol+widUsed-1 > (int)getGeometricDimension().getWidth()/((int)Math.pow(2, pyramidLevel))-1) {
              rights = (((int)getGeometricDimension().getWidth()/((int)Math.pow(2, pyramidLevel))-startingCol))*getCellDepth();
              lefts = 8-(rights%8);
              if (lefts == 8) lefts = 0;
              widUsed = (rights+lefts)/getCellDepth();
              subPad = true;
           }
        }

        endingCol = startingCol+widUsed-1;
        // The request is recorded before the fetch. getRasterSubset_Comp and _NoComp compare these
        // fields chunk by chunk and give up with null once they have changed, so setting them
        // after the call would not work.
        m_startPixX = startingCol;
        m_startPixY = startingRow;
        m_endPixX = endingCol;
        m_endPixY = endingRow;
        m_pyramidLevel = pyramidLevel;
        geoData = getRasterSubset(conn, pyramidLevel, startingCol, startingRow, endingCol, endingRow);
        // null means the fetch was dropped in favour of a newer request. It is passed on to the
        // caller rather than treated as an error.
        if (geoData == null) {
           return null;
        }
        if (subPad) {
           // The database answers the window up to the layer's right edge, so padData1 gets that
           // edge as the end column: the bit count per row is the real row width.
           geoData = padData1(geoData, lefts, startingCol, (int)getGeometricDimension().getWidth()/((int)Math.pow(2, pyramidLevel))-1, startingRow, endingRow);
        }

        int width = geoData.length;
        int pWidth = endingCol - startingCol + 1;
        int pHeight = endingRow - startingRow + 1;
        // isMPP switches getSampleModel to packed sample models. Once set, it stays true for this
        // object.
        if (getCellDepth() < 8) {
           isMPP = true;
        }
        if (geoData == null) {
           throw new GeoRasterException("-13463;"+ "check specified parameters");
        }
        int w = endingCol - startingCol + 1;
        int h = endingRow - startingRow + 1;
        // The sample model and buffer use the widened width w, so every row starts on a byte.
        SampleModel sm = getSampleModel(w, h);
        if (sm == null) {
           throw new GeoRasterException("-13463;"+ "error reconstructing sample model");
        }
        DataBuffer db = buildDataBuffer(geoData, w, h);
        if (db == null) {
           throw new GeoRasterException("-13463;"+ "error constructing data buffer");
        }
        WritableRaster wr = null;
        ColorModel icm = getColorModel();
        if ((getNumBands() < 4) && (icm == null))
          throw new GeoRasterException("-13463;"+ "error reconstructing color model");
        wr = Raster.createWritableRaster(sm, db, new Point(0, 0));

        // The image is cut back to the requested size, which drops any columns added for byte
        // alignment.
        if (icm != null)
           return new BufferedImage(icm, wr, false, null).getSubimage(0, 0, endPixXX-startPixXX+1, endPixYY-startPixYY+1);

        // Without a colour model (more than 3 bands outside viewer mode), a TiledImage of the
        // requested size is returned instead.
        SampleModel smm = getSampleModel(endPixXX-startPixXX+1, endPixYY-startPixYY+1);
        WritableRaster ww = Raster.createWritableRaster(smm, db, new Point(0, 0));
        TiledImage ti = new TiledImage(ww.getMinX(), ww.getMinY(), ww.getWidth(), ww.getHeight(), ww.getMinX(), ww.getMinY(), smm, null);
        ti.setData(wr);
        return ti;
    }

    public Image getBandImage (Connection conn) {
        return null;
    }

    public Image getBandImage (Connection conn, 
                               int pyramidLevel, int band,
                               int startingX, int startingY) {
        return null;
    }

    /**
     * JGeoRaster.load() acquires a STRUCT representing a SDO_GEORASTER object 
     * and returns the JGeoRaster representation. 
     * This public method can be used, for example, after:
     * <ul>
     *   <li>Executing an SQL query to get the georaster object into a STRUCT
     *   <li>Obtaining a SDO_GEORASTER object from PL/SQL
     *   <li>Invoking a JPublisher-type call to get a SDO_GEORASTER object
     * </ul>
     * <p>
     * JGeoRaster.load(), JGeoRaster.loadWithoutMetadata(), 
     * and JRaster.load(STRUCT) are the methods necessary to transfer
     * database information into JDBC types and corresponding JAVA objects.
     * </p>
     *
     * The following is an example of how to get the JGeoRaster object:
     *
     * <p>
     * <code><pre>
     *
     * PreparedStatement prStmt = null;
     * ResultSet rs = null;
     * .
     * .
     * .
     * prStmt = conn.prepareStatement("select a.* from rdt_table a where rasterid = ?");
     * prStmt.setInt(1, rasterid);
     * rs = prStmt.executeQuery();
     * while (rs.next()) {
     *   STRUCT st = rs.getObject("MD_IMAGE");  // The SDO_GEORASTER column is "MD_IMAGE"
     * }
     * rs.close();
     * JGeoRaster gr = JGeoRaster.load(st);
     * gr.getRasterDataTable();
     *
     * </pre></code>
     *
     * @param struct the SDO_GEORASTER object
     * @return JGeoRaster object
     * @exception SQLException    raised by Oracle
     * @exception GeoRasterException    raised by other GeoRaster operations
     */
    public static final JGeoRaster load ( STRUCT struct )
        throws SQLException, GeoRasterException
    {
        // Attribute order of SDO_GEORASTER: rasterType, spatialExtent, rasterDataTable, rasterID,
        // metadata. store(Connection) writes them in the same order.
        Datum [] attrs = struct.getOracleAttributes();

        int  rasterType = 0;
        JGeometry spatialExtent = null;
        String    rasterDataTable = null;
        int    rasterId = 0;
        String    metadata = null;
        STRUCT s;

        if(attrs[0] != null)
            rasterType = attrs[0].intValue();
        s = (STRUCT)attrs[1];
        if(s != null)
            spatialExtent = JGeometry.load(s);
        // A raster data table and a raster ID are both required; without them the object cannot be
        // read.
        if(attrs[2] != null && attrs[3] != null) {
            try {
                rasterDataTable = new String(attrs[2].getBytes(), "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                throw new GeoRasterException("-13463;"+
		                     "Database's character set is not supported by this client.");
            }
            // The table name is upper-cased, and checkXSchema and the SQL built from it use it in
            // that form.
            rasterDataTable = rasterDataTable.toUpperCase();
            rasterId = attrs[3].intValue();
            OPAQUE op = (OPAQUE)attrs[4];
            if (op != null) {
                metadata = XMLType.createXML(op).getStringVal();
	    }
            s = null;
            attrs = null;
            op = null;
        }
        else {
            throw new GeoRasterException("-13482;");
        }
        return new JGeoRaster(rasterType, spatialExtent, rasterDataTable, rasterId, metadata);
    }

    /**
     * JGeoRaster.load() acquires a STRUCT representing a SDO_GEORASTER object 
     * and returns the JGeoRaster representation. 
     * This public method can be used, for example, after:
     * <ul>
     *   <li>Executing an SQL query to get the georaster object into a STRUCT
     *   <li>Obtaining a SDO_GEORASTER object from PL/SQL
     *   <li>Invoking a JPublisher-type call to get a SDO_GEORASTER object
     * </ul>
     * <p>
     * JGeoRaster.load(), JGeoRaster.loadWithoutMetadata(), 
     * and JRaster.load(STRUCT) are the methods necessary to transfer
     * database information into JDBC types and corresponding JAVA objects.
     * </p>
     *
     * @param struct the SDO_GEORASTER object
     * @param con connection
     * @param overwrite delete the existing raster blocks of the object
     * @return JGeoRaster object
     * @exception SQLException    raised by Oracle
     * @exception GeoRasterException    raised by other GeoRaster operations
     *
     * @see		#load(STRUCT)
     */
    public static final JGeoRaster load ( STRUCT struct, Connection con, boolean overwrite )
        throws SQLException, GeoRasterException, Exception
    {
        Datum [] attrs = struct.getOracleAttributes();

        int  rasterType = 0;
        JGeometry spatialExtent = null;
        String    rasterDataTable = null;
        int    rasterId = 0;
        String    metadata = null;
        STRUCT s;

        if(attrs[0] != null)
            rasterType = attrs[0].intValue();
        s = (STRUCT)attrs[1];
        if(s != null)
            spatialExtent = JGeometry.load(s);
        if(attrs[2] != null && attrs[3] != null) {
            try {
                rasterDataTable = new String(attrs[2].getBytes(), "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                throw new GeoRasterException("-13463;"+ "Database's character set is not supported by this client.");
            }
            rasterDataTable = rasterDataTable.toUpperCase();
            rasterId = attrs[3].intValue();
            OPAQUE op = (OPAQUE)attrs[4];
            if (op != null) {
                metadata = XMLType.createXML(op).getStringVal();
            }
            s = null;
            attrs = null;
            op = null;
        }
        else {
            throw new GeoRasterException("-13482;");
        }
        // checkXSchema sets rdt_owner and rdt_name, which overwriteHandler and all block queries
        // need, so it must run first.
        JGeoRaster georObj = new JGeoRaster(rasterType, spatialExtent, rasterDataTable, rasterId, metadata);
        georObj.checkXSchema(con);
        // With overwrite, every block of this raster ID is deleted before the object is checked in
        // the system data view. The rows are gone even when that check fails.
        if (overwrite) {
            georObj.overwriteHandler(con);
        }
        return georObj;
    }

    private void overwriteHandler(Connection conn)
        throws SQLException, GeoRasterException
    {
        // Deletes all blocks of this raster ID at every pyramid level. rdt_owner and rdt_name must
        // be set first.
        CallableStatement st = conn.prepareCall("delete from " + rdt_owner+"."+rdt_name + " where rasterid = "+rasterId);
        st.execute();
        st.close();
        ResultSet rs = null;
        String tableName = null, colName = null;
        String query = "select table_name, column_name from all_sdo_geor_sysdata where raster_id = ? and rdt_table_name = ?";
        PreparedStatement ps = conn.prepareStatement(query);
        ps.setInt(1, rasterId);
        ps.setString(2, rdt_name);
        rs = ps.executeQuery();
        if  (rs.next()) {
            tableName = rs.getString(1);
            colName = rs.getString(2);
        }
        rs.close();
        ps.close();

        if ((tableName == null) || (colName == null)) 
            throw new GeoRasterException("-13463;"+ "GeoRaster object with rasterId = " +
                                         rasterId+ ", rdt = " +rasterDataTable+
                                         " not found in system data view. " +
                                         "\nPlease create DML trigger for its table and column. Do: " +
                                         "\nsdo_geor_utl.createDMLTrigger('tableName','columnName')");
    }
    
    public void checkXSchema(Connection conn)
        throws SQLException, GeoRasterException, Exception
    {
        ResultSet rs = null;
        PreparedStatement ps =null;
        String own = "";
        int ctr = 0;
        String query = null;
        String str = null;
        try {
            StringTokenizer tok = null;
            // A name of the form OWNER.TABLE is split in two; otherwise the owner stays "" until
            // the lookup below.
            tok = new StringTokenizer(rasterDataTable, ".");
            if (tok.countTokens() == 2) {
               rdt_owner = tok.nextToken();
               rdt_owner = rdt_owner.toUpperCase();
               rdt_name = tok.nextToken();
               rdt_name = rdt_name.toUpperCase();
            } else {
               rdt_name = rasterDataTable;
            }
            // Exactly one owner must have a raster data table of this name. No match and several
            // matches are both refused.
            query = "select unique owner from all_sdo_geor_sysdata where rdt_table_name = ?";
            ps = conn.prepareStatement(query);
            ps.setString(1, rdt_name);
            rs = ps.executeQuery();
            while (rs.next()) {
                str = rs.getString(1);
                ctr++;
            }
            own = str;

            // This check must come before own is used: with no rows, own is null.
            if (ctr != 1) {
                throw new GeoRasterException("-13403;");
            }

            int differentOwners = (conn.getMetaData().getUserName().toUpperCase()).compareTo(own.toUpperCase());
            // Refused only when the connected user is not the owner, an owner was given, and it
            // differs from the registered one.
            if ((differentOwners != 0) && (rdt_owner.compareTo("") != 0) && (rdt_owner.toUpperCase().compareTo(own.toUpperCase()) != 0))
                throw new GeoRasterException("-13403;");
            // From here on, the registered owner is always used to qualify the table.
            rdt_owner = own;

        } catch (Exception e) {
             throw e;
        } finally {
            if (ps != null)
                ps.close();
            if (rs != null)
                rs.close();
        }
    }
    
    /**
     * metaObj stays null, so every method that reads metadata needs loadMetadata first.
     */
    public static final JGeoRaster loadWithoutMetadata ( STRUCT struct )
        throws SQLException, GeoRasterException
    {
        Datum [] attrs = struct.getOracleAttributes();

        int  rasterType = 0;
        JGeometry spatialExtent = null;
        String    rasterDataTable = null;
        int    rasterId = 0;
        String    metadata = null;
        STRUCT s;

        if(attrs[0] != null)
            rasterType = attrs[0].intValue();
        s = (STRUCT)attrs[1];
        if(s != null)
            spatialExtent = JGeometry.load(s);
        if(attrs[2] != null && attrs[3] != null) {
            try {
                rasterDataTable = new String(attrs[2].getBytes(), "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                throw new GeoRasterException("-13463;"+
				"Database's character set is not supported by this client.");
            }
            rasterDataTable = rasterDataTable.toUpperCase();
            rasterId = attrs[3].intValue();
            s = null;
            attrs = null;
        }
        else {
            throw new GeoRasterException("-13482;");
        }
	return new JGeoRaster(rasterType, spatialExtent, rasterDataTable, rasterId, metadata);
    }

    public boolean loadMetadata (Connection conn, String schema, String column)
	throws SQLException
    {
        // Returns false for null arguments and when no row matches. schema is used as the table
        // name and column as the SDO_GEORASTER column.
        if (conn == null || schema == null || column == null || rasterDataTable == null)
            return false;
        boolean dotFound = false;
        StringTokenizer tok = new StringTokenizer(rasterDataTable, ".");
        if (tok.countTokens() == 2)
           dotFound = true;
        StringBuffer qSb = null;
        String query = null;
        qSb = (new StringBuffer()).append("select geortb.").append(column).append(".metadata.getClobVal() from ")
                .append(schema).append(" geortb where ")
                .append(" geortb.").append(column).append(".rasterid = ").append(rasterId)
                .append(" and ").append("geortb.").append(column).append(".rasterdatatable = ?");
        query = qSb.toString();
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = conn.prepareStatement(query);
            // The raster data table is bound as owner.name only when the stored name had an owner
            // part, matching how load kept it. rdt_owner and rdt_name come from checkXSchema.
            if (dotFound)
                st.setString(1, rdt_owner + "." + rdt_name);
            else
                st.setString(1, rdt_name);
            rs = st.executeQuery();

            if (!rs.next())
               return false;
            CLOB cl = (CLOB)rs.getClob(1);
            String meta = cl.getSubString(1L,(int)cl.length());
            if (meta != null) {
                metaObj = new JGeoRasterMeta(meta);
                defaultRed = metaObj.objectInfo_defaultRed;
                defaultGreen = metaObj.objectInfo_defaultGreen;
                defaultBlue = metaObj.objectInfo_defaultBlue;
            }
            return true;
        }
        catch (Exception e)
        {
            // Any error, including metadata parse errors, comes back as an SQLException carrying
            // only the message.
            throw new SQLException(e.getMessage());
        }
        finally
        {
            try {
                if (rs != null)
                    rs.close();
                if (st != null)
                    st.close();
            }
            catch (Exception ignore) {}
        }
    }

    private byte[] mergeBlocks(ArrayList al, int pyramidLevel)
        throws Exception
    {
        // Merges every block of the raster, from block 0,0 to the last row and column.
        return mergeBlocks(al, 0, 0, getTotalColumnBlocks()-1, getTotalRowBlocks()-1, pyramidLevel);
    }

    /**
     * Turns one BIL block into BIP order. For 2 bands, 3 columns and 8 bits, the row bytes R0 R1
     * R2 G0 G1 G2 become R0 G0 R1 G1 R2 G2. A single-band raster is returned unchanged.
     */
    private byte[] convertBILToBIP (byte[] data, int bandCount, int pyramidLevel, int columnBlocksWid) {
        if (getNumBands() == 1)
           return data;
        // A row holds at most one block width of cells, even when a wider window is passed in.
        int numCols = Math.min(columnBlocksWid, getColumnBlockSizeA(pyramidLevel));
        byte[] destBip = new byte[data.length];
        int cellBytes = getCellDepth()/8;
        // end of the current line of the first band, and start of the next line
        int pos = numCols*cellBytes;
        int pos2 = numCols*bandCount*cellBytes;
        int src = 0, dest = 0;
        // pos marks the end of band 0 of the current row, and pos2 the start of the next row. When
        // src reaches pos, it jumps to the next row.
        while (dest < data.length) {
            if (src == pos) {
                src = pos2;
                pos = src + numCols*cellBytes;
                pos2 = src + numCols*bandCount*cellBytes;
            }
            for (int band = 0; band < bandCount; band++) {
                for (int znd = 0; znd < getCellDepth()/8; znd++) {
                    destBip[dest] = data[src+band*numCols*cellBytes+znd];
                    dest++;
                }
            }
            src = src + getCellDepth()/8;
        }
        data = null;
        return destBip;
    }

    /**
     * Turns BSQ data into BIP order, where each band is a plane of wid*hgt cells. For 2 bands of 4
     * cells, A0..A3 B0..B3 becomes A0 B0 A1 B1 A2 B2 A3 B3.
     */
    private byte[] convertBSQToBIP (byte[] data, int bandCount, int pyramidLevel, int wid, int hgt) {
        if (getNumBands() == 1)
           return data;
        byte[] destBip = new byte[data.length];
        int cellBytes = getCellDepth()/8;
        // end of the first band plane, and start of the next band group
        int pos = wid*hgt*cellBytes;
        int pos2 = wid*hgt*bandCount*cellBytes;
        int src = 0, dest = 0;
        while (dest < data.length) {
            if (src == pos) {
                src = pos2;
                pos = src + wid*hgt*cellBytes;
                pos2 = src + wid*hgt*bandCount*cellBytes;
            }
            for (int band = 0; band < bandCount; band++) {
                for (int znd = 0; znd < getCellDepth()/8; znd++) {
                    // The bytes of a multi-byte cell are copied in order, so the byte order is
                    // kept.
                    destBip[dest] = data[src+band*wid*hgt*cellBytes+znd];
                    dest++;
                }
            }
            src = src + getCellDepth()/8;
        }
        data = null;
        return destBip;
    }


    /**
     * Merges the raster blocks in al into one pixel-interleaved byte array covering block columns
     * startingCol..endingCol and block rows startingRow..endingRow. Each block is placed by its
     * own row and column number, so the order of al does not matter, except that the first entry
     * sets blockSizeReduction. In viewer mode only the default red, green and blue bands are kept.
     */
    private byte[] mergeBlocks(ArrayList al, int startingCol, int startingRow, int endingCol, int endingRow, int pyramidLevel)
        throws SQLException, IOException, GeoRasterException
    {
      // Bytes per cell. Sub-byte depths are counted as 1, so a 1-bit raster still moves one byte
      // per step.
      int pixelStride = getCellDepth()/8;
      if (pixelStride == 0) pixelStride = 1;
      int numBands = getNumBands();
      int numBands1 = numBands;
      // A 2-band raster shown by the viewer is laid out as 3 output bands (numBands1), matching
      // the 3-band colour model and sample model built for viewer output.
      if (numBands == 2 && viewer) {
          numBands1 = 3;
      }
      if (((numBands > 3) || (numBands == 2)) && viewer)
         numBands = 3;
      int wid = endingCol - startingCol + 1;
      int hgt = endingRow - startingRow + 1;

      int totalColumnBlocks = getTotalColumnBlocks();
      int totalRowBlocks = getTotalRowBlocks();
      int rowBlockSize = getRowBlockSize(pyramidLevel);
      int rowBlockSizeA = getRowBlockSizeA(pyramidLevel);
      int columnBlockSize = getColumnBlockSize(pyramidLevel);
      int columnBlockSizeA = getColumnBlockSizeA(pyramidLevel);
      JRaster jr = null;
      try {
          // al must hold at least one block. An empty list ends here with an error instead of
          // producing an all-zero image.
          jr = (JRaster) al.get(0);
      }
      catch (IndexOutOfBoundsException e) {
          throw new GeoRasterException("-13463;No data found for retrieval.");
      }
      // Ratio of the expected cells per block to the bytes actually stored in the first block. For
      // example, a 256x256 block (65536 cells) holding 16384 bytes gives 4, so column sizes are
      // divided by 4. When the stored block is larger, as with several bands, the ratio is 0 and
      // is forced to 1.
      int blockSizeReduction = columnBlockSizeA*rowBlockSizeA/jr.getRasterBlock().length;
      if (blockSizeReduction == 0)
         blockSizeReduction = 1;
    
      columnBlockSizeA /= blockSizeReduction; columnBlockSize /= blockSizeReduction;
      byte[] ret = new byte[wid*rowBlockSizeA*hgt*columnBlockSizeA*numBands1*pixelStride*pixelStride];

      Vector rasterBlock = new Vector();
      // One slot per block of the window, at index rowBlock*wid + columnBlock. Blocks that are
      // skipped leave their slot null.
      rasterBlock.setSize(wid*hgt);
      int lastRowOverFlow = 0;
      int lastColumnOverFlow = 0;
      int lastRowSize = 0;

      for (int i=0; i < al.size(); i++) {
           
           if (lastColumnOverFlow != 0) {
                lastColumnOverFlow = 0;
           }
           if (lastRowOverFlow != 0) {
                lastRowOverFlow = 0;
           }
           jr = (JRaster) al.get(i);
           int layerNum = jr.getLayerNumber();
           int tBB = getTotalBandBlocks();
           int bbSize = metaObj.rasterInfo_blocking_bandBlockSize;
           // Fills in band blocking that the metadata leaves as 0. For example, 7 bands with a
           // band block size of 3 gives 3 band blocks; with both values 0, all bands are in a
           // single band block.
           if (tBB == 0 && bbSize == 0) {
              tBB = 1;
              bbSize = numBands1;
           }
           else if (bbSize == 0) {
              bbSize = (int) Math.ceil((double)numBands1/(double)tBB);
           }
           else {
              if (tBB == 0) {
                 tBB = (int) Math.ceil((double)numBands1 / (double)bbSize);
              }
           }
           int blockBandSize = bbSize;
           // The last band block may hold fewer bands. With 7 bands and size 3, block 2 holds 7 %
           // 3 = 1 band.
           if ((layerNum == tBB-1) && (numBands1 % bbSize != 0))
              blockBandSize = numBands1 % bbSize;
           int startBlockBand = layerNum*bbSize;
           int bandBlockCount = 0;
           // Counts how many of the 1-based default bands fall in this band block. In viewer mode,
           // a block with none of them contributes nothing and is not unpacked.
           for (int blockBand = 0; blockBand < blockBandSize; blockBand++) {
                if ((startBlockBand+blockBand == defaultBlue-1) || (startBlockBand+blockBand == defaultGreen-1) || (startBlockBand+blockBand == defaultRed-1)) {
                   bandBlockCount++;
                }
           }
           // in viewer mode, blocks without any displayed band are skipped
           if (bandBlockCount != 0 || !viewer) {
           int rowBlock = jr.getRowNumber()-startingRow;
           // Blocks in the last block row or column are wider or taller than the raster, so their
           // padding is trimmed below.
           if (jr.getRowNumber() == totalRowBlocks-1)
               lastRowOverFlow = 1;
           int columnBlock = jr.getColumnNumber()-startingCol;
           if (jr.getColumnNumber() == totalColumnBlocks-1)
               lastColumnOverFlow = 1;

           byte[] geoData = jr.getRasterBlock();

           // Brings BSQ and BIL blocks into BIP order first, so the loop below can always read
           // band-after-band for each pixel. BIP data is used as stored.
           switch (metaObj.rasterInfo_interleaving) {
                case FORMAT_BSQ:
                    if (getNumBands() > 1)
                       geoData = convertBSQToBIP(geoData, blockBandSize, pyramidLevel, columnBlockSizeA, rowBlockSizeA);
                    break;
                case FORMAT_BIL:
                    geoData = convertBILToBIP(geoData, blockBandSize, pyramidLevel, wid*columnBlockSize);
                    break;
                default:
                    break;
           }

           // rws is the byte rows kept from this block, clmns the bytes kept per row, and rowSamples
           // the samples kept per row.
           int rws = rowBlockSizeA*pixelStride; // Rows to process
           int clmns = numBands*(columnBlockSizeA)*pixelStride; // Columns to process
           int rowSamples = numBands*(columnBlockSizeA); // Samples per row of the block
           if (lastRowOverFlow != 0) {
                // Rows in the last block row. For 1000 rows, block size 256 and 4 row blocks this
                // is 256 - (1024 - 1000) = 232. The value is kept in lastRowSize for the final
                // assembly.
                rws = (rowBlockSizeA-((rowBlockSizeA*totalRowBlocks)-metaObj.rasterInfo_dimensionSize_row))*pixelStride;
                lastRowSize = rws;
           }
           if (lastColumnOverFlow != 0) {
                // Columns in the last block column, trimmed the same way. For 1000 columns, block
                // size 256, 4 column blocks, 3 bands and 8 bits this gives 3 * 232 = 696 bytes per
                // row.
                clmns = numBands*((columnBlockSizeA) - ((columnBlockSizeA*totalColumnBlocks)-metaObj.rasterInfo_dimensionSize_column/blockSizeReduction))*pixelStride;
                rowSamples = numBands*((columnBlockSizeA) - ((columnBlockSizeA*totalColumnBlocks)-metaObj.rasterInfo_dimensionSize_column/blockSizeReduction));
           }
           int rowIdx = 0;
           byte[][] rowColsData = (byte[][])rasterBlock.elementAt(rowBlock*wid+columnBlock);
           if (rowColsData == null) {
              rowColsData = new byte[rws][clmns];
           }

           int band = 0;           // band within the block
           int col = 0;            // pixel within the current row
           int retPix = 0;         // byte within the current cell
           boolean skip1 = false;  // process the same byte again for another display band
           boolean mapped = false;
           boolean redDone = false;
           boolean greenDone = false;
           boolean blueDone = false;
           // Walks the block bytes in BIP order. band is the band within the block, col is the
           // pixel within the current row, and retPix is the byte within the current cell. One
           // pass places one byte into one output band.
           for (int pixel = 0; pixel < geoData.length; pixel++) {
                int blockLoc = band+(bbSize*layerNum);
                if (!skip1) {
                   redDone = false;
                   greenDone = false;
                   blueDone = false;
                }
                // A band chosen for two or three colours is written once per colour. skip1 makes
                // the next pass reread the same byte (pixel--). The Done flags, which are not
                // reset on such a pass, keep a colour from being written twice. band does not
                // advance until the last colour has been taken.
                if (skip1) {
                   pixel--;
                   skip1 = false;
                }
                int target = -1;
                // In viewer mode, bytes of bands that are not a default band are passed over, but
                // the band and column counters still advance to stay aligned with the input.
                if (viewer) {
                   if (blockLoc != defaultBlue-1 && blockLoc != defaultGreen-1 && blockLoc != defaultRed-1) {
                      if (++retPix == pixelStride) {
                          retPix = 0;
                          if (!skip1)
                             band++;
                      }
                      if (band == bbSize) {
                          band = 0;
                          col++;
                      }
                      continue;
                   }
                   if (blockLoc == defaultRed-1 && !redDone) {
                      if (mapped) {
                         skip1 = true;
                      } else {
                         target = 0;
                         mapped = true;
                         redDone = true;
                      }
                   }
                   if (blockLoc == defaultGreen-1 && !greenDone) {
                      if (mapped) {
                         skip1 = true;
                      } else {
                         // Output positions are clamped to the number of output bands. With a
                         // single gray output band, red, green and blue all go to position 0.
                         target = Math.min(1, numBands-1);
                         mapped = true;
                         greenDone = true;
                      }
                   }
                   if (blockLoc == defaultBlue-1 && !blueDone) {
                      if (mapped) {
                         skip1 = true;
                      } else {
                         target = Math.min(2, numBands-1);
                         blueDone = true;
                      }
                   }
                   // mapped only guards one pass. Clearing it lets the repeated pass claim the
                   // next colour of the same band.
                   mapped = false;
                   if (target < 0) {
                      continue;
                   }
                } else {
                   target = blockLoc;
                }
                // Byte position in the output row: pixelStride*(target + col*numBands) + retPix.
                // For 3 output bands at 16 bits, pixel 2 band 1 byte 0 lands at 2*(1+6)+0 = 14.
                int rowValue = pixelStride*target + pixelStride*col*numBands + retPix;
                // The output row is full, so the next block row starts.
                if (rowValue >= clmns) {
                   // row is full: go on with the next row of the block
                   col = 0;
                   rowValue = target + col*numBands + retPix;
                   rowIdx++;
                   // Moves the input past the padding cells at the end of a stored row of the last
                   // column block. With bbSize 3, block width 256 and 232 kept columns at 8 bits,
                   // 3*256 - 3*232 = 72 bytes are skipped. For inner blocks this is 0.
                   pixel = pixel + bbSize*columnBlockSizeA*pixelStride - bbSize*rowSamples*pixelStride/numBands;
                }
                // Stops once the kept rows are filled, so padding rows of the last block row are
                // never copied.
                if (rowIdx >= rws) {
                   break;
                }
                try {
                   rowColsData[rowIdx][rowValue] = geoData[pixel];
                }
                catch (ArrayIndexOutOfBoundsException ex) {
                   throw ex;
                }
                // The band advances only after all bytes of a cell are placed. While a byte is
                // being repeated for another colour, band stays put.
                if (++retPix == pixelStride) {
                   retPix = 0;
                   if (!skip1)
                      band++;
                }
                if (band == bbSize) {
                   band = 0;
                   col++;
                }
           }
           rasterBlock.setElementAt(rowColsData, rowBlock*wid+columnBlock);
           rowColsData = null;
           geoData = null;
        }
      }

      // Assembles the result line by line: for each block row, each line is the concatenation of
      // that line from every block, left to right.
      int lastRow = 0;
      int ctr = 0;
      int currRow = startingRow;
      for (int r = 0; r < hgt; r++) {
           if (currRow == totalRowBlocks-1) {
               lastRow = 1;
           }
           // The last block row contributes only lastRowSize lines. That value is set only when a
           // block of the last row was processed above.
           int rSize = rowBlockSize;
           if (lastRow != 0) {
               rSize = lastRowSize;
           }
           for (int line = 0; line < rSize; line++) {
                // Stops at the vector's size, and never takes more than wid blocks per block row.
                for (int k = r*wid; k < (r+1)*wid && k < rasterBlock.size(); k++) {
                     byte[][] rowColsData = (byte[][]) rasterBlock.get(k);
                     try {
                         System.arraycopy(rowColsData[line], 0, ret, ctr, rowColsData[line].length);
                     }
                     catch (ArrayIndexOutOfBoundsException arx) {
                         throw arx;
                     }
                     ctr += rowColsData[line].length;
                }
           }
           currRow++;
      }
      return ret;
    }

    private BufferedImage toImage (byte[] data) {
        BufferedImage bImage = null;
        return bImage;
    }

    /**
     * Sets the SDO_GEORASTER rasterType property value.
     *   
     * @param rasterType   the SDO_GEORASTER rasterType property value
     */
    public void setRasterType(int rasterType) {
        this.rasterType = rasterType;
    }

    public void setSpatialExtent(JGeometry spatialExtent) {
         this.spatialExtent = spatialExtent;
    }

    public void setMetadata(String metadata) {
       this.metadata = metadata;
    }

    public void setMetaObj(JGeoRasterMeta metaObj) {
       this.metaObj = metaObj;
    }

    public void setSRS (JGeoRasterSRS sObj) {
        // A nonzero srid set with setSRID replaces the SRID in both the metadata and sObj.
        if (srid != 0) {
           metaObj.setSRID(srid);
           sObj.setSRID(srid);
        }
        metaObj.setSRS(sObj);
    }

    public void setMetadata(RenderedOp renOp, JGeoRasterSRS sObj)
        throws GeoRasterException
    {
        // The metadata uses the blocking set through setMustBlock and setBlockSize*; -1 means a
        // block size was not set.
        metaObj = JGeoRasterMeta.create(renOp, mustBlock, blockSizeX, blockSizeY, blockSizeB);
        if (metaObj != null) 
            setSRS(sObj);
        // Compression is written into the metadata only after setCompressionFormat has been called
        // with a non-empty value.
        if (compressType.compareTo("") != 0) {
            metaObj.setCompressionType(compressType);
            metaObj.setCompressionQuality(compQuality);
        }
    }

    public void storeRasterBlock (Connection conn, JRaster rt) {
    }

    public void storeRasterBlock (Connection conn, JRaster[] rts) {
    }

    private void testTile (byte[] bits, int wid, int hgt)
        throws IOException, GeoRasterException, SQLException
    {
        byte[] ab = bits;
        int[] indices = new int[3];
        for (int i=0; i < indices .length; i++) {
           if (i == 0)
              indices[i] = defaultRed-1;
           else if (i == 1)
              indices[i] = defaultGreen-1;
           else if (i == 2)
              indices[i]=defaultBlue-1;
        }
        SampleModel sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, wid, hgt, indices.length, wid*indices.length, indices);
        DataBufferByte buff = new DataBufferByte(ab, wid*hgt*getNumBands());
        int[] nbits = new int[3];
        for (int i=0; i < 3; i++)
            nbits[i] = 8;
        int cSpace = ColorSpace.CS_sRGB;
        if (nbits.length < 3) {
           cSpace = ColorSpace.CS_GRAY;
        }
        ColorModel cm = null;
        cm = new ComponentColorModel(ColorSpace.getInstance(cSpace), nbits, false, false,
                                                    ComponentColorModel.OPAQUE,
                                                    DataBuffer.TYPE_BYTE);
        WritableRaster wr = Raster.createWritableRaster(sm, buff, new Point(0,0));
        log.debug("created a buffered image");
        BufferedImage bi = new BufferedImage(cm, wr, false, null);
    }


    public int getNumTilesRB (double geoDim, double blockSizeDim)
    {
        // Division rounded up by cutting the decimal text at the point. 1000/256 = 3.90625 gives
        // 3, plus 1, so 4; 1024/256 = 4.0 stays 4.
        double quotient = geoDim/blockSizeDim;
        String quotientText = (new Double(quotient)).toString();
        int ii=0;
        for (;ii < quotientText.length(); ii++) {
            if (quotientText.charAt(ii) == '.') {
                break;
            }
        }
        quotientText = quotientText.substring(0, ii);
        int xx = Integer.parseInt(quotientText);
        if (!(quotient-xx == 0)) {
           ++xx;
        }
        return xx;
    }

    public STRUCT store(Connection con, RenderedOp re, JGeoRasterSRS sObj)
        throws SQLException, GeoRasterException, Exception
    {
        // Stores the image as raster blocks of this raster ID at pyramid level 0, then builds the
        // SDO_GEORASTER object. The raster type is 20001 for one band and 21001 for more;
        // isMultiBand reads the thousands digit.
        int numXTiles = re.getNumXTiles();
        int numYTiles = re.getNumYTiles();
        int tWidth = re.getTileWidth();
        int tHeight = re.getTileHeight();
        int numBands = re.getNumBands();
        int rType = 20001;
        if (numBands > 1)
           rType = 21001;
        setRasterType(rType);
        // setMetadata must run before the blocks are written, since storeTile passes this object
        // to each JRaster.
        setMetadata(re, sObj);
        if (metaObj != null) {
           metadata = metaObj.getXMLText();
        }
        int rBandNum = 0;
        STRUCT st = null;
        int rDataId = 0;
        // The three statements are prepared once for all blocks and closed once all blocks are
        // stored.
        initInsertReturn(con);
        initInsertAEmptyRasterBlock(con);
        initQueryARasterBlockUpdate(con);
        // There are three paths: explicit block sizes that need retiling or band splitting;
        // explicit sizes that can be cut as rectangles; the image's own tiles when no block size
        // is set. When mustBlock is false, the whole image is stored as block 0,0,0.
        if (mustBlock) {
           if (blockSizeX != -1 && blockSizeY != -1) {
              int bandsPerBlock;
              if (blockSizeB == -1)
                 bandsPerBlock = re.getNumBands();
              else
                 bandsPerBlock = blockSizeB;
              // The image is retiled when the blocks are smaller than its tiles in both
              // directions, or when a band block must hold fewer bands than the image has.
              if ((blockSizeX < re.getTileWidth() && blockSizeY < re.getTileHeight()) || bandsPerBlock != re.getNumBands()) {
                 int bandIdx = 0;
                 while (bandIdx < re.getNumBands()) {
                    RenderedImage temp;
                    // Bands are split into groups of bandsPerBlock with the JAI "bandcombine"
                    // operation, one group per pass of this loop.
                    if (bandsPerBlock != re.getNumBands() && re.getSampleModel() instanceof ComponentSampleModel) {
                       int[] offsets = new int[re.getNumBands()];
                       // offsets reverses the sample model's band offsets, so the storage position
                       // of each band can be found.
                       int[] revOffsets = ((ComponentSampleModel)re.getSampleModel()).getBandOffsets();
                       for (int xx = 0; xx < revOffsets.length; xx++) {
                           offsets[revOffsets[xx]] = xx;
                       }
                       // selection matrix for the "bandcombine" operation
                       double md[][] = new double[bandsPerBlock][re.getNumBands()+1];
                       // Each matrix row selects one source band with a 1.0. The extra last column
                       // is the constant term and stays 0.
                       int[] bands = new int[bandsPerBlock];
                       int v = bandsPerBlock - 1;
                       for (int x=0; x < md.length; x++ ) {
                           int srcBand = 0;
                           int selectedBand = 0;
                           for (; srcBand < re.getNumBands(); srcBand++) {
                                if (bandIdx < re.getNumBands()) {
                                    if (srcBand == offsets[bandIdx]) {
                                        bands[x] = bandIdx%bandsPerBlock;
                                        md[x][srcBand]= 1.0d;
                                        selectedBand = srcBand;
                                    }
                                    else {
                                        md[x][srcBand] = 0.0d;
                                    }
                                }
                                else {
                                    // Rows past the last band select source band 0, so the matrix
                                    // keeps bandsPerBlock rows.
                                    if (srcBand == selectedBand) {
                                        md[x][srcBand] = 1.0d;
                                    }
                                    else {
                                        md[x][srcBand] = 0.0d;
                                    }
                                }
                           }
                           md[x][srcBand]=0.0d;
                           if (bandIdx >= re.getNumBands()) {
                               bands[x]=v;
                               v--;
                           }
                           bandIdx++;
                       }
                       ImageLayout il = new ImageLayout();
                       int ps = ((ComponentSampleModel)re.getSampleModel()).getPixelStride();
                       int ss = ((ComponentSampleModel)re.getSampleModel()).getScanlineStride();
                       // When the image has fewer bands than a block, the pixel stride is widened
                       // to bandsPerBlock.
                       if (re.getNumBands() < bandsPerBlock) {
                          ps = bandsPerBlock;
                          ss = ps*re.getSampleModel().getWidth();
                       }
                       il.setSampleModel(new ComponentSampleModel(re.getSampleModel().getDataType(), re.getSampleModel().getWidth(), re.getSampleModel().getHeight(), ps,ss,bands));
                       ParameterBlock pd = new ParameterBlock();
                       pd.addSource(re);
                       pd.add(md);
                       temp  = JAI.create("bandcombine", pd, new RenderingHints(JAI.KEY_IMAGE_LAYOUT, il));
                    }
                    else {
                       temp = re;
                       bandIdx += bandsPerBlock;
                    }
                    // The "Format" operation retiles into blockSizeX by blockSizeY tiles. Each
                    // tile becomes one block, numbered by band block, row and column.
                    ImageLayout tileLayout = new ImageLayout();
                    tileLayout.setTileWidth(blockSizeX);
                    tileLayout.setTileHeight(blockSizeY);
                    tileLayout.setSampleModel(temp.getSampleModel());
                    RenderingHints tileHints = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, tileLayout);
                    ParameterBlock bb = new ParameterBlock().addSource(temp);
                    bb.add(temp.getSampleModel().getDataType());
                    PlanarImage tiled = JAI.create("Format", bb, tileHints);
                    for (int tileX = 0; tileX < tiled.getNumXTiles(); tileX++) {
                        for (int tileY = 0; tileY < tiled.getNumYTiles(); tileY++) {
                            Raster tile = tiled.getTile(tileX, tileY);
                            storeTile(tile, tile.getMinX(), tile.getMinY(), blockSizeX,blockSizeY, rBandNum,tileY, tileX, st, rasterId, rDataId, con);
                            tile = null;
                        }
                    }
                    rBandNum++;
                 }
              }
              else {
                 // Number of blocks across and down, rounded up. For 1000 pixels and blocks of 256
                 // this is 4.
                 int num = getNumTilesRB(re.getWidth(), blockSizeX);
                 int num1 = getNumTilesRB(re.getHeight(), blockSizeY);

                 for(int tileX=0; tileX < num; tileX++) {
                     for(int tileY=0; tileY < num1; tileY++) {
                         int rdcIdx = tileX*blockSizeX;
                         int rdcIdx1 = tileY*blockSizeY;
                         // Each block is cut as a blockSizeX by blockSizeY rectangle starting at
                         // its grid position.
                         Raster tile = re.getData(new Rectangle(tileX*blockSizeX,tileY*blockSizeY, blockSizeX, blockSizeY));
                         storeTile(tile, tile.getMinX(), tile.getMinY(), blockSizeX,blockSizeY, rBandNum,tileY, tileX, st, rasterId, rDataId, con);
                         tile = null;
                     }
                 }
              }
           }
           else {
              // Without explicit block sizes, each tile of the image is stored as one block with
              // its own size.
              for (int tileX=0; tileX < numXTiles; tileX++) {
                  for (int tileY=0; tileY < numYTiles; tileY++) {
                      Raster tile = re.getTile(tileX, tileY);
                      storeTile(tile, tile.getMinX(), tile.getMinY(), tile.getWidth(), tile.getHeight(), rBandNum, tileY, tileX, st, rasterId, rDataId, con);
                      tile = null;
                  }
              }
           }
        }
        else {
           // The whole image goes into one block, numbered band 0, row 0 and column 0.
           Raster tile = re.getData();
           storeTile(tile, tile.getMinX(), tile.getMinY(), tile.getWidth(), tile.getHeight(), 0, 0, 0, st, rasterId, rDataId, con);
           tile=null;
        }

        insertReturn.close(); insertReturn = null;
        insertAEmptyRasterBlock.close(); insertAEmptyRasterBlock = null;
        queryARasterBlockUpdate.close(); queryARasterBlockUpdate = null;
        // The spatial extent is built only after all blocks exist, because generateSpatialExtent
        // reads the stored raster.
        genSpatialExtent(con, re.getHeight(), re.getWidth());
        return store(con);
    }

    private boolean isIndexSRID(Connection conn)
        throws GeoRasterException, SQLException
    {
        PreparedStatement ps = null, ps1 = null, ps3 = null;
        ResultSet rs = null, rs1 = null, rs2 = null;
	boolean ret=true;

	try {
	    String query = null;
            // The table and column of the raster are looked up once and kept in gTableName and
            // gColName.
            if (gTableName == null || gColName == null) {
               query = "select table_name, column_name from all_sdo_geor_sysdata where raster_id = ? and rdt_table_name = ?";
               ps = conn.prepareStatement(query);
               ps.setInt(1, rasterId);
               ps.setString(2, rdt_name);
               rs = ps.executeQuery();
               if (rs.next()) {
                   gTableName = rs.getString(1);
                   gColName = rs.getString(2);
               }

               if ((gTableName == null) || (gColName == null)) {
                   throw new GeoRasterException("-13464;"+
                                                "GeoRaster object with rasterId = " +rasterId+ ", rdt = " +rdt_name+
                                                " not found in system data view. " +
                                                "\nPlease create DML trigger for its table and column." +
                                                " Do: \nsdo_geor_utl.createDMLTrigger('tableName','columnName')");
               }
               ps.close(); rs.close();
            }
            query = "select sdo_index_type from all_sdo_index_info where table_owner = ? and table_name = ? and column_name = ?";
            ps1 = conn.prepareStatement(query);
            ps1.setString(1, rdt_owner);
            ps1.setString(2, gTableName);
            ps1.setString(3, gColName);
            rs1 = ps1.executeQuery();
            boolean rtree = false;
            while (rs1.next()) {
                String indexType = rs1.getString(1);
                // Only an index of type RTREE triggers the SRID check.
                if ((indexType.toUpperCase().trim()).compareTo("RTREE") == 0) {
                    rtree = true;
                    break;
                }
            }
            ps1.close(); rs1.close();
            if (rtree) {
                // the column has an R-tree index: its SRID must match
                query = "select unique srid from all_sdo_geom_metadata where owner = ? and table_name = ? and column_name = ?";
                ps3 = conn.prepareStatement(query);
                ps3.setString(1, rdt_owner);
                ps3.setString(2, gTableName);
                ps3.setString(3, gColName);
                rs2 = ps3.executeQuery();
                // Returns false only when the indexed column's registered SRID differs from srid.
                // With no index, or no metadata row, it returns true.
                if (rs2.next() && rs2.getInt(1) != srid)
                   ret = false;
                ps3.close(); rs2.close();
            }

	} catch (SQLException ex) {
		// Every database error here is reported as an error while generating the spatial extent.
		GeoRasterException georEx = new GeoRasterException("-13464;" + "An error occurred while generating spatial extent for the input data.");
		throw georEx;
        } finally {
            if (ps != null)
                ps.close();
            if (rs != null)
                rs.close();
            if (ps3 != null)
                ps3.close();
            if (rs2 != null)
                rs2.close();
            if (ps1 != null)
                ps1.close();
            if (rs1 != null)
                rs1.close();
        }
	return ret;
    }

    public void setSpExtFlag(boolean spextFlag) {
        this.spextFlag = spextFlag;
    }

    private JGeometry generateSpatialExtent(STRUCT st, Connection conn)
        throws SQLException, GeoRasterException
    {
	STRUCT ret = null;
        JGeometry ret1 = null;
        PreparedStatement ps1 = null;
        ResultSet rs = null;
        ResultSet rs1 = null;
        String query = null;

        try {
            if (genSpExtPS == null)
	    {
        	if (gTableName == null || gColName == null) {
        	   query = "select table_name, column_name from all_sdo_geor_sysdata where raster_id = ? and rdt_table_name = ?";
              	   ps1 = conn.prepareStatement(query);
                   ps1.setInt(1, rasterId);
      		   ps1.setString(2, rdt_name);
         	   rs1 = ps1.executeQuery();
         	   if (rs1.next()) {
             		 gTableName = rs1.getString(1);
              	   	 gColName = rs1.getString(2);
           	   }

           	   if ((gTableName == null) || (gColName == null)) {
              	         throw new GeoRasterException("-13464;"+
                                                "GeoRaster object with rasterId = " +rasterId+ ", rdt = " +rdt_name+
                                                " not found in system data view. " +
                                                "\nPlease create DML trigger for its table and column." +
                                                " Do: \nsdo_geor_utl.createDMLTrigger('tableName','columnName')");
           	   }
        	}
                genSpExtPS = conn.prepareStatement("select sdo_geor.generateSpatialExtent(?) from dual");
	    }
            // The database computes the extent from the SDO_GEORASTER object built by
            // store(Connection).
            genSpExtPS.setObject(1, st, Types.STRUCT);
            rs = genSpExtPS.executeQuery();
            if (rs.next()) {
                ret = (STRUCT)rs.getObject(1);
                ret1 = JGeometry.load(ret);
            }
        }
        catch (SQLException ex)
        {
            GeoRasterException georEx = new GeoRasterException("-13464;" +
						"An error occurred while generating spatial extent for the input data.");
            throw georEx;
        }
        finally {
	    if (ps1 != null) {
              ps1.close();
	    }
	    if (rs1 != null) {
              rs1.close();
            }
	    // The statement is closed and cleared after every call, so the next call prepares it
	    // again.
	    if (genSpExtPS != null) {
              genSpExtPS.close(); genSpExtPS = null;
            }
            if (rs != null)
              rs.close();
        }
        return ret1;
    }

    public void setValsWFOnly(Connection conn)
        throws IOException, SQLException, GeoRasterException
    {
	// Takes size, raster type and SRS settings from the existing metadata instead of an image.
	wfonly = true;
	int totWid = metaObj.rasterInfo_dimensionSize_column;
        int totHgt = metaObj.rasterInfo_dimensionSize_row;
        rasterType = metaObj.objectInfo_rasterType;
        // Builds the metadata without the SRS part before the XML text is regenerated.
        metaObj.setSRSMetadata(false);

        metadata = metaObj.getXMLTextUpdated();
        genSpatialExtent(conn, totHgt, totWid);
    }

    protected void genSpatialExtent(Connection conn, int totalHgt, int totalWid)
        throws SQLException, IOException, GeoRasterException
    {
        try {
        // The extent is generated only after setSpExtFlag(true), and only when an R-tree index
        // does not conflict with srid and srid is positive.
        if (spextFlag && isIndexSRID(conn) && srid > 0) {
           STRUCT st = store(conn);
           spatialExtent = generateSpatialExtent(st, conn);
           setSpatialExtent(spatialExtent);
           metadata = metaObj.getXMLTextUpdated();
        }

	}
        catch (Exception ex) {
	   if (ex instanceof GeoRasterException)
              throw (GeoRasterException)ex;
           else
              throw new GeoRasterException("-13464;" +
          					    "An error occurred while generating spatial extent for the input data.");
        }
    }

    /**
     * Inserts a new raster block and stores the data of a grid in it.
     *
     * @param gr grid to be stored
     * @param xLoc x-location of the grid
     * @param yLoc y-location of the grid
     * @param b width of the grid
     * @param nh height of the grid
     * @param off band block number
     * @param rowBlockNumber row block number
     * @param ColumnBlockNumber column block number
     * @param mbr not used
     * @param rasterId raster ID of the block
     * @param rDataId pyramid level of the block
     * @param con a connection to the database
     */
    public void storeTile(Raster gr, int xLoc, int yLoc, int b, int nh, int off, int rowBlockNumber, int ColumnBlockNumber, STRUCT mbr, int rasterId, int rDataId, Connection con)
        throws Exception
    {
        JRaster jr = null;
	// block MBR in cell space: row range first, then column range
	STRUCT mbr1 = JGeometry.store(new JGeometry(yLoc, xLoc, yLoc+nh-1, xLoc+b-1, 0), con);
	// For a tile at x=256, y=0 of size 256x256, the MBR is (0, 256, 255, 511) with SRID 0.
	STRUCT dd = new STRUCT(StructDescriptor.createDescriptor("MDSYS.SDO_RASTER", con), con, new Object[7]);
        // Binds 1-6 are raster ID, pyramid level, band block, row block, column block and MBR.
        // Bind 7 returns the new row with its empty BLOB as an SDO_RASTER.
        insertReturn.setInt(1, rasterId);
        insertReturn.setInt(2, rDataId);
        insertReturn.setInt(3, off);
        insertReturn.setInt(4, rowBlockNumber);
        insertReturn.setInt(5, ColumnBlockNumber);
	insertReturn.setObject(6, mbr1);
	insertReturn.registerOutParameter(7, Types.STRUCT, "MDSYS.SDO_RASTER");
        insertReturn.execute();
        dd = (STRUCT) insertReturn.getObject(7);
        // The returned object points at the just-inserted empty BLOB, which storeRasterData then
        // fills.
        jr = JRaster.loadStruct(dd);
        jr.setRasterBlock(gr);
        jr.setJGeoRaster(this);
        jr.storeRasterData();
    }

    /**
     *
     * Converts JGeoRaster object into SDO_GEORASTER object.
     * <P>
     * The following example returns the SDO_GEORASTER object associated
     * with the JGeoRaster object
     * <p>
     * <code><pre>
     *
     *  PreparedStatement prStmt = null;
     *  ResultSet rs = null;
     *  .
     *  .
     *  .
     *  prStmt = conn.prepareStatement("select a.* from rdt_table a where rasterid = ?");
     *  prStmt.setInt(1, rasterid);
     *  rs = prStmt.executeQuery();
     *  while (rs.next()) {
     *    STRUCT st = rs.getObject("MD_IMAGE");  // The SDO_GEORASTER column is "MD_IMAGE"
     *  }
     *  rs.close();
     *  JGeoRaster gr = JGeoRaster.load(st);
     *  STRUCT georObj = gr.store(conn);
     *
     * </pre></code>
     *
     * @param conn Connection 
     * @return STRUCT
     * @exception SQLException raised by Oracle database
     *
     */
    public STRUCT store (Connection conn) 
        throws SQLException 
    {
        // The descriptor is static, so it is created once from the first connection and shared by
        // all instances.
        if (georDesc == null) 
            createDBDescriptors (conn);
        if (georDesc == null)
            throw new SQLException ("sdo_georaster descriptor could not be created.");
        NUMBER geoRasterType = new NUMBER (rasterType);
	STRUCT s = null;
	if (spatialExtent != null)
	    s = JGeometry.store(spatialExtent, conn);
        // The table name is sent in the client's default character set; load reads it back as
        // UTF-8.
        CharacterSet cs = CharacterSet.make(CharacterSet.DEFAULT_CHARSET);
        CHAR rasterDTable = new CHAR(rasterDataTable, cs);
        NUMBER geoRasterID = new NUMBER (rasterId);
        XMLType meta = XMLType.createXML(conn,metadata);
        // Same attribute order as read by load.
        Object[] elements = new Object [5];

        elements[0] = geoRasterType;
        elements[1] = s;
        elements[2] = rasterDTable;
        elements[3] = geoRasterID;
        elements[4] = meta;
        STRUCT geoRasterObj = new STRUCT(georDesc, conn, elements);
	return geoRasterObj;
    }

    private static final void createDBDescriptors(Connection conn) throws SQLException
    {
        georDesc = StructDescriptor.createDescriptor("MDSYS.SDO_GEORASTER", conn);
    }

    /** 
     * Prints the JGeoRaster values to the console
     */
    public void print()
    {
        System.out.println ("JGeoRaster object:");
        System.out.println ("    rasterType:     " + rasterType);
        System.out.println ("    spatialExtent:  " + spatialExtent);
        System.out.println ("    rasterDataTable:"+ rasterDataTable);
        System.out.println ("    rasterID:       " + rasterId);
        System.out.println ("    metadata as follows:\n" + metadata);
    }

}
