/*
 * Lets a caller supply its own lookup from a converted target's identity to the full identity row,
 * with the GUID first.
 */
package oracle.sysman.ccr.collector.collectionMgr;

/**
 * Handed in by the caller of XMLUploadWriter.convertToAgentFormat to map a converted target
 * (name, type, host, install location, config location, org id) to its GUID, name, type, host,
 * install location, config location and org id.
 */
public interface TargetMapper
{
  String[] map(String[] target);
}
