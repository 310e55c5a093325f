package unnamed;

/**
 * An account row in MainSettings: the account and its index in AccountManager2's list.
 */
public final class AccountRow {
	public final Account2 account;
	public final int accountIndex;

	public AccountRow(Account2 account, int accountIndex) {
		this.account = account;
		this.accountIndex = accountIndex;
	}
}
