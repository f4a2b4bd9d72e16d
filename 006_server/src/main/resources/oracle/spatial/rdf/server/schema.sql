-- 006_server: the RDF store's tables and routines, for H2 (MODE=Oracle) under the stand-in driver.
-- Model M:     "MDSYS"."RDFM_M"  (its triples as value ids; CANON_END_NODE_ID = END_NODE_ID here)
-- Rulebase R:  MDSYS.RDFR_R      (one row per rule; patterns as the parser reads them)
-- Rules index: "MDSYS"."RDFI_I"  (inferred triples; created by the caller, as an inference's dest)
CREATE SCHEMA IF NOT EXISTS MDSYS;
CREATE SCHEMA IF NOT EXISTS RDF_APIS;
CREATE SCHEMA IF NOT EXISTS RDF_APIS_INTERNAL;

CREATE SEQUENCE IF NOT EXISTS MDSYS.RDF_VALUE_SEQ START WITH 1000;

CREATE TABLE IF NOT EXISTS MDSYS.RDF_VALUE$ (
  VALUE_ID      NUMBER(38) PRIMARY KEY,
  VALUE_NAME    VARCHAR2(4000) NOT NULL,
  VALUE_TYPE    VARCHAR2(10) NOT NULL,
  LITERAL_TYPE  VARCHAR2(4000),
  LANGUAGE_TYPE VARCHAR2(80),
  LONG_VALUE    CLOB
);

-- Routines the engine calls
CREATE ALIAS IF NOT EXISTS RDF_APIS.RAISEURIERROR FOR "oracle.jdbc.driver.RDFApis.raiseURIError";
CREATE ALIAS IF NOT EXISTS RDF_APIS_INTERNAL.LOOKUP_URI FOR "oracle.jdbc.driver.RDFApis.lookupURI";
CREATE ALIAS IF NOT EXISTS RDF_APIS_INTERNAL.LOOKUP_CREATE_URI FOR "oracle.jdbc.driver.RDFApis.lookupCreateURI";
CREATE ALIAS IF NOT EXISTS RDF_APIS_INTERNAL.LOOKUP_LITERAL FOR "oracle.jdbc.driver.RDFApis.lookupLiteral";
CREATE ALIAS IF NOT EXISTS RDF_APIS_INTERNAL.LOOKUP_CREATE_LITERAL FOR "oracle.jdbc.driver.RDFApis.lookupCreateLiteral";

-- Entry points: DO_INFERENCE(models, rulebases, dest), UPDATE_INFERENCE(models, rulebases, dest, index),
-- TRANSLATE_QUERY_PATTERN, GET_PATTERN_VARIABLES, EXPAND_PATTERN, HASH_CLOB. TRANSLATE_QUERY_PATTERN and
-- EXPAND_PATTERN hand back OUT parameters (one-element arrays): { call ... } of them is run by the stand-in
-- driver (SqlTranslator, 006 block), as H2's CALL hands none back.
CREATE ALIAS IF NOT EXISTS RDF_APIS_INTERNAL.DO_INFERENCE FOR "oracle.spatial.rdf.server.SQLEntryPoints.doInference";
CREATE ALIAS IF NOT EXISTS RDF_APIS_INTERNAL.UPDATE_INFERENCE FOR "oracle.spatial.rdf.server.SQLEntryPoints.updateInference";
CREATE ALIAS IF NOT EXISTS RDF_APIS_INTERNAL.TRANSLATE_QUERY_PATTERN FOR "oracle.spatial.rdf.server.SQLEntryPoints.translateQueryPattern";
CREATE ALIAS IF NOT EXISTS RDF_APIS_INTERNAL.GET_PATTERN_VARIABLES FOR "oracle.spatial.rdf.server.SQLEntryPoints.getPatternVariables";
CREATE ALIAS IF NOT EXISTS RDF_APIS_INTERNAL.EXPAND_PATTERN FOR "oracle.spatial.rdf.server.SQLEntryPoints.expandPattern";
CREATE ALIAS IF NOT EXISTS RDF_APIS_INTERNAL.HASH_CLOB FOR "oracle.spatial.rdf.server.SQLEntryPoints.hashCLOB";
