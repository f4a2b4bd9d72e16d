/*
 * Agent for a YP service whose construction fails unless the isAlive health check passes. The
 * health probe is a geocode request for an unformatted address with country "CD", and a reply
 * counts as valid only if it contains the "Unknown country name" error. A rejection therefore
 * serves as proof that the service answered.
 */
package oracle.spatial.elocation.dispatcher;

import oracle.spatial.elocation.common.LBSException;
import oracle.xml.parser.v2.XMLDocument;

public class YPAgent extends Agent {
    public YPAgent(String url) throws LBSException {
        this.url = url;
        if (!isAlive())
            throw new LBSException("Cannot add YPAgent " + url);
    }

    public boolean testResponseIsValid(String response) {
        if (response == null)
            return false;

        // A reply without this error text, such as a successful geocode, counts as invalid.
        return (response.indexOf("Unknown country name") >= 0);
    }

    public String generateTestRequest() {
        return "<?xml version=\"1.0\" standalone=\"yes\"?>" +
            "<geocode_request vendor=\"elocation\">" +
            "<address_list>" +
            "<input_location id=\"0\">" +
            "<input_address match_mode=\"relax_street_type\">" +
            "<unformatted country=\"CD\">" +
            "<address_line value=\"test\" /></unformatted></input_address></input_location></address_list></geocode_request>";
    }

    public String getAgentType() {
        return "YP";
    }

    public String process(XMLDocument doc) throws LBSException {
        return null;
    }
}
