package unnamed;

/**
 * Kind of service an account signs in to. The ordinal is the account's bit in
 * AccountManager2's type mask (SipElderix 1, Google 2, Facebook 4, Unknown 8).
 */
public enum AccountType {
	SipElderix,
	Google,
	Facebook,
	Unknown
}
