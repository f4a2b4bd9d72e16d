/*
 * Resolves a postal code into candidate records carrying settlement, municipality, region, centre
 * point and road segment, and converts a chosen record into a GeocoderAddress or an AdminArea. A
 * request object made with the first constructor calls resolve, which reads from the country's
 * postal code cache when the profile caches codes, or otherwise queries the postal code table. The
 * database path drops rows sharing a settlement id, then narrows the rows by add-on suffix and by
 * language, falling back to the wider set whenever a filter leaves nothing. Result records are
 * made with the second constructor and get the country profile assigned afterwards.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.parser.AddressFormat;
import oracle.spatial.util.Logger;

public class PostalCode {
	
	private static Logger log = Logger.getLogger("oracle.lbs.geocoder.server.AdminAreaTable");
	
	CountryProfile countryProfile = null;
	String postalCode = null;
	String addonCode = null;
	String settlementName = null;
	String municipalityName = null;
	String regionName = null;
	String languageCode = null;
	int settlementId = -1;
	int municipalityId = -1;
	int regionId = -1;
	/**
	 * 1000 lies outside any valid longitude or latitude; result records get real values from their
	 * constructor.
	 */
	double centerLongitude = 1000;
	double centerLatitude = 1000;
	long roadSegmentId = -1;	
	
	/**
	 * Only the second constructor fills these; a request object keeps null and 0.
	 */
	String countryCode2 = null;
	int dca = 0;
	
	/////////////////////////////////////////////////////////////////////////
	// PostalCode()
	/////////////////////////////////////////////////////////////////////////
	public PostalCode(CountryProfile cp, String postalCode, String postalAddonCode, String languageCode){
		// Request form: holds what to look up; countryProfile is needed by resolve and both lookup
		// paths.
		this.countryProfile = cp;
		this.postalCode = postalCode;
		this.addonCode = postalAddonCode;
		this.languageCode = languageCode;
	}
	
	/////////////////////////////////////////////////////////////////////////
	// PostalCode()
	/////////////////////////////////////////////////////////////////////////
	public PostalCode(String postalCode, String fullPostalCode, String settlementName, 
			          String municipalityName, String regionName, String languageCode, 
			           int settlementId, int municipalityId, int regionId, 
			          double longitude, double latitude, long roadSegmentId, String countryCode2, int dca){
		
		// Result form: countryProfile is not set here, so toAddress and toArea need it assigned
		// afterwards, as resolveInDB does. The fullPostalCode argument lands in addonCode;
		// resolveInDB passes null.
		this.postalCode = postalCode;
		this.addonCode = fullPostalCode;
		this.settlementName = settlementName;
		this.municipalityName = municipalityName;
		this.regionName = regionName;
		this.languageCode = languageCode;
		this.settlementId = settlementId;
		this.municipalityId = municipalityId;
		this.regionId = regionId;
		this.centerLongitude = longitude;
		this.centerLatitude = latitude;
		this.roadSegmentId = roadSegmentId;
		this.countryCode2 = countryCode2;
		this.dca = dca;
	}
	
	/////////////////////////////////////////////////////////////////////////
	// getAreaId()
	/////////////////////////////////////////////////////////////////////////
	public int getAreaId(){
		// Returns the settlement id when Road.stringsAreEqual does not find settlementName equal
		// to null, otherwise the municipality id.
		if( !Road.stringsAreEqual(null, this.settlementName) ){
			return this.settlementId;
		}
		else{
			return this.municipalityId;
		}
	}
	
	/////////////////////////////////////////////////////////////////////////
	// toAddress()
	/////////////////////////////////////////////////////////////////////////
	public GeocoderAddress toAddress(GeocoderConfig config, GeocoderAddress ga){
		GeocoderAddress address = new GeocoderAddress();
		address.id = ga.id;
		address.postalCode = this.postalCode;
		address.country = this.countryCode2;
		address.dca = this.dca;
		address.edgeId = this.roadSegmentId;
		// Every address built here gets side 'L'.
		address.side = 'L';
		
		
		// The municipality becomes the built-up area, with the settlement as sub-area, when the
		// profile allows municipalities and either the request has a sub-area, the profile
		// requires a municipality or there is no settlement name; otherwise the settlement is the
		// built-up area.
		if(municipalityName != null && this.countryProfile.municipalityIsAllowed()){
            
			if( !Road.stringsAreEqual(ga.subArea, null) || countryProfile.municipalityIsRequired() || settlementName == null){
            	address.builtUpArea = municipalityName;
            	address.subArea = this.settlementName;
            }
        	else{        		
        		address.builtUpArea = this.settlementName;
        	}
        }
        else{
        	address.builtUpArea = this.settlementName;
        }
                 
        address.order1 = this.regionName;
		address.coordinates = new double [2];
	    address.coordinates[0] = this.centerLongitude;
	    address.coordinates[1] = this.centerLatitude;
	    // Fixed template; position 15 is always set to 'P' since the address came from a postal
	    // code match.
	    address.errorMessage = new StringBuffer("???????????281C??");
	    address.errorMessage.setCharAt(15, 'P');
	    
	    // Position 10 gets 'B' when the request had no built-up area or it matches the
	    // municipality or settlement name, ignoring case; any other built-up area leaves the
	    // template character.
	    if(ga.builtUpArea == null){
	    	address.errorMessage.setCharAt(10, 'B');
	    }
	    
	    else if(municipalityName != null && municipalityName.equalsIgnoreCase(ga.builtUpArea)){
	    	address.errorMessage.setCharAt(10, 'B');
	    }
	    
	    else if(settlementName != null && settlementName.equalsIgnoreCase(ga.builtUpArea)){
	    	address.errorMessage.setCharAt(10, 'B');
	    }
	    
	    address.matchCode = Road.getMatchCode(address.errorMessage);
	    address.matchMode = ga.matchMode;
		return address;
		
	}
	
	////////////////////////////////////////////////////////
	// toArea()
	///////////////////////////////////////////////////////
	public AdminArea toArea(){
		AdminArea area = null;
		// A record with a settlement name becomes a Settlement carrying its municipality id;
		// otherwise a Municipality is built from the municipality fields.
		if(!Road.stringsAreEqual(this.settlementName, null)){
			Settlement settlement = new Settlement(this.countryProfile, this.settlementName,
					this.municipalityName, this.regionName);
			
			settlement.adminLevel = countryProfile.getSettlementLevel();
			settlement.areaId = this.settlementId;
			settlement.areaName = this.settlementName;
			settlement.realName = this.settlementName;
			settlement.centerLatitude = this.centerLatitude;
			settlement.centerLongitude = this.centerLongitude;
			settlement.countryCode2 = this.countryCode2;
			settlement.countryProfile = countryProfile;
			settlement.dca = this.dca;
			settlement.languageCode = this.languageCode;
			settlement.regionId = this.regionId;		
			settlement.regionName = this.regionName;
			settlement.roadSegmentId = this.roadSegmentId;
			settlement.postalCode = this.postalCode;
			settlement.municipalityName = this.municipalityName;
			
			// The municipality id goes into the level field matching the profile's municipality
			// level; a level outside 1 to 7 leaves every level field unset.
			int municipalityLevel = countryProfile.getMunicipalityLevel();
			if(municipalityLevel == 1)
				settlement.level1AreaId = municipalityId;
			else if(municipalityLevel == 2)
				settlement.level2AreaId = municipalityId;
			else if(municipalityLevel == 3)
				settlement.level3AreaId = municipalityId;
			else if(municipalityLevel == 4)
				settlement.level4AreaId = municipalityId;
			else if(municipalityLevel == 5)
				settlement.level5AreaId = municipalityId;
			else if(municipalityLevel == 6)
				settlement.level6AreaId = municipalityId;
			else if(municipalityLevel == 7)
				settlement.level7AreaId = municipalityId;
				
			area = settlement;
			
		}
		else{
			Municipality municipality = new Municipality(this.countryProfile, this.municipalityName, this.regionName);
			
			municipality.adminLevel = countryProfile.getMunicipalityLevel();
			municipality.areaId = this.municipalityId;
			municipality.areaName = municipalityName;
			municipality.realName = municipalityName;
			municipality.centerLatitude = this.centerLatitude;
			municipality.centerLongitude = this.centerLongitude;
			municipality.countryCode2 = this.countryCode2;
			municipality.countryProfile = countryProfile;
			municipality.dca = this.dca;
			municipality.languageCode = this.languageCode;
			municipality.postalCode = this.postalCode;
			municipality.regionId = this.regionId;		
			municipality.regionName = this.regionName;
			municipality.roadSegmentId = this.roadSegmentId;
			
			area = municipality;
		}
		return area;
	}
	
	///////////////////////////////////////////////////////////
	// resolve()
	//////////////////////////////////////////////////////////
	public ArrayList resolve(ConnectionManager conMgr, AddressFormat format){
		
		ArrayList rc = null;
		// The profile decides the source; both paths return a list of PostalCode records, or null
		// when nothing is found.
		if(countryProfile.postalCodeIsCached()){
			rc =  resolveInMemory();
		}
		else{
			rc = resolveInDB(conMgr, format);
		}
		return rc;
	}		
	
	///////////////////////////////////////////////////////////
	// resolveInMemory()
	//////////////////////////////////////////////////////////
	private ArrayList resolveInMemory(){
		// Delegates the whole match, including add-on and language handling, to the country's
		// PostalCode cache.
		return this.countryProfile.getPostalCodeCache().getPostalCode(this.postalCode, this.addonCode, languageCode);
	}
	
	
	///////////////////////////////////////////////////////////
	// resolveInDB()
	//////////////////////////////////////////////////////////
	private ArrayList resolveInDB(ConnectionManager conMgr, AddressFormat ft){
		
		String sql = null;
		String postalCodeParam = null;
		
		// With an add-on the base code is matched as a prefix, for example "12345" becomes
		// "12345%", so codes that extend it are fetched and filtered by suffix below.
		if(addonCode != null && addonCode.trim().length() > 0){
			sql = new StringBuffer().
			       append("select * from ").
				   append(this.countryProfile.getPostalCodeTableName()).
				   append(" WHERE COUNTRY_CODE_2 = ?").
				   append(" and postal_code like ?").toString();
			postalCodeParam = this.postalCode + "%";
		}
		else{
			sql = new StringBuffer().
			       append("select * from ").
				   append(this.countryProfile.getPostalCodeTableName()).
				   append(" WHERE COUNTRY_CODE_2 = ?").
				   append(" and postal_code = ?").toString();
			postalCodeParam = this.postalCode;
		}
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rset = null;
		
		ArrayList postalCodes = new ArrayList(1);
		
		// Keyed by settlement id as text; the first row for each settlement wins.
		Hashtable poiIdSet = new Hashtable(100); // Settlement ids already taken
		try{
			
			conn = this.countryProfile.getConnection(conMgr);
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, this.countryProfile.getCountryCode2());
			stmt.setString(2, postalCodeParam);
			rset = stmt.executeQuery();
			while (rset.next()) { 
			      
			      // Reads columns by position from select *, so the table's column order must be
			      // postal code, settlement, municipality and region names, language, the three
			      // ids, longitude, latitude, road segment, country code and dca.
			      PostalCode pc = new PostalCode(rset.getString(1), null,rset.getString(2),rset.getString(3),rset.getString(4),
			    		                          rset.getString(5), rset.getInt(6), rset.getInt(7),  rset.getInt(8), 
			    		                          rset.getDouble(9), rset.getDouble(10), rset.getLong(11), rset.getString(12), rset.getInt(13));
			      	// A later row with the same settlement id is dropped even if its language or
			      	// municipality differs, so the language filter below only sees the first row
			      	// per settlement.
			      	if(poiIdSet.get("" + pc.settlementId) == null){
			      		poiIdSet.put(""+ pc.settlementId, pc);
			      		pc.countryProfile = countryProfile;
			      		
			      		// Region names are replaced by the format's abbreviation when it has one;
			      		// otherwise the full name stays.
			      		if(ft != null && pc.regionName != null){
			      			String abbr = ft.getRegionAbbr(pc.regionName);
			      			if(abbr != null){
			      				pc.regionName = abbr;
			      			}
			      		}
			      		
			      		postalCodes.add(pc);
					}
			}
		}
		catch(SQLException err){
			// SQL errors are logged only; whatever rows were read before the error are still
			// processed, and none at all gives null.
			log.error(err);
		}
		
		finally{
			 if (rset != null) { try { rset.close(); } catch (Exception e) {log.error(e);} }
			      
	         if (stmt != null) { try { stmt.close(); } catch (Exception e) {log.error(e);} }
			    
             if (conn != null) {try {conMgr.release(conn);} catch (Exception e) {log.error(e);}}
		}
			
		// A null return, not an empty list, signals that no postal code was found.
		if(postalCodes.size() == 0){
			return null;
		}
		
		ArrayList finalPostalCodes = new ArrayList(1);
		// Keeps codes ending with the add-on; with add-on "6789" a row "12345-6789" stays and
		// "12345-1111" is dropped.
		if(addonCode != null && addonCode.trim().length() > 0){
			for(int i=0; i< postalCodes.size(); i++){
				PostalCode newPc = (PostalCode)postalCodes.get(i);
				if(newPc.postalCode.endsWith(this.addonCode)){
					this.addToResult(finalPostalCodes, newPc);
				}
			}
		}
		
		// If no row ends with the add-on, all prefix matches are kept instead.
		if(finalPostalCodes.size() > 0){
			postalCodes = finalPostalCodes;
			finalPostalCodes = new ArrayList(1);
		}
		
		for(int i=0; i<postalCodes.size(); i++){
			PostalCode pc = (PostalCode)postalCodes.get(i);
			// Keeps rows in the requested language, or in the country's primary language when no
			// language was requested.
			if(pc.languageCode.equals(this.languageCode) || 
				languageCode == null && pc.languageCode.equals(this.countryProfile.getPrimaryLangCode()))
			{
				this.addToResult(finalPostalCodes, pc);
			}
		}

		// When no row passes the language check, every row is returned, so a non-empty result from
		// the query never yields an empty list.
		if(finalPostalCodes.size() == 0){
			for(int i=0; i< postalCodes.size(); i++){
				PostalCode pc = (PostalCode)postalCodes.get(i);    	    		
				this.addToResult(finalPostalCodes, pc);
		    }
		}
		
		return finalPostalCodes;
	}

	////////////////////////////////////////////////////
	// addToResult()
	///////////////////////////////////////////////////
	private void addToResult(ArrayList rc, PostalCode newPc){
		// Linear scan; a record is a duplicate when settlement, municipality and region ids all
		// match one already in the list.
		for(int j=0; j<rc.size(); j++){
			PostalCode pc = (PostalCode)rc.get(j);
			if(pc.settlementId == newPc.settlementId 
			&& pc.municipalityId == newPc.municipalityId && pc.regionId == newPc.regionId)
			{
				return; // Already exists in the list
			}
		}
		
		rc.add(newPc);
	}


}
