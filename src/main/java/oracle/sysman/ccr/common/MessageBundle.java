/*
 * Wraps one resource bundle per base name, cached in a static map under the class lock, and
 * formats texts by id with MessageFormat. findMessage searches BASE_NAMES in order and returns
 * null when no bundle has the id, while getMessage on a single bundle falls back to the id itself.
 * A bundle that cannot be found is cached with a null bundle, so it is never looked up again.
 */
package oracle.sysman.ccr.common;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts of one resource bundle (a .properties file named after the base name), looked
 * up by message id and filled in with MessageFormat. A missing bundle or text gives the id
 * itself, so no class fails to load for want of a text.
 */
public class MessageBundle
{
  /**
   * Every bundle the collector uses; the Logger finds an id's text in the first that holds it.
   */
  static final String[] BASE_NAMES = {
    "oracle.sysman.ccr.collector.Collector",
    "oracle.sysman.ccr.collector.cmd.CollectorCmd",
    "oracle.sysman.ccr.collector.targets.Targets",
    "oracle.sysman.ccr.collector.timezone.Timezone",
    "oracle.sysman.ccr.collector.collectionMgr.CollectionMgr",
    "oracle.sysman.ccr.common.Common",
    "oracle.sysman.ccr.netmgr.NetMgr"
  };

  private static HashMap s_bundles = new HashMap();

  private ResourceBundle m_bundle = null;

  private MessageBundle(String strBaseName)
  {
    try
    {
      m_bundle = ResourceBundle.getBundle(strBaseName);
    }
    catch (MissingResourceException e)
    {
      m_bundle = null;
    }
  }

  public static synchronized MessageBundle getInstance(String strBaseName)
  {
    MessageBundle bundle = (MessageBundle) s_bundles.get(strBaseName);
    if (bundle == null)
    {
      bundle = new MessageBundle(strBaseName);
      s_bundles.put(strBaseName, bundle);
    }
    return bundle;
  }

  /**
   * The text of an id from whichever of the collector's bundles holds it, or null.
   */
  public static String findMessage(String strId, Object[] args)
  {
    // An id found in several bundles takes the text of the earliest in BASE_NAMES.
    for (int i = 0; i < BASE_NAMES.length; i++)
    {
      MessageBundle bundle = getInstance(BASE_NAMES[i]);
      if (bundle.m_bundle != null && bundle.m_bundle.containsKey(strId))
      {
        return bundle.getMessage(strId, false, args);
      }
    }
    return null;
  }

  public String getMessage(String strId, boolean bPrefix)
  {
    return getMessage(strId, bPrefix, null);
  }

  /**
   * @param bPrefix whether the text is preceded by its id, as "ID: text"
   */
  public String getMessage(String strId, boolean bPrefix, Object[] args)
  {
    // Without a text the id itself is used, and it is still formatted when args are given.
    String strText = strId;
    if (m_bundle != null && m_bundle.containsKey(strId))
    {
      strText = m_bundle.getString(strId);
    }
    if (args != null)
    {
      // Texts are formatted only when there are arguments, so without them quotes and braces stay
      // as written; with them, "Read {0} files" and {3} give "Read 3 files".
      strText = MessageFormat.format(strText, args);
    }
    // With bPrefix, id X and text Y give "X: Y".
    return bPrefix ? strId + ": " + strText : strText;
  }
}
