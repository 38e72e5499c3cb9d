/*
 * Message ids, each equal to its own name, used as keys into the time zone message bundle.
 */
package oracle.sysman.ccr.collector.timezone;

/**
 * Message ids of the oracle.sysman.ccr.collector.timezone.Timezone bundle.
 */
public interface TimezoneMsgID
{
  String TIMEZONE_DATA_FNF = "TIMEZONE_DATA_FNF";
  String TIMEZONE_READERR = "TIMEZONE_READERR";
}
