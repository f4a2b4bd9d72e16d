/*
 * Holds a raster's spatial reference as coefficient vectors that map model coordinates (x, y) to
 * cell coordinates (column, row). It fills them from the six lines of a world file and can turn
 * them back into world-file parameters. The static create methods take the file from a Reader, a
 * database CLOB or a file name, and all of them end in convertWorldFile. That method inverts the
 * world-file transform and recomputes the resolutions through calcAfInverse. calcSRS first
 * validates the object with isAffineTrans and then rebuilds world-file values for a raster whose
 * upper-left cell is shifted.
 */
package oracle.spatial.georaster;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Reader;
import java.sql.SQLException;
import java.util.Vector;

import oracle.spatial.util.Logger;
import oracle.sql.CLOB;

public class JGeoRasterSRS
{
   private static Logger log = Logger.getLogger("oracle.spatial.georaster.JGeoRasterSRS"); 
/**
 * Only convertWorldFile sets this to true, and isAffineTrans rejects any object where it is still
 * false.
 */
boolean	   isReferenced = false;
/**
 * Set to 1 by convertWorldFile when the world file has no rotation terms and a equals -e.
 */
int      	   isRectified = 0;
int      	   isOrthoRectified = 0;
String   	   description;
int      	   SRID = 0;
int      	   verticalSRID = 0;
String   	   modelDimensionDescription;
boolean	   hasResolutions = false;
double   	   xResolution;
double   	   yResolution;
double   	   zResolution;
double   	   tolerance;
String   	   modelCoordinateLocation = "CENTER";
String   	   modelType;
/**
 * isAffineTrans accepts only these defaults: every offset 0.0 and every scale 1.0.
 */
double   	   rowOff = 0.0;
double   	   columnOff = 0.0;
double   	   xOff = 0.0;
double   	   yOff = 0.0;
double   	   zOff = 0.0;
double   	   rowScale = 1.0;
double   	   columnScale = 1.0;
double   	   xScale = 1.0;
double   	   yScale = 1.0;
double   	   zScale = 1.0;
double   	   rowRMS = 0.0;
double   	   columnRMS = 0.0;
double   	   totalRMS = 0.0;
/**
 * Each numerator holds four Integer entries followed by Double coefficients. Index 4 is the
 * constant term, 5 multiplies x and 6 multiplies y. The methods below read these indexes by
 * position and cast them to Double, so the type at each index must be kept.
 */
Vector		   rowNumerator = new Vector();
/**
 * isAffineTrans requires the Double at index 4 of each denominator to be 1.0.
 */
Vector		   rowDenominator;
Vector             columnNumerator;
Vector		   columnDenominator;

public JGeoRasterSRS()
{
   // The coefficients start at 0.0, so the determinant is zero until a world file is loaded, and
   // isAffineTrans and calcAfInverse both reject the object.
   rowNumerator.addElement(new Integer(1));
   rowNumerator.addElement(new Integer(2));
   rowNumerator.addElement(new Integer(1));
   rowNumerator.addElement(new Integer(3));
   rowNumerator.addElement(new Double(0.0));
   rowNumerator.addElement(new Double(0.0));
   rowNumerator.addElement(new Double(0.0));
   rowDenominator = new Vector();
   rowDenominator.addElement(new Integer(1));
   rowDenominator.addElement(new Integer(0));
   rowDenominator.addElement(new Integer(0));
   rowDenominator.addElement(new Integer(1));
   rowDenominator.addElement(new Double(1.0));
   columnNumerator = new Vector();
   columnNumerator.addElement(new Integer(1));
   columnNumerator.addElement(new Integer(2));
   columnNumerator.addElement(new Integer(1));
   columnNumerator.addElement(new Integer(3));
   columnNumerator.addElement(new Double(0.0));
   columnNumerator.addElement(new Double(0.0));
   columnNumerator.addElement(new Double(0.0));
   columnDenominator = new Vector();
   columnDenominator.addElement(new Integer(1));
   columnDenominator.addElement(new Integer(0));
   columnDenominator.addElement(new Integer(0));
   columnDenominator.addElement(new Integer(1));
   columnDenominator.addElement(new Double(1.0));
}

/**
 * Check if this SRS object has valid Affine Transformation information:
 * no offsets, unit scales, unit denominators, seven numerator terms and
 * a non-zero determinant.

THROWS GeoRasterException - if no valid Affine Transformation info exists.
 */
public void isAffineTrans()  throws GeoRasterException
{
    // Every check throws the same code -13459, so a caller cannot tell which condition failed.
    if( this.rowOff != 0.0 || this.columnOff != 0.0 || this.xOff != 0.0 || this.yOff != 0.0 || this.zOff != 0.0) 
          throw new GeoRasterException("-13459;");
    else if( this.rowScale != 1.0 || this.columnScale != 1.0 || this.xScale != 1.0 || this.yScale != 1.0 || this.zScale != 1.0) 
          throw new GeoRasterException("-13459;");
    if( this.isReferenced == false) 
          throw new GeoRasterException("-13459;");
    if(((Double)(rowDenominator.elementAt(4))).doubleValue() != 1.0 || 
       ((Double)(columnDenominator.elementAt(4))).doubleValue() != 1.0 )
          throw new GeoRasterException("-13459;");
    // This size check guards the elementAt(5) and elementAt(6) reads in the determinant below.
    if(rowNumerator.size()!= 7 || columnNumerator.size() != 7)
          throw new GeoRasterException("-13459;");
    // For coefficients stored by convertWorldFile this equals -1 divided by the world file's a*e -
    // b*d, so it is non-zero for them.
    double dDeterminant = ((Double)(rowNumerator.elementAt(5))).doubleValue() * ((Double)(columnNumerator.elementAt(6))).doubleValue()
           - ((Double)(rowNumerator.elementAt(6))).doubleValue() * ((Double)(columnNumerator.elementAt(5))).doubleValue();
    if(dDeterminant == 0.0)
          throw new GeoRasterException("-13459;");
}


/**
 * Parses the first six lines as doubles in world-file order, and any lines after the sixth are
 * ignored. A missing line makes readLine return null and trim throw, and a non-numeric line throws
 * NumberFormatException; both become GeoRasterException -13464. A GeoRasterException from
 * convertWorldFile is rethrown unchanged.
 */
public static JGeoRasterSRS create(Reader w) throws Exception
{       JGeoRasterSRS srs = new JGeoRasterSRS();
        double d1, d2, d3, d4, d5, d6;
        BufferedReader worldFile= null ;
        try
        {   worldFile = new BufferedReader(w) ;
            d1 = (new Double((worldFile.readLine()).trim())).doubleValue();
            d2 = (new Double((worldFile.readLine()).trim())).doubleValue();
            d3 = (new Double((worldFile.readLine()).trim())).doubleValue();
            d4 = (new Double((worldFile.readLine()).trim())).doubleValue();
            d5 = (new Double((worldFile.readLine()).trim())).doubleValue();
            d6 = (new Double((worldFile.readLine()).trim())).doubleValue();
            srs.convertWorldFile(d1, d2, d3, d4, d5, d6);
        }
	catch(Exception e)
	{
	   if(e instanceof GeoRasterException)
	      throw e;
	   else
	      throw new GeoRasterException("-13464;the specified world file is incorrect");
	}
        // Closing the BufferedReader also closes the Reader that was passed in.
        worldFile.close();
        return srs;
}

public static JGeoRasterSRS create(String sFormat, CLOB clbGeoHeader) throws SQLException, Exception
{  	   Reader reader = null;
       
       // This is a case-insensitive prefix match, so "worldfile" and "WORLDFILE_X" are both
       // accepted. Any other format throws -13464 before the CLOB is read.
       if(sFormat.toUpperCase().startsWith("WORLDFILE") == true)
       {	   reader = clbGeoHeader.getCharacterStream();
    	   return JGeoRasterSRS.create(reader);
       }
       else throw new GeoRasterException("-13464;the geo-header format is not supported");
}

/**
 * Returns world-file values a, d, b, e, c, f in doSRS[0..5] for a raster whose cell (0, 0) is cell
 * (leftUpperY, leftUpperX) of this one. Example: a=2, d=0, b=0, e=-2, c=100, f=200 with
 * leftUpperX=10 and leftUpperY=0 gives {2, 0, 0, -2, 120, 200}.
 */
public double[] calcSRS(int leftUpperY , int leftUpperX) throws GeoRasterException,Exception
{  this.isAffineTrans();
   double[]  doSRS = new double[6];
   try{
   // Subtracting the upper-left cell shifts only the constant terms. In the example xf goes from
   // -50 to -60.
   double xf = ((Double)this.columnNumerator.elementAt(4)).doubleValue() - (double)leftUpperX;
   double xc = ((Double)this.columnNumerator.elementAt(5)).doubleValue();
   double xr = ((Double)this.columnNumerator.elementAt(6)).doubleValue();
   double yf = ((Double)this.rowNumerator.elementAt(4)).doubleValue() - (double)leftUpperY;
   double yc = ((Double)this.rowNumerator.elementAt(5)).doubleValue();
   double yr = ((Double)this.rowNumerator.elementAt(6)).doubleValue();
   
   // This inverts the linear part back to world-file order. In the example xTemp=-0.5/0.25=-2
   // (that is e), a=0 because yc is 0, and d=1/0.5+0=2. When a divisor is zero, a term falls back
   // to 0.0, or to -yr*yc*xr for d.
   double xTemp = yc*xr != xc*yr ? -xc/(yc*xr - xc*yr): 0.0;
   double yTemp = xr != 0.0d? (1-yr*xTemp)/xr: 0.0;
   double a = yc!=0.0d? (1-yr*xTemp)/yc: 0.0;
   double d = xc!=0.0d && xTemp!=0.0d? 1.0/xc + a*yTemp/xTemp : -yr*yc*xr;
   // b is the new c and e is the new f. In the example b=(-60*-0.5*(0-2*-2)-0)/((-0.5)(-2)+0)=120,
   // and e=-(0+100)/-0.5=200.
   double b = (xf*yr*(a*yTemp - d*xTemp)-a*yf)/(yr*xTemp + a*yc);
   double e = yr!=0.0d? -(yc*b + yf)/yr : 0.0d;
   
   doSRS[0] =  d;
   doSRS[1] =  yTemp;
   doSRS[2] =  a;
   doSRS[3] =  xTemp;
   doSRS[4] =  b;
   doSRS[5] =  e;

   return doSRS;
	   
   }
   catch (Exception e)
   {
	   // A NullPointerException while reading coefficients is reported as missing referencing
	   // information, and other exceptions are rethrown as they are.
	   if (e.getClass().getName().startsWith("java.lang.NullPointerException"))
	        throw new GeoRasterException("-13459;The GeoRaster object has no referencing information to export.");
	    else 
	        throw e;
   }
}



public static JGeoRasterSRS create(String sFormat, String sFileName) throws Exception
{
       FileReader fileReader = null;
       JGeoRasterSRS srs = null;
       if(sFormat.toUpperCase().startsWith("WORLDFILE") == true)
       {   
    	   // The file is opened only for a supported format, and the finally block closes it
    	   // whether or not parsing succeeds.
    	   fileReader = new FileReader(sFileName);
    	   try
    	   {   srs = JGeoRasterSRS.create(fileReader);
    	   }
    	   finally
    	   {   fileReader.close();
    	   }
       }
       else throw new GeoRasterException("-13464;the geo-header format is not supported");
	   return srs;
} 

// Parameters are the six world file lines in file order: a, d, b, e, c, f.
private void convertWorldFile(double a, double d, double b, double e, double c, double f) throws GeoRasterException
{
   // Stores the inverse of the world-file map by Cramer's rule. Example: a=2, d=0, b=0, e=-2,
   // c=100, f=200 gives dDeter=-4. The column coefficients become -50, 0.5 and 0, and the row
   // coefficients 100, 0 and -0.5, so model point (100, 200) maps to column 0, row 0.
   double dDeter = a*e  - b*d;
   if( dDeter == 0.0)
	   throw new GeoRasterException("-13464;The specified World File has incorrect parameters");
    columnNumerator.setElementAt(new Double(-( c*e - b*f)/dDeter), 4);
    columnNumerator.setElementAt(new Double(e/dDeter), 5);
    columnNumerator.setElementAt(new Double(-b/dDeter), 6);

    rowNumerator.setElementAt(new Double(( c*d - a*f)/dDeter), 4);
    rowNumerator.setElementAt(new Double(-d/dDeter), 5);
    rowNumerator.setElementAt(new Double(a/dDeter), 6);

   this.modelType= "FunctionalFitting";
   this.isReferenced = true;
   // With no rotation and a equal to -e, both resolutions are |a|. Otherwise each resolution is
   // the length of the column vector (a, d) or the row vector (b, e).
   if (b == 0 && d == 0 && a == -e )
   {     this.isRectified =1;
         if (a >= 0 )
         {  xResolution = a;
            yResolution = a;
         }
         else
         {    xResolution = -a;
             yResolution = -a;
         }
   }	
   else
   {
   	   xResolution = Math.sqrt(a*a + d*d);
                yResolution = Math.sqrt(b*b + e*e);
    }
    // This recomputes xResolution and yResolution from the stored coefficients, replacing the
    // values set above.
    calcSpatialResolutions();
}

private double[] calcAfInverse(double x, double y) throws GeoRasterException
{
   // Solves column = xf + xc*x + xr*y and row = yf + yc*x + yr*y for model (x, y), with the
   // arguments taken as column and row. In the example, (0, 0) gives (100, 200) and (1, 0) gives
   // (102, 200).
   double xf = ((Double)this.columnNumerator.elementAt(4)).doubleValue();
   double xc = ((Double)this.columnNumerator.elementAt(5)).doubleValue();
   double xr = ((Double)this.columnNumerator.elementAt(6)).doubleValue();
   double yf = ((Double)this.rowNumerator.elementAt(4)).doubleValue();
   double yc = ((Double)this.rowNumerator.elementAt(5)).doubleValue();
   double yr = ((Double)this.rowNumerator.elementAt(6)).doubleValue();
   double dDeterminant =  xc*yr - xr*yc;
   
   if(dDeterminant == 0.0)
     throw new GeoRasterException("-13459;");

   double dXY[] = new double[2];
   // Cramer's rule: d1 is yr*(x-xf) - xr*(y-yf) and d2 is xc*(y-yf) - yc*(x-xf).
   double d1 = yr*x - xr*y - (xf*yr - xr*yf) ;
   double d2 =  -1*(yc*x - xc*y - (xf*yc - xc*yf));
   dXY[0] = (d1) / (dDeterminant);
   dXY[1] = (d2) / (dDeterminant);
   return dXY;
}


private void calcSpatialResolutions() throws GeoRasterException
{
	double[] dOriginal, dDiffRow, dDiffCol;
	// The model distance covered by one column step gives xResolution and by one row step gives
	// yResolution. In the example one column step moves from (100, 200) to (102, 200), so
	// xResolution is 2. Any determinant-zero GeoRasterException from calcAfInverse propagates.
	dOriginal = calcAfInverse(0.0, 0.0);
	dDiffRow = calcAfInverse(0.0, 1.0);
	dDiffCol = calcAfInverse(1.0, 0.0);
   
	xResolution = Math.sqrt((dDiffCol[0]-dOriginal[0])*(dDiffCol[0]-dOriginal[0]) + (dDiffCol[1]-dOriginal[1])*(dDiffCol[1]-dOriginal[1]));
	yResolution = Math.sqrt((dDiffRow[0]-dOriginal[0])*(dDiffRow[0]-dOriginal[0]) + (dDiffRow[1]-dOriginal[1])*(dDiffRow[1]-dOriginal[1]));
	dOriginal = null;
	dDiffRow = null;
	dDiffCol = null;
}

public void setSRID(int i1)
{ 
 
 SRID = i1;	 
}

private void print()
{
    // Writes every field, and the element lists of the four vectors, to standard output.
    System.out.println("\n===================  the SRS object  ====================== ");
   
    System.out.println("SRS isRefernced = "+ this.isReferenced);
    System.out.println("SRS isRectified = "+ this.isRectified);
    System.out.println("SRS isOrthoRectified = "+ this.isOrthoRectified);
    System.out.println("SRS description = "+ this.description);
    System.out.println("SRS SRID = "+ this.SRID);
    System.out.println("SRS verticalSRID = "+ this.verticalSRID);
    System.out.println("SRS modelDimensionDescription = "+ this.modelDimensionDescription);
    System.out.println("SRS xResolution = "+ this.xResolution);
    System.out.println("SRS yResolution = "+ this.yResolution);
    System.out.println("SRS zResolution = "+ this.zResolution);
    System.out.println("SRS tolerance = "+ this.tolerance);
    System.out.println("SRS modelCoordinateLocation = "+ this.modelCoordinateLocation);
    
    System.out.println("SRS modelType = "+ this.modelType);
    System.out.println("SRS rowOff = "+ this.rowOff);
    System.out.println("SRS columnOff = "+ this.columnOff);
    System.out.println("SRS xOff = "+ this.xOff);
    System.out.println("SRS yOff = "+ this.yOff);
    System.out.println("SRS rowScale = "+ this.rowScale);
    System.out.println("SRS columnScale = "+ this.columnScale);
    System.out.println("SRS xScale = "+ this.xScale);
    System.out.println("SRS yScale = "+ this.yScale);
    System.out.println("SRS zScale = "+ this.zScale);
    System.out.println("SRS rowRMS = "+ this.rowRMS);
    System.out.println("SRS columnRMS = "+ this.columnRMS);
    System.out.println("SRS totalRMS = "+ this.totalRMS);
    System.out.println("SRS rowNumerator = "+ this.rowNumerator.toString());
    System.out.println("SRS rowDenominator = "+ this.rowDenominator.toString());
    System.out.println("SRS columnNumerator = "+ this.columnNumerator.toString());
    System.out.println("SRS columnDenominator = "+ this.columnDenominator.toString());
    
    System.out.println("==============end of the SRS object ========================");
	
}

}
