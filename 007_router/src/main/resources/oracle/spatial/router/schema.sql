-- 007's tables (route server, routing engine, test programs). Re-runnable.
-- partition: one serialized Partition per row (read by engine.Partition.readPartition); 0 holds the highways.
CREATE TABLE IF NOT EXISTS partition (partition_id NUMBER PRIMARY KEY, subnetwork BLOB);
-- edge: every directed edge, the opposite direction under the negated id; partition_id is its start node's.
CREATE TABLE IF NOT EXISTS edge (edge_id NUMBER PRIMARY KEY, partition_id NUMBER NOT NULL, divider CHAR(1) NOT NULL);
-- edge_info: what SDO_ROUTER_PARTITION.get_edge_info and get_geometry_info answer, per edge in its digitised
-- (positive id) direction: street name, the edge id where a ramp run ends (0 = none), exit info "num:name:dest",
-- and the line's ordinates "x1,y1,x2,y2,...".
CREATE TABLE IF NOT EXISTS edge_info (edge_id NUMBER PRIMARY KEY, name VARCHAR2(64),
  ramp_end_link NUMBER DEFAULT 0 NOT NULL, exit_info VARCHAR2(128), ordinates VARCHAR2(4000) NOT NULL);
-- route_test_instances: one row per route AutomatedEngineTester computes (times in ms, distance in miles, time in
-- minutes); the route line is an SDO_GEOMETRY, kept as the stand-in keeps object types (a serialized STRUCT).
CREATE TABLE IF NOT EXISTS route_test_instances (src_edge_id NUMBER, src_percent NUMBER, dst_edge_id NUMBER,
  dst_percent NUMBER, route_type VARCHAR2(16), distance_weight NUMBER, time_weight NUMBER, src_lookup_ms NUMBER,
  dst_lookup_ms NUMBER, route_ms NUMBER, total_ms NUMBER, total_expanded NUMBER, source_expanded NUMBER,
  highway_expanded NUMBER, destination_expanded NUMBER, route_count NUMBER, miles NUMBER, minutes NUMBER,
  num_segments NUMBER, route_geometry JAVA_OBJECT, test_date DATE);
