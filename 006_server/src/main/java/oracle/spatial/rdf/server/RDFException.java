package oracle.spatial.rdf.server;

/**
 * Error in the rules, patterns or arguments handed to the RDF entry points.
 */
public class RDFException extends Exception {

    public RDFException(String message) {
        super(message);
    }
}
