/*
 * Obtains relay settings by asking a relay manager for the given key; the reply arrives in
 * TurnRelayCallback, which calls applyConfig. This provider never offers a host UDP port and
 * clears STUN settings, so IceAgent's only port comes from the relay stage.
 */
package unnamed;

import java.io.IOException;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TurnRelayProvider extends ServerConfigProvider
{
    static final Logger log = LoggerFactory.getLogger(TurnRelayProvider.class);
    private final RelayRequest serverConfig;

    public TurnRelayProvider(RelayRequest config)
    {
        serverConfig = config;
        offersHostPort = false;
        stunConfig = null;
    }

    @Override
    public final void requestRelay(RelayListener listener)
    {
        // Without a request there is nothing to fetch, so success is reported with no relay
        // configured.
        if (serverConfig == null)
        {
            listener.onRelayResult(true);
            return;
        }
        try
        {
            RelayRequest config = serverConfig;
            TurnRelayCallback callback = new TurnRelayCallback(this, listener);
            config.manager.queryRelay(config.key, callback);
        }
        catch (IOException | RuntimeException e)
        {
            log.warn("Cannot obtain relay configuration", e);
            listener.onRelayResult(false);
        }
    }

    protected boolean applyConfig(Map<String, String> parts)
    {
        EndpointConfig endpoint = new EndpointConfig();
        String value = parts.get("username");
        boolean flag;
        // A blank or absent username clears relayConfig and reports failure.
        if (StringUtils.isBlank(value))
        {
            relayConfig = null;
            flag = false;
        } else
        {
            endpoint.setValues(value, parts.get("password"));
            // A missing or non-numeric relay.udp_port throws NumberFormatException out to the
            // callback, which reports false; relayConfig then keeps its old value.
            endpoint.socketAddress = SocketAddressCache.getSocketAddress(parts.get("relay.ip"), Integer.parseInt(parts.get("relay.udp_port")));

            // Audio settings are changed in place on the shared object, and only for keys that are
            // present, so absent keys keep their earlier values.
            AudioSettings audioSettings = this.audioSettings;
            String complexityStr = parts.get("complexity");
            if (!StringUtils.isBlank(complexityStr))
                audioSettings.complexity = Integer.parseInt(complexityStr);

            String qualityStr = parts.get("quality");
            if (!StringUtils.isBlank(qualityStr))
                audioSettings.quality = Float.parseFloat(qualityStr);

            String perceptualStr = parts.get("perceptual");
            if (!StringUtils.isBlank(perceptualStr))
                audioSettings.perceptual = Boolean.parseBoolean(perceptualStr);

            String useTcpStr = parts.get("unsubscribe");
            if (!StringUtils.isBlank(useTcpStr))
                endpoint.tcpEnabled = Boolean.parseBoolean(useTcpStr);

            endpoint.udpEnabled = true;
            endpoint.cookie = 1925598149;
            stunConfig = null;
            relayConfig = endpoint;
            flag = true;
        }
        return flag;
    }
}
