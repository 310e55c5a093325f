/*
 * Runs the roster's applyRosterVersion on every event it receives; CallNotifier registers it for
 * xmpp-initialized in onStart.
 */
package unnamed;

final class RosterLoadListener implements BunchListener {


  private CallNotifier roster;

  RosterLoadListener(CallNotifier roster) {
    this.roster = roster;
  }

  @Override
  public final void onEvent(String id, ConnectionEvent event) {
    roster.applyRosterVersion();
  }
}
