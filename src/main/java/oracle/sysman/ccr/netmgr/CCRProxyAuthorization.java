/*
 * Supplies proxy credentials to HTTPClient from the shared UplinkSystemConfig when a proxy
 * challenges a request: the user comes from the proxy user setting and the password from the proxy
 * password setting, empty when unset.
 */
package oracle.sysman.ccr.netmgr;

import HTTPClient.AuthorizationInfo;
import HTTPClient.AuthorizationPrompter;
import HTTPClient.NVPair;

import oracle.sysman.ccr.common.Config;
import oracle.sysman.ccr.common.UplinkSystemConfig;

/**
 * Answers a proxy's request for credentials with the proxy user and password of ccr.properties
 * (the password is clear in memory). Nothing is answered for a server, or without a user.
 */
public class CCRProxyAuthorization implements AuthorizationPrompter
{
  public NVPair getUsernamePassword(AuthorizationInfo challenge, boolean forProxy)
  {
    Config config = UplinkSystemConfig.getInstance();
    String strUser = config.getProperty(UplinkSystemConfig.PROXY_USER);
    // Returning null declines the challenge, both for servers and when no proxy user is set.
    if (!forProxy || strUser == null)
    {
      return null;
    }
    return new NVPair(strUser, config.getProperty(UplinkSystemConfig.PROXY_PASSWORD, ""));
  }
}
