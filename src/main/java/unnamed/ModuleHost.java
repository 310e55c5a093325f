/*
 * Gives a ConnectionHolder through getRoute and reports a loaded flag.
 */
package unnamed;

public interface ModuleHost
{
  ConnectionHolder getRoute();

  boolean isLoaded();
}
