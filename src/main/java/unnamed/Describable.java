/*
 * Contract for objects that give a text description of themselves.
 */
package unnamed;

public interface Describable
{
    String describe();
}
