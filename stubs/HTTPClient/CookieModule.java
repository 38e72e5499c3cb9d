/*
 * Stand-in for the HTTPClient library's cookie module. The stand-in client keeps no cookies,
 * so Set-Cookie is always ignored and there is no policy to hold.
 */
package HTTPClient;

public class CookieModule
{
  /**
   * The handler is ignored here, unlike HTTPClient, whose CookieModule consults it when accepting
   * cookies.
   */
  public static void setCookiePolicyHandler(Object handler)
  {
  }
}
