package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CLOB;
import oracle.sql.Datum;
import oracle.sql.STRUCT;

/**
 * Class which contains entry points for the database
 */
public class SQLEntryPoints
{
  /** Get variable names in query
   * @param pattern SPARQL query pattern
   * @return Array of variable names in query
   */
  public static ARRAY getPatternVariables(String pattern) throws ParseException,
    SQLException
  {
    return makeSQLArray(new TranslateEngine().getPatternVariables(pattern),
                        "MDSYS.RDF_VARCHARARRAY");
  }

  /** Translate query pattern
   * @param index 1-based index for each FROM clause, can be null
   * @param queryPattern SPARQL query pattern
   * @param result Generated SQL will be in first element
   * @param vars Variable names will be in first element
   */
  public static void translateQueryPattern(ARRAY index, String queryPattern,
                       ARRAY objectName, String options, ARRAY namespaces,
                       int limit, ARRAY[] result, ARRAY[] vars)
    throws ParseException, SQLException, RDFException
  {
    TranslateEngine te;
    int[] index_tbls;
    String[] models;
    String[][] vars_;

    te = new TranslateEngine(limit);
    if (index == null)
      index_tbls = new int[0];
    else
    {
      index_tbls = index.getIntArray();
      for (int i = 0; i < index_tbls.length; i++)
        index_tbls[i]--;
    }

    models = getStringArray(objectName);
    vars_ = new String[1][1];
    result[0] = chunkString(te.translateQueryPattern(index_tbls, queryPattern,
                                                     models, options, setupNamespaceMap(namespaces), vars_));
    vars[0] = makeSQLArray(vars_[0], "MDSYS.RDF_VARCHARARRAY");
  }

  /** Expand a pattern
   * @param pattern SPARQL pattern to query
   * @param namespaces SQLNamespace objects
   * @param result Number list will be in first element
   */
  public static void expandPattern(String[] pattern, String[] object_name,
        ARRAY namespaces, ARRAY[] result, int[] nTriples, int[] size)
     throws ParseException, SQLException, RDFException
  {
    TranslateEngine te;
    
    te = new TranslateEngine();    
    HashMap namespaces_ = setupNamespaceMap(namespaces);
    if (pattern[0] == null) {
      pattern[0] = "";
    }
    if (object_name[0] == null) {
      object_name[0] = "";
    }
    result[0] = makeSQLArray(te.expandPattern(pattern, object_name, namespaces_,
                                         nTriples, size),
                             "SYS.ODCINUMBERLIST");
  }

  /** Run full inference
   * @param models Array of models to read
   * @param rulebases Array of rulebases to use
   * @param dest Rules index table to insert into
   */
  public static void doInference(ARRAY models, ARRAY rulebases, String dest)
    throws SQLException, RDFException, ParseException
  {
    String[] models_;
    String[] rulebases_;
    
    models_ = getStringArray(models);
    rulebases_ = getStringArray(rulebases);
    InferenceEngine ie = new InferenceEngine(models_,rulebases_,dest);    
    ie.run();
  }
  
  /** Run refresh inference
   * @param models Array of models to read
   * @param rulebases Array of rulebases to use
   * @param dest Rules index table to insert into
   * @param index Rules index read with the models
   */
  public static void updateInference(ARRAY models, ARRAY rulebases, String dest,
                                     String index)
    throws SQLException, RDFException, ParseException
  {
    String[] models_;
    String[] rulebases_;
    
    models_ = getStringArray(models);
    rulebases_ = getStringArray(rulebases);
    InferenceEngine ie = new InferenceEngine(models_,rulebases_,dest);    
    ie.update(index);
  }

  /** Create hashcode based on text in CLOB */
  public static int hashCLOB(CLOB clob) throws SQLException
  {
    int result;
    long l;
    String s;

    result = 0x9e3779b9;
    l = clob.length();
    for (long k = 0; k < l; k += 4096)
    {
      if (l - k < 4096)
        s = clob.getSubString(1+k, (int) (l-k));
      else
        s = clob.getSubString(1+k, 4096);
      result = result ^ s.hashCode();
    }

    return(result);
  }

  /** Create map of namespaces
   * @param namespaces Map of namespaces
   * @return HashMap of name to values
   */
  protected static HashMap setupNamespaceMap(ARRAY namespaces)
    throws SQLException, RDFException
  {
    HashMap result;
    Datum[] sqlArray;
    int i;
    Object[] struct;
    String prefix;
    String uri;
    
    if (namespaces != null)
    {
      sqlArray = namespaces.getOracleArray();
      result = new HashMap();
      for (i = 0; i < sqlArray.length; i++)
      {
        struct = ((STRUCT)sqlArray[i]).getAttributes();
        prefix = struct[0] == null ? "" : (String)struct[0];
        uri = (String)struct[1];
        if (result.containsKey(prefix))
        {
          if (!((String)result.get(prefix)).equals(uri))
            throw new RDFException("Multiple definitions for '" + prefix +
                                   "' namespace.");
        }
        else
          result.put(prefix, uri);
      }
    }
    else
      result = new HashMap();

    // Add known prefixes if not already defined
    if (!result.containsKey("rdf"))
      result.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
    if (!result.containsKey("rdfs"))
      result.put("rdfs", "http://www.w3.org/2000/01/rdf-schema#");
    if (!result.containsKey("xsd"))
      result.put("xsd", "http://www.w3.org/2001/XMLSchema#");

    return(result);
  }
  
  /** Convert ARRAY to array of String
   * @param array String or null
   * @return array of String
   */
  protected static String[] getStringArray(ARRAY array)
    throws SQLException, RDFException
  {
    String[] result;

    if (array == null)
      result = null;
    else
      result = (String[])array.getArray();
    return(result);
  }

  /** Convert ARRAY of NUMBER to array of long
   * @param array Long or null
   * @return long of SQL Number
   */
  protected static long[] getlongArray(ARRAY array)
    throws SQLException, RDFException
  {
    long[] result;

    if (array == null)
      result = null;
    else
      result = array.getLongArray();
    return(result);
  }

  /** Split a string into chunks of at most 3990 characters and
   * return them as a JDBC ARRAY.
   */
  protected static ARRAY chunkString(String result) throws SQLException
  {
    int i;
    int j;
    String[] chunks;

    chunks = new String[result.length()/3990 + 1];
    i = j = 0;
    while (i <= result.length()-3990)
    {
      chunks[j] = result.substring(i, i+3990);
      i += 3990;
      j++;
    }
    chunks[j] = result.substring(i);

    return(makeSQLArray(chunks, "MDSYS.RDF_LONGVARCHARARRAY"));
  }

  /** Convert String[] into ARRAY
   * @param array String[]
   * @return ARRAY
   */
  protected static ARRAY makeSQLArray(String[] array, String type)
    throws SQLException
  {
    Connection connection;

    connection = DriverManager.getConnection("jdbc:oracle:kprb:");
    return(new ARRAY(ArrayDescriptor.createDescriptor(type, connection), connection, array));
  }

  /** Convert long[] into ARRAY
   * @param array long[]
   * @return Array of Numbers
   */
  protected static ARRAY makeSQLArray(long[] array, String type)
    throws SQLException
  {
    Connection connection;

    connection = DriverManager.getConnection("jdbc:oracle:kprb:");
    return(new ARRAY(ArrayDescriptor.createDescriptor(type, connection), connection, array));
  }
}
