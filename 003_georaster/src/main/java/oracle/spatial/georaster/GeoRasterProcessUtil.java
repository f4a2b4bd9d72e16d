package oracle.spatial.georaster;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.JAI;
import javax.media.jai.LookupTableJAI;
import javax.media.jai.RenderedOp;

/**
 * 
 * This class allows users to apply point operations to images. The point 
 * operations supported are:
 * 
 * <pre>
 *        o amplitudeRescaling
 *        o changeBrightness
 *        o changeContrast
 *        o changeThreshold
 *        o equalize
 *        o normalize
 *        o piecewiseLinearStretch
 * </pre>
 * 
 * It uses Sun-JAI algorithms.
 */

public class GeoRasterProcessUtil
{
  /**
   * Reference to the image.
   * 
   */
  private RenderedImage m_img;
  
  /**
   * Flag for debug.
   * 
   */
  private boolean m_debug = false;
  
  /**
   * Lookup table data to be used for changing brightness on images without a
   * color map.
   * 
   */
  private byte[][] m_lutData = new byte[3][256];
  
  /**
   * Constructor for the Utility class. Images used during the lifetime of the 
   * instance should be one band.
   * 
   * @param img The image to be processed.
   */
  
  public GeoRasterProcessUtil(RenderedImage img)
  {
    m_img = img;
  }

  /**
   * Sets the image to be processed.
   * 
   * @param img
   *            A RenderedImage to be processed.
   */
  
  public void setImage(RenderedImage img)
  {
    m_img = img;
  }

  /**
   * Gets current image reference.
   * 
   * @return A RenderedImage.
   */
  
  public RenderedImage getImage()
  {
    return m_img;
  }
  
  /**
   * Applies an amplitude rescaling on a 1-band image.
   * 
   * @param minAmplitude Minimum amplitude.
   * @param maxAmplitude Maximum amplitude.
   *            
   * @return a RenderedImage.
   *            
   * @see oracle.spatial.georaster.GeoRasterProcessUtil#amplitudeRescaling()
   */
  
  public RenderedImage amplitudeRescaling(double minAmplitude, 
                                          double maxAmplitude)
  {
    /*
     * range is required to be between 0, 256.
     * minAmplitude, maxAmplitude are the min and max values in the current 
     * min-max range of the image.
     * useExtrema is false here so the given min and max are used.
     */
    
    return amplitudeRescaling(0.0, 256.0, minAmplitude, maxAmplitude, false); 
  }
  
  /**
   * Applies an amplitude rescaling on a 1-band image.
   * 
   * @return a RenderedImage.
   * 
   * @see oracle.spatial.georaster.GeoRasterProcessUtil#amplitudeRescaling(double, double)
   */
  public RenderedImage amplitudeRescaling()
  {
    /*
     * This version of the method assumes that an extrema operation must be 
     * performed over the image.
     * range is required to be between 0, 256.
     * minAmplitude, maxAmplitude are irrelevant here, but they have to be 
     * passed
     */
    
    return amplitudeRescaling(0.0, 256.0, 0.0, 0.0, true);
  }
  
  /**
   * Applies histogram normalization on the image.
   * 
   * To calculate the histogram of the image, assumes that a Sun-JAI algorithm
   * will be used.
   * 
   * @return a reference to a RenderedImage, null if no image is set.
   *         It uses a gaussian normalized function for normalization.
   *         
   */
  
  public RenderedImage normalize()
  {
    if (m_img == null) return null;
    
    RenderedImage result = null;
    // 256 bins assume 8-bit sample levels 0..255.
    int numBins = 256;
    
    // Determine the number of bands in the image.
    SampleModel sm = m_img.getSampleModel();    
    int numBands = sm.getNumBands();
    
    // Create a ParameterBlock to specify the histogram operation.
    ParameterBlock pb = new ParameterBlock();
    pb.addSource(m_img);  // Specify the source image
    pb.add(null);         // No ROI
    pb.add(1);            // Sampling in X direction
    pb.add(1);            // Sampling in Y direction
        
    // Perform the histogram operation with no destination ROI. 
    RenderedOp hist = JAI.create("histogram", pb, null);
    
    // Set up histogram result matching parameters.
    double[] mean = new double[] {128.0, 128.0, 128.0};
    // The target is a Gaussian with mean 128 and deviation 64 in every band. These arrays have
    // three entries, so band i must be below 3.
    double[] stdDev = new double[] {64.0, 64.0, 64.0};
    
    // Calculate Gaussian histogram.
    float[][] histogramCDF = new float[numBands][];
    for(int i=0; i<numBands; i++) 
    {
      histogramCDF[i] = new float[numBins];
      double num1 = mean[i];
      double num2 = 2.0*stdDev[i]*stdDev[i];
      // Running sum of unnormalised Gaussian weights, with 2·64² = 8192. Entry 0 is
      // exp(-16384/8192) = exp(-2) ≈ 0.135.
      histogramCDF[i][0] = (float)Math.exp(-(num1)*(num1)/(num2));
      for(int j = 1; j<numBins; j++) 
      {
        double num3 = (j-mean[i]);
        histogramCDF[i][j] = 
          histogramCDF[i][j-1]+
          (float)Math.exp(-(num3)*(num3)/(num2));
      }
    }
    
    // Normalize CDFs.
    for(int i=0; i<numBands; i++) 
    {
      // Dividing by the last sum makes each CDF rise to exactly 1.0 at bin 255, which a cumulative
      // distribution for matchcdf must do.
      double histMax = histogramCDF[i][numBins-1];
      for(int j = 0; j<numBins; j++) 
      {
        histogramCDF[i][j] /= histMax;
      }
    }
    
    // Create the output image by matching the CDF of destination histogram op.
    result = JAI.create("matchcdf", hist, histogramCDF);
    
    return result;
  }
  
  /**
   * Applies a piecewise linear stretch on the image.
   * 
   * @return a reference to a RenderedImage, null if processing fails.
   */
  
  public RenderedImage piecewiseLinearStretch()
  {
    if (m_img == null) return null;
    /*
     * Color models not supported here
     */
    
    if (m_img.getColorModel() instanceof IndexColorModel) return null;
    
    // A single band entry: bp[0][0] holds input levels and bp[0][1] the matching output levels.
    float[][][] bp = new float[1][2][4];
    
    bp[0][0] = new float[]{0.0f, 32.0f, 64.0f, 255.0f};
    // Mapping 0→0, 32→128, 64→112 and 255→255, linear between points. Input 16 gives 64, input 48
    // gives 120, and levels 32..64 fall from 128 to 112.
    bp[0][1] = new float[]{0.0f, 128.0f, 112.0f, 255.0f};
    
    return JAI.create("piecewise", m_img, bp);
  }
  
  /**
   * Applies a histogram equalization over the specified image.
   * 
   * Uses the histogram SunJAI Op to perform the histogram calculation, then
   * it applies histogram equalization using the calculated histogram.
   * 
   * @return a reference to a RenderedImage, null if processing fails.
   */
  
  public RenderedImage equalize()
  {
    if (m_img == null) return null;
    
    RenderedImage result = null;
    int numBins = 256;
    
    // Determine the number of bands in the image.
    SampleModel sm = m_img.getSampleModel();    
    int numBands = sm.getNumBands();
    
    // Create a ParameterBlock to specify the histogram operation.
    ParameterBlock pb = new ParameterBlock();
    pb.addSource(m_img);  // Specify the source image
    pb.add(null);         // No ROI
    pb.add(1);            // Sampling in X direction
    pb.add(1);            // Sampling in Y direction
        
    // Perform the histogram operation with no destination ROI. 
    RenderedOp hist = JAI.create("histogram", pb, null);
    
    // Calculate equalization function.
    
    float[][] histogramCDF = new float[numBands][];
    for(int i=0; i<numBands; i++) 
    {
      histogramCDF[i] = new float[numBins];
      for(int j=0; j<numBins; j++) 
      {
        // Uniform target CDF: bin j gets (j+1)/256, so bin 0 is 1/256 and bin 255 is exactly 1.0.
        histogramCDF[i][j] = (float)(j+1)/numBins;
      }
    }
    
    // Create the output image by matching the CDF of destination histogram op.
    result = JAI.create("matchcdf", hist, histogramCDF);
    
    return result;
  }
  
  /**
   * Adds an offset (<b>diff</b>) to the image gray level.
   * 
   * @param diff The offset; resulting levels are clamped to the range 
   *   0 - 255.
   *   
   * @return a RenderedImage, null if processing fails.
   */
    
    public RenderedImage changeBrightness(int diff)
    {
      RenderedImage img = m_img;
      
      if (img == null) return null;
      
      // The same clamped offset goes into all three tables. With diff 40, level 10 becomes 50 and
      // level 230 becomes 255.
      for (int i = 0; i < 256; i++)
      {
        m_lutData[0][i]= clampByte(i+diff);
        m_lutData[1][i]= clampByte(i+diff);
        m_lutData[2][i]= clampByte(i+diff);
      }
      
      LookupTableJAI lut = new LookupTableJAI(m_lutData);
      
      RenderedImage result = null;
      
      /* A RenderedOp is rendered into a buffered image first. */
      
      if (img instanceof RenderedOp)
      {
        // A RenderedOp is rendered so the BufferedImage and palette checks below can apply. Any
        // other non-buffered image returns null.
        img = ((((RenderedOp)img).createInstance()).getAsBufferedImage());
      }
      
      if (img instanceof BufferedImage)
      {
        // For an indexed image only the palette is shifted and pixel indices stay as they are. A
        // LUT over the indices would remap palette entries instead of brightness.
        if (img.getColorModel() instanceof IndexColorModel)
        {
          // A scale of 1 means only the offset changes the palette.
          float scale = (float)1.0;
          //The offset should be at [0,255] range, so it will not be scaled.
          double offset = (double)diff;
          BufferedImage outBimg = rescale((BufferedImage) img, 
                  scale,(float)offset);
          return outBimg;
        }
      }
      else
      {
        return null;
      }
      
      try
      {
          ParameterBlock pb = new ParameterBlock();
          // The lookup table covers byte levels 0..255, so other data types are converted to byte
          // first.
          if (img.getData().getDataBuffer().getDataType() != DataBuffer.TYPE_BYTE ) 
          {
              ParameterBlock pb1= new ParameterBlock();
              pb1.addSource(img);
              pb1.add(DataBuffer.TYPE_BYTE);    
              img = JAI.create("format", pb1, null);
          }
        
        pb = new ParameterBlock();
        
        pb.addSource(img);
        pb.add(lut);
        
        result = JAI.create("lookup", pb, null);
      }
      catch(Exception e)
      {
        // Any failure in format or lookup yields null; the stack trace is printed only in debug
        // mode.
        if (m_debug == true)
          e.printStackTrace();
        result = null;
      }
      
      return result;
    }
    
    /**
     * Applies a threshold using a lower threshold and a high threshold.
     * 
     * @param low Low threshold.
     * @param high High threshold.
     * @param normal Normal threshold.
     * 
     * @return a RenderedImage, null if processing fails.
     */
    
    public RenderedImage changeThreshold(double low, double high, double normal)
    {
      double[] loDa = new double[1];
      loDa[0] = low;
      
      double[] highDa = new double[1];
      highDa[0] = high;
      
      double[] insideDa = new double[1];
      insideDa[0] = normal;
      
      if (m_img == null) return null;
      
      ParameterBlock pb = new ParameterBlock();
      
      pb.addSource(m_img);
      
      pb.add(loDa);
      pb.add(highDa);
      pb.add(insideDa);
      
      // JAI threshold sets samples within [low, high] to normal and leaves the others unchanged.
      // Single-element arrays serve every band.
      return JAI.create("threshold", pb, null);
    }
    
    /**
     * Applies a contrast change. The output level range is [0, 255].
     * 
     * @param newRange
     * 
     *          The new contrast parameter, note that when newRange > 256 the contrast
     *          is reduced, and when it is < 256 it is enhanced.
     *          
     *         For range [0, 255]
     *         
     * @return a RenderedImage, null if processing fails.
     */

  public RenderedImage changeContrast(double newRange)
  {
     // Minimum and maximum values for the new range.
    double minR = 128.0 - newRange / 2.0;
    // The window has width newRange and is centred on 128. For newRange 128 this gives minR 64 and
    // maxR 192, scale 256/128 = 2 and offset 256 − 2·192 = −128.
    double maxR = 128.0 + newRange / 2.0;
    
    if (m_img == null) return null;
    
    RenderedOp fgOut = null;
    double scaleFactor = 0.0;
    double offsetFactor = 0.0;
    
    int numBands = m_img.getSampleModel().getNumBands();
    int type = m_img.getSampleModel().getDataType();
    if (type == DataBuffer.TYPE_BYTE) 
    {
      byte[][] table = new byte[numBands][256];
      // When newRange is 0 the window is empty. Scale and offset stay 0, so every level maps to 0.
      if (maxR != minR)
      {
        scaleFactor = 256.0 / (maxR - minR);
        offsetFactor = 256.0 - scaleFactor * maxR;
      }
      
      for (int i=0; i<256; i++) 
      {
        for (int j=0; j<numBands; j++) 
        {
          int mapVal = (int)(scaleFactor*i + offsetFactor);
          int temp;
          // The mapped value is clipped to the output range 0..255. For newRange 128,
          // input 160 maps to 192 and is kept, while input 230 maps to 332 and becomes 255.
          if (mapVal < 0) // Clip at lower end.
          {
            temp = 0;
          } 
          else if (mapVal > 255) // Clip at upper end.
          {
            temp = 255;
          } 
          else  // Mapped to range [0, 255].
          {
            // The mask keeps only the low byte of mapVal.
            temp = mapVal & 0xff; 
          }
          table[j][i] = (byte)temp;
        }
      }
      
      LookupTableJAI lut = new LookupTableJAI(table);
      ParameterBlock pb = new ParameterBlock();
      pb.addSource(m_img);
      pb.add(lut);
      fgOut = JAI.create("lookup", pb, null);
    } 
    else if (type == DataBuffer.TYPE_USHORT || type == DataBuffer.TYPE_SHORT) 
    {
      // 65536 entries cover every 16-bit sample value, so each band's table is about 64 KB.
      byte[][] table = new byte[numBands][65536];
      int lutOffset = (type == DataBuffer.TYPE_SHORT) ? Short.MIN_VALUE : 0;
      if (maxR != minR)
      {
        scaleFactor = 256.0 / (maxR - minR);
        offsetFactor = 256.0 - scaleFactor * maxR;
      }
      
      for (int i=0; i<65536; i++) 
      {
        for (int j=0; j<numBands; j++) 
        {
          int mapVal = (int)(scaleFactor*(i + lutOffset) + offsetFactor);
          int temp;
          if (mapVal < 0) 
          { // Clip at lower end.
            temp = 0;
          } 
          else if (mapVal > 255) 
          { // Clip at upper end.
            temp = 255;
          } 
          else 
          { // Mapped to range [0, 255].
            temp = mapVal & 0xff; 
          }
          table[j][i] = (byte)temp;
        }
      }
      
      LookupTableJAI lut = new LookupTableJAI(table, lutOffset);
      ParameterBlock pb = new ParameterBlock();
      pb.addSource(m_img);
      pb.add(lut);
      fgOut = JAI.create("lookup", pb, null);
    } 
    else if (type == DataBuffer.TYPE_INT ||
             type == DataBuffer.TYPE_FLOAT ||
             type == DataBuffer.TYPE_DOUBLE) 
    {

      // Wide and floating types are not tabulated. They are rescaled with the same scale and
      // offset, then formatted to byte.
      if (maxR != minR) 
      {
        scaleFactor = (double)256 / (maxR - minR);
        offsetFactor = (double)256 - scaleFactor * maxR;
      }
      
      // Scale each band so that new mapping is i -> 0 -> 255.
      ParameterBlock pb = new ParameterBlock();
      pb.addSource(m_img);
      pb.add(new double[]{scaleFactor}); pb.add(new double[]{offsetFactor});
      RenderedOp scaled = JAI.create("rescale", pb);
      
      // Convert the ImageModel to 8-bit.
      pb = new ParameterBlock();
      pb.addSource(scaled);
      pb.add(DataBuffer.TYPE_BYTE);
      fgOut = JAI.create("format", pb);
    }
    
    // Any data type outside these branches leaves fgOut null.
    return fgOut;
  }

    /**
     * Applies an amplitude rescaling on an image without a color map.
     * 
     * @param range Not used.
     * 
     * @param toRange Range in which the original values should be mapped.
     * 
     * @param minAmplitude Min limit of the amplitude values to be rescaled.
     * 
     * @param maxAmplitude Max limit of the amplitude values to be rescaled.
     * 
     * @param useExtrema Flag set to true to use the image extrema instead of
     * minAmplitude and maxAmplitude.
     * 
     * @return a RenderedImage, null if processing fails.
     */

    private RenderedImage amplitudeRescaling(double range, 
                                             double toRange,
                                             double minAmplitude,
                                             double maxAmplitude,
                                             boolean useExtrema)
    {
      // These arrays are sized 3, so the image may have at most three bands.
      double[] scaleFactor = new double[3];
      double[] offsetFactor = new double[3];
      double[][] extrema = null;
      RenderedImage result = null;
      
      if (m_img == null) return null;
      
      if (m_img.getColorModel() instanceof IndexColorModel) return null;

      ParameterBlock pb = new ParameterBlock();
      pb.addSource(m_img);  // Specify the source image
      pb.add(null);         // No ROI
      pb.add(1);            // Sampling in X direction
      pb.add(1);            // Sampling in Y direction
      
      // Extrema are computed even when useExtrema is false, because their band count drives the
      // loop below.
      RenderedOp extRO = JAI.create ("extrema", pb);
      
      try
      {
          extrema = (double[][])extRO.getProperty("extrema");
      }
      catch(Exception e)
      {
          if (m_debug == true)
              e.printStackTrace();
          return null;
      }
      
      for(int band = 0 ; band < extrema[0].length; band++)
      {
          if (useExtrema == false)
          {
              extrema[0][band] = minAmplitude;
              extrema[1][band] = maxAmplitude;
          }
            
          // Maps [min, max] onto [0, toRange]. For min 100, max 1100 and toRange 256, scale is
          // 0.256 and offset is −25.6, so 100→0 and 1100→256. Equal min and max give a zero
          // divisor, which in double arithmetic yields infinity or NaN rather than an exception.
          scaleFactor[band] = toRange/ 
              (extrema[1][band]-extrema[0][band]);
          offsetFactor[band] = 
              toRange*(extrema[0][band])/(extrema[0][band]-extrema[1][band]);
      }
      
      pb = new ParameterBlock();
      pb.addSource(m_img).add(scaleFactor).add(offsetFactor);
      result = JAI.create("rescale", pb);
      
      pb = new ParameterBlock();
      pb.addSource(result);
      pb.add(DataBuffer.TYPE_BYTE);
      
      // Results are cast to byte samples, and toRange 256 lets the maximum reach one past 255
      // before this step.
      result = JAI.create("format", pb);
      
      return result;
    }
    
    /**
     * Saturates to 0..255. Values above 127 are stored as negative bytes, but their bit patterns
     * are the intended unsigned levels.
     */
    private byte clampByte( int i )
    {
        if ( i > 255 )
        {
            return (byte)0xff;
        }
        else if ( i < 0 )
        {
            return (byte)0x00;
        }
        else
        {
            return (byte)i;
        }
    }
    
    
    /**
     * Adjusts the color levels of the specified <code>IndexColorModel</code> 
     * by multiplying them by <code>scale</code>, then adding <code>offset</code>
     * to each new level.
     * 
     * @param icm The index color model to be scaled.
     * @param scale The scaling factor.
     * @param offset The offset value. 
     *
     * @return an <code>IndexColorModel</code>
     */

     private IndexColorModel rescale(IndexColorModel icm, float scale, float offset)
    {
        int size;

        byte[] r;
        byte[] g;
        byte[] b;
        byte[] a;

        size = icm.getMapSize();
        r = new byte[size];
        g = new byte[size];
        b = new byte[size];
        a = new byte[size];

        // Get the "original" values

        icm.getReds(r);
        icm.getGreens(g);
        icm.getBlues(b);
        icm.getAlphas(a);

        // Alpha is copied unchanged; only the color components are shifted.
        rescale(r, scale, offset);
        rescale(g, scale, offset);
        rescale(b, scale, offset);

        // The new palette keeps 8-bit indices and the original map size, so existing raster
        // indices stay valid.
        return new IndexColorModel(8, size, r, g, b, a);
    }

    
     /**
     * Applies a scale to the specified byte array. 
     * 
     * <b>OUT = scale x IN + offset</b>
     *
     * @param in The byte array to be rescaled.
     * @param scale Scaling factor to be applied.
     * @param offset Offset to be added.
     */

     private void rescale(byte[] in, float scale, float offset)
    {
        int i;

        for(i=0; i<in.length; i++)
        {
            // The mask reads the byte as unsigned, then the value is rounded and clamped. With
            // scale 1 and offset 40, level 230 gives 270 and is stored as 255.
            int value = Math.round((0x00ff & in[i])*scale+offset);

            if(value < 0)
            {
                    value = 0;
            }
            else if( value > 255)
            {
                    value = 255;
            }

            in[i] = (byte)value;
        }
    }    
    
    private BufferedImage rescale(BufferedImage in, float scale, float offset)
    {
        IndexColorModel icmIn;
        IndexColorModel icmOut;
        
        ColorModel cm = in.getColorModel();
        
        // The caller must pass an image with an IndexColorModel, or this cast throws.
        icmIn = (IndexColorModel)cm;
        
        icmOut = rescale(icmIn, scale, offset);
        // The returned image shares the input raster; only the color model differs, so pixel data
        // is not copied.
        return new BufferedImage(icmOut, in.getRaster(), false, null);
    }    
}
