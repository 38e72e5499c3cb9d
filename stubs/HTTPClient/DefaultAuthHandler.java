/*
 * Stand-in for the HTTPClient library's authentication handler: holds the prompter that every
 * connection asks when a proxy answers 407 (Basic scheme).
 */
package HTTPClient;

public class DefaultAuthHandler
{
  private static AuthorizationPrompter s_prompter = null;

  /**
   * @return the prompter set before
   */
  public static synchronized AuthorizationPrompter setAuthorizationPrompter(AuthorizationPrompter prompter)
  {
    AuthorizationPrompter old = s_prompter;
    s_prompter = prompter;
    return old;
  }

  static synchronized AuthorizationPrompter getAuthorizationPrompter()
  {
    return s_prompter;
  }
}
