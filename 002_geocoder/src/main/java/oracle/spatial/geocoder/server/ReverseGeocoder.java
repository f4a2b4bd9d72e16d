/*
 * Reverse geocodes a coordinate into the nearest street address using the road tables named by a
 * country profile. reverseGeocode checks the input, findRoad runs a spatial nearest-neighbour
 * query and builds a Road for each row read, and setHouseNumber and setHN place the point on each
 * road's geometry and give it a house number. The nearest road then gets settlement, municipality
 * and region names from setAreaName before it is turned into an address. Each query takes a
 * connection from the country profile through the shared ConnectionManager and hands it back to
 * that manager in a finally block.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.util.Logger;
import oracle.sql.ARRAY;

/**
 * This class reverse geocodes a location and returns the nearest address.
 */
public class ReverseGeocoder {

  /**
   * Shared by all instances; both query methods log their errors here, and setAreaName only logs
   * them.
   */
  private static Logger log = Logger.getLogger(ReverseGeocoder.class.getName());
  ConnectionManager connectionManager;
  GeocoderConfig cfg;

  /**
   * Maps a country code to a profile that supplies table names, area levels, the primary language
   * code and database connections.
   */
  private CountryProfileList countryProfiles = null;

  /**
   * Constructor for ReverseGeocoder.
   *
   * @param cfg geocoder config
   * @throws GeocoderException in case of geocoder specific errors
   */
  public ReverseGeocoder(GeocoderConfig cfg) throws GeocoderException {
    this.cfg = cfg;
    connectionManager = new ConnectionManager();
    // cfg must be assigned first because the profile list is built from this.cfg.
    countryProfiles = new CountryProfileList(this.cfg, connectionManager);
  }

  /**
   *
   * this methods can be used to use connection supplied by application
   * @throws oracle.spatial.geocoder.server.GeocoderException
  */
  public ReverseGeocoder(Connection c,String schema) throws GeocoderException {
    // Uses a fixed configuration instead of one supplied by the caller.
    cfg = new GeocoderConfig(75,4);
    // Wraps the application's own connection, so queries run on it and not on connections this
    // class opens.
    connectionManager = new ConnectionManager(c);
    countryProfiles = new CountryProfileList(cfg, connectionManager,schema);
  }

  public CountryProfile getCountryProfile(String country) {
    // May return null, and reverseGeocode treats null as an unsupported country.
    return countryProfiles.getCountryProfile(country);
  }
  /**
   * Returns the list of supported country codes; not implemented.
   *
   * @return always null
   */
  public ArrayList getCountryList() {
    return null;
  }

  /**
   * Intended for batch processing of records; not implemented.
   *
   * @param args an ArrayList of GeocoderAddress objects.
   * @return always null
   * @throws LBSException warpper over any exceptions occuring during this method call
   */
  public ArrayList batchReverseGeocode(ArrayList args) throws LBSException {
    return null;


  }

  /**
   * Reverse geocodes a location.
   *
   * @param addr GeocoderAddress object without city,state and country information
   * @return GeocoderAddress object without or with partial city, state and country information
   * @throws LBSException LBSException
   */
  public GeocoderAddress reverseGeocode(GeocoderAddress addr) throws LBSException {
    // Input the method cannot handle gives null, while a valid request that matches no road gives
    // an empty address at the road == null check.
    if (addr.country == null) {
      return null;
    }
    CountryProfile country = countryProfiles.getCountryProfile(addr.country);
    if (country == null) {
      return null;
    }
    if (addr.coordinates == null) {
      return null;
    }

    Road road = findRoad(country, addr);
    if (road == null) {
      return new GeocoderAddress();
    }

    // Must run before toAddress because it fills road.area.
    setAreaName(country, road);
    return road.toAddress(country, addr);
  }

  private void setAreaName(CountryProfile country, Road road) {
    int munLevel = country.getMunicipalityLevel();
    int regLevel = country.getRegionLevel();
    boolean treatSettlementAsCity = country.treatSettlementAsCity();

    // Builds a one-row query over the same area table as aliases a, b and c. Example with both
    // levels allowed: "select a.real_name ,b.real_name,c.real_name from T a , T b , T c where
    // a.area_id=<settlementId> … and b.area_id=<municipalityId> … and a.level<N>_area_id=c.area_id
    // …", where N is the region level. Every alias is filtered to the primary language. If only
    // the region is allowed, its name is column 2, not 3.
    String str = new StringBuffer()
        .append("select a.real_name ")
        .append(country.municipalityIsAllowed() ? ",b.real_name" : " ")
        .append(country.regionIsAllowed() ? ",c.real_name " : " ")
        .append("from ").append(country.getAreaTableName()).append(" a ")
        .append(country.municipalityIsAllowed()
                ? new StringBuffer().append(", ").append(country.getAreaTableName()).append(" b ").toString()
                : " ")
        .append(country.regionIsAllowed() ?
                new StringBuffer().append(", ").append(country.getAreaTableName()).append(" c ").toString()
                : " ")
        .append("where a.area_id=").append(road.settlementId)
        .append(" and a.lang_code='").append(country.getPrimaryLangCode())
        .append("' ")
        .append(country.municipalityIsAllowed()
                ? new StringBuffer().append(" and b.area_id=").append(road.municipalityId).
                append(" and b.lang_code='").append(country.getPrimaryLangCode()).append("' ").toString()
                : " ")
        .append(country.regionIsAllowed()
        ? new StringBuffer().append(" and a.level").append(country.getRegionLevel()).
        append("_area_id=c.area_id and c.lang_code='").append(country.getPrimaryLangCode()).append("' ").toString()
        : " ")
        .append(" and rownum<2").toString();

    Statement stmt = null;
    ResultSet rs = null;
    Connection conn = null;

    String settlementName = null;
    String municipalityName = null;
    String regionName = null;
    Road[] rec = new Road[10];
    double[] iptdist = new double[10];

    try {
      conn = country.getConnection(connectionManager);
      stmt = conn.createStatement();
      rs = stmt.executeQuery(str);
      // "rownum<2" allows at most one row. If no row matches, all three names stay null and a
      // Settlement is still built from them.
      while (rs.next()) {
        settlementName = rs.getString(1);
        if (country.municipalityIsAllowed()) {
          municipalityName = rs.getString(2);
          if (country.regionIsAllowed()) regionName = rs.getString(3);
        }
        else if (country.regionIsAllowed()) regionName = rs.getString(2);
      }
      // Runs inside the try, so if the query fails the error is only logged and road.area keeps
      // its earlier value.
      road.area = new Settlement(country, settlementName, municipalityName, regionName);
      road.area.realName = settlementName;

    } catch (Exception e) {
      log.error(e);
    } //end catch
    finally {
      // Each close has its own try so that one failure cannot skip the later steps. The connection
      // goes back to connectionManager rather than being closed.
      try {
        if (rs != null) {
          rs.close();
        }
      } catch (Exception e) {
        log.error(e);
      }
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        log.error(e);
      }
      try {
        if (conn != null) {
          connectionManager.release(conn);
        }
      } catch (Exception e) {
        log.error(e);
      }
    } //  end finally
  }

  private Road findRoad(CountryProfile country, GeocoderAddress addr) throws LBSException {
    //find the nearest road segments and interpolate the house number on each
    int i;
    // Asks SDO_NN for the three nearest segments to a 2-D point (type 2001). SDO_NN_DISTANCE(1)
    // reads the distance tied to the operator tag 1, and the rows are sorted by it. When the
    // coordinates carry a third value, that value is cast to int and used as the SRID; otherwise
    // the country's SRID is used. Segments join their road on road_id and the partition key, and
    // only road names in the primary language are kept.
    String str =
        new StringBuffer().append("select /*+ INDEX(a IDX").append(country.getTableSuffix()).append("_ROAD_GEOM) ")
        .append("INDEX(b IDX").append(country.getTableSuffix()).append("_ROAD_ID) USE_NL(a b) */ ")
        .append("a.road_segment_id, a.L_ADDR_FORMAT, a.R_ADDR_FORMAT,")
        .append("a.L_ADDR_SCHEME, a.R_ADDR_SCHEME, a.L_START_HN, a.L_END_HN,")
        .append("a.R_START_HN, a.R_END_HN, a.POSTAL_CODE, a.L_START_HN2, ")
        .append("a.L_END_HN2, a.R_START_HN2, a.R_END_HN2, a.")
        .append(country.getPartitionKeyColumnName()).append(", ")
        .append("a.geometry.sdo_ordinates, b.name, b.SETTLEMENT_ID, b.MUNICIPALITY_ID, ")
        .append("b.country_code_2, mdsys.SDO_NN_DISTANCE(1) dist ")
        .append("from ").append(country.getRoadSegmentTableName()).append(" a, ").append(country.getRoadTableName()).append(" b ")
        .append("where SDO_NN(a.geometry, mdsys.sdo_geometry(2001,")
        .append(addr.coordinates.length == 3 ? new StringBuffer().append( ( (int) addr.coordinates[2]) + "").toString() :
                country.getSrid())
        .append(", mdsys.sdo_point_type(")
        .append(addr.coordinates[0]).append(",").append(addr.coordinates[1]).append(",null), null, null), 'SDO_NUM_RES=3', 1)='TRUE' ")
        .append(" and a.road_id=b.road_id and a.")
        .append(country.getPartitionKeyColumnName()).append("=b.")
        .append(country.getPartitionKeyColumnName())
        .append(" and b.lang_code='")
        .append(country.getPrimaryLangCode()).append("' order by dist")
        .toString();

    Statement stmt = null;
    ResultSet rs = null;
    Connection conn = null;
    LBSException excep = null;

    Road[] rec = new Road[10];
    double[] iptdist = new double[10];
    try {
      conn = country.getConnection(connectionManager);
      stmt = conn.createStatement();
      rs = stmt.executeQuery(str);
      // Reads at most rec.length rows. Columns 11 to 14 are not read, and column 15, the partition
      // key value, goes into dca.
      for (i = 0;i < rec.length && rs.next();i++) {
        rec[i] = new Road(country);
        rec[i].segmentId = rs.getInt(1);
        rec[i].leftAddressFormat = rs.getString(2);
        rec[i].rightAddressFormat = rs.getString(3);
        rec[i].leftAddressScheme = rs.getString(4);
        rec[i].rightAddressScheme = rs.getString(5);
        rec[i].leftStartHouseNumber = rs.getInt(6);
        rec[i].leftEndHouseNumber = rs.getInt(7);
        rec[i].rightStartHouseNumber = rs.getInt(8);
        rec[i].rightEndHouseNumber = rs.getInt(9);
        rec[i].postalCode = rs.getString(10);

        rec[i].dca = rs.getInt(15);
        // The geometry ordinates arrive as a flat array of lon,lat pairs, which setHouseNumber
        // walks two values at a time.
        rec[i].ordinates = ( (ARRAY) rs.getArray(16)).getDoubleArray();
        rec[i].streetName = rs.getString(17);
        rec[i].settlementId = rs.getInt(18);
        rec[i].municipalityId = rs.getInt(19);
        rec[i].countryCode = rs.getString(20);
        rec[i].matchVector = "";
        rec[i].matchCode = 1;
        // Must come after the house-number ranges, schemes and ordinates are set, because setHN
        // reads them.
        setHouseNumber(rec[i], addr.coordinates[0], addr.coordinates[1]);
        iptdist[i] = rs.getDouble(21);
      } //end for
    } catch (Exception e) {
      // The exception is held until cleanup has run, so the connection is released before it is
      // thrown.
      excep = new LBSException("Error in ReverseGeocoder", e);
      log.error(e);
    } //end catch
    finally {
      try {
        if (rs != null) {
          rs.close();
        }
      } catch (Exception e) {
        log.error(e);
      }
      try {
        if (stmt != null) {
          stmt.close();
        }
      } catch (Exception e) {
        log.error(e);
      }
      try {
        if (conn != null) {
          connectionManager.release(conn);
        }
      } catch (Exception e) {
        log.error(e);
      }
    } //  end finally
    if (excep != null) {
      throw excep;
    }
    else {
      // Thanks to "order by dist", the first row is the nearest. rec[0] is null when the query
      // returns no rows.
      return rec[0];
    }
  }

  // tells whether the point (tlon, tlat) lies on the left of the segment (lon1, lat1)-(lon2, lat2)
  private boolean isOnLeftSide(double lon1, double lat1,
                               double lon2, double lat2, double tlon, double tlat) {
    // Sides are judged relative to travel from point 1 to point 2. Points exactly on a sloped line
    // count as left.
    boolean onLeft = true;
    if (lon1 == lon2) {
      // Vertical segment: a point east of it is on the right when heading north, and the flip
      // handles southbound segments.
      if (tlon > lon1) {
        onLeft = false;
      }
      if (lat1 > lat2) {
        onLeft = !onLeft;
      }
    }
    else if (lat1 == lat2) {
      // Horizontal segment: a point south of it is on the right when heading east, and the flip
      // handles westbound segments.
      if (tlat < lat1) {
        onLeft = false;
      }
      if (lon1 > lon2) {
        onLeft = !onLeft;
      }
    }
    else {
      // Compares tlat with the segment's line y = m·x + c at tlon. For (0,0)→(2,2) and the point
      // (1,0), the line gives 1 > 0, so onLeft is false (right of a north-east segment).
      if ( ( (lat1 - lat2) / (lon1 - lon2)) * tlon +
          ( (lon2 * lat1 - lon1 * lat2) / (lon2 - lon1)) >
          tlat) {
        onLeft = false;
      }
      if (lon1 > lon2) {
        onLeft = !onLeft;
      }
    }
    return onLeft;
  }

  // projects the point onto the nearest part of the road geometry and derives
  // the side, the relative position along the road and the house number
  private void setHouseNumber(Road road, double tlon, double tlat) {
    boolean onLeft = true;
    boolean onNode = false;
    double relativeDist = 0;
    double lon1, lat1, lon2, lat2;
    int counter = 1;
    double totalDist = 0.0;
    // The first vertex is the first candidate for the projected point, and the first segment gives
    // the first side. If the point lies on that vertex, the loop is skipped and percent becomes 0.
    double ipt_lon = road.ordinates[0];
    double ipt_lat = road.ordinates[1];
    double ipt_dist = Math.sqrt( (ipt_lon - tlon) * (ipt_lon - tlon) +
                                 (ipt_lat - tlat) * (ipt_lat - tlat));
    lon2 = ipt_lon;
    lat2 = ipt_lat;
    onLeft = isOnLeftSide(ipt_lon, ipt_lat, road.ordinates[2], road.ordinates[3], tlon, tlat);
    if (ipt_dist > 0) {
      // For each segment, the nearest point is the perpendicular foot when it falls inside the
      // segment, else the segment's end vertex. totalDist is the length up to that vertex, so
      // relativeDist is totalDist minus the distance from the projection to that vertex. Example:
      // vertices (0,0),(4,0),(4,3) and the point (2,1) project to (2,0) at distance 1, so
      // relativeDist is 2, totalDist is 7 and percent is about 0.286.
      for (int i = 2; i < road.ordinates.length; i += 2) {
        lon1 = lon2;
        lat1 = lat2;
        lon2 = road.ordinates[i];
        lat2 = road.ordinates[i + 1];

        totalDist += Math.sqrt( (lon2 - lon1) * (lon2 - lon1) +
                                (lat2 - lat1) * (lat2 - lat1));

        if (ipt_dist == 0.0) {
          onNode = true;
        }

        // Zero-length segments add nothing to totalDist and are skipped.
        if (!onNode && (lon2 != lon1 || lat2 != lat1)) {
          if (lon1 == lon2) {
            if (lat2 <= tlat && lat1 >= tlat || lat2 >= tlat && lat1 <= tlat) {
              double LDist = Math.abs(tlon - lon2);
              if (LDist < ipt_dist) {
                ipt_lon = lon2;
                ipt_lat = tlat;
                ipt_dist = LDist;
                relativeDist = totalDist - Math.abs(lat2 - tlat);
                onLeft = isOnLeftSide(lon1, lat1, lon2, lat2, tlon, tlat);
              }
            }
            else {
              double NDist = Math.
                  sqrt( (lon2 - tlon) * (lon2 - tlon) + (lat2 - tlat) * (lat2 - tlat));
              if (NDist < ipt_dist) {
                ipt_lon = lon2;
                ipt_lat = lat2;
                ipt_dist = NDist;
                relativeDist = totalDist;
                onLeft = isOnLeftSide(lon1, lat1, lon2, lat2, tlon, tlat);
              }
            }
          }
          else if (lat1 == lat2) {
            if (lon2 <= tlon && lon1 >= tlon || lon2 >= tlon && lon1 <= tlon) {
              double LDist = Math.abs(tlat - lat2);
              if (LDist < ipt_dist) {
                ipt_lon = tlon;
                ipt_lat = lat2;
                ipt_dist = LDist;
                relativeDist = totalDist - Math.abs(lon2 - tlon);
                onLeft = isOnLeftSide(lon1, lat1, lon2, lat2, tlon, tlat);
              }
            }
            else {
              double NDist = Math.
                  sqrt( (lon2 - tlon) * (lon2 - tlon) + (lat2 - tlat) * (lat2 - tlat));
              if (NDist < ipt_dist) {
                ipt_lon = lon2;
                ipt_lat = lat2;
                ipt_dist = NDist;
                relativeDist = totalDist;
                onLeft = isOnLeftSide(lon1, lat1, lon2, lat2, tlon, tlat);
              }
            }
          }
          else {
            double a = (lat2 - lat1) / (lon2 - lon1);
            double b = (lon2 * lat1 - lon1 * lat2) / (lon2 - lon1);
            // foot of the perpendicular from the point onto the segment's line
            double dipt_lon = (tlat + tlon * (lon2 - lon1) / (lat2 - lat1) -
                               b) /
                ( (a) -
                 (lon1 - lon2) / (lat2 - lat1));
            double dipt_lat = a * dipt_lon + b;
            double MDist = 0.0;
            // The segment is neither vertical nor horizontal, so checking that the foot's
            // longitude lies between the endpoints is enough to place it on the segment.
            if (dipt_lon <= lon1 && dipt_lon >= lon2 ||
                dipt_lon >= lon1 && dipt_lon <= lon2) {
              MDist = Math.
                  sqrt( (dipt_lon - tlon) * (dipt_lon - tlon) +
                       (dipt_lat - tlat) * (dipt_lat - tlat));
              if (MDist < ipt_dist) {
                ipt_lon = dipt_lon;
                ipt_lat = dipt_lat;
                ipt_dist = MDist;
                relativeDist = totalDist -
                    Math.sqrt( (lon2 - dipt_lon) * (lon2 - dipt_lon) +
                              (lat2 - dipt_lat) * (lat2 - dipt_lat));
                onLeft = isOnLeftSide(lon1, lat1, lon2, lat2, tlon, tlat);
              }
            }
            else {
              MDist = Math.
                  sqrt( (lon2 - tlon) * (lon2 - tlon) +
                       (lat2 - tlat) * (lat2 - tlat));
              if (MDist < ipt_dist) {
                ipt_lon = lon2;
                ipt_lat = lat2;
                ipt_dist = MDist;
                relativeDist = totalDist;
                onLeft = isOnLeftSide(lon1, lat1, lon2, lat2, tlon, tlat);
              }
            }
          }

        }
      } //for
    } //if ipt_dist>0

    // Avoids 0/0 when the loop was skipped and totalDist is still 0.
    if (relativeDist == 0.0) {
      road.percent = 0.0;
    }
    else {
      road.percent = relativeDist / totalDist;
    }

    road.side = onLeft ? 'L' : 'R';
    road.locLongitude = ipt_lon;
    road.locLatitude = ipt_lat;
    setHN(road, ipt_dist);
  }

  private void setHN(Road road, double dist) {
    String addrSchemeNonNull = null;
    String addrFormat = null;
    int hn = 0, hn1 = 0, hn2 = 0;

    // A point lying on the road has no side, so the left side is used if it has a scheme, then the
    // right. With neither, no house number is set.
    if (dist == 0.0) {
      if (road.leftAddressScheme != null) {
        road.side = 'L';
      }
      else if (road.rightAddressScheme != null) {
        road.side = 'R';
      }
      else {
        return;
      }
    }
    if (road.side == 'L') {
      hn1 = road.leftStartHouseNumber;
      hn2 = road.leftEndHouseNumber;
      addrSchemeNonNull = road.leftAddressScheme;
      addrFormat = road.leftAddressFormat;
    }
    else {
      hn1 = road.rightStartHouseNumber;
      hn2 = road.rightEndHouseNumber;
      addrSchemeNonNull = road.rightAddressScheme;
      addrFormat = road.rightAddressFormat;
    }

    if (addrSchemeNonNull == null) {
      return;
    }
    // Interpolates linearly along the chosen side and truncates to an int. For the range 1..99 at
    // percent 0.286, this gives 1 + 28.0 = 29.
    hn = (int) (hn1 + (hn2 - hn1) * road.percent);
    // "O" and "E" push the number onto the right parity by adding one. If that goes past both
    // range ends, it steps back two. For example, range 1..10 with scheme "O" at percent 1 gives
    // 10, then 11, then 9. Any other scheme keeps the interpolated value.
    if (addrSchemeNonNull.equals("O")) {
      if (hn % 2 == 0) {
        hn += 1;
        if (hn > hn1 && hn > hn2) {
          hn -= 2;
        }
      }
    }
    else if (addrSchemeNonNull.equals("E")) {
      if (hn % 2 != 0) {
        hn += 1;
        if (hn > hn1 && hn > hn2) {
          hn -= 2;
        }
      }
    }

    road.houseNumber = hn;
  }
}
