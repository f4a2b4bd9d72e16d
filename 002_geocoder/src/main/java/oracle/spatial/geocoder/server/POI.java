/*
 * Looks up points of interest by name in the country's POI table and turns the best candidates
 * into geocoded addresses. A POI built from the request holds the search name and postal code.
 * resolve calls fetchPoi, which runs one LIKE query per admin area, or one unrestricted query, and
 * builds a POI for each accepted row. Each candidate is scored by name and postal code and given a
 * match code through setMatchCode. resolve then takes candidates from a Sorter and keeps those
 * near the best score, and toAddress copies a chosen POI into a GeocoderAddress, taking id,
 * country and match mode from the request address.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.MatchMode;
import oracle.spatial.util.Logger;

public class POI {
	
	private static Logger log = Logger.getLogger("oracle.lbs.geocoder.server.AdminAreaTable");
	
	/**
	 * Score that resolve treats as a perfect best: when the first candidate reaches it, any later
	 * candidate with a lower score ends the list.
	 */
	static final int MAX_MATCH_SCORE = 300;
	
	CountryProfile countryProfile = null;                   
	String poiName = null;
	int poiId = -1;
	String languageCode = null;
	String feutureCode = null;
	int houseNumber = -1;
	String streetName = null;
	String settlementName = null;
	String municipalityName = null;
	String realSettlementName = null;
	String regionName = null;
	String postalCode = null;
	
	int roadSegmentId = -1;
	String side = null;
	/**
	 * 1000 lies outside any valid longitude or latitude; fetchPoi overwrites both from the row.
	 */
	double longitude = 1000;
	double latitude = 1000;
	double percent = 0;
	String countryCode = null;
	/**
	 * Taken from the admin area when one restricted the query, otherwise from the country's
	 * partition key column (result column 14).
	 */
	int dca;
	
	/**
	 * Sum of a name part (200, or twice Road.editDistance) and a postal code part (100, or
	 * Road.editDistance) set in fetchPoi; resolve compares candidates by it.
	 */
	int matchScore = 0;
	int matchCode = 0;
	
	/**
	 * Built by setMatchCode and handed to the address as errorMessage; matchCode is derived from
	 * it.
	 */
	StringBuffer matchVector = null;
	AdminArea area = null;
	
	///////////////////////////////////////////////////////////////////////////
	// POI()
	//////////////////////////////////////////////////////////////////////////
	public POI(CountryProfile cp, String poiName) {
		this.countryProfile = cp;
		this.poiName = poiName;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// toAddress()
	//////////////////////////////////////////////////////////////////////////
	public GeocoderAddress toAddress(GeocoderAddress ga){
		GeocoderAddress address = new GeocoderAddress();
		address.id = ga.id;
		address.name = poiName;
		address.country = ga.country;
		address.dca = dca;
		address.street = streetName;
		// Zero or negative house numbers, including the -1 default, become an empty string.
		address.houseNumber = (houseNumber > 0) ? "" + houseNumber : "";
		address.edgeId = this.roadSegmentId;
        // Index 0 holds longitude and index 1 latitude.
        address.coordinates = new double [2];
        address.coordinates[0] = this.longitude;
        address.coordinates[1] = this.latitude;
        
        address.matchCode = this.matchCode;
        address.matchMode = ga.matchMode;
        address.errorMessage = this.matchVector;
        address.postalCode = this.postalCode;
        address.edgeId = roadSegmentId;
        address.percent = this.percent;
        // Only the first character of the side column is kept; a null or empty side leaves the
        // address side as it was.
        if(side != null && side.length() > 0){
        	address.side = side.charAt(0);
        }
        
        // Do not copy the postal code, st it the same as the original address or not depending on which one it matches 
   	    if(Road.stringsAreEqual(ga.postalCode, address.postalCode)){
   	    	address.postalAddonCode = ga.postalAddonCode;
   	        address.fullPostalCode = ga.fullPostalCode;
   	    }
   	    else{
   	        address.fullPostalCode = address.postalCode;
   	    }
        
      // With settlement-as-city profiles and a known municipality, the municipality becomes the
      // built-up area and the settlement the sub-area; otherwise the settlement is the built-up
      // area.
      if(countryProfile.treatSettlementAsCity() && (!Road.stringsAreEqual(this.municipalityName, null))){
    	  address.subArea = this.settlementName;
    	  address.builtUpArea = this.municipalityName;
    	  address.order1 = this.regionName;
      }
      else{
    	  address.builtUpArea = this.settlementName;
    	  address.order1 = this.regionName;
      }
      
      return address;
	}
	
		///////////////////////////////////////////////////////////////////////////
	// resolve()
	//////////////////////////////////////////////////////////////////////////	
	public ArrayList resolve(GeocoderConfig config, ConnectionManager conMgr, ArrayList adminAreas, MatchMode matchMode, int maxPoiNum) throws GeocoderException
	{
		// fetchPoi throws GeocoderException on any failure, so nothing below runs after a failed
		// lookup.
		ArrayList poiList = fetchPoi(config, conMgr, adminAreas, matchMode);
		
		ArrayList rc = null;
		Sorter iter = new Sorter(poiList);
		
		if(!iter.hasNext()){
			return new ArrayList(0);
		}
		
		// The first POI the Sorter yields sets the reference score that later candidates are
		// measured against.
		POI poi = (POI)iter.getNext();
		int bestMatchScore = poi.matchScore;
		
		rc = new ArrayList(4); 
		rc.add(poi);
		
		// At most maxPoiNum POIs are returned; the loop starts at 1 because the best one is
		// already in rc, so a maxPoiNum of 0 or 1 still returns that one.
		for(int i=1; i<maxPoiNum && iter.hasNext(); i++){
			poi = (POI)iter.getNext();
			// Example: a best of 280 keeps a candidate scoring 230 and stops at 229, since the
			// allowed margin is 50; a best of 300 stops at the first candidate below 300.
			if((bestMatchScore == MAX_MATCH_SCORE && poi.matchScore < bestMatchScore) || poi.matchScore < (bestMatchScore - 50)){
				// Quit all together if the score is not good
				break;
			}
			rc.add(poi);
		}
		return rc;
	}
	
	///////////////////////////////////////////////////////////////////////////
	// fetchPoi()
	//////////////////////////////////////////////////////////////////////////	
	private ArrayList fetchPoi(GeocoderConfig config, ConnectionManager conMgr, ArrayList areaList, MatchMode matchMode) throws GeocoderException
	{  
		 
		// Find POIs that match the POI name mentioned in the original address
		// Match the settlement, municipality or region if they are given
		String sql = new StringBuffer().
		                          append("select POI_ID, NAME, LANG_CODE, HOUSE_NUMBER, STREET_NAME, SETTLEMENT_NAME, MUNICIPALITY_NAME,REGION_NAME, POSTAL_CODE, ROAD_SEGMENT_ID, SIDE, LOC_LONG, LOC_LAT, ").
		                           append(countryProfile.getPartitionKeyColumnName()).
		                           append(", percent ").
		                           append(" from ").
		                           append(countryProfile.getPOITableName()).
		                           append(" where name like :1 and country_code_2 = :2").toString();
		
		
		// The three area-restricted variants differ from the base query only in the extra id
		// filter bound at :3, chosen by the area's kind in the loop below.
		String sqlForSettlement = new StringBuffer().
        append("select POI_ID, NAME, LANG_CODE, HOUSE_NUMBER, STREET_NAME, SETTLEMENT_NAME, MUNICIPALITY_NAME,REGION_NAME, POSTAL_CODE, ROAD_SEGMENT_ID, SIDE, LOC_LONG, LOC_LAT , ").
        append(countryProfile.getPartitionKeyColumnName()).
   		    append(", percent ").
		    append(" from ").
		    append(countryProfile.getPOITableName()).
		    append(" where name like :1 and country_code_2 = :2 and ").
		    append("settlement_id = :3").toString();
		
		String sqlForMunicipality = new StringBuffer().
	        append("select POI_ID, NAME, LANG_CODE, HOUSE_NUMBER, STREET_NAME, SETTLEMENT_NAME, MUNICIPALITY_NAME,REGION_NAME, POSTAL_CODE, ROAD_SEGMENT_ID, SIDE, LOC_LONG, LOC_LAT , ").
	        append(countryProfile.getPartitionKeyColumnName()).
	    	    append(", percent ").
			    append(" from ").
			    append(countryProfile.getPOITableName()).
			    append(" where name like :1 and country_code_2 = :2 and ").
			    append("municipality_id = :3").toString();
		
		String sqlForRegion = new StringBuffer().		
        append("select POI_ID, NAME, LANG_CODE, HOUSE_NUMBER, STREET_NAME, SETTLEMENT_NAME, MUNICIPALITY_NAME,REGION_NAME, POSTAL_CODE, ROAD_SEGMENT_ID, SIDE, LOC_LONG, LOC_LAT , ").
        append(countryProfile.getPartitionKeyColumnName()).
    	    append(", percent ").
		    append(" from ").
		    append(countryProfile.getPOITableName()).
		    append(" where name like :1 and country_code_2 = :2 and ").
		    append("region_id = :3").toString();
		
		
		Connection conn = null;
		PreparedStatement stmt = null;
		PreparedStatement stmtWithoutCondition = null;
		PreparedStatement stmtForSettlement = null;
		PreparedStatement stmtForMunicipality = null;
		PreparedStatement stmtForRegion = null;
		
		ResultSet rs = null;
		GeocoderException ex = null;
		ArrayList poiList = new ArrayList();
		// Keyed by POI id and shared across all area queries, so a POI returned for several areas
		// is kept once, with the area of the first query that found it.
		Hashtable poiIdSet = new Hashtable(5); // POI ids already taken
		
		try{
			conn = countryProfile.getConnection(conMgr);
			
			// One query per admin area, or a single unrestricted query when no area is given
			for(int j=0; (areaList == null || areaList.size()==0) && j<1 || j < areaList.size(); j++){
				AdminArea area = null;
				// Each statement kind is prepared once, on first need, and reused for later areas
				// of the same kind; areas that are neither settlement nor municipality are queried
				// by region id.
				if(areaList != null && areaList.size() > 0){
					area = (AdminArea)areaList.get(j);
					if(area.isSettlement()){
						if(stmtForSettlement == null){
							stmtForSettlement = conn.prepareStatement(sqlForSettlement);
						}
						stmt = stmtForSettlement; 
					}
					else if(area.isMunicipality()){
						if(stmtForMunicipality == null){
							stmtForMunicipality = conn.prepareStatement(sqlForMunicipality);
						}
						stmt = stmtForMunicipality; 
						
					}					
					else{
						if(stmtForRegion == null){
							stmtForRegion = conn.prepareStatement(sqlForRegion);
						}
						stmt = stmtForRegion; 
					}
				}
				else{
					if(stmtWithoutCondition == null)
						stmtWithoutCondition = conn.prepareStatement(sql);	
					stmt = stmtWithoutCondition;
				}
			
				if(matchMode.matchPoiName){
					stmt.setString(1, poiName);
				}
				else{
					// For fuzzy matching only the first fuzzyLeadingCharMatch characters are kept,
					// followed by a wildcard; with 3, "Central Park" becomes "Cen%". Shorter names
					// are passed unchanged.
					if( poiName.length() < config.fuzzyLeadingCharMatch){
						stmt.setString(1, poiName);
					}	
					else{
						String poiNameWithWildCard = new StringBuffer().append(poiName.substring(0, config.fuzzyLeadingCharMatch)).append("%").toString();
						stmt.setString(1, poiNameWithWildCard);
					}
				}
				
				stmt.setString(2, this.countryProfile.getCountryCode2());
				// Only the area queries have a third parameter; the unrestricted query takes two.
				if(area != null){
					stmt.setInt(3, area.getAreaId());
				}
				rs = stmt.executeQuery();
						
				// Created anew for every query, so duplicates by coordinate are removed within one
				// area's results only.
				Hashtable coord2POI = new Hashtable(10);
				while(rs.next()){
					POI poi = new POI(this.countryProfile, rs.getString(2));
					
					// Exact-name mode gives every row 200; fuzzy mode scores by twice
					// Road.editDistance between the row name and the search name.
					if(matchMode.matchPoiName){
						poi.matchScore = 200;
					}
					else{
						// Compute the matchscore the distance between the POIs computed Names
						poi.matchScore = 2*Road.editDistance(poi.poiName, poiName);
					}
					
					// A row is accepted when its name score reaches twice config.fuzzyStrDist or
					// its name starts with the search name; other rows are skipped before the id
					// is read.
					if(poi.matchScore >= 2*config.fuzzyStrDist || poi.poiName.startsWith(poiName) ){
						poi.poiId = rs.getInt(1);
						// The id is recorded before the coordinate check, so a row dropped as a
						// coordinate duplicate still blocks the same id in later queries.
						if(poiIdSet.get(new Integer(poi.poiId)) == null){
							poiIdSet.put(new Integer(poi.poiId), poi);
							poi.languageCode = rs.getString(3);
							poi.houseNumber = rs.getInt(4);
							poi.streetName = rs.getString(5);
							poi.settlementName = rs.getString(6);
							poi.municipalityName = rs.getString(7);
							poi.regionName = rs.getString(8);
							poi.postalCode = rs.getString(9);
							poi.roadSegmentId = rs.getInt(10);
							poi.side = rs.getString(11);
							poi.longitude = rs.getDouble(12);
							poi.latitude = rs.getDouble(13);
							poi.percent = rs.getDouble(15);
							poi.countryCode = this.countryProfile.getCountryCode2();
							if(area != null){
								poi.dca = area.dca;
							}
							else{
								poi.dca = rs.getInt(14);
							}
							poi.area = area;
							// Compute the matchscore using the distance between the POIs PostalCode
							if(Road.stringsAreEqual(postalCode, null)){
								poi.matchScore += 100;
							}
							else{
								poi.matchScore += Road.editDistance(poi.postalCode == null ? "" : poi.postalCode, postalCode);
							}
							
							// Called on the candidate with the search POI as argument, so postal
							// code and name are compared candidate against request.
							poi.setMatchCode(config, this);
							
							// The key joins longitude and latitude as text, such as "10.5:59.9"; a
							// second POI at the same point in this query is dropped.
							if(coord2POI.get( "" + poi.longitude + ":" + poi.latitude) == null){
								// Not a duplicate
								coord2POI.put( "" + poi.longitude + ":" + poi.latitude, poi);
								poiList.add(poi);
							}
						}
					}	
				}
				if(areaList == null)
					break;
			}
		}
		catch(SQLException e){
			// Every failure, SQL or otherwise, becomes a GeocoderException with severity 60; it is
			// thrown from finally only after the statements and the connection have been released.
			ex = new GeocoderException();
			ex.subComponent = "POI.fetchPoi";
			ex.severityLevel = 60;
			ex.description   = e.getMessage();
		} 
		catch(NullPointerException e){
			ex = new GeocoderException();
			ex.subComponent = "POI.fetchPoi";
			ex.severityLevel = 60;
			ex.description   = e.getMessage();
		} 
		catch(Exception e){
			ex = new GeocoderException();
			ex.subComponent = "POI.fetchPoi";
			ex.severityLevel = 60;
			ex.description   = e.getMessage();
		} 
		
		finally{ 
			if (rs != null) { try { rs.close(); } catch (Exception e) {log.error(e);} }
		      
		    if (stmtWithoutCondition != null) { try { stmtWithoutCondition.close(); } catch (Exception e) {log.error(e);} }
		    if (stmtForSettlement != null) { try { stmtForSettlement.close(); } catch (Exception e) {log.error(e);} }
		    if (stmtForMunicipality != null) { try { stmtForMunicipality.close(); } catch (Exception e) {log.error(e);} }
		    if (stmtForRegion != null) { try { stmtForRegion.close(); } catch (Exception e) {log.error(e);} }
		    
		    if (conn != null) {try {conMgr.release(conn);} catch (Exception e) {log.error(e);}}
		    
		    if(ex != null){
		    	throw ex;
		    }
		}
	
		return poiList;
	}	
	
	///////////////////////////////////////////////////////////////////////////
	// setMatchCode() 
	//////////////////////////////////////////////////////////////////////////
	private void setMatchCode(GeocoderConfig config, POI inputPoi){
		// Starts from a fixed template and sets single positions; Road.getMatchCode turns the
		// finished vector into the numeric code.
		matchVector = new StringBuffer("???????????281C??");
	    matchVector.setCharAt(10, 'B');
	    
	
	    // Position 15 gets 'P' when the request postal code equals the empty string or this POI's
	    // code starts with it.
	    if(Road.stringsAreEqual(inputPoi.postalCode, "") || (postalCode != null && postalCode.startsWith(inputPoi.postalCode)))
	    {	
	    	matchVector.setCharAt(15, 'P');
	    }
	    
	    // Positions 4 through 8 change only on an exact, case-sensitive name match; fuzzy hits
	    // with a different name keep the template characters there.
	    if(poiName.equals(inputPoi.poiName)){
	    	matchVector.setCharAt(4, '#');
	    	matchVector.setCharAt(5, 'E');
	    	matchVector.setCharAt(6, 'N');
	    	matchVector.setCharAt(8, 'T');
	    	matchVector.setCharAt(7, 'U');
	    }
	    
	    matchCode = Road.getMatchCode(matchVector);
	}
}
