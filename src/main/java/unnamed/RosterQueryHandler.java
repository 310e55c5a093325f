/*
 * Passes roster set queries to handleRosterResult and returns its answer: null for an empty query,
 * otherwise an empty string.
 */
package unnamed;

final class RosterQueryHandler implements IqHandler {

  private CallNotifier roster;

  RosterQueryHandler(CallNotifier roster) {
    this.roster = roster;
  }

  @Override
  public final String handle(XmlElement p) {
    return roster.handleRosterResult(p);
  }
}
