/*
 * Gives access to the registered customer org id. It reads the id through UplinkSystemConfig on
 * every call and caches nothing itself.
 */
package oracle.sysman.ccr.collector.security;

import oracle.sysman.ccr.common.UplinkSystemConfig;

/**
 * The collector's identity with the receiving server.
 */
public class SecurityMgr
{
  /** The key in ccr.properties that holds the customer org id given at registration. */
  public static final String CUSTOMER_ORG_ID_PROP = "ccr.customer_org_id";

  private static SecurityMgr s_instance = null;

  private SecurityMgr()
  {
  }

  /**
   * Synchronized lazy creation gives one shared instance, which holds no state.
   */
  public static synchronized SecurityMgr getInstance()
  {
    if (s_instance == null)
    {
      s_instance = new SecurityMgr();
    }
    return s_instance;
  }

  /**
   * @return the customer org id from ccr.properties, or null when the collector is not registered
   */
  public String getCustomerOrgId()
  {
    // A null or blank result here is what CollectorCmd treats as not registered.
    return UplinkSystemConfig.getInstance().getProperty(CUSTOMER_ORG_ID_PROP);
  }
}
