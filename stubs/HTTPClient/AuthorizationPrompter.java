/*
 * Stand-in for the HTTPClient library's source of credentials, asked when a server or proxy
 * wants them.
 */
package HTTPClient;

public interface AuthorizationPrompter
{
  /**
   * @return the user name and password, or null to give up
   */
  NVPair getUsernamePassword(AuthorizationInfo challenge, boolean forProxy);
}
