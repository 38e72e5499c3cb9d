/*
 * Reads the metadata set's version from a one-line file in the collector home's metadata
 * directory, decoded as UTF-8 with surrounding whitespace trimmed. Any read failure, a missing
 * file included, gives "0" rather than an exception, so callers always get a non-null string.
 */
package oracle.sysman.ccr.collector.targets.metadata;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.UplinkPath;

/**
 * The version of the metadata set shipped in the collector home (ccr/metadata/metadata.ver).
 */
public class CCRMetadataVer
{
  public static final String VERSION_FILE = "metadata.ver";

  /**
   * @return the version, or "0" when the file cannot be read
   */
  public static String getMetadataVer()
  {
    try
    {
      return new String(Files.readAllBytes(Paths.get(FileSpec.catfile(new String[] {
          Collector.getOracleHome(), UplinkPath.LIVE_LINK_PATH, UplinkPath.METADATA_PATH,
          VERSION_FILE }))), StandardCharsets.UTF_8).trim();
    }
    catch (IOException e)
    {
      return "0";
    }
  }
}
