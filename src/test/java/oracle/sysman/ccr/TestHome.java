/*
 * Test fixtures built around the shipped home folder. setUp prepares this JVM through system
 * properties, and write and read handle UTF-8 files under a state folder. java launches a child
 * JVM that gets the same locations as -D options, and returns the child's exit code and merged
 * output in a Result.
 */
package oracle.sysman.ccr;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The shipped collector home and a fresh state folder, for tests that run the collector as the
 * README starts it: in this JVM (setUp, before any collector class loads) or in a new one (java).
 */
public final class TestHome
{
  /**
   * Resolved against the working directory when the class loads, so tests must run from the folder
   * that holds home.
   */
  public static final File ORACLE_HOME = new File("home").getAbsoluteFile();

  public static final class Result
  {
    public int code;
    public String out;
  }

  /** Sets ORACLE_HOME, CCR_CONFIG_HOME (a new folder, returned) and PERL5LIB for this JVM. */
  public static File setUp() throws IOException
  {
    File state = Files.createTempDirectory("ccr-state").toFile();
    System.setProperty("ORACLE_HOME", ORACLE_HOME.getPath());
    System.setProperty("CCR_CONFIG_HOME", state.getPath());
    System.setProperty("PERL5LIB", new File(ORACLE_HOME, "ccr/scripts").getPath());
    return state;
  }

  public static File write(File dir, String path, String text) throws IOException
  {
    File file = new File(dir, path);
    // Parent folders are created as needed, and an existing file is overwritten.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  public static String read(File file) throws IOException
  {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Runs mainClass in a new JVM with this classpath, ORACLE_HOME on the shipped home and
   * CCR_CONFIG_HOME on state; arguments starting with -D are JVM options.
   */
  public static Result java(File state, String stdin, String mainClass, String... args)
      throws IOException, InterruptedException
  {
    List<String> cmd = new ArrayList<String>();
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    cmd.add("-DORACLE_HOME=" + ORACLE_HOME);
    cmd.add("-DCCR_CONFIG_HOME=" + state);
    cmd.add("-DPERL5LIB=" + new File(ORACLE_HOME, "ccr/scripts"));
    List<String> rest = new ArrayList<String>();
    // Example: ("-Dccr.disconnected=true", "collect") puts the option before the main class and
    // collect after it; the order within each group is kept.
    for (String arg : args)
    {
      (arg.startsWith("-D") ? cmd : rest).add(arg);
    }
    cmd.add(mainClass);
    cmd.addAll(rest);
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    if (stdin != null)
    {
      p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
    }
    // Stdin is always closed, so a child that reads it sees end of input at once when no text was
    // given.
    p.getOutputStream().close();
    Result r = new Result();
    // All output is read before waitFor, so a child that writes more than the pipe holds cannot
    // stall the test.
    r.out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    r.code = p.waitFor();
    return r;
  }
}
