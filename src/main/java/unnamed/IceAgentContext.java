/*
 * Carries the agent that a started port reports its candidates to.
 */
package unnamed;

public final class IceAgentContext
{
    public final IceAgent agent;

    public IceAgentContext(IceAgent agent)
    {
        this.agent = agent;
    }
}
