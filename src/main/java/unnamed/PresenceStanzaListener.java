/*
 * Forwards each presence stanza to the roster's handlePresence; CallNotifier registers it under
 * presence in onStart.
 */
package unnamed;

final class PresenceStanzaListener implements StanzaListener {

  private CallNotifier roster;

  PresenceStanzaListener(CallNotifier roster) {
    this.roster = roster;
  }

  @Override
  public final void handle(XmlElement p) {
    roster.handlePresence(p);
  }
}
