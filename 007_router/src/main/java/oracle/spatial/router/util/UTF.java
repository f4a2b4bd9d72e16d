package oracle.spatial.router.util;

/**
 * Makes XML text plain ASCII.
 */
public class UTF
{
  /**
   * Writes each character above 127 as a numeric character reference, e.g. "Zürich" becomes
   * "Z&#252;rich"; markup and ASCII text are left as they are. A null text stays null.
   */
  public static String UTFEncode(String text)
  {
    if (text == null)
      return null;
    StringBuffer out = new StringBuffer(text.length() + 16);
    for (int i = 0; i < text.length(); )
    {
      int c = text.codePointAt(i);
      if (c > 127)
        out.append("&#").append(c).append(';');
      else
        out.append((char) c);
      i += Character.charCount(c);
    }
    return out.toString();
  }
}
