-- 002's made-up US data: BOSTON (SUFFOLK county) and CAMBRIDGE (MIDDLESEX county) in MASSACHUSETTS. The BOSTON
-- streets are blocks of 007's grid network (x = lon, y = lat, degrees), under its edge ids: 1ST ST (edges 1-3),
-- 2ND ST (20-21), A AVE (381-383); CAMBRIDGE has MAIN ST and RTE 9 (type before the name). Block k of a street
-- holds house numbers 100(k-1)+1 to 100k-1 (odd and even on opposite sides). No country but US.
-- Re-runnable: MERGE replaces what is there, so a connection's INIT=RUNSCRIPT may run it again while others read.
-- Levels: 1 region (state), 2 municipality (county), 3 settlement (city); region areas cached; prefix, suffix and
-- street type kept apart from the base name.
MERGE INTO GC_COUNTRY_PROFILE KEY (COUNTRY_CODE_2) VALUES ('UNITED STATES', 'US', 'USA', 'ENG', NULL, NULL, NULL, 3, 3, 2, 1, 'N', 'N',
  3, 'US', 'N', 'Y', 'Y', 'Y', 'Y', 'Y', '1.0');
MERGE INTO GC_PARSER_PROFILES KEY (COUNTRY_CODE_2) VALUES ('US', NULL,
'<address_format country="US" postal_code="[0-9]{5}" postal_addon="[0-9]{4}">
  <street_type abbr="ST" full="STREET"/> <street_type abbr="AVE" full="AVENUE"/> <street_type abbr="RD" full="ROAD"/>
  <street_type abbr="BLVD" full="BOULEVARD"/> <street_type abbr="DR" full="DRIVE"/> <street_type abbr="LN" full="LANE"/>
  <street_type abbr="PL" full="PLACE"/> <street_type abbr="SQ" full="SQUARE"/>
  <street_type abbr="RTE" full="ROUTE" before="true"/> <street_type abbr="HWY" full="HIGHWAY" before="true"/>
  <prefix abbr="N" full="NORTH"/> <prefix abbr="S" full="SOUTH"/> <prefix abbr="E" full="EAST"/> <prefix abbr="W" full="WEST"/>
  <suffix abbr="N" full="NORTH"/> <suffix abbr="S" full="SOUTH"/> <suffix abbr="E" full="EAST"/> <suffix abbr="W" full="WEST"/>
  <sec_unit abbr="APT" full="APARTMENT"/> <sec_unit abbr="STE" full="SUITE"/> <sec_unit abbr="FL" full="FLOOR"/>
  <region abbr="MA" full="MASSACHUSETTS"/> <region abbr="NH" full="NEW HAMPSHIRE"/> <region abbr="NY" full="NEW YORK"/>
  <region abbr="RI" full="RHODE ISLAND"/> <region abbr="VT" full="VERMONT"/>
</address_format>');
-- Areas, one row per search name (MA and MASSACHUSETTS).
MERGE INTO GC_AREAUS KEY (AREA_ID, AREA_NAME) VALUES
(1, 'MASSACHUSETTS', 'MASSACHUSETTS', 'ENG', 1, 1, NULL, NULL, NULL, NULL, NULL, NULL, -71.06, 42.36, NULL, NULL, 'US', 1),
(1, 'MA', 'MASSACHUSETTS', 'ENG', 1, 1, NULL, NULL, NULL, NULL, NULL, NULL, -71.06, 42.36, NULL, NULL, 'US', 1),
(10, 'SUFFOLK', 'SUFFOLK', 'ENG', 2, 1, 10, NULL, NULL, NULL, NULL, NULL, -71.098175, 42.33, 2, '02118', 'US', 1),
(11, 'MIDDLESEX', 'MIDDLESEX', 'ENG', 2, 1, 11, NULL, NULL, NULL, NULL, NULL, -71.088, 42.362, 1001, '02139', 'US', 1),
(100, 'BOSTON', 'BOSTON', 'ENG', 3, 1, 10, 100, NULL, NULL, NULL, NULL, -71.098175, 42.33, 2, '02118', 'US', 1),
(101, 'CAMBRIDGE', 'CAMBRIDGE', 'ENG', 3, 1, 11, 101, NULL, NULL, NULL, NULL, -71.088, 42.362, 1001, '02139', 'US', 1);
MERGE INTO GC_ROADUS KEY (ROAD_ID) VALUES
(1, 100, 10, 1, 'ENG', '1ST ST', '1ST', NULL, NULL, NULL, 'ST', 'N', 1, 150, 299, 'R', 'L', 'R',
 -71.1, 42.33, -71.098175, 42.33, -71.09635, 42.33, 1, 2, 3, '02118', 'US', 1, NULL),
(2, 100, 10, 1, 'ENG', '2ND ST', '2ND', NULL, NULL, NULL, 'ST', 'N', 1, 101, 199, 'R', 'R', 'R',
 -71.1, 42.3309, -71.098785, 42.3309, -71.097565, 42.3309, 20, 21, 21, '02118', 'US', 1, NULL),
(3, 100, 10, 1, 'ENG', 'A AVE', 'A', NULL, NULL, NULL, 'AVE', 'N', 1, 150, 299, 'L', 'R', 'L',
 -71.1, 42.33, -71.1, 42.33135, -71.1, 42.3327, 381, 382, 383, '02119', 'US', 1, NULL),
(4, 101, 11, 1, 'ENG', 'MAIN ST', 'MAIN', NULL, NULL, NULL, 'ST', 'N', 1, 101, 199, 'R', 'R', 'R',
 -71.09, 42.362, -71.088, 42.362, -71.086, 42.362, 1001, 1002, 1002, '02139', 'US', 1, NULL),
(5, 101, 11, 1, 'ENG', 'RTE 9', '9', NULL, NULL, 'RTE', NULL, 'N', 1, 50, 99, 'R', 'L', 'R',
 -71.086, 42.362, -71.085, 42.363, -71.084, 42.364, 1003, 1003, 1003, '02139', 'US', 1, NULL);
-- Segments: ROAD_SEGMENT_ID, ROAD_ID, formats, schemes (L, R), range, L range, R range, HN2 (4), postal code,
-- partition, line.
MERGE INTO GC_ROAD_SEGMENTUS KEY (ROAD_SEGMENT_ID) VALUES
(1, 1, 'N', 'N', 'E', 'O', 1, 99, 2, 98, 1, 99, NULL, NULL, NULL, NULL, '02118', 1,
 SDO_LINE(8307, -71.1, 42.33, -71.098785, 42.33)),
(2, 1, 'N', 'N', 'E', 'O', 101, 199, 102, 198, 101, 199, NULL, NULL, NULL, NULL, '02118', 1,
 SDO_LINE(8307, -71.098785, 42.33, -71.097565, 42.33)),
(3, 1, 'N', 'N', 'E', 'O', 201, 299, 202, 298, 201, 299, NULL, NULL, NULL, NULL, '02118', 1,
 SDO_LINE(8307, -71.097565, 42.33, -71.09635, 42.33)),
(20, 2, 'N', 'N', 'E', 'O', 1, 99, 2, 98, 1, 99, NULL, NULL, NULL, NULL, '02118', 1,
 SDO_LINE(8307, -71.1, 42.3309, -71.098785, 42.3309)),
(21, 2, 'N', 'N', 'E', 'O', 101, 199, 102, 198, 101, 199, NULL, NULL, NULL, NULL, '02118', 1,
 SDO_LINE(8307, -71.098785, 42.3309, -71.097565, 42.3309)),
(381, 3, 'N', 'N', 'O', 'E', 1, 99, 1, 99, 2, 98, NULL, NULL, NULL, NULL, '02119', 1,
 SDO_LINE(8307, -71.1, 42.33, -71.1, 42.3309)),
(382, 3, 'N', 'N', 'O', 'E', 101, 199, 101, 199, 102, 198, NULL, NULL, NULL, NULL, '02119', 1,
 SDO_LINE(8307, -71.1, 42.3309, -71.1, 42.3318)),
(383, 3, 'N', 'N', 'O', 'E', 201, 299, 201, 299, 202, 298, NULL, NULL, NULL, NULL, '02119', 1,
 SDO_LINE(8307, -71.1, 42.3318, -71.1, 42.3327)),
(1001, 4, 'N', 'N', 'E', 'O', 1, 99, 2, 98, 1, 99, NULL, NULL, NULL, NULL, '02139', 1,
 SDO_LINE(8307, -71.09, 42.362, -71.088, 42.362)),
(1002, 4, 'N', 'N', 'E', 'O', 101, 199, 102, 198, 101, 199, NULL, NULL, NULL, NULL, '02139', 1,
 SDO_LINE(8307, -71.088, 42.362, -71.086, 42.362)),
(1003, 5, 'N', 'N', 'E', 'O', 1, 99, 2, 98, 1, 99, NULL, NULL, NULL, NULL, '02139', 1,
 SDO_LINE(8307, -71.086, 42.362, -71.085, 42.363, -71.084, 42.364));
MERGE INTO GC_POIUS KEY (POI_ID) VALUES
(1, 'CITY HALL', 'ENG', 150, '1ST ST', 'BOSTON', 'SUFFOLK', 'MASSACHUSETTS', '02118', 2, 'L', -71.098175, 42.33, 1,
 0.5, 100, 10, 1, 'US'),
(2, 'CENTRAL LIBRARY', 'ENG', 150, 'MAIN ST', 'CAMBRIDGE', 'MIDDLESEX', 'MASSACHUSETTS', '02139', 1002, 'L', -71.087,
 42.362, 1, 0.5, 101, 11, 1, 'US');
MERGE INTO GC_POSTAL_CODEUS KEY (POSTAL_CODE) VALUES
('02118', 'BOSTON', 'SUFFOLK', 'MASSACHUSETTS', 'ENG', 100, 10, 1, -71.098175, 42.3305, 2, 'US', 1),
('02119', 'BOSTON', 'SUFFOLK', 'MASSACHUSETTS', 'ENG', 100, 10, 1, -71.1, 42.33135, 382, 'US', 1),
('02139', 'CAMBRIDGE', 'MIDDLESEX', 'MASSACHUSETTS', 'ENG', 101, 11, 1, -71.088, 42.362, 1001, 'US', 1);
