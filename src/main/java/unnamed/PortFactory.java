/*
 * Builds a stage's port, or returns null when the stage has nothing to open.
 */
package unnamed;

interface PortFactory
{
    public abstract IcePort create(LocalAddress localAddress);
}
