/*
 * Login progress flags: TLS has started, and SASL authentication has succeeded.
 */
package unnamed;

public final class NegotiationState {
	boolean tlsStarted;
	protected boolean authenticated;

	protected NegotiationState() {
	}
}
