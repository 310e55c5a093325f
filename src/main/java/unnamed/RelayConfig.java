/*
 * Builds relay settings from one server element. Its address, port, credentials and cookie become
 * a relay endpoint with UDP, TCP and SSL enabled, and key/value pairs in the element text adjust
 * the audio settings. It offers no STUN and no host port, reports a relay as granted at once, and
 * hands out its local and remote candidate once each.
 */
package unnamed;

import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class RelayConfig extends ServerConfigProvider
{
  private static final Logger LOG = LoggerFactory.getLogger(RelayConfig.class);
  private LocalCandidate localCandidate;
  private RemoteCandidate remoteCandidate;
  
  RelayConfig(XmlElement element, LocalCandidate configs, RemoteCandidate streams)
  {
    this.localCandidate = configs;
    this.remoteCandidate = streams;
    
    this.offersHostPort = false;
    EndpointConfig udp = new EndpointConfig();
    udp.udpEnabled = true;
    udp.tcpEnabled = true;
    udp.sslEnabled = true;
    // A missing or non-numeric port or cookie makes parsing throw NumberFormatException, and no
    // object is built.
    udp.socketAddress = SocketAddressCache.getSocketAddress(element.attributes.get("address"),
            Integer.parseInt(element.attributes.get("port")));
    String user = element.attributes.get("username");
    String password = element.attributes.get("password");
    udp.setValues(user, password);
    
    long cookie = Long.parseLong(element.attributes.get("cookie"));
    // Only the low 32 bits of the parsed long are kept and compared with the expected value; a
    // mismatch is logged, not rejected.
    if ((int)cookie != 1925598149)
      LOG.warn("Unexpected cookie: {}", Integer.toHexString((int)cookie));
    udp.cookie = ((int)cookie);
    
    AudioSettings audio = this.audioSettings;
    Map<String, String> params = StringUtils.parseMap(element.text);
    String complexity = params.get("complexity");
    if (!StringUtils.isEmpty(complexity)) {
      audio.complexity = Integer.parseInt(complexity);
    }
    String quality = params.get("quality");
    if (!StringUtils.isEmpty(quality)) {
      audio.quality = Float.parseFloat(quality);
    }
    String perceptual = params.get("perceptual");
    if (!StringUtils.isEmpty(perceptual)) {
      audio.perceptual = Boolean.parseBoolean(perceptual);
    }

    // The "unsubscribe" entry, when present, overrides tcpEnabled; keys other than the four read
    // here are ignored.
    String tcp = params.get("unsubscribe");
    if (!StringUtils.isEmpty(tcp)) {
      udp.tcpEnabled = Boolean.parseBoolean(tcp);
    }

    this.relayConfig = udp;
    this.stunConfig = null;
  }
  
  @Override
  public final void requestRelay(RelayListener arg0)
  {
    arg0.onRelayResult(true);
  }
  
  /**
   * The local candidate is given out only while the remote one has not been taken, so call this
   * before getRemoteCandidate. Each getter returns its value at most once and null after that.
   */
  public final LocalCandidate getLocalCandidate()
  {
    LocalCandidate local = this.localCandidate;
    if (this.remoteCandidate != null) {
      this.localCandidate = null;
      return local;
    }
    return null;
  }
  
  public final RemoteCandidate getRemoteCandidate()
  {
    RemoteCandidate remote = this.remoteCandidate;
    if (remote != null) {
      this.remoteCandidate = null;
      return remote;
    }
    return null;
  }
}
