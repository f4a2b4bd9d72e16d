/*
 * Holds GeoRaster raster metadata in flat package-private fields and moves it between XML and Java
 * form. One path parses a metadata XML string: the constructor calls parseMetadata and then
 * extractInfo, which fills the fields and then runs parseBandInfo, parseColorMap, parseGrayScale
 * and parseSRS. The other path is create, which derives the fields from a JAI RenderedOp's sample
 * model, color model and tiling. The fields are exported as a flat table, a nested array tree, a
 * cached Properties set, or an XML document built by getXMLDoc. metaDoc is shared state: once it
 * holds a parsed or built document, getXMLDoc returns it unchanged, and setSRSMetadata edits it in
 * place.
 */
package oracle.spatial.georaster;

import java.awt.image.ColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.SampleModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.media.jai.RenderedOp;

import oracle.spatial.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLPrintDriver;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JGeoRasterMeta
{
  /**
   * One logger for all instances; parse and print failures are logged here rather than rethrown.
   */
  private static Logger log = Logger.getLogger("oracle.spatial.georaster.JGeoRasterMeta");

  /**
   * Either the parsed input document or the one getXMLDoc built. Once it is set, changes made
   * later to the fields reach the XML only through setSRSMetadata.
   */
  private XMLDocument metaDoc;
  /**
   * One entry per band, filled by parseBandInfo. It stays empty after the default constructor and
   * after create. Both getBandInfo and getProperties read it.
   */
  private BandInfo[] layers = new BandInfo[0];
  
  //----------- meta members
  
  int objectInfo_rasterType = 0;
  /**
   * Only extractInfo sets this to true, and only when the isBlank text reads TRUE ignoring case
   * and surrounding spaces.
   */
  boolean objectInfo_isBlank = false;
  double objectInfo_blankCellValue = 0.0;
  /**
   * create overwrites these three from the sample model's band offsets when there are three or
   * more bands. getXMLDoc leaves out any of them that is 0.
   */
  int objectInfo_defaultRed = 1; //one based
  int objectInfo_defaultBlue = 1;
  int objectInfo_defaultGreen = 1;
  
  /**
   * create always resets this to UNDEFINED, and getXMLDoc writes it as it stands.
   */
  String rasterInfo_cellRepresentation = "UNDEFINED";
  /**
   * Numeric width in bits, taken from the digits before BIT in the text form. It sizes the gray
   * table (2 to the power of this value) and the minimum color map length.
   */
  int rasterInfo_cellDepth = 8;
  /**
   * Written to XML as cellDepth. create builds it from the data type, for example 16BIT_S for
   * signed shorts.
   */
  String rasterInfo_cellDepth_text = "8BIT_U";
  /**
   * create sets this to 2 for one band and to 3 otherwise.
   */
  int rasterInfo_totalDimensions = 2;
  int rasterInfo_dimensionSize_column = 0;
  int rasterInfo_dimensionSize_row = 0;
  /**
   * Defaults to one band. getXMLDoc writes a BAND dimensionSize element only when this is above 1.
   * parseBandInfo sizes its array from it.
   */
  int rasterInfo_dimensionSize_band = 1;
  /**
   * Upper-left cell position. create takes the row from the image's minY and the column from its
   * minX.
   */
  int rasterInfo_ULTCoordinate_row = 0;
  int rasterInfo_ULTCoordinate_column = 0;
  int rasterInfo_ULTCoordinate_band = 0;
  /**
   * create sets this to NONE only for a single block with no explicit block sizes; in every other
   * case it sets REGULAR.
   */
  String rasterInfo_blocking_type = "REGULAR";
  int rasterInfo_blocking_totalRowBlocks = 0;
  int rasterInfo_blocking_totalColumnBlocks = 0;
  int rasterInfo_blocking_totalBandBlocks = 1;

  int rasterInfo_blocking_rowBlockSize = 0;
  int rasterInfo_blocking_columnBlockSize = 0;

  /**
   * A value of 0 means unset. makeTable then shows the band count instead. getXMLDoc writes this
   * value and totalBandBlocks only when it differs from the band count.
   */
  int rasterInfo_blocking_bandBlockSize = 0;

  // 1 = BSQ, 2 = BIL, 3 = BIP
  int rasterInfo_interleaving = 1;
  /**
   * Only extractInfo sets this together with the numeric code. makeTable shows this text, while
   * makeHierarchy and getXMLDoc use the numeric code.
   */
  String rasterInfo_interleaving_text = "BSQ";

  String rasterInfo_pyramid_type = "NONE";
  int rasterInfo_pyramid_maxLevel = 0;
  String rasterInfo_compression_type ="NONE";

  /**
   * getXMLDoc writes this only when the compression type is JPEG-B or JPEG-F.
   */
  int rasterInfo_compression_quality = 75;

  // vector of 4 byte arrays for blue, red, green and alpha
  Vector colorMap = null;
  /**
   * One gray byte per cell value, with 2^cellDepth entries. It is filled by parseGrayScale only
   * for 8-bit or 16-bit depth and stays null otherwise.
   */
  byte grays[] = null;

  /**
   * Built by parseSRS through reconstructSRS, or replaced by setSRS. setSRSMetadata writes it into
   * metaDoc, and nothing is written while it is null.
   */
  JGeoRasterSRS srs = null;
  /**
   * Raw text copied from spatialReferenceInfo. reconstructSRS only checks whether it starts with
   * TRUE or FALSE in any case, so an empty value leaves the SRS default in place.
   */
  String isReferenced = "";
  String isRectified = "";
  int SRID = 0;
  /**
   * reconstructSRS copies this only when it is non-empty; otherwise the new SRS keeps its own
   * default.
   */
  String modelCoordinateLocation="";
  /**
   * Space-separated coefficients read from the rPolynomial element, while rowNumerator comes from
   * pPolynomial. getX, getY and reconstructSRS each read the first three tokens.
   */
  public String columnNumerator = "";
  public String rowNumerator = "";
  
  /**
   * Written as the layerDimension leaf of layerInfo in a built document.
   */
  String layerInfo_layerDimension = "BAND";
  /**
   * Set by parseColorMap to four byte arrays in the order red, green, blue, alpha. The colorMap
   * field instead starts with blue.
   */
  Vector layerInfo_colorMap = null;
  BandInfo[] layerInfo = new BandInfo[0];
  String sourceInfo = "";   
  
  /**
   * Cache filled on the first call to getProperties. Later changes to the fields do not reach it.
   */
  Properties props = null;
                                            
  /**
   * Leaves every field at its default and metaDoc null. create starts from this state.
   */
  public JGeoRasterMeta(){}

  /**
   * Parses the XML string and fills the fields. Any failure, including null input, unparsable text
   * or a missing objectInfo or rasterInfo element, is logged and ends as IllegalArgumentException.
   */
  public JGeoRasterMeta(String rasterMetaString)
  {
    try
    {
      // parseMetadata returns null on null input or a parse error. extractInfo then fails on the
      // null document, and the catch below reports that failure.
      metaDoc = parseMetadata(rasterMetaString);
      extractInfo(metaDoc);
    }
    catch(Exception t)
    {
      log.error(t);
      // The exception carries no message or cause; only the log holds the underlying error.
      throw new java.lang.IllegalArgumentException();
    }
  }
  
  /**
   * Returns the internal array itself, so changes to its entries are visible to getProperties.
   */
  public BandInfo[] getBandInfo(){
    return layers;
  }

  public String getCellDepthText(){
     return rasterInfo_cellDepth_text;
  }
  
  /**
   * Only the field changes. An SRS object already built keeps its old SRID until reconstructSRS
   * runs again.
   */
  public void setSRID(int srid){
    this.SRID = srid;
  }
  
  //
  // rows of name/value pairs
  
  public Object [][] makeTable(){
    // A band block size of 0 means unset, so the table shows the full band count instead; for
    // example, 3 bands with no bandBlockSize shows 3.
    int bandBlockSize = rasterInfo_blocking_bandBlockSize;
    if (rasterInfo_blocking_bandBlockSize==0) bandBlockSize = rasterInfo_dimensionSize_band;
    String compressionType = rasterInfo_compression_type;
    // setCompressionType accepts null, and the table then shows NONE.
    if (rasterInfo_compression_type==null) compressionType = "NONE";
    // Each row is a name and value pair. A row with an empty value is a section heading, and the
    // leading spaces in the name show the nesting depth for display.
    Object[][] o = {
         {"objectInfo",""},
          {"     rasterType", String.valueOf(objectInfo_rasterType)},
          {"     isBlank", String.valueOf(objectInfo_isBlank)},
          {"     defaultRed", String.valueOf(objectInfo_defaultRed)},
          {"     defaultGreen", String.valueOf(objectInfo_defaultGreen)},
          {"     defaultBlue", String.valueOf(objectInfo_defaultBlue)},
         {"rasterInfo",""},
          {"     cellDepth", String.valueOf(rasterInfo_cellDepth)},
          {"     cellDepth_text", rasterInfo_cellDepth_text},
          {"     totalDimensions", String.valueOf(rasterInfo_totalDimensions)},
          {"     dimensionSize",""},
          {"          row", String.valueOf(rasterInfo_dimensionSize_row)},
          {"          column", String.valueOf(rasterInfo_dimensionSize_column)},
          {"          band", String.valueOf(rasterInfo_dimensionSize_band)},
          {"     ULTCoordinate",""},
          {"          row", String.valueOf(rasterInfo_ULTCoordinate_row)},
          {"          column", String.valueOf(rasterInfo_ULTCoordinate_column)},
          {"          band", String.valueOf(rasterInfo_ULTCoordinate_band)},
          {"     blocking",""},
          {"          type", rasterInfo_blocking_type},
          {"          totalRowBlocks", String.valueOf(rasterInfo_blocking_totalRowBlocks)},
          {"          totalColumnBlocks", String.valueOf(rasterInfo_blocking_totalColumnBlocks)},
          {"          totalBandBlocks", String.valueOf(rasterInfo_blocking_totalBandBlocks)},
          {"          rowBlockSize", String.valueOf(rasterInfo_blocking_rowBlockSize)},
          {"          columnBlockSize", String.valueOf(rasterInfo_blocking_columnBlockSize)},
          {"          bandBlockSize", String.valueOf(bandBlockSize)},
          {"     interleaving", String.valueOf(rasterInfo_interleaving_text)},
          {"     pyramid",""},
          {"          type", rasterInfo_pyramid_type},
          {"          maxLevel", String.valueOf(rasterInfo_pyramid_maxLevel)},
          {"     compression",""},
          {"          type", compressionType}
        };
  
     return o;
  }
  
  //
  // nested name/value hierarchy of the metadata
  public Object[] makeHierarchy(){ 
        // Builds a tree in which each node is an Object array: element 0 is its label and the rest
        // are child nodes. A leaf value is a one-element array, and cellDepth holds both the
        // number and the text. Unlike makeTable, bandBlockSize is shown raw (possibly 0) and
        // interleaving is shown as its numeric code.
        Object[] o = 
     new Object[]{"GeoRaster Metadata",  
     new Object[]{"objectInfo",
         new Object[]{"rasterType",
            new Object[]{String.valueOf(objectInfo_rasterType)}
         },
         new Object[]{"isBlank",
            new Object[]{String.valueOf(objectInfo_isBlank)}
         },
         new Object[]{"defaultRed",
            new Object[]{String.valueOf(objectInfo_defaultRed)}
         },
         new Object[]{"defaultGreen",
            new Object[]{String.valueOf(objectInfo_defaultGreen)},
         },
         new Object[]{"defaultBlue",
            new Object[]{String.valueOf(objectInfo_defaultBlue)}
         }
     },
     new Object[]{"rasterInfo",
         new Object[]{"cellRepresentation",
            new Object[]{rasterInfo_cellRepresentation}
         },
         new Object[]{"cellDepth",
            new Object[]{String.valueOf(rasterInfo_cellDepth),
                         rasterInfo_cellDepth_text}
         },
         new Object[]{"totalDimensions",
            new Object[]{String.valueOf(rasterInfo_totalDimensions)}
         },
         new Object[]{"dimensionSize",
            new Object[]{"column", 
                         new Object[]{String.valueOf(rasterInfo_dimensionSize_column)}
                        },

            new Object[]{"row", 
                         new Object[]{String.valueOf(rasterInfo_dimensionSize_row)}
                        },
            new Object[]{"band", 
                         new Object[]{String.valueOf(rasterInfo_dimensionSize_band)}
                        }
         },
         new Object[]{"ULTCoordinate",
            new Object[]{"column", 
                         new Object[]{String.valueOf(rasterInfo_ULTCoordinate_column)}
                        },
            new Object[]{"row", 
                         new Object[]{String.valueOf(rasterInfo_ULTCoordinate_row)}
                        },
            new Object[]{"band", 
                         new Object[]{String.valueOf(rasterInfo_ULTCoordinate_band)}
                        }
         },
         new Object[]{"blocking",
            new Object[]{"type", 
                         new Object[]{rasterInfo_blocking_type}
                        },
            new Object[]{"totalColumnBlocks", 
                         new Object[]{String.valueOf(rasterInfo_blocking_totalColumnBlocks)}
                        },
            new Object[]{"totalRowBlocks", 
                         new Object[]{String.valueOf(rasterInfo_blocking_totalRowBlocks)}
                        },
            new Object[]{"totalBandBlocks", 
                         new Object[]{String.valueOf(rasterInfo_blocking_totalBandBlocks)}
                        },

            new Object[]{"columnBlockSize", 
                         new Object[]{String.valueOf(rasterInfo_blocking_columnBlockSize)}
                        },
            new Object[]{"rowBlockSize", 
                         new Object[]{String.valueOf(rasterInfo_blocking_rowBlockSize)}
                        },
            new Object[]{"bandBlockSize", 
                         new Object[]{String.valueOf(rasterInfo_blocking_bandBlockSize)}
                        }
         },
         new Object[]{"interleaving",
            new Object[]{String.valueOf(rasterInfo_interleaving)}
         },
         new Object[]{"pyramid",
            new Object[]{"type", 
                         new Object[]{rasterInfo_pyramid_type}
                        },
            new Object[]{"maxLevel", 
                         new Object[]{String.valueOf(rasterInfo_pyramid_maxLevel)}
                        }
         },
         new Object[]{"compression",
            new Object[]{"type", 
                         new Object[]{rasterInfo_compression_type}
            }
         }
     }   
    };
    return o;
  }

 public Properties getProperties(){
  // Returns the cached set after the first call, so it reflects the fields as they were then.
  if (props!=null)
    return props;
  
  props = new Properties();
  
   // Progress messages go to standard output, not to the logger.
   System.out.println("setting objectInfo...");
  // objectInfo
  props.setProperty("objectInfo/rasterType", ""+this.objectInfo_rasterType);
  props.setProperty("objectInfo/isBlank", ""+this.objectInfo_isBlank);
  props.setProperty("objectInfo/defaultRed", ""+this.objectInfo_defaultRed);
  props.setProperty("objectInfo/defaultBlue", ""+this.objectInfo_defaultBlue);
  props.setProperty("objectInfo/defaultGreen", ""+this.objectInfo_defaultGreen);
  
   System.out.println("setting rasterInfo...");
  // rasterInfo
  props.setProperty("rasterInfo/cellRepresentation", ""+this.rasterInfo_cellRepresentation);
  props.setProperty("rasterInfo/cellDepth", ""+this.rasterInfo_cellDepth);
  props.setProperty("rasterInfo/totalDimensions", ""+this.rasterInfo_totalDimensions);
  props.setProperty("rasterInfo/dimensionSize_column", ""+this.rasterInfo_dimensionSize_column);
  props.setProperty("rasterInfo/dimensionSize_row", ""+this.rasterInfo_dimensionSize_row);
  props.setProperty("rasterInfo/dimensionSize_band", ""+this.rasterInfo_dimensionSize_band);
  props.setProperty("rasterInfo/ULTCoordinate_row", ""+this.rasterInfo_ULTCoordinate_row);
  props.setProperty("rasterInfo/ULTCoordinate_column", ""+this.rasterInfo_ULTCoordinate_column);
  props.setProperty("rasterInfo/ULTCoordinate_band", ""+this.rasterInfo_ULTCoordinate_band);
  // Only the compression type is stored; the quality is not included.
  props.setProperty("rasterInfo/compression", ""+this.rasterInfo_compression_type);
  props.setProperty("rasterInfo/blocking_type", ""+this.rasterInfo_blocking_type);
  props.setProperty("rasterInfo/blocking_totalRowBlocks", ""+this.rasterInfo_blocking_totalRowBlocks);
  props.setProperty("rasterInfo/blocking_totalColumnBlocks", ""+this.rasterInfo_blocking_totalColumnBlocks);
  props.setProperty("rasterInfo/interleaving", ""+this.rasterInfo_interleaving);
  props.setProperty("rasterInfo/pyramid_type", ""+this.rasterInfo_pyramid_type);
  props.setProperty("rasterInfo/pyramid_maxLevel", ""+this.rasterInfo_pyramid_maxLevel);
  props.setProperty("rasterInfo/blocking_rowBlockSize", ""+this.rasterInfo_blocking_rowBlockSize);
  props.setProperty("rasterInfo/blocking_columnBlockSize", ""+this.rasterInfo_blocking_columnBlockSize);
  
  System.out.println("setting layerInfo...");
  
  // layerInfo
  
  if (layers==null)
  {
    return props;
  }
  
  for (int i=0; i<layers.length; i++)
  {
    BandInfo bi = layers[i];     
    // Keys are built from each band's number, so two bands with the same number overwrite each
    // other. A band parsed without layerNumber gets its zero-based index; for example, band 0
    // yields keys such as layerInfo/0_layerID. Null ids become the text null through
    // concatenation.
    String prefix = "layerInfo/"+bi.bandNumber+"_";
    props.setProperty(prefix+"layerID", ""+bi.bandID);  
    props.setProperty(prefix+"displayLUTName", ""+bi.displayLUTName); 
    // The four coefficients are joined with commas; with the BandInfo defaults this gives
    // 1.0,1.0,1.0,1.0.
    props.setProperty(prefix+"scalingFunction", ""+bi.sf_a0+","+bi.sf_a1+","+bi.sf_b0+","+bi.sf_b1); 
  }
  return props;
 }

  public int getULTCol(){
    return rasterInfo_ULTCoordinate_column;
  }
  
  public int getULTRow(){
    return rasterInfo_ULTCoordinate_row;
  }

  /**
   * Inverts an affine model in which column = c0 + c1*x + c2*y and row = r0 + r1*x + r2*y. The
   * coefficients are the first three tokens of columnNumerator and rowNumerator. The method solves
   * for y as getY does and then gets x = (col - c0 - c2*y) / c1. For example, with column
   * coefficients "0 2 0", row coefficients "0 0 -2", col 10 and row 20, x is 5. Each string needs
   * at least three tokens, or StringTokenizer throws NoSuchElementException.
   */
  public double getX(int col, int row){
    StringTokenizer st = new StringTokenizer(this.columnNumerator, " ");
    double c0 = Double.parseDouble(st.nextToken());
    double c1 = Double.parseDouble(st.nextToken());
    double c2 = Double.parseDouble(st.nextToken());
    st = new StringTokenizer(this.rowNumerator, " ");
    double r0 = Double.parseDouble(st.nextToken());
    double r1 = Double.parseDouble(st.nextToken());
    double r2 = Double.parseDouble(st.nextToken());
    // The bracketed part repeats getY's expression for y. A zero c1, or a zero value of r2 -
    // r1*c2/c1, gives an infinite or NaN result rather than an exception.
    double x = (col - c0 - (c2) * ((row - r0 - r1*col/c1 + r1*c0/c1) / (r2 - r1*c2/c1))) / c1;
    return x;
  }

  /**
   * Solves the same two-equation affine model for y by removing x: y = (row - r0 - r1*(col -
   * c0)/c1) / (r2 - r1*c2/c1). With column coefficients "0 2 0", row coefficients "0 0 -2" and row
   * 20, it gives 20 / -2 = -10.
   */
  public double getY(int col, int row){
    StringTokenizer st = new StringTokenizer(this.columnNumerator, " ");
    double c0 = Double.parseDouble(st.nextToken());
    double c1 = Double.parseDouble(st.nextToken());
    double c2 = Double.parseDouble(st.nextToken());
    st = new StringTokenizer(this.rowNumerator, " ");
    double r0 = Double.parseDouble(st.nextToken());
    double r1 = Double.parseDouble(st.nextToken());
    double r2 = Double.parseDouble(st.nextToken());
    double y = (row - r0 - r1*col/c1 + r1*c0/c1)/(r2- r1*c2/c1);
    return y;
  }
  
  /**
   * One entry is created per band from dimensionSize. Band i takes the i-th subLayer element in
   * document order. Bands beyond the listed elements keep the BandInfo defaults.
   */
  private void parseBandInfo(XMLDocument doc){
    // The band count comes from dimensionSize, which extractInfo parses before calling this
    // method. A band count of 0 gives an empty array.
    BandInfo[] layers = new BandInfo[rasterInfo_dimensionSize_band];
    
    // Searches the whole document, so subLayer elements are matched by document order no matter
    // where they are nested.
    NodeList sl = doc.getElementsByTagName("subLayer");
    for (int i=0; i<layers.length; i++)
    {
      // Numbers bands from 0. parseOneBand replaces that number when the element has a
      // layerNumber.
      BandInfo bi = new BandInfo(i);
      layers[i] = bi;
      if (sl.getLength()>i) //just in case the number of bands doesn't match
        this.parseOneBand((XMLElement)sl.item(i), bi);
    }
    // The field is replaced only after the whole array is built.
    this.layers = layers;
  }
  
  private void parseOneBand(XMLElement eBi0, BandInfo bi){
     // Each child is cast to XMLElement. This works because the parser drops whitespace-only text,
     // but any comment or processing instruction among the children would cause a
     // ClassCastException. Children with other names, including any display LUT name, are ignored.
     NodeList sl = eBi0.getChildNodes();
     for (int i=0; i<sl.getLength(); i++)
     {
       XMLElement e = (XMLElement)sl.item(i);
       String name = e.getNodeName();
       // layerNumber, layerID, scalingFunction
       if (name.equals("layerNumber"))
          bi.setBandNumber(
              Integer.parseInt(e.getFirstChild().getNodeValue()));
       else if (name.equals("layerID"))
          bi.setBandID(e.getFirstChild().getNodeValue());
       else if (name.equals("scalingFunction"))
       {
         // get a0, a1, b0, b1
         NodeList sl1 = e.getChildNodes();
         // The a0, a1, b0 and b1 children are each optional, and any that is missing keeps the
         // BandInfo default of 1.0.
         for (int j=0; j<sl1.getLength(); j++)
         {
           XMLElement e1 = (XMLElement)sl1.item(j);
           name = e1.getNodeName();
           if (name.equals("a0"))
              bi.setA0(Double.parseDouble(e1.getFirstChild().getNodeValue()));
           else if (name.equals("a1"))
              bi.setA1(Double.parseDouble(e1.getFirstChild().getNodeValue()));
           else if (name.equals("b0"))
              bi.setB0(Double.parseDouble(e1.getFirstChild().getNodeValue()));
           else if (name.equals("b1"))
              bi.setB1(Double.parseDouble(e1.getFirstChild().getNodeValue()));
         }         
       }  
     }
    
  }
  
  private XMLDocument parseMetadata(String strXML)
  { 
    // Null input returns null, and the constructor then fails inside extractInfo.
    if (strXML==null) return null;
     
    DOMParser parser = new DOMParser();
    // Without whitespace-only text nodes, the extraction loops can cast every child straight to
    // XMLElement and read its first child as text.
    parser.setPreserveWhitespace(false);
    XMLDocument doc = null;
    StringReader is = new StringReader(strXML);
    try
    {
      parser.parse(is);
      doc = parser.getDocument();
    }
    catch(Exception t)
    {
      // A parse error is only logged and null is returned, so the caller sees a failure later
      // rather than here.
      log.error(t);
    }
    finally
    {
      is.close();
    }
    return doc;
  }
  
  public boolean isBlank(){ return objectInfo_isBlank; }
  
  public double getBlankCellValue(){ return objectInfo_blankCellValue; }
 
  /**
   * The order matters: objectInfo and rasterInfo are read first, because parseBandInfo needs the
   * band count and parseColorMap and parseGrayScale need cellDepth.
   */
  private void extractInfo(XMLDocument doc) throws XSLException{ 
    
    //first get the objectInfo node
    NodeList sl = doc.getElementsByTagName("objectInfo");
    // Takes the first objectInfo in the document. If there is none, the getChildNodes call below
    // throws NullPointerException, which the constructor turns into IllegalArgumentException.
    XMLElement objectInfoNode = (XMLElement)sl.item(0);
    
    XMLElement e0=null;
    String name, value;
    
    // traverse objectInfo
    NodeList nl = objectInfoNode.getChildNodes();
    for (int i=0; i<nl.getLength(); i++)
    {
      e0 = (XMLElement)nl.item(i);
      name = e0.getNodeName();
           
      // Every child must have a first child, or this throws. For container elements the value is
      // simply unused.
      value = e0.getFirstChild().getNodeValue();
      // rasterType, isBlank, blankCellValue, defaultRed, defaultGreen, defaultBlue
      if (name.equals("rasterType"))
        objectInfo_rasterType = Integer.parseInt(value);
        else if (name.equals("isBlank"))
        {
          // Any value other than TRUE, in any case and with spaces trimmed, leaves the default
          // false. An isBlank of FALSE cannot undo an earlier TRUE.
          if (value.toUpperCase().trim().compareTo("TRUE")==0)
             objectInfo_isBlank = true; // default is false
        }
        else if (name.equals("blankCellValue"))
            objectInfo_blankCellValue = Double.parseDouble(value.trim()); 
        else if (name.equals("defaultRed"))
            objectInfo_defaultRed = Integer.parseInt(value);
        else if (name.equals("defaultGreen"))
            objectInfo_defaultGreen = Integer.parseInt(value);
        else if (name.equals("defaultBlue"))
            objectInfo_defaultBlue = Integer.parseInt(value);
    }

    // now traverse down the rasterInfo
    sl = doc.getElementsByTagName("rasterInfo");
    XMLElement rasterInfoNode = (XMLElement)sl.item(0);
    nl = rasterInfoNode.getChildNodes();
    for (int i=0; i<nl.getLength(); i++)
    {
      e0 = 
          (XMLElement)nl.item(i);
      name = e0.getNodeName();
 
      // For nested elements such as compression or blocking, the first child is an element and its
      // node value is null; those branches read their own children instead.
      value = e0.getFirstChild().getNodeValue();  
      
     if (name.equals("cellRepresentation"))
        rasterInfo_cellRepresentation = value;
     else if (name.equals("cellDepth"))
     {
       // The text is stored whatever it says. The digits before BIT become the depth, so
       // 32BIT_REAL gives 32 and 1BIT gives 1. Text without BIT is logged, and the previous depth
       // (8 by default) is kept.
       rasterInfo_cellDepth_text = value; 
       // take off the unit
       int pos = value.indexOf("BIT");
       if (pos<0) log.error("unknown cell depth unit: "+value);
       else
        rasterInfo_cellDepth = Integer.parseInt(value.substring(0, pos)); 
     }
     else if (name.equals("compression"))
     {
       NodeList sl1 = e0.getChildNodes();
       for (int j=0; j<sl1.getLength(); j++)
       {
          XMLElement element = (XMLElement)sl1.item(j);
          name = element.getNodeName();
          value = element.getFirstChild().getNodeValue();
          if (name.equals("type"))
            rasterInfo_compression_type = value;
          else if (name.equals("quality"))
            rasterInfo_compression_quality = Integer.parseInt(value);
       }
     }
     else if (name.equals("interleaving"))
     {
       // Matching ignores case. An unknown value leaves both the code and the text unchanged.
       if (value.equalsIgnoreCase("BSQ"))
       {
         rasterInfo_interleaving = 1;
         rasterInfo_interleaving_text = "BSQ";
       }
       else if (value.equalsIgnoreCase("BIL"))
       {
         rasterInfo_interleaving = 2;
         rasterInfo_interleaving_text = "BIL";
       }
       else if (value.equalsIgnoreCase("BIP"))
       {
         rasterInfo_interleaving = 3;
         rasterInfo_interleaving_text = "BIP";
       }
     }
     else if (name.equals("totalDimensions"))
      rasterInfo_totalDimensions = Integer.parseInt(value);
     else if (name.equals("dimensionSize"))
     {
       // The type attribute must be exactly COLUMN, ROW or BAND in upper case. The size is the
       // text of the first child element, so <dimensionSize
       // type="ROW"><size>512</size></dimensionSize> gives 512 rows.
       String dsType = e0.getAttribute("type");
       String dsSize = e0.getFirstChild().getFirstChild().getNodeValue();
       if (dsType.equals("COLUMN"))
        rasterInfo_dimensionSize_column = Integer.parseInt(dsSize);
       else if (dsType.equals("ROW"))
        rasterInfo_dimensionSize_row = Integer.parseInt(dsSize);
       else if (dsType.equals("BAND"))
        rasterInfo_dimensionSize_band = Integer.parseInt(dsSize);
     }
     
     else if (name.equals("blocking"))
     {
       // Each blocking child is optional. A total or size that is missing keeps its previous
       // value, and unknown names are skipped.
       NodeList sl1 = e0.getChildNodes();
       for (int j=0; j<sl1.getLength(); j++)
       {
          XMLElement element = (XMLElement)sl1.item(j);
          name = element.getNodeName();
          value = element.getFirstChild().getNodeValue();
     
          if (name.equals("type"))
            rasterInfo_blocking_type = value;
          else if (name.equals("totalRowBlocks"))
            rasterInfo_blocking_totalRowBlocks = Integer.parseInt(value);
          else if (name.equals("totalColumnBlocks"))
            rasterInfo_blocking_totalColumnBlocks = Integer.parseInt(value);
          else if (name.equals("totalBandBlocks"))
            rasterInfo_blocking_totalBandBlocks = Integer.parseInt(value);
          
          else if (name.equals("rowBlockSize"))
             rasterInfo_blocking_rowBlockSize = Integer.parseInt(value);
          else if (name.equals("columnBlockSize"))
             rasterInfo_blocking_columnBlockSize = Integer.parseInt(value);
           else if (name.equals("bandBlockSize"))
             rasterInfo_blocking_bandBlockSize = Integer.parseInt(value);
       }
     }
     else if (name.equals("ULTCoordinate"))
     {
      // Any of row, column or band may be missing and then keeps its previous value. Only integers
      // are accepted.
      NodeList sl1 = e0.getChildNodes();
      for (int j=0; j<sl1.getLength(); j++)
      {
          XMLElement element = (XMLElement)sl1.item(j);
          name = element.getNodeName();
          value = element.getFirstChild().getNodeValue();
     
          if (name.equals("row"))
            rasterInfo_ULTCoordinate_row = Integer.parseInt(value);
          else if (name.equals("column"))
            rasterInfo_ULTCoordinate_column = Integer.parseInt(value);
          else if (name.equals("band"))
            rasterInfo_ULTCoordinate_band = Integer.parseInt(value);
      }
     }
     else if (name.equals("pyramid"))
     {
       // Reads the pyramid type and maxLevel. An absent maxLevel stays 0.
       NodeList sl1 = e0.getChildNodes();
       for (int j=0; j<sl1.getLength(); j++)
       {
          XMLElement element = (XMLElement)sl1.item(j);
          name = element.getNodeName();
          value = element.getFirstChild().getNodeValue();
     
          if (name.equals("type"))
            rasterInfo_pyramid_type = value;
          else if (name.equals("maxLevel"))
            rasterInfo_pyramid_maxLevel = Integer.parseInt(value);
        }
       
     } 
   }
  // now band info
  parseBandInfo(doc);
  
  // Both table parsers run after rasterInfo, because each table is sized from 2^cellDepth.
  parseColorMap(doc);
  
  // An OutOfMemoryError from the gray table allocation passes through here. The constructor
  // catches only Exception, so the error reaches its caller unwrapped.
  try {
     parseGrayScale(doc);
    } catch (java.lang.OutOfMemoryError e) { 
    throw e;}
  
  // srs
  parseSRS(doc);
  
  // spatialReferenceInfo
  sl = doc.getElementsByTagName("/spatialReferenceInfo");
  
  if (sl.getLength()>0)
  {
   NodeList nl2 = ((XMLElement)sl.item(0)).getChildNodes();

   for (int i=0; i<nl2.getLength(); i++)
   {
      e0 =  (XMLElement)nl2.item(i);
      name = e0.getNodeName();
         
      value = e0.getFirstChild().getNodeValue();  
   } 
  
   log.info("spatialReferenceInfo is not yet supported.");
  }

}
 
  /**
   * Builds a new SRS from the raw spatial reference fields, independent of the srs field, which
   * only parseSRS or setSRS assigns.
   */
  public JGeoRasterSRS reconstructSRS(){
    StringTokenizer st = new StringTokenizer(this.rowNumerator, " ");
    StringTokenizer st1 = new StringTokenizer(this.columnNumerator, " ");
    // Slots 0 to 3 of each polynomial vector hold pType, nVars, order and nCoefficients, as
    // setSRSMetadata reads them. The three parsed coefficients therefore go into slots 4, 5 and 6.
    // They are set only when each numerator string has at least three tokens.
    JGeoRasterSRS srs0 = new JGeoRasterSRS();
    // The SRID is copied whether or not it came from the document, so setSRID before this call
    // takes effect.
    srs0.SRID = this.SRID;
    if (modelCoordinateLocation.length()>0)
      srs0.modelCoordinateLocation = this.modelCoordinateLocation;
 
    // Both coefficient strings need at least three tokens. Otherwise modelType stays unset, the
    // coefficient slots are left untouched, and tokens past the third are ignored.
    if (st.countTokens()>=3 && st1.countTokens()>=3)
    {
    srs0.modelType = "FunctionalFitting";
    // x column
    srs0.columnNumerator.setElementAt(new Double(st1.nextToken()), 4);
    srs0.columnNumerator.setElementAt(new Double(st1.nextToken()), 5);
    srs0.columnNumerator.setElementAt(new Double(st1.nextToken()), 6);
    // y row
    srs0.rowNumerator.setElementAt(new Double(st.nextToken()), 4);
    srs0.rowNumerator.setElementAt(new Double(st.nextToken()), 5);
    srs0.rowNumerator.setElementAt(new Double(st.nextToken()), 6);
    }
    // A prefix test in any case, so true and TRUE both match. A value matching neither keeps the
    // SRS default.
    if (isReferenced.toUpperCase().startsWith("TRUE"))
        srs0.isReferenced = true;
    else if (isReferenced.toUpperCase().startsWith("FALSE"))
        srs0.isReferenced = false;
    // Maps to a three-way code: 1 for true, -1 for false, and the SRS default when neither
    // matches.
    if (isRectified.toUpperCase().startsWith("TRUE")
         || isRectified.toUpperCase().startsWith("FALSE"))
    {
       if (isRectified.toUpperCase().startsWith("TRUE"))
        srs0.isRectified = 1;
       else //false
        srs0.isRectified = -1;
    }
    
    return srs0;
  }
  /**
   * Reads the first spatialReferenceInfo anywhere in the document. If there is none, srs stays
   * null and setSRSMetadata writes nothing.
   */
  private void parseSRS(XMLDocument doc){ 
    XMLElement e0 = (XMLElement)doc.getElementsByTagName("spatialReferenceInfo").item(0);
    if (e0==null) return;
    XMLElement e1;
    // Each child element is optional. A missing one makes item(0) null, and the
    // NullPointerException is swallowed so the field keeps its previous value. A non-numeric SRID
    // throws NumberFormatException, which is not caught here.
    try{
      e1 = (XMLElement)e0.getChildrenByTagName("isReferenced").item(0);
      isReferenced = e1.getFirstChild().getNodeValue();
    }
    catch (NullPointerException ne){}
    try{
      e1 = (XMLElement)e0.getChildrenByTagName("isRectified").item(0);
      isRectified = e1.getFirstChild().getNodeValue();
    }
    catch (NullPointerException ne){}
    try{
      e1 = (XMLElement)e0.getChildrenByTagName("SRID").item(0);
      SRID = Integer.parseInt(e1.getFirstChild().getNodeValue());
    }
    catch (NullPointerException ne){}
    try{
      e1 = (XMLElement)e0.getChildrenByTagName("modelCoordinateLocation").item(0);
      modelCoordinateLocation = e1.getFirstChild().getNodeValue();
    }
    catch (NullPointerException ne){}
    try{
      // All four lookups run before either string is assigned, so a missing polynomial or
      // coefficient element leaves both strings unchanged.
      e1 = (XMLElement)e0.getChildrenByTagName("polynomialModel").item(0);
      XMLElement e2 = (XMLElement)e1.getChildrenByTagName("pPolynomial").item(0);
      e2 = (XMLElement)e2.getChildrenByTagName("polynomialCoefficients").item(0);
      XMLElement e3 = (XMLElement)e1.getChildrenByTagName("rPolynomial").item(0);
      e3 = (XMLElement)e3.getChildrenByTagName("polynomialCoefficients").item(0);
      // pPolynomial supplies the row string and rPolynomial the column string. setSRSMetadata
      // writes them back to the same elements, so the names hold across a round trip.
      rowNumerator = e2.getFirstChild().getNodeValue();
      columnNumerator = e3.getFirstChild().getNodeValue();
    }
    catch (NullPointerException ne){}
    
    // The SRS is rebuilt from the coefficient strings just read. The coefficients are used only
    // when each string holds three.
    this.setSRS(this.reconstructSRS());
  }
 
 /**
  * Only 8-bit and 16-bit rasters get a gray table, and then only when grayScale/grays exists.
  */
 private void parseGrayScale(XMLDocument doc){ 
    if (rasterInfo_cellDepth!=8 && rasterInfo_cellDepth!=16) return;
	 	 	
    XMLElement e0 = null;
      	
    e0 = (XMLElement)doc.getElementsByTagName("grayScale").item(0);
    if (e0==null) return;
	 	
	 XMLElement e1 = (XMLElement)e0.getChildrenByTagName("grays").item(0);
    if (e1==null) return;
	 
	 
	 byte grayint;
	 int value;
    NodeList sl = e1.getChildNodes();
    int j = 0;
	 
	 int lastIdx = 0; // Point to the last set gray which should be a non-gap
	 try {   
	   // 2^8 = 256 entries for 8-bit data and 2^16 = 65536 for 16-bit data.
	   int grayMapSize = (int) Math.pow(2.0, this.rasterInfo_cellDepth);
	   grays = new byte[ (int)Math.pow(2.0,this.rasterInfo_cellDepth) ];
    
	   boolean first=true;
	   
	   for (int i=0; i<sl.getLength(); i++)
	   {
	     e1 = (XMLElement)sl.item(i);    	 
	     // The value is parsed as a double and truncated, so 3.0 gives cell 3. A value at or past
	     // the table length throws ArrayIndexOutOfBoundsException.
	     value = (int) Double.parseDouble(e1.getAttribute("value"));
	     // The gray is parsed as an int and narrowed to a signed byte, keeping the low eight bits;
	     // for example, 200 is stored as -56.
	     grayint = (new Integer(e1.getAttribute("gray"))).byteValue();
		  
	     // For the first entry, lastIdx is set just below its value so no gap is filled, and the
	     // cells below it stay 0. For example, with entries (0, gray 10) and (3, gray 40), cell 0
	     // is 10 and cells 1 to 3 are 40. An entry lower than the one before fills only its own
	     // cell.
	     if (first == true)
	     {
	       lastIdx = value-1;
	       first = false;
	     }

	     // fill the gap up to the previous entry
	     for (j = value-1; j>lastIdx; j--)
	     	grays[j] = grayint;
	     
	     grays[value] = grayint;
		  
	     lastIdx = value;
    	 
	  }
    }
   catch (java.lang.OutOfMemoryError e){
            throw e;
   }

}



  /**
   * Builds layerInfo_colorMap only when a colorMap element exists. That element must then have a
   * colors child, or this throws NullPointerException.
   */
  private void parseColorMap(XMLDocument doc){ 
    byte reds[], greens[], blues[], alphas[];
    
    XMLElement e0, e1;
    e0 = (XMLElement)doc.getElementsByTagName("colorMap").item(0);
    if (e0==null) return;
    e1 = (XMLElement)e0.getChildrenByTagName("colors").item(0);
    NodeList sl = e1.getChildNodes();
    int j = 0;
       
       int blueint, redint, greenint, alphaint = 0;
       boolean first=true;
       int lastIdx = 0; // Point to the last set color which should be a non-gap
       
       Vector redV = new Vector();
       Vector greenV  = new Vector();
       Vector blueV = new Vector();
       Vector alphaV = new Vector();
       
       for (int i=0; i<sl.getLength(); i++)
       {
          e1 = (XMLElement)sl.item(i);
          // Cells are inserted at their own index, and insertElementAt needs that index to be no
          // larger than the number of cells already read. The colors list therefore has to start
          // at 0; a skipped value takes the colour of the cell after it, as in parseGrayScale.
          int value = Integer.parseInt(e1.getAttribute("value"));
          // Each channel is parsed as an int and narrowed to a signed byte, so 255 is stored as -1
          // with the same bits.
          redint = (new Integer(e1.getAttribute("red"))).byteValue();
          greenint = (new Integer(e1.getAttribute("green"))).byteValue();
          blueint = (new Integer(e1.getAttribute("blue"))).byteValue();
          alphaint = (new Integer(e1.getAttribute("alpha"))).byteValue();
		  
		  if (first == true)
		  {
		    lastIdx = value-1;
		    first = false;
		  }
		  
		  for (j = value-1; j>lastIdx; j--)
		  {
		    redV.insertElementAt(new Byte((byte)redint), j);
		    greenV.insertElementAt(new Byte((byte)greenint), j);
		    blueV.insertElementAt(new Byte((byte)blueint), j);
		    alphaV.insertElementAt(new Byte((byte)alphaint), j);
          }
		  
		  // For entries numbered 0, 1, 2 in order, each insertion lands at the current end of the
		  // vectors, so entry i ends up at index i.
		  redV.insertElementAt(new Byte((byte)redint), value);
		  greenV.insertElementAt(new Byte((byte)greenint), value);
		  blueV.insertElementAt(new Byte((byte)blueint), value);
		  alphaV.insertElementAt(new Byte((byte)alphaint), value);
		  
		  lastIdx = value;
          
       }
       
       Object dataR[] = redV.toArray();
       Object dataG[] = greenV.toArray();
       Object dataB[] = blueV.toArray();
       Object dataA[] = alphaV.toArray();
 
       // The arrays cover at least every cell value for the depth. For example, 16 entries at
       // 8-bit depth give 256-entry arrays, and entries 16 to 255 stay 0 in every channel, alpha
       // included.
       int colorMapSize = (int) Math.max(dataR.length,Math.pow(2,this.rasterInfo_cellDepth));
       reds = new byte[colorMapSize];
       greens = new byte[colorMapSize];
       blues = new byte[colorMapSize];
	   alphas = new byte[colorMapSize];
       
       for (j=dataR.length-1; j>=0;j--)
       {
       	 reds[j] = ((Byte)dataR[j]).byteValue();
       	 greens[j] = ((Byte)dataG[j]).byteValue();
       	 blues[j] = ((Byte)dataB[j]).byteValue();
		 alphas[j] = ((Byte)dataA[j]).byteValue();
       }
	   
	// The order here is red, green, blue, alpha, which is not the blue-first order used by
	// colorMap and colorMapXML.
	layerInfo_colorMap = new Vector();
	 
	layerInfo_colorMap.addElement(reds);
	layerInfo_colorMap.addElement(greens);
	layerInfo_colorMap.addElement(blues);
	layerInfo_colorMap.addElement(alphas);
	
 }

    /**
     * Returns the ceiling of w / blockSize by taking the digits before the decimal point of the
     * quotient's text and adding one if there was a remainder. For example, 1000 / 256 = 3.90625
     * gives 4, and 1024 / 256 = 4.0 gives 4. A zero blockSize makes the text Infinity, and
     * parseInt then throws NumberFormatException.
     */
    public static int getNumTilesRB(double w, double blockSize){
    		double r = w/blockSize;
    		String s = new Double(r).toString();
    		int i = 0;
    		while((i<s.length()) && s.charAt(i)!='.') i++;
    		String s1 = s.substring(0, i);
    		int num = Integer.parseInt(s1);
    		if (r-num==0.0) return num;
    		else return num + 1;
    }

    private void setRasterType(int rasterType){
    	this.objectInfo_rasterType = rasterType;
    }

    private void setBlocking(String type, int totalRowBlocks, int totalColumnBlocks, 
    								  int totalBandBlocks, int rowBlockSize, int columnBlockSize, int bandBlockSize){
    		this.rasterInfo_blocking_totalRowBlocks = totalRowBlocks;
    		this.rasterInfo_blocking_totalColumnBlocks = totalColumnBlocks;
    		this.rasterInfo_blocking_totalBandBlocks = totalBandBlocks;
    	    this.rasterInfo_blocking_type = type;
    	    this.rasterInfo_blocking_rowBlockSize = rowBlockSize;
            this.rasterInfo_blocking_columnBlockSize = columnBlockSize;
            this.rasterInfo_blocking_bandBlockSize = bandBlockSize;
    }
    
    /**
     * Checks the class name prefix rather than using instanceof, and returns null for any other
     * color model. The result order is blue, red, green, alpha, which colorMapXML relies on.
     */
    private static Vector extractColorMap(ColorModel cm)
    {
    	if (cm==null) return null;
    	String cmClass = cm.getClass().getName();
    	if (cmClass.startsWith("java.awt.image.IndexColorModel")==false)
    		return null;
    	// handle index model
    	//blues, reds, greens, alphas      
      int size = ((IndexColorModel)cm).getMapSize();
      byte blues[] = new byte[size];
	  byte reds[] = new byte[size];
	  byte greens[] = new byte[size];
	  byte alphas[] = new byte[size];
      ((IndexColorModel)cm).getBlues(blues);
      ((IndexColorModel)cm).getReds(reds);
      ((IndexColorModel)cm).getGreens(greens);
	  ((IndexColorModel)cm).getAlphas(alphas);
	
	  Vector v = new Vector();
      v.addElement(blues);
      v.addElement(reds);
      v.addElement(greens);
	  v.addElement(alphas);
    	return  v;
    }
 
   //
  // main routine to create metadata
  //
  public static  JGeoRasterMeta create(RenderedOp image, boolean withBlocking, 
  				int BC, int BR, int BB) 
  	throws GeoRasterException
  {
   
    // A null image returns the default metadata. In every case metaDoc stays null until getXMLDoc
    // builds it.
    JGeoRasterMeta grm = new JGeoRasterMeta();
    if (image==null) return grm;
    
    SampleModel sampleModel = image.getSampleModel();
    ColorModel colorModel = image.getColorModel();
       
    int datatype;
	String modelType=sampleModel.getClass().getName();
	int totalBands = image.getNumBands();
	grm.rasterInfo_dimensionSize_band = totalBands;
	grm.objectInfo_isBlank = false;
	grm.rasterInfo_cellRepresentation = "UNDEFINED";
	
   /*
     * prepare <rasterInfo> element
     */
	grm.rasterInfo_dimensionSize_column = image.getWidth();
	grm.rasterInfo_dimensionSize_row = image.getHeight();
	
	// A packed model uses its pixel bit stride as the depth, and the text has no sign suffix; for
	// example, a stride of 1 gives 1BIT.
	if (modelType.startsWith("java.awt.image.MultiPixelPackedSampleModel")){
		int cellDepth = ((MultiPixelPackedSampleModel)sampleModel).getPixelBitStride();
		grm.rasterInfo_cellDepth = cellDepth;
		grm.rasterInfo_cellDepth_text = String.valueOf(cellDepth)+"BIT";
	}	
	else if (modelType.startsWith("java.awt.image.PixelInterleavedSampleModel") ||
           modelType.startsWith("java.awt.image.BandedSampleModel") ||
          (sampleModel instanceof ComponentSampleModel)){
            
		 // cell depth from the sample size of band 1
		 int cellDepth = sampleModel.getSampleSize(1);
		 grm.rasterInfo_cellDepth = cellDepth;
		 datatype = sampleModel.getDataType();
		 // Maps the data buffer type to the text form, so TYPE_USHORT gives 16BIT_U. Any type not
		 // listed is rejected.
		 switch (datatype){
				case DataBuffer.TYPE_BYTE: 
					grm.rasterInfo_cellDepth_text="8BIT_U"; break;
				case DataBuffer.TYPE_USHORT: 
					grm.rasterInfo_cellDepth_text="16BIT_U"; break;
				case DataBuffer.TYPE_SHORT: 
					grm.rasterInfo_cellDepth_text="16BIT_S"; break;
				case DataBuffer.TYPE_INT: 
					grm.rasterInfo_cellDepth_text="32BIT_U"; break;
				case DataBuffer.TYPE_FLOAT: 
					grm.rasterInfo_cellDepth_text="32BIT_REAL"; break;
				case DataBuffer.TYPE_DOUBLE: 
					grm.rasterInfo_cellDepth_text="64BIT_REAL"; break;
				default: throw new GeoRasterException("-13467; The celldepth of the data is not supported for this operation.");
		 }
	 }
	 else 
	 	throw new GeoRasterException("-13461;");
     
	 // Only indexed color models produce a color map. getXMLDoc writes it as a single subLayer.
	 grm.colorMap = extractColorMap(colorModel);
	 
     // The raster type code is chosen only by whether there is a single band.
     if (totalBands == 1){
	 	grm.rasterInfo_totalDimensions = 2;
		grm.objectInfo_rasterType = 20001;
	 }
     else{
     	grm.rasterInfo_totalDimensions = 3;
		grm.objectInfo_rasterType = 21001;
	 }	
	
	 grm.rasterInfo_ULTCoordinate_row = image.getMinY();
	 grm.rasterInfo_ULTCoordinate_column = image.getMinX();
	 
	 grm.rasterInfo_ULTCoordinate_band = 0; 
	 grm.rasterInfo_compression_type="NONE";
		
	// The tile counts along Y and along X. Below, they feed the row and column block totals
	// respectively.
	int numYTiles = image.getNumYTiles();
	int numXTiles = image.getNumXTiles();
	int tileWidth = image.getTileWidth();
	int tileHeight = image.getTileHeight();
		
	 // Without blocking the whole image is one block: one row block and one column block, and the
	 // band block total stays at its default of 1.
	 if (withBlocking==false){
	 	grm.rasterInfo_blocking_totalRowBlocks = 1;
	 	grm.rasterInfo_blocking_totalColumnBlocks = 1;
	 }
	 else {  
		// A block size of -1 means following the image's own tiling. Any other value gives the
		// ceiling of the image size over the block size; for example, height 1000 with BR 256
		// gives 4 row blocks.
		if ( BR == -1 )     
			grm.rasterInfo_blocking_totalRowBlocks = numYTiles ;
		else
			grm.rasterInfo_blocking_totalRowBlocks = getNumTilesRB(image.getHeight(), BR);
      
		if ( BC == -1 )     
			grm.rasterInfo_blocking_totalColumnBlocks = numXTiles ;
		else
	 		grm.rasterInfo_blocking_totalColumnBlocks = getNumTilesRB(image.getWidth(), BC);
		
		// With no band block size the bands form one block. Otherwise the total is the ceiling of
		// bands over BB, so 3 bands with BB 2 give 2.
		if ( BB == -1 )     
			grm.rasterInfo_blocking_totalBandBlocks = 1  ;
		else
	  		grm.rasterInfo_blocking_totalBandBlocks = getNumTilesRB(image.getNumBands(), BB);
		
	 }
		
	 if (withBlocking==false)
	 {
	   	// Without blocking each block size equals the full image extent, so getXMLDoc later leaves
	   	// out the band block entries because the band size equals the band count.
	   	grm.rasterInfo_blocking_rowBlockSize = image.getHeight();
	   	grm.rasterInfo_blocking_columnBlockSize = image.getWidth();
		grm.rasterInfo_blocking_bandBlockSize = image.getNumBands();
     }
    else
     {
	   if ( BC != -1 )   
	  	 grm.rasterInfo_blocking_columnBlockSize = BC ;
	   else
	   	 grm.rasterInfo_blocking_columnBlockSize = image.getTileWidth();
	 
	   if ( BR != -1 )   
        grm.rasterInfo_blocking_rowBlockSize = BR;
	   else
	    grm.rasterInfo_blocking_rowBlockSize = image.getTileHeight();
			
	   
		// With BB -1 the total band blocks is 1, so this division gives the band count.
		if ( BB != -1 )
		   grm.rasterInfo_blocking_bandBlockSize = BB;
		else
		   grm.rasterInfo_blocking_bandBlockSize = image.getNumBands() / (grm.rasterInfo_blocking_totalBandBlocks);
		
							}
      
  // blocking type is either REGULAR or NONE
  if (grm.rasterInfo_blocking_totalRowBlocks==1 && grm.rasterInfo_blocking_totalColumnBlocks==1
  	&& grm.rasterInfo_blocking_totalBandBlocks==1)
  {
  	// NONE requires a single block on every axis and no explicit sizes. For example, BR 2000 on a
  	// 1000-row image still gives one row block but is typed REGULAR.
  	if (BC==-1 && BR==-1 && BB==-1)
    	grm.rasterInfo_blocking_type = "NONE";
  	else
		grm.rasterInfo_blocking_type = "REGULAR";
  }
  else
  	grm.rasterInfo_blocking_type = "REGULAR";

	
	// Every accepted layout is recorded as BIP (code 3). A banded model passes the cell-depth
	// branch above but is rejected here. Any other component model must have a pixel stride equal
	// to the band count, such as 3 for interleaved RGB.
	if (modelType.startsWith("java.awt.image.PixelInterleavedSampleModel"))
		grm.rasterInfo_interleaving = 3;
	else if (modelType.startsWith("java.awt.image.BandedSampleModel"))
		throw new GeoRasterException("-13461;");
	else if (modelType.startsWith("java.awt.image.MultiPixelPackedSampleModel")){
		grm.rasterInfo_interleaving = 3;
		
	}	
	else if (sampleModel instanceof ComponentSampleModel){
	
	  int pixelStride =((ComponentSampleModel) sampleModel).getPixelStride();
	  int scanlineStride = ((ComponentSampleModel) sampleModel).getScanlineStride();
	  int lineStride = sampleModel.getWidth();
	  
	  // only pixel interleaved (BIP) data is supported
	  if (pixelStride!=totalBands) 
         throw new GeoRasterException("-13461;");
	  
	  grm.rasterInfo_interleaving = 3;
	  
	}
	else throw new GeoRasterException("-13461;");
	
	grm.rasterInfo_pyramid_type = "NONE";
	grm.rasterInfo_pyramid_maxLevel = 0;
  
  // layerInfo
  BandInfo[] lay = new BandInfo[0];
  
 // With three or more bands the default display bands follow the first three band offsets plus
 // one. For example, offsets {2, 1, 0} give red 3, green 2 and blue 1. Fewer bands keep the
 // defaults of 1.
 if (totalBands>=3)
 {
 	if (sampleModel==null)
 	{
	  grm.objectInfo_defaultRed = 1; //set default to band 1
	  grm.objectInfo_defaultGreen = 2;
	  grm.objectInfo_defaultBlue = 3;	
	}
	else
	{
	  // determine default
	  int[] offsets= ((ComponentSampleModel) sampleModel).getBandOffsets();
	  grm.objectInfo_defaultRed = offsets[0]+1;
	  grm.objectInfo_defaultGreen = offsets[1]+1;
	  grm.objectInfo_defaultBlue = offsets[2]+1;
	}
 }
  
  return grm;
}

  /**
   * Replaces only the field. If metaDoc already exists, setSRSMetadata must be called for the XML
   * to change.
   */
  public void setSRS(JGeoRasterSRS srs)
  {
    this.srs = srs;
  }

  public JGeoRasterSRS getSRS(){return srs;}


	/**
	 * Affects the XML only when called before getXMLDoc first builds metaDoc, because getXMLDoc
	 * then returns the existing document; the same applies to setCompressionQuality.
	 */
	public void setCompressionType(String type)
  {
    rasterInfo_compression_type = type;
  }
  public void setCompressionQuality(int quality)
  {
    rasterInfo_compression_quality = quality;
  }
  
  /**
   * Returns false for every input; the argument is not read.
   */
  public boolean validate(String sridTableName){
	return false;
  }

  
  /**
   * Builds the document from the fields once and caches it in metaDoc. A document parsed by the
   * constructor is returned as it is, without being rebuilt.
   */
  public XMLDocument getXMLDoc()
  {
    if (this.metaDoc!=null)
      return metaDoc;
    
    metaDoc = new XMLDocument();
    Element root = metaDoc.getDocumentElement();
    Element el1;

    // meta root element
    Element meta = metaDoc.createElementNS("http://xmlns.oracle.com/spatial/georaster", "georasterMetadata");
    // Declares the GeoRaster namespace as the default namespace on the root, so the printed XML
    // carries the xmlns attribute.
    meta.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://xmlns.oracle.com/spatial/georaster");
    metaDoc.appendChild(meta);

    // <objectInfo>
    Element objectInfo = appendElement(metaDoc, meta, "objectInfo");
    this.appendLeafElement(metaDoc, objectInfo, "rasterType", String.valueOf(objectInfo_rasterType));
    this.appendLeafElement(metaDoc, objectInfo, "isBlank", String.valueOf(objectInfo_isBlank));
    if (this.objectInfo_defaultRed !=0)
      this.appendLeafElement(metaDoc, objectInfo, "defaultRed", String.valueOf(objectInfo_defaultRed));
    if (this.objectInfo_defaultGreen !=0)
      this.appendLeafElement(metaDoc, objectInfo, "defaultGreen", String.valueOf(objectInfo_defaultGreen));
    if (this.objectInfo_defaultBlue !=0)
      this.appendLeafElement(metaDoc, objectInfo, "defaultBlue", String.valueOf(objectInfo_defaultBlue));

    // <rasterInfo>
    Element rasterInfo = appendElement(metaDoc, meta, "rasterInfo");
    this.appendLeafElement(metaDoc, rasterInfo, "cellRepresentation", rasterInfo_cellRepresentation);
    this.appendLeafElement(metaDoc, rasterInfo, "cellDepth", rasterInfo_cellDepth_text);
    this.appendLeafElement(metaDoc, rasterInfo, "totalDimensions", String.valueOf(rasterInfo_totalDimensions));
    // A dimensionSize element is written only when that size is above 1, in the order ROW, COLUMN,
    // BAND; a one-band raster therefore has no BAND size.
    if (rasterInfo_dimensionSize_row>1)
    {
      el1 = appendElement(metaDoc, rasterInfo, "dimensionSize");
      el1.setAttribute("type", "ROW");
      this.appendLeafElement(metaDoc, el1, "size", String.valueOf(rasterInfo_dimensionSize_row));
    }
    if (rasterInfo_dimensionSize_column>1)
    {
      el1 = appendElement(metaDoc, rasterInfo, "dimensionSize");
      el1.setAttribute("type", "COLUMN");
      this.appendLeafElement(metaDoc, el1, "size", String.valueOf(rasterInfo_dimensionSize_column));
    }
    if (rasterInfo_dimensionSize_band>1)
    {
      el1 = appendElement(metaDoc, rasterInfo, "dimensionSize");
      el1.setAttribute("type", "BAND");
      this.appendLeafElement(metaDoc, el1, "size", String.valueOf(rasterInfo_dimensionSize_band));
    }
    el1 = appendElement(metaDoc, rasterInfo, "ULTCoordinate");  
    this.appendLeafElement(metaDoc, el1, "row", String.valueOf(rasterInfo_ULTCoordinate_row));
    this.appendLeafElement(metaDoc, el1, "column", String.valueOf(rasterInfo_ULTCoordinate_column));
    
    // The band coordinate appears only for multi-band rasters, matching the BAND dimensionSize
    // above.
    if (rasterInfo_dimensionSize_band>1)
    this.appendLeafElement(metaDoc, el1, "band", String.valueOf(rasterInfo_ULTCoordinate_band));
    
    el1 = appendElement(metaDoc, rasterInfo, "blocking");  
    this.appendLeafElement(metaDoc, el1, "type", rasterInfo_blocking_type);
    this.appendLeafElement(metaDoc, el1, "totalRowBlocks", String.valueOf(rasterInfo_blocking_totalRowBlocks));
    this.appendLeafElement(metaDoc, el1, "totalColumnBlocks", String.valueOf(rasterInfo_blocking_totalColumnBlocks));
     // Both band block entries are written only when the band block size differs from the band
     // count. Metadata built by create without blocking therefore leaves both out.
     if (rasterInfo_blocking_bandBlockSize!=rasterInfo_dimensionSize_band)
    	this.appendLeafElement(metaDoc, el1, "totalBandBlocks", String.valueOf(rasterInfo_blocking_totalBandBlocks));
   
    this.appendLeafElement(metaDoc, el1, "rowBlockSize", String.valueOf(rasterInfo_blocking_rowBlockSize));
    this.appendLeafElement(metaDoc, el1, "columnBlockSize", String.valueOf(rasterInfo_blocking_columnBlockSize));
    if (rasterInfo_blocking_bandBlockSize!=rasterInfo_dimensionSize_band)
		this.appendLeafElement(metaDoc, el1, "bandBlockSize", String.valueOf(rasterInfo_blocking_bandBlockSize));
    
    // interleaving: 1 = BSQ, 2 = BIL, 3 = BIP
    if (rasterInfo_interleaving==1)
      this.appendLeafElement(metaDoc, rasterInfo, "interleaving", "BSQ");
    else if (rasterInfo_interleaving==3)
      this.appendLeafElement(metaDoc, rasterInfo, "interleaving", "BIP");
    else if (rasterInfo_interleaving==2)
      this.appendLeafElement(metaDoc, rasterInfo, "interleaving", "BIL");
    
    el1 = appendElement(metaDoc, rasterInfo, "pyramid");  
    this.appendLeafElement(metaDoc, el1, "type", rasterInfo_pyramid_type);
    if (rasterInfo_pyramid_maxLevel>0)
      this.appendLeafElement(metaDoc, el1, "maxLevel", String.valueOf(rasterInfo_pyramid_maxLevel));
    
   //  compression
    el1 = appendElement(metaDoc, rasterInfo, "compression");  
    this.appendLeafElement(metaDoc, el1, "type", rasterInfo_compression_type);
    
    // The quality is written only for the exact type names JPEG-B and JPEG-F; the comparison is
    // case-sensitive.
    if (rasterInfo_compression_type.compareTo("JPEG-B")==0
        || rasterInfo_compression_type.compareTo("JPEG-F")==0 )
    	this.appendLeafElement(metaDoc, el1, "quality", Integer.toString(rasterInfo_compression_quality));
    
    // Runs while layerInfo does not exist yet, so appending to the root places
    // spatialReferenceInfo after rasterInfo. Nothing is written when srs is null.
    setSRSMetadata(true);
    
    
    // <layerInfo>
    Element layerInfo = appendElement(metaDoc, meta, "layerInfo");
    this.appendLeafElement(metaDoc, layerInfo, "layerDimension", String.valueOf(layerInfo_layerDimension));
    
    
    // Only a color map taken from an indexed image by create is written, as subLayer 1 with one
    // cell per map entry.
    if (colorMap != null) {
		Element subLayerElem = appendElement(metaDoc, layerInfo, "subLayer"); 
		this.appendLeafElement(metaDoc, subLayerElem, "layerNumber", String.valueOf(1));
		this.appendLeafElement(metaDoc, subLayerElem, "layerDimensionOrdinate", String.valueOf(0));
		this.appendLeafElement(metaDoc, subLayerElem, "layerID", "subLayer1");	
		Element colorMapElem = appendElement(metaDoc, subLayerElem, "colorMap");
			
		Element colors = appendElement(metaDoc, colorMapElem, "colors");  
		colorMapXML(metaDoc,colors);
	}
    
    return metaDoc;
  }
 
   /**
    * Needs metaDoc to be set, so metadata made by create must go through getXMLDoc first. Existing
    * spatialReferenceInfo children of the root are removed first, so repeated calls do not leave
    * duplicates.
    */
   public void setSRSMetadata(boolean append){
    Node layerInfo = metaDoc.getElementsByTagName("layerInfo").item(0);
	XMLElement aem = (XMLElement)metaDoc.getElementsByTagName("georasterMetadata").item(0);
	if (this.srs!=null)
	{
	  // first remove the node if exist
	   
	  NodeList oldNodeList  = aem.getChildrenByTagName("spatialReferenceInfo");
	  
	  	  	  
	  if (oldNodeList!=null)
	  	for (int i=0; i<oldNodeList.getLength(); i++)
		{	
		
		  Node oldNode  = oldNodeList.item(i);
	  	  if (oldNode!=null)
	  		aem.removeChild(oldNode);
	  	}
	  
	  Element spatialRefInfo = null;
	  // With append false the new element goes before layerInfo, keeping it ahead of layerInfo in
	  // an existing document. Under the DOM rules, if layerInfo is absent insertBefore gets null
	  // and appends at the end.
	  if (append==false)
	  {
	    // insert before <layerInfo>
	  	spatialRefInfo = metaDoc.createElementNS("http://xmlns.oracle.com/spatial/georaster", 
	  												"spatialReferenceInfo");
		aem.insertBefore(spatialRefInfo, layerInfo);
	  }
	  else
	  	spatialRefInfo = appendElement(metaDoc, aem, "spatialReferenceInfo");
	    
	  appendLeafElement(metaDoc, spatialRefInfo, "isReferenced", String.valueOf(srs.isReferenced));
	  // A code of 1 writes true, -1 writes false, and any other value leaves the element out;
	  // isOrthoRectified below works the same way.
	  if (srs.isRectified==1)
	  	appendLeafElement(metaDoc, spatialRefInfo, "isRectified", "true");
	  else if (srs.isRectified==-1)
	  	appendLeafElement(metaDoc, spatialRefInfo, "isRectified", "false");
	    
	  if (srs.isOrthoRectified==1)
	  	appendLeafElement(metaDoc, spatialRefInfo, "isOrthoRectified", "true");
	  else if (srs.isOrthoRectified==-1)
	  	appendLeafElement(metaDoc, spatialRefInfo, "isOrthoRectified", "false");
	  
	  if (srs.description!=null)
	  	appendLeafElement(metaDoc, spatialRefInfo, "description",srs.description);

	  appendLeafElement(metaDoc, spatialRefInfo, "SRID", String.valueOf(srs.SRID));
	  
	  
	  if (srs.modelDimensionDescription!=null)
	  	appendLeafElement(metaDoc, spatialRefInfo, "modelDimensionDescription", 
	  						srs.modelDimensionDescription);
	  
	  Element spatialResolution;
	  // A resolution or tolerance of exactly 0.0 is treated as unset and left out.
	  if (srs.xResolution!=0.0)
	  {
		 spatialResolution = appendElement(metaDoc, spatialRefInfo, "spatialResolution");
		 spatialResolution.setAttribute("dimensionType", "X");
	  	 appendLeafElement(metaDoc, spatialResolution, "resolution", String.valueOf(srs.xResolution));
	  }
	  if (srs.yResolution!=0.0)
	  {
		 spatialResolution = appendElement(metaDoc, spatialRefInfo, "spatialResolution");
		 spatialResolution.setAttribute("dimensionType", "Y");
	  	 appendLeafElement(metaDoc, spatialResolution, "resolution", String.valueOf(srs.yResolution));
  	  }
	  if (srs.zResolution!=0.0)
	  {
		 spatialResolution = appendElement(metaDoc, spatialRefInfo, "spatialResolution");
		 spatialResolution.setAttribute("dimensionType", "Z");
	  	 appendLeafElement(metaDoc, spatialResolution, "resolution", String.valueOf(srs.zResolution));
  	  }  
	  
	  // tolerance
	  if (srs.tolerance!=0.0)
	  	appendLeafElement(metaDoc, spatialRefInfo, "spatialTolerance", String.valueOf(srs.tolerance));
		
	  // Always written, even when the SRS holds only its default location.
	  this.appendLeafElement(metaDoc, spatialRefInfo, "modelCoordinateLocation", srs.modelCoordinateLocation);
      if (srs.modelType!=null)
	  	appendLeafElement(metaDoc, spatialRefInfo, "modelType", srs.modelType);
		
	  if (srs.modelType=="FunctionalFitting")
	  {
	  // <polynomialModel> with p, q, r and s polynomials
	  Element polynomialModel = appendElement(metaDoc, spatialRefInfo, "polynomialModel"); 
	  // set the values
	  polynomialModel.setAttribute("rowOff", String.valueOf(srs.rowOff));
	  polynomialModel.setAttribute("columnOff", String.valueOf(srs.columnOff));
	  polynomialModel.setAttribute("xOff", String.valueOf(srs.xOff));
	  polynomialModel.setAttribute("yOff", String.valueOf(srs.yOff));
	  polynomialModel.setAttribute("zOff", String.valueOf(srs.zOff));	 
	  polynomialModel.setAttribute("rowScale", String.valueOf(srs.rowScale));
	  polynomialModel.setAttribute("columnScale", String.valueOf(srs.columnScale));
	  polynomialModel.setAttribute("xScale", String.valueOf(srs.xScale));	
	  polynomialModel.setAttribute("yScale", String.valueOf(srs.yScale));	
	  polynomialModel.setAttribute("zScale", String.valueOf(srs.zScale));	
	  if (srs.rowRMS!=0.0)
	    polynomialModel.setAttribute("rowRMS", String.valueOf(srs.rowRMS));	
	  if (srs.columnRMS!=0.0)
	    polynomialModel.setAttribute("columnRMS", String.valueOf(srs.columnRMS));	
	  if (srs.totalRMS!=0.0)
	    polynomialModel.setAttribute("totalRMS", String.valueOf(srs.totalRMS));	
				
	// Each polynomial vector holds pType, nVars, order and the Integer count n in slots 0 to 3,
	// with n coefficients from slot 4 on. These are joined with single spaces, so n = 3 with 0.0,
	// 2.0 and 0.0 gives "0.0 2.0 0.0". When n is 0, the leaf text is null.
	int coeffs; 
	
	// row numerator
	Element pPoly = appendElement(metaDoc, polynomialModel, "pPolynomial");
	pPoly.setAttribute("pType",srs.rowNumerator.elementAt(0).toString());
	pPoly.setAttribute("nVars",srs.rowNumerator.elementAt(1).toString());
	pPoly.setAttribute("order",srs.rowNumerator.elementAt(2).toString());
	pPoly.setAttribute("nCoefficients",srs.rowNumerator.elementAt(3).toString());
	String pCoeffs=null;
	coeffs = (Integer) srs.rowNumerator.elementAt(3);
	if (coeffs>0) pCoeffs =((Double) srs.rowNumerator.elementAt(4)).toString();

	for(int i = 1;i < coeffs;i++)
		pCoeffs = pCoeffs.concat(" " + ((Double) srs.rowNumerator.elementAt(4+i)).toString());
	appendLeafElement(metaDoc, pPoly,"polynomialCoefficients", pCoeffs);
		
	// row denominator
	Element qPoly = appendElement(metaDoc, polynomialModel, "qPolynomial");
	qPoly.setAttribute("pType",srs.rowDenominator.elementAt(0).toString());
	qPoly.setAttribute("nVars",srs.rowDenominator.elementAt(1).toString());
	qPoly.setAttribute("order",srs.rowDenominator.elementAt(2).toString());
	qPoly.setAttribute("nCoefficients",srs.rowDenominator.elementAt(3).toString());
	String qCoeffs=null;
	coeffs = (Integer) srs.rowDenominator.elementAt(3);
	if (coeffs>0) qCoeffs =srs.rowDenominator.elementAt(4).toString();

	for(int i = 1;i < coeffs;i++)
		qCoeffs = qCoeffs.concat(" " + srs.rowDenominator.elementAt(4+i).toString());
	appendLeafElement(metaDoc, qPoly,"polynomialCoefficients", qCoeffs);
	
	
	// column numerator
	Element rPoly = appendElement(metaDoc, polynomialModel, "rPolynomial");
	rPoly.setAttribute("pType",srs.columnNumerator.elementAt(0).toString());
	rPoly.setAttribute("nVars",srs.columnNumerator.elementAt(1).toString());
	rPoly.setAttribute("order",srs.columnNumerator.elementAt(2).toString());
	rPoly.setAttribute("nCoefficients",srs.columnNumerator.elementAt(3).toString());
	String rCoeffs=null;
	coeffs = (Integer) srs.columnNumerator.elementAt(3);
	if (coeffs>0) rCoeffs =srs.columnNumerator.elementAt(4).toString();

	for(int i = 1;i < coeffs;i++)
		rCoeffs = rCoeffs.concat(" " + srs.columnNumerator.elementAt(4+i).toString());
	appendLeafElement(metaDoc, rPoly,"polynomialCoefficients", rCoeffs);
	
	// column denominator
	Element sPoly = appendElement(metaDoc, polynomialModel, "sPolynomial");
	sPoly.setAttribute("pType",srs.columnDenominator.elementAt(0).toString());
	sPoly.setAttribute("nVars",srs.columnDenominator.elementAt(1).toString());
	sPoly.setAttribute("order",srs.columnDenominator.elementAt(2).toString());
	sPoly.setAttribute("nCoefficients",srs.columnDenominator.elementAt(3).toString());
	String sCoeffs=null;
	coeffs = (Integer) srs.columnDenominator.elementAt(3);
	if (coeffs>0) sCoeffs =srs.columnDenominator.elementAt(4).toString();

	for(int i = 1;i < coeffs;i++)
		sCoeffs = sCoeffs.concat(" " + srs.columnDenominator.elementAt(4+i).toString());
	appendLeafElement(metaDoc, sPoly,"polynomialCoefficients", sCoeffs);
			
	  } // srs.modelType=="FunctionalFitting") 
	}
}

  /**
   * Prints metaDoc exactly as it is, including any setSRSMetadata changes, without building it
   * first. It returns null when nothing has been parsed or built.
   */
  public String getXMLTextUpdated() throws IOException
  {
    if (this.metaDoc==null) return null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    XMLPrintDriver xmldriver = new XMLPrintDriver(baos);
    try {
      // A print error is only logged, and whatever bytes were written are still returned. The
      // bytes are decoded with the platform default charset.
      xmldriver.printDocument(metaDoc);
    } catch (IOException e) {
      log.error(e);
    }
    String ret = baos.toString();
    baos.close();
    return ret; 
  }

/**
 * Reads colorMap in the blue, red, green, alpha order produced by extractColorMap and writes one
 * cell per index. Masking with 0xFF turns signed bytes into 0 to 255, so byte -1 is written as
 * 255.
 */
private void colorMapXML(XMLDocument doc, Element parent){                  
	byte blues[] = (byte[])this.colorMap.elementAt(0);
    byte reds [] = (byte[])this.colorMap.elementAt(1);
	byte greens [] = (byte[])this.colorMap.elementAt(2);
	byte alphas [] = (byte[])this.colorMap.elementAt(3);
    
	for (int i=0; i<blues.length; i++)
    {
      Element e = appendElement(doc, parent, "cell");  
      e.setAttribute("value", String.valueOf(i));
      e.setAttribute("blue", String.valueOf(blues[i]&0xFF));
      e.setAttribute("red", String.valueOf(reds[i]&0xFF));
      e.setAttribute("green", String.valueOf(greens[i]&0xFF));
	  e.setAttribute("alpha", String.valueOf(alphas[i]&0xFF));
       
    }
}

   
   
  /**
   * Every element is created in the GeoRaster namespace and appended as the parent's last child,
   * so the order of calls sets the element order.
   */
  private Element appendElement(XMLDocument doc, Element parent, String elName)
  {
      Element el = doc.createElementNS("http://xmlns.oracle.com/spatial/georaster", 
      														elName);
      parent.appendChild(el);
      return el;
  }

  /**
   * Same as appendElement, but with the given text as the element's only child.
   */
  private void appendLeafElement(XMLDocument doc, Element parent, String elName, 
                                                 String leaf)
  {
      // leaf value
      Element el = doc.createElementNS("http://xmlns.oracle.com/spatial/georaster", 
      														elName);
      el.appendChild(doc.createTextNode(leaf));
      parent.appendChild(el);
  }
 
 
 /**
  * Unlike getXMLTextUpdated, this builds the document through getXMLDoc when none exists yet.
  */
 public String getXMLText() throws IOException
 {
   XMLDocument doc = getXMLDoc();
   if (doc==null) return null;
   ByteArrayOutputStream baos = new ByteArrayOutputStream();
   XMLPrintDriver xmldriver = new XMLPrintDriver(baos);
   try {
     xmldriver.printDocument(doc);
   } catch (IOException e) {
      log.error(e);
   }
   String ret = baos.toString();
   baos.close();
   return ret;  
 }


 
  
  /**
   * Per-band record holding the band number, an id, a display table name, and the four scaling
   * coefficients a0, a1, b0 and b1, each defaulting to 1.0.
   */
  public static class BandInfo{
    int bandNumber = 1;
    String bandID = null;
    String displayLUTName = null;
    double sf_a0 = 1.0;
    double sf_a1 = 1.0;
    double sf_b0 = 1.0;
    double sf_b1 = 1.0; 
    
    /**
     * Only the number is set. The id and table name stay null, and the coefficients stay at 1.0.
     */
    public BandInfo(int bandNumber){
      this.bandNumber = bandNumber;
    }
    
    public BandInfo(int bandNumber, String bandID, String displayLUTName){
      this.bandNumber = bandNumber;
      this.bandID = bandID;
      this.displayLUTName = displayLUTName;
    }
    
    /**
     * Fills the first three fields through the shorter constructor, then replaces all four scaling
     * coefficients.
     */
    public BandInfo(int bandNumber, String bandID, String displayLUTName,
      double a0, double a1, double b0, double b1){
        this(bandNumber, bandID, displayLUTName);
        sf_a0 = a0;
        sf_a1 = a1;
        sf_b0 = b0;
        sf_b1 = b1;
     }

    public void setBandNumber(int bandNumber){this.bandNumber = bandNumber;}
    public int getBandNumber(){return bandNumber;}
    public void setBandID(String bandID){this.bandID = bandID;}
    public String getBandID(){return bandID;}
    public void setDisplayLUTName(String displayLUTName){this.displayLUTName = displayLUTName;}
    public String getDisplayLUTName(){return displayLUTName;}
    
    /**
     * Replaces all four coefficients at once, in the same order as the long constructor.
     */
    public void setScalingFunction(double a0, double a1, double b0, double b1){
      sf_a0 =a0;
      sf_a1 =a1;
      sf_b0 =b0;
      sf_b1 =b1;
    } 

    public void setA0(double x){sf_a0 =x;}
    public void setB0(double x){sf_b0 =x;}
    public void setA1(double x){sf_a1 =x;}
    public void setB1(double x){sf_b1 =x;}
    
    public double getA0(){return sf_a0;}
    public double getA1(){return sf_a1;} 
    public double getB0(){return sf_b0;}
    public double getB1(){return sf_b1;} 
    
    /**
     * The display table name is not part of this text.
     */
    public String toString(){
      return "[band: "+bandNumber +" [id="+bandID +
             "] [a0= "+sf_a0+"] [a1="+sf_a1+"] [b0= "+sf_b0+"] [b1= "+sf_b1 +"] ]";  
    }
    
  }
  

}
