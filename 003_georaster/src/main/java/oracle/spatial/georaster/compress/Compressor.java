/*
 * Compresses and decompresses GeoRaster raster blocks held in database BLOBs, using JPEG through
 * Java Image I/O and JAI, or Deflate through java.util.zip. The table-level methods open the
 * session's default JDBC connection and pass both table names through DBMS_ASSERT. They lock the
 * target rows of the raster table with FOR UPDATE and, for each one, look up the source block in
 * the block table by raster id, pyramid level and band, row and column block numbers. A per-BLOB
 * method then reads that source and writes its result into the target BLOB. BLOB methods report
 * "NONE" or an error-code string, while the byte-array methods throw GeoRasterException instead.
 */
package oracle.spatial.georaster.compress;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGHuffmanTable;
import javax.imageio.plugins.jpeg.JPEGImageReadParam;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.plugins.jpeg.JPEGQTable;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.ComponentSampleModelJAI;
import javax.media.jai.TiledImage;

import oracle.spatial.georaster.GeoRasterException;
import oracle.sql.BLOB;

public class Compressor
{
	/**
	 * Type 0 encodes with explicit tables, and the decoder installs the same tables again. Type 1
	 * sets a compression quality and writes default image metadata, and the decoder installs no
	 * tables for it.
	 */
	public static final int JPEG_ABBREV = 0;
	public static final int JPEG_FULL = 1;

	/**
	 * Compress Data
	 * @param rasterTable
	 * @param pyramidLevel
	 * @param quality
	 * @return String
	 */
	public static String compressData(String compressionType, String blockTable, long blockRasterId, 
									  String rasterTable, long rasterId, 
									  int pyramidLevel, int cellDepth, 
									  long blockWidth, long blockHeight, 
									  long numBands, int interleave, 
									  int quality, long rasterHeight, 
									  long rasterWidth)
	{
		// Dispatch works on the upper-cased type name, so "jpeg-f" and "JPEG-F" are the same. An
		// unrecognised type does nothing and returns "NONE", the same string as success. A null
		// type throws NullPointerException, which nothing here catches.
		if(compressionType.toUpperCase().compareTo("JPEG") == 0)
			return compressDataJPEG(JPEG_ABBREV, blockTable, blockRasterId, rasterTable, rasterId, pyramidLevel, cellDepth, blockWidth, blockHeight, numBands, interleave, quality, rasterHeight, rasterWidth);
	
		else if(compressionType.toUpperCase().compareTo("DEFLATE") == 0)
			return compressDataDeflate(blockTable, blockRasterId, rasterTable, rasterId, pyramidLevel);
			
		else if(compressionType.toUpperCase().compareTo("JPEG-F") == 0)
			return compressDataJPEG(JPEG_FULL, blockTable, blockRasterId, rasterTable, rasterId, pyramidLevel, cellDepth, blockWidth, blockHeight, numBands, interleave, quality, rasterHeight, rasterWidth);
			
		else
			return "NONE";
	}

	/**
	 * Decompress Data
	 * @param rasterTable
	 * @param pyramidLevel
	 * @param quality
	 * @return String
	 */
	public static String decompressData(String compressionType, String blockTable, long blockRasterId, String rasterTable, long rasterId, int pyramidLevel, int cellDepth, long numBands, int interleave, int quality)
	{
		// Mirrors compressData. The Deflate path ignores cellDepth, numBands, interleave and
		// quality, because the inflated bytes are copied exactly as they were stored.
		if(compressionType.toUpperCase().compareTo("JPEG") == 0)
		{
			return decompressDataJPEG(JPEG_ABBREV, blockTable, blockRasterId, rasterTable, rasterId, pyramidLevel, cellDepth, numBands, interleave, quality);
		}
		
		else if(compressionType.toUpperCase().compareTo("DEFLATE") == 0)
			return decompressDataDeflate(blockTable, blockRasterId, rasterTable, rasterId, pyramidLevel);
		
		else if(compressionType.toUpperCase().compareTo("JPEG-F") == 0)
		{
			return decompressDataJPEG(JPEG_FULL, blockTable, blockRasterId, rasterTable, rasterId, pyramidLevel, cellDepth, numBands, interleave, quality);
		}

		else
			return "NONE";
	}

	/**
	 * Decompress Data from one block into the first of the target blocks
	 * @param compressionType
	 * @param georasterBlockBlob
	 * @param rasterBlockBlobs
	 * @return String
	 */
	public static String decompressData(String compressionType, BLOB georasterBlockBlob, BLOB[] rasterBlockBlobs, int cellDepth, long numBands, int interleave, int quality)
	{
		// Only rasterBlockBlobs[0] is written. An empty array throws
		// ArrayIndexOutOfBoundsException before any decoding starts.
		if(compressionType.toUpperCase().compareTo("JPEG") == 0)
			return decompressDataJPEG(JPEG_ABBREV, georasterBlockBlob, rasterBlockBlobs[0], cellDepth, numBands, interleave, quality);

		else if(compressionType.toUpperCase().compareTo("DEFLATE") == 0)
			return decompressDataDeflate(georasterBlockBlob, rasterBlockBlobs[0]);

		else if(compressionType.toUpperCase().compareTo("JPEG-F") == 0)
			return decompressDataJPEG(JPEG_FULL, georasterBlockBlob, rasterBlockBlobs[0], cellDepth, numBands, interleave, quality);

		else
			return "NONE";
	}

	public static String compressDataJPEG(int type, String blockTable, long blockRasterId,
										  String rasterTable, long rasterId,
										  int pyramidLevel, int cellDepth, 
										  long blockWidth, long blockHeight, 
										  long numBands, int interleave, 
										  int quality, long rasterHeight, 
										  long rasterWidth)
	{
		// errCode holds the last per-block result. It stays "NONE" when no target row matches, so
		// an empty selection counts as success.
		String errCode = "NONE";
		// width and height are the encoded block size. Only the all-levels branch below changes
		// them per row, so a single requested level is always encoded at full block size.
		long width = blockWidth;
		long height = blockHeight;

		Connection connection = null;
		PreparedStatement rasterBlockStatement = null;
		PreparedStatement georasterBlockStatement = null;

		ResultSet georasterBlockResultSet = null;
		ResultSet rasterBlockResultSet = null;

		String theQuery;

		try
		{
			// This URL gives the connection of the session the code runs inside, so the work joins
			// that session's transaction rather than opening a new login.
			connection = DriverManager.getConnection("jdbc:default:connection:");

			// Table names are joined into the query text instead of being bound, so each one goes
			// through assertTableName first. A rejected name raises an SQLException, which the
			// outer catch turns into an error code.
			rasterTable = assertTableName(connection, rasterTable);
			blockTable = assertTableName(connection, blockTable);

			theQuery = "";

			// A pyramidLevel of -1 selects every level. That query has an extra pyramidlevel
			// column, which moves the block-number columns from indexes 2..4 to 3..5 when the loop
			// reads them.
			if(pyramidLevel != -1)
			{
				theQuery = "select rasterblock, bandblocknumber, rowblocknumber, columnblocknumber from " + rasterTable;
				// FOR UPDATE locks the target rows so that their BLOBs can be opened for writing
				// through getBinaryOutputStream later on.
				theQuery = theQuery + " where rasterid = ? and pyramidlevel = ? for update";

				rasterBlockStatement = connection.prepareStatement(theQuery);
				rasterBlockStatement.setLong(1, rasterId);
				rasterBlockStatement.setInt(2, pyramidLevel);
			}

			else
			{
				theQuery = "select rasterblock, pyramidlevel, bandblocknumber, rowblocknumber, columnblocknumber from " + rasterTable;
				// The ORDER BY makes blocks be processed level by level, then by band, row and
				// column.
				theQuery = theQuery + " where rasterid = ? order by pyramidlevel, bandblocknumber, rowblocknumber, columnblocknumber for update";

				rasterBlockStatement = connection.prepareStatement(theQuery);
				rasterBlockStatement.setLong(1, rasterId);
			}

			rasterBlockResultSet = rasterBlockStatement.executeQuery();

			// The source statement is prepared once and then rebound for each target row, using
			// the same five-part key as the target row with blockRasterId in place of rasterId.
			theQuery = "select rasterblock from " + blockTable;
			theQuery = theQuery + " where rasterid = ? and pyramidlevel = ? and bandblocknumber = ? ";
			theQuery = theQuery + " and rowblocknumber = ? and columnblocknumber = ?";

			georasterBlockStatement = connection.prepareStatement(theQuery);

			while(rasterBlockResultSet.next())
			{
				// get base rasterblock and apply compression
				if(pyramidLevel != -1)
				{
					georasterBlockStatement.setLong(1, blockRasterId);
					georasterBlockStatement.setInt(2, pyramidLevel);
					georasterBlockStatement.setInt(3, rasterBlockResultSet.getInt(2));
					georasterBlockStatement.setInt(4, rasterBlockResultSet.getInt(3));
					georasterBlockStatement.setInt(5, rasterBlockResultSet.getInt(4));
				}

				else
				{
					int tempPyramidLevel = rasterBlockResultSet.getInt(2);

					georasterBlockStatement.setLong(1, blockRasterId);
					georasterBlockStatement.setInt(2, tempPyramidLevel);
					georasterBlockStatement.setInt(3, rasterBlockResultSet.getInt(3));
					georasterBlockStatement.setInt(4, rasterBlockResultSet.getInt(4));
					georasterBlockStatement.setInt(5, rasterBlockResultSet.getInt(5));

					// a pyramid level no larger than half a block is stored at its scaled raster size
					int scale = (int)Math.pow(2, tempPyramidLevel);
					
					long pyramidShiftRasterWidth = rasterWidth / scale;
					long pyramidShiftRasterHeight = rasterHeight / scale;
			
					if(tempPyramidLevel > 0 && pyramidShiftRasterWidth <= blockWidth / 2 && pyramidShiftRasterHeight <= blockHeight / 2)
					{
						width = pyramidShiftRasterWidth;
						height = pyramidShiftRasterHeight;
					}
					
					else
					{
						width = blockWidth;
						height = blockHeight;
					}
				}

				// Each source lookup opens a new result set, which is closed after a match. Only
				// the last one can still be open when the loop ends, which is why the close below
				// checks it for null.
				georasterBlockResultSet = georasterBlockStatement.executeQuery();

				// A missing source block raises GeoRasterException "-13485;". The outer catch then
				// turns it into the returned code and abandons the remaining rows.
				if(georasterBlockResultSet.next() == true)
				{
					// The first per-block error stops the loop. The resources are closed in place
					// and that code is returned without going through the catch.
					errCode = compressDataJPEG(type, (BLOB)georasterBlockResultSet.getBlob(1), (BLOB)rasterBlockResultSet.getBlob(1), cellDepth, width, height, numBands, interleave, quality);

					if(errCode.toUpperCase().compareTo("NONE") != 0)
					{
						connection.close();
						georasterBlockStatement.close();
						rasterBlockStatement.close();
						georasterBlockResultSet.close();
						rasterBlockResultSet.close();

						return errCode;
					}

					georasterBlockResultSet.close();
				}

				else
					throw new GeoRasterException("-13485;");
			}

			// Closing has its own try so that a failure here still comes back as a
			// GeoRasterException. The outer catch then converts it into the returned code.
			try
			{
				connection.close();
				georasterBlockStatement.close();
				rasterBlockStatement.close();
				if(georasterBlockResultSet != null)
					georasterBlockResultSet.close();
				rasterBlockResultSet.close();
			}

			catch(Exception e)
			{
				throw new GeoRasterException("-13485;");
			}
		}

		catch (Exception e)
		{
			// Each close is guarded on its own, because any of these variables may still be null
			// or already closed. A failure on one must not skip the others.
			try { connection.close(); } catch(Exception ignore) {}
			try { georasterBlockStatement.close(); } catch(Exception ignore) {}
			try { rasterBlockStatement.close(); } catch(Exception ignore) {}
			try { georasterBlockResultSet.close(); } catch(Exception ignore) {}
			try { rasterBlockResultSet.close(); } catch(Exception ignore) {}

			// GeoRasterException messages are returned as they are, and any other exception gets
			// the "-13485;" prefix.
			errCode = handleCompressException(e);
		}

		return errCode;
	}
	
	/**
	 * Decompression does not need the block width or height, because the JPEG stream holds the
	 * image size. The quality and type must match the ones used when the block was compressed.
	 */
	public static String decompressDataJPEG(int type, String blockTable, long blockRasterId, String rasterTable, long rasterId, int pyramidLevel, int cellDepth, long numBands, int interleave, int quality)
	{
		String errCode = "NONE";

		Connection connection = null;
		PreparedStatement rasterBlockStatement = null;
		PreparedStatement georasterBlockStatement = null;

		ResultSet georasterBlockResultSet = null;
		ResultSet rasterBlockResultSet = null;

		String theQuery;

		try
		{
			connection = DriverManager.getConnection("jdbc:default:connection:");

			rasterTable = assertTableName(connection, rasterTable);
			blockTable = assertTableName(connection, blockTable);

			theQuery = "";
			
			if(pyramidLevel != -1)
			{
				theQuery = "select rasterblock, bandblocknumber, rowblocknumber, columnblocknumber from " + rasterTable;
				theQuery = theQuery + " where rasterid = ? and pyramidlevel = ? for update";

				rasterBlockStatement = connection.prepareStatement(theQuery);
				rasterBlockStatement.setLong(1, rasterId);
				rasterBlockStatement.setInt(2, pyramidLevel);
			}

			else
			{
				theQuery = "select rasterblock, pyramidlevel, bandblocknumber, rowblocknumber, columnblocknumber from " + rasterTable;
				// Unlike the compress query, this one has no ORDER BY, so blocks come back in
				// whatever order the database gives.
				theQuery = theQuery + " where rasterid = ? for update";

				rasterBlockStatement = connection.prepareStatement(theQuery);
				rasterBlockStatement.setLong(1, rasterId);
			}

			rasterBlockResultSet = rasterBlockStatement.executeQuery();

			theQuery = "select rasterblock from " + blockTable;
			theQuery = theQuery + " where rasterid = ? and pyramidlevel = ? and bandblocknumber = ? ";
			theQuery = theQuery + " and rowblocknumber = ? and columnblocknumber = ?";

			georasterBlockStatement = connection.prepareStatement(theQuery);

			while(rasterBlockResultSet.next())
			{
				// tempPyramidLevel is the level bound into the source lookup. It is either the
				// requested level or, when every level is selected, the level of the current row.
				int tempPyramidLevel = 0;
				
				if(pyramidLevel != -1)
				{
					tempPyramidLevel = pyramidLevel;
					
					georasterBlockStatement.setLong(1, blockRasterId);
					georasterBlockStatement.setInt(2, tempPyramidLevel);
					georasterBlockStatement.setInt(3, rasterBlockResultSet.getInt(2));
					georasterBlockStatement.setInt(4, rasterBlockResultSet.getInt(3));
					georasterBlockStatement.setInt(5, rasterBlockResultSet.getInt(4));
				}

				else
				{
					// the pyramid level comes from the block row
					tempPyramidLevel = rasterBlockResultSet.getInt(2);
					
					georasterBlockStatement.setLong(1, blockRasterId);
					georasterBlockStatement.setInt(2, tempPyramidLevel);
					georasterBlockStatement.setInt(3, rasterBlockResultSet.getInt(3));
					georasterBlockStatement.setInt(4, rasterBlockResultSet.getInt(4));
					georasterBlockStatement.setInt(5, rasterBlockResultSet.getInt(5));
				}

				georasterBlockResultSet = georasterBlockStatement.executeQuery();

				if(georasterBlockResultSet.next() == true)
				{
					// Each block is decoded into its own target BLOB. A non-"NONE" code ends the
					// whole run, and the blocks already written stay written.
					errCode = decompressDataJPEG(type, (BLOB)georasterBlockResultSet.getBlob(1), (BLOB)rasterBlockResultSet.getBlob(1), cellDepth, numBands, interleave, quality);
					
					if(errCode.toUpperCase().compareTo("NONE") != 0) 
					{
						connection.close();
						georasterBlockStatement.close();
						rasterBlockStatement.close();
						georasterBlockResultSet.close();
						rasterBlockResultSet.close();

						return errCode;
					}
					
					georasterBlockResultSet.close();
				}

				else
					throw new GeoRasterException("-13485;");
			}

			// In contrast to compressDataJPEG, an exception while closing here goes straight to
			// the outer catch.
			connection.close();
			georasterBlockStatement.close();
			rasterBlockStatement.close();
			if(georasterBlockResultSet != null)
				georasterBlockResultSet.close();
			rasterBlockResultSet.close();
		}

		catch (Exception e)
		{
			try { connection.close(); } catch(Exception ignore) {}
			try { georasterBlockStatement.close(); } catch(Exception ignore) {}
			try { rasterBlockStatement.close(); } catch(Exception ignore) {}
			try { georasterBlockResultSet.close(); } catch(Exception ignore) {}
			try { rasterBlockResultSet.close(); } catch(Exception ignore) {}

			errCode = handleCompressException(e);
		}

		return errCode;
	}
	
	/**
	 * JPEG Compress Data
	 * @param georasterBlockBlob
	 * @param rasterBlockBlob
	 * @param quality
	 * @return String
	 */
	public static String compressDataJPEG(int type, BLOB georasterBlockBlob, BLOB rasterBlockBlob, int cellDepth, long blockWidth, long blockHeight, long numBands, int interleave, int quality)
	{
		// Reads one uncompressed block from the source BLOB, builds a JAI TiledImage from it and
		// writes the JPEG encoding into the target BLOB. It returns "NONE" or an error code.
		String errCode = "NONE";
		ByteArrayOutputStream bos = null;
		InputStream blobStream = null;
		OutputStream rasterBlockBlobOutputStream = null;
        ImageWriter writer = null;
        ImageOutputStream ios = null;
        byte[] bandBytes = null;
        
        SampleModel sampleModel = null;
        DataBuffer dataBuffer = null;
        WritableRaster raster = null;
        ColorSpace cs = null;
        int[] nBits = null;
        int colorSpaceType = ColorSpace.CS_sRGB;
        boolean hasAlpha = false;
        boolean isAlphaPremultiplied = false;
        int transparency = Transparency.OPAQUE;
        int transferType = 0;
        ComponentColorModel curColorModel = null;
        TiledImage curImage = null;
		IIOImage image = null;
		// numBands is cast to int. Only 1, 3 and 4 bands get past the colour-model check further
		// down.
		int bands = (int)numBands;
		
		int numMaxBands = 4;
		// The encode tables are capped at four entries, so the table arrays never have more than
		// four slots.
		int tempMaxBands = Math.min(bands, numMaxBands);
		 
		try
        {
			// A source BLOB longer than 50,000,000 bytes is rejected before any buffer is
			// allocated.
			if(georasterBlockBlob.length() > 50000000L)
				throw new GeoRasterException("-13483;");

			// =======begin writer config=======
			Iterator iter = ImageIO.getImageWritersByFormatName("jpeg");
			// The loop keeps the last JPEG writer the iterator returns. If there is none, writer
			// stays null, and the next call throws an exception that comes back as a "-13485;"
			// code.
			while(iter.hasNext())
				writer = (ImageWriter)iter.next();
	        
	        ImageWriteParam param = null;
	        
	        // For JPEG_ABBREV, the cast further down requires the writer's default param to be a
	        // JPEGImageWriteParam.
	        if(type == JPEG_ABBREV)
	        	param = writer.getDefaultWriteParam();
	        
	        else
	            param = new GRImageWriteParam();
	     
	        JPEGQTable[] qTables = new JPEGQTable[tempMaxBands];         
	        JPEGHuffmanTable[] dcTables = new JPEGHuffmanTable[tempMaxBands];
	        JPEGHuffmanTable[] acTables = new JPEGHuffmanTable[tempMaxBands];  
	        
	        double qualityAdjusted = quality;
	        // Quality goes from a percentage to a fraction and then to a table scale factor. For
	        // example, 75 becomes 0.75 and then 0.5, which halves each quantization entry.
	        double qualityScaleFactor = jpegQualityScaling(qualityAdjusted / 100.0);

	        if(type == JPEG_ABBREV)
	        {
		        for(int i = 0; i < Math.min(bands, 4); i++)
		        {
		            // Every band gets the same scaled K2Chrominance table and the standard
		            // chrominance Huffman tables. With forceBaseline true, the scaled entries stay
		            // within the 8-bit baseline range.
		            qTables[i] = JPEGQTable.K2Chrominance.getScaledInstance((float)qualityScaleFactor, true);     
		            dcTables[i] = JPEGHuffmanTable.StdDCChrominance;     
		            acTables[i] = JPEGHuffmanTable.StdACChrominance;  
		        }
		        
		        ((JPEGImageWriteParam)param).setEncodeTables(qTables, dcTables, acTables);      
	        }
	        
	        else if(type == JPEG_FULL)
            {
	        	// The explicit compression mode has to be set before a compression quality can be
	        	// applied. The quality is the fraction quality / 100, so 75 becomes 0.75.
	        	param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
	        	((GRImageWriteParam)param).setCompressionQuality((float)(quality / 100.0));
            }

	        blobStream = georasterBlockBlob.getBinaryStream();
	        rasterBlockBlobOutputStream = rasterBlockBlob.getBinaryOutputStream();
	        
	        bos = new ByteArrayOutputStream();
	        ios = ImageIO.createImageOutputStream((Object)bos);
	        writer.setOutput(ios);
	                
	        // The buffer holds width x height x bands samples at cellDepth bits each. For example,
	        // 256 x 256 x 3 at 8 bits is 196,608 bytes. The product is computed as a long and then
	        // cast to int.
	        bandBytes = new byte[(int)(blockWidth * blockHeight * bands * cellDepth / 8)];
	        
	        int num = 0;
	        int offset = 0;
	    	
	    	 // read may return fewer bytes than asked for, so the loop repeats until the buffer is
	    	 // full or the stream ends. If the BLOB is shorter, the rest of the buffer stays zero.
	    	 while(offset < bandBytes.length && (num = blobStream.read(bandBytes, offset, bandBytes.length - offset)) != -1)
	    		 offset += num;
	    	 
	    	 blobStream.close();
	    	 blobStream = null;
	    	 
	    	 // The sample model describes how bandBytes is laid out for the given interleave, so
	    	 // the raster reads BSQ, BIP and BIL input correctly without reordering it.
	    	 sampleModel = getSampleModel(blockWidth, blockHeight, bands, interleave, cellDepth);
	    	 if(sampleModel == null)
	    		 throw new GeoRasterException("-13485;");
			
	    	 // For depths of 8 bits or fewer, the buffer wraps bandBytes directly. For 16 bits, it
	    	 // decodes big-endian shorts.
	    	 dataBuffer = buildDataBuffer(bandBytes, blockWidth, blockHeight, cellDepth, bands);
	    	 if(dataBuffer == null)
	    		 throw new GeoRasterException("-13485;");
			
	    	 raster = Raster.createWritableRaster(sampleModel, dataBuffer, new Point(0, 0));
	    	 
	    	 nBits = new int[bands];
	    	
	    	 for(int i = 0; i < bands; i++)
	    		 nBits[i] = cellDepth;
	    	 
	    	 int curCS = colorSpaceType;
	 	
	    	 // One band is encoded as grey, and three or four bands as sRGB. The fourth band is
	    	 // treated as an unpremultiplied alpha.
	    	 if(bands == 1)
	    		 curCS = ColorSpace.CS_GRAY;
	    	 
	    	 if(bands == 4) 
	    		 hasAlpha = true;

	    	 cs = ColorSpace.getInstance(curCS);
			
	    	 // Two bands, or more than four, are rejected with "-13466;" because this colour model
	    	 // cannot describe them.
	    	 if(bands <= 4 && bands != 2)
	    		 curColorModel = new ComponentColorModel(cs, nBits, hasAlpha, isAlphaPremultiplied, transparency, transferType);
	    	 
	    	 else
	    		 throw new GeoRasterException("-13466;");
		               
	    	 // The tile grid starts at the raster origin and the tile size comes from the sample
	    	 // model, so the whole block fits in a single tile.
	    	 curImage = new TiledImage(raster.getMinX(), raster.getMinY(), raster.getWidth(), raster.getHeight(), raster.getMinX(), raster.getMinY(), sampleModel, curColorModel);
				   
	    	 // setData copies the raster's samples into the TiledImage that the writer encodes.
	    	 curImage.setData(raster);
	        
	        sampleModel = null;
	        raster = null;
	        dataBuffer = null;
	        
	        // JPEG_FULL passes the writer's default metadata for this image type and param.
	        // JPEG_ABBREV passes none and relies on the encode tables set on param.
	        if(type == JPEG_FULL)
				 image = new IIOImage(curImage, null, writer.getDefaultImageMetadata(new ImageTypeSpecifier(curImage), param));
	    	 
			 else
				 image = new IIOImage(curImage, null, null);
				
			 writer.write(null, image, param);
        
	        bandBytes = null;	
	        image = null;
	        param = null;
       
	        // The whole encoded stream is held in memory, copied to the target BLOB in one step
	        // and then closed. The target is not written until encoding has succeeded.
	        bos.writeTo(rasterBlockBlobOutputStream);
	        rasterBlockBlobOutputStream.close();
	        bos.close();
	        bos = null;

	        ios.close();
	        writer.dispose(); 	
        }
		
		catch (Exception e)
        {
			// Every stream is closed inside its own guard, because a failure at any step can leave
			// later variables null.
			try { bos.close(); } catch(Exception ignore) {} 
			try { blobStream.close(); } catch(Exception ignore) {} 
			try { rasterBlockBlobOutputStream.close(); } catch(Exception ignore) {} 
			try { ios.close(); } catch(Exception ignore) {}

			try { writer.dispose(); } catch(Exception ignore) {}
			blobStream = null;
			rasterBlockBlobOutputStream = null;
			ios = null;
	        writer = null;
	        bos = null;
	        bandBytes = null;
	        sampleModel = null;
	        dataBuffer = null;
	        raster = null;
	        cs = null;
	        nBits = null;
	        curColorModel = null;
	        curImage = null;
    		image = null;
    		
	        errCode = handleCompressException(e);
        }

		return errCode;
	}

	/** 
	 * Convert int[] to byte[]
	 * @param pixels
	 * @return byte[]
	 * @throws IOException
	 */
	private static byte[] convertIntToByteArray(int[] pixels) throws IOException
	{
		// DataOutputStream writes each int big-endian, so the output is four times as long. For
		// example, 0x01020304 becomes the bytes 01 02 03 04.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(4 * pixels.length);
		DataOutputStream dos =  new DataOutputStream(baos);
		
		for(int i = 0; i < pixels.length; ++i)
			dos.writeInt(pixels[i]);
	 
		byte[] output = baos.toByteArray();
		
		baos.close();
		dos.close();
		
		baos = null;
		dos = null;
		
		return output;
	}

	/**
	 * Reorder band interleaved by pixel data into band sequential order
	 */
	private static byte[] cvtBIPtoBSQ(byte[] data, long width, long height, long bands)
	{
		// Each sample is one byte. The band plane for band b starts at b x width x height. Example
		// with width 2, height 1 and 3 bands: R0 G0 B0 R1 G1 B1 becomes R0 R1 G0 G1 B0 B1.
		byte[] output = new byte[data.length];
		int row = 0;
		int band = 0;
		int column = 0;
		int rowCount = 0;
		
		for(int i = 0; i < data.length; i++)
		{
			// After width x bands bytes, one input row is complete, so the target moves to the
			// next row and column 0.
			if(rowCount == width * bands)
			{
				rowCount = 0;
				row++;
				column = 0;
			}
			
			// A sample goes to its band's plane, then the row, then the column. For example, band
			// 2 at row 0 and column 1 with width 2 and height 1 lands at 2 x 2 + 0 + 1 = 5.
			output[(int)(band * width * height + row * width + column)] = data[i];
			band++;
			rowCount++;
			
			// Once every band of a pixel has been written, the band resets and the column moves
			// on.
			if(band == bands)
			{
				band = 0;
				column++;
			}
		}
		
		return output;
	}

	/**
	 * Reorder band interleaved by pixel data into band interleaved by line order
	 */
	private static byte[] cvtBIPtoBIL(byte[] data, long width, long bands)
	{
		// Each input row becomes bands consecutive lines of width bytes, one line per band.
		// Example with width 2 and 2 bands: a0 b0 a1 b1 becomes a0 a1 b0 b1.
		byte[] output = new byte[data.length];
		int lineOffset = 0;
		int band = 0;
		int column = 0;
		int rowCount = 0;
		
		for(int i = 0; i < data.length; i++)
		{
			if(rowCount == width * bands)
			{
				rowCount = 0;
				// lineOffset counts output lines. Each finished input row adds bands lines, so row
				// r starts at line r x bands.
				lineOffset += (int)bands;
				column = 0;
			}
			
			output[(int)((lineOffset + band) * width + column)] = data[i];
			band++;
			rowCount++;
			
			if(band == bands)
			{
				band = 0;
				column++;
			}
		}
		
		return output;
	}
	
	/**
	 * Encodes the same way as the BLOB version, but reads an in-memory block and returns the JPEG
	 * bytes. Errors are rethrown as GeoRasterException by handleCompressExceptionIE instead of
	 * being returned as codes.
	 */
	public static byte[] compressDataJPEG(int type, byte[] georasterBlockBlobBandBytes, int cellDepth, long width, long height, long numBands, int interleave, int quality) throws GeoRasterException, Exception
	{
        ImageWriter writer = null;
        ImageOutputStream ios = null;
        ByteArrayOutputStream bos = null;
        byte[] bandBytes = null;
        
        SampleModel sampleModel = null;
        DataBuffer dataBuffer = null;
        WritableRaster raster = null;
        ColorSpace cs = null;
        int[] nBits = null;
        int colorSpaceType = ColorSpace.CS_sRGB;
        boolean hasAlpha = false;
        boolean isAlphaPremultiplied = false;
        int transparency = Transparency.OPAQUE;
        int transferType = 0;
        ComponentColorModel curColorModel = null;
	
        TiledImage curImage = null;
		IIOImage image = null;
		int bands = (int)numBands;
		
		int numMaxBands = 4;
		int tempMaxBands = Math.min(bands, numMaxBands);

		try
        {
			// The same 50,000,000-byte limit as the BLOB version, applied to the array length.
			if(georasterBlockBlobBandBytes.length > 50000000)
				throw new GeoRasterException("-13483;");
			
			// =======begin writer config=======
			Iterator iter = ImageIO.getImageWritersByFormatName("jpeg");
			
			while(iter.hasNext())
				writer = (ImageWriter)iter.next();
	        
	        ImageWriteParam param = null;
	        
	        if(type == JPEG_ABBREV)
	        	param = writer.getDefaultWriteParam();
	        
	        else
	            param = new GRImageWriteParam();
	     
	        JPEGQTable[] qTables = new JPEGQTable[tempMaxBands];         
	        JPEGHuffmanTable[] dcTables = new JPEGHuffmanTable[tempMaxBands];
	        JPEGHuffmanTable[] acTables = new JPEGHuffmanTable[tempMaxBands];  
	        
	        double qualityAdjusted = quality;
	        double qualityScaleFactor = jpegQualityScaling(qualityAdjusted / 100.0);

	        if(type == JPEG_ABBREV)
	        {
		        for(int i = 0; i < Math.min(bands, 4); i++)
		        {
		            qTables[i] = JPEGQTable.K2Chrominance.getScaledInstance((float)qualityScaleFactor, true);     
		            dcTables[i] = JPEGHuffmanTable.StdDCChrominance;     
		            acTables[i] = JPEGHuffmanTable.StdACChrominance;  
		        }
		        
		        ((JPEGImageWriteParam)param).setEncodeTables(qTables, dcTables, acTables);      
	        }
	        
	        else if(type == JPEG_FULL)
            {
	        	param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
	        	((GRImageWriteParam)param).setCompressionQuality((float)(quality / 100.0));
            }
	        
	        bos = new ByteArrayOutputStream();
	        ios = ImageIO.createImageOutputStream(bos);
	        writer.setOutput(ios);
	                
	        bandBytes = null;
			// The caller's array is used without copying, so for depths of 8 bits or fewer the
			// raster is backed by that same array.
			bandBytes = georasterBlockBlobBandBytes;
	    	 
			georasterBlockBlobBandBytes = null;
			
	    	 sampleModel = getSampleModel(width, height, bands, interleave, cellDepth);
	    	 if(sampleModel == null)
	    		 throw new GeoRasterException("-13485;");
			
	    	 dataBuffer = buildDataBuffer(bandBytes, width, height, cellDepth, bands);
	    	 if(dataBuffer == null)
	    		 throw new GeoRasterException("-13485;");
			
	    	 raster = Raster.createWritableRaster(sampleModel, dataBuffer, new Point(0, 0));
	    	 
	    	 nBits = new int[bands];
	    	
	    	 for(int i = 0; i < bands; i++)
	    		 nBits[i] = cellDepth;
	    	 
	    	 int curCS = colorSpaceType;
	 	
	    	 if(bands == 1)
	    		 curCS = ColorSpace.CS_GRAY;
	    	 
	    	 if(bands == 4) 
	    		 hasAlpha = true;

	    	 cs = ColorSpace.getInstance(curCS);
			
	    	 if(bands <= 4 && bands != 2)
	    		 curColorModel = new ComponentColorModel(cs, nBits, hasAlpha, isAlphaPremultiplied, transparency, transferType);
	    	 
	    	 else
	    		 throw new GeoRasterException("-13466;");
		               
	    	 curImage = new TiledImage(raster.getMinX(), raster.getMinY(), raster.getWidth(), raster.getHeight(), raster.getMinX(), raster.getMinY(), sampleModel, curColorModel);
				   
	    	 curImage.setData(raster);
	        
	    	 sampleModel = null;
	    	 raster = null;
	    	 dataBuffer = null;
	        
	        if(type == JPEG_FULL)
				 image = new IIOImage(curImage, null, writer.getDefaultImageMetadata(new ImageTypeSpecifier(curImage), param));
	    	 
			 else
				 image = new IIOImage(curImage, null, null);
				
			 writer.write(null, image, param);
        
	        bandBytes = null;	
	        image = null;
	        param = null;
      
	        // bandBytes now holds the encoded JPEG stream, which is the result. It no longer holds
	        // the raw input.
	        bandBytes = bos.toByteArray();
	        bos.close();
	        bos = null;
	        
	        ios.close();
	        writer.dispose(); 	
	        return bandBytes;
        }
		
		catch (Exception e)
        {
			try { bos.close(); } catch(Exception ignore) {} 
			try { ios.close(); } catch(Exception ignore) {}

			try { writer.dispose(); } catch(Exception ignore) {}
			ios = null;
	        writer = null;
	        bos = null;
	        bandBytes = null;
	        sampleModel = null;
	        dataBuffer = null;
	        raster = null;
	        cs = null;
	        nBits = null;
	        curColorModel = null;
	        curImage = null;
    		image = null;
    		
	        handleCompressExceptionIE(e);
        }
		
		return null;
	}
	
	/**
	 * Compress Data into the first of the target blocks
	 * @param compressionType
	 * @param georasterBlockBlob
	 * @param rasterBlockBlobs
	 * @param quality
	 * @return String
	 */
	public static String compressData(String compressionType, BLOB georasterBlockBlob, BLOB[] rasterBlockBlobs, int cellDepth, long blockWidth, long blockHeight, long numBands, int interleave, int quality)
	{	
		// Same dispatch as the String-returning compressData. It writes only the first target
		// BLOB, and an unrecognised type returns "NONE" without doing anything.
		if(compressionType.toUpperCase().compareTo("JPEG") == 0)
			return compressDataJPEG(JPEG_ABBREV, georasterBlockBlob, rasterBlockBlobs[0], cellDepth, blockWidth, blockHeight, numBands, interleave, quality);
	
		else if(compressionType.toUpperCase().compareTo("DEFLATE") == 0)
			return compressDataDeflate(georasterBlockBlob, rasterBlockBlobs[0]);
			
		else if(compressionType.toUpperCase().compareTo("JPEG-F") == 0)
			return compressDataJPEG(JPEG_FULL, georasterBlockBlob, rasterBlockBlobs[0], cellDepth, blockWidth, blockHeight, numBands, interleave, quality);
			
		else
			return "NONE";
	}

	/**
	 * In this byte-array variant the abbreviated JPEG path is selected by "JPEG-B", not "JPEG". An
	 * unrecognised type returns null. bufferSize is used only by Deflate.
	 */
	public static byte[] compressData(String compressionType, byte[] georasterBlockBlobBandBytes, int cellDepth, long blockWidth, long blockHeight, long numBands, int interleave, int quality, int bufferSize) throws GeoRasterException, Exception
	{	
		if(compressionType.toUpperCase().compareTo("JPEG-B") == 0)
			return compressDataJPEG(JPEG_ABBREV, georasterBlockBlobBandBytes, cellDepth, blockWidth, blockHeight, numBands, interleave, quality);
	
		else if(compressionType.toUpperCase().compareTo("DEFLATE") == 0)
			return compressDataDeflate(georasterBlockBlobBandBytes, bufferSize);
			
		else if(compressionType.toUpperCase().compareTo("JPEG-F") == 0)
			return compressDataJPEG(JPEG_FULL, georasterBlockBlobBandBytes, cellDepth, blockWidth, blockHeight, numBands, interleave, quality);
			
		else
			return null;
	}

	/**
	 * Deflates an in-memory block into a new byte array. Errors are rethrown as
	 * GeoRasterException.
	 */
	public static byte[] compressDataDeflate(byte[] georasterBlockBlobBandBytes, int bufferSize) throws GeoRasterException, Exception
    {	
    	OutputStream rasterBlockBlobOutputStream = null;
    	
    	DeflaterOutputStream dos = null;
    	ByteArrayInputStream bis = null;
    	
        try
        {  	
        	// Inputs longer than 1,000,000,000 bytes are rejected before any stream is set up.
        	if(georasterBlockBlobBandBytes.length > 1000000000)
				throw new GeoRasterException("-13483;");
        	
        	bis = new ByteArrayInputStream(georasterBlockBlobBandBytes);
        	rasterBlockBlobOutputStream = new ByteArrayOutputStream();
        	
            int  num, buffsize;

            buffsize = bufferSize;
            // A negative bufferSize fails here, and zero fails when the DeflaterOutputStream is
            // created. Both reach the caller as a "-13485;" GeoRasterException.
            byte buffer[] = new byte[buffsize];
	
            // create a deflater
            int compressionlevel = 5;
            // Level 5 trades speed against size. nowrap false produces zlib-wrapped output, which
            // the Inflater(false) in decompressDataDeflate expects.
            Deflater deflater = new Deflater(compressionlevel, false);
            
            dos = new DeflaterOutputStream(rasterBlockBlobOutputStream, deflater, buffsize);

			while((num = bis.read(buffer)) != -1)
				dos.write(buffer, 0, num);

			// finish flushes the last compressed bytes and the zlib trailer. Without it, the
			// output would be truncated.
			dos.finish();
            
			bis.close();
			bis = null;
			
	        dos.close();
	        
	        // The stream was given its own Deflater, so closing the stream does not release it.
	        // end frees its native memory.
	        deflater.end();
	        byte[] deflatedRaster = ((ByteArrayOutputStream)rasterBlockBlobOutputStream).toByteArray();

	        rasterBlockBlobOutputStream.close();
	        rasterBlockBlobOutputStream = null;

	        return deflatedRaster;
        }

        catch (Exception e)
        {
			try { bis.close(); } catch(Exception ignore) {} 
			try { rasterBlockBlobOutputStream.close(); } catch(Exception ignore) {} 
			try { dos.close(); } catch(Exception ignore) {} 

			bis = null;
			rasterBlockBlobOutputStream = null;
			dos = null;

        	handleCompressExceptionIE(e);
        	
        	return null;
        }
    }
    
    /**
     * Compress the raster blocks using the Java Deflate algorithm
     * @param blockTable
     * @param rasterId
     * @param pyramidLevel
     * @return String
     */
    public static String compressDataDeflate(String blockTable, long blockRasterId, String rasterTable, long rasterId, int pyramidLevel)
    {
    	// Deflates every selected target block from its source block, using the same row selection
    	// and source lookup as the JPEG table methods. It returns the first non-"NONE" code, or
    	// "NONE".
    	String errCode = "NONE";

		Connection connection = null;
		PreparedStatement rasterBlockStatement = null;
		PreparedStatement georasterBlockStatement = null;

		ResultSet georasterBlockResultSet = null;
		ResultSet rasterBlockResultSet = null;

		String theQuery;

    	try
    	{
			connection = DriverManager.getConnection("jdbc:default:connection:");

			rasterTable = assertTableName(connection, rasterTable);
			blockTable = assertTableName(connection, blockTable);

			theQuery = "";

			if(pyramidLevel != -1)
			{
				theQuery = "select rasterblock, bandblocknumber, rowblocknumber, columnblocknumber from " + rasterTable;
				theQuery = theQuery + " where rasterid = ? and pyramidlevel = ? for update";

				rasterBlockStatement = connection.prepareStatement(theQuery);
				rasterBlockStatement.setLong(1, rasterId);
				rasterBlockStatement.setInt(2, pyramidLevel);
			}

			else
			{
				theQuery = "select rasterblock, pyramidlevel, bandblocknumber, rowblocknumber, columnblocknumber from " + rasterTable;
				theQuery = theQuery + " where rasterid = ? for update";

				rasterBlockStatement = connection.prepareStatement(theQuery);
				rasterBlockStatement.setLong(1, rasterId);
			}

			// The target rows stay locked until the transaction of the default connection ends,
			// which covers the BLOB writes made in the loop.
			rasterBlockResultSet = rasterBlockStatement.executeQuery();

			theQuery = "select rasterblock from " + blockTable;
			theQuery = theQuery + " where rasterid = ? and pyramidlevel = ? and bandblocknumber = ? ";
			theQuery = theQuery + " and rowblocknumber = ? and columnblocknumber = ?";

			georasterBlockStatement = connection.prepareStatement(theQuery);

			while(rasterBlockResultSet.next())
			{
				// get base rasterblock and apply compression
				int tempPyramidLevel = 0;
				
				if(pyramidLevel != -1)
				{
					tempPyramidLevel = pyramidLevel;
					
					georasterBlockStatement.setLong(1, blockRasterId);
					georasterBlockStatement.setInt(2, tempPyramidLevel);
					georasterBlockStatement.setInt(3, rasterBlockResultSet.getInt(2));
					georasterBlockStatement.setInt(4, rasterBlockResultSet.getInt(3));
					georasterBlockStatement.setInt(5, rasterBlockResultSet.getInt(4));
				}

				else
				{
					// the pyramid level comes from the block row
					tempPyramidLevel = rasterBlockResultSet.getInt(2);
					
					georasterBlockStatement.setLong(1, blockRasterId);
					georasterBlockStatement.setInt(2, tempPyramidLevel);
					georasterBlockStatement.setInt(3, rasterBlockResultSet.getInt(3));
					georasterBlockStatement.setInt(4, rasterBlockResultSet.getInt(4));
					georasterBlockStatement.setInt(5, rasterBlockResultSet.getInt(5));
				}

				georasterBlockResultSet = georasterBlockStatement.executeQuery();

				if(georasterBlockResultSet.next() == true)
				{
					// Each target BLOB receives the zlib stream of its source block.
					errCode = compressDataDeflate((BLOB)georasterBlockResultSet.getBlob(1), (BLOB)rasterBlockResultSet.getBlob(1));

					if(errCode.toUpperCase().compareTo("NONE") != 0)
					{
						connection.close();
						georasterBlockStatement.close();
						rasterBlockStatement.close();
						georasterBlockResultSet.close();
						rasterBlockResultSet.close();
	
						return errCode;
					}

					georasterBlockResultSet.close();
				}

				else
					throw new GeoRasterException("-13485;");
			}

			connection.close();
			georasterBlockStatement.close();
			rasterBlockStatement.close();
			if(georasterBlockResultSet != null)
				georasterBlockResultSet.close();
			rasterBlockResultSet.close();
		}

		catch (Exception e)
		{
			try { connection.close(); } catch(Exception ignore) {}
			try { georasterBlockStatement.close(); } catch(Exception ignore) {}
			try { rasterBlockStatement.close(); } catch(Exception ignore) {}
			try { georasterBlockResultSet.close(); } catch(Exception ignore) {}
			try { rasterBlockResultSet.close(); } catch(Exception ignore) {}

			errCode = handleCompressException(e);
		}

		return errCode;
    }

    /**
     * Decompress the raster blocks using the Java Inflate algorithm
     * @param blockTable
     * @param rasterId
     * @param pyramidLevel
     * @return String
     */
    public static String decompressDataDeflate(String blockTable, long blockRasterId, String rasterTable, long rasterId, int pyramidLevel)
    {
    	// Reverses compressDataDeflate, block by block. Source blocks must hold zlib streams, or
    	// the inflater fails and the code gets the "-13485;" prefix.
    	String errCode = "NONE";

		Connection connection = null;
		PreparedStatement rasterBlockStatement = null;
		PreparedStatement georasterBlockStatement = null;

		ResultSet georasterBlockResultSet = null;
		ResultSet rasterBlockResultSet = null;

		String theQuery;

    	try
    	{
			connection = DriverManager.getConnection("jdbc:default:connection:");

			rasterTable = assertTableName(connection, rasterTable);
			blockTable = assertTableName(connection, blockTable);

			theQuery = "";

			if(pyramidLevel != -1)
			{
				theQuery = "select rasterblock, bandblocknumber, rowblocknumber, columnblocknumber from " + rasterTable;
				theQuery = theQuery + " where rasterid = ? and pyramidlevel = ? for update";

				rasterBlockStatement = connection.prepareStatement(theQuery);
				rasterBlockStatement.setLong(1, rasterId);
				rasterBlockStatement.setInt(2, pyramidLevel);
			}

			else
			{
				theQuery = "select rasterblock, pyramidlevel, bandblocknumber, rowblocknumber, columnblocknumber from " + rasterTable;
				theQuery = theQuery + " where rasterid = ? for update";

				rasterBlockStatement = connection.prepareStatement(theQuery);
				rasterBlockStatement.setLong(1, rasterId);
			}

			rasterBlockResultSet = rasterBlockStatement.executeQuery();

			theQuery = "select rasterblock from " + blockTable;
			theQuery = theQuery + " where rasterid = ? and pyramidlevel = ? and bandblocknumber = ? ";
			theQuery = theQuery + " and rowblocknumber = ? and columnblocknumber = ?";

			georasterBlockStatement = connection.prepareStatement(theQuery);

			while(rasterBlockResultSet.next())
			{
				int tempPyramidLevel = 0;
				
				if(pyramidLevel != -1)
				{
					tempPyramidLevel = pyramidLevel;
					
					georasterBlockStatement.setLong(1, blockRasterId);
					georasterBlockStatement.setInt(2, tempPyramidLevel);
					georasterBlockStatement.setInt(3, rasterBlockResultSet.getInt(2));
					georasterBlockStatement.setInt(4, rasterBlockResultSet.getInt(3));
					georasterBlockStatement.setInt(5, rasterBlockResultSet.getInt(4));
				}

				else
				{
					// the pyramid level comes from the block row
					tempPyramidLevel = rasterBlockResultSet.getInt(2);
					
					georasterBlockStatement.setLong(1, blockRasterId);
					georasterBlockStatement.setInt(2, tempPyramidLevel);
					georasterBlockStatement.setInt(3, rasterBlockResultSet.getInt(3));
					georasterBlockStatement.setInt(4, rasterBlockResultSet.getInt(4));
					georasterBlockStatement.setInt(5, rasterBlockResultSet.getInt(5));
				}

				georasterBlockResultSet = georasterBlockStatement.executeQuery();

				if(georasterBlockResultSet.next() == true)
				{
					// The inflated bytes are copied unchanged into the target BLOB, whatever the
					// cell depth or interleave.
					errCode = decompressDataDeflate((BLOB)georasterBlockResultSet.getBlob(1), (BLOB)rasterBlockResultSet.getBlob(1));

					if(errCode.toUpperCase().compareTo("NONE") != 0)
					{
						connection.close();
						georasterBlockStatement.close();
						rasterBlockStatement.close();
						georasterBlockResultSet.close();
						rasterBlockResultSet.close();
	
						return errCode;
					}

					georasterBlockResultSet.close();
				}

				else
					throw new GeoRasterException("-13485;");
			}

			connection.close();
			georasterBlockStatement.close();
			rasterBlockStatement.close();
			if(georasterBlockResultSet != null)
				georasterBlockResultSet.close();
			rasterBlockResultSet.close();
		}

		catch (Exception e)
		{
			try { connection.close(); } catch(Exception ignore) {}
			try { georasterBlockStatement.close(); } catch(Exception ignore) {}
			try { rasterBlockStatement.close(); } catch(Exception ignore) {}
			try { georasterBlockResultSet.close(); } catch(Exception ignore) {}
			try { rasterBlockResultSet.close(); } catch(Exception ignore) {}

			errCode = handleCompressException(e);
		}

		return errCode;
    }

    /**
   	 * Compress RasterBlock using Deflate
   	 * @param georasterBlockBlob
   	 * @param rasterBlockBlob
   	 */
    public static String compressDataDeflate(BLOB georasterBlockBlob, BLOB rasterBlockBlob)
    {	
		// Streams the source BLOB through a level-5 zlib deflater into the target BLOB, so the
		// block is never held in memory at once.
		String errCode = "NONE";
    	InputStream blobStream = null;
    	OutputStream rasterBlockBlobOutputStream = null;
    	DeflaterOutputStream dos = null;
    	
        try
        {  	
        	// The 1,000,000,000-byte limit is checked on the source BLOB's length before any
        	// stream is opened.
        	if(georasterBlockBlob.length() > 1000000000L)
				throw new GeoRasterException("-13483;");
        	
        	blobStream = georasterBlockBlob.getBinaryStream();
        	rasterBlockBlobOutputStream = rasterBlockBlob.getBinaryOutputStream(); 	
        	
            int  num = 0, buffsize = 0;

            // The copy buffer and the deflater's output buffer both use the target BLOB's
            // preferred buffer size.
            buffsize = rasterBlockBlob.getBufferSize();
            byte buffer[] = new byte[buffsize];
	
            // create a deflater
            int compressionlevel = 5;
            Deflater deflater = new Deflater(compressionlevel, false);
            
            dos = new DeflaterOutputStream(rasterBlockBlobOutputStream, deflater, rasterBlockBlob.getBufferSize());

			while((num = blobStream.read(buffer)) != -1)
				dos.write(buffer, 0, num);

			dos.finish();
            
			blobStream.close();
			blobStream = null;
			
	        // The DeflaterOutputStream is closed before its own Deflater is ended, and the BLOB
	        // stream is closed last.
	        dos.close();
	        deflater.end();
	        rasterBlockBlobOutputStream.close();
	        
	        rasterBlockBlobOutputStream = null;
        }

        catch (Exception e)
        {
			try { blobStream.close(); } catch(Exception ignore) {} 
			try { rasterBlockBlobOutputStream.close(); } catch(Exception ignore) {} 
			try { dos.close(); } catch(Exception ignore) {} 

			blobStream = null;
			rasterBlockBlobOutputStream = null;
			dos = null;

        	errCode = handleCompressException(e);
        }
        
        return errCode;
    }
    
    /**
   	 * Decompress RasterBlock using Deflate
   	 * @param georasterBlockBlob
   	 * @param rasterBlockBlob
   	 */
    public static String decompressDataDeflate(BLOB georasterBlockBlob, BLOB rasterBlockBlob)
    {	
		String errCode = "NONE";
		// Inflater(false) expects the zlib header and checksum that compressDataDeflate writes.
		// The Inflater is created outside the try, so the catch can also end it.
		Inflater decompresser = new Inflater(false);
    	InputStream blobInputStream = null;
    	OutputStream rasterBlockBlobOutputStream = null;
    	InflaterInputStream iis2 = null;
    	byte[] rasterBlockBytes = null;
		int num = 0;
		
        try
        {  	
        	blobInputStream = georasterBlockBlob.getBinaryStream();
			rasterBlockBlobOutputStream = rasterBlockBlob.getBinaryOutputStream();    
        	
			rasterBlockBytes = new byte[rasterBlockBlob.getBufferSize()];
   
			// The inflater reads compressed input in chunks of the target's buffer size. The loop
			// below writes inflated output in chunks of the same size.
			iis2 = new InflaterInputStream(blobInputStream, decompresser, rasterBlockBlob.getBufferSize());

			// read returns -1 only at the end of the zlib stream. Until then, each partial chunk
			// of num bytes is written as it is.
			while((num = iis2.read(rasterBlockBytes, 0, rasterBlockBlob.getBufferSize())) != -1)
				rasterBlockBlobOutputStream.write(rasterBlockBytes, 0, num);

			iis2.close();
			blobInputStream.close();         
			decompresser.end();
			rasterBlockBlobOutputStream.close();
			rasterBlockBlobOutputStream = null;
        }

        catch (Exception e)
        {
			try { blobInputStream.close(); } catch(Exception ignore) {} 
			try { rasterBlockBlobOutputStream.close(); } catch(Exception ignore) {} 

			try { iis2.close(); } catch(Exception ignore) {}
			decompresser.end();

			rasterBlockBlobOutputStream = null;
			blobInputStream = null;

        	errCode = handleCompressException(e);
        }
        
        return errCode;
    }

	/**
	 * Map a quality fraction (0..1) to a JPEG quantization table scale factor
	 */
	public static double jpegQualityScaling(double quality) 
	{
		// Takes a quality fraction and returns a table multiplier. Values of 0 or below become 1,
		// and values above 100 become 100. Below 50 the factor is 5000 / q, otherwise 200 - 2q,
		// and both are divided by 100. For example, 0.10 gives 5.0, 0.50 gives 1.0, 0.75 gives 0.5
		// and 1.0 gives 0.0.
		double qualityAdjusted = quality * 100.0;

        if (qualityAdjusted <= 0) 
        	qualityAdjusted = 1;

        if (qualityAdjusted > 100) 
        	qualityAdjusted = 100;

        double qualityScaleFactor;

        if (qualityAdjusted < 50) 
        	qualityScaleFactor = 5000.0 / qualityAdjusted;
        
        else 
        	qualityScaleFactor = 200.0 - (qualityAdjusted * 2);
        
        return (qualityScaleFactor / 100.0);
    }
	
	/**
	 * JPEG Decompress Data
	 * @param georasterBlockBlob
	 * @param rasterBlockBlob
	 * @param quality
	 * @return String
	 */
	public static String decompressDataJPEG(int type, BLOB georasterBlockBlob, BLOB rasterBlockBlob, int cellDepth, long numBands, int interleave, int quality)
	{	
		// Decodes one JPEG block from the source BLOB and writes the raw samples into the target
		// BLOB in the requested interleave. Only 8-bit cells are accepted.
		ImageWriter writer = null;
		ImageReader reader = null;
		ImageReadParam param = null;
		String errCode = "NONE";
		InputStream blobInputStream = null;
		OutputStream rasterBlockBlobOutputStream = null;
		
		ImageInputStream iis = null;
		
        Raster rasterData = null;
        long width = 0;
        long height = 0;
        DataBuffer db = null;
        
        int bands = (int)numBands;
        
		try
        {
            Iterator iter = ImageIO.getImageWritersByFormatName("jpeg");  
            while(iter.hasNext())     
                 writer = (ImageWriter)iter.next();   
  
            // The first registered JPEG reader is used. If there is none, next() throws, and the
            // exception comes back as a "-13485;" code.
            reader = ImageIO.getImageReadersByFormatName("jpeg").next();    

            param = reader.getDefaultReadParam();   
        
			blobInputStream = georasterBlockBlob.getBinaryStream();
			rasterBlockBlobOutputStream = rasterBlockBlob.getBinaryOutputStream();

			iis = ImageIO.createImageInputStream((Object)blobInputStream);

			// seekForwardOnly is true, so the reader cannot go back to earlier images. That is
			// enough here, because only image 0 is read.
			reader.setInput(iis, true);
			
	        // Unlike the encoder, these arrays are sized by the full band count, with no cap at
	        // four.
	        JPEGQTable[] qTables = new JPEGQTable[bands];         
	        JPEGHuffmanTable[] dcTables = new JPEGHuffmanTable[bands];
	        JPEGHuffmanTable[] acTables = new JPEGHuffmanTable[bands];  
	        
	        double qualityAdjusted = quality;
	        double qualityScaleFactor = jpegQualityScaling(qualityAdjusted / 100.0);
	        
			// For JPEG_ABBREV the decoder installs tables built from the same quality in the same
			// way as the encoder did. Callers must therefore pass the quality that was used for
			// compression.
			if(type == JPEG_ABBREV)
			{
				for(int i = 0; i < bands; i++)
				{
					qTables[i] = JPEGQTable.K2Chrominance.getScaledInstance((float)qualityScaleFactor, true);     
					dcTables[i] = JPEGHuffmanTable.StdDCChrominance;     
					acTables[i] = JPEGHuffmanTable.StdACChrominance;  
				}

				((JPEGImageReadParam)param).setDecodeTables(qTables, dcTables, acTables);     
			}
			
			rasterData = null;
			
			// Three-band images are read with source bands {2, 1, 0}, which reverses their order.
			// Any other count keeps the identity order, for example {0, 1, 2, 3}.
			int[] bandValues = new int[(int)numBands];
			
			int backWardsIterator = (int)numBands - 1;
			
			// three band images are read with their bands reversed
			for(int bandCursor = 0; bandCursor < numBands; bandCursor++)
			{
				if(numBands == 3)
				{
					bandValues[bandCursor] = backWardsIterator;
					backWardsIterator--;
				}
				
				else
					bandValues[bandCursor] = bandCursor;
			}
			
			((JPEGImageReadParam)param).setSourceBands(bandValues);
			// getData copies the whole decoded image into a single Raster whose buffer is
			// pixel-interleaved.
			rasterData = reader.read(0, param).getData();

			width = rasterData.getWidth();
            height = rasterData.getHeight();
            db = rasterData.getDataBuffer();
            
            // The depth check happens only after the block has been decoded, so any cell depth
            // other than 8 fails with "-13463;" after that work is done.
            if(cellDepth != 8)
            	throw new GeoRasterException("-13463;Celldepth = " + cellDepth + " not supported yet.");

            byte[] compressedImage = null;
            
            // A byte buffer is used as it is. An int buffer is spread into four big-endian bytes
            // per element. Any other buffer type leaves compressedImage null.
            if(db.getDataType() == DataBuffer.TYPE_BYTE)
                compressedImage = ((DataBufferByte)db).getData();

            else if(db.getDataType() == DataBuffer.TYPE_INT)
                compressedImage = convertIntToByteArray(((DataBufferInt)rasterData.getDataBuffer()).getData());

            // Interleave 3 gives BIL and 1 gives BSQ. Any other value, including 2 for BIP, keeps
            // the decoded pixel-interleaved order.
            if(interleave == 3)
                compressedImage = cvtBIPtoBIL(compressedImage, width, bands);

            else if(interleave == 1)
                compressedImage = cvtBIPtoBSQ(compressedImage, width, height, bands);

            // The output is written in chunks of the BLOB's buffer size, followed by a shorter
            // tail. For example, with 20,000 bytes and a buffer of 8,192, chunks start at 0 and
            // 8,192, and the last 3,616 bytes follow.
            int bufferSize = rasterBlockBlob.getBufferSize();
		    byte[] block = new byte[bufferSize];
		    int offset = 0;
		    
		    for(; offset <= compressedImage.length - bufferSize; offset += bufferSize)
		    {
		    	System.arraycopy(compressedImage, offset, block, 0, bufferSize);
		    	rasterBlockBlobOutputStream.write(block);
		    }
		    
		    if(offset < compressedImage.length)
		    {
		    	System.arraycopy(compressedImage, offset, block, 0, compressedImage.length - offset);
		    	rasterBlockBlobOutputStream.write(block, 0, compressedImage.length - offset);
		    }

            blobInputStream.close();
            rasterBlockBlobOutputStream.close();
            
            iis.close();
	        writer.dispose();   
	        reader.dispose();
		}
		
		catch(Exception e)
        {
			try { blobInputStream.close(); } catch(Exception ignore) {}
        	try { rasterBlockBlobOutputStream.close(); } catch(Exception ignore) {}
        	try { iis.close(); } catch(Exception ignore) {}       	
			
			try { writer.dispose(); } catch(Exception ignore) {}
			try { reader.dispose(); } catch(Exception ignore) {}

			writer = null;
			reader = null;
			param = null;
			blobInputStream = null;
			iis = null;
			
			errCode = handleCompressException(e);
        }
		
		return errCode;
	}

	/**
	 * Check a table name with DBMS_ASSERT before it is put into a query
	 */
	private static String assertTableName(Connection connection, String tableName) throws SQLException
	{
		// DBMS_ASSERT.QUALIFIED_SQL_NAME returns its input when it is a valid qualified SQL name
		// and raises an error otherwise. The error reaches the caller as an SQLException.
		PreparedStatement stmt = connection.prepareStatement("select sys.dbms_assert.qualified_sql_name(?) from dual");

		try
		{
			stmt.setString(1, tableName);
			ResultSet rs = stmt.executeQuery();

			try
			{
				// A select from dual returns exactly one row, so the result of next() is not
				// checked.
				rs.next();
				return rs.getString(1);
			}

			finally
			{
				// The nested finally blocks close the result set and then the statement, even when
				// executeQuery or getString throws.
				rs.close();
			}
		}

		finally
		{
			stmt.close();
		}
	}

	private static void printTable(int[] table)
	{
		// Prints the values separated by commas, with a line break after every eighth value
		// (indices 7, 15 and so on).
		for(int i = 0; i < table.length; i++)
		{
			System.out.print(table[i] + ",");
			
			if(i % 8 == 7)
				System.out.println();
		}
	}

	/**
	 * Builds a SampleModel that matches the raw byte layout of one block, so callers can wrap the
	 * data without reordering it. cellDepth selects the data type and interleave selects the
	 * layout.
	 */
	public static SampleModel getSampleModel(long width, long height, long bands, int interleave, int cellDepth) throws GeoRasterException
	{			
		int newInterleave = interleave;
		int dataType;
		
		// Depths 1, 2, 4 and 8, and any other depth below 8, use bytes, and 16 uses unsigned
		// shorts. Any other depth of 8 or more is rejected with "-13467;".
		switch(cellDepth)
		{
			case 1:	dataType = DataBuffer.TYPE_BYTE;
					break;
			case 2:	dataType = DataBuffer.TYPE_BYTE;
					break;
			case 4:	dataType = DataBuffer.TYPE_BYTE;
					break;
			case 8:	dataType = DataBuffer.TYPE_BYTE;
					break;
			case 16:dataType = DataBuffer.TYPE_USHORT;
					break;
			default:dataType = DataBuffer.TYPE_INT;
        			if (cellDepth < 8)
        				dataType = DataBuffer.TYPE_BYTE;
        			
					else
        				throw new GeoRasterException("-13467; The celldepth of the GeoRaster data is not supported for this operation.");
		}
		
		SampleModel sampleModel = null;
		int[] bandOffsets = new int[(int)bands];
		int lastBandElmnt = bandOffsets.length-1;
		
		// Both branches assign the same value, so each band's base offset is its index. The
		// interleave cases below scale it.
		for(int i = 0; i < bands; i++)
		{
			if(bands == 3)
				bandOffsets[i] = i;
			
			else
				bandOffsets[i] = i;
		}
		
		// cell depths below 8 bits are packed into bytes
		boolean subByte = false;
		
		// Below 8 bits, several samples share a byte. For a single band, that needs a packed model
		// instead of a component model.
		if(cellDepth < 8)
			subByte = true;
		
		switch(newInterleave)
		{
			case 1: // BSQ
				// A single sub-byte band is packed. The scanline stride in bytes is bitStride x
				// width / 8, so 4-bit cells at width 256 give 1,024 bits, which is 128 bytes per
				// line.
				if(bands == 1 && subByte == true)
				{
					int bitStride = getPixelBitStride(cellDepth);
					int dataBitStride = (int)(bitStride * width);
					int dataTypeSize = 32; 
					int scanlineStride;
					int bandDataWidth;
					if(bitStride<=8) {
						bandDataWidth = 8;
						scanlineStride = dataBitStride/bandDataWidth;
					} else if(bitStride<=16) {
						bandDataWidth = 16;
						scanlineStride = dataBitStride/bandDataWidth;
					} else {
						throw new GeoRasterException("-13467; The celldepth of the GeoRaster data is not supported for this operation.");
					}
					sampleModel = new MultiPixelPackedSampleModel( dataType, (int)width, (int)height, bitStride, scanlineStride, 0 );
					break;
				}

				else
				{
					// BSQ stores each band as a full plane. With 256 x 256 blocks and 3 bands, the
					// band offsets become 0, 65,536 and 131,072, with a pixel stride of 1 and a
					// line stride of 256.
					int pixelStride = 1;
					int scanlineStride = (int)width;

					for(int i = 0; i < bandOffsets.length; i++)
						bandOffsets[i] = (int)(bandOffsets[i] * width * height);
					
					sampleModel = new ComponentSampleModelJAI(dataType, (int)width, (int)height, pixelStride, scanlineStride, bandOffsets);
					
					break;
				}
			case 2: // BIP
				if(bands == 1 && subByte == true)
				{
					int bitStride = getPixelBitStride(cellDepth);
					int dataBitStride = (int)(bitStride * width);
					int dataTypeSize = 32; 
					int scanlineStride;
					int bandDataWidth;
					if(bitStride<=8) {
						bandDataWidth = 8;
						scanlineStride = dataBitStride/bandDataWidth;
					} else if(bitStride<=16) {
						bandDataWidth = 16;
						scanlineStride = dataBitStride/bandDataWidth;
					} else {
						throw new GeoRasterException("-13467; The celldepth of the GeoRaster data is not supported for this operation.");
					}
						
					sampleModel = new MultiPixelPackedSampleModel( dataType, (int)width, (int)height, bitStride, scanlineStride, 0 );
					break;
				}

				else
				{
					// BIP keeps all samples of a pixel together. The pixel stride is the band
					// count, the line stride is bands x width, and the band offsets stay 0..n-1.
					int pixelStride = (int)bands;
					sampleModel = new PixelInterleavedSampleModel(dataType, (int)width, (int)height, pixelStride, (int)(pixelStride * width), bandOffsets);
					break;
				}
				
			case 3: // BIL
				if(bands == 1 && subByte == true)
				{
					int bitStride = getPixelBitStride(cellDepth);
					int dataBitStride = (int)(bitStride * width);
					int dataTypeSize = 32; 
					int scanlineStride;
					int bandDataWidth;
					if(bitStride<=8) {
						bandDataWidth = 8;
						scanlineStride = dataBitStride/bandDataWidth;
					} else if(bitStride<=16) {
						bandDataWidth = 16;
						scanlineStride = dataBitStride/bandDataWidth;
					} else {
						throw new GeoRasterException("-13467; The celldepth of the GeoRaster data is not supported for this operation.");
					}
					sampleModel = new MultiPixelPackedSampleModel( dataType, (int)width, (int)height, bitStride, scanlineStride, 0 );
					break;
				}

				else
				{
					// BIL stores one line per band within each row. With width 256 and 3 bands,
					// the offsets are 0, 256 and 512 and the line stride is 768.
					int pixelStride = 1;
					int scanlineStride = (int)(bands * width);
					
					for(int i = 0; i < bandOffsets.length; i++)
						bandOffsets[i] = (int)(bandOffsets[i] * width);
					
					sampleModel = new ComponentSampleModelJAI(dataType, (int)width, (int)height, pixelStride, scanlineStride, bandOffsets);
					
					break;
				}
				
			// Any interleave code other than 1, 2 or 3 is treated as BIP.
			default: // default is BIP
				int pixelStride = (int)bands;
				sampleModel = new PixelInterleavedSampleModel(dataType, (int)width, (int)height, pixelStride, (int)(pixelStride * width), bandOffsets);
				break;
		}
		
		bandOffsets = null;
		return sampleModel;
	}
	
    /**
     * Each sample takes exactly cellDepth bits, so the packed model's bits per pixel equal the
     * cell depth.
     */
    private static int getPixelBitStride(int cellDepth) {
        return cellDepth;
    }
	
    /**
     * Build a data buffer for pixel interleaved data.
     * Cell depths up to 8 bits and 16 bits are supported.
     * @param imageData
     * @param cellDepth
     * @return DataBuffer
     * @throws GeoRasterException 
     * @throws IOException 
     */
	public static DataBuffer buildDataBuffer(byte[] imageData,
			long width, long height, int cellDepth, long bandsCount) throws GeoRasterException, IOException {
		// Builds the buffer for every interleave the same way, because the sample model from
		// getSampleModel, not the buffer, describes the layout.
		return convertToCellDepthBIP(cellDepth, imageData, width, height, bandsCount);
    }

    private static DataBuffer convertToCellDepthBIP(int cellDepth,
            byte[] imageData, long width, long height, long bandsCount) throws GeoRasterException, IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(imageData);
		DataInputStream dis = new DataInputStream(bais);
		// bytesPerSample is not used by either branch, and each branch checks cellDepth directly.
		int bytesPerSample = cellDepth / 8;
		
		// For depths of 8 bits or fewer, the caller's array is wrapped without copying, with a
		// declared size of width x height x bandsCount elements.
		if(cellDepth <= 8)
		{
			bais.close();
			dis.close();
			bais = null;
			dis = null;
			return new DataBufferByte(imageData, (int)(width * height * bandsCount));
		}
		
		if(cellDepth == 16)
		{
			// For 16 bits, two bytes are read per sample as a big-endian short. If the array
			// length is odd, the last byte is ignored.
			short[] shorts = new short[imageData.length / 2];
			
			for(int offsetCursor16 = 0; offsetCursor16 < shorts.length; offsetCursor16++)
				shorts[offsetCursor16] = dis.readShort();
        	
			bais.close();
			dis.close();
			bais = null;
			dis = null;
			
            return new DataBufferUShort(shorts,(int)(width * height * bandsCount));
		}
		
		bais.close();
		dis.close();
		bais = null;
		dis = null;
    	
        throw new GeoRasterException("-13467; The celldepth of the GeoRaster data is not supported for this operation.");
	}
	
	/**
	 * Turns an exception into the error-code string returned by the BLOB-level methods. The class
	 * name is matched by suffix, so any exception class ending in "GeoRasterException" keeps its
	 * message unchanged. A null message becomes an empty string, and every other exception gets
	 * the "-13485;" prefix.
	 */
	private static String handleCompressException(Exception ex)
	{	
		String className = ex.getClass().getName();
		String errCode = "";
		
		if (className.trim().endsWith("GeoRasterException"))
    	{
    		errCode = ex.getMessage();
                            
    		if (errCode == null)
    			errCode = "";
    	}
		
    	else 
    	{
    		errCode = ex.getMessage();
    		
    		if (errCode == null)
    			errCode = "";
    		
    		errCode = "-13485;" + errCode;
    	}
  	
		return errCode;
	}	

	/**
	 * Rethrows instead of returning a code. A GeoRasterException is rethrown unchanged, and any
	 * other exception is wrapped in a new GeoRasterException carrying "-13485;" plus its message,
	 * so both branches throw.
	 */
	private static void handleCompressExceptionIE(Exception ex) throws Exception, GeoRasterException
	{	
		String className = ex.getClass().getName();
		String errCode = ""; 
		
		if (className.trim().endsWith("GeoRasterException"))
    		throw ex;
		
    	else 
    	{
    		errCode = ex.getMessage();
    		
    		if (errCode == null)
    			errCode = "";
    		
    		errCode = "-13485;" + errCode;
    		
    		throw new GeoRasterException(errCode);
    	}
	}	
}
