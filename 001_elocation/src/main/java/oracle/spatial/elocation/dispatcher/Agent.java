package oracle.spatial.elocation.dispatcher;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import oracle.spatial.util.Logger;


/**
 * Stands for one back-end server at url. It is polled with a subclass-built test request, and the
 * response check decides whether it is idle or dead.
 */
public abstract class Agent {

  private static Logger log = 
    Logger.getLogger("oracle.spatial.elocation.dispatcher.agent");  

  public static final int STATUS_INUSE = 0;
  public static final int STATUS_IDLE  = 1;
  public static final int STATUS_DEAD  = 2;
  /**
   * Default wait for a liveness poll. setTimeout overrides it for one agent.
   */
  public static final int TIMEOUT = 10000; // milliseconds
 
  int timeout = TIMEOUT;

  String url;
  int status = STATUS_IDLE;

  /**
   * Generates a test request to send to back-end server
   */
  public abstract String generateTestRequest();

  /**
   * Inspects the response from back-end server for validness
   */
  public abstract boolean testResponseIsValid(String response);

  abstract String getAgentType();

  public void markAlive() {
    status = STATUS_IDLE;
  }

  public void markDead() {
    status = STATUS_DEAD;
  }

  public int getStatus() {
    return status;
  }

  public String getURL() {
    return url;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  /**
   * Builds an xml fragment for the status of this agent
   */
  public String getServerStatus() {

    StringBuffer sb = new StringBuffer(512);
    
    // Poll the server and update the status
    boolean isAlive = isAlive();
    // A poll overwrites any earlier status, including STATUS_INUSE.
    if (isAlive) status = STATUS_IDLE;
    else status = STATUS_DEAD;
    sb.append(" /> ")
      .append("\n");
 
    return "<status component_type=\"" + 
           getAgentType() + "\" " +
           "url=\"" +
           this.url + "\" " +
           "alive=\"" +
           isAlive + "\" " + 
           "/>";
  }

  public static String sendRequest(String serverUrl, String request) 
    throws Exception {
    return sendRequest(serverUrl, null, 0, null, null, request, 0);
  }

  /**
   * Main interface to back-end server
   */
  public static String sendRequest(String serverUrl, String proxyHost, 
                                   int proxyPort, String username, 
                                   String password, String request, int timeout) 
    throws Exception {

    URLConnection con = null;

	try {
	
	  URL server = null;
	
	  if (proxyHost == null) {
	    server = new URL(serverUrl);
	  } else {
	    // With a proxy, the whole server URL becomes the file part of an http URL on the proxy
	    // host, so serverUrl must be absolute.
	    server = new URL("http", proxyHost, proxyPort, serverUrl);
	  }
	
	  con = server.openConnection();
	  // A liveness poll waits no longer than its agent's timeout; 0 waits without limit.
	  con.setConnectTimeout(timeout);
	  con.setReadTimeout(timeout);
	  con.setDoInput(true);
	  con.setDoOutput(true);
	  con.setUseCaches(false);
	  con.setRequestProperty("Content-Type",
	      "application/x-www-form-urlencoded");
	
	  if (username != null) {
	    String userPass = username + ":" + password;
	    String auth = "Basic "
	        + java.util.Base64.getEncoder().encodeToString(userPass.getBytes());
	    con.setRequestProperty("Proxy-Authorization", auth);
	  }
	  
	  DataOutputStream output = new DataOutputStream(con.getOutputStream());
	
	  // Strip a leading "xml_request=" keyword; it is added again below
	  if (request.startsWith("xml_request=")) {
	    // 12 is the length of "xml_request=", so the prefix is never sent twice.
	    request = request.substring(12);  
	  }

	  // Encoding xml before it is sent
	  try {
		// If encoding throws, the request is sent as it was.
		request = URLEncoder.encode(request, "UTF-8"); 
	  } catch(Exception e) {
	  }
	  
	  String query = "xml_request=" + request; 
	  // writeBytes keeps only the low byte of each char. Text that has been URL-encoded is plain
	  // ASCII, so nothing is lost.
	  output.writeBytes( query );
	  
	  output.flush();
	  output.close();
    } catch(IOException e) {
    	log.error(e);
    	throw e;
    }
	  	  
	DataInputStream input = null;

    int b = 0;
	ByteArrayOutputStream bf = new ByteArrayOutputStream(4096); 
	try {
		input = new DataInputStream(con.getInputStream());
	 
	    // Read until the end of the stream is reached
	    while(true) {
	      // The loop ends only through EOFException, which returns everything read so far,
	      // decoded as UTF-8.
	      b = input.readByte();
		  bf.write(b);
	    }    
	  
	} catch (EOFException e) {
        return new String(bf.toByteArray(), "UTF-8");
	} catch(IOException e) {
		e.printStackTrace();
		log.error(e);
		throw e;
	}

  }

  /**
   * Polls to test if this agent is alive
   */
  public boolean isAlive() { 
    ConnectThread t = new ConnectThread(this, url);
    t.setDaemon(true);
    t.start();
    try { 
      // If the poll has not finished within timeout, isSuccessful is still false and the agent
      // counts as not alive. The thread keeps running on its own.
      t.join(timeout);
    } catch(Exception e) {
      return false;
    }
    return t.isSuccessful();
  }

  public static class ConnectThread extends Thread {
    boolean success;
    Exception ex;
    String url;
    private final Agent agent;
    public ConnectThread(Agent agent, String url) {
      this.agent = agent;
      success = false;
      ex = null;
      this.url = null;
      this.url = url;
    }
    /**
     * success becomes true only after a full response passes testResponseIsValid. Any exception is
     * logged and kept for getException.
     */
    public void run() {
      success = false;
      String response = null;
      try {
	      response = Agent.sendRequest(url, null, 0, null, null, agent.generateTestRequest(), agent.timeout);
	      
	      if (agent.testResponseIsValid(response)) {
	       
	        success = true;
	      } else {
	  	    success = false;
	      }
      } catch(Exception e) {
        ex = e;
        log.error(e);
        success = false;
      }
    }
    public boolean isSuccessful() {
      return success;
    }
    public Exception getException() {
      return ex;
    }
  }
    
}
