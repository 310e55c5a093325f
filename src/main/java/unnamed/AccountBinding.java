/*
 * Immutable pair of an account session and the module host whose roster-loading state is checked.
 */
package unnamed;

public final class AccountBinding {
  public final AccountSession session;
  public final ModuleHost roster;
  
  AccountBinding(AccountSession session, ModuleHost roster) {
    this.session = session;
    this.roster = roster;
  }
}
