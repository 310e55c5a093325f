/*
 * Empty base class whose protected constructor keeps creation to subclasses and the package.
 */
package unnamed;

public class BaseObject
{
  protected BaseObject()
  {
  }
}
