/*
 * Stand-in for the HTTPClient library's failure of a request-handling module. The stand-in
 * client has no modules, so nothing throws it; the callers catch it.
 */
package HTTPClient;

public class ModuleException extends Exception
{
  public ModuleException(String msg)
  {
    super(msg);
  }
}
