/*
 * Message ids, each equal to its own name, used as keys into the common message bundle.
 */
package oracle.sysman.ccr.common;

/**
 * Message ids of the oracle.sysman.ccr.common.Common bundle.
 */
public interface CommonMsgID
{
  String INVALID_PATTERN = "INVALID_PATTERN";
  String SUBSTRING_SUBST_ERR = "SUBSTRING_SUBST_ERR";
}
