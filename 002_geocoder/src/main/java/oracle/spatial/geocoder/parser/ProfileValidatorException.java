package oracle.spatial.geocoder.parser;

/**
 * An address format profile that is missing or does not hold what a parser needs.
 */
public class ProfileValidatorException extends Exception
{
  public ProfileValidatorException(String message)
  {
    super(message);
  }
}
