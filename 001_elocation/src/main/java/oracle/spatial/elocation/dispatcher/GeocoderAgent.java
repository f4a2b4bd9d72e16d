/*
 * Wraps one geocoder endpoint as a pooled agent. Raw XML requests go through the inherited
 * sendRequest, with one retry after a FileNotFoundException, while address and batch requests use
 * an HttpClientGeocoder built for the same URL. The health check sends a fixed geocode request for
 * the line "test" in country "CD" and counts a reply containing "Unknown country name" as a live
 * server.
 */
package oracle.spatial.elocation.dispatcher;

import java.io.FileNotFoundException;
import java.util.ArrayList;

import oracle.spatial.elocation.common.LBSException;
import oracle.spatial.util.Logger;
import oracle.spatial.geocoder.client.HttpClientGeocoder;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.xml.parser.v2.XMLDocument;

public class GeocoderAgent extends Agent {

    private static Logger log =
      Logger.getLogger("oracle.lbs.dispatcher.dispatcher");

  HttpClientGeocoder gc; 


    /**
     * The agent is still built when the server is unreachable; it is only marked dead, and
     * Dispatcher adds it to the pool either way.
     */
    public GeocoderAgent(String url) throws LBSException {
 
        this.url = url;
	  gc = new HttpClientGeocoder(url,null,-1);

        if ( ! isAlive() ) {
      log.warn("Cannot connect to geocoder at "+url);
      markDead();
        }
    }

    public boolean testResponseIsValid(String response) {
        if(response == null) return false;
        // Only this error text counts as success, since the fixed test request is expected to
        // produce it; any other reply is treated as invalid.
        if(response.indexOf("Unknown country name") >= 0) {
            return true;
        }
        return false;
    }
    
    public String generateTestRequest() {
        return "<?xml version=\"1.0\" standalone=\"yes\"?>" +

      "<geocode_request vendor=\"elocation\">" +
      "<address_list>" +
      "<input_location id=\"0\">" +

      "<input_address match_mode=\"relax_street_type\">" +
      "<unformatted country=\"CD\">" +
      "<address_line value=\"test\" />" +
      "</unformatted>" +
      "</input_address>" +
      "</input_location>" +
      "</address_list>" +
      "</geocode_request>";
    }
    

  public String getAgentType() { return "Geocoder";}

    public ArrayList process(XMLDocument doc) throws LBSException{
    return null;
    }

    public String process(String message) throws LBSException {
        try {
        return sendRequest(url,message);
        }   
        catch (FileNotFoundException e)
        {
            // retry once
            try {
                return sendRequest(url,message);
            }
            catch (Exception ee) {
                throw new LBSException("error processing geocoding request in GeocoderAgent",ee);
        }
        }
        catch (Exception e) {
            throw new LBSException("error processing geocoding request in GeocoderAgent",e);
        }
    }

    public ArrayList process(GeocoderAddress address) throws LBSException{
        try {
        // Failures from the client geocoder are wrapped as LBSException, as in the batch overload.
        return (gc.geocode(address));
        }   
    catch (Exception e) {
            throw new LBSException("error in processing geocoding request in GeocoderAgent",e);
        }
    }

    public ArrayList process(ArrayList array) throws LBSException{
        try {
        return (gc.batchGeocode(array));
        }   
    catch (Exception e) {
            throw new LBSException("error in processing geocoding request in GeocoderAgent",e);
        }
    }

}
