/*
 * Fetches STUN and relay endpoints over HTTP on a background thread and reports success or failure
 * to a RelayListener. requestRelay starts a thread that sends a GET to /create_session on the
 * configured host, with the auth token in two headers. readConfig then parses the key=value body
 * and stores new endpoints in the inherited stunConfig and relayConfig fields. The listener learns
 * the outcome only after those fields are set, so callers should read them from the callback. This
 * provider also offers host UDP port candidates.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRelayProvider extends ServerConfigProvider
{
    static final Logger log = LoggerFactory.getLogger(HttpRelayProvider.class);
    final String host;
    final String authToken;

    // parses "key=value" lines into the STUN and relay endpoints
    private void readConfig(InputStream responseStream) throws IOException
    {
        BufferedReader reader = new BufferedReader(StringUtils.toReader(responseStream));
        Map<String, String> ipData = new HashMap<>();
        while (true)
        {
            String line = reader.readLine();
            if (line == null)
                break;
            line = line.trim();
            if (line.length() != 0)
            {
                // Lines are trimmed and blank ones are skipped. Each line splits at its first '=',
                // so values may contain '='; lines without one are ignored, and a repeated key
                // keeps its last value.
                int endIndex = line.indexOf('=');
                if (endIndex >= 0)
                {
                    String key = line.substring(0, endIndex);
                    String value = line.substring(endIndex + 1);
                    ipData.put(key, value);
                }
            }
        }
        reader.close();
        Endpoint stunEndpoint = new Endpoint();
        EndpointConfig netConfig = new EndpointConfig();
        stunEndpoint.cookie = 1925598150;
        netConfig.cookie = 1925598150;

        String username = ipData.get("username");
        String password = ipData.get("password");
        stunEndpoint.setValues(username, password);
        netConfig.setValues(username, password);
        // A missing or non-numeric port key makes Integer.parseInt throw NumberFormatException,
        // which the caller's RuntimeException handler turns into a false result.
        stunEndpoint.socketAddress = SocketAddressCache.getSocketAddress(ipData.get("stun.ip"), Integer.parseInt(ipData.get("stun.port")));
        netConfig.socketAddress = SocketAddressCache.getSocketAddress(ipData.get("relay.ip"), Integer.parseInt(ipData.get("relay.udp_port")));
        // Both fields are assigned only after every lookup succeeds, so a failed parse leaves the
        // previous configuration in place.
        stunConfig = stunEndpoint;
        relayConfig = netConfig;
    }

    public HttpRelayProvider(String host, String authToken)
    {
        this.host = host;
        this.authToken = authToken;
        offersHostPort = true;
    }

    @Override
    public final void requestRelay(final RelayListener listener)
    {
        Thread relayThread = new Thread("g-relay-disc")
        {
            @Override
            public final void run()
            {
                String url = "http://" + host + "/create_session";
                try
                {
                    HttpURLConnection connection = (HttpURLConnection)(new URL(url)).openConnection();
                    connection.setConnectTimeout(20000);
                    connection.setReadTimeout(30000);
                    connection.setRequestMethod("GET");
                    connection.addRequestProperty("X-Session-Type", "call");
                    connection.addRequestProperty("X-Talk-Google-Relay-Auth", authToken);
                    connection.addRequestProperty("X-Google-Relay-Auth", authToken);
                    connection.setAllowUserInteraction(false);
                    connection.setDoInput(true);
                    try
                    {
                        connection.connect();
                        connection.getResponseCode();
                        InputStream responseStream = connection.getInputStream();
                        readConfig(responseStream);
                    }
                    finally
                    {
                        // disconnect runs in finally, so the connection is released even when
                        // reading or parsing throws.
                        connection.disconnect();
                    }
                }
                catch (IOException e)
                {
                    log.warn("Cannot obtain relay configuration", e);
                    listener.onRelayResult(false);
                    return;
                }
                catch (RuntimeException e)
                {
                    log.warn("An error occurred while parsing", e);
                    listener.onRelayResult(false);
                    return;
                }
                // Reached only when no exception occurred, so exactly one result is delivered per
                // request.
                listener.onRelayResult(true);
            }
        };
        relayThread.start();
    }
}
