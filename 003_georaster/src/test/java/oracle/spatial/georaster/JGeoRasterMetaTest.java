/*
 * Parses GeoRaster metadata XML with JGeoRasterMeta into flat properties, upper-left offsets, a
 * cell-to-world model, band info and a colour map, and checks that JGeoRaster reads band count,
 * cell depth, interleaving and blocking from the same text. It then builds metadata from images
 * decoded through JAI with JGeoRasterMeta.create, prints it with getXMLText and parses that text
 * again. Property keys join the section to the element name, or to the element and its lower-cased
 * type attribute, with an underscore.
 */
package oracle.spatial.georaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import com.sun.media.jai.codec.SeekableStream;

import org.junit.Test;

/** Metadata parsed from XML, and made from an image and printed. */
public class JGeoRasterMetaTest
{
    /**
     * Describes 20 rows by 30 columns by 3 bands of unsigned 16-bit cells, in 2 by 2 blocks of 16
     * by 16, BIL interleaved, with the upper left at row 5, column 7 and a first-order polynomial
     * model.
     */
    static final String XML =
        "<georasterMetadata xmlns=\"http://xmlns.oracle.com/spatial/georaster\">\n"
        + " <objectInfo><rasterType>21001</rasterType><isBlank>false</isBlank>"
        + "<defaultRed>1</defaultRed><defaultGreen>2</defaultGreen><defaultBlue>3</defaultBlue></objectInfo>\n"
        + " <rasterInfo><cellRepresentation>UNDEFINED</cellRepresentation><cellDepth>16BIT_U</cellDepth>"
        + "<totalDimensions>3</totalDimensions><dimensionSize type=\"ROW\"><size>20</size></dimensionSize>"
        + "<dimensionSize type=\"COLUMN\"><size>30</size></dimensionSize><dimensionSize type=\"BAND\"><size>3</size></dimensionSize>"
        + "<ULTCoordinate><row>5</row><column>7</column><band>0</band></ULTCoordinate>"
        + "<blocking><type>REGULAR</type><totalRowBlocks>2</totalRowBlocks><totalColumnBlocks>2</totalColumnBlocks>"
        + "<totalBandBlocks>1</totalBandBlocks><rowBlockSize>16</rowBlockSize><columnBlockSize>16</columnBlockSize>"
        + "<bandBlockSize>3</bandBlockSize></blocking><interleaving>BIL</interleaving>"
        + "<pyramid><type>NONE</type></pyramid><compression><type>DEFLATE</type></compression></rasterInfo>\n"
        + " <spatialReferenceInfo><isReferenced>true</isReferenced><SRID>82279</SRID><polynomialModel>"
        + "<pPolynomial><polynomialCoefficients>100.0 0.0 -0.5</polynomialCoefficients></pPolynomial>"
        + "<rPolynomial><polynomialCoefficients>-50.0 0.5 0.0</polynomialCoefficients></rPolynomial>"
        + "</polynomialModel></spatialReferenceInfo>\n"
        + "</georasterMetadata>";

    @Test
    public void parsesMetadata() throws Exception
    {
        JGeoRasterMeta meta = new JGeoRasterMeta(XML);
        JGeoRaster gr = new JGeoRaster(21001, null, "RDT", 1, XML);
        assertEquals(3, gr.getNumBands());
        assertEquals(16, gr.getCellDepth());
        // The parsed BIL interleaving comes back as the number 2.
        assertEquals(2, gr.getInterleaving());
        assertEquals(2, gr.getTotalColumnBlocks());
        assertEquals("16", meta.getProperties().getProperty("rasterInfo/blocking_rowBlockSize"));
        assertEquals("DEFLATE", meta.getProperties().getProperty("rasterInfo/compression"));
        // The dimensionSize element with type COLUMN is stored as dimensionSize_column.
        assertEquals("30", meta.getProperties().getProperty("rasterInfo/dimensionSize_column"));
        assertEquals(5, meta.getULTRow());
        assertEquals(7, meta.getULTCol());
        // The model of the world file 2, 0, 0, -2, 100, 200: cell (column 10, row 6) is (120, 188).
        assertEquals(120.0, meta.getX(10, 6), 1e-9);
        // Read as constant, x, y coefficients, the row polynomial gives row = 100 - 0.5y and the
        // column one column = -50 + 0.5x; solving gives x = 2 * 10 + 100 = 120 and y = 200 - 2 * 6
        // = 188.
        assertEquals(188.0, meta.getY(10, 6), 1e-9);
    }

    @Test
    public void parsesAnUnreferencedRasterAndItsLayers() throws Exception
    {
        // Everything from the spatial reference section on is replaced by an unreferenced one and
        // a layer section of two sublayers, the first with colours for values 0 and 2 only.
        String xml = XML.substring(0, XML.indexOf(" <spatialReferenceInfo>"))
            + " <spatialReferenceInfo><isReferenced>false</isReferenced></spatialReferenceInfo>\n"
            + " <layerInfo><layerDimension>BAND</layerDimension><subLayer><layerNumber>1</layerNumber><layerID>red</layerID>"
            + "<colorMap><colors><cell value=\"0\" red=\"1\" green=\"2\" blue=\"3\" alpha=\"255\"/>"
            + "<cell value=\"2\" red=\"10\" green=\"20\" blue=\"30\" alpha=\"255\"/></colors></colorMap></subLayer>"
            + "<subLayer><layerNumber>2</layerNumber><layerID>green</layerID></subLayer></layerInfo>\n</georasterMetadata>";
        JGeoRasterMeta meta = new JGeoRasterMeta(xml);
        // The cut leaves rasterInfo intact, so the upper-left column from the fixture is still
        // read.
        assertEquals("7", meta.getProperties().getProperty("rasterInfo/ULTCoordinate_column"));
        assertEquals("green", meta.getBandInfo()[1].getBandID());
        // getBandInfo is indexed from 0, while layer numbers start at 1.
        assertEquals(2, meta.getBandInfo()[1].getBandNumber());
        // The skipped value 1 takes the colour of the cell after it.
        assertEquals(10, ((byte[]) meta.layerInfo_colorMap.get(0))[1]);
    }

    /**
     * Writes the image as PNG in memory and reopens it through the JAI stream operation, so the
     * metadata is built from a RenderedOp; the stream is wrapped with backward seeking allowed.
     */
    static RenderedOp decode(BufferedImage image) throws Exception
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return JAI.create("stream", new ParameterBlock().add(
            SeekableStream.wrapInputStream(new ByteArrayInputStream(png.toByteArray()), true)));
    }

    @Test
    public void createsMetadataFromAnImageAndPrintsIt() throws Exception
    {
        JGeoRasterMeta meta = JGeoRasterMeta.create(decode(new BufferedImage(40, 24, BufferedImage.TYPE_3BYTE_BGR)), true, 16, 8, -1);
        String xml = meta.getXMLText();
        assertTrue(xml, xml.startsWith("<georasterMetadata xmlns=\"http://xmlns.oracle.com/spatial/georaster\">"));
        JGeoRasterMeta again = new JGeoRasterMeta(xml);
        // A three-band image gets the same raster type as the fixture.
        assertEquals("21001", again.getProperties().getProperty("objectInfo/rasterType"));
        assertEquals("8", again.getProperties().getProperty("rasterInfo/cellDepth"));
        assertEquals("24", again.getProperties().getProperty("rasterInfo/dimensionSize_row"));
        // 40 columns split into blocks of 16 and rounded up give 3 column blocks.
        assertEquals("3", again.getProperties().getProperty("rasterInfo/blocking_totalColumnBlocks"));
        assertEquals("3", again.getProperties().getProperty("rasterInfo/interleaving"));
        // The stream decodes in file band order, so red is band 1.
        assertEquals("1", again.getProperties().getProperty("objectInfo/defaultRed"));

        IndexColorModel palette = new IndexColorModel(8, 2, new byte[] {0, (byte) 255}, new byte[] {0, 10}, new byte[] {0, 20});
        // An 8 by 8 image of one band with a two-entry palette.
        String indexed = JGeoRasterMeta.create(decode(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_INDEXED, palette)), false, -1, -1, -1).getXMLText();
        JGeoRasterMeta gray = new JGeoRasterMeta(indexed);
        // One band gives 20001, not the 21001 of the three-band image.
        assertEquals("20001", gray.getProperties().getProperty("objectInfo/rasterType"));
        // The palette must be printed as a colour map.
        assertTrue(indexed, indexed.contains("<colorMap>"));
    }
}
