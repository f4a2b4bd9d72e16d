/*
 * Holds one block of a GeoRaster object (its id, pyramid level, layer, row and column numbers, its
 * MBR geometry, its BLOB locator and, for some loaders, its bytes) and moves that block's cell
 * data between the database and Java. The static loaders build an instance from the current row of
 * a JDBC result set or from a raster block STRUCT, and either read the whole BLOB into memory or
 * keep only the locator. To write back, a caller sets the owning JGeoRaster with setJGeoRaster and
 * the cells with setRasterBlock. storeRasterData then turns each bank into big-endian bytes,
 * strips row padding from sub-byte cells, compresses if the parent's settings ask for it, and
 * streams the result into the BLOB in chunks of the BLOB's buffer size.
 */
package oracle.spatial.georaster;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.compress.Compressor;
import oracle.spatial.util.Logger;
import oracle.sql.BLOB;
import oracle.sql.Datum;
import oracle.sql.STRUCT;

/**
 * Instances are mutable: the block keys and MBR can be changed through setters after loading. The
 * write path reads cell depth, block sizes and compression settings from jgeorRef, so
 * setJGeoRaster has to be called before storeRasterData whenever there is data to write.
 */
public class JRaster {
    private static final Logger log = Logger.getLogger("oracle.rasterviewer.JRaster");
    
    private int rasterId;           // GeoRaster ID
    private int pyramidLevel;       // pyramid level of this raster block
    private int layerNumber;        // layer number
    private int rowNumber;
    private int columnNumber;
    private JGeometry blockMBR;     // MBR of this single raster block
    private BLOB rasterBlockBlob;   // BLOB containing the byte array of this single raster block
    /**
     * Bytes read from the BLOB by the loaders that stream it fully; null for instances that keep
     * only the locator.
     */
    private byte[] rasterBlock;
    private Object rasterBlockCD;

    // The raw byte is available from JRaster, or not.
    private boolean rawByteCached = false;

    // Is this JRaster loaded in memory? (It is pinned?)
    private boolean pinned = false;

    // Raster holding the block's cell data
    private Raster bufferedRasterBlock = null;

    // JGeoRaster reference from which this object is derived
    private JGeoRaster jgeorRef = null;

    /**
     * Keeps only the locator, so rasterBlock stays null and getRasterBlock returns null for
     * instances built this way.
     */
    public JRaster(int rasterId,
                   int pyramidLevel,
                   int layerNumber,
                   int rowNumber,
                   int columnNumber,
                   JGeometry blockMBR,
                   BLOB rasterBlockBlob) {
        this.rasterId = rasterId;
        this.pyramidLevel = pyramidLevel;
        this.layerNumber = layerNumber;
        this.rowNumber = rowNumber;
        this.columnNumber = columnNumber;
        this.blockMBR = blockMBR;
        this.rasterBlockBlob = rasterBlockBlob;
    }

    /**
     * Used by the loaders that read the BLOB fully; the array reference is stored as given.
     */
    public JRaster(int rasterId,
                   int pyramidLevel,
                   int layerNumber,
                   int rowNumber,
                   int columnNumber,
                   JGeometry blockMBR,
                   BLOB rasterBlockBlob,
                   byte[] rasterBlock) {
        this.rasterId = rasterId;
        this.pyramidLevel = pyramidLevel;
        this.layerNumber = layerNumber;
        this.rowNumber = rowNumber;
        this.columnNumber = columnNumber;
        this.blockMBR = blockMBR;
        this.rasterBlockBlob = rasterBlockBlob;
        this.rasterBlock = rasterBlock;
    }

    //====================== Getter Methods ======================

    public int getRasterId() {
        return rasterId;
    }

    public int getPyramidLevel() {
        return pyramidLevel;
    }

    public int getLayerNumber() {
        return layerNumber;
    }

    public int getRowNumber() {
        return rowNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    public JGeometry getBlockMBR() {
        return blockMBR;
    }

    /**
     * Returns the internal array itself, so changes made by the caller are seen by this object.
     */
    public byte[] getRasterBlock() {
        return rasterBlock;
    }

    //====================== Setter Methods ======================

    public void setRasterId(int rasterId) {
        this.rasterId = rasterId;
    }

    public void setPyramidLevel(int pyramidLevel) {
        this.pyramidLevel = pyramidLevel;
    }

    public void setLayerNumber(int layerNumber) {
        this.layerNumber = layerNumber;
    }

    public void setRowNumber(int rowNumber) {
        this.rowNumber = rowNumber;
    }

    public void setColumnNumber(int columnNumber) {
        this.columnNumber = columnNumber;

    }

    public void setBlockMBR(JGeometry blockMBR) {
        this.blockMBR = blockMBR;
    }

    /**
     * The parent supplies every setting that compression and unpadding read, so this must be set
     * before data is stored.
     */
    public void setJGeoRaster(JGeoRaster jgeorRef) {
        this.jgeorRef = jgeorRef;
    }

    /**
     * While rawByteCached is false, a non-null Raster here is what makes storeRasterData convert
     * and write its DataBuffer banks.
     */
    public void setRasterBlock(Raster bufferedRasterBlock) {
        this.bufferedRasterBlock = bufferedRasterBlock;
    }

        /**
         * Initialize a JRaster object (current row)  in the result set
         */
    public static final JRaster load (ResultSet rset)
    throws SQLException, IOException, GeoRasterException {
        // Columns are read by position, so the query must select id, pyramid level, layer, row,
        // column, MBR geometry and BLOB in exactly that order.
        final int rasterId = rset.getInt(1);
        final int pyramidLevel = rset.getInt(2);
        final int layerNumber = rset.getInt(3);
        final int rowNumber = rset.getInt(4);
        final int columnNumber = rset.getInt(5);
        final JGeometry blockMBR = JGeometry.load((STRUCT)rset.getObject(6));

        InputStream is= null;
        ByteArrayOutputStream baos = null;
        // The cast to OracleResultSet gives the oracle.sql.BLOB type; a result set of another
        // class fails here with ClassCastException.
        BLOB rasterBlockBlob = ((OracleResultSet)rset).getBLOB(7);

        byte[] buf = null;
        try {
            is = rasterBlockBlob.getBinaryStream();

            // read the chunks into ByteArrayOutputStream
            baos = new ByteArrayOutputStream(4096);
            // Reads 4096-byte pieces until read returns a count of zero or less; an empty BLOB
            // yields a zero-length buf, not null, and so passes the check below.
            byte[] chkBuf = new byte[4096];
            int l = 0;

            while ((l=is.read(chkBuf))>0) // read chunks into baos
            baos.write(chkBuf, 0, l);

            buf = baos.toByteArray(); // create buffer
        } catch (java.io.IOException e) {
            // buf stays null and is reported below
        } finally {
            // clean up everything
            try {
            // Any exception while closing, including when a stream was never opened, is caught and
            // dropped, so the outcome depends only on whether buf was filled.
            is.close();
            is = null;
            baos.close();
            baos = null;
            } catch (Exception ex) {}
        }
        // Every GeoRasterException in this class carries a message that starts with a numeric code
        // followed by a semicolon.
        if (buf == null) {
            // Cannot access data for the raster!
            throw new GeoRasterException("-13464;");
        }
        log.debug("raster block data length = " + buf.length);

        return new JRaster(rasterId, pyramidLevel, layerNumber, rowNumber, columnNumber,
                           blockMBR, rasterBlockBlob, buf);
    }

            /**
         * Initialize a JRaster object (current row)  in the result set
         */
    public static final JRaster loadStructLocator (ResultSet rset)
    throws SQLException, GeoRasterException {
        // Same column layout as load(ResultSet), but the BLOB is not read; a SQL NULL in column 7
        // raises GeoRasterException instead of yielding an instance without a locator.
        final int rasterId = rset.getInt(1);
        final int pyramidLevel = rset.getInt(2);
        final int layerNumber = rset.getInt(3);
        final int rowNumber = rset.getInt(4);
        final int columnNumber = rset.getInt(5);
        final JGeometry blockMBR = JGeometry.load((STRUCT)rset.getObject(6));

        BLOB rasterBlockBlob = ((OracleResultSet)rset).getBLOB(7);

        if (rasterBlockBlob == null) {
            // Cannot access data for the raster!
            throw new GeoRasterException("-13464;");
        }

        return new JRaster(rasterId, pyramidLevel, layerNumber, rowNumber, columnNumber,
                           blockMBR, rasterBlockBlob);
    }

    /**
     * set fields of a new JRaster object from a raster block STRUCT
     */
    public static final JRaster load(STRUCT rblk)
    throws SQLException, GeoRasterException {
        // Attributes are taken by position: indexes 0 to 4 are the integer keys, 5 is the MBR
        // STRUCT and 6 is the BLOB, matching the column order of the result-set loaders.
        final Datum[] attributes = rblk.getOracleAttributes();
        final int rasterId = attributes[0].intValue();
        final int pyramidLevel = attributes[1].intValue();
        final int layerNumber = attributes[2].intValue();
        final int rowNumber = attributes[3].intValue();
        final int columnNumber = attributes[4].intValue();
        final JGeometry blockMBR = JGeometry.load((STRUCT)(attributes[5]));

        InputStream is= null;
        ByteArrayOutputStream baos = null;
        BLOB rasterBlockBlob = null;

        byte[] buf = null;
        try {
            // Attribute 6 is both kept as a locator and streamed, so the instance holds the
            // locator and the full bytes.
            rasterBlockBlob = (oracle.sql.BLOB)attributes[6];
            is = attributes[6].binaryStreamValue();

            // read the chunks into ByteArrayOutputStream
            baos = new ByteArrayOutputStream(4096);
            byte[] chkBuf = new byte[4096];
            int l = 0;

            while ((l=is.read(chkBuf))>0) // read chunks into baos
            baos.write(chkBuf, 0, l);

            buf = baos.toByteArray(); // create buffer
        } catch (java.io.IOException e) {
            // buf stays null and is reported below
        } finally {
            // clean up everything
            try {
            is.close();
            is = null;
            baos.close();
            baos = null;
            } catch (Exception ex) {}
        }

        if (buf == null) {
            // Cannot access data for the raster!
            throw new GeoRasterException("-13464;");
        }

        return new JRaster(rasterId, pyramidLevel, layerNumber, rowNumber, columnNumber,
                           blockMBR, rasterBlockBlob, buf);
    }

    /**
     * set fields of a new JRaster object from a raster block STRUCT, keeping only the BLOB locator
     */
    public static final JRaster loadStruct(STRUCT rblk)
    throws SQLException {
        // Unlike loadStructLocator, a null BLOB attribute is stored without a check;
        // rasterBlockBlob is then null, and storeRasterData returns without writing.
        final Datum[] attributes = rblk.getOracleAttributes();
        final int rasterId = attributes[0].intValue();
        final int pyramidLevel = attributes[1].intValue();
        final int layerNumber = attributes[2].intValue();
        final int rowNumber = attributes[3].intValue();
        final int columnNumber = attributes[4].intValue();
        final JGeometry blockMBR = JGeometry.load((STRUCT)(attributes[5]));

        BLOB rasterBlockBlob = (oracle.sql.BLOB)attributes[6];

        return new JRaster(rasterId, pyramidLevel, layerNumber, rowNumber, columnNumber,
                           blockMBR, rasterBlockBlob);
    }

    public void loadRasterData(JGeoRasterMeta meta) {
    }

    /**
     * A cell depth below 8 bits packs several cells into one byte (a depth of 4 gives two cells
     * per byte); such blocks have their row padding removed before writing.
     */
    private boolean isMPP () {
        if (jgeorRef.getCellDepth() < 8)
            return true;
        else
            return false;
    }

    /**
     * Returns null when the format is empty or NONE, and storeRasterData reads that as "write the
     * bytes uncompressed"; otherwise it returns the compressor's output.
     */
    private byte[] doCompression(byte[] data, int bufferSize) throws GeoRasterException, Exception{
        String compressionFormat = jgeorRef.getCompressionFormat().toUpperCase();
        if (compressionFormat.compareTo("") == 0 ||
            compressionFormat.compareTo("NONE") == 0) {
            return null;
        }

        int wce_interleaving = 0;
        // Only the JPEG formats get the interleaving mapping and the input checks; every other
        // format passes interleaving 0 to the compressor.
        if ((compressionFormat.compareTo("JPEG-B") == 0) ||
            (compressionFormat.compareTo("JPEG-F") == 0)) {
            // Map GeoRaster interleaving to the compressor's interleaving codes
            switch (jgeorRef.getInterleaving()) {
                // Codes 2 and 3 swap while 1 stays 1: GeoRaster interleaving 2 is passed on as 3
                // and 3 as 2, and any other value is rejected.
                case 1:
                    wce_interleaving = 1;
                    break;
                case 2:
                    wce_interleaving = 3;
                    break;
                case 3:
                    wce_interleaving = 2;
                    break;
                default:
                    throw new GeoRasterException("-13466;");
            }

            // JPEG compression needs at most 4 bands (but not 2) and 8-bit cells,
            // both JPEG-B and JPEG-F
            if ((jgeorRef.getBandBlockSize() > 4) ||
                (jgeorRef.getBandBlockSize() == 2))
                throw new GeoRasterException("-13466;");

            if (jgeorRef.getCellDepth() != 8)
            	throw new GeoRasterException("-13466;");
        }
        byte[] compressedBytes = null;
		// Row and column block sizes come from this block's pyramid level, so a level-2 block is
		// compressed with the level-2 sizes; the BLOB buffer size is passed on as well.
		compressedBytes = Compressor.compressData(compressionFormat, data,
								jgeorRef.getCellDepth(),
								jgeorRef.getColumnBlockSize(this.pyramidLevel),
								jgeorRef.getRowBlockSize(this.pyramidLevel),
								jgeorRef.getBandBlockSize(),
								wce_interleaving,
								jgeorRef.getCompressionQuality(),
								bufferSize);
		return compressedBytes;
    }

    /**
     * Returns without writing when there is neither cached bytes nor a Raster, or when there is no
     * locator. Otherwise it writes through the BLOB's output stream in chunks of getBufferSize
     * bytes, with only the final write allowed to be shorter.
     */
    public void storeRasterData() throws Exception {
        if (!rawByteCached && bufferedRasterBlock == null)
            return;

        if (rasterBlockBlob == null)
            return;
        
        OutputStream os = null;
        try {
            os = rasterBlockBlob.getBinaryOutputStream();
        	// tmpBytes is the single staging chunk reused for every write, sized to the BLOB's
        	// preferred buffer size.
        	int bufferSize = rasterBlockBlob.getBufferSize();
            byte[] tmpBytes = new byte[bufferSize];
        	int pos = 0;
        	int writeLen = 0;
			if (!rawByteCached) {
				int offset = 0;
				// Each bank is converted, optionally compressed and appended in turn, so a
				// multi-bank buffer becomes one continuous byte stream in bank order.
				DataBuffer dataB = bufferedRasterBlock.getDataBuffer();
				int dataType = dataB.getDataType();
				int banks = dataB.getNumBanks();
				int size = dataB.getSize () ;
				int offsets[] = dataB.getOffsets();
				byte[] convertedByte  = new byte[size];
				for (int i = 0; i < banks; i++) {
					pos = offset + offsets[i];
					switch (dataType) {
					case DataBuffer.TYPE_BYTE:
						// Sub-byte cells have their row padding stripped; 8-bit cells are written
						// from the bank array as they are.
						if (isMPP())
							convertedByte =
								unpadMPP(((DataBufferByte)dataB).getData(i));
						else
							convertedByte = ((DataBufferByte)dataB).getData(i);
						break;
					case DataBuffer.TYPE_USHORT:
						final int ushortSrcSize = size * 2;
						// DataOutputStream writes big-endian, so each cell becomes two bytes, high
						// byte first: 0x0102 becomes 01 then 02.
						convertedByte = convertShortToByteArray(((DataBufferUShort)dataB).getData(i));
						break;
					case DataBuffer.TYPE_SHORT:
						final int shortSrcSize = size * 2;
						// Signed shorts use the same two-byte big-endian form; the sign is kept in
						// the high bit.
						convertedByte = convertShortToByteArray(((DataBufferShort)dataB).getData(i));
						break;
                    case DataBuffer.TYPE_INT:
						final int intSrcSize = size * 4;
						// Each int becomes four big-endian bytes, so a bank of n cells yields 4n
						// bytes.
						convertedByte = convertIntToByteArray(((DataBufferInt)dataB).getData(i));
						break;
					case DataBuffer.TYPE_FLOAT:
						final int floatSrcSize = size * 4;
                        try {
                            // Both the java.awt buffer and the JAI float buffer report TYPE_FLOAT,
                            // so the ClassCastException fallback handles the JAI case.
                            convertedByte = convertFloatToByteArray (((DataBufferFloat)dataB).getData(i));
                        } catch (ClassCastException cce) {
                            convertedByte = convertFloatToByteArray (((javax.media.jai.DataBufferFloat)dataB).getData(i));
                        }
						break;
					case DataBuffer.TYPE_DOUBLE:
						final int doubleSrcSize = size * 8;
                        try {
                            // The same fallback applies to double buffers, for the JAI double
                            // buffer class.
                            convertedByte = convertDoubleToByteArray (((DataBufferDouble)dataB).getData(i));
                        } catch (ClassCastException cce) {
                            convertedByte = convertDoubleToByteArray (((javax.media.jai.DataBufferDouble)dataB).getData(i));
                        }
						break;
					default:
						// Cannot insert Data for the current celldepth for GeoRaster
						throw new GeoRasterException("-13467; The celldepth of the data is not supported for this operation.");

					}
					
					// Compression is applied per bank, so with several banks each one is
					// compressed on its own and the outputs are joined.
					byte[] comOut = doCompression(convertedByte, bufferSize);
                    if (comOut != null) {
						convertedByte = null;
                        convertedByte = comOut;
                    }
					// From here on, size counts this bank's output bytes, not DataBuffer elements.
					size = convertedByte.length;
					// Complete the partial chunk left over from the previous bank
					if (writeLen > 0) {
						// writeLen is how many bytes tmpBytes still lacks. With bufferSize 8, a
						// previous bank that left 3 bytes sets writeLen to 5, and this bank's
						// first 5 bytes fill positions 3 to 7 before the chunk is written.
						int fill = Math.min(writeLen, size - pos);
						System.arraycopy(convertedByte, pos, tmpBytes, bufferSize - writeLen, fill);
						pos += fill;
						writeLen -= fill;
						// If this bank is too short to close the gap, writeLen stays positive and
						// the chunk waits for the next bank.
						if (writeLen == 0)
							os.write(tmpBytes);
					}
					// Whole chunks are copied straight from the bank. With size 20, bufferSize 8
					// and pos 0, chunks at 0 and 8 are written and pos stops at 16.
					for (; pos <= size - bufferSize; pos += bufferSize) {
						System.arraycopy(convertedByte, pos, tmpBytes, 0, bufferSize);
						os.write(tmpBytes);
					}
					// A bank that ends exactly on a chunk boundary leaves nothing of its own
					// pending; a gap still open after the last bank is written short.
					if (pos == size) {
						if (i == banks - 1 && writeLen > 0)
							os.write(tmpBytes, 0, bufferSize - writeLen);
						pos = 0;
					} else {
						// The tail of size - pos bytes goes to the start of tmpBytes. The last
						// bank writes it short at once; an earlier bank records the gap instead,
						// so 4 leftover bytes with bufferSize 8 give writeLen 4.
						System.arraycopy(convertedByte, pos, tmpBytes, 0, size - pos);
						if (i == banks - 1)
							os.write(tmpBytes, 0, size - pos);
						else
							writeLen = bufferSize - (size - pos);
						pos = 0;
					}
				}
			} else {
                // When compression applies, the cached bytes are replaced by their compressed
                // form, so getRasterBlock returns compressed bytes after a store.
                byte[] buf = doCompression(rasterBlock, bufferSize);
                if (buf != null) {
                    // Release rasterBlock 
                    rasterBlock = null;
                    rasterBlock = buf;
                }

                // Write the full chunks until last chunk (partial chunk)
                for (; pos <= rasterBlock.length-bufferSize; pos += bufferSize) {
                    System.arraycopy(rasterBlock, pos, tmpBytes, 0, bufferSize);
                    os.write(tmpBytes);
                }
            	
                if (pos < rasterBlock.length) { 
                    // Write the last partial chunk
                    System.arraycopy(rasterBlock, pos, tmpBytes, 0, rasterBlock.length - pos);
                    os.write(tmpBytes, 0, rasterBlock.length - pos);
                }
            }
        } catch (Exception ioe) {
            throw ioe;
        } finally {
            // Closing the stream ends the BLOB write; an exception from close is rethrown and
            // takes the place of any exception already propagating.
            try {
                os.close();
                os = null;
            } catch (Exception e) {
                throw e;
            }
        }
    }

    private int getPadAmt(int length, int instanceSize) {
        return (length - instanceSize);
    }

    /**
     * Returns the bits needed to reach the next multiple of 8, but gives 8 instead of 0 when
     * already aligned: 12 gives 4, 16 gives 8, and unpadData treats 8 like 0.
     */
    private int getPadAmt(int instanceSize) {
        return 8 - ((instanceSize) % 8);
    }

    private int getPwrOf2(int num) {
        int ret = 1;
        while(num < ret) {
            ret *= 2;
        }
        return ret;
    }

    // Removes the pad bits at the end of each row of sub-byte cell data.
    protected byte[] unpadData(byte[] srcData, int padSize, int widthX, int widthX2, int heightY, int heightY2) throws IOException {
        final int height = heightY2 - heightY;
        final int width = widthX2 - widthX;

        // A pad of 0 or 8 bits means rows already end on byte boundaries, so the input array
        // itself is returned.
        if (padSize == 0 || padSize == 8)
            return srcData;

        final int dataTypeSize = jgeorRef.getCellDepth();
        // Output size in bytes for width * height bits
        long blockDataByteSize;
        // Width is already in bits, because unpadMPP multiplies columns by cell depth; the total
        // is rounded up to whole bytes, so 12 by 3 gives 36 bits and 5 bytes.
        final long blockDataBitSize = width*height;
        if (blockDataBitSize%8 > 0)
            blockDataByteSize = blockDataBitSize/8 + 1;
        else
            blockDataByteSize = blockDataBitSize/8;
        byte[] outBuffer = new byte[(int)blockDataByteSize];

        // The source row width is the level-0 column block size times the cell depth, in bits.
        final int bufferWidth = dataTypeSize * jgeorRef.getColumnBlockSize(0); // in bits
        // Each source row starts on a byte; its bits are copied one after the other into the output.
        final long rowBits = (bufferWidth + 7) / 8 * 8;
        // Bits are numbered from the most significant bit in both arrays. With 4-bit cells and 3
        // columns (width 12, rowBits 16), output bit 13 is row 1, column 1, read from source bit
        // 17, which is bit 6 of byte 2.
        for (long bit = 0; bit < blockDataBitSize; bit++) {
            long at = bit / width * rowBits + bit % width;
            if ((srcData[(int)(at / 8)] >> (7 - at % 8) & 1) != 0)
                outBuffer[(int)(bit / 8)] |= 1 << (7 - bit % 8);
        }
        return outBuffer;
    }


    /**
     * Works on the full level-0 block: the height is the row block size, the width is columns
     * times cell depth in bits, and the pad comes from that width, so 12-bit rows stored in 16
     * bits lose 4 bits each.
     */
    private byte[] unpadMPP(byte[] srcData) throws IOException {
        long heightY2     = jgeorRef.getRowBlockSize (0);
        long widthX2      = (long) jgeorRef.getColumnBlockSize (0) *
                            jgeorRef.getCellDepth();

        return unpadData(srcData, getPadAmt((int)widthX2), 0, (int)widthX2,  0, (int)heightY2);
    }


    private byte[] convertShortToByteArray(short[] shrtAry) throws IOException{
        ByteArrayOutputStream baos = new ByteArrayOutputStream(shrtAry.length*2);
        DataOutputStream dos = new DataOutputStream(baos);
        for (int i = 0; i < shrtAry.length; i++)
            dos.writeShort(shrtAry[i]);
        byte[] retObj = baos.toByteArray();
        // Closing a ByteArrayOutputStream has no effect; the bytes have already been copied out by
        // toByteArray.
        baos.close(); baos = null;
        dos.close(); dos = null;
        return retObj;
    }

    /**
     * Each float is written as its 4-byte big-endian IEEE 754 bit pattern by writeFloat.
     */
    private byte[] convertFloatToByteArray(float[] fltAry) throws IOException{
        ByteArrayOutputStream baos = new ByteArrayOutputStream(fltAry.length*2);
        DataOutputStream dos = new DataOutputStream(baos);
        for (int i = 0; i < fltAry.length; i++)
            dos.writeFloat(fltAry[i]);
        byte[] retObj = baos.toByteArray();
        baos.close(); baos = null;
        dos.close(); dos = null;
        return retObj;
    }

    /**
     * Each double becomes 8 big-endian bytes, its IEEE 754 bit pattern.
     */
    private byte[] convertDoubleToByteArray(double[] dblAry) throws IOException{
        ByteArrayOutputStream baos = new ByteArrayOutputStream(dblAry.length*8);
        DataOutputStream dos = new DataOutputStream(baos);
        for (int i = 0; i < dblAry.length; i++)
            dos.writeDouble(dblAry[i]);
        byte[] retObj = baos.toByteArray();
        baos.close(); baos = null;
        dos.close(); dos = null;
        return retObj;
    }

    /**
     * Each int becomes 4 big-endian bytes, high byte first.
     */
    private byte[] convertIntToByteArray(int[] intAry) throws IOException{
        ByteArrayOutputStream baos = new ByteArrayOutputStream(intAry.length*4);
        DataOutputStream dos = new DataOutputStream(baos);
        for (int i = 0; i < intAry.length; i++)
            dos.writeInt(intAry[i]);
        byte[] retObj = baos.toByteArray();
        baos.close(); baos = null;
        dos.close(); dos = null;
        return retObj;
    }

    public void storeRasterData(FileInputStream fis, int offset, int length) {
    }

    /**
     * Writes to standard output. blockMBR must be non-null, and rasterBlockBlob.length() is the
     * source of the declared SQLException.
     */
    public void print() throws SQLException {
        System.out.println("JRaster object:");
        System.out.println("    rasterId:     " + rasterId);
        System.out.println("    pyramidLevel: " + pyramidLevel);
        System.out.println("    layerNumber:  " + layerNumber);
        System.out.println("    rowNumber:    " + rowNumber);
        System.out.println("    columnNumber: " + columnNumber);
        System.out.println("    block MBR:    " + blockMBR.toString());
        if (rasterBlockBlob != null)
            System.out.println("    BLOB length:  " + rasterBlockBlob.length());
        else
            System.out.println("    NO BLOB locator!!  ");
        if (rasterBlock != null)
            printArray(rasterBlock);
    }

    /**
     * Prints bytes as signed decimals with no separator, 60 to a line; only full groups of 60 are
     * printed, so a 130-byte array shows 120 bytes on two lines.
     */
    private void printArray (byte[] bArr) {
        final int interval = 60;
        int index = 0;
        int intervalCount = bArr.length/interval;
        for (int i = 0; i < intervalCount; i++) {
            for (index = 0; index < interval; index++) {
                System.out.print(bArr[i*interval + index]);
            }
            System.out.println();
        }
    }

}//end of JRaster
