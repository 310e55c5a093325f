/*
 * Receives the relay query's text reply, parses it into a map and applies it to the provider. Any
 * exception becomes a false result, so the listener always hears back exactly once.
 */
package unnamed;

public final class TurnRelayCallback
{
    private TurnRelayProvider provider;
    private RelayListener listener;

    TurnRelayCallback(TurnRelayProvider provider, RelayListener listener)
    {
        this.provider = provider;
        this.listener = listener;
    }

    public final void onConfigReceived(String data)
    {
        boolean success;
        try
        {
            success = provider.applyConfig(StringUtils.parseMap(data));
            listener.onRelayResult(success);
        }
        catch (Exception ex)
        {
            TurnRelayProvider.log.warn("Cannot obtain relay configuration", ex);
            listener.onRelayResult(false);
        }
    }
}
