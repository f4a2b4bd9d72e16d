package oracle.spatial.rdf.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Vector;

/**
 * Class representing a single rule
 */
public class Rule
{
  /** Rule type: not axiom, not oneshot **/
  int type = TYPE_GENERAL;
  static final int TYPE_GENERAL = 0;
  /** Rule type: axiom **/
  static final int TYPE_AXIOM = 1;
  /** Rule type: oneshot **/
  static final int TYPE_ONESHOT = 2;
  /** Number of rule types **/
  static final int NTYPES = 3;

  /** Name **/
  String name;
  /** Antecedents pattern **/
  String antecedents;
  /** Filter pattern **/
  String filter;
  /** Consequents pattern **/
  String consequents;
  /** Antecedents parse tree **/
  ASTInput antecedentsTree;
  /** Consequents parse tree **/
  ASTInput consequentsTree;
  /** Variable map **/
  VariableSet variables;
  /** Predicate rdf:_N exists **/
  boolean has_liN;
  /** List of rdf:_N predicates **/
  Vector liN_refs;
  /** JDBC statement doing the work **/
  PreparedStatement stmt;

  /** Set when a constant antecedent predicate is unknown **/
  boolean ignore;

  /** Create from a single RULES table row
   * @param rs RULES table row
   */
  Rule(ResultSet rs) throws SQLException
  {
    name = rs.getString("NAME");
    antecedents = rs.getString("ANTECEDENTS");
    filter = rs.getString("FILTER");
    consequents = rs.getString("CONSEQUENTS");
    antecedentsTree = null;
    consequentsTree = null;
    variables = null;

    has_liN = false;
    liN_refs = new Vector();
    ignore = false;
  }
  
  /** Parse rule patterns
   * @param p Parser
   */
  void parse(sparqlParse p) throws ParseException
  {
    if (antecedents == null)
    {
      type = TYPE_AXIOM;
    }
    else
    {
      antecedentsTree = (ASTInput)p.parse(antecedents, null);
      variables = sparqlParse.variables;
    }
    
    consequentsTree = (ASTInput)p.parse(consequents, null);
    if (type != TYPE_AXIOM && consequentsTree.getNVars() == 0)
      type = TYPE_ONESHOT;
  }

  /** Get axiom triples
   * @return Array of Axiom triples
   */
  IDTriple[] getAxiomTriples(URIset varURIs, LiteralSet varLits)
  {
    int count;
    IDTriple[] triples;
    ASTTripleAtom atom;
    int i;
    int j;
    Vector tripleVec;

    count = consequentsTree.getNTriples();
    tripleVec = consequentsTree.getTriples();
    triples = new IDTriple[count];
    for (i = 0; i < count; i++)
    {
      triples[i] = new IDTriple();
      for (j = 0; j < 3; j++)
      {
        atom = ((ASTTripleAtom[])(tripleVec.elementAt(i)))[j];
        switch (atom.type)
        {
        case ASTTripleAtom.ATOM_TYPE_URI: // URI
          triples[i].set(j, varURIs.get(atom.name));
          if (j == 2)
            triples[i].set(3, varURIs.get(atom.name));
          break;
        case ASTTripleAtom.ATOM_TYPE_LITERAL_NUMERIC: // literals
        case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_PLAIN:
        case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_LANG:
        case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_TYPED:
        case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_LANG_TYPED:
          triples[i].set(j, varLits.get(atom));
          if (j == 2)
            triples[i].set(3, varLits.getExact(atom));
          break;
        }
      }
    }
    return(triples);
  }

  /** Create SQL insert statement for the rule.
   * @param ctx SQL generation context
   * @param cx JDBC connection
   * @param rIndexTable Query for the source triples
   * @param rulesIndex Table to insert into
   */
  void generateSQL(SQLGenContext ctx, Connection cx, String rIndexTable,
                   String rulesIndex) throws SQLException, RDFException
  {
    int i;
    int j;
    String mapV;
    Vector atomV;
    ASTTripleAtom[] atoms;
    GenerateQuery qb;
    GenerateQuery batchQB;
    String val;
    String genExpr;
    String sql;
    String tbl;
    String alias;
    boolean naiveBTRule = false;
    String[] cols = {"START_NODE_ID", "P_VALUE_ID", "CANON_END_NODE_ID"};

    // Build up the select statement
    qb = new GenerateQuery();
    batchQB = new GenerateQuery();
    ctx.varMap = variables;

    ctx.srcTabName = "BASIC_TRIPLES";
    ctx.nTriples = 0;
    qb.addWith("BASIC_TRIPLES AS (\n"+rIndexTable+")\n");
    if (filter == null)
    {
      qb.buildJoin_LINK(ctx, antecedentsTree);
      qb.distinct = true;
    }
    else
    {
      batchQB.buildJoin_LINK(ctx, antecedentsTree);

      for (i = 0; i < ctx.varMap.size(); i++)
      {
        tbl = "v" + i;
        alias = ctx.varMap.getMappingByIndex(i);

        batchQB.addFrom("MDSYS.RDF_VALUE$ " + tbl);
        batchQB.addWhere(alias +  " = " + tbl + ".value_id");
        batchQB.addSelect(tbl + ".value_name.getUrl() " +
                          ctx.varMap.getNameByIndex(i));
        batchQB.distinct = true;
      }
    }

    if (name.equals("RDFS-RDFS3") || name.equals("RDFS-RDFS4B"))
    {
      // Restrict the object of these rules to URI values
      if (filter == null)
      {
        qb.addFrom("MDSYS.RDF_VALUE$ v");
        qb.addWhere("v.value_id = " + variables.getMappingByName("O"));
        qb.addWhere("v.value_type = 'UR'");
      }
      else
      {
        batchQB.addFrom("MDSYS.RDF_VALUE$ v");
        batchQB.addWhere("v.value_id = " + variables.getMappingByName("O"));
        batchQB.addWhere("v.value_type = 'UR'");
      }
      naiveBTRule = true;
    }

    // Each consequent triple gets its own query which checks whether the
    // triple already exists in the source triples.
    atomV = consequentsTree.getTriples();
    GenerateQuery[] genQueries = new GenerateQuery[atomV.size()];
    for (i = 0; i < atomV.size(); i++)
    {
      atoms = (ASTTripleAtom[])atomV.elementAt(i);
      genQueries[i] = new GenerateQuery();

      // Next, add the triple atoms pieces onto the select
      genQueries[i].addSelect("*");
      if (atomV.size() == 1)
        genQueries[i].addFrom("BASIC_TRIPLES x");
      else
        genQueries[i].addFrom("(" + rIndexTable + ") x");
      for (j = 0; j < 3; j++)
      {
        alias = "T" + i + "_" + j;
        mapV = "";
        genExpr = null;

        switch (atoms[j].type)
        {
        case ASTTripleAtom.ATOM_TYPE_VAR: // variable
          mapV = variables.getMappingByName(atoms[j].name);
          if (j < 2 && naiveBTRule == false &&
              variables.getMaybeLiteralByName(atoms[j].name))
          {
            // Raise an error if a value which may be a literal would be
            // used as subject or predicate.

            val = "V" + i + "_" + j;
            if (filter == null)
            {
              qb.addFrom("MDSYS.RDF_VALUE$ " + val);
              qb.addWhere(mapV +  " = " + val + ".value_id");
            }
            else
            {
              batchQB.addFrom("MDSYS.RDF_VALUE$ " + val);
              batchQB.addWhere(mapV +  " = " + val + ".value_id");
            }
            genExpr = "DECODE(" + val + ".value_type, 'UR', " +
              mapV + ", " +
              "MDSYS.RDF_APIS.raiseURIError('" + name.replace("'", "''") + "', " +
              j + "))";
          }
          break;
        case ASTTripleAtom.ATOM_TYPE_URI: // URI
          mapV = ctx.URImap.get(atoms[j].name);
          break;
          
        case ASTTripleAtom.ATOM_TYPE_LITERAL_NUMERIC: // literals
        case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_PLAIN:
        case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_LANG:
        case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_TYPED:
        case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_LANG_TYPED:
          mapV = ctx.litMap.get(atoms[j]);
          break;
        }         

        if (genExpr != null)
        {
          if (filter == null)
            qb.addSelect(genExpr + " " + alias);
          else
          {
            qb.addSelect(alias);
            batchQB.addSelect(genExpr + " " + alias);
          }
        }
        else
        {
          if (filter == null)
            qb.addSelect(mapV + " " + alias);
          else
          {
            qb.addSelect(alias);
            batchQB.addSelect(mapV + " " + alias);
          }
        }

        // Finally, equate the select base to the value for the triple
        // components
        if (atomV.size() > 1 || filter != null)
        {
          genQueries[i].addWhere("x." + cols[j] + " = " + alias);
        }
        else
        {
          genQueries[i].addWhere("x." + cols[j] + " = " + mapV);
        }

        if (j == 2)
        {
          if (atoms[j].type == ASTTripleAtom.ATOM_TYPE_VAR)
            mapV = variables.getExactMappingByName(atoms[j].name);
          else if (atoms[j].type >= ASTTripleAtom.ATOM_TYPE_LITERAL_NUMERIC && atoms[j].type <= ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_LANG_TYPED)
            mapV = ctx.litMap.getExact(atoms[j]);

          // Exact value of the object
          alias += 'E';
          if (filter == null)
            qb.addSelect(mapV + " " + alias);
          else
          {
            qb.addSelect(alias);
            batchQB.addSelect(mapV + " " + alias);
          }
        }
      }
    }

    // Apply the filter on top of the batch query
    if (filter != null)
    {
      qb.addFrom("\n( " + batchQB.buildSQLQuery() + ")");

      qb.addWhere(filter);
    }

    if (atomV.size() == 1)
    {
      qb.addWhere("\nNOT EXISTS ( " + genQueries[0].buildSQLQuery() + ")");

      sql = "INSERT /*+ append */ INTO " + rulesIndex + " /* rule: " + name.replace("*/", "* /") + " */\n" +
            qb.buildSQLQuery();
    }
    else
    {
      sql = "INSERT ALL /* rule: " + name.replace("*/", "* /") + " */\n";
      for (i = 0; i < atomV.size(); i++)
      {
        sql += "WHEN NOT EXISTS (" + genQueries[i].buildSQLQuery() + ")\n" +
               "THEN INTO " + rulesIndex + " VALUES(";
          for (j = 0; j < 4; j++)
          {
            if (j > 0)
              sql += ", ";
            if (j < 3)
              sql += "T" + i + "_" + j;
            else
              sql += "T" + i + "_2E";
          }
          sql += ")\n";
      }
      sql += qb.buildSQLQuery();
    }

    stmt = cx.prepareStatement(sql);
  }

  /** Run rule **/
  int run() throws SQLException
  {
    return(stmt.executeUpdate());
  }

  /** Close JDBC PreparedStatement **/
  void close() throws SQLException
  {
    if (stmt != null)
      stmt.close();
  }

  /**
   * Print rule as 3 lines
   */
  public String toString()
  {
    String result;

    result = "A: " + antecedents + "\n";
    result += "F: " + filter + "\n";
    result += "C: " + consequents + "\n";
    return(result);
  }

  /** Resolve terms in rule.  Create non-existing URIs and Literals **/
  public void resolve(Connection cx, URIset uris, LiteralSet lits)
    throws SQLException
  {
    int i;
    int j;
    ASTTripleAtom atom;
    Vector triples;

    triples = consequentsTree.getTriples();
    for (i = 0; i < consequentsTree.getNTriples(); i++)
    {
      for (j = 0; j < 3; j++)
      {
        atom = ((ASTTripleAtom[])(triples.elementAt(i)))[j];
        switch (atom.type)
        {
        case ASTTripleAtom.ATOM_TYPE_URI: // URI
          if (uris.get(atom.name) == null)
            uris.create(cx, atom.name);
          if (atom.name.matches("http://www.w3.org/1999/02/22-rdf-syntax-ns#_[0-9]*"))
          {
            has_liN = true;
            liN_refs.add(uris.get(atom.name));
          }
          break;
        case ASTTripleAtom.ATOM_TYPE_LITERAL_NUMERIC: // literals
        case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_PLAIN:
        case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_LANG:
        case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_TYPED:
        case ASTTripleAtom.ATOM_TYPE_LITERAL_TEXT_LANG_TYPED:
          if (lits.getExact(atom) == null)
            lits.create(cx, atom);
          break;
        }
      }
    }
  }

  /** Return set of IDs for constant predicates in antecedents **/
  // An empty set is returned and the rule is marked to be ignored
  // if any constant predicate does not exist.
  protected HashSet getAntecedentPropIDs(URIset uris)
  {
    int i;
    HashSet result;
    Vector triples;
    ASTTripleAtom[] triple;
    String id;
    
    result = new HashSet();
    triples = antecedentsTree.tripleVec;
    for (i = 0; i < triples.size(); i++)
    {
      triple = (ASTTripleAtom[])triples.elementAt(i);
      if (triple[1].type == ASTTripleAtom.ATOM_TYPE_URI)
      {
        id = uris.get(triple[1].name);
        if (id == null)
        {
          result.clear();
          ignore = true;
          return(result);
        }
        else
          result.add(id);
      }
    }

    return(result);
  }

  /** Return set of IDs for constant predicates in consequents **/
  protected HashSet getConsequentPropIDs(URIset uris)
  {
    int i;
    HashSet result;
    Vector triples;
    ASTTripleAtom[] triple;
    
    result = new HashSet();
    triples = consequentsTree.tripleVec;
    for (i = 0; i < triples.size(); i++)
    {
      triple = (ASTTripleAtom[])triples.elementAt(i);
      if (triple[1].type == ASTTripleAtom.ATOM_TYPE_URI)
        result.add(uris.get(triple[1].name));
    }

    return(result);
  }
}
