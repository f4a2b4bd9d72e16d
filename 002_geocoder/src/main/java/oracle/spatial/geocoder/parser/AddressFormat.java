package oracle.spatial.geocoder.parser;

import java.util.Hashtable;
import java.util.regex.Pattern;

import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;

/**
 * How a country writes its addresses, read from an address_format element:
 * <pre>
 * &lt;address_format country="US" postal_code="[0-9]{5}" postal_addon="[0-9]{4}"&gt;
 *   &lt;street_type abbr="ST" full="STREET"/&gt;  &lt;street_type abbr="RTE" full="ROUTE" before="true"/&gt;
 *   &lt;prefix abbr="N" full="NORTH"/&gt;  &lt;suffix abbr="N" full="NORTH"/&gt;  &lt;sec_unit abbr="APT" full="APARTMENT"/&gt;
 *   &lt;region abbr="MA" full="MASSACHUSETTS"/&gt;
 * &lt;/address_format&gt;
 * </pre>
 * Street types are written after the base name unless marked before="true". Each word list maps
 * both forms of a word to its abbreviation.
 */
public class AddressFormat
{
  static final String[] LISTS = {"street_type", "prefix", "suffix", "sec_unit", "region"};

  String country;
  Pattern postalCode;
  /** Per list (LISTS order): each word, full or abbreviated, to its abbreviation. */
  final Hashtable[] abbreviations = new Hashtable[LISTS.length];
  /** Per list: each abbreviation to its full form. */
  final Hashtable[] fullForms = new Hashtable[LISTS.length];
  /** Abbreviations of the street types written before the base name. */
  final Hashtable typesBefore = new Hashtable();

  /** Reads the format; throws when the element is not an address_format or an entry lacks a form. */
  AddressFormat(XMLElement format) throws ProfileValidatorException
  {
    if (!"address_format".equals(format.getTagName()))
      throw new ProfileValidatorException("Not an address_format: " + format.getTagName());
    country = format.getAttribute("country");
    String addon = format.getAttribute("postal_addon");
    postalCode = Pattern.compile("(" + format.getAttribute("postal_code") + ")"
                                 + (addon.length() > 0 ? "(?:-?(" + addon + "))?" : "()"));
    for (int i = 0; i < LISTS.length; i++)
    {
      abbreviations[i] = new Hashtable();
      fullForms[i] = new Hashtable();
    }
    for (Node n = format.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (!(n instanceof XMLElement))
        continue;
      XMLElement entry = (XMLElement) n;
      int list = java.util.Arrays.asList(LISTS).indexOf(entry.getTagName());
      String abbr = entry.getAttribute("abbr"), full = entry.getAttribute("full");
      if (list < 0 || abbr.length() == 0 || full.length() == 0)
        throw new ProfileValidatorException("Bad address format entry: " + entry.getTagName() + " " + abbr + " " + full);
      abbreviations[list].put(abbr, abbr);
      abbreviations[list].put(full, abbr);
      fullForms[list].put(abbr, full);
      if ("true".equals(entry.getAttribute("before")))
        typesBefore.put(abbr, abbr);
    }
  }

  /** The abbreviation of a word of a list (LISTS index), or null when the word is not in it. */
  String abbreviation(int list, String word)
  {
    return word == null ? null : (String) abbreviations[list].get(word);
  }

  /** The full form of a word of a list, or null when the word is not in it. */
  String fullForm(int list, String word)
  {
    String abbr = abbreviation(list, word);
    return abbr == null ? null : (String) fullForms[list].get(abbr);
  }

  /** The abbreviation of a street type word (either form), or null for a word that is none. */
  public String getStreetType(String word)
  {
    return abbreviation(0, word);
  }

  /** The abbreviation of a region's name (either form, any case), or null for a region not listed. */
  public String getRegionAbbr(String region)
  {
    return region == null ? null : abbreviation(4, region.trim().toUpperCase());
  }
}
