-- 006_server: a small RDFS rulebase (RDFS) and model (FAMILY). Load after schema.sql.
CREATE TABLE MDSYS.RDFR_RDFS (
  RULE_NAME   VARCHAR2(30) PRIMARY KEY,
  ANTECEDENTS VARCHAR2(4000),
  FILTER      VARCHAR2(4000),
  CONSEQUENTS VARCHAR2(4000) NOT NULL
);
-- Rules without antecedents are axioms; RDFS3 and RDFS4B need the object variable to be ?O.
INSERT INTO MDSYS.RDFR_RDFS VALUES
  ('AXIOMS', NULL, NULL, '(rdf:type rdfs:range rdfs:Class) (rdfs:subClassOf rdfs:domain rdfs:Class)'),
  ('RDFS2',  '(?P rdfs:domain ?C) (?S ?P ?O)', NULL, '(?S rdf:type ?C)'),
  ('RDFS3',  '(?P rdfs:range ?C) (?S ?P ?O)', NULL, '(?O rdf:type ?C)'),
  ('RDFS4B', '(?S ?P ?O)', NULL, '(?O rdf:type rdfs:Resource)'),
  ('RDFS7',  '(?P rdfs:subPropertyOf ?Q) (?S ?P ?O)', NULL, '(?S ?Q ?O)'),
  ('RDFS9',  '(?C rdfs:subClassOf ?D) (?S rdf:type ?C)', NULL, '(?S rdf:type ?D)'),
  ('RDFS11', '(?C rdfs:subClassOf ?D) (?D rdfs:subClassOf ?E)', NULL, '(?C rdfs:subClassOf ?E)'),
  ('RDFS12', '(?P rdf:type rdfs:ContainerMembershipProperty)', NULL, '(?P rdfs:subPropertyOf rdfs:member)');

INSERT INTO MDSYS.RDF_VALUE$ (VALUE_ID, VALUE_NAME, VALUE_TYPE, LITERAL_TYPE) VALUES
  (1, 'http://www.w3.org/1999/02/22-rdf-syntax-ns#type', 'UR', NULL),
  (2, 'http://www.w3.org/2000/01/rdf-schema#subClassOf', 'UR', NULL),
  (3, 'http://www.w3.org/2000/01/rdf-schema#domain', 'UR', NULL),
  (4, 'http://www.w3.org/2000/01/rdf-schema#range', 'UR', NULL),
  (5, 'http://www.w3.org/1999/02/22-rdf-syntax-ns#_1', 'UR', NULL),
  (10, 'http://example.org/family#Mother', 'UR', NULL),
  (11, 'http://example.org/family#Parent', 'UR', NULL),
  (12, 'http://example.org/family#Person', 'UR', NULL),
  (13, 'http://example.org/family#hasChild', 'UR', NULL),
  (14, 'http://example.org/family#age', 'UR', NULL),
  (15, 'http://example.org/family#alice', 'UR', NULL),
  (16, 'http://example.org/family#bob', 'UR', NULL),
  (17, 'http://example.org/family#cathy', 'UR', NULL),
  (18, 'http://example.org/family#children', 'UR', NULL),
  (19, 'http://www.w3.org/2001/XMLSchema#decimal', 'UR', NULL),
  (20, '12', 'TL', 'http://www.w3.org/2001/XMLSchema#decimal');

CREATE TABLE "MDSYS"."RDFM_FAMILY" (
  START_NODE_ID     NUMBER(38) NOT NULL,
  P_VALUE_ID        NUMBER(38) NOT NULL,
  CANON_END_NODE_ID NUMBER(38) NOT NULL,
  END_NODE_ID       NUMBER(38) NOT NULL
);
INSERT INTO "MDSYS"."RDFM_FAMILY" VALUES
  (10, 2, 11, 11),   -- Mother subClassOf Parent
  (11, 2, 12, 12),   -- Parent subClassOf Person
  (13, 3, 11, 11),   -- hasChild domain Parent
  (13, 4, 12, 12),   -- hasChild range Person
  (14, 4, 19, 19),   -- age range xsd:decimal
  (15, 13, 16, 16),  -- alice hasChild bob
  (16, 14, 20, 20),  -- bob age 12
  (17, 1, 10, 10),   -- cathy type Mother
  (18, 5, 15, 15);   -- children rdf:_1 alice
