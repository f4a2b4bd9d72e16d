-- 003_georaster on the stand-in database (H2, MODE=Oracle, through the stand-in driver; stubs/README.md).
-- SDO_GEORASTER, SDO_RASTER and SDO_GEOMETRY values are serialized oracle.sql.STRUCTs in JAVA_OBJECT columns.

-- The system data view: one row per raster object, naming its table, column and raster data table (the
-- database keeps it with a DML trigger on the raster table; here the rows are inserted with the raster).
CREATE TABLE ALL_SDO_GEOR_SYSDATA (OWNER VARCHAR(128), TABLE_NAME VARCHAR(128), COLUMN_NAME VARCHAR(128),
  RDT_TABLE_NAME VARCHAR(128), RASTER_ID NUMBER, PRIMARY KEY (RDT_TABLE_NAME, RASTER_ID));
-- Spatial indexes and geometry metadata, read when a spatial extent is generated on import.
CREATE TABLE ALL_SDO_INDEX_INFO (TABLE_OWNER VARCHAR(128), TABLE_NAME VARCHAR(128), COLUMN_NAME VARCHAR(128),
  SDO_INDEX_TYPE VARCHAR(32));
CREATE TABLE IF NOT EXISTS ALL_SDO_GEOM_METADATA (OWNER VARCHAR(128), TABLE_NAME VARCHAR(128), COLUMN_NAME VARCHAR(128), SRID NUMBER);

-- A raster table with an SDO_GEORASTER column, and its raster data table: one SDO_RASTER row per block,
-- its columns in this order.
CREATE TABLE GEORASTER_TABLE (ID NUMBER PRIMARY KEY, GEORASTER JAVA_OBJECT);
CREATE TABLE RDT (RASTERID NUMBER, PYRAMIDLEVEL NUMBER, BANDBLOCKNUMBER NUMBER, ROWBLOCKNUMBER NUMBER,
  COLUMNBLOCKNUMBER NUMBER, BLOCKMBR JAVA_OBJECT, RASTERBLOCK BLOB,
  PRIMARY KEY (RASTERID, PYRAMIDLEVEL, BANDBLOCKNUMBER, ROWBLOCKNUMBER, COLUMNBLOCKNUMBER));

-- The Java entry points the database calls. Those with IN OUT arguments (arrays) are called as
-- {? = call GEOR_...(?, ...)}, which the stand-in driver runs (SqlTranslator, 003 block), as H2's CALL hands
-- back no OUT parameter.
CREATE ALIAS GEOR_COMPRESS FOR "oracle.spatial.georaster.compress.Compressor.compressData(java.lang.String,java.lang.String,long,java.lang.String,long,int,int,long,long,long,int,int,long,long)";
CREATE ALIAS GEOR_DECOMPRESS FOR "oracle.spatial.georaster.compress.Compressor.decompressData(java.lang.String,java.lang.String,long,java.lang.String,long,int,int,long,int,int)";
CREATE ALIAS GEOR_COMPRESS_BLOB FOR "oracle.spatial.georaster.compress.Compressor.compressData(java.lang.String,oracle.sql.BLOB,oracle.sql.BLOB[],int,long,long,long,int,int)";
CREATE ALIAS GEOR_DECOMPRESS_BLOB FOR "oracle.spatial.georaster.compress.Compressor.decompressData(java.lang.String,oracle.sql.BLOB,oracle.sql.BLOB[],int,long,int,int)";
CREATE ALIAS GEOR_IMPORT_FROM_BLOB FOR "oracle.spatial.georaster.GeoRasterAdapter.loadFromBlob(java.lang.String,oracle.sql.BLOB,java.lang.String,oracle.sql.STRUCT[])";
CREATE ALIAS GEOR_IMPORT_FROM_BLOB_WF FOR "oracle.spatial.georaster.GeoRasterAdapter.loadFromBlob(java.lang.String,oracle.sql.BLOB,java.lang.String,oracle.sql.CLOB,java.lang.String,oracle.sql.STRUCT[])";
CREATE ALIAS GEOR_IMPORT_FROM_FILE FOR "oracle.spatial.georaster.GeoRasterAdapter.loadFromFile(java.lang.String,java.lang.String,java.lang.String,java.lang.String,oracle.sql.STRUCT[])";
CREATE ALIAS GEOR_IMPORT_FROM_FILE_WF FOR "oracle.spatial.georaster.GeoRasterAdapter.loadFromFile(java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String,oracle.sql.STRUCT[])";
CREATE ALIAS GEOR_EXPORT_TO_BLOB FOR "oracle.spatial.georaster.GeoRasterAdapter.exportFromDB(java.lang.String,oracle.sql.BLOB[],java.lang.String,oracle.sql.STRUCT)";
CREATE ALIAS GEOR_EXPORT_TO_BLOB_WF FOR "oracle.spatial.georaster.GeoRasterAdapter.exportFromDB(java.lang.String,oracle.sql.BLOB[],java.lang.String,oracle.sql.CLOB[],java.lang.String,oracle.sql.STRUCT)";
CREATE ALIAS GEOR_EXPORT_TO_FILE FOR "oracle.spatial.georaster.GeoRasterAdapter.exportFromDB(java.lang.String,java.lang.String,java.lang.String,java.lang.String,oracle.sql.STRUCT)";
CREATE ALIAS GEOR_EXPORT_TO_FILE_WF FOR "oracle.spatial.georaster.GeoRasterAdapter.exportFromDB(java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String,java.lang.String,oracle.sql.STRUCT)";

-- The database's own functions that 003's SQL uses, and constructors for data scripts (stand-ins).
CREATE SCHEMA IF NOT EXISTS SDO_GEOR;
CREATE ALIAS SDO_GEOR.INIT FOR "oracle.jdbc.driver.GeoRasterFunctions.init";
CREATE ALIAS SDO_GEOR.GETRASTERSUBSET FOR "oracle.jdbc.driver.GeoRasterFunctions.getRasterSubset";
CREATE ALIAS SDO_GEOR.GENERATESPATIALEXTENT FOR "oracle.jdbc.driver.GeoRasterFunctions.generateSpatialExtent";
CREATE SCHEMA IF NOT EXISTS MDSYS;
CREATE ALIAS MDSYS.SDO_GEORASTER FOR "oracle.jdbc.driver.GeoRasterFunctions.georaster";
CREATE ALIAS GEOR_RECTANGLE FOR "oracle.jdbc.driver.GeoRasterFunctions.rectangle(double,double,double,double)";
CREATE ALIAS GEOR_RASTERID FOR "oracle.jdbc.driver.GeoRasterFunctions.rasterId";
CREATE ALIAS GEOR_RASTERDATATABLE FOR "oracle.jdbc.driver.GeoRasterFunctions.rasterDataTable";
CREATE ALIAS GEOR_METADATA FOR "oracle.jdbc.driver.GeoRasterFunctions.metadata";
