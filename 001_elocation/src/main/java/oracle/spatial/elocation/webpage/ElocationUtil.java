package oracle.spatial.elocation.webpage;

import java.util.regex.Pattern;

/**
 * Helpers for the web page beans.
 */
public class ElocationUtil
{
  private static final Pattern SCRIPT_ELEMENT =
    Pattern.compile("<\\s*script\\b[^>]*>.*?<\\s*/\\s*script\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern SCRIPT_TAG =
    Pattern.compile("<\\s*/?\\s*script\\b[^>]*>?", Pattern.CASE_INSENSITIVE);

  /**
   * Removes script elements, with their content, and any other opening or closing script tag from a
   * request value, so it can be written back into a page. For example "a<script>x()</script>b"
   * becomes "ab". Null stays null.
   */
  public static String filterScriptTag(String value)
  {
    if (value == null)
      return null;
    String s = SCRIPT_ELEMENT.matcher(value).replaceAll("");
    return SCRIPT_TAG.matcher(s).replaceAll("");
  }
}
