/*
 * Makes random identifiers for CMDB instances from java.util.UUID.
 */
package oracle.sysman.ccr.collector.collectionMgr.cmdb;

import java.net.UnknownHostException;
import java.util.UUID;

/**
 * Identifiers of CMDB instances.
 */
public class GUID
{
  /**
   * A fresh unique id of 32 upper-case hex digits.
   */
  public static String generateGuid() throws UnknownHostException
  {
    // Removing the dashes from the 36-character UUID text leaves 32 hex digits, which are then
    // upper-cased.
    return UUID.randomUUID().toString().replace("-", "").toUpperCase();
  }
}
