/*
 * Holds one address for the web pages in either of two shapes: a free-form street line and last
 * line, or separate house number, street, city, state and zip parts. Constructors turn null
 * arguments into the empty-string defaults, so the getters for stored parts never return null. The
 * combined getters prefer the free-form lines and fall back to building them from the parts. The
 * MIME variants build the same text and then URL-encode it as UTF-8 for use in query strings.
 */
package oracle.spatial.elocation.webpage;

import java.net.URLEncoder;

public class LBSAddress 
{

    /**
     * Every field starts as an empty string, so a constructor given null still leaves a usable
     * value.
     */
    private String country = "";
    private String placeName = "";
    private String houseNumber = "";
    private String street = "";
    private String city = "";
    private String state = "";
    private String zip = "";
    private String streetAddress = "";
    private String lastlineAddress = "";
    // Flag set to true when address points to multiple places.
    private boolean multipleMatch = false;

    /**
     * Free-form shape: house number, street, city, state and zip stay empty, so the combined
     * getters return the given lines as they are.
     */
    public LBSAddress(String country, String placeName, 
                      String streetAddress, String lastlineAddress) 
    {
      if (country != null)      this.country = country;
      if (placeName != null)    this.placeName = placeName;
      if (streetAddress != null) this.streetAddress = streetAddress;
      if (lastlineAddress != null) this.lastlineAddress = lastlineAddress;
    }

    public LBSAddress(String country, String placeName, 
                      String streetAddress, String lastlineAddress, boolean withMultipleMatch) 
    {
      if (country != null)      this.country = country;
      if (placeName != null)    this.placeName = placeName;
      if (streetAddress != null) this.streetAddress = streetAddress;
      if (lastlineAddress != null) this.lastlineAddress = lastlineAddress;
      this.multipleMatch = withMultipleMatch;
    }

    /**
     * Parts shape: streetAddress and lastlineAddress stay empty, so the combined getters build
     * those lines from these parts.
     */
    public LBSAddress(String country, String placeName, String houseNumber, 
                      String street, String city, String state, String zip) 
    {
      if (country != null)    this.country = country;
      if (placeName != null)  this.placeName = placeName;
      if (houseNumber != null) this.houseNumber = houseNumber;
      if (street != null)      this.street = street;
      if (city != null)        this.city = city;
      if (state != null)       this.state = state;
      if (zip != null)        this.zip = zip;
    }

    public LBSAddress(String country, String placeName, String houseNumber, 
                      String street, String city, String state, String zip,
                      boolean withMultipleMatch) 
    {
      if (country != null)    this.country = country;
      if (placeName != null)  this.placeName = placeName;
      if (houseNumber != null) this.houseNumber = houseNumber;
      if (street != null)      this.street = street;
      if (city != null)        this.city = city;
      if (state != null)       this.state = state;
      if (zip != null)       this.zip = zip;
      this.multipleMatch = withMultipleMatch;
    }


    public String getCountry() 
    {
      return this.country;
    }


    public String getPlaceName() 
    {
      return this.placeName;
    }

    public String getStreet() 
    {
      return this.street;
    }


    public String getHouseNumber() 
    {
      return this.houseNumber;
    }


    public String getCity() 
    {
      return this.city;
    }


    public String getState() 
    {
      return this.state;
    }


    public String getZip() 
    {
      return this.zip;
    }


    public String getStreetAddress() 
    {
      // A line of only whitespace counts as missing. House number "12" and street "Main St" give
      // "12 Main St", and with both empty the result is a single space.
      if ((streetAddress == null) || (streetAddress.trim().length() ==0 )) {
        return (houseNumber + " " + street);
      }
      else {
        return streetAddress;
      }
    }


    public String getLastLineAddress() 
    {
      if ((lastlineAddress == null) || (lastlineAddress.trim().length() ==0 )) {
        // City "Boston", state "MA" and zip "02110" give "Boston,MA 02110". Without a city only
        // the state is returned, and the zip is dropped.
        if ((city != null) && (city.length() > 0)) {
          return city + "," + state + " " + zip;
        }
        else {
          return state;
        }
      }
      else {
        return lastlineAddress;
      }
    }


    public String getMIMEStreetAddress() 
    {
      String address = null;
      String fullAddress = streetAddress;
      if ((streetAddress == null) ||(streetAddress.trim().length() ==0 )) {
        fullAddress = houseNumber + " " + street;
      }
      try {
        // URLEncoder turns spaces into "+" and other reserved characters into %XX escapes, so "12
        // Main St" becomes "12+Main+St". On any exception the method returns null.
        address = java.net.URLEncoder.encode(fullAddress, "UTF-8");
      }
      catch(Exception e) {
        address = null;
      }

      return address;
    }


    public String getMIMELastLineAddress() 
    {
      String address = null;
      String fullAddress = lastlineAddress;
      if ((lastlineAddress == null) ||(lastlineAddress.trim().length() ==0 )) {
        // Unlike getLastLineAddress, this fallback does not check for an empty city. City "",
        // state "MA" and zip "02110" give ",MA 02110" before encoding.
        fullAddress = city + "," + state + " " + zip;
      }
      try {
        address = java.net.URLEncoder.encode(fullAddress, "UTF-8");
      }
      catch(Exception e) {
        address = null;
      }

      return address;
    }

}
