/*
 * Immutable pair of an account login and the connection holder that serves it.
 */
package unnamed;

public final class AccountSession {
  public final ConnectionHolder host;
  public final Account2 login;
	
	public AccountSession(Account2 login, ConnectionHolder host) {
		this.host = host;
		this.login = login;
	}
}
