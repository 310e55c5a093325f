/*
 * An attribute type that adds no fields or behavior to BaseAttribute.
 */
package unnamed;

public final class EmptyAttribute extends BaseAttribute
{
}
