package oracle.spatial.elocation.common;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * Exception that records the originating component, severity, client/server side and host name. A
 * wrapped cause is kept in detail rather than passed to the superclass.
 */
public class LBSException extends Exception {

	public final static int UNKNOWN    = 0;
	public final static int GEOCODER   = 1;
	public final static int MAPPER     = 2;
	public final static int ROUTER     = 3;
	public final static int YP         = 4;
	public final static int DISPATCHER = 10;

	/**
	 * Defaults to UNKNOWN. toString prints a component name only for GEOCODER, MAPPER, ROUTER and
	 * DISPATCHER.
	 */
	public int componentId = UNKNOWN;
	// Error sub component
	public String subComponent = "";
	public boolean isServer = true;
	public int severityLevel = 0;
	public Date currentTime = null;
	public String description = "";
	// Node name
	public static String nodeName = "";
    /**
     * The wrapped cause. When set, printStackTrace prints this object's toString and then the
     * cause's trace, not this exception's own frames.
     */
    public Throwable detail = null;
	
	static {
		// Runs once when the class loads. If the local host cannot be resolved, the name stays
		// empty.
		if (nodeName == null || nodeName.equals("")) {
			try {
				InetAddress localMachine = InetAddress.getLocalHost();
				nodeName = localMachine.getHostName();
			} catch(UnknownHostException uhe) {
			}
		}
	}
		
	/**
	 * Constructor.
	 */
	public LBSException() {
		super();
		currentTime = new Date();
	}

	/**
	 * Constructor.
	 * @param str the error message
	 */
	public LBSException(String str) {
		super(str);
		currentTime = new Date();
	}

	/**
	 * Constructor for exception wrapper
	 * 
	 * @param str the error message
	 * @param e origin exception object
	 * 
	 */
	public LBSException(String str, Throwable e) {
		super(str);
		currentTime = new Date();
		detail = e;
	}

	/**
	 * Constructor which allows setting the component id.
	 * @param componentId the integer id for the component from which the error originated.
	 * @param str the error message
	 */
	public LBSException(int componentId, String str) {
		super(str);
		this.componentId = componentId;
		currentTime = new Date();
	}
    
	/**
	 * Constructor for exception wrapper.
	 * @param componentId the integer id for the component from which the error originated.
	 * @param str the error message
	 * @param e origin exception object
	 */
	public LBSException(int componentId, String str, Throwable e) { 
		super(str); 
		this.componentId = componentId;
		currentTime = new Date();
		detail = e;
	}

	/**
	 * Constructor for exception wrapper.
	 * @param componentId the integer id for the component from which the error originated.
	 * @param e origin exception object
	 */
	public LBSException(int componentId, Throwable e) { 
		// No message is passed, so getMessage() returns null and toString prints "Message:null".
		this.componentId = componentId;
		detail = e;
		currentTime = new Date();
	}

	/**
	 * Get a String representation of this exception object
	 */
	public String toString() {
		String retVal = "Message:" + getMessage() + "\n";
		// Every constructor sets currentTime, so it is never null here.
		retVal += currentTime.toString() + "\n";
		retVal += "Machine Node Name: " + nodeName + "\n";
		retVal += "Component: ";
		if (componentId == GEOCODER)   retVal += "Geocoder\n";
		else if (componentId == MAPPER)     retVal += "Mapper\n";
		else if (componentId == ROUTER)     retVal += "Router\n";
		else if (componentId == DISPATCHER) retVal += "Dispatcher\n";
		// Error sub component
		retVal += "Sub-Component: " + subComponent + "\n";
		if (isServer) retVal += "Server Side\n"; 
		else retVal += "Client Side\n"; 			
		retVal += "Severity: " + severityLevel + "\n";
		retVal += "Description: " + description;
		// Only the cause's toString is added here. Its stack trace appears only through
		// printStackTrace.
		if (detail != null) retVal += "Nested exception is:\n" + detail.toString();
		return retVal;
	}

    /**
     * Prints this <code>LBSException</code> and its backtrace to the
     * specified print stream.
     * 
     * @param s <code>PrintStream</code> to use for output
     */
    public void printStackTrace(PrintStream s) {
        if (detail == null) {
            super.printStackTrace(s);
        } else {
            // Locking the stream keeps this text and the cause's trace together when other threads
            // write to the same stream.
            synchronized(s) {
                s.println(this);
                detail.printStackTrace(s);
            }
        }
    }
    
    /**
     * Prints this <code>LBSException</code> and its backtrace to the
     * standard error stream.
     */
    public void printStackTrace() {
	    printStackTrace(System.err);
    }

    /**
     * Prints this <code>LBSException</code> and its backtrace to the specified
     * print writer.
     * 
     * @param s <code>PrintWriter</code> to use for output
     */
    public void printStackTrace(PrintWriter s) {

        if (detail == null) {
            super.printStackTrace(s);
        } else {
            synchronized(s) {
                s.println(this);
                detail.printStackTrace(s);
            }
        }
    }
    
}
