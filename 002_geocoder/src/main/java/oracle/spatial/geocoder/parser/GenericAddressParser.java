package oracle.spatial.geocoder.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.geocoder.common.GeocoderAddress;

/**
 * Parses addresses by a country's address format profile. Address lines are split at commas into
 * segments. The last line (the last non-blank one of several lines, else the end of the only line)
 * gives, from its end, the postal code (with its addon), the region and the settlement; of the
 * other segments, a "PO BOX n" one gives the post office box, the last one the street and any
 * before it the name. A lastline field is read as a last line. A street gives, in this order, its house number
 * (leading digits with at most one letter: "12A"), a unit ("APT 4", "#4"), a prefix and a suffix
 * (when two words stay between them), and its street type: the last word when it is one, else the
 * first word when it is a type written before the base name ("RTE 9"). What remains is the base
 * name. Words are upper-cased and dots dropped; types, prefixes, suffixes and units are kept as
 * their abbreviations.
 */
public class GenericAddressParser implements AddressParser
{
  private static final int TYPE = 0, PREFIX = 1, SUFFIX = 2, UNIT = 3, REGION = 4;
  private static final Pattern PO_BOX = Pattern.compile("P ?O BOX (\\S+)");

  private final AddressFormatProfile format;

  public GenericAddressParser(AddressFormatProfile format)
  {
    this.format = format;
  }

  public AddressFormat getAddressFormat()
  {
    return format;
  }

  public static String replaceHyphenWithSpace(String text)
  {
    return text == null ? null : text.replace('-', ' ');
  }

  public void parse(GeocoderAddress a)
  {
    a.name = clean(a.name);
    a.street = clean(a.street);
    a.builtUpArea = clean(a.builtUpArea);
    a.subArea = clean(a.subArea);
    a.order1 = clean(a.order1);
    a.postalCode = clean(a.postalCode);
    a.postalAddonCode = clean(a.postalAddonCode);
    a.lastline = clean(a.lastline);
    List segments = new ArrayList();
    if (a.unformattedAddressLines != null)
    {
      String[] lines = a.unformattedAddressLines;
      int last = lines.length - 1;
      while (last > 0 && clean(lines[last]) == null)
        last--;
      for (int i = 0; i < last; i++)
        addSegments(segments, lines[i]);
      List lastLine = last > 0 ? new ArrayList() : segments;
      addSegments(lastLine, last >= 0 ? lines[last] : null);
      parseLastLine(a, lastLine, last > 0);
      for (int i = segments.size() - 1; i >= 0; i--)
      {
        Matcher box = PO_BOX.matcher((String) segments.get(i));
        if (box.matches())
        {
          a.poBox = box.group(1);
          segments.remove(i);
        }
      }
      if (segments.size() > 0)
      {
        a.street = (String) segments.remove(segments.size() - 1);
        if (segments.size() > 0)
          a.name = String.join(", ", segments);
      }
    }
    else if (a.lastline != null)
    {
      addSegments(segments, a.lastline);
      parseLastLine(a, segments, true);
    }
    if (a.postalCode != null)
    {
      Matcher postal = format.postalCode.matcher(a.postalCode);
      if (postal.matches() && postal.group(2) != null && postal.group(2).length() > 0)
      {
        a.postalCode = postal.group(1);
        a.postalAddonCode = postal.group(2);
      }
      a.fullPostalCode = a.postalCode + (a.postalAddonCode == null ? "" : "-" + a.postalAddonCode);
    }
    parseStreet(a);
  }

  private static String clean(String text)
  {
    if (text == null)
      return null;
    text = text.replace(".", "").replaceAll("\\s+", " ").trim().toUpperCase();
    return text.length() == 0 ? null : text;
  }

  private static void addSegments(List segments, String line)
  {
    String[] parts = line == null ? new String[0] : line.split(",");
    for (int i = 0; i < parts.length; i++)
      if (clean(parts[i]) != null)
        segments.add(clean(parts[i]));
  }

  /**
   * Takes the postal code, region and settlement from the end of the segments. When the segments
   * are not all the last line, the last one is part of it only when it has a postal code or another
   * segment (the street) stays. What it holds besides postal code and region is the settlement; when
   * that is nothing, the segment before it is the settlement if a street segment still stays after
   * it (or all are the last line). A settlement that holds a
   * street type after its first word while no street segment stays ("123 MAIN ST BOSTON") is
   * split after that type (after the word following a type written before the name: "RTE 9"),
   * and a suffix following it.
   */
  private void parseLastLine(GeocoderAddress a, List segments, boolean allLastLine)
  {
    if (segments.size() == 0)
      return;
    List words = new ArrayList(Arrays.asList(((String) segments.get(segments.size() - 1)).split(" ")));
    Matcher postal = format.postalCode.matcher((String) words.get(words.size() - 1));
    boolean hasPostal = postal.matches();
    if (hasPostal)
      words.remove(words.size() - 1);
    String region = null;
    for (int n = Math.min(2, words.size()); n >= 1 && region == null; n--)
    {
      region = String.join(" ", words.subList(words.size() - n, words.size()));
      if (format.abbreviation(REGION, region) == null)
        region = null;
      else
        words.subList(words.size() - n, words.size()).clear();
    }
    if (!allLastLine && !hasPostal && segments.size() < 2)
      return;
    if (hasPostal)
    {
      a.postalCode = postal.group(1);
      a.postalAddonCode = postal.group(2) == null || postal.group(2).length() == 0 ? null : postal.group(2);
    }
    if (region != null)
      a.order1 = region;
    a.lastline = (String) segments.remove(segments.size() - 1);
    if (words.size() == 0 && segments.size() >= (allLastLine ? 1 : 2))
    {
      a.lastline = segments.get(segments.size() - 1) + ", " + a.lastline;
      words = Arrays.asList(((String) segments.remove(segments.size() - 1)).split(" "));
    }
    for (int k = words.size() - 2; k >= 1 && segments.size() == 0 && !allLastLine; k--)
    {
      String type = format.abbreviation(TYPE, (String) words.get(k));
      int end = type != null && format.typesBefore.containsKey(type) ? k + 2 : k + 1;
      if (end < words.size() - 1 && format.abbreviation(SUFFIX, (String) words.get(end)) != null)
        end++;
      if (type != null && end < words.size())
      {
        segments.add(String.join(" ", words.subList(0, end)));
        words = words.subList(end, words.size());
        break;
      }
    }
    if (words.size() > 0 && a.builtUpArea == null)
      a.builtUpArea = String.join(" ", words);
  }

  private void parseStreet(GeocoderAddress a)
  {
    if (a.street == null)
      return;
    String street = a.street;
    int and = street.indexOf(" & ") >= 0 ? street.indexOf(" & ") : street.indexOf(" AND ");
    if (and > 0)
    {
      a.intersectStreet = street.substring(street.indexOf(' ', and + 1) + 1);
      street = street.substring(0, and);
    }
    List words = new ArrayList(Arrays.asList(street.split(" ")));
    if (words.size() > 1 && ((String) words.get(0)).matches("[0-9]+[A-Z]?"))
      a.houseNumber = (String) words.remove(0);
    for (int i = words.size() - 1; i >= 1; i--)
    {
      String word = (String) words.get(i);
      String unit = word.startsWith("#") ? "#" : format.abbreviation(UNIT, word);
      String number = String.join(" ", words.subList(i + 1, words.size()));
      if (word.startsWith("#"))
        number = (word.substring(1) + " " + number).trim();
      if (unit == null || number.length() == 0)
        continue;
      a.secUnit = unit + " " + number;
      words.subList(i, words.size()).clear();
      break;
    }
    if (words.size() > 2 && format.abbreviation(PREFIX, (String) words.get(0)) != null)
    {
      a.fullStreetPrefix = format.fullForm(PREFIX, (String) words.get(0));
      a.streetPrefix = format.abbreviation(PREFIX, (String) words.remove(0));
    }
    if (words.size() > 2 && format.abbreviation(SUFFIX, (String) words.get(words.size() - 1)) != null)
    {
      a.fullStreetSuffix = format.fullForm(SUFFIX, (String) words.get(words.size() - 1));
      a.streetSuffix = format.abbreviation(SUFFIX, (String) words.remove(words.size() - 1));
    }
    String last = format.abbreviation(TYPE, (String) words.get(words.size() - 1));
    String first = format.abbreviation(TYPE, (String) words.get(0));
    if (words.size() > 1 && last != null)
    {
      a.streetType = last;
      words.remove(words.size() - 1);
    }
    else if (words.size() > 1 && first != null && format.typesBefore.containsKey(first))
    {
      a.streetType = first;
      a.streetTypeBefore = true;
      words.remove(0);
    }
    a.baseName = String.join(" ", words);
  }
}
