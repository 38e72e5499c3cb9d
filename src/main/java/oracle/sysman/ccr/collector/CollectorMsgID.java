/*
 * Names the message keys of the collector bundle; each constant's value is its own name and serves
 * as the lookup key.
 */
package oracle.sysman.ccr.collector;

/**
 * Message ids of the oracle.sysman.ccr.collector.Collector bundle.
 */
public interface CollectorMsgID
{
  String BANNER = "BANNER";
  String PERL5LIB_UNDEF = "PERL5LIB_UNDEF";
  String EXIT_ERROR_WRAPPER = "EXIT_ERROR_WRAPPER";
  String ORACLE_HOME_UNDEF = "ORACLE_HOME_UNDEF";
}
