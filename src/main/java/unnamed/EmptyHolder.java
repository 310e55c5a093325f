/*
 * Holds no state; its byte constructor only delegates to the private one.
 */
package unnamed;

public final class EmptyHolder
{
    private EmptyHolder()
    {
    }

    public EmptyHolder(byte b) {
        this();
    }
}
