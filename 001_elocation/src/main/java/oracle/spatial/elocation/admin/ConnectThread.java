/*
 * Probes one service URL on its own thread. run picks a fixed XML test request by component type,
 * sendRequest posts it as a form-encoded xml_request parameter and reads the whole reply, and a
 * type-specific check looks for a marker string in that reply. The outcome is left in the success,
 * ex and response fields, which the caller reads after joining the thread; response stays null
 * when sending fails. Component types are the DispatcherConfig constants.
 */
package oracle.spatial.elocation.admin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

class ConnectThread extends Thread
{
    /**
     * True only after a full reply passed its type's marker check; reset to false at the start of
     * each run.
     */
    boolean success = false;
    /**
     * Holds the exception thrown by the last run, or null; run itself never throws.
     */
    Exception ex = null;

    String url=null;
    int compType=0;
    /**
     * Raw reply text, read directly by DispatcherConfig, which takes null to mean no answer.
     */
    String response=null;

    public ConnectThread(int compType, String url)
    {
       this.url = url;
       this.compType = compType;
    }

    public void run()
    {
       this.success = false;

       try {

	   String request = null;
	   // Any type other than MAPPER, GEOCODER or ROUTER, such as DISPATCHER, sends an empty
	   // request.
	   if (compType == DispatcherConfig.MAPPER) {
	      request = getMapperTestRequest();
	   } else if (compType == DispatcherConfig.GEOCODER) {
	      request = getGeocoderTestRequest();
	   } else if (compType == DispatcherConfig.ROUTER) {
	      request = getRouterTestRequest();
	   } else {
	      request = getDispatcherRequest();
	   }

	   response = sendRequest(url, request);

	   if (compType == DispatcherConfig.MAPPER) {
	      success = mapperResponseIsValid(response);
	   } else if (compType == DispatcherConfig.GEOCODER) {
	      success = geocoderResponseIsValid(response);
	   } else  {
	      // router and dispatcher
	      success = routerResponseIsValid(response);
	   }

       } catch (Exception ex) {
           // Catches failures from sendRequest and from the checks alike, so isSuccessful stays
           // false and the caller can inspect the cause through getException.
           this.ex = ex;
           this.success = false;
       }
    }

    public boolean isSuccessful()
    {
        return success;
    }

    public Exception getException()
    {
        return ex;
    }
    /**
     * Static, so it can be called without starting a thread. It posts the request, then reads the
     * reply until end of stream; on an IO failure it closes whatever was opened and rethrows.
     */
    public static String sendRequest(String urlString, String request)
      throws Exception
    {
        URLConnection conn = null;
        DataOutputStream out = null;
        DataInputStream in = null;

        try {
           // Send the request over HTTP
           URL url = new URL(urlString);
           conn = url.openConnection();
           conn.setDoInput(true);
           conn.setDoOutput(true);
           conn.setUseCaches(false);
           conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
           out = new DataOutputStream(conn.getOutputStream());

           /* check if request contains xml_request=.., if so,
            * get off xml_request= prefix
            */
           if (request.startsWith("xml_request=")) {
               // "xml_request=" is 12 characters, so a request given as "xml_request=<a/>" becomes
               // "<a/>" and the prefix is added back exactly once below.
               request = request.substring(12);
           }
           // URL-encodes the XML as UTF-8 so characters such as < and = survive form encoding.
           out.writeBytes("xml_request=" + URLEncoder.encode(request,"UTF-8"));
           out.flush();
           out.close();
       } catch (IOException e) {
          if (out != null) {
             try { out.close(); } catch (IOException ignore) { }
          }
          throw e;
       }

       // Get the response as a character buffer
       StringBuffer rsp = new StringBuffer(4096);

       try {
           byte b;
           // Read the response byte by byte until the end of the stream
           in = new DataInputStream(conn.getInputStream());
           // readByte signals end of stream by throwing EOFException, which the catch below treats
           // as normal completion. Each byte is widened to one char, so multi-byte UTF-8 text is
           // not decoded into single characters.
           while (true) {
              b = in.readByte();
              rsp.append((char) b);
           }
       } catch (EOFException ee) {
          // end of response reached
       } catch (IOException iox) {
          iox.printStackTrace();
          throw iox;
       } finally {
          if (in != null) {
             try { in.close(); } catch (IOException ignore) { }
          }
       }

       return(new String(rsp));
  }

  boolean mapperResponseIsValid(String response)
  {
    if (response == null)
     return false;

    // Any reply containing this element name counts as a live mapper, since the test request asks
    // for the data source list.
    if (response.indexOf("map_data_source_list")>=0) {
       return true;
    }
    return false;
  }

  String getMapperTestRequest()
  {
     return "<?xml version=\"1.0\" standalone=\"yes\"?>"+
                "<non_map_request>" +
                "<list_data_sources />" +
                "</non_map_request>";
  }

boolean routerResponseIsValid(String response)
{
  if (response == null)
     return false;

  // Also used for DISPATCHER replies; the text only has to appear somewhere in the reply.
  if (response.indexOf("batch_route_response") >= 0)
    return true;
  else
    return false;
}

String getRouterTestRequest()
{
   return "<?xml version=\"1.0\" standalone=\"yes\"?>" +
      "<batch_route_request id=\"8\">" +
      "  <start_location>" +
      "     <input_location id=\"1\">" +
      "       <input_address>" +
      "         <us_form1 lastline=\"boston, maa\" />" +
      "       </input_address>" +
      "     </input_location>" +
      "  </start_location>" +
      "  <end_location>" +
      "     <input_location id=\"2\">" +
      "       <input_address>" +
      "         <us_form1 lastline=\"boston, mma\" />" +
      "       </input_address>" +
      "     </input_location>" +
      "  </end_location>" +
      "</batch_route_request>";
}

  public boolean geocoderResponseIsValid(String response)
  {
     if (response == null)
        return false;

     // The test request is built to be rejected, so a geocoder that answers with this error text
     // is treated as running.
     if (response.indexOf("Unknown country name") >= 0)
        return true;
     else
        return false;
  }


  public String getGeocoderTestRequest()
  {
     return "<?xml version=\"1.0\" standalone=\"yes\"?>"+
                "<geocode_request vendor=\"elocation\">"+
                "<address_list>"+
                "<input_location id=\"0\">"+
                "<input_address match_mode=\"relax_street_type\">"+
                "<unformatted country=\"CD\">"+
                "<address_line value=\"test\" />"+
                "</unformatted>"+
                "</input_address>"+
                "</input_location>"+
                "</address_list>"+
                "</geocode_request>";
  }

  public String getDispatcherRequest()
  {
     // Empty, so sendRequest posts just "xml_request=" with no value.
     return "";
  }
}
