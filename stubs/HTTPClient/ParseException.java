/*
 * Stand-in for the HTTPClient library's parse failure (a malformed URI or response text).
 */
package HTTPClient;

public class ParseException extends Exception
{
  public ParseException(String msg)
  {
    super(msg);
  }
}
